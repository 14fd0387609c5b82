/*
 * Checks that BackendApi reports refused requests as a ServiceException carrying the HTTP status,
 * against a local BackendServer. setUp starts the server and registers "user-1" before it builds
 * the api on the server URL, so the client id and private key that each call reads from
 * ClientDataProvider already exist. tearDown stops the server after every test.
 */
package id.unify.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import backend.BackendServer;

import id.unify.sdk._exceptions.ServiceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    private BackendServer server;
    private BackendApi backendApi;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        SdkTestSupport.registerClient(RuntimeEnvironment.getApplication(), server, "user-1");
        backendApi = new BackendApi(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signs the upload with the registered client's id and private key and sends the bytes as
     * accelerometer data; these tests only look at the exception, never at the returned int.
     */
    private int upload(byte[] payload) throws Exception {
        return backendApi.uploadData(ClientDataProvider.getClientId(), SdkTestSupport.CUSTOMER_ID,
                "user-1", ClientDataProvider.getClientPrivateKey(), "accelerometer", payload);
    }

    @Test
    public void unreadableUploadFailsWithTheStatus() throws Exception {
        try {
            // 200 zero bytes are not something the server can open, so it answers 400.
            upload(new byte[200]);
            fail("the server cannot open the payload");
        } catch (ServiceException e) {
            assertEquals(400, e.getResponseStatusCode());
        }
    }

    @Test
    public void unknownClientIsRefusedItsConfig() throws Exception {
        // A config is set, so a refusal here cannot be the 404 of a missing config; the unknown
        // client id makes the token check fail with 401.
        server.setConfigJson("{}");
        try {
            backendApi.getClientConfig("no-such-client", SdkTestSupport.CUSTOMER_ID, "user-1",
                    ClientDataProvider.getClientPrivateKey());
            fail("the token was refused");
        } catch (ServiceException e) {
            assertEquals(401, e.getResponseStatusCode());
        }
    }
}
