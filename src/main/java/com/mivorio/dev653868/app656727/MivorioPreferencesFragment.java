package com.mivorio.dev653868.app656727;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty body, so nothing happens when the base class calls this method.
	 */
	@Override
	public final void a() {
	}
}
