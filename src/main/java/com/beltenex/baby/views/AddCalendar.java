/*
 * Builds its three children in code rather than from a layout file, and every constructor runs
 * init so the row looks the same whether created in code or inflated. The children are chained
 * right to left with RelativeLayout rules: the add image is pinned to the right edge, the calendar
 * button sits to its left, and the label fills what remains. Each rule anchors on a sibling's id,
 * so a view must be created and given its id before a later view refers to it. That is why the add
 * image is built first, then the calendar button, then the label.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Header row of the tracker screens: a label on the left, and on the right a calendar button and
 * an add-entry image. The whole row takes one click listener.
 */
public class AddCalendar extends RelativeLayout {

    private TextView mTextView;
    private ImageView mCalendarButton;
    private ImageView mAddEntryImageView;

    public AddCalendar(Context context) {
        super(context);
        init();
    }

    public AddCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 10 dp is converted to pixels at the screen density, so a density of 2.0 gives 20 px. The
        // same value is used for the row padding and for the gap after the calendar button.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        // No drawable is set here, so callers supply one through getAddEntryImageView.
        mAddEntryImageView = new ImageView(getContext());
        // A generated id lets the LEFT_OF rule below refer to this view, because a view without an
        // id cannot be used as an anchor.
        mAddEntryImageView.setId(View.generateViewId());
        LayoutParams addParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addParams.addRule(ALIGN_PARENT_RIGHT);
        addParams.addRule(CENTER_VERTICAL);
        addView(mAddEntryImageView, addParams);

        mCalendarButton = new ImageView(getContext());
        mCalendarButton.setId(View.generateViewId());
        mCalendarButton.setImageResource(android.R.drawable.ic_menu_my_calendar);
        LayoutParams calendarParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        calendarParams.addRule(LEFT_OF, mAddEntryImageView.getId());
        calendarParams.addRule(CENTER_VERTICAL);
        calendarParams.rightMargin = padding;
        addView(mCalendarButton, calendarParams);

        mTextView = new TextView(getContext());
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(ALIGN_PARENT_LEFT);
        textParams.addRule(CENTER_VERTICAL);
        // With both ALIGN_PARENT_LEFT and LEFT_OF set, the label is held between the left edge and
        // the calendar button, so a long label stays clear of the icons.
        textParams.addRule(LEFT_OF, mCalendarButton.getId());
        addView(mTextView, textParams);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * The children do not take clicks themselves, so a tap anywhere on the row reaches the
     * listener.
     */
    public void setOnClickListenerForRoot(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public ImageView getAddEntryImageView() {
        return mAddEntryImageView;
    }

    public View getCalendarButton() {
        return mCalendarButton;
    }
}
