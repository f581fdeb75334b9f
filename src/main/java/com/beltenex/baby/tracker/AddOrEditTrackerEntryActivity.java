/*
 * Edits one tracker entry of one of four kinds: feeding, nursing, sleep or diaper. The index mKind
 * selects among parallel label and id arrays. onCreate reads the intent extras in loadEntry, which
 * either finds the stored row by _id or guid or creates a new DAO for the baby, and copies its
 * times, pause, type and amount into fields; configureViews then wires the pickers and buttons to
 * those fields. save writes the fields back onto the DAO marked dirty, and delete only flags it
 * deleted. Both then pass the baby to WBPapiXManager's upload and finish with the result extras.
 */
package com.beltenex.baby.tracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.papix.WBPapiXManager;
import com.beltenex.baby.settings.SettingsActivity;
import com.beltenex.baby.utils.Settings;

import java.util.Calendar;

/**
 * Add/edit form for one feeding, nursing, sleep or diaper entry. Callers fill the intent with the
 * static pass* methods and start it for a result; the result carries "was_entry_added" (true for
 * a new entry, false for an edited or deleted one) and "SelectedDate" (the entry's start time).
 * Cancelling returns RESULT_CANCELED with no data.
 */
public class AddOrEditTrackerEntryActivity extends BaseActivity {

    /**
     * Extra keys read by loadEntry; the pass* helpers below write them.
     */
    private static final String EXTRA_TRACKER_TYPE = "TrackerType";
    private static final String EXTRA_SOURCE = "SourceId";
    private static final String EXTRA_START = "StartTime";
    private static final String EXTRA_STOP = "StopTime";
    private static final String EXTRA_PAUSE = "PauseTime";
    /** guid of an existing entry; "" or absent for a new one. */
    private static final String EXTRA_ENTRY_ID = "EntryId";
    /** _id of an existing entry. */
    private static final String EXTRA_ENTRY_ROW_ID = "EntryRowId";
    private static final String EXTRA_BABY_ID = "BabyId";
    private static final String EXTRA_CONSUMED = "consumed_key";
    private static final String EXTRA_MEASURE = "Measure";

    /**
     * Tracker type values. Nursing shares "feed" with bottle and solids and is told apart by its
     * source.
     */
    private static final String TYPE_FEED = "feed";
    private static final String TYPE_SLEEP = "sleep";
    private static final String TYPE_DIAPER = "diaper";

    /**
     * Index into KIND_NAMES and TYPE_LABELS, and the case selector in getTypeLabels and
     * getSelectedTypeId.
     */
    private static final int KIND_FEEDING = 0;
    private static final int KIND_NURSING = 1;
    private static final int KIND_SLEEP = 2;
    private static final int KIND_DIAPER = 3;

    private static final String[] KIND_NAMES = {"Feeding", "Nursing", "Sleep", "Diaper"};
    private static final String[] TYPE_LABELS = {"Type", "Side", "Where", "Type"};

    /**
     * Each *_LABELS array is parallel to its *_IDS array: the type spinner shows the labels, and
     * getSelectedTypeId maps the chosen position to the id at the same index.
     */
    private static final String[] FEEDING_LABELS = {"Bottle", "Solids"};
    private static final int[] FEEDING_IDS = {FeedingTracker.BOTTLE_TYPE, FeedingTracker.SOLIDS};
    private static final String[] NURSING_LABELS = {FeedingTracker.NURSING_LEFT_SIDE, FeedingTracker.NURSING_RIGHT_SIDE};
    private static final int[] NURSING_IDS = {FeedingTracker.NURSING_LEFT, FeedingTracker.NURSING_RIGHT};
    private static final String[] SLEEP_LABELS = {"None", "Crib", "Bassinet", "Bed", "Stroller", "Car Seat"};
    /**
     * Sleep place ids equal their label positions, with 0 meaning None.
     */
    private static final int[] SLEEP_IDS = {0, 1, 2, 3, 4, 5};
    private static final String[] DIAPER_LABELS = {"Wet", "Dirty", "Both"};
    private static final int[] DIAPER_IDS = {DiaperTracker.WET_TYPE_INT, DiaperTracker.DIRTY_TYPE_INT, DiaperTracker.BOTH_TYPE_INT};

    /**
     * The position in this array is the stored feeding unit: 0 is oz and 1 is ml.
     */
    private static final String[] UNITS = {"oz", "ml"};

