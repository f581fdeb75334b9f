/*
 * Fragment that collects an invitation: the recipient's email and name, the inviter's name, a
 * personal message, one baby and a permission role. onCreateView finds the fields, prefills them
 * from the WBInviteInfo given through setInviteInfo, and locks parts of the form when editInvite
 * is an accepted invitation. So setInviteInfo, setEditInvite and setBabies take effect only if
 * called before the view is created. Tapping the send button runs validate, copies the form into
 * the same WBInviteInfo object, and passes it to one of the host callbacks, picked by whether an
 * invitation is being edited and by its status.
 */
package com.beltenex.baby.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.invite.api.WBInvitation.WBInvitationRole;
import com.beltenex.baby.invite.api.WBInvitation.WBInvitationStatus;
import com.beltenex.baby.views.BabyCellView;

import java.util.ArrayList;
import java.util.List;

public class WBInvitationSendInviteFragment extends Fragment
{
	//
	// Types
	//

	public interface WBInviteSendFragmentEvents
	{
		/**
		 * The contacts button fires requestContacts, and setEmail can then fill in the chosen
		 * address. sendInvite is used for a new invitation, updateInvitationRole when editing an
		 * accepted one, and updateInvite when editing any other status.
		 */
		void requestContacts();
		void sendInvite(WBInviteInfo info);
		void updateInvitationRole(WBInviteInfo info);
		void updateInvite(WBInviteInfo info);
	}

	/**
	 * Moves focus to nextView when the keyboard's Done action fires, so the fields form a chain.
	 * It returns true so the Done action is consumed, and false for any other action. This relies
	 * on configureEditText giving every field IME_ACTION_DONE.
	 */
	private class AdvanceToNextViewOnDone implements OnEditorActionListener {
		private View nextView;

		public AdvanceToNextViewOnDone(View nextView)
		{
			this.nextView = nextView;
		}

