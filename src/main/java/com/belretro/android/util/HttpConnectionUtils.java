/*
 * Static helpers shared by the app's network code. init reads the stored host and API token and
 * builds one shared HttpClient through RestAdapterProxy; getClient rebuilds it lazily after
 * setDirty. Bitmap downloads use that client, either streaming straight into BitmapFactory or
 * spooling to a private temp file and decoding a downsampled copy, and they retry up to
 * MAX_RETRIES. Network failures pass through ExceptionCatchWrapper, which starts a one-shot "go
 * offline" timer, and a non-null response stops it. The timer state and the context set by init
 * are static and shared by every caller, and most download and timer paths read that context.
 */
package com.belretro.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.model.MogApiException;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.RestAdapterProxy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("unused")
public class HttpConnectionUtils {
	/**
	 * Lowercase hex alphabet for encodeHex, indexed by a nibble value from 0 to 15.
	 */
	private static final char[] DIGITS_LOWER =
	{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};	
	
	public static final float AVAIL_MEM_MAX_FILL_PERCENT = 0.5F;
	public static final int INPUT_STREAM_IN_MEMORY_THRESHOLD = 99999;
	public static final int MIN_CONTENT_LENGTH_THRESHOLD = 10000;
	
	/**
	 * retryCount starts at 0, so the attempts run with 0, 1 and 2: at most three tries per
	 * download.
	 */
	private static final int MAX_RETRIES = 3;
	private static String apiHost;
	private static String apiToken;
    private static HttpClient client;
    private static Context context;
	/**
	 * The timer, its task and the scheduled flag are shared by startGoOfflineTimer,
	 * stopGoOfflineTimer and restartGoOfflineTimer; GO_OFFLINE_TIMEOUT is the default delay in
	 * milliseconds.
	 */
	static Timer timer;
	static TimerTask goOfflineTask;
	static int GO_OFFLINE_TIMEOUT = 30000;	// 30 seconds

	// Exceptions patterns to watch for
	public static String MOG_API_ERROR = "MOG_API_ERROR: ";
	public static String V1_5_ERROR_TAG = "mog-api-error";
	public static String V2_0_ERROR_TAG = "mog_api_error";
	
  	private static final String DEFAULT_MOG_API_KEY = "android";  	
  	public static final String MOG_API_HOST = "api.belretro.com";
  	
  	// 12 secs to connect
  	private static final int CONNECTION_START_TIMEOUT = 12000;	

  	public static final int BUFFER_SIZE = 16384;
  	
	/**
	 * Set by setDirty and consumed by getClient, which drops the client once and clears the flag.
	 */
	private static Boolean dirty = false;
  	
	/**
	 * Stores con as the shared context, then picks the host. An empty apiHostname preference falls
	 * back to MOG_API_HOST here, and a null one is handled for apiHost inside
	 * updateApiHostAndHttpClient. It then builds the client and pushes any stored token into
	 * RestAdapterProxy.
	 */
	public static void init(Context con){		
	    context = con;

		// Set host		
		String hostname = Preferences.get(con, "apiHostname");
		if("".equals(hostname)){
			hostname = MOG_API_HOST;
		}
		updateApiHostAndHttpClient(con, hostname);
		
		// Set api token.  Could either be default on initial launch
		// or from persistence
		RestAdapterProxy.getRestAdapter().setApiHost(hostname);
		// Only a non-empty token is pushed. It goes to RestAdapterProxy, not to this class's
		// apiToken field.
		String token = Preferences.getApiToken(con);
		if(token != null && (token.length()>0)){
			Log.d("HttpConnectionUtils", "init with token");
			 RestAdapterProxy.setApiToken(token);
		}
		else {
			// Otherwise token comes from later login success
			
			// DEBUGGING ONLY:
			Integer buildNum = new Integer(Build.VERSION.SDK);
			Log.w("HttpConnectionUtils", "Build " + buildNum);
			
			Log.e("HttpConnectionUtils", "init WITHOUT token");
		}
	}
	
	public static void setApiToken(String apiTokenIn){
		apiToken = apiTokenIn;
	}
	
	public static void setDirty(){
		dirty = true;
	}

