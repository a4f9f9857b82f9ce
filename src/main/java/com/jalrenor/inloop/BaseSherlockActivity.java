package com.jalrenor.inloop;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base of the screens with ActionBarSherlock's action bar and menus.
 */
public abstract class BaseSherlockActivity extends SherlockActivity {
}
