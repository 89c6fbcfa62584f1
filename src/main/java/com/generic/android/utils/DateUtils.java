package com.generic.android.utils;

import android.text.TextUtils;
import android.util.SparseIntArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A set of helper methods for execution of the date/time operations, like calculating time
 * difference, getting the current time stamp in the format of ISO-8601, etc.
 */
public final class DateUtils {

    /**
     * Calendar DAY_OF_WEEK field constants in the standard week order, starting from
     * {@link Calendar#MONDAY}.
     */
    private static final int[] ORDERED_DAYS = {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
    };

    /**
     * Calendar's MONTH field constants in the Gregorian calendar, starting from 0.
     */
    private static final int[] ORDERED_MONTHS = {
            Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL, Calendar.MAY,
            Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER,
            Calendar.NOVEMBER, Calendar.DECEMBER, Calendar.UNDECIMBER
    };

    /**
     * Mark placed between date and time parts in the date/time string.
     */
    private static final String ISO_8601_DATE_TIME_DELIMITER = "T";

    /**
     * Designates the zero offset (UTC time) in the date/time string.
     */
    private static final String ISO_8601_OFFSET_PREFIX_ZERO = "Z";

    /**
     * Prefix for the offset values greater than UTC.
     */
    private static final String ISO_8601_OFFSET_PREFIX_PLUS = "+";

    /**
     * Prefix for the offset values lower than UTC.
     */
    private static final String ISO_8601_OFFSET_PREFIX_MINUS = "-";

    /**
     * Format for the date part of the ISO 8601 date/time string. <code>
     * year</code>, <code>month</code>, <code>day</code>, e.g. 2014-06-25.
     */
    private static final String ISO_8601_DATE_FORMAT = "%1$04d-%2$02d-%3$02d";

    /**
     * Format of the time part for the ISO 8601 date/time string. <code>
     * hours</code>, <code>minutes</code>, <code>seconds</code>, <code>milliseconds</code>.
     */
    private static final String ISO_8601_TIME_FORMAT = "%1$02d-%2$02d-%3$02d-%4$03d";

    /**
     * Format of the time-offset part for the ISO 8601 date/time string. <code>
     * prefix</code>, <code>hours</code>, and <code>minutes</code>.
     */
    private static final String ISO_8601_OFFSET_FORMAT = "%1$s%2$02d-%3$02d";

    /**
     * Default format for displaying long date value.
     */
    private static final String DEFAULT_FORMAT_LONG = "EEEE d MMMM yyyy";

    /**
     * Default format for displaying date value like <code>07/04/2009</code>.
     */
    private static final String DEFAULT_FORMAT_SHORT = "dd/MM/yyyy";

    /**
     * Number of seconds in a minute.
     */
    private static final int NUMBER_SECONDS_IN_MINUTE = 60;

    /**
     * Number of months in an year.
     */
    private static final int NUMBER_MONTHS_IN_YEAR = 12;

    /**
     * Number of milliseconds in a minute.
     */
    private static final int NUMBER_MILLISECONDS_IN_MINUTE = 60000;

    /**
     * Number of milliseconds in an hour.
     */
    private static final int NUMBER_MILLISECONDS_IN_HOUR = 3600000;

    /**
     * Regular expression for parsing date/time in the format of ISO 8601, without morphology and
     * time-offset info. The indexes of extracted groups from the whole regular expression:
     * <ul>
     * <li>0: whole pattern</li>
     * <li>1: date parts delimiter; could be empty</li>
     * <li>2: year of the date</li>
     * <li>3: week in the date's year</li>
     * <li>4: ordinal day of the week; could be absent, though</li>
     * </ul>
     */
    private static final Pattern ISO_8601_DATE_WEEK = Pattern
            .compile("(?=\\b\\d{4}(-?)W)" + // date pattern start
                    "(?>(\\d{4})\\1W)" + // year part: 'yyyy' + (delimiter)
                    "(\\d{2})" + // 'ww' value
                    "(?:\\1(\\d))?" + // delimiter + ordinal day (could be absent)
                    "(?=T|\\b)"); // date pattern end

    /**
     * Regular expression for parsing date/time in the format of ISO 8601, without morphology nd
     * time-offset info. The indexes of extracted groups from the whole regular expression:
     * <ul>
     * <li>0: whole pattern</li>
     * <li>1: date parts delimiter; could be empty</li>
     * <li>2: year of the date</li>
     * <li>3: ordinal day in the date's year</li>
     * </ul>
     */
    private static final Pattern ISO_8601_DATE_ORDINAL = Pattern
            .compile("(?=\\b\\d{4}(-?)\\d{3})" + // date pattern start
                    "(?>(\\d{4})\\1)" + // year part: 'yyyy' + (delimiter)
                    "(\\d{3})" + // 'ddd' value
                    "(?=T|\\b)"); // date pattern end

