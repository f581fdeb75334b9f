package com.beltenex.wbmdsimullytics.callbacks;

import java.util.List;

/**
 * Receives the names of the analytics platforms events can be routed to.
 */
public interface IFetchPlatformsListener {
    void onPlatformsFetched(List<String> platforms);
}
