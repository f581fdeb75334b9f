/*
 * Shows the signed-in user's baby profiles as cards, two per page in a paged slider, and lets the
 * user pick, add or edit one. setSliderWidget rebuilds every page from the database, using
 * getExistingChild for baby cards and getNewChild for the add card. A change of selection goes
 * through a confirmation dialog that saves the chosen id in Settings and rebuilds the slider.
 * Thumbnails not yet on disk are requested through a DownloadReceiverHelper, whose callbacks find
 * the waiting ImageView by photo guid; the helper listens only while the activity is resumed. On
 * leaving, the result tells the caller whether the current baby changed.
 */
package com.beltenex.baby.babyProfile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.core.SimpleCrypto;
import com.beltenex.core.Tracking;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Results come back to the caller through finishActivity, both from the back button and from
 * onDoneClick.
 */
public class BabyProfilesActivity extends BaseActivity {
    /**
     * Result extra, set to true only when the current baby at finish differs from the one read in
     * onCreate.
     */
    public static final String DID_CHANGE_BABY = "did_change_baby";
    private static final String TAG = "EditBabyActivity";

    private static final String SUPER_CENTER_NAME = "app-bby-profile";
    private static final String PAGE_NAME = "babyapp.example/app-bby-profile/proflist";
    /**
     * Dialog ids for showDialog/onCreateDialog; DIALOG_ACCESS replaces the change prompt for a
     * baby whose birth date is still in the future, when opened from the tracker.
     */
    private static final int DIALOG_CHANGE_BABY = 1;
    private static final int DIALOG_ACCESS = 2;

    /**
     * When false, the add-a-baby card is not counted when pages are sized, and a trailing add card
     * is hidden and disabled.
     */
    private boolean mDisplayAdd;
    private boolean mFromTracker = false;

    private SliderWidget mSliderWidget;
    /**
     * Shared by every page built in getEmptyPage, so each page fills the slider.
     */
    private static LayoutParams pageLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

    /**
     * Baby that was current when the activity was created; finishActivity compares it with the
     * current baby at exit.
     */
    private Babies currentBaby;
    /**
     * Baby id tapped on a select button and awaiting confirmation; -1 means none, and the OK
     * button does nothing while it is -1.
     */
    private long selectedBabyId = -1;

