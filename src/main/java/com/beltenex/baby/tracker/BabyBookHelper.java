/*
 * Keeps a baby-book screen in step with synced data and tracks media that the server reported
 * deleted. As a BroadcastReceiver it is registered in onResume and unregistered in onPause. A
 * tab-animation broadcast or the stored refresh flag triggers syncBabyBook, whose per-baby
 * callback clears lastUrlCache and asks the delegate to redraw. The static methods keep their
 * state in Settings: saveDeletedMedia records baby ids and per-baby photo and video ids, and
 * markDeletedPhotosAndVideos later applies those ids to media lists and removes them. getLastUrl
 * serves cached per-type results until a sync or a finished image download clears the cache.
 */
package com.beltenex.baby.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Pair;

import com.beltenex.baby.Application;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.base.MediaObject;
import com.beltenex.baby.invite.api.WBInvitation;
import com.beltenex.baby.invite.api.WBInvitationService;
import com.beltenex.baby.invite.api.WBInvitationServiceHandler;
import com.beltenex.baby.photo.PhotoDataManager;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BabyBookHelper extends BroadcastReceiver {

    /**
     * Settings key for a flag that makes the next onResume sync right away; the constructor resets
     * it and onResume clears it before syncing.
     */
    private static final String SHOULD_REFRESH_ON_RESUME_IMMEDIATELY =
            "pref_should_refresh_on_resume_immediately";
    /**
     * Settings key written by saveDeletedMedia and read through shouldReloadTotalCountAfterSync.
     */
    private static final String SHOULD_RELOAD_TOTAL_MEMORIES = "pref_should_reload_total_memories";
    /**
     * Settings key of the string set holding ids of babies with pending deleted media, stored as
     * decimal strings.
     */
    private static final String DELETED_MEDIA_BABY_IDS = "pref_ppe63311_baby_id";
    /**
     * Prefix for the per-baby keys built by getPhotoGuidsKey and getVideoGuidsKey.
     */
    private static final String DELETED_MEDIA_GUIDS = "pref_ppe63311_guids";

    private Context context;
    private BabyBookDelegate delegate;
    private DownloadReceiverHelper helper;
    /**
     * Per memory type, the pair returned by JournalUtil.getLastUrlByMemoryType; filled lazily by
     * getLastUrl and emptied whenever the shown data may have changed.
     */
    private Map<Integer, Pair<String, Object>> lastUrlCache;

    public BabyBookHelper(Context context, BabyBookDelegate delegate) {
        lastUrlCache = new HashMap<>();
        this.context = context;
        this.delegate = delegate;
        // Download events arrive through helper only while it is registered between onResume and
        // onPause; only a finished image leads to any action here.
        helper = new DownloadReceiverHelper(new DownloadReceiverHelper.DownloadEvents() {
            @Override
            public void onImageReady(long id) {
                if (delegate != null) {
                    // Clearing before the refresh makes the redrawn view query getLastUrl again
                    // instead of reading a stale pair; null is passed rather than a specific baby.
                    lastUrlCache.clear();
                    delegate.refreshViewForBaby(null);
                }
            }

            @Override
            public void onImageRequestFailed(long id) {
            }

            @Override
            public void onImageRequestedMaxTimes(long id) {
            }
        });
        // Any refresh request stored before this helper was built is dropped, so only requests
        // made after construction trigger a sync in onResume.
        shouldRefreshOnResume(context, false);
    }

    public void onResume(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tab_animate_in_completed");
        // The overload taking a flag is used from API 33 on; RECEIVER_NOT_EXPORTED stops other
        // apps from delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        Settings settings = Settings.singleton(context);
        // The flag is cleared before syncing so that one request causes one sync, not a sync on
        // every later resume.
        if (settings.getBoolean(SHOULD_REFRESH_ON_RESUME_IMMEDIATELY, false)) {
            shouldRefreshOnResume(context, false);
            syncBabyBook();
        }
        // Must stay paired with helper.unregister in onPause, like the receiver registration
        // above.
        helper.register(context);
        
        // Collect collaborator emails from the sent invitations
        WBInvitationService.getInstance(context)
                .getSentInvitations(new WBInvitationServiceHandler() {
                    @Override
                    public void onResult(boolean success, List<WBInvitation> invitations, String message, int errorCode) {
                        uploadCollaboratorList(context, invitations);
                    }
                });
    }

    private static void uploadCollaboratorList(Context context, List<WBInvitation> invitations) {
        Settings settings = Settings.singleton(context);
        String userEmail = settings.getSetting("preference_user_email", "");
        Map<String, Set<String>> babiesCollabMap = new HashMap<>();
        
        // Generate the Baby's collaborate emails
        for (WBInvitation invitation : invitations) {
            if (invitation.isDeleted()) {
                continue;
            }
            String emailTo = invitation.getToEmailAddress();
            if (emailTo == null || emailTo.isEmpty()) {
                continue;
            }
            String dependentID = invitation.getDependentId();
            if (dependentID == null || dependentID.isEmpty()) {
                continue;
            }
            Set<String> collaborators = babiesCollabMap.get(dependentID);
            if (collaborators == null) {
                collaborators = new HashSet<>();
            }
            collaborators.add(userEmail);
            collaborators.add(emailTo);
            babiesCollabMap.put(dependentID, collaborators);
        }
    }

    /**
     * Valid only after onResume on the same context: unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void onPause(Context context) {
        context.unregisterReceiver(this);
        helper.unregister(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Only one tab id, compared as a string, starts a sync; broadcasts for any other tab
            // or without the extra are ignored.
            String tabID = intent.getStringExtra("tab_id_that_animated_in");
            if (tabID != null && tabID.equals("2131362728")) {
                syncBabyBook();
            }
        }
    }

    private void syncBabyBook() {
        StartupManager.addBabiesWithoutDependentIdChain(context, null, false);
        StartupManager.syncDependentsMediaDataFromPapiXChain(context, null, new StartupManager.OnSyncOperationCompleteForBaby() {
            @Override
            public void onSyncOperationCompleteForBaby(Babies baby, Object object) {
                // For each baby the callback reports, a photo upload is requested when BabyUtils
                // says so, then the cache is cleared and that baby's view is refreshed.
                if (BabyUtils.shouldUploadPhotoData(context, baby)) {
                    PhotoDataManager.getInstance(context).requestServiceUpload();
                }
                lastUrlCache.clear();
                if (delegate != null) {
                    delegate.refreshViewForBaby(baby);
                }
            }
        });
    }

    /**
     * Returns the cached pair for type, loading it from JournalUtil on a miss. A null result is
     * stored too but reads back as a miss, so a type with no result is queried again on every
     * call; for example, type 2 with no url calls JournalUtil each time.
     */
    public Pair<String, Object> getLastUrl(int type) {
        Pair<String, Object> result = lastUrlCache.get(type);
        if (result == null) {
            result = JournalUtil.getLastUrlByMemoryType(context, type);
            lastUrlCache.put(type, result);
        }
        return result;
    }

    /**
     * Set from outside and read in onResume; true makes the next onResume clear it and sync.
     */
    public static void shouldRefreshOnResume(Context context, boolean val) {
        Settings settings = Settings.singleton(context);
        settings.saveBoolean(SHOULD_REFRESH_ON_RESUME_IMMEDIATELY, val);
    }

    public static void setShouldReloadTotalCountAfterSync(Context context, boolean reload) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            settings.saveBoolean(SHOULD_RELOAD_TOTAL_MEMORIES, reload);
        }
    }

    /**
     * False when context is null or the flag was never stored.
     */
    public static boolean shouldReloadTotalCountAfterSync(Context context) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            return settings.getBoolean(SHOULD_RELOAD_TOTAL_MEMORIES, false);
        }
        return false;
    }

    public void requestDownload(Context context, Photos photo) {
        helper.requestDownload(context, photo);
    }

    /**
     * Returns the set Settings holds under the baby-id key, or null for a null context, which
     * callers check for.
     */
    public static Set<String> getBabiesWithDeletedMedia(Context context) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            return settings.getSet(DELETED_MEDIA_BABY_IDS);
        } else {
            return null;
        }
    }

    public static void addBabyWithDeletedMedia(Context context, long babyId) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            // The id is stored as text, so 42 becomes "42", the same form the contains check in
            // markDeletedPhotosAndVideos looks for.
            settings.addToSet(DELETED_MEDIA_BABY_IDS, "" + babyId);
        }
    }

    public static void removeBabyWithDeletedMedia(Context context, long babyId) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            settings.removeFromSet(DELETED_MEDIA_BABY_IDS, "" + babyId);
        }
    }

    public static Set<String> getDeletedPhotos(Context context, long babyId) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            return settings.getSet(getPhotoGuidsKey(babyId));
        } else {
            return null;
        }
    }

    public static Set<String> getDeletedVideos(Context context, long babyId) {
        if (context != null) {
            Settings settings = Settings.singleton(context);
            return settings.getSet(getVideoGuidsKey(babyId));
        } else {
            return null;
        }
    }

    private static void removeDeletedPhoto(Context context, long babyId, String guid) {
        Settings settings = Settings.singleton(context);
        settings.removeFromSet(getPhotoGuidsKey(babyId), guid);
    }

    private static void removeDeletedVideo(Context context, long babyId, String guid) {
        Settings settings = Settings.singleton(context);
        settings.removeFromSet(getVideoGuidsKey(babyId), guid);
    }

    /**
     * A deletion is recorded only when at least one of the three arguments is a non-empty
     * ArrayList. Long elements of nothingDeleted go to the baby's photo set and Long elements of
     * beingProcessed go to its video set. notFirstPage only counts toward the deletion check, and
     * elements of any other type are skipped.
     */
    public static void saveDeletedMedia(Context context, long babyId, Object notFirstPage,
                                           Object nothingDeleted, Object beingProcessed) {
        if (context != null) {
            boolean isDeletion = wasDeletion(notFirstPage, nothingDeleted, beingProcessed);
            if (isDeletion) {
                addBabyWithDeletedMedia(context, babyId);
                if (nothingDeleted instanceof ArrayList) {
                    Iterator i = ((ArrayList) nothingDeleted).iterator();
                    while (i.hasNext()) {
                        Object obj = i.next();
                        if (obj instanceof Long) {
                            long id = ((Long) obj).longValue();
                            Settings settings = Settings.singleton(context);
                            settings.addToSet(getPhotoGuidsKey(babyId), "" + id);
                        }
                    }
                }
                if (beingProcessed instanceof ArrayList) {
                    Iterator i = ((ArrayList) beingProcessed).iterator();
                    while (i.hasNext()) {
                        Object obj = i.next();
                        if (obj instanceof Long) {
                            long id = ((Long) obj).longValue();
                            Settings settings = Settings.singleton(context);
                            settings.addToSet(getVideoGuidsKey(babyId), "" + id);
                        }
                    }
                }
            }
            // Runs on every call with a context, so a call that finds no deletion resets the
            // reload flag to false.
            setShouldReloadTotalCountAfterSync(context, isDeletion);
        }
    }

    /**
     * Acts only for babies marked by saveDeletedMedia. It marks the stored media as deleted,
     * then drops the baby from the set, so the stored ids are applied once.
     */
    public static void markDeletedPhotosAndVideos(Context context, long babyId,
                                                  List<Photos> photos, List<Videos> videos) {
        if (context != null) {
            try {
                Set<String> babies = getBabiesWithDeletedMedia(context);
                if (babies != null && babies.contains("" + babyId)) {
                    if (photos != null) {
                        handleMedia(context, babyId, photos, true);
                    }
                    if (videos != null) {
                        handleMedia(context, babyId, videos, false);
                    }
                    // Runs after both lists are handled even when either is null, so ids stored
                    // for a null list stay in Settings after the baby is unmarked. If handleMedia
                    // throws, this line is skipped and the baby stays marked for the next call.
                    removeBabyWithDeletedMedia(context, babyId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For babyId 5 this is the DELETED_MEDIA_GUIDS prefix followed by "5photo"; the video key
     * differs only in its "video" suffix.
     */
    public static String getPhotoGuidsKey(long babyId) {
        return DELETED_MEDIA_GUIDS + babyId + "photo";
    }

    public static String getVideoGuidsKey(long babyId) {
        return DELETED_MEDIA_GUIDS + babyId + "video";
    }

    /**
     * medias must be modifiable, because photos or videos found only in the database are appended
     * to it. Every stored id is removed from Settings after it is visited, whether it matched, was
     * loaded or failed to parse, so each id is applied at most once.
     */
    private static void handleMedia(Context context, long babyId, List medias, boolean photos) {
        // Indexes list entries by their id as text so that the stored ids, also text, can be
        // looked up; a later entry with the same id replaces an earlier one.
        Map<String, MediaObject> mediaMap = new HashMap<>();
        Iterator i = medias.iterator();
        while (i.hasNext()) {
            Object next = i.next();
            if (next instanceof MediaObject) {
                MediaObject media = (MediaObject) next;
                mediaMap.put("" + media.getId(), media);
            }
        }
        Set<String> deletedMedia = getIds(context, babyId, photos);
        if (deletedMedia != null) {
            // Walks a local copy because removeDeletedPhoto and removeDeletedVideo change the
            // stored set during the loop.
            Set<String> mediaIdSet = new HashSet<>(deletedMedia);
            Iterator iterator = mediaIdSet.iterator();
            while (iterator.hasNext()) {
                String guid = (String) iterator.next();
                if (guid == null) {
                    continue;
                }
                try {
                    long id = Long.parseLong(guid);
                    // Zero and negative ids are skipped but are still removed below.
                    if (id > 0) {
                        MediaObject media = mediaMap.get("" + id);
                        if (media != null) {
                            if (media instanceof Photos) {
                                ((Photos) media).setIsDeleted(1);
                            } else if (media instanceof Videos) {
                                ((Videos) media).setIsDeleted(1);
                            }
                        } else {
                            // An id not in the list is loaded from the database, marked and
                            // appended so the caller sees it; if no row exists, nothing is added.
                            if (photos) {
                                Photos p = Photos.getPhotoWithId(
                                        Application.get().getDatabaseManager(), (int) id);
                                if (p != null) {
                                    p.setIsDeleted(1);
                                    medias.add(p);
                                }
                            } else {
                                Videos v = Videos.getVideoWithId(
                                        Application.get().getDatabaseManager(), (int) id);
                                if (v != null) {
                                    v.setIsDeleted(1);
                                    medias.add(v);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A non-numeric id such as "abc" throws NumberFormatException; it is logged
                    // and the id is still removed below.
                    ex.printStackTrace();
                }
                if (photos) {
                    removeDeletedPhoto(context, babyId, guid);
                } else {
                    removeDeletedVideo(context, babyId, guid);
                }
            }
        }
    }

    private static Set<String> getIds(Context context, long babyId, boolean photos) {
        if (photos) {
            return getDeletedPhotos(context, babyId);
        } else {
            return getDeletedVideos(context, babyId);
        }
    }

    /**
     * Returns true at the first non-empty ArrayList; null, empty lists and other types count as no
     * deletion, so (null, [], [7L]) gives true.
     */
    private static boolean wasDeletion(Object... args) {
        if (args != null && args.length > 0) {
            for (Object object : args) {
                if (object instanceof ArrayList) {
                    if (((ArrayList) object).size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Implemented by the screen that owns this helper; baby is the synced baby, or null after an
     * image download.
     */
    public interface BabyBookDelegate {
        void refreshViewForBaby(Babies baby);
    }
}
