/*
 * Keeps a baby's records in the local SQLite database in step with a remote data API, which is
 * reached through a BabyPapiXAPI held by a shared singleton. Downloads build a filter string and
 * call getData. The JSON reply is parsed off the main thread into model objects, merged into local
 * tables by type, and only then is the caller's callback run. Uploads gather the rows flagged
 * dirty on a background queue, turn them into JSON, and post them from the main thread; most
 * uploads then clear the dirty flag only for the guids the server sends back. Incremental
 * downloads keep the newest server update date for each baby in Settings, so the next request asks
 * only for newer rows.
 */
package com.beltenex.baby.papix;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.managers.TrackingDataManager;
import com.beltenex.baby.database.objects.Account;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DiaperTracker;
import com.beltenex.baby.database.objects.Favorites;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.database.objects.GrowthTracker;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Notes;
import com.beltenex.baby.database.objects.NotesAttachments;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.SleepTracker;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.WatchMeGrow;
import com.beltenex.baby.database.objects.Words;
import com.beltenex.baby.photo.BabyData;
import com.beltenex.baby.photo.MediaDataManager;
import com.beltenex.baby.tracker.BabyBookHelper;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.JsonUtil;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance method reads the api and context fields, and only getInstance sets them, so
 * callers reach the class through getInstance rather than holding an instance across context
 * changes.
 */
public final class WBPapiXManager {

    /**
     * Largest number of media objects posted in one addData call; getBatches splits the dirty
     * media list into chunks of this size.
     */
    public static final int MAX_MEDIA_OBJS_SINGLE_CALL = 300;
    /**
     * Cap on the total number of tracker or note records gathered for one upload. Records past the
     * cap stay dirty in the database, so a later upload call picks them up.
     */
    private static final int MAX_TRACKING_OBJS_SINGLE_CALL = 300;

    // Specific to BabyBook
    private static final String START_OF_BABYBOOK_PAPI_PROD = "2016-01-01T16:00:00.000Z";

    /**
     * Replaced on every getInstance call, so requests always go through the API given or built by
     * the latest caller.
     */
    private BabyPapiXAPI api;
    /**
     * Overwritten on every getInstance call. It is read for Settings, the server id and database
     * work.
     */
    private Context context;
    /**
     * Created by the first getInstance call and reused by later ones.
     */
    private static WBPapiXManager instance=null;
    /**
     * Constructor is only called internally. Use {@link WBPapiXManager#getInstance} to get the
     * instance.
     */
    private WBPapiXManager(BabyPapiXAPI api) {
        this.api = api;
    }

    /**
     * Builds a fresh NetworkPapiXAPI from the base URL in Settings and hands it to the
     * two-argument overload, so each call replaces the API on the shared instance.
     */
    public static WBPapiXManager getInstance(Context context) {
        // The singleton keeps whatever context it is given, so this overload stores the
        // application context and does not hold on to a short-lived component such as an Activity.
        context = getAppContext(context);
        // Settings can only be read with a context, so a null context falls back to a different
        // fixed URL instead.
        String apiBaseUrl = (context != null) ? Settings.singleton(context).getSetting("api_base_url", "https://www.baby-api.example") : "https://member.baby-api.example/api/invitation";
        return WBPapiXManager.getInstance(context, new NetworkPapiXAPI(context, apiBaseUrl));
    }

    /**
     * Returns the application context when one is available; otherwise the argument is returned
     * unchanged, and that includes null.
     */
    private static Context getAppContext(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            // If a context is passed in, prefer getting the application context.
            context = context.getApplicationContext();
        }

