/*
 * Keeps login state in step across the app: a new API token is saved to preferences, passed to the
 * REST and HTTP layers, and restarts downloads once someone is logged in. Shutting down runs a
 * fixed sequence against the running service singleton and ends the process. A device id is built
 * from the platform id, with fallbacks through saved preferences, a file on external storage and
 * random UUIDs. The id is held in the static mUUID, so getUUID resolves it once per process and
 * reuses it after that.
 */
package com.belretro.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.belretro.android.R;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.service.bindings.MogService;
import com.belretro.api.model.Token;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Utility functions used during login process
 */
public class LoginUtils {
    private static AlertDialog loggedOutDialog;
    private static String mUUID = null;


    /**
     * A token with subscription status "trial" stores a trial flag and its end time in millis; any
     * other status clears the flag. A null token sends nulls through to the overload below, which
     * clears the stored token and expiration.
     */
    public static void setApiTokenEverywhere(Context context, Token apiToken)
    {
        if(apiToken != null) {
            if("trial".equals(apiToken.getSubscriptionStatus())) {
                Preferences.put(context.getApplicationContext(),"trialPeriod","true");
                Preferences.putLong(context.getApplicationContext(),"trialEndDate",apiToken.getSubscriptionExpirationDate().getTimeInMillis());
            } else {
                Preferences.put(context.getApplicationContext(),"trialPeriod",null);
            }
            setApiTokenEverywhere(context,apiToken.getApiToken(), apiToken.getExpirationDate().getTimeInMillis());
        } else {
            // On session expiration, the token is reset to null.
            setApiTokenEverywhere(context,null,null);
        }
    }
    /**
     * Preferences are written before the token is pushed to RestAdapterProxy and
     * HttpConnectionUtils, so stored and in-memory values end up the same. The long-timeout flag
     * is reset on every call, whether logging in or out.
     */
    public static void setApiTokenEverywhere(Context context, String apiToken, Long expirationTime)
    {
        String prevApiToken = Preferences.getApiToken(context);
        // String.equals returns false for a null argument, so a logout (null token) also clears
        // the past-due flag.
        if(!(prevApiToken.equals(apiToken))) {
            //If apiToken changed, reset subscription past due status.
            Preferences.put(context, "subscriptionPastDue", null);
        }

        Preferences.setApiToken(context, apiToken);
        Preferences.setApiTokenExpiration(context, expirationTime);
        //propagate this setting to all places:
        RestAdapterProxy.setApiToken(apiToken);
        HttpConnectionUtils.setApiToken(apiToken);
        Preferences.setLongTimeout(context, false);
        if (apiToken != null) {
            Preferences.put(context, "downloadingStoppedDueToLogout", null);
            // The download queue restarts only when both the service instance and a saved activity
            // exist; otherwise the token is still stored but downloads are left as they are.
            if (MogService.getInstance() != null && CachedContentService.getLastSavedActivity() != null) {
                // The queue start is posted to that activity's UI thread instead of running on the
                // caller's thread.
                CachedContentService.getLastSavedActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        DownloadQueueManager dm = MogService.getInstance().getDownloadQueueManager();
                        dm.start();
                    }
                });
            }
        }
    }

    public static void minimizeApp(Activity activity) {
        // Passing true moves the task to the background even when this activity is not the task's
        // root; no activity is finished.
        activity.moveTaskToBack(true);
    }
    
    public static void finishAllActivities(Context ctx) {
        Log.e("LoginUtils","==== exiting app ===");
        try {
            // Any throwable from the service lookup or finishing is logged through ExceptionUtils
            // and not rethrown, so exitAppAndStopServices carries on.
            if (MogService.getInstance() != null && MogService.getInstance().getCachedContentService() != null ) {
                MogService.getInstance().getCachedContentService().finishAllActivities();
            }
        } catch (Throwable e) {
            ExceptionUtils.caughtThrowable(e, "LoginUtils.finishAllActivities");
        }
    }

    /**
     * Each shutdown step is wrapped on its own, so one failing step does not skip the ones after
     * it. closeDB runs first, only while the service exists.
     */
    public static void exitAppAndStopServices(Context ctx) {
        if (MogService.getInstance() != null) {
            MogService.getInstance().closeDB();
        }
        finishAllActivities(ctx);

        try {
            if (MogService.getInstance() != null && MogService.getInstance().getDownloadQueueManager() != null) {
        	MogService.getInstance().getDownloadQueueManager().pause();
            }
        } catch (Throwable e) {
            ExceptionUtils.caughtThrowable(e, "LoginUtils.exitAppAndStopServices");
        }
    	
        try {
            if (MogService.getInstance() != null && MogService.getInstance().getNotificationUtils() != null) {
        	MogService.getInstance().getNotificationUtils().clearOngoingNotifications();
            }
        } catch (Throwable e) {
            ExceptionUtils.caughtThrowable(e, "LoginUtils.exitAppAndStopServices");
        }
    	
        try {
            // Playback is stopped only when the player reports it is playing; stopAndExit is
            // called in either case.
            if (MogService.getInstance() != null && MogService.getInstance().getMogMediaPlayer().getIsPlaying()) {
		MogService.getInstance().getMogMediaPlayer().stopPlaying();
            }
            MogService.getInstance().stopAndExit();
        } catch (Throwable e) {
            ExceptionUtils.caughtThrowable(e, "LoginUtils.exitAppAndStopServices");
        }
        
        try {
            CachedContentService.finishStartupActivity();
        } catch (Throwable e) {
            ExceptionUtils.caughtThrowable(e, "LoginUtils.exitAppAndStopServices");
        }
        
        try {
            // Ends the process last, after every earlier step has had its turn.
            System.exit(0);
        } catch (Throwable e) {
            ExceptionUtils.caughtThrowable(e, "LoginUtils.exitAppAndStopServices");
        }
    }
    
    /**
     * Is the 'session expired' dialog currently being shown?
     * @return true if the dialog is being shown
     */
    public static boolean isShowingLoggedOutDialog() {
        return loggedOutDialog != null;
    }
    
    /**
     * Each line is appended with "\n", so "a\r\nb" becomes "a\nb\n"; an IOException midway returns
     * the text read so far, and the stream is closed in all cases.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }  
    
    /**
     * The first non-null result is cached in mUUID and returned on every later call, even with a
     * different context. A null context falls back to the last saved activity.
     */
    public static String getUUID(Context ctx) {
        if (mUUID != null) return mUUID;

        if (ctx == null) ctx = CachedContentService.getLastSavedActivity();
        String uuid = Preferences.getUUID(ctx);
        // An empty or missing stored id makes setUUID fill preferences, and the value is then read
        // back from there.
        if (uuid == null || uuid.equals("")) {
            LoginUtils.setUUID(ctx);
            uuid = Preferences.getUUID(ctx);
        }
        mUUID = uuid;
        
        return mUUID;
    }

    /**
     * Preferences always end up holding an id. A valid ANDROID_ID is stored as it is; the known
     * invalid value goes through the saved id, then the external file, then a "g_" random UUID; a
     * null ANDROID_ID uses the saved id or else "g_null_" plus a random UUID.
     */
    public static void setUUID(Context ctx) {
        String uuid = null;
        uuid = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Compared against a value kept as a string resource; only that exact string takes the
        // fallback path.
        if (ctx.getString(R.string.invalid_android_id).equals(uuid)) {
            //This is a very broken device!
            String tmpUuid = Preferences.get(ctx.getApplicationContext(), "uuid");
            // A previously stored id is reused as it is, without touching external storage.
            if (tmpUuid == null || "".equals(tmpUuid)) {
                try {
                    // see if an id was saved to a file on external storage
                    final String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        File file = Environment.getExternalStorageDirectory();
                        if (file.canRead()) {
                            file = new File(file, "android.id");
                            if (file.exists() && file.canRead()) {
                                FileInputStream fis = new FileInputStream(file);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                                String data = reader.readLine();
                                // Only the first line of the file counts; an empty first line
                                // leaves tmpUuid unset, so a new id is generated.
                                if (data != null && data.length() > 0) tmpUuid = data;
                                reader.close();
                                fis.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("MogApiServiceImpl", "Could not read file android.id: " + e.getMessage());
                }
                if (tmpUuid == null || "".equals(tmpUuid)) {
                    tmpUuid = "g_" + UUID.randomUUID();
                    Log.d("MogApiServiceImpl", "Generated UUID: " + tmpUuid);
                }

                Preferences.put(ctx.getApplicationContext(), "uuid", tmpUuid);
                // Sets the cache directly, so a later getUUID returns this id without reading
                // preferences again.
                mUUID = tmpUuid;
                try {
                    final String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        File file = Environment.getExternalStorageDirectory();
                        if (file.canWrite()) {
                            file = new File(file, "android.id");
                            // FileWriter replaces any existing file contents, so the file mirrors
                            // the id just stored, including one read from it.
                            FileWriter fileWriter = new FileWriter(file);
                            BufferedWriter writer = new BufferedWriter(fileWriter);
                            writer.write(tmpUuid);
                            writer.close();
                            fileWriter.close();
                        }
                    }
                } catch (Exception e) {
                    Log.e("MogApiServiceImpl", "Could not write file android.id: " + e.getMessage());
                }
            }
            // Replacing uuid here makes the final put below store the fallback id and not the
            // invalid platform value.
            uuid = tmpUuid;
        }

        if (uuid == null) {
            String tmpUuid = Preferences.get(ctx.getApplicationContext(), "uuid");
            if (tmpUuid == null || "".equals(tmpUuid)) {
                uuid = "g_null_" + UUID.randomUUID();
                Preferences.put(ctx.getApplicationContext(), "uuid", uuid);
            } else {
                uuid = tmpUuid;
            }
        }
        // Runs on every path, so a valid ANDROID_ID is stored too, and a fallback id already put
        // above is written a second time with the same value.
        Preferences.put(ctx.getApplicationContext(), "uuid", uuid);
        
    }

}
