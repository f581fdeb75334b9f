/*
 * A Button that reads a text style and a font file name from its TypefacedButton XML attributes
 * and, when a name is given, loads that font from the assets font folder.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.beltenex.baby.R;

public class TypefacedButton extends Button {
	private int mTextStyle;
	private String ttfName;

	public TypefacedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedButton);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			// index 0: text style, index 1: font file name
			switch (attr)
			{
			case 0:
				mTextStyle = a.getInteger(attr, Typeface.NORMAL);
				break;
			case 1:
				ttfName = a.getString(attr);
				break;
			}
		}
		
		// Without a font name the default typeface stays and the parsed style is never applied.
		if(ttfName != null)
			init();
	}
	
	private void init() {
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/" + ttfName), mTextStyle);
	}
}
