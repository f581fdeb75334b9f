/*
 * Builds and loads Google Mobile Ads publisher banners, sponsor slots and interstitials for one
 * activity, driven by a per-screen string map of request parameters. The host sets the map, ad
 * type and unit id, then calls getAd. Loading picks a layout from the ad type, derives ad sizes
 * from the map, copies the remaining parameters into network extras and starts the request through
 * an IAdHandler that reports to the app callback. The host forwards activity lifecycle events to
 * every handler from the latest load, and pausing blocks new loads until resume.
 */
package com.beltenex.adLibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.beltenex.adLibrary.ad_interface.IAdHandler;
import com.beltenex.adLibrary.ad_interface.IAppAdCallBack;
import com.beltenex.adLibrary.ad_sdk_handler.AdViewHandler;
import com.beltenex.adLibrary.ad_sdk_handler.InterstitialAdViewHandler;
import com.beltenex.baby.ads.AdType;
import com.beltenex.adLibrary.exception.MissingAdUrlParameterException;
import com.beltenex.adLibrary.setup.AdLibrarySetup;
import com.beltenex.adLibrary.util.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the configuration for one ad slot and the handlers it creates; a single instance is reused
 * for repeated loads on the same screen.
 */
public class AdLibrary {

    /**
     * Map key whose value is a comma-separated list of sizes, each either "WxH" in pixels or one
     * of the integer size codes below, for example "300x250,0".
     */
    public static final String OVERRIDE_DEFAULT_AD_SIZE_KEY = "com.beltenex.adLibrary.GOOGLE_AD_SIZE_KEY";
    // Constants for google ad size input parameters
    public static final int BANNER = 0;
    /**
     * These codes are matched in getUserSuppliedAdSizes; any other integer is ignored without
     * adding a size.
     */
    public static final int LARGE_BANNER = 1;
    public static final int MEDIUM_RECTANGLE = 2;
    public static final int FULL_BANNER = 3;
    public static final int LEADERBOARD = 4;
    public static final int SMART_BANNER = 5;
    /**
     * Static, so turning it on enables the lifecycle logging for every instance at once.
     */
    public static boolean SHOW_LOG = false;
    private static final String TAG = "AdLibrary";
    private final AdLibrarySetup mAdLibrarySetup;
    /**
     * Weak so this object does not keep the host's callback alive; once it is cleared, banner
     * loads build a view but request nothing.
     */
    private WeakReference<IAppAdCallBack> mAppCallBack;
    /**
     * Weak reference used for inflating and resources, while mActivity below is a strong reference
     * used only for the window manager.
     */
    private WeakReference<Context> mActivityContext;
    /**
     * Stored by reference, so the size remapping and removals below change the host's own map.
     */
    private HashMap<String, String> mAdUrlParameter;
    private AdType mAdType;
    /**
     * Replaced on every load, so it holds only the handlers created by the most recent load.
     */
    private List<IAdHandler> mHandlerList = new ArrayList<>();
    private String mAdUnitId;
    private Activity mActivity;
    /**
     * Created on the first ordered request and then kept, so its queue can span several loads.
     */
    private ExecuteCallbacksInSubmittedOrderListener executeCallbacksInSubmittedOrderListener = null;
    private Object mViewTag = null;
    /**
     * Set by onPause and cleared by onResume; while true, loadAd returns without doing anything.
     */
    private boolean isPaused = false;
    private boolean swallowCallbackExceptions = false;
    private String testDeviceId;
    private boolean manualImpressions = false;

    /**
     * The setup object may be null; a non-null one only has isAdLibrarySetupComplete called on it
     * here.
     */
    public AdLibrary(AdLibrarySetup adLibrarySetup, IAppAdCallBack appCallBack, Activity activityContext, String adUnitId) {
        mAppCallBack = new WeakReference<IAppAdCallBack>(appCallBack);
        if (adLibrarySetup != null) {
            mAdLibrarySetup = adLibrarySetup;
        } else {
            mAdLibrarySetup = null;
        }

        mActivityContext = new WeakReference<Context>(activityContext);
        mActivity = activityContext;
        mAdUnitId = adUnitId;
        if (mAdLibrarySetup != null) {
            mAdLibrarySetup.isAdLibrarySetupComplete();
        }
    }

    /**
     * Clears the pause flag before forwarding, so a getAd made after this call is allowed to load.
     */
    public void onResume() {
        isPaused = false;
        for (IAdHandler handler : mHandlerList) {
            if (SHOW_LOG) {
                Log.e("MoceanAd", "AdLibrary_onResume()");
            }
            handler.onResume();
        }
    }

