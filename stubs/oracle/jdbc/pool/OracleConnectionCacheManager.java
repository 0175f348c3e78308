// Stand-in for the connection cache manager of a vendor JDBC driver that is not used here: only
// the members this project calls, over the caches that OracleDataSource fills.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OracleConnectionCacheManager {

    public static final int REFRESH_INVALID_CONNECTIONS = 4096;

    static final OracleConnectionCacheManager s_instance = new OracleConnectionCacheManager();

    private final Map<String, List<Connection>> m_caches = new HashMap<String, List<Connection>>();

    public static OracleConnectionCacheManager getConnectionCacheManagerInstance()
                                           throws SQLException {
        return s_instance;
    }

    synchronized void createCache(String cacheName) {
        if (!m_caches.containsKey(cacheName)) {
            m_caches.put(cacheName, new ArrayList<Connection>());
        }
    }

    synchronized void add(String cacheName, Connection conn) {
        m_caches.get(cacheName).add(conn);
    }

    /**
     * With REFRESH_INVALID_CONNECTIONS, closes and drops the connections of the cache that are no
     * longer valid.
     * @throws SQLException if no data source was given that cache name
     */
    public synchronized void refreshCache(String cacheName, int mode) throws SQLException {
        List<Connection> cache = m_caches.get(cacheName);
        if (cache == null) {
            throw new SQLException("No connection cache named " + cacheName);
        }
        if (mode != REFRESH_INVALID_CONNECTIONS) {
            return;
        }
        for (Iterator<Connection> it = cache.iterator(); it.hasNext();) {
            Connection conn = it.next();
            if (!conn.isValid(0)) {
                conn.close();
                it.remove();
            }
        }
    }
}