        return context;
    }
    /**
     * Get the single instance of this class. A null API is replaced by a network implementation.
     */
    public static WBPapiXManager getInstance(Context context, BabyPapiXAPI papiXAPI) {
        // Get the API base URL from the settings, falling back to a hardcoded value.
        String apiBaseUrl = (context != null) ? Settings.singleton(context).getSetting("api_base_url", "https://www.baby-api.example") : "https://member.baby-api.example/api/invitation";
        // Lets callers pass null to get the network implementation. Unlike the one-argument
        // overload, this one stores the context exactly as given, without converting it to the
        // application context.
        if (papiXAPI == null) {
            papiXAPI = new NetworkPapiXAPI(context, apiBaseUrl);
        }

        // The first call creates the instance. Later calls keep the same object and only swap its
        // API and context.
        if (WBPapiXManager.instance == null) {
            WBPapiXManager.instance = new WBPapiXManager(papiXAPI);
        } else {
            // Allow updating the API on an existing instance.
            WBPapiXManager.instance.api = papiXAPI;
        }

        // Whichever context was passed last is the one that all later uploads, downloads and
        // Settings lookups use.
        WBPapiXManager.instance.context = context;

        return WBPapiXManager.instance;
    }

    /************************************************************************************************
     * Public Functions
     ************************************************************************************************/

    public void getBabiesInfo(final BabyPapiXCallback babyPapiXCallback) {
        // The server id of the current user picks whose baby profiles are fetched.
        final String serverId = BabyUtils.getServerId(context);

        // This request does not go through getData, so the reply is not merged into local tables
        // here; the parsed Babies list goes straight to the caller.
        api.getAllBabyProfileData(serverId, new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object responseData, int responseCode) {
                if (success) {
                    // HandleResponseTask parses the JSON string in doInBackground and calls the
                    // caller's callback in onPostExecute, keeping the parse off the main thread.
                    HandleResponseTask handleResponseTask = new HandleResponseTask(babyPapiXCallback, success, responseCode);
                    // executeOnExecutor with THREAD_POOL_EXECUTOR lets this parse run beside other
                    // AsyncTasks rather than wait in the default serial queue. That method exists
                    // only from HONEYCOMB on, hence the plain execute fallback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        handleResponseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) responseData);
                    } else {
                        handleResponseTask.execute((String) responseData);
                    }
                } else if (babyPapiXCallback != null) {
                    // On failure no parse is done, and the callback gets null data together with
                    // the API's own response code.
                    babyPapiXCallback.onResult(success, null, responseCode);
                }
            }
        });
    }

    // accept Babies object to grab the auth code and id
    public void downloadTrackerEntries(Babies baby, BabyPapiXCallback babyPapiXCallback) {
        // Has no date clause, so every feeding, diaper, sleep and growth entry for this baby is
        // requested. getData then passes each list, with all its entries, to the
        // TrackingDataManager replace methods.
        String filter = String.format("PersonId eq '%s'" +
                        " and (Type eq '%s' or Type eq '%s' or Type eq '%s' or Type eq '%s')",
                baby.getDependentId(),
                "feedingtracker",
                "diapertracker",
                "sleeptracker",
                "growthtracker");

        getData(baby, filter, babyPapiXCallback);
    }

    /**
     * Same as the overload above, but limits info.serverEntryDate to a range of day starts built
     * from the two millisecond times.
     */
    public void downloadTrackerEntries(Babies baby, long startTime, long endTime,
                                       BabyPapiXCallback babyPapiXCallback) {
        // Truncates startTime to local midnight. For example, 10:15:30.500 on some day becomes
        // 00:00:00.000 of that day, and dividing by 1000 turns it into epoch seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // start of the day in seconds, as a string
        String startDate = calendar.getTimeInMillis()/1000 + "" ;

        // A fresh Calendar is used for the end bound. It goes through the same truncation, so
        // endDate is the start of the day holding endTime, not that moment itself.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String endDate = calendar.getTimeInMillis()/1000 + "" ; // start of the day in seconds, as a string

        // Both bounds are inclusive (ge and le), and they compare info.serverEntryDate against
        // whole epoch seconds.
        String filter = String.format("PersonId eq '%s'" +
                        " and info.serverEntryDate ge %s" +
                        " and info.serverEntryDate le %s" +
                        " and (Type eq '%s' or Type eq '%s' or Type eq '%s' or Type eq '%s')",
                baby.getDependentId(),
                startDate,
                endDate,
                "feedingtracker",
                "diapertracker",
                "sleeptracker",
                "growthtracker");

        getData (baby, filter, babyPapiXCallback);
    }

    /**
     * Lowest-level fetch. It sends the filter and authorization to the API, parses a String reply
     * on a pool thread, and reports the parsed list; no local data is touched here.
     */
    public void getData(String dependentIdOfBaby,
                        String personId,
                        final String authorization,
                        final String filter,
                        final BabyPapiXCallback callback) {
        // Nothing is sent back when callback is null, but the request is still made.
        api.getData(dependentIdOfBaby, personId, filter, authorization, new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object responseData, int responseCode) {
                if (callback != null) {
                    if (success) {
                        // Only a raw JSON string can be parsed. Any other successful payload is
                        // reported as failure with code 1.
                        if (responseData instanceof String) {
                            // ParseResult reports success, the combined parsed list and code 1
                            // from onPostExecute. The API's response code is not passed on.
                            ParseResult parseResult = new ParseResult(callback);
                            parseResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) responseData);
                        } else {
                            callback.onResult(false, null, 1);
                        }
                    } else {
                        // Failures also report code 1 rather than the API's response code, with
                        // null data.
                        callback.onResult(success, null, 1);
                    }
                }
            }
        });
    }

    /**
     * Wraps the lowest-level getData. It adds the owner id and the baby's auth code, and when the
     * reply is a parsed list it merges that list into local storage before the caller hears back.
     */
    public void getData(final Babies baby,
                        final String filter,
                        final BabyPapiXCallback callback) {
        // A null baby makes no request and fires no callback.
        if (baby != null) {
            // For a baby the user owns this is the current server id; for a collaborator's baby it
            // is the collaborator owner id, as chosen in getOwnerId.
            String ownerId = getOwnerId(baby);
            getData(baby.getDependentId(), ownerId, baby.getAuthCode(), filter,
                    new BabyPapiXCallback() {
                        @Override
                        public void onResult(boolean success, Object responseData, int responseCode) {
                            // The local merge runs only for a successful list. In every other case
                            // the callback gets the original arguments at once.
                            if (success && responseData instanceof List) {
                                // Successful and we have a list of data, so update local data
                                updateLocalDataWithServerData(context, (List)responseData, filter, baby, new Runnable() {
                                    @Override
                                    public void run() {
                                        // When finished updating local data, fire the callback.
                                        if (callback != null) {
                                            callback.onResult(success, responseData, responseCode);
                                        }
                                    }
                                });
                            } else if (callback != null) {
                                callback.onResult(success, responseData, responseCode);
                            }
                        }
                    });
        }
    }

    /**
     * Unlike downloadTrackerEntries, the second bounds go straight into the filter without any
     * midnight truncation, so callers give exact times in seconds.
     */
    public void getSleepTrackerData(final Babies baby,
                                    final long startTimeInSeconds,
                                    final long endTimeInSeconds,
                                    final BabyPapiXCallback callback) {
        // The long values are written into the filter as decimal integers through %s, for the
        // server to compare against info.serverEntryDate.
        String filter = String.format("PersonId eq '%s'" +
                " and Type eq '%s'" +
                " and info.serverEntryDate ge %s" +
                " and info.serverEntryDate le %s",
                baby.getDependentId(), "sleeptracker",
                startTimeInSeconds,
                endTimeInSeconds
        );

        getData(baby, filter, callback);
    }

    /**
     * Same range query as getSleepTrackerData, but for diapertracker entries only.
     */
    public void getDiaperTrackerData(final Babies baby,
                                     final long startTimeInSeconds,
                                     final long endTimeInSeconds,
                                     final BabyPapiXCallback callback) {
        String filter = String.format("PersonId eq '%s'" +
                        " and Type eq '%s'" +
                        " and info.serverEntryDate ge %s" +
                        " and info.serverEntryDate le %s",
                baby.getDependentId(), "diapertracker",
                startTimeInSeconds,
                endTimeInSeconds
        );

        getData(baby, filter, callback);
    }

    /**
     * Same range query as getSleepTrackerData, but for feedingtracker entries only.
     */
    public void getFeedingTrackerData(final Babies baby,
                                      final long startTimeInSeconds,
                                      final long endTimeInSeconds,
                                      final BabyPapiXCallback callback) {
        String filter = String.format("PersonId eq '%s'" +
                " and Type eq '%s'" +
                " and info.serverEntryDate ge %s" +
                " and info.serverEntryDate le %s",
                baby.getDependentId(), "feedingtracker",
                startTimeInSeconds,
                endTimeInSeconds
        );

        getData(baby, filter, callback);
    }

    /**
     * Posts dirty notes, note attachments, photos and videos in one call. The returned guids clear
     * the dirty flags, and only then is the handler run.
     */
    public void uploadNotesAttachmentsAndMedia(final Babies baby, final BabyPapiXCallback handler) {
        if (baby != null) {
            // The database reads and the JSON build run on Operation's serial background queue, so
            // they stay off the main thread.
            Operation.runSerialInBackground(new Runnable() {
                @Override
                public void run() {
                    final String ownerAuthCode = getOwnerId(baby);

                    // Without a dependent id or owner id no request can be addressed, so the
                    // handler gets failure with code 1 on the main thread and nothing is read.
                    if (baby.getDependentId() == null || baby.getDependentId().isEmpty() || ownerAuthCode == null || ownerAuthCode.isEmpty()) {
                        Operation.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (handler != null) {
                                    handler.onResult(false, null, 1);
                                }
                            }
                        });

                        return;
                    }

                    // Interleaves the four record types and stops at about
                    // MAX_TRACKING_OBJS_SINGLE_CALL entries, so one type cannot crowd out the
                    // others in a single post.
                    final List<Object> entries = getDirtyNotesAttachmentsAndMedia(baby);
                    final JSONArray json = WBPapiXDataParser.parseObjectsToJson(baby, entries);

                    // The post itself is started from the main thread; entries and json were built
                    // on the background queue and are only read from here on.
                    Operation.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing dirty means nothing to send, and that is reported as success
                            // with code 1 and null data.
                            if (json.length() > 0) {
                                api.addData(entries, json.toString(), baby.getDependentId(), ownerAuthCode, baby.getAuthCode(), new BabyPapiXCallback() {
                                    @Override
                                    public void onResult(boolean success, Object responseData, int responseCode) {
                                        // Marking clean runs on the serial background queue, and
                                        // the handler runs only after that has finished.
                                        onSuccessMarkClean(entries, success, responseData, responseCode, handler);
                                    }
                                });
                            } else if (handler != null) {
                                handler.onResult(true, null, 1);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Same flow as uploadNotesAttachmentsAndMedia, but for dirty sleep, feeding, diaper and growth
     * records.
     */
    public void uploadTrackerEntries(final Babies baby, final BabyPapiXCallback handler) {
        if (baby != null) {
            Operation.runSerialInBackground(new Runnable() {
                @Override
                public void run() {
                    final String ownerAuthCode = getOwnerId(baby);

                    if (baby.getDependentId() == null || baby.getDependentId().isEmpty() || ownerAuthCode == null || ownerAuthCode.isEmpty()) {
                        Operation.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (handler != null) {
                                    handler.onResult(false, null, 1);
                                }
                            }
                        });

                        return;
                    }

                    // Sleep, feeding, diaper and growth records are taken in turn, one of each per
                    // round, until about MAX_TRACKING_OBJS_SINGLE_CALL are gathered.
                    final List<Object> entries = getDirtyTrackerRecords(baby);
                    final JSONArray json = WBPapiXDataParser.parseObjectsToJson(baby, entries);

                    Operation.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // A post goes out only when at least one record was dirty; otherwise
                            // the handler gets success with code 1.
                            if (json.length() > 0) {
                                api.addData(entries, json.toString(), baby.getDependentId(), ownerAuthCode, baby.getAuthCode(), new BabyPapiXCallback() {
                                    @Override
                                    public void onResult(boolean success, Object responseData, int responseCode) {
                                        onSuccessMarkClean(entries, success, responseData, responseCode, handler);
                                    }
                                });
                            } else if (handler != null) {
                                handler.onResult(true, null, 1);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Upload the collaborator accessible data of a baby to PapiX. The posted entries are not
     * marked as clean afterwards.
     *
     * @param baby
     * @param optInStatus
     * @param optInStatusUpdateDate
     */
    public void uploadCollaboratorAccessibleBabyInfo(final Babies baby, final boolean optInStatus, final long optInStatusUpdateDate) {
        // There is no callback, so callers cannot learn whether this post worked.
        if (baby != null) {
            Operation.runSerialInBackground(new Runnable() {
                @Override
                public void run() {
                    final String ownerAuthCode = getOwnerId(baby);

                    // Missing ids end the work quietly, with no request and no report.
                    if (baby.getDependentId() == null || baby.getDependentId().isEmpty() || ownerAuthCode == null || ownerAuthCode.isEmpty()) {
                        return;
                    }

                    List<Object> entries = new ArrayList<>();

                    // The opt-in flag goes into BabyData as 1 for true and 0 for false, together
                    // with the date it was changed.
                    BabyData babyData = BabyData.getInstance(baby, optInStatus ? 1 : 0, optInStatusUpdateDate);

                    entries.add(babyData);

                    final JSONArray json = WBPapiXDataParser.parseObjectsToJson(baby, entries);

                    Operation.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (json.length() > 0) {
                                // Passing a null callback means the response is dropped, so none
                                // of the entries is marked clean.
                                api.addData(entries, json.toString(), baby.getDependentId(), ownerAuthCode, baby.getAuthCode(), null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Convenience form for callers that don't need the result.
     */
    public void uploadBabyInfo() {
        uploadBabyInfo(null);
    }

    /**
     * Posts every dirty baby profile owned by the current user, then clears the dirty flag on each
     * baby whose guid the server sends back.
     */
    public void uploadBabyInfo(final BabyPapiXCallback handler) {
        Operation.runSerialInBackground(new Runnable() {
            @Override
            public void run() {
                // Get all dirty babies owned by the current user and convert to JSON
                final List<Babies> babies = BabyDataManager.getCurrentUserOwnedBabiesThatAreDirty(context);
                // With no dirty babies, the handler gets success with code 1 on the main thread
                // and nothing is posted.
                if (babies.size() > 0) {
                    // The server id goes in as both the dependent and the person id, with a null
                    // baby auth code, because these profiles belong to the user and not to one
                    // baby.
                    final String serverId = BabyUtils.getServerId(context);
                    final JSONArray json = WBPapiXDataParser.parseBabyInfoToObject(babies);

                    Operation.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            api.addData(babies, json.toString(), serverId, serverId, null, new BabyPapiXCallback() {
                                @Override
                                public void onResult(boolean success, Object responseData, int responseCode) {
                                    if (success) {
                                        try {
                                            // The reply is expected to hold a "data" array of guid
                                            // strings; markBabiesAsClean matches those against the
                                            // posted babies.
                                            JSONObject jo = JsonUtil.getJsonObject((String) responseData);
                                            JSONArray data = jo.getJSONArray("data");
                                            Set<String> guidSet = new HashSet<String>();
                                            // This clean-marking runs inside the API callback
                                            // itself, not on the serial background queue that
                                            // onSuccessMarkClean uses.
                                            markBabiesAsClean(data, guidSet, babies);


                                        } catch (JSONException e) {
                                            // A JSON error only leaves the babies dirty; the
                                            // handler below is still given the server's success
                                            // flag and raw response.
                                            e.printStackTrace();
                                        }
                                    }

                                    if (handler != null) {
                                        handler.onResult(success, responseData, responseCode);
                                    }
                                }
                            });
                        }
                    });

                } else {
                    Operation.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.onResult(true, null, 1);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Cuts the list into consecutive batches of at most MAX_MEDIA_OBJS_SINGLE_CALL while keeping
     * the order. For 650 items: when the 301st arrives, the full first batch is pushed; at the
     * 601st the second is pushed; the last 50 are added after the loop, giving 300, 300 and 50.
     */
    private List<List<Object>> getBatches(List<Object> mediaLists) {
        List<List<Object>> batches = new ArrayList<List<Object>>();
        List<Object> currentBatch = new ArrayList<>();
        for(Object object : mediaLists) {
            // A batch is pushed only once the next item needs room, so a full batch at the end of
            // the loop is still left in currentBatch.
            if(currentBatch.size() >= MAX_MEDIA_OBJS_SINGLE_CALL) {
                batches.add(currentBatch);
                currentBatch = new ArrayList<Object>();
            }
            currentBatch.add(object);
        }

        // Adds the batch still open when the loop ends. For exactly 300 items this is the only
        // batch, and an empty input gives no batches at all.
        if(!batches.contains(currentBatch) && currentBatch.size() > 0) {
            batches.add(currentBatch);
        }

        return batches;
    }

    /**
     * @param baby
     * @param handler - Called when ALL media entries are posted; may be one or more posts. Each
     *                time a batch of media is posted, the clean status of each item posted is
     *                updated in the local db.
     */
    public void uploadMediaEntries(final Babies baby, final BabyPapiXCallback handler) {
        // Uploads all dirty media for a baby in batches, each batch a separate post. The handler
        // runs once, after every batch has reported.
        if (baby != null) {
            Operation.runSerialInBackground(new Runnable() {
               @Override
               public void run() {
                   String ownerAuthCode = getOwnerId(baby);

                   // Missing ids report failure with code 1 on the main thread, before any media
                   // is read.
                   if (baby.getDependentId() == null || baby.getDependentId().isEmpty() || ownerAuthCode == null || ownerAuthCode.isEmpty()) {
                       Operation.runOnMain(new Runnable() {
                           @Override
                           public void run() {
                               if (handler != null) {
                                   handler.onResult(false, null, 1);
                               }
                           }
                       });

                       return;
                   }

                   //get all media data
                   List<Object> mediaList = getAllDirtyMediaRecords(baby);
                   // Without batching, an upload would be one request of any size; each batch is
                   // posted and marked clean on its own.
                   List<List<Object>> batches = getBatches(mediaList);
                   // When no media is dirty there are no batches, so success with code 1 is
                   // reported at once.
                   if(batches.size() > 0) {
                       uploadBatches(ownerAuthCode, batches);
                   } else {
                       Operation.runOnMain(new Runnable() {
                           @Override
                           public void run() {
                               if (handler != null) {
                                   handler.onResult(true, null, 1);
                               }
                           }
                       });
                   }
               }

                // Holds one background thread until every batch's post and clean-marking has
                // finished, then calls the handler from that thread.
                private void uploadBatches(final String ownerId, final List<List<Object>> batches) {
                    Operation.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // One count per batch; the wait below ends once every batch has
                            // counted down.
                            final CountDownLatch latch = new CountDownLatch(batches.size());
                            // Counts down whatever the outcome. onSuccessMarkClean calls it after
                            // its background work whether or not the post succeeded, so a failed
                            // batch still releases the wait.
                            BabyPapiXCallback countDownCallback = new BabyPapiXCallback() {
                                @Override
                                public void onResult(boolean success, Object responseData, int responseCode) {
                                    latch.countDown();
                                }
                            };

                            for (final List<Object> batch : batches) {
                                // JSON for each batch is built here on the background thread; only
                                // the addData call is moved to the main thread.
                                final JSONArray json = WBPapiXDataParser.parseObjectsToJson(baby, batch);

                                Operation.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        WBPapiXManager.this.api.addData(batch, json.toString(), baby.getDependentId(), ownerId, baby.getAuthCode(),
                                                new BabyPapiXCallback() {
                                                    @Override
                                                    public void onResult(boolean success, Object responseData, int responseCode) {
                                                        // The batch's own guids are marked clean before the
                                                        // latch is counted down, so when the wait ends all
                                                        // local dirty flags are final.
                                                        onSuccessMarkClean(batch, success, responseData, responseCode,
                                                                countDownCallback);
                                                    }
                                                });
                                    }
                                });
                            }

                            try {
                                // Blocking is done on the runInBackground thread, never on the
                                // main thread, which still has to run the posts queued above.
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (handler != null) {
                                // The handler gets true and code 0 once all batches have reported.
                                // The result of each batch shows only in the local dirty flags.
                                handler.onResult(true, null, 0);
                            }
                        }
                    });
                }
           });
        }
    }

    /**
     * Get all information from PapiX for a baby that has occurred after the last stored update date.
     * @param baby
     */
    public void downloadMediaEntriesAfterDate(Babies baby, BabyPapiXCallback callback) {
        // Needs a context for Settings and a dependent id for the stored key, so without either it
        // reports failure with code 0.
        if (context != null
                && baby != null
                && baby.getDependentId() != null) {
            // The stored date is kept per baby under the preference prefix plus the dependent id;
            // when none is stored yet, START_OF_BABYBOOK_PAPI_PROD is used so the first run
            // fetches from that point.
            String lastUpdateDate = getTimestamp("preference_baby_last_update_date", baby.getDependentId());
            // Each of the six media types is paired with its own UpdateDate clause and joined with
            // "or". No PersonId clause is used; the baby is chosen by the dependent id that
            // getData sends.
            String filter = String.format("UpdateDate gt \'%s\' and Type eq \'%s\' " +
                            "or UpdateDate gt \'%s\' and Type eq \'%s\' " +
                            "or UpdateDate gt \'%s\' and Type eq \'%s\' " +
                            "or UpdateDate gt \'%s\' and Type eq \'%s\' " +
                            "or UpdateDate gt \'%s\' and Type eq \'%s\' " +
                            "or UpdateDate gt \'%s\' and Type eq \'%s\'",
                    lastUpdateDate, "favoritestracker",
                    lastUpdateDate, "usermemoriestracker",
                    lastUpdateDate, "phototracker",
                    lastUpdateDate, "watchmegrowtracker",
                    lastUpdateDate, "wordstracker",
                    lastUpdateDate, "videotracker");

            // The order is: fetch, parse, merge into local tables, save the newest server update
            // date, then call the caller's callback. A failed fetch leaves the stored date as it
            // was, so the same window is asked for again next time.
            getData(baby, filter, updateLastUpdateFirst(context, "preference_baby_last_update_date", baby.getDependentId(), callback));
        }
        else if (callback != null) {
            callback.onResult(false, null, 0);
        }
    }


    /**
     * Uses its own preference key, so this timestamp moves apart from the media one even though
     * both filters cover photos and videos. No callback is passed, so the result is not reported.
     */
    public void downloadNotesAttachmentsAndMedia(Babies baby) {
        if (context != null
                && baby != null
                && baby.getDependentId() != null) {
            String lastUpdateDate = getTimestamp("preference_notes_attachments_last_update", baby.getDependentId());
            String filter = String.format("UpdateDate gt \'%s\' and Type eq \'%s\' " +
                            "or UpdateDate gt \'%s\' and Type eq \'%s\' " +
                            "or UpdateDate gt \'%s\' and Type eq \'%s\' " +
                            "or UpdateDate gt \'%s\' and Type eq \'%s\'",
                    lastUpdateDate, "notetracker",
                    lastUpdateDate, "noteattachmentstracker",
                    lastUpdateDate, "phototracker",
                    lastUpdateDate, "videotracker");

            getData(baby, filter, updateLastUpdateFirst(context, "preference_notes_attachments_last_update", baby.getDependentId(), null));
        }
    }

    /**
     * Photo-only incremental fetch with its own stored timestamp. Missing context, baby or
     * dependent id reports failure with code 1.
     */
    public void downloadPhotos(Babies baby, BabyPapiXCallback callback) {
        if (context != null
                && baby != null
                && baby.getDependentId() != null) {
            String lastUpdateDate = getTimestamp("pref_photo_single_last_update_date", baby.getDependentId());
            String filter = String.format("UpdateDate gt \'%s\' and Type eq \'%s\'",
                    lastUpdateDate, "phototracker");

            getData(baby, filter, updateLastUpdateFirst(context, "pref_photo_single_last_update_date", baby.getDependentId(), callback));
        } else {
            callback.onResult(false, null, 1);
        }
    }

    /**
     * Asks for the babydata record. The getData merge passes it to
     * MediaDataManager.handleRemoteMedia as bbData.
     */
    public void downloadCollaboratorAccessibleBabyData(Babies baby, final BabyPapiXCallback callback) {
        String filter = String.format("PersonId eq \'%s\' and Type eq \'%s\'", baby.getDependentId(), "babydata");

        getData(baby, filter, callback);
    }

    /**
     * A null or empty server id makes no request and fires no callback.
     */
    public void downloadAccountData(final String serverId, final BabyPapiXCallback callback) {
        if (serverId != null && !serverId.isEmpty()) {

            // Mobile server ID is used as both the dependent ID and the person ID for accounts.
            getData(serverId, serverId, null, String.format("UserId eq \'" + serverId + "\' and Type eq \'%s\'", "account"), new BabyPapiXCallback() {
                // The lowest-level getData is used, so the generic merge is skipped; only the
                // first Account in the reply is written locally.
                @Override
                public void onResult(boolean success, Object responseData, int responseCode) {
                    // The callback is called once, for the first Account found, and the method
                    // returns without looking at the rest of the list.
                    if (success && responseData instanceof List) {
                        for (Object object : (List)responseData) {
                            if (object instanceof Account) {
                                updateLocalAccountDataWithServerData(serverId,(Account)object);
                                if (callback != null) {
                                    callback.onResult(true, responseData, responseCode);
                                }
                                return;
                            }
                        }
                    }

                    // Failure or no account if we get here.
                    if (callback != null) {
                        // Reached on failure, and also on a successful reply that held no Account;
                        // in that case the callback still sees the success flag and data as sent.
                        callback.onResult(success, responseData, responseCode);
                    }
                }
            });
        }
    }

    /**
     * Posts the current user's account record if it is dirty and clears its flag for the guid the
     * server returns. A null server id reports failure with code 0.
     */
    public void uploadAccountData(final String serverId, final BabyPapiXCallback callback) {
        if (serverId != null) {
            Operation.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Collect the dirty account record and convert it to JSON; posted items are marked clean.
                    final List<Object> entries = getDirtyAccountRecords(serverId);
                    // An account is not tied to a baby, so null takes the place of the baby when
                    // building the JSON.
                    final JSONArray json = WBPapiXDataParser.parseObjectsToJson(null, entries);

                    // Unlike the baby uploads, this post is started from a background thread
                    // rather than the main thread.
                    Operation.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (json.length() > 0) {
                                api.addData(json, json.toString(), serverId, serverId, null, new BabyPapiXCallback() {
                                    @Override
                                    public void onResult(boolean success, Object responseData, int responseCode) {
                                        onSuccessMarkClean(entries, success, responseData, responseCode, callback);
                                    }
                                });
                            } else if (callback != null) {
                                // No dirty account means nothing is posted, and success with code
                                // 0 is reported.
                                callback.onResult(true, null, 0);
                            }
                        }
                    });
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(false, null, 0);
            }
        }
    }

    /************************************************************************************************
     * Utility functions
     ************************************************************************************************/

    public static List<Object> combineAllBySpreadingOutObjects(List<?>... lists) {
        // Takes one element from each list per round, which spreads the types through the result.
        // For [a1,a2,a3], [b1] and [c1,c2] the rounds give a1 b1 c1, then a2 c2, then a3.
        List<Object> all = new ArrayList<>();

        if (lists != null && lists.length > 0) {
            // The copies are drained with remove(0), so the caller's lists stay unchanged; null
            // lists are skipped.
            List<List<?>> dupes = new ArrayList<>();
            for (List l : lists) {
                if (l != null) {
                    List temp = new ArrayList();
                    temp.addAll(l);
                    dupes.add(temp);
                }
            }

            // Stops once every copy is empty, so the result holds each input element exactly once.
            while (hasElements(dupes)) {
                for (List l : dupes) {
                    if (l != null && l.size() > 0) {
                        all.add(l.remove(0));
                    }
                }
            }
        }

        return all;
    }

    /**
     * Same round-robin as combineAllBySpreadingOutObjects, but the limit is checked only between
     * rounds. With limit 5 and four lists of 10, round one reaches 4, which is below 5, and round
     * two adds 4 more, giving 8. A limit of zero or less gives an empty list.
     */
    public static List<Object> addRoughlyEqualNumbers(int limit, List<?>... lists) {
        List<Object> all = new ArrayList<>();
        if (lists != null && lists.length > 0) {
            List<List<?>> dupes = new ArrayList<>();
            for (List l : lists) {
                if (l != null) {
                    List temp = new ArrayList();
                    temp.addAll(l);
                    dupes.add(temp);
                }
            }

            while (all.size() < limit && hasElements(dupes)) {
                for (List l : dupes) {
                    if (l != null && l.size() > 0) {
                        all.add(l.remove(0));
                    }
                }
            }
        }

        return all;
    }

    /************************************************************************************************
     * Internal
     ************************************************************************************************/

    private void saveTimestamp(String localPrefBabyLastUpdateDate, String dependentId, String updateDate) {
        // The key is the preference prefix joined directly to the dependent id, which gives each
        // baby its own stored value.
        Settings.singleton(context).saveSetting(localPrefBabyLastUpdateDate + dependentId, updateDate);
    }

    private String getTimestamp(String localPrefKey, String dependentId) {
        // START_OF_BABYBOOK_PAPI_PROD is the default when this baby has no stored value under this
        // key.
        return Settings.singleton(context).getSetting(localPrefKey + dependentId, START_OF_BABYBOOK_PAPI_PROD);
    }

    /**
     * Wraps a callback so the newest server update date in a successful reply is saved before the
     * wrapped callback runs.
     */
    private BabyPapiXCallback updateLastUpdateFirst(final Context context, final String localPrefKey, final String dependentId,
                                                    final BabyPapiXCallback callback) {
        return new BabyPapiXCallback() {
            @Override
            public void onResult(boolean success, Object responseData, int responseCode) {
                // Only a successful parsed list is scanned; failures and non-list data leave the
                // stored timestamp as it was.
                if (success && responseData instanceof List && context != null) {
                    String lastUpdate = getMaxTimestamp((List) responseData);

                    // A null here means no entry had a usable date, so the old timestamp stays.
                    if (lastUpdate != null) {
                        saveTimestamp(localPrefKey, dependentId, lastUpdate);
                    }
                }

                if (callback != null) {
                    // The wrapped callback gets the reply unchanged, whether or not a timestamp
                    // was saved.
                    callback.onResult(success, responseData, responseCode);
                }
            }

            // Compares parsed UTC values but returns the server's own string for the newest entry,
            // so the next filter uses the server's format exactly. For dates A earlier than B, B's
            // string is returned.
            private String getMaxTimestamp(List<?> objectList) {
                String maxDateTime = null;
                long maxDate = -1;

                for (Object object : objectList) {
                    if (object instanceof PapiObject) {
                        String serverUpdateDate = ((PapiObject) object).getServerUpdateDate();

                        if (serverUpdateDate != null) {
                            long date = DateUtil.getUtcFromServerDate(serverUpdateDate);

                            // Dates that parse to zero or below are skipped. Strictly greater
                            // means a tie keeps the first entry seen.
                            if (date > 0 && date > maxDate) {
                                maxDateTime = serverUpdateDate;
                                maxDate = date;
                            }
                        }
                    }
                }

                return maxDateTime;
            }
        };
    }

    /**
     * Copies the server's guid, opt-in flag and opt-in date into the local account for this user,
     * creating the row if it is missing.
     */
    private void updateLocalAccountDataWithServerData(String userId, Account account) {
        if (userId != null && !userId.isEmpty() && account != null) {


            // Looks up the local row by user id, so the server record updates an existing row
            // rather than adding a second one.
            Account localAccount = Account.findOneWithUserId(Application.get().getDatabaseManager(), userId);
            // If it doesn't exist, create a new one.
            if (localAccount == null) {
                localAccount = new Account(Application.get().getDatabaseManager());
            }

            // Ensure the user ID is set and copy the server values.
            localAccount.setUserId(userId);
            localAccount.setGuid(account.getGuid());
            localAccount.setPhotoOptIn(account.getPhotoOptIn());
            localAccount.setOptInDate(account.getOptInDate());
            // Set to 0 so that values just taken from the server are not seen as local changes and
            // uploaded again.
            localAccount.setDirty(0);
            localAccount.save();
        }
    }

    private String getOwnerId(Babies baby) {
        // For owned babies, return the current server ID; for collaborator babies return the collaborator owner ID
        String ownerAuthCode;

        // Any owner value that trims to Y in either case counts as owned; null or anything else
        // counts as a collaborator's baby.
        if (baby.getOwner() != null && baby.getOwner().trim().equalsIgnoreCase("Y")) {
            ownerAuthCode = BabyUtils.getServerId(context);
        } else {
            // May be null or empty, and the upload methods check for this before posting.
            ownerAuthCode = baby.getCollaboratorOwnerId();
        }

        return ownerAuthCode;
    }

    /**
     * Gathers every dirty media-type row for the baby; BabyBookHelper may add further entries to
     * the photo and video lists before everything is interleaved.
     */
    private List<Object> getAllDirtyMediaRecords(Babies baby) {
        List<Favorites> favorites = TrackingDataManager.getDirtyFavorites(baby.getId());
        List<Memories> memories = TrackingDataManager.getDirtyMemories(baby);
        List<Photos> photos = TrackingDataManager.getDirtyPhotos(baby.getId());
        List<WatchMeGrow> grows = TrackingDataManager.getDirtyWatchMeGrow(baby.getId());

        List<Words> words = TrackingDataManager.getDirtyWords(baby.getId());
        List<Videos> videos = TrackingDataManager.getDirtyVideos(baby.getId());
        // Photos, videos and note attachments are also gathered by
        // getDirtyNotesAttachmentsAndMedia. Clean-marking is done by guid, so whichever upload
        // posts a row first clears its flag.
        List<NotesAttachments> noteAttachments = TrackingDataManager.getDirtyNoteAttachments(baby.getId());

        // Let BabyBookHelper add further photos and videos to the lists
        BabyBookHelper.markDeletedPhotosAndVideos(context, baby.getId(), photos, videos);

        // Attempt (kinda lamely) to space out photos, favorites, memories
        return WBPapiXManager.combineAllBySpreadingOutObjects(favorites, memories, photos, words, grows, videos, noteAttachments);
    }

    /**
     * Returns an empty list or a list holding one account; only a dirty flag equal to 1 counts.
     */
    private List<Object> getDirtyAccountRecords(String serverId) {
        List<Object> accountList = new ArrayList<>();

        Account account = Account.findOneWithUserId(Application.get().getDatabaseManager(), serverId);

        if (account != null && account.getDirty() == 1) {
            accountList.add(account);
        }

        return accountList;
    }

    /**
     * Takes dirty rows of the four tracker types and interleaves them up to about
     * MAX_TRACKING_OBJS_SINGLE_CALL.
     */
    private List<Object> getDirtyTrackerRecords(Babies baby) {
        List<SleepTracker> sleeps = TrackingDataManager.getDirtySleep(baby.getId());
        List<FeedingTracker> feeds = TrackingDataManager.getDirtyFeeding(baby.getId());
        List<DiaperTracker> diapers = TrackingDataManager.getDirtyDiaper(baby.getId());
        List<GrowthTracker> growths = TrackingDataManager.getDirtyGrowth(baby.getId());

        // Attempt (kinda lamely) to space out sleeps, feeds, diapers, growths
        return WBPapiXManager.addRoughlyEqualNumbers(MAX_TRACKING_OBJS_SINGLE_CALL, sleeps, feeds, diapers, growths);
    }

    /**
     * Takes dirty notes, note attachments, photos and videos and interleaves them up to about
     * MAX_TRACKING_OBJS_SINGLE_CALL.
     */
    private List<Object> getDirtyNotesAttachmentsAndMedia(Babies baby) {
        List<Notes> notes = TrackingDataManager.getDirtyNotes(baby.getId());
        List<NotesAttachments> noteAttachments = TrackingDataManager.getDirtyNoteAttachments(baby.getId());
        List<Photos> photos = TrackingDataManager.getDirtyPhotos(baby.getId());
        List<Videos> videos = TrackingDataManager.getDirtyVideos(baby.getId());

        // Attempt (kinda lamely) to space out notes, attachments, photos, videos
        return WBPapiXManager.addRoughlyEqualNumbers(MAX_TRACKING_OBJS_SINGLE_CALL, notes, noteAttachments, photos, videos);
    }

    /**
     * Turns raw JSON strings into tracker and media model objects on a pool thread, then reports
     * the list from onPostExecute on the main thread.
     */
    private class ParseResult extends AsyncTask<String, Void, List<Object>> {
        private BabyPapiXCallback callback;

        public ParseResult(BabyPapiXCallback callback) {
            this.callback = callback;
        }
        @Override
        protected List<Object> doInBackground(String... data) {
            List<Object> result = new ArrayList<>();

            if (data != null) {
                for (String str:data) {
                    // Each string passed to execute is parsed on its own and the results are
                    // joined in that order.
                    result.addAll(WBPapiXDataParser.parseJsonToTrackerData(str));
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            super.onPostExecute(result);

            if (callback != null) {
                // Success with code 1 is reported even when the parse produced an empty list.
                callback.onResult(true, result, 1);
            }
        }
    }

    /**
     * Carries the success flag and response code of the profile request through the background
     * parse, so onPostExecute can report them next to the parsed babies.
     */
    private class HandleResponseTask extends AsyncTask<String, Void, List<Babies>> {
        private BabyPapiXCallback babyPapiXCallback;
        private boolean success;
        private int code;

        public HandleResponseTask(BabyPapiXCallback babyPapiXCallback, boolean success, int code) {
            this.babyPapiXCallback = babyPapiXCallback;
            this.success = success;
            this.code = code;
        }

        @Override
        protected List<Babies> doInBackground(String... data) {
            List<Babies> result = null;

            // Exactly one string is expected; any other count leaves the result null, and the
            // callback gets the stored success flag with null data.
            if (data != null && data.length == 1) {
                result = WBPapiXDataParser.parseBabyInfoResponseData(data[0]);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Babies> result) {
            super.onPostExecute(result);
            if (babyPapiXCallback != null) {
                babyPapiXCallback.onResult(success, result, code);
            }
        }
    }

    /**
     * Returns true as soon as any list is non-null and non-empty; this is what ends the
     * round-robin loops.
     */
    private static boolean hasElements(List<List<?>> lists) {
        boolean result = false;
        if (lists != null) {
            for (List l : lists) {
                if (l != null && l.size() > 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Sets dirty to 0 for each posted object whose guid the server returned. Objects not in the
     * set, and types not listed here, are left dirty for the next upload.
     */
    private void markEntriesAsClean(List<Object> posted, Set<String> guids) {
        SQLiteDatabase databaseManager = Application.get().getDatabaseManager().getWritableDatabase();
        // All the updates form one transaction. If an exception escapes before
        // setTransactionSuccessful, endTransaction in the finally block rolls them all back.
        databaseManager.beginTransaction();

        try {
            ContentValues values;

            for (Object obj : posted) {
                if (obj instanceof DiaperTracker) {
                    if (guids.contains(((DiaperTracker)obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        // Each row is matched by guid through a bound argument, and only the dirty
                        // column changes.
                        databaseManager.update("diaper_tracker", values, "guid = ?", new String[]{((DiaperTracker) obj).getGuid()});
                    }
                } else if (obj instanceof FeedingTracker) {
                    if (guids.contains(((FeedingTracker)obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("feeding_tracker", values, "guid = ?", new String[]{((FeedingTracker) obj).getGuid()});
                    }
                } else if (obj instanceof GrowthTracker) {
                    if (guids.contains(((GrowthTracker)obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("growth_tracker", values, "guid = ?", new String[]{((GrowthTracker) obj).getGuid()});
                    }
                } else if (obj instanceof SleepTracker) {
                    if (guids.contains(((SleepTracker)obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("sleep_tracker", values, "guid = ?", new String[]{((SleepTracker) obj).getGuid()});
                    }
                } else if (obj instanceof Notes) {
                    if (guids.contains(((Notes) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("notes", values, "guid = ?", new String[]{((Notes) obj).getGuid()});
                    }
                } else if (obj instanceof NotesAttachments) {
                    if (guids.contains(((NotesAttachments) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("notes_attachments", values, "guid = ?", new String[]{((NotesAttachments) obj).getGuid()});
                    }
                } else if (obj instanceof Favorites) {
                    if (guids.contains(((Favorites) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("favorites", values, "guid = ?", new String[]{((Favorites) obj).getGuid()});
                    }
                } else if (obj instanceof Memories) {
                    if (guids.contains(((Memories) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("memories", values, "guid = ?", new String[]{((Memories) obj).getGuid()});
                    }
                } else if (obj instanceof Photos) {
                    if (guids.contains(((Photos) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("photos", values, "guid = ?", new String[]{((Photos) obj).getGuid()});
                    }
                } else if (obj instanceof Videos) {
                    if (guids.contains(((Videos) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("videos", values, "guid = ?", new String[]{((Videos) obj).getGuid()});
                    }
                } else if (obj instanceof WatchMeGrow) {
                    if (guids.contains(((WatchMeGrow) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("watch_me_grow", values, "guid = ?", new String[]{((WatchMeGrow) obj).getGuid()});
                    }
                } else if (obj instanceof Words) {
                    if (guids.contains(((Words) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        databaseManager.update("words", values, "guid = ?", new String[]{((Words) obj).getGuid()});
                    }
                } else if (obj instanceof Account) {
                    if (guids.contains(((Account) obj).getGuid())) {
                        values = new ContentValues(1);
                        values.put("dirty", 0);
                        // Account rows are cleared in the same way, which is how
                        // uploadAccountData's post ends up marking its record clean.
                        databaseManager.update("account", values, "guid = ?", new String[]{((Account) obj).getGuid()});
                    }
                }
            }

            // Marks the transaction to commit; the endTransaction below then writes every update
            // at once.
            databaseManager.setTransactionSuccessful();
        } finally {
            databaseManager.endTransaction();
        }
    }

    /**
     * Fills guidSet from the reply's guid strings, then saves each posted baby whose guid is in
     * the set, one save per baby.
     */
    private void markBabiesAsClean(JSONArray data, Set<String> guidSet, List<Babies> babies) throws JSONException {
        // TODO: this needs a better implementation so the updates aren't done one-by-one

        for (int i = 0; i < data.length(); i++) {
            guidSet.add(data.getString(i));
        }

        for (Babies baby : babies) {
            if (guidSet.contains(baby.getGuid())) {
                baby.setDirty(0);
                // Each save writes its own row; babies whose guid is not in the reply keep their
                // dirty flag.
                baby.save();
            }
        }
    }

    /**
     * Sorts the server data by type and replaces or merges it into the local data
     *
     * @param context
     * @param dataList
     * @param filter - unused
     * @param baby
     */
    private void updateLocalDataWithServerData(final Context context, final List<?> dataList, final String filter, final Babies baby, final Runnable runnable) {
        // The runnable is given to Operation together with the merge work, so the caller's
        // completion step follows the local writes.
        Operation.runSerialInBackground(new Runnable() {
            @Override
            public void run() {
                // Each type is batched up so each type can be sent along to the manager.
                List<FeedingTracker> feedingTrackers = new ArrayList<>();
                List<SleepTracker> sleepTrackers = new ArrayList<>();
                List<DiaperTracker> diaperTrackers = new ArrayList<>();
                List<GrowthTracker> growthTrackers = new ArrayList<>();
                List<Notes> notes = new ArrayList<>();
                List<NotesAttachments> notesAttachments = new ArrayList<>();
                List<Favorites> favorites = new ArrayList<>();
                List<Memories> memories = new ArrayList<>();
                List<Photos> photos = new ArrayList<>();
                List<WatchMeGrow> watchMeGrow = new ArrayList<>();
                List<Words> words = new ArrayList<>();
                List<Videos> videos = new ArrayList<>();
                // Only one BabyData is kept; if a reply held several, the last one seen would win.
                BabyData bbData = null;

                for (Object obj : dataList) {
                    if (obj instanceof FeedingTracker) {
                        feedingTrackers.add((FeedingTracker)obj);
                    } else if (obj instanceof SleepTracker) {
                        sleepTrackers.add((SleepTracker)obj);
                    } else if (obj instanceof DiaperTracker) {
                        diaperTrackers.add((DiaperTracker)obj);
                    } else if (obj instanceof GrowthTracker) {
                        growthTrackers.add((GrowthTracker)obj);
                    } else if (obj instanceof Notes) {
                        notes.add((Notes)obj);
                    } else if (obj instanceof NotesAttachments) {
                        notesAttachments.add((NotesAttachments)obj);
                    } else if (obj instanceof Favorites) {
                        favorites.add((Favorites)obj);
                    } else if (obj instanceof Memories) {
                        memories.add((Memories)obj);
                    } else if (obj instanceof Photos) {
                        photos.add((Photos)obj);
                    } else if (obj instanceof WatchMeGrow) {
                        watchMeGrow.add((WatchMeGrow)obj);
                    } else if (obj instanceof Words) {
                        words.add((Words)obj);
                    } else if (obj instanceof BabyData) {
                        // Single item
                        bbData = (BabyData)obj;
                    } else if (obj instanceof Videos) {
                        videos.add((Videos)obj);
                    }
                }

                // Replace the local tracker and notes data with the server data.
                TrackingDataManager.replaceFeedingData(feedingTrackers, baby.getId());
                // These replace calls run for every reply, even when a list is empty, such as on a
                // photo-only download.
                TrackingDataManager.replaceSleepData(sleepTrackers, baby.getId());
                TrackingDataManager.replaceDiaperData(diaperTrackers, baby.getId());
                TrackingDataManager.replaceGrowthData(growthTrackers, baby.getId());
                TrackingDataManager.replaceNotesData(notes, baby.getId());

                // Do everything else in sequence
                boolean hasGrowthTrackers = growthTrackers.size() > 0;

                // The media handler runs only when the reply held baby data, growth entries, or
                // any note or media type; a reply with only feeding, sleep or diaper entries skips
                // it.
                if (bbData != null
                        || hasGrowthTrackers
                        || notes.size() > 0
                        || notesAttachments.size() > 0
                        || favorites.size() > 0
                        || memories.size() > 0
                        || photos.size() > 0
                        || watchMeGrow.size() > 0
                        || words.size() > 0
                        || videos.size() > 0) {

                    // handleRemoteMedia returns a Pair of two maps, which are passed on untyped to
                    // mapExistingLocalMapping.
                    Pair pair = MediaDataManager.handleRemoteMedia(context, baby, bbData, notes, notesAttachments, favorites, memories, photos, watchMeGrow, words, videos);
                    MediaDataManager.mapExistingLocalMapping((Map) pair.first, (Map) pair.second);
                }
            }
        }, runnable);
    }

    /**
     * Clears dirty flags on the background queue for the guids a successful post returns, then
     * calls the handler with the post's original arguments, whatever the result.
     */
    private void onSuccessMarkClean(final List<Object> entriesBeingAdded, final boolean success, final Object responseData, final int responseCode, final BabyPapiXCallback handler) {
        // The second runnable is handed to Operation after the marking work, so the handler comes
        // after the database update.
        Operation.runSerialInBackground(new Runnable() {
            @Override
            public void run() {
                //parse for returned guids and mark each as clean
                if (success) {
                    try {
                        Set<String> guids = new HashSet<>();
                        JSONObject jo = JsonUtil.getJsonObject((String) responseData);

                        // The reply must carry code 1 in its body; any other code leaves every
                        // entry dirty even though the request itself succeeded.
                        if (jo.getInt("code") == 1) {
                            JSONArray data = jo.getJSONArray("data");
                            
                            for (int i = 0; i < data.length(); i++) {
                                // The reply's data array is read as plain guid strings, one for
                                // each stored record.
                                guids.add(data.getString(i));
                            }

                            WBPapiXManager.this.markEntriesAsClean(entriesBeingAdded, guids);
                        }
                    } catch (JSONException e) {
                        // A malformed reply marks nothing clean, but the handler below is still
                        // called.
                        e.printStackTrace();
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    // The handler sees the same success flag, response and code that the API
                    // returned, not the result of the clean-marking.
                    handler.onResult(success, responseData, responseCode);
                }
            }
        });
    }
}
