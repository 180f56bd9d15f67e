/*
 * Application subclass that installs MultiDex in attachBaseContext, then in onCreate keeps the
 * resources and application context in static fields, initialises NetworkUtils and AdsHelper, and
 * touches two singletons so they are created at startup.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;
	private RefWatcher refWatcher;

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		refWatcher = RefWatcher.DISABLED;
		resources = getResources();
		appContext = getApplicationContext();
		NetworkUtils.init(appContext);

		// Touch the singletons so they are created early
        Singleton singleton = Singleton.InstanceHolder.instance;
		
		AdsHelper.init();
		Commons commons = Commons.Holder.INSTANCE;
	}
}
