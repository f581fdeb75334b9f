package com.beltenex.baby.utils;

import android.content.Context;

/**
 * Persists one stopwatch in Settings under keys built as prefix_qualifier_babyId. For example,
 * qualifier "left" and baby "42" give "preference_feed_start_time_left_42". Set the baby id first,
 * or the keys end in "_null".
 */
public class StopWatchSessionManager {
	public enum StopWatchResumeState {
		TIMER_NOW_RUNNING,
		TIMER_NOW_PAUSED,
		NONE
	}

	private StopWatch timer;

	private String babyId;
	private String timeTrackingQualifier;
	private Context context;

	/**
	 * Throws before any field is set if either argument is missing.
	 */
	public StopWatchSessionManager(Context context, String timeTrackingQualifier) {
		timer = new StopWatch();
		if (context == null
				|| timeTrackingQualifier == null
				|| timeTrackingQualifier.isEmpty()) {
			throw new NullPointerException("Context cannot be null. Time tracking qualifier cannot be null or empty.");
		} else {
			this.context = context;
			this.timeTrackingQualifier = timeTrackingQualifier;
		}
	}

	/**
	 * Starts the session and saves the start time
	 * as the 'initial' time to be compared to.
	 */
	public void startSession() {
		timer.start();
		// force start by sending update, needed to create first message
		// that causes repeated steps
		timer.update();
		// The initial start is saved once per session, so getTotalPauseTime measures from the very
		// first start.
		saveInitialStartTime(timer.getStartTime());
	}

	/**
	 *
	 * @return boolean indicating if the feed is 
	 * paused or not.
	 */
	public boolean pauseOrResumeSession() {
		// Returns true when this call paused the timer. Resume restarts counting from now, and
		// intermediateStart restarts the tick loop.
		if (timer.isRunning()) {
			timer.stop();
			return true;
		} else {
			long startTime = System.currentTimeMillis();
			timer.startFromTime(startTime);
			timer.intermediateStart();
			return false;
		}
	}

	/**
	 * Returns the timer's stop time if it was running, otherwise the current clock.
	 */
	public long stopSession() {
		long stopTime = System.currentTimeMillis();
		if (timer.isRunning()) {
			timer.stop();
			stopTime = timer.getStopTime();
		}
		return stopTime;
	}

	
	/**
	 * A saved start of 0 marks the session as paused. Only finished runs are saved as elapsed. A
	 * running session keeps its start time, so time spent away is counted on reload.
	 */
	public void persistSessionState() {
		if (timer.isRunning()) {
			saveStartTime(timer.getStartTime());
			saveElapsedTime(timer.getPreviousElapsedTime());
		} else {
			saveStartTime(0);
			saveElapsedTime(timer.getPreviousElapsedTime());
		}
	}
	
	public StopWatchResumeState loadSessionState() {
		long elapsedTime = getSavedElapsedTime();
		// start time is already adjusted from system to represent un-paused time from actual time
		long feedStartTime = getSavedStartTime();
		// Previous elapsed is restored before restarting, so getElapsedTime adds the live run to
		// the right total.
		if (feedStartTime > 0) {
			timer.setPreviousElapsedTime(elapsedTime);
			timer.startFromTime(feedStartTime);
			timer.update();
			return StopWatchResumeState.TIMER_NOW_RUNNING;
		} else {
			timer.setPreviousElapsedTime(elapsedTime);
			timer.setStopTime(getStopTime());
			// NONE only when both the saved start and the saved elapsed time are 0.
			if (elapsedTime > 0) {
				return StopWatchResumeState.TIMER_NOW_PAUSED;
			}
		}
		return StopWatchResumeState.NONE;
	}


    /**
     * Calculate the amount of time the timer was paused 
     * based on the saved start time, saved elapsed, 
     * and the actual end time of the feed.
     * 
     * @param feedEndTime - the end time in milliseconds of 
     * the input session
	 *
     * @return time paused in milliseconds
     */
	public long getTotalPauseTime(long feedEndTime) {
		// How long the feed was paused.
		return feedEndTime - getInitialStartTime() - timer.getElapsedTime();
	}

	/**
	 * Determines if the timer values for start, elapsed, or is running indicate there's
	 * an active session and returns the result as a boolean.
	 *
	 * @return true if there is an active timer session, 
	 * else false
	 */
	public boolean isSessionActive() {
		// Counts as active whenever any value is nonzero, including a paused session with stored
		// elapsed time.
		return timer.isRunning()
				|| timer.getStartTime() != 0
				|| timer.getPreviousElapsedTime() != 0;
	}

	/**
	 * Clears only the in-memory timer. Stored values remain for loadSessionState.
	 */
	public void clearTimer() {
		timer.reset();
	}

	/**
	 * Clears both the timer and all four stored values for the current qualifier and baby.
	 */
	public void clearSession() {
		timer.reset();
		saveInitialStartTime(0);
		saveStartTime(0);
		saveStopTime(0);
		saveElapsedTime(0);
	}
	
	public long getPreviousElapsedTime() {
		return timer.getPreviousElapsedTime();
	}
	
	public void sendListenersTick(long elapsedTime) {
		timer.sendElapsedTimeTick(elapsedTime);
	}
	
	public void addListener(StopWatch.StopWatchEvents listener) {
		timer.addListener(listener);
	}

	public void setCurrentBabyId(String currentBabyId) {
		this.babyId = currentBabyId;
	}

	/**
	 * Long.parseLong throws NumberFormatException if the stored string is not a whole number. The
	 * same applies to the other readers.
	 */
	public long getInitialStartTime() {
		return Long.parseLong(Settings.singleton(this.context).getSetting(
				"preference_feed_initial_start_time" + '_'
						+ this.timeTrackingQualifier + '_'
						+ this.babyId, "0"));
	}

	private long getSavedStartTime() {
		return Long.parseLong(Settings.singleton(this.context).getSetting(
						"preference_feed_start_time" + '_'
								+ this.timeTrackingQualifier + '_'
								+ this.babyId, "0"));
	}

	private long getSavedElapsedTime() {
		return Long.parseLong(Settings
				.singleton(this.context)
				.getSetting(
						"preference_tracking_elapsed_time"
								+ '_' + this.timeTrackingQualifier + '_'
								+ this.babyId, "0"));
	}

	private void saveStopTime(long time) {
		Settings.singleton(this.context)
				.saveSetting(
						"preference_tracking_pause_stop_time"
								+ '_' + this.timeTrackingQualifier + '_'
								+ this.babyId, time + "");
	}

	private long getStopTime() {
		return Long.parseLong(Settings.singleton(this.context)
				.getSetting(
						"preference_tracking_pause_stop_time"
								+ '_' + this.timeTrackingQualifier + '_'
								+ this.babyId, "0"));
	}
	
	private void saveInitialStartTime(long time) {
		Settings.singleton(this.context).saveSetting(
				"preference_feed_initial_start_time" + '_'
						+ this.timeTrackingQualifier + '_' + this.babyId,
				time + "");
	}

	private void saveElapsedTime(long time) {
		Settings.singleton(this.context)
				.saveSetting(
						"preference_tracking_elapsed_time"
								+ '_' + this.timeTrackingQualifier + '_'
								+ this.babyId, time + "");
	}

	private void saveStartTime(long time){
		Settings.singleton(this.context).saveSetting(
				"preference_feed_start_time" + '_'
						+ this.timeTrackingQualifier + '_' + this.babyId,
				time + "");
	}

}
