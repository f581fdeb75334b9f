/*
 * Shows a baby's word log as a gallery of cards that the user swipes sideways. Card 0 is a welcome
 * panel, each later card lists the words recorded in one month counted from the birth month, and
 * the last card is labelled "Beyond 2 Years". onCreate builds the card labels for the baby
 * selected in settings, then, from a posted runnable, attaches WordsViewAdapter, which inflates
 * each card and fills its ListView through WordsListAdapter from a per-month query.
 * dispatchTouchEvent intercepts touches inside the gallery, splits horizontal swipes from motion
 * meant for a card's contents, and turns short taps into clicks by hit-testing on-screen
 * rectangles. Add and edit open AddOrEditFavoriteOrWordActivity with request code 100, and a
 * successful result rebuilds the cards.
 */
package com.beltenex.baby.tracker;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseAdsActivity;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.ads.AdType;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.views.CustomGallery;
import com.beltenex.core.Tracking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Acts as its own gallery touch listener and gesture listener, but the real gesture handling lives
 * in dispatchTouchEvent.
 */
public class WordsActivity extends BaseAdsActivity implements GestureDetector.OnGestureListener, View.OnTouchListener{

	private static final String SECTION = "20";
	/**
	 * Base for the prop20 beacon values set on swipe and on the welcome card's add button.
	 */
	private static final String PAGE_NAME = "beltenex.com/app-bby-book-word/welcome";
	/**
	 * Sent as prop37 with every page-tracking call from this screen.
	 */
	private static final String SUPER_CENTER_NAME = "app-bby-book";
	/**
	 * Sent as prop38 with page tracking and also passed to the add/edit screen as its prop38
	 * extra.
	 */
	private static final String HEALTH_CENTER_NAME = "app-bby-words";
	
	
	private CustomGallery mGallery;
	private WordsViewAdapter mAdapter;
	/**
	 * One label per card. Only its size is used (card count, month lookup, swipe bounds), because
	 * card text is computed from the position.
	 */
	private ArrayList<String> mWordsIds = new ArrayList<String>();
	/**
	 * Raw screen coordinates of the last ACTION_DOWN inside the gallery. Move and up events
	 * measure their travel from here.
	 */
	private float mLastMotionX = 0, mLastMotionY = 0;
	private GestureDetector gestureDetector;
	/**
	 * One toast is reused, so repeated denied taps update a single toast instead of stacking new
	 * ones.
	 */
	private Toast lastToast;
	/**
	 * Used only for write-access checks. Card contents are loaded for the baby id stored in
	 * settings.
	 */
	private Babies currentBaby;
	/**
	 * Card background bitmap shared by every panel. It is reloaded in onResume because onPause
	 * recycles it.
	 */
	private BitmapDrawable wordsCard;
	/**
	 * Tri-state for the current gesture: null means not yet classified, true means motion goes to
	 * the card's contents, false means it is a swipe the gallery handles itself.
	 */
	private Boolean isInPicture = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "609", SECTION, "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
		currentBaby = BabyDataManager.getCurrentBaby(this);
		this.setContentView(R.layout.gallery);
		
		mGallery = (CustomGallery)findViewById(R.id.Gallery01);
		gestureDetector = new GestureDetector(this);
		mGallery.setOnTouchListener(this);
		
		// Must run before the adapter is built. If the selected baby is not found the list stays
		// empty and the gallery shows no cards.
		setWordsIds();

		((MasterActivity)getParent()).hideMenu();
		((MasterActivity)getParent()).hideRightSide();
		((MasterActivity)getParent()).setHeaderTextOnly(getResources().getString(R.string.words));

