package id.unify.sdk.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A HashMap implementation that can only hold Identifiable objects, and uses their Identifier as key prior to putting them into the map
 *
 * Why? Because now each IdentifiableListener has an Identifier it is possible to create a Hashmap that uses the Identifier as it's key.
 *
 * This allows each Listener to be added only once via `put` & any subsequent puts with the same key will be noticed in the logs
 *
 * @param <V> : The type of data being identified / put into the map
 */
public class IdentifiableListenerMap<V extends Identifiable> {

    static final String TAG = IdentifiableListenerMap.class.getSimpleName();

    private ConcurrentHashMap<Identifier, V> internalHashMap;

    public IdentifiableListenerMap(){
        internalHashMap = new ConcurrentHashMap<>();
    }

    /**
     * Adds the object to the internal Map using an Identifier as it's key
     * @param data: An Identifiable object that is to be added to the internal hashmap
     */
    public void put(V data){
        // First writer wins. A second object with the same Identifier is not stored; it is only
        // logged.
        Identifier id = data.getIdentifier();

        if (!internalHashMap.containsKey(id))
            internalHashMap.put(id, data);
        else
            Logger.safeLog(TAG, String.format("Watch out! key: %s already exists in the map!", id));
    }

    /**
     * Removes the object provided, or its kin, from the internal map
     * @param data : An Identifiable object that is to be removed from the internal hashmap
     */
    public void remove(V data){
        // Removes by Identifier alone, so whichever object holds that key is dropped, even if it
        // is not this instance.
        Identifier id = data.getIdentifier();
        internalHashMap.remove(id);
    }

    public void clear() { internalHashMap.clear(); }

    /**
     * Getter for the underlying map
     * @return ConcurrentHashMap<Identifier, V>
     */
    public ConcurrentHashMap<Identifier, V> toHashMap () { return internalHashMap; }
}
