package com.beltenex.baby.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date and duration helpers shared by the trackers, the baby profile screens and the server sync.
 */
public class DateUtil {

    private static final long MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1);
    private static final long MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;

    /** Server dates look like "2016-01-01T16:00:00.000Z"; older feeds drop the millis or the zone. */
    private static final String[] SERVER_DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    /** .NET style "/Date(1451664000000)/" or "/Date(1451664000000+0000)/". */
    private static final Pattern MS_JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

    private DateUtil() {
    }

    public static Calendar getNow() {
        return Calendar.getInstance();
    }

    public static long getNowInMillis() {
        return System.currentTimeMillis();
    }

    /** Milliseconds as "1 hr 5 mins", "45 mins" or "30 secs" (under a minute). */
    public static String convertMillisecondsToDisplayString(long millis) {
        if (millis < 0) {
            millis = 0;
        }
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0) {
            return hours + (hours == 1 ? " hr " : " hrs ") + minutes + (minutes == 1 ? " min" : " mins");
        }
        if (minutes > 0) {
            return minutes + (minutes == 1 ? " min" : " mins");
        }
        return seconds + (seconds == 1 ? " sec" : " secs");
    }

    /** Milliseconds as "h:mm" hours, e.g. "1:05 hrs", or "45 mins" under an hour. */
    public static CharSequence getTotalDurationAsString(long millis) {
        long totalMinutes = Math.max(0, millis) / (60 * 1000);
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        if (hours < 1) {
            return minutes + (minutes == 1 ? " min" : " mins");
        }
        return String.format(Locale.US, "%d:%02d %s", hours, minutes, hours == 1 && minutes == 0 ? "hr" : "hrs");
    }

    /** The span between two times as words, e.g. "2 hours and 5 minutes". */
    public static String getTimeElapsed(long startTime, long endTime) {
        long totalMinutes = Math.abs(endTime - startTime) / (60 * 1000);
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        String hourText = hours + (hours == 1 ? " hour" : " hours");
        String minuteText = minutes + (minutes == 1 ? " minute" : " minutes");
        if (hours == 0) {
            return minuteText;
        }
        if (minutes == 0) {
            return hourText;
        }
        return hourText + " and " + minuteText;
    }

    /** Time of day without a leading zero, e.g. "9:05 AM". */
    public static String getTimeFromCalendar(Calendar calendar) {
        String time = new SimpleDateFormat("hh:mm a", Locale.US).format(calendar.getTime());
        return time.startsWith("0") ? time.substring(1) : time;
    }

    /** Time of day of a millisecond timestamp without a leading zero, e.g. "9:05 AM". */
    public static String getDateTimeFromDate(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return getTimeFromCalendar(cal);
    }

    /** e.g. "March 4, 2021". */
    public static String getStringFromDay(long day) {
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date(day));
    }

    /** e.g. "Thursday, March 4" (no "th"/"st" suffix on the day). */
    public static String getDateStringNoSuffix(long day) {
        return new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date(day));
    }

    /** Seconds from start to end (negative when end is before start). */
    public static long getElapsedTime(Calendar start, Calendar end) {
        return (end.getTimeInMillis() - start.getTimeInMillis()) / 1000;
    }

    /** Whole years from birth to the given date. */
    public static int getAgeInYears(Calendar birth, Calendar at) {
        int years = at.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (at.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (at.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && at.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    /** Whole calendar months from birth to the entry date (0 in the first month). */
    public static int getNumMonthsFromEntryDate(Calendar entryDate, Calendar birthday) {
        int months = (entryDate.get(Calendar.YEAR) - birthday.get(Calendar.YEAR)) * 12
                + entryDate.get(Calendar.MONTH) - birthday.get(Calendar.MONTH);
        if (entryDate.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return Math.max(months, 0);
    }

    /** Whole weeks of age for a date of birth in milliseconds (0 before birth). */
    public static long getCurrentWeek(long dob) {
        long age = getNowInMillis() - dob;
        return age <= 0 ? 0 : age / MILLIS_PER_WEEK;
    }

    /** Text for a baby not born yet, e.g. "Due in 3 weeks", "Due in 2 days", "Due Today!". */
    public static CharSequence getPrebirthString(Calendar dueDate) {
        long days = daysBetween(getNow(), dueDate);
        if (days <= 0) {
            return "Due Today!";
        }
        if (days < 14) {
            return "Due in " + days + (days == 1 ? " day" : " days");
        }
        long weeks = days / 7;
        return "Due in " + weeks + " weeks";
    }

    /**
     * Age at a date: "Birthday" on the day of birth, then days, weeks (under 3 months), months
     * (under 2 years) and years with months.
     */
    public static String getDisplayAgeString(Calendar birth, Calendar at) {
        long days = daysBetween(birth, at);
        if (days <= 0) {
            return "Birthday";
        }
        if (days < 7) {
            return days + (days == 1 ? " day old" : " days old");
        }
        int months = getNumMonthsFromEntryDate(at, birth);
        if (months < 3) {
            long weeks = days / 7;
            return weeks + (weeks == 1 ? " week old" : " weeks old");
        }
        if (months < 24) {
            return months + " months old";
        }
        int years = months / 12;
        int rest = months % 12;
        if (rest == 0) {
            return years + " years old";
        }
        return years + " years " + rest + (rest == 1 ? " month old" : " months old");
    }

    /** The content feed's age key for a date of birth: "Newborn", "Week n", "One Year" or "Month n". */
    public static String getContentAgeRangeForBabyDob(Calendar dob) {
        if (dob == null) {
            return null;
        }
        Calendar now = getNow();
        long weeks = daysBetween(dob, now) / 7;
        int months = getNumMonthsFromEntryDate(now, dob);
        if (weeks < 1) {
            return "Newborn";
        }
        if (weeks < 52) {
            return "Week " + weeks;
        }
        if (months < 13) {
            return "One Year";
        }
        return "Month " + months;
    }

    /**
     * The feed age key for the baby's age, taken from the given keys: the exact key when present,
     * otherwise the latest key of the same kind (week or month) not after the age. Null when none fits.
     */
    public static String getContentAgeRangeForBabyDob(Calendar dob, List<String> ageStrings) {
        if (dob == null || ageStrings == null) {
            return null;
        }
        Calendar now = getNow();
        long weeks = daysBetween(dob, now) / 7;
        int months = getNumMonthsFromEntryDate(now, dob);
        String wanted = getContentAgeRangeForBabyDob(dob);
        String best = null;
        int bestNumber = -1;
        String prefix = weeks < 52 ? "week " : "month ";
        long limit = weeks < 52 ? weeks : months;
        for (String key : ageStrings) {
            String lower = key.trim().toLowerCase(Locale.US);
            if (lower.equals(wanted.toLowerCase(Locale.US))) {
                return key;
            }
            if (lower.startsWith(prefix)) {
                try {
                    int number = Integer.parseInt(lower.substring(prefix.length()).trim());
                    if (number <= limit && number > bestNumber) {
                        bestNumber = number;
                        best = key;
                    }
                } catch (NumberFormatException ignored) {
                    // not a numbered key
                }
            }
        }
        return best;
    }

    /** Milliseconds since 1970 for a server date; dates without a zone are read as local time. 0 if unreadable. */
    public static long getUtcFromServerDate(String serverDate) {
        return parseServerDate(serverDate, TimeZone.getDefault());
    }

    /** Milliseconds since 1970 for a server date; dates without a zone are read as UTC. 0 if unreadable. */
    public static long getUtcFromServerDateUtc(String serverDate) {
        return parseServerDate(serverDate, TimeZone.getTimeZone("UTC"));
    }

    private static long parseServerDate(String serverDate, TimeZone zone) {
        if (serverDate == null) {
            return 0;
        }
        String text = serverDate.trim();
        Matcher matcher = MS_JSON_DATE.matcher(text);
        if (matcher.matches()) {
            return Long.parseLong(matcher.group(1));
        }
        for (String pattern : SERVER_DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(zone);
            format.setLenient(false);
            try {
                Date date = format.parse(text);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return 0;
    }

    /** Calendar days from one date to another, counted between local midnights. */
    private static long daysBetween(Calendar from, Calendar to) {
        Calendar a = midnight(from);
        Calendar b = midnight(to);
        long offsetA = a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
        long offsetB = b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
        return Math.round(((b.getTimeInMillis() + offsetB) - (a.getTimeInMillis() + offsetA)) / (double) MILLIS_PER_DAY);
    }

    private static Calendar midnight(Calendar cal) {
        Calendar copy = (Calendar) cal.clone();
        copy.set(Calendar.HOUR_OF_DAY, 0);
        copy.set(Calendar.MINUTE, 0);
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        return copy;
    }
}
