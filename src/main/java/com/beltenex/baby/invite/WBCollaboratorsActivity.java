/*
 * Shows the invitations the user has sent and lets the user revoke some of them in an edit mode.
 * The first list comes from the launching intent and is refetched from the invitation service on
 * every resume outside edit mode, with deleted invitations filtered out both times. The fragment
 * reports revoke and re-send requests back through the event interface; a revoke removes each
 * confirmed invitation from the local list, then a full refresh replaces the list and resets edit
 * mode. The screen closes itself once a refresh returns no invitations.
 */
package com.beltenex.baby.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.invite.api.WBInvitationService;
import com.beltenex.baby.invite.api.WBInvitationServiceHandler;
import com.beltenex.core.Tracking;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class WBCollaboratorsActivity extends BaseActivity implements WBCollaboratorsFragment.WBCollaboratorsFragmentEvent {

	private WBCollaboratorsFragment mCollaboratorsFragment;
	private List<WBInvitation> mList;
	private Button mEditButton;
	/**
	 * True while the user is selecting invites to revoke; onResume skips refreshing then, because
	 * the refresh resets edit mode.
	 */
	private boolean isInEditMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collaborator_main);
		
		mEditButton = (Button) findViewById(R.id.send_invite_edit_button);
		mEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button button = (Button)v;
				// The mode is decided from the button's current label: "Edit" in any case enters
				// edit mode and relabels the button "Cancel", and any other label leaves edit
				// mode.
				if (button.getText().toString().toLowerCase().equals("edit")) {
					isInEditMode = true;
					button.setText("Cancel");
					mCollaboratorsFragment.editView(true);
				} else {
					isInEditMode = false;
					button.setText("Edit");
					mCollaboratorsFragment.editView(false);
				}
			}});
		
		Application.get().setHeaderColor(findViewById(R.id.profile_header));
		
		Intent intent = getIntent();
	    if (intent != null) {
	    	// The unchecked cast expects an ArrayList; a missing extra gives null, which
	    	// removeDeleted turns into an empty list.
	    	ArrayList<WBInvitation> invites = (ArrayList<WBInvitation>)intent.getSerializableExtra("Invites");
	    	mList = removeDeleted(invites);
	    	mCollaboratorsFragment = new WBCollaboratorsFragment();    	
	    	mCollaboratorsFragment.setInvitationsList(mList);
		    mCollaboratorsFragment.setFragmentEvents(this);
		    getSupportFragmentManager().beginTransaction()
		    .replace(R.id.root, mCollaboratorsFragment).commit();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!isInEditMode) {
			refreshSentInvites(false);
		}
		sendPageViewMetrics();
	}
	
	/**
	 * Fetches sent invitations and replaces the list; the flag only decides whether a
	 * partial-revoke toast appears after a successful fetch.
	 */
	private void refreshSentInvites(final boolean fromRevokeWithFailures) {
		// Skipped while the activity is finishing, so no progress dialog opens on a closing
		// screen.
		if (!isFinishing()) {
			Application.get().showProgress(WBCollaboratorsActivity.this, null, "Retrieving invites");
			WBInvitationService.getInstance(WBCollaboratorsActivity.this).getSentInvitations(new WBInvitationServiceHandler() {
				@Override
				public void onResult(boolean success, List<WBInvitation> invitations, String error, int code) {
					Application.get().hideProgress();
					if (success) {
						// The fresh results are passed to handleCachedInviteFlag before deleted
						// entries are filtered out.
						WBInvitationManager.handleCachedInviteFlag(WBCollaboratorsActivity.this, invitations);
						mList = removeDeleted(invitations);
						mCollaboratorsFragment.setInvitationsList(mList);
						// An empty filtered list closes the screen, for example after the last
						// invitation is revoked.
						if (mList.isEmpty()) {
							finish();
						}
						if (fromRevokeWithFailures) {
							Toast.makeText(WBCollaboratorsActivity.this, "Some invites were unable to be revoked", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(WBCollaboratorsActivity.this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
					}
					// Edit mode is reset on both success and failure, so the button reads "Edit"
					// afterwards.
					isInEditMode = false;
					mEditButton.setText("Edit");
					mCollaboratorsFragment.editView(false);									
				}
			});
		}
	}
	
	@Override
	public void revokeInvites(List<WBInvitation> list) {
		// A null or empty selection only leaves edit mode and does not call the service.
		if (list != null && list.size() > 0) {
			sendRevokeMetric(list);
			WBInvitationManager.getInstance(this).revokeInvitations(list, new WBInvitationManager.RevokeInvitationEvents() {
						
				@Override
				public void onInvitationRevokedSuccess(String invitationId) {
					// Each confirmed revoke drops the invitation from the local list right away,
					// before the refresh that onCompleted starts.
					removeInvite(invitationId);
				}
						
				@Override
				public void onInvitationRevokedFailure(String error) {
					// do nothing
				}
						
				@Override
				public void onCompleted(List<WBInvitation> success, List<WBInvitation> failures) {
					// Any failure makes the following refresh show the partial-revoke toast.
					boolean fromRevokeWithFailures = failures.size() > 0;
					refreshSentInvites(fromRevokeWithFailures);					
				}
			});
			// Checked as soon as revokeInvitations returns, so it only sees removals that were
			// already made by then.
			if (mList.isEmpty()) {
				WBInvitationManager.getInstance(this).setHasSentInvitesCachedValue(false);
			}
		} else {
			isInEditMode = false;
			mEditButton.setText("Edit");
			mCollaboratorsFragment.editView(false);
		}		
	}

	@Override
	public void requestSendInvite(WBInvitation invite) {
		Intent intent = new Intent(this, WBInvitationSendInviteActivity.class);
		addExistingInviteData(intent);
		intent.putExtra("invite_to_edit", invite);
		startActivity(intent);
	}

	private void sendPageViewMetrics() {
		Hashtable<String, String> page = new Hashtable<String, String>();
		page.put("pageName", "babyapp.example/app-bby-set/collaborators");
		page.put("prop37", "app-bby-set");
		Tracking.getInstance(this).OmnitureTrackingPage(page);
	}
	
	/**
	 * Reports how many invitations are being revoked; for example, three selections end the prop20
	 * value with "_3".
	 */
	private void sendRevokeMetric(List<WBInvitation> list) {
		String prop20 = "babyapp.example/app-bby-set/collaborators_revoke-invitation_" + (list != null? list.size() : 0);
		Hashtable<String, String> page = new Hashtable<String, String>();
		page.put("prop37", "app-bby-set");
		page.put("prop20", prop20);
		Tracking.getInstance(this).OmnitureTrackingAdHoc(page);
	}
		
	/**
	 * Passes the names and emails of the current invitations as two parallel lists, where entry i
	 * of each list comes from the same invitation.
	 */
	private void addExistingInviteData(Intent intent) {
		if (mList != null && !mList.isEmpty()) {
			ArrayList<String> dependentNames = new ArrayList<String>();
			ArrayList<String> toEmail = new ArrayList<String>();
			for (WBInvitation invite : mList) {
				dependentNames.add(invite.getDependentName());
				toEmail.add(invite.getToEmailAddress());			
			}
			intent.putStringArrayListExtra("existing_invite_dependent_name", dependentNames);
			intent.putStringArrayListExtra("existing_invite_to_email", toEmail);	
		} 
	}
	
	private void removeInvite(String inviteToRemove) {
		WBInvitation foundInvite = null;
		// Removes the first invitation whose id equals the given id; a null id or no match leaves
		// the list unchanged.
		for (WBInvitation invite : mList) {
			if (invite.getInvitationId() != null && inviteToRemove != null && invite.getInvitationId().equals(inviteToRemove)) {
				foundInvite = invite;
				break;
			}
		}
		
		if (foundInvite != null) {
			mList.remove(foundInvite);
		}
	}
	
	/**
	 * Always returns a new list, empty for null input, holding only the invitations not marked
	 * deleted.
	 */
	private List<WBInvitation> removeDeleted(List<WBInvitation> invitations) {
		List<WBInvitation> result = new ArrayList<WBInvitation>();
		if (invitations != null) {
			for (WBInvitation invitation : invitations) {
				if (!invitation.isDeleted()) {
					result.add(invitation);
				}
			}
		}
		return result;
	}
}
