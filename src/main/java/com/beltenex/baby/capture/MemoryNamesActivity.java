/*
 * Lets the user pick a memory title from a list of stored memories and hands the chosen title and
 * its row id back to the caller through setResult. The list is sorted by title and shows letter
 * headers and fast-scroll sections. Its cursor always comes from getCursor, which combines the
 * section picked in the filter dialog (memoryChoice) with an optional baby guid from the launching
 * intent. Each time the cursor is replaced, alphaIndexer is rebuilt, so the adapter's section
 * answers match the rows on screen. The footer row opens a custom-title screen and the search
 * button opens a search screen, and onActivityResult forwards a result from either to the caller.
 * Tracking calls record page views and the current section number.
 */
package com.beltenex.baby.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MemoryNamesActivity extends BaseActivity implements View.OnClickListener {
	
	private final static String mPageName = "beltenex.com/app-bby-book/whatlist";
	private final static String mSuperCenterName = "app-bby-book";
	private ListView mListView;
	private MemoryNameAdapter mAdapter;
	private Button editButton;
	private LinearLayout filterLayout;
	/**
	 * Parallel to mMemoryTypeKeys: label i belongs to type key i, and slot 0 means no type filter.
	 * The labels must also match the strings compared in showFilterChoices.
	 */
	private static final String[] mMemoryChoices = { "All Memories", "My Arrival", "Firsts", "Unforgettable", "Family & Friends", "Holidays", "Other" };
	/**
	 * The null in slot 0 is never read, because getCursor only indexes this array when
	 * memoryChoice is greater than 0.
	 */
	private static final String[] mMemoryTypeKeys = { null, "myarrival", "firsts", "unforgettable", "familyandfriends", "holidays", "other" };
	private AlphabetIndexer alphaIndexer;
	private TextView mFilterText;
	/**
	 * Only its size is used here, to hide the edit button when the list is empty.
	 */
	private List<Memories> userCreatedMemories = new ArrayList<Memories>();
	/**
	 * Index into both arrays above. 0 is "All Memories", and 3 is "Unforgettable" /
	 * "unforgettable".
	 */
	private int memoryChoice = 0;
	
	/**
	 * Set only from the launching intent. Null or empty leaves getCursor unfiltered by baby.
	 */
	private String customMemoryBabyGuid;
	public final static String CUSTOM_MEMORY_BABY_GUID_KEY = "memory_names_cust_memory_baby_key";
	/**
	 * Result code that the search screen returns to ask for the custom-title screen, together with
	 * a search string.
	 */
	public final static int RESULT_CUSTOM_TITLE = 1000;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.memory_name_page);
		// Runs while memoryChoice is still 0, so the first event always ends in "_0".
		sendPickerAdHoc();
		
		if ((getIntent() != null) && (getIntent().getStringExtra(CUSTOM_MEMORY_BABY_GUID_KEY) != null)) {
			customMemoryBabyGuid = getIntent().getStringExtra(CUSTOM_MEMORY_BABY_GUID_KEY);
		}
		
		// Must run before the edit-button check below, which reads the list it fills.
		getUserCreatedMemories();
		
		editButton = (Button)findViewById(R.id.edit_button);
		mFilterText = (TextView)findViewById(R.id.filter_header);

		if(userCreatedMemories.size() == 0) {
			editButton.setVisibility(View.GONE);
		}
		
		mListView = (ListView)findViewById(R.id.list);
		filterLayout = (LinearLayout)findViewById(R.id.filter_by_section_layout);
		filterLayout.setOnClickListener(this);

		TextView searchText = (TextView) findViewById(R.id.search_text);

		String cs = "Search";
		searchText.setText(cs);
		// Added before refreshList calls setAdapter, because ListView on older platform versions
		// only accepts footers added before an adapter is set.
		mListView.addFooterView(View.inflate(MemoryNamesActivity.this, R.layout.custom_title_footer, null), null, true);
			
		refreshList();
		// Rows set their own click listener in bindView, so item clicks that reach this listener
		// come from the footer. It opens the custom-title screen under request code 1013.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(MemoryNamesActivity.this, AddCustomTitleActivity.class);
				intent.putExtra("pageName", "beltenex.com/app-bby-book/customtitle");
				startActivityForResult(intent, 1013);
			}
		});
		
		TrackerTotalUIHelper.configureHeaderColorWithCurrentSelectedBaby(this, findViewById(R.id.memory_name_page_header));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, including a return from the edit screen that onEditClick
		// starts.
		getUserCreatedMemories();
		if(userCreatedMemories.size() == 0) {
			editButton.setVisibility(View.GONE);
		}
		
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("pageName", mPageName);
		data.put("prop37", mSuperCenterName);
		Tracking.getInstance(this).OmnitureTrackingPage(data);
		
		// refreshList calls getCursor, so the current memoryChoice and baby filter stay in effect.
		refreshList();
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			// CursorAdapter.changeCursor closes the old cursor, so the list's cursor is released
			// with the activity.
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	private void refreshList() {
		// The new cursor is fetched before the old one is closed through the old adapter.
		Cursor cursor = getCursor();
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}

		mAdapter = new MemoryNameAdapter(this, cursor);
		// The section alphabet starts with a space, so titles that sort before "A" get their own
		// first section. AlphabetIndexer compares case-insensitively, which matches the NOCASE
		// sort, so "apple" and "Apple" both fall in section "A".
		alphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("title"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		mListView.setFastScrollEnabled(true);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * A chosen section lists memories of that type. A non-empty baby guid limits the list to that
	 * baby's non-deleted memories, or all memories are returned. All branches sort by
	 * title, which the indexer and the letter headers in bindView rely on.
	 */
	private Cursor getCursor() {
		Cursor cursor = null;
		if (memoryChoice > 0) {
			cursor = (customMemoryBabyGuid != null) && !customMemoryBabyGuid.isEmpty()
					? Memories.findNonDeletedManyByTypeWithBabyGuidAsCursor(Application.get().getDatabaseManager(), mMemoryTypeKeys[memoryChoice], customMemoryBabyGuid, "title COLLATE NOCASE ASC;")
					: Memories.findManyByTypeAsCursor(Application.get().getDatabaseManager(), mMemoryTypeKeys[memoryChoice], "title COLLATE NOCASE ASC;");
		} else if ((customMemoryBabyGuid != null) && !customMemoryBabyGuid.isEmpty()) {
			cursor = Memories.findNonDeletedObjectsAsCursorWithBabyGuid(Application.get().getDatabaseManager(), customMemoryBabyGuid, "title COLLATE NOCASE ASC;"); 
		} else {
			cursor = Memories.findAllObjectsAsCursor(Application.get().getDatabaseManager(), "title COLLATE NOCASE ASC;");
		}

		return cursor;
	}
	
	private void getUserCreatedMemories() {
		userCreatedMemories = Memories.findManyByBabyGuidNonDeleted(Application.get().getDatabaseManager(), customMemoryBabyGuid);
	}
	
	@Override
	public void onClick(View view) {
		// Only filterLayout registers this activity as its click listener.
		if(view.equals(filterLayout)) {
			showFilterChoices();
		}
	}
	
	private void sendPickerAdHoc() {
		Hashtable<String, String> data = new Hashtable<String, String>();
   		// The event name ends with the section number, for example "_3" after choosing
   		// Unforgettable.
   		data.put("prop20", "beltenex.com/app-bby-book/whatlist_bby-bb-fsel_" + memoryChoice);
   		Tracking.getInstance(this).OmnitureTrackingAdHoc(data);
	}
	
	/**
	 * Binds each memory row and answers fast-scroll section queries by delegating to the
	 * alphaIndexer field. Because it reads that field at call time, it follows the indexer that
	 * each cursor change rebuilds.
	 */
	private class MemoryNameAdapter extends CursorAdapter implements View.OnClickListener, SectionIndexer {

	    public MemoryNameAdapter(Context context, Cursor cursor) {
	        super(context, cursor);
	    }

		@Override
	    public void bindView(View view, Context context, Cursor cursor) {
	        TextView tv = (TextView) view.findViewById(R.id.header);
	    	view.setOnClickListener(this);
	    	// The row _id is stored as a Long tag, which onClick casts back and returns as the
	    	// memory id.
	    	view.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
	    	
	        String title = cursor.getString(cursor.getColumnIndex("title"));
	        // Expects a title of at least one character.
	        String alphabetLetter = title.substring(0, 1).toUpperCase();
	        String type = getType(cursor.getString(cursor.getColumnIndex("type")));
	        
	        // Show the letter header only when the first letter differs from the previous row
	        if (cursor.moveToPrevious())
			{
				// The cursor steps back to read the previous title, and moveToNext restores it to
				// the current row before the comparison. With "Bath" followed by "bottle", "B"
				// equals "b" ignoring case, so the header on "bottle" is hidden.
				String t = cursor.getString(cursor.getColumnIndex("title"));
				String previousLetter = t.substring(0, 1);
				cursor.moveToNext();
				if (previousLetter.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("title")).substring(0, 1)))
				{
					tv.setVisibility(View.GONE);
				}
				else
				{
					tv.setVisibility(View.VISIBLE);
					tv.setText(alphabetLetter);
				}
			}
			else if (!cursor.moveToPrevious())
			{
				tv.setVisibility(View.VISIBLE);
				tv.setText(alphabetLetter);
			}
			
	        TextView titleText = (TextView) view.findViewById(R.id.memory_name);
	        titleText.setText(title);
	        
	        TextView typeText = (TextView) view.findViewById(R.id.memory_type);
	        // getType turns the stored key into its label, and unknown or null keys show as an
	        // empty string.
	        typeText.setText(type);
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        // Only inflates the row layout. bindView fills it, including on recycled views.
	        return View.inflate(context, R.layout.memory_list_item, null);
	    }

		@Override
		public void onClick(View v) {
			TextView t = (TextView) v.findViewById(R.id.memory_name);
			String text = (String) t.getText();
			// The result is the launching intent with the title added under the key from
			// R.string.what and the row id under the memory-id key.
			setResult(RESULT_OK, getIntent().putExtra(getResources().getString(R.string.what), text).putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", (Long)v.getTag()));
		    // The beacon value ends with the row id, for example "_42".
		    Application.get().getmBeacon().put( "prop20", "beltenex.com/app-bby-book/whatlist_bby-bb-whatlst_" + v.getTag());
			finish();
		}
		
		@Override
		public int getPositionForSection(int sectionIndex) {
			return alphaIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			
			return alphaIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {	
			return alphaIndexer.getSections();
		}
	}
	
	/**
	 * Opens the screen for managing the user's own memories. onResume reloads the list when it
	 * returns.
	 */
	public void onEditClick(View v) {
		Intent intent = new Intent(MemoryNamesActivity.this, UserCreatedMemoriesActivity.class);
		startActivity(intent);
	}
	
	public void onCancelClick(View v) {
		// Returns RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void showFilterChoices() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A null item listener means tapping a choice only moves the list's checked position. The
		// OK handler reads that position afterwards.
		builder.setTitle("Select a Section").setSingleChoiceItems(mMemoryChoices, memoryChoice, null)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				int selectedPosition =((AlertDialog)dialog).getListView().getCheckedItemPosition();
				
				// The chosen label, not the position, decides the branch below, so the labels here
				// must match mMemoryChoices exactly.
				String memoryType = ((AlertDialog) dialog).getListView().getAdapter().getItem(selectedPosition).toString();

				if(memoryType.equalsIgnoreCase("All Memories")) {
					memoryChoice = 0;
					sendPickerAdHoc();
					// Both branches go through getCursor, so the baby filter applies to each.
					Cursor cursor = getCursor();
					alphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("title"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
					// changeCursor closes the previous cursor and keeps the existing adapter and
					// its header footer.
					mAdapter.changeCursor(cursor);
					mFilterText.setText(R.string.filter_by_section);
				} else {
					// The header shows the chosen label. "All Memories" instead restores the
					// default string resource.
					mFilterText.setText(memoryType);
					if(memoryType.equalsIgnoreCase("My Arrival")) {
						memoryChoice = 1;
						memoryType = "myarrival";
					} else if(memoryType.equalsIgnoreCase("Firsts")) {
						memoryChoice = 2;
						memoryType = "firsts";
					} else if(memoryType.equalsIgnoreCase("Unforgettable")) {
						memoryChoice = 3;
						memoryType = "unforgettable";
					} else if(memoryType.equalsIgnoreCase("Family & Friends")) {
						memoryChoice = 4;
						memoryType = "familyandfriends";
					} else if(memoryType.equalsIgnoreCase("Holidays")) {
						memoryChoice = 5;
						memoryType = "holidays";
					} else if(memoryType.equalsIgnoreCase("Other")) {
						memoryChoice = 6;
						memoryType = "other";
					}
					sendPickerAdHoc();
					Cursor mCursor = null;
					mCursor = getCursor();
					// The indexer is rebuilt before changeCursor, so section queries made while
					// the list rebinds see the new cursor.
					alphaIndexer = new AlphabetIndexer(mCursor, mCursor.getColumnIndex("title"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
					mAdapter.changeCursor(mCursor);
				}
			}
		}).show();

	}
	@Override
	protected void onActivityResult(int requestCode, int resultcode, Intent intent)
	{
		super.onActivityResult(requestCode, resultcode, intent);
		// 1013: custom title screen, 1012: memory name search
		if (requestCode == 1013 && resultcode == RESULT_OK)
		{
			// The custom-title screen returns the title and id under its own keys, and they are
			// re-keyed here to match the result that row taps produce.
			Bundle extras = intent.getExtras();
			String title = extras.getString("com.beltenex.baby.capture.EXTRA_MEMORY_TITLE");
			long memoryId = extras.getLong("com.beltenex.baby.EXTRA_MEMORY_ID");
			setResult(RESULT_OK, getIntent().putExtra(getResources().getString(R.string.what), title).putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", memoryId));
			finish();
		}
		else if (requestCode == 1012)
		{
			if (resultcode == RESULT_OK)
			{

				String title = intent.getStringExtra(getResources().getString(R.string.what));
				// The id falls back to -1 when the search result carries none.
				long memoryId = intent.getLongExtra("com.beltenex.baby.EXTRA_MEMORY_ID", -1);
				setResult(RESULT_OK, getIntent().putExtra(getResources().getString(R.string.what), title).putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", memoryId));
				finish();
			}
			else if (resultcode == MemoryNamesActivity.RESULT_CUSTOM_TITLE)
			{
				//create a new intent with the search string from search memory and pass to AddCustomTitleActivity
				Intent newIntent = new Intent(MemoryNamesActivity.this, AddCustomTitleActivity.class).putExtra("pageName", "beltenex.com/app-bby-book/customtitle");
				// The search string is forwarded, and the custom-title result comes back under
				// request 1013 like a footer tap.
				newIntent.putExtra("com.beltenex.baby.capture.SEARCH_STRING", intent.getExtras().getString("com.beltenex.baby.capture.SEARCH_STRING"));
				startActivityForResult(newIntent, 1013);
			}
		}
	}
	
	/**
	 * Maps a stored type key to its display label, for example "familyandfriends" to "Family &
	 * Friends". Matching is case-sensitive, and null or unknown keys give "".
	 */
	public String getType(String key) {
		if(key != null) {
			if (key.equals("unforgettable")) {
				return "Unforgettable";
			} else if (key.equals("firsts")) {
				return "Firsts";
			} else if (key.equals("holidays")) {
				return "Holidays";
			} else if (key.equals("myarrival")) {
				return "My Arrival";
			} else if (key.equals("familyandfriends")) {
				return "Family & Friends";
			} else if (key.equals("other")) {
				return "Other";
			}
		}
		return "";
	}
	
	public void onSearchClicked(View v) {
		// memoryChoice is reset before the event is sent, so search events end in "_0". The
		// refreshList in onResume then reloads all sections on return.
		memoryChoice = 0;
		sendPickerAdHoc();
		startActivityForResult(new Intent(this, MemoryNameSearch.class), 1012);
	}
}
