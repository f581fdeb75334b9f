/*
 * Posts a reminder notification asking the user to enter baby details, then cancels the pending
 * prebirth alarm. Unless the broadcast marks itself as the last one, it schedules the next
 * reminder from the date carried in its BABY_DOB extra.
 */
package com.beltenex.baby.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;

/**
 * Notification to remind the user to enter their baby profile.
 */
public class PrebirthBroadcast extends BroadcastReceiver {   
	@Override    
	public void onReceive( Context context, Intent intent ) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.notification_icon;
	    CharSequence tickerText = "Has Your Baby Arrived Yet? Enter key details to start exploring what's new in your baby's world each week based on their birth date.";
	    long when = System.currentTimeMillis();
	    
	    // Type marker 3 and a dedicated action keep this pending intent distinct from the other
	    // receivers' intents under request code 0.
	    Intent myIntent = new Intent( Application.get().getApplicationContext(), MasterActivity.class ).putExtra( "com.beltenex.baby.NOTIF_TYPE", 3 );
	    myIntent.setAction( "PrebirthActivity" );
	  	
	  	PendingIntent contentIntent = PendingIntent.getActivity( context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
	    Notification notification = new Notification( icon, tickerText, when );
	    notification.contentIntent = contentIntent;
	     
	    notification.defaults |= Notification.DEFAULT_VIBRATE; 
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	     
	    // Id 1 is shared with WeekBroadcast, so either notification replaces the other.
	    mNM.notify( 1, notification );
	    
	    // Cancel the pending prebirth alarm before scheduling the next one (4 days after the given date).
	    Application.get().cancelNotification( PendingIntent.getBroadcast( context, 0, new Intent( context, PrebirthBroadcast.class ), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE ) );
	    // A missing flag defaults to true, so a broadcast without it is treated as the last one
	    // and schedules nothing further.
	    if ( !intent.getBooleanExtra( "com.beltenex.baby_LAST_NOTIFICATION", true ) ) {
	    	// 345600000 ms is 4 × 24 × 3600 × 1000, four days. A missing date extra falls back to
	    	// 0, which would put the next alarm four days after the epoch.
	    	Application.get().configurePrebirthNotifications( (AlarmManager)context.getSystemService( Context.ALARM_SERVICE ), intent.getLongExtra( "com.beltenex.baby.babyProfile.BABY_DOB", 0L ) + 345600000L, true );	
	    }
	    
	}
}