    /**
     * Regular expression for parsing date/time in the format of ISO 8601, without morphology and
     * time-offset info. The indexes of extracted groups from the whole regular expression:
     * <ul>
     * <li>0: whole pattern</li>
     * <li>1: date parts delimiter; could be empty</li>
     * <li>2: year of the date</li>
     * <li>3: month of the year</li>
     * <li>4: day of the month; could be absent, though</li>
     * </ul>
     */
    private static final Pattern ISO_8601_DATE_STANDARD = Pattern
            .compile("(?=\\b\\d{4}(-?))" + // date pattern start
                    "(?=(?:\\d{4}\\1\\d{2}\\1\\d{2})|(?:\\d{4}-\\d{2}))" + // sequence of the
                                                                           // followed digits
                    "(?>(\\d{4})\\1)" + // year part: 'yyyy' + (delimiter)
                    "(\\d{2})" + // 'MM' value
                    "(?:\\1(\\d{2}))?" + // delimiter + 'dd' value (could be absent)
                    "(?=T|\\b)"); // date pattern end

    /**
     * Regular expression for parsing date/time in the format of ISO 8601, without morphology, date
     * and time-offset info. The indexes of extracted groups from the whole regular expression:
     * <ul>
     * <li>0: whole pattern</li>
     * <li>1: time parts delimiter; could be empty</li>
     * <li>2: hours</li>
     * <li>3: minutes; could be absent, though</li>
     * <li>4: seconds; could be absent, though</li>
     * <li>5: fraction for seconds; could be absent, though</li>
     * </ul>
     */
    private static final Pattern ISO_8601_TIME_STANDARD = Pattern
            .compile("(?=T\\d{2}([:\\.,-]?))" + // time part + followed parts delimiter
                    "(?>T(\\d{2})" + // hours ('hh' value)
                    "(?>\\1(\\d{2})" + // minutes parts delimiter + 'mm' value
                    "(?>\\1(\\d{2}))?)?)" + // seconds parts delimiter + 'ss' value
                    "(?:[\\.,](\\d+))?" + // time portion fraction
                    "(?=Z|\\+|\\-|\\b)"); // time pattern end

    /**
     * Regular expression for parsing date/time in the format of ISO 8601, without morphology, date
     * and time info. The indexes of extracted groups from the whole regular expression:
     * <ul>
     * <li>0: whole pattern</li>
     * <li>1: zone offset parts delimiter; could be empty</li>
     * <li>2: prefix of the time-offset + morphology</li>
     * <li>3: hours; could be absent, though</li>
     * <li>4: minutes; could be absent, though</li>
     * </ul>
     */
    private static final Pattern ISO_8601_TIME_OFFSET = Pattern
            .compile("(?=(?:[Z\\+\\-](?:\\d{2}([:\\.,\\-]?))?))" + // time-offset part +
                                                                // followed parts
                                                                // delimiter
                    "([Z\\+\\-]?)" + // prefix of the time-offset + morphology
                    "(?:(\\d{2})" + // hours ('hh' value)
                    "(?:\\1(\\d{2}))?)?" + // parts delimiter + 'mm' value (could be absent too)
                    "(?=T|\\b)"); // time pattern end

    /**
     * Entry pairs for days, where key represents the Calendar value and value represents the
     * standard ordinal day of the week (1 for Monday, ..., 7 for Sunday).
     * 
     * @see #DAYS_STANDARD_TO_US
     */
    private static final SparseIntArray DAYS_US_TO_STANDARD = reverseEntryPairs(fillOrderedValues(ORDERED_DAYS));

    /**
     * Entry pairs for months, where key represents the Calendar months (0 for January, 1 for
     * February, etc.) and value represents the Gregorian months numbers (1 for January, 2 for
     * February, etc.).
     * 
     * @see #MONTHS_ORDINAL_TO_CONSTANT
     */
    private static final SparseIntArray MONTHS_CONSTANT_TO_ORDINAL = reverseEntryPairs(fillOrderedValues(ORDERED_MONTHS));

    /**
     * Entry pairs for days, where key represents the standard ordinal day of the week (1 for
     * Monday, ..., 7 for Sunday) and value represents the Calendar value.
     * 
     * @see #DAYS_US_TO_STANDARD
     */
    private static final SparseIntArray DAYS_STANDARD_TO_US = fillOrderedValues(ORDERED_DAYS);

    /**
     * Entry pairs for months, where key represents the Gregorian months numbers (1 for January,
     * 2 for February, etc.) and value represents the Calendar months (0 for January, 1 for
     * February, etc.).
     * 
     * @see #MONTHS_CONSTANT_TO_ORDINAL
     */
    private static final SparseIntArray MONTHS_ORDINAL_TO_CONSTANT = fillOrderedValues(ORDERED_MONTHS);