		// Deferred to the gallery's queue so the gallery has its measured width and height when
		// getView sizes the panels from them.
		mGallery.post(new Runnable(){
			public void run(){
				// do the following in the callback
				mAdapter = new WordsViewAdapter(WordsActivity.this, mWordsIds);
				setAdapter(mAdapter);
				
				Hashtable<String, String> params = new Hashtable<String,String>();
				params.put("pageName", "beltenex.com/app-bby-book-word/wordhome");
				params.put("prop37", SUPER_CENTER_NAME);
				params.put("prop38", HEALTH_CENTER_NAME);
				Tracking.getInstance(WordsActivity.this).OmnitureTrackingPage(params);
				
				// Runs after the adapter is attached, otherwise setSelection would have no items
				// to select.
				ifAnyWordMoveToCurrentDate();
			}
		});
	}

	@Override
	protected void onAdsGone() {
		
	}

	@Override
	protected void onAdsVisible() {

	}

	@Override
	protected void onChildScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


	 }
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Loaded before the panels are rebuilt so an empty card gets a live bitmap again after
		// onPause recycled the previous one.
		wordsCard = (BitmapDrawable) ImageUtil.getAssetImage(this, R.drawable.card_words, 0);

		if (mAdapter != null){
			// Forces getView on the visible cards, which reattaches wordsCard and re-runs the word
			// queries.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Strips and recycles the background bitmap of every attached card so it does not outlive
		// the paused screen. onResume then has to load a new one.
		int count = mGallery.getChildCount();
		BitmapDrawable wCard = null;
		for (int childIndex = 0; childIndex < count; childIndex++){
			if (mGallery.getChildAt(childIndex).findViewById(R.id.background) != null){
				wCard = (BitmapDrawable) mGallery.getChildAt(childIndex).findViewById(R.id.background).getBackground();
				if (wCard != null && wCard.getBitmap() != null){
					wCard.getBitmap().recycle();
				}

				mGallery.getChildAt(childIndex).findViewById(R.id.background).setBackgroundDrawable(null);
			}
		}
	}
		
	private void ifAnyWordMoveToCurrentDate() {
		
		// Falls back to baby id "1" when no selection has been saved.
		String babyIdStr = Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1");
		Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyIdStr);
		
		List<Words> allWords = Words.findManyByBaby(Application.get().getDatabaseManager(), babyIdStr);
		boolean anyWords = allWords.size() > 0;
		// Without any words the gallery stays on the welcome card. Otherwise it jumps to the card
		// for the current month.
		if(anyWords && baby != null){
			int mPos = getCurrentMonthIndex(baby.getDobAsDate());
			// A result of -1 means no card matches this month, and the selection is left as it is.
			if (mPos >=0){
				mGallery.setSelection(mPos);
			}
		}
	}
	
	/**
	 * Returns the first card whose month start equals the first of the current month, or -1.
	 * Example: a baby born three months ago matches card 4, because card 1 is the birth month.
	 */
	private int getCurrentMonthIndex(Date birthdate) {
		if (mWordsIds != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			// Uses day 1 and a date-only format, so the comparison ignores the day and the time of
			// day on both sides.
			String strDate = sdf.format(c.getTime());
			Calendar birthC = Calendar.getInstance();
			birthC.setTime(birthdate);
			for (int i = 0; i < mWordsIds.size(); i++) {
				// Get the current month based on the current date and baby's birth
				String nextMonth = sdf.format(getMonthForCard(birthC, i).getTime());
				if (nextMonth.equals(strDate)) { return i; }
			}
		}
		return -1;
	}
	/**
	 * Builds the card list: index 0 is the welcome card, 1 to 24 are the months starting with the
	 * birth month, and 25 is the "Beyond 2 Years" card.
	 */
	private void setWordsIds()
	{
		String babyIdStr = Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1");
		Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyIdStr);
		
		if (baby != null)
		{

			
			Date dob = baby.getDobAsDate();
			Calendar birthC = Calendar.getInstance();
			birthC.setTime(dob);

			for(int i = 0; i < 26; i++){
				mWordsIds.add("Month " + i);
			}
		}
	}
	
	public void setAdapter(BaseAdapter adapter)
	{
	    // Redraws the gallery whenever the adapter reports a change, for example after
	    // refreshList.
	    adapter.registerDataSetObserver(
	            new DataSetObserver(){
	                @Override
	                public void onChanged(){
	                    super.onChanged();
	                    mGallery.invalidate();
	                }
	            }
	    );
	    mGallery.setAdapter(adapter);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		float currentX = ev.getRawX();
		float currentY = ev.getRawY();

		// Capture touch events (down/up) to swallow all tap events when it was actually a swipe
		int[] location = new int[2];
		mGallery.getLocationOnScreen(location);
		Rect rectf = new Rect(location[0], location[1], location[0] + mGallery.getWidth(), location[1] + mGallery.getHeight());
		// Touches outside the gallery, such as on the ad or the header, take the normal dispatch
		// path.
		if (!rectf.contains((int)currentX, (int)currentY)) 
			return	super.dispatchTouchEvent(ev);

		switch (action) {
	        case MotionEvent.ACTION_DOWN: {
	            mLastMotionX = currentX;
	            mLastMotionY = currentY;
	            // The down event goes to both the children and the gallery, so either side can
	            // take over on the moves that follow.
	            this.mGallery.dispatchTouchEvent(ev);
	            return this.mGallery.onTouchEvent(ev);
	        }

	        case MotionEvent.ACTION_MOVE: {
	            int yDiff = (int) Math.abs(currentY -	mLastMotionY);
	            int xDiff = (int) Math.abs(currentX -	mLastMotionX);
	            
	            // A clearly horizontal drag is a swipe between cards, anything else stays in the card
	            boolean yLessThanXLimit = yDiff <= xDiff;
	            // A move is a swipe when it is at least as horizontal as vertical and reaches 5 px
	            // on one axis. Example: dx 8, dy 3 is a swipe; dx 2, dy 2 stays in the card.
	            boolean currentIsInPicture = !(yLessThanXLimit && ( yDiff >= 5 || xDiff >= 5));
	            
	            // The first move of a gesture fixes its initial classification.
	            if (this.isInPicture == null) {
	            	this.isInPicture = currentIsInPicture;
	            } else if (this.isInPicture && !currentIsInPicture && (ev.getEventTime() - ev.getDownTime() < 100)){                 
	            	// Converts the 0-based selection to a 1-based card number for tracking.
	            	int selectedGalleryPosInitial = this.mGallery.getSelectedItemPosition() + 1;

	            	Hashtable mBeacon = Application.get().getmBeacon();  
	            	mBeacon.put("prop20", PAGE_NAME + "_bby-nvswipe");
	            	
	            	// A leftward drag moves to the next card, capped at the card count; a
	            	// rightward drag moves to the previous card, never below 1. Example: from
	            	// index 3 (card 4), a left swipe tracks word-5.
	            	if (currentX - mLastMotionX < 0){
	            		if (selectedGalleryPosInitial < mWordsIds.size())	{
	            			selectedGalleryPosInitial = selectedGalleryPosInitial + 1;
	            		}		            		            	
	            	}
	            	else{
	            		if (selectedGalleryPosInitial > 1){
	            			selectedGalleryPosInitial = selectedGalleryPosInitial - 1;
	            		}		            		
	            	}
            		
            		final String MY_PAGE_NAME = "beltenex.com/app-bby-book-word/word-" + selectedGalleryPosInitial;

	    			Hashtable<String, String> params = new Hashtable<String,String>();
	    			params.put("pageName", MY_PAGE_NAME);
	    			params.put("prop37", SUPER_CENTER_NAME);
	    			params.put("prop38", HEALTH_CENTER_NAME);

	    			Tracking.getInstance(WordsActivity.this).OmnitureTrackingPage(params);
	    			
	    			// Once promoted to a swipe, the rest of the gesture goes to the gallery.
	    			this.isInPicture = false;
	            }
	            // In-card motion is dispatched to the card's children, such as the word list
	            // scrolling. A swipe goes straight to the gallery's own scrolling.
	            if(this.isInPicture){
	            	this.mGallery.dispatchTouchEvent(ev);
				}else{
					this.mGallery.onTouchEvent(ev);
	            }

	            // Move events are never reported as consumed to the window.
	            return false;
	        }
	        case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // If there was just a tap, handle the tap
        			if( Math.abs(mLastMotionX - currentX)	< 10	 && (ev.getEventTime() - ev.getDownTime() < 750)){
        				this.isInPicture = null;
        			View view = null;
        			Rect frame;
        			int count = mGallery.getChildCount();
        			for (int i = 0; i < count; i++) {
        				View child = mGallery.getChildAt(i);
        				int left = child.getLeft();
        				int right = child.getRight();
        				// The centred card is the first child that lies fully inside the gallery
        				// with a gap on both sides. Partly visible neighbours are skipped.
        				if (left > 0 && right < mGallery.getRight()) {
        					view = child;
        					break;
        				}
        			}
        			if(mGallery != null & view != null){
        				int[] xy= new int[2];
        				View clickedView;
        				// A visible background marks the welcome card, which only card 0 shows.
        				if(view.findViewById(R.id.background).getVisibility() == View.VISIBLE){// Welcome panel: only the add button reacts to taps
        					clickedView = view.findViewById(R.id.add_new_button);
        					clickedView.getLocationOnScreen(xy);

        					
        					frame = new Rect(xy[0],xy[1], xy[0]+clickedView.getWidth(),xy[1]+	clickedView.getHeight());
        					if(frame.contains((int)currentX,(int)currentY)){
        						clickedView.performClick();
        					}
        					// Consumed even on a miss, so taps on the welcome card never reach the
        					// gallery.
        					return true;
        				}
        				else{
        					clickedView = view.findViewById(R.id.plus_button);
	        				clickedView.getLocationOnScreen(xy);
        					frame = new Rect(xy[0],xy[1], xy[0]+clickedView.getWidth(),xy[1]+	clickedView.getHeight());
        					if(frame.contains((int)currentX,(int)currentY)){
	        					clickedView.performClick();
        						// Unlike the other hit branches, this one reports the tap as not
        						// consumed after clicking.
        						return false;
        					}
        				}
    				
    					ListView lv = (ListView)view.findViewById(R.id.list);
    					int eventCount = lv.getChildCount();
    					for (int i = 0; i < eventCount; i++) {
    						view = lv.getChildAt(i);
    						view.getLocationOnScreen(xy);
    						frame = new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
    						if (frame.contains((int)currentX, (int)currentY)) {
    							// Child views are only the visible rows, so the adapter position
    							// is the first visible position plus the child index.
    							int itemPos = lv.getFirstVisiblePosition() + i;
    							lv.performItemClick(view, itemPos, lv.getAdapter().getItemId(itemPos));
    							return true;
    						}
    					}
        			}
                return true;
            }else{
				// Not a tap: the gallery still gets the up or cancel event so it can finish its
				// scroll, and the gesture state is reset for the next touch.
				this.mGallery.onTouchEvent(ev);
                this.isInPicture = null;
				return false;
            }
            // getAction is not masked, so multi-touch pointer actions land here and are ignored.
            default:
            	return false;
        }
    }

	/**
	 * The GestureDetector callbacks all report nothing as handled, so the detector consumes no
	 * gallery touches.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
		       
	@Override	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}



	/**
	 * Builds one card per gallery position, sizing it from the gallery and loading that month's
	 * words into the card's list.
	 */
	private class WordsViewAdapter extends BaseAdapter{

		private Context mContext;
		private ArrayList<String> mWords;


		public WordsViewAdapter(Context context, ArrayList<String> words) {
			this.mContext = context;
			this.mWords = words;
		}

		@Override
		public int getCount() {
			return mWords.size();
		}

		@Override
		public Object getItem(int position) {
			return mWords.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every card reports id 0.
			return 0;
		}

		@Override
		public View getView(final int galleryChildPosition, View convertView, final ViewGroup parent) {

			if (convertView == null) {
				convertView =	View.inflate(mContext, R.layout.words_panel, null);
			}
			
			final View panelView = convertView;
			
			// Only the last position is the "Beyond 2 Years" card.
			final boolean isBeyondTwoYears = galleryChildPosition == this.getCount()-1?true:false;

			
			final int  panelWidth = 498;
			final int  panelHeight = 623;

			Gallery.LayoutParams params = (Gallery.LayoutParams) panelView.getLayoutParams();

				float galleryWidth = mGallery.getWidth();
				float widthRatio = (float)0.8;
				float width = galleryWidth*widthRatio;
				float galleryHeight = mGallery.getHeight();
				// Keeps the 498:623 panel aspect at 80% of the gallery width, capped by the
				// gallery height. Example: a 500 x 700 gallery gives width 400 and height 400 x
				// 623 / 498, which is about 500.
				float heightRatio =	panelHeight*width/((float)panelWidth);
				int height = (int)Math.min(galleryHeight, heightRatio);	

				// A recycled panel keeps the layout params it already has. New ones are only made
				// when the panel has none.
				if (params == null) {
					params = new Gallery.LayoutParams((int)width, height);
				}			
				panelView.setLayoutParams(params);
				panelView.setFocusable(false);
				
				String babyIdStr = Settings.singleton(getApplicationContext()).getSetting("preference_selected_baby", "1");
				final Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", babyIdStr);
				
				if (baby != null)
				{
					((TextView)panelView.findViewById(R.id.name)).setText(baby.getDisplayScreenName() + "'s Words");
				}
				
				// Card 0 shows the welcome background. Every other card shows the list layout
				// instead.
				if (galleryChildPosition == 0)
				{
					panelView.findViewById(R.id.list_layout).setVisibility(View.GONE);
					panelView.findViewById(R.id.background).setVisibility(View.VISIBLE);
					((TextView)panelView.findViewById(R.id.title)).setText("Words");
						}
				else
				{
					panelView.findViewById(R.id.background).setVisibility(View.GONE);
					panelView.findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
				}
				
				
				if (galleryChildPosition != 0)
				{
					
					if (baby != null)
					{
						((TextView)panelView.findViewById(R.id.name)).setText(baby.getDisplayScreenName() + "'s Words");
					}
					
					
					
					if(isBeyondTwoYears){
						((TextView)panelView.findViewById(R.id.month)).setText("Beyond 2 Years");	
					}else{
						// A fresh calendar is needed because getDateAsString changes the one it is
						// given. If the baby is missing, the label is counted from today.
						Calendar wordsCal = Calendar.getInstance();
						if (baby != null)
						{
							wordsCal.setTime(baby.getDobAsDate());
						}
						
						((TextView)panelView.findViewById(R.id.month)).setText(getDateAsString(wordsCal,galleryChildPosition));
					}		
				}
				
				// The plus button adds a word dated to the card that is selected when it is
				// clicked, not to the card this listener was built for.
				panelView.findViewById(R.id.plus_button).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (currentBaby != null && currentBaby.hasWriteAccess())
						{
							Intent intent = new Intent(WordsActivity.this, AddOrEditFavoriteOrWordActivity.class);

							int selectedGalleryPosInitial = getSelectedGalleryPosition();

							Hashtable mBeacon = Application.get().getmBeacon();  
							// Card number is 1-based for tracking, while getMonthForCard takes the
							// 0-based position.
							int cardNumber = selectedGalleryPosInitial + 1;
							String pageNameEx = "beltenex.com/app-bby-book-word/word-" + cardNumber + "_bby-bb-add_" + cardNumber;
							mBeacon.put("prop20", pageNameEx);


							Calendar wordsCal = Calendar.getInstance();
							if (baby != null)
							{
								wordsCal.setTime(baby.getDobAsDate());
							}						
						
							// Passed as the start of the selected card's month, in milliseconds.
							intent.putExtra("WordsDate", getMonthForCard(wordsCal, selectedGalleryPosInitial).getTimeInMillis());
							intent.putExtra("BabyBookType", "Words");

							final String MY_PAGE_NAME = "beltenex.com/app-bby-book-word/addword";

							intent.putExtra("pageName", MY_PAGE_NAME);
							intent.putExtra("prop38", HEALTH_CENTER_NAME);

							startActivityForResult(intent, 100);
						}
						else
						{
							if (lastToast == null)
					        {
								lastToast = Toast.makeText(WordsActivity.this, "You do not have write access for this baby.", Toast.LENGTH_SHORT);
					        }
							
							lastToast.setText("You do not have write access for this baby.");
							lastToast.show();
						}

					}
				});		
				
				Calendar wordsCal = Calendar.getInstance();
				if (baby != null)
				{
					wordsCal.setTime(baby.getDobAsDate());
				}				
				
				// Queries the words for this card's month start. The last card passes the
				// beyond-two-years flag.
				List<Words> words = Words.findManyByDate(Application.get().getDatabaseManager(), babyIdStr, getMonthForCard(wordsCal, galleryChildPosition), isBeyondTwoYears);
	
				if (baby != null)
				{
					((TextView)panelView.findViewById(R.id.title)).setText(baby.getDisplayScreenName() + "'s Words");
				}
				
				
				
				if (words.size() > 0)
				{
					ListView lv = (ListView)panelView.findViewById(R.id.list); 
					panelView.findViewById(R.id.list).setVisibility(View.VISIBLE);
					WordsListAdapter adapter = new WordsListAdapter(mContext, words);
					setAdapter(lv, adapter);
					
					panelView.findViewById(R.id.no_words_image).setVisibility(View.GONE);
			        panelView.findViewById(R.id.header_divider).setVisibility(View.VISIBLE);	
				}
				else
				{
					// Empty cards get the shared bitmap as their background, which is the bitmap
					// onPause later recycles.
					panelView.findViewById(R.id.background).setBackgroundDrawable(wordsCard);
					panelView.findViewById(R.id.list).setVisibility(View.GONE);
					panelView.findViewById(R.id.no_words_image).setVisibility(View.VISIBLE);
					panelView.findViewById(R.id.header_divider).setVisibility(View.GONE);					
				}				
								
				// Unlike the plus button, this one passes no WordsDate extra.
				panelView.findViewById(R.id.add_new_button).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (currentBaby != null && currentBaby.hasWriteAccess())
						{
							Hashtable mBeacon = Application.get().getmBeacon();  
							mBeacon.put("prop20", PAGE_NAME + "_bby-bb-add_wel");
							
							
								Intent intent = new Intent(WordsActivity.this, AddOrEditFavoriteOrWordActivity.class);
								intent.putExtra("BabyBookType", "Words");

								final String MY_PAGE_NAME = "beltenex.com/app-bby-book-word/addword";

								intent.putExtra("pageName", MY_PAGE_NAME);
								intent.putExtra("prop38", HEALTH_CENTER_NAME);

								startActivityForResult(intent, 100);
						}
						else
						{
							if (lastToast == null)
					        {
								lastToast = Toast.makeText(WordsActivity.this, "You do not have write access for this baby.", Toast.LENGTH_SHORT);
					        }
							
							lastToast.setText("You do not have write access for this baby.");
							lastToast.show();
						}

					}
				});
			
				return convertView;
			}
		

		/**
		 * Wires a card's word list: redraw on change, and open the edit screen when a row is
		 * clicked.
		 */
		public void setAdapter(final ListView lv, BaseAdapter adapter)
		{
		    adapter.registerDataSetObserver(
		            new DataSetObserver(){
		                @Override
		                public void onChanged(){
		                    super.onChanged();
		                    lv.invalidate();
		                }
		            }
		    );
		    
		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The clicked row's Words object supplies every extra for the edit screen.
					Words word = (Words)lv.getItemAtPosition(position);

					Intent intent = new Intent(WordsActivity.this, AddOrEditFavoriteOrWordActivity.class);
					
					int selectedGalleryPosInitial = mGallery.getSelectedItemPosition();

					Hashtable mBeacon = Application.get().getmBeacon();  
					// Mixes a 1-based card number with the 0-based row position.
					String pageNameEx = "beltenex.com/app-bby-book-word/word-" + (selectedGalleryPosInitial + 1) + "_bby-bb-add_" + position;
					mBeacon.put("prop20", pageNameEx);

					
					intent.putExtra("BabyBookType", "Words");
					intent.putExtra("Title", word.getTitle());
					intent.putExtra("Date", word.getDateAsString());
					intent.putExtra("Note", word.getNote());
					intent.putExtra("WordsId", word.getId());
					intent.putExtra("PhotoId", word.getPhotoId());
					intent.putExtra("VideoId", word.getVideoId());

					final String MY_PAGE_NAME = "beltenex.com/app-bby-book-word/editword";

					intent.putExtra("pageName", MY_PAGE_NAME);
					intent.putExtra("prop38", HEALTH_CENTER_NAME);

					startActivityForResult(intent, 100);
				}
			});
		    
		    lv.setAdapter(adapter);
		}

		
		/**
		 * Swaps in the label list and notifies, which rebuilds the visible cards and re-queries
		 * their words.
		 */
		public void refreshList(ArrayList<String> words)
		{
			mWords = words;
			this.notifyDataSetChanged();
		}
		
	}
		
	/**
	 * Row adapter for one card's words. Each row shows the title, the date, and at most one media
	 * icon.
	 */
	private class WordsListAdapter extends BaseAdapter{

		private Context mContext;
		private List<Words> mWords;

		
		public WordsListAdapter(Context context, List<Words> notes) {
			this.mContext = context;
			this.mWords = notes;
		}

		@Override
		public int getCount() {
			return mWords.size();
		}

		@Override
		public Object getItem(int position) {
			return mWords.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so performItemClick and onItemClick always receive id 0.
			return 0;
		}
		
	    private String getDateAsString(long timeInMillis){
	        return DateFormat.format("MMM dd, yyyy",timeInMillis).toString();
	    }
		
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

				if (convertView == null) {
					convertView =	View.inflate(mContext, R.layout.favorites_list_item, null);
				}
			
				Words word =  mWords.get(position);
			
				int photoId = word.getPhotoId();
				int videoId = word.getVideoId();
				
				// A photo takes precedence: a word with both a photo and a video shows only the
				// camera icon.
				if (photoId > 0)
				{
					convertView.findViewById(R.id.camera).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.video).setVisibility(View.GONE);
				}
				else if (videoId > 0)
				{
					convertView.findViewById(R.id.camera).setVisibility(View.GONE);
					convertView.findViewById(R.id.video).setVisibility(View.VISIBLE);
				}
				else
				{
					convertView.findViewById(R.id.camera).setVisibility(View.GONE);
					convertView.findViewById(R.id.video).setVisibility(View.GONE);
				}

				String title = word.getTitle();
				((TextView)convertView.findViewById(R.id.title)).setText(title);
				
				long date = word.getDate();
				((TextView)convertView.findViewById(R.id.date)).setText(getDateAsString(date));
				
				return convertView;
			}

		
	}
	
	/**
	 * Changes the month of the given calendar by position - 1 before formatting it, so callers
	 * pass a calendar they do not reuse.
	 */
	private String getDateAsString(Calendar dob, int position) {

		dob.set(Calendar.MONTH, dob.get(Calendar.MONTH)+position-1);
		return DateFormat.format("MMM, yyyy", dob).toString();
	}
	
	/*
	 * Start of the month shown on the given card, counted from the birth month
	 */
	private Calendar getMonthForCard(Calendar birthC, int currentCard) {
		Calendar newC = new GregorianCalendar();

    	try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
			// Formatting to month/year and parsing it back gives the first of the birth month at
			// midnight. If this fails, newC keeps the current time.
			newC.setTime(dateFormat.parse(dateFormat.format(birthC.getTime())));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Example: for birth month M, card 0 is M - 1, card 1 is M and card 3 is M + 2. Month
		// overflow rolls into the next year.
		newC.set(Calendar.MONTH, newC.get(Calendar.MONTH)+currentCard-1);
		return newC;
	}
	
	/**
	 * 0-based index of the card the gallery has selected.
	 */
	public	int getSelectedGalleryPosition(){
		return mGallery.getSelectedItemPosition();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 100 && resultCode == RESULT_OK){
			// After a successful add or edit, rebuilds the cards with the same labels so their
			// word queries run again.
			mAdapter.refreshList(mWordsIds);
		}
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		// Drops the reference to the shared bitmap once the activity is gone.
		wordsCard = null;
	}

	/**
	 * Hands gallery touches to the gesture detector and reports whatever it returns.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}


}
