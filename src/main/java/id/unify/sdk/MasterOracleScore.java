/*
 * Holds one score record mapped by Gson: client id, timestamp string, probability and confidence.
 * getTimestampInDate parses the timestamp as a UTC time with milliseconds and returns null when it
 * is missing or unparseable. isValidScore requires all four fields to be present.
 */
package id.unify.sdk;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MasterOracleScore {
    @SerializedName("clientId") public String clientId;
    @SerializedName("timestamp") public String timestamp;
    @SerializedName("probability") public Double probability;
    /**
     * Stays null unless the JSON supplies it, and a null confidence makes isValidScore return
     * false.
     */
    @SerializedName("confidence") public Double confidence = null;

    @Override
    public String toString() {
        return "MasterOracleScore{" +
                "clientId=" + clientId +
                ", timestamp=" + timestamp +
                ", probability=" + probability +
                ", confidence=" + confidence +
                '}';
    }

    @Nullable
    public Date getTimestampInDate() {
        if (timestamp == null) {
            return null;
        }
        // A fresh formatter is built on each call, so no SimpleDateFormat instance is shared. The
        // pattern has no zone field, so the text is read as UTC. parse(String) ignores trailing
        // text, so a zone suffix after the milliseconds is dropped.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(timestamp);
        } catch (ParseException e) {
            // Parse failures are reported and return null, the same result as a missing timestamp.
            Logger.reportException("Failed to parse timestamp: " + timestamp);
            return null;
        }
    }

    public boolean isValidScore() {
        // Empty strings count as missing, so a score with clientId "" is invalid.
        return !Utilities.isNullOrEmpty(clientId) &&
                !Utilities.isNullOrEmpty(timestamp) &&
                probability != null &&
                confidence != null;
    }
}
