/*
 * Android screen that collects a guest's first name, last name and email, lets the user fill them
 * from a device account, and submits them on a background thread. On resume the guest comes from
 * the launching intent's "GUEST" parcel when none is held yet, and populateForm copies it into the
 * views. The register menu item or the back key runs handleRegisterDone, which checks the name and
 * then the email. When both pass, startRegistration copies the form back into the guest with
 * readForm and runs registerGuest on a worker thread. The worker posts a status bundle to
 * registerHandler on the UI thread. The shared state is registeredGuest, linked, pd and the two
 * boolean flags; the terms and privacy toggles mark the application profile as read, and onPause
 * saves that profile.
 */
package com.jalrenor.inloop;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrenor.android.AccountUtils;
import com.jalrenor.android.AlertDialogHelper;
import com.jalrenor.android.ImageUtils;
import com.jalrenor.android.views.AccountListAdapter;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.Profile;
import com.jalrenor.datamodel.ResponseException;
import com.jalrenor.inloop.rss.GuestParcel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RegistrationActivity extends BaseSherlockActivity
{
	/**
	 * Ids passed to showDialog and routed by onCreateDialog and onPrepareDialog. 0 and 1 share the
	 * message dialog, 3 and 4 share the helper's alert, and 5 and 6 each open an asset text.
	 */
	static final int DIALOG_NO_NAME_ID = 0;
	static final int DIALOG_NO_EMAIL_ID = 1;
	static final int DIALOG_ACCOUNT_LIST_ID = 2;
	static final int DIALOG_VERIFY_EMAIL_ID = 3;
	static final int DIALOG_ERROR_ID = 4;
	static final int DIALOG_TERMS_ID = 5;
	static final int DIALOG_PRIVACY_ID = 6;
	
	private static final String tag = RegistrationActivity.class.getSimpleName();
	
	private TextView register;
	private EditText firstName;
	private EditText lastName; 
	private EditText email;
	private Button linkProfiles;
	private ToggleButton emailNotifications;
	private ToggleButton viewTerms;
	private ToggleButton viewPrivacy;
	/**
	 * Account link of the guest; the empty string means no account is linked. readForm writes it
	 * into the guest, and it also selects the small icon beside the link button.
	 */
	private String linked = "";
	private ListView accountList;
	/**
	 * Non-null only while a registration is in progress, from startRegistration until the handler
	 * or the back key dismisses it; onBackPressed uses this to choose between cancelling and
	 * submitting.
	 */
	private ProgressDialog pd;
	private Guest registeredGuest;
	private AlertDialogHelper alertDialog;
	/**
	 * Raised by populateForm while it sets the toggles from the profile, so their listeners skip
	 * opening the dialogs and marking them read.
	 */
	private boolean settingToggleButtons;
	/**
	 * Set only when registration succeeds for an unverified guest, so that the OK on the verify
	 * dialog closes the screen; startRegistration clears it again.
	 */
	private boolean registrationComplete;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		
		setContentView(R.layout.registration);
		
		register = (TextView) findViewById(R.id.lblRegistration);
		firstName = (EditText) findViewById(R.id.editRegisterFirstName);
		lastName = (EditText) findViewById(R.id.editRegisterLastName);
		email = (EditText) findViewById(R.id.editRegisterEmail);

		linkProfiles = (Button) findViewById(R.id.btnLinkProfiles);
		linkProfiles.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showDialog(DIALOG_ACCOUNT_LIST_ID);
				}
			});
		
		emailNotifications = (ToggleButton) findViewById(R.id.btnEmailNotifications);
		emailNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					onEnableEmailNotifications(isChecked);
				}
			});		
		
		viewTerms = (ToggleButton) findViewById(R.id.btnProfileTerms);
		viewTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// A tap by the user shows the terms, forces the toggle back on and records in
					// the profile that the terms were read, so the toggle stays on once it has
					// been set.
					if (!settingToggleButtons)
					{
						showDialog(DIALOG_TERMS_ID);
						
						viewTerms.setChecked(true);
						
						InLoopApplication app = (InLoopApplication) getApplication();
						app.getProfile().TOSRead = true;
					}
				}
			});
		
		viewPrivacy = (ToggleButton) findViewById(R.id.btnProfilePrivacy);
		viewPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (!settingToggleButtons)
					{
						showDialog(DIALOG_PRIVACY_ID);
						
						viewPrivacy.setChecked(true);
						
						InLoopApplication app = (InLoopApplication) getApplication();
						app.getProfile().PrivacyRead = true;
					}
				}
			});
		
		alertDialog = new AlertDialogHelper(this);
		// One OK listener serves both the verify and error alerts; it closes the screen only after
		// a successful registration of an unverified guest, so after an error the user stays on
		// the form.
		alertDialog.setOnOkListener(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (registrationComplete)
						finish();
				}
			});
	}
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    	// The "GUEST" key is present only if a guest was held when the state was saved.
    	GuestParcel gp = savedInstanceState.getParcelable("GUEST"); 
    	if (gp == null)
    		return;
    	registeredGuest = gp.Guest;
    	if (registeredGuest != null)
    		populateForm(registeredGuest);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

    	if (registeredGuest != null)
    	{
    		// The form is read into the guest before parceling, so unsaved edits survive a
    		// rotation or a process restart.
    		readForm(registeredGuest);
    		savedInstanceState.putParcelable("GUEST", new GuestParcel(registeredGuest));
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
		InLoopApplication app = (InLoopApplication) getApplication();
		// Saves the profile so that the terms and privacy read flags set by the toggles are kept.
		app.saveProfile();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    	
        InLoopApplication app = (InLoopApplication) getApplication();
        
        // Without a loaded configuration the screen closes and the splash screen starts instead,
        // so the form is never populated in that state.
        if (!app.isConfigLoaded())
        {
        	finish();
        	startSplashActivity();
        }
        else
        {
	        // The guest and form come from the launching intent only until a guest is held, so a
	        // resume or a restored state keeps the user's edits.
	        Bundle extras = getIntent().getExtras(); 
	
	    	if (extras != null && registeredGuest == null)
	    	{
	        	GuestParcel gp = extras.getParcelable("GUEST"); 
	        	registeredGuest = gp.Guest;
	        	if (registeredGuest != null)
	        		populateForm(registeredGuest);
	    	}
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSherlock().getMenuInflater().inflate(R.menu.registration_menu, menu);

		InLoopApplication app = (InLoopApplication) getApplication();
        
        // Only one of the two submit items stays in the menu: "register" for a new guest and
        // "register_update" once registration is recorded. onOptionsItemSelected routes both to
        // onRegisterDone.
        if (app.getRegistration().isRegistered())
    		menu.removeItem(R.id.menu_register);
        else
    		menu.removeItem(R.id.menu_register_update);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
		case R.id.menu_cancel:
			onRegisterCancel();
			break;
		case R.id.menu_register:
		case R.id.menu_register_update:
			onRegisterDone();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}	

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
	    Dialog dialog;
	    switch(id)
	    {
	    case DIALOG_NO_NAME_ID:
	    case DIALOG_NO_EMAIL_ID:
	    	// onCreateDialog builds each id once; a later message for the same id reaches the
	    	// dialog through onPrepareDialog.
	    	dialog = buildNotRegisteredDialog(id, bundle.getString("message"));
	    	break;
	    case DIALOG_ACCOUNT_LIST_ID:
	    	dialog = buildAccountListDialog(bundle);
	    	break;
	    case DIALOG_VERIFY_EMAIL_ID:
	    case DIALOG_ERROR_ID:
	    	dialog = alertDialog.buildAlertDialog(bundle);
	    	break;
	    case DIALOG_TERMS_ID:
	    	dialog = buildTextDialog("Terms of Service", "terms.txt");
	    	break;
	    case DIALOG_PRIVACY_ID:
	    	dialog = buildTextDialog("Privacy Statement", "privacy.txt");
	    	break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	 @Override
	 protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle)
	 {
	     switch(id)
	     {
	     case DIALOG_NO_NAME_ID:
	     case DIALOG_NO_EMAIL_ID:
	    	 updateNotRegisteredDialog(bundle.getString("message"));
	    	 break;
	     case DIALOG_VERIFY_EMAIL_ID:
	     case DIALOG_ERROR_ID:
	    	 // The helper's alert is reused, so each showing writes the new title and text from
	    	 // the bundle into it.
	    	 AlertDialogHelper.updateAlertDialog(dialog, bundle);
	    	 break;
	     default:
	         break;
	     }
	 }	
	
	/**
	 * Reads the stream as UTF-8 line by line and ends each line with '\n'. Any line ending in the
	 * file becomes '\n', and the last line gets one even if the file had none. Closing the reader
	 * in finally closes the stream on error too.
	 */
	private String getTextData(InputStream stream) throws IOException
	{
	    StringBuffer text = new StringBuffer();
	    String line;
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

		try {
			while ((line = br.readLine()) != null) {
			    text.append(line);
			    text.append('\n');
			}
		} finally {
			br.close();
		}
		
		return text.toString();
	}	
	
	/**
	 * Builds a scrollable text dialog from an asset file. If the asset cannot be opened or read,
	 * the dialog shows the error message in its place, so it still opens.
	 */
	private Dialog buildTextDialog(String title, String file)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		
		LayoutInflater inflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_text, 
        		(ViewGroup) findViewById(R.id.textRoot));
        
        TextView textBox = (TextView) layout.findViewById(R.id.textView);
        textBox.setMovementMethod(ScrollingMovementMethod.getInstance());
		try
		{
			textBox.setText(getTextData(getAssets().open(file)));
		}
		catch (Exception ex)
		{
			Log.e(tag, "Error loading assets", ex);
			textBox.setText("Error loading text: " + ex.getMessage());
		}
		
		builder.setView(layout);
		AlertDialog alert = builder.create();
		alert.setButton(getResources().getString(R.string.button_ok),
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        }
			    });
		
		return alert;
	}
	
	private void updateNotRegisteredDialog(String message)
	{
		LayoutInflater inflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_password_confirm, 
        		(ViewGroup) findViewById(R.id.confirmPasswordRoot));
        
        TextView passwordMessage = (TextView) layout.findViewById(R.id.textPasswordMessage);
        
        // Hide the password controls; only the message is shown
        EditText password1Dlg = (EditText) layout.findViewById(R.id.editConfirmPassword);
        password1Dlg.setVisibility(View.GONE);
        EditText password2Dlg = (EditText) layout.findViewById(R.id.editConfirmPassword2);
        password2Dlg.setVisibility(View.GONE);
        
        passwordMessage.setText(message);
	}
	
	/**
	 * Reuses the password-confirm layout with both password fields hidden, leaving only the
	 * message. OK moves focus to the field that failed the check: first name for the name dialog,
	 * email for the email dialog. Cancel closes the whole screen through onRegisterCancel.
	 */
	private Dialog buildNotRegisteredDialog(final int dialogID, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_register));
		
		LayoutInflater inflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_password_confirm, 
        		(ViewGroup) findViewById(R.id.confirmPasswordRoot));
        
        TextView passwordMessage = (TextView) layout.findViewById(R.id.textPasswordMessage);
        
        // Hide the password controls; only the message is shown
        EditText password1Dlg = (EditText) layout.findViewById(R.id.editConfirmPassword);
        password1Dlg.setVisibility(View.GONE);
        EditText password2Dlg = (EditText) layout.findViewById(R.id.editConfirmPassword2);
        password2Dlg.setVisibility(View.GONE);
        
        passwordMessage.setText(message);
        
		builder.setView(layout);
		AlertDialog alert = builder.create();
		alert.setButton(getResources().getString(R.string.button_ok),
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	switch (dialogID)
			        	{
			        	case DIALOG_NO_NAME_ID:
			        		firstName.requestFocus();
			        		break;
			        	case DIALOG_NO_EMAIL_ID:
			        		email.requestFocus();
			        		break;
			        	}
			        }
			    });
		alert.setButton2(getResources().getString(R.string.button_cancel),
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {			        	
			        	onRegisterCancel();
			        }
			    });
		
		return alert;
	}	
	
	/**
	 * A link value X gives the label " Linked to X", with a leading space.
	 */
	private String getLinkedLabel(String linked)
	{
		return " Linked to " + linked;
	}
	
	/**
	 * Lists the device accounts of the six given types. The Clear button unlinks the guest: it
	 * marks the guest unverified, makes email editable again, and resets the label and icon using
	 * the empty link.
	 */
	private Dialog buildAccountListDialog(Bundle bundle)
	{
		// Create the accountList dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_account);

		accountList = new ListView(this);
		
		final AccountListAdapter accountListAdapter = 
			new AccountListAdapter(this, 
					AccountUtils.getAccountsByType(this, 
							new String[] {"com.facebook.auth.login", "com.htc.socialnetwork.facebook", "com.google", "com.twitter", "com.htc.htctwitter", "com.linkedin.android"}));

		accountList.setAdapter(accountListAdapter);
		accountList.setClickable(true);
		builder.setView(accountList);

		final AlertDialog alert = builder.create();
		
		alert.setButton(getResources().getString(R.string.button_clear),
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			        	registeredGuest.Verified = false;
						email.setEnabled(true);
			        	
			        	linked = "";
						String newText = getResources().getString(R.string.label_linked_off);
						linkProfiles.setText(newText);
						linkProfiles.setCompoundDrawablesWithIntrinsicBounds(ImageUtils.getAccountIconSmall(getResources(), linked), null, null, null);
			        }
			    });

		accountListAdapter.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Picking an account fills the names and email from it. A non-empty email
					// marks the guest verified and locks the email field. Otherwise the guest
					// stays unverified and email is focused so the user can type one.
					Account account = ((AccountListAdapter.ViewHolder)v.getTag()).Account;
					
					firstName.setText(AccountUtils.getFirstName(account));
					lastName.setText(AccountUtils.getLastName(account));
					email.setText(AccountUtils.getEmail(account));
					
					if (email.getText().length() > 0)
					{
						registeredGuest.Verified = true;
						email.setEnabled(false);
						firstName.requestFocus();
					}
					else
					{
						registeredGuest.Verified = false;
						email.setEnabled(true);
						email.requestFocus();						
					}
					
					linked = AccountUtils.getAccountLink(account.type);
					String newText = getLinkedLabel(linked);
					linkProfiles.setText(newText);
					linkProfiles.setCompoundDrawablesWithIntrinsicBounds(ImageUtils.getAccountIconSmall(getResources(), linked), null, null, null);
					
					// The heading switches to the done message only when both names and the email
					// hold non-blank text.
					if (isEmailSet() && isNameSet())
						register.setText(getResources().getString(R.string.message_register_done));
					else
						register.setText(getResources().getString(R.string.message_register));
					
					alert.dismiss();
				}
			});
		
		return alert;
	}
	
	/**
	 * Copies the guest into the views. With a link and Verified set, the email field is locked
	 * only if it already holds text, so an empty email from an account can still be typed in.
	 * Without a link the field is always editable.
	 */
	private void populateForm(Guest guest)
	{
		Log.d(tag, "Populating form: " + guest);
		
		linked = guest.Linked;
		
		firstName.setText(guest.getFirstName());
		lastName.setText(guest.getLastName());
		email.setText(guest.getEmail());
		emailNotifications.setChecked(guest.Notifications);
		
		if (!("".equals(linked)))
		{
			String newText = getLinkedLabel(linked);
			linkProfiles.setText(newText);

			if (guest.Verified)
				email.setEnabled(email.getText().length() == 0);
			else
				email.setEnabled(true);
		}
		else
		{
			String newText = getResources().getString(R.string.label_linked_off);
			linkProfiles.setText(newText);

			email.setEnabled(true);
		}
		
		linkProfiles.setCompoundDrawablesWithIntrinsicBounds(ImageUtils.getAccountIconSmall(getResources(), linked), null, null, null);
		
		if (isEmailSet() && isNameSet())
			register.setText(getResources().getString(R.string.message_register_done));
		else
			register.setText(getResources().getString(R.string.message_register));
		
		// Raise the guard while the toggles are set from the profile, so their listeners neither
		// open the terms or privacy dialog nor mark them read. The flag is cleared once both
		// toggles are set.
		settingToggleButtons = true;
		
		InLoopApplication app = (InLoopApplication) getApplication();
        Profile profile = app.getProfile();
		// These calls fire the toggle listeners, which the raised flag turns into no-ops.
		viewTerms.setChecked(profile.TOSRead);
		viewPrivacy.setChecked(profile.PrivacyRead);
		
		settingToggleButtons = false;
	}
	
	/**
	 * Names and link are always copied. Email and Verified change only when the field text differs
	 * from guest.Email. For example, if the stored "a@x" becomes "b@x" in an editable field, the
	 * guest becomes unverified; a locked field means the text came from an account, so the guest
	 * becomes verified. Text equal to the stored email leaves Verified as it was.
	 */
	private void readForm(Guest guest)
	{
		Log.d(tag, "Reading form: " + guest);
		
		guest.FirstName = firstName.getText().toString();
		guest.LastName = lastName.getText().toString();
		
		if (!email.getText().toString().equals(guest.Email))
		{
			guest.Email = email.getText().toString();
			
			if (email.isEnabled())
				guest.Verified = false;
			else
				guest.Verified = true;
		}
		
		guest.Linked = linked;
	}
		
	private void onEnableEmailNotifications(boolean isChecked)
	{
		// Also reached when populateForm sets the toggle, and then it writes the guest's own value
		// back.
		if (registeredGuest != null)
		{
			Log.d(tag, (isChecked ? "Enabling" : "Disabling") + " email notifications");
			
			registeredGuest.Notifications = isChecked;
		}
	}
			
	private void onRegisterCancel()
	{
		finish();
	}
	
	private boolean isEmailSet()
	{
		String emailStr = email.getText().toString();
		
		// Trimming makes a field with only spaces count as empty.
		return emailStr.trim().length() > 0;
	}
	
	private boolean isNameSet()
	{
		return isFirstNameSet() && isLastNameSet();
	}
	
	private boolean isFirstNameSet()
	{
		String firstStr = firstName.getText().toString();
		
		return firstStr.trim().length() > 0;
	}
	
	private boolean isLastNameSet()
	{
		String lastStr = lastName.getText().toString();
		
		return lastStr.trim().length() > 0;
	}
	
	/**
	 * Must run only after handleRegisterDone has passed, and with a guest held, because the worker
	 * thread registers registeredGuest itself.
	 */
	private void startRegistration()
	{		
		registrationComplete = false;
		
		// Indeterminate; the back key cancels it and is handled in onBackPressed, a touch outside
		// does not.
		pd = showRegisteringProgress();
		
		// The form is read on the UI thread before the worker starts, so the worker never touches
		// the views.
		readForm(registeredGuest);
		
		final InLoopApplication app = (InLoopApplication) getApplication();
		
		Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						app.getRegistration().registerGuest(registeredGuest);
						
						// The message protocol is status 0 for success and status 2 for failure
						// with "message". A ResponseException also adds "message1" and "message2",
						// which the handler does not read.
						Message myMessage = Message.obtain();
						Bundle resBundle = new Bundle();
						resBundle.putInt("status", 0);
						myMessage.setData(resBundle);
						registerHandler.sendMessage(myMessage);
					}
					catch (ResponseException ex)
					{
						Log.e(tag, "Faled to register guest information", ex);
						
						Message myMessage = Message.obtain();
						Bundle resBundle = new Bundle();
						resBundle.putInt("status", 2);
						resBundle.putString("message", ex.getMessage());
						resBundle.putString("message1", ex.getMessage1());
						resBundle.putString("message2", ex.getMessage2());
						myMessage.setData(resBundle);
						registerHandler.sendMessage(myMessage);
					}
					catch (Exception ex)
					{
						Log.e(tag, "Faled to register guest information", ex);
						
						Message myMessage = Message.obtain();
						Bundle resBundle = new Bundle();
						resBundle.putInt("status", 2);
						resBundle.putString("message", ex.getMessage());
						myMessage.setData(resBundle);
						registerHandler.sendMessage(myMessage);
					}
				}
			});
		
		thread.start();		
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
	 * touch the views and dialogs.
	 */
	private Handler registerHandler = new Handler() 
		{
			@Override
		  public void handleMessage(Message msg)
			{
				// pd is already gone if the back key dismissed it.
				if (pd != null)
				{
					pd.dismiss();
					pd = null;
				}
				
				Bundle bundle = msg.getData();
				
				// Status 0 means success, 2 means failure
				switch (bundle.getInt("status", 0))
				{
				case 0:
					Log.d(tag, "Guest registered");
					
					// A verified guest closes the screen at once. An unverified guest sees the
					// verify alert, and the flag makes its OK close the screen.
					if (registeredGuest.Verified)
						finish();
					else
					{						
						registrationComplete = true;
						alertDialog.showDialog(DIALOG_VERIFY_EMAIL_ID, getResources().getString(R.string.label_register_success),
							getResources().getString(R.string.message_register_verify));
					}
					break;
				case 2:
					Log.w(tag, "Guest registration error");
					
					String message = bundle.getString("message");
					
					alertDialog.showDialog(DIALOG_ERROR_ID, getResources().getString(R.string.label_register_fail),
						message);
					break;
				}
			}
		};
	
		private void onRegisterDone()
		{
			if (handleRegisterDone())
				startRegistration();
		}
			
		/**
		 * Only dismisses the progress dialog; the worker keeps running, and its result still
		 * reaches the handler, which then skips the dismiss because pd is null.
		 */
		private void cancelRegistration()
		{
			pd.dismiss();
			pd = null;
		}
		
		@Override
		public void onBackPressed()
		{
			if (pd != null)
			{
				cancelRegistration();
				super.onBackPressed();
			}
			else
			{
				if (handleRegisterDone())
					startRegistration();
			}
		}
		
		/**
		 * The message goes in a bundle because the managed dialog reads it in onCreateDialog and
		 * onPrepareDialog.
		 */
		private void showNotRegisteredDialog(int id, String message)
		{
			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			showDialog(id, bundle);
		}
		
		private boolean handleRegisterDone()
		{
			boolean ready = false;
			
			// Checks names before email, so at most one validation dialog appears per attempt, and
			// registration starts only when both checks pass.
			if (!isNameSet())
				showNotRegisteredDialog(DIALOG_NO_NAME_ID, getResources().getString(R.string.message_no_name));
			else if (!isEmailSet())
				showNotRegisteredDialog(DIALOG_NO_EMAIL_ID, getResources().getString(R.string.message_no_email));
			else
				ready = true;
			
			return ready;
		}		
		
	/**
	 * CLEAR_TOP removes the activities above an existing splash screen, and the "SESSION" extra is
	 * set to true for the splash screen.
	 */
	private void startSplashActivity()
	{
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SESSION", true);
		
		startActivity(intent);
	}
}
