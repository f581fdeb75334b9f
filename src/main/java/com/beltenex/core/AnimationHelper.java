/*
 * Static factories for short view animations: horizontal slide-out and slide-in, a rotation about
 * the view's centre, and a vertical drop-down scale that sets visibility when it ends.
 */
package com.beltenex.core;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
	
	
	public static TranslateAnimation createHorizontalSlideOut(boolean moveToLeft, Long millis) {
		float fromXValue = 0.0f;
		// Offsets are fractions of the view's own width, so -1.0 moves it one full width to the
		// left.
		float toXValue = moveToLeft ? -1.0f : 1.0f;
		float fromYValue = 0.0f;
		float toYValue = 0.0f;
		
		TranslateAnimation slideOutAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, fromXValue, 
			Animation.RELATIVE_TO_SELF, toXValue, 
			Animation.RELATIVE_TO_SELF, fromYValue, 
			Animation.RELATIVE_TO_SELF, toYValue
		);
		slideOutAnimation.setInterpolator(new LinearInterpolator());
		// A null duration falls back to 250 ms.
		slideOutAnimation.setDuration(millis == null ? 250L : millis);
		return slideOutAnimation;
	}
	
	public static TranslateAnimation createHorizontalSlideIn(boolean slideInFromRight, Long millis) {
		// Sliding in from the right starts one width to the right (1.0) and ends at the view's
		// resting place.
		float fromXValue = slideInFromRight ? 1.0f : -1.0f;
		float toXValue = 0.0f;
		float fromYValue = 0.0f;
		float toYValue = 0.0f;
		
		TranslateAnimation slideInAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, fromXValue, 
			Animation.RELATIVE_TO_SELF, toXValue, 
			Animation.RELATIVE_TO_SELF, fromYValue, 
			Animation.RELATIVE_TO_SELF, toYValue
		);
		slideInAnimation.setInterpolator(new LinearInterpolator());
		slideInAnimation.setDuration(millis == null ? 250L : millis);
		return slideInAnimation;
	}
	
	public static RotateAnimation rotate90(float startDegrees, float endDegrees) {
		RotateAnimation rotation = new RotateAnimation(
			startDegrees,
			endDegrees,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f
		);
		// fillAfter keeps the end angle after the animation stops, so going from 0 to 90 leaves
		// the view turned 90 degrees.
		rotation.setFillAfter(true);
		rotation.setDuration(250L);
		return rotation;
	}
	
	public static Animation createDropDownAnimation(final View view, final boolean show) {
		// Width stays at 1 while height scales 0 to 1 or 1 to 0 about the absolute point (0,0),
		// the top edge, so the view unrolls downward or rolls up toward its top.
		Animation animation = new ScaleAnimation(1, 1, show ? 0 : 1, show ? 1 : 0, 0, 0);
		animation.setDuration(200L);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				// When hiding, the view shrinks while still visible and only becomes GONE here at
				// the end.
				view.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
		return animation;
	}
}
