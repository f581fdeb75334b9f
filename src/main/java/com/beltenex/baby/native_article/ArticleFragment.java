/*
 * Hosts an article list in a fragment. The adapter may be supplied before or after the view
 * exists, and it is attached to the ListView at whichever of those two steps comes second.
 * showFailure swaps the list for the failure view once the view has been created.
 */
package com.beltenex.baby.native_article;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.R;

public class ArticleFragment extends Fragment {

	private BaseAdapter mAdapter;
	private ListView mListView;
	private View rootView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.article_frag, container, false);

		mListView = (ListView) rootView.findViewById(R.id.article_frag_listview);
		// Attaches an adapter stored earlier by setAdapter; if none was set, the list stays empty.
		mListView.setAdapter(mAdapter);	

		return rootView;
	}


	public ListView getListView(){
		return mListView;
	}


	public void setAdapter(BaseAdapter adapter, boolean notifyDataSetChanged){

		mAdapter = adapter;

		// Before onCreateView has run, only the field is stored and no change notification is
		// sent.
		if (mListView != null && mAdapter != null){
			mListView.setAdapter(mAdapter);

			if (notifyDataSetChanged){
				mAdapter.notifyDataSetChanged();
			}
		}
	}


	public void showFailure(){
		if (rootView != null){
			// INVISIBLE rather than GONE keeps the list's space in the layout; before onCreateView
			// this whole method does nothing.
			rootView.findViewById(R.id.article_frag_listview).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.article_frag_failure).setVisibility(View.VISIBLE);

			rootView.findViewById(R.id.article_frag_root).setBackgroundColor(Color.WHITE);
		}
	}
}
