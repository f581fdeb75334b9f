/*
 * Watches a ListView's scroll and, after scrolling stops and the timer's wait has passed, tells a
 * listener if the estimated scroll offset has moved at least a threshold since the last report.
 * onScroll calls getScroll, which caches each top row's height so later offsets can add up the
 * heights above the first visible row. Each scroll state change resets the timer, and coming to
 * rest starts it again. The timer's listener runs checkMinimumDistanceScrolled. The threshold
 * starts at DEFAULT_DISTANCE_DELTA and becomes the list's height once that height is known.
 */
package com.beltenex.baby.utils;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class ListViewScrollDistanceStopTimer implements AbsListView.OnScrollListener{

	private final static int DEFAULT_WAIT_TIME = 1000;
	private final static int DEFAULT_DISTANCE_DELTA = 1000;
	private int startScrollPosition;
	/**
	 * Row heights keyed by adapter position, recorded only when a row is the first visible child;
	 * rows never seen at the top add nothing to the offset.
	 */
	private Map<Integer,Integer> listViewItemHeights=new HashMap<Integer, Integer>();
	private OnDistanceScrolledAfterPause onDistanceScrolledAfterPause;
	private Timer timer;
	private ListView listView;
	private int listViewHeight=0;
	/**
	 * Pixels the offset must move before the listener fires; zero or less never fires.
	 */
	private int minimumScrollDifferentialToFire=0;
	/**
	 * @param waitTimeMillis - once a listview on scroll change is triggered, time will continue to happen until this many 
	 * milliseconds have passed, then it will call the event handler.
	 * @param minimumScrollDifferentialToFire - in order for the event handler to be called, if after the listview scrolls the 
	 * timer reaches the number of milliseconds set by the waitTimeMillis property, and the scroll has traveled at least the 
	 * number of pixels set by this property, then the event will fire. 
	 * @param onDistanceScrolledAfterPause - OnDistanceScrolledAfterPause interface to call
	 */
	private ListViewScrollDistanceStopTimer(
			ListView lv,
			long waitTimeMillis,
			int minimumScrollDifferentialToFire,
			OnDistanceScrolledAfterPause onDistanceScrolledAfterPause){
		listView = lv;
		timer = new Timer(waitTimeMillis);
		// The timer's listener is the only path into the distance check and so to the callback.
		timer.addTimerListener(new Timer.TimerListener(){
			@Override
			public void onTimeElapsed(long timeElapsedMillis) {
				checkMinimumDistanceScrolled();
			}
		});
		this.onDistanceScrolledAfterPause=onDistanceScrolledAfterPause;
		this.minimumScrollDifferentialToFire=minimumScrollDifferentialToFire;
	}

	public static ListViewScrollDistanceStopTimer getInstance(ListView listView, OnDistanceScrolledAfterPause onDistanceScrolledAfterPause) {
		ListViewScrollDistanceStopTimer ret=new ListViewScrollDistanceStopTimer(listView,DEFAULT_WAIT_TIME,DEFAULT_DISTANCE_DELTA,onDistanceScrolledAfterPause);
		ret.setScrollableHeight();
		return ret;
	}
	
	private void setScrollableHeight() {
		if(this.listView==null) {
			return;
		}
		
		// A height of zero means the list has not been laid out yet, so the threshold is set later
		// from a layout listener.
		if(this.listView.getHeight()>0) {
			this.listViewHeight=this.listView.getHeight();
			setMinimumScrollDifferentialToFire(this.listView.getHeight());
			return;
		}
		
		ViewTreeObserver vto = this.listView.getViewTreeObserver(); 
		if(vto!=null) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			    @Override
			    public void onGlobalLayout() { 
			    	// Layout can run many times; the height check lets only the first positive
			    	// height set the threshold, though the listener stays registered.
			    	if(ListViewScrollDistanceStopTimer.this.listViewHeight<=0 && ListViewScrollDistanceStopTimer.this.listView!=null) {
					    ListViewScrollDistanceStopTimer.this.listViewHeight=ListViewScrollDistanceStopTimer.this.listView.getHeight();
					    ListViewScrollDistanceStopTimer.this.setMinimumScrollDifferentialToFire(ListViewScrollDistanceStopTimer.this.listViewHeight);
			        }
			    } 
			}); 
		}
	}

	public void onResume() {
		if(timer.isPaused()) timer.start();
	}

	public void onPause() {
		timer.stop();
	}

	private void checkMinimumDistanceScrolled() {
		int currentScroll=getScroll();
		// Negative when the offset grew (list moved down). Example: base 0, current 1200,
		// threshold 1000 gives -1200 and distance 1200, so it fires and the base becomes 1200.
		int amountScrolled=startScrollPosition-currentScroll;
		int distanceScrolled=Math.abs(amountScrolled);

		if(minimumScrollDifferentialToFire>0 && distanceScrolled>=minimumScrollDifferentialToFire) {
			// Moving the base makes the next report measure from here rather than from the first
			// position.
			startScrollPosition=currentScroll;
			if(onDistanceScrolledAfterPause!=null) {
				onDistanceScrolledAfterPause.onDistanceScrolledAfterPause(minimumScrollDifferentialToFire, currentScroll, amountScrolled);
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only coming to rest restarts the timer, so the wait counts from when scrolling stops.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			timer.reset();
			timer.start();
		} else {
			timer.reset();
		}
	}

	/**
	 * The result is discarded; the call is made so the current top row's height is cached.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//track changes
		getScroll();
	}

	private int getScroll() {
		int ret=0;
	
		if(this.listView!=null) {
			View v = this.listView.getChildAt(0);
			if(v!=null) {
				// Starts with how far the first child sits above the top, then adds cached heights
				// of rows above it; first visible 3, rows 0 to 2 at 100 each, child top -40 gives
				// 340.
				ret = -v.getTop();
				listViewItemHeights.put(this.listView.getFirstVisiblePosition(), v.getHeight());
				for(int i=0; i<this.listView.getFirstVisiblePosition(); i++) {
					if(listViewItemHeights.get(i)!=null) {
						ret += listViewItemHeights.get(i);
					}
				}
			}
		}
		return ret;
	}

	public void setMinimumScrollDifferentialToFire(int minimumScrollDifferentialToFire) {
		this.minimumScrollDifferentialToFire=minimumScrollDifferentialToFire;
	}
	
	public void setListView(ListView listView) {
		this.listView=listView;
	}
	
	public void reset() {
		timer.reset();
	}
	
	/**
	 * Receives the threshold, the current offset and the signed change from the previous base.
	 */
	public interface OnDistanceScrolledAfterPause {
		void onDistanceScrolledAfterPause(int minimumScrollDifferentialToFire, int currentScroll, int amountScrolled);
	}
}
