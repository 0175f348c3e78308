/*
 * Drives OCMTunnelService the way a client would, using the keystore and settings under
 * oracle.home. sessionId encrypts a random AES key with the keystore's public key, and
 * encryptedEnvelope encrypts an envelope under that key; both are sent as hex. The service must
 * then expose the plain body, parameters and headers, and must encrypt what is written to its
 * response. Other tests cover pass-through, the error reply, the printed settings and rejected
 * requests.
 */
package oracle.sysman.ccr.midtier.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import HTTPClient.NVPair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.ccr.common.network.MessageEnvelopeHandler;
import oracle.sysman.ccr.common.network.OCMTunnelCommon;
import oracle.sysman.ccr.util.Utils;

import org.junit.Test;

/** Runs with oracle.home set to src/test/home by the build. */
public class OCMTunnelServiceTest {

    /**
     * Markup, quotes, two non-ASCII characters, CR LF and edge spaces must survive escaping,
     * encryption and the byte conversions. Both sides use the platform default charset for those
     * conversions.
     */
    private static final String BODY = "  first <line> & \"more\" \u00e9\u20ac \r\nsecond line  ";

    @Test
    public void authConfigMainPrintsTheSettings() throws Exception {
        String out = captureOut(() -> AuthConfig.main(new String[0]));
        // testkey is also the keystore alias that sessionId encrypts with, and getTunnelProperty
        // must return the same value that main printed.
        assertTrue(out, out.contains("ccr.repeater.key.test=testkey"));
        assertTrue(out, out.contains("oracle.sysman.ccr.key.alias.testkey=testkeypass"));
        assertEquals("testkey", OCMTunnelService.getTunnelProperty("ccr.repeater.key.test"));
    }

    @Test
    public void mainRunsBothTestsWithoutAStackTrace() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Standard error is captured so that any stack trace printed by main fails the empty
        // check.
        System.setErr(new PrintStream(errBytes, true));
        String out;
        try {
            out = captureOut(() -> OCMTunnelService.main(new String[0]));
        } finally {
            System.setErr(err);
        }
        assertEquals("", errBytes.toString());
        assertTrue(out, out.contains("DEBUG - No encryption tunneling is used"));
        assertTrue(out, out.contains("RECEIVED = {  This is my testing body  . \n next line is here}"));
        assertTrue(out, out.contains("Param: X-ORCL-KEYNAME { test-key-name, }"));
        assertTrue(out, out.contains("Part1,Part2,last part"));
        // split drops trailing empty pieces, so three pieces means, for example, two Test ended
        // markers, each followed by a line end.
        assertEquals(3, out.split("Test ended").length);
    }

    @Test
    public void requestWithoutKeyNamePassesThrough() throws Exception {
        HttpServletRequest req = request(null, null, "plain");
        HttpServletResponse res = mock(HttpServletResponse.class);
        OCMTunnelService s = new OCMTunnelService(req, res);
        // Without X-ORCL-KEYNAME the service hands back the very objects it was given.
        assertSame(req, s.getRequest());
        assertSame(res, s.getResponse());
    }

    @Test
    public void tunnelingExceptionSendsHeaderAndStatus500() throws Exception {
        HttpServletResponse res = mock(HttpServletResponse.class);
        OCMTunnelService.processTunnelingException(new Exception("bad request"), res);
        verify(res).addHeader("X-ORCL-RESP", "bad request");
        verify(res).sendError(500);
    }

    @Test
    public void encryptedRequestAndReplyRoundTrip() throws Exception {
        for (int version = 1; version <= 2; version++) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            HttpServletResponse res = mock(HttpServletResponse.class);
            // Everything the service writes to the response is collected in sent, which is later
            // hex-decoded and decrypted.
            when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
                public void write(int b) {
                    sent.write(b);
                }
            });
            // The header test:1 or test:2 carries the key name and then the protocol version,
            // which must match the version used to encrypt the body.
            OCMTunnelService s = new OCMTunnelService(
                    request("test:" + version, sessionId(key), encryptedEnvelope(key, version)), res);

            HttpServletRequest plain = s.getRequest();
            StringBuffer body = new StringBuffer();
            for (int c; (c = plain.getReader().read()) >= 0;) {
                body.append((char) c);
            }
            assertEquals(BODY, body.toString());
            assertArrayEquals(BODY.getBytes(), plain.getInputStream().readAllBytes());
            assertArrayEquals(new String[] {"1", "3"}, plain.getParameterValues("a"));
            // The mock stubs no header b, so the value 2 must come from the envelope's parameter
            // b.
            assertEquals("2", plain.getHeader("b"));

            PrintWriter w = s.getResponse().getWriter();
            w.print("reply v" + version);
            // The reply is checked only after close, so the encrypted hex must have reached the
            // response stream by then.
            w.close();
            assertEquals("reply v" + version, new String(OCMTunnelCommon.decryptSymmetric(
                    Utils.fromHex(sent.toString()), key, version)));
        }
    }

    @Test
    public void encryptedRequestMistakesAreRejected() throws Exception {
        byte[] key = new byte[16];
        byte[] otherKey = new byte[16];
        otherKey[0] = 1;
        String body = encryptedEnvelope(key, 1);
        // Each request breaks one thing: no session id, a key name with no ccr.repeater.key
        // property, a version that is not an integer, or a session key that differs from the one
        // the body was encrypted with.
        assertRejected(request("test", null, body), "is missing OCM_SESSION_ID");
        assertRejected(request("nokey", sessionId(key), body), "invalid key=ccr.repeater.key.nokey");
        assertRejected(request("test:two", sessionId(key), body), "Version is not an interger");
        assertRejected(request("test", sessionId(otherKey), body), "Error decrypting message");
    }

    private static void assertRejected(HttpServletRequest req, String message) throws Exception {
        try {
            new OCMTunnelService(req, mock(HttpServletResponse.class));
            // fail throws AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("accepted: " + message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private static HttpServletRequest request(String keyName, String sessionId, String body)
            throws IOException {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getHeader("X-ORCL-KEYNAME")).thenReturn(keyName);
        when(req.getHeader("X-ORCL-OCMSID")).thenReturn(sessionId);
        when(req.getReader()).thenReturn(new BufferedReader(new StringReader(body)));
        return req;
    }

    /** The session key encrypted with the public key of the test keystore, as a client does. */
    private static String sessionId(byte[] key) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("oracle.home")
                + "/sysman/config/repeaterKS.vfy")) {
            // A null store password loads the keystore without an integrity check, so only the
            // file is needed.
            ks.load(in, null);
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, ks.getCertificate("testkey").getPublicKey());
        return Utils.toHex(rsa.doFinal(key));
    }

    private static String encryptedEnvelope(byte[] key, int version) throws Exception {
        // Parameter a is written twice, so the service must keep both values in order.
        String envelope = MessageEnvelopeHandler.writeEnvelope(BODY, new NVPair[] {
                new NVPair("a", "1"), new NVPair("b", "2"), new NVPair("a", "3")}, "test");
        return Utils.toHex(OCMTunnelCommon.encryptSymmetric(envelope.getBytes(), key, version));
    }

    private static String captureOut(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer, and the finally block restores System.out
        // even if run throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }
}
