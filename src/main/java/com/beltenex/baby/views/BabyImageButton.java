/*
 * An image button that shows the baby_image_button drawable, stretched with FIT_XY to fill its
 * bounds whatever its aspect ratio.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beltenex.baby.R;

public class BabyImageButton extends ImageButton
{
    public BabyImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setImageResource(R.drawable.baby_image_button);
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

}
