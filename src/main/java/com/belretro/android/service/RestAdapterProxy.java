/*
 * Wraps one shared RestAdapter in static methods that the app calls for login, tokens, stream
 * locations, charts, bookmarks, playlists, search and play reports. getInstance builds the adapter
 * once from the stored host preference, and getRestAdapter triggers that build on first use. Most
 * calls follow one shape: call the adapter, stop the go-offline timer on success, and on
 * ApiException pass the error to handleApiError and return null or false. Catalog and bookmark
 * reads first look in CachedContentService under a key made from a method-name constant plus ids
 * or sort type, and paged reads grow the cached list batch by batch. The shared static state is
 * the adapter, the apiToken used by user-scoped calls, the timer flag, and the artist id and order
 * kept for the MoreResults helpers.
 */
package com.belretro.android.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.MogApiErrorUtils;
import com.belretro.android.util.MogUtils;
import com.belretro.android.util.NotificationUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.ArtistRadio;
import com.belretro.api.model.Asset;
import com.belretro.api.model.CountryCode;
import com.belretro.api.model.OfflinePlay;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Radio;
import com.belretro.api.model.Token;
import com.belretro.api.model.Track;
import com.belretro.api.net.ApiException;
import com.belretro.api.net.RestAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Request methods are static. The constructor only configures the shared adapter, and
 * getCountryCode is the one method that needs an instance.
 */
public class RestAdapterProxy {

    /**
     * Token sent with the user-scoped calls below (bookmarks, reporting, streaming, personal
     * lists). It is set through setApiToken and read at call time.
     */
    public static String apiToken;
    /**
     * Assigned only by the constructor. getRestAdapter builds the instance while this is still
     * null, so callers never construct one themselves.
     */
    static RestAdapter restAdapter;
    /**
     * Set once by getInstance. While it is non-null, getInstance does not read the host preference
     * again.
     */
    static RestAdapterProxy instance;
    /**
     * Page sizes for the search methods: 50 for albums and playlists, 200 for tracks and 20 for
     * artists per request.
     */
    public  final static int ALBUMS_RESULTS_COUNT = 50;
    public  final static int TRACKS_RESULTS_COUNT = 200;
    public  final static int ARTIST_RESULTS_COUNT = 20;
    public  final static int PLAYLISTS_RESULTS_COUNT = 50;
    /**
     * Selector and cache key used by getTracks. The other get names below serve the same role, as
     * selectors or as prefixes of cache keys.
     */
    public final static String GET_TRACKS_CHARTS = "getTracksCharts";
    /**
     * acquireMediaLocation returns these three values in place of a location, so callers must test
     * for them before using the result as a location.
     */
    public static final String STREAM_CONTENTION = "STREAM_CONTENTION";
    public static final String STREAM_UNAVAIL = "STREAM_UNAVAIL";
    public static final String RETRY_STREAM = "RETRY_STREAM";
    /**
     * Page size for artist albums and artist tracks. ARTIST_PLAYLISTS_COUNT does the same for
     * artist playlists.
     */
    public  final static int ARTIST_ALBUMS_COUNT = 200;
    public  final static int ARTIST_TRACKS_COUNT = 200;
    
    public  final static int ARTIST_PLAYLISTS_COUNT = 50;
	/**
	 * Page size shared by all bookmark lists, including the per-artist and per-album ones.
	 */
	public static final int FAVORITES_RESULTS_COUNT = 200;
	public final static String GET_ARTISTS_CHARTS = "getArtistsCharts";
	public final static String GET_RADIO_CHARTS = "getRadioCharts";
	public final static String GET_ALBUMS_CHARTS = "getAlbumsCharts";
	public final static String GET_NEW_RELEASES_CHARTS = "getNewReleasesCharts";
	public final static String GET_ARTIST_ALBUMS = "getArtistAlbums";
	public final static String GET_TRACK_BOOKMARKS = "getTrackBookmarks";
	public final static String GET_ARTIST_BOOKMARKS = "getArtistBookmarks";
	public final static String GET_ALBUM_BOOKMARKS = "getAlbumBookmarks";
	public final static String GET_PLAYLIST_BOOKMARKS = "getPlaylistBookmarks";
	
	
	public final static String GET_ARTIST_TRACK_BOOKMARKS = "getArtistTrackBookmarks";
	public final static String GET_ALBUM_TRACK_BOOKMARKS = "getAlbumTrackBookmarks";
	
	public final static String GET_ARTIST_ALBUM_BOOKMARKS = "getArtistAlbumBookmarks";
	public final static String GET_ARTIST_TRACKS = "getArtistTracks";
	public final static String GET_ARTIST_PLAYLISTS = "getArtistPlaylists";


	public final static String GET_ARTIST = "getArtist";

	public final static String GET_MY_PLAYLISTS = "getMyPlaylists";
	public final static String GET_MOGGER_PLAYLISTS = "getMoggerPlaylists";

	public final static String GET_TRACK = "getTrack";
	public final static String GET_ALBUM_WITH_TRACKS = "getAlbumWithTracks";
	public final static String GET_RADIO_ROCK_CHARTS = "getRadioRockCharts";
	public final static String GET_EDITOR_PICKS = "getEditorPicks";

	public final static String GET_SIMILAR_ARTISTS = "getSimilarArtists";
	public  final static String ADD_BOOKMARK = "addBookmark";
	public final static String GET_JUST_FOR_YOU = "getJustForYou";
	public final static String SEARCH_ARTISTS = "searchArtists";
	public final static String SEARCH_ALBUMS = "searchAlbums";
	public final static String SEARCH_TRACKS = "searchTracks";
	public final static String SEARCH_PLAYLISTS = "searchPlaylists";
	public static Boolean showStreamContentionDialog = false;
	public static void setShowStreamContentionDialog(final boolean val)
	{
		showStreamContentionDialog = val;
	}
	/**
	 * Only startGoOfflineTimer sets this flag. As a result, stopGoOfflineTimer reaches
	 * HttpConnectionUtils once per start made through this class.
	 */
	public static Boolean offlineTimerStarted = false;
	/**
	 * shouldRetry compares with <=, so retry counts 0, 1 and 2 all retry. A call that keeps
	 * failing with an expired token is therefore sent four times before null is returned.
	 */
	public static int MAX_RETRIES = 2;
	
	/**
	 * restAdapter must be assigned before setDebug runs. setDebug reads it through getRestAdapter,
	 * which with a null adapter would call getInstance while instance is still unassigned and
	 * build another proxy.
	 */
	public RestAdapterProxy(String api_host, final Context ctx)  {
		Log.i("RestAdapterProxy","Host: "+api_host);
		restAdapter = new RestAdapter(api_host, MogUtils.CLIENT_VERSION);
		restAdapter.setProxy(MogUtils.proxyHost, MogUtils.proxyPort);
		restAdapter.setUserAgent(MogUtils.userAgent);
		restAdapter.setContext(ctx.getApplicationContext());
		setDebug(ctx, MogUtils.IS_DEBUG_CLIENT);
		// The host is lowercased, so either listed suffix or a rig prefix turns verbose on in any
		// letter case, overriding the client debug flag.
		if(api_host.toLowerCase().endsWith("mogdev.net") || api_host.toLowerCase().endsWith("dev.belretro.com") || api_host.toLowerCase().startsWith("rig")) { 
			setDebug(ctx, true);
		}
	}

