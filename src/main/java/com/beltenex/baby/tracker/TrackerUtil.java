package com.beltenex.baby.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.FeedingTracker;
import com.beltenex.baby.papix.PapiObject;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.DateUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * TrackerUtil class for doing util things for tracking.
 *
 */
public final class TrackerUtil {

  public static final String ENTRY_ADDED_MESSAGE = "Entry added";
  private static final String ENTRY_SAVED_MESSAGE = "Entry saved";

  public static String GUID = null;

  public static String USERID = null;

  private TrackerUtil() {

  }

  /**
   * Gets the midnight date from a time in milliseconds.
   * @param milliseconds The time in milliseconds.
   * @return The date associated with the time.
   */
  public static Date getMidnight(final long milliseconds) {
    // Uses the default time zone, so the result is the start of the local day containing the given
    // instant.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(milliseconds);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  /**
   * Shows an alert dialog if the user does not have write access.
   * @param context The application context.
   */
  public static void showNoWriteAccess(final Context context) {
    if (context != null) {
      (new AlertDialog.Builder(context)).setMessage("You do not have write access for this baby")
          .setPositiveButton("OK", null).create().show();

    }
  }

  /**
   * Creates an alert dialog with the options to add a manual entry or schedule a reminder.
   * @param context The application context.
   * @param addManualListener The click listener for adding manual entries.
   * @param scheduleListener The click listener for scheduling reminders.
   * @return An alert dialog based on the provided parameters.
   */
  public static AlertDialog getAddManualOrScheduleDialog(final Context context,
      final View.OnClickListener addManualListener, final View.OnClickListener scheduleListener) {
    // The context is dereferenced, so it must not be null here, unlike in showNoWriteAccess.
    AlertDialog.Builder addManualDialogBuilder = new AlertDialog.Builder(context);
    final String[] array = context.getResources().getStringArray(
        R.array.tracker_additional_items);
    addManualDialogBuilder.setItems(array,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Items are matched by their displayed text, so the entries in
            // tracker_additional_items must equal these literals exactly, or the tap does nothing.
            // Listeners receive a null View.
            String item = array[which];

            if (item.equals("Add Manual Entry") && addManualListener != null) {
              addManualListener.onClick(null);
            } else if (item.equals("Schedule Reminder") && scheduleListener != null) {
              scheduleListener.onClick(null);
            }
          }
        });

    addManualDialogBuilder.setNegativeButton("Cancel", null);

