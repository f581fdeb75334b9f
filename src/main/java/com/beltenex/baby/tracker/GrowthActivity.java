/*
 * Shows the selected baby's growth entries (height, weight and head size) as a swipeable gallery
 * of cards, with one blank card after the last entry for adding a new one. Each card holds three
 * views: a summary, an edit form and an empty placeholder. A two-step 3D flip switches between
 * them. GrowthAdapter binds cursor rows to cards, and its Done and Cancel buttons save or
 * soft-delete entries. Values chosen in a three-spinner dialog are stored as display text and
 * parsed back into numbers on save. Percentiles come from reference rows in the content database,
 * interpolated by the entry's age within the month. Camera, gallery and baby-book picks all fill
 * the same photo fields that Done reads, and the host activity must be a MasterActivity, since its
 * header and plus button are cast to and driven throughout.
 */
package com.beltenex.baby.tracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.babyProfile.ChooseBabyBookActivity;
import com.beltenex.baby.database.ContentDbManager;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.GrowthTrackerData;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.AssociationMaskInterface;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.FileHelper;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.SaveMediaListener;
import com.beltenex.baby.utils.SaveMediaTask;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.CustomGallery;
import com.beltenex.core.Flip3dAnimation;
import com.beltenex.core.Tracking;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Implements the gesture listener only so that flings can be logged; the gallery's touch listener
 * passes every event to gestureDetector. AssociationMaskInterface supplies getFlag, whose bit is
 * OR-ed into the association mask of photos this screen links or unlinks.
 */
