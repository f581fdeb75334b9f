/*
 * Holds one feed card's text fields and derives its kind, background color and image resource from
 * the raw type, image name and color strings. getFeedType classifies mType on each call and stores
 * the result, and getDrawableResouceId calls it to choose among card, illustration and birthday
 * drawables. Every String field starts as the empty string, so the comparisons work on a fresh
 * Feed.
 */
package com.beltenex.baby.database.objects;

import com.beltenex.baby.R;

public class Feed implements Cloneable{

    /**
     * getFeedType produces every value except Ads.
     */
    public enum FeedType {
        FeedTypeWeeklyFeature,
        FeedTypeFeature,
        FeedTypeTip,
        FeedTypeMilestone,
        FeedTypeDrVisit,
        FeedTypeAskMyDr,
        Ads
    }
    
	private String mFeed = "";
	private String mTitle = "";
	private String mType = "";
	private String mUrl = "";
	private String mDctmId = "";
	private String mImg = "";
	private String mImgUrl = "";
	private String mBgColor = "";
	private int mColorResourceId;
	private String mWeek = "";
	private int mResourceDrawable = 0;
	private FeedType mFeedType = FeedType.FeedTypeFeature;
	
	public FeedType getFeedType() {
        // Type names match case-sensitively, and mType must be non-null; the empty default falls
        // to the last branch.
        if (mType.equals("Ask the Pediatrician")) {
            mFeedType = FeedType.FeedTypeAskMyDr;
        } else if (mType.equals("Doctor Visits")) {
            mFeedType = FeedType.FeedTypeDrVisit;
        } else if (mType.equals("Tip")) {
            mFeedType = FeedType.FeedTypeTip;
        } else if (mType.equals("Milestone") ||
        			mType.equals("firstbirthday") ||
        			mType.equals("secondbirthday") ||
					mType.equals("prebirth")) {
            mFeedType = FeedType.FeedTypeMilestone;
        } else {
        	// Other types: weekly feature when an image is set, plain feature otherwise
        	if (mImg != null && mImg.length() > 0) {
        		mFeedType = FeedType.FeedTypeWeeklyFeature;
        	}
        	else {
        		mFeedType = FeedType.FeedTypeFeature;
        	}
        }
        return mFeedType;
    }

	public String getFeed() {
		return mFeed;
	}

	public void setFeed(String feed) {
		this.mFeed = feed;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getType() {
		return mType;
	}
	
	public void setWeek(String week){
		mWeek = week;
	}
	
	public String getWeek(){
		return mWeek;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getDctmId() {
		return mDctmId;
	}

	public void setDctmId(String dctmId) {
		this.mDctmId = dctmId;
	}

	public String getImg() {
		return mImg;
	}

	public void setImg(String img) {
		this.mImg = img;
	}

	public String getImgUrl() {
		return mImgUrl;
	}

	public void setImgUrl(String imageUrl) {
		this.mImgUrl = imageUrl;
	}

	public String getBgColor() {
		return mBgColor;
	}

	public void setBgColor(String bgColor) {
		this.mBgColor = bgColor;
	}
	
	public int getColorResourceId(){
		// Case-insensitive; any other value, the empty default included, gives blue.
		if(mBgColor.equalsIgnoreCase("Green")){
			mColorResourceId = R.color.feed_green_color;
		}
		else if(mBgColor.equalsIgnoreCase("Orange")){
			mColorResourceId = R.color.feed_orange_color;
		}
		else{
			mColorResourceId = R.color.feed_blue_color;
		}
		return mColorResourceId;
	}
	
	public int getDrawableResouceId(){
		// -1 means no image; Tip, WeeklyFeature and the plain "Milestone" type all end there.
		mResourceDrawable = -1;
		// getFeedType is recomputed in each condition, so every branch sees the current mType and
		// mImg.
		if(getFeedType() == FeedType.FeedTypeDrVisit){
			mResourceDrawable = R.drawable.checkup_card;
		}
		else if(getFeedType() == FeedType.FeedTypeAskMyDr){
			// Only these eight file names, case-insensitively, have a bundled drawable; any other
			// image gives -1.
			if(mImg.equalsIgnoreCase("Ask_the_Pediatrician_1_Napping_Toddler.jpg")){
				mResourceDrawable = R.drawable.ask_the_pediatrician_1_napping_toddler;
			}
			else if(mImg.equalsIgnoreCase("Ask_the_Pediatrician_3_Top_Mistakes.jpg")){
				mResourceDrawable = R.drawable.ask_the_pediatrician_3_top_mistakes;
			}
			else if(mImg.equalsIgnoreCase("Ask_the_Pediatrician_4_Sick_Baby.jpg")){
				mResourceDrawable = R.drawable.ask_the_pediatrician_4_sick_baby;
			}
			else if(mImg.equalsIgnoreCase("Ask_the_Pediatrician_2_Fever_Babies.jpg")){
				mResourceDrawable = R.drawable.ask_the_pediatrician_2_fever_babies;
			}
			else if(mImg.equalsIgnoreCase("Ask_the_Pediatrician_5_Toddler_Mistakes.jpg")){
				mResourceDrawable = R.drawable.ask_the_pediatrician_5_toddler_mistakes;
			}
			else if(mImg.equalsIgnoreCase("Ask_the_Pediatrician_6_Sick_Toddler.jpg")){
				mResourceDrawable = R.drawable.ask_the_pediatrician_6_sick_toddler;
			}
			else if(mImg.equalsIgnoreCase("Ask_the_Pediatrician_7_tantrums.jpg")){
				mResourceDrawable = R.drawable.ask_the_pediatrician_7_tantrums;
			}
			else if(mImg.equalsIgnoreCase("Ask_the_Pediatrician_8_Toddler_fevers.jpg")){
				mResourceDrawable = R.drawable.ask_the_pediatrician_8_toddler_fevers;
			}
			else{
				mResourceDrawable = -1;			
			}
		}
		else if(getFeedType() == FeedType.FeedTypeFeature){
			// Same color choice as getColorResourceId, with blue as the fallback.
			if(mBgColor.equalsIgnoreCase("Green")){
				mResourceDrawable = R.drawable.green_chevron;
			}
			else if(mBgColor.equalsIgnoreCase("Orange")){
				mResourceDrawable = R.drawable.orange_dots;
			}
			else{
				mResourceDrawable = R.drawable.blue2;
			}

		}
        else if (getType() != null && getType().equals("firstbirthday")) {
            mResourceDrawable = R.drawable.first_birthday;
        }
        else if (getType() != null && getType().equals("secondbirthday")) {
            mResourceDrawable = R.drawable.second_birthday;
        }
		else if (getType() != null && getType().equals("prebirth")) {
			mResourceDrawable = R.drawable.arrival;
		}
		else{
			mResourceDrawable = -1;			
		}
		return mResourceDrawable;
	}

	@Override
	public Feed clone() throws CloneNotSupportedException {
		// A field-by-field copy: the copy shares the String references, which are immutable, and
		// copies the ints and the enum.
		return (Feed) super.clone();
	}
}
