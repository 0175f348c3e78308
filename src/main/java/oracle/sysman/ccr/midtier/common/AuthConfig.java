package oracle.sysman.ccr.midtier.common;

import java.io.IOException;
import java.util.Enumeration;

import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.util.FileSpec;

public class AuthConfig extends Config
{

    private static final String OVERRIDE_PROPERTY = "CCR_CONFIG";
    private static final String FILENAME = "ocmServices.properties";

    private static String SYSMAN_PATH  = null;
    private static String CONFIG_PATH  = null;
    private static String CONFIGDIR_PATH  = null;
    private static volatile Config m_instance = null;

    public static final String ORACLE_HOME_PROP   = "ORACLE_HOME";


    // Static initialiser
    static {
    	String oh = null;

        // Sysman dir
        SYSMAN_PATH = "sysman";
        // ConfigDir dir
        CONFIG_PATH = "config";
        //
        // Config dir is <oracle home>/sysman/config; falls back to ORACLE_HOME
        // when oracle.home is not set
        //
        oh = System.getProperty("oracle.home");
        // The "oracle.home" property wins; ORACLE_HOME is read only when it is unset or empty.
        if ((oh == null) || (oh.equals("")))
        {
           oh = System.getProperty(ORACLE_HOME_PROP);
        }
        if (null != oh)
        {
           oh = oh.trim();
           // A null or whitespace-only home leaves CONFIGDIR_PATH null instead of building a
           // relative sysman/config path.
           if (oh.length() != 0)
           {
               CONFIGDIR_PATH = FileSpec.catfile(new String[]{oh, SYSMAN_PATH, CONFIG_PATH});
           }
        }
    }

    /**
     * Get a handle for the global instance of the Config object.
     * @return the global Config instance
     */
    public static Config getInstance()
    {
       if (m_instance == null)
       {
           synchronized(AuthConfig.class)
           {
               // Checked again inside the lock so that only one thread constructs the instance.
               if (m_instance == null)
               {
                   try
                   {
                       m_instance = new AuthConfig();
                   }
                   catch (IOException ioe)
                   {
                       // A load failure becomes an unchecked exception naming the properties file,
                       // and m_instance stays null, so the next call tries again.
                       throw new IllegalStateException(
                         "Unable to load config properties (" + FILENAME + ") " +
ioe.getMessage());
                   }
               }
           }
       }
       return m_instance;
    }




    /**
     * Private constructor for a Config object. This is private as we only want a global instance.
     * @throws IOException if unable to load the configuration resources
     */
    private AuthConfig()
    throws IOException
    {
        // CONFIGDIR_PATH may still be null here when no home was found.
        super(FILENAME, CONFIGDIR_PATH, null, OVERRIDE_PROPERTY);
    }

    /**
     * Prints every property as name=value, with each value read back through getProperty.
     */
    public static void main(String[] args)
    {
        Config config = getInstance();
        java.util.Properties props = config.getProperties();
        Enumeration names = props.propertyNames();

        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            System.out.println(name + "=" + config.getProperty(name));
        }
    }
}
