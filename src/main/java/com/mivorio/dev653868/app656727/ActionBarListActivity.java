package com.mivorio.dev653868.app656727;

import android.widget.AdapterView;

/**
 * Subclasses supply onItemClick; this base adds nothing else to MivorioActivity.
 */
abstract public class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