    /**
     * Setting the flag first means no new load can start while the handlers are paused.
     */
    public void onPause() {
        isPaused = true;
        for (IAdHandler handler : mHandlerList) {
            if (SHOW_LOG) {
                Log.e("MoceanAd", "AdLibrary_onPause()");
            }
            handler.onPause();
        }
    }

    /**
     * Destroys the handlers but leaves the list and pause flag as they are.
     */
    public void onDestroy() {
        if (SHOW_LOG) {
            Log.d("Medialets_test", "AdLibrary_onDestroy");
        }
        for (IAdHandler handler : mHandlerList) {
            if (SHOW_LOG) {
                Log.e("MoceanAd", "AdLibrary_onDestroy()");
            }
            handler.onDestroy();
        }
    }

    /**
     * Default load: destroys earlier ads and delivers callbacks as they arrive, not in request
     * order.
     */
    public void getAd() {
        loadAd(true);
    }

    public void getAd(boolean destroyPreviousAds) {
        getAd(destroyPreviousAds, false);
    }

    /**
     * With executeCallbacksInRequestOrder, results of several loads reach the app in the order the
     * loads were made.
     */
    public void getAd(boolean destroyPreviousAds, boolean executeCallbacksInRequestOrder) {
        loadAd(destroyPreviousAds, executeCallbacksInRequestOrder);
    }

    private void loadAd(boolean destroyPreviousAds) {
        loadAd(destroyPreviousAds, false);
    }

    /**
     * Does nothing while paused and throws if no screen map was set; the check comes before any
     * handler is touched.
     */
    private void loadAd(boolean destroyPreviousAds, boolean executeCallbacksInRequestOrder) {
        if (isPaused) {
            return;
        }
        if (mAdUrlParameter == null) {
            throw new MissingAdUrlParameterException("Please set ad ScreenSpecificMap by calling setScreenSpecificMap");
        }

        // Old handlers are paused and destroyed only on request; either way the list is replaced
        // below, so handlers kept alive no longer get lifecycle calls from this class.
        if (destroyPreviousAds) {
            // delete the old adview and callback upon loading a new ad.
            for (IAdHandler handler : mHandlerList) {
                handler.onPause();
                handler.onDestroy();
            }
        }
        mHandlerList = new ArrayList<IAdHandler>();
        handleLoadAd(executeCallbacksInRequestOrder);
    }

    /**
     * Interstitials need no view; every other type inflates a container, finds the ad view by
     * R.id.ad_view, builds parameters and only then creates the handler. Each failed step logs and
     * stops.
     */
    private void handleLoadAd(boolean executeCallbacksInSubmittedOrder) {
        if (mActivityContext.get() != null) {
            if (mAdType == AdType.INTERSTITIAL_AD){
                loadInterstitial(executeCallbacksInSubmittedOrder);
            } else {
                LayoutInflater inflater = LayoutInflater.from(mActivityContext.get());
                if (inflater != null) {
                    View adContainer = createAd(mActivityContext.get(), inflater);
                    if (adContainer != null) {
                        PublisherAdView adView = (PublisherAdView) adContainer.findViewById(R.id.ad_view);
                        if (adView != null) {
                            // createAd has already run getUserSuppliedAdSizes, which strips the
                            // size keys from the map, so they are not copied into these
                            // parameters.
                            Map<String, String> params = getRequestFromParams();
                            if (params != null) {
                                // "srow" exists only when the map held "sponsorrow" (renamed in
                                // mapFromMocean); only then does the container get the host's tag.
                                if (params.get("srow") != null) {
                                    adContainer.setTag(mViewTag);
                                }
                                // If the callback has been collected, the inflated view is dropped
                                // without a request or error log.
                                if (mAppCallBack.get() != null) {
                                    createHandlerAndFetchAd(adContainer, adView, params, executeCallbacksInSubmittedOrder);
                                }
                            } else {
                                Trace.e(TAG, "No ad parameters");
                            }
                        } else {
                            Trace.e(TAG, "Failed to create container");
                        }
                    } else {
                        Trace.e(TAG, "Failed to inflate view");
                    }
                } else {
                    Trace.e(TAG, "Failed to create inflater");
                }
            }
        } else {
            Trace.e(TAG, "Context is null when using adLibrary!");
        }
    }

