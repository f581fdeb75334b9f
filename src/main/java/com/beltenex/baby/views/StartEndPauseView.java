/*
 * A compound control that inflates the start_end_pause layout and switches between a single start
 * button and a row holding end and pause/resume buttons. The row starts hidden. A start click, or
 * a call to showPauseResume, hides the start button and shows the row, and resetViews switches
 * back. A pause/resume click asks the delegate to toggle its state, then uses the answer to set
 * the label and notify the events listener. The isDisabled flag, set through setDisabled, sends
 * each button's click to onClickedWhenDisabled instead of its normal action, while the grayscale
 * filter only changes how the buttons look.
 */
package com.beltenex.baby.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.beltenex.baby.R;
import com.beltenex.baby.utils.ViewUtil;

public class StartEndPauseView extends RelativeLayout {

	private Button startButton;
	private ViewGroup timerActiveRow;
	private Button endButton;
	private Button resumePauseButton;
	private StartEndPauseViewEvents listener;
	private StartEndPauseViewDelegate delegate;
	private boolean isDisabled;
	private OnClickedShouldContinueListener startButtonClicked;
	private OnClickedShouldContinueListener endButtonClicked;
	private OnClickedShouldContinueListener pauseResumeClicked;

	
	public StartEndPauseView(Context context) {
		super(context);
		init();
	}
	public StartEndPauseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public StartEndPauseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// Inflating must come first, because both configure methods look up their buttons among
		// the children this adds and would get null otherwise.
		inflate(getContext(), R.layout.start_end_pause, this);
		configureStartButton();
		configureTimerActiveButtons();
	}
	
	/**
	 * With no delegate this returns false, so a click leaves the label at Pause and fires
	 * onPauseResumeButtonIsNowPause.
	 */
	private boolean callToDelegateToTogglePauseResumeState() {
		if(null != delegate) {
			return delegate.togglePauseOrResumeState();
		}
		return false;
	}
	
	private void configureTimerActiveButtons() {
		timerActiveRow = (ViewGroup) findViewById(R.id.start_end_pause_active_button_row);
		
		endButton = (Button) findViewById(R.id.start_end_pause_end_button);
		endButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Buttons stay clickable while disabled; the flag only sends the click to
				// onClickedWhenDisabled and skips the normal action.
				if(isDisabled) {
					if(null != endButtonClicked) {
						endButtonClicked.onClickedWhenDisabled(v);
					}
					return;
				}
				if(null != endButtonClicked) {
					// The end button changes no visibility itself and its return value is ignored,
					// so a caller brings the start button back with resetViews.
					endButtonClicked.onClickedShouldContinue(v);
				}
					
			}
		});
		
		resumePauseButton = (Button) findViewById(R.id.start_end_pause_pause_resume_button);
		resumePauseButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(isDisabled) {
					if(null != pauseResumeClicked) {
						pauseResumeClicked.onClickedWhenDisabled(v);
					}
					return;
				}
				// True means the delegate is now paused, so the button offers Resume; false leaves
				// it offering Pause.
				boolean isResume = callToDelegateToTogglePauseResumeState();
				if(isResume) {
					resumePauseButton.setText("Resume");
					if(null != listener) {
						listener.onPauseResumeButtonIsNowResume();
					}
				} else {
					resumePauseButton.setText("Pause");
					if(null != listener) {
						listener.onPauseResumeButtonIsNowPause();
					}
				}
			}
		});
		
		timerActiveRow.setVisibility(View.GONE);
	}
	
	private void configureStartButton() {
		startButton = (Button) findViewById(R.id.start_end_pause_start_button);
		startButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(isDisabled) {
					if(null != startButtonClicked) {
						startButtonClicked.onClickedWhenDisabled(v);
					}
					return;
				}
				if(null != startButtonClicked) {
					// The start listener can stop the switch to the active row by returning false;
					// with no listener set, the switch always happens.
					boolean shouldContinueWithButtonCallback = startButtonClicked.onClickedShouldContinue(v);
					if(shouldContinueWithButtonCallback) {
						showEndPauseButtons();
					}
				} else {
					showEndPauseButtons();
				}
			}
		});
	}
	
	private void showEndPauseButtons() {
		startButton.setVisibility(View.GONE);
		timerActiveRow.setVisibility(View.VISIBLE);
	}
	
	public void setTogglePauseResume(StartEndPauseViewDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setListener(StartEndPauseViewEvents listener) {
		this.listener = listener;
	}
	
	public void setPauseResumeText(String title) {
		if(null != resumePauseButton) {
			resumePauseButton.setText(title);
		}
	}
	
	/**
	 * Enters the active state directly, without a click and without consulting startButtonClicked.
	 */
	public void showPauseResume() {
		timerActiveRow.setVisibility(View.VISIBLE);
		startButton.setVisibility(View.GONE);
	}
	
	public void resetViews() {
		// Only the label and visibility are reset; the delegate is not called, so any paused state
		// it holds stays as it is.
		resumePauseButton.setText("Pause");
		timerActiveRow.setVisibility(View.GONE);
		startButton.setVisibility(View.VISIBLE);
	}
	
	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
		if(isDisabled) {
			disableViews();
		} else {
			enableViews();
		}
	}
	
	private void disableViews() {
		ColorFilter grayscaleFilter = ViewUtil.grayScale();
		if(null != startButton) {
			// mutate() gives this button its own drawable state, so the filter does not spill onto
			// other views that share the same background resource.
			startButton.getBackground().mutate().setColorFilter(grayscaleFilter);
		}
		
		if(null != endButton) {
			endButton.getBackground().mutate().setColorFilter(grayscaleFilter);
		}
		
		if(null != resumePauseButton) {
			resumePauseButton.getBackground().mutate().setColorFilter(grayscaleFilter);
		}
	}
	
	private void enableViews() {
		if(null != startButton) {
			startButton.getBackground().setColorFilter(null);
		}
		
		if(null != endButton) {
			endButton.getBackground().setColorFilter(null);
		}
		
		if(null != resumePauseButton) {
			resumePauseButton.getBackground().setColorFilter(null);
		}
	}
	
	public void setOnStartButtonClicked(OnClickedShouldContinueListener newStartButtonClicked) {
		startButtonClicked = newStartButtonClicked;
	}
	
	public void setOnEndButtonClicked(OnClickedShouldContinueListener newEndButtonClicked) {
		endButtonClicked = newEndButtonClicked;
	}
	
	public void setOnPauseResumeClicked(OnClickedShouldContinueListener newPauseResumeClicked) {
		pauseResumeClicked = newPauseResumeClicked;
	}
	
	
	public static interface StartEndPauseViewEvents {
		public void onPauseResumeButtonIsNowPause();
		public void onPauseResumeButtonIsNowResume();
	}
	
	/**
	 * Returns the new state: true makes the button show Resume, false makes it show Pause.
	 */
	public static interface StartEndPauseViewDelegate {
		public boolean togglePauseOrResumeState();
	}
	
	public static interface OnClickedShouldContinueListener {
		/**
		 * Only the start button uses the returned value; true lets it show the active row.
		 */
		public boolean onClickedShouldContinue(View clickedView);
		public void onClickedWhenDisabled(View disabledButton);
	}
}
