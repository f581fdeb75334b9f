/*
 * Shows the new-feature fragment in an empty frame, records a page view, and ends with one of two
 * result codes. A back press and the fragment's close both go through dismissNewFeature, which
 * logs the close, stops the screen from being shown again and returns NEW_FEATURE_CLOSED. Sending
 * an invite logs a start event, saves the invite flag and returns NEW_FEATURE_SEND_INVITE.
 */
package com.beltenex.baby.invite;

import android.os.Bundle;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.Tracking;

import java.util.Hashtable;

public class WBInvitationNewFeatureActivity extends BaseActivity implements WBInvitationNewFeatureFragment.WBInvitationNewFeatureFragmentEvents
{

    /**
     * Result codes passed to setResult so the starting activity can tell a close from a send.
     */
    public static final int NEW_FEATURE_CLOSED = 100;
    public static final int NEW_FEATURE_SEND_INVITE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_frame);

        WBInvitationNewFeatureFragment newFeatureFragment = new WBInvitationNewFeatureFragment();
        newFeatureFragment.setFragmentEvents(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.root, newFeatureFragment).commit();

        Hashtable<String, String> hashies = new Hashtable<String, String>();
        hashies.put("prop37", "app-bby-invite");
        hashies.put("pageName", "beltenex.com/app-bby-invite/new-feature");
        Tracking.getInstance(this).OmnitureTrackingPage(hashies);
    }


    @Override
    public void onBackPressed()
    {
        // Skips the super method, so back follows the same path and gives the same result as the
        // close control.
        dismissNewFeature();
    }

    @Override
    public void onClose()
    {
        dismissNewFeature();
    }

    private void dismissNewFeature()
    {
        Hashtable<String, String> hashies = new Hashtable<String, String>();
        hashies.put("prop37", "app-bby-invite");
        hashies.put("pageName", "beltenex.com/app-bby-invite/new-feature_close");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(hashies);

        WBInvitationManager.getInstance(this).setShouldShowNewFeature(false);

        setResult(WBInvitationNewFeatureActivity.NEW_FEATURE_CLOSED);
        finish();
    }

    @Override
    public void onSendInvite()
    {
        Hashtable<String, String> hashies = new Hashtable<String, String>();
        hashies.put("prop37", "app-bby-invite");
        hashies.put("prop20", "beltenex.com/app-bby-invite/new-feature_start");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(hashies);
        // The beacon's prop20 gets the last viewed page name with "_start" appended.
        Application.get().getmBeacon().put("prop20", Application.get().getLastPageViewed() + "_start");

        Settings.singleton(this).saveBoolean("should_force_new_invite_mpage", true);
        setResult(WBInvitationNewFeatureActivity.NEW_FEATURE_SEND_INVITE);

        // finish only schedules the close; the manager flags below are still set before the method
        // returns.
        finish();

        WBInvitationManager.getInstance(this).setShouldShowNewFeature(false);
        WBInvitationManager.getInstance(this).setShouldGotoInvite(true);
    }
}