    /**
     * Skips createAd, so size keys stay in the map and are sent as plain parameters.
     */
    private void loadInterstitial(boolean executeCallbacksInSubmittedOrder) {
        Map<String, String> params = getRequestFromParams();
        if (params != null) {
            if (mAppCallBack.get() != null){
                createInterstitialHandlerAndFetchAd(params, executeCallbacksInSubmittedOrder);
            } else {
                Trace.e(TAG, "No App call back for interstitial, no ad loaded");
            }
        } else {
            Trace.e(TAG, "No ad parameters");
        }
    }

    /**
     * Every key and value becomes a string extra in one bundle; a null map gives an empty bundle.
     */
    private NetworkExtras convertAdParameters(Map<String, String> params) {
        Bundle bundle = new Bundle();
        if (params != null) {
            for(String key : params.keySet()) {
                String value = params.get(key);
                bundle.putString(key, value);
            }
        }
        return new AdMobExtras(bundle);
    }

    /**
     * Builds the interstitial, wraps it in a handler and starts the load; the handler is
     * registered with the order listener before loadAd so its guid is queued ahead of any result.
     */
    private void createInterstitialHandlerAndFetchAd(Map<String, String> params, boolean executeCallbacksInSubmittedOrder) {
        PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(mActivityContext.get());
        InterstitialAdViewHandler handler = new InterstitialAdViewHandler(interstitialAd, mAppCallBack.get(), swallowCallbackExceptions);

        if (executeCallbacksInSubmittedOrder) {
            if (executeCallbacksInSubmittedOrderListener == null) {
                executeCallbacksInSubmittedOrderListener = new ExecuteCallbacksInSubmittedOrderListener();
            }
            executeCallbacksInSubmittedOrderListener.queueRequest(handler.getGuid());
            handler.setExecuteCallbacksInSubmittedOrderListener(executeCallbacksInSubmittedOrderListener);
        }

        // Added so later onPause, onResume and onDestroy reach this ad.
        mHandlerList.add(handler);

        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

        // Adds a test device.
        if (testDeviceId != null && !testDeviceId.isEmpty()) {
            builder.addTestDevice(testDeviceId);
        }

        if (manualImpressions) {
            builder.setManualImpressionsEnabled(true);
        }

        // Unlike banners, "excl_cat" is not split into category exclusions here; it travels as an
        // ordinary extra.
        NetworkExtras extras = convertAdParameters(params);
        builder.addNetworkExtras(extras).build();
        PublisherAdRequest request = builder.build();

        interstitialAd.setAdListener(handler);
        interstitialAd.setAdUnitId(mAdUnitId);
        interstitialAd.loadAd(request);
    }

    /**
     * Same flow as the interstitial path, plus handling of category exclusions; the handler gets
     * display metrics and window manager, either of which may be null.
     */
    private void createHandlerAndFetchAd(View adContainer, PublisherAdView adView, Map<String, String> params, boolean executeCallbacksInSubmittedOrder) {
        AdViewHandler handler = new AdViewHandler(mAppCallBack.get(), adContainer, mAdType, getDisplayMetrics(), getWindowManager(), swallowCallbackExceptions);

        if (executeCallbacksInSubmittedOrder) {
            if (executeCallbacksInSubmittedOrderListener == null) {
                executeCallbacksInSubmittedOrderListener = new ExecuteCallbacksInSubmittedOrderListener();
            }
            executeCallbacksInSubmittedOrderListener.queueRequest(handler.getGuid());
            handler.setExecuteCallbacksInSubmittedOrderListener(executeCallbacksInSubmittedOrderListener);
        }

        mHandlerList.add(handler);

        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

        // Adds a test device.
        if (testDeviceId != null && !testDeviceId.isEmpty()) {
            builder.addTestDevice(testDeviceId);
        }

        if (manualImpressions) {
            builder.setManualImpressionsEnabled(true);
        }

        // Taken out of the copied map so it is sent as real category exclusions instead of a
        // network extra.
        String categoryExclusionString = null;
        if (params.containsKey("excl_cat")) {
            categoryExclusionString = params.remove("excl_cat");
        }

        NetworkExtras extras = convertAdParameters(params);
        builder = builder.addNetworkExtras(extras);

        if (categoryExclusionString != null) {
            // A value such as "news, ,sports" adds "news" and "sports"; blank pieces are skipped.
            for (String cat : categoryExclusionString.split(",")) {
                if (!cat.trim().isEmpty()) {
                    builder.addCategoryExclusion(cat.trim());
                }
            }
        }

        // The listener and unit id are set before loadAd so the handler sees every event of this
        // request.
        adView.setAdListener(handler);
        adView.setAdUnitId(mAdUnitId);
        adView.loadAd(builder.build());
    }

