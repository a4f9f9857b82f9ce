/*
 * Builds an activity's managed alert dialogs from a title and message carried in a Bundle.
 * showDialog records the id and hands that Bundle to the activity. Both build methods share
 * getBuilder, which reads the Bundle and the current OK listener. updateAlertDialog rewrites a
 * dialog the platform keeps from an earlier showing.
 */
package com.jalrenor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalrenor.inloop.R;

/**
 * Managed alert dialogs for an activity: showDialog hands the title and message to
 * Activity.showDialog in a Bundle ("title", "message"), and the activity's onCreateDialog /
 * onPrepareDialog build and refresh the dialog from it.
 */
public class AlertDialogHelper {
	private final Activity activity;
	/**
	 * Read only when a dialog is built, so changing it later does not alter the OK button of a
	 * dialog already created.
	 */
	private DialogInterface.OnClickListener okListener;
	private int dialogID;

	public AlertDialogHelper(Activity activity) {
		this.activity = activity;
	}

	public void setOnOkListener(DialogInterface.OnClickListener listener) {
		okListener = listener;
	}

	/**
	 * The id of the last dialog shown through this helper.
	 */
	public int getDialogID() {
		return dialogID;
	}

	public void showDialog(int id, String title, String message) {
		dialogID = id;
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		activity.showDialog(id, args);
	}

	private AlertDialog.Builder getBuilder(Bundle args) {
		// Null args give a dialog with no title and an empty message instead of failing.
		String title = args == null ? null : args.getString("title");
		String message = args == null ? null : args.getString("message");
		return new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message == null ? "" : message)
			.setPositiveButton(activity.getResources().getString(R.string.button_ok), okListener);
	}

	public Dialog buildAlertDialog(Bundle args) {
		return getBuilder(args).create();
	}

	/**
	 * The OK listener is on the positive button only; the negative one just closes the dialog.
	 */
	public Dialog buildYesNoDialog(Bundle args) {
		return getBuilder(args)
			.setNegativeButton(activity.getResources().getString(R.string.button_cancel), null)
			.create();
	}

	/**
	 * Static, so it can run against whatever dialog the activity is handed back; null args or a
	 * dialog that is not an AlertDialog leave it unchanged.
	 */
	public static void updateAlertDialog(Dialog dialog, Bundle args) {
		if (args != null && dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			alert.setTitle(args.getString("title"));
			alert.setMessage(args.getString("message"));
		}
	}
}