	/**
	 * A context is resolved only when the instance must be built. A null ctx falls back to the
	 * last saved app context, then to the startup context. Once the instance exists, the ctx
	 * argument is ignored.
	 */
	public static RestAdapterProxy getInstance(Context ctx) {
		if (instance == null) {
			if ( ctx == null ) {
				ctx = CachedContentService.getLastSavedAppContext();
				if ( ctx == null )
				{
					ctx = CachedContentService.startupAppContext;
				}
			}
			// A missing or empty apiHostname preference falls back to the built-in default host.
			String host = Preferences.get(ctx, "apiHostname");
			if ( host == null || "".equals(host) ) {
				host = "api.belretro.com";
			}
			instance = new RestAdapterProxy(host, ctx);
		}
		return instance;
	}

	public static RestAdapter getRestAdapter() {
		return getRestAdapter(null);
	}
	/**
	 * ctx may be null. It is consulted only if this call has to build the adapter.
	 */
	public static RestAdapter getRestAdapter(final Context ctx) {
		if ( restAdapter == null ) {
			getInstance(ctx);
		}

		return restAdapter;
	}

	/**
	 * Returns the networkType code for acquireMediaLocation: 0 for wifi, 2 for 4G and 1 for
	 * anything else, including no connection. Wifi is tested first, so it wins if both checks
	 * hold.
	 */
	public static int getNetworkType(Context context) {
		int networkType = 1;
    	if(ConnectivityUtils.isUsingWifi(context)) {
			networkType = 0; // wifi
		} else if(ConnectivityUtils.isUsing4G(context)){
			networkType = 2; // 4G
		}
    	
		return networkType;
	}
	/**
	 * Queries the server about the given token using the device auth params. Returns null after an
	 * ApiException has gone through handleApiError.
	 */
	public static Token getTokenStatus(String apiToken) {
		Token token = null;
		try {
			final Context ctx = CachedContentService.getValidAppContext();
			LoginUtils.getUUID(ctx);
			token = getRestAdapter().getTokenStatus(apiToken,
					setupAuthParams(ctx));
		} catch (ApiException apiError) {
			token = null;
			handleApiError(apiError);
		}
		return token;
	}
	/**
	 * Called after each successful request in this class. Once the flag is cleared, further calls
	 * do nothing until startGoOfflineTimer runs again.
	 */
	public static void stopGoOfflineTimer() {
		if (offlineTimerStarted) {
			HttpConnectionUtils.stopGoOfflineTimer();
			offlineTimerStarted = false;
		}
	}

	public static void startGoOfflineTimer() {
		offlineTimerStarted = true;
		HttpConnectionUtils.startGoOfflineTimer();
	}
	/**
	 * Unlike getRestAdapter, this never builds the adapter, so it returns false until getInstance
	 * has run.
	 */
	public static boolean hasApiHost(){
		return (restAdapter != null && restAdapter.getApiHost() != null && restAdapter
				.getApiHost() != "");
	}

	public static String getApiVersion(){
		return getRestAdapter().getApiVersion();
	}

	public static void setApiToken(String apiToken){
		RestAdapterProxy.apiToken = apiToken;
	}

	/**
	 * May build the adapter through getRestAdapter(ctx). verbose follows the argument, while
	 * certificate validation is switched on every time, whatever the debug value.
	 */
	public static void setDebug(Context ctx, boolean debug){
		Log.i("RestAdapterProxy", "setDebug: "+String.valueOf(debug));
		getRestAdapter(ctx).verbose = debug;
		restAdapter.sslValidateCert = true;
	}

	/**
	 * Builds the adapter if needed and logs the flag on each call.
	 */
	public static boolean isDebug(Context ctx){
		Log.i("RestAdapterProxy","isDebug: "+String.valueOf(getRestAdapter(ctx).verbose));
		return getRestAdapter(ctx).verbose;
	}

    /**
     * Chooses the adapter overload by bitrate. A non-zero value asks for that exact bitrate; 0
     * lets the server choose from highQuality and networkType. For example, bitrate 0 with
     * highQuality true on wifi sends networkType 0. The result is a location string, one of the
     * three sentinels, or null.
     */
    public static String acquireMediaLocation(String track_id, int bitrate,
			Boolean highQuality, boolean autosteal,
			boolean downloadOnly, Asset asset,  int networkType) {
    	String location = null;
		Log.d("Download","Calling for: " + track_id);
    	try {
			if (bitrate != 0) {
				
				location = getRestAdapter().acquireMediaLocation(track_id,
						bitrate, apiToken, autosteal, downloadOnly, asset);
			}  else  {			
				location = getRestAdapter().acquireMediaLocation(track_id,
						highQuality, apiToken, autosteal, downloadOnly, asset,
						networkType);
			}
			
				
			// Runs only after a successful lookup: it stops the offline timer and renews the
			// expiry of offline tracks.
			RestAdapterProxy.stopGoOfflineTimer();
			DBManager.renewOfflineTracksExpiration();
		} catch (ApiException apiError) {
			// Maps error codes to sentinels: contention gives STREAM_CONTENTION, missing rights,
			// resource or asset give STREAM_UNAVAIL, and an expired token gives RETRY_STREAM. Any
			// other code leaves location null. handleApiError runs for every code, sentinel or
			// not.
			if (apiError.code == ApiException.API_STREAM_CONTENTION) {
				location = STREAM_CONTENTION;
			} else if (apiError.code == ApiException.API_STREAM_RIGHTS_UNAVAILABLE || apiError.code == ApiException.API_NO_SUCH_RESOURCE || apiError.code == ApiException.API_ASSET_UNAVAILABLE) {
				location = STREAM_UNAVAIL;				
			} else if (apiError.code == ApiException.API_TOKEN_EXPIRED) {
				location = RETRY_STREAM;
			}
			handleApiError(apiError);
			}
		return location;
	}

