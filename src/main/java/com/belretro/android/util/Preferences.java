/*
 * Wraps one private SharedPreferences file, named by PREF_NAME, as static key constants and typed
 * get/put helpers that the rest of the app calls with a Context. Every read and write opens that
 * same file through getSharedPreferences, and writes use commit, so each put is on storage when it
 * returns. Most flags are stored as strings and read back by comparing with "on", "yes", "true" or
 * "playing"; an unset string reads as "", so each such flag is off until written. Int and long
 * reads return -1 for an unset key, and the basic get, put, getInt, getLong, putInt and putLong
 * helpers return null or do nothing when the Context is null.
 */
package com.belretro.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belretro.api.model.CountryCode;

import java.util.Map;
import java.util.Set;

public class Preferences {

    public static final String ENVIRONMENT = "environment";
    public static final String ENVIRONMENT_PROD = "ProdEnvironment";
    public static final String ENVIRONMENT_QA = "QAEnvironment";
    public static final String ENVIRONMENT_DEV = "DevEnvironment";
    public static final String ENVIRONMENT_PDX = "PDXEnvironment";

    public static final String HTTP_AUTH = "Basic PLACEHOLDER_CREDENTIALS";

    public static final String PREF_NAME = "MogPreferencesAndroid8938";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String PASSWORD_HASH = "passwordHash";
    public static final String TRIAL_PERIOD = "trialPeriod";
    public static final String TRIAL_END_DATE = "trialEndDate";
    public static final String COUNTRY_CODE = "country_code";
    public static final String UUID = "uuid";
    public static final String TELEPHONE_NUMBER = "telephoneNumber";
    public static final String API_USERNAME = "apiUsername";
    public static final String API_PASSWORD = "apiPassword";
    public static final String API_HOSTNAME = "apiHostname";
    /**
     * Private, so the token and its expiration are only read and written through getApiToken,
     * setApiToken, getApiTokenExpiration and setApiTokenExpiration.
     */
    private static final String API_TOKEN = "apiToken";
    private static final String API_TOKEN_EXPIRATION = "apiTokenExpiration";
    public static final String MOG_API_VERSION = "mogApiVersion";
    public static final String MOG_API_KEY_OVERRIDE = "mogApiKeyOverride";
    public static final String THIRD_PARTY_CLIENT_OVERRIDE_TYPE = "thirdPartyClientType";

    public static final String SHUFFLE_ON_OFF = "shuffle";
    public static final String REPEAT_ON_OFF = "repeat";
    public static final String PLAY_QUEUE_POSITION = "playQueuePosition";
    public static final String VOLUME_SLIDER_VALUE = "volumeSliderValue";
    public static final String DOWNLOADING_IS_PAUSED_YES_NO = "downloadingIsPaused";
    public static final String DOWNLOADING_IS_MANUALLY_PAUSED_YES_NO = "downloadingIsManuallyPaused";
    public static final String DOWNLOADING_STOPPED_DUE_TO_LOGOUT = "downloadingStoppedDueToLogout";
    public static final String SUBSCRIPTION_PAST_DUE = "subscriptionPastDue";
    /**
     * This key and RATE_MOG_SHOW are written with putInt, so they must be read with getInt;
     * reading them with get makes getString throw ClassCastException.
     */
    public static final String RATE_MOG_PLAY_COUNT = "countMogPlays";
    public static final String RATE_MOG_SHOW = "showRateMogDialog";

    public static final String HOME_PAGE_ALUBM_ART_BOOL = "homePageAlbumArt";

    public static final String ARTIST_RADIO_SLIDER_POSITION = "artistRadioSliderPosition";
    public static final String ARTIST_RADIO_ON_OFF = "artistRadio";
    public static final String ARTIST_RADIO_ARTIST_NAME = "artistRadioArtistName";
    public static final String ARTIST_RADIO_ARTIST_ID = "artistRadioArtistId";

    public static final String VOICE_SEARCH_START_ARTIST_RADIO_NAME = "voiceSearchStartArtistRadioName";
    public static final String VOICE_SEARCH_START_ARTIST_RADIO_ID = "voiceSearchStartArtistRadioId";
    public static final String VOICE_SEARCH_QUERY = "voiceSearchQuery";

