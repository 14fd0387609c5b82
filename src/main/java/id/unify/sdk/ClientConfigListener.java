/*
 * Callback through which ClientConfigHandler hands each client config to subscribers.
 */
package id.unify.sdk;

import id.unify.sdk.common.Identifiable;

interface ClientConfigListener extends Identifiable {

    void onNewConfig(ConfigProto.ClientConfig config);
}
