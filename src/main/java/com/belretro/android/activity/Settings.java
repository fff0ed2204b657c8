/*
 * Builds the account and preferences screen. It reads stored Preferences into checkboxes, labels
 * and developer controls, then writes each change back and starts or stops the offline play
 * reporter and download queue to match. Setup runs in two stages: onCreate finds views and loads
 * values, and onPostBind wires the click listeners, fills in the account status and starts a
 * background size count. Three AsyncTasks do the slow work off the main thread. UpdateSpaceUsed
 * fills shared size and count fields that updateSpaceUsed then formats, GetUserStatus refreshes
 * trial data that updateAccountStatus reads back from Preferences, and DeleteDownloads clears
 * offline files and reruns the size count. Signing out clears stored credentials, pauses downloads
 * and exits the app.
 */
package com.belretro.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.OfflinePlayReporterService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.FileUtils;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.MogUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Token;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * handler, signedOutUser, mFacebook, isPastDue, hasApiToken and the service getters used below are
 * inherited, not declared in this class.
 */
public class Settings extends BaseActivity {

    private TextView accountEmailTextView;
    private TextView accountStatusTextView;
    private TextView crashAppControl;
    private TextView versionTextView;
    private TextView apiHostControl;
    private CheckBox forceOfflineModeCheckbox;
    private CheckBox homePageAlbumArtCheckbox;
    private CheckBox highQualityDownloadsCheckbox;
    private CheckBox highQualityStreamsCheckbox;
    private Button deleteDownloadsButton;
    private TextView spaceUsedTextView;
    private LinearLayout developerSettings;
    private RadioButton vcastLicenseOK;
    private RadioButton vcastLicenseTrial;
    private RadioButton vcastLicenseNotFound;
    private RadioButton vcastOverrideOff;
    private Button signOutButton;

    /**
     * Records what showDeveloperSettings or hideDeveloperSettings last requested, even when the
     * developer_settings layout is absent and nothing is toggled.
     */
    private boolean isShowingDeveloperSettings = false;

    /**
     * Set to this activity in onCreate so anonymous listeners and the AsyncTasks can reach
     * Preferences and string resources without writing Settings.this.
     */
    private Context _context;

    private String _uname;
    private String _pass;

    /**
     * Written by UpdateSpaceUsed.doInBackground on a worker thread and read by updateSpaceUsed on
     * the main thread. spaceUsedStr first holds the formatted primary size and is then overwritten
     * in place with the full label text.
     */
    long downloadFolderSize;
    float spaceUsedMB;
    DecimalFormat decimalFormat;
    String spaceUsedStr;
    int numSongs;

    /**
     * Secondary-storage counterparts. They are filled only when FileUtils.hasSecondaryStorage() is
     * true; otherwise they keep earlier values and are not shown.
     */
    long secondaryDownloadFolderSize;
    float secondarySpaceUsedMB;
    String secondarySpaceUsedStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
        setContentView(R.layout.settings);
        // The base class controls are found first, then this screen's own. The second call also
        // brings the offline services in line with the stored offline preference.
        super.initControls();
        initControls();
        Preferences.isMogTestUser(this);