    /**
     * Chooses which DAO field is in use; after loadEntry only that one of mFeeding, mSleep and
     * mDiaper is non-null.
     */
    private int mKind;
    /**
     * True when no stored entry was found. It sets the Add or Edit title, hides the delete button
     * and becomes was_entry_added on save.
     */
    private boolean mIsNew;
    private FeedingTracker mFeeding;
    private SleepTracker mSleep;
    private DiaperTracker mDiaper;

    /**
     * Times are epoch milliseconds. mPause is compared with mEnd - mStart, so it is held in the
     * same milliseconds.
     */
    private long mStart;
    private long mEnd;
    private long mPause;
    /** feeding_unit: 0 ounces, 1 milliliters. */
    private int mUnit;

    private Spinner mTypeSpinner;
    /**
     * Assigned only for bottle and solids; the other kinds never read it.
     */
    private Spinner mAmountSpinner;
    private TextView mStartButton;
    private TextView mEndButton;
    private EditText mNotes;

    // ---------------------------------------------------------------------------------------
    // Intent helpers used by the tracker screens

    public static void passNewFeedingEntryData(Intent intent, String source, long startTime, long stopTime, int unit) {
        // loadEntry matches EXTRA_SOURCE against the nursing labels first and then the feeding
        // labels; a bottle or solids label therefore selects the feeding kind.
        passNew(intent, TYPE_FEED, startTime, stopTime);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_MEASURE, unit);
    }

    /**
     * Nursing is passed as the feed type too; a side label matching NURSING_LABELS makes loadEntry
     * choose KIND_NURSING.
     */
    public static void passNewNursingEntryData(Intent intent, String side, long startTime, long endTime, long pauseTime) {
        passNew(intent, TYPE_FEED, startTime, endTime);
        intent.putExtra(EXTRA_SOURCE, side);
        intent.putExtra(EXTRA_PAUSE, pauseTime);
    }

    /**
     * The baby id travels as a string; getBabyId parses it and falls back to the selected baby.
     */
    public static void passNewSleepEntryData(Intent intent, String babyId, long startTime, long endTime, long pauseTime) {
        passNew(intent, TYPE_SLEEP, startTime, endTime);
        intent.putExtra(EXTRA_BABY_ID, babyId);
        intent.putExtra(EXTRA_PAUSE, pauseTime);
    }

    public static void passNewDiaperEntryData(Intent intent, String type, long time) {
        // A diaper change is a single moment, so start and stop are the same time.
        passNew(intent, TYPE_DIAPER, time, time);
        intent.putExtra(EXTRA_SOURCE, type);
    }

    private static void passNew(Intent intent, String trackerType, long startTime, long stopTime) {
        intent.putExtra(EXTRA_TRACKER_TYPE, trackerType);
        intent.putExtra(EXTRA_START, startTime);
        intent.putExtra(EXTRA_STOP, stopTime);
        // An empty guid with no row id makes getExistingKey return null, so loadEntry starts a new
        // entry.
        intent.putExtra(EXTRA_ENTRY_ID, "");
    }

    public static void passExistingFeedingEntryData(Intent intent, FeedingTracker entry) {
        passExisting(intent, TYPE_FEED, entry.getId(), entry.getGuid());
        // For an existing entry, loadEntry takes the type from the stored row and not from this
        // extra.
        intent.putExtra(EXTRA_SOURCE, entry.getFeedWhereFromId());
    }

    public static void passExistingNursingEntryData(Intent intent, FeedingTracker entry) {
        // Nursing entries are FeedingTracker rows with the side held in their source id, so the
        // feeding extras are enough.
        passExistingFeedingEntryData(intent, entry);
    }

    public static void passExistingSleepEntryData(Intent intent, String babyId, SleepTracker entry) {
        passExisting(intent, TYPE_SLEEP, entry.getId(), entry.getGuid());
        intent.putExtra(EXTRA_BABY_ID, babyId);
    }

    public static void passExistingDiaperEntryData(Intent intent, DiaperTracker entry) {
        passExisting(intent, TYPE_DIAPER, entry.getId(), entry.getGuid());
        intent.putExtra(EXTRA_SOURCE, entry.getDiaperType());
    }

    private static void passExisting(Intent intent, String trackerType, long rowId, String guid) {
        intent.putExtra(EXTRA_TRACKER_TYPE, trackerType);
        // getExistingKey prefers this row id over the guid whenever it is above 0.
        intent.putExtra(EXTRA_ENTRY_ROW_ID, rowId);
        intent.putExtra(EXTRA_ENTRY_ID, guid == null ? "" : guid);
    }

    /**
     * Opens the mail chooser with an HTML report; same as the settings screen's feedback mail.
     */
    public static void launchGmail(String text, String subject, String recipients, Context context) {
        SettingsActivity.launchGmail(text, subject, recipients, context);
    }

    // ---------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_or_edit_tracker_entry);

        // When started without extras, an empty bundle makes every lookup in loadEntry fall back
        // to its default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // loadEntry must run first, because configureViews reads the mKind, mIsNew, times and
        // mUnit that it sets.
        loadEntry(extras);
        configureViews();
    }

    /**
     * Finds the entry named by the extras, or starts a new one from the passed values. Without
     * any extras (the header's add button) this is a new bottle feeding at the current time.
     */
    private void loadEntry(Bundle extras) {
        DbManager helper = Application.get().getDatabaseManager();
        // Defaults: a missing or unknown type is a feeding, a missing start is now, a missing stop
        // equals the start, and a missing pause is 0.
        String trackerType = extras.getString(EXTRA_TRACKER_TYPE, TYPE_FEED);
        String source = extras.getString(EXTRA_SOURCE, "");
        String[] key = getExistingKey(extras);
        long now = System.currentTimeMillis();
        mStart = extras.getLong(EXTRA_START, now);
        mEnd = extras.getLong(EXTRA_STOP, mStart);
        mPause = extras.getLong(EXTRA_PAUSE, 0);
        int selected;

        if (TYPE_SLEEP.equals(trackerType)) {
            mKind = KIND_SLEEP;
            // The lookup uses the {column, value} pair from getExistingKey; no key or a null
            // result makes the entry new.
            mSleep = key != null ? SleepTracker.findOneBy(helper, null, key) : null;
            mIsNew = mSleep == null;
            if (mIsNew) {
                mSleep = new SleepTracker(helper);
                mSleep.setBabyId(getBabyId(extras));
            } else {
                // A stored entry's own times replace any times passed in the extras.
                mStart = mSleep.getSleepStart();
                mEnd = mSleep.getSleepEnd();
                mPause = (long) mSleep.getTotalPauseTime();
            }
            // A where id that is not in SLEEP_IDS gives -1, which is later shown as None.
            selected = indexOf(SLEEP_IDS, mSleep.getWhereId());
        } else if (TYPE_DIAPER.equals(trackerType)) {
            mKind = KIND_DIAPER;
            mDiaper = key != null ? DiaperTracker.findOneBy(helper, null, key) : null;
            mIsNew = mDiaper == null;
            if (mIsNew) {
                mDiaper = new DiaperTracker(helper);
                mDiaper.setBabyId(getBabyId(extras));
                // Labels match regardless of case, so "wet" selects Wet; an unmatched label gives
                // -1, which the later Math.max turns into Wet.
                selected = indexOfLabel(DIAPER_LABELS, source);
            } else {
                mStart = mDiaper.getDiaperTime();
                selected = indexOf(DIAPER_IDS, mDiaper.getTypeId());
            }
            // Diapers have no duration or pause, whatever the extras held.
            mEnd = mStart;
            mPause = 0;
        } else {
            mFeeding = key != null ? FeedingTracker.findOneBy(helper, null, key) : null;
            mIsNew = mFeeding == null;
            double consumed;
            int sourceId;
            if (mIsNew) {
                mFeeding = new FeedingTracker(helper);
                mFeeding.setBabyId(getBabyId(extras));
                // A side label picks a nursing id; otherwise the feeding label is used, and an
                // unmatched or empty source gives -1, then max(0, -1) = 0, so FEEDING_IDS[0],
                // Bottle.
                sourceId = indexOfLabel(NURSING_LABELS, source) >= 0
                        ? NURSING_IDS[indexOfLabel(NURSING_LABELS, source)]
                        : FEEDING_IDS[Math.max(0, indexOfLabel(FEEDING_LABELS, source))];
                consumed = extras.getDouble(EXTRA_CONSUMED, 0);
                // Any nonzero unit is taken as ml (1).
                mUnit = extras.getInt(EXTRA_MEASURE, 0) == 0 ? 0 : 1;
            } else {
                mStart = mFeeding.getFeedingStart();
                mEnd = mFeeding.getFeedingEnd();
                mPause = (long) mFeeding.getTotalPauseTime();
                sourceId = mFeeding.getSourceId();
                consumed = mFeeding.getConsumedQuantity();
                mUnit = mFeeding.getFeedingUnit() == 0 ? 0 : 1;
            }
            // The kind follows the source id, so a stored nursing entry opens as nursing even
            // though its intent said feed.
            if (sourceId == FeedingTracker.NURSING_LEFT || sourceId == FeedingTracker.NURSING_RIGHT) {
                mKind = KIND_NURSING;
                selected = indexOf(NURSING_IDS, sourceId);
            } else {
                mKind = KIND_FEEDING;
                selected = indexOf(FEEDING_IDS, sourceId);
                // Must be assigned before fillAmounts, which fills this spinner using the mUnit
                // set above.
                mAmountSpinner = (Spinner) findViewById(R.id.entry_amount);
                fillAmounts(consumed);
            }
            // The notes go straight into the view because mNotes is only assigned later, in
            // configureViews.
            if (!mIsNew) {
                ((EditText) findViewById(R.id.entry_notes)).setText(mFeeding.getNotes());
            }
        }
        if (mKind == KIND_SLEEP && !mIsNew) {
            ((EditText) findViewById(R.id.entry_notes)).setText(mSleep.getNotes());
        } else if (mKind == KIND_DIAPER && !mIsNew) {
            ((EditText) findViewById(R.id.entry_notes)).setText(mDiaper.getNotes());
        }

        mTypeSpinner = (Spinner) findViewById(R.id.entry_type);
        mTypeSpinner.setAdapter(newAdapter(getTypeLabels()));
        // A -1 position, from an id that is not in the array, falls back to the first item.
        mTypeSpinner.setSelection(Math.max(0, selected));
    }

    private void configureViews() {
        ((TextView) findViewById(R.id.entry_title)).setText(
                (mIsNew ? "Add " : "Edit ") + KIND_NAMES[mKind] + " Entry");
        ((TextView) findViewById(R.id.entry_type_label)).setText(TYPE_LABELS[mKind]);
        ((TextView) findViewById(R.id.entry_start_label)).setText(mKind == KIND_DIAPER ? "Time" : "Start");
        mNotes = (EditText) findViewById(R.id.entry_notes);

        mStartButton = (TextView) findViewById(R.id.entry_start);
        mEndButton = (TextView) findViewById(R.id.entry_end);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(true);
            }
        });
        mEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(false);
            }
        });
        // A diaper has a single time, so the end row is hidden and only the start, labelled Time,
        // can be edited.
        findViewById(R.id.entry_end_row).setVisibility(mKind == KIND_DIAPER ? View.GONE : View.VISIBLE);
        updateTimeButtons();

        if (mKind == KIND_FEEDING) {
            Spinner unitSpinner = (Spinner) findViewById(R.id.entry_unit);
            unitSpinner.setAdapter(newAdapter(UNITS));
            // The spinner opens on the stored unit; reselecting it does nothing, thanks to the
            // check in onUnitSelected.
            unitSpinner.setSelection(mUnit);
            unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onUnitSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // Nursing, sleep and diaper entries carry no amount.
            findViewById(R.id.entry_amount_row).setVisibility(View.GONE);
        }

        View deleteButton = findViewById(R.id.entry_delete);
        // A new entry has nothing stored to delete.
        deleteButton.setVisibility(mIsNew ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        findViewById(R.id.entry_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without a data intent, so the caller gets only RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.entry_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private String[] getTypeLabels() {
        switch (mKind) {
            case KIND_NURSING:
                return NURSING_LABELS;
            case KIND_SLEEP:
                return SLEEP_LABELS;
            case KIND_DIAPER:
                return DIAPER_LABELS;
            default:
                return FEEDING_LABELS;
        }
    }

    private int getSelectedTypeId() {
        // A spinner with nothing selected reports -1, which is read as the first id.
        int position = Math.max(0, mTypeSpinner.getSelectedItemPosition());
        switch (mKind) {
            case KIND_NURSING:
                return NURSING_IDS[position];
            case KIND_SLEEP:
                return SLEEP_IDS[position];
            case KIND_DIAPER:
                return DIAPER_IDS[position];
            default:
                return FEEDING_IDS[position];
        }
    }

    private ArrayAdapter<String> newAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    // ---------------------------------------------------------------------------------------
    // Amount (bottle and solids)

    /**
     * Fills the amount list for the current unit and selects the value nearest to amount.
     */
    private void fillAmounts(double amount) {
        // TrackerUtil supplies the amount strings for the unit; they are parsed back into numbers
        // to find the closest one.
        String[] amounts = TrackerUtil.getAmountArray(mUnit);
        mAmountSpinner.setAdapter(newAdapter(amounts));
        int nearest = 0;
        double minDiff = Double.MAX_VALUE;
        for (int i = 0; i < amounts.length; i++) {
            // Example: an amount of 2.2 against "2" and "2.5" gives differences of 0.2 and 0.3, so
            // "2" is chosen. On a tie the earlier item is kept, because only a strictly smaller
            // difference replaces it.
            double diff = Math.abs(parseAmount(amounts[i]) - amount);
            if (diff < minDiff) {
                minDiff = diff;
                nearest = i;
            }
        }
        mAmountSpinner.setSelection(nearest);
    }

    private double getSelectedAmount() {
        Object item = mAmountSpinner.getSelectedItem();
        return item != null ? parseAmount(item.toString()) : 0;
    }

    private static double parseAmount(String amount) {
        try {
            // A comma decimal such as "2,5" is read as 2.5; text that still fails to parse counts
            // as 0.
            return Double.parseDouble(amount.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Switching the unit converts the chosen amount into the new unit. */
    private void onUnitSelected(int unit) {
        // The listener also fires for the spinner's initial selection; when the unit is unchanged
        // nothing happens, and the loaded amount is kept.
        if (unit == mUnit) {
            return;
        }
        // Read before mUnit changes, so the value is in the old unit; fillAmounts then snaps the
        // converted value to the nearest listed amount.
        double amount = getSelectedAmount();
        mUnit = unit;
        // Position 1 is ml, so moving to it converts ounces to ml; moving to 0 converts ml to
        // ounces.
        fillAmounts(unit == 1 ? TrackerUtil.convertOuncesToMl(amount) : TrackerUtil.convertMlToOunces(amount));
    }

    // ---------------------------------------------------------------------------------------
    // Times

    private void updateTimeButtons() {
        mStartButton.setText(formatTime(mStart));
        mEndButton.setText(formatTime(mEnd));
    }

    private static String formatTime(long time) {
        // Gives an abbreviated month, a zero-padded day, the year and a 12-hour time with AM or
        // PM.
        return DateFormat.format("MMM dd, yyyy h:mm aa", time).toString();
    }

    /**
     * Asks for a day, then a time of day. A new start moves the end by the same amount, so the
     * entry keeps its length.
     */
    private void pickDateTime(final boolean isStart) {
        // A single Calendar, seeded with the current value, carries the chosen day into the time
        // dialog, so that day is kept when the time is applied.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(isStart ? mStart : mEnd);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the day changes at this step. Dismissing the time dialog leaves both stored
                // times unchanged, because setTime is never reached.
                calendar.set(year, month, dayOfMonth);
                new TimePickerDialog(AddOrEditTrackerEntryActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are zeroed, so the stored time falls on a whole
                        // minute.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        setTime(isStart, calendar.getTimeInMillis());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(AddOrEditTrackerEntryActivity.this)).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setTime(boolean isStart, long time) {
        if (isStart) {
            // Shifts the end by the same amount the start moved: start 10:00 and end 10:30 with a
            // new start of 11:00 give an end of 11:30.
            mEnd += time - mStart;
            mStart = time;
        } else {
            // Only the end moves here; an end before the start is refused later, in save.
            mEnd = time;
        }
        updateTimeButtons();
    }

    // ---------------------------------------------------------------------------------------
    // Save and delete

    private void save() {
        // Equal times pass the check, and every diaper entry has equal times.
        if (mEnd < mStart) {
            Toast.makeText(this, "The end time can't be before the start time", Toast.LENGTH_SHORT).show();
            return;
        }
        // A shortened entry cannot have been paused for longer than it lasted.
        long pause = Math.max(0, Math.min(mPause, mEnd - mStart));
        String notes = mNotes.getText().toString().trim();
        int typeId = getSelectedTypeId();

        if (mKind == KIND_SLEEP) {
            mSleep.setSleepStart(mStart);
            mSleep.setSleepEnd(mEnd);
            mSleep.setTotalPauseTime(pause);
            mSleep.setWhereId(typeId);
            mSleep.setNotes(notes);
            // The entry date is taken from the start time, so an entry running past midnight is
            // dated on its start day.
            mSleep.setEntryDate(TrackerUtil.getMidnight(mStart));
            mSleep.setDirty(1);
            mSleep.save();
            uploadAndFinish(mSleep.getBabyId(), mIsNew);
        } else if (mKind == KIND_DIAPER) {
            mDiaper.setDiaperTime(mStart);
            mDiaper.setTypeId(typeId);
            mDiaper.setNotes(notes);
            mDiaper.setEntryDate(TrackerUtil.getMidnight(mStart));
            mDiaper.setDirty(1);
            mDiaper.save();
            uploadAndFinish(mDiaper.getBabyId(), mIsNew);
        } else {
            mFeeding.setSourceId(typeId);
            mFeeding.setFeedingStart(mStart);
            mFeeding.setFeedingEnd(mEnd);
            mFeeding.setTotalPauseTime(pause);
            if (mKind == KIND_FEEDING) {
                // Only bottle and solids write an amount and unit; a nursing save leaves the
                // stored values as they were.
                mFeeding.setConsumedQuantity(getSelectedAmount());
                mFeeding.setFeedingUnit(mUnit);
            }
            mFeeding.setNotes(notes);
            mFeeding.setEntryDate(TrackerUtil.getMidnight(mStart));
            mFeeding.setDirty(1);
            mFeeding.save();
            uploadAndFinish(mFeeding.getBabyId(), mIsNew);
        }
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete this entry?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                }).create().show();
    }

    /** Entries are only marked deleted, so the deletion reaches the server with the next sync. */
    private void delete() {
        if (mKind == KIND_SLEEP) {
            mSleep.setIsDeleted(1);
            mSleep.setDirty(1);
            mSleep.save();
            // A deletion reports was_entry_added as false, the same as an edit.
            uploadAndFinish(mSleep.getBabyId(), false);
        } else if (mKind == KIND_DIAPER) {
            mDiaper.setIsDeleted(1);
            mDiaper.setDirty(1);
            mDiaper.save();
            uploadAndFinish(mDiaper.getBabyId(), false);
        } else {
            mFeeding.setIsDeleted(1);
            mFeeding.setDirty(1);
            mFeeding.save();
            uploadAndFinish(mFeeding.getBabyId(), false);
        }
    }

    private void uploadAndFinish(int babyId, boolean wasEntryAdded) {
        // Loads the entry's baby by _id to pass to the upload call, with null as the second
        // argument.
        Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", String.valueOf(babyId));
        WBPapiXManager.getInstance(this).uploadTrackerEntries(baby, null);

        Intent data = new Intent();
        data.putExtra("was_entry_added", wasEntryAdded);
        // SelectedDate carries the start time as it currently stands on the form.
        data.putExtra("SelectedDate", mStart);
        setResult(RESULT_OK, data);
        finish();
    }

    // ---------------------------------------------------------------------------------------

    /** Column and value of the existing entry to edit, or null for a new entry. */
    private static String[] getExistingKey(Bundle extras) {
        long rowId = extras.getLong(EXTRA_ENTRY_ROW_ID, -1);
        // With the -1 default or 0 there is no row id, and the guid is tried next.
        if (rowId > 0) {
            return new String[] {"_id", String.valueOf(rowId)};
        }
        String guid = extras.getString(EXTRA_ENTRY_ID);
        if (guid != null && !guid.isEmpty()) {
            return new String[] {"guid", guid};
        }
        return null;
    }

    /** The passed baby, else the selected one. */
    private int getBabyId(Bundle extras) {
        String babyId = extras.getString(EXTRA_BABY_ID);
        if (babyId == null || babyId.isEmpty()) {
            // Uses the stored baby selection, or baby 1 when there is none; an id that is not a
            // number also gives 1.
            babyId = Settings.singleton(this).getSetting("preference_selected_baby", "1");
        }
        try {
            return Integer.parseInt(babyId);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfLabel(String[] labels, String label) {
        for (int i = 0; i < labels.length; i++) {
            // Matching ignores case; a null label matches nothing and gives -1.
            if (labels[i].equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;
    }
}
