/*
 * Decrypts an incoming servlet request and wraps its response, so that a downstream service reads
 * and writes plain text while the client exchanges hex-encoded ciphertext. The constructor runs
 * processRequest at once. When the X-ORCL-KEYNAME header is present, it resolves a key alias
 * through two config property lookups, loads a private key from the repeater keystore, decrypts
 * the X-ORCL-OCMSID header into a symmetric key, decrypts and parses the body envelope, and builds
 * the two wrappers; otherwise getRequest and getResponse hand back the original objects. The
 * response wrapper keeps all written text until its writer is closed, then encrypts it with the
 * same key and protocol version. The tunnel config is loaded lazily once and shared across
 * instances, and main drives the class with proxies that print each call.
 */
package oracle.sysman.ccr.midtier.common;

import HTTPClient.NVPair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.ParserConfigurationException;

import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.logging.LogMsgID;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.common.network.EncryptionKeysManager;
import oracle.sysman.ccr.common.network.MessageEnvelopeHandler;
import oracle.sysman.ccr.common.network.OCMTunnelCommon;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.Utils;

import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

/**
 * Handles Tunnel Service requests, decrypting encrypted requests and
 * encrypting their responses.
 */

public class OCMTunnelService {

    /**
     * Header whose value has the form "keyName" or "keyName:version"; its presence alone decides
     * whether encrypted tunneling is used.
     */
    private static final String       ENCRYP_KEY_NAME       = "X-ORCL-KEYNAME";

    private static final Logger       s_logger              = Logger.getInstance(OCMTunnelService.class);
    /**
     * Keystore file name, resolved under the sysman/config directory by the static initializer.
     */
    private static final String       KEYSTORE_FILENAME     = "repeaterKS.vfy";
    /**
     * Stays null until the static initializer combines CONFIGDIR_PATH with the keystore file name.
     */
    private static String             KEYSTORE_COMPLETE_PATH= null;

    private static String             SYSMAN_PATH           = "sysman";
    private static String             CONFIG_PATH           = "config";
    /**
     * Remains null when neither home property is set or the value is blank after trimming.
     */
    private static String             CONFIGDIR_PATH        = null;
    /** The prefix of the properties used with encrption tunneling */
    public static String              REPEATER_KEY          = "ccr.repeater.key";
    /** The prefix of the properties used for key aliases */
    public static String              REPEATER_ALIAS        = "oracle.sysman.ccr.key.alias";

    /**
     * Volatile so that the double-checked locking in initTunnelConfig publishes a fully built
     * config to other threads.
     */
    private static volatile Config    sTunnelConfig         = null;

    static {
        // The lower-case system property is tried first; the upper-case one is read only when the
        // first is missing or empty.
        String oracleHome = System.getProperty("oracle.home");

        if ((oracleHome == null) || oracleHome.equals("")) {
            oracleHome = System.getProperty("ORACLE_HOME");
        }

        if (oracleHome != null) {
            oracleHome = oracleHome.trim();

            // Blank values are rejected after trimming, so "  " leaves the config directory unset.
            if (oracleHome.length() != 0) {
                CONFIGDIR_PATH = FileSpec.catfile(new String[] {oracleHome,
                                                                SYSMAN_PATH,
                                                                CONFIG_PATH});

            }
        }

        // Runs even when CONFIGDIR_PATH is null, so the keystore path always passes through
        // FileSpec.catfile.
        KEYSTORE_COMPLETE_PATH=FileSpec.catfile(new String[] {CONFIGDIR_PATH, KEYSTORE_FILENAME});
    }

    /** The request to this tunneling service from which all parameters, etc. is taken.*/
    private HttpServletRequest        m_origReq             = null;
    /** The response where all response info is written. */
    private HttpServletResponse       m_origRes             = null;

    /** The request handed on to the real service */
    private HttpServletRequest        m_request             = null;
    /** The response handed on to the real service */
    private HttpServletResponse       m_response            = null;
    /**
     * Defaults to 1 and is only replaced by a numeric second token of the key-name header; the
     * same value is used both to decrypt the request and to encrypt the response.
     */
    private int                       m_encryptionProtocolVersion = 1;

