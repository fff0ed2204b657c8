/*
 * Lets list activities drop cached adapter data on request. It registers with MemoryUtils when
 * created and unregisters when destroyed. While registered, reduceMemory clears the weak maps of
 * every adapter that subclasses added.
 */
package com.belretro.android.activity;

import android.os.Bundle;

import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.util.MemoryReducer;
import com.belretro.android.util.MemoryUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MemoryReducingListActivity extends BaseActivity implements MemoryReducer {
	ArrayList<SearchResultsListAdapter> listAdapters = new ArrayList<SearchResultsListAdapter>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemoryUtils.addMemoryReducerListener(this);
    }

    @Override
    protected void onDestroy() {
        MemoryUtils.removeListener(this);
        super.onDestroy();
    }

    /**
     * Adapters are only ever added, so each one stays in the list until the activity is gone.
     */
    protected void addMemoryReducingListAdapter(SearchResultsListAdapter reducer) {
    	listAdapters.add(reducer);
    }
    
	@Override
	public void reduceMemory() {
		Iterator<SearchResultsListAdapter> iter = listAdapters.iterator();
		while (iter.hasNext()) {
			iter.next().clearWeakHashMaps();
		}
	}
}
