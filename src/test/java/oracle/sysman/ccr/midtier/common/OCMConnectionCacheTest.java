/*
 * Calls OCMConnectionCache.getConnection with OracleDataSource instances. It checks that
 * connections from a named cache run queries, and that a missing driver and an unknown cache name
 * surface as SQLException.
 */
package oracle.sysman.ccr.midtier.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

import org.junit.Test;

public class OCMConnectionCacheTest {

    /**
     * A cache name registers that cache with the shared cache manager; a null name leaves the data
     * source outside any cache.
     */
    private static OracleDataSource dataSource(String url, String cacheName) {
        OracleDataSource ds = new OracleDataSource();
        ds.setURL(url);
        ds.setUser("sa");
        ds.setPassword("");
        if (cacheName != null) {
            ds.setConnectionCacheName(cacheName);
        }
        return ds;
    }

    @Test
    public void connectionsRunQueries() throws Exception {
        // An H2 in-memory URL, so the H2 driver must be on the classpath. The loop fetches two
        // connections and closes each one before the next.
        OracleDataSource ds = dataSource("jdbc:h2:mem:ocm", "ocmCache");
        for (int i = 1; i <= 2; i++) {
            try (Connection conn = OCMConnectionCache.getConnection(ds, "ocmCache")) {
                PreparedStatement st = conn.prepareStatement("SELECT CAST(? AS INT)");
                st.setInt(1, i);
                ResultSet rs = st.executeQuery();
                rs.next();
                assertEquals(i, rs.getInt(1));
            }
        }
    }

    @Test
    public void failedRetryAndUnknownCacheAreThrown() {
        // No driver accepts a jdbc:none URL, so DriverManager reports No suitable driver. The
        // second call names a cache that no data source registered and expects that name in the
        // message.
        assertThrown(dataSource("jdbc:none:x", "knownCache"), "knownCache", "No suitable driver");
        assertThrown(dataSource("jdbc:none:x", null), "unknownCache", "unknownCache");
    }

    private static void assertThrown(OracleDataSource ds, String cacheName, String message) {
        try {
            OCMConnectionCache.getConnection(ds, cacheName);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
