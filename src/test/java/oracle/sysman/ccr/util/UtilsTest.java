/*
 * Checks that catfile skips null and empty parts and that hex conversion round-trips.
 */
package oracle.sysman.ccr.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void catfileSkipsNullAndEmptyParts() {
        assertEquals("home" + File.separator + "config",
                     FileSpec.catfile(new String[] {null, "home", "", "config"}));
        assertEquals("repeaterKS.vfy", FileSpec.catfile(new String[] {null, "repeaterKS.vfy"}));
    }

    @Test
    public void hexRoundTrip() {
        // The bytes cover both nibble extremes and the sign bit: -1 gives ff and -128 gives 80.
        // fromHex also accepts upper-case digits.
        byte[] bytes = {0, 15, 16, -1, -128, 127};
        assertEquals("000f10ff807f", Utils.toHex(bytes));
        assertArrayEquals(bytes, Utils.fromHex("000f10ff807f"));
        assertArrayEquals(bytes, Utils.fromHex("000F10FF807F"));
    }
}
