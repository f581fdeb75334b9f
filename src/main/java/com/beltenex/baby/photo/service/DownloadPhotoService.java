/*
 * Downloads photos for the signed-in user on a background thread and reports each result by
 * broadcast. When created, the service hands itself to a ConcurrentNetworkPhotoWork as both work
 * source and event sink, and every start command flags that work for refresh. The work pulls a
 * filtered batch from getWork, runs doWork per photo, checks shouldStopAllWork, and reports
 * through onResult and onFinish. Filtering, and the stop test, both read the logged-in setting and
 * the baby's or account's opt-in.
 */
package com.beltenex.baby.photo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.photo.network.ConcurrentNetworkPhotoWork;
import com.beltenex.baby.photo.network.NetworkPhotoWorkDelegate;
import com.beltenex.baby.photo.network.NetworkPhotoWorkEvents;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DownloadPhotoService extends Service implements NetworkPhotoWorkEvents, NetworkPhotoWorkDelegate {

	private ConcurrentNetworkPhotoWork work;

	/**
	 * Binding is not supported, so the service is used only through start commands.
	 */
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.work = new ConcurrentNetworkPhotoWork( this, this );
		this.work.setTag( "DownloadPhotoService" );
		// The work loop runs off the main thread because doWork makes network calls.
		new Thread( this.work ).start();

	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Each start only marks that fresh work exists; it does not start a second thread.
		this.work.setRefreshWorkToDo( true );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onFinish() {
		stopSelf();
	}

	@Override
	public void onResult( boolean success, Photos photos, int consecutive_failure_count ) {
		// The broadcast fires only on exactly the max-th consecutive failure: with a max of 5, the
		// fifth failure broadcasts and a sixth would not.
		if ( !success && consecutive_failure_count == this.work.getMaxFailures() ) {
			Intent notifyIntent = new Intent( "photo_download_failed_max_attempts" );
			notifyIntent.putExtra( "local_photo_id", photos.getId() );
			sendBroadcast( notifyIntent );
		}
	}

	@Override
	public boolean shouldWaitUntilNotify( CountDownLatch callCountDownWhenReady ) {
		return false;
	}

	@Override
	public Pair<Object, List<Photos>> getWork() {
		// The queue comes back unchanged in first; only the photo list is filtered through
		// shouldDoWork.
		Pair<?, List<Photos>> work = PhotoDataManager.getInstance( this ).getCurrentUserPhotosToDownload();
		List<Photos> accepted = new ArrayList<Photos>();
		for ( Photos photos : work.second ) {
			if ( this.shouldDoWork( photos ) ) {
				accepted.add( photos );
			}
		}

		return new Pair<Object, List<Photos>>( work.first, accepted );
	}

	@Override
	public boolean doWork( final Photos photo ) {
		// A one-slot array lets the anonymous callback store its result for the code after
		// getPhoto.
		Object results[] = new Object[] { null };
		PhotoDataManager.getInstance( this ).getPhoto( photo, new PhotoDataManager.PhotoResult() {
			@Override
			public void onResult( boolean result ) {
				results[0] = result;
			}
		} );

		// If the callback has not stored a Boolean by the time getPhoto returns, getBool gives
		// false.
		final boolean network_result = this.getBool( results[0] );

		// The completion broadcast is posted to the main looper and is sent whether the download
		// succeeded or failed.
		new Handler( this.getMainLooper() ).post( new Runnable() {
			@Override
			public void run() {
				Intent notifyIntent = new Intent( "photo_download_complete" );
				notifyIntent.putExtra( "photo_network_result", network_result );
				notifyIntent.putExtra( "local_photo_id", photo.getId() );
				sendBroadcast( notifyIntent );
			}
		} );

		return network_result;
	}

	@Override
	public boolean shouldDoWork( Photos photo ) {
		// Don't do a network request if the user is not logged in.
		boolean loggedIn = Boolean.parseBoolean( Settings.singleton( this ).getSetting( "preference_logged_in_status", "false" ) );
		if ( !loggedIn ) {
			return false;
		}

		// Only use the network if the opt-in is checked.
		if ( photo != null ) {
			// Babies are looked up by a string id, so the numeric baby id is turned into text.
			Babies existingbabies = Babies.getBabyWithId( photo.getBabyId() + "" );
			if ( existingbabies != null ) {
				if ( existingbabies.isOwner() ) {
					String userId = BabyUtils.getServerId( this );
					Account account = Account.findOneWithUserId( Application.get().getDatabaseManager(), userId );
					if ( account != null ) {
						// A null account falls through to the default true below.
						return account.getPhotoOptInBool();
					}
				} else {
					return existingbabies.getMediaOptInBool();
				}
			}
		}

		// Default to true when no opt-in setting applies.
		return true;
	}

	@Override
	public boolean shouldStopAllWork( Object completed_work ) {
		// Should stop all work if we have logged out.
		boolean loggedIn = Boolean.parseBoolean( Settings.singleton( this ).getSetting( "preference_logged_in_status", "false" ) );
		return !loggedIn;
	}

	private boolean getBool( Object value ) {
		if ( value instanceof Boolean ) {
			return (Boolean) value;
		}
		return false;
	}

}
