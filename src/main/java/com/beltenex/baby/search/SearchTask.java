/*
 * Runs a library search off the UI thread: doInBackground takes the first argument as the query
 * and keeps SupportSearch's results in mList.
 */
package com.beltenex.baby.search;

import android.os.AsyncTask;

import com.beltenex.baby.baby101.Baby101SearchActivity;
import com.beltenex.baby.database.objects.Content;

import java.util.List;

public class SearchTask extends AsyncTask<String, Void, Void> {

	Baby101SearchActivity.BabyArticleAdapter mAdapter;
	List<Content> mList;

	public SearchTask(Baby101SearchActivity.BabyArticleAdapter adapter){
		mAdapter = adapter;
	}

	@Override
	protected Void doInBackground(String... params)
	{
		List<Content> list = null;
		list = SupportSearch.searchDisplayController(params[0]);
		mList = list;
		return null;
	}
	
	@Override 
	protected void onPostExecute(Void result)
	{
		// onPostExecute runs on the UI thread after doInBackground returns, so mList is set by
		// then and the adapter can be refreshed.
		mAdapter.refreshList(mList);
	}}
