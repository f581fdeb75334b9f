/*
 * Screen that lists the current baby's photos, or one kind of tracker entry, and lets the user
 * tick entries. It then shares a JSON description of a push payload through the system share
 * chooser. A spinner sets typeIndex, whose values 0 to 3 match the TYPE constants and the spinner
 * order. reloadAdapter loads that type's records from the database, newest first, wraps each one
 * in a Data with a selection flag, and installs a fresh adapter. onResume refreshes the baby and
 * user id, and loads the list only while it is empty. The send button collects the guids of the
 * selected Data items into the shared JSON. Photo lists allow several selections, while tracker
 * lists keep at most one.
 */
package com.beltenex.baby.push;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.PersistentPapiObject;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushFragment extends Fragment {
    /**
     * Formats row timestamps as month/day/year with a 12-hour clock and an AM/PM marker.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
    /**
     * These values must match the positions of the spinner entries added in onCreateView (Photo,
     * Feeding, Diaper, Sleep), so change both together.
     */
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_FEEDING = 1;
    private static final int TYPE_DIAPER = 2;
    private static final int TYPE_SLEEP = 3;

    private TextView babyName;
    private TextView babyId;
    private TextView currentUserIdTextView;
    private CheckBox sendCurrentUserId;
    private ListView lv;

    private String currentUserId;
    private Babies currentBaby;
    /**
     * Shared by both adapters, getGuids and the row checkbox listeners. Each reload replaces the
     * whole list with new Data objects, which drops earlier selections.
     */
    private List<Data> data = new ArrayList<Data>();
    private BaseAdapter adapter;
    /**
     * Starts at photo, so the spinner's first selection callback at position 0 does not trigger a
     * reload.
     */
    private int typeIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push, container, false);

        babyName = (TextView) view.findViewById(R.id.photo_push_baby);
        babyId = (TextView) view.findViewById(R.id.photo_push_baby_id);
        currentUserIdTextView = (TextView) view.findViewById(R.id.photo_push_current_user_id);
        sendCurrentUserId = (CheckBox) view.findViewById(R.id.photo_push_send_current_user);
        lv = (ListView) view.findViewById(R.id.photo_push_photo_list);

        // Wires the send button here so it exists before any list data is loaded.
        configureSendData(view);

        Spinner spinner = (Spinner) view.findViewById(R.id.push_type);

        List<String> list = new ArrayList<String>();
        list.add("Photo");
        list.add("Feeding");
        list.add("Diaper");
        list.add("Sleep");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloads only when the position actually changes, and only once onResume has set
                // a baby.
                if (typeIndex != position) {
                    typeIndex = position;

                    if (currentBaby != null) {
                        reloadAdapter();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so the labels reflect the current baby and user.
        currentBaby = BabyDataManager.getCurrentBaby(getActivity());
        currentUserId = BabyUtils.getServerId(getActivity());

        if (currentBaby != null) {
            babyName.setText("Baby Name: " + currentBaby.getDisplayScreenName());
            babyId.setText("Baby Id: " + currentBaby.getDependentId());

            // Loads only an empty list. A populated list and its ticks are kept across pause and
            // resume, while a baby with no records is queried again on each resume.
            if (data.isEmpty()) {
                reloadAdapter();
            }
        }

        // A null user id is shown as the text "null", because string concatenation renders it that
        // way.
        currentUserIdTextView.setText("Add current user: " + currentUserId + " to external ids");
    }

    /**
     * An index outside 0 to 3 matches no branch and leaves the current list unchanged.
     */
    private void reloadAdapter() {
        if (typeIndex == TYPE_PHOTO) {
            loadPhotoAdapter();
        } else if (typeIndex == TYPE_FEEDING) {
            loadFeedingAdapter();
        } else if (typeIndex == TYPE_DIAPER) {
            loadDiaperAdapter();
        } else if (typeIndex == TYPE_SLEEP) {
            loadSleepAdapter();
        }
    }

    /**
     * The database lookup casts the baby's id to int. The comparator sorts by entry date, newest
     * first, so dates 100, 300 and 200 come out as 300, 200, 100. Equal dates keep their relative
     * order, because Collections.sort is stable.
     */
    private void loadSleepAdapter() {
        List<SleepTracker> list = SleepTracker.findManyByBabyId(Application.get().getDatabaseManager(), (int) currentBaby.getId());

        Collections.sort(list, new Comparator<SleepTracker>() {
            public int compare(SleepTracker p1, SleepTracker p2) {
                if (p1.getEntryDate() > p2.getEntryDate()) {
                    return -1;
                } else if (p1.getEntryDate() < p2.getEntryDate()) {
                    return 1;
                }
                return 0;
            }
        });

        // Built in a local list that shadows the field, and assigned only when complete, so the
        // adapter never sees a partly filled list.
        List <Data> data = new ArrayList<Data>();

        for (SleepTracker item : list) {
            if (item != null) {
                Data d = new Data();
                d.obj = item;
                data.add(d);
            }
        }

        this.data = data;
        // The new adapter reads the field directly, so it must be created after the assignment
        // above.
        adapter = new TrackerDataAdapter();
        lv.setAdapter(adapter);
    }

    /**
     * Same flow as loadSleepAdapter, for diaper entries ordered newest first by entry date.
     */
    private void loadDiaperAdapter() {
        List<DiaperTracker> list = DiaperTracker.findManyByBabyId(Application.get().getDatabaseManager(), (int) currentBaby.getId());

        Collections.sort(list, new Comparator<DiaperTracker>() {
            @Override
            public int compare(DiaperTracker p1, DiaperTracker p2) {
                if (p1.getEntryDate() > p2.getEntryDate()) {
                    return -1;
                } else if (p1.getEntryDate() < p2.getEntryDate()) {
                    return 1;
                }
                return 0;
            }
        });

        List <Data> data = new ArrayList<Data>();

        for (DiaperTracker item : list) {
            if (item != null) {
                Data d = new Data();
                d.obj = item;
                data.add(d);
            }
        }

        this.data = data;
        adapter = new TrackerDataAdapter();
        lv.setAdapter(adapter);
    }

    /**
     * Same flow as loadSleepAdapter, for feeding entries ordered newest first by entry date.
     */
    private void loadFeedingAdapter() {
        List<FeedingTracker> list = FeedingTracker.findManyByBabyId(Application.get().getDatabaseManager(), (int) currentBaby.getId());

        Collections.sort(list, new Comparator<FeedingTracker>() {
            public int compare(FeedingTracker p1, FeedingTracker p2) {
                if (p1.getEntryDate() > p2.getEntryDate()) {
                    return -1;
                } else if (p1.getEntryDate() < p2.getEntryDate()) {
                    return 1;
                }
                return 0;
            }
        });

        List <Data> data = new ArrayList<Data>();

        for (FeedingTracker item : list) {
            if (item != null) {
                Data d = new Data();
                d.obj = item;
                data.add(d);
            }
        }

        this.data = data;
        adapter = new TrackerDataAdapter();
        lv.setAdapter(adapter);
    }

    private void loadPhotoAdapter() {
        // Photos are ordered by timestamp, newest first, and use PhotoDataAdapter, which allows
        // several rows to be ticked.
        List<Photos> photoList = Photos.getPhotoListWithBabyId(Application.get().getDatabaseManager(), (int) currentBaby.getId());

        Collections.sort(photoList, new Comparator<Photos>() {
            public int compare(Photos p1, Photos p2) {
                if (p1.getTimestamp() > p2.getTimestamp()) {
                    return -1;
                } else if (p1.getTimestamp() < p2.getTimestamp()) {
                    return 1;
                }
                return 0;
            }
        });

        List <Data> data = new ArrayList<Data>();

        for (Photos item : photoList) {
            if (item != null) {
                Data d = new Data();
                d.obj = item;
                data.add(d);
            }
        }

        this.data = data;
        adapter = new PhotoDataAdapter();
        lv.setAdapter(adapter);
    }

    /**
     * The shared text has the form {"extras":{"baby_id":..., "type":..., ...},
     * "external_ids":...}. Type-specific keys are added only when a usable selection exists.
     */
    private void configureSendData(View view) {
        View send = view.findViewById(R.id.photo_push_send_data);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a current baby there is no id to send, so only a toast is shown.
                if (currentBaby != null) {
                    JSONObject obj = new JSONObject();
                    JSONObject params = new JSONObject();
                    try {
                        params.put("baby_id", currentBaby.getDependentId());

                        if (typeIndex == TYPE_PHOTO) {
                            params.put("type", "new_photo");

                            // Every ticked photo is included as one comma-joined string, so guids
                            // "a" and "b" become "a,b". With nothing ticked, "photo_ids" is
                            // omitted.
                            List<String> guids = getGuids();
                            if (!guids.isEmpty()) {
                                String guidsString = TextUtils.join(",", guids);
                                if (guidsString != null && !guidsString.isEmpty()) {
                                    params.put("photo_ids", guidsString);
                                }
                            }
                        } else {
                            params.put("type", "new_tracker");
                            // Sends the same raw tracker strings that BabyPushManager maps to
                            // display names.
                            params.put("tracker_type", getType());

                            List<String> guids = getGuids();
                            // Only the first selected guid is used, which matches the single
                            // selection that TrackerDataAdapter keeps.
                            if (!guids.isEmpty() && guids.get(0) != null && !guids.get(0).isEmpty()) {
                                params.put("tracker_id", guids.get(0));
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    try {
                        obj.put("extras", params);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // The user id is sent as a single string, not an array, and only when the box
                    // is ticked and the id is non-empty.
                    if (sendCurrentUserId.isChecked() && currentUserId != null && !currentUserId.isEmpty()) {
                        try {
                            obj.put("external_ids", currentUserId);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Hands the JSON text to any app that accepts plain text, through a chooser
                    // titled "Send Data".
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, obj.toString());
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Send Data"));
                } else {
                    Toast.makeText(getActivity(), "Unable to send data...", Toast.LENGTH_SHORT).show();
                }
            }

            // Collects guids in list order, newest first, from ticked items whose record is a
            // PersistentPapiObject. Other items are skipped.
            private List<String> getGuids() {
                List<String> guids = new ArrayList<String>();

                if (data != null) {
                    for (Data item : data) {
                        if (item.isSelected && item.obj instanceof PersistentPapiObject) {
                            guids.add(((PersistentPapiObject)item.obj).getGuid());
                        }
                    }
                }
                return guids;
            }
        });
    }

    /**
     * Called only from the tracker branch of the send handler, so the "new_photo" fallback is not
     * reached from there.
     */
    private String getType() {
        if (typeIndex == TYPE_FEEDING) {
            return "feedingtracker";
        } else if (typeIndex == TYPE_DIAPER) {
            return "diapertracker";
        } else if (typeIndex == TYPE_SLEEP) {
            return "sleeptracker";
        } else {
            return "new_photo";
        }
    }

    /**
     * Multi-select photo rows showing a timestamp, the image, a deleted marker and a tick box.
     * getItemId returns 0 for every row.
     */
    private class PhotoDataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view setting below must be applied each time, not only
            // on inflation.
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(getContext());
                convertView = li.inflate(R.layout.photo_push_item, parent, false);
            }

            final Data item = (Data) getItem(position);

            final TextView time = (TextView) convertView.findViewById(R.id.photo_push_item_photo_time);
            final TextView isDeleted = (TextView) convertView.findViewById(R.id.photo_push_item_is_deleted);
            final ImageView image = (ImageView) convertView.findViewById(R.id.photo_push_item_photo);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.photo_push_item_include);
            // The listener is cleared before restoring the tick. Otherwise setChecked on a
            // recycled row would write its old state into the previous item's Data.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.isSelected);

            if (item.obj != null) {
                Photos photo = (Photos) item.obj;
                // Recycles the bitmap left in a reused row before a new one is set.
                Drawable d = image.getDrawable();
                if (d instanceof BitmapDrawable) {
                    Bitmap bmp = ((BitmapDrawable) d).getBitmap();
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }

                Date date = photo.getTimestampAsDate();
                time.setText(df.format(date));

                image.setImageDrawable(new BitmapDrawable(ImageUtil.getBitmap(photo.getLargeUrl(), 2, 2000)));

                // Row listeners are attached only when a record is present. A row tap toggles the
                // box, which in turn fires the listener that updates isSelected.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.isSelected = isChecked;
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                // An isDeleted value of 0 hides the marker, and any other value shows it.
                if (photo.getIsDeleted() == 0) {
                    isDeleted.setVisibility(View.GONE);
                } else {
                    isDeleted.setVisibility(View.VISIBLE);
                }
            } else {
                isDeleted.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Rows for sleep, feeding or diaper entries. It keeps at most one ticked item, because the
     * send handler uses only one tracker guid.
     */
    private class TrackerDataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(getContext());
                convertView = li.inflate(R.layout.tracker_push_item, parent, false);
            }

            final TextView timeStamp = (TextView) convertView.findViewById(R.id.tracker_push_time);
            // This local TextView shadows the data field, which is why the listener below refers
            // to PushFragment.this.data.
            final TextView data = (TextView) convertView.findViewById(R.id.tracker_push_data);
            final Data item = (Data) getItem(position);

            if (item.obj instanceof SleepTracker) {
                SleepTracker tracker = (SleepTracker) item.obj;
                Date date = tracker.getEntryDateAsDate();
                StringBuilder sb = new StringBuilder();

                timeStamp.setText(df.format(date));
                // Sleep rows read "<sleep length type>|<start time>|<elapsed time display>".
                data.setText(sb.append(tracker.getSleepLengthType())
                        .append("|")
                        .append(tracker.getStartTime())
                        .append("|")
                        .append(DateUtil.convertMillisecondsToDisplayString(tracker.getElapsedTime())).toString());
            } else if (item.obj instanceof FeedingTracker) {
                FeedingTracker tracker = (FeedingTracker) item.obj;
                Date date = tracker.getEntryDateAsDate();
                StringBuilder sb = new StringBuilder();

                timeStamp.setText(df.format(date));
                // source 1 = left side, 2 = right side, 0 = bottle, anything else = solids
                if (tracker.getSourceId() == 1 || tracker.getSourceId() == 2) {
                    // Breast feeds read, for example, "Left|<start time>|<elapsed>" for source 1
                    // and "Right|..." for source 2.
                    data.setText(sb.append(tracker.getSourceId() == 1 ? "Left" : "Right")
                            .append("|")
                            .append(getTime(tracker))
                            .append("|")
                            .append(DateUtil.convertMillisecondsToDisplayString(tracker.getElapsedTime())).toString());
                } else {
                    if (tracker.getSourceId() == 0) {
                        // Bottle rows show only the word, with no time or quantity.
                        data.setText("Bottle");
                    } else {
                        // Solids show the quantity with its unit: quantity 4 with unit 0 gives
                        // "...|4oz", and any other unit gives "...|4ml".
                        data.setText(sb.append("Solids")
                                .append("|")
                                .append(getTime(tracker))
                                .append("|")
                                .append(tracker.getConsumedQuantity())
                                .append(tracker.getFeedingUnit() == 0 ? "oz" : "ml").toString());
                    }
                }
            } else if (item.obj instanceof DiaperTracker) {
                DiaperTracker tracker = (DiaperTracker) item.obj;
                Date date = tracker.getEntryDateAsDate();
                StringBuilder sb = new StringBuilder();

                timeStamp.setText(df.format(date));
                // Diaper rows read "<diaper type>|<time>".
                data.setText(sb.append(tracker.getDiaperType())
                        .append("|")
                        .append(tracker.getTime()).toString());
            }

            // The deleted marker is updated only for PersistentPapiObject records. Other records
            // leave a recycled row's marker as it was.
            if (item.obj instanceof PersistentPapiObject) {
                final TextView isDeleted = (TextView) convertView.findViewById(R.id.tracker_push_is_deleted);
                if (((PersistentPapiObject)item.obj).getIsDeleted() == 0) {
                    isDeleted.setVisibility(View.GONE);
                } else {
                    isDeleted.setVisibility(View.VISIBLE);
                }
            }

            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.tracker_push_item_include);
            // Cleared for the same reason as in the photo adapter, so restoring a recycled row
            // does not change another item's selection.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.isSelected);
            // Ticking one row clears every other ticked item. If rows A and B exist and A is
            // ticked, ticking B sets A to false and redraws the list. Unticking changes only the
            // row itself.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.isSelected = isChecked;

                    if (isChecked) {
                        boolean hasUpdated = false;
                        for (Data d : PushFragment.this.data) {
                            if (d != item) {
                                if (d.isSelected) {
                                    d.isSelected = false;
                                    hasUpdated = true;
                                }
                            }
                        }
                        // Redraws only when another item was actually cleared, so ticking the sole
                        // selection causes no relayout.
                        if (hasUpdated) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            // A tap anywhere on the row toggles the box, which runs the single-selection logic
            // above.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            return convertView;
        }
    }

    /**
     * Reads the feeding start milliseconds into a Calendar in the default time zone, then formats
     * the time-of-day text through DateUtil.
     */
    private String getTime(FeedingTracker tracker) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tracker.getFeedingStart());
        return DateUtil.getTimeFromCalendar(c);
    }

    /**
     * Pairs one database record with its tick state. The state lives here rather than in the
     * views, so it survives row recycling and can be read by getGuids.
     */
    private class Data {
        public Object obj;
        public boolean isSelected;
    }
}
