package com.beltenex.baby.utils;

import com.beltenex.baby.database.objects.Babies;

/**
 * Utility class to determine the validity of changing a Users dependentId
 */
public class DependentIdCheck {

    /**
     * Gets called when we receive a updatedBaby object from the server.
     * 
     * Compares a cached baby against an updated one to determine if we should
     * allow an update
     * 
     * @param cache - the potentially dirty baby in the cache
     * @param updated - the updated version from the server
     * @return true if we have an invalid update, false otherwise
     */
    public static boolean hasDifferentDependentId(Babies cache, Babies updated) {
        String dependentIdCached = null;
        String dependentIdUpdated = null;
        if (cache != null) {
            dependentIdCached = cache.getDependentId();
        }
        if (updated != null) {
            dependentIdUpdated = updated.getDependentId();
        }
        // A missing baby is treated like a missing id and never counts as a conflict.
        return DependentIdCheck.hasDifferentDependentId(dependentIdCached, dependentIdUpdated);
    }

    /**
     * Compares a cached dependentId against an updated one to determine if we should
     * allow an update
     * 
     * @param dependentIdCached - the dependentId of the potentially dirty baby in the cache
     * @param dependentIdUpdated - the dependentId of the updated version from the server
     * @return true if we have an invalid update, false otherwise
     */
    public static boolean hasDifferentDependentId(String dependentIdCached, String dependentIdUpdated) {
        // no dirty data if either is not set, then we have implicitly set
        // already
        if ((dependentIdCached == null) || (dependentIdUpdated == null)) {
            // Both ids must be set to report a conflict. For example, null and "B" gives false,
            // and "A" and "B" gives true.
            return false;
        }
        // this (the updated one) cannot be the same
        return !dependentIdUpdated.equals(dependentIdCached);
    }
}
