/*
 * Turns a body and its name/value parameters into one XML text and back, so that both travel
 * together inside the tunnel's encrypted payload. writeEnvelope builds the text by hand and passes
 * every value through escape. parseEnvelope reads the text with a DOM parser and gathers the param
 * elements and the body element into an Envelope. The character references written by escape let
 * the parsed body and values match the written ones exactly.
 */
package oracle.sysman.ccr.common.network;

import HTTPClient.NVPair;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Writes and parses the envelope that the tunnel encrypts: a message body with its parameters, as
 * XML text.
 */
public class MessageEnvelopeHandler {

    private static final String ENVELOPE_TAG = "envelope";
    private static final String KEY_NAME_ATTR = "keyName";
    private static final String BODY_TAG = "body";
    private static final String PARAM_TAG = "param";
    private static final String NAME_ATTR = "name";

    /** A parsed envelope */
    public static class Envelope {
        private String m_body = null;
        private Map<String, String[]> m_params = null;

        private Envelope(String body, Map<String, String[]> params) {
            m_body = body;
            m_params = params;
        }

        public String getBody() {
            return m_body;
        }

        /** Each name with its values in order; empty when there are none. */
        public Map<String, String[]> getParameters() {
            return m_params;
        }
    }

    /**
     * Parameters are written before the body, each as its own param element, so a repeated name
     * gives repeated elements. keyName goes into an attribute that parseEnvelope does not read
     * back. Every argument, parameter name and value must be non-null, since escape reads its
     * length.
     */
    public static String writeEnvelope(String body, NVPair[] params, String keyName) {
        StringBuffer buf = new StringBuffer("<" + ENVELOPE_TAG + " " + KEY_NAME_ATTR + "=\"");
        buf.append(escape(keyName)).append("\">");
        for (int i = 0; i < params.length; i++) {
            buf.append("<" + PARAM_TAG + " " + NAME_ATTR + "=\"")
               .append(escape(params[i].getName())).append("\">")
               .append(escape(params[i].getValue()))
               .append("</" + PARAM_TAG + ">");
        }
        buf.append("<" + BODY_TAG + ">").append(escape(body)).append("</" + BODY_TAG + ">");
        buf.append("</" + ENVELOPE_TAG + ">");
        return buf.toString();
    }

    public static Envelope parseEnvelope(String text)
                                           throws ParserConfigurationException,
                                           SAXException, IOException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text)));
        // A LinkedHashMap keeps the names in the order they first appear.
        Map<String, String[]> paramMap = new LinkedHashMap<String, String[]>();
        NodeList params = doc.getElementsByTagName(PARAM_TAG);
        for (int i = 0; i < params.getLength(); i++) {
            Element param = (Element) params.item(i);
            String name = param.getAttribute(NAME_ATTR);
            String[] old = paramMap.get(name);
            // A repeated name grows its array by one: for p=one and then p=three, the first pass
            // makes {one} and the second copies that to {one, three}.
            String[] vals = (old == null) ? new String[1] : Arrays.copyOf(old, old.length + 1);
            vals[vals.length - 1] = param.getTextContent();
            paramMap.put(name, vals);
        }
        NodeList body = doc.getElementsByTagName(BODY_TAG);
        // Takes the first body element. writeEnvelope always writes exactly one, and an empty body
        // element gives the empty string.
        return new Envelope(body.item(0).getTextContent(), paramMap);
    }

    /**
     * Escapes the XML special characters, and CR, LF and TAB as character references, so that the
     * parser gives them back unchanged in text and in attributes.
     */
    private static String escape(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            // A parser turns a literal CR LF into LF in text, and turns CR, LF and TAB into spaces
            // in attribute values. Character references avoid both; for example, a tab is written
            // as &#9;.
            case '\r': case '\n': case '\t': buf.append("&#").append((int) c).append(';'); break;
            default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
