package at.arz.hbp.installer.install4j.custom.utils;

import com.install4j.api.context.Context;

import java.io.File;

/**
 * Commonly used Helper methods for internal installer Context.
 * <dl>
 * <dt>Usage</dt>
 * <dd>Use this class during installation only.</dd>   
 * </dl>
 *
 */
public class ContextHelper {
    
    /**
     * These map typed keys to install4j variable names. "sys." names are install4j system
     * variables; the others are project variables.
     */
    public static enum ContextKey {
        APP_SHORT_NAME("sys.shortName"),
        APP_DATA_DIR("hbp.applDir"),
        DB_DATA_DIR("dbms.data"),
        INSTANCE_COUNTER("hbp.instanceCounter"), 
        EMBEDDED("dbms.isEmbedded"),
        APP_DIR("sys.installationDir"),        
        INSTALLER_MODE_UPDATE("hbp.isUpdate"), 
        USE_EXISTING_REGISTRATION("hbp.useRegData"),
        INSTALLER_MODE_RENEW("sys.confirmedUpdateInstallation"),
        RESPONSE_FILE("sys.responseFile"),
        REG_KEY("hbp.applKey"),
        HBP_DEFAULT_REGKEY("hbp.extra.defaultregkey"),
        HBP_DEFAULT_DBHOST("hbp.extra.db.defaulthost"),
        HBP_DEFAULT_DBPORT("hbp.extra.db.defaultport");
        
        private final String key;
        private ContextKey(String key) {            
            this.key = key;
        }
        
        public String getKey() {
            return key;
        }
    }
        
    /**
     * Generic {@link Context} getter.
     *
     * @param <T> Return-Type
     * @param context Install4j File Context
     * @param key Type-Safe key
     * @return Related context object
     */
    @SuppressWarnings("unchecked")
    public static final <T> T getValue(final Context context, final ContextKey key) {
        // The cast is unchecked. A wrong T only fails as a ClassCastException where the caller
        // assigns the result.
        return (T)(context.getVariable(contextKey(key)));
    }
    
    /**
     * Generic {@link Context} value setter.
     *
     * @param context Install4j File Context
     * @param key Type-Safe key
     * @param value Object
     */
    public static final void setValue(final Context context, final ContextKey key, final String value) {
        // Only strings are stored through this setter. Keys read with getBoolean must hold a
        // Boolean set some other way.
        context.setVariable(contextKey(key), value);
    }
    
    /**
     * Default {@link Context} key transformation
     *
     * @param key Type-Safe key
     * @return Context key
     */
    private static final String contextKey(final ContextKey key) {
        return key.getKey();
    }
    
    /**
     * Retrieves current value of {@link ContextKey#APP_DIR}
     *
     * @param context Installer Context
     * @return Dir HBP gets installed to
     */
    public static final File getInstallationDir(final Context context) {
        // If APP_DIR is unset, new File receives null and throws NullPointerException.
        return new File((String) getValue(context, ContextKey.APP_DIR));
    }
            
    /**
     * Retrieves current value of {@link ContextKey#APP_DATA_DIR}
     *
     * @param context Installer Context
     * @return Applications data configuration dir 
     */
    public static final File getHBPDataDir(final Context context) {
        return new File((String) getValue(context, ContextKey.APP_DATA_DIR));
    }
    
    /**
     * Retrieves current value of {@link ContextKey#APP_DATA_DIR}/logs folder
     *
     * @param context Installer Context
     * @return Applications data-logs dir 
     */
    public static final File getHBPLogDir(final Context context) {
        final String subDir = "logs";
        // This only builds the path; the logs folder is not created.
        return new File(getHBPDataDir(context), subDir);
    }
    
    /**
     * Retrieves current value of {@link ContextKey#DB_DATA_DIR}
     *
     * @param context Installer Context
     * @return DB data directory 
     */
    public static final File getDBDir(final Context context) {
        return new File((String) getValue(context, ContextKey.DB_DATA_DIR));
    }
    
    /**
     * Retrieves current boolean value of given key
     *
     * @param context Installer Context
     * @param key Type-Safe key
     * @return Boolean context value
     */
    public static final Boolean getBoolean(final Context context, final ContextKey key) {
        return (Boolean) getValue(context, key);
    }
    
    /**
     * Check whether initial installation is in progress.
     * (In any other case: Update or renewal): {@link ContextKey#INSTALLER_MODE_RENEW}
     * 
     *
     * @param context Installer Context
     * @return true for first time installation
     */
    public static final boolean isInitalInstallation(final Context context) {
        final ContextKey key = ContextKey.INSTALLER_MODE_RENEW;
        // An unset renewal flag counts as a first installation. A set value must be a Boolean, or
        // getBoolean throws ClassCastException.
        return getValue(context, key) == null || !getBoolean(context, key); 
    }
    
    /**
     * Check whether response file is in place / available.
     *
     * @param context Installer Context
     * @return true for reponse file installation
     */
    public static final boolean isResponseFileInstallation(final Context context) {
        final ContextKey key = ContextKey.RESPONSE_FILE;
        // Only presence matters, so even an empty path means a response-file installation.
        final String value = getValue(context, key);
        return value != null;
    }
    
    /**
     * {@link ContextKey#EMBEDDED}
     *
     * @param context Installer Context
     * @return true for embedded HBP DB (default)
     */
    public static final boolean isHBPEmbeddedDB(final Context context) {
        // EMBEDDED must be stored as a String. Only the exact lowercase "true" counts, and an
        // unset value throws NullPointerException.
        final String value = getValue(context, ContextKey.EMBEDDED);
        return value.equals("true");
    }
    
    /**
     * Check whether there is a possibility to reuse any existing registration (from previous instance).
     *
     * @param context Installer Context
     * @return true if possible
     */
    public static final boolean canReuseExistingRegistration(final Context context) {
        // The check short-circuits, so the registration lookup runs only for an update or renewal.
        return !ContextHelper.isInitalInstallation(context) && HBPHelper.isAlreadyRegistred(getInstallationDir(context), getHBPDataDir(context));
    }
    
    /**
     * Retuns current value of {@link ContextKey#USE_EXISTING_REGISTRATION}
     *
     * @param context Installer Context
     * @return true for reuse
     */
    public static final boolean reuseExistingRegistration(final Context context) {
        // The Boolean is unboxed, so an unset value throws NullPointerException.
        return getBoolean(context, ContextKey.USE_EXISTING_REGISTRATION);
    }
}
