package com.beltenex.wbmdsimullytics.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.beltenex.wbmdsimullytics.callbacks.IFetchPlatformsListener;
import com.beltenex.wbmdsimullytics.callbacks.IPlatformConfigurationListener;
import com.beltenex.wbmdsimullytics.model.PlatformUserConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the routing configuration on the device: which platforms events go to and the user id each
 * platform knows. No platform configuration is fetched from a server; the only platform is the
 * local one, which keeps what PlatformRouteDispatcher routes in the app's preferences.
 */
public class PlatformConfigurationManager {

    public static final String PLATFORM_LOCAL = "Local";

    static final String PREF_NAME = "wbmd_simulytics_routing";
    static final String KEY_PLATFORMS = "platforms";
    static final String KEY_USER_ID = "user_id";
    private static final String KEY_INSTALL_ID = "install_id";

    private static PlatformConfigurationManager instance;

    private PlatformConfigurationManager() {
    }

    public static synchronized PlatformConfigurationManager getInstance() {
        if (instance == null) {
            instance = new PlatformConfigurationManager();
        }
        return instance;
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Hands the configured platform names to the listener, on the calling thread.
     */
    public void fetchPlatforms(Activity activity, IFetchPlatformsListener listener) {
        if (listener == null) {
            return;
        }
        listener.onPlatformsFetched(getPlatforms(activity));
    }

    /**
     * Calls the listener once for each of the given platforms that is configured, with the user id
     * that platform routes for. Before a user id is routed, an id made for this installation is used.
     */
    public void getUserConfigs(Activity activity, List<String> platforms,
                               IPlatformConfigurationListener listener) {
        if (listener == null || platforms == null) {
            return;
        }
        List<String> configured = getPlatforms(activity);
        for (String platform : platforms) {
            if (platform != null && configured.contains(platform)) {
                listener.onPlatformConfigurationReceived(
                        new PlatformUserConfig(platform, getUserId(activity)));
            }
        }
    }

    List<String> getPlatforms(Context context) {
        String stored = getPreferences(context).getString(KEY_PLATFORMS, PLATFORM_LOCAL);
        List<String> platforms = new ArrayList<String>();
        if (!TextUtils.isEmpty(stored)) {
            platforms.addAll(Arrays.asList(stored.split(",")));
        }
        return platforms;
    }

    String getUserId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String userId = preferences.getString(KEY_USER_ID, null);
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }
        String installId = preferences.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALL_ID, installId).apply();
        }
        return installId;
    }
}
