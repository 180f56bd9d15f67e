/*
 * onCreatePreferences is final and empty, so subclasses cannot load preferences through it.
 */
package com.mivorio.dev653868.app656727;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
