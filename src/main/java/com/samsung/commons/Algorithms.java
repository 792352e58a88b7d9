/*
 * Gathers static helpers for dates, city grouping, file extensions and media document types. The
 * date helpers build timestamps through Calendar and format them with a fixed pattern in the
 * default locale and time zone. appendMimeToUri adds a ';images', ';audio' or ';video' suffix to a
 * Uri, chosen by MIME prefix. getDocTypeByUri reads that suffix back into a DocType through
 * stringToDocTypeMap, and getDocClassByDocType maps the DocType to its MediaDoc subclass through
 * doctypeToClassMap. Both maps are filled once in static initializers and are only read after
 * that.
 */
package com.samsung.commons;

import android.net.Uri;

import com.google.common.base.Preconditions;
import com.samsung.dcm.documents.AudioMediaDoc;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.VideoMediaDoc;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class Algorithms {
    private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";

    /**
     * Maps each of the three DocType values put below to the MediaDoc subclass that models it; a
     * DocType with no entry makes getDocClassByDocType return null.
     */
    private static final Map<MediaDoc.DocType, Class<? extends MediaDoc>> doctypeToClassMap;

    static {
    	doctypeToClassMap = new HashMap<MediaDoc.DocType, Class<? extends MediaDoc>>();
        doctypeToClassMap.put(MediaDoc.DocType.AUDIO,  AudioMediaDoc.class);
        doctypeToClassMap.put(MediaDoc.DocType.IMAGE, ImageMediaDoc.class);
        doctypeToClassMap.put(MediaDoc.DocType.VIDEO, VideoMediaDoc.class);
    }

    /**
     * The keys are the suffixes that appendMimeToUri writes. The image key is the plural 'images'
     * while audio and video are singular, so this map and appendMimeToUri must change together.
     */
    private static final Map<String, MediaDoc.DocType> stringToDocTypeMap;

    static {
        stringToDocTypeMap =  new HashMap<String, MediaDoc.DocType>();
        stringToDocTypeMap.put("audio", MediaDoc.DocType.AUDIO);
        stringToDocTypeMap.put("images", MediaDoc.DocType.IMAGE);
        stringToDocTypeMap.put("video", MediaDoc.DocType.VIDEO);
    }

    /**
     * Extract date from timestamp
     *
     * @param date
     *            timestamp
     * @return string formatted with DATE_FORMAT
     */
    public static String formatTime(long date) {
        // A new formatter is built on each call and uses the default time zone, so 0 prints as
        // 1970.01.01 00:00:00 only when that zone is UTC.
        SimpleDateFormat dateForamt = new SimpleDateFormat(DATE_FORMAT,
                Locale.getDefault());
        return dateForamt.format(new Date(date));
    }

    /**
     * Create system timestamp
     *
     * @param year
     *            int
     * @param month
     *            int
     * @param day
     *            int
     * @param hour
     *            int
     * @param min
     *            int
     * @param sec
     *            int
     * @return long
     */
    public static long getTime(int year, int month, int day, int hour,
            int min, int sec) {
        // Starts from the current time in the default time zone and overwrites every field down to
        // milliseconds, so the result depends only on the arguments. month is Calendar's
        // zero-based value, so getTime(2020, 0, 15, 9, 30, 0) is 15 January. Out-of-range values
        // roll over under Calendar's default leniency, so day 32 of month 0 becomes 1 February.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, sec);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }


    /**
     * Return the cityes for establishing the groups
     *
     * @param input
     *            A list of docs with categories
     * @return Pairs of city entity and list of docs related to it
     */
    public static TreeMap<String, ArrayList<MediaDoc>> divideByCityName(
            Collection<? extends MediaDoc> input) {
        final TreeMap<String, ArrayList<MediaDoc>> ret = new TreeMap<String, ArrayList<MediaDoc>>();

        // Each doc goes into exactly one bucket. The first category whose first ';' token is
        // root_named_location supplies the key, and docs without a usable category go under
        // 'Undefined'; the TreeMap keeps the keys sorted.
        for (MediaDoc doc : input) {
            String key = "Undefined";
            for (String s : doc.getCategories()) {
                final String[] tokens = s.split(";");
                // 'root_named_location;a;b;Paris' yields 'Paris' from tokens[3].
                // 'root_named_location;a;Seoul' has no tokens[3], so the fallback takes tokens[2],
                // 'Seoul'. split drops trailing empty strings, so 'root_named_location;a;b;' also
                // falls back to 'b'. With two tokens or fewer both reads fail and the loop moves
                // on to the next category.
                if (tokens[0].equalsIgnoreCase("root_named_location")) {
                    try {
                        key = tokens[3];
                        break;
                    }  catch (IndexOutOfBoundsException e1) {
                        try {
                            key = tokens[2];
                            break;
                        } catch (IndexOutOfBoundsException e3) {
                            // value is already correct undefined
                            continue;
                        }
                    }

                }
            }
            if (ret.get(key) == null) {
                ret.put(key, new ArrayList<MediaDoc>());
            }
            ret.get(key).add(doc);
        }
        return ret;
    }


    /**
     * month is a zero-based Calendar constant. February follows the Gregorian leap rule, so 2000
     * gives 29 and 1900 gives 28, and any value outside the twelve months returns -1.
     */
    public static final int getLastDayOfMonth(final int year, final int month) {
        switch (month) {
            case Calendar.FEBRUARY:
                return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29
                        : 28;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
        }
        return -1;
    }

    public static String getExtension(File f) {
        final String fileName = f.getName();
        // Splits on literal dots and lower-cases the last piece: 'Photo.JPG' gives 'jpg',
        // 'a.tar.gz' gives 'gz', and a name without a dot comes back whole in lower case.
        final String[] tokens = fileName.split("\\.");
        return tokens[tokens.length - 1].toLowerCase(Locale.getDefault());
    }

    public static MediaDoc.DocType getDocTypeByUri(final String uri) {
        if (null == uri) {
            throw new InvalidParameterException("Uri is null");
        }
        final int pos = uri.lastIndexOf(';');
        if (-1 == pos) {
            throw new InvalidParameterException("Unsupported uri: " + uri.toString());
        }
        final MediaDoc.DocType docType = stringToDocTypeMap.get(uri.substring(pos + 1));
        if (null == docType) {
            throw new InvalidParameterException("Unsupported uri: " + uri.toString());
        }
        return docType;
    }

    public static Class<? extends MediaDoc> getDocClassByDocType(final MediaDoc.DocType docType) {
        Preconditions.checkNotNull(docType, "DocType should not be null");
        return doctypeToClassMap.get(docType);
    }

    public static Uri appendMimeToUri(final Uri uri, final String mime) {
        // The prefix match ignores case, so 'IMAGE/PNG' appends ';images'. Any other prefix, such
        // as 'text/plain', throws IllegalArgumentException.
        final String lowermime = mime.toLowerCase(Locale.ROOT);
        final Uri uri1;
        if (lowermime.startsWith("image")) {
            uri1 = Uri.parse(uri.toString() + ";images");
        } else if (lowermime.startsWith("audio")) {
            uri1 = Uri.parse(uri.toString() + ";audio");
        } else if (lowermime.startsWith("video")) {
            uri1 = Uri.parse(uri.toString() + ";video");
        } else {
            throw new IllegalArgumentException("Unsupported MIME type");
        }
        return uri1;
    }

    public static long secondsToMilliseconds(final long seconds) {
        // 90 seconds gives 90000.
        return seconds * 1000;
    }
}
