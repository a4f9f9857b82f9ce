/*
 * Settings screen that binds its toggle buttons to fields of the application-wide Settings object
 * and offers a cache-management dialog plus confirmations for clearing cache or data. onResume
 * copies the settings into the controls, each form toggle's listener writes its new state straight
 * back into Settings, and onPause saves the profile and calls initCache. Both confirmations go
 * through one AlertDialogHelper with this activity as its OK listener, so onClick picks the action
 * from the helper's current dialog ID.
 */
package com.jalrenor.inloop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.jalrenor.android.AlertDialogHelper;
import com.jalrenor.datamodel.Settings;

public class ManageSpaceActivity extends BaseSherlockActivity implements DialogInterface.OnClickListener {
	private static final String tag = ManageSpaceActivity.class
			.getSimpleName();

	/**
	 * These IDs key showDialog, onCreateDialog, onPrepareDialog and the helper's getDialogID in
	 * onClick, so their values must stay distinct.
	 */
	static final int DIALOG_CONFIRM_CACHE_ID = 0;
	static final int DIALOG_CONFIRM_DATA_ID = 1;
	static final int DIALOG_CACHE_MANAGEMENT_ID = 2;

	private ToggleButton btnCacheToSD;
	private ToggleButton btnAllowOffline;
	private Button btnCacheManagement;
	private Button btnClearData;
	private Button btnClearCache;
	private ToggleButton btnAddToCalendar;
	private ToggleButton btnSortByRank;
	private ToggleButton btnShowTips;
	
	/**
	 * Shared by the clear-cache and clear-data confirmations; the ID it was last shown with is
	 * what onClick switches on.
	 */
	private AlertDialogHelper confirmDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(false);
		getSherlock().getActionBar().setDisplayShowHomeEnabled(false);
		getSherlock().getActionBar().setDisplayShowTitleEnabled(true);

		setContentView(R.layout.manage_space);
		
