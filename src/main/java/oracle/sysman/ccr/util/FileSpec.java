package oracle.sysman.ccr.util;

import java.io.File;

/**
 * File path helpers.
 */
public class FileSpec {

    /**
     * Joins the parts with the platform's file separator. Null and empty parts are skipped, so a
     * missing directory leaves the remaining parts as a relative path.
     */
    public static String catfile(String[] parts) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if ((parts[i] == null) || (parts[i].length() == 0)) {
                continue;
            }
            if (buf.length() != 0) {
                buf.append(File.separator);
            }
            buf.append(parts[i]);
        }
        return buf.toString();
    }
}
