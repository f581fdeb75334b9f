/*
 * Shows a list of named color swatches and returns the chosen color string to the caller as the
 * color_id result extra. Names and color values come from two resource arrays in matching order,
 * and the adapter pairs them by position. Each visit reports a page view in onResume and sets the
 * beacon's prop20 to the page name. A pick overwrites prop20 with a per-color tag just before the
 * activity finishes.
 */
package com.beltenex.baby.babyProfile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

public class ColorActivity extends BaseActivity {
	private static final String PAGE_NAME = "beltenex.com/app-bby-profile/color";
	private static final String SUPER_CENTER_NAME = "app-bby-profile";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.color_listview);
        
        ListView listview = (ListView) findViewById(R.id.list);
        
        // The adapter's count comes from the names array, so the colors array must be at least as
        // long, or getView reads past its end.
        RelationshipAdapter adapter = new RelationshipAdapter(this, getResources().getStringArray(R.array.colorNames), getResources().getStringArray(R.array.colors));
        listview.setAdapter(adapter);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
                Intent intent = new Intent(ColorActivity.this, AddOrEditBabyProfileActivity.class);
                // The extra holds the same color string the swatch was painted with. It is looked
                // up by position because every item id is 0.
                intent.putExtra("color_id", getResources().getStringArray(R.array.colors)[position]);
                // The tag ends with the lowercased first letter of the color name, so a name such
                // as Green gives "_bby-prf-color_g". Two names with the same first letter give the
                // same tag, and an empty name makes charAt throw.
                Application.get().getmBeacon().put("prop20", PAGE_NAME + "_bby-prf-color_"+getResources().getStringArray(R.array.colorNames)[position].toLowerCase().charAt(0));
                ColorActivity.this.setResult(RESULT_OK, intent);
                ColorActivity.this.finish();
            }
        });
    }
    
    //Override onResume() for Omniture Tracking
 	@Override
 	protected void onResume() {
 		super.onResume();
 		
 		Hashtable<String, String> params = new Hashtable<String, String>();
 		params.put("pageName", PAGE_NAME);
 		params.put("prop37", SUPER_CENTER_NAME);

 		/* Send Omnitution tracking for visiting this page */
 		Tracking.getInstance(this).OmnitureTrackingPage(params);
 		// prop20 is reset to the bare page name on each resume, replacing any tag left by an
 		// earlier pick.
 		Application.get().getmBeacon().put("prop20", PAGE_NAME);	
 	}

	/**
	 * Finishes without calling setResult, so the caller gets RESULT_CANCELED and no extra.
	 */
	public void onLeftButtonClick(View v) {    	
    	finish();
    }
    
    public class RelationshipAdapter extends BaseAdapter {

        Context mContext;
        String[] mNames;
        String[] mImageIds;

        public RelationshipAdapter(Context c, String[] names, String[] imageIds) {
            mContext = c;
            mNames = names;
            mImageIds = imageIds;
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
            // Every row reports id 0, so callers must use the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and a new one is inflated only when convertView is null.
            // Both the swatch and the label are rewritten, so no old values show through.
            View v = convertView;
            if (v == null) {
                v = View.inflate(mContext, R.layout.color_entry, null);
            }
            
            // Color.parseColor throws IllegalArgumentException for a value it cannot parse, which
            // fails drawing that row.
            v.findViewById(R.id.baby_color_view).setBackgroundColor(Color.parseColor(mImageIds[position]));
            TextView relationship = (TextView) v.findViewById(R.id.baby_color_id);
            relationship.setText(mNames[position]);
            
            return v;
        }

    }
}
