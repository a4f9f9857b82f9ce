/*
 * Shows the user's profile screen, where four buttons summarize the stored profile (account,
 * locations, genres, language) and other buttons open help, contact, invite and settings screens.
 * onCreate wires each button to a handler. onResume either sends the user to the splash screen
 * when the application reports its configuration unloaded, or relabels the buttons through
 * populateForm; onPause asks the application to save the profile. Locations, genres and language
 * are edited through the managed dialog API: each handler removes and then shows a dialog id, so
 * onCreateDialog builds a fresh AlertDialog from current data, and the dialog's OK button writes
 * the choice back and relabels the buttons.
 */
package com.jalrenor.inloop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.jalrenor.datamodel.ConnectionException;
import com.jalrenor.datamodel.Guest;
import com.jalrenor.datamodel.Profile;
import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.datamodel.RSSConfigItem;
import com.jalrenor.inloop.rss.GuestParcel;

import java.util.ArrayList;

public class ProfileActivity extends BaseSherlockActivity {
  /**
   * Log tag used by every Log call in this class.
   */
  private static final String tag = ProfileActivity.class.getSimpleName();
  /**
   * Dialog ids switched on by onCreateDialog and onPrepareDialog, so the three values must stay
   * distinct.
   */
  static final int DIALOG_LOCATIONS_ID = 0;
  static final int DIALOG_GENRES_ID = 1;
  static final int DIALOG_LANGUAGES_ID = 2;
  
  /**
   * Kept as fields because populateForm rewrites their labels; the help, contact, invite and
   * settings buttons are locals since their text never changes.
   */
  private Button btnAccount;
  private Button btnLocations;
  private Button btnGenres;
  private Button btnLanguage;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSherlock().getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowTitleEnabled(true);
          
    setContentView(R.layout.profile);
    
