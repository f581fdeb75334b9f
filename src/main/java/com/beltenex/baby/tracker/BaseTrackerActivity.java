/*
 * Base for tracker screens that live inside a MasterActivity parent and show a list of entries for
 * one baby and one date. onCreate(Bundle, String) sets up ads through the superclass and adjusts
 * the parent's header controls. It then finds the shared views, reads the date passed in the
 * intent, loads the selected baby, and fills in the photo, name and date header. configureTitle
 * saves the parent header's layout so that onStop can restore it after centerTitle changes it. Ad
 * visibility changes are forwarded on the UI thread to an optional AdContainerHeightKeeper.
 */
package com.beltenex.baby.tracker;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.views.AddCalendar;

public abstract class BaseTrackerActivity extends BaseAdsActivity {

    protected LinearLayout timerGradientLayout;
    protected RelativeLayout totalTrackerLayout;
    protected TextView totalTrackerDuration;
    /**
     * Baby id as text from preferences, used to load mBaby.
     */
    protected String mSelectedBaby;
    protected ListView mListView;
    /**
     * Milliseconds from the intent extra; 0 means none was passed, and the current time is used
     * instead.
     */
    protected long selectedDate = 0;
    protected Babies mBaby;
    private AdContainerHeightKeeper adContainerHeightKeeper;
    /**
     * Parent header layout captured by configureTitle and put back in onStop; null if
     * configureTitle was never called.
     */
    private RelativeLayout.LayoutParams initialTitleParams;

    /**
     * Subclasses pass only the sponsor zone; every other ad argument sent to the superclass is
     * fixed here.
     */
    protected void onCreate(Bundle savedInstanceState, String sponsorzoneId) {
        super.onCreate(savedInstanceState, "609", sponsorzoneId,
                "0", "1006", AdType.BANNER_AD, "252319", 0, 0);

        // Assumes this activity is hosted as a child of MasterActivity; any other parent makes
        // this cast fail.
        MasterActivity parent = (MasterActivity) getParent();
        parent.hideMenu();
        parent.hideDropDown();
        parent.showCalendarAndPlus();
        
        mListView = (ListView) findViewById(R.id.list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        timerGradientLayout = (LinearLayout) findViewById(R.id.timer_gradient_layout);
        totalTrackerLayout = (RelativeLayout) findViewById(R.id.tracker_total_layout);
        totalTrackerDuration = (TextView) findViewById(R.id.total_tracker_duration);

		/* Extract the selected date */
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong returns 0 when the key is missing, which keeps the fallback to the
            // current time.
            selectedDate = extras.getLong("Selected Date");
        }

        // mBaby must be loaded before the photo and name below use it.
        updateBabyWithCurrent();
        setSelectedBabyPhoto(mBaby);

        if (findViewById(R.id.baby_name) != null) {
            ((TextView) findViewById(R.id.baby_name)).setText(mBaby.getDisplayScreenName());
        }

        setSelectedDate();

    }

    @Override
    public void onResume() {
        // The parent's header is shared with other screens, so the calendar and plus controls are
        // shown again each time this screen resumes.
        super.onResume();
        ((MasterActivity) getParent()).showCalendarAndPlus();
    }