    public static final String FORCE_OFFLINE_MODE_ON_OFF = "forceOfflineMode";
    public static final String TEMPORARY_OFFLINE_MODE_ON_OFF = "temporaryOfflineMode";
    public static final String PLAY_QUEUE_OFFLINE_MODE = "playQueueOfflineMode";
    public static final String VCAST_TEST_USER = "vcastTestUser";
    public static final String MOG_TEST_USER_ON_OFF = "mogTestUser";
    public static final String VCAST_LICENSE_QA_OVERRIDE = "vcastLicenseQAOverride";
    public static final String REST_ADAPTER_DEBUG = "restAdapterDebug";
    public static final String LONG_WEBVIEW_TIMEOUT_ON_OFF = "longWebviewTimeout";

    public static final String SEARCH_ARTIST_ALBUM_SORT_ORDER = "searchArtistAlbumSortOrder";

    public static final String HIGH_QUALITY_DOWNLOADS_ON_OFF = "highQualityDownloads";
    public static final String HIGH_QUALITY_STREAMS_ON_OFF = "highQualityStreams";
    public static final String STREAM_128_BIT_AUDIO_ON_OFF = "stream128BitAudio";
    public static final String KEEP_PLAYING_ON_EXIT_ON_OFF = "keepPlayingOnExit";
    public static final String RESUME_IN_TEMPORARY_OFFLINE_MODE = "resumeInTemporaryOfflineMode";

    public static final String NOTIFIED_OF_SOFTWARE_BUG_3_70_691_1 = "notifiedBug3706911";

    public static final String NOW_PLAYING_RADIO_CONTROLS_VISIBLE_OR_GONE = "nowPlayingRadioControlsVisibility";
    public static final String PLAY_QUEUE_OPTIONS_VISIBLE_OR_GONE = "playQueueOptionsVisibility";
    public static final String NOW_PLAYING_OPTIONS_VISIBLE_OR_GONE = "nowPlayingOptionsVisibility";
    public static final String PLAY_QUEUE_RADIO_CONTROLS_VISIBLE_OR_GONE = "playQueueRadioControlsVisibility";
    public static final String START_ON_MY_DOWNLOADS = "startMyDownloads";

    public static final String PLAY_QUEUE_PLAYING_OR_PAUSED = "playQueuePlayingOrPaused";

    public static final String CURRENTLY_PLAYING_ALBUM_ID = "currentlyPlayingAlbumId";

    public static final String LAST_PLAYED_ALBUM_ID = "lastPlayedAlbumId";
    public static final String NEXT_IN_QUEUE_ALBUM_ID = "nextInQueueAlbumId";
    public static final String OFFLINE_TRACKS_EXPIRATION_TIME = "offlineTracksExpirationTime";
    public static final String PREFER_SECONDARY_SD_CARD = "preferSecondarySDCard";

    public static final String VCAST_LICENSE_RESULT = "vastLicenseResult";
    public static final String VCAST_SUBSCRIPTION_TYPE = "vastSubType";
    public static final String IS_VCAST_CLIENT = "isVcastClient";

    public static final String CAN_RESUME_ONLINE_MODE = "canResumeOnlineMode";

    public static final String CRYPTO_KEY = "cryptoKey";

    public static final String HAS_CLEARED_LEGACY_CACHE = "hasClearedLegacyCache";

    public static final String CLIENT_GENERATED_PLAYLIST_ITERATOR = "clientGeneratedPlaylistIterator";

