/*
 * Builds a share chooser dialog that shows a grid of the apps handling ACTION_SEND for a MIME
 * type, plus helpers that fill in share payloads and send tracking metrics keyed on the chosen
 * app's package. showShareDialog asks the package manager for handlers, drops clipboard entries
 * and lets an optional ShareDelegate edit the list. It then hands that same list to
 * ShareGridAdapter and to a click handler that reads it by position. A click either runs a custom
 * entry's listener, or builds an explicit launch intent, passes it to the delegate's
 * modifyLaunchIntent and then onIntentFinalized, and starts it. The open dialog is held in one
 * static field so the click handler can dismiss it. The payload and metrics methods read the
 * intent's component, so they need an intent that is already explicit, like the launch intent
 * handed to the delegate.
 */
package com.beltenex.baby.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.core.Tracking;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class ShareActionProviderHelper
{
	/**
	 * Set by showShareDialog and cleared to null by the grid click handler after dismissing it. A
	 * second showShareDialog call replaces the reference, so a click dismisses only the latest
	 * dialog.
	 */
	private static AlertDialog shareAlert;
	
	/**
	 * Every use of the delegate in this file and in ShareGridAdapter is guarded by a null check,
	 * so all hooks are optional.
	 */
	public static interface ShareDelegate
	{
		/**
		 * Text returned here replaces the grid label; null or empty makes ShareGridAdapter fall
		 * back to the application label.
		 */
		String modifyText(ResolveInfo resolveInfo);
		
		/**
		 * A null result makes ShareGridAdapter fall back to the application icon.
		 */
		Drawable modifyIcon(ResolveInfo resolveInfo);
		
		/**
		 * Receives the explicit launch intent before it is started, so the payload helpers below
		 * can add extras here.
		 */
		void modifyLaunchIntent(Activity activity, Intent originalIntent);
		
		/**
		 * Called right after modifyLaunchIntent and before startActivity, with the intent in its
		 * final form.
		 */
		void onIntentFinalized(Intent intent);
		
		/**
		 * Receives the very list that backs the grid, so entries added or removed here, such as
		 * ones from getCustomShareStartActivity, become or stop being grid items.
		 */
		void modifyActivityList(List<ResolveInfo> activities);
	}
	
	/** Slightly modified ResolveInfo with an attached OnClickListener
	 */
	public static class CustomShareAction extends ResolveInfo
	{
		/**
		 * Runs instead of an activity launch when this entry is clicked; when null, the click only
		 * dismisses the dialog.
		 */
		private View.OnClickListener onClickListener;
	}
	
	/** Dummy ApplicationInfo to display in ResolveInfo
	 */
	private static class CustomApplicationInfo extends ApplicationInfo
	{
		private String text;
		private Drawable drawable;
		
		/**
		 * Label and icon are returned unchanged from loadLabel and loadIcon, whatever
		 * PackageManager is passed.
		 */
		public CustomApplicationInfo(String text, Drawable drawable)
		{
			this.text = text;
			this.drawable = drawable;
		}

		@Override
		public CharSequence loadLabel(PackageManager pm)
		{
			return text;
		}

		@Override
		public Drawable loadIcon(PackageManager pm)
		{
			return drawable;
		}
	}
	
	/** Dummy ActivityInfo to display in ResolveInfo
	 */
	private static class CustomActivityInfo extends ActivityInfo
	{
		public CustomActivityInfo(String text, Drawable drawable)
		{
			// Only applicationInfo is filled in; packageName and name stay unset, so these entries
			// cannot become an explicit intent.
			super.applicationInfo = new CustomApplicationInfo(text, drawable);
		}
	}
	
	/** Checks whether any activity that handles email sends has a class name containing the given string
	 */
	public static boolean isEmail(Activity activity, String packageName){
		// The rfc822 type limits the query to email handlers.
		final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        List<ResolveInfo> activityList = getActivityList(activity, intent);
        for(ResolveInfo ri : activityList){
        	// The name field is the activity class name, so a package name such as
        	// "com.example.mail" matches any handler class inside that package.
        	if(ri.activityInfo.name.contains(packageName)){
        		return true;
        	}
        }
        return false;
	}
	
	public static void showShareDialogForText(Activity activity, ShareDelegate delegate)
	{
		showShareDialog(activity, delegate, "text/plain");
	}
	
	public static void showShareDialogForPhoto(Activity activity, ShareDelegate delegate)
	{
		showShareDialog(activity, delegate, "image/*");
	}
	
	public static void showShareDialogForVideo(Activity activity, ShareDelegate delegate)
	{
		showShareDialog(activity, delegate, "video/*");
	}

	/** Returns a display label for Twitter's share activities, or null for any other activity
	 */
	public static String disambiguateTwitter(ResolveInfo resolveInfo)
	{
		// Null means "no override" to ShareGridAdapter, which then shows the app's own label; this
		// fits the delegate's modifyText hook.
		if(resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.name != null)
		{
			if(resolveInfo.activityInfo.name.equals("com.twitter.android.composer.ComposerActivity"))
			{
				return "Tweet";
			}
			else if(resolveInfo.activityInfo.name.equals("com.twitter.android.DMActivity"))
			{
				return "Direct Message";
			}
		}
		return null;
	}
	
	/**
	 * Removes clipboard activities from the share list
	 * @param activities - The list of share activities
	 */
	private static void removeClipboardActivities(List<ResolveInfo> activities){
		
		if(activities!=null){
			// Matches are collected first and removed afterwards, because removing from the list
			// inside the for-each loop would throw ConcurrentModificationException.
			List<ResolveInfo> activitiesToExclude = new ArrayList<ResolveInfo>();			
			for(ResolveInfo resolvInfo : activities){				
				if(resolvInfo != null && resolvInfo.activityInfo != null && resolvInfo.activityInfo.name != null)
				{
					// A substring match on the class name, so any app's activity whose name
					// contains this text is dropped.
					if(resolvInfo.activityInfo.name.contains("SendTextToClipboardActivity"))
					{
						activitiesToExclude.add(resolvInfo);
					}
				}
			}
			for(ResolveInfo activityToExclude : activitiesToExclude){
				activities.remove(activityToExclude);
			}
		}
	}
	
	public static void showShareDialog(final Activity activity, final ShareDelegate delegate, final String type)
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// A null or empty type leaves the query untyped.
		if(type != null && !type.isEmpty())
		{
			intent.setType(type);
		}
		// This one list object is shared by the adapter and the click handler, so grid position n
		// always means element n. It must not change after the dialog is built.
		final List<ResolveInfo> activityList = getActivityList(activity, intent);
     
		// Clipboard entries are removed before the delegate runs, so a delegate still sees and can
		// extend the filtered list.
		removeClipboardActivities(activityList);
		
		if(delegate != null)
		{
			delegate.modifyActivityList(activityList);
		}
		
        final View view = getGridView(activity, activityList, delegate, type);
   	    
   	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setInverseBackgroundForced(true);
		builder.setView(view);
		builder.setTitle("Share");
		// Stored statically so the click listener, created earlier in getGridView, can reach and
		// dismiss it.
		shareAlert = builder.create();
		shareAlert.show(); 
	}
	
	private static View getGridView(final Activity activity, final List<ResolveInfo> activityList, final ShareDelegate delegate, final String type)
	{
		View newView = activity.getLayoutInflater().inflate(R.layout.alert_grid_view, null);
		GridView gv = (GridView)newView.findViewById(R.id.alert_grid_view);
		gv.setAdapter(new ShareGridAdapter(activity, activityList, delegate));
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id)
			{
				// The position indexes straight into activityList, which lines up with
				// ShareGridAdapter.getCount using the same list.
				ResolveInfo buddy = activityList.get(position);
				
				// Custom entries have to be caught before the else branch, since they carry no
				// package or class name for setClassName.
				if(buddy instanceof CustomShareAction)
				{
					CustomShareAction customShareAction = (CustomShareAction)buddy;
					if(customShareAction.onClickListener != null)
					{
						customShareAction.onClickListener.onClick(view);
					}
				}
				else
				{
					// Launch specified activity
					Intent launchIntent = new Intent(Intent.ACTION_SEND);
					// Makes the intent explicit; the payload and metrics helpers read this
					// component back.
					launchIntent.setClassName(buddy.activityInfo.packageName, buddy.activityInfo.name);
					launchIntent.setType(type);
					
					if(delegate != null)
					{
						// The delegate adds extras first, so onIntentFinalized sees the finished
						// payload that startActivity then sends.
						delegate.modifyLaunchIntent(activity, launchIntent);
						
						// Mark it done
						delegate.onIntentFinalized(launchIntent);
					}
							
					activity.startActivity(launchIntent);
				}
				
				// Runs for both custom and launched entries, after the action has run.
				if(shareAlert != null)
				{
					shareAlert.dismiss();
					shareAlert = null;
				}
			}
		});
		
		return newView;
	}

    // Omniture tracking	
	public static void sendShareBabyBookMetrics(Activity activity, Intent lastClickedIntent)
	{
		sendShareMetrics(activity, lastClickedIntent, "beltenex.com/app-bby-book/bbybookshare_bby-share_");
	}	
	
	public static void sendShareArticleMetrics(Activity activity, Intent lastClickedIntent)
	{
		sendShareMetrics(activity, lastClickedIntent, "beltenex.com/app-bby-101/101share_bby-share_");
	}
	
	/**
	 * Sends the Share Omniture Metric
	 */
	private static void sendShareMetrics(Activity activity, Intent lastClickedIntent, String prop20){
				
        // Expects an explicit intent; the component set in the grid click handler provides it.
        String packageName = lastClickedIntent.getComponent().getPackageName();
		
        // Checks run in order and the first match wins. Only this first substring test ignores
        // case; the later service substrings are compared case-sensitively.
        if(packageName.toLowerCase().contains("twitter"))
        {   
            Hashtable<String,String> baseMetrics = new Hashtable<String,String>();
            baseMetrics.put("prop20", prop20 + "twtr");
            Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);   
        }
        else if(isEmail(activity,packageName))
        {
            Hashtable<String,String> baseMetrics = new Hashtable<String,String>();
            baseMetrics.put("prop20", prop20 + "email");
            Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);   
        }
        else if(packageName.contains("facebook"))
        {
            Hashtable<String,String> baseMetrics = new Hashtable<String,String>();
            baseMetrics.put("prop20", prop20 + "fb");
            Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);   
        }
        else if(packageName.contains("instagram"))
        {
            Hashtable<String,String> baseMetrics = new Hashtable<String,String>();
            baseMetrics.put("prop20", prop20 + "instgm");
            Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);   
        }
        else
        {	
            // Replace periods with dashes
            String otherPackageName = packageName.toLowerCase().replaceAll("[.]", "-");
            
            Hashtable<String, String> baseMetrics = new Hashtable<String, String>();
            baseMetrics.put("prop20", prop20 + otherPackageName);
            Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);
        }
	}
	
	public static void modifyPayloadForShareApp(Activity activity, Intent lastClickedIntent)
	{
		// The branches use the same order as sendShareMetrics, but only two services get special
		// text and all others fall to the else branch.
		String packageName = lastClickedIntent.getComponent().getPackageName();
		
        if(packageName.toLowerCase().contains("twitter"))
        {
            lastClickedIntent.putExtra(Intent.EXTRA_TEXT, "I use the BelteNex Baby Android app to keep my baby healthy. Click this link to download for free! http://wb.md/1mu62GS");
        }
        else if(isEmail(activity,packageName))
        {
            lastClickedIntent.putExtra(Intent.EXTRA_EMAIL, new String [] {""});
            lastClickedIntent.putExtra(Intent.EXTRA_SUBJECT, "I Recommend the BelteNex Baby App!");
            
            // The string resource is parsed as HTML, so the body is sent as styled text rather
            // than raw markup.
            lastClickedIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(R.string.email_recommend_body)));
        }
        else
        {
            // The store listing address is built from this app's own package name, not from the
            // chosen target.
            lastClickedIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        }
	}
	
	/** Modifies the payload of the intent with the appropriate text/data for the given request article
	 * @param activity - The host activity
	 * @param intent - The intent to modify
	 * @param articleTitle - The title of the article
	 * @param articleUrl - The url of the article
	 */
	public static void modifyPayloadForRemoteArticle(Activity activity, Intent intent, String articleTitle, String articleUrl) {
		String packageName = intent.getComponent().getPackageName();
        if(packageName.toLowerCase().contains("twitter")) {
            intent.putExtra(Intent.EXTRA_TEXT, articleTitle + " via @BelteNex " + articleUrl);
        }
        else if(isEmail(activity,packageName)) {
        	String subject = "BelteNex Link Sent by a Friend > " + articleTitle;
        	
            intent.putExtra(Intent.EXTRA_EMAIL, new String [] {""});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The format string is given the URL twice, after the title.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(R.string.email_article_body, articleTitle, articleUrl, articleUrl)));
        }
        else {
            intent.putExtra(Intent.EXTRA_TEXT, articleUrl);
        }
	}
	
    private static java.util.List<ResolveInfo> getActivityList(Activity activity, Intent shareIntent){ 	    
 	    PackageManager manager = activity.getPackageManager(); 	
 	    // Flags of 0 apply no extra filtering. The returned list is handed back as is and is later
 	    // edited in place by removeClipboardActivities and the delegate.
 	    java.util.List<ResolveInfo> list = manager.queryIntentActivities(shareIntent, 0); 	
 	    
 	    return list;
    }
    

    /**
     * Picks the suffix the same way as sendShareMetrics, but with a fixed settings prefix and only
     * three named services before the package-name fallback.
     */
    public static void sendShareAppMetrics(Activity activity, Intent lastClickedItem){
        String packageName = lastClickedItem.getComponent().getPackageName();
        
        if(packageName.toLowerCase().contains("twitter")){
        	Hashtable<String, String> baseMetrics = new Hashtable<String, String>();      
        	baseMetrics.put("prop20", "beltenex.com/app-bby-set/settings_bby-share_twtr");      
        	Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);
       }else if(isEmail(activity, packageName)){
    	   Hashtable<String, String> baseMetrics = new Hashtable<String, String>();      
    	   baseMetrics.put("prop20", "beltenex.com/app-bby-set/settings_bby-share_email");      
    	   Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);
       }else if(packageName.contains("facebook")){
    	   Hashtable<String, String> baseMetrics = new Hashtable<String, String>();   
    	   baseMetrics.put("prop20", "beltenex.com/app-bby-set/settings_bby-share_fb");    
    	   Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);
       }else{
    	   // Replace periods with dashes
           String otherPackageName = packageName.toLowerCase().replaceAll("[.]", "-");
           
           Hashtable<String, String> baseMetrics = new Hashtable<String, String>();
           baseMetrics.put("prop20", "beltenex.com/app-bby-set/settings_bby-share_" + otherPackageName);
           Tracking.getInstance(activity).OmnitureTrackingAdHoc(baseMetrics);
       }
    }
    
    /** Modifies the payload of the photo or video
     * @param shareIntent - The intent to modify
     * @param mediaType - The media type to modify (1 == photo, 2 == video)
     * @param mediaId - The pk of the media to apply to the intent
     */
    public static void modifyPayloadForPhotoOrVideo(Intent shareIntent, int mediaType, Long mediaId){
    	// A null intent or id leaves everything untouched.
    	if(shareIntent != null && mediaId != null){
    		Uri mediaUri = null;
    		
    		// 1 selects photos and 2 selects videos; any other value leaves mediaUri null, so the
    		// intent is not changed.
    		if(mediaType == 1){
	    		// The Long id is narrowed to int for the lookup.
	    		Photos photo = Photos.getPhotoWithId(Application.get().getDatabaseManager(), mediaId.intValue());
	    		
	    		if(photo != null && photo.getLocalUrl() != null){
	    			mediaUri = Uri.fromFile(new File(photo.getLocalUrl()));
	    		}
    		}else if (mediaType == 2){
    			Videos video = Videos.getVideoWithId(Application.get().getDatabaseManager(), mediaId.intValue());
	    		
	    		if(video != null && video.getLocalUrl() != null){
	    			mediaUri = Uri.fromFile(new File(video.getLocalUrl()));
	    		}
    		}
    		
    		// The stream extra and read grant are added only when a record with a local file path
    		// was found.
    		if(mediaUri != null){
    			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    			shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
    		}
    	}
    }
    
    public static ResolveInfo getCustomShareStartActivity(Drawable icon, String text, View.OnClickListener onClickListener)
	{
		// Label and icon travel through the application info, so ShareGridAdapter's fallback path
		// shows them unchanged.
		ActivityInfo info = new CustomActivityInfo(text, icon);
		CustomShareAction customShareAction = new CustomShareAction();
		customShareAction.onClickListener = onClickListener;
		customShareAction.activityInfo = info;
		return customShareAction;
	}
}