	/**
	 * Builds a new map on each call, so callers can add their own keys such as fb_access_token. A
	 * null ctx falls back to the valid app context. device_id and phone are always put, even when
	 * the UUID is missing; that case is only logged.
	 */
	public static HashMap<String, Object> setupAuthParams(Context ctx) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		String sig = "";
		if (ctx == null) {
			ctx = CachedContentService.getValidAppContext();
		}
		String UUID = LoginUtils.getUUID(ctx);
		if (UUID == null || UUID.equals("")) {
			Log.e("MOG_API_ERROR", "No uuid set");
		}
		final String number = Preferences.getPhoneNumber(ctx);
		params.put("device_id", UUID);
		params.put("phone", number);
		// Only the exact string true selects this branch, which signs with generateVcastSignature
		// and also sends the subtype as type. Any other value, including a missing preference,
		// signs with generateATTSignature and sends no type.
		if ("true".equals(Preferences.get(ctx, "isVcastClient"))) {
		
			final String subType = Preferences.get(ctx, "vastSubType");
			sig = HttpConnectionUtils.generateVcastSignature(number, subType, ctx);
			params.put("type", subType);
			params.put("sig", sig);
		} else {
			sig = HttpConnectionUtils.generateATTSignature(number, ctx);
			params.put("sig", sig);
		}

