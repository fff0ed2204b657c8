package com.belretro.android.service;

import android.util.Log;

import com.belretro.android.service.bindings.MogService;
import com.belretro.api.model.OfflinePlay;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Background service that periodically reports stored offline plays to the
 * server via the {@code RestAdapterProxy} while the play queue service is not
 * in offline mode, and removes them once reported.
 */
public class OfflinePlayReporterService {
	/**
	 * Reuses DownloadQueueManager's tag, so log lines show that class name.
	 */
	private static final String TAG = DownloadQueueManager.class.getSimpleName();
	private static OfflinePlayReporterService instance = null;
	/**
	 * The OfflineReporter thread is running.
	 */
	private OfflinePlayReporterThread reportThread = null;
	
	/**
	 * Not used.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static OfflinePlayReporterService getInstance() {
		// Not synchronized; concurrent first calls can create two instances.
		if (instance == null)
			instance = new OfflinePlayReporterService();
		return instance;
	}
	
	/**
	 * Begin reporting offline plays if the thread is not already running.
	 */
	public void start() {		
		if (reportThread == null) {
			// Calling start again while the thread runs does nothing.
			reportThread = new OfflinePlayReporterThread();
			reportThread.start();
		}
	}
	
	/**
	 * Stop the offline play reporting thread, clear the state and wait for start to be called.
	 */
	public void stop() {
		if (reportThread != null) {
			reportThread.shouldStop = true;
			reportThread = null;
		}
	}
	
	/**
	 * Background thread that reports a batch of offline plays every few seconds.
	 */
	protected class OfflinePlayReporterThread extends Thread {

		/**
		 * Volatile, as stop sets it from another thread.
		 */
		private volatile boolean shouldStop = false;

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (!shouldStop) {
				try {
					// Sleeps 12 seconds before each attempt, including the first.
					Thread.sleep(12000);
				} catch (InterruptedException e) {}
				
				// Reports only when not stopped meanwhile and the play queue service exists and is
				// not offline.
				if(!shouldStop && MogService.getInstance() != null &&
						MogService.getInstance().getPlayQueueService() != null &&
						!MogService.getInstance().getPlayQueueService().inOfflineMode()){
					List<OfflinePlay> plays = DBManager.getNextBatchOfOfflinePlays();
					if (plays != null && plays.size() > 0) {
						Log.d(TAG, "Reporting number of offline plays: " + Integer.toString(plays.size()));
						boolean success =  RestAdapterProxy.reportOfflinePlays(plays);
						if (success) {
							Log.d(TAG, "Reporting offline plays SUCCESS");
							// Plays are removed only after a successful report, so failed batches
							// retry on the next cycle.
							DBManager.removeOfflinePlays(plays);
						}
						else {
							Log.d(TAG, "Reporting offline plays FAIL");
						}
					}
				}
			}
		}
	}
}
