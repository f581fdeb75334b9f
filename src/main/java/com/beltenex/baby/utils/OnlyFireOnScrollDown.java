/*
 * Forwards reports to the wrapped listener only when the third argument, the signed change, is
 * negative, meaning the offset grew.
 */
package com.beltenex.baby.utils;

public class OnlyFireOnScrollDown implements ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause {
	private ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause event;
	public OnlyFireOnScrollDown(ListViewScrollDistanceStopTimer.OnDistanceScrolledAfterPause event){
		this.event=event;
	}
	@Override
	public void onDistanceScrolledAfterPause(int minimumScrollDifferentialToFire, int amountScrolledFromBase, int amountScrolledFromBeginning) {
		// The timer passes the current offset second and the signed change third, whatever these
		// parameter names say.
		boolean isScrollingDown= amountScrolledFromBeginning < 0;
		if(isScrollingDown && event!=null) {
			event.onDistanceScrolledAfterPause(minimumScrollDifferentialToFire, amountScrolledFromBase, amountScrolledFromBeginning);
		}
	}
}