    /**
     * Chooses a layout from the ad type and returns null for an unknown or unset type, which
     * handleLoadAd logs as an inflation failure. Sizes are read first, which also removes the size
     * keys from the map.
     */
    private View createAd(Context contex, LayoutInflater inflater) {
        List<AdSize> adSizes = getUserSuppliedAdSizes();

        if (getAdType() == AdType.BANNER_AD) {
            return createBannerAd(contex, inflater, adSizes);
        } else if (getAdType() == AdType.SPONSOR_AD) {
            if (mAdUrlParameter != null && mAdUrlParameter.get("zone") != null) {
                String zone = mAdUrlParameter.get("zone");
                // A sponsor ad whose zone equals this value gets the left-navigation layout and
                // height; any other zone uses the normal sponsor layout.
                if (zone.equalsIgnoreCase("238704")) {  // Left Nav zone
                    return createLeftNavAd(contex, inflater, adSizes);
                }
            }

            return createSponsorAd(contex, inflater, adSizes);
        } else if (getAdType() == AdType.SPONSOR_CAROUSEL_AD) {
            return createSponsorCarouselAd(contex, inflater, adSizes);

        } else if (getAdType() == AdType.INTERSTITIAL_AD) {
            return inflater.inflate(R.layout.full_screen_ad_view, null, false);
        } else if (getAdType() == AdType.DYNAMIC_SPONSOR_AD) {
            return createDynamicSponsor(contex, inflater, adSizes);
        }

        return null;
    }

    /**
     * Each create method follows this pattern: inflate a layout, add a new ad view with the shared
     * id so handleLoadAd can find it, and fall back to a default size when the map named none. If
     * the layout root is not a ViewGroup, it is returned with no ad view, so handleLoadAd stops
     * there.
     */
    private View createSponsorCarouselAd(Context contex, LayoutInflater inflater, List<AdSize> adSizes){
        ViewGroup adContinerView;
        View adContianer = inflater.inflate(R.layout.carousel_ad_layout, null, false);
        if (adContianer instanceof ViewGroup) {
            adContinerView = (ViewGroup) adContianer;
            PublisherAdView adView = new PublisherAdView(contex);
            adView.setId(R.id.ad_view);

            if (adSizes.size() > 0) {
                AdSize[] arr = new AdSize[adSizes.size()];
                adSizes.toArray(arr);
                adView.setAdSizes(arr);
            } else {
                adView.setAdSizes(AdSize.BANNER);
            }

            // Centred at its own measured size inside the relative layout instead of stretched to
            // the width.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            adContinerView.addView(adView, layoutParams);
        }

        return adContianer;
    }

