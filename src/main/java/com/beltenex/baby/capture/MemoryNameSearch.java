/*
 * Searches memories by name as the user types and returns the one picked. Every text edit, and the
 * Enter key, runs performSearch, which replaces contentList with the matches and rebuilds the
 * adapter over it. Tapping a row returns RESULT_OK with the memory's title and id. The footer
 * returns code 1000 with the typed text so a custom title can be made. The cancel button and Back
 * return RESULT_CANCELED. Before finishing from a row tap or the cancel button, the search text,
 * result count and choice are written into the application's tracking beacon.
 */
package com.beltenex.baby.capture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.SubordinateActivity;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.search.SupportSearch;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MemoryNameSearch extends SubordinateActivity implements View.OnClickListener, TextWatcher, View.OnKeyListener {

	private EditText searchEditText;

	MemoryAdapter mAdapter;
	ListView mListView;
	View mFooterView;
	private TextView mSearchResults;
	/**
	 * The row-click handler indexes this list by position, and it stays in step with the rows only
	 * because each search builds a new adapter over it.
	 */
	private List<Memories> contentList = new ArrayList<Memories>();
	InputMethodManager mInputManager;
	Button cancelButton;
	
	private final String mPageName = "beltenex.com/app-bby/search-results";
	private final String mSuperCenterName = "app-bby-search";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		searchEditText = (EditText) findViewById(R.id.search_edit);
		mSearchResults = (TextView) findViewById(R.id.search_result);

		searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchEditText.addTextChangedListener(this);
		searchEditText.setOnKeyListener(this);
		searchEditText.setHint("Search");

		mListView = (ListView) findViewById(R.id.list);
		mFooterView = View.inflate(this, R.layout.custom_title_footer, null);
		// The footer has its own click listener, and ListView.getCount includes it, so 3 matches
		// report as "app-bby-4" in prop12.
		mListView.addFooterView(mFooterView, null, true);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCustomTitleClicked(v);
			}
		});

		mListView.setEmptyView(findViewById(R.id.empty));

		// Prepare item click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// report selection for omniture - user search select	
				
				Application.get().getmBeacon().put("prop20", mPageName + "_bby-memsrch-lst_" + contentList.get(position).getId());
				// report the number of search results at the time of selection
				Application.get().getmBeacon().put("prop12", "app-bby-" + Integer.toString(mListView.getCount()));
				// report the search string entered by the user for omniture
				Application.get().getmBeacon().put("prop10", "app-bby-" + searchEditText.getText().toString());
				
				// The title goes under the key held in the string resource R.string.what, and the
				// id goes under a fixed extra name.
				setResult(RESULT_OK, getIntent().putExtra(getResources().getString(R.string.what), contentList.get(position).getTitle()).putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", contentList.get(position).getId()));
				finish();
			}
		});
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		// openning keyboard.
		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Posted so it runs after layout. It opens the soft keyboard and then fakes a tap 10 px
		// inside the field's top-left corner: down now, up 250 ms later, so the field takes focus.
		mListView.post(new Runnable() {
			public void run() {
				mInputManager.toggleSoftInput(0, 0);
				int[] location = new int[2];
				searchEditText.getLocationOnScreen(location);
				long downTime = SystemClock.uptimeMillis();
				final MotionEvent e1 = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, location[0]+10, location[1]+10, 0);
				final MotionEvent e2 = MotionEvent.obtain(downTime, downTime + 250, MotionEvent.ACTION_UP, location[0]+10, location[1]+10, 0);
				searchEditText.dispatchTouchEvent(e1);
				searchEditText.postDelayed( new Runnable(){
					public void run(){
						searchEditText.dispatchTouchEvent(e2);
					}
				}, 250);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("pageName", mPageName);
        data.put("prop37", mSuperCenterName);
        
        Tracking.getInstance(this).OmnitureTrackingPage(data);	
	}
	
	public void onCustomTitleClicked(View v) {
		Intent data = new Intent();
		// Sends the untrimmed text, which can differ from the trimmed string that performSearch
		// searched for.
		data.putExtra("com.beltenex.baby.capture.SEARCH_STRING", ((EditText) findViewById(R.id.search_edit)).getText().toString());
		// result code for creating a custom title
		setResult(1000, data);
		finish();	
	}
	
	private void performSearch() {
		// Trimmed, so text made only of spaces counts as empty and clears the results.
		String searchString = searchEditText.getText().toString().trim();
		if (searchString.length() > 0) {
			contentList = SupportSearch.searchMemoryController(searchString);
		} else {
			contentList.clear();	
		}
		
		// The count is hidden when there are no hits, so "0 Results" is never shown.
		mSearchResults.setVisibility(contentList.size() > 0 ? View.VISIBLE : View.GONE);
		mSearchResults.setText(Integer.toString(contentList.size()) + " Results");
		mAdapter = new MemoryAdapter(this, contentList);
		mListView.setAdapter(mAdapter);
		
		// The add-custom prompt appears only when the query is non-empty and found nothing.
		findViewById(R.id.add_custom_empty).setVisibility((searchString.length() > 0 && contentList.size() == 0) ? View.VISIBLE : View.GONE);
	}
		
	public void onDeleteSearch(View view) {
		// Setting the text fires afterTextChanged, which hides the delete button and clears the
		// results.
		searchEditText.setText("");
	}


	@Override
	public void onClick(View v){
		if(v.equals(cancelButton)){
			Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/search-results_bby-memsrch-cncl");
			// report the search string entered by the user for omniture
			Application.get().getmBeacon().put("prop10", "app-bby-" + searchEditText.getText().toString());
			// report the number of search results at the time of cancel
			Application.get().getmBeacon().put("prop12", "app-bby-" + Integer.toString(mListView.getCount()));
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Each row shows a memory's title and type; getItemId returns 0 for every row, so the memory
	 * id travels in the row's tag.
	 */
	private class MemoryAdapter extends BaseAdapter {

		List<Memories> contents;
		Context mContext;

		MemoryAdapter(Context context, List<Memories> contents) {
			mContext = context;
			this.contents = contents;
		}

		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			return contents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = View.inflate(mContext, R.layout.memory_list_item, null);
			}
			Memories memories = contents.get(position);
			v.setClickable(false);
			v.setTag(memories.getId());
			
			String name = memories.getTitle();
			String description = memories.getType();

			TextView tv = (TextView) v.findViewById(R.id.memory_name);
			tv.setText(name);

			tv = (TextView) v.findViewById(R.id.memory_type);
			tv.setText(description);

			// Hides the row layout's header, because search results are a flat list.
			v.findViewById(R.id.header).setVisibility(View.GONE);
			
			return v;
		}
	}


	
/*
 * 
 * 	TextWatcher
 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Shows the delete button while there is text and hides it when the field is empty,
		// changing it only when its state differs.
		if (!searchEditText.getText().toString().equalsIgnoreCase("")) {
			if (findViewById(R.id.delete_search_button).getVisibility() == View.GONE) {
				findViewById(R.id.delete_search_button).setVisibility(View.VISIBLE);
			}
		} else {
			if (findViewById(R.id.delete_search_button).getVisibility() == View.VISIBLE) {
				findViewById(R.id.delete_search_button).setVisibility(View.GONE);
			}
		}
		
		// Every edit, including the clearing done by onDeleteSearch, runs a full search.
		performSearch();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    // If the event is a key-down event on the "enter" button
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);		    	
	      performSearch();    
	    } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
	    	setResult(RESULT_CANCELED);
	    	finish();
	    }
		// Returns false, so the field still gets its default key handling.
		return false;
	}

}