    return addManualDialogBuilder.create();
  }

  /**
   * Determines if the current user owns the provided object.
   * @param context The application context.
   * @param object The object that will be tested to be owned.
   * @return Whether or not the current user owns the object.
   */
  public static boolean isOwnerOfEntry(final Context context, final Object object) {
    final String serverId = BabyUtils.getServerId(context);
    final String userId = getUserId(object);
    boolean isOwner = true;
    // An entry counts as owned when both IDs are null or both are equal. An object that is not a
    // PapiObject has a null user ID, so it is owned only when there is no server ID.
    if (serverId == null && userId == null) {
      isOwner = true;
    } else if (serverId == null && userId != null) {
      isOwner = false;
    } else if (serverId != null && userId == null) {
      isOwner = false;
    } else if (serverId != null && userId != null) {
      if (!serverId.equals(userId)) {
        isOwner = false;
      }
    }
    return isOwner;
  }

  /**
   * Generates the UUID and the user ID if not set for the papi object.
   * @param papiObject The papi object to set the values for.
   */
  public static void generateUUIDAndUserId(final Object papiObject) {
    // Only blank fields are filled and existing values are kept. Objects that are not a PapiObject
    // are left untouched.
    if (papiObject instanceof PapiObject) {
      PapiObject papiObjectCasted = (PapiObject) papiObject;
      String guid = papiObjectCasted.getGuid();
      if (guid == null || guid.isEmpty()) {
        guid = UUID.randomUUID().toString();
        papiObjectCasted.setGuid(guid);
      }

      String userId = papiObjectCasted.getUserId();
      if (userId == null || userId.isEmpty()) {
        userId =  BabyUtils.getServerId(Application.get().getApplicationContext());
        papiObjectCasted.setUserId(userId);
      }
    }
  }

  private static String getUserId(final Object papiObject) {
    String userId = null;
    if (papiObject instanceof PapiObject) {
      PapiObject papiObjectCasted = (PapiObject) papiObject;
      userId = papiObjectCasted.getUserId();
    }
    return userId;
  }

  /**
   * Shows a toast saying whether an entry was added or saved, based on the intent's extras.
   * @param context The application context.
   * @param intent The intent we are using.
   * @param toast The toast.  If it exists, we will update it.
   * @return The toast that was shown; the given toast if the intent has no extras.
   */
  public static Toast handleEntryAdded(final Context context, final Intent intent, Toast toast) {
    if (intent != null && intent.getExtras() != null) {
      // A missing flag reads as false, which shows "Entry saved".
      final boolean entryAdded = intent.getExtras().getBoolean("was_entry_added");
      // Reusing the existing toast replaces its text, so repeated calls show one toast rather than
      // queueing several.
      if (toast != null) {
        toast.setText(getMessage(entryAdded));
      } else {
        //create the toast if we have not
        toast = Toast.makeText(context, getMessage(entryAdded), Toast.LENGTH_SHORT);
      }
      toast.show();
    }
    // When the intent or its extras are null, the given toast, possibly null, is returned without
    // being shown.
    return toast;
  }

  /**
   * Gets the hour string from a long value.
   * @param hours The hours in long format.
   * @return The resulting string created.
   */
  private static String getHourString(final long hours) {
    if (hours > 0) {
      if (hours > 1) {
        return hours + " hours";
      } else {
        return hours + " hour";
      }
    }
    return "";
  }

  /**
   * Gets the minute string from a long value.
   * @param minutes The minutes in long format.
   * @return The resulting string created.
   */
  private static String getMinuteString(final long minutes) {
    if (minutes > 0) {
      if (minutes > 1) {
        return minutes + " mins";
      } else {
        return minutes + " min";
      }
    }
    return "";
  }

  /**
   * Gets the second string from a long value.
   * @param seconds The seconds in long format.
   * @return The resulting string created.
   */
  private static String getSecondString(final long seconds) {
    if (seconds > 0) {
      if (seconds > 1) {
        return seconds + " seconds";
      } else {
        return seconds + " second";
      }
    }
    return "";
  }

  /**
   * Gets the duration as a string.
   * @param allMilliseconds The milliseconds we wish to convert to a string.
   * @return The milliseconds converted to a string.
   */
  public static String getDurationString(final long allMilliseconds) {
    // Sub-second remainders are dropped. For example, 3,725,000 ms is 3725 s, which is 62 min with
    // 5 s left, which is 1 h with 2 min left, giving "1 hour 2 mins 5 seconds".
    long totalSeconds = allMilliseconds / 1000;
    long totalMinutes = totalSeconds / 60;
    long seconds = totalSeconds - totalMinutes * 60;
    long minutes = totalMinutes % 60;
    // Hours are not capped, so 90,000,000 ms gives "25 hours".
    long hours = totalMinutes / 60;
    return getDurationString(hours, minutes, seconds);
  }

  /**
   * Gets the duration as a string from its hour, minute and second parts.
   * @param hours The hours of the duration.
   * @param minutes The minutes of the duration.
   * @param seconds The seconds of the duration.
   * @return The duration as a string.
   */
  public static String getDurationString(final long hours, final long minutes,
      final long seconds) {
    StringBuilder string = new StringBuilder();
    boolean hoursAdded = false;
    boolean minutesAdded = false;

    String hourString = getHourString(hours);
    if (hourString != null && hourString.length() > 0) {
      string.append(hourString);
      hoursAdded = true;
    }

    String minuteString = getMinuteString(minutes);
    if (minuteString != null && minuteString.length() > 0) {
      if (hoursAdded) {
        string.append(" ");
      }
      string.append(minuteString);
      minutesAdded = true;
    }

    String secondString = getSecondString(seconds);
    if (secondString != null && secondString.length() > 0) {
      // A space goes in only when something is already written, so "1 hour 5 seconds" has no
      // double space when minutes are zero.
      if (minutesAdded || hoursAdded) {
        string.append(" ");
      }
      string.append(secondString);
    }
    final String result = string.toString();
    // Zero or negative parts are omitted. If every part is omitted, including for a negative
    // input, the fixed all-zero text is returned instead of an empty string.
    return !result.isEmpty() ? result : "0 hours 0 mins 0 seconds";
  }

  /**
   * Get the nursing tracker report
   * @param trackers The list of trackers
   * @param name The name of what was fed
   * @param date The date the report is about
   * @return The generated report
   */
  public static String getNursingReportEmail(final List<FeedingTracker> trackers,
                                             final String name, final long date) {
    String actualName = name;
    // A null name falls back to "Baby" in the report heading.
    if (actualName == null) {
      actualName = "Baby";
    }
    StringBuilder sb = new StringBuilder();
    StringBuilder feedingsSb = new StringBuilder();
    if (trackers != null) {
      int entryNumber = 1;
      for (FeedingTracker tracker : trackers) {
        // '&#8226' is the HTML character code for a bullet, which is used to denote entries.
        String feedingDuration = getDurationString(
            (tracker.getFeedingEnd() - tracker.getFeedingStart() - (long) tracker.getTotalPauseTime()));
        String nursedFrom = tracker.getFeedWhereFromId();
        // The source ID must not be null. "Solids" entries read "Ate for" and all others read "Fed
        // for".
        if (nursedFrom.equals("Solids")) {
          feedingsSb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + entryNumber
              + ": Ate for " + feedingDuration + " " + nursedFrom + " from: "
              + DateUtil.getDateTimeFromDate(tracker.getFeedingStart()) + " to "
              + DateUtil.getDateTimeFromDate(tracker.getFeedingEnd()) + "<br>");
        } else {
          feedingsSb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + entryNumber
              + ": Fed for " + feedingDuration + " " + nursedFrom + " from: "
              + DateUtil.getDateTimeFromDate(tracker.getFeedingStart()) + " to "
              + DateUtil.getDateTimeFromDate(tracker.getFeedingEnd()) + "<br>");
        }
        // Blank or whitespace-only notes add only the spacing, so entries stay evenly separated.
        if (tracker.getNotes() == null || tracker.getNotes().trim().equals("")) {
          feedingsSb.append("<br><br>");
        } else {
          feedingsSb.append("Notes: " + tracker.getNotes() + "<br><br>");
        }
        entryNumber++;
      }
    }
    sb.append("<html>")
        .append("<body><table border=\"0\" align=\"left\">")
        .append("<font color=\"Black\"><b>Nursing Report for "
            + DateUtil.getStringFromDay(date) + "</font><br></b> "
            + actualName
            + " nursed for a total of "
            + TrackerUtil.getDurationString(FeedingTracker.getTotalElapsedTime(trackers))
            + "</b><br><br><td><ul>")
        .append(feedingsSb.toString())
        .append("</ul></td></table></body></html>");
    return sb.toString();
  }

  /**
   * Get the feeding report email
   * @param trackers The list of trackers
   * @param name The name of what was fed
   * @param date The date the report is about
   * @return The generated report
   */
  public static String getFeedingReportEmail(final List<FeedingTracker> trackers,
                                             final String name, final long date) {
    String toName = name;
    // A null name falls back to "Baby" in the report heading.
    if (toName == null) {
      toName = "Baby";
    }
    StringBuilder sb = new StringBuilder();
    StringBuilder feedingsSb = new StringBuilder();
    if (trackers != null) {
      int entryNumber = 1;
      for (FeedingTracker tracker : trackers) {
        // '&#8226' is the HTML character code for a bullet, which is used to denote entries.
        String feedingDuration = getDurationString(
            (tracker.getFeedingEnd() - tracker.getFeedingStart() - (long) tracker.getTotalPauseTime()));
        String nursedFrom = tracker.getFeedWhereFromId();
        // The source ID must not be null. "Solids" entries read "Ate for" and all others read "Fed
        // for".
        if (nursedFrom.equals("Solids")) {
          feedingsSb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + entryNumber
              + ": Ate for " + feedingDuration + " " + nursedFrom + " from: "
              + DateUtil.getDateTimeFromDate(tracker.getFeedingStart()) + " to "
              + DateUtil.getDateTimeFromDate(tracker.getFeedingEnd()) + "<br>");
        } else {
          feedingsSb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#8226; Entry #" + entryNumber
              + ": Fed for " + feedingDuration + " " + nursedFrom + " from: "
              + DateUtil.getDateTimeFromDate(tracker.getFeedingStart()) + " to "
              + DateUtil.getDateTimeFromDate(tracker.getFeedingEnd()) + "<br>");
        }
        // Blank or whitespace-only notes add only the spacing, so entries stay evenly separated.
        if (tracker.getNotes() == null || tracker.getNotes().trim().equals("")) {
          feedingsSb.append("<br><br>");
        } else {
          feedingsSb.append("Notes: " + tracker.getNotes() + "<br><br>");
        }
        entryNumber++;
      }
    }
    sb.append("<html>")
        .append("<body><table border=\"0\" align=\"left\">")
        .append("<font color=\"Black\"><b>Feeding Report for "
            + DateUtil.getStringFromDay(date) + "</font><br></b> "
            + toName
            + " consumed a total of "
            + FeedingTracker.getTotalFoodAmount(trackers)
            + "</b><br><br><td><ul>")
        .append(feedingsSb.toString())
        .append("</ul></td></table></body></html>");
    return sb.toString();
  }

  /**
   * Determines if the current user has permission to edit the object.
   * @param context The application context.
   * @param baby The baby that this object will be sent to.
   * @param object The object that we are trying to edit.
   * @return Whether or not the user has permission to edit this entry.
   */
  public static boolean hasPermissionToEdit(final Context context, final Babies baby,
      final Object object) {
    // With no context or baby, editing is always refused.
    if (context == null || baby == null) {
      return false;
    }

    // Access levels -1 and 0 allow editing any entry. Any other level allows editing only entries
    // the current user owns.
    final boolean isSync = baby.getAccessLevel() == -1;
    final boolean isShared = baby.getAccessLevel() == 0;
    if (isSync || isShared) {
      return true;
    } else {
      return isOwnerOfEntry(context, object);
    }
  }

  /**
   * Gets a message to display for why the user does not have access to edit a shared entry.
   * @param context The application context.
   * @param baby The shared baby that we are testing for.
   * @param object The object that we are trying to edit.
   * @return A message saying they do not have access or the user does not own the entry.
   */
  public static String getEditAccessDeniedString(final Context context, final Babies baby,
      final Object object) {
    // The "own entries" wording is used only when the baby has write access and the entry belongs
    // to someone else. Every other case, including an owned entry, gets the general message.
    if (baby != null && baby.hasWriteAccess()) {
      if (!isOwnerOfEntry(context, object)) {
        return "You can only edit your own entries";
      }
    }
    return "You do not have the permissions to edit this entry";
  }

  public static List<String> getOzList() {
    BigDecimal lowerBound = BigDecimal.ZERO;
    BigDecimal upperBound = new BigDecimal("12.5");
    BigDecimal interval = new BigDecimal("0.5");
    return getNumbersBetween(lowerBound, upperBound, interval);
  }

  public static List<String> getMlList() {
    BigDecimal lowerBound = BigDecimal.ZERO;
    // Ends at 500.5 with a 0.5 step, giving 1002 entries from "0.0" to "500.5".
    BigDecimal upperBound = new BigDecimal("500.5");
    BigDecimal interval = new BigDecimal("0.5");
    return getNumbersBetween(lowerBound, upperBound, interval);
  }

  public static double getNearestMl(final double amount) {
    List<String> mlList = getMlList();
    return getNearest(mlList, amount);
  }

  /**
   * Returns the list entry closest to amount. A null or empty list, or any entry that does not
   * parse as a double, returns amount unchanged.
   */
  public static double getNearest(List<String> list, final double amount) {
    if (list == null || list.isEmpty()) {
      return amount;
    }
    double min = Double.MAX_VALUE;
    String closestStr = list.get(0);

    try {
      for (String s : list) {
        double parsedString = Double.parseDouble(s);
        double diff = Math.abs(amount - parsedString);

        // A strict comparison keeps the earlier entry on a tie, so 0.25 against the ounce list
        // gives 0.0 rather than 0.5.
        if (diff < min) {
          min = diff;
          closestStr = s;
        }
      }
      return Double.parseDouble(closestStr);
    } catch (NumberFormatException e) {
      return amount;
    }

  }

  public static double getNearestOz(final double amount) {
    List<String> ozList = getOzList();
    return getNearest(ozList, amount);
  }

  /**
   * Gives ten entries, "0.0" through "0.9".
   */
  public static String[] get0_0to0_9() {
    List<String> list = getNumbersBetween(new BigDecimal("0.0"), new BigDecimal("0.9"),
        new BigDecimal("0.1"));
    return list.toArray(new String[list.size()]);
  }

  public static String[] getAmountArray(final int device) {
    // 0 selects ounces, anything else milliliters
    if (device == 0) {
      List<String> ozList = getOzList();
      return ozList.toArray(new String[ozList.size()]);
    } else {
      List<String> mlList = getMlList();
      return mlList.toArray(new String[mlList.size()]);
    }
  }

  /**
   * Builds the inclusive list from lowerBound to upperBound in interval steps, formatted to one
   * decimal place. BigDecimal keeps steps exact, so 0 to 12.5 by 0.5 ends on exactly 12.5 and
   * gives 26 entries ("0.0" to "12.5"). The upper bound is included only if a step lands on or
   * below it.
   */
  private static List<String> getNumbersBetween(final BigDecimal lowerBound,
      final BigDecimal upperBound, final BigDecimal interval) {
    List<String> numberList = new ArrayList<String>();
    BigDecimal currentValue = lowerBound;
    // DecimalFormat uses a fixed '.' decimal separator, since getNearest reads entries back with
    // Double.parseDouble.
    DecimalFormat df = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));

    while (currentValue.compareTo(upperBound) <= 0) {
      numberList.add(df.format(currentValue.doubleValue()));
      currentValue = currentValue.add(interval);
    }

    return numberList;
  }

  /**
   * Sets the GUID to the provided guid.
   * @param guid The new guid to set GUID.
   */
  public static void setGuid(final String guid) {
    GUID = guid;
  }

  /**
   * Sets the User ID to the provided userId to set up the user id.
   * @param userId The user id to use to replace our current USERID.
   */
  public static void setUserId(final String userId) {
    USERID = userId;
  }

  /**
   * Converts the milliliter amount to an ounce equivalent.
   * @param ml The milliliter measurement.
   * @return The resulting ounce measurement.
   */
  public static double convertMlToOunces(final double ml) {
    // Divides by 29.5735 ml per ounce, so 59.147 ml gives 2.0 ounces.
    return ml / 29.5735;
  }

  /**
   * Converts the ounces to ml.
   * @param ounces The ounces to convert.
   * @return The converted ounces in ml.
   */
  public static double convertOuncesToMl(final double ounces) {
    // Multiplies by the same 29.5735 factor, so 2 ounces gives 59.147 ml.
    return ounces * 29.5735;
  }

  /**
   * Gets the message to display on the toast.
   * @param entryAdded Whether or not an entry was added.
   * @return The message to return based on whether or not an entry was added.
   */
  private static String getMessage(final boolean entryAdded) {
    if (entryAdded) {
      return ENTRY_ADDED_MESSAGE;
    } else {
      return ENTRY_SAVED_MESSAGE;
    }
  }
}
