/*
 * Base activity that the app's screens extend: it starts and binds the music service, wires the
 * shared title-bar and playback buttons, and keeps those buttons in step with player and
 * play-queue events. onCreate starts the service if needed and binds to it. Because binding is
 * asynchronous, mogService and every service getter stay null until onServiceConnected runs; that
 * callback then calls onPostBind, which registers this activity as a player and play-queue
 * listener. Subclasses call initControls after setting their layout. Screen-specific behaviour is
 * chosen by comparing the concrete class name, and state shared across screens (play state, queue
 * position, radio panel visibility) lives in Preferences.
 */
package com.belretro.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.Facebook;
import com.belretro.android.R;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.media.MogMediaPlayerListener;
import com.belretro.android.receiver.MediaPlayerCommandBroadcastReceiver;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.PlayQueueServiceListener;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.MogUtils;
import com.belretro.android.util.NotificationUtils;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.view.DoubleTapImageButton;
import com.belretro.api.model.Track;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Behaviour differences between screens come from comparing getClass().getName() with fully
 * qualified names, so renaming or moving HomePage, Settings, PlayQueue, NowPlaying, Help or
 * WebViewActivity silently changes which branches run.
 */
public class BaseActivity extends Activity implements MogMediaPlayerListener, PlayQueueServiceListener  {

	public static final String ACTION_PHONE_STATE_CHANGED = "android.intent.action.SERVICE_STATE";

	/**
	 * Ids passed to showDialog and built in onCreateDialog; any other id gets the generic dialog
	 * with the unknown message.
	 */
	public static final int LOADING_DIALOG = 1;
	public static final int REDIRECTING_DIALOG = 2;
	
	// Main menu button constants
	protected static final int HOME_MENU_ITEM = Menu.FIRST;
	/**
	 * Ids run consecutively from Menu.FIRST. onCreateOptionsMenu adds only the settings and quit
	 * items, while onOptionsItemSelected also reacts to HELP_MENU_ITEM.
	 */
	protected static final int PREVIOUS_TRACK_MENU_ITEM = Menu.FIRST + 1;
	protected static final int PLAY_PAUSE_MENU_ITEM = Menu.FIRST + 2;
	protected static final int NEXT_MENU_ITEM = Menu.FIRST + 3;
	protected static final int RADIO_MENU_ITEM = Menu.FIRST + 4;
	protected static final int OFFLINE_MENU_ITEM = Menu.FIRST + 5;
	protected static final int SETTINGS_MENU_ITEM = Menu.FIRST + 6;
	protected static final int HELP_MENU_ITEM = Menu.FIRST + 7;
	protected static final int QUIT_MENU_ITEM = Menu.FIRST + 8;
	
	/**
	 * Built in onCreate; pressing Back while it has focus dismisses it and also finishes the
	 * activity.
	 */
	public ProgressDialog loadingDialog;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; all four service getters
	 * return null while it is null.
	 */
	protected MogService mogService;
	         
    /**
     * Created in onCreate on the thread that runs the lifecycle; listener callbacks and worker
     * threads post view changes through it.
     */
    protected Handler handler;	
    /**
     * Boxed flag defaulting to false; when true, the home button on Settings shows the disabled
     * image and its click does nothing.
     */
    protected Boolean signedOutUser = false;
	/**
	 * When true, onCreate starts the service even if an instance already exists.
	 */
	protected boolean shouldStartService;
	
	protected BroadcastReceiver connectivityReceiver;
	
	protected RelativeLayout offlineModeSubheader;
	protected TextView navBarTitle;
	protected ImageButton playControlHomeButton;
	protected Button playQueueNavBarButton;
	protected ImageButton playControlPreviousButton;
	protected ImageButton playControlPlayPauseButton;
	protected ImageButton playControlNextButton;
	protected ImageButton playControlRadioButton;	
	protected DoubleTapImageButton playqueueButton;
	protected ImageView repeatIndicator;
	protected ImageView shuffleIndicator;
	protected ImageView repeatIndicatorOffline;
	protected ImageView shuffleIndicatorOffline;
	protected LinearLayout radioControls;
	protected ToggleButton radioModeToggleButton;
	protected SeekBar radioSeekBar;
	protected TextView radioArtistOnlyTextView;
	protected TextView radioSimilarArtistsTextView;
	
    /**
     * Filled in onCreate and used only by the reflective media button registration.
     */
    private AudioManager audioManager;
    /**
     * Names MediaPlayerCommandBroadcastReceiver in this package as the target for media button
     * events.
     */
    private ComponentName remoteControlResponder;
    
    /**
     * Resolved once by the static initializer; a null value makes registration or unregistration
     * return without doing anything.
     */
    private static Method registerMediaButtonEventReceiver;
    private static Method unregisterMediaButtonEventReceiver;
    
    /**
     * The dialog most recently shown by showAlert; cleared when its OK button is pressed.
     */
    private AlertDialog alertDialog;
    /**
     * Set by the three-argument showAlert and reset by dismissAlert; the two-argument showAlert
     * leaves it unchanged.
     */
    private Boolean alertExternallyDismissable = false;
	
    // Look up the media button event receiver methods once for the class.
    static {
        initializeRemoteControlRegistrationMethods();
    }
    	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mFacebook is created and restored before anything else, because onActivityResult hands
		// every result to it.
		mFacebook = new Facebook(getResources().getString(R.string.facebook_app_id));
		SessionStore.restore(mFacebook, this);
		
