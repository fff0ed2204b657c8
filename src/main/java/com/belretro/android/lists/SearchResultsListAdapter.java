/*
 * Binds one kind of search or library result at a time (albums, artists, tracks or playlists) to a
 * ListView. getCount, getItem, isEnabled and performGetView all apply the same rules. While
 * isSearching there is one "searching" row. When showNoResultsMessage is on and a set list is
 * empty there is one message row. When a list's size equals showMoreResultsButtonCutoffLength, a
 * trailing "load more" row is added. Tapping that row fetches the next page through
 * RestAdapterProxy on a worker thread, then posts back to the handler to swap in the longer lists
 * and notify. Album art comes from a static LRU cache shared by every instance, and imageViewIdMap
 * makes sure each art load lands only on views still waiting for that album id.
 */
package com.belretro.android.lists;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.actionsheet.DownloadQueueActionSheet;
import com.belretro.android.actionsheet.PlayableItemActionSheet;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.DownloadQueue;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.AsyncTaskEx;
import com.belretro.android.util.BitmapLRUCache;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.view.DoubleTapImageButton;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Each public setter only stores a flag or a list; nothing redraws until the owner calls
 * notifyDataSetChanged or the ListView asks for rows again.
 */
public class SearchResultsListAdapter extends BaseAdapter implements ListAdapter {
	private static final String TAG = "SearchResultsListAdapter";
	
	protected static final int DOWNLOAD_BUTTON_TYPE_DOWNLOAD_OR_EJECT = 0;
	protected static final int DOWNLOAD_BUTTON_TYPE_ALWAYS_EJECT = 1;
	protected static final int DOWNLOAD_BUTTON_TYPE_HIDE = 2;
	
	protected int downloadButtonType;
	protected boolean showTrackAlbumArt;
	protected boolean showDownloadButton;
	protected boolean numberTracks;
	protected boolean numberByListPosition;
	protected boolean showAlbumArtistName;
	protected boolean showPlaylistArt;
	protected boolean showNoResultsMessage;
	protected boolean isSearching;
	protected String noResultsMessage;
	/**
	 * -1 turns the load-more row off. With 20 tracks and a cutoff of 20, getCount returns 21, and
	 * position 20 becomes the load-more row.
	 */
	protected int showMoreResultsButtonCutoffLength;
	protected String searchPhrase;

	protected BaseActivity context;
	protected DownloadQueueManager downloadQueueManager;
	protected Handler handler;
	protected List<Track> tracks;
	protected List<Album> albums;
	protected List<Artist> artists;
	protected List<Playlist> playlists;
	protected PlayQueueService playQueueService;
	protected ListView listView;
	protected int resultType = -1;	// -1 means no result type has been set
	/**
	 * Set around playlist track loading in the playlist action sheet and in FetchPlaylist.
	 */
	protected boolean isLoading = false;
	/**
	 * Index into playlists that FetchPlaylist overwrites with the fully loaded playlist; set just
	 * before that task starts.
	 */
	protected int loadingPosition = -1;
	/**
	 * Static, so every adapter instance shares the same art and clearWeakHashMaps empties it for
	 * all of them. The size passed is 4*1024*1024 = 4,194,304.
	 */
	protected static BitmapLRUCache albumArtLruCache = new BitmapLRUCache(4*1024*1024);
	/**
	 * Maps each art ImageView to the album id it was last asked to show. A recycled view is
	 * re-pointed at its newest id, or removed when that id's art is cached, so art that finishes
	 * loading late does not land on the wrong row. Weak keys let views that have been dropped fall
	 * out of the map.
	 */
	protected WeakHashMap<ImageView,String> imageViewIdMap = new WeakHashMap<ImageView,String>();
    /**
     * Keyed by an item id with the row position appended as a string, for example album "123" at
     * position 4 gives "1234". A hit is returned as the row before any binding. The map also
     * serves as the lock for row building, art lookup, art delivery and clearing.
     */
    protected WeakHashMap<String, View> weakViewMap = new WeakHashMap<String, View>();
    
	/**
	 * Defaults: download buttons, track art, album artist names and playlist art are shown;
	 * numbering, the no-results row and the load-more row are off.
	 */
	public SearchResultsListAdapter(final BaseActivity context, Handler handler, DownloadQueueManager downloadManager, PlayQueueService playQueueService) {
		this.context = context;
		this.handler = handler;
		this.downloadQueueManager = downloadManager;
		this.playQueueService = playQueueService;
		this.downloadButtonType = DOWNLOAD_BUTTON_TYPE_DOWNLOAD_OR_EJECT;
		this.showTrackAlbumArt = true;
		this.showDownloadButton = true;
		this.numberTracks = false;
		this.numberByListPosition = false;
		this.showAlbumArtistName = true;
		this.showPlaylistArt = true;
		this.showNoResultsMessage = false;
		this.isSearching = false;
		this.noResultsMessage = "No Results";
		this.showMoreResultsButtonCutoffLength = -1;
	}
    
	public void setListView(ListView listView) {
		this.listView = listView;
	}
	
	public void setShowMoreResultsButtonCutoffLength(int length) {
		showMoreResultsButtonCutoffLength = length;
	}
	
	/**
	 * Only positive values are reduced, so -1 (disabled) and 0 stay as they are.
	 */
	public void decShowMoreResultsButtonCutoffLength(){
		if(showMoreResultsButtonCutoffLength > 0){
			showMoreResultsButtonCutoffLength--;
		}
	}

	public void setShowNoResultsMessage(boolean aShowNoResultsMessage) {
		showNoResultsMessage = aShowNoResultsMessage;
	}
	
	public void setSearchPhrase(String aSearchPhrase) {
		searchPhrase = aSearchPhrase;
	}
	
	public void setNoResultsMessage(String message) {
		noResultsMessage = message;
	}

	public void setIsSearching(boolean isSearching) {
		this.isSearching = isSearching;
	}

	public void setAlbums(List<Album> albums) {
		this.albums = albums;
	}
	
	public void setArtists(List<Artist> artists) {
		this.artists = artists;
	}

	public void setTracks(List<Track> resultTracks){
		tracks = resultTracks;
	}

