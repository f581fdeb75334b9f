/*
 * Edits or displays a caption and returns it to the caller. onCreate reads the starting caption,
 * tracking values, an optional length limit and a read-only flag from the extras. A positive limit
 * installs a LengthFilter, and the header shows a live count against that limit. The keyboard Done
 * action and the done button both end in onDoneClick, which returns the text as RESULT_OK; cancel
 * only finishes, and read-only mode hides the done button and disables the field.
 */
package com.beltenex.baby.capture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class CaptionActivity extends BaseActivity {
  
  private EditText captionEditText;
  private TextView captionHeader;
  
  private String mPageName;
  private String mSuperCenterName;
  private String mHealthCenterName;
  
  /**
   * Missing extra makes getInt return 0, which, like -1, means no limit.
   */
  private int mMaxLength = -1;
  private boolean isReadOnly = false;

  public static final String READ_ONLY = "read_only";
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.caption);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    String caption = "";
    
    if (extras != null) {
      mPageName = extras.getString("pageName");
      mSuperCenterName = extras.getString("prop37");
      mHealthCenterName = extras.getString("prop38");
      caption = extras.getString("com.beltenex.baby.capture.EXTRA_CAPTION");
      mMaxLength = extras.getInt("com.beltenex.baby.CAPTION_MAX_LENGTH");
      isReadOnly = extras.getBoolean(READ_ONLY);
    }
    
    captionEditText = (EditText) findViewById(R.id.caption_editText);
    captionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // Handles Done once: for a soft-keyboard action with no event, or on the key-down of a
          // hardware key, while Done is consumed either way.
          if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            onDoneClick(null);
          }
          return true;
        }
        
        return false;
      }
    });
    
    captionHeader = (TextView) findViewById(R.id.caption_header);
    
    // E.g. a limit of 140 truncates input beyond 140 characters and starts the header at "0/140".
    if (mMaxLength > 0) {
      InputFilter[] FilterArray = new InputFilter[1];
      FilterArray[0] = new InputFilter.LengthFilter(mMaxLength);

      captionEditText.setFilters(FilterArray);
      captionHeader.setText("0/" + mMaxLength);
    }
    captionEditText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(mMaxLength > 0) {
          captionHeader.setText(captionEditText.getText().length() + "/" + mMaxLength);
        } else {
          // Without a limit, the denominator comes from a string resource rather than a filter.
          captionHeader.setText(captionEditText.getText().length() + "/" + getResources().getString(R.string.caption_max_length));
        }
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // The watcher is attached first, so this updates the counter, e.g. a 12-character caption
    // shows "12/140" with a 140 limit.
    captionEditText.setText(caption);
    if (caption != null && !caption.equals("")) {
      // Places the cursor after the prefilled text; skipped when the caption is null or empty.
      captionEditText.setSelection(caption.length());
    }
    // Read-only keeps the caption visible but not editable and keeps the keyboard hidden.
    if (isReadOnly) {
      findViewById(R.id.done_button).setVisibility(View.INVISIBLE);
      captionEditText.setEnabled(false);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    View header = findViewById(R.id.header);
    TrackerTotalUIHelper.configureHeaderColorWithCurrentSelectedBaby(this, header);
  }
  
  protected void onResume(){
    super.onResume();

    // prop37 and prop38 are added only when non-empty.
    Hashtable<String, String> values = new Hashtable<String, String>();
    values.put("pageName", mPageName);
    if (mSuperCenterName != null && mSuperCenterName.length() > 0)
      values.put("prop37", mSuperCenterName);
    if (mHealthCenterName != null && mHealthCenterName.length() > 0)
      values.put("prop38", mHealthCenterName);
    Tracking.getInstance(this).OmnitureTrackingPage(values);
  }
  
  protected void onPause() {
    super.onPause();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);
  }

  
  /**
   * No result is set here, so the caller gets Android's default RESULT_CANCELED.
   */
  public void onCancelClick(View view) {
    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/addcaption_bby-bb-addnote_cncl");
    finish();
  }

  public void onDoneClick(View view) {
    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/addcaption_bby-bb-addnote_sub");
    // This intent only carries the caption back through setResult; no activity is started from it.
    Intent intent = new Intent(this, NewMediaActivity.class);
    intent.putExtra("com.beltenex.baby.capture.EXTRA_CAPTION", captionEditText.getText().toString());
    setResult(RESULT_OK, intent);
    finish();
  }

}
