package oracle.sysman.ccr.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;

/**
 * Settings read from a properties file.
 */
public class Config {

    private Properties m_properties = null;

    /**
     * Loads fileName from configDir. When the system property named by overrideProperty is set,
     * its value is the path of the file loaded instead. The defaults back the names the file does
     * not set.
     * @throws IOException if the file can't be read
     */
    public Config(String fileName, String configDir, Properties defaults,
                  String overrideProperty) throws IOException {
        String path = System.getProperty(overrideProperty);
        if (path == null) {
            path = FileSpec.catfile(new String[] {configDir, fileName});
        }
        m_properties = new Properties(defaults);
        InputStream in = new FileInputStream(path);
        try {
            m_properties.load(in);
        } finally {
            in.close();
        }
    }

    public Properties getProperties() {
        return m_properties;
    }

    public String getProperty(String name) {
        return m_properties.getProperty(name);
    }
}
