package com.jalrenor.inloop;

import android.app.Activity;

/**
 * Base of the screens without an action bar (splash, flyer), which use the platform menus.
 */
public abstract class BaseActivity extends Activity {
}
