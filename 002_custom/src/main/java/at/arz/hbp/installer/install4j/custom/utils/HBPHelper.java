/*
 * Static helpers for an install4j-based installer: they check for existing installation files
 * through HBPFileHelper, join path elements, and pick a shared data directory. The data directory
 * is chosen by operating system, falls back to the first file system root when that choice is
 * missing or not a directory, and then gets a fixed subdirectory appended. The install date is
 * captured once, when the class is loaded, so every call returns the same timestamp.
 */
package at.arz.hbp.installer.install4j.custom.utils;

import com.install4j.api.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

public class
HBPHelper
{
    // --------------------------- CONSTANTS --------------------------------------

    @Deprecated
    public static final String OS_WINDOWS = "windows";

    @Deprecated
    public static final String OS_LINUX = "linux";

    @Deprecated
    public static final String OS_MAC = "macos";

    @Deprecated
    public static final String OS_UNIX = "unix";

    /**
     * Set at class initialisation, so it reflects the first use of this class in the installer
     * run, not the time of getInstallDate.
     */
    private static final long INSTANCE_DATE = System.currentTimeMillis();

    public static final String EMPTY_PATH = "";

    public static final String FILE_SEPARATOR = File.separator;

    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");

    private static final String DEFAULT_APPL_DATA_DIR = "HBPData";

    private static final String LINUX_VAR = "/var";

    private static final String MACOS_USERS_SHARED = "/Users/Shared";

    private static final String WINDOWS_USERS_PUBLIC = "PUBLIC";


    // ---------------------- PUBLIC METHODS --------------------------------------

    public static final boolean
    isAlreadyInstalled(File dir)
    {
        return HBPFileHelper.getHBPIni(dir).isFile();
    }


    protected static final String
    createStringPath(String... elements)
    {
        // A single element is returned as its own path; only an empty call is rejected.
        if (elements.length < 1)
        {
            throw new IllegalArgumentException("Argument length must no be < 1");
        }

        StringBuffer sb = new StringBuffer();

        Iterator<String> it = Arrays.asList(elements).iterator();
        while (it.hasNext())
        {
            sb.append(it.next());
            // The separator goes only between elements, so ("a", "b") yields a, separator, b with
            // no trailing separator.
            if (it.hasNext())
            {
                sb.append(HBPHelper.FILE_SEPARATOR);
            }
        }
        return new File(sb.toString()).getPath();
    }

    private static String
    defaultDataDir(String subDir)
    {
        String path = null;
        if (Util.isWindows())
        {
            // Vista and later use the PUBLIC environment variable; older Windows derives the
            // all-users application data folder instead.
            if (Util.isAtLeastWindowsVista())
            {
                path = System.getenv(HBPHelper.WINDOWS_USERS_PUBLIC);
            }
            else
            {
                path = HBPHelper.getCommonApplicationData();
            }
        }
        else if (Util.isMacOS())
        {
            path = HBPHelper.MACOS_USERS_SHARED;
        }
        else if (Util.isLinux())
        {
            path = HBPHelper.LINUX_VAR;
        }

        // fall back to the first file system root if no usable directory was found
        if (path == null || path.isEmpty() || !(new File(path)).isDirectory())
        {
            // If there are no roots, path keeps the value it had.
            File[] roots = File.listRoots();
            if (roots.length > 0)
            {
                path = roots[0].getAbsolutePath();
            }
        }

        String createdStringPath = createStringPath(path, subDir);
        Util.logInfo(null, String.format("createdStringPath => '%s'", createdStringPath));
        return createdStringPath;
    }

    private static final String
    getCommonApplicationData()
    {
        String commonApplicationData = null;

        File allUsersProfile = new File(System.getenv("ALLUSERSPROFILE"));
        // Only the last name of APPDATA is looked up under ALLUSERSPROFILE; the result stays null
        // unless that folder exists as a directory, which sends defaultDataDir to its root
        // fallback.
        if (allUsersProfile.isDirectory())
        {
            File appData = new File(System.getenv("APPDATA"));
            String appDataName = appData.getName();
            if (appDataName != null)
            {
                File tmp = new File(allUsersProfile, appDataName);
                if (tmp.isDirectory())
                {
                    commonApplicationData = tmp.getAbsolutePath();
                }
            }
        }
        return commonApplicationData;
    }

    public static final String
    defaultApplDataDir()
    {
        // For example, on macOS with /Users/Shared present this yields /Users/Shared/HBPData.
        return HBPHelper.defaultDataDir(DEFAULT_APPL_DATA_DIR);
    }

    public static long
    getInstallDate()
    {
        return HBPHelper.INSTANCE_DATE;
    }

    public static final boolean
    isAlreadyRegistred(File instDir, File dataDir)
    {
        // Both files must exist as regular files; a directory at either path does not count.
        return HBPFileHelper.getHBPIni(instDir).isFile() && HBPFileHelper.getHBPProfile(dataDir).isFile();
    }
}
