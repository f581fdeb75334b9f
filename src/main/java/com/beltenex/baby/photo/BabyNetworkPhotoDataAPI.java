package com.beltenex.baby.photo;

import android.content.Context;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.photo_data.NetworkPhotoDataAPI;
import com.beltenex.photo_data.PhotoData;

import java.util.Map;

/**
 * Supplies the cookie, server path and processing options for baby photos.
 */
public class BabyNetworkPhotoDataAPI implements NetworkPhotoDataAPI.NetworkPhotoDelegate,
        NetworkPhotoDataAPI.PhotoOptionsDelegate{
    private Context context;

    public BabyNetworkPhotoDataAPI(Context applicationContext){
        context = applicationContext;
    }

    @Override
    public String getCookie() {
        // Returns null without a context, and "" when no cookie has been stored.
        if(context != null)
            return Settings.singleton(context).getSetting("auth_cookies", "");
        return null;
    }

    @Override
    public String getPathAndOtherURIForPhoto(PhotoData pData) {
        String guid = pData.getGuid();

        //without a guid or context there is no path to build
        if(guid != null && context != null) {
            Photos photo = Photos.getPhotoWithGuid(Application.get().getDatabaseManager(), guid);
            if(photo!=null) {
                int babyId = photo.getBabyId();

                String serverId = BabyUtils.getServerId(context);
                String ownerId = "";
                String dependentId = "";

                // If the baby is not found, both ids stay "" and the path has empty segments.
                Babies baby = Babies.getBabyWithId(babyId + "");
                if (baby != null) {
                    dependentId = baby.getDependentId();
                    // The owner segment is this user's server id for an owned baby, otherwise the
                    // baby's collaborator owner id.
                    if (baby.isOwner()) {
                        ownerId = serverId;
                    } else {
                        ownerId = baby.getCollaboratorOwnerId();
                    }
                }

                String location = String.format("/%s/babyapp/%s/babybook/", ownerId, dependentId);
                String paramString = String.format("?userid=%s", BabyUtils.getServerId(context));
                return location + pData.getFileName() + paramString;

            }
        }
        return null;
    }

    // Stops requests whose path is missing an id
    @Override
    public boolean haltOperation(String url, Map<String, String> extraHeaders, Object extraData) {
        // Matches a null or empty owner or dependent id written into the path by
        // getPathAndOtherURIForPhoto.
        if(url.contains("/null/"))
            return true;
        if(url.contains("//babyapp/") || url.contains("/babyapp//"))
            return true;

        return false;
    }

    @Override
    public boolean shouldCompress() {
        return false;
    }

    // Baby photos should be scaled be default
    @Override
    public boolean shouldScale(){
        return true;
    }

    // Used only if shouldScale is returning true
    @Override
    public int scalingMaxDimensionLength() {
        return 960;
    }

    // Only used if shouldCompress is returning true
    @Override
    public int compressionLevel() {
        return 0;
    }

    @Override
    public boolean convertToJpg() {
        return true;
    }
}