		// wire up event listeners
		btnCacheToSD = (ToggleButton) findViewById(R.id.btnSpaceUseSD);
		btnCacheToSD
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onCacheToSD(isChecked);
					}
				});

		btnAllowOffline = (ToggleButton) findViewById(R.id.btnSpaceOffline);
		btnAllowOffline
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onAllowOffline(isChecked);
					}
				});

		btnCacheManagement = (Button) findViewById(R.id.btnCacheManagement);
		btnCacheManagement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCacheManagement();
			}
		});

		btnClearData = (Button) findViewById(R.id.btnSpaceClearData);
		btnClearData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClearData();
			}
		});

		btnClearCache = (Button) findViewById(R.id.btnSpaceClearCache);
		btnClearCache.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClearCache();
			}
		});

		btnAddToCalendar = (ToggleButton) findViewById(R.id.btnSettingsAddToCalendar);
		btnAddToCalendar
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onAddToCalendar(isChecked);
					}
				});

		btnSortByRank = (ToggleButton) findViewById(R.id.btnSettingsSortByRank);
		btnSortByRank
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onSortByRank(isChecked);
					}
				});

		btnShowTips = (ToggleButton) findViewById(R.id.btnSettingsShowTips);
		btnShowTips
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onShowTips(isChecked);
					}
				});

		// The helper is created only after the views are wired, and this activity is registered as
		// its OK listener so confirmed dialogs reach onClick.
		confirmDialog = new AlertDialogHelper(this);
		confirmDialog.setOnOkListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final InLoopApplication app = (InLoopApplication) getApplication();
		
		// Runs on every resume so the controls show the current in-memory settings. setChecked
		// only notifies listeners when the state changes, and then they write back the very value
		// being loaded.
		populateForm(app.getSettings());
	}

	@Override
	protected void onPause() {
		super.onPause();
		InLoopApplication app = (InLoopApplication)getApplication();
		// Toggle changes only touch the in-memory Settings; they are saved here when the screen
		// loses focus.
		app.saveProfile();
		app.initCache();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		// Falls through on purpose: both confirm IDs share one yes/no dialog built by the helper
		// from the bundle.
		case DIALOG_CONFIRM_CACHE_ID:
			// Clear Cache dialog
		case DIALOG_CONFIRM_DATA_ID:
			// Clear Data dialog
			dialog = confirmDialog.buildYesNoDialog(bundle);
			break;
		case DIALOG_CACHE_MANAGEMENT_ID:
			dialog = buildCacheManagementDialog(bundle);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		// The activity caches a dialog per ID after onCreateDialog, so this runs before every
		// showing to refresh its title, message or field values.
		switch (id) {
		case DIALOG_CONFIRM_CACHE_ID:
			// Clear Cache dialog
		case DIALOG_CONFIRM_DATA_ID:
			// Clear Data dialog
			AlertDialogHelper.updateAlertDialog(dialog, bundle);
			break;
		case DIALOG_CACHE_MANAGEMENT_ID:
			updateCacheManagementDialog(dialog, bundle);
			break;
		default:
			break;
		}
	}

	/**
	 * Reloads the stored values into the cached dialog so edits left in it by a showing closed
	 * without OK do not reappear. For example, if DaysToKeep is 7, the field is reset to "7".
	 */
	private void updateCacheManagementDialog(Dialog dialog, Bundle bundle) {
		
		final Settings settings = ((InLoopApplication) getApplication())
				.getSettings();

		final ToggleButton autoClear = (ToggleButton) dialog
				.findViewById(R.id.btnAutoClearCache);
		final EditText daysToKeep = (EditText) dialog
				.findViewById(R.id.editDaysToKeep);
		final ToggleButton preloadEvents = (ToggleButton) dialog
				.findViewById(R.id.btnPreloadEvents);
		final EditText daysToLoad = (EditText) dialog
				.findViewById(R.id.editDaysToLoad);

		daysToKeep.setText(settings.DaysToKeep + "");
		autoClear.setChecked(settings.AutoClearCache);
		daysToLoad.setText(settings.DaysToLoad + "");
		preloadEvents.setChecked(settings.PreloadEvents);
	}

	private Dialog buildCacheManagementDialog(Bundle bundle) {
		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.button_cache_management));

		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		final Settings settings = ((InLoopApplication) getApplication())
				.getSettings();

		// Inflate the layout for the dialog
		final View layout = inflater.inflate(R.layout.dialog_keep_days,
				(ViewGroup) findViewById(R.id.daysToKeepRoot));

		final ToggleButton autoClear = (ToggleButton) layout
				.findViewById(R.id.btnAutoClearCache);
		final EditText daysToKeep = (EditText) layout
				.findViewById(R.id.editDaysToKeep);

		final ToggleButton preloadEvents = (ToggleButton) layout
				.findViewById(R.id.btnPreloadEvents);
		final EditText daysToLoad = (EditText) layout
				.findViewById(R.id.editDaysToLoad);

		daysToKeep.setText(settings.DaysToKeep + "");
		// Attached before setChecked so that loading the stored value can also enable or disable
		// the days field when the toggle's state changes.
		autoClear
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						daysToKeep.setEnabled(isChecked);
					}
				});
		autoClear.setChecked(settings.AutoClearCache);

		// Same pattern as above, pairing the preload toggle with the days-to-load field.
		daysToLoad.setText(settings.DaysToLoad + "");
		preloadEvents
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				daysToLoad.setEnabled(isChecked);
			}
		});
		preloadEvents.setChecked(settings.PreloadEvents);
				
		builder.setView(layout);

		AlertDialog alert = builder.create();
		// Only this OK button commits the dialog's values; dismissing it any other way leaves
		// Settings unchanged.
		alert.setButton(getResources().getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Settings settings = ((InLoopApplication) getApplication()).getSettings();
						settings.AutoClearCache = autoClear.isChecked();

						String value = daysToKeep.getText().toString();
						// An empty field turns auto-clear off and keeps the old DaysToKeep. Text
						// that parseInt rejects is logged, the old number is kept, and the
						// toggle's state still applies.
						if (value != null && !"".equals(value)) {
							try {
								settings.DaysToKeep = Integer.parseInt(value);
							} catch (Exception e) {
								Log.e(tag, "Error parsing DaysToKeep",e);
							}
						} else {
							settings.AutoClearCache = false;
						}

						settings.PreloadEvents = preloadEvents.isChecked();
	
						value = daysToLoad.getText().toString();
						// Same rule for preloading: an empty days-to-load field switches
						// PreloadEvents off.
						if (value != null && !"".equals(value)) {
							try {
								settings.DaysToLoad = Integer.parseInt(value);
							} catch (Exception e) {
								Log.e(tag, "Error parsing DaysToLoad",e);
							}
						} else {
							settings.PreloadEvents = false;
						}
						// Refreshes the main form so the cache-management button label picks up
						// the new Auto/Manual state.
						populateForm(settings);
					}
				});
		return alert;
	}

	private void populateForm(Settings settings) {
		btnCacheToSD.setChecked(settings.CacheToSD);
		btnAllowOffline.setChecked(settings.CacheRSS);
		btnAddToCalendar.setChecked(settings.AddToCalendar);
		// The calendar toggle is still loaded with its stored value but is hidden every time the
		// form is populated.
		btnAddToCalendar.setVisibility(View.GONE);
		btnSortByRank.setChecked(settings.SortByRank);
		btnShowTips.setChecked(settings.ShowTips);

		// The label is the resource string with the mode appended, for example "<label> (Auto)"
		// when AutoClearCache is true.
		btnCacheManagement.setText(getResources().getString(
				R.string.button_cache_management)
				+ " (" + (settings.AutoClearCache ? "Auto" : "Manual") + ")");
	}

	/**
	 * Like the other toggle handlers below, this logs the change and sets one Settings field;
	 * nothing is persisted until onPause.
	 */
	private void onCacheToSD(boolean isChecked) {
		Log.d(tag, (isChecked ? "Enabling" : "Disabling")
				+ " caching to SD card");
		InLoopApplication app = ((InLoopApplication) getApplication());
		app.getSettings().CacheToSD = isChecked;
	}

	private void onAllowOffline(boolean isChecked) {
		Log.d(tag, (isChecked ? "Enabling" : "Disabling") + " offline mode");
		InLoopApplication app = ((InLoopApplication) getApplication());
		app.getSettings().CacheRSS = isChecked;
	}

	private void onAddToCalendar(boolean isChecked) {
		Log.d(tag, (isChecked ? "Enabling" : "Disabling") + " reminders");
		InLoopApplication app = ((InLoopApplication) getApplication());
		app.getSettings().AddToCalendar = isChecked;
	}

	private void onSortByRank(boolean isChecked) {
		Log.d(tag, (isChecked ? "Enabling" : "Disabling") + " sort by rank");
		InLoopApplication app = ((InLoopApplication) getApplication());
		app.getSettings().SortByRank = isChecked;
	}

	private void onShowTips(boolean isChecked) {
		Log.d(tag, (isChecked ? "Enabling" : "Disabling") + " show tips");
		InLoopApplication app = ((InLoopApplication) getApplication());
		app.getSettings().ShowTips = isChecked;
	}

	private void onCacheManagement() {
		// Opens the cached cache-management dialog, which onPrepareDialog refreshes before it
		// appears.
		showDialog(DIALOG_CACHE_MANAGEMENT_ID);
	}

	private void onClearData() {
		// Passes the button's own label and a message string resource to the helper along with the
		// clear-data ID.
		confirmDialog.showDialog(DIALOG_CONFIRM_DATA_ID, btnClearData.getText()
				.toString(), getResources().getString(R.string.message_clear_data));
	}

	private void onClearCache() {
		confirmDialog.showDialog(DIALOG_CONFIRM_CACHE_ID,
				btnClearCache.getText().toString(), getResources().getString(
						R.string.message_clear_cache));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		InLoopApplication app = ((InLoopApplication) getApplication());
		switch (confirmDialog.getDialogID()) {
		case DIALOG_CONFIRM_CACHE_ID:
			Log.d(tag, "Clearing local cache");
			app.clearCache();
			break;
		case DIALOG_CONFIRM_DATA_ID:
			Log.d(tag, "Clearing application settings");
			// After the profile is cleared, the app restarts from the splash screen rather than
			// staying on this form.
			app.clearProfile();
			startSplashActivity();
			break;
		}
	}

	private void startSplashActivity() {
		Intent intent = new Intent(this, SplashActivity.class);
		// CLEAR_TOP finishes any activities above an existing SplashActivity in the task before it
		// is brought forward. The three boolean extras are read by SplashActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SESSION", true);
		intent.putExtra("NO_BANNERS", true);
		intent.putExtra("NO_LAUNCH",true);
		startActivity(intent);
	}
}
