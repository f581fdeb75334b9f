/*
 * A TextView that loads its typeface from an asset file under font/, named by the first attribute
 * of its CustomFontTextView styleable. Views created without attributes, or without that
 * attribute, keep the default typeface.
 */
package com.beltenex.baby;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {
	
	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public CustomFontTextView(Context context) {
		super(context);
		init(null);
	}
	
	private void init(AttributeSet attrs){
		if(attrs != null){
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
			String customFont = typedArray.getString(0);
			if(customFont != null){
				setTypeface(Typeface.createFromAsset(getContext().getAssets(),
		                "font/" + customFont));
			}
			typedArray.recycle();
		}
	}
	
}
