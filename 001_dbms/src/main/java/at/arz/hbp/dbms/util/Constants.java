/*
 * Shared names for the updater: flag files, the update and lock directory names, file extensions
 * for modules, installers and locks, and a filter that selects module archives.
 */
package at.arz.hbp.dbms.util;

import java.io.File;
import java.io.FileFilter;

public final class Constants
{
    // Installation
    public static final String FILE_NAME_UPDATE_OK = "updateOk.flg";
    /**
     * The two installation flags differ by the "2" placed before ".flg", not after "Ok".
     */
    public static final String FILE_NAME_UPDATE_INST_OK = "updateInstOk.flg";
    public static final String FILE_NAME_UPDATE_INST2_OK = "updateInstOk2.flg";

    // File and folder names
    public static final String FILE_NAME_PROFILE = "hbp.profile";

    public static final String SUBDIR_LOGS = "logs";

    public static final String LOGFILENAME = "updater.log";
    public static final String SYSPROPERTYNAME_INVOKER_ID = "hbp.updater.invokerId";

    // update-dir-structure
    public static final String DIR_NAME_UPDATE = "update";
    /**
     * Resolves to "update/updates", nested under DIR_NAME_UPDATE with a forward slash.
     */
    public static final String DIR_NAME_UPDATES  = DIR_NAME_UPDATE + "/updates";

    /**
     * Same value as FILE_EXT_LOCKINFO_FILE, so the extension alone can't tell module info from
     * lock info.
     */
    public static final String FILE_EXT_UPDATE_MODULE_INFO = ".nfo";
    public static final String FILE_EXT_UPDATE_MODULE_FILE = ".zip";

    public static final String FILE_EXT_INSTALLER_FILE_WIN = ".exe";
    public static final String FILE_EXT_INSTALLER_FILE_LINUX = ".sh";
    public static final String FILE_EXT_INSTALLER_FILE_MAC = ".dmg";

    public static final String FILE_NAME_PATTERN_UPDATER = "HBPUpdater-v3.jar";

    public static final String FILE_NAME_REMOTE_UPDATES_FLAG = "remoteupdates.flg";

    public static final String FILE_NAME_UPDATE_IN_PROGRESS = "updateInProgress.flg";

    // Lock dir
    public static final String DIR_NAME_LOCKFILES = "applLock";

        // lock-files
    public static final String FILE_EXT_LOCK_FILE = ".lck";

        // lock info files
    public static final String FILE_EXT_LOCKINFO_FILE = ".nfo";

    // Filter and matcher
    public static final FileFilter UPDATE_FILE_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( final File file )
        {
            // Lowercasing first means names such as "MODULE.ZIP" also pass.
            final String name = file.getName().toLowerCase();
            return name.endsWith( FILE_EXT_UPDATE_MODULE_FILE );
        }
    };
}
