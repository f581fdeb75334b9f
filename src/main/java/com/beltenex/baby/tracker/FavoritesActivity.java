/*
 * Shows the selected baby's favorites as a horizontally swiped gallery of 13 category cards, all
 * inside a MasterActivity parent. Each card either lists the saved favorites of its category in a
 * nested ListView or shows a placeholder card image with an add button. Touches over the gallery
 * are routed by hand in dispatchTouchEvent, which splits taps, moves within a card and horizontal
 * swipes. Placeholder bitmaps are cached three at a time and recycled in onPause; onResume resets
 * the cache before the adapter redraws. Add and edit screens start with request code 100, and a
 * successful result refreshes the gallery.
 */
package com.beltenex.baby.tracker;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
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
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.views.CustomGallery;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.List;

public class FavoritesActivity extends BaseAdsActivity implements GestureDetector.OnGestureListener {

	private static final  String PAGE_NAME = "beltenex.com/app-bby-book-fav/fav";
	private static final String SECTION = "19";
    private static final String SUPER_CENTER_NAME = "app-bby-book";
    private static final String HEALTH_CENTER_NAME = "app-bby-favorites";
	/**
	 * Screen coordinates of the last ACTION_DOWN, used to measure how far and in which direction a
	 * gesture moved.
	 */
	private float mLastMotionX = 0;
	private float mLastMotionY = 0;

	/**
	 * Icon and title per category, indexed by gallery position in the same order as mFavoriteIds,
	 * so position 0 is soothers and 12 is places.
	 */
	private Pair<Integer, String>[] mTitles;
	private int mFavoriteIds[];
	
    private CustomGallery mGallery;
    private FavoritesViewAdapter mAdapter;
    /**
     * Null until the first move of a gesture decides it; true sends moves into the card's views,
     * false sends them to the gallery as a swipe.
     */
    private Boolean isInPicture = null;
	/**
	 * Three slots keyed by position modulo 3; onResume creates it, so getView needs onResume to
	 * have run first.
	 */
	private DrawableModel[] mDrawableModelArray;

