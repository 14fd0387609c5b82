package id.unify.sdk;

/**
 * Callbacks from InternalBroadcastReceiver, one per internal action. No handler is passed at
 * registration, so they run on the main thread.
 */
interface InternalBroadcastResponder {
    /**
     * This method will be called when the broadcast receiver
     * receives the pause action.
     */
    void respondPause();

    /**
     * This method will be called when the broadcast receiver
     * receives the resume action.
     */
    void respondResume();

    /**
     * This method will be called when the broadcast receiver
     * receives the reportEvent action.
     *
     * @param eventType The event type.
     * @param eventValue The event value.
     */
    void reportEvent(String eventType, String eventValue);

    /**
     * This method will be called when the broadcast receiver
     * receives the reportUserMetadata action.
     *
     * @param userReportedMetadata The user reported metadata.
     */
    void reportUserMetadata(UserReportedMetadata userReportedMetadata);
}
