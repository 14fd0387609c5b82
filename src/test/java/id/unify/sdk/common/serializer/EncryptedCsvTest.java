/*
 * Round-trips a batch through Encrypted wrapped around Csv. It makes a signing pair with
 * SodiumWrapper and a box pair with Sodium directly, serializes two events, then opens the sealed
 * box with the box pair, unsigns the result with the signing public key and compares the CSV text.
 */
package id.unify.sdk.common.serializer;

import id.unify.sdk.common.SodiumWrapper;
import id.unify.sdk.sensors.datapoints.DataPoint;
import id.unify.sdk.sensors.datapoints.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EncryptedCsvTest {
    @Test
    public void openedBatchHasHeaderAndOneLinePerPoint() {
        final SodiumWrapper sodium = new SodiumWrapper();
        // As used here, signing[1] goes to Encrypted to sign and signing[0] checks the signature.
        final byte[][] signing = sodium.makeSigningKeyPair();
        final byte[] boxPublic = new byte[Sodium.crypto_box_publickeybytes()];
        final byte[] boxSecret = new byte[Sodium.crypto_box_secretkeybytes()];
        Sodium.crypto_box_keypair(boxPublic, boxSecret);
        final List<DataPoint> batch = Arrays.asList(
                new Event(1, "SCREEN", "a,\"b\""), new Event(2, "BATTERY_LEVEL", "80"));

        final byte[] sealed = new Encrypted(new Csv(), boxPublic, signing[1], sodium).serialize(batch.iterator(), null);
        final byte[] signed = sodium.decryptMessageWithKeyPair(boxPublic, boxSecret, sealed);
        final String csv = new String(sodium.unsignMessage(signing[0], signed), StandardCharsets.UTF_8);

        // The data a,"b" is wrapped in quotes with its inner quotes doubled, 80 stays bare, and
        // every line, the last included, ends with a newline.
        assertEquals("timestamp,type,data\n1,SCREEN,\"a,\"\"b\"\"\"\n2,BATTERY_LEVEL,80\n", csv);
    }
}
