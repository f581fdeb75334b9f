/*
 * Listens for photo-upload result broadcasts and, for a successful upload of a known photo
 * belonging to a baby not marked deleted, looks up the uploader's display name and passes the
 * photo to CollaborationMessenger.onPhotoUpload, which sends a collaboration message only if one
 * was queued for that photo.
 */
package com.beltenex.baby.invite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.BabyUtils;

public class OnPhotoUploaded extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getExtras() != null) {
			boolean isSuccess = intent.getExtras().getBoolean("photo_network_result");
			String photoGuid = intent.getExtras().getString("local_photo_guid");
			if (isSuccess && photoGuid != null) {
				Photos photo = Photos.getPhotoWithGuid(Application.get().getDatabaseManager(), photoGuid);
				if (photo != null) {
					Babies baby = Babies.getBabyWithId(photo.getBabyId() + "");
					// A positive deleted value marks the baby as removed, so no message is
					// attempted.
					if (baby != null && baby.getDeleted() <= 0) {
						String dependentId = baby.getDependentId();
						String senderUserId = BabyUtils.getServerId(context);
						String senderName = WBInvitationManager.getInstance(context).getRecipientName(senderUserId, dependentId);
						CollaborationMessenger.getInstance(context).onPhotoUpload(context, baby, photo.getGuid(), senderName);
					}
				}
			}
		}
	}
}
