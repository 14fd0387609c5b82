package id.unify.sdk.common;

/**
 * Used to uniquely identify objects -- e.g., listeners -- that must be uniquely tracked
 */
public interface Identifiable {

    /**
     * The result is the key in IdentifiableListenerMap, so two objects returning the same value
     * collide there.
     */
    Identifier getIdentifier();
}
