/*
 * Base activity for screens that can run either standalone or inside a MasterActivity parent. On
 * create it registers a receiver for the logout action that finishes the activity, and it
 * unregisters that receiver on destroy. Between onResume and onPause it is registered with the
 * Application as a message handler, so application messages 14, 15 and 16 reach it only while it
 * is in the foreground. When the parent is a MasterActivity, starting other screens, finishing and
 * back navigation go through the parent; otherwise the normal activity behavior runs.
 */
package com.beltenex.baby;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.comscore.Analytics;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;

public class AppCompatSubordinateActivity extends AppCompatActivity implements ApplicationMessageHandler {
    
    /**
     * -1 means no dialog has been prepared yet; it holds the most recently prepared dialog ID, and
     * only that dialog is removed on message 16.
     */
    private int mLastDialogId = -1;
    private BroadcastReceiver mFinishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerFinishBroadCast();
    }

    @Override
    protected void onResume() {
        // The resume hook runs before super.onResume.
        BabyUtils.respondToResume(this);
        super.onResume();
        // When the shared beacon map flags finishing_all_but_home as "true" (case-insensitive),
        // dont_send_metric is set to "true" in the same map.
        if (Application.get().getmBeacon() != null 
                && Application.get().getmBeacon().get("finishing_all_but_home")!= null 
                && Application.get().getmBeacon().get("finishing_all_but_home").equalsIgnoreCase("true")) {
            Application.get().getmBeacon().put("dont_send_metric", "true");
        }
        // Paired with removeHandler in onPause.
        Application.get().addHandler(this);
        Analytics.notifyEnterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.get().removeHandler(this);
        Analytics.notifyExitForeground();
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
    
    private void registerFinishBroadCast() {
        mFinishReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Calls the overridden finish, so inside a MasterActivity the parent finishes it.
                finish();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.beltenex.baby.LOGOUT");
        // On Android 13 and later the export flag is given explicitly, and RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts from reaching this receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mFinishReceiver, filter,  Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mFinishReceiver, filter);
        }
    }
    
    public void startSubordinateActivity(Intent intent) {
        if (getParent() instanceof MasterActivity) {
            MasterActivity master = (MasterActivity) getParent();
            master.startActivity(intent, false);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void finish() {
        if (getParent() instanceof MasterActivity) {
            MasterActivity master = (MasterActivity) getParent();
            master.finishCurrentActivity(0,0);    
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (getParent() instanceof MasterActivity) {
            Activity master = getParent();
            master.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only when the stored value is exactly "1"; the default is "0".
     */
    public static boolean isBabyBookIsListView(Context context) {
        Settings mSettings = Settings.singleton(context);
        String isListView = mSettings.getSetting("preferenceis_list_view" , "0");
        if (isListView.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        mLastDialogId = id;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(mFinishReceiver);
    }

    @Override
    public boolean handleMessage(Message message) {
        // For 14 and 15 it removes itself from the handlers, re-sends a new message with the same
        // what and obj, and then finishes; 16 removes the last prepared dialog if there is one.
        switch (message.what)
        {
            case 14:
            case 15:
            {
                Application.get().removeHandler(this);
                Application.get().sendLocalMessage(Message.obtain(null, message.what, message.obj));
                finish();
            }
            break;
            case 16:
            {
                if (mLastDialogId != -1) {
                    removeDialog(mLastDialogId);
                }
            }
            break;
            default:
                break;
        }
        // Returns false in every case.
        return false;
    }
}
