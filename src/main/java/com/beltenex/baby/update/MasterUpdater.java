/*
 * Runs the startup update check. A background task starts a download of the version file, and the
 * callback parses the content as XML into UpdateData, stores it on Application and decides what to
 * post. An app upgrade result posts a local message and stops there. Otherwise at most one rate or
 * share prompt is chosen from session-count settings, and the legal, content and notification
 * flows then run on the parsed data. When nothing parses, only the prompt checks run, with the
 * Settings singleton and the Application object as the shared state.
 */
package com.beltenex.baby.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.beltenex.baby.Application;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.xmlParser.ParseListener;
import com.beltenex.baby.xmlParser.VerXmlParser;
import com.beltenex.core.GetURLContentsListener;
import com.beltenex.core.GetURLContentsTask;
import com.beltenex.core.UpdateProcessUtil;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class MasterUpdater extends AsyncTask<Void, Void, Boolean> implements GetURLContentsListener {
	private static String TAG = "NurseryApp:MasterUpdater";
	private Context _context;

	public MasterUpdater(Context context) {
		_context = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		getUpdateData();
		// Returns true as soon as the version download has been started, so this result says
		// nothing about whether the check or any flow succeeded.
		return true;
	}

	/**
	 * Initiates the process to retrieve the version file, then checks for app
	 * upgrades, shows rate/share prompts and runs the legal, content and
	 * notification update flows.
	 */
	public void getUpdateData() {
		// A null content skips parsing and leaves data null, so only the prompt checks in the
		// final else-if chain run.
		GetURLContentsTask _versionURLContentsTask = new GetURLContentsTask(new ParseListener() {

			public void onComplete(String content) {
				UpdateData data = null;
				if (content != null) {

					try {
						VerXmlParser verXmlParser = new VerXmlParser();

						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true); // the parser matches localName
						// The content is trimmed before parsing because an XML parser rejects text
						// before the declaration. Any setup or parse exception is caught below and
						// leaves data null.
						SAXParser sp = spf.newSAXParser();

						// Parse the xml here
						sp.parse(new ByteArrayInputStream(content.trim().getBytes()), verXmlParser);
						data = verXmlParser.getUpdateData();
						// Reached only after a successful parse; a failed parse never calls
						// setUpdateData.
						Application.get().setUpdateData(data); // populates the data

					} catch (Exception e) {
						Log.e(TAG, "Parsing ver.xml content failed");
						e.printStackTrace();
					}
				}
				// With parsed data, an upgrade result takes priority and skips both the prompts
				// and the flows. Without data, the same four prompt checks run in the same order
				// but no flow runs.
				if (data != null) {

					UpdateProcessUtil _updateUtil = new UpdateProcessUtil(_context);
					// The result is compared case-insensitively. A non-null string other than the
					// two handled ones posts nothing and still skips the prompts and flows.
					String result = _updateUtil.checkForAppUpgrade(data.getUpdateVersion(), data.getMinAppVersion(), _context);

					if (result != null) {
						if (result.equalsIgnoreCase("mandatory_app_update")) {
							Application.get().sendLocalMessage(Message.obtain(null, 4));
							Log.e(TAG, "Mandatory App Update");
						} else if (result.equalsIgnoreCase("optional_app_update")) {
							Application.get().sendLocalMessage(Message.obtain(null, 5));
							Log.e(TAG, "Optional App Update");
						}
					} else {
						// Only the first matching branch in this chain fires, so one run posts at
						// most one prompt. Example: has_rated false, rate_declined false and
						// session_count 5 post message 11. At session_count 10 with nothing shared
						// or declined, the share branch fires instead. A non-numeric session count
						// makes Integer.parseInt throw NumberFormatException outside the try
						// above.
						if (Boolean.parseBoolean(Settings.singleton(_context).getSetting(
										"preference_has_rated", "false")) == false
								&& Integer.parseInt(Settings.singleton(_context).getSetting(
										"preference_session_count", "1")) == 5
								&& Boolean.parseBoolean(Settings.singleton(_context).getSetting(
										"preference_rate_declined", "false")) == false) {
							// review prompt
							Application.get().sendLocalMessage(Message.obtain(null, 11));
							Log.e(TAG, "Initial Rate App pop up");
						} else if (Boolean.parseBoolean(Settings.singleton(_context).getSetting(
										"preference_has_shared", "false")) == false
								&& Integer.parseInt(Settings.singleton(_context).getSetting(
										"preference_session_count", "1")) == 10
								&& Boolean.parseBoolean(Settings.singleton(_context).getSetting(
										"preference_share_declined", "false")) == false) {
							// share prompt
							if (!Application.get().isPinVisible()) {
								Application.get().sendLocalMessage(
										Message.obtain(null, 12));
							} else {
								// While the PIN screen is visible the share message is not sent; a
								// show_share setting of "true" is saved instead.
								Settings.singleton(_context).saveSetting("show_share","true");
							}
							Log.e(TAG, "Initial Share App pop up");

						} else if (Boolean.parseBoolean(Settings.singleton(_context).getSetting(
										"preference_has_rated", "false")) == false
								&& Boolean.parseBoolean(Settings.singleton(_context).getSetting(
										"preference_rate_declined", "false")) == true
								&& Integer.parseInt(Settings.singleton(_context).getSetting(
										"preference_session_count", "1")) == Integer.parseInt(Settings
										.singleton(_context).getSetting(
												"preference_count_for_remind", "50"))) {
							// remind rate app prompt
							Application.get().sendLocalMessage(Message.obtain(null, 11));
							// This reminder needs a declined rating and a session_count equal to
							// preference_count_for_remind, which defaults to 50. Being an equality
							// test, it fires at that one count only, not at every count above it.
							Log.e(TAG, "Rate App reminder pop up");

						} else if (Boolean.parseBoolean(Settings.singleton(_context).getSetting(
										"preference_has_shared", "false")) == false
								&& Boolean.parseBoolean(Settings.singleton(_context).getSetting(
										"preference_share_declined", "false")) == true
								&& Integer.parseInt(Settings.singleton(_context).getSetting(
										"preference_session_count", "1")) == Integer.parseInt(Settings
										.singleton(_context).getSetting(
												"preference_count_share_remind", "50"))) {
							// remind share app prompt
							Application.get().sendLocalMessage(Message.obtain(null, 12));
							Log.e(TAG, "Share App reminder pop up");
						}

						// Reached after the prompt chain whichever branch matched, so the three
						// flows run even when a prompt was posted.
						UpdateProcessUtil updateUtil = new UpdateProcessUtil(_context);
						String legalZipUrl = Settings.singleton(_context).getSetting("legal_update_url",
								"https://updates.example/mobile-app-updates/legal-%d.zip");

						// Example: legal version "3" turns a template ending in legal-%d.zip into
						// legal-3.zip. A null legal version makes String.replace throw
						// NullPointerException.
						legalZipUrl = legalZipUrl.replace("%d", data.getLegalVersion());
						updateUtil.set_updateData(data);
						updateUtil.performLegalFlow(legalZipUrl, Application.get().getApp_Directory());
						updateUtil.performContentFlow(data.getContentUrl(), Application.get().getApp_Directory());
						// All three flows write into the same app directory and are started in
						// this order.
						updateUtil.performNotificationFlow(data.getNotificationUrl(), Application.get().getApp_Directory());
					}
				} else if (Boolean.parseBoolean(Settings.singleton(_context).getSetting(
								"preference_has_rated", "false")) == false
						&& Integer.parseInt(Settings.singleton(_context).getSetting(
								"preference_session_count", "1")) == 5
						&& !Boolean.parseBoolean(Settings.singleton(_context).getSetting(
								"preference_rate_declined", "false"))) {
					// review prompt
					Application.get().sendLocalMessage(Message.obtain(null, 11));
					Log.e(TAG, "Initial Rate App pop up");
				} else if (Boolean.parseBoolean(Settings.singleton(_context).getSetting(
								"preference_has_shared", "false")) == false
						&& Integer.parseInt(Settings.singleton(_context).getSetting(
								"preference_session_count", "1")) == 10
						&& !Boolean.parseBoolean(Settings.singleton(_context).getSetting(
								"preference_share_declined", "false"))) {

                    // Same PIN check as in the parsed-data branch: the share message gives way to
                    // a saved show_share flag.
                    if (!Application.get().isPinVisible()) {
                        Application.get().sendLocalMessage(
                                Message.obtain(null, 12));
                    } else {
                        Settings.singleton(_context).saveSetting("show_share","true");
                    }
					Log.e(TAG, "Initial Share App pop up");

				} else if (Boolean.parseBoolean(Settings.singleton(_context).getSetting("preference_has_rated",
						"false")) == false
						&& Boolean.parseBoolean(Settings.singleton(_context).getSetting(
								"preference_rate_declined", "false")) == true
						&& Integer.parseInt(Settings.singleton(_context).getSetting(
								"preference_session_count", "1")) == Integer.parseInt(Settings
								.singleton(_context).getSetting("preference_count_for_remind", "50"))) {
					// remind rate app prompt
					Application.get().sendLocalMessage(Message.obtain(null, 11));
					Log.e(TAG, "Rate App reminder pop up");

				} else if (Boolean.parseBoolean(Settings.singleton(_context).getSetting(
								"preference_has_shared", "false")) == false
						&& Boolean.parseBoolean(Settings.singleton(_context).getSetting(
								"preference_share_declined", "false")) == true
						&& Integer.parseInt(Settings.singleton(_context).getSetting(
								"preference_session_count", "1")) == Integer.parseInt(Settings
								.singleton(_context).getSetting("preference_count_share_remind", "50"))) {
					// remind share app prompt
					Application.get().sendLocalMessage(Message.obtain(null, 12));
					Log.e(TAG, "Share App reminder pop up");
				}

			}
		});
		// Registers this object as the contents listener, and its onContentsDownloaded is empty;
		// all handling happens in the onComplete callback above.
		_versionURLContentsTask.setGetURLContentsListener(this);

		// The version_url setting overrides the built-in default address when it is set.
		String versionURLString = Settings.singleton(_context).getSetting("version_url",
				"https://updates.example/baby-app-updates/android/ver.txt");

		// execute starts the fetch asynchronously, so getUpdateData returns before onComplete
		// runs.
		_versionURLContentsTask.execute(versionURLString);
	}

	public void onContentsDownloaded(String URLString_download) {

	}
}
