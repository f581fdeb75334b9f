/*
 * Posts a fixed weekly-alert notification that opens MasterActivity with type 0 and the action
 * "HomeActivity". It then reads the selected baby's id from settings and looks that baby up in the
 * database.
 */
package com.beltenex.baby.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.Settings;

import java.util.Calendar;

/**
 * Posts the weekly alert notification.
 */
public class HomeBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.notification_icon;
	    CharSequence tickerText = "Weekly alert to explore what's new in your baby's world.";
	    long when = System.currentTimeMillis();
	    
	  	Intent myIntent = new Intent( Application.get().getApplicationContext(), MasterActivity.class ).putExtra( "com.beltenex.baby.NOTIF_TYPE", 0 );
	  	// Pending-intent matching ignores extras, so this custom action keeps the intent apart
	  	// from the ACTION_VIEW intents the other receivers register under request code 0.
	  	myIntent.setAction( "HomeActivity" );
	  	
	  	PendingIntent contentIntent = PendingIntent.getActivity( context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
	    Notification notification = new Notification( icon, tickerText, when );
	     
	    notification.defaults |= Notification.DEFAULT_VIBRATE; 
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.contentIntent = contentIntent;
	     
	    // The feed, nursing, prebirth and week receivers post under ids 1 and 2, so this alert
	    // does not replace theirs.
	    mNM.notify( 0, notification );
	    
	    Settings settings = Settings.singleton( context );
	  	// The selected baby id comes from settings and defaults to "1" when unset; it is matched
	  	// against the _id column as a string.
	  	String baby_selected = settings.getSetting( "preference_selected_baby", "1" );
	  	Babies baby = Babies.findOneBy( Application.get().getDatabaseManager(), null, "_id", "" + baby_selected );
	  	if ( baby != null ) 
	  		Calendar.getInstance().setTimeInMillis( baby.getDob() );
	  	
	}
}
