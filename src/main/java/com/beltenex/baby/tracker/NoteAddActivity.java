/*
 * Shows one note of the selected baby, lets the user edit its text, and manages its attached
 * photos, videos and links, with arrows to step through the baby's non-deleted notes. onCreate
 * reads the note id from the intent, loads the note list, finds the note's index and calls
 * refreshNoteScreen, which fills the text, date, attachment gallery and edit-permission state.
 * storeNote runs on pause, when moving between notes and on Done; it either saves through saveNote
 * or, for an empty new note, marks the note deleted. Media come back through onActivityResult;
 * each handler stores the media, builds a NotesAttachments row with getNotesAttachments (creating
 * the note first with addEntry when mId is 0) and reloads the gallery. mId, mCurrentNote,
 * mNotesList, attachmentsList and startingAttachmentGuids are shared by all of these paths, so
 * they must be updated in that order.
 */
package com.beltenex.baby.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.beltenex.baby.Application;
import com.beltenex.baby.ApplicationMessageHandler;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.SubordinateActivity;
import com.beltenex.baby.baby101.BabyArticleActivity;
import com.beltenex.baby.baby101.BabyRemoteArticleActivity;
import com.beltenex.baby.baby101.ContentTypeResolver;
import com.beltenex.baby.babyProfile.ChooseBabyBookActivity;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.managers.LibraryDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Content;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.native_article.ArticleActivity;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.AssociationMaskInterface;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.SaveMediaListener;
import com.beltenex.baby.utils.SaveMediaTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.GalleryNoScrollOnClick;
import com.beltenex.core.Tracking;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Runs inside a MasterActivity parent: getParent() is cast to MasterActivity to hide or show its
 * header and to start further screens. The activity is registered as an application message
 * handler only between onResume and onPause.
 */
