/*
 * Declares the invitation operations: sending, updating, listing all, accepted or sent
 * invitations, revoking, and changing a role. Each returns nothing and reports its outcome through
 * the handler it is given.
 */
package com.beltenex.baby.invite.api;

public interface WBInvitationAPI {
      void sendInvite(WBInvitation invitation, WBInvitationServiceHandler handler);

      void updateInvite(WBInvitation invitation, WBInvitationServiceHandler handler);

      void getInvitations( WBInvitationServiceHandler handler);

      void getAcceptedInvites(WBInvitationServiceHandler handler);

      void getSentInvitations(WBInvitationServiceHandler handler);

      void revokeInvite(WBInvitation invitation, WBInvitationServiceHandler handler);

      void updateInvitationRole(WBInvitation invitation, WBInvitationServiceHandler handler);
}