	/**
	 * Falls back to the last saved app context when init has not run. Returns the
	 * mogApiKeyOverride preference, or "android" when that is null or empty.
	 */
	public static String getMogApiKey(){
		if(context == null){
			context = CachedContentService.getLastSavedAppContext();
		}
	    	
    	
		String override = Preferences.get(context.getApplicationContext(), "mogApiKeyOverride");
		if(override == null || "".equals(override))
			override = DEFAULT_MOG_API_KEY;

		return override;
	}
	
    /**
     * After setDirty the next call discards the client and calls init, which builds a new one from
     * the stored preferences.
     */
    public static HttpClient getClient(){
    	if(dirty){
    		Log.d("HttpConnectionUtils","HttpClient is DIRTY.  Resetting.");
    		client = null;
    		dirty = false;
    	}
    	if(client == null)	init(context);
        return client;
    }

	/**
	 * client must be assigned before getClient() is called below. With a non-null client,
	 * getClient returns it; with a null one it would call init, which calls back into this method.
	 */
	protected static void createHttpClient(Context con){
		client = RestAdapterProxy.getRestAdapter(con).createClient();

		HttpParams httpParameters = getClient().getParams();
		// Connect timeout of 12000 ms, at most 10 pooled connections, HTTP/1.1, and a user agent
		// set to the literal string shown.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_START_TIMEOUT);
		ConnManagerParams.setMaxTotalConnections(httpParameters, 10);	
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpParameters, "http.useragent");			
	}
		
	/**
	 * Fills the signature resource with the phone number, network and stored uuid, then returns
	 * its MD5 as 32 lowercase hex characters.
	 */
	public static String generateVcastSignature(String userPhoneNumber, String network, Context con){
		String vsig = String.format(con.getString(R.string.vcast_md5_signature,				
	           userPhoneNumber,
	           network,
	           Preferences.get(con.getApplicationContext(), "uuid")));

		return MD5Hash(vsig);		
	}
	
	/**
	 * Same as the Vcast signature but without the network value.
	 */
	public static String generateATTSignature(String userPhoneNumber, Context con){
		String asig = String.format(con.getString(R.string.att_md5_signature,				
	           userPhoneNumber,	           
	           Preferences.get(con.getApplicationContext(), "uuid")));

		return MD5Hash(asig);		
	}
	
	    
	/**
	 * Hashes the UTF-8 bytes of s. The 16-byte digest becomes 32 hex characters. Returns null,
	 * after logging, if MD5 or UTF-8 is unavailable.
	 */
	protected static String MD5Hash(String s) {
		String ret = null;
	    try {
	        MessageDigest m = MessageDigest.getInstance("MD5");        
	        byte[] bytes = m.digest(s.getBytes("UTF-8"));
	        ret = new String(encodeHex(bytes, DIGITS_LOWER));
	    } catch (NoSuchAlgorithmException e) {
	    	Log.e("HttpConnectionUtils", e.getMessage(), e);
	    } catch (UnsupportedEncodingException e) {
	    	Log.e("HttpConnectionUtils", e.getMessage(), e);		
	    }
	    
		return ret;
	}
	
	/**
	 * Writes two characters per byte, high nibble first. Example: byte 0xAB (-85) promotes to
	 * 0xFFFFFFAB; masking with 0xF0 gives 0xA0, and shifting right by 4 gives 10, 'a'. The low
	 * nibble gives 11, 'b'. Masking before the shift keeps the sign bits out of the index.
	 */
	protected static char[] encodeHex(final byte[] data, final char[] toDigits) {
		final int l = data.length;
		final char[] out = new char[l << 1];
		// two characters form the hex value.
		for (int i = 0, j = 0; i < l; i++) {
		    out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
		    out[j++] = toDigits[0x0F & data[i]];
		}
		return out;
	}
	
	public static String convertStreamToString(InputStream is) {    
	    /*
	     * To convert the InputStream to String we use the BufferedReader.readLine()
	     * method. We iterate until the BufferedReader return null which means
	     * there's no more data to read. Each line will appended to a StringBuilder
	     * and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), HttpConnectionUtils.BUFFER_SIZE);
	    // Reads with the platform default charset. Each line gains "\n", so "\r\n" endings become
	    // "\n" and non-empty input always ends with a newline. An IOException mid-read returns the
	    // text read so far, and is is closed in every case.
	    StringBuilder sb = new StringBuilder();
	    try {
	    	String line = null;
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

	public static void setBasicAuthentication(String email, String pass, HttpGet http) {
		// TODO: Check if this is needed. 		
	}

	/**
	 * Returns -1 unless the message contains "MOG_API_ERROR: ". If it does, everything after that
	 * marker is parsed as the code, so "x MOG_API_ERROR: 404" gives 404. A non-numeric tail throws
	 * NumberFormatException.
	 */
	public static Integer getRuntimeExceptionErrorCode(RuntimeException re){
		Integer errorCode = -1;
		String message = re.getMessage();
		if(message != null && message.contains(MOG_API_ERROR)){
			String codeString = message.substring(message.indexOf(MOG_API_ERROR) + MOG_API_ERROR.length(), message.length());
			errorCode = Integer.parseInt(codeString);
		}
		return errorCode;			
	}

	/**
	 * Logs the whole stream at verbose level, then tries to rewind it for a later parser. The
	 * rewind works only if the stream supports mark and no more than 1,000,000 bytes were pulled
	 * since the mark. Otherwise the exception is printed and the stream is left consumed.
	 */
	public static void printInputStream(InputStream is){
		
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
				is, "UTF-8"));
				
				// mark so we can put the filtered input stream back to reverse
				// what we have done here at the end	
				is.mark(1000000); 
				
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				Log.v("MogApiServiceImpl", "INPUT STREAM=" + sb.toString());
				is.reset();	 // put bytes back in stream for later use by parser							
				 								
			} catch (Exception e) {
				e.printStackTrace();
			}			   
		}
	}
	
	/*	Method: hasInternet
	 *  Description: Check active network for internet connection
	 */	
	public static boolean hasInternet(Context cxt){
		// A null active network, as when none exists, also yields false.
		boolean result = false;
		
		ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            result = true;
        } else {
            result = false;
        }
            
		return result;
	}
	
	/**
	 * Splits on every ':' and keeps only the first two pieces. "tel:123" gives scheme "tel" and
	 * part "123", while "a:b:c" drops "c". Input without a colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Uri uriFromString(String uriStr){
		String[] parts = uriStr.split(":");
		return Uri.fromParts(parts[0], parts[1], null);
	}
	
	
	/**
	 * The target edge is the longer screen side, capped at ALBUM_ART_LARGE_WIDTH_HEIGHT. A
	 * nonpositive size or no saved activity uses the cap itself. The display comes from the static
	 * context, not from the activity.
	 */
	public static Bitmap getLargeBitmapFromURLViaDisk(String url) throws MogApiException {
		
		Activity activity = CachedContentService.getLastSavedActivity();
		int maxWidth = ImageUtils.ALBUM_ART_LARGE_WIDTH_HEIGHT;
		if (activity != null) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			
			// Example: a 480x800 display gives 800, which is then replaced by the cap if it is at
			// least the cap.
			if (width < height) maxWidth = height;
			else maxWidth = width;
			
			if (maxWidth <= 0 || maxWidth >= ImageUtils.ALBUM_ART_LARGE_WIDTH_HEIGHT) maxWidth = ImageUtils.ALBUM_ART_LARGE_WIDTH_HEIGHT;
		}
		
		return getSizedBitmapFromURLViaDisk(url, 0, maxWidth, maxWidth);
	}
	
	
	public static Bitmap getSizedBitmapFromURLViaDisk(String url, int IMAGE_W, int IMAGE_H) throws MogApiException {
		// Public entry point; starts the attempt count at 0.
		return getSizedBitmapFromURLViaDisk(url, 0, IMAGE_W, IMAGE_H);
	}	
	
	/**
	 * Offline, it starts the timer and returns null without retrying. Online, it saves the body to
	 * a temp file, decodes a downsampled bitmap and deletes the file. Each failure recurses with
	 * retryCount+1, and null is returned once the count reaches MAX_RETRIES.
	 */
	public static Bitmap getSizedBitmapFromURLViaDisk(String url, int retryCount, int IMAGE_W, int IMAGE_H) throws MogApiException {
		
		Bitmap bm = null;
		
		if (retryCount < MAX_RETRIES) {			
			try {

				if (!ConnectivityUtils.isConnected(context)) {
					Log.e("HttpConnectionutils.getBitmapFromURLViaDisk",
							"No Connection. Can't retreive bitmap from net.");					
					  startGoOfflineTimer();
					  return null;
				} else {
					
					HttpGet gm = new HttpGet(url);
					HttpResponse resp = HttpConnectionUtils.getClient().execute(gm);
					if (resp == null)
						startGoOfflineTimer();
					else
						stopGoOfflineTimer();				
					
					InputStream is = resp.getEntity().getContent();
					String bmFilename = inputStreamToFile(is, null);
					bm = decodeFileToSampledBitmap(bmFilename, IMAGE_W, IMAGE_H);
					context.deleteFile(bmFilename);
				}			
			} catch (Exception e) {
				Log.e("HttpConnectionutils.getBitmapFromURL",   "Error getting bitmap", e);  
				bm=null;
				// A MogApiException rethrown by the wrapper leaves this method at once, skipping
				// the retry below.
				ExceptionCatchWrapper(e);
				bm = getSizedBitmapFromURLViaDisk(url, retryCount+1, IMAGE_W, IMAGE_H);
			} catch (Throwable e) {
				ExceptionUtils.caughtThrowable(e, "HttpConnectionUtils.getBitmapFromURL");
				Log.e("HttpConnectionutils.getBitmapFromURL",   "Error getting bitmap", e);  
				bm=null;
				// This path always starts the offline timer with the default delay.
				ThrowableCatchWrapper(e);
				bm = getSizedBitmapFromURLViaDisk(url, retryCount+1, IMAGE_W, IMAGE_H);
			}
		}
		
		return bm;
		
	}
	
	/**
	 * Not persisted, so names restart at tempfile_1 in each process. openFileOutput with
	 * MODE_PRIVATE replaces an existing file of the same name.
	 */
	public static int tempFilenameCounter = 0;
	
	public static String getNextTempFilename() {
		tempFilenameCounter++;
		String filename = "tempfile_" + tempFilenameCounter;
		return filename;
	}
	
	/**
	 * A null filename takes the next temp name, and the file goes to app-private storage through
	 * the static context. The caller keeps ownership of is, which is not closed here. On
	 * IOException the error is logged, the wrapper may throw MogApiException, and otherwise null
	 * is returned.
	 */
	public static String inputStreamToFile(InputStream is, String filename) throws MogApiException  {
		try {
			if (filename == null) filename = getNextTempFilename();
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			int byteRead = 0;
			byte[] buffer = new byte[1024];
			// The loop stops on a read of 0 or -1; the output stream is closed even if a read or
			// write throws.
			try {
				while ((byteRead = is.read(buffer)) > 0) {
					fos.write(buffer, 0, byteRead);
				}
				fos.flush();
			} finally {
				fos.close();
			}
			return filename;
		} catch (IOException ex) {
			Log.e("HttpConnectionutils.inputStreamToFile", "IOException saving file", ex);
			ExceptionCatchWrapper(ex);
			return null;
		}
	}
	
	private static Bitmap decodeFileToSampledBitmap(String filePath, int reqWidth, int reqHeight) {
		try {
		    // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    // This pass reads only the header to fill outWidth and outHeight, so the file is
		    // opened a second time for the real decode. Each stream is closed after its pass.
		    try (InputStream in = context.openFileInput(filePath)) {
		        BitmapFactory.decodeStream(in, null, options);
		    }
		    
		    // Calculate inSampleSize
		    int scale = 1;
		    // If the header decode fails, outWidth and outHeight stay negative, the test is false,
		    // and scale remains 1.
		    if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
		        // scale is 2 raised to round(log2(longest side / reqWidth)); only reqWidth enters
		        // the formula. Example: a longest side of 2000 with reqWidth 500 gives ratio 0.25
		        // and exponent 2, so scale is 4. A side of 1200 gives about 1.26, rounded to 1, so
		        // scale is 2. BitmapFactory treats results of 1 or less as no subsampling.
		        scale = (int)Math.pow(2, (int) Math.round(Math.log(reqWidth / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));

		    }
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			
			try (InputStream in = context.openFileInput(filePath)) {
				return BitmapFactory.decodeStream(in, null, o2);
			}
		} 			
				
		catch (IOException e) {
			// A missing or unreadable file yields null rather than an exception.
			return null;
		}
	}
	
	/**
	 * Decodes straight from the response stream with no temp file. Offline, it starts the timer
	 * and returns null with no retry, because no exception occurs. Failures recurse until
	 * retryCount reaches MAX_RETRIES.
	 */
	public static Bitmap getBitmapFromURL(String url, int retryCount, int reqWidth, int reqHeight){		
		Bitmap bm = null;
		if (retryCount < MAX_RETRIES) {			
			BufferedInputStream bis = null;
			try {
				if (!ConnectivityUtils.isConnected(context)) {
					  Log.e("HttpConnectionutils.getBitmapFromURL",   "No Connection. Can't retreive bitmap from net.");
					  startGoOfflineTimer();
				} else {
					HttpGet gm = new HttpGet(url);
					HttpResponse resp = HttpConnectionUtils.getClient().execute(gm);
					if (resp == null)
						startGoOfflineTimer();
					else
						stopGoOfflineTimer();				
					
					InputStream is = resp.getEntity().getContent();
						
					bis = new BufferedInputStream(is, HttpConnectionUtils.BUFFER_SIZE);					
					// The mark limit is 0, so reset holds only while the scaling probe reads from
					// bytes already in the 16 KB buffer. A failed reset throws IOException, which
					// goes down the retry path below.
					bis.mark(0);
					
					BitmapFactory.Options options = ImageUtils.getBitmapScalingOptions(bis, reqWidth, reqHeight);
					bis.reset();
					bm = BitmapFactory.decodeStream(bis, null, options);
				}
			} catch 
			(Exception e) {
				closeStream(bis);
				Log.e("HttpConnectionutils.getBitmapFromURL",   "Error getting bitmap", e);  
				bm=null;
				try {
					// Unlike the disk variant, a MogApiException is caught and printed here, so it
					// never stops the retries.
					ExceptionCatchWrapper(e);
				} catch (MogApiException mae) {
					mae.printStackTrace();
				}
				bm = getBitmapFromURL(url, retryCount+1, reqWidth, reqHeight);
				
			} catch (Throwable e){
				closeStream(bis);
				bm=null;
				ExceptionUtils.caughtThrowable(e, "HttpConnectionUtils.getBitmapFromURL");
				Log.e("HttpConnectionutils.getBitmapFromURL",   "Error getting bitmap", e);  
				
				bm = getBitmapFromURL(url, retryCount+1, reqWidth, reqHeight);				
			} finally {
				closeStream(bis);
			}
		}
		
		return bm;		
	}

	
	/**
	 * Null-safe, and close errors are only logged. It runs both in the catch blocks and in
	 * finally, so a stream may be closed twice.
	 */
	private static void closeStream(InputStream bis) {
		try {
			if (bis != null) bis.close();	
		} catch (IOException e) {
			Log.e("HttpConnectionutils.closeStream",   "Error closing stream", e);
		}
	}
	
	
	/**
	 * Decodes with scaling options. Unless the result is exactly the requested size, it makes a
	 * filtered copy stretched to scaleToWidth by scaleToHeight, without keeping aspect ratio, and
	 * recycles the decoded bitmap. A MogApiException from the wrapper reaches the caller; other
	 * Throwables are logged and null is returned.
	 */
	public static Bitmap getBitmapFromURL(String url, int scaleToWidth, int scaleToHeight) throws Exception {		
		Bitmap retBitmap = null;
		Bitmap decodedBitmap = null;
		
		try {
			decodedBitmap = getBitmapFromURL(url, 0, scaleToWidth, scaleToHeight);
			if (decodedBitmap != null) {
			 if (decodedBitmap.getHeight() == scaleToHeight && decodedBitmap.getWidth() == scaleToWidth) {
			  retBitmap = decodedBitmap; 
			 } else {
				 retBitmap = Bitmap.createScaledBitmap(decodedBitmap, scaleToWidth, scaleToHeight, true);		
			  decodedBitmap.recycle();
				}
			}
		} catch (Exception e) {			
			Log.e("HttpConnectionUtils.getBitmapFromURL", e.getMessage(), e);
			ExceptionCatchWrapper(e);			
		} catch (Throwable e) {
			ExceptionUtils.caughtThrowable(e, "HttpConnectionUtils.getBitmapFromURL");
			Log.e("HttpConnectionUtils.getBitmapFromURL", e.getMessage(), e);
		}
		return retBitmap;
	}
	

	/**
	 * Escapes only space, '+', '?' and '&', in that order, and leaves other characters, '%'
	 * included, unchanged. The inserted escapes contain none of the later targets, so later passes
	 * never touch them. Example: "a b+c?d&e" becomes "a%20b%2Bc%3Fd%26e". Null input returns null.
	 */
	public static String urlEncode(String s) {
		String encoded = s;
		
		if(s!=null){
			try {
				encoded = s.replaceAll(" ", "%20");
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t, "HttpConnectionUtils.getBitmapFromURL");
			}
			try {
				encoded = encoded.replaceAll("\\+", "%2B");
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t, "HttpConnectionUtils.getBitmapFromURL");
			}
			try {
				encoded = encoded.replaceAll("\\?", "%3F");
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t, "HttpConnectionUtils.getBitmapFromURL");
			}
			try {
				encoded = encoded.replaceAll("\\&", "%26");
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t, "HttpConnectionUtils.getBitmapFromURL");
			}
		}
		return encoded;
	   
	}

	public static String getApiHost() {		
		// Returns the default until updateApiHostAndHttpClient has run.
		return apiHost == null ? MOG_API_HOST : apiHost;
	}

	
    /**
     * A null or empty hostname sets apiHost to the default. RestAdapterProxy still receives
     * hostname exactly as passed.
     */
    public static void updateApiHostAndHttpClient(Context con, String hostname){
    	
		if(hostname != null && !hostname.equals("")) {
			apiHost = hostname;
		} else {
			apiHost = MOG_API_HOST;
		}
		Log.i("HttpConnectionUtils", "****** connecting to host: " + apiHost);
		
		// Replaces the shared client. Callers that already hold the old instance keep using it.
		HttpConnectionUtils.createHttpClient(con); // create an instance of the HttpClient
     	RestAdapterProxy.getRestAdapter(con).setApiHost(hostname); 
     	
    }
    
    public static void ExceptionCatchWrapper(Exception e) throws MogApiException{
    	ExceptionCatchWrapper(e, HttpConnectionUtils.GO_OFFLINE_TIMEOUT);
    }
    
    /**
     * Socket timeouts, connect timeouts, socket errors and unknown hosts start the offline timer;
     * the message substrings only choose the log line. MogApiException is rethrown, and any other
     * exception is only logged.
     */
    public static void ExceptionCatchWrapper(Exception e, int goOfflineTimeout) throws MogApiException{
    	
    	if (e instanceof SocketTimeoutException) {
			if (e.getMessage() != null && e.getMessage().contains("is not connected"))
				Log.v("HttpConnectionUtils.ExceptionCatchWrapper", " SOCKET NOT CONNECTED!" + (e.getMessage() != null ? e.getMessage() : ""));
			else if(e.getMessage() != null && e.getMessage().contains("operation timed out")){
				Log.v("HttpConnectionUtils.ExceptionCatchWrapper", " SOCKET TIMEOUT!" + (e.getMessage() != null ? e.getMessage() : ""));
			}
			startGoOfflineTimer(goOfflineTimeout);
			
    	} else if (e instanceof ConnectTimeoutException) {
			// occurs when network is lost BEFORE connection can be established
			Log.v("HttpConnectionUtils.ExceptionCatchWrapper", " CONNECTION TIMEOUT!" + (e.getMessage() != null ? e.getMessage() : ""));
    		startGoOfflineTimer(goOfflineTimeout);
    		
		} else if (e instanceof SocketException) {
			if(e.getMessage() != null && e.getMessage().contains("unreachable"))
				Log.v("HttpConnectionUtils.ExceptionCatchWrapper", " NETWORK UNREACHABLE!" + (e.getMessage() != null ? e.getMessage() : ""));
			else if(e.getMessage() != null && e.getMessage().contains("reset by peer"))
				Log.v("HttpConnectionUtils.ExceptionCatchWrapper", " SOCKET CONNECTION RESET BY PEER" + (e.getMessage() != null ? e.getMessage() : ""));
			startGoOfflineTimer(goOfflineTimeout);
		}  else if(e instanceof UnknownHostException){
				Log.v("HttpConnectionUtils.ExceptionCatchWrapper", " UNKNOWN HOST!" + (e.getMessage() != null ? e.getMessage() : ""));
				// This branch uses the default delay, not goOfflineTimeout.
				startGoOfflineTimer();
		} else if(e instanceof MogApiException)
			throw (MogApiException)e;
    	
		 else {
			Log.v("HttpConnectionUtils.ExceptionCatchWrapper", e.getMessage(), e);
			e.printStackTrace();
		}
    }
    
    protected static void ThrowableCatchWrapper(Throwable t){
		startGoOfflineTimer();
		Log.e("HttpConnectionutils.ThrowableCatchWrapper",  t.getMessage(), t); 
    }
    
    public static void startGoOfflineTimer(){
    	startGoOfflineTimer(GO_OFFLINE_TIMEOUT);
    }
    
	/**
	 * Needs the Handler of an active BaseActivity. Without one, no timer starts and only the
	 * network-problems notification is shown, if notificationUtils is set. With a handler, only
	 * the first call while unscheduled arms the timer and shows a toast. Later calls do nothing
	 * until stopGoOfflineTimer or restartGoOfflineTimer clears scheduled.
	 */
	public static  void startGoOfflineTimer(int goOfflineTimeout){
		final Handler alertHandler;
		if(CachedContentService.getActiveActivity() instanceof BaseActivity)
			alertHandler = ((BaseActivity)CachedContentService.getActiveActivity()).getHandler();
		else
			alertHandler = null;
		
		if( alertHandler == null){
			Log.v("HttpConnectionUtils.startGoOfflineTimer", "No handler, skipping showGoOfflineAlert");
			if(notificationUtils != null)
				notificationUtils.showNetworkProblemsNotification();
		}
		else {		
			
			if(timer == null)
				timer = new Timer();
						
			// The task is reused while it exists, so the alert goes through the handler that was
			// active when the task was created.
			if(goOfflineTask == null){
				
				// Create timer
				goOfflineTask = new TimerTask() {  
	                @Override  
	                public void run() {  
	                	// Android Rule: Only the original thread that created a view hierarchy can touch its views
	                	alertHandler.post(new Runnable() {							
							@Override
							public void run() {
								Log.v("startGoOfflineTimer", "SHOW GO OFFLINE ALERT");
					    		if(context != null && alertHandler != null)		    		
					    			ContextIndependentAlerter.showGoOfflineAlert(alertHandler, notificationUtils, context, context.getString(R.string.text_bad_network_go_offline));	    				    		
							}
						});			                	                                       
	                }  
	            };
			}
			// Timer.schedule throws IllegalStateException for a task that is already scheduled or
			// cancelled. This flag keeps the same task from being scheduled twice.
			if(!scheduled){
				timer.schedule(goOfflineTask, goOfflineTimeout);  
				scheduled=true;
				
				// The toast is skipped when forced or temporary offline mode is on.
				if (HttpConnectionUtils.context !=null && alertHandler != null && !Preferences.forceOfflineMode(context) && !Preferences.temporaryOfflineMode(context) ) {
					alertHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(HttpConnectionUtils.context, HttpConnectionUtils.context.getString(R.string.text_temporary_connection_problems), Toast.LENGTH_SHORT).show();
						}
					});
				}
				else {
					if(context == null)	
						Log.v("HttpConnectionUtils.startGoOfflineTimer", "context is NULL, can't show user Toast.");
					if(alertHandler == null)	Log.v("HttpConnectionUtils.startGoOfflineTimer", "handler is NULL, can't show user Toast.");
				}
			}
		}		
	}
	
	/**
	 * Stays true after the task fires. Until a stop or restart, further start calls schedule
	 * nothing.
	 */
	static Boolean scheduled = false;
	
	/**
	 * Cancels the task and the timer thread and nulls both, so the next start builds fresh ones.
	 * The download methods call this after any non-null response.
	 */
	public static void stopGoOfflineTimer(){
		if(goOfflineTask != null)
			goOfflineTask.cancel();
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
		timer = null;
		goOfflineTask = null;
		scheduled=false;
	}
	
	protected static void restartGoOfflineTimer() {
		if(goOfflineTask != null) {
			// cancel() returns false when the task already ran or was never scheduled. In that
			// case the Timer is discarded and replaced; otherwise the cancelled task is just
			// purged from it.
			if (!goOfflineTask.cancel()) {
				timer.purge();
				timer.cancel();
				timer = new Timer();
			}
			else timer.purge();
			// a cancelled task cannot be scheduled again
			goOfflineTask = null;
		}
		// Lets the next startGoOfflineTimer schedule a new task.
		scheduled = false;
	}
	
	/**
	 * Null until setNotificationUtils runs. It is used when no handler exists and is passed to the
	 * go-offline alert.
	 */
	protected static NotificationUtils notificationUtils;
	
	public static void setNotificationUtils(NotificationUtils newNotifUtils){
		notificationUtils = newNotifUtils;
	}
}