public class NoteAddActivity extends SubordinateActivity implements AssociationMaskInterface,AdapterView.OnItemClickListener,ApplicationMessageHandler{
   /**
    * Page name sent with the page-view tracking call in onResume, and used as the prefix of the ad
    * hoc tracking values.
    */
   private static final String PAGE_NAME = "beltenex.com/app-bby-note/notedetail";
   private static final String SUPER_CENTER_NAME = "app-bby-notes";
   /**
    * Dialog ids passed to showDialog and switched on in onCreateDialog; DIALOG_SHARE builds no
    * dialog and sends the note by mail instead.
    */
   public static final int DIALOG_CHOOSE_PHOTO = 0;
   public static final int DIALOG_SHARE = 1;
   public static final int DIALOG_DELETE = 2;
   /**
    * Intent extra key for the note id. onCreate reads it as a long, and onRightButtonClick sets it
    * when it opens a freshly added note.
    */
   public static final String NOTE_ID = "NoteId";
   public static final String READ_ONLY_MODE = "ReadOnly";
   
   
   private EditText noteText;
   /**
    * Id of the note on screen. A value of 0 makes saveNote and every attach handler create a new
    * note row first, and storeNote sets it back to 0 after it discards an empty new note.
    */
   private Long mId;
   private TextView date;
   private ImageView mRightButton;
   private ImageView mLeftButton;
   /**
    * Index into mNotesList of the note on screen. The arrow handlers move it, and storeNote
    * decrements it when it removes the current note from the list.
    */
   private int mCurrentNote=0;
   /**
    * Non-deleted notes of the selected baby, in the order the query returns them. It is null when
    * the query returns null, and it stays null on the single-note path, where the list is never
    * loaded.
    */
   private List<Notes> mNotesList;
   /**
    * True while a later note exists in mNotesList; onForwardClick moves only when this is set, and
    * the right arrow drawable is swapped to match.
    */
   private boolean isRightHighlighted = false;
   /**
    * Text of the loaded note. refreshNoteScreen copies it into the editor and header, or shows the
    * "Add Note" header when it is null or empty.
    */
   private String mCurrentText;
   /**
    * True while an earlier note exists; onBackwardClick moves only when this is set, and the left
    * arrow drawable is swapped to match.
    */
   private boolean isLeftHighlighted = false;
   private GalleryNoScrollOnClick mGallery;
   /**
    * Non-deleted attachments of the current note. getNonDeletedAttachments replaces it with a new
    * list on each load, so the adapter must be handed the new list through refreshList each time.
    */
   private List<NotesAttachments> attachmentsList;
   private ImageAdapter mAdapter;
   /**
    * Media download helper. It is registered in onResume and unregistered in onPause, and its
    * ready callback redraws the gallery once a requested image arrives.
    */
   private DownloadReceiverHelper helper;
   private TextView counter;
   /**
    * Media type of the item being attached: 1 is stored as a photo, 2 as a video.
    * getNotesAttachments reads it to choose between savePhoto and saveVideo, so each handler sets
    * it before the save task runs.
    */
   private int mMediaType=0;
   private TextView mHeader;
   /**
    * Set from an intent extra. It opens one note without loading the list for browsing, hides the
    * arrows, and makes a tapped link attachment simply close this screen.
    */
   private boolean hideAddNoteOption = false;
   /**
    * Set when the note was opened with the keyboard request. It lets storeNote discard the note if
    * it ends up empty, and it stops getNonDeletedAttachments from taking a baseline of attachment
    * guids.
    */
   private boolean newNote = false;
   /**
    * Guids of the attachments present when the note was loaded. isDifferentAttachments compares
    * against them, and null means no baseline exists.
    */
   private Set<String> startingAttachmentGuids;
   /**
    * Set once the user confirms deletion, so that the storeNote call in the onPause that follows
    * finish() does not pass the deleted note to saveNote.
    */
   private boolean isDeleting = false;
   /**
    * One-shot flag set just before leaving for the camera, gallery or baby book, so that the pause
    * this causes does not store the note; onPause clears it again.
    */
   private boolean doNotStore = false;
   /**
    * Kept so that repeated denied taps update and reshow a single toast instead of queuing a new
    * one for each tap.
    */
   private Toast lastToast;
   
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_new_note);
    
    // A tap on the text only matters when editing is denied; handlePossibleInvalidAccess then
    // explains why the field does not react.
    noteText = (EditText)findViewById(R.id.note_text);
    noteText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handlePossibleInvalidAccess();
        }
    });
    mRightButton = (ImageView) findViewById(R.id.right_button);
    mLeftButton = (ImageView) findViewById(R.id.left_button);
    mHeader = (TextView)findViewById(R.id.header_title);
    date = (TextView)findViewById(R.id.current_date);
    mHeader.setText("Add Note");
    
    
    
    // Taps on the attachment gallery that hit no item fall through to onClipClick, so an empty
    // gallery area works as an attach button.
    mGallery = (GalleryNoScrollOnClick) findViewById(R.id.notes_gallery);
    mGallery.setSpacing(5);
    mGallery.setOnItemClickListener(this);
    mGallery.setOnTapNotHandledListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onClipClick(v);
           
        }
    });
    
    // The display width is needed to compute the gallery's left offset below.
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mGallery.getLayoutParams();
    // Pulls the gallery's left edge off screen by half the display width plus 80 pixels; on a
    // 1080-pixel-wide screen the left margin becomes -(80 + 540) = -620 while the other margins
    // are kept.
    mlp.setMargins(-(80+ dm.widthPixels/2), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);

    Application.get().setHeaderColor(findViewById(R.id.baby_header_viewLayout));
    
    
    // Without extras, mId is never assigned, and only the date and hint are set up before the rest
    // of onCreate runs.
    Bundle extras = getIntent().getExtras();
    if (extras != null){
   
    // The hide flag hides both the Done button and the plus button.
    if(extras.getBoolean("com.beltenex.baby.journal.tracker.HIDE_ADD_NOTE_OPTION")){
        hideAddNoteOption = true;
        findViewById(R.id.rightbutton).setVisibility(View.INVISIBLE);
        findViewById(R.id.plus_button).setVisibility(View.INVISIBLE);
    }
    // Bundle.getLong returns 0 when the key is missing, so a missing note id becomes 0, which
    // later code treats as a note with no stored row.
    mId = extras.getLong(NOTE_ID);
    
    // Default view-mode button state: Done hidden, plus shown, and the left header button hidden.
    findViewById(R.id.rightbutton).setVisibility(View.INVISIBLE);
    findViewById(R.id.plus_button).setVisibility(View.VISIBLE);
    findViewById(R.id.leftbutton).setVisibility(View.INVISIBLE);
    // New-note path, used when the screen was opened by the add action in onRightButtonClick: the
    // editor is focused with the keyboard open, and the buttons go straight to edit mode.
    if (extras.getBoolean("com.beltenex.baby.journal.tracker.SHOW_KEYBOARD_IN_NOTE")){
        
        getCurrentFocus();
        // Waits 500 ms so the layout exists before the keyboard is toggled and the editor's screen
        // position is read.
        noteText.postDelayed(new Runnable() {

            @Override
            public void run() {
                
                getCurrentFocus();
                
                InputMethodManager imm2 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.toggleSoftInput(0, 0);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.isActive(noteText);
                
                 //simulate tap for launch of keyboard
                int[] location = new int[2];
                // The fake tap lands 10 pixels right of and below the editor's top-left corner on
                // screen, so it falls inside the field.
                noteText.getLocationOnScreen(location);
                long when = SystemClock.uptimeMillis();
                
                // Both events carry the same down time; the up event's event time is 250 ms later,
                // matching the delay used to dispatch it.
                final MotionEvent down = MotionEvent.
                        obtain(when, when, MotionEvent.ACTION_DOWN, 
                        location[0]+10, location[1]+10, 0);
                
                final MotionEvent up = MotionEvent.
                        obtain(when, when+250, MotionEvent.ACTION_UP, 
                        location[0]+10, location[1]+10, 0);
                
                // The synthetic down also passes through the onTouch listener set below, which
                // switches the buttons to edit mode when editing is allowed.
                noteText.dispatchTouchEvent(down);
                noteText.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                         noteText.dispatchTouchEvent(up);
                        
                        
                    }
                }, 250);
                
            }

        }, 500);
        
        // Edit-mode buttons for a new note: the right button becomes Done and the plus button is
        // hidden.
        findViewById(R.id.leftbutton).setVisibility(View.INVISIBLE);
        findViewById(R.id.rightbutton).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.rightbutton)).setText("Done");
        findViewById(R.id.plus_button).setVisibility(View.INVISIBLE);
        newNote = true;
        }
    }
    else{
        // With no extras, the screen shows today's date and a tap hint.
        setDateView(System.currentTimeMillis());
        findViewById(R.id.leftbutton).setVisibility(View.INVISIBLE);
        noteText.setHint("Tap to add note");
        
    }
    // Shows the stored note's last-updated date; on the browse path refreshNoteScreen sets the
    // date again from the list entry.
    Notes note = Notes.findOneBy(Application.get().getDatabaseManager(),null, "_id", mId.toString());
    if(note != null)
        setDateView(note.getUpdatedDate());
    counter = (TextView)findViewById(R.id.counter);
    // Any touch on an editable note switches to edit mode: Done is shown, plus and left buttons
    // are hidden, and the hint is cleared.
    noteText.setOnTouchListener(new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(mId != null){
                if(TrackerUtil.hasPermissionToEdit(NoteAddActivity.this, BabyDataManager.getCurrentBaby(NoteAddActivity.this), Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue())) ){
                     findViewById(R.id.rightbutton).setVisibility(View.VISIBLE);
                     ((Button)findViewById(R.id.rightbutton)).setText("Done");
                     findViewById(R.id.plus_button).setVisibility(View.INVISIBLE);
                     findViewById(R.id.leftbutton).setVisibility(View.INVISIBLE);
                     noteText.requestFocus();
                     noteText.setFocusableInTouchMode(true);
                     if(noteText.getHint()!= null && noteText.getHint().length() > 0)
                         noteText.setHint("");
                }
            }
            // Returning false lets the EditText still handle the touch itself, so the cursor moves
            // and the keyboard opens.
            return false;
        }
    });
    noteText.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter shows the character count and is hidden when the text is empty; for
            // example, typing "Nap" shows 3.
            if(noteText.getText().length() ==0 )
                counter.setVisibility(View.INVISIBLE);
            else{
                counter.setVisibility(View.VISIBLE);
                counter.setText(""+noteText.getText().length());
            }
            // The header mirrors the text as it is typed, with the same text the editor holds.
            mHeader.setText(noteText.getText().toString());
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    });
    // Single-note path: the arrows are hidden and the text comes straight from the stored note,
    // because refreshNoteScreen only reads from the list when one is loaded.
    if(hideAddNoteOption){
        mRightButton.setVisibility(View.INVISIBLE);
        mLeftButton.setVisibility(View.INVISIBLE);
        Notes currentNote = Notes.findOneBy(Application.get().getDatabaseManager(),null, "_id", mId.toString());
        if(currentNote  != null)
            mCurrentText = currentNote.getText();
        refreshNoteScreen();
       
    }
    else{    
        // Browse path: the list is loaded and the index of mId is found in it. If mId is not in
        // the list, the index stays 0, and refreshNoteScreen then switches mId to the first note.
        getNonDeletedNotesList();
        
        if(mNotesList != null && mNotesList.size()> 0){
            // For example, with note ids [7, 9, 12] and mId 9 the index becomes 1, so both arrows
            // are lit.
            for(int i=0;i<mNotesList.size();i++){
                if(mNotesList.get(i).getId() == mId.longValue()){
                    mCurrentNote = i;
                    break;
                }
            }
            
            // The right arrow is lit only when the note is not the last one in the list.
            if(mCurrentNote < (mNotesList.size()-1)){
                mRightButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_collapsed_white));
                isRightHighlighted = true;
                }
            
            // The left arrow is lit only when the note is not the first one in the list.
            if(mCurrentNote > 0){
                mLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_collapsed_rotated_white));
                isLeftHighlighted = true;
            }
            
            refreshNoteScreen();
    }
        else
            mCurrentNote = 0;
    }
    
    // For a baby without write access, the attach button and the attach tip are hidden.
    Babies baby = BabyDataManager.getCurrentBaby(this);
    if(baby != null && !baby.hasWriteAccess()){
        findViewById(R.id.plus_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.notes_attachment_tip).setVisibility(View.INVISIBLE);
    }
    
    // Only the ready event acts: it redraws the gallery so the downloaded image replaces its
    // placeholder.
    helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {
        
        @Override
        public void onImageRequestedMaxTimes(long id) {
            
        }
        
        @Override
        public void onImageRequestFailed(long id) {
            
        }
        
        @Override
        public void onImageReady(long id) {
            if(mAdapter != null && attachmentsList != null)
                mAdapter.refreshList(attachmentsList);
            
        }
    });
}
    /**
     * Registers for application messages, which handleMessage reads, and sends the page-view
     * tracking call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Application.get().addHandler(this);
        Hashtable<String,String> mcTable = new Hashtable<String, String>();
        mcTable.put("pageName", PAGE_NAME);
        mcTable.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(mcTable);
        ((MasterActivity) getParent()).hideHeader();
        // Moves focus back to the editor each time the screen is shown.
        getWindow().getDecorView().requestFocus();
        getCurrentFocus();
        noteText.requestFocus();
        // The gallery is redrawn on resume because media may have downloaded while the screen was
        // paused.
        if(helper != null)
            helper.register(this);
        if(mAdapter != null && attachmentsList != null)
           mAdapter.refreshList(attachmentsList);
    }
    /**
     * Every pause saves the note through storeNote unless an attach action has just set
     * doNotStore. Passing true means an empty new note is discarded.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Application.get().removeHandler(this);
        if(!doNotStore)
            storeNote(true);
        // Clearing the flag here keeps it one-shot: the next pause stores the note again.
        doNotStore = false;
        if(helper != null)
            helper.unregister(this);
    }
    
    private void getNonDeletedNotesList()  {
        // The baby id comes from the stored selection setting, with "1" when none is stored;
        // Integer.parseInt throws if the stored value is not numeric.
        List<Notes> allNotes = Notes.findEntriesByBabyId(Application.get().getDatabaseManager(),Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1")));
        
        if(allNotes != null)  {
            mNotesList = new ArrayList<Notes>();
            for(Notes note : allNotes) {
                // Only notes whose deleted flag is 0 are kept; for example, flags [0, 1, 0] keep
                // the first and third notes.
                if(note.getIsDeleted() == 0)
                    mNotesList.add(note);
            } 
        } else { 
            mNotesList = null;
            
        }
    }
    
    
    /**
     * Acts only when editing is denied. The denial text comes from TrackerUtil for the current
     * baby and note, and the toast is reused across taps.
     */
    private void handlePossibleInvalidAccess(){
        
        if(mId != null ){
            if(!TrackerUtil.hasPermissionToEdit(NoteAddActivity.this, BabyDataManager.getCurrentBaby(NoteAddActivity.this), Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue())) ){
                String toastMsg = TrackerUtil.getEditAccessDeniedString(NoteAddActivity.this, BabyDataManager.getCurrentBaby(NoteAddActivity.this), Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue()));
                if(lastToast != null)
                    lastToast.setText(toastMsg);
                else
                    lastToast = Toast.makeText(NoteAddActivity.this, toastMsg, Toast.LENGTH_SHORT);
                lastToast.show();
            }
             
        }
    }
    
    /**
     * With a loaded list, mId, the text and the date all come from the entry at mCurrentNote.
     * Without a list, it uses whatever mCurrentText the caller set.
     */
    private void refreshNoteScreen() {
        if (mNotesList != null && mNotesList.size() > 0) {
            mId = mNotesList.get(mCurrentNote).getId();
            mCurrentText = mNotesList.get(mCurrentNote).getText();
            setDateView(mNotesList.get(mCurrentNote).getUpdatedDate());
        }
        // Null or empty text leaves the editor empty and puts "Add Note" in the header.
        if (mCurrentText != null && !mCurrentText.equalsIgnoreCase(""))
        {
            noteText.setText(mCurrentText);
            mHeader.setText(mCurrentText);
        }
        else
        {
            noteText.setText("");
            mHeader.setText("Add Note");
        }
        
        // Clearing the baseline makes getNonDeletedAttachments take a new one for the note just
        // shown (except for a new note), so attachment changes are judged per note.
        startingAttachmentGuids = null;
        getNonDeletedAttachments();
        
        // Edit permission decides whether the text can take focus and long presses, and whether
        // the trash and clip icons are shown gray.
        boolean hasEditPermission = TrackerUtil.hasPermissionToEdit(NoteAddActivity.this, BabyDataManager.getCurrentBaby(NoteAddActivity.this), Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue()));
        if(hasEditPermission){
            noteText.setFocusable(true);
            noteText.setLongClickable(true);
            ((ImageView) findViewById(R.id.trash_button)).setColorFilter(null);
            ((ImageView) findViewById(R.id.bttn_clip)).setColorFilter(null);
        }
        else{
            noteText.setLongClickable(false);
            noteText.setFocusable(false);
            ViewUtil.setImageViewGray(((ImageView) findViewById(R.id.trash_button)));
            ViewUtil.setImageViewGray(((ImageView) findViewById(R.id.bttn_clip)));
        }
        // Each refresh returns to view mode, so Done is hidden until the next touch on the editor.
        findViewById(R.id.rightbutton).setVisibility(View.INVISIBLE);
        
        // The attach tip appears only when the note has no attachments and the user may edit it.
        if(attachmentsList.size() > 0){
            findViewById(R.id.notes_attachment_tip).setVisibility(View.INVISIBLE);
        }
        else{
            if(hasEditPermission){
                findViewById(R.id.notes_attachment_tip).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.notes_attachment_tip).setVisibility(View.INVISIBLE);
            }
        }
        
        mGallery.setVisibility(View.VISIBLE);
        
        // The adapter is created once; later refreshes hand it the new list so the gallery keeps
        // the same adapter.
        if (mAdapter == null)
        {
            mAdapter = new ImageAdapter(this, attachmentsList);
            setAdapter(mAdapter);
        }
        else
        {
            mAdapter.refreshList(attachmentsList);
        }
    }
    
    /**
     * Builds a new list each call, keeping only attachments of mId whose deleted flag is 0. The
     * loop expects findManyBy to return a list and not null.
     */
    private void getNonDeletedAttachments() {
        attachmentsList = new ArrayList<NotesAttachments>();
        List<NotesAttachments> allAttachments = NotesAttachments.findManyBy(Application.get().getDatabaseManager(),null, "note_id", mId.toString());
        
        for(NotesAttachments attachment : allAttachments) {
            if(attachment.getIsDeleted() == 0)
                attachmentsList.add(attachment);
        }
        
        // The baseline of attachment guids is taken on each load of an existing note.
        // It is never taken for a new note. isDifferentAttachments compares against it.
        if(!newNote && startingAttachmentGuids == null){
            startingAttachmentGuids = new HashSet<String>();
            for(NotesAttachments attachment  : attachmentsList){
                startingAttachmentGuids.add(attachment.getGuid());
            }
        }
    }
    
    /**
     * Restores the parent's header and returns RESULT_OK. The onPause that follows finish() then
     * stores the note.
     */
    @Override
    public void onBackPressed() {
        ((MasterActivity) getParent()).showHeader();
        setResult(RESULT_OK);
        getWindow().getDecorView().clearFocus();
        finish();
    }

    /**
     * When mId is 0, it inserts a new note with the current text; otherwise it rewrites the stored
     * note only when its text or attachment set changed. It returns the row id, or 0 when no row
     * was found. mId itself is not changed here.
     */
    private long saveNote(){
        Notes note = null;
        if(mId == 0){
            note = new Notes(Application.get().getDatabaseManager());
            note.setBabyId(Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1")));
            note.setCreatedDate(System.currentTimeMillis());
            note.setUpdatedDate(System.currentTimeMillis());
            note.setText(noteText.getText().toString());
            note.setDirty(1);
            note.save();
    	
        } else {
                note = Notes.findOneBy(Application.get().getDatabaseManager(),null, "_id", mId.toString());
                if(note != null){
                    String newText = noteText.getText().toString();
                    // A stored null text counts as "", so an empty editor over a null text is not
                    // a change.
                    String originalText = note.getText();
                    originalText = originalText == null? "" : originalText;
                    boolean isDifferentText = !originalText.equals(newText);
                    boolean isDifferentAttachments = isDifferentAttachments();
                    // For example, text "Bath" left unchanged with the same attachments writes
                    // nothing, so the updated date is kept; changing it to "Bath time" writes the
                    // text, a new updated date and the dirty flag.
                    if( isDifferentText || isDifferentAttachments ){
                        note.setUpdatedDate(System.currentTimeMillis());
                        note.setText(newText);
                        note.setDirty(1);
                        note.save();
                    }
                }
            }
        // Keeps the in-memory list in step, so the arrows show the edited text without reloading
        // from the database.
        if(mNotesList != null && mCurrentNote >= 0 && mNotesList.size() > mCurrentNote)
            mNotesList.get(mCurrentNote).setText(noteText.getText().toString());
        
        if(note != null)
            return note.getId();
        else
            return 0;
    }
    
    /**
     * Returns false when there is no baseline, which is always the case for new notes. Equal sizes
     * are compared by guid; any size difference counts as changed. For example, baseline {a, b}
     * and current {a, c} have the same size, but containsAll fails, so the result is true.
     */
    private boolean isDifferentAttachments(){
        if(attachmentsList == null || startingAttachmentGuids == null){
            return false;
        }
        if(attachmentsList.size() == startingAttachmentGuids.size()){
            boolean thereAreNoAttachments = attachmentsList.size() == 0;
            if(thereAreNoAttachments){
                return false;
            }
            else{
                Set<String> setOfAllGuidsInCurrentAttachmentList = new HashSet<String>();
                for(NotesAttachments attachment  : attachmentsList){
                    setOfAllGuidsInCurrentAttachmentList.add(attachment.getGuid());
                }
                boolean isSameSetOfGuids = startingAttachmentGuids.containsAll(setOfAllGuidsInCurrentAttachmentList);
                return !isSameSetOfGuids;
            }
        }
        return true;
    }

    /**
     * The date is shown as a three-letter month, two-digit day and four-digit year in the default
     * locale.
     */
    private void setDateView(long date){
      SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
      String dateString = df.format(date);
      this.date.setText(dateString);
    }

    /**
     * The right button acts as Done only when it is a Button labeled "Done". Any other view,
     * including the plus image, takes the add path.
     */
    public void onRightButtonClick(View v) {  
        Button rButton = (v instanceof Button) ? (Button)v : null;
    
        if(rButton != null && rButton.getText().toString().equalsIgnoreCase("Done")) {
            // Passing false stores the note but never discards an empty new note here, so the user
            // stays on it.
            storeNote(false);
        	
            if(hideAddNoteOption){
                rButton.setVisibility(View.INVISIBLE);
                findViewById(R.id.plus_button).setVisibility(View.INVISIBLE);
            }    
            else
                findViewById(R.id.plus_button).setVisibility(View.VISIBLE);
            rButton.setVisibility(View.INVISIBLE);
            if(noteText.length() == 0){
                noteText.setHint("Tap to add note");
            }
            // Done leaves edit mode: the plus button comes back unless the hide flag is set, the
            // keyboard is closed and a saved toast is shown.
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(noteText.getApplicationWindowToken(), 0);
            Toast.makeText(NoteAddActivity.this, "Entry saved", Toast.LENGTH_SHORT).show();
        } else {
            // Add path: a blank note row is created first, so the new screen opens on a real id
            // with the keyboard up. The start goes through the parent, and
            // FLAG_ACTIVITY_FORWARD_RESULT passes the result on to this screen's caller.
            Intent intent = new Intent(this, NoteAddActivity.class);
            long id = addEntry();
            intent.putExtra(NOTE_ID,id);
            intent.putExtra("com.beltenex.baby.journal.tracker.SHOW_KEYBOARD_IN_NOTE", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            ((MasterActivity) getParent()).startActivity(intent, true);            
        }
    }
    

    /**
     * Delete asks for confirmation only when editing is allowed; otherwise the denial toast is
     * shown.
     */
    public void onTrashClick(View v){
        if(mId != null ){
            if(TrackerUtil.hasPermissionToEdit(NoteAddActivity.this, BabyDataManager.getCurrentBaby(NoteAddActivity.this), Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue())) )
                showDialog(DIALOG_DELETE);
            else
                handlePossibleInvalidAccess();
        }
    }
    
    /**
     * Sharing happens inside onCreateDialog, which starts the mail chooser and returns no dialog;
     * any exception on that path is printed and ignored.
     */
    public void onShareClick(View v) {
        try {
            showDialog(DIALOG_SHARE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Records the attach tap with the tracking library, then shows the attach options when editing
     * is allowed.
     */
    public void onClipClick(View v) {
        if(mId != null ){
            if(TrackerUtil.hasPermissionToEdit(NoteAddActivity.this, BabyDataManager.getCurrentBaby(NoteAddActivity.this), Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue())) ){
                Hashtable<String,String> mcTable = new Hashtable<String, String>();
                mcTable.put("prop20", PAGE_NAME+"_bby-attach_cptr");
                 Tracking.getInstance(this).OmnitureTrackingAdHoc(mcTable);
                try {
                    showDialog(DIALOG_CHOOSE_PHOTO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                handlePossibleInvalidAccess();
        }
    }
    /**
     * The note is stored before moving. If storeNote removed an empty new note, its decrement plus
     * this increment lands on the next original note: in [A, B, C] with B empty at index 1, B is
     * removed, the index drops to 0, and the increment shows C at index 1.
     */
    public void onForwardClick(View v){
        storeNote(true);    
        if(isRightHighlighted){
            mCurrentNote += 1;
            // The right arrow dims when the new index is the last one in the list.
            if(mCurrentNote == (mNotesList.size()-1)){
                mRightButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_collapsed));
                isRightHighlighted = false;
            }
            if(mCurrentNote > 0){
                mLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_collapsed_rotated_white));
                isLeftHighlighted = true;
            }
            refreshNoteScreen();
        }
    }
    /**
     * Does nothing on the first note. Otherwise it stores the current note and steps back one
     * note.
     */
    public void onBackwardClick(View v){ 
        if(mCurrentNote == 0)
            return;
        boolean shouldShowNextNote = storeNote(true); // when storenote checks for empty notes...it will fold notes in and not actually move....
        if(isLeftHighlighted){
            // When storeNote removed the current note it has already moved the index back, so
            // skipping the decrement avoids going back two. For example, in [A, B] with B empty at
            // index 1, the removal leaves [A] at index 0.
            if(!shouldShowNextNote) // so we dont decrement...in case we actually deleted the note
                mCurrentNote -= 1;
            if(mCurrentNote == 0){
                mLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_collapsed_rotated ));
                isLeftHighlighted = false;
            }
            // The right arrow is lit again whenever a later note exists after the move.
            if(mCurrentNote < (mNotesList.size()-1) && mNotesList.size()>0){
                mRightButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_collapsed_white));
                isRightHighlighted = true;
            }
        }
        refreshNoteScreen();
                
    }
    
    /**
     * Each case builds the dialog for one of the DIALOG_ ids.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case DIALOG_CHOOSE_PHOTO:
            {
                // The option order fixes the index that arrives in the click handler below: 0
                // camera, 1 camcorder, 2 gallery, 3 baby book.
                final CharSequence[] options = {
                        getString(R.string.launch_camera),
                        getString(R.string.launch_camcorder),
                        getString(R.string.choose_gallery),
                        getString(R.string.baby_book_choose)
                };

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("Attach")
                        .setItems(options, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case 0:// snap
                                        // Each option sets doNotStore before leaving, so the pause
                                        // caused by the launched screen skips storeNote.
                                        doNotStore = true;
                                        // When camera and storage permissions are not both
                                        // granted, the launch goes through the parent activity
                                        // instead of this one.
                                        if(hasNecessaryPhotoPermissions()){
                                            Application.get().launchCamera(NoteAddActivity.this,null);
                                        }
                                        else{
                                            Application.get().launchCamera(NoteAddActivity.this.getParent(), null);
                                        }
                                        break;
                                        
                                    case 1:// launch camcorder
                                        doNotStore = true;
                                        if(hasNecessaryPhotoPermissions()){
                                            Application.get().launchCamcorder(NoteAddActivity.this);
                                        }
                                        else{
                                            Application.get().launchCamcorder(NoteAddActivity.this.getParent());
                                        }
                                        break;
                                    case 2: //choose
                                        doNotStore = true;
                                        if(hasNecessaryPhotoPermissions()){
                                            Application.get().onChoosePhotoOrVideoClick(NoteAddActivity.this);
                                        }
                                        else{
                                            Application.get().onChoosePhotoOrVideoClick(NoteAddActivity.this.getParent());
                                        }
                                        break;
                                        
                                    case 3://from baby book
                                    {
                                        doNotStore = true;
                                        // The baby book picker also lists videos; its result
                                        // arrives with request code 1005 and is handled by
                                        // handleFromBabyBook.
                                        Intent intent = new Intent(NoteAddActivity.this,ChooseBabyBookActivity.class);
                                        intent.putExtra("com.beltenex.baby.babyProfile.INCLUDE_VIDEOS", true);
                                        startActivityForResult(intent, 1005);
                                    }
                                        break;
                                }
                            }
                        }).create();

                return alertDialog;
            }
            case DIALOG_SHARE:
            {
                // The mail body is HTML: a "Note:" heading followed by the text. A blank note gets
                // the subject "Untitled Note" and an empty body before the footer is added.
                String text = "Note:<br />"+noteText.getText().toString();
                String subject = noteText.getText().toString().trim();
                if(subject.equalsIgnoreCase(""))
                {
                    subject = "Untitled Note";
                    text = "";
                }
                // Only the first link attachment (type 4) is added. A file URL is cut to the part
                // after its last slash, so ".../docs/page.html" becomes "page.html".
                for(NotesAttachments attachmentsItem : attachmentsList ){
                    if(attachmentsItem.getAttachmentType() == 4){
                        String url = attachmentsItem.getUrl();
                        if(url != null && url.startsWith("file://")){
                            url = url.substring(url.lastIndexOf("/")+1, url.length());
                        }
                        if(url != null && !url.equalsIgnoreCase("")){
                            String webLinkText = "<br /><br /><a href=\""+url+"\">"+url+"</a>";
                            text+=webLinkText;
                        }
                        break;
                    }
                }
                // A fixed footer is appended to every shared note, whatever its content.
                text+="<br /><br /><b>Watch a Video Tour of the App</b><br><a href=\"http://www.babyapp.example/tour\">http://www.babyapp.example/tour</a><br /><br /></p><b>Download Examplesoft <span style=\"color:#558ED5\">B</span><span style=\"color:#E46C0A\">a</span><span style=\"color:#77933C\">b</span><span style=\"color:#D99694\">y</span> for Android</b><br /><a href=\"http://play.google.com/store/apps/details?id=com.beltenex.baby\">http://play.google.com/store/apps/details?id=com.beltenex.baby</a>";
            email(text,
                    "Examplesoft Baby > Note - " +subject,
                    "",
                    this);
            // Returning null means no dialog is shown; the chooser started by email is the visible
            // result.
            return null;
            }
            // Confirming deletion marks each attachment of the note, and then the note, as deleted
            // and dirty; linked photo and video records are removed through BabyUtils with this
            // screen's flag.
            case DIALOG_DELETE:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle("Delete");
                builder.setMessage("Are you sure you want to Delete this Note?");
                builder.setPositiveButton("Delete Note", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Hashtable<String,String> mcTable = new Hashtable<String, String>();
                        mcTable.put("prop20", PAGE_NAME+"_bby-trash_note");
                         Tracking.getInstance(NoteAddActivity.this).OmnitureTrackingAdHoc(mcTable);
                         
                        Notes note = Notes.findOneBy(Application.get().getDatabaseManager(),null, "_id", mId.toString());
                        if(note != null)
                        {
                          // findManyByNoteId returns every attachment of the note, including ones
                          // already marked deleted; each one is marked again.
                          List<NotesAttachments> photosInNote = NotesAttachments.findManyByNoteId(Application.get().getDatabaseManager(), (int)(long)note.getId());
                          if(photosInNote.size() > 0)
                          {
                           for(NotesAttachments photoInNote : photosInNote)
                           {
                               photoInNote.setIsDeleted(1);
                               photoInNote.setDirty(1);
                               photoInNote.save();
                               if(photoInNote.getAttachmentType() == 1){
                                   Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(),null, "_id", ""+photoInNote.getAttachmentId());
                                   BabyUtils.deletePhoto(photo, getFlag());
                               }
                               else if(photoInNote.getAttachmentType() == 2){
                                   Videos video = Videos.findOneBy(Application.get().getDatabaseManager(),null, "_id", ""+photoInNote.getAttachmentId());
                                   BabyUtils.deleteVideo(video, getFlag());
                               }
                           }
                          }
                          
                          note.setIsDeleted(1);
                          note.setDirty(1);
                          note.save();
                        }
                        // Set before finish(), so the following onPause does not save the deleted
                        // note again.
                        isDeleting = true;
                        setResult(RESULT_OK);
                        getWindow().getDecorView().clearFocus();
                        finish();
                    }
                });
                builder.setNegativeButton("Cancel", null);
                
                return builder.create();
            }
            default:
                return null;
        }
    }
    
    /**
     * Sends the HTML as styled text through a multiple-item send chooser. Local files of photo
     * (type 1) and video (type 2) attachments are added as file URIs, and link attachments add
     * nothing to the stream. An empty address still yields a one-element recipient array.
     */
    public void email(final String html,final String subject, final String address,final Context context) {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/html");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(NotesAttachments item : attachmentsList){
            if(item.getAttachmentType() == 1){
                Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(),null, "_id",  Integer.valueOf(item.getAttachmentId()).toString());
                if(photo != null){
                    String imagePath = photo.getLocalUrl();
                    if(imagePath != null){
                        Uri u = Uri.fromFile(new File(imagePath));
                        uris.add(u);
                    }
                }
            }
            else if(item.getAttachmentType() == 2){
                Videos video = Videos.findOneBy(Application.get().getDatabaseManager(),null, "_id",  Integer.valueOf(item.getAttachmentId()).toString());
                if(video != null){
                    String videoPath = video.getLocalUrl();
                    if(videoPath != null){
                        Uri u = Uri.fromFile(new File(videoPath));
                        uris.add(u);
                    }
                }
            }
        }
        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(email, "Send mail..."));
    }
    
    /**
     * Inserts a note row for the selected baby with creation and update times and no text, and
     * returns its new id. Callers rely on this id to attach media before any text exists.
     */
    private long addEntry(){
        Notes note = new Notes(Application.get().getDatabaseManager());
        note.setBabyId(Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby", "1")));
        note.setCreatedDate(System.currentTimeMillis());
        note.setUpdatedDate(System.currentTimeMillis());
        note.save();
        return note.getId();
    }
    
    /**
     * True only when both the camera and external-storage write permissions are granted.
     */
    private boolean hasNecessaryPhotoPermissions(){
        int permissionCheckCAMERA = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
        int permissionCheckSTORAGE = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheckCAMERA == PackageManager.PERMISSION_GRANTED && permissionCheckSTORAGE == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Same exit as the back key: the parent's header is shown again, and the pause that follows
     * stores the note.
     */
    public void onLeftButtonClick(View v){
        ((MasterActivity) getParent()).showHeader();
        setResult(RESULT_OK);
        getWindow().getDecorView().clearFocus();
        finish();
    }
    
    /**
     * Results are routed by request code and are handled only when the result is RESULT_OK; 1005
     * is the baby book picker and 1009 the media browser started by this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 1017 && resultCode == RESULT_OK)
        {
            handleExistingPictureOrVideo(data);
        }
        else if(requestCode == 1009 && resultCode == RESULT_OK){
            // The media browser returns the ids of photos and videos deleted there; the matching
            // attachments of this note (types 1 and 2) are removed, and the gallery is reloaded.
            if(data != null && data.getExtras() != null){
                Bundle responseBundle = data.getExtras();
                ArrayList<Long> photosDeleted = (ArrayList<Long>) responseBundle.getSerializable("DeletedPhoto");
                ArrayList<Long> videosDeleted = (ArrayList<Long>) responseBundle.getSerializable("DeletedVideo");
                NotesAttachments.deleteAttachments(mId.intValue(),photosDeleted,1);
                NotesAttachments.deleteAttachments(mId.intValue(),videosDeleted,2);
                refreshAttachmentList();
                mGallery.setVisibility(View.VISIBLE);
                if (mAdapter == null)
                {
                    mAdapter = new ImageAdapter(this, attachmentsList);
                    setAdapter(mAdapter);
                }
                else
                {
                    mAdapter.refreshList(attachmentsList);
                }
            }
        }
        else if (requestCode == 1001 && resultCode == RESULT_OK)
        {
            handleNewImage();
        }
        else if (requestCode == 1026 && resultCode == RESULT_OK)
        {
            handleNewVideo(data);
        }
        else if(requestCode == 1005 && resultCode == RESULT_OK){
            handleFromBabyBook(data);
        }
    }
    
    /**
     * The captured file is copied into the baby book directory under its last path segment. Its
     * extension decides the type: "photo.jpg" gives 1, "clip.mp4" gives 2.
     */
    private void handleNewVideo(Intent data) {
        Application.get().getmBeacon().put("dont_send_metric", "true");
         System.gc();
         final Uri capturedImageUri = pictureSnapRecorder(data);
         if (capturedImageUri != null)
         {
           String fromFile = capturedImageUri.getLastPathSegment();
           FileHelper.copyfile(capturedImageUri.toString(),Application.get().get_babybook_directory()+fromFile);
           if(fromFile.toLowerCase().endsWith("jpg") || fromFile.toLowerCase().endsWith("png") || fromFile.toLowerCase().endsWith("gif")|| fromFile.toLowerCase().endsWith("bmp")){
               mMediaType = 1;
           }
           else{
               mMediaType = 2;
           }
           SaveMediaTask save = new SaveMediaTask(this, false,capturedImageUri, mMediaType,
                   "snap", new SaveMediaListener()
           {

            @Override
            public void onMediaSaved(ArrayList<String> data)
            {
            // A null result means the save failed, so only the progress dialog is closed.
            if (data == null)
            {
                Application.get().hideProgress();
                return;
            }
            // data.get(0) is parsed with the locale's date format; if parsing fails, the taken
            // time stays 0 and the attachment is still saved.
            long dateTaken = 0;
            try {
                Date date = (Date) DateFormat.getDateFormat(NoteAddActivity.this).parse(data.get(0));
                dateTaken = date.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String url = data.get(1);
            String fileName = capturedImageUri.getLastPathSegment();
            NotesAttachments note = getNotesAttachments(dateTaken, url, fileName,0l);
            // A media item can arrive before the note has a row, so one is created first to give
            // the attachment a note id and guid.
            if(mId == 0){
                     mId =  addEntry();
                 }
                note.setNoteId(mId.intValue());
                Notes parent = Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue());
                if(parent != null){
                    note.setNoteGuid(parent.getGuid());
                }
                note.setDirty(1);
                note.save();
                Application.get().hideProgress();
                refreshAttachmentList();
                mGallery.setVisibility(View.VISIBLE);
                if (mAdapter == null)
                {
                    mAdapter = new ImageAdapter(NoteAddActivity.this, attachmentsList);
                    setAdapter(mAdapter);
                }
                else
                {
                    mAdapter.refreshList(attachmentsList);
                }
                Application.get().hideProgress();
            }

        });
        
        // Progress is shown before the task starts and hidden in the callback on every path.
        Application.get().showProgress(this, getResources().getString(R.string.progress_loading_dialog_title), getResources().getString(R.string.progress_loading_dialog_message));
        save.execute();
          
         }
    }
    
    /**
     * The picker returns a photo id, or 0 plus a video id. The chosen media row is reused instead
     * of being copied, so only its association mask and a new attachment row are written.
     */
    private void handleFromBabyBook(Intent data){
        Application.get().getmBeacon().put("dont_send_metric", "true");
        Bundle bundle = data.getExtras();
        if(bundle != null){
            int photoId = Long.valueOf(bundle.getLong("photo_id")).intValue();
            int videoId = -1;
            if(photoId == 0){
                videoId = Long.valueOf(bundle.getLong("video_id")).intValue();
            }
            if(photoId > 0){
                Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(),null, "_id", ""+photoId);
                if(photo != null){
                    // The mask is OR'd with this screen's flag, so the flag's bit is added once
                    // and other bits are kept: a mask of 3 becomes 131, and applying it again
                    // leaves 131.
                    photo.setAssociationMask(photo.getAssociationMask() | getFlag());
                    photo.setDirty(1);
                    photo.save();
                    NotesAttachments note = new NotesAttachments(Application.get().getDatabaseManager());
                    // The attachment points at the existing photo by both id and guid.
                    note.setAttachmentId(Long.valueOf(photo.getId()).intValue());
                    note.setAttachmentGuid(photo.getGuid());
                    note.setAttachmentType(1);
                    // As in the other handlers, a note row is created when the note has none yet.
                    if(mId == 0){
                        mId =  addEntry();
                    }
                   note.setNoteId(mId.intValue());
                   Notes parent = Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue());
                    if(parent != null){
                        note.setNoteGuid(parent.getGuid());
                        }
                   note.setDirty(1);
                   note.save();
                   Application.get().hideProgress();
                   refreshAttachmentList();
                   mGallery.setVisibility(View.VISIBLE);
                   if (mAdapter == null)
                   {
                       mAdapter = new ImageAdapter(NoteAddActivity.this, attachmentsList);
                       setAdapter(mAdapter);
                   }
                   else
                   {
                       mAdapter.refreshList(attachmentsList);
                   }
                }
            }
            else if(videoId > 0){
                Videos video = Videos.findOneBy(Application.get().getDatabaseManager(),null, "_id", ""+videoId);
                if(video != null){
                    // Same mask update as for photos, applied to the video row.
                    video.setAssociationMask(video.getAssociationMask() | getFlag());
                    video.setDirty(1);
                    video.save();
                    NotesAttachments note = new NotesAttachments(Application.get().getDatabaseManager());
                    note.setAttachmentId(Long.valueOf(video.getId()).intValue());
                    note.setAttachmentGuid(video.getGuid());
                    // The attachment points at the existing video by id and guid, with type 2.
                    note.setAttachmentType(2);
                    if(mId == 0){
                        mId =  addEntry();
                    }
                   note.setNoteId(mId.intValue());
                   Notes parent = Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue());
                    if(parent != null){
                        note.setNoteGuid(parent.getGuid());
                        }
                   note.setDirty(1);
                   note.save();
                   Application.get().hideProgress();
                   refreshAttachmentList();
                   mGallery.setVisibility(View.VISIBLE);
                   if (mAdapter == null)
                   {
                       mAdapter = new ImageAdapter(NoteAddActivity.this, attachmentsList);
                       setAdapter(mAdapter);
                   }
                   else
                   {
                       mAdapter.refreshList(attachmentsList);
                   }
                }
            }
        }
        
    }
    
    /**
     * Takes the URI the media name factory gave the camera. Only the name's ending "mp4" decides
     * whether the video or the image store is queried, newest first.
     */
    private void handleNewImage(){
            Application.get().getmBeacon().put("dont_send_metric", "true");
            System.gc();
            final Uri capturedImageUri = Application.get().getMediaNameFactory().getMediaNameAsUri();
            // The queries pass a null projection and return all columns; this array only holds the
            // column name read from the cursor, first the id and then the file path.
            String[] projection;
            Cursor c = null;
            if (capturedImageUri.toString().endsWith("mp4"))
            {
                projection = new String[]
                        {
                            MediaStore.Video.Media._ID
                        };
                c = (Cursor) managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                        MediaStore.Video.Media._ID + " DESC");
            }
            else
            {
                projection = new String[]
                        {
                            MediaStore.Images.Media._ID
                        };
                c = (Cursor) managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                        MediaStore.Images.Media._ID + " DESC");
            }

            // A store entry newer than the last id the factory recorded is taken as a copy of this
            // capture.
            if (c.moveToFirst() && Application.get().getMediaNameFactory().getLastMediaId() < c.getInt(c.getColumnIndex(projection[0])))
            {
                projection = new String[]
                        {
                                capturedImageUri.toString().endsWith("mp4") ? MediaStore.Video.Media.DATA
                                        : MediaStore.Images.Media.DATA
                        };
                
                // the newest media store entry is a copy of the capture; remove its file
                Uri mediaStoreUri = Uri.parse(c.getString(c.getColumnIndex(projection[0])));
                File f = new File(mediaStoreUri.getPath());
                f.delete();
            }

            String fromFile = capturedImageUri.getLastPathSegment();
            // Orientation is corrected before the copy, so the baby book copy and the saved media
            // are upright.
            BabyUtils.correctImageOrientation(this, capturedImageUri);
            FileHelper.copyfile(capturedImageUri.toString(),Application.get().get_babybook_directory()+fromFile);
            // Same extension rule as for video capture: jpg, png, gif and bmp endings give type 1,
            // anything else gives 2.
            if(fromFile.toLowerCase().endsWith("jpg") || fromFile.toLowerCase().endsWith("png") || fromFile.toLowerCase().endsWith("gif")|| fromFile.toLowerCase().endsWith("bmp")){
                mMediaType = 1;
            }
            else{
                mMediaType = 2;
            }
        SaveMediaTask save = new SaveMediaTask(this, false,capturedImageUri, mMediaType,
                "snap", new SaveMediaListener()
        {
             @Override
             public void onMediaSaved(ArrayList<String> data)
             {
             if (data == null)
             {
                 Application.get().hideProgress();
                 return;
             }
             long dateTaken = 0;
             try {
                 Date date = (Date) DateFormat.getDateFormat(NoteAddActivity.this).parse(data.get(0));
                 dateTaken = date.getTime();
             } catch (Exception e) {
                 e.printStackTrace();
             }
             String url = data.get(1);
             String fileName = capturedImageUri.getLastPathSegment();
             // The capture's own file name is stored with the new photo or video row.
             NotesAttachments note = getNotesAttachments(dateTaken, url, fileName,0l);
             // A note row is created when the note has none yet.
             if(mId == 0){
                  mId =  addEntry();
              }
             note.setNoteId(mId.intValue());
             Notes parent = Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue());
             if(parent != null){
                 note.setNoteGuid(parent.getGuid());
             }
             note.setDirty(1);
                note.save();
                Application.get().hideProgress();
                refreshAttachmentList();
                mGallery.setVisibility(View.VISIBLE);
                if (mAdapter == null)
                {
                    mAdapter = new ImageAdapter(NoteAddActivity.this, attachmentsList);
                    setAdapter(mAdapter);
                }
                else
                {
                    mAdapter.refreshList(attachmentsList);
                }
                Application.get().hideProgress();
             }

        });
        
        Application.get().showProgress(this, getResources().getString(R.string.progress_loading_dialog_title), getResources().getString(R.string.progress_loading_dialog_message));
        save.execute();
        
    }

    /**
     * A chosen item whose path resolves to a local file is checked for a known media type and for
     * existence before a save task runs. Otherwise the task is given the raw URI with its fetch
     * flag set.
     */
    private void handleExistingPictureOrVideo(Intent data) {
        
        Application.get().getmBeacon().put("dont_send_metric", "true");
        System.gc();
        Uri uri = data.getData();
        final String fileName = BabyUtils.getFilePathFromURI(uri, this);
        if (fileName != null && !fileName.startsWith("http"))
        {
            mMediaType = BabyUtils.getMediaTypeFromUri(fileName);
            // getMediaTypeFromUri returns -1 for unsupported files; the user is told, and nothing
            // is stored.
            if(mMediaType == -1){
                Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_LONG).show();
                return;
            }
            
            final File file = new File(fileName);
            if(!file.exists())
            {
                Toast.makeText(this, R.string.image_not_avilable, Toast.LENGTH_SHORT).show();
                return;
            }
            
            final SaveMediaTask saveImage = new SaveMediaTask(NoteAddActivity.this,false, Uri.parse(fileName), mMediaType,"choose", new SaveMediaListener()
            {

                @Override
                public void onMediaSaved(ArrayList<String> data)
                {

                if (data == null)
                {
                    Application.get().hideProgress();
                    return;
                }

                long dateTaken = 0;
                try
                {
                    Date date = (Date) DateFormat.getDateFormat(NoteAddActivity.this).parse(data.get(0));
                    dateTaken = date.getTime();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                String url = data.get(1);
                
                
                // The stored file name is the last segment of the resolved path.
                NotesAttachments notesAttachments = getNotesAttachments(dateTaken, url, Uri.parse(fileName).getLastPathSegment(),0l);
                if(mId == 0){
                    mId =  addEntry();
                }
                notesAttachments.setNoteId(mId.intValue());
                Notes parent = Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue());
            if(parent != null){
                notesAttachments.setNoteGuid(parent.getGuid());
            }
                notesAttachments.setDirty(1);
                notesAttachments.save();
                
                Application.get().hideProgress();
                refreshAttachmentList();
                mGallery.setVisibility(View.VISIBLE);
                if (mAdapter == null)
                {
                    mAdapter = new ImageAdapter(NoteAddActivity.this, attachmentsList);
                    setAdapter(mAdapter);
                }
                else
                {
                    mAdapter.refreshList(attachmentsList);
                }
                Application.get().hideProgress();
                }
            });
            Application.get().showProgress(this, getResources().getString(R.string.progress_loading_dialog_title), getResources().getString(R.string.progress_loading_dialog_message));
                saveImage.execute();
            }
        else
        {// no local file path: the task fetches the content from the uri
            // Content without a local path is always stored as a photo.
            mMediaType = 1;
            final SaveMediaTask saveImage = new SaveMediaTask(NoteAddActivity.this,true, uri, 1,"choose", new SaveMediaListener()
            {

                @Override
                public void onMediaSaved(ArrayList<String> data)
                {
                    if (data == null)
                    {
                        Application.get().hideProgress();
                        return;
                    }

                    long dateTaken = 0;

                    try
                    {
                        Date date = (Date) DateFormat.getDateFormat(NoteAddActivity.this).parse(data.get(0));
                        dateTaken = date.getTime();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    String url = data.get(1);
                    String fileName;
                    // A third result value, when present, is the file name; otherwise a fixed JPEG
                    // name is used.
                    if (data.size() > 2)
                    {
                        fileName = data.get(2);
                    }
                    else
                    {
                        fileName = "AutoBackUpImage.jpeg";
                    }
                    NotesAttachments notesAttachments = getNotesAttachments(dateTaken, url, fileName,0l);
                    if(mId == 0){
                        mId =  addEntry();
                    }
                    notesAttachments.setNoteId(mId.intValue());
                    Notes parent = Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue());
                    if(parent != null){
                        notesAttachments.setNoteGuid(parent.getGuid());
                    }
                    notesAttachments.setDirty(1);
                    notesAttachments.save();
                    Application.get().hideProgress();
                    refreshAttachmentList();
                    mGallery.setVisibility(View.VISIBLE);
                    if (mAdapter == null)
                    {
                        mAdapter = new ImageAdapter(NoteAddActivity.this, attachmentsList);
                        setAdapter(mAdapter);
                    }
                    else
                    {
                        mAdapter.refreshList(attachmentsList);
                    }
                    Application.get().hideProgress();
                }

            });
            Application.get().showProgress(this, getResources().getString(R.string.progress_loading_dialog_title), getResources().getString(R.string.progress_loading_dialog_message));
            saveImage.execute();
        }
    }
    /**
     * Reloads the attachments and sets the tip the same way refreshNoteScreen does. It leaves the
     * gallery untouched, so every caller refreshes the adapter afterwards.
     */
    private void refreshAttachmentList() {
        getNonDeletedAttachments();
        if(attachmentsList.size() > 0){
            findViewById(R.id.notes_attachment_tip).setVisibility(View.INVISIBLE);
        }
        else{
            if(TrackerUtil.hasPermissionToEdit(NoteAddActivity.this, BabyDataManager.getCurrentBaby(NoteAddActivity.this), Notes.findOneById(Application.get().getDatabaseManager(), mId.intValue()))){
                findViewById(R.id.notes_attachment_tip).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.notes_attachment_tip).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Creates the photo or video row through BabyUtils with this screen's flag, then an unsaved
     * attachment pointing at it. The id argument is replaced by the new media id; for other types
     * the given id and a null guid remain. Callers set the note id and guid, then save.
     */
    private NotesAttachments getNotesAttachments(long dateTaken, String url, String fileName,Long id) {
        String guid = null;
        if(mMediaType == 1){
            Photos photo = BabyUtils.savePhoto(null, fileName,null, dateTaken, getFlag(), url, 0);
            guid = photo.getGuid();
            id = photo.getId();
            }
            else if(mMediaType == 2){
                Videos video = BabyUtils.saveVideo(null, fileName,null, dateTaken, getFlag(), url, 0);
                guid = video.getGuid();
                id = video.getId();
            }
        NotesAttachments notesAttachments = new NotesAttachments(Application.get().getDatabaseManager());
        notesAttachments.setAttachmentId(Long.valueOf(id).intValue());
        notesAttachments.setAttachmentGuid(guid);
        notesAttachments.setAttachmentType(mMediaType);
        return notesAttachments;
    }
    
    /**
     * Gallery adapter over the attachment list. It keeps a reference to the list it is given, and
     * item ids are simply positions.
     */
    public class ImageAdapter extends BaseAdapter {
        int imageBackground;
        private Context ctx;

        List<NotesAttachments> mEntries;
        public ImageAdapter(Context ctx,List<NotesAttachments> entries) {
            this.ctx = ctx;
            mEntries = entries;
                }

        public int getCount() {
            return mEntries.size();
        }

        public Object getItem(int position) {
            return mEntries.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
            {
                // Rows are recycled, so each branch below sets both the image and the play overlay
                // to keep a reused row from showing the previous item.
                convertView = View.inflate(NoteAddActivity.this, R.layout.note_attachment_entry, null);
            }
            
            ImageView view = (ImageView) convertView.findViewById(R.id.image);
            Integer attachmentId = mEntries.get(position).getAttachmentId();
            // Type 1 loads the photo's medium-size image from its URL.
            if(mEntries.get(position).getAttachmentType() == 1 ){
                Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(),null, "_id", attachmentId.toString());
                if(photo != null)
                {
                    view.setImageURI(Uri.parse(photo.getMediumUrl()));
                    
                    // When no image could be loaded, a placeholder color is shown and a download
                    // is requested if downloads are allowed for this baby; the helper's ready
                    // callback then redraws the list.
                    if(view.getDrawable() == null){
                        view.setImageDrawable(new ColorDrawable(ViewUtil.getPlaceHolderColor()));
                        Babies baby = BabyDataManager.getCurrentBaby(NoteAddActivity.this);
                        if(BabyUtils.shouldDownloadMedia(NoteAddActivity.this, baby)){
                            if(helper != null)
                                helper.requestDownload(NoteAddActivity.this, photo);
                        }
                    }
                }
                convertView.findViewById(R.id.play_button).setVisibility(View.GONE);
            }
            else if(mEntries.get(position).getAttachmentType() == 2 ){
                Videos video = Videos.findOneBy(Application.get().getDatabaseManager(),null, "_id", attachmentId.toString());
                if(video != null){
                    view.setImageBitmap(ThumbnailUtils.createVideoThumbnail(Uri.parse(video.getLocalUrl()).toString(),
                            MediaStore.Images.Thumbnails.MICRO_KIND));
                }
                convertView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
            }
            else if(mEntries.get(position).getAttachmentType() == 4 ){
                    view.setImageDrawable(getResources().getDrawable(R.drawable.note_attach_link_icon));
                    convertView.findViewById(R.id.play_button).setVisibility(View.GONE);
                }
            // Every row's frame is given a fixed 150 by 150 size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(150, 150);
            ((View)view.getParent()).setLayoutParams(layoutParams);
            
            return convertView;
        }
        
        /**
         * Replaces the list reference and notifies observers, so the observer added in setAdapter
         * redraws the gallery.
         */
        public void refreshList(List<NotesAttachments> entries) {
            mEntries = entries;
            notifyDataSetChanged();
        }
    }
    /**
     * Adds an observer that invalidates the gallery on every data change, so refreshList results
     * are redrawn.
     */
    public void setAdapter(BaseAdapter adapter) {
        adapter.registerDataSetObserver(new DataSetObserver() {            
             
            public void onChanged() {
                super.onChanged();
                mGallery.invalidate();
            }
            
        });
        mGallery.setAdapter(adapter);
    }

    /**
     * Blank text (after trimming) with no attachments is discarded only for a new note when
     * shouldFoldInIfEmpty is true: it is removed from the list, the index drops by one, the row is
     * marked deleted and dirty, mId becomes 0, and true is returned. Any other blank note is left
     * unwritten. Non-blank notes go to saveNote unless deletion is under way. Every path except
     * the discard returns false.
     */
    public boolean storeNote(boolean shouldFoldInIfEmpty){
        if(noteText.getText().toString().trim().equalsIgnoreCase("")
                && ( attachmentsList == null || attachmentsList.size() <= 0 )
                ){
            if(newNote && shouldFoldInIfEmpty){
                Notes note = Notes.findOneBy(Application.get().getDatabaseManager(), null,"_id", mId.toString());
                if (note != null && mCurrentNote >= 0){
                    mNotesList.remove(mCurrentNote);
                    mCurrentNote--;
                    note.setDirty(1);
                    note.setIsDeleted(1);
                    note.save();
                    mId = (long)0;
                    return true;
                }
            }
        }
        else{
            if(!isDeleting)
                saveNote();
        }
        return false;
    }

/**
 * Bit this screen adds to photo and video association masks; it is also passed to the media
 * savers, the delete calls and the media browser.
 */
@Override
public int getFlag()
{
    return 128;
}
@Override
public void onItemClick(AdapterView<?> parent, View v, int position, long id)
{
    // Photo and video taps open the media browser over all photo and video attachments, and link
    // taps open an article screen. The clicked item's index in attachmentsList replaces position,
    // which is used in the tracking value.
    NotesAttachments item = (NotesAttachments) parent.getItemAtPosition(position);
    if(item != null){
        ArrayList<String> listOfPhotoBeacons = new ArrayList<String>();
        ArrayList<Boolean> isPhotoOrNot = new ArrayList<Boolean>();
        ArrayList<Integer> listOfIds = new ArrayList<Integer>();
        ArrayList<Integer> listOfPositionsInAttachmentList = new ArrayList<Integer>();
        // The URL, photo flag and media id lists run in parallel and skip attachments whose media
        // row is missing; the last list holds attachment ids of all non-link items.
        for(int i=0;i<attachmentsList.size();i++){
            NotesAttachments att = attachmentsList.get(i);
            if(att.getId() == item.getId()){
                position = i;
            }
            if(att.getAttachmentType() == 1){
                Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(),null, "_id", Integer.valueOf(att.getAttachmentId()).toString());
                if(photo != null)
                    {
                    listOfPhotoBeacons.add(photo.getMediumUrl());
                    isPhotoOrNot.add(true);
                    listOfIds.add(Long.valueOf(photo.getId()).intValue());
                    }
                }
            else if(att.getAttachmentType() == 2){
                Videos video = Videos.findOneBy(Application.get().getDatabaseManager(),null, "_id", Integer.valueOf(att.getAttachmentId()).toString());
                if(video != null){
                    listOfPhotoBeacons.add(video.getLocalUrl());
                    isPhotoOrNot.add(false);
                    listOfIds.add(Long.valueOf(video.getId()).intValue());  
                }
            }
            if(att.getAttachmentType() != 4){
                listOfPositionsInAttachmentList.add((int) att.getId());
            }
        }
        if(item.getAttachmentType() != 4){
            // The browser starts at the clicked item's place among non-link attachments, or at 0
            // if it is not found. For attachments [photo 5, link 6, video 7], tapping 7 gives ids
            // [5, 7] and a start of 1.
            int clickedNote = listOfPositionsInAttachmentList.indexOf((int) item.getId());
            if (clickedNote < 0){
                clickedNote = 0;
            }
            Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-note/notedetail_bby-viewattach_" + position);
            Intent intent = new Intent(NoteAddActivity.this,MemoryBrowserActivity.class);
            intent.putExtra("pageName", PAGE_NAME);
            intent.putExtra("com.beltenex.baby.BROWSER_IDS", listOfIds);
            intent.putExtra("com.beltenex.baby.BROWSER_PHOTOS",listOfPhotoBeacons).putExtra("com.beltenex.baby.MEDIA_TYPE", isPhotoOrNot).putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag()).putExtra("com.beltenex.baby.BROSWER_START", clickedNote);
            // Its result comes back with request code 1009 and carries the media deleted in the
            // browser.
            startActivityForResult(intent,1009);
        }
        else{
            ((MasterActivity) getParent()).showHeader();
            // With the hide flag set, a link tap just closes this screen and shows the parent's
            // header again.
            if(hideAddNoteOption){
                getWindow().getDecorView().clearFocus();
                finish();
            }
            else
            {
                Content articleItem = LibraryDataManager.getContentByUrl(Application.get().getContentDbManager(),item.getUrl());

                Intent intent;
                String articleURL = item.getUrl();
                // Non-http links open the local article screen. http links open the native article
                // screen only when library content with a non-blank id of ARTICLE type matches the
                // link; otherwise they open the remote article screen.
                if (!(item.getUrl() != null && item.getUrl().startsWith("http")))
                {
                    intent = new Intent(NoteAddActivity.this, BabyArticleActivity.class);
                }
                else
                {
                    if (articleItem != null && !articleItem.getDctmid().trim().equalsIgnoreCase("")
                            && ContentTypeResolver.getContentType(articleItem) == ContentTypeResolver.ContentType.ARTICLE)
                    {
                        intent = new Intent(NoteAddActivity.this, ArticleActivity.class);
                    }
                    else {
                        intent = new Intent(NoteAddActivity.this, BabyRemoteArticleActivity.class);
                    }
                }
                // Everything from "?ecd" onward is cut off, so "page?ecd=1" becomes "page".
                if (articleURL.contains("?ecd")) {
                    articleURL = articleURL.substring(0, articleURL.indexOf("?ecd"));
                }
                
                if (articleItem != null && !articleItem.getDctmid().trim().equalsIgnoreCase(""))
                {
                    intent.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_DCTMID",
                            articleItem.getDctmid());
                }
                intent.putExtra("com.beltenex.baby.baby101.SHOULD_FINISH_ON_BACK", true);
                intent.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", articleURL);
                intent.putExtra("com.beltenex.baby.EXTRA_BABY_REMOTE_URL", articleURL);
                startSubordinateActivity(intent);
            }
        }
    }
}

/**
 * Runs only while the screen is resumed. Message code 13 runs the captured-image handling, and
 * every message is reported as handled.
 */
@Override
public boolean handleMessage(Message message)
{
    super.handleMessage(message);
    if (message.what == 13)
    {
        handleNewImage();
    }
    return true;
}
}
