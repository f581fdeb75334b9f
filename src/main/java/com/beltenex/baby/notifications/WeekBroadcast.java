/*
 * Posts the weekly notification whose ticker is the "message" extra; tapping it opens
 * MasterActivity at the "destination" extra with type 1.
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

public class WeekBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive( Context context, Intent intent ) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Requires extras to be present; "WeeklyRequestCode" reads as 0 when absent.
		Bundle b = intent.getExtras();
		String name = b.getString("message");
	    String destination = b.getString("destination");
	    int weekRequestCode = b.getInt( "WeeklyRequestCode" );		

		int icon = R.drawable.notification_icon;
		CharSequence tickerText = name;
	    long when = System.currentTimeMillis();

		// Unlike the feed and nursing receivers, this intent carries no FEEDNOTIF_TYPE extra.
		Intent myIntent = new Intent( Application.get().getApplicationContext(), MasterActivity.class )
				.putExtra( "com.beltenex.baby.NOTIF_TYPE", 1 )
				.putExtra( "destination", (CharSequence) destination );
	  	myIntent.setAction( Intent.ACTION_VIEW );

	  	// Distinct request codes give distinct pending intents, so updating one code's destination
	  	// leaves other codes' intents untouched.
	  	PendingIntent contentIntent = PendingIntent.getActivity( context, weekRequestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
	    Notification notification = new Notification( icon, tickerText, when );

	    notification.defaults |= Notification.DEFAULT_VIBRATE;
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.contentIntent = contentIntent;

	    // Fixed id 1 means each new weekly notification replaces the previous one as well as the
	    // prebirth reminder.
	    mNM.notify( 1, notification );
	}
}
