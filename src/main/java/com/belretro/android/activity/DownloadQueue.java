/*
 * Shows the download queue as a list, with a status bar that holds a pause/resume button, a clear
 * button, a progress bar and a count of downloads left. After binding, the activity registers
 * itself as a DownloadListener with the download queue manager, and it unregisters in onStop. The
 * listener callbacks post their view changes through the handler made in onCreate, so those
 * changes run on the main thread whatever thread makes the call. Controls are found and the
 * adapter is built on the first bind only. updateDownloadStatusBar reads the queue count from
 * DBManager and shows, hides or relabels the bar to match it.
 */
package com.belretro.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.lists.GenericResultListAdapter;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadListener;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

import java.util.List;

public class DownloadQueue extends MemoryReducingListActivity implements DownloadListener {
	protected ListView listView;
	protected Handler handler;
	protected GenericResultListAdapter listAdapter;
	protected LinearLayout downloadQueueParentView;
	protected LinearLayout downloadStatusBar;
	protected TextView downloadStatusTextView;
	protected Button pauseOrResumeButton;
	protected Button clearButton;
	protected ProgressBar downloadProgressBar;
	private Context _context;
	/**
	 * Set in onRestart; it makes onPostBind redraw the existing adapter instead of building the
	 * controls again.
	 */
	private Boolean isRestart = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	this._context = this;
        setContentView(R.layout.download_queue);
        // onCreate runs on the main thread, so this handler runs posted work there.
        this.handler = new Handler();
        
