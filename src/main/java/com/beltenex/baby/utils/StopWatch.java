/*
 * Measures elapsed milliseconds across repeated start and stop runs, and while running pushes the
 * total to listeners about once per second through a Handler. Time comes from the delegate when
 * one is set, otherwise from System.currentTimeMillis. start and startFromTime only mark the watch
 * as running. Ticks begin after update or intermediateStart posts a message, and each update
 * message reschedules itself every REFRESH_RATE ms until running turns false.
 */
package com.beltenex.baby.utils;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class StopWatch {

	private static final int MSG_START_TIMER = 0;
	private static final int MSG_STOP_TIMER = 1;
	private static final int MSG_UPDATE_TIMER = 2;

	private static final int REFRESH_RATE = 1000;

	private long startTime = 0;
	private long stopTime = 0;
	private long previousElapsedTime = 0;
	private boolean running = false;
	private List<StopWatchEvents> listeners = new ArrayList<StopWatchEvents>();
	private StopWatchDelegate delegate;

	public StopWatch()
	{
	}

	public StopWatch(StopWatchDelegate _delegate)
	{
		this.delegate = _delegate;
	}

	public interface StopWatchEvents {
		public void elapsedTimeTick(long elapsedTime);
	}

	public interface StopWatchDelegate {
		public long getNow();
	}

	public void start() {
		startTime = getNow();
		running = true;
	}

	public void startFromTime(long time){
		startTime = time;
		running = true;
	}

	/**
	 * The start runs later, on the handler's thread, so startTime is taken when the message is
	 * handled. That handling then begins the ticking.
	 */
	public void intermediateStart(){
		mHandler.sendEmptyMessage(MSG_START_TIMER);
	}

	/**
	 * Adds this run to the total. For example, start 10,000 and stop 13,000 on top of a previous
	 * 5,000 leave 8,000. It also drops queued messages, so ticks stop.
	 */
	public void stop() {
		stopTime = getNow();
		running = false;
		long deltaTime = stopTime - startTime;
		previousElapsedTime += deltaTime;
		clearMessages();
	}

	private void clearMessages()
	{
		mHandler.removeMessages(MSG_START_TIMER);
		mHandler.removeMessages(MSG_STOP_TIMER);
		mHandler.removeMessages(MSG_UPDATE_TIMER);
	}

	private long getNow()
	{
		if(this.delegate != null){
			return this.delegate.getNow();
		} else{
			return System.currentTimeMillis();
		}
	}

	/**
	 * While running, adds the current run to the earlier runs. When stopped, it returns only the
	 * stored total.
	 */
	public long getElapsedTime() {
		long elapsed;
		if (running) {
			elapsed = getNow() - startTime + previousElapsedTime;
		} else {
			elapsed = previousElapsedTime;
		}
		return elapsed;
	}

	public long getPreviousElapsedTime() {
		return previousElapsedTime;
	}

	public void setPreviousElapsedTime(long previousElapsedTime) {
		this.previousElapsedTime = previousElapsedTime;
	}

	public void reset() {
		running = false;
		clearMessages();
		startTime = 0;
		stopTime = 0;
		previousElapsedTime = 0;
	}

	private void notifyListenersTick() {
		long elapsedTime = getElapsedTime();
		for (StopWatchEvents e : listeners) {
			e.elapsedTimeTick(elapsedTime);
		}
	}

	/**
	 * Ignores null and any listener already present by equals.
	 */
	public void addListener(StopWatchEvents _listener) {
		if (_listener == null || (listeners.contains(_listener))) {
			return;
		} else {
			listeners.add(_listener);
		}
	}

	public boolean isRunning() {
		return this.running;
	}

	public long getStartTime(){
		return this.startTime;
	}

	public void update() {
		mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
	}
	public long getStopTime() {
		return stopTime;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * Passes along a value supplied by the caller instead of computing one from the clock.
	 */
	public void sendElapsedTimeTick(long elapsedTime) {
		for (StopWatchEvents e : listeners) {
			e.elapsedTimeTick(elapsedTime);
		}
	}

	/**
	 * Built at field initialization with no Looper argument, so it binds to the looper of the
	 * thread that constructs the StopWatch, and that thread must have one.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_START_TIMER:
					start();
					mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
					break;
				case MSG_STOP_TIMER:
					stop();
					break;
				case MSG_UPDATE_TIMER:
					if(running) {
						notifyListenersTick();
						mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER,
								REFRESH_RATE);
					}
					break;
			}
		}
	};
}
