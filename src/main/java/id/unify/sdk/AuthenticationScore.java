package id.unify.sdk;

import android.support.annotation.Nullable;

import java.util.Date;

/**
 * The latest authentication score the server holds for this device's client.
 */
public class AuthenticationScore {
    private final String userId;
    private final String clientId;
    private final Date timestamp;
    private final double probability;
    private final double confidence;

    AuthenticationScore(String userId, String clientId, @Nullable Date timestamp,
                        double probability, double confidence) {
        this.userId = userId;
        this.clientId = clientId;
        this.timestamp = timestamp;
        this.probability = probability;
        this.confidence = confidence;
    }

    public String getUserId() {
        return userId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Null when the server's timestamp could not be parsed.
     */
    @Nullable
    public Date getTimestamp() {
        return timestamp;
    }

    public double getProbability() {
        return probability;
    }

    public double getConfidence() {
        return confidence;
    }
}