        // Only the superclass version runs here; this class's own initControls, which passes the
        // download queue manager to the adapter, runs later from onPostBind.
        super.initControls();
    }
    
    @Override
    protected void onPostBind() {
    	super.onPostBind();

    	// With no manager nothing is registered, and onStop skips the removal by the same check.
    	if (this.getDownloadQueueManager() != null)
    		this.getDownloadQueueManager().addDownloadListener(this);

    	// After a restart the views and adapter from the first bind still exist, so they are only
    	// redrawn, and any error in the redraw is logged instead of thrown.
    	if (!this.isRestart)
    		this.initControls();
    	else {
    		if (this.listAdapter != null) {
	    		try {
	    			this.listAdapter.notifyDataSetChanged();
	    		} catch (Throwable t) {
	    			ExceptionUtils.caughtThrowable(t, "DownloadQueue.onResume");
	    		}    			
    		}
    	}

    	this.updateDownloadStatusBar();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();

    	// Pairs with addDownloadListener in onPostBind, so a stopped screen gets no download
    	// callbacks.
    	if (this.getDownloadQueueManager() != null)
    		this.getDownloadQueueManager().removeDownloadListener(this);
    }
    
    @Override
    protected void onRestart() {
    	// The flag is set before super.onRestart, so it is already true for anything that runs
    	// from there.
    	this.isRestart = true;
    	super.onRestart();
    	this.updateDownloadStatusBar();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	// downloadStatusBar stays null until initControls has run, so the refresh is skipped
    	// before that.
    	if (this.downloadStatusBar != null) {
        	this.updateDownloadStatusBar();    		
    	}
    }
    
    @Override
    protected void initControls() {
    	this.downloadStatusTextView = (TextView)findViewById(R.id.download_queue_status_text_view);
    	this.downloadStatusBar = (LinearLayout)findViewById(R.id.download_status_bar);
    	this.downloadQueueParentView = (LinearLayout)findViewById(R.id.download_queue_parent_view);
    	this.downloadProgressBar = (ProgressBar)findViewById(R.id.download_queue_progress_bar);
        
        this.listView = (ListView)findViewById(R.id.download_queue_list_view);
        this.listAdapter = new GenericResultListAdapter(this, this.handler, 5, this.listView, this.getDownloadQueueManager(), this.getPlayQueueService());
        this.listView.setAdapter(listAdapter);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listAdapter.setListView(listView);
        // Registers the adapter with the base class's memory-reducing list handling.
        this.addMemoryReducingListAdapter(this.listAdapter);
        
        this.pauseOrResumeButton = (Button)findViewById(R.id.download_queue_pause_resume_button);
        this.clearButton = (Button)findViewById(R.id.download_queue_clear_button);
        this.pauseOrResumeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// When the queue is paused and there is no connection, only an alert is shown and
        		// the queue stays paused. Otherwise the manual-pause preference is cleared and the
        		// manager started. A running queue is paused and the preference set, so the two
        		// always move together.
        		if (DownloadQueue.this.getDownloadQueueManager().isPaused()) {
        			if (!ConnectivityUtils.isConnected(DownloadQueue.this))
        				DownloadQueue.this.showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_download_when_connected));
        			else {
                    	Preferences.setDownloadingManuallyPaused(_context, false);
            			DownloadQueue.this.getDownloadQueueManager().start();        				
        			}
        		}
        		else {
                	Preferences.setDownloadingManuallyPaused(_context, true);
        			DownloadQueue.this.getDownloadQueueManager().pause();
        		}

    			DownloadQueue.this.updateDownloadStatusBar();
        	}
        });
        this.clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Clearing asks for confirmation first; the negative button does nothing but close
				// the dialog.
				new AlertDialog.Builder(DownloadQueue.this)
				.setTitle(DownloadQueue.this._context.getString(R.string.title_clear_download_queue))
				.setMessage(DownloadQueue.this._context.getString(R.string.text_clear_download_queue))
				.setPositiveButton(DownloadQueue.this._context.getString(R.string.command_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		        		   Toast.makeText(DownloadQueue.this, DownloadQueue.this._context.getString(R.string.toast_download_queue_cleared), Toast.LENGTH_SHORT).show();
		        		   DownloadQueue.this.stopAndClearDownloadQueue();
					}
				})
				.setNegativeButton(DownloadQueue.this._context.getString(R.string.command_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create()
				.show();

			}
        });
    }
    
    protected void stopAndClearDownloadQueue() {
    	// The manager is paused before its queue is cleared, then the adapter's tracks are set to
    	// null and the list and bar are redrawn.
    	this.getDownloadQueueManager().pause();
    	this.getDownloadQueueManager().clearDownloadQueue();
		this.listAdapter.setTracks(null);
		this.listAdapter.notifyDataSetChanged();
		this.updateDownloadStatusBar();
    }
	
	/**
	 * Shows the bar only while DBManager reports queued downloads. For example, with 3 queued and
	 * not paused, the button reads as pause and the text is the remaining label formatted with 3.
	 * With 0 queued, the bar is taken out of its parent.
	 */
	protected void updateDownloadStatusBar() {
		int numDownloads = DBManager.getDownloadQueueCount();
		
		if(numDownloads > 0) {
			// indexOfChild returns -1 when the bar has been removed, so it is added back only then
			// and is never added twice.
			if (this.downloadQueueParentView.indexOfChild(this.downloadStatusBar) == -1)
				this.downloadQueueParentView.addView(this.downloadStatusBar);
			
			if (this.getDownloadQueueManager().isPaused()) {
				this.pauseOrResumeButton.setText(this.getString(R.string.action_resume_downloads));
				this.downloadStatusTextView.setText(this.getString(R.string.label_downloading_paused));
			}
			else {
				this.pauseOrResumeButton.setText(this.getString(R.string.action_pause_downloads));
				
				if (numDownloads > 0) {
					this.downloadStatusTextView.setText(String.format(this.getString(R.string.label_downloads_remaining), numDownloads));
				}
			}
		} else {
			if (this.downloadQueueParentView.indexOfChild(this.downloadStatusBar) != -1)
				this.downloadQueueParentView.removeView(this.downloadStatusBar);
		}
	}

	public void downloadComplete(OfflineTrack t) {
		this.handler.post(new Runnable() {
			public void run() {
				DownloadQueue.this.updateDownloadStatusBar();
				DownloadQueue.this.listAdapter.notifyDataSetChanged();
			}
		});	
	}

	public void downloadProgress(OfflineTrack t, int percent) {
		// Copied into a final local so the posted runnable can read it.
		final int progress = percent;
		this.handler.post(new Runnable() {
			public void run() {
				DownloadQueue.this.downloadProgressBar.setProgress(progress);
			}
		});	
	}

	public void startedDownload(OfflineTrack ot) {
		this.handler.post(new Runnable() {
			public void run() {
				// The progress bar restarts from 0 at the start of each download.
				DownloadQueue.this.downloadProgressBar.setProgress(0);
				DownloadQueue.this.updateDownloadStatusBar();
			}
		});	
	}

	public void downloadsPaused() {
		this.handler.post(new Runnable() {
			public void run() {
            	// A pause reported by the manager is stored like a manual pause, so the preference
            	// matches what the button sets.
            	Preferences.setDownloadingManuallyPaused(_context, true);
    			DownloadQueue.this.updateDownloadStatusBar();
			}
		});	
	}
	
	public void deleteTrackFromDownloadQueue(Track t) {
		// The manager drops the download first. Then the list returned by getTracks is edited in
		// place, and the redraw is posted to the handler.
		this.getDownloadQueueManager().removeDownload(t);
		List<Track> tracks = this.listAdapter.getTracks();
		tracks.remove(t);
		this.handler.post(new Runnable() {
			public void run() {
				DownloadQueue.this.listAdapter.notifyDataSetChanged();
				DownloadQueue.this.updateDownloadStatusBar();
			}
		});	
	}
}
