/*
 * Tracks which photos callers asked to download and turns download broadcasts into per-photo
 * callbacks. requestDownload records the id, counts requests, and asks PhotoDataManager for a
 * service download until maxRequests is reached. After that it reports onImageRequestedMaxTimes
 * once per photo. onReceive filters "photo_download_complete" to successful results for requested
 * ids, and passes "photo_download_failed_max_attempts" on as onImageRequestFailed. The receiver
 * must be registered with a context before broadcasts arrive, and unregistered with that same
 * context.
 */
package com.beltenex.baby.photo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.photo.PhotoDataManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadReceiverHelper extends BroadcastReceiver {

	public interface DownloadEvents {
		void onImageReady( long id );
		void onImageRequestFailed( long id );
		void onImageRequestedMaxTimes( long id );
	}

	/**
	 * Used as the request cap when the one-argument constructor is called.
	 */
	private static final int DEFAULT_MAX_FAILURES = 5;
	private int maxRequests = DEFAULT_MAX_FAILURES;
	/**
	 * Ids are added on each request and never removed here, so later successes for them keep being
	 * reported.
	 */
	private Set<Long> photoSyncRequest = new HashSet<>();
	/**
	 * Holds photos already reported as over the cap, so onImageRequestedMaxTimes fires at most
	 * once per photo until reset.
	 */
	private Set<Long> notifiedOfFailure = new HashSet<>();
	private Map<Long, Integer> requestCount = new HashMap<>();

	private DownloadEvents callback;

	public DownloadReceiverHelper( DownloadEvents callback ) {
		this( callback, DEFAULT_MAX_FAILURES );
	}

	public DownloadReceiverHelper( DownloadEvents callback, int maxRequests ) {
		this.callback = callback;
		this.maxRequests = maxRequests;
	}

	/**
	 * Clears all counts and failure marks but keeps photoSyncRequest, so previously requested
	 * photos still get onImageReady.
	 */
	public void resetFailures() {
		this.notifiedOfFailure.clear();
		this.requestCount.clear();
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		if ( intent != null ) {
			if ( intent.getAction() != null && intent.getAction().equals( "photo_download_complete" ) ) {
				boolean result = intent.getBooleanExtra( "photo_network_result", false );
				// A failed completion is ignored here; failures reach callers only through the
				// max-attempts broadcast or the request cap.
				if ( result ) {
					// A missing extra gives -1, which the positive-id check below rejects.
					long photoId = intent.getLongExtra( "local_photo_id", -1 );
					boolean shouldNotify = false;
					if ( photoId > 0 ) {
						if ( this.photoSyncRequest.contains( photoId ) ) {
							shouldNotify = true;
						}
					}

					if ( shouldNotify ) {
						if ( this.callback != null ) {
							this.callback.onImageReady( photoId );
						}
					}
				}
			} else if ( intent.getAction() != null && intent.getAction().equals( "photo_download_failed_max_attempts" ) ) {
				if ( this.callback != null ) {
					// Unlike successes, this is not limited to ids in photoSyncRequest.
					long photoId = intent.getLongExtra( "local_photo_id", -1 );
					if ( photoId > 0 ) {
						this.callback.onImageRequestFailed( photoId );
					}
				}
			}
		}
	}

	public void register( Context context ) {
		this.register( context, null );
	}

	public void register( Context context, Runnable callback ) {
		if ( context != null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( "photo_download_complete" );
			filter.addAction( "photo_download_failed_max_attempts" );
			// From API 33 the receiver is registered as not exported, so only this app can deliver
			// these actions to it.
			if ( Build.VERSION.SDK_INT >= 33 ) {
				context.registerReceiver( this, filter, Context.RECEIVER_NOT_EXPORTED );
			} else {
				context.registerReceiver( this, filter );
			}
		}
		// The callback runs even when context is null and nothing was registered.
		if ( callback != null ) {
			callback.run();
		}
	}

	public void unregister( Context context, Runnable callback ) {
		if ( context != null ) {
			// Android throws if this receiver is not registered with this context.
			context.unregisterReceiver( this );
		}
		if ( callback != null ) {
			callback.run();
		}
	}

	public void unregister( Context context ) {
		this.unregister( context, null );
	}

	public void retryDownload( Context context, Photos photo ) {
		if ( context != null && photo != null ) {
			// Clearing the count and failure mark lets a photo that hit the cap be requested
			// again.
			this.notifiedOfFailure.remove( photo.getId() );
			this.requestCount.remove( photo.getId() );
			this.requestDownload( context, photo );
		}
	}

	public void requestDownload( Context context, Photos photo ) {
		if ( context != null && photo != null ) {
			// Adding photo to photoSyncRequest allows us to filter updates to just the ones
			// we care about, rather than updating every view whenever any photo loads.
			this.photoSyncRequest.add( photo.getId() );

			Integer current = this.requestCount.get( photo.getId() );
			// With the default cap of 5, calls one to five store counts 1 to 5 and request a
			// download; the sixth call sees 5 and stops here.
			if ( current != null && current >= this.maxRequests ) {
				// This repeats the cap test from the enclosing condition, so it only adds the
				// callback null check.
				if ( current >= this.maxRequests && this.callback != null ) {
					if ( !this.notifiedOfFailure.contains( photo.getId() ) ) {
						this.callback.onImageRequestedMaxTimes( photo.getId() );
						this.notifiedOfFailure.add( photo.getId() );
					}
				}
				// Stop requesting once the maximum number of requests is reached.
				return;
			}

			if ( current == null ) {
				this.requestCount.put( photo.getId(), 1 );
			} else {
				this.requestCount.put( photo.getId(), current + 1 );
			}

			// The count goes up before the request, so a download that fails still uses up one
			// attempt.
			PhotoDataManager.getInstance( context ).requestServiceDownload( photo );
		}
	}
}
