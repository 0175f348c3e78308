/*
 * Checks that Config reads the file named by the override system property instead of
 * configDir/fileName, that defaults fill the names the file lacks, and that a missing file
 * surfaces as IOException.
 */
package oracle.sysman.ccr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void overrideFileIsReadInsteadAndDefaultsBackIt() throws Exception {
        File file = File.createTempFile("override", ".properties");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write("a=from override\n");
        }
        Properties defaults = new Properties();
        defaults.setProperty("b", "default");
        System.setProperty("config.test.override", file.getPath());
        try {
            Config config = new Config("missing.properties", "no-such-dir", defaults,
                                       "config.test.override");
            assertEquals("from override", config.getProperty("a"));
            assertEquals("default", config.getProperty("b"));
        } finally {
            // With the property still set, unreadableFileIsAnIOException would load the temp file
            // and not fail.
            System.clearProperty("config.test.override");
        }
    }

    @Test
    public void unreadableFileIsAnIOException() {
        try {
            // With no override, the path becomes no-such-dir/missing.properties, which
            // FileInputStream cannot open.
            new Config("missing.properties", "no-such-dir", null, "config.test.override");
            fail();
        } catch (IOException expected) {
        }
    }
}