	/**
	 * True as soon as an album list is set, even an empty one.
	 */
	public Boolean isAlbumList(){
		return albums != null;
	}

	public List<Track> getTracks(){
		return tracks;
	}

	public List<Album> getAlbums(){
		return albums;
	}
	
	public List<Playlist> getPlaylists(){
		return playlists;
	}
	
	public List<Artist> getArtists() {
		return this.artists;
	}

	public void setPlaylists(List<Playlist> playlists){
		this.playlists = playlists;
	}

	public void setShowTrackAlbumArt(boolean showTrackAlbumArt) {
		this.showTrackAlbumArt = showTrackAlbumArt;
	}
	
	public void setShowDownloadButton(boolean showDownloadButton){
		this.showDownloadButton = showDownloadButton;
	}

	public void setShowAlbumArtistName(boolean showAlbumArtistName) {
		this.showAlbumArtistName = showAlbumArtistName;
	}
	
	public void setShowPlaylistArt(boolean showPlaylistArt) {
		this.showPlaylistArt = showPlaylistArt;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
        // False for every position while searching or while the single no-results row is showing;
        // true otherwise, including for the load-more row. Any one set list being empty is enough
        // to trigger the no-results case.
        return !((showNoResultsMessage && ((albums != null && albums.size() == 0) ||
		    	(tracks != null && tracks.size() == 0) || (artists != null && artists.size() == 0) ||
		    	(playlists != null && playlists.size() == 0))) || isSearching);
	}

	public void setNumberTracks(boolean numberTracks) {
		setNumberTracks(numberTracks, false);
	}

	/**
	 * byListPosition makes getNumberedTrackString number rows by position instead of by disc and
	 * track number.
	 */
	public void setNumberTracks(boolean numberTracks, boolean byListPosition) {
		this.numberTracks = numberTracks;
		this.numberByListPosition = byListPosition;
	}

	@Override
	public int getCount() {		
		// Starts at 1 so that the searching state shows exactly one row; it becomes 0 only when
		// not searching and no list is set.
		int count = 1;

		if (!isSearching) {			
			if(albums != null) {
				// An empty album list with the message on gives one row. 20 albums with a cutoff
				// of 20 gives 21 rows. 20 albums with the cutoff at -1 or 30 gives 20.
				if (showNoResultsMessage && albums.size() == 0) {
					count = 1;
				}
				else if(albums.size() == showMoreResultsButtonCutoffLength){
					count = albums.size() + 1;
				}
				else {
					count = albums.size();
				}
			}
			else if (artists != null) {
				if (showNoResultsMessage && artists.size() == 0) {
					count = 1;
				} 
				else if (artists.size() == showMoreResultsButtonCutoffLength) {
					count = artists.size() + 1;
				}
				else {
					count = artists.size();
				}
			}
			else if(tracks != null){
				if (showNoResultsMessage && tracks.size() == 0) {
					count = 1;
				}
				else if(tracks.size() == showMoreResultsButtonCutoffLength){
					count = tracks.size() + 1;
				} else {
					count = tracks.size();
				}
			}
			else if (playlists != null){
				if (showNoResultsMessage && playlists.size() == 0) {
					count = 1;
				} else if (playlists.size() == showMoreResultsButtonCutoffLength) {
					count = playlists.size() + 1;
				} else {
					count = playlists.size();	
				}
			}
			else {
				count = 0;
			}
		}        
		return count;
	}

	@Override
	public Object getItem(int itemNumber) {
		Object item = null;
		// Returns null for the searching row, the no-results row and the load-more row (index
		// equal to a list's size while a cutoff is set). Otherwise the item comes from the first
		// non-null list, in the same order getCount uses.
		if (!isSearching&& !(showNoResultsMessage && ((albums != null && albums.size() == 0)
						|| (tracks != null && tracks.size() == 0) || (artists != null && artists.size() == 0)
						|| (playlists != null && playlists.size() == 0)))
			        && !(showMoreResultsButtonCutoffLength != -1 && ((albums != null && itemNumber == albums.size())
			            || (artists != null && itemNumber == artists.size())
				        || (tracks != null && itemNumber == tracks.size())
					    || (playlists != null && itemNumber == playlists.size())))) {
			if (albums != null) {
				item = albums.get(itemNumber);
			} else if (artists != null) {
				item = artists.get(itemNumber);
			} else if (tracks != null) {
				item = tracks.get(itemNumber);
			} else if (playlists != null) {
				item = playlists.get(itemNumber);
			}
		}
		return item;
	}

	@Override
	public long getItemId(int itemNumber) {
		// Stays 0 for the searching and no-results rows.
		long itemId = 0;
		
		// The same no-results test as getItem, with the negation pushed inside: every set list
		// must be non-empty, or the message must be off.
		if (!isSearching
			&& (!showNoResultsMessage || (albums == null || albums.size() != 0)
					&& (tracks == null || tracks.size() != 0) && (artists == null || artists.size() != 0)
					&& (playlists == null || playlists.size() != 0))) {
			if (showMoreResultsButtonCutoffLength != -1
				&& ((albums != null && itemNumber == albums.size())
						|| (artists != null && itemNumber == artists.size())
					    || (tracks != null && itemNumber == tracks.size())
						|| (playlists != null && itemNumber == playlists.size()))) {
				
				// The load-more row gets -1 so it never collides with a real parsed id.
				itemId = -1;
			}
			else if(tracks != null) {
				Track track = tracks.get(itemNumber);
				// Every "mn" is stripped before parsing, so "mn42" gives 42. An id that is still
				// not a plain number makes Long.parseLong throw NumberFormatException.
				itemId = Long.parseLong(track.getTrackId().replace("mn", ""));
			}
			else if(albums != null)	{
				Album album = albums.get(itemNumber);
				itemId = Long.parseLong(album.getAlbumId().replace("mn", ""));
			}
			else if(artists != null) {
				Artist artist = artists.get(itemNumber);
				itemId = Long.parseLong(artist.getArtistId().replace("mn", ""));
			}
			else if(playlists != null) {
				Playlist playlist = playlists.get(itemNumber);
				// Playlist ids are parsed as they are, without stripping.
				itemId = Long.parseLong(playlist.getPlaylistId());
			}
		}
		
		return itemId;
	}
	
