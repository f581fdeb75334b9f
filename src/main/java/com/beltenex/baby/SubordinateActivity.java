/*
 * Base activity for screens that may run inside a MasterActivity host: starting activities,
 * finishing and Back go to the parent when it is a MasterActivity and are handled normally
 * otherwise. Each instance registers a receiver for the logout action in onCreate, so it closes on
 * logout, and unregisters it in onDestroy. While resumed it is registered as a message handler on
 * Application, which lets it forward close requests and dismiss its last prepared dialog;
 * lifecycle hooks also notify an analytics library and the messaging manager. pictureSnapRecorder
 * turns a picked media result into a file-path Uri.
 */
package com.beltenex.baby;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;

import com.comscore.Analytics;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;

public class SubordinateActivity extends Activity implements ApplicationMessageHandler {
	/**
	 * Holds the id from the latest onPrepareDialog; -1 means none has been prepared, and message
	 * 16 uses it to remove that dialog.
	 */
	private int mLastDialogId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerFinishBroadCast();
	}

    private BroadcastReceiver mFinishReceiver;

    private void registerFinishBroadCast()
    {
        mFinishReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                finish();
            }
        };

        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("com.beltenex.baby.LOGOUT");
        // On API 33 and later the three-argument form marks the receiver not exported, so only
        // broadcasts from this app reach it.
        if(Build.VERSION.SDK_INT >= 33) {
        	registerReceiver(mFinishReceiver, intentToReceiveFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
        	registerReceiver(mFinishReceiver, intentToReceiveFilter);
        }
    }

	public void startSubordinateActivity(Intent intent) {
    	if(getParent() instanceof MasterActivity) {
    		((MasterActivity)getParent()).startActivity(intent, false);
    	} else {
    		super.startActivity(intent);
    	}
    }
	@Override
	public void finish() {
    	// Inside a host the parent removes this screen itself; the logout receiver's finish() call
    	// goes through this same routing.
    	if(getParent() instanceof MasterActivity) {
    		((MasterActivity)getParent()).finishCurrentActivity(0, 0);
    	} else {
    		super.finish();
    	}
    }
	@Override
	public void onBackPressed() {
		if(getParent() instanceof MasterActivity){
			getParent().onBackPressed();
		}else{
			super.onBackPressed();
		}
	}

    public static boolean isBabyBookIsListView(Context context){
    	return Settings.singleton(context).getSetting("preferenceis_list_view", "0").equals("1");
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	mLastDialogId = id;
    }

    @Override
	protected void onResume() {
    	BabyUtils.respondToResume(this);
        super.onResume();


        Analytics.notifyEnterForeground();

		if(Application.get().getmBeacon() != null){
			// When the beacon map says every screen but home is being closed, it is marked so that
			// no metric is sent for this resume.
			if(Application.get().getmBeacon().get("finishing_all_but_home") != null && Application.get().getmBeacon().get("finishing_all_but_home").equalsIgnoreCase("true")){
				Application.get().getmBeacon().put("dont_send_metric", "true");
			}
		}

        // Registered only between onResume and onPause, so messages reach this screen only while
        // it is in front.
        Application.get().addHandler(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.notifyExitForeground();
		Application.get().removeHandler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	@Override
    protected void onStart() {
        super.onStart();
		BabyAppboyManager.getInstance(this).onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
		BabyAppboyManager.getInstance(this).onStop(this);
    }
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
			case 14:
			case 15:
				// Messages 14 and 15 unregister this screen first, re-send a copy with the same
				// what and obj through Application, then finish the screen.
				Application.get().removeHandler(this);
				Application.get().sendLocalMessage(Message.obtain(null, msg.what, msg.obj));//re-send message
				finish();
				break;

			case 16:
				if(mLastDialogId != -1) {//sometime activity has dismissed
					removeDialog(mLastDialogId);
				}
				break;
		}

		// Returns false for every message, including the ones handled above.
		return false;
	}

	/**
	 * Turns a picker result into a Uri built from the file path in the media store DATA column.
	 * Video content Uris are queried again with the video DATA column; other Uris use the image
	 * column, and when their query gives no cursor the Uri's own path is used. If a cursor has no
	 * row or lacks the column, the result is null. With no result data it falls back to the name
	 * from the media name factory.
	 */
	public Uri pictureSnapRecorder(Intent data) {

		Cursor cursor = null;
		String filePath = "";
		Uri selectedImageUri = null;
		if(data != null && data.getData() != null) {
			Uri originalUri = data.getData();

			// the path is obtained by querying the contentResolver;
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// This first query uses the image column; for a video Uri its cursor is closed and
			// replaced below.
			cursor = getContentResolver().query(originalUri, filePathColumn, null, null, null);
			if(originalUri.toString().contains("content://media/external/video")){
				if(originalUri.toString().contains("content://media/external/video")){
					filePathColumn = new String[]{ MediaStore.Video.Media.DATA };
				}
				if(cursor != null) {
					cursor.close();
				}
                cursor = getContentResolver().query(originalUri, filePathColumn, null, null, null);
				if(cursor != null){
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if(cursor.moveToFirst() && columnIndex >= 0) {
						filePath = cursor.getString(columnIndex);
						selectedImageUri = Uri.parse(filePath);
					}
					cursor.close();
				}
			}
			else {
				if(cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if(cursor.moveToFirst() && columnIndex >= 0) {
						filePath = cursor.getString(columnIndex);
						selectedImageUri = Uri.parse(filePath);
					}
					cursor.close();
				}
				else {
					selectedImageUri = Uri.parse(originalUri.getPath());
				}
			}
		}
		else {
			selectedImageUri = Application.get().getMediaNameFactory().getMediaNameAsUri();
		}
		return selectedImageUri;
	}
}
