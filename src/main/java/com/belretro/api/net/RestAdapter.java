package com.belretro.api.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.ArtistRadio;
import com.belretro.api.model.Asset;
import com.belretro.api.model.CountryCode;
import com.belretro.api.model.Genre;
import com.belretro.api.model.LinkCode;
import com.belretro.api.model.OfflinePlay;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Radio;
import com.belretro.api.model.Token;
import com.belretro.api.model.Track;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Client for the v2 REST API. Each call builds its request from _apiHost, _apiKey and
 * _client_version, then parses the JSON body into model objects. A region-change error from the
 * server replaces _apiHost, and the new host is saved to preferences.
 */
public class RestAdapter {

	// notified when the API tells us to move to another host
	public interface LocationChangedListener {
		/**
		 * Called on every region-change error before the new host is applied. uri may be null when
		 * the error carried no url.
		 */
		public void onLocationChanged(URI uri);
	}

	/**
	 * Constant names are written straight into request paths through toString(), so renaming one
	 * changes the URL that is sent.
	 */
	public enum SortOrder {
		alpha, top, release
	}

	/**
	 * Preferences key under which the host from a region change is stored.
	 */
	protected static final String API_HOSTNAME = "apiHostname";
	public static final int SOCKET_TIMEOUT = 30000;
	public static final int CONNECTION_TIMEOUT = 15000;
	protected static final String PREF_NAME = "MogPreferencesAndroid8938";

	/**
	 * Mapped to the "network" parameter in acquireMediaLocation. NONE and any unknown value send
	 * no network parameter.
	 */
	public static final int NETWORK_TYPE_WIFI = 0;
	public static final int NETWORK_TYPE_3G = 1;
	public static final int NETWORK_TYPE_4G = 2;
	public static final int NETWORK_TYPE_NONE = 3;

	/**
	 * Only these two values add a "sort" parameter to bookmark queries: ALPHA sends "alpha" and
	 * DATE_DESC sends "recent". Any other int leaves sort to the server.
	 */
	public static final int SORT_TYPE_ALPHA = 0;
	public static final int SORT_TYPE_DATE_DESC = 1;

	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	protected void saveApiHostname(String apiHostname) {
		// MODE_PRIVATE keeps the stored host readable only by this app. commit() writes
		// synchronously and its boolean result is ignored.
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(API_HOSTNAME, apiHostname);

		// Commit the edits!
		editor.commit();

	}

	/**
	 * When true, URL queries, form bodies and parsed responses are all logged, including the api
	 * key and token.
	 */
	public boolean verbose = false;

	/**
	 * Read each time a client is built, so a change takes effect from the next request.
	 */
	public boolean sslValidateCert = true;

	public KeyStore trustStore = null;

	private String _proxyHost;
	private int _proxyPort;
	private String _apiKey;
	private String _apiHost;
	private String _userAgent;
	/**
	 * Sent as client_version with every request.
	 */
	private String _client_version = "1.0";
	private static final String API_VERSION = "2.0";
	private static final String JSON_KEY_GEO = "geo";
	private String _authHeader = null;
	private boolean _methodOverride = false;
	private LocationChangedListener onLocationChangedListener = null;

	public RestAdapter(String host) {
		_apiHost = host;
	}

	public String getApiHost() {
		return _apiHost;
	}

	public void setApiHost(String host) {
		_apiHost = host;
	}

	public RestAdapter(String host, String clientVersion) {
		_client_version = clientVersion;
		_apiHost = host;
	}
	
	public RestAdapter() {
	}

	public void setProxy(String host, int port) {
		_proxyHost = host;
		_proxyPort = port;
	}

	public void setUserAgent(String ua) {
		_userAgent = ua;
	}

	public void setClientVersion(String client_version) {
		_client_version = client_version;
	}

	/**
	 * Public form of the merge: no api_token, stringified non-null values, and a new map returned.
	 */
	public HashMap<String, Object> queryParams(
			HashMap<String, Object> additional_params) {
		return queryParams(null, additional_params);
	}

	private HashMap<String, Object> queryParams(String api_token) {
		return queryParams(api_token, null);
	}

	private HashMap<String, Object> queryParams() {
		return queryParams(null, null);
	}

	/*
	 * Get the apiKey.
	 */
	public String getApiKey() {
		return _apiKey;
	}

	public void setApiKey(String apiKey) {
		this._apiKey = apiKey;
	}

	public String getApiVersion() {
		return API_VERSION;
	}

	public void setAuthHeader(String value) {
		_authHeader = value;
	}

	public void setMethodOverride(boolean v) {
		_methodOverride = v;
	}

