/*
 * Decides whether the app, its legal text, its content or its notifications need updating by
 * comparing server values against stored ones, and starts downloads when they do. A caller sets
 * the server UpdateData with set_updateData before calling the perform*Flow methods, which read
 * it. Each download task gets this object as its listener, and onUpdateAvailable then saves the
 * new content or legal version from the same UpdateData into Settings. checkForAppUpgrade is
 * separate and compares dotted version strings rather than numbers.
 */
package com.beltenex.core;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.beltenex.baby.Application;
import com.beltenex.baby.update.OnUpdateListener;
import com.beltenex.baby.update.UpdateData;
import com.beltenex.baby.utils.Settings;

import java.util.Arrays;
import java.util.List;

public class UpdateProcessUtil implements OnUpdateListener {

    private static final String TAG = "UpdateProcessUtil";
    private static final String PREF_FILE_NAME = "com.beltenex.baby.db_prefs";

    private Context _context;
    /**
     * Server-side versions read by all three flows and by onUpdateAvailable; it stays null until
     * set_updateData is called, and until then the flows fail inside their try blocks and only
     * log.
     */
    private UpdateData _updateData;

    public UpdateProcessUtil(Context context) {
        _context = context;
    }

    /**
     * Mandatory is tested first, so when the current version is below both min and optional the
     * result is "mandatory_app_update". Null means no update, both bounds null, or a parse failure
     * such as a non-numeric segment, which updateVersion throws and this method catches.
     */
    public String checkForAppUpgrade(String optional, String min, Context context) {
        String currentVersion = Application.getApplicationVersion(context);
        Log.e(TAG, "Current app version:" + currentVersion);
        Log.e(TAG, "Min app version:" + min);
        Log.e(TAG, "Optional app version:" + optional);
        try {
            if (min != null && updateVersion(currentVersion, min))
                return "mandatory_app_update";
            else if (optional != null && updateVersion(currentVersion, optional))
                return "optional_app_update";
        } catch (Exception e) {
            Log.i(TAG, "Failed to parse app versions");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when newVersion is strictly greater than currentVersion, comparing
     * dot-separated segments as integers from left to right. Both branches do the same walk,
     * driven by whichever list is longer so that the end of the shorter one can be detected. Any
     * non-numeric segment throws NumberFormatException.
     */
    public boolean updateVersion(String currentVersion, String newVersion) {
        List<String> currentVersionSequence = Arrays.asList(currentVersion.split("\\."));
        List<String> newVersionSequence = Arrays.asList(newVersion.split("\\."));

        // Current is longer, so running out of new segments means current is at least as new:
        // "1.3.1" against "1.3" matches 1 and 3 and then returns false, while "1.2.3" against
        // "1.3" returns true at 2 < 3.
        if (currentVersionSequence.size() > newVersionSequence.size()) {
            int index = 0;
            for (String sub : currentVersionSequence) {
                if (newVersionSequence.size() > index) {
                    if (Integer.parseInt(sub) > Integer.parseInt(newVersionSequence.get(index)))
                        return false;
                    else if ((Integer.parseInt(sub) == Integer.parseInt(newVersionSequence.get(index))))
                        index++;
                    else
                        return true;
                } else
                    return false;
            }
        } else {
            // New is as long or longer, so running out of current segments means new has extra
            // ones: "1.2" against "1.2.1" returns true, and equal strings such as "1.2" against
            // "1.2" finish the loop.
            int index = 0;
            for (String sub : newVersionSequence) {
                if (currentVersionSequence.size() > index) {
                    if (Integer.parseInt(currentVersionSequence.get(index)) > Integer.parseInt(sub))
                        return false;
                    else if (Integer.parseInt(currentVersionSequence.get(index)) < Integer.parseInt(sub))
                        return true;
                    index++;
                } else
                    return true;
            }
        }
        // Reached only when every compared segment matched, so equal versions do not count as an
        // update.
        return false;
    }

    public void performLegalFlow(String filesJsonURL, String destinationPath) {
        Log.d(TAG, "checkForLegalUpdate");
        // The "-1" default makes any server version of zero or above count as newer when nothing
        // has been stored yet.
        String currLegalVersion = Settings.singleton(_context).getSetting("legalVersion", "-1");

        try {
            Log.i(TAG, "Server legal version is " + get_updateData().getLegalVersion() + ". User legal version is " + currLegalVersion);

            // Versions are compared as doubles, so "2.10" parses as 2.1 and is lower than "2.9"
            // here, unlike in updateVersion.
            if (Double.parseDouble(get_updateData().getLegalVersion()) > Double.parseDouble(currLegalVersion)) {
                Log.i(TAG, "User legal version is out of date");
                // Only the legal flow checks connectivity; when offline nothing is downloaded and
                // the stored version is left unchanged, so the next call tries again.
                if (Application.isOnline(_context)) {
                    DownloadUpdateTask downloadUpdateTask = new DownloadUpdateTask();
                    downloadUpdateTask.setOnUpdateListener(this);
                    // The third element is the same tag that onUpdateAvailable checks before it
                    // stores the new legal version.
                    String[] filesArray = new String[]{filesJsonURL, destinationPath, "legal_zip_downloaded"};
                    downloadUpdateTask.execute(filesArray);
                }
            }
        } catch (Exception e) {
            // Any exception, including a null _updateData or an unparsable version, ends the flow
            // here with only a log line.
            Log.i(TAG, "Legal update flow failed.");
        }
    }

    public void performContentFlow(String filesJsonURL, String destinationPath) {
        Log.d(TAG, "checkForContentUpdate");
        String currContentVersion = Settings.singleton(_context).getSetting("contentVersion", "-1");

        try {
            Log.i(TAG, "Server content version is " + get_updateData().getContentVersion() + ". User content version is " + currContentVersion);
            // This uses the same double comparison as the legal flow, but the download starts
            // without an online check.
            if (Double.parseDouble(get_updateData().getContentVersion()) > Double.parseDouble(currContentVersion)) {
                Log.i(TAG, "User content version is out of date");
                DownloadUpdateTask downloadUpdateTask = new DownloadUpdateTask();
                downloadUpdateTask.setOnUpdateListener(this);
                downloadUpdateTask.execute(filesJsonURL, destinationPath, "content_zip_downloaded");
            }
        } catch (Exception e) {
            Log.i(TAG, "Content update flow failed.");
        }
    }

    public void performNotificationFlow(String filesJsonURL, String destinationPath) {
        Log.d(TAG, "checkForNotifcationUpdate");
        String currNotificationVersion = Settings.singleton(_context).getSetting("notificationVersion", "-1");
        try {
            Log.i(TAG, "Server notification version is " + get_updateData().getNotificationVersion() + ". User notifcation version is " + currNotificationVersion);
            if (Double.parseDouble(get_updateData().getNotificationVersion()) > Double.parseDouble(currNotificationVersion)) {
                Log.i(TAG, "User notification version is out of date");

                DownloadUpdateTask downloadUpdateTask = new DownloadUpdateTask();
                downloadUpdateTask.setOnUpdateListener(this);
                // onUpdateAvailable has no branch for this tag, so no notification version is
                // saved there.
                downloadUpdateTask.execute(filesJsonURL, destinationPath, "notifcation_downloaded");
            }
        } catch (Exception e) {
            Log.i(TAG, "notifcation update flow failed.");
        }
    }

    /**
     * The progress, no-update, network-error and completion callbacks are empty; onUpdateAvailable
     * is the only listener event that has any effect.
     */
    @Override
    public void setMaxProgress(int progress) {
    }

    @Override
    public void setProgressMessage(String message) {
    }

    @Override
    public void onProgressUpdate(int progress) {
    }

    @Override
    public void onUpdateNotAvailable(String message) {
    }

    @Override
    public void onUpdateAvailable(String type) {
        if (type.equalsIgnoreCase("content_zip_downloaded")) {
            String newContentVersion = _updateData.getContentVersion();
            // The Application receives the version truncated to an int, so "3.7" becomes 3, while
            // Settings keeps the full string "3.7" for the next comparison in performContentFlow.
            Application.get().setContentVersion((int) Double.parseDouble(newContentVersion));
            Settings.singleton(_context).saveSetting("contentVersion", newContentVersion);
        }
        if (type.equalsIgnoreCase("legal_zip_downloaded")) {
            int updateStatus;
            try {
                // A non-integer legal type is caught below, so no legal version is saved and no
                // message is sent.
                updateStatus = Integer.parseInt(_updateData.getLegalType());
                String newLegalVersion = _updateData.getLegalVersion();

                // Legal types 2-5 notify the app with message codes 6-9; type 5 does not store the new version
                switch (updateStatus) {
                    case 1:
                        Settings.singleton(_context).saveSetting("legalVersion", newLegalVersion);
                        break;
                    case 2:
                        Settings.singleton(_context).saveSetting("legalVersion", newLegalVersion);
                        Application.get().sendLocalMessage(Message.obtain(null, 6));
                        break;
                    case 3:
                        Settings.singleton(_context).saveSetting("legalVersion", newLegalVersion);
                        Application.get().sendLocalMessage(Message.obtain(null, 7));
                        break;
                    case 4:
                        Settings.singleton(_context).saveSetting("legalVersion", newLegalVersion);
                        Application.get().sendLocalMessage(Message.obtain(null, 8));
                        break;
                    // Because type 5 skips saving, the stored legal version stays older and a
                    // later performLegalFlow still sees the server version as newer.
                    case 5:
                        Application.get().sendLocalMessage(Message.obtain(null, 9));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse legal type");
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onNetworkError(int errorCode) {

    }

    @Override
    public void onUpdateComplete(boolean success) {
    }

    /**
     * @return the _updateData
     */
    public UpdateData get_updateData() {
        // Returns null if set_updateData has not been called yet.
        return _updateData;
    }

    /**
     * @param _updateData the _updateData to set
     */
    public void set_updateData(UpdateData _updateData) {
        this._updateData = _updateData;
    }
}
