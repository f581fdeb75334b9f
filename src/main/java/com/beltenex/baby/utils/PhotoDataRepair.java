package com.beltenex.baby.utils;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to allow fixing of data with respect to potentially corrupting our Baby's database.
 */
public class PhotoDataRepair {

    /**
     * @param type - the association flags to check
     * @param guid - the GUID to check for the watch-me-grow suffix
     * @return - true if the association flag 4 is set and the guid is a watch-me-grow guid, false otherwise
     */
    public static boolean isValidWatchMeGrow(int type, String guid) {
        // Only bit value 4 is tested and other bits are ignored. Type 6 passes and type 2 fails.
        boolean isCorrectAssociation = (type & 4) == 4;
        // The suffix match is case-sensitive.
        boolean isWatchMeGrowChild = (guid != null && guid.endsWith("_watchmegrowguid"));
        return isCorrectAssociation && isWatchMeGrowChild;
    }

    /**
     * Deletes photos with association 2 that no baby references as its photo.
     */
    public static void eliminateOrphanedProfilePhotos() {
        Set<Integer> valid = new HashSet<>();
        List<Babies> allBabies = Babies.findAllBabiesAsList(Application.get().getDatabaseManager(), null, null);
        for (Babies baby : allBabies) {
            valid.add(baby.getPhotoId());
        }
        // With no babies, the valid set is empty and every association-2 photo is deleted.
        List<Photos> allWatchMeGrowPhotos = Photos.getPhotosByAssociation(Application.get().getDatabaseManager(), 2);
        for (Photos wmgPhoto : allWatchMeGrowPhotos) {
            // The id is cast to int because the set holds Integer keys, and a boxed Long never
            // equals one of them.
            if (!valid.contains((int) wmgPhoto.getId())) {
                wmgPhoto.delete();
            }
        }
    }
}
