/*
 * Hands out a JDBC connection from an Oracle data source, retrying once after refreshing the named
 * connection cache if the first attempt fails. The shared cache manager is fetched when the class
 * loads, and any failure there is logged and rethrown unchecked, so the class fails to initialise.
 */
package oracle.sysman.ccr.midtier.common;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sysman.ccr.common.logging.Logger;

public class OCMConnectionCache
{

   private static OracleConnectionCacheManager m_occm;

   private static final Logger mLog = Logger.getLogger(OCMConnectionCache.class);


   static
   {
       try
       {
           m_occm = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
       } catch (SQLException e)
       {
          mLog.error(e);
          throw new RuntimeException(e);
       }
   }


   public static Connection getConnection(OracleDataSource dataSource,
                                   String cacheName)
      throws SQLException
   {
       Connection Conn = null;

       try
       {
           Conn = dataSource.getConnection();
       } catch (SQLException ex)
       {
           mLog.debug("SQL Exception: " + ex);
           // Drops invalid connections from the named cache so the retry can get a fresh one.
           m_occm.refreshCache(cacheName, OracleConnectionCacheManager.REFRESH_INVALID_CONNECTIONS);
           mLog.debug("retry after refreshCache");
           try
           {
              Conn = dataSource.getConnection();
           } catch (SQLException ex2)
           {
              mLog.debug("SQLEx2: " + ex2);
              // Only the second failure reaches the caller; the first exception is just logged.
              throw ex2;
           }
       }
      return Conn;
   }
}
