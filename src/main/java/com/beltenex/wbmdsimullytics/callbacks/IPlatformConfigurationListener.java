package com.beltenex.wbmdsimullytics.callbacks;

import com.beltenex.wbmdsimullytics.model.PlatformUserConfig;

/**
 * Receives the user configuration of one platform; called once per requested platform.
 */
public interface IPlatformConfigurationListener {
    void onPlatformConfigurationReceived(PlatformUserConfig platformUserConfig);
}
