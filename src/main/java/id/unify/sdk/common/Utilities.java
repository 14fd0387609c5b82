/*
 * Static helpers for the SDK: wrapping values for org.json, converting times to an offset
 * microsecond scale, reading a URL's host, hex encoding, zlib and gzip compression with
 * format-detecting decompression, Android package and permission checks, and locale-fixed decimal
 * formatting. Shared state is limited to the NULL sentinel, a per-thread DecimalFormat, and the
 * boot and wall-clock anchors that transformTimestamp sets on first use.
 */
package id.unify.sdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.amazonaws.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utilities {
    protected static final String TAG = "Utilities";
    /**
     * Sentinel whose equals also matches null, so the check in wrapJson recognises it when it is
     * passed back in; toString renders it as "null".
     */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            return o == this || o == null; // equal to itself and to null
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * DecimalFormat is not thread-safe, so each thread lazily gets its own US-locale instance with
     * a dot as the decimal separator.
     */
    public static ThreadLocal<DecimalFormat> enUsDecimalFormat =
            new ThreadLocal<DecimalFormat>() {
                @Override
                public DecimalFormat initialValue() {
                    return getDecimalFormat(Locale.US); // As in ISO, dot separated numbers
                }
            };

    /**
     * Containers become JSONArray or JSONObject, boxed primitives and strings pass through, other
     * java.* types become their toString, and anything else gives null.
     */
    public static Object wrapJson(Object object) {
        // If Obj is null, we return NULL object as JSONObject will not put null values
        if (object == null) {
            return NULL;
        }
        if (object instanceof JSONArray || object instanceof JSONObject) {
            return object;
        }
        if (object.equals(NULL)) {
            return object;
        }
        try {
            if(object instanceof Collection) {
                return new JSONArray((Collection) object);
            } else if(object.getClass().isArray()) {
                return new JSONArray(object);
            }  else if(object instanceof Map) {
                return new JSONObject((Map) object);
            } else if (object instanceof Boolean
                    || object instanceof Byte
                    || object instanceof Character
                    || object instanceof Double
                    || object instanceof Float
                    || object instanceof Integer
                    || object instanceof Long
                    || object instanceof Short
                    || object instanceof String) {
                return object;
            } else if (object.getClass().getPackage().getName().startsWith("java.")) {
                return object.toString();
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public static long getCurrentTimestamp() {
        // Wall-clock milliseconds are scaled to microseconds and shifted by
        // COCOA_TIMESTAMP_OFFSET, the same scale that transformTimestamp produces.
        return System.currentTimeMillis() * 1000 + Constants.COCOA_TIMESTAMP_OFFSET;
    }

    /**
     * A value of zero in initialUnixTimestampMicros means the anchors are not yet set; both
     * anchors are written together under the class lock.
     */
    public static long initialBootTimestampMicros;
    public static long initialUnixTimestampMicros;
    private static synchronized void initializeInitialTimestamps() {
        if (Utilities.initialUnixTimestampMicros == 0) {
            Utilities.initialBootTimestampMicros = SystemClock.elapsedRealtime() * 1000;
            Utilities.initialUnixTimestampMicros = System.currentTimeMillis() * 1000;
        }
    }
    /**
     * Converts a boot-relative timestamp in nanoseconds into a wall-clock timestamp in
     * microseconds, anchored to the boot and unix timestamps taken on first use, so that
     * later wall-clock adjustments do not affect the ordering of timestamps.
     */
    public static long transformTimestamp(long originalTimestamp) {
        Utilities.initializeInitialTimestamps();
        // Nanoseconds since boot become microseconds, measured from the boot anchor. For example,
        // 5,000,000,000 ns gives 5,000,000 µs; with a boot anchor of 4,000,000 µs this is
        // 1,000,000 µs after the anchor.
        long timeSinceBoot = originalTimestamp / 1000 - Utilities.initialBootTimestampMicros;

        return timeSinceBoot + Utilities.initialUnixTimestampMicros + Constants.COCOA_TIMESTAMP_OFFSET;
    }

    /**
     * Method to get default FQDN (fully-qualified-domain name) of given URL.
     * If anything goes wrong, it returns UNKNOWN_DOMAIN as domain name of URL.
     *
     * @param url Input URL.
     * @return returns FQDN of URL.
     */
    public static String getFQDN(String url) {
        String domainUrl;
        try {
            URL u = new URL(url);
            // Only a MalformedURLException leads to UNKNOWN_DOMAIN; any parsable URL returns
            // whatever host it contains.
            domainUrl = u.getHost();
        } catch (MalformedURLException e) {
            // returns default FQDN (fully-qualified-domain name) of the URL.
            domainUrl = "UNKNOWN_DOMAIN";
        }
        return domainUrl;
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF removes sign extension: byte -85 becomes 171, which gives 'A' from
            // the high nibble and 'B' from the low one.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] compressWithZLIB(byte[] input) {
        // The starting capacity is only a size hint; the stream grows as needed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length / 2);
        OutputStream compressor = null;
        try {
            compressor = new DeflaterOutputStream(outputStream);
            compressor.write(input);
        } catch (IOException e) {
            Logger.reportException(e, "Unexpected exception closing compressor: " + e.getMessage());
        } finally {
            if (compressor != null) {
                try {
                    // Closing finishes the deflate stream and writes its trailing bytes, so the
                    // buffer must be read only after this point; reading it earlier gives
                    // incomplete output.
                    compressor.close();
                } catch (IOException e) {
                    Logger.reportException(e, "Unexpected exception closing compressor: " + e.getMessage());
                }
            }
        }
        return outputStream.toByteArray();
    }

    public static byte[] compressWithGZIP(byte[] input) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length / 2);
        OutputStream compressor = null;
        try {
            compressor = new GZIPOutputStream(outputStream);
            // On a write failure the error is reported and whatever bytes were produced are still
            // returned, rather than an exception being thrown.
            compressor.write(input);
        } catch (IOException e) {
            Logger.reportException(e, "Unexpected exception closing compressor: " + e.getMessage());
        } finally {
            if (compressor != null) {
                try {
                    compressor.close();
                } catch (IOException e) {
                    Logger.reportException(e, "Unexpected exception closing compressor: " + e.getMessage());
                }
            }
        }
        return outputStream.toByteArray();
    }

    public static byte[] decompress(byte[] input) throws IOException {
        InputStream in = null;
        InputStream byteIn = null;
        try {
            // Checks the magic bytes: 1f 8b 08 marks gzip with deflate, and 78 followed by 01, 9C
            // or DA marks a zlib header. Input needs at least two bytes, or three when it starts
            // with the gzip pair, or the indexing throws.
            if ((input[0] == (byte) 0x1f && input[1] == (byte) 0x8b && input[2] == (byte) 0x08)) {
                byteIn = new ByteArrayInputStream(input);
                in = new GZIPInputStream(byteIn);
                return IOUtils.toByteArray(in);
            } else if ((input[0] == (byte) 0x78 &&
                    (input[1] == (byte) 0x01 || input[1] == (byte) 0x9C || input[1] == (byte) 0xDA))) {
                byteIn = new ByteArrayInputStream(input);
                in = new InflaterInputStream(byteIn);
                return IOUtils.toByteArray(in);
            } else {
                throw new IOException("unknown compression format");
            }
        } finally {
            // Closing the decompressor also closes the byte stream beneath it; the second close
            // runs anyway and has no further effect.
            if (in != null) {
                in.close();
            }
            if (byteIn != null) {
                byteIn.close();
            }
        }
    }

    public static String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static boolean isPermissionDefinedInManifest(Context context,
                                                        String permission) {
        PackageManager pm = context.getPackageManager();
        // A missing PackageManager is treated as the permission not being declared, rather than as
        // an error.
        if (pm == null) {
            return false;
        }
        String packageName = getPackageName(context);
        try {
            // requestedPermissions lists what the manifest declares, not what the user has
            // granted; isPermissionGranted checks the grant.
            PackageInfo packageInfo = pm.getPackageInfo(
                    packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if(permissions == null) {
                return false;
            }
            for (String perm : permissions) {
                if (permission.equals(perm)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is logged and the method falls through to false.
            Logger.safeLog(TAG, "failed to get package info");
        }
        return false;
    }

    public static boolean isPermissionGranted(Context context,
                                              String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNullOrEmpty(String t){
        return t == null || t.isEmpty();
    }

    public static DecimalFormat getDecimalFormat(Locale locale) {
        DecimalFormat f = (DecimalFormat) DecimalFormat.getInstance(locale);
        // The pattern allows 8 fraction digits, but the next line raises the limit to 10. With
        // grouping off, 1234.5 formats as "1234.5" and not "1,234.5".
        f.applyPattern("#.########");
        f.setMaximumFractionDigits(10);
        f.setGroupingUsed(false);
        return f;
    }

    public static boolean isNaNOrInfinity(Number value) {
        if (value instanceof Double) {
            return (Double.isInfinite(value.doubleValue()) || Double.isNaN(value.doubleValue()));
        }
        else if (value instanceof Float) {
            return (Float.isInfinite(value.floatValue()) || Float.isNaN(value.floatValue()));
        }
        // Number types other than Double and Float, and null, always give false here.
        return false;
    }

    public static boolean isAndroidSdkVersionHigherThan(int minimumVersion) {
        // Also returns true when SDK_INT equals minimumVersion.
        return Build.VERSION.SDK_INT >= minimumVersion;
    }
}
