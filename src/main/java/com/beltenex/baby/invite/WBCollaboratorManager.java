/*
 * Converts invitation records into the WBInviteInfo form, through an instance that is created
 * lazily and then shared.
 */
package com.beltenex.baby.invite;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.invite.api.WBInvitation;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes methods that are related to invite and collaboration objects.
 *
 */
public class WBCollaboratorManager {

    private static WBCollaboratorManager instance;

    public static WBCollaboratorManager getInstance() {
        if (instance == null) {
            instance = new WBCollaboratorManager();
        }
        return instance;
    }

    /**
     * Copies the invitation's fields and renames several of them (the to-address becomes email,
     * the role becomes permissions, the comment becomes the personal message), then looks up the
     * local baby by the invitation's dependent id. The selected-babies list always holds exactly
     * one entry, which is the lookup result as returned. A null invitation returns null.
     */
    public WBInviteInfo convertWBInviteToWBInviteInfo(WBInvitation invite) {
        if (invite == null) {
            return null;
        }
        WBInviteInfo result = new WBInviteInfo();
        result.setInvitationId(invite.getInvitationId());
        result.setEmail(invite.getToEmailAddress());
        result.setInviterName(invite.getFromName());
        result.setInviteeName(invite.getRecipientName());
        result.setPermissions(invite.getRole());
        result.setPersonalMessage(invite.getComment());
        Babies baby = Babies.findOneByDependentId(Application.get().getDatabaseManager(), invite.getDependentId());
        List<Babies> babies = new ArrayList<Babies>();
        babies.add(baby);
        result.setSelectedBabies(babies);
        return result;
    }

}