        // See if this user's information should be refreshed
        if (!Preferences.isMogTestUser(this)) {
            // A status refresh is requested only for non-test users who are in a trial, past due
            // or holding an API token. A logged-out user gets no network call, and the label is
            // set by updateAccountStatus alone.
            if (isTrialPeriod() || isPastDue() || hasApiToken()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GetUserStatus().execute(null, null, null);
                    }
                });
            }
        }
    }

    @Override
    protected void onPostBind() {
        super.onPostBind();
        // Listeners are attached only after binding because they call getPlayQueueService and the
        // download manager. The account label and a fresh size count are started straight after.
        postBindInitControls();
        updateAccountStatus();
        new UpdateSpaceUsed().execute(null, null, null);
    }

    protected void initControls() {
        accountEmailTextView = (TextView) findViewById(R.id.account_email_text_view);
        accountStatusTextView = (TextView) findViewById(R.id.account_status_text_view);
        versionTextView = (TextView) findViewById(R.id.settings_version_text_view);
        signOutButton = (Button) findViewById(R.id.sign_out_button);
        forceOfflineModeCheckbox = (CheckBox) findViewById(R.id.force_offline_mode_checkbox);
        apiHostControl = (TextView) findViewById(R.id.api_host_text);
        developerSettings = (LinearLayout) findViewById(R.id.developer_settings);

        // The vcast radio buttons are looked up only on a debug client. Otherwise their row is
        // hidden and the four fields stay null, which is why postBindInitControls checks
        // showVcastSettings again before touching them.
        if (showVcastSettings()) {
            vcastLicenseOK = (RadioButton) findViewById(R.id.vcast_license_ok);
            vcastLicenseTrial = (RadioButton) findViewById(R.id.vcast_license_trial);
            vcastLicenseNotFound = (RadioButton) findViewById(R.id.vcast_license_not_found);
            vcastOverrideOff = (RadioButton) findViewById(R.id.vcast_override_off);
        } else {
            LinearLayout vcastSettingsRow = (LinearLayout) findViewById(R.id.vcast_settings_row);
            vcastSettingsRow.setVisibility(View.GONE);
        }

        deleteDownloadsButton = (Button) findViewById(R.id.delete_downloads_button);
        spaceUsedTextView = (TextView) findViewById(R.id.space_used_text_view);
        homePageAlbumArtCheckbox = (CheckBox) findViewById(R.id.homepage_album_art_checkbox);
        highQualityDownloadsCheckbox = (CheckBox) findViewById(R.id.high_quality_downloads_checkbox);
        highQualityStreamsCheckbox = (CheckBox) findViewById(R.id.high_quality_streams_checkbox);

        // show home page album art
        if (Preferences.showHomePageArt(this)) {
            homePageAlbumArtCheckbox.setChecked(true);
        } else {
            homePageAlbumArtCheckbox.setChecked(false);
        }

        // High Quality Downloads
        String prefHighQualityDownloads = Preferences.get(this, "highQualityDownloads");
        // Downloads default to off: only the exact value "on" checks the box, so a missing
        // preference leaves it unchecked.
        if ((prefHighQualityDownloads != null) && (prefHighQualityDownloads.equals("on"))) {
            highQualityDownloadsCheckbox.setChecked(true);
        } else {
            highQualityDownloadsCheckbox.setChecked(false);
        }

        // High Quality Streams
        String prefHighQualityStreams = Preferences.get(this, "highQualityStreams");
        // Streams default to on. Only "off" unchecks the box and any other non-empty value checks
        // it. A missing or empty value is written back as "on" so later readers of the preference
        // see the same default.
        if ((prefHighQualityStreams != null) && (prefHighQualityStreams.equals("off"))) {
            highQualityStreamsCheckbox.setChecked(false);
        } else if ((prefHighQualityStreams != null) && (!prefHighQualityStreams.equals(""))) {
            highQualityStreamsCheckbox.setChecked(true);
        } else {
            // make sure this setting is reflected in Preferences
            Preferences.put(this, "highQualityStreams", "on");
            highQualityStreamsCheckbox.setChecked(true);
        }

        // get the user name from the preferences
        String username = Preferences.get(this, "username");
        accountEmailTextView.setText(username);

        // Force offline mode
        String prefForceOfflineMode = Preferences.get(this, "forceOfflineMode");
        // Each time the screen is created, the services are synced to the stored flag: "on" stops
        // the play reporter and pauses the download queue, and anything else starts both.
        if ((prefForceOfflineMode != null) && (prefForceOfflineMode.equals("on"))) {
            forceOfflineModeCheckbox.setChecked(true);
            OfflinePlayReporterService.getInstance().stop();
            DownloadQueueManager.getInstance().pause();
        } else {
            forceOfflineModeCheckbox.setChecked(false);
            OfflinePlayReporterService.getInstance().start();
            DownloadQueueManager.getInstance().start();
        }

        initCrashAppControl();
    }

    /**
     * The crash label exists only in layouts that include it. When it is present, tapping it
     * throws an uncaught RuntimeException carrying the country code, so that crash reporting can
     * be exercised.
     */
    private void initCrashAppControl() {
        crashAppControl = (TextView)findViewById(R.id.crashApp);
        if (crashAppControl != null) {
            crashAppControl.setText("Crash App to test report sending");
            crashAppControl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    throw new RuntimeException("Crash to test HockeyApp, current location: " + Preferences.getCountryCode(_context));
                }
            });
        }
    }

    protected void postBindInitControls() {
        // Set up listener for force offline mode button
        forceOfflineModeCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checking the box stores "on" and stops both services before the play queue is
                // refreshed.
                if (forceOfflineModeCheckbox.isChecked()) {
                    Preferences.put(Settings.this, "forceOfflineMode", "on");
                    OfflinePlayReporterService.getInstance().stop();

                    // Pause the download queue
                    DownloadQueueManager.getInstance().pause();
                    getPlayQueueService().refreshAfterConnectivityChange();
                } else {
                    // Going online needs a connection. Without one, an alert is shown, the
                    // services stay stopped and the box is re-checked, so the stored value remains
                    // "on". With a connection, the preference becomes "off", the play queue
                    // refreshes and both services restart.
                    if (!ConnectivityUtils.isConnected(Settings.this)) {
                        showAlert("Connectivity Required", "Online Mode only available when connected");
                        OfflinePlayReporterService.getInstance().stop();
                        DownloadQueueManager.getInstance().pause();

                        forceOfflineModeCheckbox.setChecked(true);
                    } else {

                        Preferences.put(Settings.this, "forceOfflineMode", "off");
                        getPlayQueueService().refreshAfterConnectivityChange();
                        OfflinePlayReporterService.getInstance().start();
                        DownloadQueueManager.getInstance().start();
                    }
                }

            }
        });

        if (apiHostControl != null) {
            String current = Preferences.get(this, "apiHostname");
            String realHost = RestAdapterProxy.getRestAdapter().getApiHost();

            // If the REST adapter is using a host other than the stored one, the stored value is
            // replaced with the live host, unless the live host is the literal tested here. That
            // literal and an empty value are then displayed as "production".
            if (!realHost.equals(current) && !realHost.equals("api.example")) {
                Preferences.put(this, "apiHostname", realHost);
                current = realHost;
            }

            // pretty up the UI if no custom host is set:
            if ("".equals(current) || "api.example".equals(current))
                current = "production";

            apiHostControl.setText(current);
            apiHostControl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Tapping the host label opens a text prompt for a new host.
                    getCredentialsAlert("apiHostname");
                }
            });
        }
        if (showVcastSettings()) {
            // Each radio button stores its own override value under vcastLicenseQAOverride (0, 1,
            // 52, or -1 for off). It then redraws all four buttons so that only the stored choice
            // is checked.
            if (vcastLicenseOK != null) {
                vcastLicenseOK.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Preferences.putInt(_context, "vcastLicenseQAOverride", 0);
                        checkVcastRadioButtons();
                    }
                });
            }
            if (vcastLicenseTrial != null) {
                vcastLicenseTrial.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Preferences.putInt(_context, "vcastLicenseQAOverride", 1);
                        checkVcastRadioButtons();
                    }
                });
            }
            if (vcastLicenseNotFound != null) {
                vcastLicenseNotFound.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Preferences.putInt(_context, "vcastLicenseQAOverride", 52);
                        checkVcastRadioButtons();
                    }
                });
            }
            if (vcastOverrideOff != null) {
                vcastOverrideOff.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Preferences.putInt(_context, "vcastLicenseQAOverride", -1);
                        checkVcastRadioButtons();
                    }
                });
            }
            checkVcastRadioButtons();
        }
        signOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The token is read before setApiTokenEverywhere clears it, because the web-logout
                // check further down needs the old value.
                String token = Preferences.getApiToken(_context);
                LoginUtils.setApiTokenEverywhere(Settings.this, null);
                // Nullify everything to prevent auto-login next 
                Preferences.put(Settings.this, "apiHostname", null);
                Preferences.put(Settings.this, "username", null);
                Preferences.put(Settings.this, "password", null);
                Preferences.put(Settings.this, "passwordHash", null);
                Preferences.put(Settings.this, "trialEndDate", null);
                Preferences.put(Settings.this, "trialPeriod", null);

                DownloadQueueManager dm = DownloadQueueManager.getInstance();
                // Downloads are paused only if they are running, and the
                // downloadingStoppedDueToLogout flag records that the logout did it. A queue that
                // was already paused leaves the flag untouched.
                if ((dm != null) && (!dm.isPaused())){
                    Preferences.put(Settings.this, "downloadingStoppedDueToLogout", "true");
                    DownloadQueueManager.getInstance().pause();
                }

                // An active mFacebook session is also logged out. Its URL and IO errors are only
                // printed and do not stop the sign-out.
                if (mFacebook != null && mFacebook.isSessionValid()) {
                    try {
                        mFacebook.logout(Settings.this);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // A token containing ".au." (compared after lowercasing) also opens
                // WebViewActivity on the logout page, started from whatever activity
                // CachedContentService reports as active. With none active, only a warning is
                // logged.
                if (token != null &&
                    token.toLowerCase().contains(".au.")) {

                    Activity currentActivity = CachedContentService.getActiveActivity();
                    if (currentActivity != null) {
                        // open the web logout page to end the web session as well
                        Intent intent = new Intent(currentActivity, WebViewActivity.class);
                        intent.putExtra("url", "http://portal.example/logout?mobile_client=1");
                        currentActivity.startActivity(intent);
                    } else {
                        Log.w("Settings", "Unable to spawn logout.");
                    }
                }

                // Runs last, after every credential preference is cleared and downloads are
                // paused.
                LoginUtils.exitAppAndStopServices(Settings.this);
            }
        });

        deleteDownloadsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation dialog is built through the handler. Only the Yes button starts
                // DeleteDownloads; No just dismisses the dialog.
                Settings.this.handler.post(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(Settings.this)
                            .setTitle(_context.getString(R.string.title_delete_downloads))
                            .setMessage(_context.getString(R.string.text_delete_downloads))
                            .setPositiveButton(_context.getString(R.string.command_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int wich) {
                                    new DeleteDownloads().execute(null, null, null);
                                }
                            })
                            .setNegativeButton(_context.getString(R.string.command_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int wich) {
                                }
                            })
                            .create().show();
                    }
                });
            }
        });

        // Each of the three quality and art checkboxes writes "on" or "off" to its own preference
        // on every click; nothing else reacts to the change here.
        homePageAlbumArtCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (homePageAlbumArtCheckbox.isChecked()) {
                    Preferences.put(Settings.this, "homePageAlbumArt", "on");
                } else {
                    Preferences.put(Settings.this, "homePageAlbumArt", "off");
                }
            }
        });

        highQualityDownloadsCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (highQualityDownloadsCheckbox.isChecked()) {
                    Preferences.put(Settings.this, "highQualityDownloads", "on");
                } else {
                    Preferences.put(Settings.this, "highQualityDownloads", "off");
                }
            }
        });

        highQualityStreamsCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (highQualityStreamsCheckbox.isChecked()) {
                    Preferences.put(Settings.this, "highQualityStreams", "on");
                } else {
                    Preferences.put(Settings.this, "highQualityStreams", "off");
                }
            }
        });

        try {
            // The version label is the package versionName, with " (d)" appended when
            // RestAdapterProxy.isDebug is true. Any failure goes to ExceptionUtils and leaves the
            // label as laid out.
            String versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (RestAdapterProxy.isDebug(_context)) {
                versionNumber += " (d)";
            }
            versionTextView.setText(versionNumber);
        } catch (Throwable t) {
            ExceptionUtils.caughtThrowable(t, "Search.postBindInitControls");
        }
    }

    private boolean showVcastSettings() {
        // The vcast QA controls follow the debug-client constant, so the same test both hides
        // their row in initControls and guards the listener setup.
        return MogUtils.IS_DEBUG_CLIENT;
    }

    /**
     * Clears all four buttons, then checks the one matching the stored override. A missing value
     * counts as -1 (override off), and a value outside the four leaves every button unchecked.
     */
    private void checkVcastRadioButtons() {
        vcastOverrideOff.setChecked(false);
        vcastLicenseOK.setChecked(false);
        vcastLicenseTrial.setChecked(false);
        vcastLicenseNotFound.setChecked(false);
        Integer currentLicense = Preferences.getInt(_context, "vcastLicenseQAOverride");
        currentLicense = (currentLicense == null) ? -1 : currentLicense;
        if (currentLicense == -1) {
            vcastOverrideOff.setChecked(true);
        } else if (currentLicense == 0) {
            vcastLicenseOK.setChecked(true);
        } else if (currentLicense == 1) {
            vcastLicenseTrial.setChecked(true);
        } else if (currentLicense == 52) {
            vcastLicenseNotFound.setChecked(true);
        }
    }

    /**
     * modifies spaceUsedTextView. to be called on main thread.
     */
    protected void updateSpaceUsed() {
        // Expects spaceUsedStr to hold the bare primary size just computed by UpdateSpaceUsed,
        // since it is overwritten with the full label. A negative folder size shows unknown, and a
        // zero song count shows the no-songs text whatever the sizes are. With secondary storage
        // and 3 songs, the label is many_songs_size filled with 3 and a newline plus the primary
        // size tagged Primary, followed by a newline and the secondary size tagged Secondary, with
        // 10px vertical padding.
        if ( FileUtils.hasSecondaryStorage() ) {
            if (downloadFolderSize < 0) {
                spaceUsedTextView.setText(_context.getString(R.string.unknown));
            } else {
                if (numSongs == 0) {
                    spaceUsedStr = _context.getString(R.string.no_songs);
                } else if (numSongs == 1) {
                    spaceUsedStr = String.format(_context.getString(R.string.one_song_size), ("\n" + spaceUsedStr +" Primary"));
                    spaceUsedStr +=  ("\n" + secondarySpaceUsedStr +" Secondary");
                    spaceUsedTextView.setPadding(0, 10, 0, 10);

                } else {
                    spaceUsedStr = String.format(_context.getString(R.string.many_songs_size), numSongs, ("\n" + spaceUsedStr +" Primary"));
                    spaceUsedStr +=  ("\n" + secondarySpaceUsedStr +" Secondary");
                    spaceUsedTextView.setPadding(0, 10, 0, 10);
                }
                spaceUsedTextView.setText(spaceUsedStr);
            }
        } else {
            if (downloadFolderSize < 0) {
                spaceUsedTextView.setText(_context.getString(R.string.unknown));
            } else {
                // Without secondary storage, only the primary size is inserted into the song-count
                // text, and the padding is left as laid out.
                if (numSongs == 0) {
                    spaceUsedStr = _context.getString(R.string.no_songs);
                } else if (numSongs == 1) {
                    spaceUsedStr = String.format(_context.getString(R.string.one_song_size), spaceUsedStr);
                } else {
                    spaceUsedStr = String.format(_context.getString(R.string.many_songs_size), numSongs, spaceUsedStr);
                }
                spaceUsedTextView.setText(spaceUsedStr);
            }
        }
    }

    /**
     * To be called from other classes to show developer settings.
     */
    public void showDeveloperSettings() {
        // The flag is set even if the layout lacks the developer section, so
        // isShowingDeveloperSettings reports the request. Visibility changes only when the section
        // is currently GONE.
        isShowingDeveloperSettings = true;

        if (developerSettings != null && (developerSettings.getVisibility() == View.GONE)) {
            developerSettings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * To be called from other classes to hide developer settings.
     */
    public void hideDeveloperSettings() {
        // Mirror of showDeveloperSettings: the flag is cleared first, and the section is hidden
        // only if it is currently VISIBLE.
        isShowingDeveloperSettings = false;
        if (developerSettings != null && (developerSettings.getVisibility() == View.VISIBLE)) {
            developerSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether or not settings are currently hidden or shown.
     * @return boolean if hidden or not.
     */
    public boolean isShowingDeveloperSettings() {
        return isShowingDeveloperSettings;
    }

    /**
     * Prompts for a host. On OK it stores the text as typed under apiHostname, passes it to
     * HttpConnectionUtils to update the host and HTTP client, and shows it on the label.
     * Dismissing the dialog changes nothing.
     */
    public void getCredentialsAlert(final String environment) {

        AlertDialog.Builder prompt = new AlertDialog.Builder(this);
        prompt.setTitle("api host");
        prompt.setMessage("hostname");

        final EditText input = new EditText(this);
        prompt.setView(input);

        prompt.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String hostname = input.getText().toString();
                Preferences.put(Settings.this, "apiHostname", hostname);
                HttpConnectionUtils.updateApiHostAndHttpClient(Settings.this._context, hostname);

                apiHostControl.setText(hostname);
            }
        });

        prompt.show();
    }

    private boolean isTrialPeriod() {
        // True only when trialPeriod is exactly "true", which GetUserStatus writes for trial
        // accounts and clears otherwise.
        boolean result = false;
        String trialPeriod = Preferences.get(this, "trialPeriod");
        if ((trialPeriod != null) && (trialPeriod.equals("true"))) {
            result = true;
        }
        return result;
    }

    /**
     * modifies accountStatusTextView. to be called on main thread.
     */
    protected void updateAccountStatus() {

        // Checks run in order: trial, past due, then holding a token, and the first match wins, so
        // a trial user with a token sees the trial end. The end is the stored trialEndDate millis,
        // formatted as M/d/yy HH:mm in the device time zone. The logged-out branch also sets
        // signedOutUser, which onKeyDown reads.
        if (isTrialPeriod()) {
            Long trialEndDate = (Long)Preferences.getLong(this, "trialEndDate");
            Date localTime = new Date(trialEndDate);
            SimpleDateFormat sdfOutput = new SimpleDateFormat("M/d/yy HH:mm");
            sdfOutput.setTimeZone(TimeZone.getDefault());
            String trialEndDateString = sdfOutput.format(localTime);
            accountStatusTextView.setText(String.format(getString(R.string.label_trial_ends), trialEndDateString));

        } else if (isPastDue()) {
            accountStatusTextView.setText(getString(R.string.label_status_past_due));

        } else if (hasApiToken()) {
            accountStatusTextView.setText(getString(R.string.label_status_active));

        } else {
            accountStatusTextView.setText(getString(R.string.label_status_logged_out));

            // Make sure this user cannot bypass login and go to Home
            signedOutUser = true;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // should we bypass the login page?
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && signedOutUser) {
            LoginUtils.finishAllActivities(this);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Measures download folders and counts offline tracks off the main thread, storing the results
     * in the outer fields. doInBackground always returns true, so updateSpaceUsed runs after every
     * count.
     */
    class UpdateSpaceUsed extends AsyncTask<Object, Void, Boolean> {
        private static final String TAG = "Settings.UpdateSpaceUsed";

        protected void onPreExecute() {
            super.onPreExecute();
        }; // onPreExecute

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Settings.this.handler.post(new Runnable() {
                    public void run() {
                        updateSpaceUsed();
                    }
                });
            }
        }; // onPostExecute

        @Override
        protected Boolean doInBackground(Object... params) {
            downloadFolderSize = FileUtils.getFolderSize((getDownloadQueueManager().getDownloadStorageDirectory()));
            // Converts bytes to MB by dividing by 1024*1024. For example, 1,610,612,736 bytes
            // gives 1536.0, which the pattern formats as "1,536.0" followed by the mb string. The
            // pattern keeps one decimal place and groups thousands.
            spaceUsedMB = (float) downloadFolderSize / (1024f * 1024f);
            decimalFormat = new DecimalFormat("#,###,###,##0.0");
            spaceUsedStr = decimalFormat.format(spaceUsedMB) + _context.getString(R.string.mb);

            // The song count comes from DBManager's offline track list, not from the files
            // measured above.
            numSongs = DBManager.getOfflineTracks().size();

            if (FileUtils.hasSecondaryStorage()) {
                // The secondary folder is measured with the same formula and reuses decimalFormat
                // from the primary step.
                secondaryDownloadFolderSize = FileUtils.getFolderSize((getDownloadQueueManager().getDownloadStorageDirectory(true)));
                secondarySpaceUsedMB = (float) secondaryDownloadFolderSize / (1024f * 1024f);
                secondarySpaceUsedStr = decimalFormat.format(secondarySpaceUsedMB) + _context.getString(R.string.mb);
            }

            return true;
        }; // doInBackground

    }

    /**
     * Fetches the token's subscription state and mirrors it into trialPeriod and trialEndDate. The
     * label is refreshed only when a status comes back, so a null status leaves both preferences
     * and the label as they were.
     */
    class GetUserStatus extends AsyncTask<Object, Void, Boolean> {
        private static final String TAG = "Settings.GetUserStatus";

        protected void onPreExecute() {
            super.onPreExecute();
        }; // onPreExecute

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Settings.this.handler.post(new Runnable() {
                    public void run() {
                        updateAccountStatus();
                    }
                });
            }
        }; // onPostExecute

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            Token status = RestAdapterProxy.getTokenStatus(Preferences.getApiToken(_context));
            if (status != null) {
                result = true;
                // A "trial" status, in any letter case, stores "true" and the expiration in
                // millis. Any other status clears both values, so isTrialPeriod turns false.
                if (status.getSubscriptionStatus().equalsIgnoreCase("trial")) {
                    Preferences.put(_context, "trialPeriod", "true");
                    Preferences.putLong(_context, "trialEndDate", status.getSubscriptionExpirationDate().getTimeInMillis());
                } else {
                    Preferences.put(_context, "trialPeriod", null);
                    Preferences.putLong(_context, "trialEndDate", null);
                }
            }
            return result;
        }; // doInBackground

    }

    /**
     * Deletes every offline download off the main thread, then shows a toast and recounts the used
     * space on the main thread.
     */
    class DeleteDownloads extends AsyncTask<Object, Void, Boolean> {
        private static final String TAG = "Settings.DeleteDownloads";

        protected void onPreExecute() {
            super.onPreExecute();
        }; // onPreExecute

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Settings.this.handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText( Settings.this,  _context.getString(R.string.toast_downloads_deleted), Toast.LENGTH_SHORT ).show();
                        new UpdateSpaceUsed().execute(null, null, null);
                    }
                });
            }
        }; // onPostExecute

        @Override
        protected Boolean doInBackground(Object... params) {
            // The download queue is paused first and is not restarted here. Playback is stopped
            // only when a track is loaded and playing, and the play queue is refreshed once the
            // files are deleted.
            getDownloadQueueManager().pause();
            if (getMogMediaPlayer().getCurrentlyPlayingTrack() != null && getMogMediaPlayer().getIsPlaying()) {
                getMogMediaPlayer().stopPlaying();
            }
            getDownloadQueueManager().deleteAllDownloads();
            getPlayQueueService().refreshAfterConnectivityChange();
            return true;
        }; // doInBackground

    }

}