	    // Initialize and handle the processing dialog.
        loadingDialog = new ProgressDialog(this);
   		loadingDialog.setMessage("Loading...");
   		// Back both dismisses the dialog and finishes the activity. Other keys return false, so
   		// the dialog's default key handling still applies.
   		loadingDialog.setOnKeyListener(
   			new DialogInterface.OnKeyListener() {
   				@Override
   				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
   					boolean keyHandled = false;
   					if (keyCode==KeyEvent.KEYCODE_BACK) {
   						loadingDialog.dismiss();
   						finish();
   						keyHandled = true;
   					}
   					return keyHandled;
   				}
   				
   			}
   		);  

	    // Hands this activity and its application context to CachedContentService; onPause and
	    // onDestroy later report pauseActivity and stopActivity for the same instance.
	    CachedContentService.setUnsetStartupAppContext(this);
		CachedContentService.setUnsetStartupActivityContext(this);
   		
   		CachedContentService.setLastSavedActivity(this);
   		CachedContentService.setLastSavedAppContext(getApplicationContext());
   		
        // The volume control buttons adjust the music stream by default.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);	
        
        // Created before binding, so callbacks arriving after the connection can post to it.
        handler = new Handler();
        // bindService below passes flags 0, which does not create the service. Without this start,
        // the connection would never arrive when no instance exists.
        if (shouldStartService || (MogService.getInstance() == null)) {
        	startService(new Intent(this, MogService.class));
        }
        
        bindService(new Intent(this, MogService.class), mogServiceConnection, 0);
        
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        remoteControlResponder = new ComponentName(getPackageName(),
        		MediaPlayerCommandBroadcastReceiver.class.getName());
        
        // Typed keys that nothing else handles start a local search.
        this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
		// Binding is still pending here, so the player is normally null and nothing changes;
		// onServiceConnected repeats this check once the service exists.
		checkAndSetPauseButton();
    }

	/**
	 * Connection shared by every bind and unbind call in this class, so onStop unbinds exactly
	 * what onCreate or onRestart bound.
	 */
	protected ServiceConnection mogServiceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// The order matters: mogService must be set before onPostBind and the button checks,
    		// because they reach the player and queue through the getters.
    		mogService=((MogService.LocalBinder)service).getService();
       		onPostBind();
       		checkAndSetPauseButton();
      		// Radio controls are set up only when initControls found the radio layout, and never
      		// on the PlayQueue screen.
      		if (radioControls != null && !BaseActivity.this.getClass().getName().equals("com.belretro.android.activity.PlayQueue")) {
      			initRadioModeControls();
      		}
       	}
       	
    	public void onServiceDisconnected(ComponentName className) { 
    		// Only clears the reference; the listeners added in onPostBind are not removed here.
    		mogService = null;
       	}
    };
        
    /**
     * A stored empty string counts as no token.
     */
    protected boolean hasApiToken() {    	
    	String apiToken = Preferences.getApiToken(this);    	
    	return (apiToken != null && apiToken.length() > 0);
    }
    
    /**
     * Only the exact stored string "true" counts as past due; a missing value or any other text is
     * false.
     */
    protected boolean isPastDue() {
    	String pastDue = Preferences.get(this, "subscriptionPastDue");
    	return (pastDue != null && pastDue.equals("true"));
    }
    
    
	@Override
	protected void onResume()
	{
	    super.onResume();    	
    	
    	// Skipped until the service is bound. On the first resume onCreate has already recorded
    	// this activity.
    	if(mogService != null)
    	{
	   		CachedContentService.setLastSavedActivity(this);
	   		CachedContentService.setLastSavedAppContext(getApplicationContext());
    	}    		    	
    	
    	toggleTitlebarPlayQueueButtonVisibility();
    	
    	// Either the forced or the temporary offline preference shows the header. Both header
    	// methods are empty here and exist for subclasses to override.
    	if (Preferences.forceOfflineMode(this) || Preferences.temporaryOfflineMode(this))
    	{
    		showOfflineModeHeader();
    	}
    	else
    	{
    		hideOfflineModeHeader();
    	}    	
    	
    	updateRepeatShuffleIndicators();    
    	
    	// Show any alerts..
    	if(ContextIndependentAlerter.hasBackgroundAlert())
    	{    		
    		ContextIndependentAlerter.showBackgroundAlerts();
    	}

    	// Registration repeats on every resume, but unregistration happens only in onDestroy.
    	registerRemoteControl();
	}
	
    @Override
    protected void onStart()
    {
    	super.onStart();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Reports the pause to CachedContentService after the platform's own handling.
    	CachedContentService.pauseActivity(this);
    }

	@Override
    protected void onRestart()
    {
	    super.onRestart();

	    // With no connectivity no rebind happens. unbindService in onStop does not trigger
	    // onServiceDisconnected, so mogService keeps its last value.
	    if (!ConnectivityUtils.isConnected(this)) {	    	
	    	Log.d("BaseActivity","Could not bind mogService in onRestart due to no connectivity.");
	    } else {
	    	try {
		    	// An existing instance only needs binding. Otherwise the service is started first,
		    	// because a bind with flags 0 will not create it.
		    	if (MogService.getInstance() != null) {
		    		bindService(new Intent(this, MogService.class), mogServiceConnection, 0);	    	
		    	} else if (shouldStartService || (MogService.getInstance() == null)) {
		        	startService(new Intent(this, MogService.class));
		        	bindService(new Intent(this, MogService.class), mogServiceConnection, 0);
		        }
	    	} catch(Throwable t) { 
	    		// Any failure is logged and swallowed, so the restart continues without a binding.
	    		ExceptionUtils.caughtThrowable(t, "BaseActivity.onRestart");
	    	}
	    }    	
	}
    
	@Override
    protected void onStop()
    {
    	super.onStop();
    	try { 
        	// Unbinding and removing the player listener share one try; if unbinding throws, the
        	// player listener stays registered.
        	unbindService(mogServiceConnection);        	
        	if(getMogMediaPlayer() != null)
        	{
        		getMogMediaPlayer().removeMogMediaPlayerListener(this);
        	}
    	} catch (Throwable t) {
    		ExceptionUtils.caughtThrowable(t, "BaseActivity.onStop");
    	}
    	// Kept outside the try, so the play-queue listener is removed even when unbinding failed.
    	if(getPlayQueueService() != null)
    	{
    		getPlayQueueService().removePlayQueueServiceListener(this);
    	}
    }
	
    @Override
    protected void onDestroy() {
    	// Removes the queue listener again in case onStop did not, then reports the stop before
    	// the platform tears the activity down.
    	PlayQueueService pqs = getPlayQueueService();
    	if (pqs != null) {
    		pqs.removePlayQueueServiceListener(this);
    	}
    	CachedContentService.stopActivity(this);    	
    	super.onDestroy();    	
    	// Pairs with the registration made on every onResume.
    	unregisterRemoteControl();
    }	
    
    @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		 super.onActivityResult(requestCode, resultCode, data);		
		 // Forwards every result, whatever its request code, to mFacebook so its authorization
		 // flow can finish.
		 mFacebook.authorizeCallback(requestCode, resultCode, data);
	 }
    
	/**
	 * Must run after the subclass sets its layout, since it looks up views by id. Views absent
	 * from a layout stay null, and their wiring is skipped wherever a null check guards it.
	 */
	protected void initControls(){		
		final String clazzName = this.getClass().getName();
				
		navBarTitle = (TextView) findViewById(R.id.nav_bar_title);			
		playControlHomeButton = (ImageButton) findViewById(R.id.playcontrol_home_button);				
		playControlPreviousButton = (ImageButton) findViewById(R.id.playcontrol_prev_button);
		playControlPlayPauseButton = (ImageButton) findViewById(R.id.playcontrol_playpause_button);
		playControlNextButton = (ImageButton) findViewById(R.id.playcontrol_next_button);		
		playControlRadioButton = (ImageButton) findViewById(R.id.playcontrol_radiomode_button);				
		playqueueButton = (DoubleTapImageButton) findViewById(R.id.titlebar_playqueue_button);
		
		// HomePage shows the home button disabled, and so does Settings when the user is signed
		// out.
		if(clazzName.equals("com.belretro.android.activity.HomePage") || (clazzName.equals("com.belretro.android.activity.Settings") && signedOutUser)) {
			playControlHomeButton.setImageResource(R.drawable.playqueue_home_disabled);
		} 	
			
		repeatIndicator = (ImageView) findViewById(R.id.repeat_indicator);
		shuffleIndicator = (ImageView) findViewById(R.id.shuffle_indicator);
		
		repeatIndicatorOffline = (ImageView) findViewById(R.id.repeat_indicator_offline);
		shuffleIndicatorOffline = (ImageView) findViewById(R.id.shuffle_indicator_offline);		
		
		offlineModeSubheader = (RelativeLayout) findViewById(R.id.offline_mode_subheader);
												
		// Radio Controls
		radioControls = (LinearLayout) findViewById(R.id.playqueue_radio_controls);
		radioModeToggleButton =  (ToggleButton) findViewById(R.id.playqueue_radio_toggle_button);
		radioSeekBar = (SeekBar) findViewById(R.id.playqueue_radio_seek_bar);
		radioArtistOnlyTextView = (TextView) findViewById(R.id.playqueue_radio_artist_only_textview);
		radioSimilarArtistsTextView = (TextView) findViewById(R.id.playqueue_radio_similar_artists_textview);
		
		final BaseActivity activity = this;	
		
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomePage and finishes the screens above
		// it. PlayQueue and HomePage get no home listener at all.
		if (playControlHomeButton != null && !clazzName.equals("com.belretro.android.activity.PlayQueue") && !clazzName.equals("com.belretro.android.activity.HomePage")) {
			playControlHomeButton.setOnClickListener(new View.OnClickListener(){				
				@Override
				public void onClick(View v) {
					if(!signedOutUser) {
						Intent i = new Intent(activity, HomePage.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}					
				}
			});
		}
		
		// Tap wiring per screen: on NowPlaying both taps open PlayQueue; on PlayQueue both taps
		// open NowPlaying; on any other screen a single tap opens PlayQueue and a double tap opens
		// NowPlaying.
		if (playqueueButton != null) {			
			if(!clazzName.equals("com.belretro.android.activity.PlayQueue")) {
				if(clazzName.equals("com.belretro.android.activity.NowPlaying")) {					
					Runnable goToPlayQueue = new Runnable() {

						@Override
						public void run() {
							Intent i = new Intent(activity, PlayQueue.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					
							startActivity(i);
						}												
					};
					
					playqueueButton.setOnSingleTapRunnable(goToPlayQueue);
					playqueueButton.setOnDoubleTapRunnable(goToPlayQueue);									
				} else {
					playqueueButton.setOnSingleTapRunnable(new Runnable() {
	
						@Override
						public void run() {						
							// The toast appears only when the service is bound and its track list
							// is null or empty; if the service is unbound, the tap navigates
							// anyway.
							if (getPlayQueueService() != null && (getPlayQueueService().getTracks() == null || getPlayQueueService().getTracks().isEmpty())) {
								Toast.makeText(BaseActivity.this, activity.getString(R.string.toast_playqueue_empty), Toast.LENGTH_SHORT).show();
							} else {
								Intent i = new Intent(activity, PlayQueue.class);							
								startActivity(i);
							}
						}									
					});
					
					playqueueButton.setOnDoubleTapRunnable(new Runnable() {
						@Override
						public void run() {						
							if (getPlayQueueService() != null && (getPlayQueueService().getTracks() == null || getPlayQueueService().getTracks().isEmpty())) {
								Toast.makeText(BaseActivity.this, activity.getString(R.string.toast_no_song_playing), Toast.LENGTH_SHORT).show();
							} else {
								Intent i = new Intent(activity, NowPlaying.class);													
								// REORDER_TO_FRONT brings an existing NowPlaying instance forward
								// instead of stacking a new one.
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);					
								startActivity(i);
							}
						}									
					});		
				}				
			} else if(clazzName.equals("com.belretro.android.activity.PlayQueue")) {				
				Runnable goToNowPlaying = new Runnable() {

					@Override
					public void run() {						
						if (getPlayQueueService() != null && (getPlayQueueService().getTracks() == null || getPlayQueueService().getTracks().isEmpty())) {
							Toast.makeText(BaseActivity.this, activity.getString(R.string.toast_no_song_playing), Toast.LENGTH_SHORT).show();
						} else {
							Intent i = new Intent(activity, NowPlaying.class);													
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);					
							startActivity(i);
						}
					}									
				};
				
				playqueueButton.setOnSingleTapRunnable(goToNowPlaying);
				playqueueButton.setOnDoubleTapRunnable(goToNowPlaying);	
			} else {
				playqueueButton.setImageResource(R.drawable.titlebar_playqueue_disabled);
			}
		}
		
		// Moves the queue back one track; the PlayQueue screen gets no listener here.
		if (playControlPreviousButton != null && !clazzName.equals("com.belretro.android.activity.PlayQueue")) {
			playControlPreviousButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.v("BaseActivity", "Previous Pressed.");		
					getPlayQueueService().goToPreviousTrack();
				}
			});			
		}
				
		// Decision order: a current track that is still loading shows a toast; a track that is
		// playing gets paused; otherwise the shuffle pool is refilled if empty, then either the
		// saved queue position is restored and prepared, or the loaded track resumes.
		if (playControlPlayPauseButton != null && !clazzName.equals("com.belretro.android.activity.PlayQueue")) {
			playControlPlayPauseButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					if(getMogMediaPlayer().getCurrentlyPlayingTrack() != null && getMogMediaPlayer().isLoadingCurentTrack()) {
						Toast.makeText(BaseActivity.this, activity.getString(R.string.toast_song_loading), Toast.LENGTH_SHORT).show();
					} else {
						if (getMogMediaPlayer().getCurrentlyPlayingTrack() != null && getMogMediaPlayer().getIsPlaying()) {
							pauseCurrentTrack();
						} else {
							getPlayQueueService().resetShufflePoolIfEmpty();
							if (getMogMediaPlayer().getCurrentlyPlayingTrack() == null && !getPlayQueueService().getTracks().isEmpty()) {	
								// Restores the index saved under "playQueuePosition", defaulting
								// to "0". For example, a stored "3" calls goToTrack(3).
								int currentTrackIndex = Integer.parseInt(Preferences.get(activity, 
												"playQueuePosition", "0"));
								
								getPlayQueueService().goToTrack(currentTrackIndex);
								
								if (getPlayQueueService().getCurrentTrack() != null) {
									// The pause image is posted to the handler and the state is
									// saved only when goToTrack left a current track.
									getPlayQueueService().prepareCurrentTrackForPlayback(true);									
									
									handler.post(new Runnable(){
										@Override
										public void run() {						
											playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_pause_button);
										}
									});
									
									Preferences.put(activity, "playQueuePlayingOrPaused", "playing");	
								}
							} else {
								playCurrentTrack();
							}							
						}
						Log.v("BaseActivity", "Play Pressed.");
					}
				}			
			});
		}
		
		if (playControlNextButton != null && !clazzName.equals("com.belretro.android.activity.PlayQueue"))
		{			
			playControlNextButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {									
					Log.v("BaseActivity", "Next Pressed.");		
					// Advances the queue through the service with the argument false.
					getPlayQueueService().goToNextTrack(false);														
				}
			});
		}		
					
		if (playControlRadioButton != null)
		{						
			if(!clazzName.equals("com.belretro.android.activity.PlayQueue")) {
				playControlRadioButton.setOnClickListener(new View.OnClickListener(){
					@Override			
					public void onClick(View v){							
						// The visibility is stored so initRadioModeControls can restore it on the
						// next bind. Showing the panel also records the options panel as gone.
						if(radioControls.getVisibility() == View.VISIBLE) {
							hideRadioModeControls();
							Preferences.put(activity, "playQueueRadioControlsVisibility", "gone");
						} else {
							showRadioModeControls();
							Preferences.put(activity, "playQueueRadioControlsVisibility", "visible");						
							Preferences.put(activity, "playQueueOptionsVisibility", "gone");						
						}																
					}
				});
			}
			
			// Long press on the radio button shows or hides developer settings, but only on
			// Settings; the cast matches the class name checked just above.
			if(clazzName.equals("com.belretro.android.activity.Settings")) {
				playControlRadioButton.setOnLongClickListener(new View.OnLongClickListener(){
		            @Override
		            public boolean onLongClick(View v) {
		                if ( ((Settings)activity).isShowingDeveloperSettings() ) {
		                    ((Settings)activity).hideDeveloperSettings();
		                }
		                else {
		                	((Settings)activity).showDeveloperSettings();
		                }
		                
		                return true;
		            }		        
				});
			}			
		}
		
		if (radioModeToggleButton != null && !clazzName.equals("com.belretro.android.activity.PlayQueue"))
		{						
			radioModeToggleButton.setOnClickListener(new View.OnClickListener(){
				@Override			
				public void onClick(View v){
					// toggleRadioMode may refuse and uncheck the button; PlayQueue opens only if
					// radio mode really is on afterwards.
					toggleRadioMode();
					
					if(getPlayQueueService().isInRadioMode()) {
						Intent i = new Intent(activity, PlayQueue.class);
						startActivity(i);
					}					
				}
			});
		}
		
		if (radioSeekBar != null && !clazzName.equals("com.belretro.android.activity.PlayQueue"))
		{				
			radioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Math.round rounds halves up. Progress 47 gives 4.7, which rounds to 5 and
					// becomes 50; 44 becomes 40; 45 becomes 50.
					int progress = seekBar.getProgress();
					// Snap the slider to the nearest multiple of ten.
					final int adjustedProgress = Math.round(progress / 10.0F) * 10;		
					radioSeekBar.setProgress(adjustedProgress);
					// The value is sent only when the current track has an artist name, and it is
					// sent on a new thread so the service call stays off the UI thread.
					if(getPlayQueueService() != null && getPlayQueueService().getCurrentTrack() != null
						&& getPlayQueueService().getCurrentTrack().getArtistName() != null) {
						new Thread(new Runnable(){
							public void run(){
								try {
									getPlayQueueService().setArtistRadioSliderValue(adjustedProgress);																			
								} catch(Throwable t) { ExceptionUtils.caughtThrowable(t, "PlayQueue.onStopTrackingTouch"); }
							}}).start();
					}
				}			
			});
		}

		// Sets the pause image at once if the bound player is already playing.
		checkAndSetPauseButton();
	}
	
	/**
	 * Empty hooks called from onResume; subclasses override them to show or hide their offline
	 * header.
	 */
	protected void showOfflineModeHeader() {}		
	protected void hideOfflineModeHeader() {}	
	
	/**
	 * Only the image changes here; the tap runnables set in initControls stay attached whichever
	 * image is shown.
	 */
	protected void toggleTitlebarPlayQueueButtonVisibility() {
		if (playqueueButton != null) {
			if (getPlayQueueService() != null && getPlayQueueService().getTracks() != null && !getPlayQueueService().getTracks().isEmpty()) {
				playqueueButton.setImageResource(R.drawable.titlebar_playqueue_button);
			} else {
				playqueueButton.setImageResource(R.drawable.titlebar_playqueue_disabled);
			}
		}
	}
	
	/**
	 * Reads both preferences on every call. Each of the four indicators is optional, so a layout
	 * may contain any subset of them.
	 */
	protected void updateRepeatShuffleIndicators() {
		boolean isRepeat = Preferences.isRepeat(this);
		boolean isShuffle = Preferences.isShuffle(this);
		
		if (repeatIndicator != null) {						
			repeatIndicator.setImageResource((isRepeat) ?
					R.drawable.repeatindication_on : R.drawable.repeatindication_off);			
		}

		if (shuffleIndicator != null) { 
			shuffleIndicator.setImageResource((isShuffle) ? 
					R.drawable.shuffleindication_on : R.drawable.shuffleindication_off);
		}
		
		if (repeatIndicatorOffline != null) {	
			repeatIndicatorOffline.setImageResource((isRepeat) ?
					R.drawable.repeatindication_offline_on : R.drawable.repeatindication_offline_off);				
		}

		if (shuffleIndicatorOffline != null) { 
			shuffleIndicatorOffline.setImageResource((isShuffle) ? 
					R.drawable.shuffleindication_offline_on : R.drawable.shuffleindication_offline_off);
		}		
	}
	
	/**
	 * Called only after radioControls was found, and it assumes the toggle, seek bar, radio button
	 * and text views exist in the same layout.
	 */
	protected void initRadioModeControls() {		
		if (getPlayQueueService() == null) {
			hideRadioModeControls();
		} else {  
			// Forced offline mode shows radio as off even if the service still reports radio mode;
			// updateUIBasedOnRadioMode at the end does the same.
			if (getPlayQueueService().isInRadioMode() && !Preferences.forceOfflineMode(this)) {
				radioModeToggleButton.setChecked(true);
				playControlRadioButton.setImageResource(R.drawable.playqueue_radio_button);
			} else {
				radioModeToggleButton.setChecked(false);
				playControlRadioButton.setImageResource(R.drawable.playqueue_radio_off_button);
			}
			
			// The seek bar position comes from the service each time the activity binds.
			radioSeekBar.setProgress(getPlayQueueService().getArtistRadioSliderValue());
			
			// Only the stored value "visible" shows the panel; a missing value or any other value
			// hides it.
			String radioControlsVisiblePref = Preferences.get(this, "playQueueRadioControlsVisibility");

			if(radioControlsVisiblePref != null && radioControlsVisiblePref.equals("visible")) {			
				showRadioModeControls();
			} else {
				hideRadioModeControls();
			}
			
			updateUIBasedOnRadioMode();
		}	
	}
	
	/**
	 * Acts only from GONE, so a panel that is INVISIBLE stays as it is.
	 */
	protected void showRadioModeControls() {
		if (radioControls.getVisibility() == View.GONE) {
			radioControls.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Acts only from VISIBLE, so an INVISIBLE panel is left unchanged.
	 */
	protected void hideRadioModeControls() {
		if (radioControls.getVisibility() == View.VISIBLE) {
			radioControls.setVisibility(View.GONE);
		}
	}
	
	protected void toggleRadioMode() {
		if (getPlayQueueService().isInRadioMode()) {
			turnOffRadioMode();
		} else {
			turnOnRadioMode();
		}
	}
	
	/**
	 * Active radio means a white label and an enabled slider; otherwise the label is grey
	 * (#AAAAAA) and the slider is disabled. Forced offline mode always shows the inactive state.
	 */
	protected void updateUIBasedOnRadioMode() {
		if (getPlayQueueService().isInRadioMode() && !Preferences.forceOfflineMode(this)) {		
			playControlRadioButton.setImageResource(R.drawable.playqueue_radio_button);
			radioSeekBar.setEnabled(true);			
			radioArtistOnlyTextView.setTextColor(Color.parseColor("#FFFFFF"));
			radioSimilarArtistsTextView.setTextColor(Color.parseColor("#FFFFFF"));
			
			radioModeToggleButton.setChecked(true);
		} else {	
			playControlRadioButton.setImageResource(R.drawable.playqueue_radio_off_button);
			radioSeekBar.setEnabled(false);
			radioArtistOnlyTextView.setTextColor(Color.parseColor("#AAAAAA"));
			radioSimilarArtistsTextView.setTextColor(Color.parseColor("#AAAAAA"));						
			
			radioModeToggleButton.setChecked(false);
		}
	}
	
	/**
	 * Stops the radio in the service, then redraws the controls from the service's new state.
	 */
	protected void turnOffRadioMode() {
		getPlayQueueService().stopArtistRadio();		
		updateUIBasedOnRadioMode();
	}
	
	/**
	 * The ToggleButton has already flipped itself by the time this runs, so each refusal sets it
	 * back to unchecked. Only the successful branch calls updateUIBasedOnRadioMode.
	 */
	protected void turnOnRadioMode() {
		if (!ConnectivityUtils.isConnected(this)) {
			Toast.makeText(BaseActivity.this, getString(R.string.toast_cant_start_radio_connected), Toast.LENGTH_SHORT).show();			
			radioModeToggleButton.setChecked(false);
		} else if(getPlayQueueService().getTracks() != null && getPlayQueueService().getTracks().size() != 0){
			// Use the play state as a proxy for whether or not the radio mode
			// tracks to start loading should immediately be played.
			if (getMogMediaPlayer().getIsPlaying()) {
				// A playing player passes false and a paused one passes true; for example,
				// starting radio while paused asks the service to play the loaded radio tracks.
				getPlayQueueService().startArtistRadioFromCurrentTrack(false);
			} else {
				getPlayQueueService().startArtistRadioFromCurrentTrack(true);
			}
			
			updateUIBasedOnRadioMode();
		} else {
			Toast.makeText(BaseActivity.this, getString(R.string.toast_cant_start_radio_no_songs), Toast.LENGTH_SHORT).show();			
			radioModeToggleButton.setChecked(false);
		}
	}
	
	/**
	 * The player pause runs on a worker thread. The play image is posted straight away rather than
	 * waiting for onPausedPlaying, which sets the same image again.
	 */
	private void pauseCurrentTrack() {		
		new Thread(new Runnable(){
			public void run(){
				getMogMediaPlayer().pausePlaying();												
			}}).start();
							
		if (playControlPlayPauseButton != null) {				
			handler.post(new Runnable(){
				@Override
				public void run() {						
					playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_play_button);
				}
			});
		}
	}
	
	/**
	 * With no loaded track, a toast is posted and the method returns early, so the player and the
	 * saved play state are left untouched.
	 */
	private void playCurrentTrack() {
		if(getMogMediaPlayer().getCurrentlyPlayingTrack() != null) {					
			new Thread(new Runnable(){
				public void run(){
					// Starts playback on a worker thread so the UI thread does not wait on the
					// player.
					getMogMediaPlayer().startPlaying();												
				}}).start();
						
			if (playControlPlayPauseButton != null) {				
				handler.post(new Runnable(){
					@Override
					public void run() {						
						playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_pause_button);										
					}
				});
			}
		} else {
			final BaseActivity activity = this;
			handler.post(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(BaseActivity.this, activity.getString(R.string.toast_queue_empty), Toast.LENGTH_SHORT).show();										
				}
			});
			return;
		}
		
		// Saved as "playing" only when a track was loaded; the empty queue toast leaves it.
		Preferences.put(this, "playQueuePlayingOrPaused", "playing");
	}	

	/**
	 * A debug client never disables the item. Otherwise it is disabled on Settings, and on
	 * WebViewActivity when no API token is stored.
	 */
	public boolean disableSettingsMenuItem()
	{
		String clazzName = this.getClass().getName();
		
		return !MogUtils.IS_DEBUG_CLIENT && (clazzName.equals("com.belretro.android.activity.Settings") ||
				(clazzName.equals("com.belretro.android.activity.WebViewActivity") && !hasApiToken()));		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			
		if(disableSettingsMenuItem()) {
			// The item is still added but greyed out, so the menu layout stays the same on every
			// screen.
			menu.add(0, SETTINGS_MENU_ITEM, 0, getString(R.string.action_settings)).setIcon(R.drawable.menu_item_settings)
				.setEnabled(false);
		}
		else {
			menu.add(0, SETTINGS_MENU_ITEM, 0, getString(R.string.action_settings)).setIcon(R.drawable.menu_item_settings);
		}
		
		menu.add(0, QUIT_MENU_ITEM, 0, getString(R.string.action_quit)).setIcon(R.drawable.menu_item_clear);

		return true;
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Both ids build the same cancelable, indeterminate dialog and differ only in the message.
        if (id == LOADING_DIALOG || id == REDIRECTING_DIALOG) {
        	dialog = new ProgressDialog(this);
        	((ProgressDialog)dialog).setMessage(id==LOADING_DIALOG?getString(R.string.text_loading):getString(R.string.text_redirecting));
        	((ProgressDialog)dialog).setIndeterminate(true);
        	((ProgressDialog)dialog).setCancelable(true);
        	dialog.setTitle(getString(R.string.text_please_wait));
        	return dialog;
        }
        // Fallback for any other id; it shows the unknown message.
        dialog = new ProgressDialog(this);
    	((ProgressDialog)dialog).setMessage(getString(R.string.unknown));
    	((ProgressDialog)dialog).setIndeterminate(true);
    	((ProgressDialog)dialog).setCancelable(true);
    	dialog.setTitle(getString(R.string.text_please_wait));
        return dialog;
    }
	
	@Override
	public boolean  onOptionsItemSelected(MenuItem item){
		
		// Returns false in every case, so the platform continues its own handling of the item.
		String clazzName = this.getClass().getName();
				
		switch(item.getItemId()){
				
			case SETTINGS_MENU_ITEM:
				// Selecting Settings on Settings itself does nothing, so no duplicate screen is
				// stacked.
				if (!clazzName.equals("com.belretro.android.activity.Settings")) {
					Intent i = new Intent(this, Settings.class);
					startActivity(i);
				}

				break;
				
			case HELP_MENU_ITEM:
				if (!clazzName.equals("com.belretro.android.activity.Help")) {
					Intent i = new Intent(this, Help.class);
					startActivity(i);
				}
				
				break;
			case QUIT_MENU_ITEM:
				// Quitting goes through LoginUtils, which stops services and exits the app using
				// the application context.
				LoginUtils.exitAppAndStopServices(getApplicationContext());
				break;
		
			}
		
		
		
		return false;	
	}

	@Override
	public boolean onSearchRequested() {
		
		// Every search request opens the Search activity and reports that it was handled.
		Intent searchIntent = new Intent(this, Search.class);		
		startActivity(searchIntent);
		return true;
		
	}
	
	protected void setNavBarTitle(String title) {
		if (navBarTitle != null) {
			// Titles longer than 21 characters drop to text size 16. For example, a 22-character
			// title shrinks, while a 21-character one keeps the layout size. Nothing restores the
			// size for a later, shorter title.
			if (title != null && title.length() > 21) {
				navBarTitle.setTextSize(16);
			}			
			navBarTitle.setText(title);
		}
	}
    
    public Handler getHandler() {
    	return handler;
    }       
    
    /**
     * Package-private and assigned in onCreate; read through getFacebook and onActivityResult.
     */
    Facebook mFacebook;
    
    public Facebook getFacebook() {
   	 	return mFacebook;
    }   
    
    /**
     * This method only ever switches to the pause image, never back to play, and it skips the
     * PlayQueue screen.
     */
    public void checkAndSetPauseButton() {
    	if(playControlPlayPauseButton != null && !this.getClass().getName().equals("com.belretro.android.activity.PlayQueue") && getMogMediaPlayer() != null &&
   			getMogMediaPlayer().getIsPlaying()) {			
			playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_pause_button);			
		}
    }
    
    public void share(String subject, String text) {
    	// Plain-text share offered through the system chooser with the given subject and body.
    	final Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	intent.putExtra(Intent.EXTRA_TEXT, text);

    	startActivity(Intent.createChooser(intent, "Select an action for sharing"));
    }        
    
	/**
	 * Returns null before binding completes or after a disconnect; the three getters below follow
	 * the same rule.
	 */
	public MogMediaPlayer getMogMediaPlayer() {
		return mogService == null ? null : mogService.getMogMediaPlayer();
	}
	
	public DownloadQueueManager getDownloadQueueManager() {
		return mogService == null ? null : mogService.getDownloadQueueManager();
	}
	
	public PlayQueueService getPlayQueueService() {
		return mogService == null ? null : mogService.getPlayQueueService();
	}
	
	public NotificationUtils getNotificationUtils() {
		return mogService == null ? null : mogService.getNotificationUtils();
	}
	
	/**
	 * Subclasses overriding this should call it, since it registers the listeners that keep the
	 * shared buttons updated.
	 */
	protected void onPostBind() {
		String resumeInOfflineMode = Preferences.get(this, "resumeInTemporaryOfflineMode");
		
		// The flag is set to "off" before the alert is shown, so the go-offline alert appears only
		// once per stored "on".
		if(resumeInOfflineMode != null && "on".equals(resumeInOfflineMode))
		{
			Preferences.put(this, "resumeInTemporaryOfflineMode", "off");
			ContextIndependentAlerter.showGoOfflineAlert(handler, getNotificationUtils(), this, getString(R.string.text_bad_network_go_offline));
		}
		
		// Added on each connection and removed in onStop, so every rebind in onRestart registers
		// the activity again.
		getMogMediaPlayer().addMogMediaPlayerListener(this);
		
		if(getPlayQueueService() != null)
		{
			getPlayQueueService().addPlayQueueServiceListener(this);
		}
		
		toggleTitlebarPlayQueueButtonVisibility();
    }
	
	/**
	 * Looks up the media button event receiver methods of AudioManager
	 * reflectively; they stay null where the platform lacks them.
	 */
	private static void initializeRemoteControlRegistrationMethods() {
		// Both lookups share one try. If the first method is missing, the second lookup is not
		// attempted and both stay null.
		try {
			if (registerMediaButtonEventReceiver == null) {
				registerMediaButtonEventReceiver = AudioManager.class
						.getMethod("registerMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
			if (unregisterMediaButtonEventReceiver == null) {
				unregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
						"unregisterMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
			}
		} catch (NoSuchMethodException e) {
			// Methods not available; remote control registration is skipped.
		}
	}
	
	/**
	 * Registers the media button receiver through reflection, doing nothing
	 * when the method is not available.
	 */
	private void registerRemoteControl() {
		try {
			if (registerMediaButtonEventReceiver == null) {
				return;
			}
			if (audioManager == null) {
				return;
			}
			if (registerMediaButtonEventReceiver == null) {
				return;
			}
			// The target method's own exceptions arrive wrapped in InvocationTargetException and
			// are unwrapped below.
			registerMediaButtonEventReceiver.invoke(audioManager, remoteControlResponder);
		} catch (InvocationTargetException ite) {
			// Unpack original exception when possible
			Throwable cause = ite.getCause();
			// Unchecked causes are rethrown as they are so callers see the real exception; checked
			// causes are wrapped in a RuntimeException.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				// Unexpected checked exception; wrap and re-throw
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			// An access failure is only logged, and registration is silently skipped.
			Log.e("", "unexpected " + ie);
		}
	}

	/**
	 * Unregisters the media button receiver through reflection, doing nothing
	 * when the method is not available.
	 */
	private void unregisterRemoteControl() {
		try {
			if (unregisterMediaButtonEventReceiver == null) {
				return;
			}
			if (audioManager == null) {
				return;
			}
			if (registerMediaButtonEventReceiver == null) {
				return;
			}
			// Same unwrapping as registerRemoteControl; a thrown cause propagates out of
			// onDestroy.
			unregisterMediaButtonEventReceiver.invoke(audioManager, remoteControlResponder);
		} catch (InvocationTargetException ite) {
			// Unpack original exception when possible
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				// Unexpected checked exception; wrap and re-throw
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			Log.e("", "unexpected " + ie);
		}
	}
	
	/**
	 * The dismissable flag must be set before showing, because dismissAlert reads it later.
	 */
	public void showAlert(String title, String message, Boolean externallyDismissable)
	{
		this.alertExternallyDismissable = externallyDismissable;
		this.showAlert(title, message);
	}
	
	/**
	 * Any failure while building or showing the dialog is logged and swallowed, so callers never
	 * see an exception.
	 */
	public void showAlert(String title, String message) {				
		
		try {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);			
			alert.setTitle(title);
			alert.setMessage(message);
			alert.setPositiveButton(getString(R.string.command_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Clearing the field on OK stops a later dismissAlert from acting on a closed
					// dialog.
					if(alertDialog != null && alertDialog.isShowing())
					{
						alertDialog.dismiss();			
					}
					alertDialog = null;
				}			
			});
						
			// Replaces any earlier reference without dismissing that dialog.
			alertDialog = alert.show();
			
		} catch(Throwable e) {
			ExceptionUtils.caughtThrowable(e, "BaseActivity.showAlert");
		}
	}
	
	// Dismiss an alert only if it was specified as being externally dismissable
	public void dismissAlert() {
		try {
			// Resets the flag but keeps the dialog reference, which the OK handler clears later.
			if(alertDialog != null && alertExternallyDismissable) {
				alertDialog.dismiss();	
				this.alertExternallyDismissable = false;
			}
		} catch (Throwable e) {
			ExceptionUtils.caughtThrowable(e, "BaseActivity.dismissAlert");
		}
	}
	
	/**
	 * Reads the current display metrics on each call, so the height follows the current
	 * orientation; getDisplayWidth works the same way.
	 */
	protected int getDisplayHeight() {
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
	}
	
	protected int getDisplayWidth() {
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
	}

	// MogMediaPlayerListener interface   //////////////////////////////////////
	
	@Override
	public void onBufferingUpdate(Track track, int percentDone) {
	}
	
	@Override 
	public void onFinishedPlaying(Track track) {			
	}	

	@Override
	public void onStartedPlaying(Track track) {
		// Both player callbacks post their button change through the handler, so the view update
		// runs on the thread that created it.
		if(getPlayQueueService().getCurrentTrack() != null) {
			if (playControlPlayPauseButton != null) {				
				handler.post(new Runnable(){
					@Override
					public void run() {						
						playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_pause_button);
						toggleTitlebarPlayQueueButtonVisibility();
					}
				});
			}
			
			// The saved play state is written even when the layout has no play/pause button.
			Preferences.put(this, "playQueuePlayingOrPaused", "playing");
		}
	}
	
	@Override
	public void onPreparingTrack(Track track) {}
	
	@Override 
	public void onPrepared() {				
	}

	@Override
	public void onPausedPlaying(Track pausedTrack) {
		// Mirrors onStartedPlaying with the play image and a saved state of "paused".
		if(getPlayQueueService().getCurrentTrack() != null) {
			if (playControlPlayPauseButton != null) {				
				handler.post(new Runnable(){
					@Override
					public void run() {						
						playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_play_button);
						toggleTitlebarPlayQueueButtonVisibility();
					}
				});
			}
			
			Preferences.put(this, "playQueuePlayingOrPaused", "paused");
		}
	}
	
	// PlayQueueServiceListener interface   //////////////////////////////////////

    public void onLoadingRadioTracks() {
    }
    
    public void onFinishedLoadingRadioTracks() {
    }
    
    public void currentTrackChanged(Track fromTrack, int currentTrackIndex, Track toTrack, int toTrackIndex) {
    }

    /**
     * Delegates with updatePosition true. The three-argument version ignores the tracks and index,
     * and only refreshes the title-bar play-queue image.
     */
    public void playQueueHasChanged(List<Track> tracks, int currentTrackIndex) {
    	playQueueHasChanged(tracks, currentTrackIndex, true);
    }
    
	@Override
	public void playQueueHasChanged(List<Track> tracks, int currentTrackIndex, Boolean updatePosition) {
		if (playqueueButton != null) {
	     	handler.post(new Runnable(){
				public void run() {		
					toggleTitlebarPlayQueueButtonVisibility();
				}
			});
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only the platform's handling runs, so the activity keeps its views rather than
        // rebuilding them on a configuration change it handles.
        super.onConfigurationChanged(newConfig);        
    }


}
