/*
 * Callback that receives a request's success flag, invitations, message and status code.
 */
package com.beltenex.baby.invite.api;

import java.util.List;

public interface WBInvitationServiceHandler {
    void onResult(boolean success, List<WBInvitation> invitations, String message, int statusCode);
}
