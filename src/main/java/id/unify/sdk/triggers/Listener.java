/*
 * Callbacks that a Trigger invokes on each registered listener at start and stop.
 */
package id.unify.sdk.triggers;

import id.unify.sdk.common.Identifiable;

public interface Listener extends Identifiable {
    void onTriggerStart(Event event);
    void onTriggerStop(Event event);
}