    /**
     * Gallery position to select first, read from the "galleryindex" extra and applied when the
     * adapter is set.
     */
    private int index = 0;
	/**
	 * One Toast is kept and its text reset, so repeated denied taps reuse it rather than stacking
	 * new ones.
	 */
	private Toast lastToast;
	private Babies currentBaby;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState, "609", "19", "0", "1006", AdType.BANNER_AD, "252319", 0, 0);
        setContentView(R.layout.gallery);
		// Used only for the write-access check in the add listeners; the adapter reads the baby
		// name separately through the saved preference id.
		currentBaby = BabyDataManager.getCurrentBaby(this);
        mGallery = (CustomGallery) findViewById(R.id.Gallery01);

        setResourceIds();

        Intent intent = getIntent();
        index = intent.getIntExtra("galleryindex", 0);



        ((MasterActivity)getParent()).hideMenu();
        ((MasterActivity)getParent()).hideRightSide();
		((MasterActivity)getParent()).setHeaderTextOnly(getResources().getString(R.string.favorites));

	
        // the adapter needs the gallery's measured size, so it is created once the gallery is laid out
        mGallery.post( new Runnable(){

			@Override
			public void run() {
	            mAdapter = new FavoritesViewAdapter(FavoritesActivity.this, mFavoriteIds);
	            setAdapter(mAdapter);

				Hashtable<String, String> beacon = new Hashtable<String, String>();
				// Only category type 0 is checked here, so the choice between the two soothers
				// page names ignores the starting index.
				if (Favorites.hasType(Application.get().getDatabaseManager(), 0, Integer.parseInt( Settings.singleton(FavoritesActivity.this).getSetting( "preference_selected_baby", "1") )))
				{
					beacon.put("pageName", "beltenex.com/app-bby-book-fav/soothers");
				}
				else
				{
					beacon.put("pageName", "beltenex.com/app-bby-book-fav/welcome-soothers");
				}
				beacon.put("prop37", SUPER_CENTER_NAME);
				beacon.put("prop38", HEALTH_CENTER_NAME);	// healthCenterName
				Tracking.getInstance(FavoritesActivity.this).OmnitureTrackingPage(beacon);
			}
        	
        });

    }

    /**
     * Runs after onCreate and before the posted runnable, so on first start mAdapter is still null
     * and only the cache is created.
     */
    @Override
	public void onResume() {
		super.onResume();
		// A new empty cache forces getView to reload card images, because onPause may have
		// recycled the ones held before.
		mDrawableModelArray = new DrawableModel[3];
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Walks only the card views the gallery currently holds; their background bitmaps are
		// recycled and detached so no view keeps a recycled bitmap.
		int total = mGallery.getChildCount();
    	for(int i = 0; i < total; i++)
    	{
    		View view = mGallery.getChildAt(i).findViewById(R.id.background);
    		if(view != null)
    		{
    			BitmapDrawable drawable = (BitmapDrawable) view.getBackground();
    			if(drawable != null && drawable.getBitmap() != null) {
	    			drawable.getBitmap().recycle();
    			}

    			view.setBackgroundDrawable(null);
    		}
    	}
    	// Asks the VM to collect after the bitmaps are released.
    	System.gc();
	}

    private void setResourceIds()
    {
    	// Placeholder card images, one per category; this array's length sets the gallery's item
    	// count.
    	mFavoriteIds = new int[]{
				R.drawable.card_soothers,
	            R.drawable.card_foods,
	            R.drawable.card_books,
	            R.drawable.card_videos,
	            R.drawable.card_tvfriends,
	            R.drawable.card_animals,
	            R.drawable.card_games,
	            R.drawable.card_toys,
	            R.drawable.card_colors,
	            R.drawable.card_songs,
	            R.drawable.card_babysitters,
	            R.drawable.card_clothes,
	            R.drawable.card_places            
            };
    	
    	mTitles = new Pair[] {
				new Pair<Integer, String>(R.drawable.fav_soother, "Favorite Soothers"),
				new Pair<Integer, String>(R.drawable.fav_food, "Favorite Foods"),
				new Pair<Integer, String>(R.drawable.fav_books, "Favorite Books"),
				new Pair<Integer, String>(R.drawable.fav_video, "Favorite Videos"),
				new Pair<Integer, String>(R.drawable.fav_tvfriends, "Favorite TV Friends"),
				new Pair<Integer, String>(R.drawable.fav_animal, "Favorite Animals"),
				new Pair<Integer, String>(R.drawable.fav_games, "Favorite Games"),
				new Pair<Integer, String>(R.drawable.fav_toy, "Favorite Toys"),
				new Pair<Integer, String>(R.drawable.fav_color, "Favorite Colors"),
				new Pair<Integer, String>(R.drawable.fav_song, "Favorite Songs"),
				new Pair<Integer, String>(R.drawable.fav_babysitter, "Favorite Babysitter"),
				new Pair<Integer, String>(R.drawable.fav_clothes, "Favorite Clothes"),
				new Pair<Integer, String>(R.drawable.fav_place, "Favorite Places")
    	};

    	
    }

    /**
     * Each data change invalidates the gallery so cards redraw, then the starting index from the
     * intent is selected.
     */
    public void setAdapter(BaseAdapter adapter) {
    	adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				mGallery.invalidate();
			}
    	});
		mGallery.setAdapter(adapter);
    	mGallery.setSelection(index, true);
    }
    
	/**
	 * These gesture callbacks consume nothing and do nothing; all touch routing happens in
	 * dispatchTouchEvent.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
    /**
     * Handles touches over the gallery without calling super, so the value returned here is all
     * the system gets for them; touches elsewhere take the normal path.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
    	boolean isHandled = false;
		int x;
		int y;
        int action = event.getAction();
        float currentX = event.getRawX();
        float currentY = event.getRawY();
		int location[] = new int[2];
		mGallery.getLocationOnScreen(location);
		// Raw event coordinates are screen-based, so the gallery's bounds are also taken on screen
		// for the hit test.
		Rect galleryRect = new Rect(location[0], location[1], location[0] + mGallery.getWidth(), location[1] + mGallery.getHeight());
		x = (int) currentX;
		y = (int) currentY;

		if(!galleryRect.contains(x, y)) {
        	return super.dispatchTouchEvent(event);
		}

        switch (action) {
        case MotionEvent.ACTION_DOWN: 
			mLastMotionX = currentX;
			mLastMotionY = currentY;

        	// The down goes both to the card's children and to the gallery's own handler, so
        	// either a move inside the card or a swipe can follow.
        	mGallery.dispatchTouchEvent(event);
        	isHandled = mGallery.onTouchEvent(event);
        	break;
        case MotionEvent.ACTION_MOVE:
			// A move stays inside the picture unless it is mostly horizontal and at least 5 pixels long.
			int dx = (int) Math.abs(currentX - mLastMotionX);
			int dy = (int) Math.abs(currentY - mLastMotionY);
			boolean inPicture = !(dy <= dx && (dy >= 5 || dx >= 5));

            // The first move fixes the gesture's kind; for example dx 8 and dy 3 makes a swipe,
            // while dx 2 and dy 10 stays in the picture.
            if(isInPicture == null) {
                isInPicture = inPicture;
            } else if(isInPicture && !inPicture && event.getEventTime() - event.getDownTime() < 100) {
				isInPicture = false;
            }

            if(isInPicture) {
				// Moves in the picture go to the card's children, such as the nested list
				// scrolling vertically.
				mGallery.dispatchTouchEvent(event);
				isHandled = false;
				break;
            }

            // A swipe move feeds the gallery's own handler directly, skipping the children.
            mGallery.onTouchEvent(event);
            isHandled = false;
        	break;
        case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
            // A tap is an up or cancel with under 10 px of horizontal travel and under 750 ms
            // since the down; anything else is treated as a finished swipe below.
            if(Math.abs(mLastMotionX - currentX) < 10 && event.getEventTime() - event.getDownTime() < 750) {
            	isInPicture = null;
            	isHandled = true;
            	View itemView = null;
            	for(int i = 0; i < mGallery.getChildCount(); i++) {
            		itemView = mGallery.getChildAt(i);
            		// Picks the first child lying wholly inside the gallery's horizontal bounds,
            		// the centered card; if none matches, itemView stays null and the tap does
            		// nothing.
            		if(itemView.getLeft() > 0 && itemView.getRight() < mGallery.getRight()) {
            			break;
					} else {
						itemView = null;
					}
            	}

		        if(mGallery != null & itemView != null) {
                    // A visible background means the card shows its placeholder image, so only its
                    // add button can take the tap.
                    if(itemView.findViewById(R.id.background).getVisibility() == View.VISIBLE) {
						View plusButton = itemView.findViewById(R.id.add_new_button);
						int[] plusLocation = new int[2];
						plusButton.getLocationOnScreen(plusLocation);
						Rect imageRect = new Rect(plusLocation[0], plusLocation[1], plusLocation[0] + plusButton.getWidth(), plusLocation[1] + plusButton.getHeight());
						if(imageRect.contains(x, y)) {
							plusButton.performClick();
							isHandled = false;
							break;
						}

                        isHandled = true;
                    } else {
                    	// In the list state the plus button is tested first; otherwise the tap
                    	// goes to whichever visible list row contains it.
                    	ImageView plusButton = (ImageView)itemView.findViewById(R.id.plus_button);
                    	int[] plusLocation = new int[2];
						plusButton.getLocationOnScreen(plusLocation);
						Rect imageRect = new Rect(plusLocation[0], plusLocation[1], plusLocation[0] + plusButton.getWidth(), plusLocation[1] + plusButton.getHeight());
						if(imageRect.contains(x, y)) {
							plusButton.performClick();
							isHandled = false;
							break;
						}
                        ListView lvFavorites = (ListView) itemView.findViewById(R.id.list);
						int total = lvFavorites.getChildCount();
						for(int i = 0; i < total; i++) {
							View child = lvFavorites.getChildAt(i);
							child.getLocationOnScreen(plusLocation);
							imageRect = new Rect(plusLocation[0], plusLocation[1], plusLocation[0] + child.getWidth(), plusLocation[1] + child.getHeight());
							if(imageRect.contains(x, y)) {
		                        // i is the row's index among the list's visible children, so the
		                        // first visible position is added to get the click position.
		                        int listPosition = lvFavorites.getFirstVisiblePosition() + i;
		                        // The id comes from FavoritesListAdapter.getItemId, which always
		                        // returns 0; the click listener reads the row's Favorites object
		                        // by position instead.
		                        lvFavorites.performItemClick(child, listPosition, lvFavorites.getAdapter().getItemId(listPosition));
								isHandled = true;
								break;
							}
						}
                    }
                }

                break;
            }
            // For example, first visible position 2 gives pos 3; a leftward drag reports pos 2
            // with target 3, a rightward drag reports pos 3 with target 2.
            int pos = mGallery.getFirstVisiblePosition() + 1;
			int target;
            if(currentX - mLastMotionX < 0) {
				if(pos > 0)
                    pos--;

                // Stored in the application beacon under prop20 with the position number in its
                // suffix.
                Application.get().getmBeacon().put("prop20", PAGE_NAME + "-" + pos + "_bby-nvswipe");
                target = pos + 1;
            } else {
                Application.get().getmBeacon().put("prop20", PAGE_NAME + "-" + pos + "_bby-nvswipe");
				target = pos - 1;
            }

			Hashtable<String, String> beacon = new Hashtable<String, String>();
			if (Favorites.hasType(Application.get().getDatabaseManager(), target, Integer.parseInt(Settings.singleton(FavoritesActivity.this).getSetting( "preference_selected_baby", "1") )))
			{
				// The page name ends with the title after its first space, so "Favorite Soothers"
				// gives "Soothers", with "welcome-" added when hasType is false.
				beacon.put("pageName", "beltenex.com/app-bby-book-fav/" + mTitles[target].second.substring(mTitles[target].second.indexOf(" ") + 1, mTitles[target].second.length()));
			}
			else
			{
				beacon.put("pageName", "beltenex.com/app-bby-book-fav/welcome-" + mTitles[target].second.substring(mTitles[target].second.indexOf(" ") + 1, mTitles[target].second.length()));
			}
			beacon.put("prop37", SUPER_CENTER_NAME);
			beacon.put("prop38", HEALTH_CENTER_NAME);	// healthCenterName
			Tracking.getInstance(FavoritesActivity.this).OmnitureTrackingPage(beacon);

            // The gallery still receives the up so it can settle the swipe, and isInPicture is
            // reset for the next gesture.
            mGallery.onTouchEvent(event);
            isInPicture = null;
			isHandled = false;
            break;
        }

        return isHandled;
    }
    
    private String getDateAsString(long date)
    {
    	// Formats a millisecond time as abbreviated month, two-digit day and four-digit year.
    	return DateFormat.format("MMM dd, yyyy", date).toString();
    }
    
    public int getSelectedGalleryPosition()
    {
    	// Add and edit listeners use this to target the card selected at click time rather than
    	// the one a view was built for.
    	return mGallery.getSelectedItemPosition();
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Both the add and the edit screens start with request code 100; a cancelled or failed
    	// result leaves the gallery as it is.
    	if(requestCode == 100 && resultCode == RESULT_OK)
    	{
	    	// The same ids are passed again; the point is notifyDataSetChanged, which makes
	    	// getView query the database afresh for each card.
	    	mAdapter.refreshList(mFavoriteIds);
    	}
    }
    
    /**
     * Builds one card per category; it reads favorites from the database in every getView call, so
     * a refresh is enough to pick up new entries.
     */
    private class FavoritesViewAdapter extends BaseAdapter
    {
        final String mBabyName;
        final int mWidth;
        final int mHeight;
        final Gallery.LayoutParams layoutParam;

        private Context mContext;
        private int[] imageIds;

        public FavoritesViewAdapter(Context c, int[] imageIds) 
        {
            mContext = c;
            this.imageIds = imageIds;
        	// The display name comes from the baby whose _id is the stored
        	// preference_selected_baby setting, with "1" as the default id; with no match the name
        	// is empty.
        	String currentBabyId = Settings.singleton(FavoritesActivity.this.getApplicationContext()).getSetting("preference_selected_baby", "1");
        	Babies baby = Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", currentBabyId);
            String babyName = "";
            if(baby != null)
            	babyName = baby.getDisplayScreenName();

            mBabyName = babyName;
            // Needs the gallery laid out, otherwise both sizes come out 0.
            mWidth = (int) (mGallery.getWidth() * .80f);
            // Keeps the card's 498:623 width-to-height ratio unless the gallery is shorter; a
            // 600x900 gallery gives width 480 and height min(900, 600) = 600.
            mHeight = (int) (Math.min(mGallery.getHeight(), mWidth * 623f / 498f));
            layoutParam = new Gallery.LayoutParams(mWidth, mHeight);
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public Object getItem(int position) {
            return imageIds[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View view = convertView;
            if (view == null) {
                view = View.inflate(mContext, R.layout.favorites_panel, null);
            	
            	holder = new ViewHolder();
                holder.name = (TextView)view.findViewById(R.id.name);
                holder.icon = (ImageView)view.findViewById(R.id.icon);
                holder.background = view.findViewById(R.id.background);
                holder.title = (TextView)view.findViewById(R.id.title);
                holder.plus_button = (ImageView)view.findViewById(R.id.plus_button);
            	holder.list_layout = view.findViewById(R.id.list_layout);
                
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();

                // A reused view gives up its old background bitmap here; if that bitmap also sits
                // in the cache, the isRecycled check further down reloads it.
                BitmapDrawable drawable = (BitmapDrawable) holder.background.getBackground();
                if(drawable != null && drawable.getBitmap() != null) {
	    			drawable.getBitmap().recycle();
                }
            }

            view.setLayoutParams(layoutParam);
            view.setFocusable(false);

			holder.name.setText(mBabyName + "'s");
            Log.d("Test", mWidth + "  " + mHeight);
            // The selected baby id is re-read from settings on each call, so every card reflects
            // the current preference.
            if(Favorites.hasType(Application.get().getDatabaseManager(), position, Integer.parseInt(Settings.singleton(FavoritesActivity.this).getSetting( "preference_selected_baby", "1") )))
			{
                holder.icon.setImageResource(mTitles[position].first);
                holder.title.setText(mTitles[position].second);
                List<Favorites> favorites = Favorites.findManyByTypeAndBabyId(Application.get().getDatabaseManager(), position, Integer.parseInt(Settings.singleton(FavoritesActivity.this).getSetting( "preference_selected_baby", "1") ), null);
				holder.list_layout.setVisibility(View.VISIBLE);
				// Replaces the plain title set just above with the baby's name in front, for
				// example "Anna's Favorite Foods".
				holder.title.setText(mBabyName + "'s " + mTitles[position].second);

                ((ImageView)view.findViewById(R.id.plus_button)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentBaby != null && currentBaby.hasWriteAccess()) {
                            Intent intent = new Intent(FavoritesActivity .this, AddOrEditFavoriteOrWordActivity.class);
                            int position = getSelectedGalleryPosition();
                            Application.get().getmBeacon().put("prop20", getP20FromType(position));
                            intent.putExtra("BabyBookType", "Favorites");
                            intent.putExtra("FavoritesType", position);
                            intent.putExtra("pageName", getPageNameFromType(position, true));
                            intent.putExtra("prop38", "app-bby-favorites");
                            startActivityForResult(intent , 100);
                        } else {
                            if (lastToast == null)
                                lastToast = Toast.makeText(FavoritesActivity.this, "You do not have write access for this baby.", Toast.LENGTH_SHORT);
                            lastToast.setText("You do not have write access for this baby.");
                            lastToast.show();
                        }
                    }
                });

				// there is data here lets display it.
				FavoritesListAdapter adapter = new FavoritesListAdapter(mContext, favorites);
                // Each call builds a new list adapter from the rows just queried, so the list
                // shows what the database held at bind time.
                setAdapter((ListView) view.findViewById(R.id.list), adapter);
                // Hiding the background is what dispatchTouchEvent checks to treat the card as
                // being in the list state.
                view.findViewById(R.id.background).setVisibility(View.GONE);
			}
			else
			{
                // only three card images are kept alive at once, one slot per position modulo 3
                int recycleIndex = position % 3;
            	// Position 4 uses slot 1; if slot 1 holds position 1 or a recycled bitmap, that
            	// model is recycled and the card for 4 is loaded.
            	DrawableModel model = mDrawableModelArray[recycleIndex];
            	if(model != null && (model.getPosition() != position
            			|| (model.getBitmapDrawable() != null && model.getBitmapDrawable().getBitmap() != null && model.getBitmapDrawable().getBitmap().isRecycled())))
            	{
                    model.recycle();
            		model = null;
            	}
            	
            	if(model == null)
            	{
            		model = new DrawableModel();
            		// Loads the placeholder image for this position's resource id through
            		// ImageUtil.
            		model.setBitmapDrawable((BitmapDrawable)ImageUtil.getAssetImage(FavoritesActivity.this, imageIds[position], 0));
            		model.setPosition(position);
            	}
            	mDrawableModelArray[recycleIndex] = model;
                
                holder.background.setBackgroundDrawable(mDrawableModelArray[recycleIndex].getBitmapDrawable());
                holder.list_layout.setVisibility(View.GONE);
                holder.background.setVisibility(View.VISIBLE);
            }

            // Set on every card in both states; dispatchTouchEvent clicks it when a tap lands on
            // it while the placeholder image shows.
            view.findViewById(R.id.add_new_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(currentBaby != null && currentBaby.hasWriteAccess()) {
                        Intent intent = new Intent(FavoritesActivity.this, AddOrEditFavoriteOrWordActivity.class);
                        int position = getSelectedGalleryPosition();
                        Application.get().getmBeacon().put("prop20", getP20FromType(position));
                        intent.putExtra("BabyBookType", "Favorites");
                        intent.putExtra("FavoritesType", position);
                        intent.putExtra("pageName", getPageNameFromType(position, true));
                        intent.putExtra("prop38", "app-bby-favorites");
                        startActivityForResult(intent, 100);
                    } else {
                        if(lastToast == null)
                            lastToast = Toast.makeText(FavoritesActivity.this, "You do not have write access for this baby.", Toast.LENGTH_SHORT);
                        lastToast.setText("You do not have write access for this baby.");
                        lastToast.show();
                    }
                }
            });
            return view;
        }

        /**
         * Wires a card's nested list: a row click opens the edit screen with that favorite's
         * fields, and data changes redraw the list.
         */
        public void setAdapter( final ListView lv, BaseAdapter adapter )
        {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Favorites f = (Favorites) lv.getItemAtPosition(position);
                    Intent intent = new Intent(FavoritesActivity.this, AddOrEditFavoriteOrWordActivity.class);
                    int galleryPosition = mGallery.getSelectedItemPosition();
                    // The category word drops the title's last character as well, so "Favorite
                    // Foods" becomes "Food", followed by "_bby-bb-flst_" and the row's 1-based
                    // number.
                    Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-book-fav/" + mTitles[galleryPosition].second.substring(mTitles[galleryPosition].second.indexOf(" ") + 1, mTitles[galleryPosition].second.length() - 1) + "_bby-bb-flst_" + (position + 1));
					intent.putExtra("pageName", getPageNameFromType(mGallery.getSelectedItemPosition(), false));
					intent.putExtra("prop38", "app-bby-favorites");                   
                    intent.putExtra("BabyBookType", "Favorites");
                    intent.putExtra("Title", f.getTitle());
                    intent.putExtra("FavoritesType", f.getType());
                    intent.putExtra("Date", f.getDateAsString());
                    intent.putExtra("Note", f.getNote());
                    intent.putExtra("FavoriteId", f.getId());
                    intent.putExtra("PhotoId", f.getPhotoId());
                    intent.putExtra("VideoId", f.getVideoId());
                    startActivityForResult(intent, 100);
                }
            });

            adapter.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					super.onChanged();
					lv.invalidate();
				}
            
            });
            lv.setAdapter(adapter);
        }
        
        /**
         * Replacing the ids and notifying triggers the gallery observer set in the activity's
         * setAdapter, which invalidates the gallery.
         */
        public void refreshList( int[] imageIds )
        {
        	this.imageIds = imageIds;
        	notifyDataSetChanged();
        }
    }
    
    /**
     * Caches a card's child views on the card through setTag so rebinding skips the lookups.
     */
    private static class ViewHolder
    {
    	private TextView name;
    	private ImageView icon;
    	private View background;
    	private TextView title;
    	private View list_layout;
    	private ImageView plus_button;
    }
    
    /**
     * Lists one category's favorites for one baby; the list passed in must not be null, since
     * getCount calls size() on it.
     */
    public class FavoritesListAdapter extends BaseAdapter {

        private Context mContext;
        private List<Favorites> mFavorites;

        public FavoritesListAdapter(Context c, List<Favorites> favorites) {
            mContext = c;
            mFavorites = favorites;
        }

        @Override
        public int getCount() {
            return mFavorites.size();
        }

        @Override
        public Object getItem(int position) {
            return mFavorites.get(position);
        }

        @Override
        public long getItemId(int position) {
        	// Every row reports id 0, so item ids cannot tell rows apart.
        	return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View view;
            if (convertView == null) {
                view = View.inflate(mContext, R.layout.favorites_list_item, null);
            } else {
            	view = convertView;
            }
            
            Favorites favorite = (Favorites) mFavorites.get(position);
            int photoId = favorite.getPhotoId();
            int videoId = favorite.getVideoId();
            // A video counts when it has a positive video id or a non-null, non-empty video guid.
            final boolean guid = favorite.getVideoGuid() != null && !favorite.getVideoGuid().isEmpty();
            // A photo wins over a video: with both present only the camera icon shows, and with
            // neither both icons are hidden.
            if(photoId > 0)
            {
            	view.findViewById(R.id.camera).setVisibility(View.VISIBLE);
            	view.findViewById(R.id.video).setVisibility(View.GONE);
            }
            else if(videoId > 0 || guid) {
                view.findViewById(R.id.video).setVisibility(View.VISIBLE);
                view.findViewById(R.id.camera).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.camera).setVisibility(View.GONE);
                view.findViewById(R.id.video).setVisibility(View.GONE);
            }
            String title = favorite.getTitle();
            TextView titleView = (TextView)view.findViewById(R.id.title);
			titleView.setText(title);
			long sd = favorite.getDate();
			TextView dateView = (TextView)view.findViewById(R.id.date);
			dateView.setText(getDateAsString(sd));

            return view;
        }
        
    }

	/**
	 * Holds one cached card bitmap and the gallery position it was loaded for, so getView can tell
	 * whether a slot still fits.
	 */
	private class DrawableModel
    {
    	private BitmapDrawable mBitmapDrawable;
		private int position;
    	
    	public BitmapDrawable getBitmapDrawable() {
    		return mBitmapDrawable;
    	}
    	
    	public void setBitmapDrawable(BitmapDrawable mBitmapDrawable) {
    		this.mBitmapDrawable = mBitmapDrawable;
    	}
    	
    	public int getPosition() {
    		return position;
    	}
    	
    	public void setPosition(int position) {
    		this.position = position;
    	}

    	/**
    	 * Recycles and drops the bitmap only if one exists; calling it again does nothing.
    	 */
    	public void recycle() {
			if(mBitmapDrawable != null && mBitmapDrawable.getBitmap() != null) {
				mBitmapDrawable.getBitmap().recycle();
				mBitmapDrawable = null;
			}
    	}
    }

	/**
	 * Maps gallery positions 0 to 12 to the prop20 value stored before the add screen opens; any
	 * other position returns an empty string.
	 */
	private String getP20FromType(int id) 
    {
    	String type = "";
		switch(id)
		{
			case 0:
				type = "beltenex.com/app-bby-book-fav/welcome-soothers_bby-bb-fstrt_sthr";
				break;
			case 1:
				type = "beltenex.com/app-bby-book-fav/welcome-foods_bby-bb-fstrt_fd";
				break;
			case 2:
				type = "beltenex.com/app-bby-book-fav/welcome-books_bby-bb-fstrt_bk";
				break;
			case 3:
				type = "beltenex.com/app-bby-book-fav/welcome-videos_bby-bb-fstrt_vid";
				break;
			case 4:
				type = "beltenex.com/app-bby-book-fav/welcome-tvfriends_bby-bb-fstrt_tfrnd";
				break;
			case 5:
				type = "beltenex.com/app-bby-book-fav/welcome-animals_bby-bb-fstrt_anml";
				break;
			case 6:
				type = "beltenex.com/app-bby-book-fav/welcome-games_bby-bb-fstrt_gm";
				break;
			case 7:
				type = "beltenex.com/app-bby-book-fav/welcome-toys_bby-bb-fstrt_tys";
				break;
			case 8:
				type = "beltenex.com/app-bby-book-fav/welcome-colors_bby-bb-fstrt_clr";
				break;
			case 9:
				type = "beltenex.com/app-bby-book-fav/welcome-songs_bby-bb-fstrt_sng";
				break;
			case 10:
				type = "beltenex.com/app-bby-book-fav/welcome-babysitters_bby-bb-fstrt_bstr";
				break;
			case 11:
				type = "beltenex.com/app-bby-book-fav/welcome-clothes_bby-bb-fstrt_clth";
				break;
			case 12:
				type = "beltenex.com/app-bby-book-fav/welcome-places_bby-bb-fstrt_plc";
				break;
		}
    	return type;
    }
	
	/**
	 * Gives the add or edit page name for a category, chosen by isAdd; positions outside 0 to 12
	 * return an empty string.
	 */
	private String getPageNameFromType(int type, boolean isAdd) 
    {
    	String pageName = "";

		switch(type)
		{
			case 0:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addsthr" : "beltenex.com/app-bby-book-fav/editsthr";
				break;
			case 1:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addfd" : "beltenex.com/app-bby-book-fav/editfd";
				break;
			case 2:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addbk" : "beltenex.com/app-bby-book-fav/editbk";
				break;
			case 3:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addvid" : "beltenex.com/app-bby-book-fav/editvid";
				break;
			case 4:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addtfrdn" : "beltenex.com/app-bby-book-fav/edittfrnd";
				break;
			case 5:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addanml" : "beltenex.com/app-bby-book-fav/editanml";
				break;
			case 6:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addgm" : "beltenex.com/app-bby-book-fav/editgm";
				break;
			case 7:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addtys" : "beltenex.com/app-bby-book-fav/edittys";
				break;
			case 8:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addclr" : "beltenex.com/app-bby-book-fav/editclr";
				break;
			case 9:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addsng" : "beltenex.com/app-bby-book-fav/editsng";
				break;
			case 10:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addbstr" : "beltenex.com/app-bby-book-fav/editbstr";
				break;
			case 11:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addclth" : "beltenex.com/app-bby-book-fav/editclth";
				break;
			case 12:
				pageName = isAdd ? "beltenex.com/app-bby-book-fav/addplc" : "beltenex.com/app-bby-book-fav/editplc";
				break;
		}

    	return pageName;
    }

	/**
	 * BaseAdsActivity hooks that this screen leaves empty.
	 */
	@Override
	protected void onAdsVisible() {
		
	}

	@Override
	protected void onAdsGone() {
		
	}

	@Override
	protected void onChildScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
}