    @Override
    protected void onChildScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Put back the title setting
        View header = getParent().findViewById(R.id.baby_subclass_header);
        if (initialTitleParams != null) {
            header.setLayoutParams(initialTitleParams);
        }

    }

    protected void updateBabyWithCurrent() {
        mSelectedBaby = Settings.singleton(getApplicationContext()).getSetting(
                "preference_selected_baby", "1");
        // Falls back to id "1" when no baby has been chosen.
        mBaby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", mSelectedBaby);
    }

    protected void configureCalendarHeader(int headerId, View.OnClickListener headerListener) {

        AddCalendar calendarAddView = (AddCalendar) findViewById(headerId);
        if (calendarAddView != null) {
            calendarAddView.setText(getResources().getString(R.string.total_string));
            calendarAddView.setOnClickListenerForRoot(headerListener);
            calendarAddView.getAddEntryImageView().setImageResource(R.drawable.chevron);
            // INVISIBLE rather than GONE keeps the button's space in the header layout.
            calendarAddView.getCalendarButton().setVisibility(View.INVISIBLE);
        }
    }

    protected void showAccessAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage("You do not have write access for this baby.").setPositiveButton("OK",
                null).create();
        dialog.show();

    }

    protected void saveFeedSource(String feedSource) {
        Settings settings = Settings.singleton(this);
        // The key is per baby, so baby id 7 uses "preference_feed_source_7" and each baby keeps
        // its own choice.
        settings.saveSetting("preference_feed_source_" + mBaby.getId(), feedSource);
    }

    protected String getSavedFeedSource() {
        Settings settings = Settings.singleton(this);
        // Returns an empty string when nothing was saved for this baby.
        return settings.getSetting("preference_feed_source_" + mBaby.getId(), "");
    }

    protected void configureTitle(String title) {
        View header = getParent().findViewById(R.id.baby_subclass_header);
        // Captured before any change, so call this before centerTitle; otherwise the centered
        // params are saved and onStop restores those.
        initialTitleParams = (RelativeLayout.LayoutParams) header.getLayoutParams();

        MasterActivity masterActivity = (MasterActivity) getParent();
        masterActivity.setHeaderTextOnly(title);
    }

    protected void centerTitle() {
        View header = getParent().findViewById(R.id.baby_subclass_header);
        // Replaces the header's params with wrap-content centered in the parent; onStop undoes
        // this only if configureTitle ran first.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        header.setLayoutParams(layoutParams);
    }

    protected long getEntryTime() {
        // With no date passed, this is the current time; otherwise it is the passed milliseconds.
        return (selectedDate == 0) ? System.currentTimeMillis() : selectedDate;
    }

    protected void setSelectedBabyPhoto(Babies baby) {
        Integer photoId = baby.getPhotoId();
        Photos babyPhoto = Photos.findOneBy(Application.get().getDatabaseManager(), null, "_id",
                photoId.toString());

        ImageView babyImage = (ImageView) findViewById(R.id.baby_image);
        String url = null;
        if (babyPhoto != null) {
            // The thumbnail's local path is shown through a parsed Uri.
            url = babyPhoto.getThumbnailLocalUrl();
            if (babyImage != null) {
                babyImage.setImageURI(Uri.parse(url));
            }

        } else {
            if (babyImage != null) {
                // A baby whose photo row is not found gets the default image.
                babyImage.setImageDrawable(getResources().getDrawable(R.drawable.default_baby_blank));
            }
        }

    }

    protected void setSelectedDate() {
        long date = System.currentTimeMillis();
        if ((selectedDate != 0)) {
            date = selectedDate;
        }
        if (findViewById(R.id.date_header) != null) {
            ((TextView) findViewById(R.id.date_header)).setText(getDateStringForHeader(date));
        }
    }

    private String getDateStringForHeader(long date) {
        return DateFormat.format("MMM dd, yyyy", date).toString();
    }

    /**
     * Compares formatted day strings rather than timestamps, so any two times on the same local
     * calendar day count as today.
     */
    protected boolean isDateToday(long date) {
        String currentDate = getDateAsString(System.currentTimeMillis());
        return currentDate.equalsIgnoreCase(getDateAsString(date));

    }

    private String getDateAsString(long date) {
        return DateFormat.format("MMMMM dd, yyyy", date).toString();
    }

    public void setAdapter(BaseAdapter adapter) {
        DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Invalidating on each data change makes the list redraw with the adapter's new
                // content.
                mListView.invalidate();
            }
        };

        // Registered before setAdapter so that changes made after attaching are seen.
        adapter.registerDataSetObserver(dataSetObserver);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onAdsVisible() {
        // Posts to the UI thread so the keeper changes views only there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null until setAdContainerHeightKeeper is called; ad changes before that are ignored.
                if (adContainerHeightKeeper != null) {
                    adContainerHeightKeeper.onAdsVisible();
                }
            }
        });
    }

    @Override
    protected void onAdsGone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adContainerHeightKeeper != null) {
                    adContainerHeightKeeper.onAdsGone();
                }
            }
        });
    }

    protected void setAdContainerHeightKeeper(AdContainerHeightKeeper adContainerHeightKeeper) {
        this.adContainerHeightKeeper = adContainerHeightKeeper;
    }

}