    /**
     * Parses the size override into AdSize objects and then removes that key. For "300x250, 2" the
     * list holds a 300x250 size and MEDIUM_RECTANGLE. Entries with no x are parsed without
     * trimming, so "2" works but " 2" throws and is skipped.
     */
    private List<AdSize> getUserSuppliedAdSizes() {
        List<AdSize> sizes = new ArrayList<AdSize>();

        if (mAdUrlParameter != null) {

            // Remap size_x and size_y to our default google.sizes (com.beltenex.adLibrary.GOOGLE_AD_SIZE_KEY).
            remapMoceanSize();

            // Looks for the Google specified set of ad sizes.
            String googleAdSizes = mAdUrlParameter.get(AdLibrary.OVERRIDE_DEFAULT_AD_SIZE_KEY);

            if (googleAdSizes != null) {
                // A "WxH" entry needs exactly two numeric parts; "300x" or "axb" throws or fails
                // the length check and adds nothing.
                for (String sizeString : googleAdSizes.split(",")) {
                    if (sizeString.trim().toLowerCase().contains("x")) {
                        String[] widthHeight = sizeString.trim().toLowerCase().split("x");
                        if (widthHeight.length == 2) {
                            try {
                                String width = widthHeight[0].trim();
                                String height = widthHeight[1].trim();
                                int iWidth = Integer.parseInt(width);
                                int iHeight = Integer.parseInt(height);
                                sizes.add(new AdSize(iWidth, iHeight));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            int googleConstant = Integer.parseInt(sizeString);
                            if (googleConstant == AdLibrary.BANNER) {
                                sizes.add(AdSize.BANNER);
                            } else if (googleConstant == AdLibrary.LARGE_BANNER) {
                                sizes.add(AdSize.LARGE_BANNER);
                            } else if (googleConstant == AdLibrary.MEDIUM_RECTANGLE) {
                                sizes.add(AdSize.MEDIUM_RECTANGLE);
                            } else if (googleConstant == AdLibrary.FULL_BANNER) {
                                sizes.add(AdSize.FULL_BANNER);
                            } else if (googleConstant == AdLibrary.LEADERBOARD) {
                                sizes.add(AdSize.LEADERBOARD);
                            } else if (googleConstant == AdLibrary.SMART_BANNER) {
                                sizes.add(AdSize.SMART_BANNER);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Remove so we don't add old keys
            mAdUrlParameter.remove(AdLibrary.OVERRIDE_DEFAULT_AD_SIZE_KEY);
        }

        // An empty list means no override was found, and each create method then applies its own
        // default.
        return sizes;
    }

    /**
     * Runs only when both size_x and size_y are present: size_x=320 and size_y=50 become "320x50"
     * under the override key, replacing any override already there.
     */
    private void remapMoceanSize() {
        String moceanSizeX = mAdUrlParameter.get("size_x");
        String moceanSizeY = mAdUrlParameter.get("size_y");

        if (moceanSizeX != null && moceanSizeY != null) {
            mAdUrlParameter.remove("size_x");
            mAdUrlParameter.remove("size_y");

            String googleSizeString = moceanSizeX + "x" + moceanSizeY;
            mAdUrlParameter.put(AdLibrary.OVERRIDE_DEFAULT_AD_SIZE_KEY, googleSizeString);
        }
    }

    /**
     * Defaults to two accepted sizes when none are given and sets a minimum height from resources
     * so the slot keeps its space before the ad arrives.
     */
    private View createDynamicSponsor(Context contex, LayoutInflater inflater, List<AdSize> adSizes) {
        ViewGroup adContinerView;
        View adContianer = inflater.inflate(R.layout.mocean_dynamic_sponsor, null, false);
        if (adContianer instanceof ViewGroup) {
            adContinerView = (ViewGroup) adContianer;
            PublisherAdView adView = new PublisherAdView(contex);
            adView.setId(R.id.ad_view);

            if (adSizes.size() > 0) {
                AdSize [] arr = new AdSize[adSizes.size()];
                adSizes.toArray(arr);
                adView.setAdSizes(arr);
            } else {
                adView.setAdSizes(AdSize.BANNER, AdSize.MEDIUM_RECTANGLE);
            }

            adView.setMinimumHeight((int)contex.getResources().getDimension(R.dimen.dynamic_sponsor_min_height));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adContinerView.addView(adView, layoutParams);
        }
        return adContianer;
    }

    /**
     * Full width and a fixed height from resources, centred in the linear layout.
     */
    private View createSponsorAd(Context contex, LayoutInflater inflater, List<AdSize> adSizes) {
        ViewGroup adContinerView;
        View adContianer = inflater.inflate(R.layout.mocean_sponsor_layout, null, false);
        if (adContianer instanceof ViewGroup) {
            adContinerView = (ViewGroup) adContianer;
            PublisherAdView adView = new PublisherAdView(contex);
            adView.setId(R.id.ad_view);

            if (adSizes.size() > 0) {
                AdSize [] arr = new AdSize[adSizes.size()];
                adSizes.toArray(arr);
                adView.setAdSizes(arr);
            } else {
                adView.setAdSizes(AdSize.BANNER);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)contex.getResources().getDimension(R.dimen.sponsor_height));
            layoutParams.gravity = Gravity.CENTER;
            adContinerView.addView(adView, layoutParams);
        }
        return adContianer;
    }

    /**
     * Same as the sponsor layout but with its own layout and height resources.
     */
    private View createLeftNavAd(Context contex, LayoutInflater inflater, List<AdSize> adSizes) {
        ViewGroup adContinerView;
        View adContianer = inflater.inflate(R.layout.mocean_leftnav_sponsor, null, false);
        if (adContianer instanceof ViewGroup) {
            adContinerView = (ViewGroup) adContianer;
            PublisherAdView adView = new PublisherAdView(contex);
            adView.setId(R.id.ad_view);

            if (adSizes.size() > 0) {
                AdSize [] arr = new AdSize[adSizes.size()];
                adSizes.toArray(arr);
                adView.setAdSizes(arr);
            } else {
                adView.setAdSizes(AdSize.BANNER);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)contex.getResources().getDimension(R.dimen.left_nav_height));
            layoutParams.gravity = Gravity.CENTER;
            adContinerView.addView(adView, layoutParams);
        }
        return adContianer;
    }

    /**
     * The "banner" tag marks the container as a banner; it is set before the host tag, which
     * handleLoadAd may overwrite when "srow" is present.
     */
    private View createBannerAd(Context contex, LayoutInflater inflater, List<AdSize> adSizes) {
        ViewGroup adContinerView;
        View adContianer = inflater.inflate(R.layout.mocean_banner_layout, null, false);
        if (adContianer != null && adContianer instanceof ViewGroup) {
            adContianer.setTag("banner");
            adContinerView = (ViewGroup) adContianer;
            PublisherAdView adView = new PublisherAdView(contex);
            adView.setId(R.id.ad_view);

            if (adSizes.size() > 0) {
                AdSize [] arr = new AdSize[adSizes.size()];
                adSizes.toArray(arr);
                adView.setAdSizes(arr);
            } else {
                adView.setAdSizes(AdSize.BANNER);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)contex.getResources().getDimension(R.dimen.banner_ad_height));

            adContinerView.addView(adView, layoutParams);
        }
        return adContianer;
    }


    /**
     * Returns a new map, so later removals such as "excl_cat" leave the host's map untouched.
     * "zone" is left out whatever its case, null values become empty strings, and the known keys
     * are then renamed.
     */
    private Map<String, String> getRequestFromParams() {
        if (mAdUrlParameter == null) {
            throw new MissingAdUrlParameterException("Please set ad ScreenSpecificMap by calling setScreenSpecificMap");
        }
        Map<String, String> params = new HashMap<String, String>();

        for (String key : mAdUrlParameter.keySet()) {
            String value = mAdUrlParameter.get(key);
            // zone is not sent as a request parameter
            if (!key.equalsIgnoreCase("zone")) {
                value = (value == null) ? "" : value;
                params.put(key, value);
            }
        }

        mapFromMocean(params);

        return params;
    }

    /**
     * Moves a value to a new key, overwriting any value already there; a present key with a null
     * value is removed without adding the new one.
     */
    private void remapKey(Map<String, String> params, String oldKey, String newKey) {
        if (params != null && oldKey != null && newKey != null) {
            if (params.containsKey(oldKey)) {
                String value = params.remove(oldKey);
                if (value != null) {
                    params.put(newKey, value);
                }
            }
        }
    }

    /**
     * For example {"bc": "a,b", "xpg": "home"} becomes {"excl_cat": "a,b", "pt": "home"}; keys not
     * listed here pass through unchanged.
     */
    private void mapFromMocean(Map<String, String> pars) {
        remapKey(pars, "sponsorrow", "srow");
        remapKey(pars, "xpg", "pt");
        remapKey(pars, "bc", "excl_cat");
    }

    /**
     * Must be called before getAd, or the load throws MissingAdUrlParameterException.
     */
    public void setScreenSpecificMap(HashMap<String, String> screenSpecificInfo) {
        mAdUrlParameter = screenSpecificInfo;
    }

    /**
     * Null once the context has been collected; the value is handed straight to AdViewHandler.
     */
    private DisplayMetrics getDisplayMetrics() {
        if (mActivityContext.get() != null) {
            return mActivityContext.get().getResources().getDisplayMetrics();
        }
        return null;
    }

    private WindowManager getWindowManager() {
        if (mActivity != null) {
            return mActivity.getWindowManager();
        }
        return null;
    }

    /**
     * Replaces the weak reference; only handlers created after this call use the new callback.
     */
    public void setAppAdCallBack(IAppAdCallBack callback) {
        mAppCallBack = new WeakReference<IAppAdCallBack>(callback);
    }

    public WeakReference<IAppAdCallBack> getAppCallback() {
        return mAppCallBack;
    }

    public void setAdUnitId(String mAdUnitId) {
        this.mAdUnitId = mAdUnitId;
    }

    public void setAdType(AdType adType) {
        this.mAdType = adType;
    }

    private AdType getAdType() {
        return mAdType;
    }

    public Object getViewTag() {
        return mViewTag;
    }

    public void setViewTag(Object data) {
        mViewTag = data;
    }

    public void setSwallowCallbackExceptions(boolean swallowCallbackExceptions) {
        this.swallowCallbackExceptions = swallowCallbackExceptions;
    }

    public void setTestDeviceId(String id) {
        this.testDeviceId = id;
    }

    public void setManualImpressions(boolean manualImpressions) {
        this.manualImpressions = manualImpressions;
    }
}
