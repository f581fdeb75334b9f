/*
 * Shows the invitations the user has sent, grouped under a sticky header per dependent, and passes
 * user choices back to the host through a WBCollaboratorsFragmentEvent callback. The host hands
 * over invitations with setInvitationsList, which sorts them so rows with the same dependent id
 * sit next to each other. The inner adapter then reads mInvitationsList, mSelectedInvitationIds
 * and inEditMode straight from the fragment to draw rows and headers. editView switches the button
 * and row checkboxes between sending and revoking, and it needs onCreateView and onActivityCreated
 * to have run first, since it uses the button and the adapter.
 */
package com.beltenex.baby.invite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.utils.FontManager;
import com.beltenex.baby.views.BabyCellView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WBCollaboratorsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Replaced as a whole by setInvitationsList; the adapter indexes it by list position for rows,
     * headers and header ids.
     */
    private List<WBInvitation> mInvitationsList = new ArrayList<WBInvitation>();
    private Button mSendInviteButton;
    private View mView;
    /**
     * When true, the main button revokes the selected invitations and every row shows a checkbox;
     * it starts false.
     */
    private boolean inEditMode;
    /**
     * Keyed by invitation id, so checking the same row twice still leaves one entry; its values
     * are what revokeInvites receives.
     */
    private Map<String, WBInvitation> mSelectedInvitationIds = new HashMap<String, WBInvitation>();
    /**
     * Stays null until onActivityCreated, which is why setInvitationsList checks it before
     * notifying.
     */
    private WBCollaboratorsAdapter mAdapter;



    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle methods
    // ///////////////////////////////////////////////////////////////////////////////////////////


    /**
     * configure the list view
     */
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mView is set in onCreateView, which the fragment lifecycle runs before this method.
        StickyListHeadersListView listView = (StickyListHeadersListView) mView.findViewById(R.id.sent_invite_list);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);

        // The adapter holds no copy of the data, so a list given earlier through
        // setInvitationsList is shown as soon as the adapter is attached.
        mAdapter = new WBCollaboratorsAdapter();
        mAdapter.notifyDataSetChanged();

        listView.setAdapter(mAdapter);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.sent_invites_main, container, false);
        configureSendInvite(mView);
        return mView;
    }


    /**
     * configure the "Send Invite" button
     */
    private void configureSendInvite(View parentView) {
        mSendInviteButton = (Button) parentView.findViewById(R.id.send_invite_button);
        mSendInviteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // One button does two jobs: in edit mode it revokes, otherwise it asks for a new
                // invite.
                if (inEditMode){

                    if (!mSelectedInvitationIds.isEmpty()) {
                        new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to revoke?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mEvents != null) {
                                    // A new list is built from the selected values, so the
                                    // callback gets a snapshot that later checkbox taps do not
                                    // change.
                                    mEvents.revokeInvites(new ArrayList<>(mSelectedInvitationIds.values()));
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mEvents != null) {
                                    // Declining sends an empty list and clears inEditMode, so the
                                    // next press of the button requests a new invite instead of
                                    // revoking.
                                    mEvents.revokeInvites(new ArrayList<>());
                                }

                                inEditMode = false;
                            }
                        })
                        .create()
                        .show();
                    } else {
                        // In edit mode with no rows checked, an error dialog appears and no
                        // callback runs.
                        new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Please select an invitation to revoke")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
                    }

                } else {
                    if (mEvents != null) {
                        // The null argument marks a general new invite, unlike onItemClick, which
                        // passes the invitation that was tapped.
                        mEvents.requestSendInvite(null);
                    }
                }

            }

        });
    }

    /**
     * Toggle between edit mode or non-edit mode
     * @param editMode true for edit mode, false for non-edit mode
     */
    public void editView(boolean editMode){

        if (editMode) {
            mSendInviteButton.setText("Revoke");
            // Entering edit mode replaces the map instead of keeping it, so earlier selections are
            // dropped and every checkbox draws unchecked.
            mSelectedInvitationIds = new HashMap<>();
            inEditMode = true;
        } else {
            mSendInviteButton.setText("Send Another Invite");
            inEditMode = false;
        }

        // Redraws all rows so the checkboxes show or hide to match the new mode.
        mAdapter.notifyDataSetChanged();
    }

    
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Model
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public class WBCollaboratorsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        /**
         * Row views are recycled, so every bind sets the divider, checkbox, texts and status again
         * rather than trusting what the view already holds.
         */
        public View getView(int position, View rowView, ViewGroup parent) {

            // Inflate the template view for this row if one doesn't already exist
            if(rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                rowView = inflater.inflate(R.layout.send_invite_list_item, null);

            }

            // get the invitation object for the current row
            final WBInvitation invitationObj = mInvitationsList.get(position);

            // if the invitation doesn't exist, then skip trying to set the views
            if(invitationObj == null) {
                return rowView;
            }

            // show divider if it should show
            View invite_divider = rowView.findViewById(R.id.send_invite_divider);
            // The list is sorted by dependent id, so this puts a divider only between rows of the
            // same dependent; for ids "3","3","5" only position 1 shows one.
            if(shouldShowDivider(position)) {
                invite_divider.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the divider's space, so rows keep the same
                // height.
                invite_divider.setVisibility(View.INVISIBLE);
            }
            
            // set the revoke checkbox
            final String invitationId = invitationObj.getInvitationId();

            final CheckBox revokeCheckbox = (CheckBox) rowView.findViewById(R.id.send_invite_revoke_checkbox);
            // The checked state comes from the selection map, not from the view, because a
            // recycled view may still show the check of the row it drew before.
            if (mSelectedInvitationIds.containsKey(invitationId)){
                revokeCheckbox.setChecked(true);
            } else {
                revokeCheckbox.setChecked(false);
            }

            if (inEditMode) {
                revokeCheckbox.setVisibility(View.VISIBLE);
                // The listener is set on every bind, so a recycled checkbox updates the entry for
                // this row's id. It reads isChecked after the tap has toggled it, to decide
                // between adding and removing.
                revokeCheckbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (revokeCheckbox.isChecked()){
                            mSelectedInvitationIds.put(invitationId, invitationObj);
                        } else {
                            mSelectedInvitationIds.remove(invitationId);
                        }
                    }
                });

            } else {
                revokeCheckbox.setVisibility(View.GONE);
            }

            // set the name textview
            TextView nameView = (TextView) rowView.findViewById(R.id.sent_invite_receiver_name);
            nameView.setText(invitationObj.getRecipientName());

            // set the email textview
            TextView emailView = (TextView) rowView.findViewById(R.id.sent_invite_receiver_email_id);
            emailView.setText(invitationObj.getToEmailAddress());

            //set the status view
            TextView statusView = (TextView) rowView.findViewById(R.id.sent_invitation_status);
            ImageView statusImageView = (ImageView) rowView.findViewById(R.id.sent_invitation_status_img);

            statusView.setTypeface(FontManager.get(getActivity(), "font/latoItalic.ttf"));

            // Only the accepted and sent statuses change the status text, color and image; other
            // statuses leave those views as they are.
            if (invitationObj.getStatus() == WBInvitation.WBInvitationStatus.WBInvitationAccepted) {

                statusView.setTextColor(Color.parseColor("#76c268"));
                statusView.setText("connection accepted");
                statusImageView.setImageResource(R.drawable.invite_question_mark_selected);
            }
            else if (invitationObj.getStatus() == WBInvitation.WBInvitationStatus.WBInvitationSent)
            {
                statusView.setText("connection pending");
                statusView.setTextColor(Color.parseColor("#747474"));
                statusImageView.setImageResource(R.drawable.invite_question_mark);
            }
            return rowView;


        }

        
        @Override
        public View getHeaderView(int position, View rowView, ViewGroup parent) {   
            // The holder is kept in the view's tag, so a recycled header view skips the
            // findViewById lookups.
            ViewHolderHeader holder;
            
            // Inflate the template view for this row if one doesn't already exist
            if(rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                rowView = inflater.inflate(R.layout.send_invite_list_header, null);
                
                holder = new ViewHolderHeader();
                holder.babyName = (TextView) rowView.findViewById(R.id.send_invite_baby_name);
                holder.babyImageLayout = (LinearLayout) rowView.findViewById(R.id.send_invite_baby_image_layout);

                rowView.setTag(holder);
            } else {               
                holder = (ViewHolderHeader) rowView.getTag();
            }


            // Each header bind loads the dependent's record from the database by the row's
            // dependent id to build the photo cell.
            Babies baby = Babies.findOneByDependentId(Application.get().getDatabaseManager(), mInvitationsList.get(position).getDependentId());

            // getDimension gives a float pixel size; the cast drops any fraction, so 72.6 becomes
            // 72.
            int babyDimen = (int) getActivity().getResources().getDimension(R.dimen.baby_cube_height);

            BabyCellView babyCellView = WBInvitationUI.getBabyCellView(getActivity(), baby, babyDimen);
            babyCellView.hideSubtitleText();
            babyCellView.setSelectedBorderOnlyAroundPhoto(true);

            // The layout is cleared first, so a recycled header holds exactly one baby cell, not
            // one cell per bind.
            holder.babyImageLayout.removeAllViews();
            holder.babyImageLayout.addView(babyCellView);

            String name = mInvitationsList.get(position).getDependentName();
            // A null or empty dependent name shows the fallback label instead of a blank header.
            if (name == null || name.isEmpty()){
                name = "My Baby";
            }

            holder.babyName.setText(name);
            return rowView;
        }

        @Override
        public long getHeaderId(int position) {
            // The list parses the dependent id as an int to decide which rows share a header; "12"
            // gives 12, and an id that is not a number throws NumberFormatException.
            return Integer.parseInt(mInvitationsList.get(position).getDependentId());
        }

        @Override
        public Object getItem(int position) {
            return mInvitationsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not used, so always 0.
            return 0;
        }

        @Override
        public int getCount() {
            return mInvitationsList.size();
        }

        /**
         * Returns whether the row at the given position belongs to the same baby
         * as the previous row and should therefore show a divider.
         */
        private boolean shouldShowDivider(int position) {

            // Show the divider only if the baby id of the current position is the same
            // as the baby id of the previous position
            boolean showDivider = false;
            String curBabyId = mInvitationsList.get(position).getDependentId();
            // Position 0 has no row before it, and a null id on either row counts as a different
            // dependent, so neither shows a divider.
            if (curBabyId != null && position - 1 >= 0) {
                WBInvitation prevInvitation = mInvitationsList.get(position - 1);
                if (prevInvitation != null) {
                    String prevBabyId = prevInvitation.getDependentId();
                    if (prevBabyId != null) {
                        if(curBabyId.equals(prevBabyId)) {
                            showDivider = true;
                        }
                    }
                }
            }

            return showDivider;
            
        }

        /**
         * Holds the header's name view and image layout, cached through the row view's tag.
         */
        public class ViewHolderHeader {

            TextView babyName;
            LinearLayout babyImageLayout;
            
        }

    }

 // ///////////////////////////////////////////////////////////////////////////////////////////
    // Accessors 
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public void setInvitationsList(List<WBInvitation> invitations) {

        // A null argument becomes an empty list, so the adapter reports a count of 0.
        if(invitations == null) {
            invitations = new ArrayList<WBInvitation>();
        }

        // The list passed in is kept by reference and sorted in place, so the caller's list is
        // reordered as well.
        mInvitationsList = invitations;

        groupByDependentIdThenSortByName(mInvitationsList);

        // If the adapter does not exist yet, nothing needs refreshing; onActivityCreated builds it
        // over the list stored here.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    private void groupByDependentIdThenSortByName(List<WBInvitation> invitations) {
        Collections.sort(invitations, new Comparator<WBInvitation>() {
            @Override
            public int compare(WBInvitation lhs, WBInvitation rhs) {
                // getDependentId must be non-null for every invitation, or the sort throws. A null
                // getDependentName sorts first. Ids compare as strings, not numbers: "10" sorts before "9".
                // Equal ids still end up adjacent, which is all the headers need.
                int dependentCompare = lhs.getDependentId().compareTo(rhs.getDependentId());
                if(dependentCompare == 0) {
                    String lhsName = lhs.getDependentName();
                    String rhsName = rhs.getDependentName();
                    if (lhsName == null || rhsName == null) {
                        // A null name sorts before a non-null one and two nulls are equal; for the
                        // same id, names null and "Ava" put null first.
                        return lhsName == null ? (rhsName == null ? 0 : -1) : 1;
                    }
                    return lhsName.compareTo(rhsName);
                } else {
                    return dependentCompare;
                }
            }
        });
    }

    
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Events 
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

        // handle send event
        WBInvitation invitation = mInvitationsList.get(position);
        // Tapping a row, in either mode, asks the host to send for that specific invitation.
        if (mEvents != null) {
            mEvents.requestSendInvite(invitation);
        }

    }

    /**
     * Null until setFragmentEvents is called; every callback site checks it, so events before that
     * are dropped.
     */
    private WBCollaboratorsFragmentEvent mEvents;

    public interface WBCollaboratorsFragmentEvent {

        /**
         * @param invitation is null if you are trying to send another invite and not to a specific invitation**/
        void requestSendInvite(WBInvitation invitation);
        /**
         * Receives the invitation objects taken from the selection map, or an empty list when the
         * user declines the confirmation.
         */
        void revokeInvites(List<WBInvitation> invitationIds);
    }

    /**
     * Replaces any earlier listener; passing null turns off every callback.
     */
    public void setFragmentEvents(WBCollaboratorsFragmentEvent events) {
        mEvents = events;
    }

}
