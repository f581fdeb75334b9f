/*
 * Lighter base for registration screens: it hides the action bar, reports start and stop to
 * BabyAppboyManager, and routes finish and new screens through a MasterActivity parent when one
 * hosts the activity. It registers no message handler or logout receiver.
 */
package com.beltenex.baby.registration;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.appboy.BabyAppboyManager;
import com.beltenex.baby.utils.BabyUtils;

public class BaseStylingRegistrationActivity extends AppCompatActivity {

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		ActionBar mActionBar = getSupportActionBar ();
		if (mActionBar != null) {
			mActionBar.hide ();
		}
	}
	@Override
	protected void onResume () {
		super.onResume ();
		// Here the call follows super.onResume and its result is ignored.
		BabyUtils.respondToResume (this);
	}

	@Override
	protected void onStart () {
		super.onStart ();

		BabyAppboyManager.getInstance (this).onStart (this);
	}

	@Override
	protected void onStop () {
		super.onStop ();

		BabyAppboyManager.getInstance (this).onStop (this);
	}

	@Override
	public void finish () {
		if (getParent () instanceof MasterActivity) {
			((MasterActivity) getParent ()).finishCurrentActivity (0, 0);
		} else {
			super.finish ();
		}
	}

	public void startSubordinateActivity (Intent intent) {
		if (getParent () instanceof MasterActivity) {
			((MasterActivity) getParent ()).startActivity (intent, false);
		} else {
			super.startActivity (intent);
		}
	}
}
