/*
 * Mutable holder for one invitation's details, with public fields alongside matching getters and
 * setters. The WBInvitation constructor copies the email, comment, recipient name and role.
 * invitationId, selectedBabies and inviterName stay null until they are set. The no-argument
 * constructor leaves every field null.
 */
package com.beltenex.baby.invite;

import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.api.WBInvitation;

import java.util.List;

public class WBInviteInfo {

    public String invitationId; // Id of the invitation

    public String email; // email of the person to invite

    /**
     * The setter stores the caller's list itself, so later changes to that list show up here.
     */
    public List<Babies> selectedBabies; // babies the invitation covers
    public WBInvitation.WBInvitationRole permissions; // permissions that the invitee will receive
    public String inviterName; // name of the user sending the invitation
    public String personalMessage; // Personal message
    public String inviteeName; // name of the person being invited


    public WBInviteInfo() {
    }

    /**
     * The invitation must be non-null, since each field is read from it straight away. The comment
     * from the invitation becomes personalMessage.
     */
    public WBInviteInfo(WBInvitation invitation) {
        email = invitation.getToEmailAddress();
        personalMessage = invitation.getComment();
        inviteeName = invitation.getRecipientName();
        permissions = invitation.getRole();
    }

    public String getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<Babies> getSelectedBabies() {
        return selectedBabies;
    }

    public void setSelectedBabies(List<Babies> selectedBabies) {
        this.selectedBabies = selectedBabies;
    }

    public WBInvitation.WBInvitationRole getPermissions() {
        return permissions;
    }

    public void setPermissions(WBInvitation.WBInvitationRole permissions) {
        this.permissions = permissions;
    }

    public String getPersonalMessage() {
        return personalMessage;
    }

    public void setPersonalMessage(String personalMessage) {
        this.personalMessage = personalMessage;
    }

    public String getInviteeName() {
        return inviteeName;
    }

    public void setInviteeName(String inviteeName) {
        this.inviteeName = inviteeName;
    }

    public String getInviterName() {
        return inviterName;
    }

    public void setInviterName(String inviterName) {
        this.inviterName = inviterName;
    }
}
