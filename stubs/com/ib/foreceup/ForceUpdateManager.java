// Stand-in for com.ib.foreceup.ForceUpdateManager, the force-update check on remote config
// (library not available here). There is no remote config server: it reads the defaults the app
// ships (an XML <defaultsMap> of <entry><key/><value/></entry>) and decides from them and the
// installed version whether an update is forced.
//   force_update_required        "true" when versions below force_update_current_version must update
//   force_update_current_version the lowest version that may run (empty: every version must update)
//   force_update_store_url       where the update dialog sends the user (default: the store page)
package com.ib.foreceup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class ForceUpdateManager {

    public static final String KEY_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_STORE_URL = "force_update_store_url";

    public interface UpdateListener {
        /** No update is forced; the app goes on. */
        void onNext();

        /** The check could not be made; the app decides whether to go on. */
        void onError(Throwable e);
    }

    private final Context context;
    private final int defaultsResId;
    private final String packageName;
    private final UpdateListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ForceUpdateManager(Context context, int defaultsResId, String packageName, UpdateListener listener) {
        this.context = context;
        this.defaultsResId = defaultsResId;
        this.packageName = packageName;
        this.listener = listener;
    }

    /**
     * Reads the defaults and answers on the main thread after the caller's current work: onNext when
     * no update is forced, onError when the defaults or the version cannot be read. A forced update
     * shows a dialog that cannot be dismissed and answers nothing.
     */
    public void checkRemoteConfig() {
        final Map<String, String> config;
        final String installedVersion;
        try {
            config = readDefaults();
            installedVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (isUpdateForced(config, installedVersion) && context instanceof Activity
                        && !((Activity) context).isFinishing()) {
                    showUpdateDialog((Activity) context, config.get(KEY_STORE_URL));
                } else {
                    listener.onNext();
                }
            }
        });
    }

    private void post(Runnable runnable) {
        if (listener != null) {
            mainHandler.post(runnable);
        }
    }

    private Map<String, String> readDefaults() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        XmlResourceParser parser = context.getResources().getXml(defaultsResId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText().trim();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && key != null) {
                    values.put(key, value == null ? "" : value);
                }
            }
        } finally {
            parser.close();
        }
        return values;
    }

    static boolean isUpdateForced(Map<String, String> config, String installedVersion) {
        if (!Boolean.parseBoolean(config.get(KEY_REQUIRED))) {
            return false;
        }
        String lowestVersion = config.get(KEY_CURRENT_VERSION);
        if (TextUtils.isEmpty(lowestVersion)) {
            return true;
        }
        return installedVersion != null && compareVersions(installedVersion, lowestVersion) < 0;
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" is above "1.9"); missing parts count
     * as 0 and anything after the digits of a part (such as "-beta") is ignored.
     */
    static int compareVersions(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? leadingNumber(left[i]) : 0;
            long r = i < right.length ? leadingNumber(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    private void showUpdateDialog(final Activity activity, final String storeUrl) {
        new AlertDialog.Builder(activity)
                .setTitle("Update required")
                .setMessage("A new version of this app is required. Please update to continue.")
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore(activity, storeUrl);
                        activity.finish();
                    }
                })
                .show();
    }

    private void openStore(Activity activity, String storeUrl) {
        String[] targets = {
                TextUtils.isEmpty(storeUrl) ? "market://details?id=" + packageName : storeUrl,
                "https://play.google.com/store/apps/details?id=" + packageName
        };
        for (String target : targets) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                return;
            } catch (ActivityNotFoundException e) {
                // try the next address
            }
        }
    }
}
