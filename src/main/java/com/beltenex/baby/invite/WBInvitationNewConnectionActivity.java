/*
 * Shows the babies whose dependent ids were saved as newly added. It loads them from the database,
 * passes them to a fragment and tags the user for each through CollaborationMessenger. Leaving by
 * back press or the fragment's get-started event clears the saved ids, so shouldShowNewConnection
 * turns false, and sets the go-to-journal flag.
 */
package com.beltenex.baby.invite;

import android.os.Bundle;

import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.List;

public class WBInvitationNewConnectionActivity extends BaseActivity implements WBInvitationNewConnectionFragment.WBInvitationNewConnectionFragmentEvents {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_frame);

        List<String> newlyAddedIds = WBInvitationManager.getInstance(this).getNewlyAddedDependentIds();
        List<Babies> newBabies = BabyDataManager.getBabiesWithDependentId(newlyAddedIds);

        WBInvitationNewConnectionFragment fragment = new WBInvitationNewConnectionFragment();
        fragment.setFragmentEvents(this);
        fragment.setBabies(newBabies);

        for (Babies baby : newBabies) {
            // No callback is passed, so the tag result is not observed here.
            CollaborationMessenger.getInstance(this).tagUser(baby.getCollaboratorOwnerId(), baby.getDependentId(), null);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Hashtable<String, String> pageIdentifier = new Hashtable<>();
        // Reports this screen as a page view to the tracking library.
        pageIdentifier.put("prop37", "app-bby-home");
        pageIdentifier.put("pageName", "beltenex.com/app-bby-home/collaboration_success");

        Tracking tracker = Tracking.getInstance(this);
        tracker.OmnitureTrackingPage(pageIdentifier);
    }

    @Override
    public void onBackPressed() {
        dismissActivity();
    }

    @Override
    public void onGetStarted(Babies baby) {
        dismissActivity();
        // Both exits clear the saved ids and set the journal flag; only this one also makes the
        // chosen baby current.
        BabyDataManager.setCurrentBaby(this, baby);
    }

    private void dismissActivity() {
        WBInvitationManager.getInstance(this).saveNewlyAddedDependentIds(null);

        WBInvitationManager.getInstance(this).setShouldGotoJournal(true);

        this.finish();
    }
}