    /**
     * Universal UTC time zone for usage.
     */
    public static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * Private constructor to prohibit instantiation.
     */
    private DateUtils() {
        // Throws so that even reflective construction fails; the class holds only static helpers.
        throw new UnsupportedOperationException();
    }

    /**
     * Maps ordinal positions starting from 1 to the passed values.
     * 
     * @param values
     *            Values in the required order.
     * @return Entry pairs with the ordinal position as a key.
     */
    private static SparseIntArray fillOrderedValues(int[] values) {
        // Keys are 1-based positions. For ORDERED_DAYS, key 1 maps to Calendar.MONDAY (2) and key
        // 7 maps to Calendar.SUNDAY (1).
        final SparseIntArray result = new SparseIntArray(values.length);

        for (int i = 0; i < values.length; i++) {
            result.put(i + 1, values[i]);
        }

        return result;
    }

    /**
     * Swaps keys and values of the passed entry pairs.
     * 
     * @param source
     *            Entry pairs to reverse.
     * @return New instance with reversed entry pairs.
     */
    private static SparseIntArray reverseEntryPairs(SparseIntArray source) {
        // Needs distinct source values: a duplicate value would keep only the last key. The
        // reversed day table maps Calendar.SUNDAY (1) to 7.
        final SparseIntArray result = new SparseIntArray(source.size());

        for (int i = 0; i < source.size(); i++) {
            result.put(source.valueAt(i), source.keyAt(i));
        }

        return result;
    }

    /**
     * Looks up the value for the passed key.
     * 
     * @param array
     *            Entry pairs to search in.
     * @param key
     *            Key to look up.
     * @return The found value or -1 if the key is absent.
     */
    private static int getCalendarValue(SparseIntArray array, int key) {
        // -1 is a safe "absent" marker because every key and value in these tables is zero or
        // greater.
        return array.get(key, -1);
    }

    /**
     * Converts a Calendar DAY_OF_WEEK constant to the Monday-first ordinal 1..7, so
     * Calendar.SUNDAY (1) gives 7. Any other input gives -1.
     */
    public static int getDayOfWeekUsToStandard(int calendarDay) {
        return getCalendarValue(DAYS_US_TO_STANDARD, calendarDay);
    }

    /**
     * Inverse of the above: 1 gives Calendar.MONDAY (2) and 7 gives Calendar.SUNDAY (1). Values
     * outside 1..7 give -1.
     */
    public static int getDayOfWeekStandardToUs(int ordinalDay) {
        return getCalendarValue(DAYS_STANDARD_TO_US, ordinalDay);
    }

    /**
     * Converts specific {@link Calendar} month field constant to the equivalent ordinal number of
     * month for the Gregorian calendar. For instance, calendar constants start numeration from <code>
     * 0</code> like 0 - January, 1 - February, ... 11 - December, and ordinal numbers for the
     * Gregorian calendar starts from <code>1</code> like 1 - January, 2 - February, ... 12 -
     * December. For instance,
     * <ul>
     * <li>getMonthOrdinal(0) = 1</li>
     * <li>getMonthOrdinal(5) = 6</li>
     * <li>getMonthOrdinal(11) = 12</li>
     * <li>getMonthOrdinal(20) = -1</li>
     * </ul>
     * 
     * @param calendarMonth
     *            Month in the Gregorian calendar.
     * @return The equivalent ordinal number of this month within one year. -1 if the passed argument
     *         is not a valid Gregorian calendar month number.
     */
    public static int getMonthOrdinal(int calendarMonth) {
        // The table also holds Calendar.UNDECIMBER, so an input of 12 returns 13. Only inputs
        // outside 0..12 return -1.
        return getCalendarValue(MONTHS_CONSTANT_TO_ORDINAL, calendarMonth);
    }

    /**
     * Converts specific ordinal number of month to the equivalent {@link Calendar} field constant
     * for the Gregorian calendar. For instance, calendar constants start numeration from <code>
     * 0</code> like 0 - January, 1 - February, ... 11 - December, and ordinal numbers for the
     * Gregorian calendar starts from <code>1</code> like 1 - January, 2 - February, ... 12 -
     * December. For instance,
     * <ul>
     * <li>getMonthCalendar(1) = 0</li>
     * <li>getMonthCalendar(6) = 5</li>
     * <li>getMonthCalendar(12) = 11</li>
     * <li>getMonthCalendar(0) = -1</li>
     * <li>getMonthCalendar(20) = -1</li>
     * </ul>
     * 
     * @param gregorianMonth
     *            Ordinal month in a year.
     * @return Number of the calendar month within one year. -1 if the passed argument is not a valid
     *         Gregorian calendar month number.
     */
    public static int getMonthCalendar(int gregorianMonth) {
        // Because UNDECIMBER is in the table, 13 returns 12. Only inputs outside 1..13 return -1.
        return getCalendarValue(MONTHS_ORDINAL_TO_CONSTANT, gregorianMonth);
    }

