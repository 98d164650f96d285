package at.arz.hbp.dbms.data;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Service settings:
 *  - service endpoint host/port
 *  - datastore directory (encrypted data, temporary decrypted data)
 *  - service init timeout
 *  - encryption/decryption capability flag
 *
 * Settings example properties:<br/>
 * <pre>![CDATA[
    <code>
        # Connection
        hbp.dbms.host = localhost
        hbp.dbms.port = 2771

        # Encryption
        hbp.dbms.encryption = true
        hbp.dbms.dataDir = data
        hbp.dbms.keyStorePassword = secret

        # Init timeout
        hbp.dbms.timeout.init = 15000
    </code>
 *  ]]</pre>
 */
public class Settings
{
    //
    // Keys
    //

        // Connection
    private final String KEY_HOST =  "hbp.dbms.host";
    private final String KEY_PORT =  "hbp.dbms.port";

        // Datastore
    private final String KEY_DATADIR = "hbp.dbms.dataDir";

        // Encryption
    private final String KEY_ENCRYPTION  = "hbp.dbms.encryption";

        // Key store password for encryption mode
    private final String KEY_KEYSTORE_PASSWORD  = "hbp.dbms.keyStorePassword";

        // Init timeout
    private final String KEY_TO_INIT  = "hbp.dbms.timeout.init";

        // Optional error threshold
    private final String KEY_ERR_THRESHOLD  = "hbp.dbms.errorThreshold";

    private final Properties properties = new Properties();

    //
    // Ctructors
    //
    public Settings()
    {
        try
        {
            // Read relative to the working directory on every construction; a missing or
            // unreadable file fails the constructor with a RuntimeException.
            try( final FileInputStream in = new FileInputStream("hbp-dbms.profile") )
            {
                properties.load( in );
            }
        }
        catch( Exception e )
        {
            throw new RuntimeException( "Settings file reading failed", e );
        }
    }


    //
    // Private functions
    //
    private String getValue(final String key )
    {
        // A missing key throws instead of returning null; an empty value is returned unchanged.
        final String ret = findValue(key);

        if( ret == null )
            throw new IllegalArgumentException(
                            String.format("Null value for key '%s'", key) );

        return ret;
    }

    private boolean hasValue( final String key )
    {
        return findValue(key) != null;
    }

    private String findValue( final String key )
    {
        return properties.getProperty( key );
    }


    /**
     * @return Service host.
     * @throws IllegalArgumentException to indicate configuration error.
     */
    public String getHost()
    {
        try
        {
            final String ret = getValue( KEY_HOST );
            return ret;
        }
        catch( final Exception e )
        {
            // The key is the message, so the wrapped cause tells which setting failed.
            throw new IllegalArgumentException( KEY_HOST, e );
        }
    }

    /**
     * @return Service port.
     * @throws IllegalArgumentException to indicate configuration error.
     */
    public String getPort()
    {
        Integer iValue;
        try
        {
            // Only integer syntax is checked, and the value is returned normalized: "02771" or
            // "+2771" comes back as "2771".
            iValue = Integer.valueOf( getValue( KEY_PORT ) );
        }
        catch( final Exception e )
        {
            throw new IllegalArgumentException( KEY_PORT, e );
        }

        return iValue.toString();
    }

    /**
     * @return Error threshold.
     * @throws IllegalArgumentException to indicate configuration error.
     */
    public int getErrorThreshold()
    {
        Integer value;
        try
        {
            value = Integer.valueOf( getValue( KEY_ERR_THRESHOLD ) );
        }
        catch( final Exception e )
        {
            throw new IllegalArgumentException( KEY_ERR_THRESHOLD, e );
        }

        return value;
    }


    /**
     * Lets callers test for the optional threshold first, since getErrorThreshold throws when the
     * key is absent.
     */
    public boolean hasErrorThreshold()
    {
        return hasValue( KEY_ERR_THRESHOLD );
    }



    /**
     * @return Init timeout.
     * @throws IllegalArgumentException to indicate configuration error.
     */
    public Long getInitTimeOut()
    {
        Long ret;
        try
        {
            // A non-numeric or out-of-range value throws IllegalArgumentException naming the key.
            ret= Long.valueOf(getValue(KEY_TO_INIT));
        }
        catch( final Exception e )
        {
            throw new IllegalArgumentException( KEY_TO_INIT, e );
        }

        return ret;
    }



    /**
     * The data directory where the service finds/stores encrypted/decrypted data.
     *
     * @return Data directory of the service.
     * @throws IllegalArgumentException to indicate configuration error.
     */
    public String getDataDir()
    {
        // Not wrapped, so a missing key surfaces with the "Null value for key" message itself.
        return getValue( KEY_DATADIR );
    }


    /**
     * @return Password of the key store that encryption mode uses.
     * @throws IllegalArgumentException to indicate configuration error.
     */
    public String getKeyStorePassword()
    {
        return getValue( KEY_KEYSTORE_PASSWORD );
    }


    /**
     * @return Encryption service enabled?.
     * @throws IllegalArgumentException to indicate configuration error.
     */
    public boolean isEncryption()
    {
        // Only "true", in any case, enables encryption; any other value means false, but a missing
        // key throws.
        return "true".equalsIgnoreCase( getValue(KEY_ENCRYPTION) );
    }
}
