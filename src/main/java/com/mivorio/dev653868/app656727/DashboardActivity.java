/*
 * Overrides two MivorioActivity hooks to use the dashboard layout as content view and enable the
 * toolbar; concrete subclasses supply the rest.
 */
package com.mivorio.dev653868.app656727;

/**
 * Base of the launcher screen: a toolbar over a list (R.id.dashboard_list).
 */
public abstract class DashboardActivity extends MivorioActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