    /**
     * Set by decryptAndParseRequest; only filled on the encrypted path, and supplies the body and
     * parameters of the request wrapper.
     */
    private MessageEnvelopeHandler.Envelope m_envelope      = null;

    /**
     * All decryption happens here, so getRequest and getResponse are usable as soon as
     * construction succeeds; configuration, key and decryption failures surface as the declared
     * exceptions.
     */
    public OCMTunnelService(HttpServletRequest paramRequest,
                            HttpServletResponse paramResponse) throws IOException, ParserConfigurationException, SAXException {
        m_origReq = paramRequest;
        m_origRes = paramResponse;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("OCM TunnelService is created");
        }
        processRequest();
    }

    public HttpServletRequest getRequest() {
        return m_request;
    }

    public HttpServletResponse getResponse() {
        return m_response;
    }

    /**
     * Reports a tunneling failure to the client: the exception message travels in the X-ORCL-RESP
     * header together with a 500 status, and an IOException while sending is only logged.
     */
    public static void processTunnelingException(Exception ex,
                                                 HttpServletResponse response) {
        s_logger.error(ex);
        try {
            response.addHeader("X-ORCL-RESP", ex.getMessage());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            s_logger.error(e);
        }
    }

    /**
     * Picks between the encrypted and pass-through paths from the key-name header, then fills
     * m_request and m_response; each lookup that yields null aborts with an exception before any
     * wrapper is built.
     */
    protected void processRequest()
                                   throws IOException,
                                   ParserConfigurationException,
                                   SAXException {
        String keyNameFieldValue = m_origReq.getHeader(ENCRYP_KEY_NAME);
        s_logger.debug("keyNameFieldValue = " + keyNameFieldValue);
        String KEY_NAME=null;
        if ((keyNameFieldValue != null) && (keyNameFieldValue.length() != 0)) {
            // Example: "prod:2" gives key name "prod" and version 2; "prod" alone leaves the
            // version at 1; "prod:x" fails with a SAXException.
            String[] tokens=keyNameFieldValue.split(":");
            if(tokens.length >= 1) {
                KEY_NAME=tokens[0];
            } 
            // An empty second token, as in "prod:", is skipped, so the default version is kept.
            if((tokens.length >= 2) && (tokens[1] != null) && (tokens[1].length() != 0)) {
                try {
                    m_encryptionProtocolVersion = Integer.parseInt(tokens[1]);
                } catch (NumberFormatException e) {
                    throw new SAXException(
                            "Encryption Protocol Version is not an interger. "
                                    + e.getMessage()
                           );
                }
            }
        }
        if ((keyNameFieldValue != null) && (keyNameFieldValue.length() != 0)) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Encrypted tunneling is prepared for key '"
                        + KEY_NAME + "'");
            }

            // Hex text carrying the symmetric session key encrypted with the repeater's public
            // key; an encrypted request without it is rejected.
            String encryptedSessionID = m_origReq.getHeader("X-ORCL-OCMSID");

            if ((encryptedSessionID == null)
                    || (encryptedSessionID.length() == 0)) {
                throw new ParserConfigurationException("Request with KEY_NAME="
                        + KEY_NAME + " is missing OCM_SESSION_ID " + "Property");
            }

            //   REPEATER_KEY  +  "." + key_name, i.e. ccr.repeater.key.<key_name>
            String keyProperty = getKeyPropertyName(KEY_NAME);
            if (keyProperty == null) {
                throw new ParserConfigurationException(
                        "Key Property for key_nane=" + KEY_NAME
                                + " does not exist");
            } else {
                if (s_logger.isDebugEnabled()) {
                    s_logger
                            .debug("Key Property used in tunneling is:" + keyProperty);
                }
            }
            //  the value of the key property names the key alias
            String REPEATER_KEY_ALIAS = getTunnelProperty(keyProperty);
            if (REPEATER_KEY_ALIAS == null) {
                throw new ParserConfigurationException(
                        "Error: invalid key=" + keyProperty
                        );
            }
            // Second lookup level: for key "prod" whose property ccr.repeater.key.prod holds "A",
            // the alias entry is read from oracle.sysman.ccr.key.alias.A.
            String REPEATER_ALIAS_PROP=getKeyAliasPropertyName(REPEATER_KEY_ALIAS);
            String repeaterAlias=getTunnelProperty(REPEATER_ALIAS_PROP);
            if (repeaterAlias == null) {
                throw new ParserConfigurationException(
                        "Error: invalid key=" + REPEATER_ALIAS_PROP
                        );
            }
            // The keystore manager is asked for the private key with the first property value and
            // the alias entry's value; a KeyStoreException is rethrown as a configuration error.
            PrivateKey privateKey = null;
            try {
                privateKey = (PrivateKey)EncryptionKeysManager.getInstanse(
                        KEYSTORE_COMPLETE_PATH).
                        getPrivateKey(REPEATER_KEY_ALIAS, repeaterAlias);
            } catch (KeyStoreException ke) {
                throw new ParserConfigurationException(
                        "Error with keystore " + ke.getMessage());
            }
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("ocm_session_id= "
                        + encryptedSessionID);

            }
            if (privateKey == null) {
                throw new ParserConfigurationException("failed to find key in"
                        + " keystore to match:" + REPEATER_KEY_ALIAS);
            }

            //  the session id carries the symmetric key, encrypted asymmetrically
            byte[] decodedID = Utils.fromHex(encryptedSessionID);
            byte[] session_key = null;
            try {
                session_key = OCMTunnelCommon.decryptAsymmetric(decodedID,
                        privateKey);
            } catch (GeneralSecurityException gse) {
                throw new ParserConfigurationException(
                        "Error decrypting sessionID " + gse.getMessage());
            }
            if (session_key == null) {
                throw new ParserConfigurationException(
                        "decryption of session id failed");
            }

            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Symmetric Key decrypted");
            }
            // This must run before the wrappers are built: it fills m_envelope, which the request
            // wrapper reads. It also consumes the original request's reader, so the plain body is
            // only available through m_request afterwards.
            decryptAndParseRequest(session_key);
            // The wrapper serves the decrypted envelope body and its parameters in place of the
            // original ones.
            m_request = new DecryptedRequestWrapper(m_origReq, m_envelope.getBody(),
                                      m_envelope.getParameters()
                                      );
            // Response output is held by this wrapper and encrypted with the same session key and
            // protocol version that decrypted the request.
            m_response = new EncryptedResponseWrapper(m_origRes, session_key,
                                                      m_encryptionProtocolVersion
                                                      );
        } else {
            // Without the key-name header both objects are used unchanged and no decryption is
            // attempted.
            m_request = m_origReq;
            m_response = m_origRes;
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("No encryption tunneling is used");
            }
        }
    }

    /**
     * Decrypts the whole body with the session key and hands the plain text to
     * MessageEnvelopeHandler, keeping the parsed envelope in m_envelope.
     */
    protected void decryptAndParseRequest(final byte[] decryptKey)
                                   throws IOException,
                                   ParserConfigurationException,
                                   SAXException {
        m_envelope = MessageEnvelopeHandler.parseEnvelope(decryptMessage(decryptKey));
    }

    /**
     * Return the property name used for keys
     * <p>
     * 
     * @return the property associated with key
     */
    public static String getKeyPropertyName(String key) {
        // Example: key "prod" gives "ccr.repeater.key.prod"; a null key gives
        // "ccr.repeater.key.null".
        StringBuffer buf = new StringBuffer(REPEATER_KEY);
        buf.append(".").append(key);
        return buf.toString();
    }
        /**
         * Return the property name used for key aliases
         * <p>
         * 
         * @return the property associated with a key
         */
        public static String getKeyAliasPropertyName(String keyAlias) {
            // Example: alias "A" gives "oracle.sysman.ccr.key.alias.A".
            StringBuffer buf = new StringBuffer(REPEATER_ALIAS);
            buf.append(".").append(keyAlias);
            return buf.toString();
        }

    /**
     * Reads the original request body to its end in 2048-char chunks, decodes it from hex,
     * decrypts it with the session key and version, and builds a String in the platform default
     * charset; the original reader is exhausted afterwards.
     */
    protected String decryptMessage(byte[] key) throws IOException {
        StringBuffer sb = new StringBuffer();
        char[] b = new char[2048];
        int read = -1;
        BufferedReader reader = m_origReq.getReader();
        // read returns -1 only at end of stream, so the loop keeps every chunk including the last
        // partial one.
        while ((read = reader.read(b)) >= 0) {
            sb.append(b, 0, read);
        }

        try {
            return new String(OCMTunnelCommon.decryptSymmetric(Utils.fromHex(sb.toString()), key,
                    m_encryptionProtocolVersion
                    ));
        } catch (GeneralSecurityException e) {
            // Cryptographic failures are rethrown as IOException with the underlying message.
            throw new IOException("Error decrypting message " + e.getMessage());
        }
    }

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the config exists, and
     * the second test inside the lock stops two threads from both creating it.
     */
    private static void initTunnelConfig() {
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Initializing tunnel.AuthConfig");
        }

        if (sTunnelConfig == null) {
            synchronized (OCMTunnelService.class) {
                if (sTunnelConfig == null) {
                    sTunnelConfig = AuthConfig.getInstance();
                }
            }
        }
    }

    /**
     * Return the value for the given property
     * 
     * @param property
     *            the property that needs to be queried for
     * @return The value associated with the property
     */
    public static String getTunnelProperty(String property) {
        // Returns null both when AuthConfig could not be obtained and when the config itself
        // yields null for the property, so callers treat either case as a missing key.
        String value = null;
        if (sTunnelConfig == null) {
            initTunnelConfig();
        }

        // Checked again because initTunnelConfig may still leave the field null.
        if (sTunnelConfig == null) {
            s_logger.debug("failed to get AuthConfig");
        } else {
            value = sTunnelConfig.getProperty(property);
        }

        return value;
    }

    /**
     * Main for testing purposes
     */
    public static void main(String[] args) {
        // Sends log4j output at DEBUG level to the console so every tunneling step is printed.
        try {
            Properties p = new Properties();
            p.put("log4j.appender.Console",
                    "org.apache.log4j.ConsoleAppender"
                    );
            p.put("log4j.appender.Console.layout",
                    "org.apache.log4j.PatternLayout"
                    );
            p.put("log4j.appender.Console.layout.ConversionPattern",
                    "%d [%t] %-5p - %m%n"
                    );
            p.put("log4j.rootCategory", "DEBUG, Console");
            PropertyConfigurator.configure(p);
            Map<String, String[]> params = new HashMap<String, String[]>();
            // First run uses an empty parameter map and a plain body.
            testService("  This is my testing body  . \n next line is here", params);
            // For the second run the key name is supplied as a request parameter, and the body is
            // an envelope built by MessageEnvelopeHandler.
            params.put(ENCRYP_KEY_NAME,
                    new String[] {"test-key-name"}
                    );
            
            testService(MessageEnvelopeHandler.writeEnvelope("  This is my second testing body  . \n next line is here for second", 
                    new NVPair[]{new NVPair("dummpy-test-key","dummy-value1")},"TEST_ENCRYPTION_KEY"),params);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a service over the test request and response, prints the body and parameters it sees,
     * then writes and closes a response; any exception is printed rather than propagated.
     */
    private static void testService(String msg, Map<String, String[]> params) {
        try {
            System.out.println("Starting {" + msg + "} {" + params.keySet() + "}");
            System.out.println("=============================================");
            OCMTunnelService s = new OCMTunnelService(
                    new TestHttpServletRequestWrapper(msg, params),
                    new TestHttpServletResponseWrapper());
            BufferedReader br = s.getRequest().getReader();
            StringBuffer sb = new StringBuffer();
            char[] cc = new char[1024];
            int read = -1;
            // Stops on 0 or -1; a BufferedReader over a StringReader returns -1 at end.
            while ((read = br.read(cc)) > 0) {
                sb.append(cc, 0, read);
            }
            System.out.println("BODY = {" + msg + "}");
            System.out.println("RECEIVED = {" + sb + "}");
            System.out.println("\n----------\nRequest parameters:");
            Map<String, String[]> map = s.getRequest().getParameterMap();
            if (map == null) {
                System.out.println("NULL parameters");

            } else {
                for (String k : map.keySet()) {
                    String[] vals = map.get(k);
                    System.out.print("Param: " + k + " { ");
                    for (int i = 0; i < vals.length; ++i) {
                        System.out.print(vals[i] + ", ");
                    }
                    System.out.println("}");
                }
            }
            System.out.println("----------");
            PrintWriter pw = s.getResponse().getWriter();
            pw.println("---Starting the response---");
            pw.print("Part1");
            pw.print(",Part2");
            pw.println(",last part");
            pw.println("---Closing---");
            // Closing the writer is what makes an EncryptedResponseWrapper encrypt and send its
            // buffered text.
            pw.close();
            System.out.println("Test ended");
            System.out.println("=============================================");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Test response whose calls that are not overridden go to a DebugProxyHandler proxy, which
     * prints the call and returns null.
     */
    private static class TestHttpServletResponseWrapper extends HttpServletResponseWrapper {
        public TestHttpServletResponseWrapper() {
            super(
                (HttpServletResponse) DebugProxyHandler
                        .create(HttpServletResponse.class)
            );
        }
        public void sendError(int sc, String msg) throws IOException {
            System.out.println("TSRW: sendError: " + sc + " - '" + msg + "'");
        }
        public void setStatus(int sc) {
            System.out.println("TSRW: setStatus: " + sc);
        }
        public void setStatus(int sc, String sm) {
            System.out.println("TSRW: setStatus: " + sc + " - '" + sm + "'");
        }
        public void sendError(int sc) throws IOException {
            System.out.println("TSRW: sendError: " + sc);
        }
        public ServletResponse getResponse() {
            System.out.println("TSRW: getResponse");
            // Returns null rather than the proxy it wraps.
            return null;
        }
        public PrintWriter getWriter() throws IOException {
            System.out.println("TSRW: getWriter");
            // Writes to the console; close only flushes and prints a note, so System.out stays
            // open for later runs.
            return new PrintWriter(System.out){
                                public void close() {
                                    flush();
                                    System.out.println("NOT closing System.out");
                                }
                            };
        }
        public void flushBuffer() throws IOException {
            System.out.println("TSRW: flushBuffer");
        }
        public void reset() {
            System.out.println("TSRW: reset");
        }
        public void resetBuffer() {
            System.out.println("TSRW: resetBuffer");
        }
    }

    /**
     * Test request that serves a fixed body and a parameter map; other request calls go to a
     * printing debug proxy.
     */
    private static class TestHttpServletRequestWrapper extends HttpServletRequestWrapper {
        private String m_msg = null;
        private Map<String, String[]> m_params = null;
        public TestHttpServletRequestWrapper(String msg,
                                             Map<String, String[]> params) {
            super((HttpServletRequest)
                    DebugProxyHandler
                            .create(HttpServletRequest.class)
            );
            this.m_msg = msg;
            this.m_params = params;
        }
        public String getParameter(String name) {
            // Null is returned both for an unknown name and for an empty value array.
            String[] vals = getParameterValues(name);
            if (vals == null || vals.length == 0) {
                return null;
            }
            return vals[0];
        }
        public Map getParameterMap() {
            return m_params;
        }
        public Enumeration getParameterNames() {
            return Collections.enumeration(m_params.keySet());
        }
        public String[] getParameterValues(String name) {
            return m_params.get(name);
        }

        /**
         * Each call returns a new reader at the start of the same message.
         */
        public BufferedReader getReader() throws IOException {
            return new BufferedReader(new StringReader(m_msg));
        }

    }

    /**
     * Response wrapper that collects all text written through getWriter in memory; nothing reaches
     * the client until that writer is closed, at which point the whole text is encrypted once and
     * written as hex to the wrapped response.
     */
    private static class EncryptedResponseWrapper extends HttpServletResponseWrapper {

        private byte[] m_key = null;
        private int m_encryptionProtocolVersion = 1;
        /**
         * Created with the wrapper, so every getWriter call returns the same writer over one
         * shared StringWriter.
         */
        private PrintWriterWrapper m_writer = new PrintWriterWrapper(this, new StringWriter());

        public EncryptedResponseWrapper(HttpServletResponse theRealResponse, byte[] key, int encryptionProtocolVersion) {
            super(theRealResponse);
            m_key = key;
            m_encryptionProtocolVersion = encryptionProtocolVersion;
            if (s_logger.isDebugEnabled()) {
                // Logs the array reference of the key, not its bytes.
                s_logger.debug("Creating a EncryptedResponseWrapper with key '"
                        + key + "'\n"
                        );
            }
        }

        /**
         * Always throws; the length of the plain text written here is not the length sent to the
         * client.
         */
        public void setContentLength(int len) {
            throw new UnsupportedOperationException();
        }

        public PrintWriter getWriter() throws IOException {
            return m_writer;
        }

        public int getBufferSize() {
            // Reports how many characters are buffered so far; PrintWriter adds no buffer of its
            // own over a Writer, so after print("abc") this returns 3.
            return m_writer.getBufferSize();
        }

        public void setBufferSize(int size) {
            throw new UnsupportedOperationException();
        }

        public void flushBuffer() throws IOException {
            // Only moves text into the in-memory StringWriter; the client receives nothing until
            // close.
            m_writer.flush();
        }

        public void resetBuffer() {
            throw new UnsupportedOperationException();
        }

        /** Not supported; only getWriter may be used */
        public ServletOutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException(
                    "Only the getWriter method is currently supported"
                    );
        }

        /** Encrypts the response */
        protected void encryptAndSendResponse(String msg) {
            // Encodes the text with the platform default charset before encryption; any failure,
            // including during the write, is reported through processError as a 500 response.
            try {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("Encrypting a response"
                            + " for:\n=========="
                            + "\n"
                            + msg
                            + "\n==========\n"
                            );
                }
                if (s_logger.isDebugEnabled()) {
                    s_logger
                            .debug("Encryption is done, writing the response");
                }
                writeResponse(OCMTunnelCommon.encryptSymmetric(msg.getBytes(),
                                                               m_key,
                                                               m_encryptionProtocolVersion
                        )
                        );
            } catch (Exception e) {
                processError(e);
            }
        }

        /** Writes the hex response to the orig response */
        protected void writeResponse(byte[] b) {
            try {
                String hexResponse = Utils.toHex(b); 
                OutputStream os = getResponse().getOutputStream();
                os.write(hexResponse.getBytes());
                os.close();
            } catch (IOException ioe) {
                s_logger.debug("ERROR writing response to original");
                s_logger.error(LogMsgID.EXCEPTION_LOG, ioe);
            }
        }

        protected void processError(Exception e) {
            // getResponse returns the wrapped original, so the error header and status go to the
            // real client response.
            processTunnelingException(e, (HttpServletResponse) getResponse());
        }

        /** The class to wrap the real stream in order to intercept it */
        private static class PrintWriterWrapper extends PrintWriter {
            private StringWriter m_writer = null;

            private final EncryptedResponseWrapper owner;
            public PrintWriterWrapper(EncryptedResponseWrapper owner,
                                      StringWriter theStream) {
                super(theStream);
                this.owner = owner;
                m_writer = theStream;
            }

            public void close() {
                // The StringWriter's contents stay readable after closing, so the full text is
                // passed on after super.close.
                super.close();
                owner.encryptAndSendResponse(m_writer.toString());
            }

            public int getBufferSize() {
                return m_writer.getBuffer().length();
            }
        }
    }

    /**
     * Request wrapper that serves the decrypted envelope body and parameters; envelope parameters
     * also stand in for empty or missing headers.
     */
    private static class DecryptedRequestWrapper extends HttpServletRequestWrapper {

        private String m_buf = null;
        private BufferedReader m_reader = null;
        private Map m_params = null;
        private StringServletInputStream m_istream = null;

        public DecryptedRequestWrapper(HttpServletRequest request,
                                       String body, Map params) {
            super(request);
            m_buf = body;
            m_params = params;
        }

        /**
         * Created on first use and reused afterwards, so every call shares one read position; this
         * stream and getReader read the same body independently.
         */
        public ServletInputStream getInputStream() throws IOException {
            if (m_istream == null) {
                m_istream = new StringServletInputStream(m_buf);
            }
            return m_istream;
        }

        public String getHeader(String name) {
            String ret = super.getHeader(name);
            // Example: with no real "X" header and envelope parameter X = ["v"], getHeader("X")
            // returns "v".
            if (ret == null || ret.length() == 0) {
                ret = getParameter(name);
            }
            return ret;
        }

        public Enumeration getHeaderNames() {
            // The set removes duplicates between real header names and parameter names; the order
            // of the returned names is unspecified.
            Set set = new HashSet();

            Enumeration enu = super.getHeaderNames();

            if (enu != null) {
                while (enu.hasMoreElements()) {
                    set.add(enu.nextElement().toString());
                }
            }

            set.addAll(m_params.keySet());

            return Collections.enumeration(set);
        }

        public String getParameter(String param) {
            String[] pars = getParameterValues(param);
            String ret = null;
            if (pars != null && pars.length != 0) {
                ret = pars[0];
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("getParameter('" + param
                            + "') returns:" + ret
                            );
                }
            } else {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("getParameter('" + param
                            + "') returns:null"
                            );
                }
            }
            return ret;
        }

        public Map getParameterMap() {
            return m_params;
        }

        public Enumeration getParameterNames() {
            return Collections.enumeration(m_params.keySet());
        }

        public String[] getParameterValues(String param) {
            // Values come only from the envelope's map; the original request's parameters are not
            // consulted.
            return (String[]) m_params.get(param);
        }

        public BufferedReader getReader() throws IOException {
            // Created once and reused, so a second getReader call continues where the first
            // stopped.
            if (m_reader == null) {
                m_reader = new BufferedReader(new StringReader(m_buf));
            }
            return m_reader;
        }

        public String getQueryString() {
            String ret = null;
            // Gives a fixed non-null string whenever the envelope has parameters and null
            // otherwise; callers can only test it for presence.
            if (m_params != null && m_params.size() > 0) {
                ret = "valid querystring";
            }
            return ret;
        }

        /** Wrap the ServletInputStream */
        private static class ServletInputStreamWrapper extends ServletInputStream {
            private InputStream m_istream = null;

            public ServletInputStreamWrapper(InputStream str) {
                m_istream = str;
            }

            public int available() throws IOException {
                return m_istream.available();
            }

            public int read() throws IOException {
                return m_istream.read();
            }

            public void close() throws IOException {
                m_istream.close();
            }

            public synchronized void reset() throws IOException {
                m_istream.reset();
            }

            public boolean markSupported() {
                return m_istream.markSupported();
            }

            public synchronized void mark(int readlimit) {
                m_istream.mark(readlimit);
            }

            public long skip(long n) throws IOException {
                return m_istream.skip(n);
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return m_istream.read(b, off, len);
            }
        }

        /** Wrap the string, in the platform default charset, to mimic the getInputStream */
        static private class StringServletInputStream extends ServletInputStreamWrapper {
            public StringServletInputStream(String message) {
                super(new ByteArrayInputStream(message.getBytes()));
            }
        }
    }

    private static class DebugProxyHandler implements InvocationHandler {
        /**
         * Builds a proxy implementing only the given interface, loaded with that interface's class
         * loader, whose calls all go to a new handler labelled with the interface name.
         */
        public static Object create(Class cls) {
            DebugProxyHandler debug = new DebugProxyHandler(cls.getName());
            return Proxy.newProxyInstance(cls.getClassLoader(),
                                          new Class[] {cls},
                                          debug
                    );
        }
        private String m_className = null;
        public DebugProxyHandler(String className) {
            m_className = className;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // hashCode, equals and toString go to the handler unprinted, so that printing the
            // proxy itself does not add noise to the trace. Every other call is printed and
            // returns null.
            if (name.equals("hashCode") || name.equals("equals")
                    || name.equals("toString")) {
                return method.invoke(this, args);
            } else {
                // Prints the interface name, the method and its arguments, if any, on one console
                // line.
                System.out.print(m_className + ": " + name);
                if (args != null) {
                    System.out.print(" - {" + Arrays.asList(args) + "}");
                }
                System.out.println();
            }

            return null;
        }

    }
}
