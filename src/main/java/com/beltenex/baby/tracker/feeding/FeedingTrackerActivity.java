/*
 * Screen for logging feedings for the selected baby. Tapping the Bottle or Solid circle stores the
 * chosen type, sends an analytics event and opens the entry editor for that type, while the plus
 * icon offers a manual entry or a scheduling screen. The selected date drives the "Total Today"
 * text, which is rebuilt from stored feeding entries on create, on resume and whenever the date is
 * set. Results from the editor (request 1007), the daily-total screen (1027) and request 1014
 * refresh the baby and reapply write-access styling to the circles, and an editor result also
 * clears the chosen type. A list dialog lets the user pick a source into mSource, then save a bare
 * entry and open it for editing.
 */
package com.beltenex.baby.tracker.feeding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.tracker.AddOrEditTrackerEntryActivity;
import com.beltenex.baby.tracker.BaseTrackerActivity;
import com.beltenex.baby.tracker.AdContainerHeightKeeper;
import com.beltenex.baby.tracker.ScheduleFeedingActivity;
import com.beltenex.baby.tracker.TrackerTotalActivity;
import com.beltenex.baby.tracker.TrackerUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.CircleSelectedView;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.List;

/**
 * Feeding tracker built on BaseTrackerActivity, which supplies selectedDate, mBaby and the shared
 * tracker views used below.
 */
public class FeedingTrackerActivity extends BaseTrackerActivity {

    /**
     * Analytics values: PAGE_NAME is the page name and the prefix of every prop20 event built
     * here, and SUPER_CENTER_NAME goes in prop37 on page views.
     */
    private static final String SUPER_CENTER_NAME = "app-bby-feeding";
    private static final String PAGE_NAME = "beltenex.com/app-bby-eat/feedingtracker";

    private CircleSelectedView bottleHighlighted;
    private CircleSelectedView solidHighlighted;
    private Toast lastToast;

    /**
     * Passed to the base onCreate and, as "ad_section", to the editor opened from the options
     * dialog.
     */
    private static final String SECTION = "27";

    /**
     * Source label chosen in the source dialog; it stays empty until then, and getFeedId maps an
     * empty label to -1.
     */
    private String mSource = "";

    /**
     * Null means no circle is chosen, and addEntryAndStartEntryEditor refuses to open the editor
     * in that state; resetUI puts it back to null.
     */
    private FeedingTracker.FeedingTypes type = null;

