/*
 * Feeds a list of play-queue tracks. The row at currentTrackIndex gets a larger currently-playing
 * layout, the other tracks get plain rows, and while radio tracks load a trailing "loading" row is
 * added. Album art comes from a static BitmapLRUCache; imageViewIdMap records which ImageView
 * waits for which album, and LoadAlbumArt fills the cache and those views when a load ends. The
 * currently-playing row's widgets and its trailing state (nothing, spinner or play counter) live
 * in adapter fields, so the show* methods can change that row between binds. Callers change
 * tracks, index or loading flag through the setters and then call threadSafeNotifyDataSetChanged.
 */
package com.belretro.android.lists;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.actionsheet.PlayQueueActionSheet;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.NowPlaying;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.AsyncTaskEx;
import com.belretro.android.util.BitmapLRUCache;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.view.DoubleTapImageButton;
import com.belretro.api.model.Album;
import com.belretro.api.model.Track;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PlayQueueListAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * getItemViewType returns one of these three values, and ListView hands getView a convertView
	 * of the same type, so each layout is recycled only into its own kind of row.
	 */
	private static final int            VIEW_TYPE_CURRENTLY_PLAYING_TRACK = 0;
	private static final int            VIEW_TYPE_QUEUED_TRACK            = 1;
	private static final int            VIEW_TYPE_IS_LOADING              = 2;

	/**
	 * Records which album each ImageView is waiting for. The keys are weak, so views the list
	 * drops fall out on their own. A recycled view is re-put with its new album id, which
	 * overwrites the old wait, or removed when its new album's art is already cached.
	 */
	protected WeakHashMap<ImageView, String> imageViewIdMap            = new WeakHashMap<ImageView, String>();

	/**
	 * Static, so every adapter instance shares one cache. getView, LoadAlbumArt.onPostExecute and
	 * clearWeakHashMaps all lock on this object, and that lock also guards imageViewIdMap.
	 */
	protected static BitmapLRUCache albumArtLruCache                        = new BitmapLRUCache(4194304);
	
	protected BaseActivity                context;
	protected Resources                   resources;
	protected Handler                     handler;
	protected PlayQueueService            playQueueService;
	protected PlayQueue                   playQueue;
	protected DownloadQueueManager        downloadQueueManager;
	
	protected List<Track>					  tracks;
	protected boolean                     isLoadingRadioTracks;
	protected int                         currentTrackIndex;

	public PlayQueueListAdapter(BaseActivity context, Resources resources, DownloadQueueManager downloadQueueManager, List<Track> tracks, int currentTrackIndex, boolean isLoadingRadioTracks, PlayQueueService playQueueService, PlayQueue playQueue) {
		this.context = context;
		this.resources = resources;
		// new Handler() binds to the looper of the constructing thread.
		// threadSafeNotifyDataSetChanged and the download toasts post to it, so the adapter must
		// be built on the thread that owns the list.
		this.handler = new Handler();
		this.downloadQueueManager = downloadQueueManager;
		this.isLoadingRadioTracks = isLoadingRadioTracks;
		this.currentTrackIndex = currentTrackIndex;
		this.playQueueService = playQueueService;
		this.playQueue = playQueue;
		this.tracks = tracks;
	}

	@Override
	public int getItemViewType(int position) {
		int retval = VIEW_TYPE_IS_LOADING;

		// tracks null gives the loading type. With isLoadingRadioTracks set, only positions inside
		// tracks get a track type. For example, with 5 tracks, loading on and currentTrackIndex 2:
		// position 2 is currently playing, 0 to 4 otherwise queued, and position 5 is the loading
		// row.
		if (tracks != null && (!isLoadingRadioTracks || position < tracks.size())) {
			if (position < tracks.size()) {
				if (position == currentTrackIndex) {
					retval = VIEW_TYPE_CURRENTLY_PLAYING_TRACK;
				}
				else {
					retval = VIEW_TYPE_QUEUED_TRACK;
				}
			}	
		}

		return (retval);
	}

	/**
	 * Only swaps the reference; the list redraws after notifyDataSetChanged or
	 * threadSafeNotifyDataSetChanged.
	 */
	public void setTracks(List<Track> tracks){
		this.tracks = tracks;
	}
	
	public void setCurrentTrackIndex(int index){
		currentTrackIndex = index;
	}
	
	/**
	 * Precondition: currentTrackIndex lies within tracks, or List.get throws. The
	 * currently-playing row and its tap handlers all read the track through here at the moment
	 * they run.
	 */
	public Track getCurrentTrack(){
		return tracks.get(currentTrackIndex);
	}
	@Override
	public int getViewTypeCount() {
		return (4);
	}

	/**
	 * Widgets of the one currently-playing row, held on the adapter rather than per view so the
	 * show* methods can reach them outside getView. They are nulled when that row is inflated
	 * afresh, then looked up again from the new view.
	 */
	RelativeLayout currentlyPlayingRowContents;
	LinearLayout currentlyPlayingAlbumDetails;
	LinearLayout rowEndDisclosureIndicatorWithCounter;
	TextView currentlyPlayingRowPlayCounter;
	ProgressBar rowEndSpinner;
	/**
	 * null means no trailing view, CURRENT_ROW_STATUS_LOADING means the spinner, and any other
	 * value is the played-time text shown in the counter. getView replays this on every bind, so a
	 * rebound row keeps its state.
	 */
	String currentRowStatusString;

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		int viewType = getItemViewType(position);
		Boolean vWasNull = false;
		// Only a fresh inflate happens here. A recycled view keeps its layout because convertView
		// always has the same view type.
		if (v == null) {
			vWasNull = true;
			switch (viewType)                         {
			case VIEW_TYPE_CURRENTLY_PLAYING_TRACK:
				v = context.getLayoutInflater().inflate(R.layout.playqueue_currently_playing_menu_row, null);
				currentlyPlayingRowContents = null;
				currentlyPlayingAlbumDetails = null;
				rowEndDisclosureIndicatorWithCounter = null;
				currentlyPlayingRowPlayCounter = null;
				rowEndSpinner = null;
				currentRowStatusString = null;
				break;
			case VIEW_TYPE_IS_LOADING:
				v = context.getLayoutInflater().inflate(R.layout.simple_text_row_with_divider, null);
				TextView simpleTextView = (TextView) v.findViewById(R.id.simple_text_view);
				simpleTextView.setText(this.context.getString(R.string.text_loading_radio_songs));
				// A freshly inflated loading row returns at once with its static text. A recycled
				// one falls to the default branch below, where getItem returns null, so it comes
				// back unchanged.
				return (v);
			default:
				v = context.getLayoutInflater().inflate(R.layout.track_menu_row_white, null);
				break;
			}
		}

		try { 
			switch (viewType)                         {
			case VIEW_TYPE_CURRENTLY_PLAYING_TRACK:
				ImageView downloadIndicator = (ImageView) v.findViewById(R.id.download_indicator);
				DoubleTapImageButton rowMenuButton = (DoubleTapImageButton) v.findViewById(R.id.row_menu_button);
				if (currentlyPlayingRowContents == null) {
					currentlyPlayingRowContents = (RelativeLayout) v.findViewById(R.id.currently_playing_row_contents);
				}
				if (currentlyPlayingAlbumDetails == null) {
					currentlyPlayingAlbumDetails = (LinearLayout) v.findViewById(R.id.current_row_album_details);
				}
				if (rowEndDisclosureIndicatorWithCounter == null) {
					rowEndDisclosureIndicatorWithCounter = (LinearLayout) v.findViewById(R.id.row_end_discloure_indicator_with_counter);
				}
				if (currentlyPlayingRowPlayCounter == null) {
					currentlyPlayingRowPlayCounter = (TextView) v.findViewById(R.id.currently_playing_row_play_counter);
				}
				if (rowEndSpinner == null) {
					rowEndSpinner = (ProgressBar) v.findViewById(R.id.row_end_spinner);
				}
				// Calling the show* method re-applies the stored state to the widgets just found.
				// These methods also rewrite currentRowStatusString with the value it already
				// holds.
				if (currentRowStatusString == null) {
					showCurrentlyPlayingRowWithDisclosure();
				}
				else if (currentRowStatusString.equals(CURRENT_ROW_STATUS_LOADING)) {
					showCurrentlyPlayingRowAsLoading();
				}
				else {
					showCurrentlyPlayingRowAsPlaying(currentRowStatusString);
				}
				TextView trackTitleTextView = (TextView) v.findViewById(R.id.track_name);
				trackTitleTextView.setText(getCurrentTrack().getTrackName());
				TextView albumNameTextView = (TextView) v.findViewById(R.id.album_name);
				albumNameTextView.setText(getCurrentTrack().getAlbumName());
				TextView artistNameTextView = (TextView) v.findViewById(R.id.artist_name);
				artistNameTextView.setText(getCurrentTrack().getArtistName());
				final ImageView albumImage = (ImageView) v.findViewById(R.id.album_art_image_view);

				// On a hit, the view is taken out of imageViewIdMap so a later load for the album
				// it used to show cannot overwrite it. On a miss, the view is registered under the
				// new album id and blanked, and the cache gets a runnable that starts LoadAlbumArt
				// for it.
				synchronized(albumArtLruCache) {
					Bitmap art = albumArtLruCache.get(getCurrentTrack().getAlbumId());
					if(art != null) {
						imageViewIdMap.remove(albumImage);
						albumImage.setImageBitmap(art); 
					}
					else { 
						imageViewIdMap.put(albumImage, getCurrentTrack().getAlbumId());
						albumImage.setImageBitmap(null);

						albumArtLruCache.fetch(getCurrentTrack().getAlbumId(), new Runnable() {
							@Override
							public void run() {
								new LoadAlbumArt().execute(albumImage, getCurrentTrack().getAlbumId());
							}

						});
					}
				}
                
                // Precondition for toggleDownloadIndicator: when download_indicator exists,
                // row_menu_button must exist too, because the button's background is set without a
                // null check.
                toggleDownloadIndicator(downloadIndicator, getCurrentTrack(), rowMenuButton);
                
                if (currentlyPlayingAlbumDetails != null) {
                	currentlyPlayingAlbumDetails.setOnClickListener(new View.OnClickListener() {

                		public void onClick(View v) {
                			// The album lookup can reach the network through RestAdapterProxy, so
                			// it runs on its own thread. Each source is used only if it returns an
                			// album whose track list is non-null. The track's own album is tried
                			// first, then CachedContentService, then the REST call. If all three
                			// fail, the tap does nothing.
                			Thread t = new Thread() {
		                		public void run() {
		                			Track currentTrack = PlayQueueListAdapter.this.getCurrentTrack();
	                                
		                			Album album = currentTrack.getAlbum();
		                			if (album != null) {
		                				if (album.getTracksAsList() == null) {
		                					album = null;
		                				}
		                			}
		                			if (album == null) {
		                    			album = CachedContentService.getAlbum(currentTrack.getAlbumId());
		                			}
		                			if (album != null) {
		                				if (album.getTracksAsList() == null) {
		                					album = null;
		                				}
		                			}
		                			if (album == null) {
		                    			album = RestAdapterProxy.getAlbumWithTracks(currentTrack.getAlbumId());
		                			}
		                			
		                			if (album != null) {
		                				// Both the album and the track are cached before
		                				// NowPlaying opens with the album id.
		                				CachedContentService.addAlbumToCache(album);
		                				CachedContentService.addTrackToCache(currentTrack);
		                				
		                				final Intent intent = new Intent(PlayQueueListAdapter.this.context, NowPlaying.class);
		                				// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
		                				// NowPlaying instance to the front instead of stacking a
		                				// new one.
		                				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		                				intent.putExtra("albumId", album.getAlbumId());
		                				PlayQueueListAdapter.this.context.startActivity(intent);
		                			}
                				}
                			};
                			t.start();
                		}
                	});
                }

                if(rowMenuButton!=null){
                    // A single tap opens the action sheet for whichever track is current when the
                    // tap happens. It passes the row's download indicator so the sheet can update
                    // it.
                    Runnable showActionSheet = new Runnable(){
                        @Override
                        public void run() {
                            Track selectedTrack = getCurrentTrack();
                            final PlayQueueActionSheet actionSheet = new PlayQueueActionSheet();
                            actionSheet.showActionSheet(context, handler, playQueueService,playQueue,selectedTrack,downloadQueueManager,downloadIndicator);
                        }
                    };
                    
                    Runnable downloadTrack = new Runnable(){

						@Override
						public void run() {
                            final Track selectedTrack = getCurrentTrack();
                    
                            // The DBManager check runs on the tapping thread. Only addDownload
                            // moves to a worker thread, and the toast and indicator change are
                            // posted back through handler, the thread that owns the views.
                            if (DBManager.isOfflineOrQueued(selectedTrack.getTrackId())) {
	                            Toast.makeText(context, String.format(context.getString(R.string.toast_already_downloaded), selectedTrack.getTrackName()), Toast.LENGTH_SHORT).show();
                            } else {
                            	Thread trackDownloadsThread = new Thread(new Runnable(){

                                    public void run(){
   		                             	downloadQueueManager.addDownload(selectedTrack);
   		                             	
                                        handler.post(new Runnable(){
                                            public void run(){
                                                Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), selectedTrack.getTrackName()), Toast.LENGTH_SHORT).show();
                                            	if (downloadIndicator != null) {
                                            		Log.v("PlayQueueActionSheet", "ADD TO DOWNLOADS, setting download queue indicator for track.title=" + selectedTrack.getTrackName());
                                            		downloadIndicator.setVisibility(View.VISIBLE);
                                            		downloadIndicator.setImageResource(R.drawable.downloading_indication);
                                            	}
                                            }
                                    	});
                                    }
                                });
                                
                                trackDownloadsThread.start();
                            }
						}
                    	
                    }; 
                    
                    rowMenuButton.setOnSingleTapRunnable(showActionSheet);
                    rowMenuButton.setOnDoubleTapRunnable(downloadTrack);
                }
                
				break;
			default:
				// Here getItem only yields null for the recycled loading row; every real track
				// position returns a Track.
				final Track track = (Track) getItem(position);

				if(track!=null) {
					final ViewHolder viewHolder;
					// A holder is built when the view is new or carries no tag. Otherwise the
					// widgets cached on the recycled view are reused, so findViewById runs only
					// once per view.
					if(vWasNull || v.getTag() == null) {
						// For views that were just created, setup the view holder for performance.
						viewHolder = new ViewHolder();
						viewHolder.downloadIndicator = (ImageView) v.findViewById(R.id.download_indicator);
						viewHolder.rowMenuButton = (DoubleTapImageButton) (v.findViewById(R.id.row_menu_button));
						viewHolder.trackTitleTextView = (TextView) v.findViewById(R.id.track_name);
						viewHolder.albumNameTextView = (TextView) v.findViewById(R.id.album_name);
						viewHolder.artistNameTextView = (TextView) v.findViewById(R.id.artist_name);
						viewHolder.albumImage = (ImageView) v.findViewById(R.id.album_art_image_view);
						v.setTag(viewHolder);
					}
					else {
						// For views that were recycled, all of the widgets are already cached.
						viewHolder = (ViewHolder) v.getTag();
					}
					
					if (track != null) {
						toggleDownloadIndicator(viewHolder.downloadIndicator, track, viewHolder.rowMenuButton);
					}
                    
                    if(viewHolder.rowMenuButton!=null){
                        Runnable showActionSheet = new Runnable() {

							public void run() {
                                // The tapped track is the one this row shows, from this adapter's
                                // tracks, which may differ from playQueueService's list.
                                final Track selectedTrack = track;
                                final PlayQueueActionSheet actionSheet = new PlayQueueActionSheet();
                                actionSheet.showActionSheet(context, handler, playQueueService,playQueue,selectedTrack,downloadQueueManager,viewHolder.downloadIndicator);
                            }
                        };
                    
	                    // Captures this row's track, unlike the currently-playing row, which reads
	                    // getCurrentTrack at tap time. A track already offline or queued only gets
	                    // a toast; any other track is queued on a worker thread, and the feedback
	                    // is posted back through handler.
	                    Runnable downloadTrack = new Runnable(){

	                    	public void run() {
	                            if (DBManager.isOfflineOrQueued(track.getTrackId())) { 
	                            	Toast.makeText(context, String.format(context.getString(R.string.toast_already_downloaded), track.getTrackName()), Toast.LENGTH_SHORT).show();
	                            } else {
	                            	Thread trackDownloadsThread = new Thread(new Runnable(){
	
	                            		public void run(){
		                             		downloadQueueManager.addDownload(track);
		                             		
	                            			handler.post(new Runnable(){
	                            				public void run(){
	                            					Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), track.getTrackName()), Toast.LENGTH_SHORT).show();
	                            					if (viewHolder.downloadIndicator != null) {
	                            						Log.v("PlayQueueActionSheet", "ADD TO DOWNLOADS, setting download queue indicator for track.title=" + track.getTrackName());
	                            						viewHolder.downloadIndicator.setVisibility(View.VISIBLE);
	                            						viewHolder.downloadIndicator.setImageResource(R.drawable.downloading_indication);
	                            					}
                            					}
	                            			});
	                            		}
	                            	});
	
	                            	trackDownloadsThread.start();
	                            }
	                        }
	                    };

                        viewHolder.rowMenuButton.setOnSingleTapRunnable(showActionSheet);
                        viewHolder.rowMenuButton.setOnDoubleTapRunnable(downloadTrack);
                    }

					if(viewHolder.trackTitleTextView != null) {
						viewHolder.trackTitleTextView.setText(track.getTrackName());
					}

					if(viewHolder.albumNameTextView != null) {
						viewHolder.albumNameTextView.setText(track.getAlbumName());
					}

					if(viewHolder.artistNameTextView != null) {
						viewHolder.artistNameTextView.setText(track.getArtistName());
					}

					// Same cache-or-fetch steps as the currently-playing row, keyed on this row's
					// track. Removing the hit from imageViewIdMap stops a pending load for the
					// view's previous album from landing on it.
					if (viewHolder.albumImage != null) {
						synchronized(albumArtLruCache) {
							Bitmap art = albumArtLruCache.get(track.getAlbumId());
							if(art != null) {
								imageViewIdMap.remove(viewHolder.albumImage);
								viewHolder.albumImage.setImageBitmap(art); 
							}
							else { 
								imageViewIdMap.put(viewHolder.albumImage, track.getAlbumId());
								viewHolder.albumImage.setImageBitmap(null);

								albumArtLruCache.fetch(track.getAlbumId(), new Runnable() {
									@Override
									public void run() {
										new LoadAlbumArt().execute(viewHolder.albumImage, track.getAlbumId());
									}

								});
							}
						}
					}

                    // Non-radio tracks are drawn opaque black with a fully opaque image. A
                    // recycled view may carry faded colours from an earlier radio row, so both
                    // branches always set colour and alpha.
                    if(!playQueueService.isRadioTrack(track)
					|| viewHolder.trackTitleTextView==null
					|| viewHolder.albumNameTextView==null
					|| viewHolder.artistNameTextView==null
                    || viewHolder.albumImage==null) {
						viewHolder.trackTitleTextView.setTextColor(Color.parseColor("#000000"));

						viewHolder.albumNameTextView.setTextColor(Color.parseColor("#000000"));

						viewHolder.artistNameTextView.setTextColor(Color.parseColor("#000000"));

						viewHolder.albumImage.setAlpha(255);
                    }
                    else {

						// Stays 5, which picks the faintest default case, if
						// getLastRealizedTrackIndex throws.
						int radioDistance = 5;
						
						try {
							// This counts rows past the last non-radio track before the first
							// radio track. For example, with that index at 3, position 5 gives
							// distance 2, which selects the #AA colours and image alpha 170.
							radioDistance = position - getLastRealizedTrackIndex();
						}
						catch (Throwable t) {
							ExceptionUtils.caughtThrowable(t, "PlayQueueListAdapter");
						}
						
						Log.e("RADIO_TRACK", "position, radioDistance, name" + position + "  " + radioDistance + " " + track.getTrackName());
						
                        // A radio track at or before that boundary, distance 0 or less, is drawn
                        // like a normal track.
                        if(radioDistance<=0) {
                            viewHolder.trackTitleTextView.setTextColor(Color.parseColor("#000000"));

                            viewHolder.albumNameTextView.setTextColor(Color.parseColor("#000000"));

                            viewHolder.artistNameTextView.setTextColor(Color.parseColor("#000000"));

                            viewHolder.albumImage.setAlpha(255);
                        }
                        else {

                            // Each step down lowers the alpha byte of the ARGB colours and the
                            // image alpha: 200, 170, 153 and 119 for distances 1 to 4, and 85 from
                            // 5 on.
                            switch(radioDistance) {

                                case 1:
                                    viewHolder.trackTitleTextView.setTextColor(Color.parseColor("#CC000000"));

                                    viewHolder.albumNameTextView.setTextColor(Color.parseColor("#CC919191"));

                                    viewHolder.artistNameTextView.setTextColor(Color.parseColor("#CC919191"));

                                    viewHolder.albumImage.setAlpha(200);
                                    break;

                                case 2:
                                    viewHolder.trackTitleTextView.setTextColor(Color.parseColor("#AA000000"));

                                    viewHolder.albumNameTextView.setTextColor(Color.parseColor("#AA919191"));

                                    viewHolder.artistNameTextView.setTextColor(Color.parseColor("#AA919191"));

                                    viewHolder.albumImage.setAlpha(170);
                                    break;

                                case 3:
                                    viewHolder.trackTitleTextView.setTextColor(Color.parseColor("#99000000"));

                                    viewHolder.albumNameTextView.setTextColor(Color.parseColor("#99919191"));

                                    viewHolder.artistNameTextView.setTextColor(Color.parseColor("#99919191"));

                                    viewHolder.albumImage.setAlpha(153);
                                    break;

                                case 4:
                                    viewHolder.trackTitleTextView.setTextColor(Color.parseColor("#77000000"));

                                    viewHolder.albumNameTextView.setTextColor(Color.parseColor("#77919191"));

                                    viewHolder.artistNameTextView.setTextColor(Color.parseColor("#77919191"));

                                    viewHolder.albumImage.setAlpha(119);
                                    break;

                                default:
                                    viewHolder.trackTitleTextView.setTextColor(Color.parseColor("#55000000"));

                                    viewHolder.albumNameTextView.setTextColor(Color.parseColor("#55919191"));

                                    viewHolder.artistNameTextView.setTextColor(Color.parseColor("#55919191"));

                                    viewHolder.albumImage.setAlpha(85);
                            };

                        }

                    }

					break;
				}
			}
		}
		catch (Throwable t) {
			// Any throwable while binding is caught and reported, and the view is still returned
			// as far as it was filled, so one bad track cannot break the list.
			ExceptionUtils.caughtThrowable(t,	"PlayQueueListAdapter.getView");
		}
    	
		return (v);
	}

	/**
	 * Picks one of three states from DBManager: downloaded, queued or downloading, or neither. The
	 * indicator's tag records the image last set, so the resource is only reloaded when the state
	 * changes. The menu button background is set on every call.
	 */
	public void toggleDownloadIndicator(ImageView downloadIndicator, Track track, DoubleTapImageButton rowMenuButton) {
		if (downloadIndicator != null) {
			String tag = (String) downloadIndicator.getTag();
			
			if (DBManager.isOfflineAndDownloaded(track.getTrackId())) {
				if ((tag == null) || (!tag.equals("DOWNLOADED_CLEAR"))) {
					downloadIndicator.setImageResource(R.drawable.downloaded_indication_white);
					downloadIndicator.setVisibility(View.VISIBLE);
					downloadIndicator.setTag("DOWNLOADED_CLEAR");
				}
				rowMenuButton.setBackgroundResource(R.drawable.options_indication_clear);
			}
			else if (DBManager.isOfflineOrQueued(track.getTrackId())) {
				if ((tag == null) || (!tag.equals("DOWNLOADING_CLEAR"))) {
					downloadIndicator.setImageResource(R.drawable.downloading_indication);
					downloadIndicator.setVisibility(View.VISIBLE);
					downloadIndicator.setTag("DOWNLOADING_CLEAR");
				}
				rowMenuButton.setBackgroundResource(R.drawable.options_indication_clear);
			}
			else {
				// The view is only hidden and tagged when it is visible. An indicator that is
				// already invisible keeps its tag.
				if (downloadIndicator.getVisibility() == View.VISIBLE) {
					downloadIndicator.setVisibility(View.INVISIBLE);
					downloadIndicator.setTag("DOWNLOAD_CLEAR");
				}
				rowMenuButton.setBackgroundResource(R.drawable.playqueue_menu_button);
			}
		}
	}

	@Override
	public int getCount() {
		// Four cases: loading with tracks null gives 1 (just the loading row); loading gives size
		// + 1; not loading with tracks null gives 0; otherwise size. For example, 5 tracks while
		// loading gives 6 rows.
		return isLoadingRadioTracks
							&& (tracks == null)
				? 1
				: (this.isLoadingRadioTracks
							? (1 + tracks.size())
							: (tracks == null)
								? 0
				                : tracks.size());
	}

	@Override
	public Object getItem(int position) {
		// The loading row has no item and maps to null. When not loading, tracks is indexed
		// directly; getCount is 0 when tracks is null, so the list asks for no position then.
		return isLoadingRadioTracks && (tracks == null || position >= tracks.size())
				? null
				: tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		long retval;

		// The loading row gets id -1. Track ids must be decimal strings, since Long.parseLong
		// throws on anything else.
		if (isLoadingRadioTracks && (getItem(position) == null)) {
			retval = -1;
		}
		else {
			Track track = (Track) getItem(position);
			retval = Long.parseLong(track.getTrackId());
		}

		return (retval);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return (false);
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the loading row is disabled, so the list does not treat it as clickable.
		return (!isLoadingRadioTracks 
				|| (getItem(position) != null));
	}

	/**
	 * Lets background threads change the adapter's data: notifyDataSetChanged runs later on the
	 * handler's thread, not on the caller's.
	 */
	public void threadSafeNotifyDataSetChanged() {
		final PlayQueueListAdapter adapter = this;

		this.handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private static final String CURRENT_ROW_STATUS_LOADING = "CURRENT_ROW_STATUS_LOADING";

	/**
	 * Stores the state first, so a later getView shows the spinner even if the row is not bound
	 * yet. The indexOfChild checks keep the change repeatable, since adding a view that already
	 * has a parent throws. The spinner goes right after the album details.
	 */
	public void showCurrentlyPlayingRowAsLoading() {
		currentRowStatusString = CURRENT_ROW_STATUS_LOADING;
		
		if (currentlyPlayingRowContents != null) {
			if (currentlyPlayingRowContents.indexOfChild(rowEndDisclosureIndicatorWithCounter) != -1) {
				currentlyPlayingRowContents.removeView(rowEndDisclosureIndicatorWithCounter);
			}

			if (currentlyPlayingRowContents.indexOfChild(rowEndSpinner) == -1) {
				currentlyPlayingRowContents.addView(rowEndSpinner, currentlyPlayingRowContents.indexOfChild(currentlyPlayingAlbumDetails) + 1);
			}
		}
	}

	public void showCurrentlyPlayingRowAsPlaying(String minSecsPlayed) {
		// A null string, or one longer than six characters, is ignored and the previous state
		// kept. For example, "3:07" is accepted, while "1:02:03:4" is dropped.
		if ((minSecsPlayed != null)
			&& (minSecsPlayed.length() <= 6) ){
			currentRowStatusString = minSecsPlayed;

			if (currentlyPlayingRowContents != null) {
				if (currentlyPlayingRowContents.indexOfChild(rowEndSpinner) != -1) {
					currentlyPlayingRowContents.removeView(rowEndSpinner);
				}

				if (currentlyPlayingRowContents.indexOfChild(rowEndDisclosureIndicatorWithCounter) == -1) {
					currentlyPlayingRowContents.addView(rowEndDisclosureIndicatorWithCounter, currentlyPlayingRowContents.indexOfChild(currentlyPlayingAlbumDetails) + 1);
				}

				// currentlyPlayingRowPlayCounter is found together with
				// currentlyPlayingRowContents in getView, so it is set whenever this branch runs.
				currentlyPlayingRowPlayCounter.setText(minSecsPlayed);
			}
		}
	}

	/**
	 * The stored state is cleared, and both the counter and the spinner are taken off the row.
	 */
	public void showCurrentlyPlayingRowWithDisclosure() {
		currentRowStatusString = null;
		
		if (currentlyPlayingRowContents != null) {
			if (currentlyPlayingRowContents.indexOfChild(rowEndDisclosureIndicatorWithCounter) != -1) {
				currentlyPlayingRowContents.removeView(rowEndDisclosureIndicatorWithCounter);
			}
			if (currentlyPlayingRowContents.indexOfChild(rowEndSpinner) != -1) {
				currentlyPlayingRowContents.removeView(rowEndSpinner);
			}
		}
	}
	
	public void setIsLoadingRadioTracks(boolean isLoading) {
		this.isLoadingRadioTracks = isLoading;
	}

	/**
	 * Scans from playQueueService's current index, clamped at 0, which is not this adapter's
	 * currentTrackIndex. It returns the index before the first radio track found at index 1 or
	 * later. For example, with 8 tracks, a service index of 2 and the first radio track at 5, the
	 * result is 4. With no such radio track the result is the last index; with a null or empty
	 * list it is 0.
	 */
	public int getLastRealizedTrackIndex() {
		int result = 0;
		
		if ((tracks != null) 
			&& (tracks.size() != 0)){
			// Default to the end of the list.
			result = tracks.size() - 1;
		
			int startIndex = playQueueService.getCurrentTrackIndex();
			
			if (startIndex <= 0) {
				startIndex = 0;
			}
			
			for (int index = startIndex; index < tracks.size(); index++) {
				Track track = tracks.get(index);
				
				if ((playQueueService.isRadioTrack(track)
						&& (index > 0))) {
					result = index - 1;
					break;
				}
			}
		}
		
		return (result);
	}
	
	/**
	 * Matches on track id rather than object identity, and returns the index indexOf reports for
	 * the first match. A null track, or a null or empty list, gives -1.
	 */
	public int getViewableIndexOfTrack(Track aTrack){
		if(aTrack != null && tracks != null && tracks.size()>0) {
			for(Track track : tracks) {
				if(track.getTrackId().equals(aTrack.getTrackId())) {
					return tracks.indexOf(track);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Because the cache is static, this empties album art for every adapter instance, not just
	 * this one, together with this adapter's pending views.
	 */
	public void clearWeakHashMaps() {
		synchronized(albumArtLruCache) {
			albumArtLruCache.clear();
			imageViewIdMap.clear();
		}
	}

	/**
	 * Only params[1], the album id, is read; the target views are found through imageViewIdMap
	 * when the load ends, so a recycled view gets art only if it still waits for this album.
	 * albumId and bitmap carry the result from doInBackground to onPostExecute.
	 */
	class LoadAlbumArt extends AsyncTaskEx<Object, Void, Boolean> {
		private static final String TAG = "PlayQueueListAdapter.LoadAlbumArt";
		private String albumId;
		private Bitmap bitmap;
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			synchronized(albumArtLruCache) {
				// doInBackground always returns true, so a null bitmap alone decides failure, and
				// in that case the album's cache entry is removed.
				if(result && bitmap!=null) {
					try {
						albumArtLruCache.put(albumId, bitmap);

						// All waiting views are scanned, because several rows can wait for one
						// album. Matched views are removed once set, and entries whose view is
						// gone are dropped.
						Iterator<Map.Entry<ImageView, String>> iterator = imageViewIdMap.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<ImageView, String> entry = iterator.next();
							ImageView imageView = entry.getKey(); 
							if (imageView == null) {
								Log.v(TAG, "view weak reference was removed");
								iterator.remove();
								continue;
							}

							// match success
							if (albumId.equals(entry.getValue())) {
								imageView.setImageBitmap(bitmap);
								iterator.remove();
							}
						}
					} catch(Throwable t) {
						ExceptionUtils.caughtThrowable(t, "SearchResultsListAdapter.LoadAlbumArt");
					}
				}
				else{
					albumArtLruCache.remove(albumId);
				}
			}

		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean okay = false;

			albumId = (String) params[1];
			// The art is requested as a TRACK_ROW_HEIGHT square, using the adapter's context and
			// handler.
			bitmap = CachedContentService.populateAlbumArt(context, handler, null, albumId, TRACK_ROW_HEIGHT, TRACK_ROW_HEIGHT, false, true);

			okay = true;

			return (okay);
		}

	}

	/**
	 * Passed as both width and height of the requested album art.
	 */
	private static final int TRACK_ROW_HEIGHT = 60;
}