    private DownloadReceiverHelper helper;
    /**
     * Maps photo guid to the ImageView showing that photo, filled in getExistingChild and read by
     * the download callbacks; a later rebuild overwrites the entry for the same guid.
     */
    private Map<String, ImageView> viewRequestingPhoto = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_profiles);
        // The helper must exist before setSliderWidget runs, because getExistingChild asks it to
        // download any thumbnails that are missing.
        createDownloadHelper();

        // The add card is shown by default; only an explicit false extra hides it.
        mDisplayAdd = getIntent().getBooleanExtra("com.beltenex.baby.SHOW_ADD", true);
        mFromTracker = getIntent().getBooleanExtra("com.beltenex.baby.FROM_TRACKER", false);
        
        mSliderWidget = (SliderWidget) findViewById(R.id.Gallery01);
        setSliderWidget();
      
        // Read after the slider is built; it is the baseline finishActivity uses to decide whether
        // the selection changed.
        currentBaby = BabyDataManager.getCurrentBaby(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The page view is tracked on each resume, not just once in onCreate.
        Hashtable<String, String> contextData = new Hashtable<String, String>();
        contextData.put("pageName", PAGE_NAME);
        contextData.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(contextData);

        // Registration here pairs with unregister in onPause, so download events reach this
        // activity only while it is in the foreground.
        if (helper != null) {
            helper.register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (helper != null) {
            helper.unregister(this);
        }
    }

    /**
     * The back button behaves like the done button.
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void createDownloadHelper() {
        // The three callbacks all resolve the photo id to a card's ImageView; a photo with no card
        // registered for it is ignored.
        helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {
            @Override
            public void onImageReady(long photoId) {
                ImageView imageView = getViewWithPhotoId(photoId);
                // The photo is loaded again to read the thumbnail path that the finished download
                // has now filled in.
                Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photoId);
                if (imageView != null && photo != null) {
                    String photoUrl = photo.getThumbnailLocalUrl();
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    imageView.setImageURI(Uri.parse(photoUrl));

                    // setImageURI leaves no drawable when the file cannot be decoded, so the
                    // placeholder colour is restored rather than leaving a blank transparent box.
                    if (imageView.getDrawable() == null) {
                        imageView.setBackgroundColor(ViewUtil.getPlaceHolderColor());
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                    }
                }
            }

            @Override
            public void onImageRequestedMaxTimes(long photoId) {
                ImageView imageView = getViewWithPhotoId(photoId);
                if (imageView != null) {
                    imageView.setBackgroundColor(ViewUtil.getPlaceHolderColor());
                }
            }

            @Override
            public void onImageRequestFailed(long photoId) {
                ImageView imageView = getViewWithPhotoId(photoId); 
                if (imageView != null) {
                    imageView.setBackgroundColor(ViewUtil.getPlaceHolderColor());
                }
            }
        });
    }

    /**
     * Bridges the id-based download callbacks to the guid-keyed map: the photo row gives the guid,
     * and the map gives the view. Returns null when the photo row is missing or no card shows it.
     */
    private ImageView getViewWithPhotoId(long photoId) {
        // The long id is narrowed to int for the lookup, so ids beyond the int range would wrap.
        Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), (int) photoId);
        if (photo != null) {
            return viewRequestingPhoto.get(photo.getGuid());
        }
        return null;
    }

    private void finishActivity() {
        Intent data = new Intent();
        Babies selectedBaby = BabyDataManager.getCurrentBaby(this);
        // Both sides must be non-null; if either baby is missing, no change is reported, even if
        // the selection did change.
        if (currentBaby != null && selectedBaby != null && currentBaby.getId() != selectedBaby.getId()) {
            data.putExtra(DID_CHANGE_BABY, true);
        }
        // RESULT_OK is sent on every exit; the caller must read DID_CHANGE_BABY to learn whether
        // anything changed.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Rebuilds the slider from scratch and can be called again at any time, as it is after a
     * selection or an add/edit result. Each page holds two slots, filled from the user's babies in
     * list order, with the add card last.
     */
    private void setSliderWidget() {
        // The stored selection defaults to "1" when none has been saved; it is used here only to
        // colour the page indicator.
        String selectedBabyPK = Settings.singleton(this.getApplicationContext()).getSetting("preference_selected_baby", "1");
        Babies selectedBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", selectedBabyPK);
        Application.get().setHeaderColor(findViewById(R.id.profile_header));
        
        // Clearing first keeps repeated rebuilds from stacking duplicate pages.
        mSliderWidget.removeAllViews();

        String name = Settings.singleton(this).getSetting("preference_user_email", "");
        String encryptedName = "";
        // Babies may be stored under either the plain or the encrypted email, so both forms are
        // matched. If encryption throws, encryptedName stays "" and only the plain match is
        // useful.
        try {
            encryptedName = SimpleCrypto.encrypt("CRYPTO_KEY_PLACEHOLDER", name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Double quotes are doubled so the values stay inside the SQL string literals
        String safeName = name == null ? null : name.replace("\"", "\"\"");
        String safeEncryptedName = encryptedName == null ? null : encryptedName.replace("\"", "\"\"");
        // COLLATE NOCASE makes the email match ignore case; rows flagged is_deleted are left out.
        String where = "(username = \"" + safeName + "\" COLLATE NOCASE OR username = \"" + safeEncryptedName + "\" COLLATE NOCASE) AND is_deleted = 0";
        List<Babies> listBabies = Babies.findAllBabiesAsList(Application.get().getDatabaseManager(),
                where, null);
        // Page count is the ceiling of the item count over two, where items are the babies plus
        // the add card when shown. For example, 3 babies plus the add card is 4 items, giving 2
        // pages; 3 babies with no add card is 3 items, also 2 pages.
        int noPages = (listBabies.size() + (mDisplayAdd ? 1 : 0)) % 2 == 0 ? (listBabies.size() + (mDisplayAdd ? 1 : 0)) / 2
                : (listBabies.size() + (mDisplayAdd ? 1 : 0)) / 2 + 1;
        // extraCount is the number of babies still to place and babyCounter the index of the next
        // one; each full page uses two of them.
        int extraCount = listBabies.size();
        int babyCounter = 0;
        
        // A single page gets no indicator, and none is drawn when the stored selection matches no
        // row.
        if (noPages > 1 && selectedBaby != null) {
            mSliderWidget.createPageIndicator(noPages, selectedBaby.getAndroidColor());
        }

        for (int i = 0; i < noPages; i++) {
            ViewGroup pageView = getEmptyPage();
            mSliderWidget.addView(pageView);
            // No babies left: the add card fills the first slot, and a second add card set
            // INVISIBLE still takes up its half of the page, so the visible card keeps the same
            // size as a baby card. With 2 babies plus add (3 items, 2 pages), page 1 ends up here.
            if (extraCount == 0 && mDisplayAdd) {
                View child = getNewChild(true);
                View baby_card = child.findViewById(R.id.new_baby_card);
                MarginLayoutParams params = (MarginLayoutParams) baby_card.getLayoutParams();
                // Equal 20dp top and bottom margins on the lone add card.
                params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        getResources().getDisplayMetrics());
                params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        getResources().getDisplayMetrics());
                pageView.addView(child);

                child = getNewChild(true);
                child.setVisibility(View.INVISIBLE);
                pageView.addView(child);
                break;
            } else if (extraCount == 1) {
                pageView.addView(getExistingChild(listBabies.get(babyCounter).getId()));
                View child = getNewChild(true);
                if (!mDisplayAdd) {
                    child.setEnabled(false);
                    child.setVisibility(View.INVISIBLE);
                }
                pageView.addView(child);
                break;
            } else if (extraCount >= 2) {
                pageView.addView(getExistingChild(listBabies.get(babyCounter).getId()));
                View child = getExistingChild(listBabies.get(babyCounter + 1).getId());
                View baby_card = child.findViewById(R.id.existing_baby_card_layout);
                MarginLayoutParams params = (MarginLayoutParams) baby_card.getLayoutParams();
                // The lower card on a full page gets no top margin and a 40dp bottom margin.
                params.topMargin = 0;
                params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                pageView.addView(child);

                extraCount -= 2;
                babyCounter += 2;
            }
        }
    }

    /**
     * Weight 1 makes each child share its page equally with its sibling.
     */
    private LayoutParams getSectionLayoutParams() {
        return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
    }

    public ViewGroup getEmptyPage() {
        LinearLayout screenLayout = new LinearLayout(this);
        screenLayout.setOrientation(LinearLayout.VERTICAL);
        screenLayout.setLayoutParams(pageLayoutParams);
        // Setting a listener makes the page clickable, so taps on its empty area are handled here
        // and do nothing.
        screenLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return screenLayout;
    }

    /**
     * Get the layout with the baby's information on it.
     * 
     * @return a layout to display on the baby profile list.
     */
    public View getExistingChild(final Long babyId) {
        final View baby_item = View.inflate(this, R.layout.baby_profile_item, null);
        // Stored selection, used to mark this card as the selected one.
        String selectedBabyId = Settings.singleton(this).getSetting("preference_selected_baby", "1");
        final Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyId.toString());

        LinearLayout existing_layout = (LinearLayout) baby_item.findViewById(R.id.existing_baby_layout);
        existing_layout.setLayoutParams(getSectionLayoutParams());
        LinearLayout next_layout = (LinearLayout) baby_item.findViewById(R.id.new_baby_card_layout);
        existing_layout.setVisibility(View.VISIBLE);
        next_layout.setVisibility(View.GONE);

        ViewGroup selectButton = (ViewGroup) baby_item.findViewById(R.id.select_button);
        View editButton = baby_item.findViewById(R.id.edit_button);

        // Only the card whose id matches the saved selection gets the "Selected" label and check
        // image.
        if (baby != null && baby.getId() == Long.parseLong(selectedBabyId)) {
            TextView bttnText = (TextView) selectButton.findViewById(R.id.bttn_text);
            bttnText.setText("Selected");
            selectButton.findViewById(R.id.bttn_image).setVisibility(View.VISIBLE);
            selectButton.invalidate();
        }
        
        if (baby != null) {
            // The tag carries the baby id for the click handler below and for findViewWithTag in
            // onActivityResult.
            selectButton.setTag(baby.getId());
        }
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read again at click time, since it may have changed after this
                // card was built.
                String selectedBabyPK = Settings.singleton(BabyProfilesActivity.this).getSetting("preference_selected_baby", "1");
                // The boxed tag is unboxed for the comparison; tapping the already-selected baby
                // does nothing.
                if (((Long) v.getTag()) != Long.parseLong(selectedBabyPK)) {
                    Hashtable<String, String> contextData = new Hashtable<String, String>();
                    contextData.put("prop20", "babyapp.example/app-bby-profile/proflist_bby-prflst_slct");
                    Tracking.getInstance(BabyProfilesActivity.this).OmnitureTrackingAdHoc(contextData);
                    // Stored in the field because the dialog built later reads the id from there,
                    // not from the view.
                    BabyProfilesActivity.this.selectedBabyId = (Long) v.getTag();
                    // A baby whose birth date is after now triggers the date-required dialog
                    // instead of the change prompt, but only when opened from the tracker.
                    if (mFromTracker && baby != null && baby.getDob() > System.currentTimeMillis()) {
                      showDialog(DIALOG_ACCESS);
                    } else {
                      showDialog(DIALOG_CHANGE_BABY);
                    }
                }
            }
        });
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloaded at click time so the editor gets current values, not those captured
                // when the card was built.
                Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyId.toString());
                Application.get().getmBeacon().put("prop20", "babyapp.example/app-bby-profile/proflist_bby-prflst_edit");
                Intent intent = new Intent(BabyProfilesActivity.this, AddOrEditBabyProfileActivity.class);
                if (baby != null) {
                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_NAME", baby.getDisplayScreenName());
                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_DOB", baby.getDobAsString());
                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_GENDER", baby.getGender());
                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_RELATIONSHIP", baby.getRelationship());
                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_COLOR", baby.getAndroidColor());
                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", baby.getPhotoId());
                    intent.putExtra("com.beltenex.baby.babyProfile.BABY_ID", baby.getId());
                }

                // Request code 1014 is shared by add and edit; onActivityResult handles both.
                startActivityForResult(intent, 1014);
            }
        });
        TextView nameTextView = (TextView) baby_item.findViewById(R.id.baby_name1);
        TextView ageTextView = (TextView) baby_item.findViewById(R.id.age_string);
        ImageView imageView = (ImageView) baby_item.findViewById(R.id.baby_image);

        // Without a baby, cal stays at the current time, so the age line is computed for today.
        Calendar cal = Calendar.getInstance();
        if (baby != null) {
            cal.setTime(baby.getDobAsDate());
        }
        Calendar today = Calendar.getInstance();

        if (baby != null && nameTextView != null) {
            nameTextView.setText(baby.getDisplayScreenName());
        }

        if (ageTextView != null) {
          // A date after today shows "Due on" with the date; otherwise DateUtil supplies the age
          // text.
          ageTextView.setText(cal.after(today) ? "Due on " + DateFormat.format("MM/dd/yyyy", cal) : DateUtil.getDisplayAgeString(cal, Calendar.getInstance()));
          // The "Due Today!" text from DateUtil is shown as "Birthday" instead.
          if (ageTextView.getText().toString().equalsIgnoreCase("Due Today!")) {
              ageTextView.setText("Birthday");
          }
        }

        if (imageView != null && baby != null) {
            Integer photoId = baby.getPhotoId();
            Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id", photoId.toString());
            if (photo != null) {
                // Clears any image and background left by the inflated layout before the thumbnail
                // loads.
                imageView.setImageResource(0);
                imageView.setBackgroundColor(Color.TRANSPARENT);

                // Registered before any download is requested, so a callback that arrives later
                // can find this view.
                viewRequestingPhoto.put(photo.getGuid(), imageView);
                // A local path that fails to decode is handled like a missing one: placeholder
                // colour plus a download request.
                if (photo.getThumbnailLocalUrl() != null && !photo.getThumbnailLocalUrl().isEmpty()) {
                    imageView.setImageURI(Uri.parse(photo.getThumbnailLocalUrl()));
                    if (imageView.getDrawable() == null) {
                        imageView.setBackgroundColor(ViewUtil.getPlaceHolderColor());
                        if (helper != null) {
                            helper.requestDownload(this, photo);
                        }
                    }
                } else {
                    imageView.setBackgroundColor(ViewUtil.getPlaceHolderColor());
                    if (helper != null) {
                        helper.requestDownload(this, photo);
                    }
                }
            } else {
                // With no photo row, only a baby not yet born gets the stork image; a born baby
                // keeps the layout's default image.
                if (cal.after(today)) {
                    imageView.setImageResource(R.drawable.stork_thumbnail_baby_blank);
                }
            }
        }
        if (baby != null) {
            LinearLayout existing_baby_layout = (LinearLayout) baby_item.findViewById(R.id.existing_baby_card_layout);
            setBorderBackground(baby.getAndroidColor(), existing_baby_layout);
        }

        baby_item.setLayoutParams(getSectionLayoutParams());
        return baby_item;
    }

    /**
     * Get the layout with the 'add new baby' information on it.
     * 
     * @return a layout to display on the baby profile list.
     */
    public View getNewChild(boolean setLayoutParams) {
        View add_item = View.inflate(this, R.layout.baby_profile_item, null);
        LinearLayout existing_layout = (LinearLayout) add_item.findViewById(R.id.existing_baby_layout);
        LinearLayout next_layout = (LinearLayout) add_item.findViewById(R.id.new_baby_card_layout);
        next_layout.setLayoutParams(getSectionLayoutParams());
        existing_layout.setVisibility(View.GONE);
        next_layout.setVisibility(View.VISIBLE);
        add_item.findViewById(R.id.new_baby_card_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Application.get().getmBeacon().put("prop20", "babyapp.example/app-bby-profile/proflist_bby-prflstadd");
                Intent next = new Intent(BabyProfilesActivity.this, AddOrEditBabyProfileActivity.class);
                startActivityForResult(next, 1014);
            }
        });
        // Every caller here passes true, giving the weight-1 section params so the card takes half
        // a page.
        if (setLayoutParams) {
            add_item.setLayoutParams(getSectionLayoutParams());
        }

        return add_item;
    }
    
    /**
     * Signature fits a click handler taking the clicked view; it opens the add flow with the same
     * request code as the add card.
     */
    public void onNewBabyClick(View v) {
        Log.d(TAG, "onNewBabyClick");
        Intent intent = new Intent(this, AddOrEditBabyProfileActivity.class);
        startActivityForResult(intent, 1014);
    }

    public void onDoneClick(View v) {
        finishActivity();
    }

    /**
     * The colour name is matched, ignoring case, against the first five entries of R.array.colors
     * in order, each picking a card background; any other value gets the gray card.
     */
    private void setBorderBackground(String colorName, View view) {
        if (colorName.equalsIgnoreCase(getResources().getStringArray(R.array.colors)[0])) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_blue_bg));
        } else if (colorName.equalsIgnoreCase(getResources().getStringArray(R.array.colors)[1])) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_pink_bg));
        } else if (colorName.equalsIgnoreCase(getResources().getStringArray(R.array.colors)[2])) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_green_bg));
        } else if (colorName.equalsIgnoreCase(getResources().getStringArray(R.array.colors)[3])) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_orange_bg));
        } else if (colorName.equalsIgnoreCase(getResources().getStringArray(R.array.colors)[4])) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_yellow_bg));
        } else {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_gray_bg));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Covers both the add and the edit flows, which share request code 1014; a cancelled
        // result leaves the slider as it was.
        if (requestCode == 1014 && resultCode == RESULT_OK) {
            // If the extra is missing, the id defaults to 1.
            Long baby = data.getLongExtra("com.beltenex.baby.babyProfile.BABY_ID", 1);

            // A new baby has no card tagged with its id yet, so it becomes the selection; editing
            // an existing baby keeps the current selection.
            if (mSliderWidget.findViewWithTag(baby) == null) {
                Settings.singleton(BabyProfilesActivity.this).saveSetting("preference_selected_baby", baby + "");
            }
            // Always reset the slider.
            setSliderWidget();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any dialog the base class builds for this id takes priority over the ones below.
        Dialog dialog = super.onCreateDialog(id);

        if (dialog != null) {
            return dialog;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_ACCESS:
                // This dialog is never removed, so the platform reuses it; that works because the
                // positive button reads selectedBabyId only when it is clicked.
                return builder.setTitle(R.string.baby_date_required)
                    .setMessage(R.string.baby_date_message)
                    .setPositiveButton(R.string.bttn_enter_now, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", "" + selectedBabyId);
                            Application.get().getmBeacon().put("prop20", "babyapp.example/app-bby-profile/proflist_bby-prflst_edit");
                            Intent intent = new Intent(BabyProfilesActivity.this, AddOrEditBabyProfileActivity.class);
                            if (baby != null) {
                                intent.putExtra("com.beltenex.baby.babyProfile.BABY_DOB", baby.getDobAsString());
                                intent.putExtra("com.beltenex.baby.babyProfile.BABY_ID", baby.getId());
                                intent.putExtra("com.beltenex.baby.babyProfile.BABY_RELATIONSHIP", baby.getRelationship());
                                intent.putExtra("com.beltenex.baby.babyProfile.BABY_GENDER", baby.getGender());
                                intent.putExtra("com.beltenex.baby.babyProfile.BABY_COLOR", baby.getAndroidColor());
                                intent.putExtra("com.beltenex.baby.babyProfile.BABY_NAME", baby.getDisplayScreenName());
                                intent.putExtra("com.beltenex.baby.babyProfile.BABY_PHOTO_ID", baby.getPhotoId());
                            }
                            startActivityForResult(intent, 1014);
                        }
                    })
                    .setNegativeButton(R.string.bttn_not_yet, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // The message is fixed when the dialog is built, which is why each exit path below
            // calls removeDialog.
            case DIALOG_CHANGE_BABY:
                Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", "" + selectedBabyId);
                
                // Returning null when the tapped baby's row is missing means nothing is shown.
                if (baby == null) {
                    return null;
                }
                
                builder.setTitle("Change Baby?");
                builder.setMessage("App will be set for " + baby.getDisplayScreenName());
                // Runs when the dialog is cancelled without a button: it logs the cancel and drops
                // the dialog, but keeps selectedBabyId as it was.
                builder.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Hashtable<String, String> contextData = new Hashtable<String, String>();
                        contextData.put("prop20", "babyapp.example/app-bby-profile/proflist_bby-prf-chng_cncl");
                        Tracking.getInstance(BabyProfilesActivity.this).OmnitureTrackingAdHoc(contextData);
                        removeDialog(DIALOG_CHANGE_BABY);
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (selectedBabyId != -1) {
                            Hashtable<String, String> contextData = new Hashtable<String, String>();
                            contextData.put("prop20", "babyapp.example/app-bby-profile/proflist_bby-prf-chng_ok");
                            Tracking.getInstance(BabyProfilesActivity.this).OmnitureTrackingAdHoc(contextData);
                            // The confirmed id is saved as the selection, and the rebuild moves
                            // the Selected marker to that card.
                            Settings.singleton(BabyProfilesActivity.this).saveSetting("preference_selected_baby", "" + selectedBabyId);
                            setSliderWidget();
                            dialog.dismiss();
                            // Removing DIALOG_CHANGE_BABY makes the next
                            // showDialog call onCreateDialog again, so the message names the newly
                            // tapped baby instead of reusing the cached dialog.
                            removeDialog(DIALOG_CHANGE_BABY);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Hashtable<String, String> contextData = new Hashtable<String, String>();
                        contextData.put("prop20", "babyapp.example/app-bby-profile/proflist_bby-prf-chng_cncl");
                        Tracking.getInstance(BabyProfilesActivity.this).OmnitureTrackingAdHoc(contextData);
                        // Resets the pending id to the no-selection value, so a stale OK cannot
                        // apply it.
                        selectedBabyId = -1;
                        dialog.dismiss();
                        removeDialog(DIALOG_CHANGE_BABY);
                    }
                });
                return builder.create();
        }
        
        return null;
    }
}