public class GrowthActivity extends BaseAdsActivity implements AssociationMaskInterface, GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Built in onCreate with this activity as its listener and fed only from onTouch.
     */
    private GestureDetector gestureDetector;

    /**
     * Page name sent with each onResume page view; SUPER_CENTER_NAME below is sent as prop37 with
     * every page view in this class.
     */
    private static final String PAGE_NAME = "beltenex.com/app-bby-growth/growth";
    private static final String SECTION = "24";
    private static final String SUPER_CENTER_NAME= "app-bby-growth";

    /**
     * Ids passed to showDialog and handled in onCreateDialog; they only need to be distinct.
     */
    private static final int DIALOG_DATE = 1;
    private static final int DIALOG_DATE_EARLY = 4;
    private static final int DIALOG_DATE_LATE = 5;
    private static final int DIALOG_UPLOAD_PHOTO = 0;
    private static final int DIALOG_DISCLAIMER = 2;
    private static final int DIALOG_FIELD_REQUIRED = 3;
    /**
     * Text of the toast shown when an entry can't be built for editing, reused by handleEdit.
     */
    public static final String ERROR_LOADING_ENTRY_FOR_EDITING = "Error loading entry for editing";

    /**
     * Image view that receives the thumbnail of the next captured or picked photo; onPhotoClicked
     * sets it before the photo dialog opens, and the result handlers and SaveMediaTask callbacks
     * write into it later.
     */
    private ImageView mLastTouchedImage;
    /**
     * Date label that OnDateSetListener updates; set by onDateClicked before the picker is shown.
     */
    private TextView mLastTouchedDate;
    /**
     * Measurement row last tapped; its id picks the dialog title, the unit list and the metric
     * names, and its value label receives the chosen text.
     */
    private View mLastTouchedText;
    private DbManager mDatabaseManager;
    private Gallery mGallery;
    private GrowthAdapter mAdapter;
    /**
     * Photo chosen for the card being edited: -1 means none, 0 means new media that Done saves as
     * a new Photos row, and a positive value is the id of an existing Photos row (a baby-book pick
     * or the entry's current photo).
     */
    private Integer photoId = -1;
    /**
     * True only after a photo was captured or picked in this edit session; Done links a photo only
     * when this is true and photoId is above -1, so an unchanged entry keeps its photo.
     */
    private boolean isPhotoSet = false;
    /**
     * File name, location and capture time handed to BabyUtils.savePhoto when Done creates the
     * photo record; filled by the photo result handlers.
     */
    private String image_name = null;
    private String loc = null;
    /**
     * Stays -1 until a SaveMediaTask result date parses; a failed parse leaves the previous value.
     */
    private long photo_time = -1;
    /**
     * Chooses between the edit and add metric names, and on Done whether the entry gets a user id
     * and fires the new-entry event.
     */
    private boolean isEditing = false;
    /**
     * Passed to each flip animation. False makes SwapViews take the branch that sets it back to
     * true once the swap finishes.
     */
    private boolean isFirstImage = true;
    /**
     * Date stored on the entry when Done is pressed; the date picker and handleEdit set it, and
     * new entries start from now.
     */
    private Calendar mEntryDate = Calendar.getInstance();
    /**
     * One toast kept and reused, so repeated taps change the text of the visible toast instead of
     * queueing new ones.
     */
    private Toast lastToast;

    /**
     * Receives download events for card thumbnails; registered in onResume and unregistered in
     * onPause.
     */
    private DownloadReceiverHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "609", SECTION, "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
        setContentView(R.layout.gallery);

        gestureDetector = new GestureDetector(this);

        // First-run disclaimer: the flag starts at "0", is saved as "1" before the dialog is
        // shown, so the dialog appears only once.
        if(Settings.singleton(this).getSetting("preference_growth","0").equalsIgnoreCase("0")) {
            Settings.singleton(this).saveSetting("preference_growth", "1");
            showDialog(DIALOG_DISCLAIMER);
        }

        // Kept for Photos lookups while binding cards and editing.
        mDatabaseManager = Application.get().getDatabaseManager();

        ((MasterActivity)getParent()).hideMenu();
        ((MasterActivity)getParent()).hideDropDown();
        ((MasterActivity)getParent()).showPlusOnly();
        ((MasterActivity)getParent()).setHeaderTextOnly(getResources().getString(R.string.growth));

        // Grays out or restores the host's plus button depending on the current baby's write
        // access.
        handleWriteAccessUI();

        // Stored as a plain Gallery; the layout is expected to hold a CustomGallery, or the cast
        // throws.
        mGallery = (CustomGallery) findViewById(R.id.Gallery01);
        mGallery.setOnTouchListener(this);
        // A tap on a card acts on whichever of its three views is visible: the summary opens the
        // edit form, and the empty placeholder starts a new entry.
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> gallery, View child, int position, long id) {

                View view = child.findViewById(R.id.root).findViewById(R.id.growth_details);
                View empty_view = child.findViewById(R.id.root).findViewById(R.id.growth_default);
                View edit_view = child.findViewById(R.id.root).findViewById(R.id.growth_edit);

                // Summary visible: an entry is built from the cursor row the gallery returns. If
                // the item isn't a Cursor or building it throws, the entry is loaded by its row id
                // instead.
                if(view.getVisibility()==View.VISIBLE) {
                    boolean isError = false;
                    Object selectedItem = gallery.getItemAtPosition(position);
                    if(selectedItem instanceof Cursor) {
                        GrowthTracker tracker = null;
                        try {
                            tracker = new GrowthTracker(Application.get().getDatabaseManager(), (Cursor) selectedItem, false);
                        }
                        catch (Exception ee) {
                            isError = true;
                        }
                        if(!isError) {
                            handleEdit(view, edit_view, tracker);
                        }
                    } else {
                        isError = true;
                    }

                    if(isError) {
                        handleEdit(view, edit_view, id);
                    }
                }
                else if(empty_view.getVisibility()==View.VISIBLE){

                    Babies baby = BabyDataManager.getCurrentBaby(GrowthActivity.this);
                    if(baby!=null && !baby.hasWriteAccess()) {
                        TrackerUtil.showNoWriteAccess(GrowthActivity.this);
                        return;
                    }

                    // Clears edit state so Done treats this as a new entry with no photo picked
                    // yet.
                    isEditing = false;
                    isPhotoSet=false;

                    ((MasterActivity)getParent()).setPlusButtonEnabled(false);
                    // Stores a value in the shared beacon map and then reports the add-chart page
                    // view.
                    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-growth/addchart_bby-grc-newchart_img");

                    Hashtable<String, String> data = new Hashtable<String, String>();
                    data.put("pageName", "beltenex.com/app-bby-growth/addchart");
                    data.put("prop37", SUPER_CENTER_NAME);
                    Tracking.getInstance(GrowthActivity.this).OmnitureTrackingPage(data);


                    // New entries default to the current time; isFirstImage false routes the flip
                    // through the branch of SwapViews that sets it back to true.
                    mEntryDate = Calendar.getInstance();
                    isFirstImage = false;
                    // The gallery stays disabled while a form is open, so swipes can't move the
                    // card being edited; Done and Cancel re-enable it.
                    mGallery.setEnabled(false);
                    // Rotates the placeholder out to -90 degrees; SwapViews then shows the edit
                    // form and rotates it back in.
                    applyRotation(0, -90, empty_view, edit_view);
                    // Uses the pattern with "yyy", while the edit and details paths use "yyyy".
                    CharSequence text = DateFormat.format("MMM dd, yyy", System.currentTimeMillis());
                    TextView txt_date = (TextView) edit_view.findViewById(R.id.date);
                    txt_date.setText(text.toString());

                    ((MasterActivity)getParent()).setAddEnabled(false);
                }
            }
        });

        // The adapter is created inside post so the gallery has been laid out first; newView sizes
        // each card from the gallery's width and height, which would be zero before layout.
        mGallery.post(new Runnable() {
            @Override
            public void run() {
                mAdapter = new GrowthAdapter(GrowthActivity.this,
                        getGrowthTrackerCursor());

                // Redraws the gallery whenever the adapter's data changes, for example after
                // changeCursor.
                mAdapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        mGallery.invalidate();
                    }
                });
                mGallery.setAdapter(mAdapter);

                Hashtable<String, String> data = new Hashtable<String, String>();
                // The blank card sits at index equal to the count of non-deleted entries, so any
                // position at or past that count is reported as the new-chart page.
                int position = mGallery.getSelectedItemPosition();
                if(position >= getCountNoDeleted()) {
                    data.put("pageName", "beltenex.com/app-bby-growth/newchart");
                }
                else {
                    data.put("pageName", "beltenex.com/app-bby-growth/profile-" + position);
                }
                data.put("prop37", SUPER_CENTER_NAME);
                Tracking.getInstance(GrowthActivity.this).OmnitureTrackingPage(data);
            }
        });

        ((MasterActivity)getParent()).centerHeader();

        // Only a ready image matters here: the cursor is re-queried so the rebound card shows the
        // downloaded thumbnail. Failures and retry limits are ignored.
        helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {

            @Override
            public void onImageRequestFailed(long id) { }

            @Override
            public void onImageRequestedMaxTimes(long id) { }

            @Override
            public void onImageReady(long id) {
                // The adapter is null until the posted runnable in onCreate has run.
                if(mAdapter!=null) {
                    mAdapter.changeCursor(getGrowthTrackerCursor());
                }
            }
        });
    }

    /**
     * Reports the page view on each resume and starts listening for thumbnail downloads; the
     * helper is unregistered in onPause.
     */
    public void onResume() {
        super.onResume();

        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("pageName", PAGE_NAME);
        data.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(data);


        if(helper!=null) {
            helper.register(this);
        }
    }

    public void onPause() {
        // Re-enables the host's plus button, which adding or editing disables, so the host doesn't
        // stay locked when this screen is left mid-edit.
        super.onPause();
        ((MasterActivity)getParent()).setPlusButtonEnabled(true);

        if(helper!=null) {
            helper.unregister(this);
        }
    }

    /**
     * When no current baby is found, the plus button is grayed out, the same as for a baby without
     * write access.
     */
    private void handleWriteAccessUI() {
        Babies baby = BabyDataManager.getCurrentBaby(this);
        if(baby!=null && baby.hasWriteAccess()) {
            ((MasterActivity)getParent()).restorePlus();
        }
        else {
            ((MasterActivity)getParent()).grayOutPlus();
        }
    }

    /**
     * Non-deleted entries of the selected baby ordered by the "entry_date" column. The baby id
     * comes from settings with "1" as default, and a non-numeric setting makes parseInt throw.
     */
    private Cursor getGrowthTrackerCursor() {
        return GrowthTracker.getCursorForAllNotDeleted(Application.get().getDatabaseManager(),"entry_date", Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby","1")));
    }

    /**
     * Fallback used when a tracker can't be built from the clicked cursor row; the gallery's long
     * row id is narrowed to int for the lookup.
     */
    private void handleEdit(View view, View edit_view, long id) {
        GrowthTracker clicked_object = GrowthTracker.findEntryById(Application.get().getDatabaseManager(), Long.valueOf(id).intValue(), Integer.parseInt(Settings.singleton(this).getSetting("preference_selected_baby","1")));
        handleEdit(view, edit_view, clicked_object);
    }

    /**
     * Opens the edit form for an existing entry. The permission check runs first; a null entry
     * shows the load-error toast; otherwise the card flips and the form is filled from the entry
     * and from the summary labels.
     */
    private void handleEdit(View view, View edit_view, GrowthTracker clicked_object) {
        if(handleEditRequest(clicked_object)) {
            return;
        }

        // Reached when findEntryById returned null or cursor parsing failed and the id lookup also
        // found nothing.
        if(clicked_object==null) {
            if(lastToast != null) {
                lastToast.setText(ERROR_LOADING_ENTRY_FOR_EDITING);
            }
            else {
                lastToast = Toast.makeText(GrowthActivity.this, ERROR_LOADING_ENTRY_FOR_EDITING, Toast.LENGTH_SHORT);
            }
            lastToast.show();
            return;
        }

        isEditing = true;
        // Position is read before the flip and used only in the edit metric.
        int position = mGallery.getSelectedItemPosition();
        isFirstImage = false;
        mGallery.setEnabled(false);
        applyRotation(0, -90, view, edit_view);

        fireEditMetric(position);

        // The entry's own date becomes mEntryDate, so saving without touching the date keeps it.
        Calendar now = Calendar.getInstance();
        now.setTime(clicked_object.getEntryDateAsDate());
        this.mEntryDate = now;

        // The entry's current photo, if any, is shown and its id becomes photoId. isPhotoSet stays
        // false, so Done won't relink it unless another photo is picked.
        Photos photo = Photos.findOneBy(mDatabaseManager, null, "_id", clicked_object.getPhotoId()+"");
        if(photo!=null) {
            ImageView view_photo = (ImageView) edit_view.findViewById(R.id.image);
            view_photo.setImageDrawable(ImageUtil.getAssetImage(this, Uri.parse(photo.getThumbnailLocalUrl()), 1));
            photoId = (int)photo.getId();
        }
        CharSequence text = DateFormat.format("MMM dd, yyyy", clicked_object.getEntryDate());
        TextView txt_date = (TextView) edit_view.findViewById(R.id.date);
        txt_date.setText(text.toString());
        // Height and head values are copied as text from the summary labels, in the same "value
        // unit" form that getInitialIndexes and the extract methods parse.
        View height_row=edit_view.findViewById(R.id.row_height);
        TextView height_value = ((TextView) height_row.findViewById(R.id.value));
        TextView label = ((TextView) view.findViewById(R.id.height));
        height_value.setText(label.getText());
        View head_row=edit_view.findViewById(R.id.row_head);
        TextView head_value = ((TextView) head_row.findViewById(R.id.value));
        TextView head_label = ((TextView) view.findViewById(R.id.head_size));
        head_value.setText(head_label.getText());
        String start = "";

        // Weight is rebuilt from the number, because the summary label may drop a zero-ounce part.
        // For 7.25 lbs the split gives "7" and "25", 0.25 × 16 rounds to 4, and the row reads "7
        // lbs 4 oz".
        if(clicked_object.getWeight()!=0.0) {
            String pounds = String.valueOf(clicked_object.getWeight());
            String unit = clicked_object.getWeightUnit();
            boolean isPounds = true;
            String[] pound_split = pounds.split("\\.");
            // The fraction is scaled by 16 for pounds (ounces) and by 10 otherwise; a whole number
            // such as "7.0" still splits into two parts, and its part becomes "0".
            if(unit!=null && pound_split.length>1) {
                double dec = Double.parseDouble("."+pound_split[1]);
                int mcf = 16;
                isPounds = unit.equals("lbs");
                if(!isPounds) {
                    mcf = 10;
                }
                pound_split[1] = String.valueOf(Math.round(dec * mcf));
            }

            View weight_row=edit_view.findViewById(R.id.row_weight);
            TextView weight_value = ((TextView) weight_row.findViewById(R.id.value));
            // For non-pound units the number is shown unchanged, such as "3.5 kgs"; the scaled
            // part is used only in the pound text.
            if(isPounds) {
                if(pound_split.length>1) {
                    start = pound_split[1]+" oz";
                }
                // With no fractional part, start stays empty and the text ends in a space, such as
                // "7 lbs "; getInitialIndexes and extractWeightFromUI both cope with that trailing
                // space.
                String weight_string =  pound_split[0]+" "+unit+" "+start;
                weight_value.setText(weight_string);
            }
            else {
                weight_value.setText(pounds+" "+unit);
            }
        }

        // Photos are only relinked on Done when a new one is picked during this edit.
        isPhotoSet=false;
    }

    /**
     * Stores the edit-click value in the beacon map and reports the edit-chart page for the card's
     * gallery position.
     */
    private void fireEditMetric(int position) {
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-growth/profile-" + position + "_bby-grc-profile_edit");
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("pageName", "beltenex.com/app-bby-growth/editchart-" + position);
        data.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(data);
    }

    /**
     * Opens the spinner dialog for a measurement row, preselected from the row's current text. The
     * gallery is disabled so the card can't move while the dialog is open.
     */
    public void onTextItemClicked(View resource_id) {
        this.mLastTouchedText =  resource_id;
        mGallery.setEnabled(false);
        AlertDialog db = configureChooser(mLastTouchedText.getId(), ((TextView)mLastTouchedText.findViewById(R.id.value)).getText().toString());
        db.show();
    }

    @SuppressWarnings("deprecation")
    private AlertDialog configureChooser(int type, String value) {

        // Indexes into the amount, decimal and unit spinners, parsed back from the row's current
        // text; empty text gives all zeros.
        final int[] positions = getInitialIndexes(value);

        AlertDialog ad=null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.triple_spinner, null);

        // The unit spinner is set up last, because its selection listener rebuilds the middle
        // spinner's adapter for the chosen unit.
        final Spinner amountSpinner	= configureAmountSpinner(view, positions[0]),
                decimalSpinner = (Spinner) view.findViewById(R.id.dual_spinner_middle),
                unitSpinner = configureUnitSpinner(type, positions, view, decimalSpinner);

        builder.setView(view);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                configureUIWithUserSelections(amountSpinner, decimalSpinner, unitSpinner);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                fireCancelMetrics();
            }
        });


        // Only the title depends on the row; a row id outside these three gives a dialog with no
        // title.
        switch(type){
            case R.id.row_head :
            {
                builder.setTitle("Head");
                break;
            }
            case R.id.row_height :
            {
                builder.setTitle("Height");
                break;
            }
            case R.id.row_weight :
            {
                builder.setTitle("Weight");
                break;
            }
        }
        ad = builder.create();
        return ad;
    }

    /**
     * Sends the cancel event for the tapped row, named by add or edit mode; an unknown row sends
     * an empty map.
     */
    private void fireCancelMetrics() {
        Hashtable<String, String> data = new Hashtable<String, String>();
        if(mLastTouchedText.getId()==R.id.row_height) {
            if(isEditing) {
                data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-hght_cncl");
            }
            else {
                data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-hght_cncl");
            }
        }
        else if(mLastTouchedText.getId()==R.id.row_weight) {
            if(isEditing) {
                data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-wght_cncl");
            }
            else {
                data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-wght_cncl");
            }
        }
        else if(mLastTouchedText.getId()==R.id.row_head) {
            if(isEditing) {
                data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-head_cncl");
            }
            else {
                data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-head_cncl");
            }
        }

        Tracking.getInstance(this).OmnitureTrackingAdHoc(data);
    }

    /**
     * Turns the three spinner values into the row's display text, which the extract methods parse
     * on save.
     */
    private void configureUIWithUserSelections(Spinner amountSpinner, Spinner decimalSpinner, Spinner unitSpinner) {
        String valueOfAmount 		= amountSpinner.getSelectedItem().toString(),
                valueOfDecimal 		= decimalSpinner.getSelectedItem().toString(),
                valueOfUnit 		= unitSpinner.getSelectedItem().toString(),
                text				= "";

        boolean is0 = ((valueOfAmount.equalsIgnoreCase("0"))&&(valueOfDecimal.equalsIgnoreCase("0")||valueOfDecimal.equalsIgnoreCase("0.0")));

        // Selecting zero amount and zero fraction clears the field, so it counts as empty for the
        // Done check and is stored as 0.0.
        if(is0) {
            // an all-zero selection leaves the field empty
        }else if(valueOfUnit.equals("lbs/oz")) {
            // Pound values keep ounces as a separate word, such as amount 7 and middle 4 giving "7
            // lbs 4 oz".
            text = valueOfAmount+" lbs "+valueOfDecimal+" oz";
        }
        else {
            // The first character of the middle value is dropped, so with a middle entry such as
            // "0.5" and amount 50 the text becomes "50.5 cm".
            text = valueOfAmount+valueOfDecimal.substring(1)+" "+valueOfUnit;
        }

        TextView textView = ((TextView)mLastTouchedText.findViewById(R.id.value));
        textView.setText(text);

        Hashtable<String, String> data = new Hashtable<String, String>();
        // Sends the done event for the tapped row, named by add or edit mode.
        if(mLastTouchedText.getId()==R.id.row_height) {
            if(isEditing) {
                data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-hght_dn");
            }
            else {
                data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-hght_dn");
            }
        }
        else if(mLastTouchedText.getId()==R.id.row_weight) {
            if(isEditing) {
                data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-wght_dn");
            }
            else {
                data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-wght_dn");
            }
        }
        else if(mLastTouchedText.getId()==R.id.row_head) {
            if(isEditing) {
                data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-head_dn");
            }
            else {
                data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-head_dn");
            }
        }
        Tracking.getInstance(this).OmnitureTrackingAdHoc(data);
    }

    /**
     * Whole-number amounts run from 0 to 149. A saved index of 150 or more would be outside the
     * list.
     */
    private Spinner configureAmountSpinner(View view, int savedPosition) {
        String[] amounts 		= new String[150];
        for(int ii=0; ii<150; ii++) amounts[ii] = ""+ii;

        Spinner amountSpinner 	= (Spinner) view.findViewById(R.id.dual_spinner_left);

        ArrayAdapter<String> aspin = new ArrayAdapter<String>(this, R.layout.spinner_text_view, android.R.id.text1, amounts);
        aspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner.setAdapter(aspin);
        amountSpinner.setSelection(savedPosition);
        return amountSpinner;
    }

    /**
     * The unit list depends on the row type. Each unit change rebuilds the middle spinner with
     * that unit's fractional values.
     */
    private Spinner configureUnitSpinner(final int type, final int[] positions, View view, final Spinner decimalSpinner) {
        Spinner unitSpinner		= (Spinner) view.findViewById(R.id.dual_spinner_right);

        final int unit = positions[2];
        String[] units = getUnitArray(type);
        ArrayAdapter<String> dspin = new ArrayAdapter<String>(this, R.layout.spinner_text_view, android.R.id.text1, units);
        dspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(dspin);

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Makes only the first selection callback restore the saved fractional index; later
            // unit changes reset the middle spinner to its first entry, since the old index may
            // not fit the new list.
            private boolean isFirstItemSelected = true;

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                updateDecimalWithUnitChange(arg2);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            private void updateDecimalWithUnitChange(int pos) {
                // Ounces (0 to 15) and tenths have different lengths, so the adapter is replaced
                // rather than updated.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(GrowthActivity.this, R.layout.spinner_text_view, android.R.id.text1, getDecimalArray(type, pos));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                decimalSpinner.setAdapter(adapter);

                if(isFirstItemSelected) {
                    decimalSpinner.setSelection(positions[1], false);
                    isFirstItemSelected = false;
                }
                else {
                    decimalSpinner.setSelection(0, false);
                }
            }
        } );

        // Selects the saved unit without animation; the first selection callback then fills the
        // decimal spinner.
        unitSpinner.setSelection(unit, false);

        return unitSpinner;
    }

    /**
     * Head and height offer inches and centimeters; weight offers "lbs/oz" and "kgs". The index of
     * each unit matches the pos_u values from getInitialIndexes. Any other row id gives an empty
     * list.
     */
    private String[] getUnitArray(int type) {
        String[] units = new String[]{};

        switch (type) {
            case R.id.row_head:
            case R.id.row_height:
            {
                units = new String[]{
                        "in","cm"
                };
                break;
            }
            case R.id.row_weight:
            {
                units = new String[]{
                        "lbs/oz","kgs"
                };
                break;
            }
        }
        return units;
    }

    /**
     * Weight in pounds (unit 0) uses ounces 0 to 15; kilograms and both length rows use the tenths
     * list from TrackerUtil. An unknown row gives an empty array.
     */
    private String[] getDecimalArray(int type, int unit) {

        switch (type) {
            case R.id.row_head:
            case R.id.row_height:
            {
                return TrackerUtil.get0_0to0_9();
            }
            case R.id.row_weight:
            {
                if(unit==0) {
                    String[] decimals = new String[16];
                    for(int ii=0; ii<16; ii++) decimals[ii] = ""+ii;
                    return decimals;
                }
                else {
                    return TrackerUtil.get0_0to0_9();
                }
            }
        }
        return new String[0];
    }

    /**
     * Parses a row's display text back into spinner indexes {amount, fraction, unit}, with
     * negatives clamped to 0 and any unit outside 0 to 1 forced to 0.
     */
    private int[] getInitialIndexes(String value) {
        int pos_a=-1,
                pos_d=-1,
                pos_u=-1;

        if(value!=null && value.length()>0) {
            String[] sp;
            // Pound text is split on spaces. "7 lbs 4 oz" has four parts and gives {7, 4, 0}. "7
            // lbs " loses its empty last part, has two parts, and gives amount 7 with fraction 0.
            // "7lbs 4oz" takes the two-part branch whose first word ends in "lbs".
            if(value.contains("lb")) {
                pos_u=0;
                sp = value.split(" ");

                if(sp.length==1) {
                    pos_a = Integer.parseInt(sp[0].substring(0, sp[0].indexOf("lbs")).trim());
                    pos_d = 0;
                }else if(sp.length==2) {
                    if(sp[0].endsWith("lbs")) {
                        pos_a = Integer.parseInt(sp[0].substring(0, sp[0].indexOf("lbs")).trim());
                        pos_d = Integer.parseInt(sp[1].substring(0, sp[1].indexOf("oz")).trim());
                    }
                    else {
                        pos_a = Integer.parseInt(sp[0].trim());
                    }
                }
                else if(sp.length == 4) {
                    if(sp[1].endsWith("lbs") && sp[3].endsWith("oz")) {
                        pos_a = Integer.parseInt(sp[0]);
                        pos_d = Integer.parseInt(sp[2]);
                    }
                }
            }
            else if(value.contains("kgs")) {
                pos_u=1;
                sp = value.substring(0, value.length()-3).split("\\.");
                pos_a = Integer.parseInt(sp[0].trim());
                pos_d = Integer.parseInt(sp[1].trim());
            }
            else {
                sp = value.substring(0, value.length()-2).split("\\.");
                pos_a = Integer.parseInt(sp[0].trim());
                pos_d = Integer.parseInt(sp[1].trim());

                String unit = value.substring(value.length()-2);
                pos_u = (unit.toLowerCase().contains("lbs/oz")) ? 0 : ((unit.toLowerCase().contains("kgs") || unit.toLowerCase().contains("cm")) ? 1 : 0);
            }
        }

        return new int[]{(pos_a < 0)?0:pos_a,(pos_d < 0)?0:pos_d,(pos_u < 0 || pos_u >= 2)?0:pos_u};
    }

    /**
     * Starts a new entry from outside the gallery. It returns false without changing anything when
     * the current baby lacks write access, and otherwise moves to the blank last card and flips it
     * into the edit form.
     */
    public boolean onAddEntryClick() {
        Babies baby = BabyDataManager.getCurrentBaby(GrowthActivity.this);
        if(baby!=null && !baby.hasWriteAccess()) {
            TrackerUtil.showNoWriteAccess(GrowthActivity.this);
            return false;
        }

        isEditing = false;
        isPhotoSet = false;
        photoId = -1;
        mEntryDate = Calendar.getInstance();
        // The blank trailing card is always at getCount() - 1, because the adapter adds one
        // position past the last row.
        mGallery.setSelection(mAdapter.getCount()-1);
        // The 500 ms delay gives the gallery time to select and lay out the blank card;
        // getSelectedView would otherwise still return the previous card.
        mGallery.postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout root = ((FrameLayout)mGallery.getSelectedView().findViewById(R.id.root));
                View childview = root.findViewById(R.id.growth_edit);
                mGallery.setEnabled(false);
                View parent = root.findViewById(R.id.growth_default);
                // Rotates to +90 here, while the card-tap path uses -90.
                applyRotation(0, 90, parent, childview);

                CharSequence text = DateFormat.format("MMM dd, yyy",  System.currentTimeMillis()).toString();
                TextView txt_date = ((TextView)childview.findViewById(R.id.date));
                txt_date.setText(text);

                int position = mGallery.getSelectedItemPosition();
                Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-growth/profile-" + position + "_bby-grc-newchart_add");

                Hashtable<String, String> data = new Hashtable<String, String>();
                data.put("pageName", "beltenex.com/app-bby-growth/addchart");
                data.put("prop37", SUPER_CENTER_NAME);
                Tracking.getInstance(GrowthActivity.this).OmnitureTrackingPage(data);

            }

        }, 500);
        return true;
    }

    /**
     * Flips the edited card back to its summary, refills the summary from the saved entry, then
     * reloads the data and reselects the saved entry.
     */
    public void saveEntry(final View root, final View view, final GrowthTracker tracker) {
        View details_view = (View) root.findViewById(R.id.growth_details);
        View editView = (View)root.findViewById(R.id.growth_edit);
        applyRotation(0, 90, editView, details_view);

        setDetails(view, tracker);
        // After one second the cursor is replaced, and the gallery selects the row whose _id
        // matches the saved entry. If no row matches, i ends at the row count, which is the blank
        // card's position; an empty cursor leaves the selection unchanged.
        mGallery.postDelayed(new Runnable() {
            @Override
            public void run() {
                Cursor c = getGrowthTrackerCursor();
                mAdapter.changeCursor(c);
                if(c.moveToFirst()) {
                    int i=0;
                    while(!c.isAfterLast()) {
                        if(c.getLong(c.getColumnIndex("_id"))==tracker.getId()) {
                            break;
                        }
                        i++;
                        c.moveToNext();
                    }
                    mGallery.setSelection(i);
                }
            }
        }, 1000);
    }

    /**
     * Records which image view gets the result, then offers camera, gallery or baby book through
     * the managed photo dialog.
     */
    public void onPhotoClicked(View view) {
        this.mLastTouchedImage = (ImageView) view.findViewById(R.id.image);
        showDialog(DIALOG_UPLOAD_PHOTO);

        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-grc-cam");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(data);
    }

    /**
     * The picker always opens on today's date, not on the entry's current date. The cancel button
     * only dismisses and logs, and the dialog can't be dismissed by back or an outside touch.
     */
    public void onDateClicked(View view) {
        this.mLastTouchedDate = (TextView)view.findViewById(R.id.date);
        Calendar c 	= Calendar.getInstance();
        int year 	= c.get(Calendar.YEAR),
                month 	= c.get(Calendar.MONTH),
                day 	= c.get(Calendar.DAY_OF_MONTH);

        // A new OnDateSetListener is made for each picker, so its one-shot flag starts fresh each
        // time.
        DatePickerDialog dialog = new DatePickerDialog(this, new OnDateSetListener(), year, month, day);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bttn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Hashtable<String, String> data = new Hashtable<String, String>();
                if(isEditing) {
                    data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-date_cncl");
                }
                else {
                    data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-date_cncl");
                }

                Tracking.getInstance(GrowthActivity.this).OmnitureTrackingAdHoc(data);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch(id) {
            case DIALOG_UPLOAD_PHOTO:
            {
                final CharSequence[] items = {
                        getString(R.string.launch_camera),
                        getString(R.string.photo_choose),
                        getString(R.string.baby_book_choose)
                };
                // The list order fixes what each choice does: 0 opens the camera, 1 the gallery
                // picker, and 2 the baby book, whose result returns with request code 1005.
                return builder.setTitle(getString(R.string.photo_title)).setItems(items, new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item)
                    {
                        switch(item) {
                            case 0 : {
                                Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_phto");
                                Application.get().launchCamera(GrowthActivity.this, 1);
                                break;
                            }
                            case 1 : {
                                Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_clib");
                                Application.get().onChoosePhotoClick(GrowthActivity.this);
                                break;
                            }
                            case 2 : {
                                Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/book_bby-bb-cptur_cbbk");
                                Intent i = new Intent(GrowthActivity.this, ChooseBabyBookActivity.class);
                                startActivityForResult(i, 1005);
                                break;
                            }
                        }
                    }
                }).create();
            }
            // A date picker reachable through showDialog; as a managed dialog it keeps the date it
            // had when first created.
            case DIALOG_DATE:
            {
                Calendar c 	= Calendar.getInstance();
                int year 	= c.get(Calendar.YEAR),
                        month 	= c.get(Calendar.MONTH),
                        day 	= c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(this, new OnDateSetListener(), year, month, day);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bttn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Hashtable<String, String> data = new Hashtable<String, String>();
                        if(isEditing) {
                            data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-date_cncl");
                        }
                        else {
                            data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-date_cncl");
                        }
                        Tracking.getInstance(GrowthActivity.this).OmnitureTrackingAdHoc(data);
                    }
                });
                dialog.setCancelable(false);
                return dialog;

            }
            case DIALOG_DATE_LATE:
            {
                return builder.setMessage(getString(R.string.invalid_growth_date_late)).setNeutralButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
            }
            case DIALOG_DATE_EARLY:
            {
                return builder.setMessage(getString(R.string.invalid_growth_date_early)).setNeutralButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
            }
            case DIALOG_DISCLAIMER:
            {
                builder.setTitle(getResources().getString(R.string.growth_disclaimer));
                builder.setMessage(getResources().getString(R.string.growth_disclaimer_message));
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return builder.create();
            }
            case DIALOG_FIELD_REQUIRED:
            {
                return builder.setTitle(getString(R.string.required)).setMessage(getString(R.string.growth_field_required)).setNeutralButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
            }
            default:
                return null;
        }

    }

    /**
     * Routes picker results by request code: 1001 goes to the camera handler, 1002 to the gallery
     * handler, and 1005 carries the id of a baby-book photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
        switch (requestCode) {
            case 1001:
            {
                handlePictureSnap(resultCode);
                break;
            }
            case 1002:
            {
                handlePictureChoose(resultCode, data);
                break;
            }
            case 1005:
            {
                // A baby-book photo is already stored, so its id becomes photoId and this screen's
                // flag bit is OR-ed into its association mask. The row is marked dirty and saved
                // at once, and Done later finds it because photoId is above 0.
                if(resultCode == RESULT_OK) {
                    //dont send the metrics an extra time
                    Application.get().getmBeacon().put("dont_send_metric", "true");

                    Bundle bundle = data.getExtras();
                    if(bundle!=null){
                        isPhotoSet=true;
                        photoId = Long.valueOf(bundle.getLong("photo_id")).intValue();
                        Photos p = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", photoId+"");
                        if(p!=null) {
                            p.setAssociationMask(p.getAssociationMask()|getFlag());
                            p.setDirty(1);
                            p.save();
                            image_name = p.getLocalUrl();
                            mLastTouchedImage.setImageDrawable(ImageUtil.getAssetImage(this, Uri.parse(p.getThumbnailLocalUrl()), 1));
                            loc = p.getLocationStr();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles a finished camera capture: the image is written at the media-name factory's uri, its
     * orientation is corrected, it is copied into the baby-book directory, and SaveMediaTask
     * returns the date and location used when Done saves the photo.
     */
    private void handlePictureSnap(int resultCode) {
        if(resultCode == RESULT_OK) {
            //dont send the metrics an extra time
            Application.get().getmBeacon().put("dont_send_metric", "true");
            System.gc();

            final Uri uri = Application.get().getMediaNameFactory().getMediaNameAsUri();
            String[] columns = {MediaStore.Images.Media._ID};

            // Reads the newest MediaStore image. If its id is above the factory's last recorded
            // media id, the file at that row's DATA path is deleted.
            Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media._ID + " DESC");


            if(cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(columns[0]))>Application.get().getMediaNameFactory().getLastMediaId()) {

                columns = new String[]{MediaStore.Images.Media.DATA};

                Uri toDelete = Uri.parse(cursor.getString(cursor.getColumnIndex(columns[0])));
                File file = new File(toDelete.getPath());
                file.delete();
            }


            String nameOfFile = uri.getLastPathSegment();
            // Orientation is corrected on the source before the copy, so the baby-book copy has
            // the corrected pixels.
            BabyUtils.correctImageOrientation(this, uri);

            String fileToUpload = Application.get().get_babybook_directory()+nameOfFile;
            FileHelper.copyfile(uri.toString(), fileToUpload);

            // The result list holds the date text at index 0 and the location at index 1. A null
            // result only hides the progress dialog, leaving the photo fields as they were.
            SaveMediaTask task = new SaveMediaTask(this, false, uri, 1, "snap", new SaveMediaListener() {
                @Override
                public void onMediaSaved(ArrayList<String> result) {
                    if(result==null) {
                        Application.get().hideProgress();
                        return;
                    }
                    isPhotoSet=true;
                    // Zero tells Done to create a new Photos row from image_name rather than look
                    // up an existing one.
                    photoId = 0;
                    try {
                        photo_time = DateFormat.getDateFormat(GrowthActivity.this).parse(result.get(0)).getTime();
                    }
                    catch(Exception ee) {

                    }
                    loc = result.get(1);
                    image_name = uri.getLastPathSegment();
                    // The preview loads the baby-book directory file named "thumbnail_" plus the
                    // captured file's name.
                    mLastTouchedImage.setImageDrawable(ImageUtil.getAssetImage(GrowthActivity.this, Uri.parse(Application.get().get_babybook_directory()+"thumbnail_"+uri.getLastPathSegment()),1));
                    Application.get().hideProgress();
                }
            });
            // Progress is shown before execute, and the callback hides it on both the null and the
            // success path.
            Application.get().showProgress(this,
                    getResources().getString(R.string.progress_loading_dialog_title),
                    getResources().getString(R.string.progress_loading_dialog_message));
            task.execute();
        }
    }

    /**
     * Handles a picked image. A null path or an http path is fetched by SaveMediaTask and needs a
     * connection. A path under "BelteNexBaby/BabyBook" is shown directly. Any other local file is
     * copied with SaveMediaTask.
     */
    private void handlePictureChoose(int resultCode, Intent data) {
        // Reads the picked item's file path through the DATA column; the cursor is closed in
        // finally even when the column read throws.
        if(resultCode == RESULT_OK) {
            //dont send the metrics an extra time
            Application.get().getmBeacon().put("dont_send_metric", "true");
            System.gc();
            Uri uri = data.getData();

            String[] columns = { MediaStore.Images.Media.DATA },
                    projection = columns;

            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

            String filename = null;
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    filename = cursor.getString(cursor.getColumnIndex(columns[0]));
                } finally {
                    cursor.close();
                }
            }

            // Without a local path, the media is fetched by SaveMediaTask, which needs a
            // connection; offline, a toast is shown and nothing changes.
            if(filename==null || filename.startsWith("http")) {

                if(!BabyUtils.isOnline(this)) {
                    Toast.makeText(this, R.string.no_internet_connection_autobackup, Toast.LENGTH_SHORT).show(); return;
                }
                SaveMediaTask task = new SaveMediaTask(this, true, uri, 1, "choose", new SaveMediaListener(){
                    @Override
                    public void onMediaSaved(ArrayList<String> result) {
                        if(result==null) {
                            Application.get().hideProgress();
                            return;
                        }
                        isPhotoSet=true;
                        photoId = 0;
                        try {
                            photo_time = DateFormat.getDateFormat(GrowthActivity.this).parse(result.get(0)).getTime();
                        }
                        catch(Exception ee) {

                        }
                        loc = result.get(1);
                        // If the result has no third element, the fixed name
                        // "AutoBackUpImage.jpeg" is used.
                        image_name = result.size()>2?result.get(2):"AutoBackUpImage.jpeg";
                        mLastTouchedImage.setImageDrawable(ImageUtil.getAssetImage(GrowthActivity.this, Uri.parse(Application.get().get_babybook_directory()+"thumbnail_"+image_name),1));
                        Application.get().hideProgress();
                    }
                });
                Application.get().showProgress(this, getResources().getString(R.string.progress_loading_dialog_title), getResources().getString(R.string.progress_loading_dialog_message));
                task.execute();
            }
            else {
                int type = BabyUtils.getMediaTypeFromUri(filename);
                File file = new File(filename);
                // A path whose media type can't be found, or which doesn't exist on disk, is
                // rejected with a toast.
                if(type==-1 || !file.exists()) {
                    Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_LONG).show(); return;
                }
                uri = Uri.parse(filename);

                // Files already in the baby-book directory are used without copying or running
                // SaveMediaTask; image_name keeps the name without the "medium_" prefix.
                if(filename.contains("BelteNexBaby/BabyBook")) {
                    isPhotoSet=true;
                    photoId = 0;
                    image_name = Uri.parse(filename).getLastPathSegment();
                    // A "medium" image from the book directory is swapped for its "thumbnail"
                    // file for the preview; the saved name is the original one.
                    if(image_name.startsWith("medium")) {
                        image_name = image_name.replace("medium_", "");
                        filename = filename.replace("medium", "thumbnail");
                        uri = Uri.parse(filename);
                    }
                    mLastTouchedImage.setImageDrawable(ImageUtil.getAssetImage(this, uri,1));
                }
                else {
                    // The path is kept in a final local so the callback can derive the saved name
                    // and thumbnail from it.
                    final String fileName = filename;
                    SaveMediaTask task = new SaveMediaTask(this, false, Uri.parse(filename), 1, "choose", new SaveMediaListener(){
                        @Override
                        public void onMediaSaved(ArrayList<String> result) {
                            if(result==null) {
                                Application.get().hideProgress();
                                return;
                            }
                            isPhotoSet=true;
                            photoId = 0;
                            try {
                                photo_time = DateFormat.getDateFormat(GrowthActivity.this).parse(result.get(0)).getTime();
                            }
                            catch(Exception ee) {

                            }
                            loc = result.get(1);
                            image_name = Uri.parse(fileName).getLastPathSegment();
                            mLastTouchedImage.setImageDrawable(ImageUtil.getAssetImage(GrowthActivity.this, Uri.parse(Application.get().get_babybook_directory()+"thumbnail_"+Uri.parse(fileName).getLastPathSegment()),1));
                            Application.get().hideProgress();
                        }
                    });
                    Application.get().showProgress(this, getResources().getString(R.string.progress_loading_dialog_title), getResources().getString(R.string.progress_loading_dialog_message));
                    task.execute();
                }
            }

        }
    }

    /**
     * Fills the summary view of a card from a saved entry, the same way bindView does for cursor
     * rows, and wires the summary's edit tap to open the form from the values now shown.
     */
    private void setDetails(View view, final GrowthTracker tracker) {
        final FrameLayout root = (FrameLayout) view.findViewById(R.id.root);
        final View details = root.findViewById(R.id.growth_details);

        Photos photo = Photos.findOneBy(mDatabaseManager, null, "_id", tracker.getPhotoId()+"");
        final Photos photoForEdit = photo;
        if(photo!=null) {
            ((ImageView) details.findViewById(R.id.image)).setImageURI(Uri.parse(photo.getThumbnailLocalUrl()));
        }

        String current_baby_id = Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby","1");
        // The baby's name and birth date come from the selected-baby setting; with no baby, the
        // age is computed from a birthday of now.
        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", current_baby_id);

        if(baby!=null) {
            ((TextView) details.findViewById(R.id.name)).setText(baby.getDisplayScreenName());
        }
        ((TextView) details.findViewById(R.id.date)).setText(DateFormat.format("MMM dd, yyyy", tracker.getEntryDate()));


        // An unset (zero) entry date becomes the current time on the in-memory tracker before age
        // and percentiles are computed; the date label above was already set.
        if(tracker.getEntryDate()==0) {
            tracker.setEntryDate(System.currentTimeMillis());
        }
        Calendar entry_date = Calendar.getInstance();
        entry_date.setTime(tracker.getEntryDateAsDate());
        Calendar birthday = Calendar.getInstance();
        if(baby!=null) {
            birthday.setTime(baby.getDobAsDate());
        }
        String age = DateUtil.getDisplayAgeString(birthday, entry_date);

        ((TextView) details.findViewById(R.id.age)).setText(age);
        if(tracker.getHeadSize()!=0.0) {
            ((TextView) details.findViewById(R.id.head_size)).setText(tracker.getHeadSize()+" "+tracker.getHeadUnit());
            int percentile = getHeadPercentileForEntry(tracker.getHeadSize(), tracker.getHeadUnit(), tracker.getEntryDate());

            // A percentile of -1 means no reference data applies (24 months or older, or not
            // exactly two reference rows), and the label is hidden. Other values are clamped to
            // "<1%" and ">99%".
            if(percentile == -1) {
                details.findViewById(R.id.head_percentile).setVisibility(View.INVISIBLE);
            }
            else {
                if(percentile<1) {
                    ((TextView) details.findViewById(R.id.head_percentile)).setText("<1%");
                }
                else if(percentile > 99) {
                    ((TextView) details.findViewById(R.id.head_percentile)).setText(">99%");
                }
                else {
                    ((TextView) details.findViewById(R.id.head_percentile)).setText(percentile+"%");
                }
            }
        }
        if(tracker.getHeight()!=0.0) {
            ((TextView) details.findViewById(R.id.height)).setText(tracker.getHeight()+" "+tracker.getHeightUnit());
            int percentile = getHeightPercentileForEntry(tracker.getHeight(), tracker.getHeightUnit(), tracker.getEntryDate());

            if(percentile == -1) {
                details.findViewById(R.id.height_percentile).setVisibility(View.INVISIBLE);
            }
            else {

                if(percentile<1) {
                    ((TextView) details.findViewById(R.id.height_percentile)).setText("<1%");
                }
                else if(percentile > 99) {
                    ((TextView) details.findViewById(R.id.height_percentile)).setText(">99%");
                }
                else {
                    ((TextView) details.findViewById(R.id.height_percentile)).setText(percentile+"%");
                }
            }
        }
        if(tracker.getWeight()!=0.0) {

            // Same pound and ounce split as in handleEdit; here a whole pound value such as 7.0
            // drops its "0 oz" part and shows "7 lbs".
            String pounds = String.valueOf(tracker.getWeight());
            String[] pound_split = pounds.split("\\.");
            String unit = tracker.getWeightUnit();
            boolean isPounds = true;
            if(unit!=null && pound_split.length>1) {
                double dec = Double.parseDouble("."+pound_split[1]);
                int mcf = 16;
                isPounds = unit.equals("lbs");
                if(!isPounds) {
                    mcf = 10;
                }
                pound_split[1] = String.valueOf(Math.round(dec * mcf));
            }
            if(isPounds) {
                if(pound_split.length==2 && pound_split[1].equalsIgnoreCase("0")) {
                    String weight_string =  pound_split[0]+" "+unit;
                    ((TextView) details.findViewById(R.id.weight)).setText(weight_string);
                }
                else {
                    String start = "";
                    if(pound_split.length>1) {
                        start = pound_split[1]+" oz";
                    }
                    String weight_string =  pound_split[0]+" "+unit+" "+start;
                    ((TextView) details.findViewById(R.id.weight)).setText(weight_string);
                }
            }
            else {
                ((TextView) details.findViewById(R.id.weight)).setText(pounds+" "+unit);
            }

            // For -1 the label is hidden first, so the "<1%" text set just below stays invisible.
            int percentile = getWeightPercentileForEntry(tracker.getWeight(), tracker.getWeightUnit(), tracker.getEntryDate());
            if(percentile == -1) {
                details.findViewById(R.id.weight_percentile).setVisibility(View.INVISIBLE);
            }
            if(percentile<1) {
                ((TextView) details.findViewById(R.id.weight_percentile)).setText("<1%");
            }
            else if(percentile > 99) {
                ((TextView) details.findViewById(R.id.weight_percentile)).setText(">99%");
            }
            else {
                ((TextView) details.findViewById(R.id.weight_percentile)).setText(percentile+"%");
            }
        }

        View view_tap = details.findViewById(R.id.edit_tap);
        // Opening the form from the summary copies all three measurement texts, weight included,
        // from the labels just filled; the photo is shown but photoId isn't changed here.
        view_tap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The edit permission check comes first, and on denial the form doesn't open.
                if(handleEditRequest(tracker)) {
                    return;
                }

                isEditing = true;
                int position = mGallery.getSelectedItemPosition();
                View edit_view = root.findViewById(R.id.growth_edit);
                mGallery.setEnabled(false);
                applyRotation(0, 90, root.findViewById(R.id.growth_details), edit_view);

                fireEditMetric(position);

                if(photoForEdit!=null) {
                    ImageView photo = (ImageView) edit_view.findViewById(R.id.image);
                    photo.setImageDrawable(ImageUtil.getAssetImage(GrowthActivity.this, Uri.parse(photoForEdit.getThumbnailLocalUrl()),1));
                }
                CharSequence text = DateFormat.format("MMM dd, yyyy", tracker.getEntryDate());
                TextView txt_date = ((TextView)edit_view.findViewById(R.id.date));
                txt_date.setText(text);

                TextView height_label = ((TextView) details.findViewById(R.id.height));
                ((TextView) edit_view.findViewById(R.id.row_height).findViewById(R.id.value)).setText(height_label.getText());

                TextView head_label = ((TextView) details.findViewById(R.id.head_size));
                ((TextView) edit_view.findViewById(R.id.row_head).findViewById(R.id.value)).setText(head_label.getText());

                TextView weight_label = ((TextView) details.findViewById(R.id.weight));
                ((TextView) edit_view.findViewById(R.id.row_weight).findViewById(R.id.value)).setText(weight_label.getText());
            }
        });
    }

    /**
     * Returns true, after showing the denial text in the shared toast, when TrackerUtil says the
     * current baby's entry can't be edited; callers stop on true.
     */
    private boolean handleEditRequest(GrowthTracker clicked_object) {
        Babies baby = BabyDataManager.getCurrentBaby(GrowthActivity.this);
        if(!TrackerUtil.hasPermissionToEdit(this, baby, clicked_object)) {
            String message = TrackerUtil.getEditAccessDeniedString(this, baby, clicked_object);

            if(lastToast != null) {
                lastToast.setText(message);
            }
            else {
                lastToast = Toast.makeText(GrowthActivity.this, message, Toast.LENGTH_SHORT);
            }
            lastToast.show();
            return true;
        }
        return false;
    }

    /**
     * Converts the weight row text back to a number. Because it reads the tracker's weight unit,
     * Done must set that unit first.
     */
    private void extractWeightFromUI(GrowthTracker tracker, TextView textView) {
        if(!textView.getText().toString().equalsIgnoreCase("")) {
            // Kilogram text drops its last three characters, so "3.5 kgs" becomes "3.5 ", and
            // parseDouble ignores the trailing space.
            if(tracker.getWeightUnit()!=null && tracker.getWeightUnit().equals("kgs")) {
                tracker.setWeight(Double.parseDouble(textView.getText().toString().substring(0, textView.getText().length()-3)));
            }
            else {
                // Pound text loses its spaces and has its unit words turned into separators: "7
                // lbs 4 oz" becomes "7lbs4oz", then "7 4 ", and gives 7 + 4/16 = 7.25. "7 lbs "
                // gives 7. A parse failure leaves the tracker's weight as it was.
                String[] pounds = (textView.getText().toString()).replaceAll(" ", "").replaceAll("lbs", " ").replaceAll("lb", " ").replaceAll("oz", " ").split(" ");

                try{
                    if(pounds.length==1) {
                        tracker.setWeight(Double.parseDouble(pounds [0]));
                    }
                    else if(pounds.length==2) {
                        tracker.setWeight(Double.parseDouble(pounds [0])+(Double.parseDouble(pounds [1])/16.0));
                    }
                }
                catch(Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        else {
            // An empty row stores 0.0, which the display code treats as not recorded.
            tracker.setWeight(0.0);
        }
    }

    /**
     * Drops the two-letter unit, so "42.0 cm" parses as 42.0; an empty row stores 0.0.
     */
    private void extractHeadSizeFromUI(GrowthTracker tracker, TextView textView) {
        if(!textView.getText().toString().equalsIgnoreCase("")) {
            tracker.setHeadSize(Double.parseDouble(textView.getText().toString().substring(0, textView.length()-2)));
        }
        else {
            tracker.setHeadSize(0.0);
        }
    }

    /**
     * Same parsing as head size: "50.5 in" becomes 50.5, and the unit was already set from the
     * text.
     */
    private void extractHeightFromUI(GrowthTracker tracker, TextView textView) {
        if(!textView.getText().toString().equalsIgnoreCase("")) {
            tracker.setHeight(Double.parseDouble(textView.getText().toString().substring(0, textView.length()-2)));
        }
        else {
            tracker.setHeight(0.0);
        }
    }

    /**
     * Height percentile: the entry's age in whole months selects reference rows of table type 0
     * for the baby's sex (2 for "FEMALE", otherwise 1). M and S are interpolated across the month,
     * and the result is ErrorFunction.Phi of ln(height in cm / M) / S, times 100 and rounded.
     */
    private int getHeightPercentileForEntry(Double heightV, String unitV, long whenV) {

        // //calculate percentile
        String ss = Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby","1");


        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", ss);
        int gender = (baby!=null && baby.getGender()!=null && baby.getGender().equalsIgnoreCase("FEMALE")) ? 2 : 1;

        Calendar birthday = Calendar.getInstance();

        if(baby!=null) {
            birthday.setTimeInMillis(baby.getDob());
        }

        Calendar anEntryDate = Calendar.getInstance();
        anEntryDate.setTimeInMillis(whenV);
        // Ages of 24 months or more give -1, and the caller hides the percentile.
        int num = DateUtil.getNumMonthsFromEntryDate(anEntryDate, birthday);

        if(num>=24) {
            return -1;
        }

        Cursor c = null;
        try {
            ContentDbManager contentDbManager = Application.get().getContentDbManager();
            // Reads rows whose age falls within half a month of num; the loop numbers them 1, 2, …
            // so the map holds m1, s1, m2, s2 only when exactly two rows come back.
            c = GrowthTrackerData.getPercentileData(contentDbManager, 0, gender, num - 0.5, num + 0.5);
            HashMap<String, Float> values = new HashMap<String, Float>();

            c.moveToFirst();
            while(!c.isAfterLast()) {
                values.put("m"+(c.getPosition()+1), c.getFloat(c.getColumnIndex("M")));
                values.put("s"+(c.getPosition()+1), c.getFloat(c.getColumnIndex("S")));
                c.moveToNext();
            }

            // Any other number of rows (for example one at the table edge, or three) gives 6 or 2
            // keys, and -1 is returned.
            if(values.size()!=4) {
                return -1;
            }

            float fraction = getMonthFractionForEntry(whenV, num);	//fraction of this month currently

            float mFinal  = getFinalMValueFromDict(values, fraction),
                    sFinal = getFinalSValueFromDict(values, fraction);

            float weight = heightV.floatValue();

            // Inches are converted to centimeters (× 2.54) before comparing with M; any other unit
            // is used as is.
            if(unitV.equalsIgnoreCase("in")) {
                weight = (float)(heightV.doubleValue() * 2.54);
            }

            // Example: height 60 cm against M 60 gives ln(1) = 0, and the percentile is 100 ×
            // Phi(0), rounded.
            return Math.round(100 * (float) ErrorFunction.Phi( (float) ((Math.log(weight/mFinal)/sFinal) ) ));
        }
        finally {
            if(c!=null) {
                c.close();
            }
        }
    }

    /**
     * Weight percentile on table type 1, with the same month lookup, two-row check and
     * interpolation as height; the value is compared with M in kilograms.
     */
    private int getWeightPercentileForEntry(Double weightV, String unitV, long whenV) {
        // //calculate percentile
        String ss = Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby","1");

        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", ss);
        int gender = (baby!=null && baby.getGender()!=null && baby.getGender().equalsIgnoreCase("FEMALE")) ? 2 : 1;

        Calendar birthday = Calendar.getInstance();

        if(baby!=null) {
            birthday.setTimeInMillis(baby.getDob());
        }

        Calendar anEntryDate = Calendar.getInstance();
        anEntryDate.setTimeInMillis(whenV);
        int num = DateUtil.getNumMonthsFromEntryDate(anEntryDate, birthday);
        if(num>=24) {
            return -1;
        }
        Cursor c = null;
        try {
            ContentDbManager contentDbManager = Application.get().getContentDbManager();
            c = GrowthTrackerData.getPercentileData(contentDbManager, 1, gender, num - 0.5, num + 0.5);

            HashMap<String, Float> values = new HashMap<String, Float>();
            c.moveToFirst();
            while(!c.isAfterLast()) {
                values.put("m"+(c.getPosition()+1), c.getFloat(c.getColumnIndex("M")));
                values.put("s"+(c.getPosition()+1), c.getFloat(c.getColumnIndex("S")));
                c.moveToNext();
            }

            if(values.size()!=4) {
                return -1;
            }

            float fraction = getMonthFractionForEntry(whenV, num);	//fraction of this month currently

            float mFinal  = getFinalMValueFromDict(values, fraction),
                    sFinal = getFinalSValueFromDict(values, fraction);

            float weight;

            // Pounds are snapped to whole ounces and divided by 2.2. For 7.75, pounds rounds to 8,
            // the remainder -0.25 × 16 gives -4 ounces, so 7.75 lbs becomes about 3.52 kg.
            if(unitV.equalsIgnoreCase("lbs")) {
                int pounds = (int) Math.round(weightV);
                weight = (float) (pounds + (int) Math.round((weightV - pounds) * 16) * (1.0 / 16.0));
                weight /= 2.2;
            }
            else {
                weight = weightV.floatValue();
            }


            return Math.round(100 * (float) ErrorFunction.Phi((float) ((Math.log(weight / mFinal) / sFinal))));
        }
        finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Head-size percentile on table type 2; same steps as height, including the inch to centimeter
     * conversion.
     */
    private int getHeadPercentileForEntry(Double headSizeV, String unitV, long whenV) {
        // //calculate percentile
        String ss = Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby","1");


        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", ss);
        int gender = (baby!=null && baby.getGender()!=null && baby.getGender().equalsIgnoreCase("FEMALE")) ? 2 : 1;

        Calendar birthday = Calendar.getInstance();

        if(baby!=null) {
            birthday.setTimeInMillis(baby.getDob());
        }

        Calendar anEntryDate = Calendar.getInstance();
        anEntryDate.setTimeInMillis(whenV);
        int num = DateUtil.getNumMonthsFromEntryDate(anEntryDate, birthday);

        if(num>=24) {
            return -1;
        }

        Cursor c = null;
        try {
            ContentDbManager contentDbManager = Application.get().getContentDbManager();
            c = GrowthTrackerData.getPercentileData(contentDbManager, 2, gender, num - 0.5, num + 0.5);
            HashMap<String, Float> values = new HashMap<String, Float>();

            c.moveToFirst();
            while(!c.isAfterLast()) {
                values.put("m"+(c.getPosition()+1), c.getFloat(c.getColumnIndex("M")));
                values.put("s"+(c.getPosition()+1), c.getFloat(c.getColumnIndex("S")));
                c.moveToNext();
            }

            if(values.size()!=4) {
                return -1;
            }

            float fraction = getMonthFractionForEntry(whenV, num);	//fraction of this month currently

            float mFinal  = getFinalMValueFromDict(values, fraction),
                    sFinal = getFinalSValueFromDict(values, fraction);

            float weight = headSizeV.floatValue();

            if(unitV.equalsIgnoreCase("in")) {
                weight = (float)(headSizeV.doubleValue() * 2.54);
            }

            return Math.round(100 * (float) ErrorFunction.Phi( (float) ((Math.log(weight/mFinal)/sFinal) ) ));
        }
        finally {
            if(c!=null) {
                c.close();
            }
        }
    }

    /**
     * Position of the entry within its reference month, used to interpolate between the two
     * reference rows. The reference point is the birth date plus num months, moved back two weeks
     * when num is above 1, and the day gap is divided by the length of the entry's calendar month.
     */
    private float getMonthFractionForEntry(long whenV, int num) {
        String ss = Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby", "1");
        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", ss);
        Calendar anEntryDate = Calendar.getInstance();
        anEntryDate.setTimeInMillis(whenV);
        int days = anEntryDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar birthday = Calendar.getInstance();
        if(baby!=null) {
            birthday.setTimeInMillis(baby.getDob());
        }
        birthday.add(Calendar.MONTH, num);
        if(num>1) {
            birthday.add(Calendar.WEEK_OF_YEAR, -2);
        }
        // Whole days, truncated: if the reference point is 23 days and some hours before the entry
        // and the entry's month has 30 days, the fraction is 23/30 ≈ 0.77. An entry before the
        // reference point gives a negative fraction.
        int entryDays = (int) ((anEntryDate.getTimeInMillis() - birthday.getTimeInMillis())/86400000);    //days from reference date

        return (float)entryDays/days;
    }

    /**
     * Linear interpolation between m1 and m2. A zero value falls back to the other row, so one
     * zero row yields a flat value. Example: m1 5.0, m2 5.6 and fraction 0.5 give 5.3. A missing
     * key unboxes null, which is caught, and -1 is returned.
     */
    private float getFinalMValueFromDict(HashMap<String, Float> values, float fraction) {
        float start=0.0f, end = 0.0f;

        try {
            start = values.get("m1")>0.0f?values.get("m1"):values.get("m2");
            end = values.get("m2")>0.0f?values.get("m2"):values.get("m1");
        }
        catch(Exception ee) {
            ee.printStackTrace();
            return -1.0f;
        }

        return start + (end-start)*fraction;
    }

    /**
     * Same interpolation for S, with the same zero fallback and the same -1 on a missing key.
     */
    private float getFinalSValueFromDict(HashMap<String, Float> values, float fraction) {
        float start=0.0f, end = 0.0f;

        try {
            start = values.get("s1")>0.0f?values.get("s1"):values.get("s2");
            end = values.get("s2")>0.0f?values.get("s2"):values.get("s1");
        }
        catch(Exception ee) {
            ee.printStackTrace();
            return -1.0f;
        }

        return start + (end-start)*fraction;
    }

    /**
     * Checks a picked date and, when it is valid, stores it as the entry date and shows it in the
     * last-touched date label.
     */
    private class OnDateSetListener implements DatePickerDialog.OnDateSetListener
    {
        /**
         * Set after the first callback; later callbacks run only while the picker is still on
         * screen, so a repeated call after the dialog closes is ignored.
         */
        private boolean onDateSetFired = false;

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if(shouldFireDefectFix(view)){
                Calendar date = Calendar.getInstance();
                // The date is taken at midnight, so a pick of today is never later than now and
                // never shows the late-date dialog.
                date.set(year, month, day, 0, 0, 0);

                String current_baby_id = Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby","1");
                Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", current_baby_id);
                if(date.getTimeInMillis()>System.currentTimeMillis()){
                    showDialog(DIALOG_DATE_LATE);
                }
                else {
                    // Dates before the baby's birth are rejected. With no baby record, only the
                    // future check applies.
                    if(baby!=null && date.getTimeInMillis()<baby.getDob()){
                        showDialog(DIALOG_DATE_EARLY);
                    }else{
                        mEntryDate = date;
                        CharSequence text = DateFormat.format("MMM dd, yyyy", date.getTimeInMillis());
                        mLastTouchedDate.setText(text);
                        Hashtable<String, String> data = new Hashtable<String, String>();
                        if(isEditing) {
                            data.put("prop20", "beltenex.com/app-bby-growth/editchart_bby-pk-grc-date_dn");
                        }
                        else {
                            data.put("prop20", "beltenex.com/app-bby-growth/addchart_bby-pk-grc-date_dn");
                        }
                        Tracking.getInstance(GrowthActivity.this).OmnitureTrackingAdHoc(data);
                    }}
            }
            onDateSetFired = true;
        }

        private boolean shouldFireDefectFix(DatePicker view)
        {
            return view.isShown() || !onDateSetFired;
        }
    }

    /**
     * CursorAdapter with one extra trailing position that has no row; that position binds with a
     * null cursor and becomes the blank add card.
     */
    private class GrowthAdapter extends CursorAdapter {

        /**
         * Position last passed to getView, used to move the shared cursor before binding.
         */
        private int mPosition;
        private Context mContext;

        public GrowthAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            mContext = context;
        }

        @Override
        public void bindView(final View view, Context context, final Cursor cursor) {
            final FrameLayout root = (FrameLayout) view.findViewById(R.id.root);

            View btn_circle = root.findViewById(R.id.bttn_done);
            // Row cards show a blue "Done" button and the blank card a green "Save"; both run the
            // same click handler.
            btn_circle.setBackgroundResource((cursor!=null)?R.drawable.blue_rounded_button:R.drawable.green_rounded_button);

            ((TextView)root.findViewById(R.id.bttn_done)).setText(cursor!=null?"Done":"Save");

            if(cursor!=null) {
                String current_baby_id = Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby","1");

                Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", current_baby_id);
                final View details = root.findViewById(R.id.growth_details);
                details.setVisibility(View.VISIBLE);
                root.findViewById(R.id.growth_default).setVisibility(View.GONE);
                GrowthTracker tracker = new GrowthTracker(Application.get().getDatabaseManager(), cursor, false);

                Photos photo = Photos.findOneBy(mDatabaseManager, null, "_id", tracker.getPhotoId()+"");
                if(photo!=null) {
                    ((ImageView) details.findViewById(R.id.image)).setImageURI(Uri.parse(photo.getThumbnailLocalUrl()));

                    // An empty thumbnail path, or a thumbnail that fails to load, shows a
                    // placeholder color and, when the baby's media should be downloaded, requests
                    // the photo; onImageReady later re-queries so the card rebinds with the image.
                    boolean placeHolder = photo.getThumbnailLocalUrl()==null || photo.getThumbnailLocalUrl().isEmpty();
                    if(placeHolder || ((ImageView) details.findViewById(R.id.image)).getDrawable()==null) {
                        ((ImageView) details.findViewById(R.id.image)).setImageDrawable(new ColorDrawable(ViewUtil.getPlaceHolderColor()));
                        if(baby!=null && BabyUtils.shouldDownloadMedia(GrowthActivity.this, baby) && helper!=null) {
                            helper.requestDownload(GrowthActivity.this, photo);
                        }
                    }
                }

                if(baby!=null) {
                    ((TextView) details.findViewById(R.id.name)).setText(baby.getDisplayScreenName());
                }
                ((TextView) details.findViewById(R.id.date)).setText(DateFormat.format("MMM dd, yyyy", tracker.getEntryDate()));


                Calendar entry_date = Calendar.getInstance();
                entry_date.setTime(tracker.getEntryDateAsDate());
                Calendar birthday = Calendar.getInstance();
                if(baby!=null) {
                    birthday.setTime(baby.getDobAsDate());
                }

                String age = DateUtil.getDisplayAgeString(birthday, entry_date);

                ((TextView) details.findViewById(R.id.age)).setText(age);
                if(tracker.getHeadSize()!=0.0) {
                    ((TextView) details.findViewById(R.id.head_size)).setText(tracker.getHeadSize()+" "+tracker.getHeadUnit());
                    int percentile = getHeadPercentileForEntry(tracker.getHeadSize(), tracker.getHeadUnit(), tracker.getEntryDate());

                    if(percentile == -1) {
                        details.findViewById(R.id.head_percentile).setVisibility(View.INVISIBLE);
                    }
                    else {
                        if(percentile<1) {
                            ((TextView) details.findViewById(R.id.head_percentile)).setText("<1%");
                        }
                        else if(percentile > 99) {
                            ((TextView) details.findViewById(R.id.head_percentile)).setText(">99%");
                        }
                        else {
                            ((TextView) details.findViewById(R.id.head_percentile)).setText(percentile+"%");
                        }
                    }
                }
                if(tracker.getHeight()!=0.0){
                    ((TextView) details.findViewById(R.id.height)).setText(tracker.getHeight()+" "+tracker.getHeightUnit());
                    int percentile = getHeightPercentileForEntry(tracker.getHeight(), tracker.getHeightUnit(), tracker.getEntryDate());

                    if(percentile == -1) {
                        details.findViewById(R.id.height_percentile).setVisibility(View.INVISIBLE);
                    }
                    else {
                        if(percentile<1) {
                            ((TextView) details.findViewById(R.id.height_percentile)).setText("<1%");
                        }
                        else if(percentile > 99) {
                            ((TextView) details.findViewById(R.id.height_percentile)).setText(">99%");
                        }
                        else {
                            ((TextView) details.findViewById(R.id.height_percentile)).setText(percentile+"%");
                        }
                    }
                }
                // Same weight text rules as setDetails, so a card looks the same after rebinding
                // as after saving.
                if(tracker.getWeight()!=0.0){

                    String pounds = String.valueOf(tracker.getWeight());
                    String[] pound_split = pounds.split("\\.");
                    String unit = tracker.getWeightUnit();
                    boolean isPounds = true;
                    if(unit!=null && pound_split.length>1) {
                        double dec = Double.parseDouble("."+pound_split[1]);
                        int mcf = 16;
                        isPounds = unit.equals("lbs");
                        if(!isPounds) {
                            mcf = 10;
                        }
                        pound_split[1] = String.valueOf(Math.round(dec * mcf));
                    }

                    if(isPounds) {
                        if(pound_split.length==2 && pound_split[1].equalsIgnoreCase("0")) {
                            String weight_string =  pound_split[0]+" "+unit;
                            ((TextView) details.findViewById(R.id.weight)).setText(weight_string);
                        }
                        else {
                            String start = "";
                            if(pound_split.length>1) {
                                start = pound_split[1]+" oz";
                            }
                            String weight_string =  pound_split[0]+" "+unit+" "+start;
                            ((TextView) details.findViewById(R.id.weight)).setText(weight_string);
                        }
                    }
                    else {
                        ((TextView) details.findViewById(R.id.weight)).setText(pounds+" "+unit);
                    }
                    int percentile = getWeightPercentileForEntry(tracker.getWeight(), tracker.getWeightUnit(), tracker.getEntryDate());
                    if(percentile == -1) {
                        details.findViewById(R.id.weight_percentile).setVisibility(View.INVISIBLE);
                    }
                    if(percentile<1) {
                        ((TextView) details.findViewById(R.id.weight_percentile)).setText("<1%");
                    }
                    else if(percentile > 99) {
                        ((TextView) details.findViewById(R.id.weight_percentile)).setText(">99%");
                    }
                    else {
                        ((TextView) details.findViewById(R.id.weight_percentile)).setText(percentile+"%");
                    }
                }
            }

            view.findViewById(R.id.bttn_done).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Disabled at once so a double tap can't save twice; it is enabled again only
                    // when all three fields are empty.
                    v.setEnabled(false);
                    final GrowthTracker tracker;
                    // The cursor captured at bind time decides the case: null means a new entry,
                    // otherwise the row's entry is updated. The shared cursor may have moved, so
                    // the form is tied to whatever row it points at when tapped.
                    if(cursor==null) {
                        tracker = new GrowthTracker(Application.get().getDatabaseManager());
                    }
                    else {
                        tracker = new GrowthTracker(Application.get().getDatabaseManager(), cursor, false);
                    }
                    View edit_view = root.findViewById(R.id.growth_edit);
                    TextView height_value = ((TextView) edit_view.findViewById(R.id.row_height).findViewById(R.id.value));
                    TextView weight_value = ((TextView) edit_view.findViewById(R.id.row_weight).findViewById(R.id.value));
                    TextView head_value = ((TextView) edit_view.findViewById(R.id.row_head).findViewById(R.id.value));

                    // At least one of height, weight and head size must be filled; otherwise the
                    // required-field dialog is shown and nothing is saved.
                    if(height_value.getText().toString().equalsIgnoreCase("") &&
                            weight_value.getText().toString().equalsIgnoreCase("") &&
                            head_value.getText().toString().equalsIgnoreCase("")) {
                        v.setEnabled(true);
                        showDialog(DIALOG_FIELD_REQUIRED);
                        return;
                    }

                    ((MasterActivity)getParent()).setPlusButtonEnabled(true);

                    String current_baby_id = Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby","1");
                    tracker.setBabyId(Integer.parseInt(current_baby_id));
                    // Units are read from the text before the values, since extractWeightFromUI
                    // checks the weight unit. Text without "in" counts as cm, and text without
                    // "lb" counts as kgs, including empty fields.
                    tracker.setHeightUnit(height_value.getText().toString().contains("in")?"in":"cm");
                    tracker.setWeightUnit(weight_value.getText().toString().contains("lb")?"lbs":"kgs");
                    tracker.setHeadUnit(head_value.getText().toString().contains("in")?"in":"cm");


                    extractHeightFromUI(tracker, height_value);
                    extractHeadSizeFromUI(tracker, head_value);
                    extractWeightFromUI(tracker, weight_value);
                    // Sets the entry's date from mEntryDate.
                    extractEntryDateFromUI(tracker, edit_view);

                    // A photo picked in this session replaces the entry's photo: the old one is
                    // unlinked, and photoId above 0 reuses an existing Photos row while 0 creates
                    // a new one. photoId then holds the saved record's id.
                    if(isPhotoSet && photoId > -1) {
                        if(tracker.getPhotoId()>0) {
                            Photos p = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", tracker.getPhotoId()+"");
                            BabyUtils.deletePhoto(p, getFlag());
                        }
                        Photos photos = photoId>0?Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", photoId+""):null;
                        photos = BabyUtils.savePhoto(photos, image_name, null, photo_time, getFlag(), loc, 0);

                        photoId = (int) photos.getId();
                        tracker.setPhotoId(photoId);
                        tracker.setPhotoGuid(photos.getGuid());

                        if(BabyUtils.shouldUploadPhotoData(GrowthActivity.this, BabyDataManager.getCurrentBaby(GrowthActivity.this))) {
                            PhotoDataManager photoManager = PhotoDataManager.getInstance(GrowthActivity.this);
                            photoManager.requestServiceUpload();
                        }

                        if(BabyUtils.shouldUploadMediaPapiData(BabyDataManager.getCurrentBaby(GrowthActivity.this))) {
                            WBPapiXManager.getInstance(GrowthActivity.this).uploadMediaEntries(BabyDataManager.getCurrentBaby(GrowthActivity.this), null);
                        }
                    }

                    // New entries get the server user id and fire the new-entry event; edits keep
                    // the user id they had.
                    if(!isEditing) {
                        tracker.setUserId(BabyUtils.getServerId(GrowthActivity.this));
                        BabyAppboyManager.getInstance(GrowthActivity.this).fireGrowthTrackerEvent();
                    }

                    // Marked dirty before save so that the upload triggered below includes the
                    // entry.
                    tracker.setDirty(1);
                    tracker.save();

                    // Called after save, so saveEntry's reload finds the new row and selects it by
                    // id.
                    saveEntry(root, view, tracker);

                    int position = mGallery.getSelectedItemPosition();

                    Hashtable<String, String> data = new Hashtable<String, String>();
                    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-growth/editchart-" + position + "_bby-grc-edit_save");

                    data.put("pageName", "beltenex.com/app-bby-growth/profile-" + position);
                    data.put("prop37", SUPER_CENTER_NAME);
                    Tracking.getInstance(GrowthActivity.this).OmnitureTrackingPage(data);


                    mGallery.setEnabled(true);
                    ((MasterActivity)getParent()).setAddEnabled(true);
                    WBPapiXManager papiManager = WBPapiXManager.getInstance(GrowthActivity.this);
                    // Uploads tracker entries for the current baby after every save.
                    papiManager.uploadTrackerEntries(BabyDataManager.getCurrentBaby(GrowthActivity.this), null);
                }
            });

            view.findViewById(R.id.bttn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until SwapViews re-enables it at the end of the flip.
                    v.setEnabled(false);
                    // For a saved row, Cancel soft-deletes it: is_deleted is set, the row is
                    // marked dirty so the deletion uploads, its photo is unlinked, and the cursor
                    // is reloaded without it.
                    if(cursor!=null) {
                        GrowthTracker tracker = new GrowthTracker(Application.get().getDatabaseManager(), cursor, false);
                        tracker.setIsDeleted(1);
                        tracker.setDirty(1);
                        tracker.save();

                        if(tracker.getPhotoId()>0) {
                            Photos p = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", tracker.getPhotoId()+"");
                            BabyUtils.deletePhoto(p, getFlag());
                        }

                        WBPapiXManager papiManager = WBPapiXManager.getInstance(GrowthActivity.this);
                        papiManager.uploadTrackerEntries(BabyDataManager.getCurrentBaby(GrowthActivity.this), null);
                        mAdapter.changeCursor(getGrowthTrackerCursor());
                    }
                    else {
                        // For the blank card, Cancel only clears the form back to the default
                        // image, today's date and empty fields.
                        View edit_view = root.findViewById(R.id.growth_edit);
                        ((ImageView)edit_view.findViewById(R.id.image)).setImageDrawable(ImageUtil.getAssetImage(mContext, R.drawable.default_baby_blank, 0));

                        CharSequence text = DateFormat.format("MMM dd, yyyy", System.currentTimeMillis());
                        TextView txt_date = ((TextView)edit_view.findViewById(R.id.date));
                        txt_date.setText(text);

                        ((TextView) edit_view.findViewById(R.id.row_height).findViewById(R.id.value)).setText("");
                        ((TextView) edit_view.findViewById(R.id.row_weight).findViewById(R.id.value)).setText("");
                        ((TextView) edit_view.findViewById(R.id.row_head).findViewById(R.id.value)).setText("");
                    }
                    ((MasterActivity)getParent()).setPlusButtonEnabled(true);

                    int position = mGallery.getSelectedItemPosition();

                    Hashtable<String, String> data = new Hashtable<String, String>();
                    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-growth/editchart-" + position + "_bby-grc-edit_del");

                    data.put("pageName", "beltenex.com/app-bby-growth/newchart");
                    data.put("prop37", SUPER_CENTER_NAME);
                    Tracking.getInstance(GrowthActivity.this).OmnitureTrackingPage(data);


                    View childview = root.findViewById(R.id.growth_default);
                    // Both cases flip the edit form to the empty placeholder and unlock the
                    // gallery and the host's add button.
                    applyRotation(0, 90, root.findViewById(R.id.growth_edit), childview);
                    mGallery.setEnabled(true);
                    ((MasterActivity)getParent()).setAddEnabled(true);
                }
            });
        }

        /**
         * Splits the date label into month, day and year. Any exception skips the store and leaves
         * the tracker's date as it was. The stored value is mEntryDate, not the parsed text.
         */
        private void extractEntryDateFromUI(GrowthTracker tracker, View edit_view) {
            try {
                Calendar c = Calendar.getInstance();

                String date = ((TextView)edit_view.findViewById(R.id.date)).getText().toString();

                String[] sp = date.split(" ");

                c.set(Calendar.MONTH, getMonthId(sp[0]));
                c.set(Calendar.YEAR, Integer.parseInt(sp[2]));
                // With three tokens, sp.length - 1 is 2, so only the first two characters of the
                // day token are kept, which fits the two-digit day of "MMM dd, yyyy".
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sp[1].substring(0, sp.length-1)));

                Calendar mEntryDate2 = new GregorianCalendar();

                try {
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                    String formatted = format.format(c.getTime());
                    mEntryDate2.setTime(format.parse(formatted));
                }
                catch(Exception ee) {
                    ee.printStackTrace();
                }
                tracker.setEntryDate(mEntryDate.getTime());
            }
            catch(Exception ee) {
                ee.printStackTrace();
            }
        }

        /**
         * Maps the three-letter English month names in any case to Calendar month constants; any
         * other text gives -1.
         */
        private int getMonthId(String monthName) {
            if(monthName.equalsIgnoreCase("Jan")) {
                return Calendar.JANUARY;
            }
            else if(monthName.equalsIgnoreCase("Feb")) {
                return Calendar.FEBRUARY;
            }
            else if(monthName.equalsIgnoreCase("Mar")) {
                return Calendar.MARCH;
            }
            else if(monthName.equalsIgnoreCase("Apr")) {
                return Calendar.APRIL;
            }
            else if(monthName.equalsIgnoreCase("May")) {
                return Calendar.MAY;
            }
            else if(monthName.equalsIgnoreCase("Jun")) {
                return Calendar.JUNE;
            }
            else if(monthName.equalsIgnoreCase("Jul")) {
                return Calendar.JULY;
            }
            else if(monthName.equalsIgnoreCase("Aug")) {
                return Calendar.AUGUST;
            }
            else if(monthName.equalsIgnoreCase("Sep")) {
                return Calendar.SEPTEMBER;
            }
            else if(monthName.equalsIgnoreCase("Oct")) {
                return Calendar.OCTOBER;
            }
            else if(monthName.equalsIgnoreCase("Nov")) {
                return Calendar.NOVEMBER;
            }
            else if(monthName.equalsIgnoreCase("Dec")) {
                return Calendar.DECEMBER;
            }
            else {
                return -1;
            }
        }

        @Override
        public int getCount() {
            // The extra position is the blank add card after the last row.
            return super.getCount()+1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cursor may point one past its last row only at the extra position; any other
            // failed move is an error.
            mPosition = position;
            if (getCursor() == null) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            if (!getCursor().moveToPosition(mPosition) && mPosition != getCursor().getCount()) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            View v;
            if (convertView == null) {
                v = newView(mContext, getCursor(), parent);
            } else {
                v = convertView;
            }
            // moveToPosition fails for the extra position, so bindView gets null and builds the
            // blank card.
            bindView(v, mContext, getCursor().moveToPosition(mPosition)?getCursor():null);
            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = View.inflate(context, R.layout.growth_tracker, null);

            Gallery.LayoutParams params = (Gallery.LayoutParams) view.getLayoutParams();
            float galleryWidth = mGallery.getWidth()*.8f;
            float imageViewHeight = (623f*galleryWidth)/498f;
            float height = Math.min(mGallery.getHeight(), imageViewHeight);

            // Only a view that comes back without layout params gets the computed size.
            view.setLayoutParams((params==null)?new Gallery.LayoutParams((int)galleryWidth,(int)height):params);

            return view;
        }
    }

    @Override
    protected void onAdsGone() {

    }

    @Override
    protected void onAdsVisible() {

    }


    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    /**
     * Logs only and returns false. A leftward fling reports the last visible position, any other
     * the first, and positions at or past the non-deleted count are reported as the new-chart
     * page.
     */
    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
                           float arg3) {

        int position  = mGallery.getLastVisiblePosition();

        if(arg0.getX()-arg1.getX()<0) {
            position  = mGallery.getFirstVisiblePosition();
        }
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-growth/profile-" + position + "_bby-nvswipe");

        Hashtable<String, String> data = new Hashtable<String, String>();
        if(position >= getCountNoDeleted()) {
            data.put("pageName", "beltenex.com/app-bby-growth/newchart");
        }
        else {
            data.put("pageName", "beltenex.com/app-bby-growth/profile-" + position);
        }
        data.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(data);

        return false;
    }

    /**
     * Count of the selected baby's entries with is_deleted 0, which is also the blank card's
     * index; the baby id is parsed to int before it goes into the condition.
     */
    private int getCountNoDeleted() {
        return (int)GrowthTracker.getCount(Application.get().getDatabaseManager(), "baby_id = "+Integer.parseInt(Settings.singleton(GrowthActivity.this).getSetting("preference_selected_baby","1"))+" AND is_deleted = 0");
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {


        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {

        return false;
    }

    /**
     * Passes every touch to the detector; the detector's result is returned.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }


    @Override
    protected void onChildScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

    }



    /**
     * First half of a flip: rotates view from start to end over 300 ms with acceleration, pivoting
     * on view's horizontal center and viewToGoTo's vertical center; DisplayNextView then runs the
     * swap and the second half.
     */
    private void applyRotation(float start, float end, View view, View viewToGoTo) {
        // Find the center of image
        final float centerX = view.getWidth() / 2.0f;
        final float centerY = viewToGoTo.getHeight()/ 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
        rotation.setDuration(300);
        rotation.setInterpolator(new AccelerateInterpolator());
        // The isFirstImage value is captured now, so the swap uses the state from when the flip
        // started.
        rotation.setAnimationListener(new DisplayNextView(isFirstImage, view, viewToGoTo));

        view.startAnimation(rotation);
    }

    /**
     * This class listens for the end of the first half of the animation.
     * It then posts a new action that effectively swaps the views when the container
     * is rotated 90 degrees and thus invisible.
     */
    public final class DisplayNextView implements Animation.AnimationListener {
        /**
         * Chooses which branch of SwapViews runs the second half.
         */
        private boolean mCurrentView;
        View firstView;
        View secondView;

        public DisplayNextView(boolean currentView, View first, View second) {
            mCurrentView = currentView;
            firstView = first;
            secondView = second;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Posted to the view's queue so the swap runs after the animation callback returns.
            firstView.post(new SwapViews(mCurrentView, firstView, secondView));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * This class is responsible for swapping the views and start the second
     * half of the animation.
     */
    public final class SwapViews implements Runnable {
        private boolean mIsFirstView;
        View firstView;
        View secondView;

        public SwapViews(boolean isFirstView, View first, View second) {
            mIsFirstView = isFirstView;
            firstView = first;
            secondView = second;
        }

        public void run() {
            float centerX = firstView.getWidth() / 2.0f;
            float centerY = firstView.getHeight() / 2.0f;
            // Re-enables the Cancel button found inside the outgoing view, which its click handler
            // disabled.
            View enable_view = firstView.findViewById(R.id.bttn_cancel);
            if(enable_view!=null) {
                enable_view.setEnabled(true);
            }

            Flip3dAnimation rotation;
            // Both branches hide the first view and show the second; they differ in the angle the
            // second half starts from and in which view gets the animation.
            if (mIsFirstView) {
                firstView.setVisibility(View.GONE);
                secondView.setVisibility(View.VISIBLE);
                secondView.requestFocus();

                rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
            } else {
                firstView.setVisibility(View.GONE);
                secondView.setVisibility(View.VISIBLE);
                secondView.requestFocus();

                rotation = new Flip3dAnimation(90, 0, centerX, centerY);
                // Resets the flag to true, the value new flips use unless a caller sets it to
                // false first.
                isFirstImage = true;
            }

            rotation.setDuration(300);
            rotation.setInterpolator(new DecelerateInterpolator());
            if(mIsFirstView) {
                secondView.startAnimation(rotation);
            }
            else {
                firstView.startAnimation(rotation);
            }
        }
    }

    @Override
    public int getFlag() {
        return 8;
    }
}
