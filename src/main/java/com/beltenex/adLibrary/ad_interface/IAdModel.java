package com.beltenex.adLibrary.ad_interface;

/**
 * An ad description handed to IAdHandler.showAd.
 */
public interface IAdModel {
}
