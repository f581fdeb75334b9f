/*
 * Turns app actions into named analytics events and sends each one through a new
 * PlatformRouteDispatcher built on the stored activity. One shared instance holds the activity
 * passed on the first getInstance call, and every routing path does nothing while that activity is
 * null. onAppboyUserIdKnown fetches platform configuration, then routes the server id as the user
 * id and fires the registration event. Public hooks such as onMedia and fireNewTrackerEvent choose
 * which private fire method applies, and all of them end in fireEvent.
 */
package com.beltenex.baby.appboy;

import android.app.Activity;

import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Trace;
import com.beltenex.wbmdsimullytics.platform.PlatformConfigurationManager;
import com.beltenex.wbmdsimullytics.platform.PlatformRouteDispatcher;

public final class BabyAppboyManager {
    // event key strings
    private static final String REGISTERED_EVENT = "baby_registration";
    /**
     * Each constant is the exact event name its fire method hands to routeEvent, so changing a
     * value changes what is sent.
     */
    private static final String NEW_COLLABORATOR_EVENT = "baby_invite_collaborator";
    private static final String READ_ARTICLE_EVENT = "baby_read_article";
    private static final String WATCH_ME_GROW_EVENT = "baby_bbook_wmg";
    private static final String WORDS_EVENT = "baby_bbook_words";
    private static final String FAVORITES_EVENT = "baby_bbook_favorites";
    private static final String GROWTH_TRACKER_EVENT = "baby_growth_entry";
    private static final String FEEDING_TRACKER_EVENT = "baby_feeding_entry";
    private static final String DIAPER_TRACKER_EVENT = "baby_diaper_entry";
    private static final String SLEEP_TRACKER_EVENT = "baby_sleep_entry";
    private static final String NURSING_TRACKER_EVENT = "baby_nursing_entry";
    private static final String NEW_BABYBOOK_MEDIA_EVENT = "baby_bbook_entry";
    private static final String MY_FIRSTS_EVENT = "baby_bbook_firsts";


    // extra tracking keys
    public static final String BABY_AGE_PARAMETER = "default_week";

    // persistence keys
    private static final String SHOULD_FIRE_REGISTERED_EVENT_KEY = "baby_appboy_fire_registered";
    private static final String WAIT_UNTIL_NEW_USER_ID_KEY = "baby_appboy_wait_until_new_user_id";
    private static final String LAST_BABY_AGE_PARAMETER_KEY = "baby_appboy_previous_baby_age_parameter";
    private static final String LAST_USER_EMAIL = "baby_appboy_last_user_email";


    /**
     * Created lazily by getInstance and never replaced, so the activity it holds is the one from
     * the first call.
     */
    private static BabyAppboyManager instance;
    private Activity activity;

    private BabyAppboyManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Once an instance exists the activity argument is ignored, so a later screen calling this
     * still routes through the first activity.
     */
    public static BabyAppboyManager getInstance(Activity activity) {
        if (instance != null) {
            return instance;
        }
        instance = new BabyAppboyManager(activity);
        return instance;
    }

    public void onAppboyUserIdKnown() {
        if (activity != null) {
            // All the work runs inside the fetchPlatforms callback rather than directly in this
            // method.
            PlatformConfigurationManager.getInstance().fetchPlatforms(activity, platformAsStrings -> {
                final String serverId= BabyUtils.getServerId(activity);
                // An empty server id routes nothing and skips the registration event; otherwise
                // the user id is routed before the event fires.
                if( !serverId.isEmpty()){
                    Trace.e("setting user id: "+serverId);
                      new PlatformRouteDispatcher(activity).routeUserId(serverId);
                    fireRegisteredEvent();
                }
            });
        }
    }


    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {

    }




    public void fireNewCollaboratorEvent() {
        fireEvent(NEW_COLLABORATOR_EVENT);
    }

    public void fireArticleEvent() {
        fireEvent(READ_ARTICLE_EVENT);
    }

    public void fireWatchMeGrowEvent() {
        fireEvent(WATCH_ME_GROW_EVENT);
    }

    public void fireWordEvent() {
        fireEvent(WORDS_EVENT);
    }

    public void fireFavoritesEvent() {
        fireEvent(FAVORITES_EVENT);
    }

    public void fireGrowthTrackerEvent() {
        fireEvent(GROWTH_TRACKER_EVENT);
    }

    /**
     * When editing, the firsts event fires only if the new tag contains "first" and the old tag is
     * null or lacks it: "bath" to "first_steps" fires, but "first_smile" to "first_steps" does
     * not. For new media, a mediaId above 0 fires the new-media event, plus the firsts event when
     * the tag contains "first"; a mediaId of 0 or below fires nothing.
     */
    public void onMedia(boolean isEdit, long mediaId, String lastPrimaryTag, String primaryTag) {


        if (isEdit) {
            boolean isCurrentMyFirst = (primaryTag != null) && primaryTag.contains("first");
            boolean cameFromNonMyFirst = lastPrimaryTag == null || !lastPrimaryTag.contains("first");

            if (isCurrentMyFirst && (cameFromNonMyFirst || (lastPrimaryTag == null))) {
                fireMyFirstsEvent();
            }
        } else {

            if (mediaId > 0) {
                fireNewMediaEvent();
                if (primaryTag != null && primaryTag.contains("first")) {
                    fireMyFirstsEvent();
                }
            }
        }

    }

    private void fireFeedingTrackerEvent() {
        fireEvent(FEEDING_TRACKER_EVENT);

    }


    private void fireNursingTrackerEvent() {
        fireEvent(NURSING_TRACKER_EVENT);

    }

    private void fireSleepTrackerEvent() {
        fireEvent(SLEEP_TRACKER_EVENT);

    }


    private void fireDiaperTrackerEvent() {
        fireEvent(DIAPER_TRACKER_EVENT);
    }


    private void fireNewMediaEvent() {
        fireEvent(NEW_BABYBOOK_MEDIA_EVENT);
    }

    private void fireMyFirstsEvent() {
        fireEvent(MY_FIRSTS_EVENT);
    }



    /**
     * Both arguments must be non-null, though the guid is not otherwise used. Matching is exact
     * and case-sensitive on "diaper", "feed", "nursing" and "sleep"; any other type fires nothing.
     */
    public void fireNewTrackerEvent(final String trackerType, final String trackerGuid) {
        if (trackerType != null&&trackerGuid!=null) {
            if (trackerType.equals("diaper")) {
                fireDiaperTrackerEvent();
            } else if (trackerType.equals("feed")) {
                fireFeedingTrackerEvent();

            } else if (trackerType.equals("nursing")) {
                fireNursingTrackerEvent();
            } else if (trackerType.equals("sleep")) {
                fireSleepTrackerEvent();
            }
        }
    }

    private void fireRegisteredEvent() {
        fireEvent(REGISTERED_EVENT);

    }

    /**
     * Sends the age in weeks as a user attribute under BABY_AGE_PARAMETER; a null activity drops
     * it.
     */
    private void setBabyAgeParameter(String ageInWeeks) {
        if (activity != null) {
             new PlatformRouteDispatcher(activity).routeUserAttribute(BABY_AGE_PARAMETER, ageInWeeks);
            Trace.d("setting baby age parameter: " + ageInWeeks);
        }
    }

    /**
     * A null activity drops the event without logging; otherwise a fresh dispatcher is built for
     * each event.
     */
    private void fireEvent(String eventName) {
        if (activity != null) {
              new PlatformRouteDispatcher(activity).routeEvent(eventName);
            Trace.d("firing event: " + eventName);
        }
    }

}