    /**
     * Shifts specific date in time by the defined number of months.
     * 
     * @param date
     *            Date to shift.
     * @param shiftNumber
     *            Number of months to apply for the <code>date</code>.
     * @return New instance of {@link Date}, which is shifted by <code>shiftNumber</code> of months.
     */
    public static Date shiftTimeByMonths(Date date, int shiftNumber) {
        // Uses the device's default time zone. Calendar.add clamps the day to the target month's
        // length, so Jan 31 plus one month gives the last day of February.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, shiftNumber);
        return calendar.getTime();
    }

    /**
     * Calculates difference of two dates by months.
     * 
     * @param dateOne
     *            First date to compare.
     * @param dateTwo
     *            Second date to compare.
     * @return Amount of months between two dates.
     */
    public static int getAgeInMonths(long dateOne, long dateTwo) {
        // Years times 12 plus the leftover months; the day remainder is dropped. For example, 2
        // years, 3 months and 20 days gives 27.
        int[] timeDiff = getTimeDifference(dateOne, dateTwo);
        return timeDiff[0] * NUMBER_MONTHS_IN_YEAR + timeDiff[1];
    }

    /**
     * Calculates difference between two time-stamps.
     * 
     * @param dateOne
     *            First date to compare.
     * @param dateTwo
     *            Second date to compare.
     * @return Array of the years, months and days between the older and the younger dates.
     */
    public static int[] getTimeDifference(long dateOne, long dateTwo) {
        // Argument order does not matter, because the earlier stamp always becomes "older".
        GregorianCalendar older = pickFirstCalendar(dateOne, dateTwo);
        GregorianCalendar younger = pickLastCalendar(dateOne, dateTwo);
        return getTimeDifference(older, younger);
    }

    /**
     * Calculates difference in years, months and days between two calendars.
     * 
     * @param older
     *            The older date.
     * @param younger
     *            The younger date.
     * @return Array of the years, months and days between the dates.
     */
    private static int[] getTimeDifference(GregorianCalendar older, GregorianCalendar younger) {
        final int dayOlder = older.get(Calendar.DAY_OF_MONTH);
        final int dayYounger = younger.get(Calendar.DAY_OF_MONTH);
        final int monthOlder = older.get(Calendar.MONTH);
        int monthYounger = younger.get(Calendar.MONTH);
        final int yearOlder = older.get(Calendar.YEAR);
        final int yearYounger = younger.get(Calendar.YEAR);

        final int[] timeDiff = {
                yearYounger - yearOlder, monthYounger - monthOlder, dayYounger - dayOlder
        };

        // Borrows a month when the younger day-of-month is smaller. Example, Jan 31 to Mar 1: the
        // raw difference 0y 2m -30d becomes 1 month and 31 + 1 - 31 = 1 day.
        if (timeDiff[2] < 0) {
            --timeDiff[1];
            // monthYounger is lowered too, so the year borrow below works from the adjusted month.
            --monthYounger;
            // The length of the borrowed month comes from the older date's month.
            final int daysNumber = older.getActualMaximum(Calendar.DAY_OF_MONTH);
            timeDiff[2] = daysNumber + dayYounger - dayOlder;
        }

        // Borrows a year when the month difference is negative. Example, Nov 2013 to Feb 2014: 1y
        // -9m becomes 0y and 12 + 1 - 10 = 3 months.
        if (timeDiff[1] < 0) {
            --timeDiff[0];
            timeDiff[1] = NUMBER_MONTHS_IN_YEAR + monthYounger - monthOlder;
        }

        return timeDiff;
    }

    /**
     * Universal picking of one of two time-stamps by the passed value <code>needed</code>.
     * <u>Warning!!!</u> Use this only if you understand, what the <code>needed</code> value is
     * responsible for.
     * 
     * @param one
     *            First time-stamp.
     * @param another
     *            Second time-stamp.
     * @param needed
     *            false for older date, true for younger date.
     * @return Older or younger date from the passed two.
     */
    private static long pickTime(long one, long another, boolean needed) {
        // With needed false, one is returned when it is the earlier stamp. XOR with true inverts
        // the test, so the later stamp is returned. Equal stamps return another in both cases.
        return (((one < another) ^ needed)) ? one : another;
    }

