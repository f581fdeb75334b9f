/*
 * Single callback through which requests report success, payload and length.
 */
package com.beltenex.baby.papix;

public interface BabyPapiXCallback {
	public void onResult( boolean successful, Object payload, int contentLength );
}
