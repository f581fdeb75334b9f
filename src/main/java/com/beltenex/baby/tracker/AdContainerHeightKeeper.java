/*
 * Keeps an ad's parent view as tall as the tallest height the ad has reached. onAdsVisible
 * attaches a global-layout listener to the ad's view tree, and each layout pass that sees a new
 * maximum writes it into the parent's layout params. onAdsGone sets the parent back to
 * wrap-content. maxHeight is not reset by either call, so later passes only resize the parent when
 * they exceed the earlier maximum.
 */
package com.beltenex.baby.tracker;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class AdContainerHeightKeeper
{
	private int maxHeight = 0;
	private View adParent;
	private View adItself;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	
	public AdContainerHeightKeeper(View adParent, View adItself)
	{
		this.adParent = adParent;
		this.adItself = adItself;
	}
	
	public void onAdsVisible()
	{
		if (adParent != null && adItself != null)
		{
			ViewTreeObserver vto = adItself.getViewTreeObserver();
			if (vto != null)
			{
				// Removes the listener from an earlier call so that repeated calls do not stack
				// listeners.
				if (layoutListener != null)
				{
					vto.removeGlobalOnLayoutListener(layoutListener);
				}
				final View target = adItself;
				// grows the parent to the tallest height the ad has reached
				layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
				{
					
					@Override
					public void onGlobalLayout()
					{
						// A height of 0 means the ad has not been laid out yet, so it is ignored.
						if (target.getHeight() > 0)
						{
							if (target.getHeight() > maxHeight)
							{
								maxHeight = target.getHeight();
								ViewGroup.LayoutParams params = adParent.getLayoutParams();
								params.height = maxHeight;
								adParent.setLayoutParams(params);
							}
						}
					}
				};
				vto.addOnGlobalLayoutListener(layoutListener);
			}
		}
	}
	
	public void onAdsGone()
	{
		if (adParent != null)
		{
			ViewGroup.LayoutParams params = adParent.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			adParent.setLayoutParams(params);
		}
	}

}
