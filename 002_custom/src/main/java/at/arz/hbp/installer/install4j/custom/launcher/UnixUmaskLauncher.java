package at.arz.hbp.installer.install4j.custom.launcher;

import com.install4j.api.Util;

import java.io.File;
import java.io.IOException;

/**
 * Starts Default / Uninstaller Launcher, called, by default executable for MacOS and Unix as executable.
 * Purpose of this is ensuring that HBP uses specific/more restrictive umask in its configuration.
 *
 */
public class UnixUmaskLauncher {
    
    /** Location of RCP Launcher for several Platforms */
    private static File rcpLauncher;
    
    static {
        // The launcher path is relative to the working directory, so this class must run from the
        // installation dir. On any OS other than macOS or Linux, class initialisation fails.
        if(Util.isMacOS()) {
            rcpLauncher = new File("hbp.app/Contents/MacOS/hbp");
            
        } else if (Util.isLinux()) {
            rcpLauncher = new File("hbp");
            
        } else {
            throw new UnsupportedOperationException("Unsupported OS version");
        }
    }
    
    /**
     * Main method, called by default as launcher 
     *
     * @param args args are ignored
     * @throws IOException Failure on Script execution 
     */
    public static void main(String[] args) throws IOException {
        if (!rcpLauncher.isFile()) {
            throw new IllegalStateException("No such launcher "+rcpLauncher.getAbsolutePath());
        }
        
        // The script path is relative as well. The child is only started and never waited for, so
        // main returns at once and its exit status is not seen.
        ProcessBuilder pb = new ProcessBuilder("./launcher/hbp_umaskLauncher.sh", rcpLauncher.getAbsolutePath());
        pb.start();
    }
}
