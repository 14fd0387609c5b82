/*
 * Tests Client registration and score lookup against a local BackendServer. Registration leaves
 * the keys, server URL and customer id in Preferences, and Client and ClientDataProvider read them
 * from there; a refused registration must remove the keys again. getAuthenticationScore gives null
 * when the server has no score, when the score record lacks its last value, and when the token is
 * signed with a key the server does not know.
 */
package id.unify.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import backend.BackendServer;

import id.unify.sdk._exceptions.ServiceException;
import id.unify.sdk.common.SodiumWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private Context context;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = SdkTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createRegistersTheClient() throws Exception {
        SdkTestSupport.registerClient(context, server, "user-1");

        Client client = new Client();
        assertTrue(client.isClientCreated());
        assertEquals("user-1", client.getUserProvidedUid());
        assertTrue(ClientDataProvider.isClientDataReady());
        // The server public key handed out at registration is 32 bytes long.
        assertEquals(32, ClientDataProvider.getServerPublicKey().length);
        // The stored public key is the one that belongs to the stored private key.
        byte[] privateKey = ClientDataProvider.getClientPrivateKey();
        // Deriving the public key from the stored signing private key gives the stored PUBLIC_KEY,
        // so the two were stored as one pair.
        assertArrayEquals(new SodiumWrapper().getSigningPublicKeyFromSigningSecretKey(privateKey),
                Preferences.getInstance().getBase64DecodedData("id.unify.sdk.PUBLIC_KEY"));
    }

    @Test
    public void refusedRegistrationRemovesTheKeys() throws Exception {
        // The setup is done by hand instead of through registerClient, so that create itself makes
        // the registration the server refuses.
        server.setRegistrationOpen(false);
        ClientDataProvider.init(context);
        Preferences preferences = Preferences.getInstance();
        preferences.putString("id.unify.sdk.SERVER_URL", server.getUrl());
        preferences.putString("id.unify.sdk.CUSTOMER_ID", SdkTestSupport.CUSTOMER_ID);

        Client client = new Client();
        try {
            client.create("user-1");
            fail("registration was refused");
        } catch (ServiceException e) {
            // The refusal keeps the server's 403 in the exception.
            assertEquals(403, e.getResponseStatusCode());
        }
        // Neither key is left in Preferences, and both the client and ClientDataProvider report
        // that they are not set up.
        assertNull(preferences.getString("id.unify.sdk.PRIVATE_KEY"));
        assertNull(preferences.getString("id.unify.sdk.PUBLIC_KEY"));
        assertFalse(client.isClientCreated());
        assertFalse(ClientDataProvider.isClientDataReady());
    }

    @Test
    public void noOrInvalidScoreIsNull() throws Exception {
        SdkTestSupport.registerClient(context, server, "user-1");
        Client client = new Client();
        assertNull(client.getAuthenticationScore());

        // The score record is stored with null as its last value, and that still yields no score.
        server.setScore(client.getClientId(), "2024-05-06T07:08:09.123", 0.75, null);
        assertNull(client.getAuthenticationScore());
    }

    @Test
    public void scoreNeedsTheRegisteredKey() throws Exception {
        SdkTestSupport.registerClient(context, server, "user-1");
        Client client = new Client();
        // The full record is stored here, with 0.5 as the last value, so only the key swap below
        // can explain the null.
        server.setScore(client.getClientId(), "2024-05-06T07:08:09.123", 0.75, 0.5);
        // A key the server does not know: the token is refused, so there is no score.
        Preferences.getInstance().putBase64EncodedData("id.unify.sdk.PRIVATE_KEY",
                new SodiumWrapper().makeSigningKeyPair()[1]);

        assertNull(client.getAuthenticationScore());
    }
}
