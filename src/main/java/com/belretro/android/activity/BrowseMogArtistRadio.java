/*
 * Fetches radio chart entries in the background, turns each Radio into a TopRadio holding its
 * artist list and category, and shows them in one list. onPostBind starts the fetch only when the
 * activity is not restarting, and a loading dialog covers the fetch. The conversion runs on the
 * worker thread, so onPostExecute only has to build the adapter and the click listener.
 */
package com.belretro.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.lists.GenericResultEventListenerUtils;
import com.belretro.android.lists.MogArtistRadioListAdapter;
import com.belretro.android.model.TopRadio;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.api.model.Artist;
import com.belretro.api.model.Radio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BrowseMogArtistRadio extends BaseActivity {

	private Boolean isRestart = false;
	protected Handler handler;
	protected ListView listView;
	/**
	 * Raw REST result. It is null when the call returned nothing, and then no rows are built.
	 */
	List<Radio> topRadioResults;
	/**
	 * Appended to on the background thread and read by the adapter on the UI thread after the
	 * fetch ends.
	 */
	private List<TopRadio> topRadios = new ArrayList<TopRadio>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_mog_artist_radio);
		handler = new Handler();
		super.initControls();
	}	

	@Override
	protected void onPostBind() {
		super.onPostBind();
		if (!isRestart) {
			initListViews();
		}
	}
	
	@Override
	protected void onRestart() {
		isRestart = true;
		super.onRestart();
	}

	protected void initListViews() {		
		listView = (ListView)findViewById(R.id.mog_artist_radio_list_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		new FetchRadioPicks().execute(null, null, null);
	}
	
	/**
	 * Converts the entries in result order. A null result adds nothing, and the list then stays
	 * empty.
	 */
	private void addTopRadioResultsToTopRadios() {
		if (topRadioResults != null) {
			Iterator<Radio> iter = topRadioResults.listIterator();
			while (iter.hasNext()) {
				addTopRadio(createTopRadio(iter.next()));
			}
		}
	}
	
	protected TopRadio createTopRadio(List<Artist> artists, String category) {
		TopRadio topRadio = new TopRadio();
		topRadio.setArtists(artists);
		topRadio.setCategory(category);
		return topRadio;
	}
	
	protected TopRadio createTopRadio(Radio radio) {
		TopRadio topRadio = new TopRadio();
		topRadio.setArtists(radio.getArtistsAsList());
		topRadio.setCategory(radio.getCategory());
		return topRadio;
	}
	
	protected void addTopRadio(TopRadio toAdd) {
		topRadios.add(toAdd);
	}
	
	protected void initListsWithTopRadioCategories() {
		MogArtistRadioListAdapter mogArtistRadioListAdapter = new MogArtistRadioListAdapter(this, topRadios);
		listView.setAdapter(mogArtistRadioListAdapter);
		// Clicks resolve through the adapter's getPositionedObjects list rather than through
		// topRadios directly.
		GenericResultEventListenerUtils.addMogArtistRadioClickListener(listView, handler, mogArtistRadioListAdapter.getPositionedObjects(), this, null);
	}

	class FetchRadioPicks extends AsyncTask<Object, Void, Boolean> {

		private static final String TAG = "BrowseMogArtistRadio.FetchRadioPicks";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				initListsWithTopRadioCategories();
			}
			// The dialog is dismissed whether or not the fetch succeeded.
			loadingDialog.dismiss();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			topRadioResults = RestAdapterProxy.getRadioCharts();			
			addTopRadioResultsToTopRadios();
			return (topRadioResults != null);
		}

	}
}