    /**
     * "0.0" means no amount; any other value is parsed and sent to the editor with consumedUnit,
     * then both are reset so an amount is used for one entry only.
     */
    private String consumed = "0.0";
    private int consumedUnit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.feedtracker_layout);
        super.onCreate(savedInstanceState, SECTION);
        configureTitle(getResources().getString(R.string.feed));
        configureCalendarHeader();
        configureBottleSolidCircleViews();
        // The arrow and duration views of the layout are hidden; feeding shows its total in
        // feedtracker_layout_total instead.
        findViewById(R.id.arrow_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.total_tracker_duration).setVisibility(View.INVISIBLE);
        findViewById(R.id.tracker_total_image).setVisibility(View.GONE);

        // Passing the current field lets setSelectedDate turn a 0 into now and fill in the total.
        setSelectedDate(selectedDate);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A page-view event is sent on every resume, not only on the first show.
        Hashtable<String, String> data = new Hashtable<>();
        data.put("pageName", PAGE_NAME);
        data.put("prop37", SUPER_CENTER_NAME);
        Tracking.getInstance(this).OmnitureTrackingPage(data);

        MasterActivity.configurePlusIcon(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlusClicked(view);
            }
        });
        centerTitle();

        // Recomputed on each resume so entries saved on other screens show in the total.
        updateTotalFoodAmount(TrackingDataManager.getCurrentBabyFeedingEntries(this, selectedDate));

        setAdContainerHeightKeeper(new AdContainerHeightKeeper(findViewById(R.id.ad_root), findViewById(R.id.ad)));
    }

    /**
     * The formatted total comes from FeedingTracker.getTotalFoodAmount; the label is made visible
     * here in case the layout starts it hidden.
     */
    private void updateTotalFoodAmount(List<FeedingTracker> feedingData) {
        String totalAmount = FeedingTracker.getTotalFoodAmount(feedingData);

        TextView total = (TextView) findViewById(R.id.feedtracker_layout_total);
        total.setVisibility(View.VISIBLE);
        total.setText("Total Today: " + totalAmount);
    }


    private void configureCalendarHeader() {
        // The daily-total screen is opened for a result so the 1027 branch of onActivityResult can
        // refresh the baby and access styling.
        configureCalendarHeader(R.id.feedtracker_layout_add_calendar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FeedingTrackerActivity.this, FeedingDailyTotalActivity.class);
                startActivityForResult(i, 1027);
            }
        });
    }

    /**
     * Builds the editor extras from the chosen type and any pending amount, then opens the editor
     * with request 1007.
     */
    private void addEntryAndStartEntryEditor() {

        // One Toast is kept and its text reused, so repeated taps update a single message instead
        // of queuing new ones.
        if (type == null) {
            if (lastToast == null) {
                lastToast = Toast.makeText(this, "Pick a food type and then tap add entry", Toast.LENGTH_SHORT);
            } else {
                lastToast.setText("Pick a food type and then tap add entry");
            }
            lastToast.show();

            return;
        }

        final Bundle extras = new Bundle();

        Application.get().getmBeacon().put("prop20", PAGE_NAME + "_bby-ft-add");
        String feedType = FeedingTracker.getFeedingString(type);

        // If the type has no feeding string, SourceId is left out of the extras.
        if(feedType != null){
            extras.putString("SourceId", feedType);
        }
        extras.putString("TrackerType", "feed");
        // Start and stop are both now, giving a zero-length entry that the editor starts from.
        extras.putLong("StartTime", System.currentTimeMillis());
        extras.putLong("StopTime", System.currentTimeMillis());
        // An empty EntryId, unlike the options dialog, which passes the guid of an entry it has
        // just saved.
        extras.putString("EntryId", "");

        // For example consumed "4.5" with unit 1 sends consumed_key 4.5 and Measure 1; "0.0" or
        // null sends neither key.
        if (consumed != null && !consumed.equals("0.0")) {
            extras.putDouble("consumed_key", Double.parseDouble(consumed));
            extras.putInt("Measure", consumedUnit);
        }

        consumed = "0.0";
        consumedUnit = 0;

        final Intent entryEditorIntent = new Intent(this, AddOrEditTrackerEntryActivity.class).putExtras(extras);
        startActivityForResult(entryEditorIntent, 1007);

    }

    /**
     * Sends the analytics event for a circle tap; any type other than BOTTLE or SOLID sends
     * nothing.
     */
    private void sendFeedTypeSelectionAdHoc(FeedingTracker.FeedingTypes selected) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("pageName", PAGE_NAME);
        String paramVal = "";

        if (selected == FeedingTracker.FeedingTypes.BOTTLE) {
            // The placeholder is swapped for the type, e.g.
            // "beltenex.com/app-bby-eat/feedingtracker_bby-as-ft-fdgtyp_bottle".
            paramVal = (PAGE_NAME + "_bby-as-ft-fdgtyp_%").replace("%", "bottle");
        } else if (selected == FeedingTracker.FeedingTypes.SOLID) {
            paramVal = (PAGE_NAME + "_bby-as-ft-fdgtyp_%").replace("%", "solid");
        }

        // Empty only when the type matched neither branch, so no event is sent.
        if (paramVal.isEmpty()) {
            return;
        }

        data.put("prop20", paramVal);

        Tracking.getInstance(this).OmnitureTrackingAdHoc(data);
    }

    /**
     * Called on create and after each handled result, so listeners, disabled state and grayscale
     * are reapplied from mBaby's current write access.
     */
    private void configureBottleSolidCircleViews() {

        bottleHighlighted = (CircleSelectedView) findViewById(R.id.feedtracker_layout_feeding_bottle);
        bottleHighlighted.setText("Bottle");
        bottleHighlighted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Access is checked again at tap time; without write access the tap only shows the
                // access alert and the type is left as it was.
                if (mBaby.hasWriteAccess()) {
                    type = FeedingTracker.FeedingTypes.BOTTLE;
                    bottleHighlighted.setSelected(true);
                    solidHighlighted.setSelected(false);
                    sendFeedTypeSelectionAdHoc(type);
                    addEntryAndStartEntryEditor();
                } else {
                    showAccessAlert();
                }
            }
        });

        // Both circles are set selected with the highlight hidden, the same neutral look resetUI
        // restores, so neither looks chosen at the start.
        bottleHighlighted.setSelected(true);
        bottleHighlighted.setHighlightVisible(false);
        bottleHighlighted.setDisabled(!mBaby.hasWriteAccess());

        solidHighlighted = (CircleSelectedView) findViewById(R.id.feedtracker_layout_feeding_solid);
        solidHighlighted.setText("Solid");

        solidHighlighted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaby.hasWriteAccess()) {
                    type = FeedingTracker.FeedingTypes.SOLID;
                    bottleHighlighted.setSelected(false);
                    solidHighlighted.setSelected(true);
                    sendFeedTypeSelectionAdHoc(type);
                    addEntryAndStartEntryEditor();
                } else {
                    showAccessAlert();
                }
            }
        });

        solidHighlighted.setSelected(true);
        solidHighlighted.setHighlightVisible(false);
        solidHighlighted.setDisabled(!mBaby.hasWriteAccess());


        // Grayscale tracks write access, so a circle that was grayed is restored when access is
        // granted.
        if (mBaby.hasWriteAccess()) {
            ViewUtil.removeAllChildrenGrayscale(bottleHighlighted);
            ViewUtil.removeAllChildrenGrayscale(solidHighlighted);

        } else {
            ViewUtil.setAllChildrenGrayscale(bottleHighlighted);
            ViewUtil.setAllChildrenGrayscale(solidHighlighted);
        }
    }

    /**
     * Shows a two-choice dialog: the first listener adds a manual entry, the second opens
     * scheduling.
     */
    private void onPlusClicked(final View view) {
        TrackerUtil.getAddManualOrScheduleDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAddManualEntry();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSchedule();
            }
        }).show();
    }

    /**
     * Opened without a result, so no onActivityResult branch runs when the user returns from
     * scheduling.
     */
    private void handleSchedule() {
        Application.get().getmBeacon().put("prop20", PAGE_NAME + "_bby-ft-timr_scdl");
        Intent intent = new Intent(this, ScheduleFeedingActivity.class);
        intent.putExtra("type_key", "feeding_type");
        startActivity(intent);
    }

    private void handleAddManualEntry() {
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-eat/profile_bby-as-ft-add_add");
        final Intent intent = new Intent(this, AddOrEditTrackerEntryActivity.class);
        // A manual entry is prefilled as Bottle with selectedDate as both start and stop, and its
        // result comes back through the 1007 branch.
        AddOrEditTrackerEntryActivity.passNewFeedingEntryData(intent, "Bottle", selectedDate, selectedDate, 0);
        startActivityForResult(intent, 1007);
    }

    /**
     * A 0 date means today: setSelectedDate(0) stores now, while any other value is kept, and the
     * total is rebuilt for the stored date.
     */
    public void setSelectedDate(long selectedDate) {
        if (selectedDate == 0) {
            this.selectedDate = System.currentTimeMillis();
        } else {
            this.selectedDate = selectedDate;
        }

        updateTotalFoodAmount(TrackingDataManager.getCurrentBabyFeedingEntries(this, this.selectedDate));
    }

    public void onTotalClick(View v) {
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-eat/feedtracker-ft-rec");

        Intent all = new Intent(this, TrackerTotalActivity.class);
        all.putExtra("Tracker Type", "feed");
        // Day falls back to now when no date has been picked.
        if (selectedDate == 0) {
            all.putExtra("Day", System.currentTimeMillis());
        } else {
            all.putExtra("Day", selectedDate);
        }
        // The duration text gets " hrs" appended, so "3" becomes "3 hrs".
        final String totalSummaryCount = totalTrackerDuration.getText().toString() + " hrs";

        all.putExtra("Summary Count", totalSummaryCount);

        startActivity(all);
    }

    /**
     * Saves a bare feeding entry for the selected baby and returns its guid so the editor can open
     * it.
     */
    private String addEntry() {
        FeedingTracker mFeedingTracker = new FeedingTracker(Application.get().getDatabaseManager());

        Settings settings = Settings.singleton(this);
        // The baby id setting defaults to "1"; a non-numeric value makes parseInt throw.
        int selectedBabyId = Integer.parseInt(settings.getSetting("preference_selected_baby", "1"));

        mFeedingTracker.setBabyId(selectedBabyId);
        mFeedingTracker.setSourceId(getFeedId(mSource));
        // The entry date is midnight of the current day, not of selectedDate.
        mFeedingTracker.setEntryDate(TrackerUtil.getMidnight(System.currentTimeMillis()));
        mFeedingTracker.save();

        return mFeedingTracker.getGuid();
    }


    /**
     * Dialog 0 offers timer options, dialog 1 picks a feeding source, and any other id yields
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog dialog;
        final CharSequence[] sourceItems;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 0:
                final CharSequence[] timerItems = {"Add Entry", "Reset Timer", "Continue"};
                builder.setTitle("Options").setItems(timerItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {


                        final Hashtable<String,String> data = new Hashtable<String, String>();
                        switch (which) {
                            case 0: /*Add Entry*/
                                Application.get().getmBeacon().put("prop20", PAGE_NAME + "_bby-as-ft-add_add");
                                // The entry is saved first so its guid can go in EntryId.
                                final String entryId = addEntry();
                                ((MasterActivity)getParent()).setAddEnabled(true);

                                final Intent intent = new Intent(FeedingTrackerActivity.this, AddOrEditTrackerEntryActivity.class);
                                intent.putExtra("EntryId", entryId);
                                intent.putExtra("TrackerType", "feed");
                                intent.putExtra("SourceId", mSource);
                                intent.putExtra("ad_section", SECTION);
                                // Request 100 matches none of the branches in onActivityResult, so
                                // only the base class sees this result.
                                startActivityForResult(intent, 100);

                                break;

                            case 1: /*Reset Timer*/
                                // Reset and Continue only send an analytics event; Continue also
                                // closes the dialog.
                                data.put("prop20", PAGE_NAME + "_bby-as-ft-add_rst");
                                Tracking.getInstance(FeedingTrackerActivity.this).OmnitureTrackingAdHoc(data);

                                break;

                            case 2: /*Continue*/
                                data.put("prop20", PAGE_NAME + "_bby-as-ft-add_cnt");
                                Tracking.getInstance(FeedingTrackerActivity.this).OmnitureTrackingAdHoc(data);
                                dialog.dismiss();

                                break;

                            default: break;
                        }
                    }
                });
                dialog = builder.create();
                break;


            case 1:
                // breastfeeding sides are offered only when enabled in preferences
                if(Settings.singleton(this).getPreferences().getBoolean("pref_breastfeed", true)) {
                    // The labels must match those in getFeedId and getMetricToAppendFromType,
                    // since both map them by text.
                    sourceItems = new String[] {"Bottle", "Left Side", "Right Side", "Solids"};
                }
                else {
                    sourceItems = new String[] {"Bottle", "Solids"};
                }

                builder.setTitle("What Type of Feeding?").setItems(sourceItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For example "Left Side" is stored and sends prop20 ending in
                        // "_bby-as-ft-fdgtyp_lft".
                        mSource = (String) sourceItems[which];
                        final Hashtable<String, String> data = new Hashtable<String, String>();
                        data.put("prop20", PAGE_NAME + "_bby-as-ft-fdgtyp_" + getMetricToAppendFromType(mSource));
                        Tracking.getInstance(FeedingTrackerActivity.this).OmnitureTrackingAdHoc(data);
                    }
                });

                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Short analytics code for a source label, compared case-insensitively; any label not listed,
     * "Solids" included, gives "sld".
     */
    private String getMetricToAppendFromType(String mSource) {
        if(mSource.equalsIgnoreCase("Bottle")) {
            return "btl";
        } else if(mSource.equalsIgnoreCase("Left Side")) {
            return "lft";
        } else if(mSource.equalsIgnoreCase("Right Side")) {
            return "rgt";
        } else {
            return "sld";
        }
    }

    /**
     * Null checks allow a call before the circles are set up; clearing type means the next entry
     * needs a fresh circle tap.
     */
    private void resetUI() {
        if (solidHighlighted != null) {
            solidHighlighted.setSelected(true);
            solidHighlighted.setHighlightVisible(false);
        }

        if (bottleHighlighted != null) {
            bottleHighlighted.setSelected(true);
            bottleHighlighted.setHighlightVisible(false);
        }

        type = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Editor result: refreshes the baby, shows "Entry added" only when the editor reported
        // one, then restores access styling and clears the chosen type.
        if(requestCode == 1007) {
            updateBabyWithCurrent();
            ((MasterActivity)getParent()).setSelectedBaby(mSelectedBaby);
            // A missing intent or extras counts as nothing added.
            boolean wasEntryAdded = data != null && data.getExtras() != null && data.getExtras().getBoolean("was_entry_added");
            if (wasEntryAdded) {
                if (lastToast == null) {
                    lastToast = Toast.makeText(this, "Entry added", Toast.LENGTH_SHORT);
                } else {
                    // in case the toast was created with a custom message
                    lastToast.setText("Entry added");
                }
                lastToast.show();
            }
            reconfigureStartEndPauseViewInCaseAccessChange();
            resetUI();
        } else if (requestCode == 1027) {
            updateBabyWithCurrent();
            ((MasterActivity)getParent()).setSelectedBaby(mSelectedBaby);
            reconfigureStartEndPauseViewInCaseAccessChange();
        } else if (requestCode == 1014) {
            updateBabyWithCurrent();
            // This branch also recomputes the total for the current date.
            setSelectedDate(selectedDate);
            ((MasterActivity)getParent()).setSelectedBaby(mSelectedBaby);
            reconfigureStartEndPauseViewInCaseAccessChange();
        }
    }

    private void reconfigureStartEndPauseViewInCaseAccessChange() {
        configureBottleSolidCircleViews();
    }

    /**
     * Maps a source label to the stored source id, ignoring case: Bottle 0, Left Side 1, Right
     * Side 2, Solids 3, and -1 for anything else, such as the empty default of mSource.
     */
    private int getFeedId(String s) {
        if (s.equalsIgnoreCase("Bottle")) {
            return 0;
        }
        else if (s.equalsIgnoreCase("Left Side")) {
            return 1;
        }
        else if (s.equalsIgnoreCase("Right Side")) {
            return 2;
        }
        else if (s.equalsIgnoreCase("Solids")) {
            return 3;
        }

        return -1;
    }
}