    btnAccount = (Button) findViewById(R.id.btnProfileAccount);
    btnAccount.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onAccountRegistration();
      }
    });
    
    btnLocations = (Button) findViewById(R.id.btnProfileLocations);
    btnLocations.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onEditLocations();
      }
    });
    
    btnGenres = (Button) findViewById(R.id.btnProfileGenres);
    btnGenres.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onEditGenres();
      }
    });
    
    btnLanguage = (Button) findViewById(R.id.btnProfileLanguage);
    btnLanguage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onEditLanguage();
      }
    });
    
    Button btnHelp = (Button) findViewById(R.id.btnProfileHelp);
    btnHelp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onHelp();
      } 
    });
    Button btnContact = (Button) findViewById(R.id.btnProfileContact);
    btnContact.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onContactInLoop();
      } 
    });
    Button btnInvite = (Button) findViewById(R.id.btnProfileInvite);
    btnInvite.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onInviteFriends();
      } 
    });
    Button btnSettings = (Button) findViewById(R.id.btnProfileSettings);
    btnSettings.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onSettings();
      } 
    });
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    
    // Runs whenever the screen leaves the foreground, so a language chosen in the dialog, which is
    // only set on the profile object, reaches saveProfile here.
    InLoopApplication app = ((InLoopApplication) getApplication());
    app.saveProfile();
  }
    
  @Override
  protected void onResume() {
    super.onResume();
    
    InLoopApplication app = ((InLoopApplication) getApplication());
    
    // populateForm is reached only when the configuration is loaded; otherwise this screen
    // finishes and the splash screen starts with the SESSION extra.
    if (!app.isConfigLoaded()) {
      finish();
      startSplashActivity();
    }
    else {
      populateForm(app.getProfile());
    }
  }

  /**
   * Creates a dialog based on the dialog id.
   */
  protected Dialog onCreateDialog(int id, final Bundle args) {
    // Returns null for any id other than the three constants.
    Dialog dialog = null;
    switch (id) {
    case DIALOG_LOCATIONS_ID:
      dialog = buildLocationsDialog();
      break;
    case DIALOG_GENRES_ID:
      dialog = buildGenresDialog();
      break;
    case DIALOG_LANGUAGES_ID:
      dialog = buildLanguagesDialog();
      break;
    }
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    // Only the locations dialog is patched before showing, because its first row's text depends on
    // the current device location.
    switch (id) {
    case DIALOG_LOCATIONS_ID:
      updateLocationsDialog(id, dialog);
      break;
    }
  }
  
  /**
   * Changes something only when the list already has row views; with no children, the row keeps
   * its built-in label.
   */
  private void updateLocationsDialog(int id, Dialog dialog) {
    ListView lv = ((AlertDialog) dialog).getListView();

    if (lv != null && lv.getChildCount() > 0) {
      InLoopApplication app = (InLoopApplication) getApplication();
      // Row 0 is taken to be the "My Location" entry, matching the which == 0 handling in
      // buildLocationsDialog. Only the displayed text changes, e.g. a location "Boston" gives "My
      // Location (Boston)"; items[0] itself is unchanged, so that plain value is what gets added
      // when the row is checked.
      CheckedTextView view = (CheckedTextView) lv.getChildAt(0);
      try {
        String gpsLoc = app.getMyLocation();

        if (gpsLoc != null) {
          String myLocation = "My Location ("+ gpsLoc +")";
          view.setText(myLocation);
        }
      } catch (ConnectionException e) {
        // A lookup failure is logged and the row keeps its original label.
        Log.w(tag, "Cannot get current location.", e);
      }
    }
  }
  
  private Dialog buildLocationsDialog() {
    final InLoopApplication app = (InLoopApplication) getApplication();
    // Captured by the listeners below. The dialog is rebuilt on every show, so this list starts
    // from the saved profile each time.
    final ArrayList<String> pendingLocations = new ArrayList<String>();

    final String[] items = app.getAvailableRegions();
    boolean[] checkedItems = app.getCheckedRegions(items, pendingLocations);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.button_locations));
    builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Keeps pendingLocations matching the checkboxes. Row 0 is special: any entry starting
        // with "My Location" stands for it, and it is kept at the front of the list.
        if (isChecked) {
          // If location item is checked.
          if (which == 0) {
            // Adds items[0] at the front only if the front entry is not already a "My Location"
            // entry, which avoids duplicates; e.g. ["Boston"] becomes ["My Location", "Boston"].
            if (pendingLocations.size() == 0 || !pendingLocations.get(0).startsWith("My Location")) {
              pendingLocations.add(0, items[0]);
            }
          }
          else {
            pendingLocations.add(items[which]);
          }
        } 
        else {
          // Remove "My Location".
          if (which == 0) {
            // Removes every entry starting with "My Location". The i-- undoes the shift caused by
            // remove, so for ["My Location", "My Location (x)", "A"] both leading entries go and
            // "A" is kept.
            for (int i = 0; i < pendingLocations.size(); i++) {
              if (pendingLocations.get(i).startsWith("My Location")) {
                pendingLocations.remove(i);
                i--; 
              }
            }
          }
          else {
            // remove(Object) drops only the first equal entry.
            pendingLocations.remove(items[which]);
          }
        }            
      }
    });

    AlertDialog alert = builder.create();
    alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {            
          // Commits the pending list and relabels from the application's profile, so the count
          // shown is the stored one. Any exception is logged and the dialog still closes.
          app.setLocations(pendingLocations);
          populateForm(app.getProfile());              
        } catch (Exception ex) {
          Log.w(tag, "Failed to set locations", ex);
        }
      }
    });
    // Does nothing, so pending edits are discarded; the next show rebuilds the list anyway.
    alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    
    return alert;
  }
    
  private Dialog buildGenresDialog() {
    final InLoopApplication app = (InLoopApplication) getApplication();
    final ArrayList<String> pendingGenres = new ArrayList<String>();
    
    final String[] items = app.getAvailableGenres();
    final int itemCount = items.length;
    final Profile profile = app.getProfile();

    // A null Genres list falls back to the config's visible genres. An empty but non-null list is
    // used as is, so every row starts unchecked.
    if (profile.Genres != null) {
      pendingGenres.addAll(profile.Genres);
    } else {
      try {
        RSSConfig config = app.getRSSConfig();
        for (RSSConfigItem genre : config.getGenres()) {
          if (genre.Visible) {
            pendingGenres.add(genre.getValue());
          }
        }
      } catch (ConnectionException e) {
        // If the config can't be read, pending stays empty and every row starts unchecked.
        Log.w(tag, "Cannot access RSSConfig.", e);
      }
    }
    
    // Marks each row whose value is in pending, compared with equals. Pending genres missing from
    // items get no row, but they stay in the list and are passed to setGenres on OK.
    boolean [] checkedItems = new boolean[itemCount];
    for (int i = 0; i < itemCount; i++) {
      if (pendingGenres.contains(items[i])) {
        checkedItems[i] = true;
      }
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.button_genres));
    builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
          pendingGenres.add(items[which]);
        } 
        else {
          pendingGenres.remove(items[which]);
        }            
      }
    });
    
    AlertDialog alert = builder.create();
    alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {            
          app.setGenres(pendingGenres);
          // Relabels using the profile object fetched when the dialog was built.
          populateForm(profile);              
        } catch (Exception ex) {
          Log.w(tag, "Failed to set genres", ex);
        }
      }
    });
    alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    
    return alert;
  }
  
  private Dialog buildLanguagesDialog() {
    final InLoopApplication app = (InLoopApplication) getApplication();
    final String[] items = getResources().getStringArray(R.array.select_languages);
    final int itemCount = items.length;
    final Profile profile = app.getProfile();
    
    // Defaults to row 0 when no item equals the current language. If the array has duplicates, the
    // last match wins.
    int selected = 0;
    for (int i = 0; i < itemCount; i++) {
      if (items[i].equals(profile.getLanguage())) {
        selected = i;
      }
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.button_language));
    // The empty listener is enough because the ListView tracks the checked row, which OK reads.
    builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    AlertDialog alert = builder.create();
    alert.setButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {              
          // Writes straight to the profile field with no application call, relying on onPause to
          // save. An out-of-range position is caught and logged like any other failure.
          profile.Language = items[((AlertDialog) dialog).getListView().getCheckedItemPosition()];
          populateForm(profile);                        
        } catch (Exception ex) {
          Log.w(tag, "Failed to set language", ex);
        }
      }
    });
    alert.setButton2(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    
    return alert;
  }
  
  /**
   * Each label is its base string plus a parenthesized summary, e.g. three genres gives the genres
   * label followed by " (3)". A null or empty list shows the bare label.
   */
  private void populateForm(Profile profile) {  
    String accountStr = getResources().getString(R.string.button_account);
    String locationsStr = getResources().getString(R.string.button_locations);
    String genresStr = getResources().getString(R.string.button_genres);
    String languageStr = getResources().getString(R.string.button_language);
    
    if (profile.isRegistered()) {
      btnAccount.setText(accountStr +" ("+ profile.Guest.getNameOrEmail() +")");
    }
    else {
      btnAccount.setText(accountStr +" (Unregistered)");
    }
    
    if (profile.Genres != null && profile.Genres.size() > 0) {
      btnGenres.setText(genresStr +" ("+ profile.Genres.size() +")");
    }
    else {
      btnGenres.setText(genresStr);
    }
    
    if (profile.Locations != null && profile.Locations.size() > 0) {
      btnLocations.setText(locationsStr +" ("+ profile.Locations.size() +")");
    }
    else {
      btnLocations.setText(locationsStr);
    }
    
    // A non-empty language is appended; an empty string shows the bare label.
    if (!"".equals(profile.getLanguage())) {
      btnLanguage.setText(languageStr +" ("+ profile.getLanguage() +")");
    }
    else {
      btnLanguage.setText(languageStr);
    }
  }
 
  private void onAccountRegistration() {
    Log.d(tag, "Account registration clicked");
    startRegistrationActivity();
  }
  
  private void onEditLocations() {
    Log.d(tag, "Locations clicked");
    // Removing first discards the cached dialog, so onCreateDialog runs again and the dialog
    // reflects the current profile instead of a stale instance.
    removeDialog(DIALOG_LOCATIONS_ID);
    showDialog(DIALOG_LOCATIONS_ID);
  }
  
  private void onEditGenres() {
    Log.d(tag, "Genres clicked");
    removeDialog(DIALOG_GENRES_ID);
    showDialog(DIALOG_GENRES_ID);
  }
  
  private void onEditLanguage() {
    Log.d(tag, "Language clicked");
    removeDialog(DIALOG_LANGUAGES_ID);
    showDialog(DIALOG_LANGUAGES_ID);
  }
  
  private void onContactInLoop() {
    Log.d(tag, "Contact InLoop clicked");
    // Sends to the single contact address from resources, with an empty HTML body.
    startEmailActivity(new String [] { getResources().getString(R.string.contact_email) } , 
            getResources().getString(R.string.label_contact_inloop), "", "text/html", "Send mail...");
  }
  
  private void onInviteFriends() {
    Log.d(tag, "Invite friends clicked");
    // The body is the share message, a blank line, then each store label followed by its link
    // resource.
    StringBuffer buffer = new StringBuffer();
    buffer.append(getResources().getString(R.string.message_share_inloop));
    buffer.append("\n\n");
    buffer.append("iTunes:\n");
    buffer.append(getResources().getString(R.string.link_inloop_iphone));
    buffer.append("Google Play:\n");
    buffer.append(getResources().getString(R.string.link_inloop_droid));
    
    // Null recipients leave the address for the user to fill in.
    startEmailActivity(null, getResources().getString(R.string.label_share_inloop), buffer.toString(), "text/plain", "Share...");
  }
  
  private void onHelp() {
    Log.d(tag, "Help clicked");
    startHelpActivity();
  }
  
  private void onSettings() {
    Log.d(tag, "Settings clicked");
    startManageSpaceActivity();
  }
  
  private void startHelpActivity() {
    Intent i = new Intent(this, HelpActivity.class);
    startActivity(i);
  }
  
  private void startManageSpaceActivity() {
    Intent i = new Intent(this, ManageSpaceActivity.class);
    startActivity(i);
  }
  
  private void startRegistrationActivity() {
    Intent i = new Intent(this, RegistrationActivity.class);
    InLoopApplication app = ((InLoopApplication) getApplication());
    // Passes the profile's guest to the registration screen as a GuestParcel under the "GUEST"
    // key.
    i.putExtra("GUEST", new GuestParcel(new Guest(app.getProfile().Guest)));
    startActivity(i);
  }
  
  private void startSplashActivity() {
    Intent intent = new Intent(this, SplashActivity.class);
    // CLEAR_TOP clears any activities above an existing splash instance in the task, so the splash
    // screen returns to the top.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("SESSION", true);
    startActivity(intent);
  }
  
  /**
   * Builds an ACTION_SEND intent with the given MIME type and extras, and wraps it in a chooser
   * titled chooserText so the user picks the sending app. The to parameter may be null.
   */
  private void startEmailActivity(String[] to, String subject, String body, String textType, String chooserText) {
    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType(textType);
    
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    startActivity(Intent.createChooser(emailIntent, chooserText));
  }
}
