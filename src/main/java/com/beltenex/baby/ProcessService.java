/*
 * Runs a background loop that watches whether this app's process is still in the foreground and,
 * once it is not, records the app as backgrounded and stops the service. onCreate starts a thread
 * on mProcess, which calls findStatusOfApp every 30 seconds until keepRunning is cleared or the
 * "appBackground" setting reads "1". On detection, findStatusOfApp merges the temporary
 * clicked-time list into the saved list, clears the temporary one, stores the current time and the
 * background flag, and stops the service. The static service field and the keepRunning flag are
 * shared between the worker thread and the lifecycle methods.
 */
package com.beltenex.baby;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.List;

// Worker thread that marks the application as backgrounded once it is no longer in the foreground
public class ProcessService extends Service {
	private static final String TAG = "ProcessService";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set in the constructor and cleared in onDestroy; both stop paths check it for null before
     * calling stopSelf.
     */
    public static ProcessService service;
    /**
     * Read and written only through the synchronized accessors, because both the worker thread and
     * the main thread touch it.
     */
    private boolean keepRunning = true;

    private Runnable mProcess = new Runnable() {
        @Override
        public void run() {
            while (isKeepRunning()) {
                findStatusOfApp();
				// The setting is read right after each check, so a detection ends the loop without
				// waiting another 30 seconds.
				if (Settings.singleton(ProcessService.this).
						getSetting("appBackground", "0").
						equals("1")) {
					break; // if we found that app has been backgrounded, no need to continue this worker thread
                }
                try {
                    Thread.sleep(30*1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // When onDestroy has already cleared keepRunning it has also nulled service, so the
            // loop exits without calling stopSelf again.
            if (service != null) {
                service.stopSelf();
            }

        }
    };

    public ProcessService() {
        service = this;
        setKeepRunning(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder
    {
        /**
         * Lets a client in the same process that bound through onBind reach this instance
         * directly.
         */
        ProcessService getService()
        {
            return ProcessService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread reference is not kept; the thread ends only through the keepRunning flag or
        // the background setting.
        Thread mProcessThread = new Thread(mProcess);
        mProcessThread.start();
    }

	// Checks whether the app process has left the foreground and, if so, records it as backgrounded
	private void findStatusOfApp() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		if (procInfos != null) {
			for (int i = 0; i < procInfos.size(); i++) {
				// Only the entry with this fixed process name is checked, and the loop breaks once
				// it is found, whether it was in the foreground or not.
				if (procInfos.get(i).processName.equals("com.beltenex.baby")) {
					if (procInfos.get(i).importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						Log.e("ProcessService", "Detected app has been backgrounded");
						String updateStr = Settings.singleton(this).getPreferences().getString("pref_home_clicked_list", null);
						String tempClickedStr = Settings.singleton(this).getPreferences().getString("pref_home_temp_clicked", null);
						// The merge runs only when a temporary list exists. Example: saved [100,
						// 200] and temporary [300] become [100, 200, 300], and the temporary key
						// is set to null. If the saved list fails to parse, updateUtc stays null
						// and the temporary entries are not appended.
						if (tempClickedStr != null) {
							ArrayList<Long> updateUtc = null;
							ArrayList<Long> tempUtc;
							if (updateStr == null) {
								updateUtc = new ArrayList<Long>();
							} else {
								try {
									// string list to ArrayList<Long>
									updateUtc = BabyUtils.stringToArrayList(updateStr);
								} catch (Exception e) {
									// unparsable list is ignored
								}
							}
							try {
								// string list to ArrayList<Long>
								tempUtc = BabyUtils.stringToArrayList(tempClickedStr);
								if (tempUtc != null && updateUtc != null) {
									for (int n = 0; n < tempUtc.size(); n++) {
										updateUtc.add(tempUtc.get(n));
									}
								}
							} catch (Exception e) {
								// unparsable list is ignored
							}
							try {
								// ArrayList<Long> to string list
								updateStr = BabyUtils.arrayListToString(updateUtc);
								Settings.singleton(ProcessService.this).
										getEditor().putString("pref_home_clicked_list", updateStr).
										putString("pref_home_temp_clicked", null).commit();
							} catch (Exception e) {
								// saving failed, lists are left unchanged
							}
						}

						// Stored as a millisecond count in string form.
						Long currentTime = System.currentTimeMillis();
						Settings.singleton(this).saveSetting("0",
								currentTime.toString());
						Settings.singleton(this).saveSetting("appBackground", "1");
                        Log.d("Test", "creating broadcast...");
						Log.d("Test", "sending broadcast...");
						// Clearing the flag ends the worker loop once this call returns, and
						// stopSelf tears the service down.
						setKeepRunning(false);
						if (service != null) {
							service.stopSelf();
						}
					}
					break;
				}
			}
		}
	}

    @Override
    public void onDestroy() {
        // Stop the worker thread and set Service Instance as null
        setKeepRunning(false);
        service = null;
        super.onDestroy();

    }

    public synchronized boolean isKeepRunning() {
        return keepRunning;
    }

    public synchronized void setKeepRunning(boolean keepRunning) {
        this.keepRunning = keepRunning;
    }
}