    /**
     * Universal picking of one of two time-stamps as {@link GregorianCalendar} by the passed value
     * <code>needed</code>. <u>Warning!!!</u> Use this only if you understand, what the
     * <code>needed</code> value is responsible for.
     * 
     * @param one
     *            First time-stamp.
     * @param another
     *            Second time-stamp.
     * @param needed
     *            false for older date, true for younger date.
     * @return Older or younger date from the passed two.
     */
    private static GregorianCalendar pickCalendar(long one, long another, boolean needed) {
        // Uses the default time zone, so day and month boundaries in getTimeDifference follow the
        // device zone.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(pickTime(one, another, needed));
        return calendar;
    }

    /**
     * Picks the first older date from passed parameters.
     * 
     * @param dateOne
     *            First time-stamp.
     * @param dateTwo
     *            Second time-stamp.
     * @return Older date from the passed two.
     */
    public static long pickFirstTime(long dateOne, long dateTwo) {
        return pickTime(dateOne, dateTwo, false);
    }

    /**
     * Picks the last younger date from passed parameters.
     * 
     * @param dateOne
     *            First time-stamp.
     * @param dateTwo
     *            Second time-stamp.
     * @return Younger date from the passed two.
     */
    public static long pickLastTime(long dateOne, long dateTwo) {
        return pickTime(dateOne, dateTwo, true);
    }

    /**
     * Picks the first older {@link GregorianCalendar} from passed parameters.
     * 
     * @param dateOne
     *            First time-stamp.
     * @param dateTwo
     *            Second time-stamp.
     * @return Older date from the passed two.
     */
    public static GregorianCalendar pickFirstCalendar(long dateOne, long dateTwo) {
        return pickCalendar(dateOne, dateTwo, false);
    }

    /**
     * Picks the last younger {@link GregorianCalendar} from passed parameters.
     * 
     * @param one
     *            First time-stamp.
     * @param another
     *            Second time-stamp.
     * @return Younger date from the passed two.
     */
    public static GregorianCalendar pickLastCalendar(long one, long another) {
        return pickCalendar(one, another, true);
    }

