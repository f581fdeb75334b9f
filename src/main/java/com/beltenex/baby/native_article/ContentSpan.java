/*
 * Wraps a SpannableString as a content piece; cloning copies the text and its spans into a new
 * instance whose type starts as CONTENT.
 */
package com.beltenex.baby.native_article;

import android.text.SpannableString;

public class ContentSpan implements Cloneable{
	private enum Type {CONTENT, AD}

	public Type type = Type.CONTENT;

	private SpannableString text = null;

	public ContentSpan(SpannableString spanText){
		text = spanText;
	}

	@Override
	public ContentSpan clone() throws CloneNotSupportedException{
		SpannableString clip = new SpannableString(text);
		return new ContentSpan(clip);	
	}	
}
