/*
 * Uploads the signed-in user's pending photos one at a time and waits for a usable connection when
 * the device is offline. When created, the service hands itself to a SerialNetworkPhotoWork as
 * both work source and event sink. The work calls getWork, then doWork for each accepted photo,
 * and checks shouldStopAllWork and shouldWaitUntilNotify. When shouldWaitUntilNotify returns true,
 * the work gets a latch, and the OnConnectionChange receiver counts it down once a connection
 * allowed by the wifi-only setting appears. Results go to BulkUpload, which decides whether a
 * photo is marked as backed up. A broadcast is sent for each photo that is not part of a bulk
 * upload.
 */
package com.beltenex.baby.photo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.photo.BulkUpload;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.photo.network.NetworkPhotoWorkDelegate;
import com.beltenex.baby.photo.network.NetworkPhotoWorkEvents;
import com.beltenex.baby.photo.network.SerialNetworkPhotoWork;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.RunOnMainAfterDelayTask;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class UploadPhotoService extends Service implements NetworkPhotoWorkDelegate, NetworkPhotoWorkEvents {

	/**
	 * Shared with the background thread started in onCreate.
	 */
	private SerialNetworkPhotoWork work;
	private OnConnectionChange onConnectionChange;
	/**
	 * Guards against registering the connection receiver twice or unregistering one that is not
	 * registered.
	 */
	private boolean didRegister;

	/**
	 * Holds the latch that belongs to one wait, so a new receiver is made for each wait.
	 */
	private class OnConnectionChange extends BroadcastReceiver {
		public final CountDownLatch callCountDownWhenReady;

		public OnConnectionChange( CountDownLatch callCountDownWhenReady ) {
			this.callCountDownWhenReady = callCountDownWhenReady;
		}

		@Override
		public void onReceive( Context context, Intent intent ) {
			boolean cellular = BabyUtils.isConnectedCellular( context );
			boolean wifi = BabyUtils.isConnectedWifi( context );
			boolean preferenceWifiOnly = Settings.singleton( context ).getBoolean( "preference_upload_wifi_only", false );

			boolean shouldWakeUp = false;
			// With wifi-only set, a cellular-only connection does not wake the work; without it,
			// either kind of connection does.
			if ( preferenceWifiOnly && wifi ) {
				shouldWakeUp = true;
			} else if ( !preferenceWifiOnly && ( cellular || wifi ) ) {
				shouldWakeUp = true;
			}

			if ( shouldWakeUp ) {
				this.wakeUp();
			}
		}

		private void wakeUp() {
			this.callCountDownWhenReady.countDown();
			// Unregisters right after releasing the latch, so one wait releases it only once.
			UploadPhotoService.this.unregisterConnectionListener();
		}
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.work = new SerialNetworkPhotoWork( this, this );
		this.work.setTag( "UploadPhotoService" );
		new Thread( this.work ).start();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Marks that fresh work exists; the single work thread from onCreate stays in use.
		this.work.setRefreshWorkToDo( true );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public Pair<Object, List<Photos>> getWork() {
		List<Photos> accepted = new ArrayList<Photos>();

		// shouldDoWork here can report a failed result to BulkUpload for photos it rejects, so
		// building the list also updates upload state.
		Pair<?, List<Photos>> work = PhotoDataManager.getInstance( this ).getCurrentUserPhotosToUpload();
		for ( Photos photos : work.second ) {
			if ( this.shouldDoWork( photos ) ) {
				accepted.add( photos );
			}
		}

		return new Pair<Object, List<Photos>>( work.first, accepted );
	}

	@Override
	public boolean doWork( final Photos photo ) {
		// Reset the notification pause state before uploading.
		BulkUpload.getInstance( this ).clearNotificationPauseState();

		// A one-slot array lets the anonymous callback store the upload result for the code after
		// postPhoto.
		Object results[] = new Object[] { null };
		PhotoDataManager.getInstance( this ).postPhoto( photo, new PhotoDataManager.PhotoResult() {
			@Override
			public void onResult( boolean result ) {
				results[0] = result;
			}
		} );

		// If no Boolean was stored by the time postPhoto returns, the upload counts as failed.
		final boolean network_result = this.getBool( results[0] );
		// Photos still listed in the bulk upload for this user get no per-photo broadcast.
		if ( this.isPhotoNotBulkUpload( photo ) ) {
			new Handler( this.getMainLooper() ).post( new Runnable() {
				@Override
				public void run() {
					if ( photo != null ) {
						Intent notifyIntent = new Intent( "photo_upload_complete" );
						notifyIntent.putExtra( "photo_network_result", network_result );
						notifyIntent.putExtra( "local_photo_id", photo.getId() );
						notifyIntent.putExtra( "local_photo_guid", photo.getGuid() );
						sendBroadcast( notifyIntent );
						try {
							// The same intent is also sent on the in-process local broadcast
							// channel. An exception there is printed so that the system broadcast
							// already sent still stands.
							LocalBroadcastManager.getInstance( UploadPhotoService.this ).sendBroadcast( notifyIntent );
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				}
			} );
		}

		return network_result;
	}

	private boolean isPhotoNotBulkUpload( Photos photos ) {
		String userId = BabyUtils.getServerId( this );
		return !BulkUpload.getInstance( this ).getPhotoGuidsRemaining( userId ).contains( photos.getGuid() );
	}

	@Override
	public boolean shouldDoWork( Photos photos ) {
		// Don't do a network request if the user is not logged in.
		boolean loggedIn = Boolean.parseBoolean( Settings.singleton( this ).getSetting( "preference_logged_in_status", "false" ) );
		if ( !loggedIn ) {
			return false;
		}

		// Don't allow cellular upload when this setting turned on.
		boolean preferenceWifiOnly = Settings.singleton( this ).getBoolean( "preference_upload_wifi_only", false );
		// The check rejects only a cellular connection without wifi; being fully offline passes
		// here and is handled by shouldWaitUntilNotify.
		if ( preferenceWifiOnly ) {
			boolean cellular = BabyUtils.isConnectedCellular( this );
			boolean wifi = BabyUtils.isConnectedWifi( this );
			if ( cellular && !wifi ) {
				return false;
			}
		}

		// Only use the network if the opt-in is checked.
		boolean isValidPost = true;
		if ( photos != null ) {
			Babies existingbabies = Babies.getBabyWithId( photos.getBabyId() + "" );
			if ( existingbabies != null ) {
				// Photos of a deleted baby are skipped without reporting a result.
				if ( existingbabies.getDeleted() == 1 ) {
					return false;
				}

				if ( existingbabies.isOwner() ) {
					String userId = BabyUtils.getServerId( this );
					Account account = Account.findOneWithUserId( Application.get().getDatabaseManager(), userId );
					if ( account != null ) {
						boolean optIn = account.getPhotoOptInBool();
						if ( !optIn ) {
							// Reporting a failure lets BulkUpload account for a photo that will
							// never be posted.
							this.onPhotoUploadResult( false, photos );
						}
						// If the owner's account is not found, the code falls through and the
						// photo is accepted.
						return optIn;
					}
				} else {
					// For a shared baby, both write access and the baby's media opt-in are needed.
					isValidPost = existingbabies.hasWriteAccess() && existingbabies.getMediaOptInBool();
					if ( !isValidPost ) {
						this.onPhotoUploadResult( false, photos );
					}
				}
			}
		}
		return isValidPost;
	}

	@Override
	public boolean shouldStopAllWork( Object completed_work ) {
		// Should stop all work if we have logged out.
		boolean loggedIn = Boolean.parseBoolean( Settings.singleton( this ).getSetting( "preference_logged_in_status", "false" ) );
		if ( !loggedIn ) {
			return true;
		}

		// Stop and cancel the notification if only cellular is available while wifi-only upload is set.
		if ( this.isUploadingCellularButWifiOnly() ) {
			// The notification is cancelled when work stops because of the wifi-only setting, but
			// not when the user has logged out.
			BulkUpload.getInstance( this ).cancelNotification();
			return true;
		}

		return false;
	}

	@Override
	public boolean shouldWaitUntilNotify( final CountDownLatch callCountDownWhenReady ) {
		// Only full disconnection makes the work wait; a cellular-only link with wifi-only set is
		// handled by shouldStopAllWork.
		if ( this.isOffline() ) {
			String userId = BabyUtils.getServerId( this );
			if ( BulkUpload.getInstance( this ).getPhotosRemaining( userId ).size() > 0 ) {
				// Listen for connection changes and update the notification on the main thread.
				final RunOnMainAfterDelayTask delayTask = new RunOnMainAfterDelayTask( 0 );
				delayTask.execute( new RunOnMainAfterDelayTask.RunOnMain() {
					@Override
					public void runOnMain() {
						UploadPhotoService.this.unregisterConnectionListener();
						// Unregistering first is required because registerConnectionListener does
						// nothing while a receiver is registered. Without it, the old receiver,
						// tied to an old latch, would stay in place of this wait's latch.
						UploadPhotoService.this.registerConnectionListener( callCountDownWhenReady );
						// With bulk photos still pending, the notification is refreshed to show
						// the paused state.
						BulkUpload.getInstance( UploadPhotoService.this ).updateNotification( true );
					}
				} );
			} else {
				// Listen for connection changes on the main thread.
				final RunOnMainAfterDelayTask delayTask = new RunOnMainAfterDelayTask( 0 );
				delayTask.execute( new RunOnMainAfterDelayTask.RunOnMain() {
					@Override
					public void runOnMain() {
						UploadPhotoService.this.unregisterConnectionListener();
						UploadPhotoService.this.registerConnectionListener( callCountDownWhenReady );
					}
				} );
			}
			// Returning true tells the work to wait on the latch until OnConnectionChange counts
			// it down.
			return true;
		} else {
			// Being online ends any paused notification state before work resumes.
			BulkUpload.getInstance( this ).clearNotificationPauseState();
		}
		return false;
	}

	private boolean isUploadingCellularButWifiOnly() {
		boolean cellular = BabyUtils.isConnectedCellular( this );
		boolean wifi = BabyUtils.isConnectedWifi( this );
		boolean invalidPreferences = cellular && !wifi;
		boolean preferenceWifiOnly = Settings.singleton( this ).getBoolean( "preference_upload_wifi_only", false );
		boolean isWifiOnlyCellularUpload = invalidPreferences && preferenceWifiOnly;
		return isWifiOnlyCellularUpload;
	}

	private boolean isOffline() {
		boolean cellular = BabyUtils.isConnectedCellular( this );
		boolean wifi = BabyUtils.isConnectedWifi( this );
		return !cellular && !wifi;
	}

	private void unregisterConnectionListener() {
		if ( this.didRegister ) {
			if ( this.onConnectionChange != null ) {
				try {
					// A failure to unregister is printed, and the flag is still cleared, so a
					// later register can go ahead.
					this.unregisterReceiver( this.onConnectionChange );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				this.didRegister = false;
			}
		}
	}

	private void registerConnectionListener( CountDownLatch callCountDownWhenReady ) {
		if ( !this.didRegister ) {
			this.onConnectionChange = new OnConnectionChange( callCountDownWhenReady );
			IntentFilter filter = new IntentFilter();
			filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
			// The second action lets a change to the wifi-only setting release the wait as well as
			// a connectivity change.
			filter.addAction( "ACTION_DID_CHANGE_WIFI_ONLY" );
			if ( Build.VERSION.SDK_INT >= 33 ) {
				this.registerReceiver( this.onConnectionChange, filter, Context.RECEIVER_NOT_EXPORTED );
			} else {
				this.registerReceiver( this.onConnectionChange, filter );
			}
			this.didRegister = true;
		}
	}

	@Override
	public void onFinish() {
		// The receiver is removed before the service stops so it is not left registered.
		this.unregisterConnectionListener();
		stopSelf();
	}

	@Override
	public void onResult( boolean success, Photos photos, int consecutive_failure_count ) {
		if ( photos != null ) {
			this.onPhotoUploadResult( success, photos );
		}
	}

	private void onPhotoUploadResult( boolean success, Photos photos ) {
		// BulkUpload reports whether it removed the photo; only a successful upload then saves
		// that as the backed-up flag, 1 if removed and 0 otherwise.
		boolean removed = BulkUpload.getInstance( this ).onPhotoUploadResult( success, photos );
		if ( success ) {
			photos.setBackedUp( removed ? 1 : 0 );
			photos.save();
		}
	}

	private boolean getBool( Object value ) {
		if ( value instanceof Boolean ) {
			return (Boolean) value;
		}
		return false;
	}

}
