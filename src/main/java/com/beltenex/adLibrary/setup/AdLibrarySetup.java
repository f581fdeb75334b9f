package com.beltenex.adLibrary.setup;

/**
 * App-wide ad setup passed to every AdLibrary.
 */
public class AdLibrarySetup {

    /**
     * The ad SDK needs no initialisation before its first request, so setup is complete as soon
     * as this object exists.
     */
    public boolean isAdLibrarySetupComplete() {
        return true;
    }
}
