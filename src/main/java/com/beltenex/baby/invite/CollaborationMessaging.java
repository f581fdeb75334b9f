package com.beltenex.baby.invite;

import android.content.Context;

import com.beltenex.baby.utils.OperationCallback;

/**
 * Exposes methods to trigger collaboration messages.
 *
 */
public interface CollaborationMessaging {

    /**
     * Tag a user to a dependent.
     *
     * @param ownerId     The owner id.
     * @param dependentId The dependent id.
     * @param callback    The callback.
     */
    void tagUser(String ownerId, String dependentId, OperationCallback<Object> callback);

    /**
     * Untag a user from a dependent.
     *
     * @param ownerId     The owner id.
     * @param userId      The user id.
     * @param dependentId The dependent id.
     * @param callback    The callback.
     */
    void untagUser(String ownerId, String userId, String dependentId, OperationCallback<Object> callback);

    /**
     * Send a new photo upload message.
     *
     * @param ctx         The context.
     * @param ownerId     The owner id.
     * @param dependentId The dependent id.
     * @param babyName    The baby's name.
     * @param photoId     The photo id.
     * @param senderName  The sender's name.
     * @param callback    The callback.
     */
    void sendNewPhotoMessage(Context ctx, String ownerId, String dependentId, String babyName, String photoId, String senderName,
                             OperationCallback<Object> callback);
}
