/*
 * Shows the user's babies that allow writing as a checklist and returns the chosen ones when the
 * user presses back. onCreate loads mBabyList by matching the stored email either in plain or
 * encrypted form, and seeds mSelectedBabies from the ids passed in the intent. Row taps toggle a
 * baby in mSelectedBabies and its check icon, while getView redraws checks from mSelectedList, the
 * last tapped row or the current-baby setting, and adds the current baby to the selection when no
 * ids were passed. onBackPressed turns mSelectedBabies into parallel id and name arrays and
 * returns them with SUCCESS_RESULT_CODE.
 */
package com.beltenex.baby.capture;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.SimpleCrypto;

import java.util.ArrayList;
import java.util.List;

public class BabyNameActivity extends BaseActivity {
  
  /**
   * Custom result code used instead of RESULT_OK; callers must compare against this value.
   */
  public static final int SUCCESS_RESULT_CODE = -11;
  
  private ListView mListView;
  private List<Babies> mBabyList;
  /**
   * Ids chosen before; null means none were passed, and then the current baby is preselected while
   * rows are drawn.
   */
  private long[] mSelectedList;
  /**
   * Babies returned on back, in the order they were added.
   */
  private List<Babies> mSelectedBabies;
  /**
   * Position of the most recent tap, or -1 before any tap.
   */
  private int mSelectedIndex = -1;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.baby_name_page);
    mListView = (ListView) findViewById(R.id.list);
    
    mSelectedList = getIntent().getLongArrayExtra("com.beltenex.baby.babyProfile.BABY_ID");
    mSelectedBabies = new ArrayList<Babies>();
    
    // create list of babies
    Settings s = Settings.singleton(this);
    String username = s.getSetting("preference_user_email", "");
    String encrypted = "";
    try {
      // The email is also looked up in encrypted form; if encryption throws, the stack trace is
      // printed and the initial value is used.
      encrypted = SimpleCrypto.encrypt("BelteNex", username);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    setBabyList(username, encrypted);
    
    // Adds each listed baby whose id appears in the passed array; a repeated id adds the same baby
    // again.
    if (mSelectedList != null) {
      for (long babyId : mSelectedList) {
        for (Babies baby : mBabyList) {
          if (baby.getId() == babyId) {
            mSelectedBabies.add(baby);
          }
        }
      }
    }
    
    mListView.setAdapter(new BabyNameAdapter(this));
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping toggles membership: a baby not yet selected is checked and added, one already
        // selected is unchecked and removed.
        BabyNameActivity.this.mSelectedIndex = position;
        if (!mSelectedBabies.contains(mBabyList.get(position))) {
          view.findViewById(R.id.check).setVisibility(View.VISIBLE);
          mSelectedBabies.add(mBabyList.get(position));
        } else {
          view.findViewById(R.id.check).setVisibility(View.GONE);
          mSelectedBabies.remove(mBabyList.get(position));
        }
      }
      
    });
    
    View header = findViewById(R.id.baby_name_page_header);
    TrackerTotalUIHelper.configureHeaderColorWithCurrentSelectedBaby(this, header);
  }
  
  /**
   * Loads the babies stored under the given user name (plain or encrypted) that the user can
   * write to.
   */
  private void setBabyList(String usernamePlaintext, String usernameEncrypted) {
    
    // Matches rows whose username equals either form, ignoring case, e.g. username = "x" COLLATE
    // NOCASE OR username = "y" COLLATE NOCASE.
    String selection = "username = \"" + escapeQuotes(usernamePlaintext) + "\" COLLATE NOCASE" + " OR " +
        "username = \"" + escapeQuotes(usernameEncrypted) + "\" COLLATE NOCASE";
    
    List<Babies> babies =
        Babies.findAllBabiesAsList(Application.get().getDatabaseManager(), selection, null);
    List<Babies> filteredList = new ArrayList<Babies>();
    
    for (Babies baby : babies) {
      
      // Only babies with write access are offered for selection.
      if (baby.hasWriteAccess()) {
        filteredList.add(baby);
      }
    }
    mBabyList = filteredList;
    
  }
  
  // doubles quotes so the value cannot leave the quoted SQL literal
  private static String escapeQuotes(String value) {
    return value == null ? null : value.replace("\"", "\"\"");
  }
  
  /**
   * Reads the outer mBabyList directly; getItemId returns 0 for every row, so click handling uses
   * the position instead.
   */
  private class BabyNameAdapter extends BaseAdapter implements View.OnClickListener {
    
    private Context ctx;
    
    public BabyNameAdapter(Context ctx) {
      this.ctx = ctx;
    }
    
    public int getCount() {
      return mBabyList.size();
    }
    
    public Object getItem(int position) {
      return mBabyList.get(position);
    }
    
    public long getItemId(int position) {
      return 0;
    }
    
    public View getView(int position, View arg1, ViewGroup arg2) {
      View v = arg1;
      if (v == null) {
        v = View.inflate(ctx,R.layout.baby_list_item_gray, null);
      }
      
      Babies baby = mBabyList.get(position);
      
      // we don't want it to be highlighted for the current baby
      v.setClickable(false);
      
      TextView tv = (TextView) v.findViewById(R.id.name);
      tv.setTypeface(Typeface.DEFAULT);
      tv.setText(baby.getDisplayScreenName());
      
      ImageView iv = (ImageView) v.findViewById(R.id.check);
      iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkmark));
      
      
      // show default
      if (mSelectedList == null && baby.getId() == Long.parseLong(Settings
          .singleton(Application.get().getApplicationContext())
          .getSetting("preference_selected_baby", "1"))) {
        iv.setVisibility(View.VISIBLE);
        if (!mSelectedBabies.contains(mBabyList.get(position))) {
          mSelectedBabies.add(mBabyList.get(position));
        }
      }
      
      // the check stays on the tapped row, or on the current baby while nothing has been tapped
      if (mSelectedIndex != -1 && mSelectedIndex == position) {
        // the position we just selected
        iv.setVisibility(View.VISIBLE);
      } else if (baby.getId() == Long.parseLong(Settings
          .singleton(Application.get().getApplicationContext())
          .getSetting("preference_selected_baby", "1")) && mSelectedIndex <= -1) {
        // don't turn off checkmark
      } else {
        iv.setVisibility(View.GONE);
      }
      
      // don't show default
      if (mSelectedList != null) {
        iv.setVisibility(View.GONE);
        for (long id : mSelectedList) {
          if (baby.getId() == id) {
            iv.setVisibility(View.VISIBLE);
            break;
          }
        }
      }
      
      return v;
    }
    
    public void onClick(View v) {
    }
    
  }
  
  /**
   * Builds parallel arrays by index, e.g. two selected babies give ids [a, b] and names [nameA,
   * nameB]. Names go under the key read from the who string resource and ids under the memory id
   * key, and finish() closes the screen.
   */
  public void onBackPressed() {
    long [] babyIdList = new long[mSelectedBabies.size()];
    String [] babyNameList = new String[mSelectedBabies.size()];
    
    int i = 0;
    for (Babies baby : mSelectedBabies) {
      babyIdList[i] = baby.getId();
      babyNameList[i] = baby.getDisplayScreenName();
      i++;
      
    }
    
    setResult(SUCCESS_RESULT_CODE, getIntent().putExtra(getResources().getString(R.string.who), babyNameList).putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", babyIdList));
    finish();
  }
  
  
  
}
