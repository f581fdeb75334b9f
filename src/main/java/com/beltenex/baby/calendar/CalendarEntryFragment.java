/*
 * Hosts a month CalendarView with previous and next buttons and a month-and-year header, and
 * forwards day taps and month changes to a CalendarEntryFragmentEvents listener. The delegate,
 * listener and date may be set before or after the view exists, because the setters store them in
 * fields that onCreateView applies. A global layout listener sizes the calendar once the root has
 * a real size, and onPause removes it. refreshUI lets the host redraw after it swaps in a new
 * delegate.
 */
package com.beltenex.baby.calendar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.R;
import com.beltenex.baby.utils.ViewUtil;
import com.beltenex.baby.views.CalendarView;

import java.util.Date;

public class CalendarEntryFragment extends Fragment {

	private View calendarRootView;
	private CalendarView calendarView;
	private TextView headerView;
	/**
	 * Month to open when the view is created; on each day tap it becomes the shown month, so a
	 * recreated view returns there.
	 */
	private Date now = new Date();
	private CalendarView.CalendarViewHasEntryForDay delegate;
	private CalendarEntryFragmentEvents events;
	/**
	 * Makes the layout listener resize the calendar only once; cleared in onPause.
	 */
	private boolean calendarSized = false;

	private ViewTreeObserver.OnGlobalLayoutListener sizeCalendarViewToMakeDaysSquare = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (!calendarSized) {
				if (calendarRootView != null) {
					int h = calendarRootView.getHeight();
					int w = calendarRootView.getWidth();
					// Early layout passes can report zero size, so sizing waits until both sides
					// are measured.
					if (h > 0 && w > 0) {
						calendarSized = true;
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) calendarView.getLayoutParams();
						// Height is a share of the width: a 1000 px wide root gives 850 px on
						// Honeycomb or later and 900 px before that.
						layoutParams.height = (int) (w * getPercentage());
						layoutParams.width = w;
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.calendar_entries_fragment, container, false);
		// A clickable root takes the taps itself, so they do not fall through to views behind the
		// fragment.
		root.setClickable(true);
		calendarView = (CalendarView) root.findViewById(R.id.calendar_entries_fragment_calendar_view);
		// Applies a delegate stored before the view existed; it may still be null here.
		calendarView.setDelegate(delegate);

		calendarView.setCalendarViewListener(new CalendarView.CalendarViewListener() {
			@Override
			public void onMonthChanged(CalendarView view) {
				if (events != null) {
					events.onMonthChanged(view.getFirstOfMonthDate());
				}
			}

			@Override
			public void onDayClicked(long dateInMillis) {
				persistLastSelectedDate();
				if (events != null) {
					events.onDayClicked(dateInMillis);
				}
			}
		});

        calendarView.setDate(now);

		calendarRootView = root.findViewById(R.id.calendar_entries_fragment_calendar_view_root);

		ViewTreeObserver observer = calendarRootView.getViewTreeObserver();
		if (observer != null) {
			observer.addOnGlobalLayoutListener(sizeCalendarViewToMakeDaysSquare);
		}

		configureCalendarMonthChanger(root);

		// Must come after configureCalendarMonthChanger, which assigns headerView.
		setHeaderDate(calendarView.getFirstOfMonthDate().getTime());

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		calendarSized = false;

		if (calendarRootView != null) {
			ViewTreeObserver observer = calendarRootView.getViewTreeObserver();
			if (observer != null) {
				// Older APIs offer only the deprecated removeGlobalOnLayoutListener name for the
				// same removal.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					observer.removeGlobalOnLayoutListener(sizeCalendarViewToMakeDaysSquare);
				} else {
					observer.removeOnGlobalLayoutListener(sizeCalendarViewToMakeDaysSquare);
				}
			}
		}
	}

	public void refreshUI() {
		if (calendarView != null) {
			// Setting the view to its own first-of-month leaves the month unchanged, and
			// invalidating redraws the days with the current delegate.
			calendarView.setDate(calendarView.getFirstOfMonthDate());
			calendarView.invalidate();
		}
	}

	private void persistLastSelectedDate() {
		now = calendarView.getFirstOfMonthDate();
	}
	
	private void configureCalendarMonthChanger(View root) {
		headerView = (TextView) root.findViewById(R.id.calendar_entries_fragment_calendar_month);

		ImageView left = (ImageView) root.findViewById(R.id.calendar_entries_fragment_left_button);
		// The left button uses the chevron image mirrored, so both arrows come from one drawable
		// resource.
		left.setImageDrawable(getFlippedBitmap());
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendarView.moveMonthDown();
				// The header is refreshed from the view's new first-of-month after each step.
				setHeaderDate(calendarView.getFirstOfMonthDate().getTime());
			}
		});

		ImageView right = (ImageView) root.findViewById(R.id.calendar_entries_fragment_right_button);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarView.moveMonthUp();
				setHeaderDate(calendarView.getFirstOfMonthDate().getTime());
			}
		});
	}

	private float getPercentage() {
		float rtn = .9f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			rtn = .85f;
		}
		return rtn;
	}

	@SuppressWarnings("deprecation")
	private BitmapDrawable getFlippedBitmap() {
		Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.chevron);
		return ViewUtil.flipHorizontally(new BitmapDrawable(getResources(), bitmap));
	}

	private void setHeaderDate(long dateInMillis) {
		// Gives the full month name and a four-digit year.
		CharSequence monthYearFormat = DateFormat.format("MMMM yyyy", dateInMillis);
		headerView.setText(monthYearFormat.toString());
	}
	
	public void setNow(Date currentDate){
		now = currentDate;
		if (calendarView != null){
			calendarView.setDate(currentDate);
			// If the view does not exist yet, only now is stored, and onCreateView applies it.
			setHeaderDate(calendarView.getFirstOfMonthDate().getTime());
		}
	}
	
	public void setCalendarViewHasEntryForDay(CalendarView.CalendarViewHasEntryForDay delegate) {
		this.delegate = delegate;
		
		if (calendarView != null){
			calendarView.setDelegate(delegate);
		}
	}
	
	public void setFragmentEvents(CalendarEntryFragmentEvents e) {
		events = e;
	}

	/**
	 * Implemented by the hosting activity; the fragment skips both calls when no listener is set.
	 */
	public static interface CalendarEntryFragmentEvents {
		public void onDayClicked(long dateInMillis);
		public void onMonthChanged(Date date);
	}
}
