/*
 * Lets the user type a title for a new memory, pick a memory category from a spinner, and store
 * both as a user-created Memories row for the current baby. onCreate wires the screen: a text
 * watcher shows a character count in the header, and intent extras prefill the title and supply
 * the initial type, the tracking names and an optional custom header that hides the spinner. The
 * type field is shared state: it is set from the intent, replaced by each spinner selection, then
 * turned into a lowercase key in onSaveClick before saveNewMemoryTitle writes the row. A blank
 * title shows the SHOW_ERROR dialog; otherwise the title and new row id go back as RESULT_OK,
 * while cancel returns RESULT_CANCELED.
 */
package com.beltenex.baby.capture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.tracker.TrackerTotalUIHelper;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.UUID;

public class AddCustomTitleActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
  private EditText titleText;

  /**
   * Spinner labels; onSaveClick matches each label by text to a stored key, so renaming an entry
   * here needs the same change there.
   */
  private final static String[] mMemoryChoices = 
      new String[] {"Other", "My Arrival", "Firsts", "Unforgettable", "Family & Friends", "Holidays"};

  /**
   * Dialog id passed to showDialog and handled in onCreateDialog.
   */
  private final static int SHOW_ERROR = 1;
  
  /**
   * Memory category: starts from the intent extra, is replaced by the label of each spinner
   * selection, and is rewritten into a lowercase key on save.
   */
  private String type = "";
  private String mPageName;
  private String mSuperCenterName;
  private TextView mHeaderTitle;
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_custom_title);
    
    View header = findViewById(R.id.header);
    TrackerTotalUIHelper.configureHeaderColorWithCurrentSelectedBaby(this, header);
    
    mHeaderTitle = (TextView) findViewById(R.id.caption_header);
    
    titleText = (EditText) findViewById(R.id.userTitle);
    titleText.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Writes into the same view as the custom header, so typing replaces that header; seven
        // characters show "7/25", and an emptied field shows nothing.
        mHeaderTitle.setText(s.length() > 0 ? (s.length() + "/25") : "");
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
      
    });

    // check for a search string we are passed on add
    Intent pintent = getIntent();
    String search = pintent.getStringExtra("com.beltenex.baby.capture.SEARCH_STRING");
    if (search != null && !search.equalsIgnoreCase("")) {
      // The watcher is already attached, so this prefill updates the header count before the
      // custom header check below runs.
      titleText.setText(search);
    }

    // memory type passed in by the caller
    type = pintent.getStringExtra("com.beltenex.baby.EXTRA_MEMORY_TYPE");

    mPageName = pintent.getStringExtra("pageName");
    mSuperCenterName = pintent.getStringExtra("prop37");

    // Customize the header text if it is passed in
    String header_string = pintent.getStringExtra("com.beltenex.baby.journal.CUSTOM_TITLE_HEADER");

    // A custom header replaces the counter text and hides the category spinner and its section
    // header.
    if (header_string != null) {
      TextView desc = (TextView) findViewById(R.id.caption_header);
      desc.setText(header_string);
      findViewById(R.id.titleSpinner).setVisibility(View.GONE);
      findViewById(R.id.section_header).setVisibility(View.GONE);
    }

    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, mMemoryChoices);
    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner s1 = (Spinner) findViewById(R.id.titleSpinner);
    s1.setAdapter(adapter1);
    s1.setOnItemSelectedListener(this);
  }

  protected void onResume() {
    super.onResume();

    // Page-tracking values; prop37 is sent only when a non-empty value was passed in.
    Hashtable<String, String> values = new Hashtable<String, String>();
    values.put("pageName", mPageName);
    if (mSuperCenterName != null && mSuperCenterName.length() > 0)
      values.put("prop37", mSuperCenterName);
    Tracking.getInstance(this).OmnitureTrackingPage(values);
  }
  
  protected void onPause() {
    super.onPause();
    // Hides the soft keyboard so it does not stay open after this screen loses focus.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
  }

  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Takes the shown label, not the position; the cast relies on simple_spinner_item rows being
    // TextViews.
    type = ((TextView) view).getText().toString();
  }

  public void onNothingSelected(AdapterView<?> parent) {
  }

  public void onSaveClick(View view) {
    String newMemoryTitle = titleText.getText().toString();
    
    // Whitespace-only titles count as empty and are rejected, but a valid title is saved and
    // returned untrimmed.
    if (newMemoryTitle.trim().equalsIgnoreCase("")) {
      showDialog(SHOW_ERROR);
      return;
    }
    
    // Case-insensitive label-to-key mapping, e.g. "Family & Friends" becomes "familyandfriends";
    // any other value, such as a key already passed in the intent, is kept unchanged.
    if (type.equalsIgnoreCase("My Arrival")) {
      type = "myarrival";
    } else if (type.equalsIgnoreCase("Firsts")) {
      type = "firsts";
    } else if (type.equalsIgnoreCase("Unforgettable")) {
      type = "unforgettable";
    } else if (type.equalsIgnoreCase("Family & Friends")) {
      type = "familyandfriends";
    } else if (type.equalsIgnoreCase("Holidays")) {
      type = "holidays";
    } else if (type.equalsIgnoreCase("Other")) {
      type = "other";
    }

    long memoryID = saveNewMemoryTitle(newMemoryTitle, type);

    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/customtitle_bby-bb_addtitle");
    // Reuses the launching intent, so its original extras return with the result alongside the new
    // title and memory id.
    Intent returnIntent = getIntent();

    returnIntent.putExtra("com.beltenex.baby.capture.EXTRA_MEMORY_TITLE", newMemoryTitle);
    returnIntent.putExtra("com.beltenex.baby.EXTRA_MEMORY_ID", memoryID);
    setResult(RESULT_OK, returnIntent);
    finish();
  }

  public void onCancelClick(View view) {
    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book/customtitle_bby-bb_cncl");
    setResult(RESULT_CANCELED);
    finish();
  }
  
  /**
   * Builds an active, user-created memory owned by the server user id, links it to the current
   * baby when one exists, saves it, and returns its id. An empty title is stored as "Untitled".
   */
  private long saveNewMemoryTitle(String title, String type) {
    Memories newMemory = new Memories(Application.get().getDatabaseManager());
    newMemory.setActive(1);
    if (title.length() <= 0) {
      title = "Untitled";
    }
    newMemory.setTitle(title);
    newMemory.setType(type);
    newMemory.setUserCreated(1);

    newMemory.setUserId(BabyUtils.getServerId(this));
    // Universal id is the letter u followed by a random UUID string, e.g. 37 characters in all.
    newMemory.setUniversalMemoryId("u" + UUID.randomUUID().toString());

    Babies currentBaby = BabyDataManager.getCurrentBaby(this);
    if (currentBaby != null) {
      newMemory.setBabyGuid(currentBaby.getGuid());
    }
    
    // Save this new title to the db
    newMemory.save();
    // Id is read only after save(), which is why the save comes first.
    return newMemory.getId();
  }
  
  /**
   * The base class gets the first chance to build the dialog; here only SHOW_ERROR builds one, and
   * any other id returns null.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = super.onCreateDialog(id);
    if (dialog != null) {
      return dialog;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    switch (id) {
      case SHOW_ERROR:
        builder.setTitle("Error");
        builder.setMessage("Please enter a title.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        return builder.create();

      default:
        break;
    }
    return null;
  }
}
