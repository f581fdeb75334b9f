/*
 * Activity opened from an upload notification: as the only activity in its task it starts the
 * login screen, otherwise it flags startup to go home and opens the main activity, then finishes
 * itself.
 */
package com.beltenex.baby.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.registration.LoginActivity;

public class OnUploadNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);
        if (isTaskRoot()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            StartupManager.setShouldGotoHome(this, true);
            startActivity(new Intent(this, MasterActivity.class));
        }
        finish();
    }
}
