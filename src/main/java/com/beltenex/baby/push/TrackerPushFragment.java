/*
 * Lets the user pick photos of the current baby and share a push-style JSON payload as plain text
 * through a chooser. onCreateView binds the views and adapter, and onResume then loads the current
 * baby and server user id. Photos are reloaded newest first into the shared data list, which the
 * adapter renders and getGuids reads back on send. Each row's selection is kept in its PhotoData,
 * not in the view, so it survives row recycling. The send button builds
 * {"extras":{"type","baby_id","photo_id"}} and adds "external_ids" when the checkbox asks for it.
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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerPushFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracker_push, container, false);
        babyName = view.findViewById(R.id.photo_push_baby);
        babyId = view.findViewById(R.id.photo_push_baby_id);
        currentUserIdTextView = view.findViewById(R.id.photo_push_current_user_id);
        sendCurrentUserId = view.findViewById(R.id.photo_push_send_current_user);
        photoDataAdapter = new PhotoDataAdapter();
        photoListView = view.findViewById(R.id.photo_push_photo_list);
        photoListView.setAdapter(photoDataAdapter);
        configureSendData(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kept so the reload check below can tell whether the current baby changed since the last
        // resume.
        Babies previousBaby = currentBaby;
        currentBaby = BabyDataManager.getCurrentBaby(getActivity());
        // Read on every resume and may be null or empty; the send handler checks both before using
        // it.
        currentUserId = BabyUtils.getServerId(getActivity());
        if (currentBaby != null) {
            babyName.setText("Baby Name: " + currentBaby.getDisplayScreenName());
            babyId.setText("Baby Id: " + currentBaby.getDependentId());
            // The list is loaded only while empty or when the current baby changed, so checkbox
            // selections survive later resumes for the same baby.
            if (data.isEmpty() || previousBaby == null
                    || (int) previousBaby.getId() != (int) currentBaby.getId()) {
                // Photos are cast to int ids on both sides, so matching uses the truncated id.
                List<Photos> photos = Photos.getPhotoListWithBabyId(
                        Application.get().getDatabaseManager(),
                        (int) currentBaby.getId());
                // Sorts by descending timestamp: photos stamped 100 and 200 end up as [200, 100],
                // and equal stamps keep their relative order because Collections.sort is stable.
                Collections.sort(photos, new Comparator<Photos>() {
                    @Override
                    public int compare(Photos first, Photos second) {
                        if (first.getTimestamp() > second.getTimestamp()) {
                            return -1;
                        }
                        if (first.getTimestamp() < second.getTimestamp()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                List<PhotoData> photoDataList = new ArrayList<>();
                for (Photos photo : photos) {
                    // Null entries are dropped here, so every PhotoData in data has a non-null
                    // photo.
                    if (photo != null) {
                        PhotoData photoData = new PhotoData();
                        photoData.photo = photo;
                        photoDataList.add(photoData);
                    }
                }
                // The whole list is replaced, so all earlier checkbox selections are lost when
                // this branch runs.
                this.data = photoDataList;
                photoDataAdapter.notifyDataSetChanged();
            }
        }
        // Set even when no current baby exists, in which case the baby labels keep their previous
        // text.
        currentUserIdTextView.setText("Add current user: " + currentUserId + " to external ids");
    }

    private void configureSendData(View view) {
        view.findViewById(R.id.photo_push_send_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a current baby there is no baby_id to send, so only a toast is shown.
                if (currentBaby != null) {
                    List<String> guids = getGuids();
                    JSONObject jsonObject = new JSONObject();
                    JSONObject babyIdObject = new JSONObject();
                    try {
                        // Resulting payload, for example:
                        // {"extras":{"type":"new_photo","baby_id":…,"photo_id":"g1,g2"},"external_ids":"…"},
                        // with photo_id present only when at least one photo is selected.
                        babyIdObject.put("type", "new_photo");
                        babyIdObject.put("baby_id", currentBaby.getDependentId());
                        if (!guids.isEmpty()) {
                            // Joins selected guids in list order, newest first: ["g1","g2"]
                            // becomes "g1,g2".
                            String guidList = TextUtils.join(",", guids);
                            if (guidList != null && !guidList.isEmpty()) {
                                babyIdObject.put("photo_id", guidList);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Added in its own try, so extras is still attached with whatever keys
                        // were set before any earlier failure.
                        jsonObject.put("extras", babyIdObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // external_ids is only added when the checkbox is ticked and the server id is
                    // non-empty.
                    if (sendCurrentUserId.isChecked() && currentUserId != null && !currentUserId.isEmpty()) {
                        try {
                            jsonObject.put("external_ids", currentUserId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, jsonObject.toString());
                    sendIntent.setType("text/plain");
                    // A chooser is always shown, so the user picks which app receives the JSON
                    // text.
                    startActivity(Intent.createChooser(sendIntent, "Send Data"));
                } else {
                    Toast.makeText(getActivity(), "Unable to send data...", Toast.LENGTH_SHORT).show();
                }
            }

            // Collects the guids of selected rows, skipping any photo whose guid is null or empty.
            private List<String> getGuids() {
                List<String> guids = new ArrayList<>();
                if (data != null) {
                    for (PhotoData photoData : data) {
                        if (photoData.isSelected && photoData.photo != null && photoData.photo.getGuid() != null && !photoData.photo.getGuid().isEmpty()) {
                            guids.add(photoData.photo.getGuid());
                        }
                    }
                }
                return guids;
            }
        });
    }

    /**
     * Shared by onResume (which fills it), the adapter (which displays it) and getGuids (which
     * reads the selections). It starts empty so getCount works before the first load.
     */
    private List<PhotoData> data = new ArrayList<>();
    private Babies currentBaby;
    private String currentUserId;
    private TextView babyName;
    private TextView babyId;
    private TextView currentUserIdTextView;
    private CheckBox sendCurrentUserId;
    private ListView photoListView;
    private PhotoDataAdapter photoDataAdapter;

    private class PhotoDataAdapter extends BaseAdapter {

        /**
         * Row time format: two-digit month/day, four-digit year, then a 12-hour clock with seconds
         * and an AM/PM marker.
         */
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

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
            // Every row reports id 0; rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every field below must be reset for the new
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.photo_push_item, parent, false);
            }
            final PhotoData photoData = (PhotoData) getItem(position);
            TextView photoTime = convertView.findViewById(R.id.photo_push_item_photo_time);
            ImageView image = convertView.findViewById(R.id.photo_push_item_photo);
            final CheckBox chkBox = convertView.findViewById(R.id.photo_push_item_include);

            // Clear the old listener so setChecked doesn't update the previous item of a recycled view
            chkBox.setOnCheckedChangeListener(null);
            // Shows the model's selection for this position, not whatever the recycled view last
            // had.
            chkBox.setChecked(photoData.isSelected);

            if (photoData.photo != null) {
                // The bitmap that was shown in a reused row is recycled before the new image
                // replaces it.
                Drawable imageDrawable = image.getDrawable();
                if (imageDrawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                    bitmap.recycle();
                }

                Date time = photoData.photo.getTimestampAsDate();
                photoTime.setText(df.format(time));
                // A new bitmap is fetched from the photo's large URL on every bind, including
                // rebinds of the same position.
                image.setImageDrawable(new BitmapDrawable(ImageUtil.getBitmap(photoData.photo.getLargeUrl(), 2, 2000)));
                // Writes back into the PhotoData captured for this position, which is what
                // getGuids reads on send.
                chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        photoData.isSelected = isChecked;
                    }
                });
                // Tapping anywhere on the row toggles the checkbox, which in turn fires the
                // listener above.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chkBox.setChecked(!chkBox.isChecked());
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holds a photo together with the user's send selection for it.
     */
    private class PhotoData {
        public Photos photo;
        public boolean isSelected;
    }
}
