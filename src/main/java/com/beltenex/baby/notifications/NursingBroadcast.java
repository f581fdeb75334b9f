/*
 * Posts a vibrating, auto-cancelling notification whose ticker is the broadcast's "message" extra
 * and whose tap opens MasterActivity at the "destination" extra, built the same way as in
 * FeedBroadcast.
 */
package com.beltenex.baby.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;

public class NursingBroadcast extends BroadcastReceiver { 
	@Override
	public void onReceive( Context context, Intent intent ) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Requires extras carrying "message" and "destination".
		Bundle b = intent.getExtras();
		String name = b.getString("message");
	    String destination = b.getString("destination");
		
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = name;
	    long when = System.currentTimeMillis();
		
	    Intent myIntent = new Intent( Application.get().getApplicationContext(), MasterActivity.class )
				.putExtra( "com.beltenex.baby.NOTIF_TYPE", 1 )
				.putExtra( "com.beltenex.baby.FEEDNOTIF_TYPE", 2 )
				.putExtra( "destination", (CharSequence) destination );
	  	myIntent.setAction(Intent.ACTION_VIEW);
	  	
	  	// The intent matches FeedBroadcast's in action and component. With request code 0 both
	  	// receivers share one pending intent, and FLAG_UPDATE_CURRENT leaves it with the latest
	  	// destination.
	  	PendingIntent contentIntent = PendingIntent.getActivity( context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
	    Notification notification = new Notification( icon, tickerText, when );  
	     
	    notification.defaults |= Notification.DEFAULT_VIBRATE; 
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.contentIntent = contentIntent;
	     
	    // Shares id 2 with FeedBroadcast, so a nursing notification and a feed notification
	    // replace each other.
	    mNM.notify( 2, notification );
	}   
}
