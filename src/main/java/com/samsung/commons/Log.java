/*
 * Static helpers that join a varargs list of objects into one message and pass it to
 * android.util.Log at the matching level. A last argument that is a Throwable is handed over as
 * the throwable instead of being joined into the text.
 */
package com.samsung.commons;

/**
 * Logging front end: joins the given parts into one message for android.util.Log.
 * A trailing Throwable is logged as its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, Object... parts) {
        android.util.Log.v(tag, message(parts), cause(parts));
    }

    public static void d(String tag, Object... parts) {
        android.util.Log.d(tag, message(parts), cause(parts));
    }

    public static void i(String tag, Object... parts) {
        android.util.Log.i(tag, message(parts), cause(parts));
    }

    public static void w(String tag, Object... parts) {
        android.util.Log.w(tag, message(parts), cause(parts));
    }

    public static void e(String tag, Object... parts) {
        android.util.Log.e(tag, message(parts), cause(parts));
    }

    public static void throwable(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }

    private static Throwable cause(Object[] parts) {
        if (parts != null && parts.length > 0 && parts[parts.length - 1] instanceof Throwable) {
            return (Throwable) parts[parts.length - 1];
        }
        return null;
    }

    private static String message(Object[] parts) {
        if (parts == null) {
            // A null varargs array, as from v(tag, (Object[]) null), logs the text "null" with no
            // throwable.
            return "null";
        }
        // Leaves out the trailing Throwable from the text: for the parts ("n=", 3, ex) the message
        // is "n=3" and ex is logged as its stack trace.
        int end = cause(parts) == null ? parts.length : parts.length - 1;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < end; i++) {
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}
