package com.beltenex.baby.utils;

import java.util.ArrayList;

/**
 * Represents an object that listens for saving media Ids.
 */
public interface SaveMediaListener {

    /**
     * This method is called when media ids were saved.
     * 
     * @param listOfIds - the list of saved ids.
     */
    public void onMediaSaved(ArrayList<String> listOfIds);
}