	/** Gets a new http client that can properly resolve SSL hostnames. */
	public HttpClient createCustomClient(HttpParams params) {

		try {
			// Setup SSL SocketFactory
			if (trustStore == null) {
				// An empty keystore of the default type is created once and kept in trustStore, so
				// later clients reuse the same instance.
				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
			}
			SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore, this);

			// registry holds all our protocols
			SchemeRegistry registry = new SchemeRegistry();

			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// http uses port 80 and https uses port 443 unless the URL names another port. Only
			// https goes through the custom factory.
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any setup failure, whether keystore, TLS or SSLContext, is wrapped as a single
			// ApiException.
			throw new ApiException("SocketLayer Exception", e);
		}
	}

	public Token getApiToken(String login, String password,
			HashMap<String, Object> params) {

		// The caller's params map is used directly, so login and password are added into it.
		if (params == null)
			params = new HashMap<String, Object>();

		if (login != null)
			params.put("login", login);
		if (password != null)
			params.put("password", password);

		JsonObject response = apiPost("/v2/auth/tokens.json", queryParams(params), true);
		return Token.fromJSON(response.getAsJsonObject());
	}

	public Token getApiToken(String login, String password) {
		return getApiToken(login, password, null);
	}

	/**
	 * steals a token from another device
	 * 
	 * @param token
	 *            the token to steal
	 * @return true if the token was successfully stolen
	 */
	public boolean stealApiToken(String token) {
		// The token goes in as api_token and is not sent under any other name. The result is true
		// only when the server's "success" reads "true".
		JsonObject response = apiPost("/v2/auth/tokens/steal.json", queryParams(token), true);
		String s = extractResult(response, "success");
		return "true".equals(s);
	}

	/**
	 * renews the api token
	 * 
	 * @param token
	 *            the token to renew
	 * @param params
	 *            optional parameters
	 * @return the renewed token
	 */
	public Token renewApiToken(String token, HashMap<String, Object> params) {
		params = queryParams(token, params);
		JsonObject response = apiPost("/v2/auth/tokens/renew.json", params, true);
		return Token.fromJSON(response.getAsJsonObject());
	}

	public Token renewApiToken(String token) {
		return renewApiToken(token, null);
	}

	/**
	 * gets the token status
	 */
	public Token getTokenStatus(String apiToken) {
		return getTokenStatus(apiToken, null);
	}

	/**
	 * gets the token status
	 */
	public Token getTokenStatus(String apiToken, HashMap<String, Object> params) {
		params = queryParams(apiToken, params);
		JsonObject response = apiGet("/v2/auth/tokens.json", params, true);
		return Token.fromJSON(response.getAsJsonObject());
	}

	/**
	 * Links a device to the user
	 * 
	 * @param linkcode
	 *            - the linkcode (as obtained from registering a device)
	 * @param apiToken
	 *            - the api_token
	 * @return true if successful
	 */
	public boolean linkDevice(LinkCode linkcode, String apiToken) {
		HashMap<String, Object> params = queryParams(apiToken);

		if (apiToken != null) {
			// Already added by queryParams(apiToken) above. The later queryParams(params) call
			// copies it again, so the value sent is the same.
			params.put("api_token", apiToken);
		}
		if (linkcode.getLinkCode() != null) {
			params.put("linkcode", linkcode.getLinkCode());
		}
		if (linkcode.getDeviceID() != null) {
			params.put("device_id", linkcode.getDeviceID());
		}
		// A null device id is formatted into the path as "null", even though device_id is then
		// left out of the form.
		JsonObject response = apiPost("/v2/auth/devices/" +
				linkcode.getDeviceID() + "/user.json", queryParams(params),
				true);
		String s = extractResult(response, "success");
		return "true".equals(s);
	}

	public LinkCode registerDevice(String deviceID, String apiKey,
			String client_version, HashMap<String, Object> params) {
		if (params == null)
			params = new HashMap<String, Object>();
		if (deviceID != null)
			params.put("device_id", deviceID);
		if (apiKey != null)
			params.put("api_key", apiKey);
		if (client_version != null)
			params.put("client_version", client_version);
		JsonObject jsonResponse = apiPost("/v2/auth/devices.json", queryParams(params),
				true);
		// Returns null when the response has no "api_device" object, rather than throwing.
		return jsonResponse.has("api_device") ? LinkCode.fromJSON(jsonResponse.getAsJsonObject("api_device")) : null;
	}

	public LinkCode registerDevice(String deviceID, String apiKey,
			String client_version) {
		return registerDevice(deviceID, apiKey, client_version, null);
	}

	public Token getApiToken(String linkcode, String deviceID, String apiKey,
			String client_version, HashMap<String, Object> params) {
		if (params == null)
			params = new HashMap<String, Object>();
		if (linkcode != null)
			params.put("linkcode", linkcode);
		if (deviceID != null)
			params.put("device_id", deviceID);
		if (apiKey != null)
			params.put("api_key", apiKey);
		if (client_version != null)
			params.put("client_version", client_version);
		// fb_access_token is always sent as "none" on this path, and the caller's map is changed
		// to include it.
		params.put("fb_access_token", "none");
		JsonObject jsonResponse = apiPost("/v2/auth/tokens.json", queryParams(params),
				true);
		return Token.fromJSON(jsonResponse.getAsJsonObject());
	}

	public Token getApiToken(String linkcode, String deviceID, String apiKey,
			String client_version) {
		return getApiToken(linkcode, deviceID, apiKey, client_version, null);
	}

	// ********************************************************************************************
	/**
	 * getTrackBookmarks gets tracks bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param resultInfo
	 *            the extra information returned by the server
	 * @return an array of tracks
	 */
	public Track[] getTrackBookmarks(String apiToken,
			PaginationResultInfo resultInfo) {
		return getTrackBookmarks(SORT_TYPE_ALPHA, apiToken, 0, 0, resultInfo);
	}

	/**
	 * getTrackBookmarksByDate gets tracks bookmarks from the server, most
	 * recent first.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param resultInfo
	 *            the extra information returned by the server
	 * @return an array of tracks
	 */
	public Track[] getTrackBookmarksByDate(String apiToken,
			PaginationResultInfo resultInfo) {
		return getTrackBookmarks(SORT_TYPE_DATE_DESC, apiToken, 0, 0,
				resultInfo);
	}

	/**
	 * getTrackBookmarks gets tracks bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param index
	 *            the start index from the server
	 * @param count
	 *            the number of tracks to fetch
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return a list of tracks
	 */
	public List<Track> getTrackBookmarksAsList(int sortType, String apiToken,
			int index, int count, PaginationResultInfo resultInfo) {
		// The AsList forms copy into an ArrayList, so the result can be resized, unlike the
		// fixed-size view from Arrays.asList.
		return new ArrayList<Track>(Arrays.asList(getTrackBookmarks(sortType,
				apiToken, index, count, resultInfo)));
	}

	/**
	 * getTrackBookmarks gets tracks bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param index
	 *            the start index from the server
	 * @param count
	 *            the number of tracks to fetch
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of tracks
	 */
	public Track[] getTrackBookmarks(int sortType, String apiToken, int index,
			int count, PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(apiToken);
		addPagination(params, index, count);
		switch (sortType) {
		case SORT_TYPE_ALPHA:
			params.put("sort", "alpha");
			break;
		case SORT_TYPE_DATE_DESC:
			params.put("sort", "recent");
			break;
		}

		JsonObject response = apiGet("/v2/bookmarks/tracks.json", params, true);

		// resultInfo is filled from the same response before parsing the tracks, so it holds
		// paging data even if the track parse then throws.
		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchTracks(response);
	}

	/**
	 * Add a bookmark to a track
	 * 
	 * @param track
	 *            a Track to bookmark
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean addBookmark(Track track, String apiToken) {
		return addTrackBookmark(track.getTrackId(), apiToken);
	}

	/**
	 * adds a bookmark a to a track
	 * 
	 * @param trackId
	 *            the trackId
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean addTrackBookmark(String trackId, String apiToken) {
		String url = String.format("/v2/bookmarks/tracks/%s.json", trackId);
		JsonObject response = apiPost(url, queryParams(apiToken), true);
		return "true".equals(extractResult(response, "success"));
	}

	/**
	 * deletes a bookmark a to a track
	 * 
	 * @param track
	 *            a Track to remove bookmark from
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean deleteBookmark(Track track, String apiToken) {
		return deleteTrackBookmark(track.getTrackId(), apiToken);
	}

	/**
	 * deletes a bookmark a to a track
	 * 
	 * @param trackId
	 *            the trackId of the track
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean deleteTrackBookmark(String trackId, String apiToken) {
		HashMap<String, Object> params = queryParams(apiToken);
		// Bookmark deletes for tracks, albums and artists send recursive=1. Playlist bookmark
		// deletes do not.
		params.put("recursive", "1");

		String url = String.format("/v2/bookmarks/tracks/%s.json", trackId);
		JsonObject response = apiDelete(url, params, true);
		return "true".equals(extractResult(response, "success"));
	}

	// ********************************************************************************************
	/**
	 * getAlbumBookmarks gets albums bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param resultInfo
	 *            the extra information returned by the server
	 * @return an array of albums sorted alphabetically
	 */
	public Album[] getAlbumBookmarks(String apiToken,
			PaginationResultInfo resultInfo) {
		return getAlbumBookmarks(SORT_TYPE_ALPHA, apiToken, 0, 0, resultInfo);
	}

	public Album[] getAlbumBookmarksByDate(String apiToken,
			PaginationResultInfo resultInfo) {
		return getAlbumBookmarks(SORT_TYPE_DATE_DESC, apiToken, 0, 0,
				resultInfo);
	}

	public List<Album> getAlbumBookmarksAsList(int sortType, String apiToken,
			int index, int count, PaginationResultInfo resultInfo) {
		return new ArrayList<Album>(Arrays.asList(getAlbumBookmarks(sortType,
				apiToken, index, count, resultInfo)));
	}

	/**
	 * getAlbumBookmarks gets albums bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param index
	 *            the start index from the server
	 * @param count
	 *            the number of albums to fetch
	 * @param resultInfo
	 *            the extra information returned by the server
	 * @return an array of albums
	 */
	public Album[] getAlbumBookmarks(int sortType, String apiToken, int index,
			int count, PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(apiToken);
		addPagination(params, index, count);
		switch (sortType) {
		case SORT_TYPE_ALPHA:
			params.put("sort", "alpha");
			break;
		case SORT_TYPE_DATE_DESC:
			params.put("sort", "recent");
			break;
		}

		JsonObject response = apiGet("/v2/bookmarks/albums.json", params, true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchAlbums(response);
	}

	/**
	 * Add a bookmark a to an album
	 * 
	 * @param album
	 *            an Album (with the albumId set) to bookmark
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean addBookmark(Album album, String apiToken) {
		return addAlbumBookmark(album.getAlbumId(), apiToken);
	}

	/**
	 * adds a bookmark a to an album
	 * 
	 * @param albumId
	 *            the albumId to bookmark
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean addAlbumBookmark(String albumId, String apiToken) {
		String url = String.format("/v2/bookmarks/albums/%s.json", albumId);
		JsonObject response = apiPost(url, queryParams(apiToken), true);
		return "true".equals(extractResult(response, "success"));
	}

	/**
	 * deletes a bookmark an album
	 * 
	 * @param album
	 *            an album (with albumId set) to delete
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean deleteBookmark(Album album, String apiToken) {
		return deleteAlbumBookmark(album.getAlbumId(), apiToken);
	}

	/**
	 * deletes a bookmark to an album
	 * 
	 * @param albumId
	 *            an album
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean deleteAlbumBookmark(String albumId, String apiToken) {
		String url = String.format("/v2/bookmarks/albums/%s.json", albumId);
		HashMap<String, Object> params = queryParams(apiToken);
		params.put("recursive", "1");
		JsonObject response = apiDelete(url, params, true);
		return "true".equals(extractResult(response, "success"));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Artists
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * getArtistBookmarks gets artist bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of artists sorted alphabetically
	 */
	public Artist[] getArtistBookmarks(String apiToken,
			PaginationResultInfo resultInfo) {
		return getArtistBookmarks(SORT_TYPE_ALPHA, apiToken, 0, 0, resultInfo);
	}

	public Artist[] getArtistBookmarksByDate(String apiToken,
			PaginationResultInfo resultInfo) {
		return getArtistBookmarks(SORT_TYPE_DATE_DESC, apiToken, 0, 0,
				resultInfo);
	}

	public List<Artist> getArtistBookmarksAsList(int sortType, String apiToken,
			int index, int count, PaginationResultInfo resultInfo) {
		return new ArrayList<Artist>(Arrays.asList(getArtistBookmarks(sortType,
				apiToken, index, count, resultInfo)));
	}

	public List<Artist> getArtistBookmarksAsList(int sortType, String apiToken,
			PaginationResultInfo resultInfo) {
		return getArtistBookmarksAsList(sortType, apiToken, 0, 0, resultInfo);
	}

	/**
	 * getArtistBookmarks gets artist bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param index
	 *            the start index from the server
	 * @param count
	 *            the number of artists to fetch
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of artists
	 */
	public Artist[] getArtistBookmarks(int sortType, String apiToken, int index,
			int count, PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(apiToken);
		addPagination(params, index, count);
		switch (sortType) {
		case SORT_TYPE_ALPHA:
			params.put("sort", "alpha");
			break;
		case SORT_TYPE_DATE_DESC:
			params.put("sort", "recent");
			break;
		}

		JsonObject response = apiGet("/v2/bookmarks/artists.json", params, true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchArtists(response);
	}

	/**
	 * getArtistAlbumBookmarks gets bookmarks for an artist's albums from the
	 * server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param apiToken
	 *            the user's api token
	 * @param resultInfo
	 *            the extra information returned by the server
	 * @return an array of albums
	 */
	public Album[] getArtistAlbumBookmarks(String artistId, String apiToken,
			PaginationResultInfo resultInfo) {
		return getArtistAlbumBookmarks(artistId, SORT_TYPE_ALPHA, apiToken, 0,
				0, resultInfo);
	}

	public Album[] getArtistAlbumBookmarksByDate(String artistId,
			String apiToken, PaginationResultInfo resultInfo) {
		return getArtistAlbumBookmarks(artistId, SORT_TYPE_DATE_DESC, apiToken,
				0, 0, resultInfo);
	}

	public List<Album> getArtistAlbumBookmarksAsList(String artistId,
			int sortType, String apiToken, int index, int count,
			PaginationResultInfo resultInfo) {
		return new ArrayList<Album>(Arrays.asList(getArtistAlbumBookmarks(
				artistId, sortType, apiToken, index, count, resultInfo)));
	}

	/**
	 * getArtistAlbumBookmarks gets bookmarks for an artist's albums from the
	 * server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param apiToken
	 *            the user's api token
	 * @param index
	 *            the start index from the server
	 * @param count
	 *            the number of albums to fetch
	 * @param resultInfo
	 *            the extra information returned by the server
	 * @return an array of albums
	 */
	public Album[] getArtistAlbumBookmarks(String artistId, int sortType,
			String apiToken, int index, int count,
			PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(apiToken);
		addPagination(params, index, count);
		switch (sortType) {
		case SORT_TYPE_ALPHA:
			params.put("sort", "alpha");
			break;
		case SORT_TYPE_DATE_DESC:
			params.put("sort", "recent");
			break;
		}

		JsonObject response = apiGet(String.format(
				"/v2/bookmarks/artists/%s/albums.json", artistId), params, true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchAlbums(response);
	}

	/**
	 * getArtistTrackBookmarks gets bookmarks for an artist's tracks from the
	 * server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param apiToken
	 *            the user's api token
	 * @param resultInfo
	 *            the extra information returned by the server
	 * @return an array of tracks
	 */
	public Track[] getArtistTrackBookmarks(String artistId, String apiToken,
			PaginationResultInfo resultInfo) {
		return getArtistTrackBookmarks(artistId, SORT_TYPE_ALPHA, apiToken, 0,
				0, resultInfo);
	}

	public Track[] getArtistTrackBookmarksByDate(String artistId,
			String apiToken, PaginationResultInfo resultInfo) {
		return getArtistTrackBookmarks(artistId, SORT_TYPE_DATE_DESC, apiToken,
				0, 0, resultInfo);

	}

	public List<Track> getArtistTrackBookmarksAsList(String artistId,
			int sortType, String apiToken, int index, int count,
			PaginationResultInfo resultInfo) {
		return new ArrayList<Track>(Arrays.asList(getArtistTrackBookmarks(
				artistId, sortType, apiToken, index, count, resultInfo)));
	}

	public List<Track> getArtistTrackBookmarksAsList(String artistId,
			int sortType, String apiToken, PaginationResultInfo resultInfo) {
		return getArtistTrackBookmarksAsList(artistId, sortType, apiToken, 0,
				0, resultInfo);
	}

	/**
	 * getArtistTrackBookmarks gets bookmarks for an artist's tracks from the
	 * server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param apiToken
	 *            the user's api token
	 * @param index
	 *            the start index from the server
	 * @param count
	 *            the number of tracks to fetch
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of tracks
	 */
	public Track[] getArtistTrackBookmarks(String artistId, int sortType,
			String apiToken, int index, int count,
			PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(apiToken);
		addPagination(params, index, count);
		switch (sortType) {
		case SORT_TYPE_ALPHA:
			params.put("sort", "alpha");
			break;
		case SORT_TYPE_DATE_DESC:
			params.put("sort", "recent");
			break;
		}

		JsonObject response = apiGet(String.format(
				"/v2/bookmarks/artists/%s/tracks.json", artistId), params, true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchTracks(response);
	}

	/**
	 * getAlbumTrackBookmarks gets bookmarks for an albums tracks from the
	 * server.
	 * 
	 * @param albumId
	 *            the album id
	 * @param apiToken
	 *            the user's api token
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of tracks
	 */
	public Track[] getAlbumTrackBookmarks(String albumId, String apiToken,
			PaginationResultInfo resultInfo) {
		return getAlbumTrackBookmarks(albumId, SORT_TYPE_ALPHA, apiToken, 0, 0,
				resultInfo);
	}

	public Track[] getAlbumTrackBookmarksByDate(String albumId,
			String apiToken, PaginationResultInfo resultInfo) {
		return getAlbumTrackBookmarks(albumId, SORT_TYPE_DATE_DESC, apiToken,
				0, 0, resultInfo);
	}

	public List<Track> getAlbumTrackBookmarksAsList(String albumId,
			int sortType, String apiToken, int index, int count,
			PaginationResultInfo resultInfo) {
		return new ArrayList<Track>(Arrays.asList(getAlbumTrackBookmarks(
				albumId, sortType, apiToken, index, count, resultInfo)));
	}

	/**
	 * getAlbumTrackBookmarks gets bookmarks for an albums tracks from the
	 * server.
	 * 
	 * @param albumId
	 *            the album id
	 * @param apiToken
	 *            the user's api token
	 * @param index
	 *            the start index from the server
	 * @param count
	 *            the number of tracks to fetch
	 * @param resultInfo
	 *            the extra information returned by the server
	 * @return an array of tracks
	 */
	public Track[] getAlbumTrackBookmarks(String albumId, int sortType,
			String apiToken, int index, int count,
			PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(apiToken);
		addPagination(params, index, count);
		switch (sortType) {
		case SORT_TYPE_ALPHA:
			params.put("sort", "alpha");
			break;
		case SORT_TYPE_DATE_DESC:
			params.put("sort", "recent");
			break;
		}

		JsonObject response = apiGet(String.format(
				"/v2/bookmarks/albums/%s/tracks.json", albumId), params, true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchTracks(response);
	}

	/**
	 * Add a bookmark a to an artist
	 * 
	 * @param artist
	 *            an artist to bookmark
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean addBookmark(Artist artist, String apiToken) {
		return addArtistBookmark(artist.getArtistId(), apiToken);
	}

	/**
	 * adds a bookmark a to an artist
	 * 
	 * @param artistId
	 *            the artistId to bookmark
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean addArtistBookmark(String artistId, String apiToken) {
		String url = String.format("/v2/bookmarks/artists/%s.json", artistId);
		JsonObject response = apiPost(url, queryParams(apiToken), true);
		return "true".equals(extractResult(response, "success"));
	}

	/**
	 * deletes a bookmark an artist
	 * 
	 * @param artist
	 *            an artist
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean deleteBookmark(Artist artist, String apiToken) {
		return deleteArtistBookmark(artist.getArtistId(), apiToken);
	}

	/**
	 * deletes a bookmark to an artist
	 * 
	 * @param artistId
	 *            an artist
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean deleteArtistBookmark(String artistId, String apiToken) {
		String url = String.format("/v2/bookmarks/artists/%s.json", artistId);
		HashMap<String, Object> params = queryParams(apiToken);
		params.put("recursive", "1");
		JsonObject response = apiDelete(url, params, true);
		return "true".equals(extractResult(response, "success"));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Playlists bookmarks
	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * getPlaylistBookmarks fetches bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of playlists sorted alphabetically
	 */
	public Playlist[] getPlaylistBookmarks(String apiToken,
			PaginationResultInfo resultInfo) {
		return getPlaylistBookmarks(SORT_TYPE_ALPHA, apiToken, 0, 0, resultInfo);
	}

	public Playlist[] getPlaylistBookmarksByDate(String apiToken,
			PaginationResultInfo resultInfo) {
		return getPlaylistBookmarks(SORT_TYPE_DATE_DESC, apiToken, 0, 0,
				resultInfo);
	}

	public List<Playlist> getPlaylistBookmarksAsList(int sortType,
			String apiToken, int index, int count,
			PaginationResultInfo resultInfo) {
		return new ArrayList<Playlist>(Arrays.asList(getPlaylistBookmarks(
				sortType, apiToken, index, count, resultInfo)));
	}

	public List<Playlist> getPlaylistBookmarksAsList(int sortType,
			String apiToken, PaginationResultInfo resultInfo) {
		return getPlaylistBookmarksAsList(sortType, apiToken, 0, 0, resultInfo);
	}

	/**
	 * getPlaylistBookmarks fetches bookmarks from the server.
	 * 
	 * @param apiToken
	 *            the user's api token
	 * @param index
	 *            the start index from the server
	 * @param count
	 *            the number of playlists to fetch
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of playlists
	 */
	public Playlist[] getPlaylistBookmarks(int sortType, String apiToken,
			int index, int count, PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(apiToken);
		addPagination(params, index, count);
		switch (sortType) {
		case SORT_TYPE_ALPHA:
			params.put("sort", "alpha");
			break;
		case SORT_TYPE_DATE_DESC:
			params.put("sort", "recent");
			break;
		}

		JsonObject response = apiGet("/v2/bookmarks/playlists.json", params,
				true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchPlaylists(response);
	}

	/**
	 * Add a bookmark a to a playlist
	 * 
	 * @param playlist
	 *            a playlist to bookmark
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean addBookmark(Playlist playlist, String apiToken) {
		return addPlaylistBookmark(playlist.getPlaylistId(), apiToken);
	}

	/**
	 * adds a bookmark a to a playlist
	 * 
	 * @param playlistId
	 *            the playlistId to bookmark
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean addPlaylistBookmark(String playlistId, String apiToken) {
		String url = String.format("/v2/bookmarks/playlists/%s.json",
				playlistId);
		JsonObject response = apiPost(url, queryParams(apiToken), true);
		return "true".equals(extractResult(response, "success"));
	}

	/**
	 * deletes a bookmark a playlist
	 * 
	 * @param playlist
	 *            a playlist
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean deleteBookmark(Playlist playlist, String apiToken) {
		return deletePlaylistBookmark(playlist.getPlaylistId(), apiToken);
	}

	/**
	 * deletes a bookmark to a playlist
	 * 
	 * @param playlistId
	 *            a playlist
	 * @param apiToken
	 *            the user's api token
	 * @return true if successful
	 */
	public boolean deletePlaylistBookmark(String playlistId, String apiToken) {
		String url = String.format("/v2/bookmarks/playlists/%s.json",
				playlistId);
		JsonObject response = apiDelete(url, queryParams(apiToken), true);
		return "true".equals(extractResult(response, "success"));
	}

	public Playlist savePlaylist(Playlist playlist, String apiToken) {
		HashMap<String, Object> params = queryParams(apiToken);
		params.put("name", playlist.getName());
		// Tracks are sent only when the count is positive and the array is present. A playlist
		// with no tracks therefore leaves the "tracks" field out rather than sending an empty
		// list.
		if (playlist.getTrackCount() > 0 && playlist.getTracks() != null)
			params.put("tracks", getTracksAsCSL(playlist.getTracks()));

		JsonObject jsonResponse;
		// No id means creating with POST. An existing id means updating with PUT, which may become
		// POST with _method when method override is on.
		if (playlist.getPlaylistId() == null)
			jsonResponse = apiPost("/v2/playlists.json", params, true);
		else {
			String url = String.format("/v2/playlists/%s.json",
					playlist.getPlaylistId());
			jsonResponse = apiPut(url, params, true);
		}
		return fetchPlaylist(jsonResponse);
	}

	public boolean deletePlaylist(Playlist playlist, String apiToken) {
		return deletePlaylist(playlist.getPlaylistId(), apiToken);
	}

	public boolean deletePlaylist(String playlistId, String apiToken) {
		String url = String.format("/v2/playlists/%s.json", playlistId);
		JsonObject response = apiDelete(url, queryParams(apiToken), true);
		return "true".equals(extractResult(response, "success"));
	}

	public Playlist[] getUserPlaylists(String apiToken) {
		JsonObject response = apiGet("/v2/playlists/user.json",
				queryParams(apiToken), true);
		return fetchPlaylists(response);
	}

	public List<Playlist> getUserPlaylistsAsList(String apiToken) {
		return new ArrayList<Playlist>(Arrays.asList(getUserPlaylists(apiToken)));
	}

	public Playlist getPlaylist(String playlistId) {
		String url = String.format("/v2/playlists/%s.json", playlistId);
		JsonObject response = apiGet(url, false);
		return fetchPlaylist(response);
	}

	private String getTracksAsCSL(Track[] tracks) {
		StringBuffer sb = new StringBuffer();
		// Joins track ids with ',' and no trailing separator. For example, ids 7, 9 and 12 give
		// "7,9,12", and an empty array gives "".
		for (int i = 0; i < tracks.length; i++)
			sb.append(tracks[i].getTrackId()).append(
					i != tracks.length - 1 ? "," : "");
		return sb.toString();
	}

	private String getIdsAsCSL(String[] ids) {
		StringBuffer sb = new StringBuffer();
		// Same join for plain ids. For example, {"a","b"} gives "a,b", and an empty array gives
		// "".
		for (int i = 0; i < ids.length; i++)
			sb.append(ids[i]).append(i != ids.length - 1 ? "," : "");
		return sb.toString();
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Artists
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * gets the information about an artist
	 * 
	 * @param artistId
	 *            the id of the artist to fetch
	 */
	public Artist getArtist(String artistId) {
		String url = String.format("/v2/artists/%s.json", artistId);
		JsonObject response = apiGet(url, false);
		return fetchArtist(response);
	}

	/**
	 * gets the information about a list of artists
	 * 
	 * @param ids
	 *            the ids of the artists to fetch
	 */
	public Artist[] getArtists(String[] ids) {
		HashMap<String, Object> params = queryParams();
		params.put("artists", getIdsAsCSL(ids));

		JsonObject response = apiGet("/v2/artists/bulk.json", params, false);
		return fetchArtists(response);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Albums
	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * getAlbums gets albums from the server.
	 * 
	 * @param albumIds
	 *            an array of albumIds to fetch
	 * @return an array of albums
	 */
	public Album[] getAlbums(String[] albumIds) {
		HashMap<String, Object> params = queryParams();
		params.put("albums", getIdsAsCSL(albumIds));

		JsonObject response = apiGet("/v2/albums/bulk.json", params, false);
		return fetchAlbums(response);
	}

	/**
	 * getAlbumsAsList gets albums from the server.
	 * 
	 * @param albumIds
	 *            a list of albumIds to fetch
	 * @return a list of albums
	 */
	public List<Album> getAlbumsAsList(List<String> albumIds) {
		return new ArrayList<Album>(Arrays.asList(getAlbums(albumIds
				.toArray(new String[albumIds.size()]))));
	}

	/**
	 * gets the information about an album
	 * 
	 * @param albumId
	 *            the album identifier to fetch
	 * @return album with all of its tracks
	 */
	public Album getAlbumWithTracks(String albumId) {
		String url = String.format("/v2/albums/%s.json", albumId);
		JsonObject response = apiGet(url, false);
		return fetchAlbum(response);
	}

	public String getAlbumReview(String albumId) {
		String url = String.format("/v2/albums/%s/review.json", albumId);
		JsonObject response = apiGet(url, false);
		return response.get("review").getAsString();
	}

	/**
	 * gets the information about a track
	 * 
	 * @param trackId
	 *            the track to fetch
	 */
	public Track getTrack(String trackId) {
		String url = String.format("/v2/tracks/%s.json", trackId);
		JsonObject response = apiGet(url, false);
		return fetchTrack(response);
	}

	/**
	 * gets information about track(s)s
	 * 
	 * @param trackIds
	 */
	public Track[] getTracks(String[] trackIds) {

		HashMap<String, Object> params = queryParams();
		params.put("tracks", getIdsAsCSL(trackIds));

		JsonObject response = apiGet("/v2/tracks/bulk.json", params, false);
		return fetchTracks(response);
	}

	/**
	 * gets track(s) to a list of tracks
	 * 
	 * @param trackIds
	 *            a list of trackIds
	 * @return a list of tracks
	 * 
	 */
	public List<Track> getTracksAsList(List<String> trackIds) {
		return new ArrayList<Track>(Arrays.asList(getTracks(trackIds
				.toArray(new String[trackIds.size()]))));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// many-to-one Artists
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * getArtistTopAlbums fetches top albums for an artist.
	 * 
	 * @param artistId
	 *            - the artist's id
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of albums
	 */
	public Album[] getArtistTopAlbums(String artistId,
			PaginationResultInfo resultInfo) {
		return getArtistAlbums(artistId, "top", resultInfo);
	}

	public Album[] getArtistAlbumsByDate(String artistId,
			PaginationResultInfo resultInfo) {
		return getArtistAlbums(artistId, "release", resultInfo);
	}

	/**
	 * getArtistAlbums fetches an artist's albums from the server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of albums
	 */
	public Album[] getArtistAlbums(String artistId,
			PaginationResultInfo resultInfo) {
		return getArtistAlbums(artistId, null, resultInfo);
	}

	/**
	 * getArtistAlbums fetches an artist's albums from the server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param order
	 *            the order in which to fetch the albums, e.g. top or
	 *            release; alpha when null.
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of albums
	 */
	public Album[] getArtistAlbums(String artistId, String order,
			PaginationResultInfo resultInfo) {
		return getArtistAlbums(artistId, 0, 0, order, resultInfo);
	}

	/**
	 * getArtistAlbums fetches an artist's albums from the server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param order
	 *            the order in which to fetch the albums, e.g. top or
	 *            release; alpha when null.
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of albums
	 */
	public Album[] getArtistAlbums(String artistId, int index, int count,
			String order, PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams();
		addPagination(params, index, count);

		// A null order becomes "alpha" in the path. For example, artist "42" with order "top"
		// gives "/v2/artists/42/albums/top.json".
		JsonObject response = apiGet(String.format(
				"/v2/artists/%s/albums/%s.json", artistId, order != null ? order
						: "alpha"), params, false);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchAlbums(response);
	}

	/**
	 * getArtistAlbumsAsList fetches an artist's albums from the server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param order
	 *            the order in which to fetch the albums, e.g. top or
	 *            release; alpha when null.
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return a list of albums
	 */
	public List<Album> getArtistAlbumsAsList(String artistId, int index,
			int count, String order, PaginationResultInfo resultInfo) {
		return new ArrayList<Album>(Arrays.asList(getArtistAlbums(artistId,
				index, count, order, resultInfo)));
	}

	/**
	 * gets the top tracks for an artist
	 * 
	 * @param artistId
	 *            the artist we want tracks from
	 * @param resultInfo
	 *            the extra information returned by the server.
	 */
	public Track[] getArtistTopTracks(String artistId,
			PaginationResultInfo resultInfo) {
		return getArtistTracks(artistId, 0, 0, "top", resultInfo);
	}

	public Track[] getArtistTracks(String artistId,
			PaginationResultInfo resultInfo) {
		return getArtistTracks(artistId, null, resultInfo);
	}

	public Track[] getArtistTracks(String artistId, String order,
			PaginationResultInfo resultInfo) {
		return getArtistTracks(artistId, 0, 0, order, resultInfo);
	}

	/**
	 * getArtistTracks fetches an artist's tracks from the server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param order
	 *            the order in which to fetch the tracks, e.g. top; alpha
	 *            when null.
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return an array of tracks
	 */
	public Track[] getArtistTracks(String artistId, int index, int count,
			String order, PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams();
		addPagination(params, index, count);

		// Same null-to-"alpha" rule as for albums. For example, artist "42" with a null order
		// gives "/v2/artists/42/tracks/alpha.json".
		JsonObject response = apiGet(String.format(
				"/v2/artists/%s/tracks/%s.json", artistId, order != null ? order
						: "alpha"), params, false);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchTracks(response);
	}

	/**
	 * getArtistTracksAsList fetches an artist's tracks from the server.
	 * 
	 * @param artistId
	 *            the artist id
	 * @param order
	 *            the order in which to fetch the tracks, e.g. top; alpha
	 *            when null.
	 * @param resultInfo
	 *            the extra information returned by the server.
	 * @return a list of tracks
	 */
	public List<Track> getArtistTracksAsList(String artistId, int index,
			int count, String order, PaginationResultInfo resultInfo) {
		return new ArrayList<Track>(Arrays.asList(getArtistTracks(artistId,
				index, count, order, resultInfo)));
	}

	public Artist[] getSimilarArtists(String artistId) {
		String url = String.format("/v2/artists/%s/similars.json", artistId);
		JsonObject response = apiGet(url, false);
		// Similar artists come back under "similars", not under the usual "artists" key.
		return fetchArtists(response, "similars");
	}

	public List<Artist> getSimilarArtistsAsList(String artistId) {
		return new ArrayList<Artist>(Arrays.asList(getSimilarArtists(artistId)));
	}

	public ArtistRadio getArtistRadio(String artistId) {
		String url = String.format("/v2/artists/%s/radio.json", artistId);
		JsonObject response = apiGet(url, false);
		return fetchArtistRadio(response);
	}

	public Track[] getRadio(String apiToken, int diversity, String[] artistIds,
			String[] trackIds) {
		Map<String, Object> params = queryParams(apiToken);
		// Artists win when both are given. When both are null or empty, only diversity and the
		// token are sent.
		if (artistIds != null && artistIds.length > 0) {
			StringBuilder sb = new StringBuilder(artistIds[0]);
			for (int i = 1; i < artistIds.length; i++)
				sb.append(",").append(artistIds[i]);
			params.put("artists", sb.toString());
		} else if (trackIds != null && trackIds.length > 0) {
			StringBuilder sb = new StringBuilder(trackIds[0]);
			for (int i = 1; i < trackIds.length; i++)
				sb.append(",").append(trackIds[i]);
			params.put("tracks", sb.toString());
		}
		// Always sent. The int reaches the form as its decimal string.
		params.put("diversity", diversity);
		JsonObject response = apiGet("/v2/radio.json", params, true);
		return fetchTracks(response);
	}

	public Playlist[] getArtistPlaylists(String artistId,
			PaginationResultInfo resultInfo) {
		return getArtistPlaylists(artistId, 0, 0, resultInfo);
	}

	public Playlist[] getArtistPlaylists(String artistId, int index, int count,
			PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams();
		addPagination(params, index, count);
		JsonObject response = apiGet(String.format(
				"/v2/playlists/featuring/%s.json", artistId), params, false);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchPlaylists(response);
	}

	public List<Playlist> getArtistPlaylistsAsList(String artistId, int index,
			int count, PaginationResultInfo resultInfo) {
		return new ArrayList<Playlist>(Arrays.asList(getArtistPlaylists(
				artistId, index, count, resultInfo)));
	}

	/**
	 * index is sent whenever it is zero or more, so the defaults 0,0 send "index=0" and no count,
	 * which leaves the page size to the server. A negative index is left out entirely.
	 */
	private void addPagination(HashMap<String, Object> params, int index,
			int count) {
		if (index >= 0)
			params.put("index", index);
		if (count > 0)
			params.put("count", count);
	}

	public Artist[] searchArtists(String artistName,
			PaginationResultInfo resultInfo) {
		return searchArtists(artistName, 0, 0, resultInfo);
	}

	public Artist[] searchArtists(String artistName, int start, int count,
			PaginationResultInfo resultInfo) {
		// Search methods return an empty array for a null or empty query without calling the
		// server, and leave resultInfo untouched.
		if (artistName == null || artistName.isEmpty())
			return new Artist[0];

		HashMap<String, Object> params = queryParams();
		params.put("q", artistName);
		addPagination(params, start, count);
		JsonObject response = apiGet("/v2/artists/search.json", params, false);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));
		return fetchArtists(response);
	}

	public List<Artist> searchArtistsAsList(String artistName,
			PaginationResultInfo resultInfo) {
		return new ArrayList<Artist>(Arrays.asList(searchArtists(artistName,
				resultInfo)));
	}

	public List<Artist> searchArtistsAsList(String artistName, int start,
			int count, PaginationResultInfo resultInfo) {
		return new ArrayList<Artist>(Arrays.asList(searchArtists(artistName,
				start, count, resultInfo)));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Album search
	// //////////////////////////////////////////////////////////////////////////////

	public Album[] searchAlbums(String albumName, PaginationResultInfo resultInfo) {
		return searchAlbums(albumName, 0, 0, resultInfo);
	}

	public Album[] searchAlbums(String albumName, int start, int count,
			PaginationResultInfo resultInfo) {
		if (albumName == null || albumName.isEmpty())
			return new Album[0];

		HashMap<String, Object> params = queryParams();
		params.put("q", albumName);
		addPagination(params, start, count);
		JsonObject response = apiGet("/v2/albums/search.json", params, false);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchAlbums(response);
	}

	public List<Album> searchAlbumsAsList(String albumName,
			PaginationResultInfo resultInfo) {
		return new ArrayList<Album>(Arrays.asList(searchAlbums(albumName,
				resultInfo)));
	}

	public List<Album> searchAlbumsAsList(String albumName, int start,
			int count, PaginationResultInfo resultInfo) {
		return new ArrayList<Album>(Arrays.asList(searchAlbums(albumName,
				start, count, resultInfo)));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Track search
	// //////////////////////////////////////////////////////////////////////////////

	public Track[] searchTracks(String tracksName, PaginationResultInfo resultInfo) {
		return searchTracks(tracksName, 0, 0, resultInfo);
	}

	public Track[] searchTracks(String tracksName, int start, int count,
			PaginationResultInfo resultInfo) {
		if (tracksName == null || tracksName.isEmpty())
			return new Track[0];

		HashMap<String, Object> params = queryParams();
		params.put("q", tracksName);
		addPagination(params, start, count);

		JsonObject response = apiGet("/v2/tracks/search.json", params, false);
		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchTracks(response);
	}

	public List<Track> searchTracksAsList(String tracksName,
			PaginationResultInfo resultInfo) {
		return new ArrayList<Track>(Arrays.asList(searchTracks(tracksName,
				resultInfo)));
	}

	public List<Track> searchTracksAsList(String tracksName, int start,
			int count, PaginationResultInfo resultInfo) {
		return new ArrayList<Track>(Arrays.asList(searchTracks(tracksName,
				start, count, resultInfo)));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Playlist search
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Given a playlist query, fetch the playlists with the matching name
	 * 
	 * @param playlistName
	 *            of the playlist to fetch (inexact match)
	 * @return the matching playlists
	 */
	public Playlist[] searchPlaylists(String playlistName,
			PaginationResultInfo resultInfo) {
		return searchPlaylists(playlistName, 0, 0, resultInfo);
	}

	public Playlist[] searchPlaylists(String playlistName, int start,
			int count, PaginationResultInfo resultInfo) {
		if (playlistName == null || playlistName.isEmpty())
			return new Playlist[0];

		HashMap<String, Object> params = queryParams();

		params.put("q", playlistName);
		addPagination(params, start, count);

		JsonObject response = apiGet("/v2/playlists/search.json", params, false);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchPlaylists(response);
	}

	public List<Playlist> searchPlaylistsAsList(String playlistName,
			PaginationResultInfo resultInfo) {
		return new ArrayList<Playlist>(Arrays.asList(searchPlaylists(
				playlistName, resultInfo)));
	}

	public List<Playlist> searchPlaylistsAsList(String playlistName,
			int start, int count, PaginationResultInfo resultInfo) {
		return new ArrayList<Playlist>(Arrays.asList(searchPlaylists(
				playlistName, start, count, resultInfo)));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// many-to-one Suggest
	// //////////////////////////////////////////////////////////////////////////////

	public Album[] getJustForYou(String api_token, int offset, int max,
			PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(api_token);
		addPagination(params, offset, max);
		JsonObject response = apiGet("/v2/suggest/user.json", params, true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchAlbums(response);
	}

	public Album[] getUserRecommendedLikes(String api_token,
			PaginationResultInfo resultInfo) {
		return getUserRecommendedLikes(api_token, 0, 0, resultInfo);
	}

	public Album[] getUserRecommendedLikes(String api_token, int offset,
			int max, PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(api_token);
		addPagination(params, offset, max);

		JsonObject response = apiGet("/v2/user/rec/likes.json", params, true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchAlbums(response);
	}

	public Album[] getUserRecommendedNetwork(String api_token,
			PaginationResultInfo resultInfo) {
		return getUserRecommendedNetwork(api_token, 0, 0, resultInfo);
	}

	public Album[] getUserRecommendedNetwork(String api_token, int offset,
			int max, PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams(api_token);
		addPagination(params, offset, max);
		JsonObject response = apiGet("/v2/user/rec/network.json", params, true);

		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchAlbums(response);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Genres
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * gets all the genres that are supported
	 */
	public Genre[] getGenres(PaginationResultInfo resultInfo) {
		return getGenres(0, 0, resultInfo);
	}

	/**
	 * gets all the genres that are supported
	 */
	public Genre[] getGenres(int index, int count,
			PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams();
		addPagination(params, index, count);

		JsonObject response = apiGet("/v2/genres.json", params, false);
		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(response));

		return fetchGenres(response);

	}

	// //////////////////////////////////////////////////////////////////////////////
	// Genre search
	// //////////////////////////////////////////////////////////////////////////////

	public Genre[] searchGenres(String name, PaginationResultInfo resultInfo) {
		return searchGenres(name, 0, 0, resultInfo);
	}

	public Genre[] searchGenres(String name, int index, int count,
			PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams();
		addPagination(params, index, count);

		// Unlike the other searches, the name is not checked here. A null name is dropped by the
		// form builder, so the request is sent with no q.
		params.put("q", name);

		JsonObject resp = apiGet("/v2/genres/search.json", params, false);
		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(resp));
		return fetchGenres(resp);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// many-to-one genre-to-album
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * get the albums corresponding to a genre
	 * 
	 * @param genreId
	 *            the identifier of the genre
	 * @param resultInfo
	 *            extra return information
	 */
	public Album[] getAlbumsForGenre(int genreId,
			PaginationResultInfo resultInfo) {
		return getAlbumsForGenre(genreId, 0, 0, resultInfo);
	}

	/**
	 * get the albums corresponding to a genre
	 * 
	 * @param genreId
	 *            the genreId to fetch
	 * @param index
	 *            the index of the first album to fetch
	 * @param count
	 *            the number of albums to fetch
	 * @param resultInfo
	 *            extra return information
	 */
	public Album[] getAlbumsForGenre(int genreId, int index, int count,
			PaginationResultInfo resultInfo) {
		HashMap<String, Object> params = queryParams();
		addPagination(params, index, count);

		// genreId is a number and goes into the path in decimal form. For example, 5 gives
		// "/v2/genres/5/albums.json".
		String url = String.format("/v2/genres/%d/albums.json", genreId);
		JsonObject resp = apiGet(url, params, false);
		if (resultInfo != null)
			resultInfo.copy(PaginationResultInfo.fromJSON(resp));

		return fetchAlbums(resp);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Charts
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * returns all the radio charts
	 */
	public Radio[] getRadioCharts() {
		JsonObject jsonResponse = apiGet("/v2/charts/radio/all.json", false);
		// The combined chart list is read from the "all" array.
		return fetchRadios(jsonResponse);
	}

	public List<Radio> getRadioChartsAsList() {
		return new ArrayList<Radio>(Arrays.asList(getRadioCharts()));
	}

	/**
	 * returns the radio chart for your given type
	 * 
	 * @param category
	 *            the category of charts for each type of radio
	 */
	public Artist[] getRadioCharts(String category) {
		String url = String.format("/v2/charts/radio/%s.json", category);
		JsonObject jsonResponse = apiGet(url, false);
		return fetchArtists(jsonResponse);
	}

	/**
	 * returns the rock radio charts
	 */
	public Artist[] getRadioRockCharts() {
		return getRadioCharts("rock");
	}

	public List<Artist> getRadioRockChartsAsList() {
		return new ArrayList<Artist>(Arrays.asList(getRadioRockCharts()));
	}

	/**
	 * returns the recommended radio charts
	 */
	public Artist[] getRadioRecommendedCharts() {
		return getRadioCharts("recommended");
	}

	public List<Artist> getRadioRecommendedChartsAsList() {
		return new ArrayList<Artist>(Arrays.asList(getRadioRecommendedCharts()));
	}

	/**
	 * returns the hip hop radio charts
	 */
	public Artist[] getRadioHipHopCharts() {
		return getRadioCharts("hip-hop");
	}

	public List<Artist> getRadioHipHopChartsAsList() {
		return new ArrayList<Artist>(Arrays.asList(getRadioHipHopCharts()));
	}

	/**
	 * returns the pop radio charts
	 */
	public Artist[] getRadioPopCharts() {
		return getRadioCharts("pop");
	}

	public List<Artist> getRadioPopChartsAsList() {
		return new ArrayList<Artist>(Arrays.asList(getRadioPopCharts()));
	}

	/**
	 * returns the list of artist's charts
	 */
	public Artist[] getArtistsCharts() {
		JsonObject jsonResponse = apiGet("/v2/charts/artists.json", false);
		return fetchArtists(jsonResponse);
	}

	public List<Artist> getArtistsChartsAsList() {
		return new ArrayList<Artist>(Arrays.asList(getArtistsCharts()));
	}

	/**
	 * returns the secondary albums of an artist
	 * 
	 * @param id
	 *            the artist's identifier
	 * @return an array of albums
	 */
	public Album[] getArtistSecondaries(String id) {
		return getArtistSecondaries(id, SortOrder.alpha);
	}

	/**
	 * returns the secondary albums of an artist
	 * 
	 * @param id
	 *            the artist's identifier
	 * @param sortOrder
	 *            the order in which the albums are returned
	 * @return an array of albums
	 */
	public Album[] getArtistSecondaries(String id, SortOrder sortOrder) {
		// The enum constant's name becomes the last path segment. For example, id "42" with alpha
		// gives "/v2/artists/42/secondaries/alpha.json".
		String url = String
				.format("/v2/artists/%s/secondaries/%s.json", id, sortOrder);
		JsonObject jsonResponse = apiGet(url, false);
		return fetchAlbums(jsonResponse);
	}

	/**
	 * returns the list of track charts
	 */
	public Track[] getTracksCharts() {
		JsonObject jsonResponse = apiGet("/v2/charts/tracks.json", false);
		return fetchTracks(jsonResponse);
	}

	public List<Track> getTracksChartsAsList() {
		return new ArrayList<Track>(Arrays.asList(getTracksCharts()));
	}

	/**
	 * returns the list of album charts
	 */
	public Album[] getAlbumsCharts() {
		JsonObject jsonResponse = apiGet("/v2/charts/albums.json", false);
		return fetchAlbums(jsonResponse);
	}

	public List<Album> getAlbumsChartsAsList() {
		return new ArrayList<Album>(Arrays.asList(getAlbumsCharts()));
	}

	/**
	 * returns the new releases
	 */
	public Album[] getNewReleases() {
		JsonObject jsonResponse = apiGet("/v2/charts/new_releases.json", false);
		return fetchAlbums(jsonResponse);
	}

	public List<Album> getNewReleasesAsList() {
		return new ArrayList<Album>(Arrays.asList(getNewReleases()));
	}

	/**
	 * returns the list of editors picks
	 */

	public Album[] getEditorsPicks() {
		JsonObject jsonResponse = apiGet("/v2/charts/editors_picks.json", false);
		return fetchAlbums(jsonResponse);
	}

	public List<Album> getEditorsPicksAsList() {
		return new ArrayList<Album>(Arrays.asList(getEditorsPicks()));
	}

	/**
	 * returns the list of featured playlists
	 */
	public Playlist[] getFeaturedPlaylists() {
		JsonObject jsonResponse = apiGet("/v2/charts/playlists.json", false);
		return fetchPlaylists(jsonResponse);
	}

	public List<Playlist> getFeaturedPlaylistsAsList() {
		return new ArrayList<Playlist>(Arrays.asList(getFeaturedPlaylists()));
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Ping/Offline
	// //////////////////////////////////////////////////////////////////////////////

	public boolean report(String track_id, String context, String apiToken) {

		try {
			String url = String.format("/v2/playback/ping.json");
			HashMap<String, Object> params = queryParams(apiToken);
			params.put("track_id", track_id);
			params.put("context", context);
			JsonObject jsonResponse = apiPost(url, params, true);
			String result = extractResult(jsonResponse, "success");
			return "true".equals(result);
		} catch (JsonParseException e) {
			throw new ApiException(e);
		}
	}

	public boolean offline(OfflinePlay[] plays, String apiToken) {

		try {
			HashMap<String, Object> params = queryParams(apiToken);

			StringBuffer sb = new StringBuffer();
			// Each play is written in its report format and joined with ','. An empty array sends
			// "tracks" as "".
			for (int i = 0; i < plays.length; i++)
				sb.append(plays[i].toReportFormat()).append(
						i != plays.length - 1 ? "," : "");

			params.put("tracks", sb.toString());
			String url = String.format("/v2/playback/offline.json");

			JsonObject jsonResponse = apiPost(url, params, true);
			String result = extractResult(jsonResponse, "success");
			return "true".equals(result);
		} catch (JsonParseException e) {
			throw new ApiException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// SUBSCRIPTION
	// ////////////////////////////////////////////////////////////////////////////

	public String acquireMediaLocation(String trackId, boolean highQuality,
			String apiToken, Asset asset, int networkType) {
		return acquireMediaLocation(trackId, highQuality, apiToken, false,
				false, asset, networkType);
	}

	public String acquireMediaLocation(String trackId, boolean highQuality,
			String apiToken, Asset asset) {
		return acquireMediaLocation(trackId, highQuality, apiToken, asset,
				NETWORK_TYPE_WIFI);
	}

	/**
	 * gets the media for a track
	 * 
	 * @param trackId
	 *            id of the track
	 * @param highQuality
	 *            do we want high quality audio
	 * @param apiToken
	 *            the api token
	 * @return the assetLocation URL for the file
	 **/
	public String acquireMediaLocation(String trackId, boolean highQuality,
			String apiToken) {
		return acquireMediaLocation(trackId, highQuality, apiToken, null,
				NETWORK_TYPE_WIFI);
	}

	/**
	 * gets the media for a track
	 * 
	 * @param trackId
	 *            id of the track
	 * @param highQuality
	 *            do we want high quality audio
	 * @param apiToken
	 *            the api token
	 * @param autosteal
	 *            do we automatically steal the token for this device
	 * @param asset
	 *            receives the asset information returned by the server.
	 * @return the assetLocation URL for the file
	 **/
	public String acquireMediaLocation(String trackId, boolean highQuality,
			String apiToken, boolean autosteal, boolean downloading,
			Asset asset, int networkType) {

		try {
			HashMap<String, Object> params = queryParams(apiToken);
			// Quality is sent as "1" or "0", never as a boolean string.
			params.put("high_bw", highQuality ? "1" : "0");
			// autosteal and intent are only sent when requested. Their absence is the false case,
			// not "0".
			if (autosteal)
				params.put("autosteal", "1");
			if (downloading)
				params.put("intent", "download");
			switch (networkType) {
			case NETWORK_TYPE_WIFI:
				params.put("network", "wifi");
				break;
			case NETWORK_TYPE_3G:
				params.put("network", "3G");
				break;
			case NETWORK_TYPE_4G:
				params.put("network", "4G");
				break;
			}
			return acquireMediaLocation(trackId, params, asset);
		} catch (JsonParseException e) {
			throw new ApiException(e);
		}
	}

	/**
	 * gets the media for a track as a specific Bitrate
	 * 
	 * @param trackId
	 *            id of the track
	 * @param quality
	 *            the requested quality
	 * @param apiToken
	 *            the api token
	 * @param asset
	 *            receives the asset information returned by the server.
	 * @return the assetLocation URL for the file
	 **/
	public String acquireMediaLocation(String trackId, int quality,
			String apiToken, Asset asset) {
		return acquireMediaLocation(trackId, quality, apiToken, false, false,
				asset);
	}

	/**
	 * gets the media for a track as a specific bitrate
	 * 
	 * @param trackId
	 *            id of the track
	 * @param quality
	 *            the requested quality
	 * @param apiToken
	 *            the api token
	 * @param autosteal
	 *            do we automatically steal the api token
	 * @param asset
	 *            receives the asset information returned by the server.
	 * @return the assetLocation URL for the file
	 **/
	public String acquireMediaLocation(String trackId, int quality,
			String apiToken, boolean autosteal, boolean downloading,
			Asset asset) {

		try {
			HashMap<String, Object> params = queryParams(apiToken);
			params.put("quality", quality);
			if (autosteal)
				params.put("autosteal", "1");
			if (downloading)
				params.put("intent", "download");
			return acquireMediaLocation(trackId, params, asset);
		} catch (JsonParseException e) {
			throw new ApiException(e);
		}

	}

	public String acquireMediaLocation(String trackId,
			HashMap<String, Object> params, Asset asset) {
		try {
			String url = String.format("/v2/tracks/%s/download.json", trackId);
			JsonObject response = apiGet(url, params, true);
			// The asset is filled before the location is read. If "location" is missing, the asset
			// has already been overwritten when the ApiException is thrown.
			if (asset != null)
				asset.copy(Asset.fromJSON(response));
			return extractResult(response, "location");
		} catch (JsonParseException e) {
			throw new ApiException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// GEOLOCATION
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * returns the user's current country.
	 */
	public CountryCode getCountryCode() {
		JsonObject response = apiGet("/v2/geolocate.json", false);
		// The country data sits under the "geo" object of the response, not at the top level.
		response = response.getAsJsonObject(JSON_KEY_GEO);
		return CountryCode.fromJSON(response);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// UTILS STUFF
	// ////////////////////////////////////////////////////////////////////////////

	private String safelog(URI uri) {
		// if we're not being verbose, then we make sure that we're don't
		// log the api-key or api-token or user-specific information
		String url = uri.toString();
		if (!verbose) {
			int questionPos = url.indexOf('?');
			if (questionPos > 0)
				url = url.substring(0, questionPos);
		}
		return url;
	}

	private String safelog(UrlEncodedFormEntity entity) {
		String body;
		// Returns an empty string unless verbose is set. When verbose, the full form body is
		// returned, including credentials. If writing fails, the bytes written before the failure
		// are returned.
		if (!verbose)
			body = "";
		else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				entity.writeTo(out);
			} catch (IOException e) {
				e.printStackTrace();
			}
			body = out.toString();
		}
		return body;
	}

	/**
	 * Always returns a new map, so callers may add to it without touching the caller's own map.
	 * api_token is put first, so a key "api_token" in additional_params replaces it. Values are
	 * stored as strings, and null keys or values are dropped and logged.
	 */
	private HashMap<String, Object> queryParams(String api_token,
			HashMap<String, Object> additional_params) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (api_token != null)
			params.put("api_token", api_token);
		if (additional_params != null) {
			Iterator<String> it = additional_params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object o = null;
				if (key != null && (o = additional_params.get(key)) != null)
					params.put(key, o.toString());
				else
					Log.d("RestAdapter", String.format(
							"Invalid option key=%s val=%s",
							key == null ? "null" : key,
							o == null ? "null" : o));
			}
		}
		return params;
	}

	/**
	 * Executes the api call with the fields/method supplied. Handles changing
	 * of the apiHost (if desired).
	 * 
	 * returns the JSON object parsed from the API response.
	 * 
	 * @param method
	 *            the HTTP method we wish to use.
	 * @param path
	 *            the URL path
	 * @param fields
	 *            fields and values we post to the server
	 */
	private JsonObject executeParse(String path, Map<String, Object> fields,
			String method, boolean useHttps) {

		// Runs the request in a loop with two different exits. An IOException costs one of three
		// attempts; on the third it is wrapped in ApiException and thrown. A region change from
		// the API costs no attempt, so the loop keeps following redirects for as long as the
		// server sends them. Any other ApiException is thrown at once.
		HttpUriRequest httpRequest;
		int repeats = 3;

		while (true) {
			try {
				// The request is rebuilt on every pass because createRequest reads _apiHost, which
				// a region change may just have replaced. Reusing the old request would hit the
				// old host again.
				httpRequest = createRequest(path, fields, method,
						useHttps);
				return _executeParse(httpRequest);
			} catch (IOException e) {
				if (--repeats <= 0) {
					throw new ApiException(e);
				}
			} catch (ApiException apiException) {
				// we've been told to change region and possibly host
				if (apiException.code == ApiException.API_CHANGE_REGION) {
					// The listener is called before the null check, so it can receive a null URI
					// when the error carries no url.
					URI change_region = apiException.getURI();
					// if we have a listener
					if (onLocationChangedListener != null)
						onLocationChangedListener
								.onLocationChanged(change_region);
					// if we didn't get the uri from the API, we'll bounce the
					// error
					if (change_region == null) {
						System.err.println("No change region url found!");
						throw apiException;
					}

					// if we have the uri, then we're going to change the host
					// and store the uri away for use.
					_apiHost = change_region.getHost();
					// save away the host
					saveApiHostname(_apiHost);
					Log.d("RestAdapter", "We're being told to change host to "
							+ _apiHost);
				} else {
					throw apiException;
				}
			}
		}
	}

	/**
	 * Gets a new http client that can properly resolve SSL hostnames.
	 */
	public HttpClient createClient() {
		HttpParams httpParameters = new BasicHttpParams();

		// The timeouts are in milliseconds: 15 s to connect and 30 s between reads. The socket
		// buffer is 8 KB.
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

		// Set the proxy
		if (_proxyHost != null) {
			// The proxy is only set when a host was given. _proxyPort is then used as is, with no
			// default.
			HttpHost proxy = new HttpHost(_proxyHost, _proxyPort);
			httpParameters.setParameter("http.route.default-proxy", proxy);
		}

		return createCustomClient(httpParameters);
	}

	private JsonObject _executeParse(HttpUriRequest httpRequest)
			throws IOException {
		HttpClient httpclient = null;
		JsonObject jsonResponse = null;

		try {
			// A new client and connection manager are built for each call and shut down in the
			// finally block, so no connection is reused between requests.
			httpclient = createClient();

			// Credentials in the URI take precedence over _authHeader, and both are never sent
			// together. A user-info part must split into exactly two pieces on ':'. For example,
			// "u:p" works, while "u:p:q" or "u" throws.
			if (httpRequest.getURI().getUserInfo() != null) {
				String[] parts = httpRequest.getURI().getUserInfo()
						.split(":");
				if (parts.length != 2)
					throw new ApiException("Invalid user credentials");
				Credentials creds = new UsernamePasswordCredentials(parts[0],
						parts[1]);
				httpRequest.addHeader(new BasicScheme().authenticate(creds,
						httpRequest));
			} else if (_authHeader != null) {
				httpRequest.setHeader("Authorization", _authHeader);
			}

			httpRequest.setHeader("Accept", "application/json");
			// Because gzip is requested here, the reader below must unwrap a gzip
			// Content-Encoding. Without that step Gson would parse compressed bytes.
			httpRequest.setHeader("Accept-Encoding", "gzip");
			// Turns off Expect: 100-continue so that POST and PUT bodies are sent straight away
			// without waiting for an interim response.
			httpclient.getParams().setBooleanParameter(
					"http.protocol.expect-continue", false);

			// Set the provided user-agent
			if (_userAgent != null)
				httpclient.getParams().setParameter("http.useragent", _userAgent);

			// Execute the method.
			HttpResponse httpResponse;
			httpResponse = httpclient.execute(httpRequest);

			// Read the response body.
			HttpEntity entity = httpResponse.getEntity();

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, is treated as a failure. At
			// most one read of up to 3000 chars of the body is printed for diagnosis, then
			// ApiException is thrown.
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("**** http error:" + statusCode);
				if (entity != null) {
					Reader reader = new InputStreamReader(entity.getContent());
					char[] buffer = new char[3000];
					reader.read(buffer);
					System.err.println(new String(buffer));
				}
				throw new ApiException("HTTP ERROR:" + statusCode);
			} else if (entity != null) {
				InputStream input = entity.getContent();

				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip"))
					input = new GZIPInputStream(input);

				JsonObject json;
				long parseStart = System.currentTimeMillis();
				Reader reader = new InputStreamReader(input);
				// The whole body must be a JSON object. A top-level array or primitive makes
				// getAsJsonObject throw, and that ends up as a parse ApiException below.
				json = new JsonParser().parse(reader).getAsJsonObject();
				if (verbose)
					Log.d("RestAdapter",
							String.format(">>>> parsed %d %s %s",
									(System.currentTimeMillis() - parseStart),
									httpRequest.getURI().getPath(),
									json.toString()));
				
				// Check for errors returned by the api
				JsonObject errors = json.getAsJsonObject("mog_api_error");
				if (errors != null) {
					// get the error information
					int code = errors.getAsJsonPrimitive("code").getAsInt();
					String message = errors.getAsJsonPrimitive("message").getAsString();
					String name = errors.getAsJsonPrimitive("name").getAsString();
					String debug = errors.getAsJsonPrimitive("debug").getAsString();
					JsonPrimitive urlPrimitive = errors.getAsJsonPrimitive("url");
					String url = urlPrimitive != null ? urlPrimitive.getAsString() : "";
					System.err
							.println("**** error returned from API:" + code + " - " + message);
					throw new ApiException(code, name, message, debug, url);
				}
				
				// Left null when a 200 response has no entity. In that case the method returns
				// null rather than throwing.
				jsonResponse = json;
			}

		} catch (MalformedURLException e) {
			throw new ApiException("Malformed URL", e);
		} catch (AuthenticationException e) {
			throw new ApiException("AuthenticationException Exception", e);
		} catch (JsonSyntaxException e) {
			throw new ApiException("Json Syntax Exception", e);
		} catch (JsonParseException e) {
			throw new ApiException("Json Parsing Exception", e);
		} finally {
			// close the http client
			if (httpclient != null) {
				// close all connections
				httpclient.getConnectionManager().shutdown();
			}
		}
		return jsonResponse;
	}

	/**
	 * A null response or a missing key both become ApiException instead of returning null. The
	 * value is read as a string, so a JSON boolean true comes back as "true", which is what
	 * callers compare against.
	 */
	private String extractResult(JsonObject response, String name) {
		try {
			if (response == null)
				throw new JsonParseException("Invalid json response");

			JsonElement je = response.get(name);
			if (je == null)
				throw new JsonParseException("Invalid json response");
			return je.getAsString();
		} catch (JsonParseException e) {
			throw new ApiException(e);
		}
	}

	private List<NameValuePair> getForm(Map<String, Object> fields) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// api_key and client_version are put first on every request, whatever fields holds. They
		// are added even when the fields map is null.
		form.add(new BasicNameValuePair("api_key", _apiKey));
		form.add(new BasicNameValuePair("client_version", _client_version));
		if (fields != null) {
			Iterator<String> it = fields.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object o = null;
				// Entries with a null key or null value are skipped and logged, not sent. Every
				// other value is sent as its toString().
				if (key != null && (o = fields.get(key)) != null)
					form.add(new BasicNameValuePair(key, o.toString()));
				else
					Log.d("RestAdapter", String.format("Invalid param key=%s val=%s", key == null ? "null" : key, o == null ? "null" : o));
					
			}
		}

		return form;
	}

	private URI getURI(String path, String query, boolean useHttps) {

		try {
			// build the full URL
			String url = (useHttps ? "https://" : "http://")
					+ _apiHost + path;
			// create the URI
			URI uri = new URI(url);
			// Appends with '&' when the path already has a query and with '?' otherwise. For
			// example, path "/v2/a.json?x=1" plus "api_key=k" gives ".../v2/a.json?x=1&api_key=k".
			// A null query leaves the URL unchanged.
			String delimiter = (uri.getQuery() != null ? "&" : "?");
			return URI.create(query != null ? uri.toString()
					+ delimiter + query : uri.toString());
		} catch (URISyntaxException e) {
			throw new ApiException("Invalid URL syntax", e);
		}
	}

	/** performs an http post */
	private JsonObject apiPost(String path, boolean useHttps) {
		return apiPost(path, null, useHttps);
	}

	/** performs an http post with fields */
	private JsonObject apiPost(String path, Map<String, Object> fields,
			boolean useHttps) {
		return apiCall(path, fields, "POST", useHttps);
	}

	/** performs an http get */
	private JsonObject apiGet(String path, boolean useHttps) {
		return apiGet(path, null, useHttps);
	}

	/** performs an http get with fields */
	private JsonObject apiGet(String path, Map<String, Object> fields,
			boolean useHttps) {
		return apiCall(path, fields, "GET", useHttps);
	}

	/** performs an http put with fields */
	private JsonObject apiPut(String path, Map<String, Object> fields,
			boolean useHttps) {
		return apiCall(path, fields, "PUT", useHttps);
	}

	/** performs an http delete with fields */
	private JsonObject apiDelete(String path, Map<String, Object> fields,
			boolean useHttps) {
		return apiCall(path, fields, "DELETE", useHttps);
	}

	private HttpUriRequest createRequest(String path, Map<String, Object> fields, String method, boolean useHttps) {
		HttpUriRequest httpRequest;

		// We need to support GET DELETE vs POST, PUT
		if (method == "GET" || method == "DELETE") {
			String qry = URLEncodedUtils.format(getForm(fields), "UTF-8");

			URI uri = getURI(path, qry, useHttps);
			// safelog cuts the query unless verbose is set, so the api key and token in a GET or
			// DELETE URL are not logged by default.
			Log.d("RestAdapter", method + ": " + safelog(uri));
			if (method == "GET")
				httpRequest = new HttpGet(uri);
			else
				httpRequest = new HttpDelete(uri);

		} else if (method == "POST" || method == "PUT") {

			URI uri = getURI(path, null, useHttps);
			Log.d("RestAdapter", method + ": " + safelog(uri));
			if (method == "POST")
				httpRequest = new HttpPost(uri);
			else
				httpRequest = new HttpPut(uri);

			try {
				UrlEncodedFormEntity body = new UrlEncodedFormEntity(getForm(fields));
				if (verbose)
					Log.d("RestAdapter", "body: " + safelog(body));
				((HttpEntityEnclosingRequestBase) httpRequest).setEntity(body);
			} catch (UnsupportedEncodingException e) {
				throw new ApiException("Unsupported Encoding Exception", e);
			}

		} else
			throw new ApiException("Invalid HTTP method");

		return httpRequest;
	}

	private JsonObject apiCall(String path, Map<String, Object> fields, String method,
			boolean useHttps) {

		// sometimes, we do a PUT or a DELETE. not all
		// servers support those methods. In the
		// case where we have a DELETE or a PUT and we're overriding,
		// send the request as a POST and specify the http method.
		if (_methodOverride && (method == "DELETE" || method == "PUT")) {
			// With method override on, the original verb is carried as "_method" in the form body
			// of the POST.
			fields.put("_method", method);
			method = "POST";
		}

		return executeParse(path, fields, method, useHttps);
	}

	//////////////////
	// parsers
	//////////////////

	// parses a json object into a playlist
	private Playlist fetchPlaylist(JsonObject jsonResponse) {
		// Single-object parsers take the whole response as the object. List parsers read a named
		// array: playlists, artists, albums, tracks, all or genres.
		return Playlist.fromJSON(jsonResponse.getAsJsonObject());
	}

	// parses a json object into a list of playlists
	private Playlist[] fetchPlaylists(JsonObject jsonResponse) {
		return Playlist.fromJSON(jsonResponse.getAsJsonArray("playlists"));
	}

	private ArtistRadio fetchArtistRadio(JsonObject jsonResponse) {
		return ArtistRadio.fromJSON(jsonResponse.getAsJsonObject());
	}

	private Artist fetchArtist(JsonObject jsonResponse) {
		return Artist.fromJSON(jsonResponse.getAsJsonObject());
	}

	private Artist[] fetchArtists(JsonObject jsonResponse) {
		return fetchArtists(jsonResponse, "artists");
	}

	private Artist[] fetchArtists(JsonObject jsonResponse, String name) {
		return Artist.fromJSON(jsonResponse.getAsJsonArray(name));
	}

	private Album fetchAlbum(JsonObject jsonResponse) {
		return Album.fromJSON(jsonResponse.getAsJsonObject());
	}

	private Album[] fetchAlbums(JsonObject jsonResponse) {
		return Album.fromJSON(jsonResponse.getAsJsonArray("albums"));
	}

	private Track fetchTrack(JsonObject jsonResponse) {
		return Track.fromJSON(jsonResponse.getAsJsonObject());
	}

	private Track[] fetchTracks(JsonObject jsonResponse) {
		return Track.fromJSON(jsonResponse.getAsJsonArray("tracks"));
	}

	private Radio[] fetchRadios(JsonObject jsonResponse) {
		return Radio.fromJSON(jsonResponse.getAsJsonArray("all"));
	}

	private Genre[] fetchGenres(JsonObject jsonResponse) {
		return Genre.fromJSON(jsonResponse.getAsJsonArray("genres"));
	}

	public void setLocationChangedListener(LocationChangedListener listener) {
		onLocationChangedListener = listener;
	}

	/**
	 * HttpClient socket factory that uses its own SSLContext for both plain and layered sockets.
	 * The settings are fixed from the adapter when the factory is built.
	 */
	private static class CustomSSLSocketFactory extends SSLSocketFactory {
		RestAdapter _restAdapter;
		SSLContext _sslContext = SSLContext.getInstance("TLS");

		public CustomSSLSocketFactory(KeyStore truststore,
				RestAdapter restAdapter) throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException,
				UnrecoverableKeyException {
			super(truststore);
			_restAdapter = restAdapter;

			final TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			// Built once per factory, and so once per client, from sslValidateCert as it stands at
			// that moment.
			_sslContext
					.init(null, _restAdapter.sslValidateCert ? null
							: new TrustManager[] { tm }, null);

			if (!_restAdapter.sslValidateCert)
				setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			else
				setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {

			// Make the socket's InetAddress report the target hostname.
			injectHostname(socket, host);
			// Layered creation wraps an already connected socket, for example one tunnelled
			// through the proxy. The hostname is then checked explicitly with the verifier chosen
			// in the constructor. A mismatch throws out of verify, and the socket is not returned.
			SSLSocket sslSocket = (SSLSocket) _sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Unconnected socket from the same context. HttpClient connects it later, and hostname
			// checking here relies on the verifier set in the constructor.
			return _sslContext.getSocketFactory().createSocket();
		}

		/**
		 * Sets InetAddress's private hostName by reflection so that the address reports the
		 * requested host. Any failure is swallowed, and the socket is then used unchanged.
		 */
		private void injectHostname(Socket socket, String host) {
			try {
				Field field = InetAddress.class.getDeclaredField("hostName");
				field.setAccessible(true);
				field.set(socket.getInetAddress(), host);
			} catch (Exception ignored) {
			}
		}

	}
}
