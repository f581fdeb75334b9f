/*
 * Shows a fixed "Watch Me Grow" welcome screen with a banner ad and reports a page view with fixed
 * tracking names on each resume. It finishes with RESULT_OK when the add-weekly-photo action fires
 * and with RESULT_CANCELED on back. The photo strip background is loaded in onResume and its
 * bitmap recycled in onPause, so those two steps must stay paired.
 */
package com.beltenex.baby.tracker;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class WatchMeGrowEmptyActivity extends BaseAdsActivity {

  private static final String HEALTH_CENTER_NAME = "app-bby-watchmegrow";
  private static final String SUPER_CENTER_NAME = "app-bby-book";
  private static final String PAGE_NAME = "babybook.example/app-bby-book-wmg/welcome";
  private static final String SECTION = "18";
  private static final String SUB_SECTION = "1";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Hands fixed ad and tracking identifiers, along with the section and subsection, to the base
    // ads activity before the layout is set.
    super.onCreate(savedInstanceState, "609",
        SECTION, SUB_SECTION, "1006",
        AdType.BANNER_AD,
        "252319",
        0, 0);
    setContentView(R.layout.empty_watch_me_grow);

    findViewById(R.id.baby_header_view_leftbutton).setVisibility(View.GONE);
    findViewById(R.id.baby_header_view_rightbutton).setVisibility(View.GONE);
    ((TextView)findViewById(R.id.baby_header_view_header_title)).setText("Watch Me Grow");
    Application.get().setHeaderColor(findViewById(R.id.baby_header_viewLayout));



  }

  @Override
  public void onResume() {
    super.onResume();
    // Loaded again on every resume because onPause recycles the previous bitmap.
    findViewById(R.id.photo_strip).setBackgroundDrawable(ImageUtil
        .getAssetImage(this, R.drawable.photostrip, 0));

    Hashtable<String, String> s = new Hashtable<String, String>();
    s.put("pageName", PAGE_NAME);
    s.put("prop37", SUPER_CENTER_NAME);
    s.put("prop38", HEALTH_CENTER_NAME);
    Tracking.getInstance(this).OmnitureTrackingPage(s);

  }

  @Override
  public void onPause() {
    super.onPause();

    // The cast fails if the background is not a BitmapDrawable; that exception, like any other
    // here, is only printed.
    try {
      ((BitmapDrawable) findViewById(R.id.photo_strip).getBackground()).getBitmap().recycle();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onChildScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {

  }


  /**
   * Replaces the application beacon with a table holding only prop20, the page name plus a suffix,
   * then finishes with RESULT_OK.
   */
  public void onAddWeeklyPhoto(View view) {
    Hashtable<String, String> s = new Hashtable<String, String>();
    s.put("prop20", PAGE_NAME + "_bby-bb-wmgstrt");
    Application.get().setmBeacon(s);

    setResult(RESULT_OK);
    finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back sets RESULT_CANCELED and finishes before the event still goes on to the superclass.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      setResult(RESULT_CANCELED);
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onAdsGone() {

  }

  @Override
  protected void onAdsVisible() {

  }

}
