/*
 * One-shot countdown of timeToWait ms that can be paused and resumed. start posts a Runnable on a
 * Handler, stop cancels it and keeps the unexpired remainder, and the next start posts only that
 * remainder. When the Runnable fires it resets the timer and then calls each listener with
 * timeToWait. The Handler is created in the constructor, so callbacks run on that thread's looper.
 */
package com.beltenex.baby.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Timer {
  private long timeToWait;
  private long startTime = 0;
  private long remainingTime = 0;
  private boolean isRunning = false;
  private boolean isPaused = false;
  private List<TimerListener> listeners;
  
  private Handler timerHandler;
  private Runnable onTimeElapsed;
  
  public interface TimerListener{
    public void onTimeElapsed(long timeElapsed);
  }
  
  public Timer(long time){
    // Negative durations become 0, so the callback is posted with no delay.
    this.timeToWait = (time < 0) ? 0 : time;
    this.timerHandler = new Handler();
    listeners = new ArrayList<Timer.TimerListener>();
    init();
  }
  
  private void init(){
    onTimeElapsed = new Runnable() {
      
      @Override
      public void run() {
        // Resets before notifying, so a listener can call start again to run a fresh full
        // countdown.
        reset();
        for(TimerListener tl : listeners) {
          tl.onTimeElapsed(getTimeToWait());
        }
      }
      
    };
  }
  
  public void stop(){
    if(isRunning){
      isRunning = false;
      
      // For example, timeToWait 5,000 started at 0 and stopped at 2,000 leaves 3,000, which the
      // next start posts. The result is clamped to the range 0 to timeToWait.
      long deltaTime = System.currentTimeMillis() - startTime;
      
      remainingTime = remainingTime - deltaTime;
      
      if(remainingTime < 0){
        remainingTime = 0;
      }else if(remainingTime > timeToWait){
        remainingTime = timeToWait;
      }
      
      isPaused = true;
      timerHandler.removeCallbacksAndMessages(null);
    }
  }
  
  public void start(){
    if(!isRunning){
      isRunning = true;
      startTime = System.currentTimeMillis();
      if(isPaused){
        isPaused = false;
        timerHandler.postDelayed(onTimeElapsed, remainingTime);
      } else {
        remainingTime = timeToWait;
        timerHandler.postDelayed(onTimeElapsed, timeToWait);
      }
    }
  }
  
  public void reset(){
    timerHandler.removeCallbacksAndMessages(null);
    isRunning = false;
    isPaused = false;
    remainingTime = startTime = 0;
  }
  
  public long getTimeToWait() {
    return timeToWait;
  }

  public boolean isPaused() {
    return this.isPaused;
  }
  
  public void addTimerListener(TimerListener tl){
    // Nulls are skipped but duplicates are not checked, so a listener added twice is called twice.
    if(tl != null){
      listeners.add(tl);
    }
  }
}
