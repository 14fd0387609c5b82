package id.unify.sdk.common.serializer;

import android.support.annotation.Nullable;

import id.unify.sdk.common.SodiumWrapper;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.Iterator;

/**
 * Wraps another serializer and signs its output before encrypting it. The signature therefore sits
 * inside the ciphertext and can only be checked after decryption.
 */
public class Encrypted extends Serializer {
    private Serializer innerSerializer;
    private byte[] receiverPublicKey;
    private byte[] signingSecretKey;
    private SodiumWrapper sodiumWrapper;

    public Encrypted(final Serializer innerSerializer, final byte[] receiverPublicKey, final byte[] signingSecretKey, final SodiumWrapper sodiumWrapper) {
        this.innerSerializer = innerSerializer;
        this.receiverPublicKey = receiverPublicKey;
        this.signingSecretKey = signingSecretKey;
        this.sodiumWrapper = sodiumWrapper;
    }

    /**
     * Signs and encrypted the serialized data.
     *
     * @param dataPoints {@link Iterator < DataPoint >}.
     * @param prepend    {@link String} to be prepended to the serialized data.
     * @return Signed and encrypted data.
     */
    @Override
    public byte[] serialize(final Iterator<DataPoint> dataPoints, @Nullable final String prepend) {
        // The inner serializer consumes the iterator, so it cannot be read again afterwards.
        final byte[] serializedData = this.innerSerializer.serialize(dataPoints, prepend);

        // Sign message using the private key.
        final byte[] signedMessage = sodiumWrapper.signMessage(this.signingSecretKey, serializedData);

        // Encrypt message using the public key. The receiver will need to use the private key to decrypt it.
        return sodiumWrapper.encryptMessageWithPublicKey(this.receiverPublicKey, signedMessage);
    }

    @Override
    public String getFileExtension() {
        // Drops the leading character of the inner extension, so ".csv" becomes ".escsv". An empty
        // inner extension makes substring throw.
        return ".es" + this.innerSerializer.getFileExtension().substring(1);
    }
}
