// Stand-in for the data source of a vendor JDBC driver that is not used here: only the members
// this project calls. Connections come from java.sql.DriverManager, so any JDBC driver on the
// classpath serves the URL.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDataSource {

    private String m_url = null;
    private String m_user = null;
    private String m_password = null;
    private String m_cacheName = null;

    public void setURL(String url) {
        m_url = url;
    }

    public void setUser(String user) {
        m_user = user;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    /** Connections handed out from now on are kept in the named cache. */
    public void setConnectionCacheName(String cacheName) {
        m_cacheName = cacheName;
        OracleConnectionCacheManager.s_instance.createCache(cacheName);
    }

    public Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(m_url, m_user, m_password);
        if (m_cacheName != null) {
            OracleConnectionCacheManager.s_instance.add(m_cacheName, conn);
        }
        return conn;
    }
}