	/**
	 * These result type codes mark lists drawn from the user's library.
	 */
	protected boolean isLibraryList() {
		return resultType != -1 && (
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_LIBRARY_ALBUMS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_LIBRARY_ARTIST_ALBUMS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_LIBRARY_ARTIST_SONGS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_LIBRARY_ARTISTS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_LIBRARY_PLAYLISTS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_LIBRARY_SONGS);
	}

	/**
	 * True for the resultType codes of the downloads screens, including the download queue.
	 */
	protected boolean isDownloadsList() {
		return resultType != -1 && (
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_DOWNLOADS_ARTISTS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_DOWNLOADS_ALBUMS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_DOWNLOADS_SONGS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_DOWNLOADS_PLAYLISTS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_DOWNLOADS_QUEUE ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_DOWNLOADS_ARTIST_ALBUMS ||
				resultType == GenericResultListAdapter.RESULT_TYPE_MY_DOWNLOADS_ARTIST_SONGS);
	}

	public void setLibraryOrDownloadsFilterType(PlayableItemActionSheet playableItemActionSheet) {
		// Library lists take precedence; when resultType is neither kind, the sheet's filter is
		// left untouched.
		if (isLibraryList()) {
			playableItemActionSheet.setFilterType(GenericResultEventListenerUtils.FILTER_TYPE_MY_LIBRARY);
		}
		else if (isDownloadsList()) {
			playableItemActionSheet.setFilterType(GenericResultEventListenerUtils.FILTER_TYPE_MY_DOWNLOADS);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// The recycled view is passed both as convertView and as the working view v, which
		// performGetView may replace.
		v = performGetView(position, convertView, parent, v);
		// performGetView returns null, for example, when no list is set and no recycled view came
		// in. Then the recycled view, or a blank simple text row, is returned so the ListView
		// never receives null.
		if (v == null) {
			if (convertView != null) {
				v = convertView;
			} else {
				v = context.getLayoutInflater().inflate(R.layout.simple_text_row_black, null);
			}
		}
		return v;
	}
		
	public View performGetView(final int position, View convertView, ViewGroup parent, View v) {
		// The whole build runs under the weakViewMap lock, the same lock populateAlbumArt,
		// LoadAlbumArt.onPostExecute and clearWeakHashMaps take.
		synchronized(weakViewMap) {
			if(this.isSearching) {
				// A recycled view is reused only if it already contains simple_text_view; any
				// other row layout is replaced.
				if(v == null ? true : v.findViewById(R.id.simple_text_view) == null) {
					v = context.getLayoutInflater().inflate(R.layout.simple_text_row_black, null);
				}
				
				TextView simpleTextView = (TextView) v.findViewById(R.id.simple_text_view);
				simpleTextView.setText(context.getString(R.string.label_searching));
			}
			else if (showNoResultsMessage && ((albums != null && albums.size() == 0)
					|| (tracks != null && tracks.size() == 0) || (artists != null && artists.size() == 0)
					|| (playlists != null && playlists.size() == 0))) {
				
				if(v == null ? true : v.findViewById(R.id.simple_text_view) == null) {
					v = context.getLayoutInflater().inflate(R.layout.simple_text_row_black, null);
				}

				TextView simpleTextView = (TextView) v.findViewById(R.id.simple_text_view);
				simpleTextView.setText(noResultsMessage);
			}
			else if (showMoreResultsButtonCutoffLength != -1
					&& ((albums != null && position == albums.size())
							|| (artists != null && position == artists.size())
							|| (tracks != null && position == tracks.size())
							|| (playlists != null && position == playlists.size()))) {
				
				// Always inflated fresh rather than reusing convertView, and the click listener is
				// attached to this new text view.
				v = context.getLayoutInflater().inflate(R.layout.simple_text_row_black, null);
				final TextView simpleTextView = (TextView) v.findViewById(R.id.simple_text_view);
				simpleTextView.setText(context.getString(R.string.label_tap_load_more));
				final SearchResultsListAdapter adapter = this;

				simpleTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only acts when there is a phrase or at least one list to page from.
						if(searchPhrase != null || tracks != null || playlists != null || albums != null || artists != null) {
							handler.post(new Runnable() {
								@Override
								public void run(){
									simpleTextView.setText(context.getString(R.string.text_loading));
								}
							});

							// Read before the fetch so the list can be scrolled back to the same
							// offset after the new rows are added.
							final int scrollYPosition = listView != null ? listView.getScrollY() : -1;

							new Thread() {
								@Override
								public void run() {
									// Filled by the RestAdapterProxy calls below; its total drives
									// the new cutoff.
									PaginationResultInfo info = new PaginationResultInfo();
									int newListSize = 0;
									// The pages are added to these copies here; the copies replace
									// the adapter's lists on the UI thread below, with the notify.
									final List<Album> newAlbums = albums != null ? new ArrayList<Album>(albums) : null;
									final List<Artist> newArtists = artists != null ? new ArrayList<Artist>(artists) : null;
									final List<Track> newTracks = tracks != null ? new ArrayList<Track>(tracks) : null;
									final List<Playlist> newPlaylists = playlists != null ? new ArrayList<Playlist>(playlists) : null;
									
									if(albums != null) {
										List<Album> moreAlbums = null;
										if(searchPhrase != null) {
											// The current size is passed as the paging argument,
											// so 20 loaded albums asks for results after the first
											// 20. With no phrase and a non-library list,
											// moreAlbums stays null and nothing is added.
											moreAlbums = RestAdapterProxy.searchAlbums(searchPhrase, albums.size(), info);
										}
										else if(isLibraryList()) {
											moreAlbums = RestAdapterProxy.getAlbumBookmarks(0, albums.size(), info);
										}
										
										if(moreAlbums != null && moreAlbums.size() > 0) {
											Iterator<Album> iter = moreAlbums.iterator();
											while(iter.hasNext()) {
												newAlbums.add(iter.next());
											}
											
											// Each list block overwrites newListSize, so if more
											// than one list gains items, the last one decides the
											// cutoff.
											newListSize = newAlbums.size();
											
											// Click handling is re-bound to the extended copy so
											// taps on the new rows resolve to the right items.
											GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, newAlbums, context, null);
										}
									}
									
									if(artists != null) {
										List<Artist> moreArtists = null;
										if(searchPhrase != null) {
											moreArtists = RestAdapterProxy.searchArtists(searchPhrase, artists.size(), info);
										}
										else if(isLibraryList()) {
											moreArtists = RestAdapterProxy.getArtistBookmarks(0, artists.size(), info);
										}
										
										if(moreArtists != null && moreArtists.size() > 0) {
											newArtists.addAll(new ArrayList<Artist>(moreArtists));

											newListSize = newArtists.size();

											GenericResultEventListenerUtils.addArtistClickListener(listView, handler, newArtists, context, null);
										}
									}
									
									if(tracks != null) {
										List<Track> moreTracks = null;
										if(searchPhrase != null) {
											moreTracks = RestAdapterProxy.searchTracks(searchPhrase, tracks.size(), info);
										}
										else if(isLibraryList()) {
											moreTracks = RestAdapterProxy.getTrackBookmarks(0, tracks.size(), info);
										}
										else {
											// Tracks and playlists that are neither searched nor
											// library lists fall back to the artist "more results"
											// endpoints.
											moreTracks = RestAdapterProxy.getArtistTracksMoreResults(tracks.size(), info);
										}

										if (moreTracks != null && moreTracks.size() > 0) {
											Iterator<Track> moreTrackIter = moreTracks.iterator();
											while (moreTrackIter.hasNext()) {
												newTracks.add(moreTrackIter.next());
											}

											newListSize = newTracks.size();

											GenericResultEventListenerUtils.addTrackClickListener(listView, handler, newTracks, context,
													playQueueService, downloadQueueManager);
										}
									}
									
									if(playlists != null) {
										List<Playlist> morePlaylists = null;
										if(searchPhrase != null) {
											morePlaylists = RestAdapterProxy.searchPlaylists(searchPhrase, playlists.size(), info);
										}
									    else if(isLibraryList()) {
									        morePlaylists = RestAdapterProxy.getPlaylistBookmarks(0, playlists.size(), info);
									    }
									    else {
									        morePlaylists = RestAdapterProxy.getArtistPlaylistsMoreResults(
                                                    playlists.size(), info);
									    }

										if(morePlaylists != null && morePlaylists.size() > 0) {
											newPlaylists.addAll(new ArrayList<Playlist>(morePlaylists));

											newListSize = newPlaylists.size();

											GenericResultEventListenerUtils.addPlaylistClickListener(listView, handler, newPlaylists, context, null, downloadQueueManager);
										}
									}

									// No new items gives -1 and hides the row. Going from 20 to 40
									// with info.total 55 keeps the row with cutoff 40. A total of
									// 40 or less hides it. A total of 0 is treated as unknown and
									// keeps the row at 40.
									final int cutoffLength = (newListSize == 0 || info == null || (info.total != 0 && info.total <= newListSize)) ? -1 : newListSize;

									// The new lists, the cutoff, notifyDataSetChanged and the
									// scroll restore have to run on the handler's thread, because
									// this Runnable is posted from a worker thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Only lists that were set before the fetch are
											// replaced, so a null list never becomes an empty
											// copy.
											if (newAlbums != null) albums = newAlbums;
											if (newArtists != null) artists = newArtists;
											if (newTracks != null) tracks = newTracks;
											if (newPlaylists != null) playlists = newPlaylists;
											adapter.setShowMoreResultsButtonCutoffLength(cutoffLength);
											adapter.notifyDataSetChanged();

											if(listView != null && scrollYPosition != -1) {
												// Restores the offset captured before the fetch; -1
												// means no ListView was set at that time.
												listView.scrollTo(0, scrollYPosition);
											}
										}
									});
								}
							}.start();
						}
					}
				});
			}
			else {
				// These four blocks are separate ifs, each bound when its list is set, while
				// getItem always reads from the first non-null list in the order albums, artists,
				// tracks, playlists.
				if (albums != null) {
					final Album album = (Album) getItem(position);
					
					// A stored row for this id and position is returned as it is, skipping all
					// binding below.
					if(weakViewMap.get(album.getAlbumId() + position) != null) {
	                    return weakViewMap.get(album.getAlbumId() + position);
	                }
					
					// A recycled view is reused only if it has an album_name field; the layout
					// depends on whether the artist name is shown.
					if(v == null ? true : v.findViewById(R.id.album_name) == null) {
						if (showAlbumArtistName) {
							if (showDownloadButton) {
								v = context.getLayoutInflater().inflate(R.layout.album_menu_row, null);
							} else {
								v = context.getLayoutInflater().inflate(R.layout.album_menu_row, null);
							}
						} else {
							v = context.getLayoutInflater().inflate(R.layout.album_menu_row_no_artist, null);
						}
					}

					final DoubleTapImageButton rowMenuButton = (DoubleTapImageButton) v.findViewById(R.id.row_menu_button);
					final ImageView downloadIndicator = (ImageView) v.findViewById(R.id.download_indicator);
					TextView albumTextView = (TextView) v.findViewById(R.id.album_name);
					TextView albumYearView = (TextView) v.findViewById(R.id.album_year);
					
					if (numberTracks) {
						// Numbered by position, so position 0 shows "1. " before the album name.
						albumTextView.setText(getNumberedAlbumString(album, position));
					} else {
						albumTextView.setText(album.getAlbumName());
					}
					
					// Years of 0 or less are not written.
					if (albumYearView != null && album.getYear() > 0) {
						albumYearView.setText(Integer.toString(album.getYear()));
						albumYearView.setVisibility(View.VISIBLE);
					}

					final ImageView albumArtImageView = (ImageView) v.findViewById(R.id.album_art_image_view);
					populateAlbumArt(albumArtImageView, album.getAlbumId());
					
					if (showAlbumArtistName) {
						TextView artistNameTextView = (TextView) v.findViewById(R.id.artist_name);
						// The album's own artist name is used when it is non-empty; otherwise the
						// nested artist's name, if there is one.
						if (album.getArtistName() != null && !album.getArtistName().isEmpty()) {
							artistNameTextView.setText(album.getArtistName());
						} else if (album.getArtist() != null
								&& album.getArtist().getArtistName() != null) {
							artistNameTextView.setText(album.getArtist().getArtistName());
						}
					}
					
					if (downloadIndicator != null) {
						toggleDownloadIndicator(downloadIndicator, album, rowMenuButton);
					}
					
					if (rowMenuButton != null) {
						// Single tap: cache the album, then open the item action sheet with the
						// library or downloads filter.
						Runnable showActionSheet = new Runnable() {
							public void run() {
								CachedContentService.addAlbumToCache(album);
								final PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();
								setLibraryOrDownloadsFilterType(actionSheet);
								actionSheet.showActionSheet(context, album, SearchResultsListAdapter.this, 
										downloadQueueManager, playQueueService);
							}
						};
						
						// Double tap: an album already downloaded only gets a toast; without a
						// connection an alert is shown; otherwise the album is queued on a new
						// thread.
						Runnable downloadAlbum = new Runnable() {
							public void run() {
								if (DBManager.isAlbumOfflineAndDownloaded(album.getAlbumId())) {
									Toast.makeText(context, String.format(context.getString(R.string.toast_already_downloaded), album.getAlbumName()), Toast.LENGTH_SHORT).show();
								} else if (!ConnectivityUtils.isConnected(context)) {
									context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_download_when_connected));
								} else {
									Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), album.getAlbumName()), Toast.LENGTH_SHORT).show();
									new Thread(new Runnable() {
										@Override
										public void run() {
											downloadQueueManager.addToOfflineAlbums(album);
											// addToOfflineAlbums runs on the worker thread, so the
											// indicator change is posted back to the handler to
											// touch the view.
											handler.post(new Runnable() {
												public void run() {
													downloadIndicator.setImageResource(R.drawable.downloading_indication);
													downloadIndicator.setVisibility(View.VISIBLE);
													downloadIndicator.setTag("DOWNLOADING_CLEAR");
												}
											});
										}
									}).start();
								}
							}
						};

						rowMenuButton.setOnSingleTapRunnable(showActionSheet);
						rowMenuButton.setOnDoubleTapRunnable(downloadAlbum);
					}
				}
				if (artists != null) {
					final Artist artist = (Artist) getItem(position);
					
					if(weakViewMap.get(artist.getArtistId() + position) != null) {
	                    return weakViewMap.get(artist.getArtistId() + position);
	                }
					
					// The artist row is reused only if the recycled view already has a
					// row_menu_button.
					if(v == null ? true : v.findViewById(R.id.row_menu_button) == null) {
						v = context.getLayoutInflater().inflate(R.layout.simple_text_row_black_with_disclosure, null);
					}
					
					TextView artistNameTextView = (TextView) v.findViewById(R.id.simple_text_view);
					DoubleTapImageButton rowMenuButton = (DoubleTapImageButton) v.findViewById(R.id.row_menu_button);
					
					if (numberTracks) {
						artistNameTextView.setText(getNumberedArtistString(artist, position));
					} else {
						artistNameTextView.setText(artist.getArtistName());
					}

					if (rowMenuButton != null) {
						Runnable showActionSheet = new Runnable() {
							public void run() {
								CachedContentService.addArtistToCache(artist);
								final PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();
								setLibraryOrDownloadsFilterType(actionSheet);
								actionSheet.showActionSheet(context, artist, SearchResultsListAdapter.this, 
										downloadQueueManager, playQueueService);
							}
						};
											
						rowMenuButton.setOnSingleTapRunnable(showActionSheet);
						// Both tap kinds open the action sheet; artists have no double-tap
						// download.
						rowMenuButton.setOnDoubleTapRunnable(showActionSheet);
					}
				}
				if (tracks != null) {
					final Track track = (Track) getItem(position);
					
					if(weakViewMap.get(track.getTrackId() + position) != null) {
	                    return weakViewMap.get(track.getTrackId() + position);
	                }

					// The layout is picked only when there is no recycled view. Art off and
					// download off gives a plain text row; art off alone gives the album-page
					// track row; download off alone gives the no-download-icon row; otherwise the
					// full track row.
					if(v == null) {
						if (!showTrackAlbumArt && !showDownloadButton) {
							v = context.getLayoutInflater().inflate(
									R.layout.simple_text_row_black, null);
						} else if (!showTrackAlbumArt) {
							v = context.getLayoutInflater().inflate(
									R.layout.track_row_album_menu_page, null);
						} else if (!showDownloadButton) {
						    v = context.getLayoutInflater().inflate(
	                                R.layout.track_menu_row_no_download_icon, null);
	                    }
	                    else {
							v = context.getLayoutInflater().inflate(
									R.layout.track_menu_row, null);
						}
					}

					if (!showTrackAlbumArt && !showDownloadButton) {
						TextView trackNameTextView = (TextView) v.findViewById(R.id.simple_text_view);
						if (numberTracks) {
							trackNameTextView.setText(getNumberedTrackString(track, position));
						} else {
							trackNameTextView.setText(track.getTrackName());
						}
					} else if (!showTrackAlbumArt) {
						TextView trackNameTextView = (TextView) v.findViewById(R.id.track_name);

						if (numberTracks) {
							trackNameTextView.setText(getNumberedTrackString(track, position));
						} else {
							trackNameTextView.setText(track.getTrackName());
						}
					} else {
						// With art on, a recycled view that lacks the art image view is replaced
						// by a freshly inflated track row, so art, name, album and artist fields
						// all exist.
						ImageView albumArtImageView = (ImageView) v.findViewById(R.id.album_art_image_view);

						if (albumArtImageView == null) {
							if(!showDownloadButton){
								v = context.getLayoutInflater().inflate(R.layout.track_menu_row_no_download_icon, null);
							} else {
								v = context.getLayoutInflater().inflate(R.layout.track_menu_row, null);
							}
							
							albumArtImageView = (ImageView) v.findViewById(R.id.album_art_image_view);
						}

						TextView trackNameTextView = (TextView) v.findViewById(R.id.track_name);
						TextView albumTextView = (TextView) v.findViewById(R.id.album_name);
						TextView artistNameTextView = (TextView) v.findViewById(R.id.artist_name);
						
						populateAlbumArt(albumArtImageView, track.getAlbumId());
						
						if (numberTracks) {
							trackNameTextView.setText(getNumberedTrackString(track, position));
						} else {
							trackNameTextView.setText(track.getTrackName());
						}

						albumTextView.setText(track.getAlbumName());
						artistNameTextView.setText(track.getArtistName());
					}

					// Found only now, on the row that is returned, which the art check above may
					// have inflated in place of the recycled one.
					final DoubleTapImageButton rowMenuButton = (DoubleTapImageButton) v.findViewById(R.id.row_menu_button);
					final ImageView downloadIndicator = (ImageView) v.findViewById(R.id.download_indicator);

					if (downloadIndicator != null) {
						toggleDownloadIndicator(downloadIndicator, track, rowMenuButton);
					}
					
					if (rowMenuButton != null) {
						Runnable showActionSheet = new Runnable() {
							public void run() {	
								CachedContentService.addTrackToCache(track);
								
								// In the download queue screen, when the activity is a
								// DownloadQueue, the queue's own sheet is shown. Elsewhere the
								// item sheet gets only the library filter, not the downloads one.
								if (resultType != -1 && resultType == GenericResultListAdapter.RESULT_TYPE_MY_DOWNLOADS_QUEUE
										&& context instanceof DownloadQueue) {
										DownloadQueueActionSheet actionSheet = new DownloadQueueActionSheet();
										actionSheet.showActionSheet(context, track,	(DownloadQueue) context);
								} else {
									PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();

									if (isLibraryList()) {

										actionSheet.setFilterType(GenericResultEventListenerUtils.FILTER_TYPE_MY_LIBRARY);
									}

									actionSheet.showActionSheet(context, track, SearchResultsListAdapter.this, 
											downloadQueueManager, playQueueService);
								}
							}
						};

						Runnable downloadTrack = new Runnable() {
							public void run() {
								// A track that is already offline or queued only gets the toast;
								// otherwise the connection check and background queuing follow the
								// album pattern.
								if (DBManager.isOfflineOrQueued(track.getTrackId())) {
									Toast.makeText(context, String.format(context.getString(R.string.toast_already_downloaded), track.getTrackName()), Toast.LENGTH_SHORT).show();
								} else if (!ConnectivityUtils.isConnected(context)) {
									context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_download_when_connected));
								} else {
									Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), track.getTrackName()), Toast.LENGTH_SHORT).show();
									
									new Thread(new Runnable() {
										public void run() {	
											downloadQueueManager.addDownload(track);
											handler.post(new Runnable() {
												public void run() {
													downloadIndicator.setImageResource(R.drawable.downloading_indication);
													downloadIndicator.setVisibility(View.VISIBLE);
													downloadIndicator.setTag("DOWNLOADING_CLEAR");
												}
											});
										}
									}).start();
								}
							}
						};

						rowMenuButton.setOnSingleTapRunnable(showActionSheet);
						rowMenuButton.setOnDoubleTapRunnable(downloadTrack);
					}
				}
				if (playlists != null) {
					final Playlist playlist = (Playlist) getItem(position);
					
					if(weakViewMap.get(playlist.getPlaylistId() + position) != null) {
	                    return weakViewMap.get(playlist.getPlaylistId() + position);
	                }

					// As with tracks, the layout is chosen only when no view was recycled; both
					// cases that show a download button or art use playlist_menu_row.
					if(v == null) {
						if (!showDownloadButton && !showPlaylistArt) {
							v = context.getLayoutInflater().inflate(
									R.layout.simple_text_row_black_with_disclosure, null);
						} else if (!showDownloadButton) {
							v = context.getLayoutInflater().inflate(
									R.layout.playlist_menu_row, null);
						} else {
							v = context.getLayoutInflater().inflate(
									R.layout.playlist_menu_row, null);
						}
					}

					// Every layout chosen here carries the name in simple_text_view.
					TextView playlistNameTextView = (TextView) v.findViewById(R.id.simple_text_view);

					playlistNameTextView.setText(playlist.getName());

					if (showPlaylistArt) {
						ImageView playlistImageView = (ImageView) v.findViewById(R.id.playlist_image_view);
						// The recycled view has no playlist image, so a playlist_menu_row is
						// inflated and its name is set again. The menu button and indicator are
						// found below, on this new row.
						if (playlistImageView == null) {
							v = context.getLayoutInflater().inflate(R.layout.playlist_menu_row, null);
							playlistImageView = (ImageView) v.findViewById(R.id.playlist_image_view);
							
							TextView newPlaylistNameTextView = (TextView) v.findViewById(R.id.simple_text_view);
							newPlaylistNameTextView.setText(playlist.getName());
						}

						// Art is requested at 60 by 60.
						CachedContentService.populatePlaylistArt(handler, playlistImageView, playlist, 60, 60);
					}

					final DoubleTapImageButton rowMenuButton = (DoubleTapImageButton) v.findViewById(R.id.row_menu_button);
					final ImageView downloadIndicator = (ImageView) v.findViewById(R.id.download_indicator);

					if (rowMenuButton != null) {
						Runnable showActionSheet = new Runnable() {
							public void run() {
								CachedContentService.addPlaylistToCache(playlist);
								PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();
								// setFilterType applies only the library filter; downloads lists
								// keep the sheet's default.
								setFilterType(actionSheet);
								
								actionSheet.showActionSheet(context, playlist, SearchResultsListAdapter.this, 
										downloadQueueManager, playQueueService);
								
								isLoading = true;
								
								// A playlist without tracks first tries the offline tracks stored
								// in the database; only when none exist is the full playlist
								// fetched from the server.
								if (playlist.getTracks() == null
										|| playlist.getTracksAsList().isEmpty()) {
									List<Track> _tracks = DBManager
											.getOfflinePlaylistTracks(playlist.getPlaylistId());

									if (!_tracks.isEmpty()) {
										playlist.setTracks(_tracks);
									} else {
										// position is an index into playlists, because playlist
										// rows are read straight from that list, so FetchPlaylist
										// can replace the same entry.
										loadingPosition = position;
										new FetchPlaylist().execute(playlist, null, null);
									}

									isLoading = false;
								}
							}
						};
						
						Runnable downloadPlaylist = new Runnable() {
							public void run() {
								// Counts as already present if it is fully downloaded or has any
								// offline record.
								if (DBManager.isPlaylistOfflineAndDownloaded(playlist.getPlaylistId()) || 
										DBManager.getOfflinePlaylist(playlist.getPlaylistId()) != null) {
									Toast.makeText(context, String.format(context.getString(R.string.toast_already_downloaded), playlist.getName()), Toast.LENGTH_SHORT).show();
								} else if (!ConnectivityUtils.isConnected(context)) {
									context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_download_when_connected));
								} else {
									Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), playlist.getName()), Toast.LENGTH_SHORT).show();
									new Thread(new Runnable() {
										@Override
										public void run() {
											downloadQueueManager.addToOfflinePlaylists(playlist);
											handler.post(new Runnable() {
												public void run() {
													downloadIndicator.setImageResource(R.drawable.downloading_indication);
													downloadIndicator.setVisibility(View.VISIBLE);
													downloadIndicator.setTag("DOWNLOADING_CLEAR");
												}
											});
										}
									}).start();
								}
							}
						};

						rowMenuButton.setOnSingleTapRunnable(showActionSheet);
						rowMenuButton.setOnDoubleTapRunnable(downloadPlaylist);
					}
				}
			}
			
			return v;
		}
	}
	
	public void setFilterType(PlayableItemActionSheet actionSheet) {
		if (isLibraryList()) {

			actionSheet.setFilterType(GenericResultEventListenerUtils.FILTER_TYPE_MY_LIBRARY);
		}
	}
	
	/**
	 * getChildAt takes the index among the currently attached rows, not the adapter position, so
	 * callers pass an index relative to the first visible row. setListView must have been called
	 * first.
	 */
	public void downloadIndicatorDownloading(int position) {
		View v = listView.getChildAt(position);
		
		if (v != null) {
			ImageView downloadImage = (ImageView) v.findViewById(R.id.download_indicator);
			if (downloadImage != null) {
				downloadImage.setImageResource(R.drawable.downloading_indication);
				downloadImage.setVisibility(View.VISIBLE);
				downloadImage.setTag("DOWNLOADING_CLEAR");
			}
			
			DoubleTapImageButton rowMenuButton = (DoubleTapImageButton) v.findViewById(R.id.row_menu_button);
			if (rowMenuButton != null) {
				// Restores the plain menu button background on that row.
				rowMenuButton.setBackgroundResource(R.drawable.list_menu_button);
			}
		}
	}
	
	/**
	 * Three states, each marked on the indicator's tag: downloaded, downloading, or neither. The
	 * tag check skips resetting the image when the state has not changed. rowMenuButton must not
	 * be null, since its background is always set.
	 */
	public void toggleDownloadIndicator(ImageView downloadIndicator, Track track, DoubleTapImageButton rowMenuButton) {
		String tag = (String) downloadIndicator.getTag();

		if (DBManager.isTrackOffline(track.getTrackId(), true)) {
			if (tag == null || !tag.equals("DOWNLOADED_CLEAR")) {
				downloadIndicator.setImageResource(R.drawable.downloaded_indication_black);
				downloadIndicator.setVisibility(View.VISIBLE);
				downloadIndicator.setTag("DOWNLOADED_CLEAR");
			}

			rowMenuButton.setBackgroundResource(R.drawable.options_indication_clear);
		}
		else if(DBManager.isTrackOffline(track.getTrackId(), false)) {
			if (tag == null || !tag.equals("DOWNLOADING_CLEAR")) {
				downloadIndicator.setImageResource(R.drawable.downloading_indication);
				downloadIndicator.setVisibility(View.VISIBLE);
				downloadIndicator.setTag("DOWNLOADING_CLEAR");
			}
			
			rowMenuButton.setBackgroundResource(R.drawable.options_indication_clear);
		}
		else {
			// The indicator is hidden and its tag reset only if it is currently visible.
			if(downloadIndicator.getVisibility() == View.VISIBLE) {
				downloadIndicator.setVisibility(View.INVISIBLE);
				downloadIndicator.setTag("DOWNLOAD_CLEAR");
			}

			rowMenuButton.setBackgroundResource(R.drawable.list_menu_button);
		}
	}

	/**
	 * Same three states as the track version, using the album download and queue checks.
	 */
	public void toggleDownloadIndicator(ImageView downloadIndicator, Album album, DoubleTapImageButton rowMenuButton) {
		String tag = (String) downloadIndicator.getTag();

		if (DBManager.isAlbumOfflineAndDownloaded(album.getAlbumId())) {
			if (tag == null || !tag.equals("DOWNLOADED_CLEAR")) {
				downloadIndicator.setImageResource(R.drawable.downloaded_indication_black);
				downloadIndicator.setVisibility(View.VISIBLE);
				downloadIndicator.setTag("DOWNLOADED_CLEAR");
			}

			rowMenuButton.setBackgroundResource(R.drawable.options_indication_clear);
		}
		else if(DBManager.isAlbumOfflineOrQueued(album)) {
			if (tag == null || !tag.equals("DOWNLOADING_CLEAR")) {
				downloadIndicator.setImageResource(R.drawable.downloading_indication);
				downloadIndicator.setVisibility(View.VISIBLE);
				downloadIndicator.setTag("DOWNLOADING_CLEAR");
			}
			
			rowMenuButton.setBackgroundResource(R.drawable.options_indication_clear);
		}
		else {
			if(downloadIndicator.getVisibility() == View.VISIBLE) {
				downloadIndicator.setVisibility(View.INVISIBLE);
				downloadIndicator.setTag("DOWNLOAD_CLEAR");
			}
			rowMenuButton.setBackgroundResource(R.drawable.list_menu_button);
		}
	}

 	/**
 	 * With numberByListPosition, position 4 gives "5. Name". Otherwise disc 2, track 3 gives "(2)
 	 * - 3. Name". Disc 1 adds no prefix, and a missing or zero track number falls back to position
 	 * + 1.
 	 */
 	protected String getNumberedTrackString(Track aTrack, int aPosition) {
		StringBuffer sb = new StringBuffer();

		if(numberByListPosition){
			 sb.append( (aPosition + 1) + ". " + aTrack.getTrackName());
		}
		else
		{
			if (aTrack.getDiscNumber() != null && aTrack.getDiscNumber() > 1) {
				sb.append("(" + aTrack.getDiscNumber() + ") - ");
			}
	
			if (aTrack.getTrackNumber() != null && aTrack.getTrackNumber() > 0) {
				sb.append(aTrack.getTrackNumber() + ". " + aTrack.getTrackName());
			} else {
				sb.append((aPosition + 1) + ". " + aTrack.getTrackName());
			}
		} 
		
		return sb.toString();
	
	}
 	
 	protected String getNumberedAlbumString(Album album, int position) {
 		return (position+1) + ". " + album.getAlbumName();
 	}
 	
 	protected String getNumberedArtistString(Artist artist, int position) {
 		return (position + 1) + ". " + artist.getArtistName();
 	}

	/**
	 * Returns the track's index in tracks, found by id, without any adjustment for scrolling; -1
	 * when the track, the list or a match is missing.
	 */
	public int getViewableIndexOfTrack(Track aTrack) {
		if(aTrack != null && tracks != null && tracks.size() > 0) {
			for(Track t : tracks) {
				if(t.getTrackId().equals(aTrack.getTrackId())) {
					return tracks.indexOf(t);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Unlike the track version, returns the index minus the first visible position, for use with
	 * getChildAt. Index 12 with row 8 at the top gives 4. setListView must have been called.
	 */
	public int getViewableIndexOfAlbum(Album anAlbum) {
		if(anAlbum != null && albums != null && !albums.isEmpty()) {
			for(Album a : albums) {
				if(a.getAlbumId().equals(anAlbum.getAlbumId())) {
					int index = albums.indexOf(anAlbum);
					return index - listView.getFirstVisiblePosition();
				}
			}
		}
		return -1;
	}

	/**
	 * Refreshes every row through notifyDataSetChanged rather than a single one.
	 */
	public void invalidateView(int pos) {
        notifyDataSetChanged();
    }
	
    /**
     * On a cache hit the bitmap is set and the view's mapping is dropped, so a pending load for an
     * older id cannot overwrite it. On a miss the view is pointed at this id, given the default
     * art, and the cache's fetch receives a Runnable that starts LoadAlbumArt.
     */
    private void populateAlbumArt(final ImageView albumArtImageView, final String albumId) {
    	synchronized(weakViewMap) {
	    	Bitmap art = albumArtLruCache.get(albumId);
	    	
	    	if(art != null) {
	    		imageViewIdMap.remove(albumArtImageView);
	    		albumArtImageView.setImageBitmap(art);
	    	}
	    	else {
	    		imageViewIdMap.put(albumArtImageView, albumId);
	    		CachedContentService.populateDefaultAlbumArt(albumArtImageView, 60, null);
	
	    		albumArtLruCache.fetch(albumId, new Runnable() {
	    			@Override
	    			public void run() {
	    				new LoadAlbumArt().execute(albumArtImageView, albumId);
	    			}
	    		});
	    	}
    	}
    }
    	
	/**
	 * Empties the static art cache for every instance, as well as weakViewMap; imageViewIdMap is
	 * left as it is.
	 */
	public void clearWeakHashMaps() {
		synchronized(weakViewMap) {
			albumArtLruCache.clear();
			weakViewMap.clear();
		}
	}
	
	/**
	 * doInBackground loads the bitmap without a target view and keeps it with the id in fields.
	 * onPostExecute then caches it and sets it on every view still mapped to that id, removing
	 * those entries; views re-pointed to other ids are skipped.
	 */
	class LoadAlbumArt extends AsyncTaskEx<Object, Void, Boolean> {
		private static final String TAG = "SearchResultsListAdapter.LoadAlbumArt";
		
		private Bitmap bitmap;
		private String albumId;
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			synchronized(weakViewMap) {
				// doInBackground always returns true, so only a null bitmap reaches the branch
				// that removes the id from the cache.
				if(result && bitmap != null) {
					try {
						albumArtLruCache.put(albumId, bitmap);
						
						Iterator<Map.Entry<ImageView, String>> it = imageViewIdMap.entrySet().iterator();
						
						while(it.hasNext()) {
							Map.Entry<ImageView,String> entry = it.next();
							ImageView imageView = entry.getKey();
							
							// Drop entries whose view is gone
							if(imageView == null) {
								Log.v(TAG, "view weak reference was removed");
								it.remove();
								continue;
							}
	
							if (albumId.equals(entry.getValue())) {
								imageView.setImageBitmap(bitmap);
								it.remove();
								continue;
							}
						}
					} catch(Throwable t) {
						ExceptionUtils.caughtThrowable(t, TAG);
					}
	
				} else {
					albumArtLruCache.remove(albumId);
				}
			}
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			albumId = (String) params[1];
			bitmap = CachedContentService.populateAlbumArt(context, handler, null,
					albumId, 60, 60, false, true);
			
			return true;
		}
    }
	
	/**
	 * Loads a playlist in full by id. When found, it replaces the playlists entry at
	 * loadingPosition and copies its tracks onto the playlist that was passed in; otherwise it
	 * returns false and changes nothing.
	 */
	class FetchPlaylist extends AsyncTask<Object, Void, Boolean> {
		private static final String TAG = "BrowseCharts.FetchTrackCharts";

		Playlist playlist;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			isLoading = true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// do nothing
			}

			isLoading = false;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			playlist = (Playlist) params[0];
			Playlist playlistWithMeta = RestAdapterProxy.getPlaylist(playlist.getPlaylistId());
			Boolean loaded = false;

			if (playlistWithMeta != null) {
				// The index is read when this runs, from the adapter's shared loadingPosition
				// field.
				playlists.set(loadingPosition, playlistWithMeta);
				playlist.setTracks(playlistWithMeta.getTracksAsList());
				loaded = true;
			}

			return loaded;
		}
	}
}
