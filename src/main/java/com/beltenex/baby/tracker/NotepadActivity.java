/*
 * Shows the selected baby's notes as a list inside a parent MasterActivity, whose header and
 * buttons it sets through getParent() casts, so it must run as that activity's child.
 * getNonDeletedNotes fills the notes field, which showList and displayList hand to the adapter and
 * onItemClick indexes by position. Adding creates and saves an empty note first, then opens
 * NoteAddActivity with its id. Tapping a row opens that note, read-only when the baby lacks write
 * access. Returning from the baby picker (request 1014) reloads the list for whichever baby is now
 * selected.
 */
package com.beltenex.baby.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.babyProfile.BabyProfilesActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class NotepadActivity extends BaseActivity implements AdapterView.OnItemClickListener 
{	
	private static final String PAGE_NAME = "beltenex.com/app-bby-note/notepad";
	private static final String SUPER_CENTER_NAME = "app-bby-notes";
	
	/**
	 * Holds only non-deleted notes of the selected baby, or null when the query returned null. The
	 * adapter holds the same list, so row positions match indexes here.
	 */
	private List<Notes> notes;

	private RelativeLayout mNewNoteLayout;
	private ListView mListView;
	private NotesEntryAdapter mAdapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notepad);
		((MasterActivity) getParent()).hideMenu();
		((MasterActivity) getParent()).hideDropDown();	
		((MasterActivity) getParent()).showPlusOnly();	
		((MasterActivity) getParent()).setHeaderTextOnly(getResources().getString(R.string.notes));
		mListView = (ListView) findViewById(R.id.notepad_list);
		mListView.setOnItemClickListener(this);
		mNewNoteLayout = (RelativeLayout) findViewById(R.id.new_note_layout);
		// onResume calls showList again, so the list is rebuilt each time the activity comes to
		// the foreground, including right after this first load.
		showList();
		configureAddNewNoteButton();
		configureTitle("Notes");
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		((MasterActivity) getParent()).showHeader();
		((MasterActivity) getParent()).showPlusOnly();
		
		// Sends a page-view tracking beacon carrying the page name and the section name under
		// prop37.
		Hashtable<String,String> beaconMap = new Hashtable<String, String>();
		beaconMap.put("pageName", PAGE_NAME);
		beaconMap.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(beaconMap);
		
		showList();
		// With write access the add button shows and the no-access message hides. Without it, the
		// message shows only when the filtered list is empty but not null.
		if(BabyDataManager.getCurrentBaby(this) != null && BabyDataManager.getCurrentBaby(this).hasWriteAccess()){
			findViewById(R.id.notepad_add_new_note_button).setVisibility(View.VISIBLE);
			findViewById(R.id.notepad_no_notes_for_access).setVisibility(View.GONE);
		}else{
			findViewById(R.id.notepad_add_new_note_button).setVisibility(View.GONE);
			if(notes != null && notes.size() == 0){
				findViewById(R.id.notepad_no_notes_for_access).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.notepad_no_notes_for_access).setVisibility(View.GONE);
			}
		}
		MasterActivity.configureBabyIcon(NotepadActivity.this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditBabyClick(v);
			}
		});
		// Runs after the header is shown so the title's layout params are reset on each resume.
		centerTitle();
	} 
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();

		((MasterActivity) getParent()).showCamera();
	} 
	
	private void configureAddNewNoteButton() 
	{
		findViewById(R.id.notepad_add_new_note_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onNewNoteClick(v);
			}
		});
	}

	private void configureTitle(String title) 
	{
		((MasterActivity) getParent()).setHeaderTextOnly(title);
	}

	
	private void centerTitle()
	{
		View titleView = getParent().findViewById(R.id.baby_subclass_header);
		// Fresh params replace any earlier rules or margins on the header view, leaving it
		// wrap-content and centred in its parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView.setLayoutParams(params);
	}
	
	private void onNewNoteClick(View view) 
	{
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-note/notepad_bby-note_add");
		Intent intent = new Intent(this, NoteAddActivity.class);
		// The note is saved before the editor opens, so a row exists even if nothing is typed; a
		// note with empty text is listed as "Untitled Note".
		long id = addEntry();
		intent.putExtra("com.beltenex.baby.journal.tracker.SHOW_KEYBOARD_IN_NOTE", true);
		intent.putExtra("NoteId", id);
		
		
		
		startSubordinateActivity(intent);
	}
	
	private void onEditBabyClick(View view){
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-note/notepad_bby-babybar_default");
		// The request code 1014 is the one onActivityResult checks to reload after a baby change.
		startActivityForResult(new Intent(NotepadActivity.this, BabyProfilesActivity.class), 1014);
		
	}
	private long addEntry()
	{
		Notes note = new Notes(Application.get().getDatabaseManager()); 
		note.setBabyId(Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1")));
		note.setCreatedDate(System.currentTimeMillis());
		note.setUpdatedDate(System.currentTimeMillis());
		note.save();
		// The id is read after save, which is where the stored note gets its id.
		return note.getId();
		

	}
	
	private void showList()
	{
		getNonDeletedNotes(Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1"));
		Babies currentBaby = BabyDataManager.getCurrentBaby(this);
		// The empty-state layout shows only when there are no notes and the user may write or no
		// baby is selected. For a read-only baby with no notes, the list view shows with zero
		// rows, and onResume shows the no-access message.
		if ((notes == null || notes.size() <= 0) && (currentBaby == null || currentBaby.hasWriteAccess()))
		{
			mListView.setVisibility(View.GONE);
			mNewNoteLayout.setVisibility(View.VISIBLE);
		} else
		{
			mListView.setVisibility(View.VISIBLE);
			mNewNoteLayout.setVisibility(View.GONE);
			// A new adapter is built on every call, unlike displayList, which reuses the existing
			// one.
			mAdapter = new NotesEntryAdapter(this, notes);
			setAdapter(mAdapter);
		}
	}
	
	private void setAdapter(BaseAdapter adapter)
	{
		adapter.registerDataSetObserver(new DataSetObserver() {
			
			@Override
			public void onChanged() {
				super.onChanged();
				// Redraws the list when refreshList calls notifyDataSetChanged.
				mListView.invalidate();
			}
		});
		mListView.setAdapter(adapter);
	}
	
	/**
	 * Unlike showList, this ignores write access and keeps the current adapter when there is one,
	 * swapping in the reloaded list.
	 */
	public void displayList()
	{
		getNonDeletedNotes(Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1"));
		if (notes != null && notes.size() > 0)
		{
			mListView.setVisibility(View.VISIBLE);
			mNewNoteLayout.setVisibility(View.GONE);
			if(mAdapter == null)
			{
				mAdapter = new NotesEntryAdapter(this, notes);
				setAdapter(mAdapter);
			} else 
			{
				mAdapter.refreshList(notes);
			}
		} else 
		{
			mListView.setVisibility(View.GONE);
			mNewNoteLayout.setVisibility(View.VISIBLE);
			
		}
		
	}

	private void getNonDeletedNotes(String babyId) {
		List<Notes> allNotes = Notes.findEntriesByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(babyId));
		if(allNotes != null){
			// Each call builds a new list, so an existing adapter still shows the old one until
			// refreshList or a new adapter receives it.
			notes = new ArrayList<Notes>();
			for (Notes note : allNotes) {
				if(note.getIsDeleted() == 0)
					notes.add(note);
			}
		}else
			notes = null;
	}

	@Override
	protected void onActivityResult(int baseRequestCode, int resultCode, Intent data) {
		super.onActivityResult(baseRequestCode, resultCode, data);
		if(baseRequestCode == 1014){
			String babyId = Settings.singleton(NotepadActivity.this).getSetting("preference_selected_baby", "1");
			// Both OK and cancel reload the list and sync the header to the selected baby; other
			// result codes leave the screen unchanged.
			if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED){
				displayList();
				((MasterActivity) getParent()).setSelectedBaby(babyId);
			}
		} 
		
	}
	
	 public class NotesEntryAdapter extends BaseAdapter 
	 { 
		private Context mContext;
		private List<Notes> mEntries;
		
		public NotesEntryAdapter(Context mContext, List<Notes> entries) {
			this.mContext = mContext;
			this.mEntries = entries;
		}

	
		@Override
		public int getCount() 
		{
			// Relies on mEntries being non-null; displayList only builds or refreshes the adapter
			// with a non-empty list.
			return mEntries.size();
		}
	
		@Override
		public Object getItem(int position) 
		{
			return mEntries.get(position);
		}
	
		@Override
		public long getItemId(int position) 
		{
			// Every row reports id 0; onItemClick uses position into notes instead.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			
			Notes entry = mEntries.get(position);
			
			
			// A recycled row view is reused as is, and every field below is set again, so no stale
			// text carries over.
			if (convertView == null)
			{	
				convertView = View.inflate(mContext, R.layout.note_entry, null);
			
			}

			// Only an empty string becomes "Untitled Note"; null text is passed through to
			// setText.
			if (entry.getText()!=null && entry.getText().equalsIgnoreCase(""))
			{
				((TextView) convertView.findViewById(R.id.note_text)).setText("Untitled Note");
			} else 
			{
				((TextView) convertView.findViewById(R.id.note_text)).setText(entry.getText());
			}
			((TextView) convertView.findViewById(R.id.note_date)).setText(getDateFromLong(entry.getUpdatedDate()));
			List attachments = Notes.getNotesAttachmentsNotDeleted(entry);
			// The attachment badge hides at zero and otherwise shows the count, e.g. 3 attachments
			// show "3".
			if (attachments.size() < 1)
			{
				convertView.findViewById(R.id.count_view).setVisibility(View.GONE);
			} else{
				convertView.findViewById(R.id.count_view).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.count_total)).setText(""+attachments.size());
			}
			return convertView;
		}
		
		private String getDateFromLong(long createdDate) 
		{
			// The pattern gives an abbreviated month name, a two-digit day and a four-digit year
			// from the millisecond timestamp.
			return android.text.format.DateFormat.format("MMM dd, yyyy", createdDate).toString();
		}


		public void refreshList(List<Notes> notes) 
		{
			// Replaces the list reference and then notifies observers, which triggers the
			// invalidate registered in setAdapter.
			mEntries = notes;	
			notifyDataSetChanged();
		}

	   
	 }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-note/notepad_bby-note_edit");
		// The position indexes the notes field, the same list the adapter shows.
		Notes oneNote = notes.get(position);
		Intent intent = new Intent(this, NoteAddActivity.class);
		intent.putExtra("NoteId", oneNote.getId());
		Babies currentBaby = BabyDataManager.getCurrentBaby(this);
		// ReadOnly is only added when a current baby exists; otherwise the extra is absent.
		if(currentBaby != null)
			intent.putExtra("ReadOnly", !currentBaby.hasWriteAccess());
		startSubordinateActivity(intent);
	}
	 
     
}
