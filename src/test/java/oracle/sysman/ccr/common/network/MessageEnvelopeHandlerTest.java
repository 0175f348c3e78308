/*
 * Round-trips envelopes through writeEnvelope and parseEnvelope and checks that the parsed values
 * equal the written ones.
 */
package oracle.sysman.ccr.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import HTTPClient.NVPair;

import java.util.Map;

import org.junit.Test;

public class MessageEnvelopeHandlerTest {

    @Test
    public void envelopeKeepsBodyExactlyAndRepeatedParameters() throws Exception {
        // Leading spaces, a tab, markup, entity-like text, CR LF and a trailing space each have to
        // come back unchanged.
        String body = " \t<a href=\"x\">&amp;</a>\r\nnext line \n";
        MessageEnvelopeHandler.Envelope env = MessageEnvelopeHandler.parseEnvelope(
                MessageEnvelopeHandler.writeEnvelope(body, new NVPair[] {
                        new NVPair("p", "one"), new NVPair("q", " <2>\r\n"), new NVPair("p", "three")},
                        "key"));
        assertEquals(body, env.getBody());
        Map<String, String[]> params = env.getParameters();
        assertEquals(2, params.size());
        assertArrayEquals(new String[] {"one", "three"}, params.get("p"));
        assertArrayEquals(new String[] {" <2>\r\n"}, params.get("q"));

        // An empty body with no parameters must give the empty string and an empty map, not null.
        env = MessageEnvelopeHandler.parseEnvelope(
                MessageEnvelopeHandler.writeEnvelope("", new NVPair[0], "key"));
        assertEquals("", env.getBody());
        assertTrue(env.getParameters().isEmpty());
    }
}
