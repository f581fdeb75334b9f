/*
 * Lists relationship names from a string resource and returns the tapped one to the caller as the
 * relationship result extra. A tap first sets the beacon's prop20 to the page name plus a short
 * code for seven known names, matched ignoring case. It then sets the result and finishes.
 * onResume reports a page view and resets prop20 to the bare page name, so a name with no code
 * leaves that value in place.
 */
package com.beltenex.baby.babyProfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class RelationshipActivity extends BaseActivity {
	
	private final String mPageName = "beltenex.com/app-bby-profile/relationship";	
	private final String mSuperCenterName = "app-bby-profile";
    ListView mListView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.relationship_listview);
        
        mListView = (ListView) findViewById(R.id.list);
        
        RelationshipAdapter adapter = new RelationshipAdapter(this, getResources().getStringArray(R.array.relationships));
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            	// The array is read again from resources, so the name matches what the adapter
            	// shows at that position. All item ids are 0, so position is the only key.
            	String array[] = getResources().getStringArray(R.array.relationships);
            	String relationship = array[position];
            	// Matching ignores case, so "mother" also gets the mthr code. A name outside these
            	// seven gets no code, and prop20 keeps its earlier value, normally the page name
            	// from onResume.
            	if(relationship.equalsIgnoreCase("Mother")) {
            		Application.get().getmBeacon().put("prop20", mPageName+"_bby-prf-rltnshp_mthr");
            	}
            	else if(relationship.equalsIgnoreCase("Father")) {
            		Application.get().getmBeacon().put("prop20", mPageName+"_bby-prf-rltnshp_fthr");
            	}
            	else if(relationship.equalsIgnoreCase("Nanny")) {
            		Application.get().getmBeacon().put("prop20", mPageName+"_bby-prf-rltnshp_nny");
            	}
            	else if(relationship.equalsIgnoreCase("Babysitter")) {
            		Application.get().getmBeacon().put("prop20", mPageName+"_bby-prf-rltnshp_bstr");
            	}
            	else if(relationship.equalsIgnoreCase("Relative")) {
            		Application.get().getmBeacon().put("prop20", mPageName+"_bby-prf-rltnshp_rltv");
            	}
            	else if(relationship.equalsIgnoreCase("Nurse")) {
            		Application.get().getmBeacon().put("prop20", mPageName+"_bby-prf-rltnshp_nrs");
            	}
            	else if(relationship.equalsIgnoreCase("Caregiver")) {
            		Application.get().getmBeacon().put("prop20", mPageName+"_bby-prf-rltnshp_cgvr");
            	}
                Intent intent = new Intent(RelationshipActivity.this, AddOrEditBabyProfileActivity.class);
                // The extra carries the display string exactly as it appears in the resource
                // array, not the tracking code.
                intent.putExtra("relationship", relationship);
                RelationshipActivity.this.setResult(RESULT_OK, intent);
                RelationshipActivity.this.finish();
            }
        });
    }
    
    //Override onResume() for Omniture Tracking
 	@Override
 	protected void onResume() {
 		super.onResume();
 		
 		Hashtable<String, String> params = new Hashtable<String, String>();
 		params.put("pageName", mPageName);
 		params.put("prop37", mSuperCenterName);

 		/* Send Omnitution tracking for visiting this page */
 		Tracking.getInstance(this).OmnitureTrackingPage(params);
 		// Resetting prop20 here clears any code left by an earlier tap before the next one.
 		Application.get().getmBeacon().put("prop20", mPageName);
 	}

	/**
	 * Finishes without a result, so the caller gets RESULT_CANCELED.
	 */
	public void onLeftButtonClick(View v) {    	
    	finish();
    }
    
    public class RelationshipAdapter extends BaseAdapter {

        Context mContext;
        String[] mNames;

        public RelationshipAdapter(Context c, String[] names) {
            mContext = c;
            mNames = names;
        }

        @Override
        public int getCount() {
            return mNames.length;
        }

        @Override
        public Object getItem(int position) {
            return mNames[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which is why the click handler looks names up by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and a new one is inflated only when none is given. The
            // label is always rewritten, so a reused row never shows a stale name.
            View v = convertView;
            if (v == null) {
                v = View.inflate(mContext, R.layout.relationship_entry, null);
            }
            TextView relationship = (TextView) v.findViewById(R.id.relationship);
            relationship.setText(mNames[position]);
            
            return v;
        }

    }
}
