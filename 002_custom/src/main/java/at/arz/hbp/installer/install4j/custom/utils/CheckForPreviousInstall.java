/*
 * Looks in a candidate directory for an earlier HBP installation and offers to carry over its
 * data. It reads the instance-area path from the installation's ini file, then checks that
 * directory's profile for the embedded-database settings. If there is data, it asks the user. On
 * Yes, it stores the data locations in tmp.* context variables for later steps. Only a read or
 * close failure returns false. A missing directory, no earlier install, no data, or the user
 * declining all return true.
 */
package at.arz.hbp.installer.install4j.custom.utils;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Checks for HBP installation files in given target directory: extracts Appl.-Data-Dir.
 *
 */
public class CheckForPreviousInstall {
    
    /**
     * Check whether HBP has been installed earlier to given directory.
     * 
     * @param installDirectory Candidate directory
     * @param context Install Context
     * @return true if user interaction was successful 
     */
    public static boolean checkPath(final File installDirectory, final InstallerContext context) {
        // This becomes true only when the profile has db.embedded, and either that value is false
        // or db.data is also present.
        boolean transferData = false;
        if (installDirectory.isDirectory()) {
            if (HBPHelper.isAlreadyInstalled(installDirectory)) {
                // check for data
                final File ini = HBPFileHelper.getHBPIni(installDirectory);                    
                File hbpProfile = null;
                
                // Declared outside the try so that the finally block can close it.
                LineEventReader iniReader = null;
                try {
                    // A one-element array lets the anonymous handler write a result the enclosing
                    // method can read.
                    final String[] applDataValue = { null };
                    iniReader = HBPFileHelper.getLineEventReader(ini);
                    // Every line overwrites applDataValue[0], with null when the line does not
                    // match. The abort flag reports that a match has been found so that reading
                    // can stop.
                    iniReader.read(new LineEventReader.LineEventHandler() {
                        private boolean abort = false;
                        @Override
                        public void onNewLine(String line) {
                            // The key match is a case-insensitive prefix match. The line
                            // "-Dosgi.instance.area=/data/hbp" yields "/data/hbp", trimmed.
                            applDataValue[0] = HBPFileHelper.findHBPIniValue(line, HBPFileHelper.HBPINI_KEY_INSTAREA);
                            if (applDataValue[0] != null) {
                                abort = true;
                            }
                        }
                        
                        @Override
                        public boolean abort() {
                            return abort;
                        }
                    });
                    
                    iniReader.close();
                    File applDataDir = null;
                    
                    String embeddedDataValue = null;
                    // Stays null when there is no profile or the profile has no db.embedded key.
                    Boolean embedded = null;
                    
                    // The instance-area value is taken verbatim as a directory path. If the key is
                    // absent, there is no data to transfer.
                    if (applDataValue[0] != null && (applDataDir = new File(applDataValue[0])).isDirectory()) {
                        hbpProfile = HBPFileHelper.getHBPProfile(applDataDir);
                        if (hbpProfile.isFile()) {
                            // available
                            String embeddedValue = HBPFileHelper.getHBPProfileValue(hbpProfile, HBPFileHelper.PROFILE_KEY_EMBEDDED);
                            if (embeddedValue != null) {
                                embedded = Boolean.parseBoolean(embeddedValue);
                                // When db.embedded is true, data is only transferred if db.data
                                // names the embedded database location. When it is false, the
                                // instance area alone is enough.
                                if (embedded) {
                                    embeddedDataValue = HBPFileHelper.getHBPProfileValue(hbpProfile, HBPFileHelper.PROFILE_KEY_EMBEDDED_DATA);
                                    if (embeddedDataValue != null) {
                                        transferData = true;
                                    }
                                } else {
                                    transferData = true;
                                }   
                            }
                        }
                    }
                    if (!transferData) {
                        return true;
                    }
                    
                    // The dialog returns the index of the chosen option, so 0 means Yes. Any other
                    // result skips the transfer.
                    final int result = Util.showOptionDialog(context.getMessage("hbp.existsData"), 
                            new String[] { context.getMessage("ButtonYes"), context.getMessage("ButtonNo") }, 
                            JOptionPane.QUESTION_MESSAGE);
                                    
                    if (result != 0) {
                        // keep on proceeding but don't traverse any data!
                        return true;
                    }
                    
                    // These variables are set only after a Yes. Because transferData required
                    // db.embedded to be present, embedded is non-null here.
                    context.setVariable("tmp.isSet", true);
                    context.setVariable("tmp.hbp.applDir", applDataValue[0]);
                    context.setVariable("tmp.dbms.isEmbedded", embedded);
                    if (embedded != null && embedded) {
                        // This is non-null here, because an embedded profile without db.data never
                        // reaches this point.
                        context.setVariable("tmp.dbms.applDir", embeddedDataValue);
                    }
                    
                    return true;
                    
                } catch (Exception e) {
                    Util.showErrorMessage(context.getMessage("hbp.existsDataFail")+": \n"+e.getLocalizedMessage());
                    return false;
                    
                } finally {
                    if (iniReader != null) {
                        try {
                            iniReader.close();
                        } catch (IOException e) {
                            Util.showErrorMessage(context.getMessage("hbp.existsDataFail")+": \n"+e.getLocalizedMessage());
                            // A return inside finally overrides any value already being returned.
                            // A failure to close therefore turns an earlier true into false.
                            return false;
                        }
                    }
                }                    
            }
        }
        
        return true;
    }
}
