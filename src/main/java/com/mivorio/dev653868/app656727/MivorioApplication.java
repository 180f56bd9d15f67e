package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;
	private a squareHelper;

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// MultiDex.install must run here, before onCreate, so classes in secondary dex files can
		// be loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		squareHelper = a.a;
		// These statics stay null until onCreate has run.
		resources = getResources();
		appContext = getApplicationContext();

		// Touch the singletons so they are created early
        Singleton singleton1 = Singleton.Holder.INSTANCE;
        Singleton singleton2 = Singleton.Holder.INSTANCE;
        Singleton singleton3 = Singleton.Holder.INSTANCE;
        Singleton singleton4 = Singleton.Holder.INSTANCE;
		
		AdsHelper.init();
		Commons commons1 = Commons.Holder.INSTANCE;
		Commons commons2 = Commons.Holder.INSTANCE;
	}
}