    /**
     * Parses ISO 8601 date and time value to the {@link GregorianCalendar} with default UTC time zone.
     * A plain number is handled as milliseconds since the epoch.
     * 
     * @param value
     *            String representation of the date and time value to parse.
     * @return {@link GregorianCalendar} with corresponding time-stamp, or null if the value could
     *         not be parsed.
     */
    public static GregorianCalendar parseIso8601DateTime(String value) {
        GregorianCalendar calendar = null;

        if (!TextUtils.isEmpty(value)) {
            try {
                // Any string that parses as a long is taken as epoch milliseconds and skips ISO
                // parsing. So "20140625" is read as a millisecond count, not as a basic-format
                // date.
                final long time = Long.parseLong(value);
                calendar = new GregorianCalendar(DateUtils.UTC_TIME_ZONE);
                calendar.setTimeInMillis(time);
            } catch (NumberFormatException e) {
                boolean isDateCorrect = false;
                // time part is parsed only when the date contains a day
                boolean isDayDefined = true;
                // Marks where the next part must begin. Each part must match exactly there
                // (start() == searchIndex), so date, time and offset have to be contiguous.
                int searchIndex = 0;
                Matcher searcher;

                searcher = ISO_8601_DATE_WEEK.matcher(value);
                searcher.useTransparentBounds(true);
                // Week date form, e.g. "2014-W26-3" gives year 2014, week 26, ordinal day 3.
                if (searcher.find(searchIndex) && (searcher.start() == searchIndex)) {
                    final String yearValue = searcher.group(2);
                    final String weekNumberValue = searcher.group(3);

                    if (!TextUtils.isEmpty(yearValue) && !TextUtils.isEmpty(weekNumberValue)) {
                        isDateCorrect = true;
                        calendar = new GregorianCalendar(DateUtils.UTC_TIME_ZONE);
                        // Weeks start on Monday to match the 1..7 Monday-first day numbering. The
                        // minimal days in the first week stay at the locale default.
                        calendar.setFirstDayOfWeek(Calendar.MONDAY);

                        final String dayNumberValue = searcher.group(4);
                        final int year = Integer.parseInt(yearValue);
                        final int week = Integer.parseInt(weekNumberValue);
                        isDayDefined = !TextUtils.isEmpty(dayNumberValue);
                        // Without a day digit, the week's Monday (ordinal 1) is used. isDayDefined
                        // becomes false, so no time part is read.
                        final int day = isDayDefined ? Integer
                                .parseInt(dayNumberValue) : 1;

                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.WEEK_OF_YEAR, week);
                        // Maps the Monday-first ordinal to a Calendar constant, e.g. 3 gives
                        // Calendar.WEDNESDAY.
                        calendar.set(Calendar.DAY_OF_WEEK, getDayOfWeekStandardToUs(day));
                        searchIndex = searcher.end();
                    }
                }

                // Ordinal date form, e.g. "2014-176" or "2014176", meaning day 176 of 2014.
                if (!isDateCorrect && (calendar == null)) {
                    searcher.usePattern(ISO_8601_DATE_ORDINAL);
                    if (searcher.find(searchIndex) && (searcher.start() == searchIndex)) {
                        final String yearValue = searcher.group(2);
                        final String ordinalDayValue = searcher.group(3);

                        if (!TextUtils.isEmpty(yearValue) && !TextUtils.isEmpty(ordinalDayValue)) {
                            isDateCorrect = true;
                            calendar = new GregorianCalendar(DateUtils.UTC_TIME_ZONE);

                            final int year = Integer.parseInt(yearValue);
                            final int day = Integer.parseInt(ordinalDayValue);

                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.DAY_OF_YEAR, day);
                            searchIndex = searcher.end();
                        }
                    }
                }

                // Calendar date form, e.g. "2014-06-25". The lookahead accepts "yyyyMMdd" and
                // "yyyy-MM" but not "yyyyMM".
                if (!isDateCorrect && (calendar == null)) {
                    searcher.usePattern(ISO_8601_DATE_STANDARD);
                    if ((searcher.find(searchIndex)) && (searcher.start() == searchIndex)) {
                        final String yearValue = searcher.group(2);
                        final String monthValue = searcher.group(3);

                        if (!TextUtils.isEmpty(yearValue) && !TextUtils.isEmpty(monthValue)) {
                            isDateCorrect = true;

                            final String dayValue = searcher.group(4);
                            calendar = new GregorianCalendar(DateUtils.UTC_TIME_ZONE);

                            int year = Integer.parseInt(yearValue);
                            int month = Integer.parseInt(monthValue);
                            isDayDefined = !TextUtils.isEmpty(dayValue);
                            int day = isDayDefined ? Integer.parseInt(dayValue) : 1;

                            // The month is converted to a Calendar constant, e.g. "06" gives
                            // Calendar.JUNE (5).
                            calendar.set(year, getMonthCalendar(month), day);
                            searchIndex = searcher.end();
                        }
                    }
                }

                if (!isDateCorrect && (calendar == null)) {
                    calendar = null;
                } else if (isDateCorrect && isDayDefined && (searchIndex < value.length())) {
                    searcher.usePattern(ISO_8601_TIME_STANDARD);

                    // Once text follows the date, it must be a time part starting with 'T'.
                    // Anything else makes the whole parse return null.
                    if ((searcher.find(searchIndex)) && (searcher.start() == searchIndex)) {
                        searchIndex = searcher.end();

                        final String hoursValue = searcher.group(2);
                        final String minutesValue = searcher.group(3);
                        final String secondsValue = searcher.group(4);
                        final String fractionValue = searcher.group(5);

                        final int hours = TextUtils
                                .isEmpty(hoursValue) ? 0 : Integer.parseInt(hoursValue);
                        final int minutes = TextUtils.isEmpty(minutesValue) ? 0 : Integer
                                .parseInt(minutesValue);
                        final int seconds = TextUtils.isEmpty(secondsValue) ? 0 : Integer
                                .parseInt(secondsValue);
                        final long fraction = TextUtils.isEmpty(fractionValue) ? 0 : Long
                                .parseLong(fractionValue);
                        // The fraction is scaled by its digit count. ".5" gives 0.5 * 1000 = 500
                        // ms, and ".0123" gives round(12.3) = 12 ms.
                        final int milliseconds = (fraction > 0)
                                ? (int) Math.round((fraction / Math.pow(10, fractionValue.length())) * 1000)
                                : 0;

                        // With no offset, or with "Z", the time is taken as UTC.
                        TimeZone timeZone = DateUtils.UTC_TIME_ZONE;
                        String offset;
                        searcher.usePattern(ISO_8601_TIME_OFFSET);

                        if (searcher.find(searchIndex) && (searcher.start() == searchIndex)) {
                            offset = searcher.group(2);
                            final String offsetHoursValue = searcher.group(3);
                            final String offsetMinutesValue = searcher.group(4);
                            final int offsetHours = TextUtils.isEmpty(offsetHoursValue) ? 0
                                    : Integer.parseInt(offsetHoursValue);
                            final int offsetMinutes = TextUtils.isEmpty(offsetMinutesValue) ? 0
                                    : Integer.parseInt(offsetMinutesValue);
                            String sign = null;

                            // Only '+' and '-' build a custom zone, e.g. "+04:30" gives the ID
                            // "GMT+04:30". 'Z' or an empty prefix leave UTC.
                            if (offset.startsWith(ISO_8601_OFFSET_PREFIX_PLUS)) {
                                sign = ISO_8601_OFFSET_PREFIX_PLUS;
                            } else if (offset.startsWith(ISO_8601_OFFSET_PREFIX_MINUS)) {
                                sign = ISO_8601_OFFSET_PREFIX_MINUS;
                            }

                            if (sign != null) {
                                // TimeZone.getTimeZone returns GMT for an ID it cannot understand,
                                // so a malformed offset silently becomes UTC.
                                timeZone = TimeZone.getTimeZone(ExtraTextUtils.format("GMT%s%02d:%02d", sign,
                                        offsetHours, offsetMinutes));
                            }
                        }

                        // The zone is set before the time fields so that hours and minutes are
                        // taken in the parsed offset rather than in UTC.
                        calendar.setTimeZone(timeZone);
                        calendar.set(Calendar.HOUR_OF_DAY, hours);
                        calendar.set(Calendar.MINUTE, minutes);
                        calendar.set(Calendar.SECOND, seconds);
                        calendar.set(Calendar.MILLISECOND, milliseconds);
                    } else {
                        calendar = null;
                    }
                }
            }
        }

        return calendar;
    }

    /**
     * Appends the date value in the following format: <b>yyyy-mm-dd</b> (e.g. 2013-06-25).
     * 
     * @param calendar
     *            Date value in Gregorian calendar.
     * @param builder
     *            Builder to add formated date value.
     */
    private static void buildIso8601DateStamp(GregorianCalendar calendar, StringBuilder builder) {
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The Calendar month is turned into an ordinal (Calendar.JUNE (5) gives 6) and the year is
        // padded to four digits, e.g. 2014-06-25.
        builder.append(ExtraTextUtils.format(ISO_8601_DATE_FORMAT, year, getMonthOrdinal(month), day));
    }

    /**
     * Sets the time part into following format: <b>hh-mm-ss-zzz</b> (e.g. 05-05-23-005).
     * 
     * @param calendar
     *            Time value in Gregorian calendar.
     * @param builder
     *            Builder to add formated date value.
     */
    private static void buildIso8601TimeStamp(GregorianCalendar calendar, StringBuilder builder) {
        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);
        final int seconds = calendar.get(Calendar.SECOND);
        final int milliseconds = calendar.get(Calendar.MILLISECOND);
        // Time parts are joined with '-', so 05:23:17.005 is written as "05-23-17-005".
        builder.append(ExtraTextUtils.format(ISO_8601_TIME_FORMAT, hours, minutes, seconds, milliseconds));
    }

    /**
     * Sets the time-offset part into following format: 1) for GMT+4: <b>+04-00</b>; 2) for GMT-5:
     * <b>-05-00</b>. For zeroed offset, just appends <b>Z</b> to the builder.
     * 
     * @param calendar
     *            Time value in Gregorian calendar.
     * @param builder
     *            Builder to add formated date value.
     */
    private static void buildIso8601OffsetStamp(GregorianCalendar calendar, StringBuilder builder) {
        // Uses only the raw offset, so the written offset ignores daylight saving.
        int rawOffset = calendar.getTimeZone().getRawOffset();

        if (rawOffset == 0) {
            builder.append(ISO_8601_OFFSET_PREFIX_ZERO);
        } else {
            final String sign;

            if (rawOffset < 0) {
                sign = ISO_8601_OFFSET_PREFIX_MINUS;
                // The sign is stripped so the division below gives non-negative hours and minutes.
                rawOffset = -rawOffset;
            } else {
                sign = ISO_8601_OFFSET_PREFIX_PLUS;
            }

            // Example: rawOffset 19800000 gives 19800000 / 3600000 = 5 hours, and the remainder
            // 1800000 / 60000 = 30 minutes, written as "+05-30".
            final int hours = rawOffset / NUMBER_MILLISECONDS_IN_HOUR;
            final int minutes = (rawOffset - NUMBER_MILLISECONDS_IN_HOUR * hours)
                    / NUMBER_MILLISECONDS_IN_MINUTE;
            builder.append(ExtraTextUtils.format(ISO_8601_OFFSET_FORMAT, sign, hours, minutes));
        }
    }

    /**
     * Creates ISO 8601 formatted date/time string using the passed {@link GregorianCalendar} argument.
     * The format of the result string is following: prefix + date pattern +
     * {@link #ISO_8601_DATE_TIME_DELIMITER} + time pattern + offset + suffix; e.g.
     * 2014-06-25T05-23-17-000Z.
     * 
     * @param prefix
     *            String, where the date/time stamp will be added.
     * @param calendar
     *            {@link GregorianCalendar} to be processed.
     * @param suffix
     *            String, which will be appended to the result data/time pattern.
     * @return String appended with the date/time stamp pattern.
     */
    public static String getIso8601Stamp(String prefix, GregorianCalendar calendar, String suffix) {
        final StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(prefix)) {
            builder.append(prefix);
        }

        // The order date, 'T', time, offset produces the layout described in the Javadoc.
        buildIso8601DateStamp(calendar, builder);
        builder.append(ISO_8601_DATE_TIME_DELIMITER);
        buildIso8601TimeStamp(calendar, builder);
        buildIso8601OffsetStamp(calendar, builder);

        if (!TextUtils.isEmpty(suffix)) {
            builder.append(suffix);
        }

        return builder.toString();
    }

    /**
     * Uses the current date and time. The format of the result string is following: prefix +
     * date pattern + {@link #ISO_8601_DATE_TIME_DELIMITER} + time pattern + offset + suffix; e.g.
     * 2014-06-25T05-23-17-000Z.
     * 
     * @param prefix
     *            String, where the date/time stamp will be added.
     * @param suffix
     *            String, which will be appended to the result data/time pattern.
     * @return String appended with the date/time stamp pattern.
     */
    public static String getIso8601Stamp(String prefix, String suffix) {
        // Uses the device's default time zone, so the offset part reflects that zone.
        return getIso8601Stamp(prefix, new GregorianCalendar(), suffix);
    }

    /**
     * Uses the current date and time and
     * {@link #getIso8601Stamp(String, GregorianCalendar, String)} without prefix and suffix; e.g.
     * 2014-06-25T05-23-17-000Z.
     * 
     * @return Date/time stamp pattern.
     */
    public static String getIso8601Stamp() {
        return getIso8601Stamp(null, new GregorianCalendar(), null);
    }

    /**
     * Retrieves date stamp in the format of <code>yyyy-mm-dd</code> (e.g.:
     * <code>2013-06-14</code>) from the specified {@link GregorianCalendar}. If the calendar passed is
     * not specified as UTC, the meaning of the resulting time-stamp may differ from the source one
     * due to the time zones offset.
     * 
     * @param calendar
     *            Data source.
     * @return Date stamp in the ISO 8601 format like <code>yyyy-mm-dd</code> (e.g.:
     *         <code>2013-06-14</code>).
     */
    public static String getIso8601DateStamp(GregorianCalendar calendar) {
        final StringBuilder builder = new StringBuilder();
        buildIso8601DateStamp(calendar, builder);
        return builder.toString();
    }

    /**
     * Retrieves date stamp in the format of <code>yyyy-mm-dd</code> (e.g.:
     * <code>2013-06-14</code>) from the specified {@link Date} using {@link GregorianCalendar}.
     * 
     * @param date
     *            Data source.
     * @return Date stamp in the ISO 8601 format like <code>yyyy-mm-dd</code> (e.g.:
     *         <code>2013-06-14</code>).
     */
    public static String getIso8601DateStamp(Date date) {
        // Uses the device's default time zone, so the day written can differ from the UTC date of
        // the same instant.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return getIso8601DateStamp(calendar);
    }

    /**
     * Uses the current date and time in the UTC time zone and
     * {@link #getIso8601Stamp(String, GregorianCalendar, String)} without prefix and suffix; e.g.
     * 2014-06-25T05-23-17-000Z. Zone offset value is set to the standard symbol <code>Z</code>,
     * which means UTC time zone.
     * 
     * @return Date/time stamp pattern.
     */
    public static String getIso8601StampUtc() {
        // A UTC calendar has a raw offset of 0, so the offset is always written as "Z".
        return getIso8601Stamp(null, new GregorianCalendar(UTC_TIME_ZONE), null);
    }

    /**
     * Formats duration into text-based version, e.g. 01:04.
     * 
     * @param duration
     *            Time offset value in seconds.
     * @return Text representation of time offset in minutes and seconds.
     */
    public static String formatDuration(int duration) {
        // Minutes are not wrapped into hours. For example, 64 gives "01:04" and 3700 gives
        // "61:40".
        final int minutes = duration / NUMBER_SECONDS_IN_MINUTE;
        final int seconds = duration % NUMBER_SECONDS_IN_MINUTE;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Creates the default short date format.
     * 
     * @return New instance of {@link DateFormat}.
     */
    public static DateFormat getShortFormat() {
        // SimpleDateFormat is not thread-safe, so a new instance is returned on every call instead
        // of a shared one.
        return new SimpleDateFormat(DEFAULT_FORMAT_SHORT);
    }

    /**
     * Creates the default long date format.
     * 
     * @return New instance of {@link DateFormat}.
     */
    public static DateFormat getLongFormat() {
        return new SimpleDateFormat(DEFAULT_FORMAT_LONG);
    }

}
