/*
 * Inflates a row with the selected date text beside two icons, both tinted gray, and flips between
 * the icons. In state 0 toggleIcon shows the second icon and moves to state 1; in state 1 it shows
 * the first icon and moves back to 0. setText ignores null strings.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltenex.baby.R;

public class CalendarSelectedDateRow extends RelativeLayout
{
    private int state = 0;
    private TextView tv;

    public CalendarSelectedDateRow(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    public CalendarSelectedDateRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public CalendarSelectedDateRow(Context context)
    {
        super(context);

        init();
    }
    
    private void init() {
        inflate(getContext(),R.layout.calendar_selected_date, this);
        tv = (TextView) findViewById(R.id.calendar_selected_date_current_date);

        //Tint the two toggle icons
        ImageView iv1 = (ImageView) findViewById(R.id.calendar_selected_date_image_first);
        // MULTIPLY scales the drawable's colors by the gray, darkening it rather than replacing
        // its color; the tint is set on the drawable object the ImageView returns.
        iv1.getDrawable().setColorFilter(Color.parseColor("#898989"), PorterDuff.Mode.MULTIPLY);

        ImageView iv2 = (ImageView) findViewById(R.id.calendar_selected_date_image_second);
        iv2.getDrawable().setColorFilter(Color.parseColor("#898989"), PorterDuff.Mode.MULTIPLY);
    }

    public void setText(String str){
        // A null string leaves the previous text in place.
        if(tv != null && str != null){
            tv.setText(str);
        }
    }

    public void toggleIcon()
    {
        // Each branch sets both icons explicitly, so after any call the visible icon matches
        // state.
        if(state == 0)
        {
            findViewById(R.id.calendar_selected_date_image_first).setVisibility(INVISIBLE);
            findViewById(R.id.calendar_selected_date_image_second).setVisibility(VISIBLE);
            state = 1;
        }
        else
        {
            findViewById(R.id.calendar_selected_date_image_first).setVisibility(VISIBLE);
            findViewById(R.id.calendar_selected_date_image_second).setVisibility(INVISIBLE);
            state = 0;
        }
    }
}
