/*
 * The default category's id is the app name's string resource, and getTitle turns such an id into
 * its text.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;

/**
 * The app's default category: its id is the string resource of its title.
 */
public final class ThemeDefaults {
    private ThemeDefaults() {
    }

    /**
     * The id is a string resource id, which is why getTitle can pass it straight to getString.
     */
    static int getCategoryId(Context context) {
        return R.string.app_name;
    }

    static String getTitle(Context context, int id) {
        return context.getString(id);
    }
}
