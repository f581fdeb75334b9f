/*
 * Lets the user pick a place on a map and returns that place's address text to the caller.
 * onCreate and onResume both call initializeMap, which asks for coarse location permission when it
 * is missing; otherwise it runs initMapWithLocationPermission, and so does
 * onRequestPermissionsResult once the user grants it. Two flags make each setup step run once,
 * whichever path reaches it first. When the map is ready, the stored current location is
 * reverse-geocoded into mLat, mLon and mCurrentAddress, and a draggable pin is placed there.
 * Dropping the pin geocodes again and redraws it. Done returns mCurrentAddress in the launching
 * intent; cancel returns without it.
 */
package com.beltenex.baby.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.core.Tracking;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class ChooseLocationActivity extends Activity {

	/**
	 * onRequestPermissionsResult matches on this code to pick out this activity's own location
	 * request.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 1029;

	private GoogleMap mGoogleMap;
	 private double mLat;
	 private double mLon;
	 /**
	  * Starts empty, so Done pressed before any geocode succeeds returns "" rather than null.
	  */
	 private String mCurrentAddress = "";
	 /**
	  * The first pin and the drag-end handler share this object; updateMarkerOptions changes its
	  * title and position in place, so re-adding it draws the new address.
	  */
	 private MarkerOptions mMarkerOptions;
	 /**
	  * Set on the first initializeMap call so that later onResume calls, such as the one after the
	  * permission dialog closes, do not start setup again.
	  */
	 private boolean mMapSetupStarted;
	 /**
	  * Guards initMapWithLocationPermission, which both the permission result and the map callback
	  * in initializeMap can reach.
	  */
	 private boolean mMapInitStarted;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.choose_location);
		try{
			// Loading map
			initializeMap();
			
		}catch(Exception ex){
			// A setup failure is only logged, and the screen stays open without a map.
			ex.printStackTrace();
		}

	}

	/**
     * function to load map. If map is not created it will create it for you
     * */
    private void initializeMap() {
        // Only the first call does any work; once setup has started or a map is stored, later
        // calls from onResume return at once.
        if (mGoogleMap == null && !mMapSetupStarted) {
        	mMapSetupStarted = true;
        	
        	if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
						REQUEST_CODE_ASK_PERMISSIONS);
			} else {
				initMapWithLocationPermission();
			}
        	
        	MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        		// The callback repeats the permission check; if permission is granted, the call
        		// into initMapWithLocationPermission does nothing when setup has already started.
        		mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                	if(googleMap == null){
                		Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
                	}
                	
                	if (googleMap != null) {
						if (ContextCompat.checkSelfPermission(ChooseLocationActivity.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {

							ActivityCompat.requestPermissions(ChooseLocationActivity.this,
									new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
									REQUEST_CODE_ASK_PERMISSIONS);
						} else {
							initMapWithLocationPermission();
						}
					}
                }
            });
        	
           
        }
    }

	private void initMapWithLocationPermission() {
		if (mMapInitStarted) {
			return;
		}
		mMapInitStarted = true;
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if(googleMap == null){
					Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
				}

				if (googleMap != null) {
					// Must run before the marker is built, because it fills mLat, mLon and the
					// title; if geocoding fails they keep their old values, which are 0, 0 and ""
					// on the first run.
					getUserCurrentAddress();

					mMarkerOptions = new MarkerOptions().position(new LatLng(mLat, mLon)).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)).title(mCurrentAddress);

					mGoogleMap=googleMap;
					mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					mGoogleMap.addMarker(mMarkerOptions);
					mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLat, mLon)));
					// Zooms in one step, then animates to zoom level 15 over 2000 ms.
					mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());

					mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);


					googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
						@Override
						public void onMarkerDragStart(Marker marker) {
						}

						@Override
						public void onMarkerDragEnd(Marker marker) {
							if(marker.getPosition() != null){
								// clear removes every marker, including the dragged one; if
								// geocoding fails, the options are unchanged, so the pin comes
								// back at its old position and title.
								mGoogleMap.clear();
								updateMarkerOptions(marker);
								mGoogleMap.addMarker(mMarkerOptions);
							}
						}

						@Override
						public void onMarkerDrag(Marker marker) {
						}
					});
				}
			}
		});
	}

	private void updateMarkerOptions(Marker marker) {
		List<Address> addresses = null;
		try{
			// Asks the geocoder for at most one address at the dropped position.
			addresses = new Geocoder(this).getFromLocation(marker.getPosition().latitude, marker.getPosition().longitude, 1);
		} catch(IOException ioException){
			// Catch network or other I/O problems.
			ioException.printStackTrace();
		} 
		// On an I/O error or no match, the toast is the only effect, and the stored location and
		// address stay unchanged.
		if(addresses == null || addresses.isEmpty() || addresses.get(0) == null){
			Toast.makeText(this, "Please check your network connection", Toast.LENGTH_LONG).show();
		} else{
			// Handle case where address was found.
			Address address = addresses.get(0);
			// The pin snaps to the geocoded address's coordinates, not to the exact point where it
			// was dropped.
			mLat = address.getLatitude();
        	mLon = address.getLongitude();
        	mCurrentAddress = convertAddressToString(address);
        	
        	mMarkerOptions.title(mCurrentAddress);
        	mMarkerOptions.position(new LatLng(mLat, mLon));
		}
	}
	
	private void getUserCurrentAddress() {
		PointF currentPosition = Application.get().getCurrentLocation();
		List<Address> addresses = null;
		try{
			// The stored point's x is passed as latitude and y as longitude.
			addresses = new Geocoder(this).getFromLocation(currentPosition.x, currentPosition.y, 1);
		} catch(IOException ioException){
			// Catch network or other I/O problems.
			ioException.printStackTrace();
		} 
		if(addresses == null || addresses.isEmpty()){
			Toast.makeText(this, "Please check your network connection", Toast.LENGTH_LONG).show();
		} else{
			// Handle case where address was found.
			Address address = addresses.get(0);
        	mLat = address.getLatitude();
        	mLon = address.getLongitude();
        	mCurrentAddress = convertAddressToString(address);
		}
	}
	
	private String convertAddressToString(Address p_address){
		// use the second-to-last address line (or the only one), without a trailing zip code
		int i = 0;
		if(p_address.getMaxAddressLineIndex() > 0){
			i = p_address.getMaxAddressLineIndex() - 1;
		}
		return (p_address.getAddressLine(i) != null) ? (p_address.getAddressLine(i)).replaceAll("\\d{5}$", "") : ((p_address.getLocality() != null) ? p_address.getLocality() : "") + ", "+p_address.getAdminArea();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Does nothing after the first call, so resuming does not rebuild the map.
		initializeMap();
		
		Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("pageName", "beltenex.com/app-bby-book/choseloc");
        data.put("prop37", "app-bby-book");
        
        Tracking.getInstance(this).OmnitureTrackingPage(data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the reference makes the map-type handlers skip their work.
		mGoogleMap=null;
	}
	
	public void setResultAndFinish(int code){
		// Reuses the launching intent, so its extras go back along with the address.
		Intent intent = getIntent();
		if(code == RESULT_OK){
			intent.putExtra("com.beltenex.baby.CURRENT_ADDRESS", mCurrentAddress);
		}
		setResult(code, intent);
		finish();
	}
	
	public void onDoneClicked(View view){
		try{
			setResultAndFinish(Activity.RESULT_OK);
		}catch (Exception e){}
	}
	public void onCancelClicked(View view){
		setResultAndFinish(Activity.RESULT_CANCELED);
	}
	public void onStandardClicked(View view){
		// The map is null until the ready callback has run, so map-type taps before then are
		// ignored.
		if (mGoogleMap != null) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}
	public void onSatelliteClicked(View view){
		if (mGoogleMap != null) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}
	public void onHybridClicked(View view){
		if (mGoogleMap != null) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode){
			case REQUEST_CODE_ASK_PERMISSIONS:
				// Requires the first result to be granted and, if a second exists, that one too;
				// an empty array from a cancelled request counts as denied, so no pin is set up.
				boolean permissionsGranted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& ((grantResults.length > 1) ? (grantResults[1] == PackageManager.PERMISSION_GRANTED) : true);

				if(permissionsGranted){
					initMapWithLocationPermission();
				}
				break;
			default:
				break;
		}
	}

}