		return params;
	}

	/**
	 * Logs in with the given access token on top of the device auth params, passing email and
	 * password as null. A returned token is stored through LoginUtils.setApiTokenEverywhere.
	 */
	public static Token getApiTokenFromFBCredentials(String accessToken, long expires) {
		Token token = null;
		try {
			final Context ctx = CachedContentService.getValidAppContext();	
			HashMap<String, Object> params = setupAuthParams(ctx);			
			params.put("fb_access_token", accessToken);
			// An expires of 0 leaves out the expiry key. Any other value is sent as decimal text;
			// for example, 3600 goes out as the string 3600.
			if(expires!=0)
			{
				params.put("fb_access_token_expires", Long.toString(expires));
			}
			token = getRestAdapter().getApiToken(null, null, params);
			stopGoOfflineTimer();
			if (token != null) {
				LoginUtils.setApiTokenEverywhere(ctx, token);
			}
		} catch (ApiException apiError) {
			// Invalid or missing token errors show an authentication alert directly instead of
			// going through handleApiError. All other codes use the generic handler.
			if (apiError.code == ApiException.API_TOKEN_INVALID || apiError.code == ApiException.API_TOKEN_MISSING) {
				ContextIndependentAlerter.showAlert("Authentication Problem",
						MogApiErrorUtils.getErrorMessage(apiError));
			} else {
				handleApiError(apiError);
			}
		}
		return token;
	}
	/**
	 * A null hostname is ignored. The value is only written to preferences; getInstance reads it
	 * when it next builds the instance.
	 */
	public static void setApiHostname(String hostname) {
		if (hostname != null) {
			Context context= CachedContentService.getValidAppContext();
			Preferences.put(context,"apiHostname", hostname);
		}
	}
	/**
	 * Email and password login. fb_access_token is sent as an empty string, so the key is present
	 * even without that credential. Failures are handled the same way as in
	 * getApiTokenFromFBCredentials.
	 */
	public static Token getApiToken(String email, String password) {
		Token token = null;
		try {
			Context ctx = CachedContentService.getValidAppContext();
			HashMap<String, Object> params = setupAuthParams(ctx);
			params.put("fb_access_token", "");
			token = getRestAdapter().getApiToken(email, password, params);
			stopGoOfflineTimer();
			if (token != null) {
				LoginUtils.setApiTokenEverywhere(ctx, token);
			}
		} catch (ApiException apiError) {
			if ( apiError.code == ApiException.API_TOKEN_INVALID || apiError.code == ApiException.API_TOKEN_MISSING) {
				ContextIndependentAlerter.showAlert( "Authentication Problem",
						MogApiErrorUtils.getErrorMessage(apiError) );
			} else {
				handleApiError(apiError);
			}
		}
		return token;
	}

	/**
	 * Runs deferred on the calling thread only when a token came back. A failed login, whose error
	 * the inner overload has already handled, only logs and drops the runnable.
	 */
	public static void getApiToken(String email, String password, final Runnable deferred) {
		Token t = null;
		try {
			t = getApiToken(email, password);
		} catch (ApiException e) {
			handleApiError(e);
		}
		Log.i("RestAdapaterProxy", "getApiToken returns: " + t);
		if ( t != null ) {
			stopGoOfflineTimer();
			deferred.run();
		} else {
			Log.w( "RestAdapterProxy", "cancelled runnable since we got no token" );
		}
	}
	/**
	 * Renewal variant that also sends the device auth params from setupAuthParams.
	 */
	public static Token renewApiTokenWithCarrierParams(String oldToken) {
		return renewApiToken(oldToken,true);
	}
	
	public static Token renewApiToken(String oldToken) {
		return renewApiToken(oldToken,false);
	}

	/**
	 * With addCarierParams false, the adapter gets null params. A returned token clears the
	 * subscriptionPastDue preference when an app context is available.
	 */
	public static Token renewApiToken(String oldToken, boolean addCarierParams) {
		Token token = null;
		try {
			HashMap<String, Object> params = addCarierParams? setupAuthParams(null): null;
			token = getRestAdapter().renewApiToken(oldToken,params);
			
			if (token != null) {
				if (CachedContentService.getValidAppContext() != null) {
					Preferences.put(CachedContentService.getValidAppContext(),
							"subscriptionPastDue", null);
				}
			}
			// Runs whenever no exception was thrown, even if the adapter returned a null token.
			stopGoOfflineTimer();
			DBManager.renewOfflineTracksExpiration();
		} catch (ApiException apiError) {
			// Invalid or missing token errors go to MogApiErrorUtils.refreshGetApiToken rather
			// than handleApiError.
			if (apiError.code == ApiException.API_TOKEN_INVALID || apiError.code == ApiException.API_TOKEN_MISSING) {
				MogApiErrorUtils.refreshGetApiToken();
			} else {
				handleApiError(apiError);
			}
		}
		return token;
	}

	/**
	 * Single-track lookup. It is not cached and returns null on error.
	 */
	public static Track getTrack(String trackId) {
		Track track = null;
		try {
			track = getRestAdapter().getTrack(trackId);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return track;
	}

	/**
	 * Returns the cached list when there is one. Otherwise only GET_TRACKS_CHARTS selects a
	 * request, and any other method name leaves result null. Whatever result ends as, including
	 * null after an ApiException, is stored under api_method.
	 */
	public static List<Track> getTracks(String api_method) {
		List<Track> result = (List<Track>) CachedContentService
				.getAPIResults(api_method);
		if (result == null) {
			try {
				if (GET_TRACKS_CHARTS.equals(api_method)) {
					result = getRestAdapter().getTracksChartsAsList();
				}
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			CachedContentService.putAPIResults(api_method, result);
		}

		return result;
	}
	
	public static List<Track> getTrackCharts() {
		return getTracks(GET_TRACKS_CHARTS);
	}

	public static List<Artist> getArtistCharts() {
		return getArtists(GET_ARTISTS_CHARTS);
	}

	public static List<Artist> getRadioRockCharts() {
		return getArtists(GET_RADIO_ROCK_CHARTS);
	}

	/**
	 * Same cache-then-fetch shape as getTracks, using the fixed key GET_RADIO_CHARTS.
	 */
	public static List<Radio> getRadioCharts() {
		List<Radio> result = (List<Radio>) CachedContentService
				.getAPIResults(GET_RADIO_CHARTS);
		if (result == null) {
			try {

				result = getRestAdapter().getRadioChartsAsList();
				
				
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			CachedContentService.putAPIResults(GET_RADIO_CHARTS, result);
		}

		return result;
	}

	/**
	 * Two selectors share this path, GET_ARTISTS_CHARTS and GET_RADIO_ROCK_CHARTS, so
	 * getRadioRockCharts also returns Artist items. An unknown name stores and returns null.
	 */
	public static List<Artist> getArtists(String api_method) {
		List<Artist> result = (List<Artist>) CachedContentService
				.getAPIResults(api_method);
		if (result == null) {
			try {
				if (GET_ARTISTS_CHARTS.equals(api_method)) {
					result = getRestAdapter().getArtistsChartsAsList();
				} else if (GET_RADIO_ROCK_CHARTS.equals(api_method)) {
					result = getRestAdapter().getRadioRockChartsAsList();
				}
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			CachedContentService.putAPIResults(api_method, result);
		}

		return result;
	}

	/**
	 * Selects album charts, new releases or editor picks. As in getTracks, the result is cached
	 * under the method name, null included.
	 */
	public static List<Album> getAlbums(String api_method) {
		List<Album> result = (List<Album>) CachedContentService
				.getAPIResults(api_method);
		if (result == null) {
			try {
				if (GET_ALBUMS_CHARTS.equals(api_method)) {
					result = getRestAdapter().getAlbumsChartsAsList();
				} else if (GET_NEW_RELEASES_CHARTS.equals(api_method)) {
					result = getRestAdapter().getNewReleasesAsList();
				} else if (GET_EDITOR_PICKS.equals(api_method)) {
					result = getRestAdapter().getEditorsPicksAsList();
				}
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			CachedContentService.putAPIResults(api_method, result);
		}

		return result;
	}

	/**
	 * Lookups by id list are not cached and return null on error.
	 */
	public static List<Album> getAlbumsByIds(List<String> albumIds) {
		List<Album> result = null;
		try {
			result = getRestAdapter().getAlbumsAsList(albumIds);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return result;
	}

	public static List<Track> getTracksByIds(List<String> trackIds) {
		List<Track> result = null;
		try {
			result = getRestAdapter().getTracksAsList(trackIds);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return result;
	}

	/**
	 * Cached per artist, for example under getArtist_42 for id 42. A failed fetch stores null
	 * under that key.
	 */
	public static Artist getArtist(String artistId) {
		final String cacheKey = GET_ARTIST + "_" + artistId;
		Artist artist = (Artist) CachedContentService.getAPIResults(cacheKey);
		if (artist == null) {
			try {
				artist = getRestAdapter().getArtist(artistId);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			CachedContentService.putAPIResults(cacheKey, artist);
		}

		return artist;
	}

	public static List<Album> getAlbumCharts() {
		return getAlbums(GET_ALBUMS_CHARTS);
	}

	public static List<Album> getNewReleases() {
		return getAlbums(GET_NEW_RELEASES_CHARTS);
	}

	public static List<Album> getEditorsPicks() {
		return getAlbums(GET_EDITOR_PICKS);
	}

	/**
	 * Cached per album under getAlbumWithTracks_ followed by the id, in the same way as getArtist.
	 */
	public static Album getAlbumWithTracks(String albumId) {
		final String cacheKey = GET_ALBUM_WITH_TRACKS + "_" + albumId;
		Album album = (Album) CachedContentService.getAPIResults(cacheKey);
		if (album == null) {
			try {
				album = getRestAdapter().getAlbumWithTracks(albumId);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			CachedContentService.putAPIResults(cacheKey, album);
		}
		return album;
	}
	public static List<Album> getArtistAlbums(String artistId, String order, int moreResults, PaginationResultInfo paginationResultInfo) {		
		return getArtistAlbums(artistId,order,moreResults,ARTIST_ALBUMS_COUNT,paginationResultInfo);
		
	}
	public static List<Album> getArtistAlbums(String artistId, int resultsOffset, PaginationResultInfo paginationResultInfo) {
		return getArtistAlbums(artistId, "alpha", resultsOffset, paginationResultInfo);
		
	}
	/**
	 * Written only by the private getArtistTracks and getArtistPlaylists after a successful fetch.
	 * The MoreResults helpers and getArtistAlbums(int, ...) read them, so they continue with the
	 * artist and order of the last such fetch.
	 */
	static String currentOrder;
	static String currentArtistId;
	public static List<Album> getArtistAlbums(int resultsOffset, PaginationResultInfo paginationResultInfo) {
		return getArtistAlbums(currentArtistId, currentOrder, resultsOffset, ARTIST_ALBUMS_COUNT, paginationResultInfo);
		
	}
	/**
	 * Paged fetch that grows a cached list. The key combines artist and order, for example
	 * getArtistAlbums_7_alpha. getSubList receives the cached list, the offset and the batch size,
	 * and only a null answer leads to a request with that same offset and size.
	 */
	public static List<Album> getArtistAlbums(String artistId, String order, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {				
		final String cacheKey = GET_ARTIST_ALBUMS+"_"+artistId+"_"+order;
		List<Album> tempAlbums = (List<Album>) CachedContentService.getAPIResults(cacheKey, paginationResultInfo);
		List<Album> albums = CachedContentService.getSubList(tempAlbums, moreResults, BATCH_SIZE, paginationResultInfo);
		if (albums == null)  {
			try {
				
				albums = getRestAdapter().getArtistAlbumsAsList(artistId, moreResults, BATCH_SIZE, order, paginationResultInfo);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempAlbums != null && tempAlbums.size() == moreResults && albums != null) {
				// A batch is appended only when it starts exactly where the cache ends. For
				// example, 200 cached albums with moreResults 200 and 150 returned gives 350
				// cached. With moreResults 400 the sizes differ, so the batch is returned but not
				// cached.
				tempAlbums.addAll(albums);
				CachedContentService.putAPIResults(cacheKey, tempAlbums, paginationResultInfo);
			} 
			else if (moreResults==0) // if its only getting the first batch of results and the cache has not been created yet...just add the received values to the cache
			{
				// Offset 0 replaces the cached list with the first batch, or with null after a
				// failed request.
				CachedContentService.putAPIResults(cacheKey, albums, paginationResultInfo);
			}
		}
		return albums;
	}
	
	/**
	 * Same paged pattern as getArtistAlbums. After a successful fetch it saves artistId and order
	 * for getArtistTracksMoreResults.
	 */
	private static List<Track> getArtistTracks(String artistId, String order,
			int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		final String cacheKey = GET_ARTIST_TRACKS+"_"+artistId+"_"+order;
		List<Track> tempTracks = (List<Track>) CachedContentService.getAPIResults(cacheKey,paginationResultInfo);
		List<Track> tracks = CachedContentService.getSubList(tempTracks,moreResults,BATCH_SIZE,paginationResultInfo);
		if (tracks == null) {
			try {
				tracks = getRestAdapter().getArtistTracksAsList(artistId, moreResults, BATCH_SIZE, order, paginationResultInfo);
				stopGoOfflineTimer();
				//saving so the aristTracks more results can re-use params
				currentArtistId = artistId;
				currentOrder = order;
				
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempTracks != null && tempTracks.size() == moreResults && tracks != null) {
				tempTracks.addAll(tracks);
				CachedContentService.putAPIResults(cacheKey, tempTracks,paginationResultInfo);
			}
			else if (moreResults==0) // if its only getting the first batch of results and the cache has not been created yet...just add the received values to the cache
			{
				CachedContentService.putAPIResults(cacheKey, tracks,paginationResultInfo);
			}
		}
		return tracks;
	}
	
	public static List<Track> getArtistTracks(String artistId, int moreResults, PaginationResultInfo paginationResultInfo) {
		return getArtistTracks(artistId, "alpha", moreResults, paginationResultInfo);
	}

	
	public static List<Track> getArtistTracks(String artistId, String order,int moreResults, PaginationResultInfo paginationResultInfo) {
		return getArtistTracks(artistId, order,moreResults,ARTIST_TRACKS_COUNT,paginationResultInfo);
	}
	
	/**
	 * Continues with the artist and order saved by the last successful artist tracks or playlists
	 * fetch, using the artist tracks page size.
	 */
	public static List<Track> getArtistTracksMoreResults(int moreResults, PaginationResultInfo paginationResultInfo) {
		return getArtistTracks(currentArtistId, currentOrder,moreResults,ARTIST_TRACKS_COUNT,paginationResultInfo);
	}
	
	/**
	 * Same paged pattern. order goes into the cache key and into currentOrder, but it is not
	 * passed to the adapter request.
	 */
	private static List<Playlist> getArtistPlaylists(String artistId, String order,
			int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		final String cacheKey = GET_ARTIST_PLAYLISTS+"_"+artistId+"_"+order;
		List<Playlist> tempPlaylists = (List<Playlist>) CachedContentService.getAPIResults(cacheKey,paginationResultInfo);
		List<Playlist> playlists = CachedContentService.getSubList(tempPlaylists,moreResults,BATCH_SIZE,paginationResultInfo);
		if (playlists == null) {
			try {
				playlists = getRestAdapter().getArtistPlaylistsAsList(artistId, moreResults, BATCH_SIZE, paginationResultInfo);
				stopGoOfflineTimer();
				//saving so the arist playlist more results can re-use params
				currentArtistId = artistId;
				currentOrder = order;
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempPlaylists != null && tempPlaylists.size() == moreResults && playlists != null) {
				tempPlaylists.addAll(playlists);
				CachedContentService.putAPIResults(cacheKey, tempPlaylists,paginationResultInfo);
			}
			else if (moreResults==0) // if its only getting the first batch of results and the cache has not been created yet...just add the received values to the cache
			{
				CachedContentService.putAPIResults(cacheKey, playlists,paginationResultInfo);
			}
		}
		return playlists;
	}
	
	public static List<Playlist> getArtistPlaylists(String artistId, int moreResults,PaginationResultInfo paginationResultInfo) {
		return getArtistPlaylists(artistId, "alpha", moreResults, paginationResultInfo);
	}
	public static List<Playlist> getArtistPlaylists(String artistId, String order, int moreResults,PaginationResultInfo paginationResultInfo) {
		return getArtistPlaylists(artistId,order,moreResults,ARTIST_PLAYLISTS_COUNT,paginationResultInfo);
	}

	
	public static List<Playlist> getArtistPlaylistsMoreResults(int moreResults,PaginationResultInfo paginationResultInfo) {
		return getArtistPlaylists(currentArtistId,currentOrder,moreResults,ARTIST_PLAYLISTS_COUNT,paginationResultInfo);
	}

	/**
	 * Only an expired token is retried. Any other error code returns false at once, whatever the
	 * count.
	 */
	public static boolean shouldRetry(ApiException apiError, int retryCount) {
		return ( apiError.code == ApiException.API_TOKEN_EXPIRED && retryCount <= MAX_RETRIES );
	}
	
	public static ArtistRadio getArtistRadio(String artistId) {
		return getArtistRadio(artistId,0);
	}
 
	/**
	 * Recurses with retryCount + 1 while shouldRetry allows it. handleApiError runs on every
	 * failed attempt, before the retry decision, and the final failure returns null.
	 */
	public static ArtistRadio getArtistRadio(String artistId, int retryCount){
		ArtistRadio artist_radio = null;
		try {
			artist_radio  = getRestAdapter().getArtistRadio(artistId);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
			if ( shouldRetry(apiError,retryCount) ) {
				return getArtistRadio(artistId, retryCount + 1);
			}
		}
		return artist_radio;
	}

	public static List<Artist> getSimilarArtists(String artistId) {
		return  getSimilarArtists(artistId,0);
	}
	/**
	 * Uses the same retry scheme as getArtistRadio.
	 */
	public static List<Artist> getSimilarArtists(String artistId, int retryCount) {
		List<Artist> artists  = null;
		try {
			artists = getRestAdapter().getSimilarArtistsAsList(artistId);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
			if ( shouldRetry(apiError, retryCount) ) {
				return getSimilarArtists(artistId, retryCount + 1);
			}
		}
		return artists;
	}
	
	/**
	 * Dispatches on the runtime type; any other object, or null, sends nothing and returns false.
	 * Only a true result stops the timer and marks CachedContentService dirty, since the cached
	 * bookmark lists do not yet reflect the change.
	 */
	public static boolean addBookmark(Object object) {
		boolean added = false;
		try {
			if (object instanceof Track) {
				added = getRestAdapter().addBookmark((Track) object, apiToken);

			} else if (object instanceof Artist) {
				added = getRestAdapter().addBookmark((Artist) object, apiToken);
			} else if (object instanceof Album) {
				added = getRestAdapter().addBookmark((Album) object, apiToken);
			} else if (object instanceof Playlist) {
				added = getRestAdapter().addBookmark((Playlist) object, apiToken);
			}
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		if(added)
		{
			RestAdapterProxy.stopGoOfflineTimer();
			CachedContentService.setDirtyCache();
		}
		return added;
	}

	/**
	 * Mirrors addBookmark with deleteBookmark. Here stopGoOfflineTimer also runs after any call
	 * that does not throw, so the later call in the removed branch finds the flag already cleared.
	 */
	public static boolean removeBookmark(Object object) {
		boolean removed = false;
		try {
			if (object instanceof Track) {
				removed = getRestAdapter().deleteBookmark((Track) object,
						apiToken);
			} else if (object instanceof Artist) {			
				removed = getRestAdapter().deleteBookmark((Artist) object,
						apiToken);				
			} else if (object instanceof Album) {
				removed = getRestAdapter().deleteBookmark((Album) object,
						apiToken);
			} else if (object instanceof Playlist) {
				removed = getRestAdapter().deleteBookmark((Playlist) object,
						apiToken);
			} 
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		if(removed)
		{
			RestAdapterProxy.stopGoOfflineTimer();
			CachedContentService.setDirtyCache();
		}
		return removed;
	}

	/**
	 * Public entry that applies the shared favorites page size.
	 */
	public static List<Track> getTrackBookmarks(Integer sort_type, int moreResults, PaginationResultInfo paginationResultInfo) {
		return getTrackBookmarks(sort_type, moreResults,FAVORITES_RESULTS_COUNT, paginationResultInfo);
	}
	/**
	 * A null sort_type becomes 0, so null and 0 share the key getTrackBookmarks_0. Paging follows
	 * getArtistAlbums: offset 0 replaces the cache, and a batch that starts at the cached size
	 * extends it.
	 */
	private static List<Track> getTrackBookmarks(Integer sort_type, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {		
		if (sort_type == null) {
			sort_type = 0;
		}

		final String cacheKey = GET_TRACK_BOOKMARKS + "_" + sort_type;
		List<Track> tempTracks = (List<Track>) CachedContentService
				.getAPIResults(cacheKey, paginationResultInfo);
		List<Track> tracks = CachedContentService.getSubList(tempTracks, moreResults, BATCH_SIZE,paginationResultInfo);
		if (tracks == null) {
			try {
				tracks = getRestAdapter().getTrackBookmarksAsList(sort_type,
						apiToken, moreResults, BATCH_SIZE, paginationResultInfo);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempTracks != null && tempTracks.size() == moreResults
					&& tracks != null) {
				tempTracks.addAll(tracks);
				CachedContentService.putAPIResults(cacheKey, tempTracks, paginationResultInfo);
			} else if (moreResults == 0) {
				// if its only getting the first batch of results and the cache
				// has not been created yet...just add the received values to
				// the cache
				CachedContentService.putAPIResults(cacheKey, tracks, paginationResultInfo);
			}

		}
		return tracks;
	}

	public static List<Album> getAlbumBookmarks(Integer sort_type,
			int moreResults, PaginationResultInfo paginationResultInfo) {
		return getAlbumBookmarks(sort_type, moreResults, FAVORITES_RESULTS_COUNT, paginationResultInfo);

	}

	/**
	 * Album bookmarks with the same sort defaulting and paging as getTrackBookmarks, keyed
	 * getAlbumBookmarks_ followed by the sort.
	 */
	private static List<Album> getAlbumBookmarks(Integer sort_type,
			int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		if (sort_type == null) {
			sort_type = 0;
		}

		final String cacheKey = GET_ALBUM_BOOKMARKS + "_" + sort_type;
		List<Album> tempAlbums = (List<Album>) CachedContentService
				.getAPIResults(cacheKey, paginationResultInfo);
		List<Album> albums = CachedContentService.getSubList(tempAlbums, moreResults, BATCH_SIZE, paginationResultInfo);
		if (albums == null) {
			try {
				albums = getRestAdapter().getAlbumBookmarksAsList(sort_type,
						apiToken, moreResults, BATCH_SIZE, paginationResultInfo);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempAlbums != null && tempAlbums.size() == moreResults
					&& albums != null) {
				tempAlbums.addAll(albums);
				CachedContentService.putAPIResults(cacheKey, tempAlbums, paginationResultInfo);
			} else if (moreResults == 0) {
				// if its only getting the first batch of results and the cache
				// has not been created yet...just add the received values to
				// the cache
				CachedContentService.putAPIResults(cacheKey, albums, paginationResultInfo);
			}

		}
		return albums;
	}

	public static List<Artist> getArtistBookmarks(Integer sort_type,
			int moreResults, PaginationResultInfo paginationResultInfo) {
		return getArtistBookmarks(sort_type, moreResults,FAVORITES_RESULTS_COUNT,paginationResultInfo);
	}

	/**
	 * Artist bookmarks with the same sort defaulting and paging as getTrackBookmarks, keyed
	 * getArtistBookmarks_ followed by the sort.
	 */
	private static List<Artist> getArtistBookmarks(Integer sort_type,
			int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {		
		if (sort_type == null) {
			sort_type = 0;
		}

		final String cacheKey = GET_ARTIST_BOOKMARKS + "_" + sort_type;
		List<Artist> tempArtists = (List<Artist>) CachedContentService
				.getAPIResults(cacheKey, paginationResultInfo);
		List<Artist> artists = CachedContentService.getSubList(tempArtists, moreResults,
				BATCH_SIZE, paginationResultInfo);
		if (artists == null) {
			try {
				artists = getRestAdapter().getArtistBookmarksAsList(sort_type,
						apiToken, moreResults, BATCH_SIZE, paginationResultInfo);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempArtists != null && tempArtists.size() == moreResults
					&& artists != null) {
				tempArtists.addAll(artists);
				CachedContentService.putAPIResults(cacheKey, tempArtists, paginationResultInfo);
			} else if (moreResults == 0) {
				// if its only getting the first batch of results and the cache
				// has not been created yet...just add the received values to
				// the cache
				CachedContentService.putAPIResults(cacheKey, artists, paginationResultInfo);
			}

		}
		return artists;
	}

	/**
	 * Cached under one fixed key. The request always asks for offset 0 and 50 items, and
	 * Arrays.asList wraps the returned array in a fixed-size list backed by that array.
	 */
	public static List<Album> getJustForYou() {
		List<Album> albums = (List<Album>) CachedContentService
				.getAPIResults(GET_JUST_FOR_YOU);
		if (albums == null) {
			try {
				albums = Arrays.asList(getRestAdapter().getJustForYou(apiToken,
						0, 50, null));
				stopGoOfflineTimer();
			} catch (ApiException e) {
				handleApiError(e);
			}
			CachedContentService.putAPIResults(GET_JUST_FOR_YOU, albums);
		}
		return albums;
	}

	public static List<Playlist> getPlaylistBookmarks(Integer sort_type,
			int moreResults, PaginationResultInfo paginationResultInfo) {
		return getPlaylistBookmarks(sort_type, moreResults,FAVORITES_RESULTS_COUNT, paginationResultInfo);
	}

	/**
	 * Playlist bookmarks with the same sort defaulting and paging as getTrackBookmarks.
	 */
	private static List<Playlist> getPlaylistBookmarks(Integer sort_type,
			int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		if (sort_type == null) {
			sort_type = 0;
		}

		final String cacheKey = GET_PLAYLIST_BOOKMARKS + "_" + sort_type;
		List<Playlist> tempPlaylists = (List<Playlist>) CachedContentService
				.getAPIResults(cacheKey, paginationResultInfo);
		List<Playlist> playlists = CachedContentService.getSubList(tempPlaylists, moreResults,
				BATCH_SIZE,paginationResultInfo);
		if (playlists == null) {
			try {
				playlists = getRestAdapter().getPlaylistBookmarksAsList(
						sort_type, apiToken, moreResults, BATCH_SIZE, paginationResultInfo);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempPlaylists != null && tempPlaylists.size() == moreResults
					&& playlists != null) {
				tempPlaylists.addAll(playlists);
				CachedContentService.putAPIResults(cacheKey, tempPlaylists, paginationResultInfo);
			} else if (moreResults == 0) {
				// if its only getting the first batch of results and the cache
				// has not been created yet...just add the received values to
				// the cache
				CachedContentService.putAPIResults(cacheKey, playlists, paginationResultInfo);
			}

		}
		return playlists;
	}

	public static List<Album> getArtistAlbumBookmarks(String artistId,
			Integer sort_type, int moreResults, PaginationResultInfo paginationResultInfo) {
		return getArtistAlbumBookmarks(artistId, sort_type, moreResults, FAVORITES_RESULTS_COUNT, paginationResultInfo);
		
	}

	/**
	 * The key adds the artist id, for example getArtistAlbumBookmarks_7_0 for artist 7 with the
	 * default sort.
	 */
	private static List<Album> getArtistAlbumBookmarks(String artistId,
			Integer sort_type, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		if (sort_type == null) {
			sort_type = 0;
		}

		final String cacheKey = GET_ARTIST_ALBUM_BOOKMARKS + "_" + artistId+ "_" + sort_type;
		List<Album> tempArtistAlbums = (List<Album>) CachedContentService
				.getAPIResults(cacheKey, paginationResultInfo);
		List<Album> artistAlbums = CachedContentService.getSubList(tempArtistAlbums,
				moreResults, BATCH_SIZE, paginationResultInfo);
		if (artistAlbums == null) {
			try {
				artistAlbums = getRestAdapter().getArtistAlbumBookmarksAsList(
						artistId,sort_type, apiToken, moreResults, BATCH_SIZE, paginationResultInfo);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempArtistAlbums != null && tempArtistAlbums.size() == moreResults
					&& artistAlbums != null) {
				tempArtistAlbums.addAll(artistAlbums);
				CachedContentService.putAPIResults(cacheKey, tempArtistAlbums, paginationResultInfo);
			} else if (moreResults == 0) {
				// if its only getting the first batch of results and the cache
				// has not been created yet...just add the received values to
				// the cache
				CachedContentService.putAPIResults(cacheKey, artistAlbums, paginationResultInfo);
			}

		}
		return artistAlbums;
	}

	public static List<Track> getArtistTrackBookmarks(String artistId,
			Integer sort_type, int moreResults, PaginationResultInfo paginationResultInfo) {
		return getArtistTrackBookmarks(artistId, sort_type, moreResults, FAVORITES_RESULTS_COUNT, paginationResultInfo);
	
	}

	/**
	 * Per-artist track bookmarks, keyed getArtistTrackBookmarks_ followed by the artist id and
	 * sort.
	 */
	private static List<Track> getArtistTrackBookmarks(String artistId,
			Integer sort_type, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		if (sort_type == null) {
			sort_type = 0;
		}

		final String cacheKey = GET_ARTIST_TRACK_BOOKMARKS + "_" + artistId		
				+ "_" + sort_type;
		List<Track> tempArtistTracks = (List<Track>) CachedContentService
				.getAPIResults(cacheKey, paginationResultInfo);

		List<Track> artistTracks = CachedContentService.getSubList(tempArtistTracks,
				moreResults, BATCH_SIZE, paginationResultInfo);

		if (artistTracks == null) {
			try {
				artistTracks = getRestAdapter()
						.getArtistTrackBookmarksAsList(artistId,
								sort_type, apiToken, moreResults, BATCH_SIZE, paginationResultInfo);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempArtistTracks != null && tempArtistTracks.size() == moreResults
					&& artistTracks != null) {
				tempArtistTracks.addAll(artistTracks);
				CachedContentService.putAPIResults(cacheKey, tempArtistTracks, paginationResultInfo);
			} else if (moreResults == 0) {
				// if its only getting the first batch of results and the cache
				// has not been created yet...just add the received values to
				// the cache
				CachedContentService.putAPIResults(cacheKey, artistTracks, paginationResultInfo);
			}

		}
		return artistTracks;
	}

	public static List<Track> getAlbumTrackBookmarks(String albumId,
			Integer sort_type, int moreResults, PaginationResultInfo paginationResultInfo) {
		return getAlbumTrackBookmarks(albumId,sort_type,moreResults,FAVORITES_RESULTS_COUNT, paginationResultInfo);
		
	}
	/**
	 * Per-album track bookmarks, keyed by album id and sort, with the same paging.
	 */
	private static List<Track> getAlbumTrackBookmarks(String albumId,
			Integer sort_type, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		if (sort_type == null) {
			sort_type = 0;
		}

		final String cacheKey = GET_ALBUM_TRACK_BOOKMARKS + "_" + albumId
				+ "_" + sort_type;
		List<Track> tempAlbumTracks = (List<Track>) CachedContentService
				.getAPIResults(cacheKey, paginationResultInfo);

		List<Track> albumTracks = CachedContentService.getSubList(tempAlbumTracks,
				moreResults, BATCH_SIZE, paginationResultInfo);

		if (albumTracks == null) {
			try {

				albumTracks = getRestAdapter().getAlbumTrackBookmarksAsList(
						albumId, sort_type, apiToken, moreResults, BATCH_SIZE, paginationResultInfo);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			// append the next batch to the cached results
			if (tempAlbumTracks != null && tempAlbumTracks.size() == moreResults
					&& albumTracks != null) {
				tempAlbumTracks.addAll(albumTracks);
				CachedContentService.putAPIResults(cacheKey, tempAlbumTracks, paginationResultInfo);
			} else if (moreResults == 0) {
				// if its only getting the first batch of results and the cache
				// has not been created yet...just add the received values to
				// the cache
				CachedContentService.putAPIResults(cacheKey, albumTracks, paginationResultInfo);
			}

		}

		return albumTracks;
	}

	/**
	 * Cached under the single key GET_MY_PLAYLISTS and requested with the current apiToken.
	 */
	public static List<Playlist> getUserPlaylists() {
		List<Playlist> lists = (List<Playlist>) CachedContentService
				.getAPIResults(GET_MY_PLAYLISTS);
		if (lists == null) {
			try {
				lists = getRestAdapter().getUserPlaylistsAsList(apiToken);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			CachedContentService.putAPIResults(GET_MY_PLAYLISTS, lists);
		}
		return lists;
	}

	/**
	 * Featured playlists are cached under GET_MOGGER_PLAYLISTS.
	 */
	public static List<Playlist> getFeaturedPlaylists() {
		List<Playlist> list = (List<Playlist>) CachedContentService
				.getAPIResults(GET_MOGGER_PLAYLISTS);
		if (list == null) {
			try {
				list = getRestAdapter().getFeaturedPlaylistsAsList();
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			CachedContentService.putAPIResults(GET_MOGGER_PLAYLISTS, list);
		}
		return list;
	}

	/**
	 * Single playlist lookups are not cached.
	 */
	public static Playlist getPlaylist(String playlistId) {
		Playlist playlist = null;
		try {
			playlist = getRestAdapter().getPlaylist(playlistId);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return playlist;
	}
	/**
	 * Searches are not cached. Each page is requested with the caller's offset and the matching
	 * page size, which is 20 for artists.
	 */
	public static List<Artist> searchArtists(String query, int moreResults, PaginationResultInfo  paginationResultInfo) {
		return searchArtists(query, moreResults, ARTIST_RESULTS_COUNT, paginationResultInfo);
	}
	private static List<Artist> searchArtists(String query, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {	
		List<Artist> artists = null;
		try {
			artists = getRestAdapter().searchArtistsAsList(query, moreResults, BATCH_SIZE, paginationResultInfo);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return artists;
	}
	public static List<Album> searchAlbums(String query, int moreResults, PaginationResultInfo paginationResultInfo) {
		return searchAlbums(query, moreResults, ALBUMS_RESULTS_COUNT, paginationResultInfo );
	}
	private static List<Album> searchAlbums(String query, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo){
		List<Album> albums = null;
		try {
			albums = getRestAdapter().searchAlbumsAsList(query, moreResults, BATCH_SIZE, paginationResultInfo);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return albums;
	}
	public static List<Track> searchTracks(String query, int moreResults, PaginationResultInfo paginationResultInfo) {
		return searchTracks(query, moreResults, TRACKS_RESULTS_COUNT, paginationResultInfo);
	}
	private static List<Track> searchTracks(String query, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		List<Track> tracks = null;
		try {
			tracks = getRestAdapter().searchTracksAsList(query, moreResults, BATCH_SIZE, paginationResultInfo);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return tracks;
	}
	public static List<Playlist> searchPlaylists(String query, int moreResults, PaginationResultInfo paginationResultInfo) {
		return searchPlaylists(query,moreResults,PLAYLISTS_RESULTS_COUNT,paginationResultInfo);
	}
	private static List<Playlist> searchPlaylists(String query, int moreResults, int BATCH_SIZE, PaginationResultInfo paginationResultInfo) {
		List<Playlist> results = null;
		try {
			results = getRestAdapter().searchPlaylistsAsList(query, moreResults, BATCH_SIZE, paginationResultInfo);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return results;
	}
	/**
	 * Copies the list into an array in iteration order, so an empty list sends an empty array.
	 * success stays false when the call throws.
	 */
	public static boolean reportOfflinePlays(List<OfflinePlay> offlinePlays) {		
		OfflinePlay[] offlinePlaysArray = new OfflinePlay[offlinePlays.size()];
		int i=0;
		for (OfflinePlay offline : offlinePlays) {
			offlinePlaysArray[i]=offline;
			i++;
		}
		boolean success = false;
		try {
			success = getRestAdapter().offline(offlinePlaysArray, apiToken);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return success;
	}
	/**
	 * Reports one play with the track's id and context and the current token.
	 */
	public static boolean reportPlay(Track track){
		boolean success = false;
		try {
			success = getRestAdapter().report(track.getTrackId(),
					track.getContext(), apiToken);
			stopGoOfflineTimer();
		} catch (ApiException apiError) {
			handleApiError(apiError);
		}
		return success;
	}

	    /**
	     * Shared error path for most wrappers above. It logs the code, description, URL, debug
	     * text, message and stack trace, then asks MogApiErrorUtils for a handler and posts it
	     * with runOnUIThread only if one is returned.
	     */
	    public static void handleApiError(ApiException apiError) {
	    	Log.e("MOG_API_EXCEPTION", "Code=" + apiError.code + ", Description=" + apiError.description + ", ULR="
					+ apiError.url + ", Debug=" + apiError.debug);
			if(apiError.getMessage()!=null){
			Log.e("MOG_API_EXCEPTION", "message=" + apiError.getMessage());
			}
			Log.e("MOG_API_EXCEPTION", "stacktrace=" + Arrays.toString(apiError.getStackTrace()));
			final Runnable handleApiError = MogApiErrorUtils.getGenericApiErrorHandler(apiError);
			if ( handleApiError != null ) {
				MogApiErrorUtils.runOnUIThread(handleApiError);
			}
		}
		/**
		 * With an active activity, shows an alert titled with the code. Otherwise it posts a
		 * background notification when MogService has notification utilities. The notification
		 * joins code and message with no separator, so code 500 with message timeout reads UNKNOWN
		 * ERROR:500timeout.
		 */
		public static void handleUnhandlableApiError(ApiException apiError) {
			Activity activeActivity = CachedContentService.getActiveActivity();
			if ( activeActivity != null ) {
				ContextIndependentAlerter.showAlert(
					"UNKNOWN ERROR:" + apiError.code,
					apiError.getMessage() != null ? apiError.getMessage() : "No information");
			} else {
				NotificationUtils notifier = MogService.getInstance().getNotificationUtils();
				if ( notifier != null ) {
					notifier.showBackgroundMessageNotification(
							"UNKNOWN ERROR:" + apiError.code +
							(apiError.getMessage() != null ? apiError.getMessage() : "No information"));
				}
			}
		}
		public static void setApiKey(String apiKey) {
			getRestAdapter().setApiKey(apiKey);
		}
		
		/**
		 * The parameter shadows the static apiToken, so the given token is sent rather than the
		 * stored one.
		 */
		public static boolean stealWithApiToken(String apiToken) {
			boolean success = false;
			try {
				success = getRestAdapter().stealApiToken(apiToken);
				stopGoOfflineTimer();
			} catch (ApiException apiError) {
				handleApiError(apiError);
			}
			return success;
		}
		
		/**
		 * Sends a request only when connected and saves the code to preferences on success. It
		 * returns null with no connection or on any exception, and in that case preferences stay
		 * unchanged.
		 */
		public CountryCode getCountryCode(final Context ctx) {
			CountryCode ccode = null;
			if ( ConnectivityUtils.isConnected(ctx) ) {
				
				try {
					ccode  = getRestAdapter(ctx).getCountryCode();
					Preferences.setCountryCode(ctx,ccode);
				} catch (Exception e) {
					// quiet
				}
			}
			return ccode;
		}
}
