/*
 * Renders the items of a parsed article inside a list that also carries sponsor ads. Each content
 * item is either a text block shown in a TextView or a list of rows of spans laid out in a
 * TableLayout. The inherited ad code decides where ads go through the delegate set in the
 * constructor. That delegate reads firstCitationIndex, so a call to setFirstCitationIndex changes
 * ad placement for every check made after it.
 */
package com.beltenex.baby.native_article;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdHelper;
import com.beltenex.baby.ads.SponsorAdsAdapter;

import java.util.ArrayList;

public class ArticleAdsAdapter extends SponsorAdsAdapter {

	/**
	 * Stays -1 until setFirstCitationIndex is called; any value of 0 or less lets the delegate add
	 * ads with no limit.
	 */
	private int firstCitationIndex = -1;
	/**
	 * Fallback top padding in pixels, used only when no context is given; otherwise it is replaced
	 * by the dimension resource, truncated to int.
	 */
	private int topPadding = 20;


	public ArticleAdsAdapter(Context context, ArrayList<Object> articleWithMarkups) {
		super(context, articleWithMarkups);

		adHelper.setDoNotRemoveAdsOnError(true);

		if (context != null){
			topPadding = (int) context.getResources().getDimension(R.dimen.article_top_padding);
		}

		delegate = new AdHelper.ListViewAdsDelegate() {

			@Override
			public int heightModeInitialAdHeight() {					
				return initialAdHeight;
			}

			@Override
			public int heightModeSubsequentHeight() {					
				return subsequentAdHeight;
			}

			@Override
			public boolean heightModeShouldAddAd(ArrayList<Object> articleWithMarkups, int index, int numberOfAdsLoaded, int numberOfAdsAttempted) {
				// Example: with firstCitationIndex 5 and 2 ads attempted, an ad is allowed only
				// while index is at most 7 and at most 7 ads have loaded, so the limit moves down
				// the list as more ads are attempted.
				return ((firstCitationIndex <= 0) || (index <= (firstCitationIndex + numberOfAdsAttempted) && 
						(numberOfAdsLoaded <= (firstCitationIndex + numberOfAdsAttempted))));
			}

			@Override
			public int mode() {
				return 2;
			}

		};
	}


	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {

		TextView textView;
		TableLayout tableLayout;

		// Reuse the given view if it holds the article content layout, otherwise inflate it
		if (convertView == null) {
			// Inflate layout
			convertView = LayoutInflater.from(context).inflate(R.layout.native_article_content, parent, false);
			textView = (TextView) convertView.findViewById(R.id.native_article_text);
			tableLayout = (TableLayout) convertView.findViewById(R.id.tableLayout1);    			
		}
		else {
			textView = ((TextView) convertView.findViewById(R.id.native_article_text));
			tableLayout = ((TableLayout) convertView.findViewById(R.id.tableLayout1));

			// A recycled view without the text view belongs to another layout, so the content
			// layout is inflated fresh instead.
			if (textView == null){

				// Inflate layout
				convertView = LayoutInflater.from(context).inflate(R.layout.native_article_content, parent, false);
				textView = (TextView) convertView.findViewById(R.id.native_article_text);
				tableLayout = (TableLayout) convertView.findViewById(R.id.tableLayout1);

			}
		}

		Object item = getItem(position);

		// Items that are neither a CharSequence nor an ArrayList leave the view as it was last
		// bound.
		if (item instanceof CharSequence){
			textView.setVisibility(View.VISIBLE);
			tableLayout.setVisibility(View.GONE);

			// Padding is set on both branches because a recycled view keeps the padding of the
			// position it last showed; only the first item gets the top gap.
			if (position == 0){
				textView.setPadding(textView.getPaddingLeft(), 
						topPadding, 
						textView.getPaddingRight(), 
						textView.getPaddingBottom());
			}
			else {
				textView.setPadding(textView.getPaddingLeft(), 
						0, 
						textView.getPaddingRight(), 
						textView.getPaddingBottom());
			}

			textView.setText((CharSequence) item);
			// Makes link spans in the text respond to clicks.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (item instanceof ArrayList){
			textView.setVisibility(View.GONE);
			tableLayout.setVisibility(View.VISIBLE);
			// Clears rows left from an earlier binding of this recycled view before building new
			// ones.
			tableLayout.removeAllViews();

			// Array Of Rows
			ArrayList<ArrayList<Spannable>> itemRows = (ArrayList<ArrayList<Spannable>>) item;

			for(ArrayList<Spannable> row : itemRows)
			{	
				TableRow itemRow = new TableRow(context);
				itemRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				for (Spannable cell : row){
					TextView itemCell = new TextView(context);
					itemCell.setTextColor(Color.BLACK);
					// Zero width with weight 1 splits each row evenly between its cells.
					itemCell.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

					itemCell.setText(cell);
					itemCell.setMovementMethod(LinkMovementMethod.getInstance());

					itemRow.addView(itemCell);
				}

				tableLayout.addView(itemRow);
			}					
		}


		return convertView;
	}



	/**
	 * The ad delegate reads this on each check, so only placements decided after the call are
	 * affected.
	 */
	public void setFirstCitationIndex(int firstCitationIndex) {
		this.firstCitationIndex = firstCitationIndex;		
	}

}
