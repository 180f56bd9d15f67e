/*
 * Gives every screen the same start-up order: the base onCreate sets the layout through the
 * abstract setContentView, then installs the toolbar and the Up arrow when isToolbarEnabled is
 * overridden to return true. After the subclass has run its own onCreate, onPostCreate passes the
 * toolbar colour to onToolbarSwatchReady. An Up tap becomes an explicit start of the parent
 * screen. The other hooks return off or empty defaults that a screen overrides.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar and Up navigation to the parent
 * screen, and hands the toolbar colours to the screen once its own onCreate has run.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a named theme is the one the app runs with (R.string.theme_name).
     */
    static class ThemeHelper {
        /**
         * themeName must not be null, because equals is called on it rather than on the resource
         * string.
         */
        boolean isThemeActive(Context context, String themeName) {
            return themeName.equals(context.getString(R.string.theme_name));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById finds nothing to
        // install.
        setContentView();
        if (isToolbarEnabled()) {
            // A screen that enables the toolbar needs a view with id toolbar in its layout.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, so the screen's views exist when it gets the colours.
     * The toolbar colour is the theme's colorPrimary; -1 leaves the action buttons to the screen.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Up starts the first parent class named by getParentClassNamesArray and closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            // When isParentReachable returns true, getParentClassNamesArray must return at least
            // one name, because element 0 is read without a length check.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // If the parent is already in the task, CLEAR_TOP closes the screens above it rather
            // than stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // This screen closes even when the parent was not on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by a screen after it has inflated its own items (every screen passes false); the base
     * adds none. True shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int toolbarColor, int actionButtonColor) {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }
}
