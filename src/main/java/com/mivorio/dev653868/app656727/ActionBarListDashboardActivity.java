/*
 * Abstract DashboardActivity base; subclasses must implement the list item-click callback
 * onItemClick.
 */
package com.mivorio.dev653868.app656727;

import android.widget.AdapterView;

abstract public class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
