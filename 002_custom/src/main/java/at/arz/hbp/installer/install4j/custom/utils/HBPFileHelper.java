package at.arz.hbp.installer.install4j.custom.utils;

import at.arz.hbp.dbms.util.FileConsistencyUtils;

import com.install4j.api.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * HBP specific File helper methods. Always use {@link #FILE_ENCODING}.
 * Uses {@link FileConsistencyUtils} wherever useful. 
 *
 */
public class HBPFileHelper {
    /** File Encoding */
    public static final String FILE_ENCODING = System.getProperty("file.encoding", "UTF-8");
    
    /** hbp.ini Key osgi InstanceArea */
    public static final String HBPINI_KEY_INSTAREA = "-Dosgi.instance.area=";
    /** hbp.ini Key DB encryption */
    public static final String HBPINI_KEY_DBENC = "-Dhbp.db.encryption=";
    /** hbp.ini Key xms */
    public static final String HBPINI_KEY_XMS = "-Xms";
    /** hbp.ini Key xmx */
    public static final String HBPINI_KEY_XMX = "-Xmx";
    /** hbp.ini Key default DB Host */
    public static final String HBPINI_KEY_DEFAULTDBHOST = "-Dhbp.defaultvalue.db.host=";
    /** hbp.ini Key default DB Port */
    public static final String HBPINI_KEY_DEFAULTDBPORT = "-Dhbp.defaultvalue.db.port=";
    /** hbp.ini Key default registration key */
    public static final String HBPINI_KEY_DEFAULTREGKEY = "-Dhbp.defaultvalue.regkey=";
    
    /** Profile file in Appl.Data Dir */
    private static final String PROFILE_FILE    = "hbp.profile";
    /** Profile template file */
    private static final String PROFILE_FILE_TEMPLATE    = "hbp.profile.tmpl";
    /** Profile key: regkey */
    public static final String PROFILE_KEY_REGLKEY          = "appl.regkey";
    /** Profile key: embedded db */
    public static final String PROFILE_KEY_EMBEDDED        = "db.embedded";
    /** Profile key: embedded.data */
    public static final String PROFILE_KEY_EMBEDDED_DATA   = "db.data";
    /** HBP INI file in install Dir (except Mac OS X) */
    private static final String INI_FILE        = "hbp.ini";
    /** HBP UIID file in install Dir (except Mac OS X) */
    private static final String UIID_FILE       = "hbp.uiid";
    /** DBMS Profile file in install Dir */
    private static final String DBMS_PROFILE_FILE   = "hbp-dbms.profile";
    /** DBMS Derby Security Policy (Default for Server Start). */
    private static final String DBMS_SECURITY_POLICY_FILE  = "derbyServer.policy";
    /** Secure Options for writing files */
    private static final FileConsistencyUtils.SecureOption[] secureOptions = new FileConsistencyUtils.SecureOption[] { 
        FileConsistencyUtils.SecureOption.CONTENT,
        FileConsistencyUtils.SecureOption.CANONICAL_PATH_CASE_INSENSITIVE
    };
    
    /**
     * Creates an {@link OutputStreamWriter} via {@link FileConsistencyUtils} (with {@link #FILE_ENCODING})
     *
     * @param file File to be written
     * @return Stream
     */
    public static final OutputStreamWriter createFileOutputStream(final File file) {
        try {
            // IOException is wrapped as an unchecked exception. The caller owns the returned
            // writer and must close it.
            return new OutputStreamWriter(FileConsistencyUtils.createFileOutputStream(file, secureOptions), FILE_ENCODING);
        } catch (IOException e) {
            throw new IllegalStateException("OS/IO failure "+file, e);
        }
    }
    
    /**
     * Change file permissions to rwx for user/group/others.
     *
     * @param file Dest-File or - Folder to be processed
     * @return Files whose permissions could not be changed
     */
    public static final List<File> chmodWriteableForAll(final File file) {
        // The result collects paths whose POSIX permissions could not be set. An empty list means
        // every chmod succeeded.
        final List<File> failures = new ArrayList<File>();
        
        // Only on POSIX file systems does this recurse and set execute bits. The fallback touches
        // just the given path, sets only read and write, and never reports failures.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            final Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_WRITE);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OTHERS_WRITE);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            
            try {
                // This sets the exact permission set (rwxrwxrwx), replacing whatever bits the file
                // had.
                Files.setPosixFilePermissions(Paths.get(file.toURI()), perms);
            } catch (IOException e) {
                Util.log(e);
                failures.add(file);
            }
            
            // Children are still processed after a failed chmod on their directory, so each
            // failure is reported on its own.
            if (file.isDirectory()) {
                for (File rFile : file.listFiles()) {
                    failures.addAll(chmodWriteableForAll(rFile));
                }                    
            }
        
        } else {
            /* Fallback (Windows OS) */
            file.setReadable(true, false);
            file.setWritable(true, false);
        }
        
        return failures;
    }

    /**
     * Access and return HBP Profile file by given directory 
     *
     * @param dir HBP Appl-Data-Dir
     * @return  File
     */
    public static final File getHBPProfile(final File dir) {
        return new File(dir, PROFILE_FILE);
    }
    
    /**
     * Access and return {@link HBPFileHelper#PROFILE_FILE_TEMPLATE}
     *
     * @param dir HBP installation i.e. App-Dir
     * @return  File
     */
    public static final File getHBPProfileTemplate(final File dir) {
        return new File(dir, PROFILE_FILE_TEMPLATE);
    }
    
    /**
     * Access and return HBP INI file by given directory. Mac OS X a special Eclipse feature
     *
     * @param dir HBP Appl-Dir
     * @return HBP INI File
     */
    public static final File getHBPIni(final File dir) {
        File ini = new File(dir, INI_FILE);
        // On macOS the ini lives inside the app bundle, e.g.
        // <dir>/hbp.app/Contents/Eclipse/hbp.ini, and the plain path is discarded.
        if (Util.isMacOS()) {
            ini = new File(dir.getAbsoluteFile(), HBPHelper.createStringPath(
                    "hbp.app", "Contents", "Eclipse", INI_FILE));
        }
        return ini;
    }
    
    /**
     * Access and return HBP UUID file by given directory. Mac OS X a special Eclipse feature
     *
     * @param dir HBP Appl-Dir
     * @return HBP UUID File
     */
    public static final File getHBPUUID(final File dir) {
        File uiid = new File(dir, UIID_FILE);
        // On macOS the same bundle location is used as for the ini file.
        if (Util.isMacOS()) {
            uiid = new File(dir.getAbsoluteFile(), HBPHelper.createStringPath(
                    "hbp.app", "Contents", "Eclipse", UIID_FILE));
        }
        return uiid;
    }
    
    /**
     * Access and return HBP-DBMS-Profile file by given directory 
     *
     * @param dir HBP Appl-Dir
     * @return  File
     */
    public static final File getDBMSProfile(final File dir) {
        return new File(dir, DBMS_PROFILE_FILE);
    }
    
    /**
     * Access and return Derby Security Policy (file) by given directory 
     *
     * @param dir HBP Appl-Dir
     * @return  File
     */
    public static final File getSecurityPolicy(File dir) {
        return new File(dir, DBMS_SECURITY_POLICY_FILE);
    }
    
    /**
     * Convenience method for getting a value by given key from HBP Profile
     * 
     * @param profile HBP profile file
     * @param key HBP profile key
     * @return Profile value (null if no such key/value exists)
     * @throws IOException Reading failure
     */
    public static final String getHBPProfileValue(final File profile, final String key) throws IOException {
        String value = null;
        InputStreamReader reader = null;
        try {
            // The profile is read through a reader in FILE_ENCODING rather than the ISO-8859-1
            // that Properties.load uses for streams. FILE_ENCODING is the JVM default and is UTF-8
            // only when file.encoding is unset.
            reader = new InputStreamReader(new FileInputStream(profile), FILE_ENCODING);
            Properties profileProps = new Properties();
            profileProps.load(reader);
            final Object tmp = profileProps.get(key);
            if (tmp != null) {
                value = tmp.toString();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        
        return value;
    }
    
    /**
     * Default File Reader builder.
     *
     * @param file IO File
     * @return Buffered FileReader with {@link #FILE_ENCODING}
     * @throws UnsupportedEncodingException Encoding failure
     * @throws FileNotFoundException No such File failure
     */
    public static final BufferedReader getFileReader(final File file) 
            throws UnsupportedEncodingException, FileNotFoundException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), FILE_ENCODING));
    }
    
    /**
     * {@link LineEventReader} generator method
     *
     * @param file IO File
     * @return Line event reader
     */
    public static final LineEventReader getLineEventReader(final File file) {
        return new LineEventReader(file, FILE_ENCODING);
    }  
    
    /**
     * Find value for given key in a line from HBP INI file.
     *
     * @param line IO File Line
     * @param iniKey INI file key
     * @return Value ({@code null} if key is not present in this line)
     */
    public static final String findHBPIniValue(final String line, final String iniKey) {
        // The key match ignores case and leading whitespace, but the value keeps its original
        // case.
        final String lowerLine = line.trim().toLowerCase();
        final String lowerKey = iniKey.toLowerCase();
        String value;
        if (lowerLine.startsWith(lowerKey)) {
            int offset = 0;
            /* check for leading white spaces */
            final String lefttrimLine = trimLeft(line);
            if (lefttrimLine.length() != line.length()) {
                // The offset is the number of leading whitespace characters. For "  -Xmx512m" and
                // key "-Xmx", offset 2 plus key length 4 puts the value at index 6, giving "512m".
                offset = line.length() - lefttrimLine.length();
                if (offset < 1) {
                    throw new IllegalStateException("Offset: "+offset);
                }
            }
            /* value starts right after the key */
            value = line.substring(offset+lowerKey.length(), line.length()).trim();
        } else {
            value = null;
        }
        
        return value;
    }
    
    /**
     * Validates whether given line contains a specific HBP INI key or not.
     *
     * @param line Line to be processed
     * @param iniKey INI Key to be checked
     * @return true if there is such key
     */
    public static final boolean isHBPIniValue(final String line, final String iniKey) {
        return findHBPIniValue(line, iniKey) != null;
    }
    
    /**
     * String Trim (Left) Helper method using Regex
     *
     * @param s IntitialString
     * @return Trimmed String
     */
    private static String trimLeft(final String s) {
        // This strips only leading whitespace and leaves the rest of the line untouched.
        return s.replaceAll("^\\s+", "");
    }
    
    /**
     * Launch HFBInstaller.exe (execution is via regular process builder by default).
     *
     * @param hfbExe HFBInstaller.exe file
     * @param destDir Destination directory
     * @return true if the process exited with code 0
     * @throws IOException Failure during HFB execution
     * @throws InterruptedException Failure for Threading
     */
    public static final boolean launchHfbExe(final File hfbExe, final File destDir)
            throws IOException, InterruptedException {                
        // "/f:<destDir>" is passed as a single argument, so spaces in the path do not split it.
        final ProcessBuilder processBuilder = new ProcessBuilder(hfbExe.getAbsolutePath(), 
                String.format("/f:%s", destDir.getAbsolutePath()));
        final Process process = processBuilder.redirectErrorStream(true).start();
        // Stdout, with stderr merged into it, is drained fully before waitFor, so the child cannot
        // block on a full output pipe.
        try (OutputStream stdin = process.getOutputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            while(r.readLine()!= null) {}
        }
       
        // This blocks until the process ends. Only exit code 0 counts as success.
        return process.waitFor() == 0;
    }
    
    /**
     * Backup existing file by appending the given appendix to its path, either by
     * copying its content or by renaming it.
     *
     * @param toBeRenamed File to be renamed
     * @param appendix File ending
     * @param keepExisting true means that original file will still be present after renaming
     *        (Basically, this is a backup method)
     * @throws IOException Failure during IO.
     */
    public static final void backupWithAppendix(final File toBeRenamed, final String appendix, final boolean keepExisting) throws IOException {
        // The source must exist, as either a file or a directory.
        if (!toBeRenamed.isFile() && !toBeRenamed.isDirectory()) {
            throw new IllegalStateException(toBeRenamed.toString());
        }
        
        if (appendix.isEmpty()) {
            throw new IllegalArgumentException("Empty appendix arg");
        }
        
        // The appendix is added to the full path, e.g. /opt/hbp/hbp.ini with ".bak" becomes
        // /opt/hbp/hbp.ini.bak.
        File dest = new File(toBeRenamed.getAbsolutePath() + appendix);
        
        
        if (keepExisting) {
          // Copy mode works on regular files only, since FileReader on a directory throws
          // FileNotFoundException. The copy uses the platform default charset and overwrites an
          // existing destination.
          int c;
  
          try (FileReader in = new FileReader(toBeRenamed); FileWriter out = new FileWriter(dest)) {
              while ((c = in.read()) != -1) {
                out.write(c);
              }
          }
        } else {        
            // Rename mode moves the original away, and a refused rename is reported as
            // IOException.
            if (!toBeRenamed.renameTo(dest)) {
                throw new IOException(String.format("Renaming failure [%s]", toBeRenamed));
            }
        }
    }
}