    /**
     * Either stop flag set to the exact string "true" blocks downloads; any other value, including
     * an unset "" or the null that a null Context gives, allows them.
     */
    public static boolean allowedToDownload(Context ctx) {
        boolean retVal = true;
        if ("true".equals(Preferences.get(ctx, DOWNLOADING_STOPPED_DUE_TO_LOGOUT))) {
            retVal = false;
        }
        if ("true".equals(Preferences.get(ctx, SUBSCRIPTION_PAST_DUE))) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * An unset key also reads as -1, so the dialog is enabled until setShowRateMogDialog(false)
     * stores 0. With a null Context getInt returns null, and comparing it with -1 unboxes it and
     * throws.
     */
    public static boolean getShowRateMogDialog(Context ctx) {
        return -1 == getInt(ctx, Preferences.RATE_MOG_SHOW);
    }

    /**
     * true is stored as -1, the same value an unset key reads as, so enabling it again restores
     * the default state.
     */
    public static void setShowRateMogDialog(Context ctx, boolean value) {
        if (value) {
            Preferences.putInt(ctx, Preferences.RATE_MOG_SHOW, -1);
        } else {
            Preferences.putInt(ctx, Preferences.RATE_MOG_SHOW, 0);
        }
    }

    /**
     * Returns -1 while no count has been stored, which incrementPlayCount treats as 0.
     */
    public static int getRateMogPlayCount(Context ctx) {
        return getInt(ctx, Preferences.RATE_MOG_PLAY_COUNT);
    }

    /**
     * Overwrites the count that RateMog compares with its prompt thresholds.
     */
    public static void setPlayCount(Context ctx, int value) {
        Preferences.putInt(ctx, Preferences.RATE_MOG_PLAY_COUNT, value);
    }

    /**
     * An unset count (-1) counts as 0, so the first play stored is 1 and the tenth is 10. With a
     * null context getInt returns null and unboxing it throws.
     */
    public static void incrementPlayCount(Context ctx) {
        setPlayCount(ctx, Math.max(getRateMogPlayCount(ctx), 0)+1);
    }

    /**
     * Callers see -1 when no expiration has been stored and null when ctx is null, and must handle
     * both before comparing with a time.
     */
    public static Long getApiTokenExpiration(Context ctx) {
        return getLong(ctx, API_TOKEN_EXPIRATION);
    }

    /**
     * putLong ignores a null expiration and leaves any earlier value in place, so this cannot
     * clear the stored expiration.
     */
    public static void setApiTokenExpiration(Context ctx, Long expiration) {
        putLong(ctx, API_TOKEN_EXPIRATION, expiration);
    }

    public static String getApiToken(Context ctx) {
        return get(ctx, API_TOKEN);
    }

    /**
     * Passing null removes the stored token through put, after which getApiToken reads "".
     */
    public static void setApiToken(Context ctx, String apiToken) {
        put(ctx, API_TOKEN, apiToken);
    }

    /**
     * A null value removes the key instead of storing null, so a later get returns "" again.
     * commit writes synchronously on the calling thread before returning.
     */
    public static void put(Context ctx, String key, String value) {
        if (ctx == null) {
            return;
        }
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Unlike put, a null value is skipped rather than removing the key.
     */
    public static void putLong(Context ctx, String key, Long value) {
        if (ctx == null || value == null) {
            return;
        }
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * value must not be null: it is unboxed for Editor.putInt, and a null would throw.
     */
    public static void putInt(Context ctx, String key, Integer value) {
        if (ctx == null) {
            return;
        }
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as "", so null only comes back for a null Context; callers that test
     * with a literal, as in "on".equals(...), handle both. A key stored with putInt or putLong
     * makes getString throw ClassCastException.
     */
    public static String get(Context ctx, String key) {
        if (ctx == null) {
            return null;
        }
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    /**
     * -1 stands for an unset key, so a stored -1 and an absent key cannot be told apart; the
     * RATE_MOG_SHOW flag relies on that.
     */
    public static Integer getInt(Context ctx, String key) {
        if (ctx == null) {
            return null;
        }
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getInt(key, -1);
    }

    /**
     * As with getInt, -1 means unset and null means a null Context.
     */
    public static Long getLong(Context ctx, String key) {
        if (ctx == null) {
            return null;
        }
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getLong(key, -1);
    }

    /**
     * Unlike the two-argument get, this has no null check: ctx must not be null, and a missing key
     * returns defValue.
     */
    public static String get(Context ctx, String key, String defValue) {
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    /**
     * Gives direct access to the same file the helpers use; ctx must not be null.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Logs each key as the log tag with its value as the message; int and long values are logged
     * as their text. The method always returns false.
     */
    public static boolean listPrefs(Context ctx) {
        boolean res = false;
        SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Map<String, ?> entryset = settings.getAll();
        Set<String> keys = entryset.keySet();

        for (String key: keys) {
            Log.d(key, String.valueOf(entryset.get(key)));
        }

        return res;
    }

    /**
     * Writes the override under MOG_API_KEY_OVERRIDE, the key the API client reads, and under
     * THIRD_PARTY_CLIENT_OVERRIDE_TYPE, the key the checks below read.
     */
    public static void setupThirdPartyOverrideClient(Context context, String identifier) {
        Preferences.put(context, MOG_API_KEY_OVERRIDE, identifier);
        Preferences.put(context, THIRD_PARTY_CLIENT_OVERRIDE_TYPE, identifier);
    }

    /**
     * True only when the type key holds a non-empty string; an unset key ("") and a null Context
     * (null) both give false.
     */
    public static boolean hasThirdPartyClientOverrideIdentifier(Context context) {
        String identifier = getThirdPartyClientOverrideType(context);
        return identifier != null && !"".equals(identifier);
    }

    public static String getThirdPartyClientOverrideType(Context context) {
        return Preferences.get(context, Preferences.THIRD_PARTY_CLIENT_OVERRIDE_TYPE);
    }

    /**
     * Only the exact lowercase value "on" turns the mode on; "off", an unset "" or any other text
     * reads as off.
     */
    public static boolean forceOfflineMode(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            String forceOfflineMode = Preferences.get(ctx, FORCE_OFFLINE_MODE_ON_OFF);
            if (forceOfflineMode != null && forceOfflineMode.equals("on")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same "on" rule as forceOfflineMode, on a separate key, so both modes can be set at once.
     */
    public static boolean temporaryOfflineMode(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            String temporaryOfflineMode = Preferences.get(ctx, TEMPORARY_OFFLINE_MODE_ON_OFF);
            if (temporaryOfflineMode != null && temporaryOfflineMode.equals("on")) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isRepeat(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            String repeat = Preferences.get(ctx, REPEAT_ON_OFF);
            if (repeat != null && repeat.equals("on")) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isShuffle(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            String shuffle = Preferences.get(ctx, SHUFFLE_ON_OFF);
            if (shuffle != null && shuffle.equals("on")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Paused state is kept as "yes" or "no" strings, not the "on" or "off" used by the playback
     * flags; only "yes" counts as paused.
     */
    public static boolean downloadingIsManuallyPaused(Context ctx) {
        return "yes".equals(Preferences.get(ctx, DOWNLOADING_IS_MANUALLY_PAUSED_YES_NO));
    }

    /**
     * false writes "no" rather than removing the key; either way downloadingIsManuallyPaused then
     * reads false.
     */
    public static void setDownloadingManuallyPaused(Context ctx, boolean value) {
        String valueString = "no";
        if (value) {
            valueString = "yes";
        }
        Preferences.put(ctx, DOWNLOADING_IS_MANUALLY_PAUSED_YES_NO, valueString);
    }

    /**
     * Reads a key separate from the manual-pause flag, so either can be set without the other.
     */
    public static boolean downloadingIsPaused(Context ctx) {
        return "yes".equals(Preferences.get(ctx, DOWNLOADING_IS_PAUSED_YES_NO));
    }

    /**
     * Tests the same "true" flag that allowedToDownload checks, without its past-due check.
     */
    public static boolean downloadingIsStopped(Context ctx) {
        return "true".equals(Preferences.get(ctx, DOWNLOADING_STOPPED_DUE_TO_LOGOUT));
    }

    public static boolean highQualityDownloads(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            String highQualityDownloads = Preferences.get(ctx, HIGH_QUALITY_DOWNLOADS_ON_OFF);
            if (highQualityDownloads != null && highQualityDownloads.equals("on")) {
                result = true;
            }
        }
        return result;
    }

    public static boolean preferHighQualityStreams(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            String prefHighQualityStreams = Preferences.get(ctx, HIGH_QUALITY_STREAMS_ON_OFF);
            if (prefHighQualityStreams != null && prefHighQualityStreams.equals("on")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * ctx must not be null. If getLine1Number returns null, put removes the key, so getPhoneNumber
     * then reads "".
     */
    public static void setTelephoneNumber(Context ctx) {
        TelephonyManager tMgr =(TelephonyManager)ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();
        Preferences.put(ctx.getApplicationContext(), Preferences.TELEPHONE_NUMBER, phoneNumber);
    }

    public static String getUUID(Context ctx) {
        return Preferences.get(ctx, Preferences.UUID);
    }

    public static String getPhoneNumber(Context ctx) {
        return Preferences.get(ctx, Preferences.TELEPHONE_NUMBER);
    }

    /**
     * Only "playing" or a null Context gives true; an unset key reads as "" and gives false, as
     * does any other stored value.
     */
    public static Boolean shouldPlay(Context ctx) {
        String playOrPaused = Preferences.get(ctx, Preferences.PLAY_QUEUE_PLAYING_OR_PAUSED);
        if (playOrPaused == null || playOrPaused.equals("playing")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Home page album art stays off until the key holds exactly "on".
     */
    public static Boolean showHomePageArt(Context ctx) {
        String prefHomePageAlbumArt = Preferences.get(ctx, Preferences.HOME_PAGE_ALUBM_ART_BOOL);
        if (prefHomePageAlbumArt != null && prefHomePageAlbumArt.equals("on")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * isMogTestUser must not be null, since the if unboxes it; false stores "off" rather than
     * removing the key. The other Boolean setters below follow the same pattern.
     */
    public static void setMogTestUser(Context ctx, Boolean isMogTestUser) {
        if (isMogTestUser) {
            Preferences.put(ctx, Preferences.MOG_TEST_USER_ON_OFF, "on");
        } else {
            Preferences.put(ctx, Preferences.MOG_TEST_USER_ON_OFF, "off");
        }
    }

    public static boolean isMogTestUser(Context ctx) {
        if ("on".equals(Preferences.get(ctx, Preferences.MOG_TEST_USER_ON_OFF))) {
            return true;
        } else {
            return false;
        }
    }


    public static void setRestAdapterDebug(Context ctx, Boolean restAdapterDebug) {
        if (restAdapterDebug) {
            Preferences.put(ctx, Preferences.REST_ADAPTER_DEBUG, "on");
        } else {
            Preferences.put(ctx, Preferences.REST_ADAPTER_DEBUG, "off");
        }
    }

    public static void setVcastTestUser(Context ctx, Boolean isVcastTestUser) {
        if (isVcastTestUser) {
            Preferences.put(ctx, Preferences.VCAST_TEST_USER, "on");
        } else {
            Preferences.put(ctx, Preferences.VCAST_TEST_USER, "off");
        }
    }

    public static boolean isVcastTestUser(Context ctx) {
        if ("on".equals(Preferences.get(ctx, Preferences.VCAST_TEST_USER))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the value setRestAdapterDebug writes; anything but "on", including unset, is off.
     */
    public static boolean isRestAdapterDebugging(Context ctx) {
        if ("on".equals(Preferences.get(ctx, Preferences.REST_ADAPTER_DEBUG))) {
            return true;
        } else {
            return false;
        }
    }


    public static void setLongTimeout(Context ctx, Boolean longTimeout) {
        if (longTimeout) {
            Preferences.put(ctx, Preferences.LONG_WEBVIEW_TIMEOUT_ON_OFF, "on");
        } else {
            Preferences.put(ctx, Preferences.LONG_WEBVIEW_TIMEOUT_ON_OFF, "off");
        }
    }

    public static boolean isLongTimeout(Context ctx) {
        if ("on".equals(Preferences.get(ctx, Preferences.LONG_WEBVIEW_TIMEOUT_ON_OFF))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hands the raw stored string to CountryCode.decodeCountryCodeFromString: "" when unset, or
     * null when ctx is null.
     */
    public static CountryCode getCountryCode(Context ctx) {
        CountryCode countryCode;
        String countryCodeString = Preferences.get(ctx, Preferences.COUNTRY_CODE);
        countryCode = CountryCode.decodeCountryCodeFromString(countryCodeString);
        return countryCode;
    }

    /**
     * countryCode must not be null; its getCountryCode string is what getCountryCode later
     * decodes.
     */
    public static void setCountryCode(Context ctx, CountryCode countryCode) {
        Preferences.put(ctx, Preferences.COUNTRY_CODE, countryCode.getCountryCode());
    }
}