		public boolean onEditorAction(TextView exampleView, int actionId,
				KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				nextView.requestFocus();
				return true;
			}
			return false;
		}
	}

	//
	// Variables
	//

	private List<Babies> babies;
	/**
	 * One cell per baby, in the order of babies. It stays null when babies is null or empty, but
	 * then no cell exists to call unselectAllBabies.
	 */
	private List<BabyCellView> cells;
	/**
	 * Non-null means an existing invitation is being edited. Its status controls which fields are
	 * locked, the button label and which callback runs.
	 */
	private WBInvitation editInvite;
	/**
	 * Both the prefill source and the output: populateInviteFromUI writes into this same object,
	 * and that object is then passed to the callbacks.
	 */
	private WBInviteInfo invite;

	/**
	 * Stays null until a cell is clicked or preselected, and validate refuses to send while it is
	 * null.
	 */
	private Babies currentSelectedBaby = null;
	private WBInviteSendFragmentEvents events;

	private EditText toEmailEditText = null;
	private EditText toNameEditText = null;
	private EditText fromNameEditText = null;
	private EditText personalMessageEditText = null;

	private View	 rootView;
	private View	 readButton;
	private View	 readEditButton;
	private View	 readEditDeleteButton;
	private View	 toEmailErrorRoot;
	private View	 toNameErrorRoot;
	private TextView currentSelectedBabyTextView;

	//
	// Methods
	//

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Inflate the view
		rootView = inflater.inflate(R.layout.send_invite, container, false);

		// The configure methods below dereference invite, so it must exist before they run.
		if (invite == null) {
			invite = new WBInviteInfo();
		}

		// Customize views
		this.toEmailEditText 		= (EditText)rootView.findViewById(R.id.send_invite_to_email);
		this.toNameEditText 		= (EditText)rootView.findViewById(R.id.send_invite_to_name);
		this.fromNameEditText 		= (EditText)rootView.findViewById(R.id.send_invite_your_name);
		this.personalMessageEditText = (EditText)rootView.findViewById(R.id.send_invite_message);

		this.configureEditText(this.toEmailEditText);
		this.configureEditText(this.toNameEditText);
		this.configureEditText(this.fromNameEditText);
		this.configureEditText(this.personalMessageEditText);

		// The Done chain runs email, then invitee name, then personal message, then inviter name.
		// The inviter name field hides the keyboard instead of moving on.
		this.configureToEmailAndContacts(rootView, this.toNameEditText);
		this.configureToName(rootView, this.personalMessageEditText);

		// getDimension returns pixels as a float, and the cast truncates it.
		int dimension = (int)getActivity().getResources().getDimension(R.dimen.baby_cube_height);
		this.configureSelectBaby(rootView, dimension);
		this.configurePermissions(rootView);
		this.configurePersonalMessage(this.fromNameEditText);
		this.configureYourName();
		this.configureSendInvite(rootView);

		// The watcher is added after configureToName has already set any prefilled name, so the
		// first count shown comes from onResume.
		this.configureInviteNameMaxLength(rootView);

		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();

		// Refresh the invitee name character count
		EditText inviteeName = (EditText)this.rootView.findViewById(R.id.send_invite_to_name);
		TextView inviteeNameCharCount = (TextView)this.rootView.findViewById(R.id.send_invite_invitee_name_char_count);

		// For example, a prefilled invitee name of 12 characters shows "12/30". The text is not
		// shortened here.
		String text = inviteeName.getText().length() + "/30";
		inviteeNameCharCount.setText(text);
	}

	private void configureInviteNameMaxLength(View rootView) {
		final TextView tv = (TextView)rootView.findViewById(R.id.send_invite_invitee_name_char_count);

		EditText inviteeName = (EditText)rootView.findViewById(R.id.send_invite_to_name);

		inviteeName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if(editable != null) {
					// Typing "Sam" shows "3/30".
					String text = editable.length() + "/30";
					tv.setText(text);
				}
			}
		});
	}

	private void configureEditText(EditText editText)
	{
		// Single-line mode makes Enter fire the IME action instead of adding a newline, and this
		// applies to the personal message too.
		editText.setSingleLine(true);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	private void configureYourName()
	{
		this.fromNameEditText.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// This is the last field in the chain, so Done closes the keyboard.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(fromNameEditText.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		
		// If there's a name, put it in the field
		if (invite.getInviterName() != null) {
			this.fromNameEditText.setText(invite.getInviterName());
		}
		
		// An accepted invitation keeps its inviter name.
		if (cannotChangeHistory()) {
			fromNameEditText.setEnabled(false);
		}
	}

	private void configureToName(View contentView, View nextView)
	{
		this.toNameEditText.setOnEditorActionListener(new AdvanceToNextViewOnDone(nextView));
		this.toNameErrorRoot = contentView.findViewById(R.id.send_invite_to_name_error_message_root);

		if (invite.getInviteeName() != null) {
			this.toNameEditText.setText(invite.getInviteeName());
		}
		
		if (cannotChangeHistory()) {
			toNameEditText.setEnabled(false);
		}
	}

	private void configurePersonalMessage(View nextView)
	{
		this.personalMessageEditText.setOnEditorActionListener(new AdvanceToNextViewOnDone(nextView));
		if (invite.getPersonalMessage() != null) {
			this.personalMessageEditText.setText(invite.getPersonalMessage());
		}
		
		if (cannotChangeHistory()) {
			personalMessageEditText.setEnabled(false);
		}
	}
	
	/**
	 * True only when editing an invitation whose status is accepted. Other statuses leave the text
	 * fields editable.
	 */
	private boolean cannotChangeHistory() {
		return (this.isEditingInvite() == true) && (editInvite.getStatus() == WBInvitationStatus.WBInvitationAccepted);
	}

	private void configureToEmailAndContacts(View contentView, View nextView)
	{
		this.toEmailEditText.setOnEditorActionListener(new AdvanceToNextViewOnDone(nextView));
		this.toEmailErrorRoot = contentView.findViewById(R.id.send_invite_to_email_error_message_root);

		// For an accepted invitation the email comes from editInvite rather than invite, and the
		// contacts button is disabled so the address can't be replaced.
		if (cannotChangeHistory()) {
			this.toEmailEditText.setText(editInvite.getToEmailAddress());
			this.toEmailEditText.setEnabled(false);
			
			contentView.findViewById(R.id.send_invite_contacts).setEnabled(false);
		} else if (invite != null && invite.getEmail() != null) {
			this.toEmailEditText.setText(invite.getEmail());	
		}

		contentView.findViewById(R.id.send_invite_contacts).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no listener set, a click on the contacts button does nothing.
				if (events != null) {
					events.requestContacts();
				}
			}
		});
	}

	private void configureSendInvite(View source)
	{
		Button inviteButton = (Button)source.findViewById(R.id.send_invite_button);
		inviteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSendInviteClicked();
			}
		});

		// A new invitation keeps the label from the layout.
		if (this.isEditingInvite()) {
			if (this.editInvite.getStatus() == WBInvitationStatus.WBInvitationAccepted) {
				inviteButton.setText("Update");
			} else {
				inviteButton.setText("Resend Invite");
			}
		}
	}

	private boolean isEditingInvite() {
		return this.editInvite != null;
	}
	private void configureSelectBaby(View source, int cubeHeight)
	{
		currentSelectedBabyTextView = (TextView)source.findViewById(R.id.send_invite_select_baby_name);

		// Baby passed in with the invite, preselected below
		Babies baby = null;
		// Only the first selected baby is preselected.
		if (invite.getSelectedBabies() != null && invite.getSelectedBabies().size() > 0) {
			baby = invite.getSelectedBabies().get(0);
		}

		if (this.babies != null && this.babies.size() > 0) {
			this.cells = new ArrayList<BabyCellView>();
			LinearLayout babyRoot = (LinearLayout)source.findViewById(R.id.send_invite_select_baby_horizontal_scroll_root);
			for (final Babies aBaby : this.babies) {
				BabyCellView babyCellView = com.beltenex.baby.invite.WBInvitationUI.getBabyCellView(getActivity(), aBaby, cubeHeight);
				babyCellView.hideSubtitleText();
				babyCellView.setSelectedBorderOnlyAroundPhoto(true);
				babyCellView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Baby selection is locked both for accepted invitations and for sent
						// ones. The preselection below calls clickOnBabyCell directly, so it still
						// applies when locked.
						if (cannotChangeHistory()) {
							return;
						}
						
						if (editInvite != null && editInvite.getStatus() == WBInvitationStatus.WBInvitationSent) {
							return;
						}
						
						clickOnBabyCell(v, babyCellView);
					}
				});
				cells.add(babyCellView);
				babyRoot.addView(babyCellView);

				// The passed-in baby is matched against each cell by getId, and the matching cell
				// is selected.
				setSelectedBabyToPassedInBaby(baby, aBaby, babyCellView);
			}
		}
	}

	private void setSelectedBabyToPassedInBaby(Babies baby, final Babies aBaby, BabyCellView babyCellView) {
		if (baby != null && baby.getId() == aBaby.getId()) {
			clickOnBabyCell(babyCellView, babyCellView);
		}
	}

	private void clickOnBabyCell(View v, BabyCellView babyCellView) {
		// Selection is exclusive: every cell is cleared, then the clicked one is marked. Here v is
		// the cell itself.
		unselectAllBabies();
		v.setSelected(true);
		setCurrentSelectedBaby(babyCellView.getBaby());
	}

	private void setCurrentSelectedBaby(Babies baby) {
		currentSelectedBaby = baby;
		if (baby != null) {
			currentSelectedBabyTextView.setText(currentSelectedBaby.getDisplayScreenName());
		} else {
			// Clearing the selection also clears the name label.
			currentSelectedBabyTextView.setText("");
		}
	}

	private void unselectAllBabies()
	{
		for (BabyCellView cell : cells) {
			cell.setSelected(false);
		}
	}

	private void onSendInviteClicked()
	{
		// A failed check returns before invite is changed, so the callbacks never get a partly
		// copied form.
		if (this.validate() == false) {
			return;
		}

		populateInviteFromUI();
		if (this.events != null) {
			if (this.isEditingInvite()) {
				if (this.editInvite.getStatus() == WBInvitationStatus.WBInvitationAccepted) {
					this.events.updateInvitationRole(invite);
				} else {
					this.events.updateInvite(invite);
				}
			} else {
				this.events.sendInvite(invite);
			}
		}
	}

	private void populateInviteFromUI() {

		if (invite == null) {
			invite = new WBInviteInfo();
		}

		invite.setEmail(this.toEmailEditText.getText().toString());
		invite.setInviterName(this.fromNameEditText.getText().toString());
		invite.setInviteeName(this.toNameEditText.getText().toString());
		invite.setPersonalMessage(this.personalMessageEditText.getText().toString());
		invite.setPermissions(getPermissionFromUI());

		// The list always holds exactly one baby, and validate has already made sure it is not
		// null.
		List<Babies> selectedBabies = new ArrayList<Babies>();
		selectedBabies.add(currentSelectedBaby);
		invite.setSelectedBabies(selectedBabies);
	}

	/**
	 * Buttons are checked in order, and the first selected one wins. It returns null if none is
	 * selected, but configurePermissions always selects one when the view is created.
	 */
	private WBInvitationRole getPermissionFromUI() {
		if (readButton.isSelected() == true) {
			return WBInvitationRole.WBInvitationRoleRead;
		} else if (readEditButton.isSelected() == true) {
			return WBInvitationRole.WBInvitationRoleReadWrite;
		} else if (readEditDeleteButton.isSelected() == true) {
			return WBInvitationRole.WBInvitationRoleReadWriteDelete;
		}

		return null;
	}

	private boolean isEmail(String str) {
		if (str != null) {
			return str.matches("(?i)\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b");
		}
		return false;
	}

	/**
	 * All three checks run and set their error views before the results are combined, so every
	 * error shows at once. The email is trimmed only for this check, and the name is not trimmed,
	 * so a name of only spaces counts as filled.
	 */
	private boolean validate() {
		boolean retValue = true;

		// Email address
		boolean isValidEmail = this.isEmail(this.toEmailEditText.getText().toString().trim());
		if (isValidEmail == true) {
			this.toEmailErrorRoot.setVisibility(View.GONE);
		} else {
			this.toEmailErrorRoot.setVisibility(View.VISIBLE);
		}
		retValue = retValue && isValidEmail;

		// To name
		boolean isValidToName = !this.toNameEditText.getText().toString().isEmpty();
		if (isValidToName == true) {
			this.toNameErrorRoot.setVisibility(View.GONE);
		} else {
			this.toNameErrorRoot.setVisibility(View.VISIBLE);
		}
		retValue = retValue && isValidToName;

		// Child
		boolean isValidBaby = (currentSelectedBaby != null);
		// A missing baby has no inline error view, so it is reported in a dialog instead.
		if (isValidBaby == false) {
			new AlertDialog.Builder(getActivity())
			.setTitle("Error")
			.setMessage("Please select a baby")
			.setPositiveButton("OK", null)
			.create()
			.show();
		}
		retValue = retValue && isValidBaby;

		return retValue;
	}

	/**
	 * Each button and its surrounding row share one listener, so tapping either one selects the
	 * role. Every listener clears all three buttons first, leaving exactly one selected.
	 */
	private void configurePermissions(View source)
	{
		OnClickListener readOnlyListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectAllPermissions();
				readButton.setSelected(true);
			}
		};

		OnClickListener readWriteListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectAllPermissions();
				readEditButton.setSelected(true);
			}
		};
		OnClickListener readWriteDeleteListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectAllPermissions();
				readEditDeleteButton.setSelected(true);
			}
		};


		this.readButton = source.findViewById(R.id.send_invite_read_button);
		this.readEditButton = source.findViewById(R.id.send_invite_read_edit_button);
		this.readEditDeleteButton = source.findViewById(R.id.send_invite_read_edit_delete_button);

		this.readButton.setOnClickListener(readOnlyListener);
		this.readEditButton.setOnClickListener(readWriteListener);
		this.readEditDeleteButton.setOnClickListener(readWriteDeleteListener);

		View readOnlyRootView =  source.findViewById(R.id.send_invite_permission_read_root);
		View readWriteRootView =  source.findViewById(R.id.send_invite_permission_read_edit_root);
		View readWriteDeleteRootView =  source.findViewById(R.id.send_invite_permission_read_edit_delete_root);

		readOnlyRootView.setOnClickListener(readOnlyListener);
		readWriteRootView.setOnClickListener(readWriteListener);
		readWriteDeleteRootView.setOnClickListener(readWriteDeleteListener);

		// The role is prefilled from invite.permissions, and read-only is the default when it is
		// null. The listeners are called directly so the same clearing logic is used.
		if (invite.permissions != null) {

			switch (invite.permissions) {
				case WBInvitationRoleRead:
					readOnlyListener.onClick(this.readButton);
					break;
				case WBInvitationRoleReadWrite:
					readWriteListener.onClick(this.readEditButton);
					break;
				case WBInvitationRoleReadWriteDelete:
					readWriteDeleteListener.onClick(this.readEditDeleteButton);
					break;
			}

		} else {

			readOnlyListener.onClick(this.readButton);
		}
	}
	
	private void unselectAllPermissions()
	{
		this.readButton.setSelected(false);
		this.readEditButton.setSelected(false);
		this.readEditDeleteButton.setSelected(false);
	}

	//
	// Setters
	//

	public void setBabies(List<Babies> babies)
	{
		this.babies = babies;
	}

	public void setFragmentEvents(WBInviteSendFragmentEvents events)
	{
		this.events = events;
	}

	/**
	 * Has an effect only after onCreateView has found the field, and before that the address is
	 * dropped. A null email throws a NullPointerException from trim.
	 */
	public void setEmail(String email)
	{
		if (this.toEmailEditText != null) {
			this.toEmailEditText.setText(email.trim());
		}
	}

	/**
	 * The fields are prefilled from this object only when the view is created.
	 */
	public void setInviteInfo(WBInviteInfo invite)
	{
		this.invite = invite;
	}

	/**
	 * Must be set before the view is created, because the locks and the button label are decided
	 * there. The send-time dispatch reads it again on each click.
	 */
	public void setEditInvite(WBInvitation invite) {
		this.editInvite = invite;
	}
}
