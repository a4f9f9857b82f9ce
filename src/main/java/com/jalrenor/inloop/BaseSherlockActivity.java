/*
 * Gives the ActionBarSherlock screens a shared progress dialog to show while registration runs.
 */
package com.jalrenor.inloop;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base of the screens with ActionBarSherlock's action bar and menus.
 */
public abstract class BaseSherlockActivity extends SherlockActivity {

	/**
	 * Shows the indeterminate "registering" progress. The back key cancels it and goes on to the
	 * screen's onBackPressed; a touch outside does not cancel it.
	 */
	protected ProgressDialog showRegisteringProgress() {
		ProgressDialog pd = ProgressDialog.show(this, getResources().getString(R.string.label_register),
				getResources().getString(R.string.message_registering), true, true, new DialogInterface.OnCancelListener() {
					// Cancelling goes to onBackPressed, so each screen's own back handling decides
					// what stopping registration does.
					public void onCancel(DialogInterface dialog) { onBackPressed(); }
				});
		pd.setCanceledOnTouchOutside(false);
		// Returned so the caller can dismiss it once registration finishes.
		return pd;
	}
}
