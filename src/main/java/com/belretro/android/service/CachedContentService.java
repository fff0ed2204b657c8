/*
 * Keeps in-memory caches of albums, tracks, artists, playlists and API results, tracks which
 * activities are open and which is active, and loads album and playlist art from files on external
 * storage or over HTTP, writing fetched bitmaps back to disk. Most methods are static and reach
 * per-instance state through getInstance, which goes through the service handed to the
 * constructor. Before that constructor runs they return null or fall back to preInitActivity and
 * startupActivityContext. Art loading turns a pixel size into a size bucket, checks the downloads
 * folder and then the browse folder, and otherwise fetches on a worker thread, posting the result
 * through the caller's Handler. cacheBitmap also starts cleanup of old files at most once an hour,
 * and a background thread empties the API result cache every four hours.
 */
package com.belretro.android.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import com.belretro.android.R;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.FileUtils;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.android.util.ImageUtils;
import com.belretro.android.util.MemoryUtils;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.ThreadUtils;
import com.belretro.android.widget.MogWidget;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedContentService {
    /**
     * Consecutive Integer codes from 0 to 5, each one more than the one before it.
     */
    public static final Integer USER_TRACKS = 0;
    public static final Integer USER_ALBUMS = USER_TRACKS + 1;
    public static final Integer USER_ALBUM_TRACKS = USER_ALBUMS + 1;
    public static final Integer USER_ARTIST_TRACKS = USER_ALBUM_TRACKS + 1;
    public static final Integer USER_ARTIST_ALBUMS = USER_ARTIST_TRACKS + 1;
    public static final Integer USER_ARTISTS = USER_ARTIST_ALBUMS + 1;
    /**
     * Maps a cached API URL to the time in milliseconds when it was stored. putAPIResults fills it
     * only for URLs containing "bookmarks", so only those URLs can expire by age in
     * getShouldRefreshCache.
     */
    private static Map<String, Long> userCachePutTimestamps = new HashMap<String, Long>();
    /**
     * 15 * 60 * 1000 = 900000 ms, which is fifteen minutes.
     */
    private static final int CACHE_UPDATE_USER_INFO_INTERVAL = 15 * 60 * 1000;
    /**
     * A value of -1 means no cleanup check has run in this process yet, so the first cacheBitmap
     * call always runs the cleanup steps.
     */
    private static long lastCheckForClearTime = -1;
    
    /**
     * Per-URL staleness flag. putAPIResults stores false for each URL it caches, and setDirtyCache
     * flips every key already present to true. A URL never stored has no entry and is not marked
     * by setDirtyCache.
     */
    private static Map<String, Boolean> dirtyCache = new HashMap<String, Boolean>();
    
    /**
     * Shared by every populateAlbumArt call: it counts recursive retries after an OutOfMemoryError
     * and goes back to 0 only when it reaches MAX_RETRIES.
     */
    public static int OUT_OF_MEMORY_RETRIES = 0;
    public static int MAX_RETRIES = 2; // Only 2 retries for failed album art requests before aborting
    
    /**
     * 4 * 60 * 60 * 1000 = 14400000 ms between clears of the API result cache; the next two
     * constants are each one hour, 3600000 ms.
     */
    private static final int CACHE_CLEAR_INTERVAL = 4 * 60 * 60 * 1000;
    private static final int CACHE_CHECK_FOR_CLEAR_INTERVAL = 1 * 60 * 60 * 1000;
    private static final int CACHE_STALE_AUDIO_INTERVAL = 1 * 60 * 60 * 1000;
    /**
     * Limit in megabytes, compared with the folder size divided by 1048576 in
     * checkAndClearBrowseCache.
     */
    private static final int BROWSE_CACHE_MAX_SIZE_MB = 250;
    /**
     * Size-bucket suffixes chosen by artSize and appended to cache filenames.
     */
    private static final String SMALL = "SMALL";
    private static final String MEDIUM = "MEDIUM";
    private static final String LARGE = "LARGE";
    private static final String THUMBNAIL = "THUMBNAIL";
    
    private static final String DEFAULT_PLAYLIST_IMAGE_URL = "http://images.example/images/no_playlist_art.png";
    
    public static Activity startupActivityContext;
    public static Context startupAppContext;
    
    /**
     * While true, stopActivity leaves openActivities alone, so the list is not changed while
     * finishAllActivities iterates over it.
     */
    private static boolean isFinishingActivities;
    
    // Used to cache the activity before the service is started
    private static Activity preInitActivity;
    
    /**
     * Per-instance maps keyed by the object's id; getters and adders create a missing map lazily.
     */
    protected Map<String, Album> cachedAlbums = new HashMap<String, Album>();
    protected Map<String, Track> cachedTracks = new HashMap<String, Track>();
    protected Map<String, Artist> cachedArtists = new HashMap<String, Artist>();
    protected Map<String, Playlist> cachedPlaylists = new HashMap<String, Playlist>();
    /**
     * Holds CachePaginatedResult values keyed by request URL. Every access synchronizes on the map
     * itself.
     */
    protected Map<String, Object> cachedAPIResults = new HashMap<String, Object>();
    
    /**
     * Decoded once in the constructor and overlaid on album art when a caller asks for the radio
     * overlay.
     */
    protected static Bitmap radioBitmap;
    
    /**
     * These are static but set by the constructor, so the most recently built instance's service
     * and context serve every static method.
     */
    private static MogService mogService;
    private static Context context;
    
    private Activity lastSavedActivity;
    private Context lastSavedAppContext;
    /**
     * Set to null by pauseActivity when that same activity pauses; getActiveActivity then returns
     * null until the next setLastSavedActivity.
     */
    private Activity activeActivity;
    private List<Activity> openActivities;
    
    private static Handler uiThreadHandler = null;
    
    /**
     * Static, so the constructor starts at most one expiration thread however many instances are
     * built.
     */
    protected static CacheExpirationThread cacheExpirationThread;
    
    /**
     * new Handler() throws a RuntimeException on a thread with no Looper. In that case a Runnable
     * that builds the handler is posted to an activity's UI thread: the startup activity if the
     * service or cache is not up yet, otherwise the active activity, then the last saved one. The
     * posted Runnable runs later, so on that path the method returns whatever uiThreadHandler held
     * before, which may be null.
     */
    public static Handler createUIThreadHandler() {
        try {
            uiThreadHandler = new Handler();
        } catch (RuntimeException e){
            final Runnable r = new Runnable(){
                public void run(){
                    uiThreadHandler = new Handler();
                }
            };

            try {
                if (MogService.getInstance() == null || CachedContentService.getInstance() == null) {
                    if (startupActivityContext != null) {
                        startupActivityContext.runOnUiThread(r);
                    } else {
                        Log.e("CachedContentService.createUIThreadHander", "could not create handler.  Handler == null");  
                        uiThreadHandler = null;
                    }
                } else {
                    if (CachedContentService.getActiveActivity() != null) {
                        CachedContentService.getActiveActivity().runOnUiThread(r);
                    } else if (CachedContentService.getLastSavedActivity() != null) {
                        CachedContentService.getLastSavedActivity().runOnUiThread(r);
                    }
                }
            } catch (Throwable t) {
                ExceptionUtils.caughtThrowable(t, "CachedContentService.createUIThreadHandler");
            }
        }
        return uiThreadHandler;        
    }
    
    /**
     * Marks only URLs already present in dirtyCache; each one then reads as stale until
     * putAPIResults stores it again.
     */
    public static void setDirtyCache() {
        for(String key: dirtyCache.keySet()) {
            dirtyCache.put(key, true);
        }
    }
    
    
    public static Activity getLastSavedActivity() {
        return getInstance() != null ?  getInstance().lastSavedActivity : preInitActivity;
    }

    /**
     * Before an instance exists the activity is only remembered in preInitActivity, which the
     * constructor adopts as the active activity. After that the activity becomes both last saved
     * and active, is appended to openActivities (the list accepts the same activity more than
     * once), and the widget's pending intents are rebuilt for it.
     */
    public static void setLastSavedActivity(Activity lastSavedActivity) {
        if (getInstance() == null) { 
            preInitActivity = lastSavedActivity;
        } else {
            getInstance().lastSavedActivity = lastSavedActivity;
            getInstance().activeActivity = lastSavedActivity;
            getInstance().openActivities.add(lastSavedActivity);

            // refresh the widget pending intents
            refreshWidgetPendingIntents(lastSavedActivity);
        }
    }
    
    /**
     * With no instance this falls back to the pre-init activity, then to the startup activity;
     * with an instance it returns activeActivity, which may be null.
     */
    public static Activity getActiveActivity() {
        return getInstance() == null ? 
                preInitActivity != null ? preInitActivity : startupActivityContext : getInstance().activeActivity;
    }
    
    public static void refreshWidgetPendingIntents(Activity lastSavedActivity) {
        if (MogWidget.getInstance() != null){
            MogWidget.getInstance().refreshPendingIntents(lastSavedActivity);
        }
    }

    /**
     * Clears the active activity only when the paused one is the current one, so a late pause from
     * an activity already replaced does not erase its successor.
     */
    public static void pauseActivity(Activity activity) {
        if (getInstance() != null && getInstance().activeActivity == activity) {
            getInstance().activeActivity = null;
        }
    }
    
    public static void stopActivity(Activity activity) {
        if (getInstance() != null && !isFinishingActivities) {
            getInstance().openActivities.remove(activity);
        }
    }
    
    /**
     * Failures in one activity's finish are reported and the loop goes on to the rest. The flag is
     * set around the loop so stopActivity calls made meanwhile do not change the list.
     */
    public void finishAllActivities() {
        isFinishingActivities = true;
        for (Activity activity : openActivities){
            try {
                Log.d("Finishing activity:", activity.toString());
                activity.finish();
            } catch (Throwable t) {
                ExceptionUtils.caughtThrowable(t, "CachedContentService.finishAllActivities");
            }
        }
        openActivities.clear();
        isFinishingActivities = false;
    }
    
    public static void finishStartupActivity() {
        if (startupActivityContext != null) {
            startupActivityContext.finish();
        }
    }
    
    /**
     * Returns the instance's saved application context, else startupAppContext, which may also be
     * null.
     */
    public static Context getValidAppContext() {
        return getInstance() == null || getInstance().lastSavedAppContext == null ? 
                startupAppContext != null ? startupAppContext : null : getInstance().lastSavedAppContext;
    }
        
    
    /**
     * Adds the static context from the constructor as a last fallback, used only when an instance
     * exists.
     */
    public Context getValidContext() {
        Context ret = getValidAppContext();
        if (ret == null) {
            ret = getInstance() == null ? null : CachedContentService.context;
        }
        return ret;
    }
    
    public static Context getLastSavedAppContext() {
        return getInstance() == null ?  null : getInstance().lastSavedAppContext;
    }
    
    public static void setLastSavedAppContext(Context lastSavedAppContext) {
        if (getInstance() != null){
            getInstance().lastSavedAppContext = lastSavedAppContext;     
        }
    }    
    
    /**
     * Only the first non-null context is kept, and what is stored is its application context
     * rather than the argument.
     */
    public static void setUnsetStartupAppContext(Context ctx) {
        if (startupAppContext == null && ctx != null){
            startupAppContext = ctx.getApplicationContext();
        }
    }
    
    /**
     * Replaces the stored activity whenever the service is not running, or when none is stored
     * yet; a null argument never replaces it.
     */
    public static void setUnsetStartupActivityContext(Activity ctx) {
        if ((MogService.getInstance() == null || startupActivityContext == null) && ctx != null){
            startupActivityContext = ctx;
        }
    }
    
    private static CachedContentService getInstance() {
        return mogService != null ? mogService.getCachedContentService() : null;
    }
    
    /**
     * Sets the shared statics first, because the statics used by the rest of the class depend on
     * them, then decodes the radio overlay, starts the expiration thread if none exists, and moves
     * any activity saved before construction into activeActivity.
     */
    public CachedContentService(MogService mogService, Context context) {
        this.mogService = mogService;
        this.context = context;
        
        openActivities = new ArrayList<Activity>();
        
        CachedContentService.radioBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.radio_album_overlay);
        
        if (cacheExpirationThread == null){
            startCacheExpirationThread();
        }
        
        activeActivity = preInitActivity != null ? preInitActivity : startupActivityContext;
        preInitActivity = null;
    }
    
    public void startCacheExpirationThread() {
        cacheExpirationThread = new CacheExpirationThread();
        cacheExpirationThread.start();
        
    }
    
    /**
     * Albums without an id are skipped; an album with an id already cached replaces the earlier
     * entry.
     */
    public static void addAlbumToCache(Album album) {
        CachedContentService instance = getInstance();
        if(instance != null && album != null && album.getAlbumId() != null){
            if (instance.cachedAlbums == null){
                instance.cachedAlbums = new HashMap<String, Album>();
            }
            instance.cachedAlbums.put(album.getAlbumId(), album);
        }
    }
    
    /**
     * Keyed by artist id; a later artist with the same id replaces the earlier one.
     */
    public static void addArtistToCache(Artist artist){
        CachedContentService instance = getInstance();
        if(instance != null){
            if (instance.cachedArtists == null){
                instance.cachedArtists = new HashMap<String, Artist>();
            }
            instance.cachedArtists.put(artist.getArtistId(), artist);
        }
    }
    
    public static void addTrackToCache(Track track){
        CachedContentService instance = getInstance();
        if(instance != null){
            if (instance.cachedTracks == null){
                instance.cachedTracks = new HashMap<String, Track>();
            }
            instance.cachedTracks.put(track.getTrackId(), track);
        }
    }

    public static void addArtistsToCache(List<Artist> artists) {
        if(artists != null){
            for (Artist artist : artists){
                addArtistToCache(artist);
            }
        }
    }

    /**
     * Fetches the instance once for the whole list and puts each album by id, later duplicates
     * replacing earlier ones.
     */
    public static void addAlbumsToCache(List<Album> albums) {
        CachedContentService instance = getInstance();
        if(instance != null) {
            if (instance.cachedAlbums == null){
                instance.cachedAlbums = new HashMap<String, Album>();
            }
            if(albums != null){
                for (Album album : albums){
                    instance.cachedAlbums.put(album.getAlbumId(), album);
                }
            }
        }
    }
    
    public static void addTracksToCache(List<Track> tracks){
        CachedContentService instance = getInstance();
        if(instance != null){
            if (instance.cachedTracks == null){
                instance.cachedTracks = new HashMap<String, Track>();
            }
            if(tracks != null){
                for (Track track : tracks){
                    instance.cachedTracks.put(track.getTrackId(), track);
                }
            }
        }
    }    

    public static void addPlaylistToCache(Playlist playlist){
        CachedContentService instance = getInstance();
        if(instance != null){
            if (instance.cachedPlaylists == null){
                instance.cachedPlaylists = new HashMap<String, Playlist>();
            }
            if(playlist != null){
                instance.cachedPlaylists.put(playlist.getPlaylistId(), playlist);
            }
        }
    }
    
    public static void addPlaylistsToCache(List<Playlist> playlists){
        CachedContentService instance = getInstance();
        if(instance != null){
            if (instance.cachedPlaylists == null){
                instance.cachedPlaylists = new HashMap<String, Playlist>();
            }
            if(playlists != null){
                for (Playlist playlist : playlists){
                    instance.cachedPlaylists.put(playlist.getPlaylistId(), playlist);
                }
            }
        }
    }   
    
    /**
     * Returns null both when no instance exists and when the id is not cached.
     */
    public static Album getAlbum(String albumId) {
        CachedContentService instance = getInstance();
        if (instance == null) return null;
        if (instance.cachedAlbums == null){
            instance.cachedAlbums = new HashMap<String, Album>();
        }
        return instance.cachedAlbums.get(albumId);
    }   
    
    public static Artist getArtist(String artistId){
        CachedContentService instance = getInstance();
        if (instance == null) return null;
        if (instance.cachedArtists == null){
            instance.cachedArtists = new HashMap<String, Artist>();
        }
        return instance.cachedArtists.get(artistId);
    }
    
    public static Track getTrack(String trackId){
        CachedContentService instance = getInstance();
        if (instance == null) return null;
        if (instance.cachedTracks == null){
            instance.cachedTracks = new HashMap<String, Track>();
        }
        return instance.cachedTracks.get(trackId);
    }
    
    public static Playlist getPlaylist(String playlistId){
        CachedContentService instance = getInstance();
        if (instance == null) return null;
        if (instance.cachedPlaylists == null){
            instance.cachedPlaylists = new HashMap<String, Playlist>();
        }
        return instance.cachedPlaylists.get(playlistId);
    }
    
    /**
     * A dirty-cache flag set by setDirtyCache makes every stored URL read as stale at once;
     * otherwise a bookmark result stored at time T reads as stale from T + 900001 ms.
     */
    public static Boolean getShouldRefreshCache(String apiMethod) {
        
        if (Boolean.TRUE.equals(dirtyCache.get(apiMethod))) {
            return true;
        }
        
        // URLs with no stored timestamp never expire by age; they go stale only through the dirty
        // flag, or vanish when clearCachedAPIResults empties the cache.
        return userCachePutTimestamps.get(apiMethod) != null ? 
                System.currentTimeMillis() - userCachePutTimestamps.get(apiMethod) > CACHE_UPDATE_USER_INFO_INTERVAL : false;

    }
    
    public static void setUserCachePutTimestamp(String apiMethod){
        userCachePutTimestamps.put(apiMethod, System.currentTimeMillis());
    }

    /**
     * A non-static inner class, so putAPIResults creates it through an instance; it pairs a cached
     * result with its pagination info.
     */
    public class CachePaginatedResult{
        public Object object;
        public PaginationResultInfo info;
        public CachePaginatedResult(Object obj, PaginationResultInfo inf){
            this.object = obj;
            this.info = inf;
        }
    }
    
    /**
     * Both short overloads make a non-blocking request; this one wraps the view in a WeakReference
     * first so a pending fetch does not keep the view alive.
     */
    public static Bitmap populateAlbumArt(Context activityContext, Handler h, ImageView imageView, String albumId, int dipWidth, int dipHeight, boolean addRadioOverlay){
        WeakReference<ImageView> imageViewRef = new WeakReference<ImageView>(imageView);
        return populateAlbumArt(activityContext, h, imageViewRef, albumId, dipWidth, dipHeight, addRadioOverlay, false);
    }
 
    public static Bitmap populateAlbumArt(Context activityContext, Handler h, WeakReference<ImageView> imageView, String albumId, int dipWidth, int dipHeight, boolean addRadioOverlay){
        return populateAlbumArt(activityContext, h, imageView, albumId, dipWidth, dipHeight, addRadioOverlay, false);
    }
    
    /**
     * Looks for art in the downloads file, then the browse file, decodes it and posts it to the
     * view through h. On a miss or a failed decode it hands off to fetchAlbumArt, which in
     * non-blocking mode returns null and fills the view later. In blocking mode the bitmap is
     * returned to the caller and the duplicate-fetch check on the view tag is skipped.
     */
    public static Bitmap populateAlbumArt(Context activityContext, Handler h, WeakReference<ImageView> imageViewRef, String albumId, int dipWidth, int dipHeight, boolean addRadioOverlay, boolean blocking){

        // Once the shared counter reaches MAX_RETRIES (2), the call gives up with null and resets
        // the counter, so a chain of two OutOfMemory retries ends at the third call.
        if(OUT_OF_MEMORY_RETRIES >= CachedContentService.MAX_RETRIES) {
            OUT_OF_MEMORY_RETRIES = 0;
            return null;
        }
        
        // lookup the image view in synchronous context so we can set the 
        // tag such that multiple calls for the same imageView will
        // only trigger one fetch
        
        try {
            final CachedContentService instance = getInstance();
            // convert dip to pixels using the context
            
            float scale = 1;          
            // Density comes from the service context, then from the caller's context; if both fail
            // the scale stays 1 and dip sizes are used as pixels.
            try {
                scale = instance.getValidContext().getResources().getDisplayMetrics().density;
            } catch (Throwable t) {
                ExceptionUtils.caughtThrowable(t, "CachedContentService.populateAlbumArt");
                try {
                    // Try to get the scale using the activity Context
                    scale = activityContext.getResources().getDisplayMetrics().density;
                } catch (Throwable e) {
                    ExceptionUtils.caughtThrowable(e, "CachedContentService.populateAlbumArt");
                }
            }
            // Dip-to-pixel conversion rounded to the nearest pixel: 60 dip at density 1.5 gives 90
            // + 0.5 = 90.5, which truncates to 90.
            final int width = (int) (dipWidth * scale + 0.5f);
            final int height = (int) (dipHeight * scale + 0.5f);
            
            ImageView imageView = imageViewRef != null ? imageViewRef.get() : null;
            if(imageView != null){
                // verify whether this load request for this albumId is already underway...
                String imageViewAlbumId = (String) imageView.getTag();
                // A view whose tag already equals this album id is taken as a load already under
                // way, so a second non-blocking request returns at once.
                if (!blocking && imageViewAlbumId != null && imageViewAlbumId.equals(albumId)) {
                    // this imageView was already queued to fetch this art so don't do anything
                    Log.v("mog", "imageView already fetching " + albumId + " width: " + dipWidth + ", height: " + dipHeight);
                    return null;
                }
                // The tag is only written on the main thread; calls from other threads still load
                // the art but cannot guard against duplicates.
                final boolean onMainThread = Looper.getMainLooper().equals(Looper.myLooper()); 
                if (onMainThread) {
                    // The imageView tag is only set from the main UI thread
                    imageView.setTag(albumId);
                    Log.v("mog", "setting tag " + albumId + " width: " + dipWidth + ", height: " + dipHeight);
                } else {
                    Log.v("mog", "can't set tag for album " + albumId);
                }
            }

            // Both names use the same size bucket; for example 90 by 90 pixels maps to the
            // THUMBNAIL file in each folder.
            String cachedDownloadedAlbumFilename = cachedDownloadedAlbumFilename(albumId, width, height);
            String cachedAlbumFilename = cachedAlbumFilename(albumId, width, height);
            final boolean isDownloaded = hasCachedFile(cachedDownloadedAlbumFilename);
            // Neither file exists, so the art comes from the network and is written under the
            // browse filename.
            if(!isDownloaded && !hasCachedFile(cachedAlbumFilename)){
                return fetchAlbumArt(h, imageViewRef, albumId, dipWidth, width, height, addRadioOverlay, cachedAlbumFilename, blocking);
            }
                
            try{
                String filename = isDownloaded ? cachedDownloadedAlbumFilename 
                        : cachedAlbumFilename;
                    
                FileInputStream in = new FileInputStream(filename);
                Bitmap albumArt = null;
                // Convert the file to a bitmap and load into an image view
                albumArt = BitmapFactory.decodeStream(in);
                // A file that decodes to null is fetched again and written over the file just
                // read.
                if(albumArt != null) {
                    ImageView viewFromRef = imageViewRef != null ? imageViewRef.get() : null;
                    if(imageView != null){
                        if (addRadioOverlay) {
                            Bitmap bitmapWithRadio = ImageUtils.overlay(albumArt, radioBitmap);
                            final ImageView view = viewFromRef;
                            // The view is updated through h, so the caller's Handler decides which
                            // thread touches the view.
                            h.post(new Runnable() {
                                public void run() {
                                    view.setImageBitmap(bitmapWithRadio);
                                }
                            });
                        } else {
                            final ImageView view = viewFromRef;
                            final Bitmap bitmap = albumArt;
                            h.post(new Runnable() {
                                public void run() {
                                    view.setImageBitmap(bitmap);
                                    view.setTag(albumId);
                                }
                            });
                        }
                    }
                    // The decoded bitmap is returned even after it has been posted to the view.
                    return albumArt;
                } else {
                    return fetchAlbumArt(h, imageViewRef, albumId, dipWidth, width, height, addRadioOverlay, filename, blocking);
                }
                
            } catch (OutOfMemoryError e){
                // After freeing memory, the same request is tried again. OUT_OF_MEMORY_RETRIES
                // limits how deep this recursion goes. The view's tag is cleared so the retry, and
                // later requests, are not taken for a fetch already under way.
                if (imageView != null) {
                    imageView.setTag(null);
                }
                OUT_OF_MEMORY_RETRIES++;
                MemoryUtils.reduceMemory();
                System.gc();
                return populateAlbumArt(activityContext, h, imageViewRef, albumId, dipWidth, dipHeight, addRadioOverlay, blocking);
            } catch (Throwable t){
                ExceptionUtils.caughtThrowable(t, "CachedContentService.populateAlbumArt");
                Log.e("CachedContentService.populateAlbumArt", t.getMessage(), t);
                populateDefaultAlbumArt(imageView, dipWidth, h);
            }
            return null;
        } catch (Throwable t) {
            ExceptionUtils.caughtThrowable(t, "CachedContentService.populateAlbumArt");
            return null;
        }
        
    }
    
    /**
     * Default art is shown at once, then the loader runs. Non-blocking requests queue it on
     * ThreadUtils and return null; blocking ones run it on the current thread and return its
     * bitmap, which is null if the download failed.
     */
    protected static Bitmap fetchAlbumArt(Handler h, WeakReference<ImageView> imageViewRef, String albumId, int dipWidth, int width, int height, boolean addRadioOverlay, String cachedAlbumFilename, boolean blocking) {
        ImageView imageView = imageViewRef != null ? imageViewRef.get() : null;
        if(imageView != null){
            populateDefaultAlbumArt(imageView, dipWidth, h);
        }
        final BitmapURLLoader bitmapLoader = CachedContentService.getInstance().new BitmapURLLoader(h, imageViewRef, albumId, dipWidth, width, height, addRadioOverlay, cachedAlbumFilename);
        if (!blocking) {
            ThreadUtils.queueThread(bitmapLoader);        
        } else {
            bitmapLoader.run();
            return bitmapLoader.bm;
        }
        return null;
    }
    
    /**
     * Downloads one album image at the pixel size, posts it to the view if the view still exists,
     * and writes it to the cache file.
     */
    class BitmapURLLoader implements Runnable {
        final Handler h;
        final WeakReference<ImageView> imageViewRef;
        final String albumId;
        final int width;
        final int height;
        final boolean addRadioOverlay;
        final String cachedAlbumFilename;
        /**
         * Public so a blocking caller can read the result after run returns.
         */
        public Bitmap bm;
        
        public BitmapURLLoader(Handler h, WeakReference<ImageView> imageViewRef, String albumId, int dipWidth,
                int width, int height, boolean addRadioOverlay, String cachedAlbumFilename) {
            this.h = h;
            this.imageViewRef = imageViewRef;
            this.albumId = albumId;
            this.width = width;
            this.height = height;     
            this.addRadioOverlay = addRadioOverlay;
            this.cachedAlbumFilename = cachedAlbumFilename;
        }
        
        /**
         * The bitmap is written to disk even when the view is gone, so the next request finds a
         * cached file.
         */
        public void run(){
            try {
                String albumImageUrl = ImageUtils.getAlbumImageURL(albumId, width, height);
                Log.v("mog", "Fetching album " + albumId + " image url " + albumImageUrl);
                bm = HttpConnectionUtils.getBitmapFromURL(albumImageUrl, width, height);
                if (bm != null){
                    ImageView view = imageViewRef != null ? imageViewRef.get() : null;
                    if(view != null){
                        final ImageView imageView = view;
                        h.post(new Runnable() {
                            public void run() {
                                try {
                                    // If the view's tag now names another album, the view was
                                    // reused for other art and this result is dropped; a null tag
                                    // is accepted.
                                    if ( imageView.getTag() != null && !albumId.equals(imageView.getTag()) ) {
                                        // album art isn't valid anymore!!
                                        Log.v("mog", "imageView art has changed, not updating " + albumId + " -> " + imageView.getTag());
                                        return;
                                    }
                                    if (BitmapURLLoader.this.addRadioOverlay) {
                                        Bitmap bitmapWithRadio = ImageUtils.overlay(bm, radioBitmap);
                                        imageView.setImageBitmap(bitmapWithRadio);
                                    } else {
                                        imageView.setImageBitmap(bm);
                                        
                                    }
                                    // The tag is set after the image so later requests for this
                                    // album see it as already loaded.
                                    imageView.setTag(albumId);
                                } catch (Throwable t){
                                    ExceptionUtils.caughtThrowable(t, "CachedContentService.populateAlbumArt");
                                }
                            }
                        });
                    }
                    
                    // Cache the url stuff
                    cacheBitmap(bm, cachedAlbumFilename);
                    
                } else {
                    Log.e("CachedContentService.populateAlbumArt - Error loading image from URL:"+albumImageUrl, " Ended");
                }
            } catch (Throwable t) {
                ExceptionUtils.caughtThrowable(t, "CachedContentService.fetchAlbumArt");
            }
        }
    }

    
    /**
     * Cache hits set the view directly on the calling thread, while network loads post through h.
     * A view already tagged with this playlist id is left untouched.
     */
    public static void populatePlaylistArt(Handler h, ImageView imageView, Playlist playlist, int dipWidth, int dipHeight){
        try{
            final CachedContentService instance = getInstance();
            // convert dip to pixels using the context
            final float scale = instance.getValidContext().getResources().getDisplayMetrics().density;
            final int width = (int) (dipWidth * scale + 0.5f);
            final int height = (int) (dipHeight * scale + 0.5f);
            final String playlistId = playlist.getPlaylistId();
            // check the tag first
            String imageViewPlaylistId = (String) imageView.getTag();
            if(imageViewPlaylistId == null || !imageViewPlaylistId.equals(playlistId)){
                
                String cachedPlaylistFilename = cachedPlaylistFilename(playlistId, width, height);
                if(hasCachedFile(cachedPlaylistFilename)) {
                    try {
                        FileInputStream in = new FileInputStream(cachedPlaylistFilename);
                        Bitmap playlistArt = null;
                        // Convert the file to a bitmap and load into an image view
                        playlistArt = BitmapFactory.decodeStream(in);
                        if(playlistArt != null) {
                            imageView.setImageBitmap(playlistArt);
                            imageView.setTag(playlistId);
                        } else {
                            populateDefaultPlaylistArt(imageView, dipWidth);    
                        }
                    } catch (Throwable e1) {
                        ExceptionUtils.caughtThrowable(e1, "CachedContentService.populatePlaylistArt");
                        populateDefaultPlaylistArt(imageView, dipWidth);
                    }
                    // No Cached File with that exact name, look for the unscaled version
                } else if (scale != 1.0 && hasCachedFile(cachedPlaylistFilename(playlistId, dipWidth, dipHeight))) {
                    try {
                        FileInputStream in = new FileInputStream(cachedPlaylistFilename(playlistId, dipWidth, dipHeight));
                        Bitmap playlistArt = null;
                        // Convert the file to a bitmap and load into an image view
                        playlistArt = BitmapFactory.decodeStream(in);
                        if(playlistArt != null) {
                            playlistArt = Bitmap.createScaledBitmap(playlistArt, width, height, true);
                            imageView.setImageBitmap(playlistArt);
                            imageView.setTag(playlistId);
                        } else {
                            populateDefaultPlaylistArt(imageView, dipWidth);    
                        }
                    } catch (Throwable e1) {
                        ExceptionUtils.caughtThrowable(e1, "CachedContentService.populatePlaylistArt");
                        populateDefaultPlaylistArt(imageView, dipWidth);
                    }
                }
                
                else {
                    // Default art is shown first; a download is queued only when the playlist has
                    // an image URL that differs from the default one, and its result is saved
                    // under the pixel-sized name.
                    populateDefaultPlaylistArt(imageView, dipWidth);
                    if(playlist.getPlaylistImageUrl() != null && !playlist.getPlaylistImageUrl().equals(DEFAULT_PLAYLIST_IMAGE_URL)) {
                        ThreadUtils.queueThread(new Runnable() { 
                            public void run(){
                                try {
                                    Bitmap bm = HttpConnectionUtils.getBitmapFromURL(playlist.getPlaylistImageUrl(), width, height);
                                    if (bm != null){
                                        h.post(new Runnable() {
                                            public void run() {
                                                try{
                                                    imageView.setImageBitmap(bm);
                                                    imageView.setTag(playlistId);
                                                } catch (Throwable t){
                                                    ExceptionUtils.caughtThrowable(t, "CachedContentService.populatePlaylistArt");
                                                }
                                            }
                                        });
                                        // Cache the url stuff
                                        cacheBitmap(bm, cachedPlaylistFilename);
                                    } else {
                                        Log.e("CachedContentService.populatePlaylistArt - Error loading image from URL:"+playlist.getPlaylistImageUrl(), "Ended");
                                    }
                
                                } catch (Throwable t) {
                                    ExceptionUtils.caughtThrowable(t, "CachedContentService.populatePlaylistArt");
                                }
                       
                            }
                        });
    
                    }
                }
    
            }    
        } catch (Throwable t) {
            ExceptionUtils.caughtThrowable(t, "CachedContentService.populatePlaylistArt");
        }
    }
    
    /**
     * Always asks for 800 by 800, which lands in the LARGE bucket. A cached file is decoded inside
     * the posted Runnable, on the handler's thread, and passed to the callback even if decoding
     * gave null. On a miss a new thread downloads, posts the bitmap and writes the file.
     */
    protected void loadAlbumArt(final String albumId, final Handler handler, final AlbumArtRunnable runnable){
        try {
            if(albumId != null && albumId.length() > 0){
                final String cachedFilename = cachedAlbumFilename(albumId, 800, 800);
                if(hasCachedFile(cachedFilename)) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                FileInputStream in = new FileInputStream(cachedFilename);
                                Bitmap albumArt = null;
                                // Convert the file to a bitmap and load into an image view
                                albumArt = BitmapFactory.decodeStream(in);

                                runnable.run(albumArt);
                            } catch (Throwable t){
                                ExceptionUtils.caughtThrowable(t, "CachedContentService.loadAlbumArt");
                            }
                        }
                    });
                } else {
                    new Thread () {
                        public void run(){
                            try {
                                String albumImageURL = ImageUtils.getAlbumImageURL(albumId, 800, 800);
                                final Bitmap bm = HttpConnectionUtils.getBitmapFromURL(albumImageURL, 800, 800);
                                if (bm != null){
                                    handler.post(new Runnable() {
                                        public void run() {
                                            runnable.run(bm);
                                        }
                                    });
                                    // Cache the url stuff
                                    cacheBitmap(bm, cachedFilename);
                                } else {
                                    Log.e("CachedContentService.loadAlbumArt", "Error loading image from URL:"+albumImageURL);
                                }
                            } catch (Throwable t) {
                                ExceptionUtils.caughtThrowable(t, "CachedContentService.loadAlbumArt");
                            }
                            
                        }
                    }.start();
                }
            }
        } catch (Throwable t) {
            ExceptionUtils.caughtThrowable(t, "CachedContentService.loadAlbumArt");
        }
    }
    
    /**
     * Runs on the calling thread. A cached file wins; without one and without a connection it
     * returns null. A cached file that decodes to null also yields null, without trying the
     * network.
     */
    public static Bitmap loadAlbumArt(final String albumId, final Context context){
        try {
            Bitmap retVal = null;
            if(albumId != null && albumId.length() > 0){
                final String cachedFilename = cachedAlbumFilename(albumId, 800, 800);
                if(hasCachedFile(cachedFilename)) {
                    Log.d("CachedContentService.loadAlbumArt", "Loading Art from Cached file");
                    FileInputStream in = new FileInputStream(cachedFilename);
                    Bitmap albumArt = null;
                    // Convert the file to a bitmap and load into an image view
                    albumArt = BitmapFactory.decodeStream(in);
                    if (albumArt != null) {
                        return albumArt;
                    } else {
                        Log.d("CachedContentService.loadAlbumArt", "Decoded bitmap is null");
                    }
                } else if (!ConnectivityUtils.isConnected(context)) {
                    // Not connected
                    return null;
                } else {
                    String albumImageURL = ImageUtils.getAlbumImageURL(albumId, 800, 800);
                    final Bitmap bm = HttpConnectionUtils.getBitmapFromURL(albumImageURL, 800, 800);
                    if (bm != null){
                        // Cache the url stuff
                        cacheBitmap(bm, cachedFilename);
                        retVal = bm;
                    } else {
                        Log.d("CachedContentService.loadAlbumArt", "Error loading image from URL:"+albumImageURL);
                    }
                }
            } else {
                Log.d("CachedContentService.loadAlbumArt", "AlbumId is null");
            }    
            return retVal;
        } catch (Exception e) {
            Log.e("CachedContentService.loadAlbumArt", e.getMessage(), e);
            return null;
        }        
    }
    
    /**
     * Like the static loadAlbumArt, but the dimension is in dip and is converted with the display
     * density. It does not check connectivity before downloading.
     */
    public static Bitmap loadAlbumArtBitmap(final String albumId, final int dimension){
        try {
            Bitmap retVal = null;
            if(albumId != null && albumId.length() > 0){
                final CachedContentService instance = getInstance();
                // convert dip to pixels using the context
                final float scale = instance.getValidContext().getResources().getDisplayMetrics().density;
                
                int dimen = (int) (dimension * scale + 0.5f);
                
                final String cachedFilename = cachedAlbumFilename(albumId, dimen, dimen);
                if(hasCachedFile(cachedFilename)) {
                    Log.d("CachedContentService.loadAlbumArtBitmap", "Loading Art from Cached file");
                    FileInputStream in = new FileInputStream(cachedFilename);
                    Bitmap albumArt = null;
                    // Convert the file to a bitmap and load into an image view
                    albumArt = BitmapFactory.decodeStream(in);
                    if (albumArt != null) {
                        return albumArt;
                    } else {
                        Log.d("CachedContentService.loadAlbumArtBitmap", "Decoded bitmap is null");
                    }
                } else {
                    String albumImageURL = ImageUtils.getAlbumImageURL(albumId, dimen, dimen);
                    final Bitmap bm = HttpConnectionUtils.getBitmapFromURL(albumImageURL, dimen, dimen);
                    if (bm != null){
                        // Cache the url stuff
                        cacheBitmap(bm, cachedFilename);
                        retVal = bm;
                    } else {
                        Log.d("CachedContentService.loadAlbumArtBitmap", "Error loading image from URL:"+albumImageURL);
                    }
                }
            } else {
                Log.d("CachedContentService.loadAlbumArtBitmap", "AlbumId is null");
            }    
            return retVal;
        } catch (Throwable t) {
            ExceptionUtils.caughtThrowable(t, "CachedContentService.loadAlbumArtBitmap");
            return null;
        }        
    }
        
    /**
     * Posts the change through h when given, otherwise applies it on the calling thread; sizes
     * with no matching drawable leave the view unchanged.
     */
    public static void populateDefaultAlbumArt(final ImageView imageView, final int dimension, Handler h) {
        if(imageView != null){
            final Runnable r = new Runnable(){
                public void run(){
                    int resource = getDefaultAlbumArt(dimension);
                    if(resource != -1){
                        imageView.setImageResource(resource);
                    }
                }
            };
            if(h != null){
               h.post(r);
            } else {
               r.run();
            }
        }
    }
    
    /**
     * Exact matches only: 50 gives the 50-pixel drawable, 280 the album page drawable, and any
     * other value such as 100 gives -1.
     */
    public static int getDefaultAlbumArt(int dimension) {
        return dimension == 50 ? R.drawable.default_album_art_50px :
            dimension == 44 ? R.drawable.default_album_art_44px :
            dimension == 88 ? R.drawable.default_album_art_88px :
            dimension == 60 ? R.drawable.default_album_art_60px :
            dimension == 280 ? R.drawable.default_album_art_album_page : -1;
    }
      
    /**
     * File.mkdir creates one level only, so each folder is made parent first.
     */
    private static void setupStorageDirectories() {
        // MOG
        File mogFolder = new File(Environment.getExternalStorageDirectory(), "MOG");
        if(!mogFolder.exists()){
            mogFolder.mkdir();
        }
        
        // MOG/imagecache
        File mogImageCache = new File(Environment.getExternalStorageDirectory(), "MOG/imagecache");
        if(!mogImageCache.exists()){
            mogImageCache.mkdir();
        }
        
        // MOG/imagecache/browse
        File mogImageBrowseCache = new File(Environment.getExternalStorageDirectory(), "MOG/imagecache/browse");
        if(!mogImageBrowseCache.exists()){
            mogImageBrowseCache.mkdir();
        }
        
        // MOG/imagecache/downloads
        File mogImageDownloadsCache = new File(Environment.getExternalStorageDirectory(), "MOG/imagecache/downloads");
        if(!mogImageDownloadsCache.exists()){
            mogImageDownloadsCache.mkdir();
        }
    }
    
    /**
     * Both sides must pass each threshold. 90x90 is THUMBNAIL, 150x150 SMALL, 300x300 MEDIUM,
     * 800x800 LARGE. 300x150 is SMALL because the height is not over 200, and 500x300 is LARGE
     * because the width is over 480.
     */
    private static String artSize(int width, int height) {
        return width > 100 && height > 100 ? 
                width > 200 && height > 200 ?
                        width <= 480 && height <= 480 ? MEDIUM : LARGE
                      : SMALL
                : THUMBNAIL;
    }
    
    protected static void populateDefaultPlaylistArt(ImageView imageView, int dimension){
       imageView.setImageResource(R.drawable.default_playlist);
    }

    /**
     * Sizes in the same bucket share one file, so a 150-pixel and a 200-pixel request both read
     * and write the SMALL file.
     */
    public static String cachedAlbumFilename(String albumId, int width, int height){
        File albumDir = new File(Environment.getExternalStorageDirectory(), "MOG/imagecache/browse");
        if (!albumDir.exists())
            setupStorageDirectories();

        File f = new File(albumDir, "mog-album-"+albumId+"-" + artSize(width, height));
        return f.getAbsolutePath();
    }

    /**
     * Same naming as cachedAlbumFilename, but in the downloads folder, which
     * checkAndClearBrowseCache does not delete.
     */
    public static String cachedDownloadedAlbumFilename(String albumId, int width, int height){
        File albumDir = new File(Environment.getExternalStorageDirectory(), "MOG/imagecache/downloads");
        if (!albumDir.exists())
            setupStorageDirectories();
    
        File f = new File(albumDir, "mog-album-"+albumId+"-" + artSize(width, height));
        return f.getAbsolutePath();
    }

    protected static String cachedPlaylistFilename(String playlistId, int width, int height){
        File playlistDir = new File(Environment.getExternalStorageDirectory(), "MOG/imagecache/browse");
        if (!playlistDir.exists())
            setupStorageDirectories();
    
        File f = new File(playlistDir, "mog-playlist-"+playlistId+"-" + artSize(width, height));
        return f.getAbsolutePath();
    }
    
    protected static String cachedDownloadedPlaylistFilename(String playlistId, int width, int height){
        File playlistDir = new File(Environment.getExternalStorageDirectory(), "MOG/imagecache/downloads");
        if (!playlistDir.exists())
            setupStorageDirectories();
    
        File f = new File(playlistDir, "mog-playlist-"+playlistId+"-" + artSize(width, height));
        return f.getAbsolutePath();
    }
    
    /**
     * Any error while checking is reported and treated as no file.
     */
    public static boolean hasCachedFile(String cachedFilename) {
        boolean ret = false;
        try{
            File cached = new File(cachedFilename);
            return ret = cached.exists();    
        } catch (Throwable t){
            ExceptionUtils.caughtThrowable(t, "CachedContentService.hasCachedFile");
        }
        return ret;            
    }    

    /**
     * The flag is read only after each sleep-and-clear cycle, so setting it false stops the loop
     * after the current cycle. An interrupt cuts the sleep short, is logged, and the loop
     * continues.
     */
    public class CacheExpirationThread extends Thread {
        
        public boolean shouldClearCache = true;
        
        public void run(){
            do {
                try {
                    Log.d("CacheExpirationThread", "Waiting 4 hours to clear API cache");
                    sleep(CACHE_CLEAR_INTERVAL);
                    Log.d("CacheExpirationThread", "Clearing API cache");
                    CachedContentService.clearCachedAPIResults();
                } catch (InterruptedException e){
                    Log.e("CacheExpirationThread.sleep", e.getMessage(), e);
                } catch (Throwable t) {
                    ExceptionUtils.caughtThrowable(t, "CachedContentService.cachePlaylistArt");
                }
            } while (shouldClearCache);
        }
        
        
        
    }
    
    
    /**
     * Runs on a new thread and looks only at files directly in the top-level folder, deleting
     * those whose name contains "cached-" and that were last modified more than an hour ago.
     */
    public static void clearCachedAudio() {

        new Thread(new Runnable() {
            public void run() {  

                try {
                    File dir = new File(Environment.getExternalStorageDirectory(),"MOG/");
    
                    if (dir.exists()) {
                        File[] downloadedFiles = dir.listFiles();
                        for (int i = 0; i < downloadedFiles.length; i++)
                        {
                            String fileName = downloadedFiles[i].getName();
                            if (!downloadedFiles[i].isDirectory() && 
                                    fileName.contains("cached-") && 
                                    downloadedFiles[i].lastModified() < System.currentTimeMillis() - CACHE_STALE_AUDIO_INTERVAL) {
                                Log.i("Deleting downloaded file: ", downloadedFiles[i].getAbsolutePath());
                                downloadedFiles[i].delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("CachedContentService.clearBrowseCache", "Exception clearing audio cache.");
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Deletes album and playlist art files stored directly in the top-level folder, skipping
     * subfolders, then records a preference so cacheBitmap does not start this again.
     */
    public static void clearLegacyCache() {
        new Thread(new Runnable() {
            public void run() {  

                try {
                    File dir = new File(Environment.getExternalStorageDirectory(),"MOG/");
    
                    if (dir.exists()) {
                        File[] downloadedFiles = dir.listFiles();
                        for (int i = 0; i < downloadedFiles.length; i++)
                        {
                            String fileName = downloadedFiles[i].getName();
                            if (!downloadedFiles[i].isDirectory() && 
                                    (fileName.contains("mog-album-") || fileName.contains("mog-playlist-"))) {
                                Log.i("Deleting downloaded file: ", downloadedFiles[i].getAbsolutePath());
                                downloadedFiles[i].delete();
                            }
                        }
                    }
                    Preferences.put(context, "hasClearedLegacyCache", "true");
                } catch (Exception e) {
                    Log.e("CachedContentService.clearBrowseCache", "Exception clearing legacy cache.");
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * The check time is stamped first, so even a failed check delays the next one by an hour. If
     * the browse folder exceeds 250 MB it is deleted whole and recreated; for example 300000000
     * bytes is about 286.1 MB and is cleared.
     */
    public static void checkAndClearBrowseCache() {
        try {
            lastCheckForClearTime = System.currentTimeMillis();
            File f = new File(Environment.getExternalStorageDirectory(),"MOG/imagecache/browse");
            if (f.exists()) {
                long size = FileUtils.getFolderSize(f);
                // Convert bytes to MB
                float mb = size / 1048576f;
                if (mb > BROWSE_CACHE_MAX_SIZE_MB) {
                    FileUtils.deleteDirectory(f);
                    setupStorageDirectories();
                    Log.v("CacheContentService", "Cleared Browse Cache, it was using "+mb+"MB");
                }
            }
        } catch (Exception e) {
            Log.e("CachedContentService.clearBrowseCache", "Exception clearing browse cache.");
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized, so the cleanup check and file writes from concurrent loaders run one at a
     * time. The audio and legacy cleanups start their own threads, while the browse-folder check
     * runs inline. PNG is lossless, so the quality argument 0 has no effect.
     */
    public static synchronized void cacheBitmap(Bitmap bm, String filename) {
        
        //Checks if the cache needs to be cleared
        if (lastCheckForClearTime == -1 || lastCheckForClearTime < System.currentTimeMillis() - CACHE_CHECK_FOR_CLEAR_INTERVAL) {
            String cleared = Preferences.get(context, "hasClearedLegacyCache");
            if (cleared == null || "".equals(cleared)) {
                clearLegacyCache();
            }
            clearCachedAudio();
            checkAndClearBrowseCache();
        }
        
        if(bm != null && filename != null){
            try {
                FileOutputStream out = new FileOutputStream(filename);
                bm.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException fnfe){
                // Unable to access SD card storage...
                String alertMessage = "Does your device have an SD Card in place?  Please add one to cache files.";
                // The message depends on whether the failure mentions "Permission denied".
                if(fnfe.getMessage().contains("Permission denied")) {
                    alertMessage = "Does your device have an SD Card in place?  Please add (or unmount) one to cache files.";
                }
                Log.e("CachedContentService.cacheBitmap", alertMessage);
                
                // The alert is shown at most once per process; later failures are only logged.
                if (!hasShownSDCardError) {
                     ContextIndependentAlerter.showAlert("SD Card Error", alertMessage, true);
                }
                hasShownSDCardError = true;
            } catch (Throwable t) {
                ExceptionUtils.caughtThrowable(t, "CachedContentService.cacheBitmap");
            }
        }
    }
        
    private static boolean hasShownSDCardError = false;
 
    
    /**
     * Screen width minus a 20-dip margin, with a floor of 300. At 480 pixels and density 1.5 this
     * gives 480 - 30 + 0.5 = 450.5, so 450; at 320 and density 1.0 it gives 300.
     */
    private static int getMediumWidth(Activity ctx) {
        Display display = ctx.getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();
        
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float density = dm.density;
        if (density >= 0.0f) {
          width = (int) (width - 20 * dm.density + 0.5f);
        }
        
        if(width <= 300) width = 300;
        return width;
    }
    
    /**
     * Downloads on the calling thread a 60-pixel thumbnail and a screen-width image into the
     * downloads folder, skipping sizes whose file exists. Each bitmap is recycled after writing
     * because only the file is needed.
     */
    public static void cacheDownloadedAlbumArt(String albumId, Activity ctx){
        try {
            String cachedThumbnailAlbumFilename = cachedDownloadedAlbumFilename(albumId, 60, 60);
            int mediumWidth = getMediumWidth(ctx);
            String cachedMediumAlbumFilename = cachedDownloadedAlbumFilename(albumId, mediumWidth, mediumWidth);
            if(!hasCachedFile(cachedThumbnailAlbumFilename)){ 
                Bitmap bitmap = HttpConnectionUtils.getBitmapFromURL(ImageUtils.getAlbumImageURL(albumId, 60, 60), 60, 60);
                cacheBitmap(bitmap, cachedThumbnailAlbumFilename);
                if(bitmap != null) {
                    try{
                        bitmap.recycle();
                    } catch (Throwable t) {
                        ExceptionUtils.caughtThrowable(t, "CachedContentService.cacheAlbumArt");
                    }
                }
            }
            
            if(!hasCachedFile(cachedMediumAlbumFilename)){
                Bitmap bitmap = HttpConnectionUtils.getBitmapFromURL(ImageUtils.getAlbumImageURL(albumId, mediumWidth, mediumWidth), mediumWidth, mediumWidth);
                cacheBitmap(bitmap, cachedMediumAlbumFilename);
                if(bitmap != null) {
                    try{
                        bitmap.recycle();
                    } catch (Throwable t) {
                        ExceptionUtils.caughtThrowable(t, "CachedContentService.cacheAlbumArt");
                    }
                }
            }
        } catch (Throwable t) {
            ExceptionUtils.caughtThrowable(t, "CachedContentService.cacheAlbumArt");
        }
    }
    
    /**
     * Same idea as cacheDownloadedAlbumArt, but each missing size is fetched on its own new
     * thread, so the method returns before the files exist. The medium image is requested at 200
     * by 200 and sized to mediumWidth.
     */
    public static void cacheDownloadedPlaylistArt(final Playlist playlist, Activity ctx){
        try {
            String cachedThumbnailPlaylistFilename = cachedDownloadedPlaylistFilename(playlist.getPlaylistId(), 60, 60);
            final int mediumWidth = getMediumWidth(ctx);
            final String cachedMediumPlaylistFilename = cachedDownloadedPlaylistFilename(playlist.getPlaylistId(), mediumWidth, mediumWidth);
            if(!hasCachedFile(cachedThumbnailPlaylistFilename)){ 
                new Thread(new Runnable() {
                    Bitmap bitmap = null;
                    public void run() {
                        try{
                            bitmap = HttpConnectionUtils.getBitmapFromURL(ImageUtils.getPlaylistImageURL(playlist.getPlaylistId(), 60, 60), 60, 60);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(bitmap != null) {
                            cacheBitmap(bitmap, cachedThumbnailPlaylistFilename);
                            try{
                                if(bitmap != null){
                                    bitmap.recycle();
                                    bitmap = null;
                                }    
                            } catch (Throwable t) {
                                ExceptionUtils.caughtThrowable(t, "CachedContentService.cachePlaylistArt");
                            }

                        }    
                    }
                }).start();
            }
            
            if(!hasCachedFile(cachedMediumPlaylistFilename)){
                new Thread(new Runnable() {
                    public void run() {
                        Bitmap bitmap = null;
                        try {
                            bitmap = HttpConnectionUtils.getBitmapFromURL(ImageUtils.getPlaylistImageURL(playlist.getPlaylistId(), 200, 200), mediumWidth, mediumWidth);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        if(bitmap != null) {
                            cacheBitmap(bitmap, cachedMediumPlaylistFilename);
                            if(bitmap != null){
                                try{
                                    bitmap.recycle();
                                } catch (Throwable t) {
                                    ExceptionUtils.caughtThrowable(t, "CachedContentService.cachePlaylistArt");
                                }
                            }    
                        }
                    }
                }).start();
            }
        
        } catch (Throwable t) {
            ExceptionUtils.caughtThrowable(t, "CachedContentService.cachePlaylistArt");
        }
    }
    
    protected static void checkAndClearBrowseArtCache() {
        
    }

    /**
     * Recycles the bitmap currently shown by the image view and clears it.
     * @param im - The imageView that needs cleaned up.
     */
    public static void cleanUpPreviousBitmap(ImageView im) {
        try {
            Drawable d = im.getDrawable();
            if (d instanceof BitmapDrawable) {
                ((BitmapDrawable)d).getBitmap().recycle();
            }
            // Clearing the view after recycling keeps it from drawing the recycled bitmap.
            im.setImageBitmap(null);
        } catch (NullPointerException e) {
            Log.v("NowPlaying", "Exception trying to recylce albumArt: "+e.toString());
        }
    }
    
    /**
     * A count of 0 means the rest of the list, and the count is clipped to what is left. With 10
     * items, index 8 and count 5 give count 2 and items 8 and 9; index 3 and count 0 give 7 items.
     * An index past the end sets info.count to 0 and returns null. The result is a view backed by
     * the list.
     */
    public static <T> List<T> getSubList(List<T> list, int index, int count, PaginationResultInfo info){
        List<T> subList = null;
        if(list != null){
            if(count == 0){
                count = list.size();
            }
            
            if(index < list.size()){
            
                if(index + count > list.size()){
                    count = list.size() - index;
                }
            } else {
                count = 0;
            }
            if(info != null){
                info.index = index;
                info.count = count;
            }
            subList = index < list.size() ? list.subList(index, index + count) : null;
        }
        return subList;
    }
    
    public static boolean shouldUseCachedAPIResults(String url){
        return true;
    }
    
    public static void putAPIResults(String url, Object object){
        putAPIResults(url,object,null);
    }
    
    /**
     * Null results are not cached. Storing clears the URL's dirty flag, and URLs containing
     * "bookmarks" in any letter case also get a timestamp, which starts their fifteen-minute
     * lifetime.
     */
    public static void putAPIResults(String url, Object object, PaginationResultInfo inInfo){
        if(shouldUseCachedAPIResults(url) && object != null){
            CachedContentService instance = getInstance();
            synchronized(instance.cachedAPIResults){
                instance.cachedAPIResults.put(url, instance.new CachePaginatedResult(object, inInfo));
            }
            dirtyCache.put(url, false);
            
            if(url.toLowerCase().indexOf("bookmarks") >= 0) {
                setUserCachePutTimestamp(url);
            }
        }
    }
    
    public static Object getAPIResults(String url){
        return getAPIResults(url,null);
    }

    
    /**
     * Returns null when the entry is stale or missing. Only the total is copied into inInfo, so
     * the caller's index and count stay as they were. A stale entry stays in the map until a new
     * put replaces it.
     */
    public static Object getAPIResults(String url, PaginationResultInfo inInfo){
        if(shouldUseCachedAPIResults(url) && !getShouldRefreshCache(url)) {
            
            CachedContentService instance = getInstance();
            synchronized(instance.cachedAPIResults){
                CachePaginatedResult retVal = (CachePaginatedResult)instance.cachedAPIResults.get(url);
                if(retVal != null){
                    if(inInfo != null){
                        inInfo.total = retVal.info != null ? retVal.info.total : 0;
                    }
                    return retVal.object;
                } 
            }
   
        }
        return null;
    }

    /**
     * Empties only the result map; dirty flags and bookmark timestamps stay, and a flag set to
     * true still marks that URL stale after it is stored again.
     */
    public static void clearCachedAPIResults(){
        CachedContentService instance = getInstance();
        synchronized(instance.cachedAPIResults){
            instance.cachedAPIResults.clear();
        }
    }
   
    
}
