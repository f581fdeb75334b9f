package com.beltenex.adLibrary.ad_interface;

import android.view.View;

import java.util.List;

/**
 * One loaded ad, driven by AdLibrary's lifecycle calls.
 */
public interface IAdHandler {

    void showAd(List<View> views, IAdModel adModel);

    void onItemClick(View view, int itemID);

    void onResume();

    void onPause();

    void onDestroy();
}
