/*
 * Checks the chosen directories before a screen is left and returns true to proceed or false to
 * stay. An installation directory or dbms.data equal to a file-system root is rejected with an
 * error naming the path and its role. A non-empty existing data directory needs the user's OK in a
 * warning dialog.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class I4jScript_Internal_6 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallerScreen installerScreen, FormEnvironment formEnvironment) throws Exception {
        // List.contains uses File.equals, so on Unix a dbms.data of / matches a root while /data
        // does not.
        File[] roots = File.listRoots();
        boolean hasInstallDirAsRoot = Arrays.asList(roots).contains(
        		new File((String)context.getVariable("sys.installationDir"))); 
        if (hasInstallDirAsRoot) {
        	// The message receives the offending path and a localized label for its role as
        	// parameters.
        	String msg = context.getMessage("misc.dirNotAllowed",
        		new Object[] {context.getVariable("sys.installationDir"),
        			context.getMessage("misc.installDir")});
        	Util.showErrorMessage(msg);
        	return false;
        }
        boolean hasDataDirAsRoot = Arrays.asList(roots).contains(
        		new File((String)context.getVariable("dbms.data")));
        if (hasDataDirAsRoot) {
        	String msg = context.getMessage("misc.dirNotAllowed",
            	new Object[] {context.getVariable("dbms.data"),
        			context.getMessage("misc.dbApplDir")});
            Util.showErrorMessage(msg);
            return false;
        }
        File dataDir = new File((String)context.getVariable("dbms.data"));
        // A missing directory, a plain file or an empty directory gives false and skips the
        // prompt.
        boolean hasDataDirSubdir = dataDir.exists() && dataDir.isDirectory() && dataDir.list().length > 0;
        if (hasDataDirSubdir) {
            // Ask before using a data directory that is not empty:
            String [] buttons = new String[] {context.getMessage("ButtonOK"), context.getMessage("ButtonCancel")};
            int choice = Util.showOptionDialog(context.getMessage("misc.applDirNotEmpty"), buttons, JOptionPane.WARNING_MESSAGE);
            // Only index 1, the Cancel button, blocks; index 0 or any other result falls through
            // to true.
            if (choice == 1) {
            	return false;
            }
        }
        return true;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (InstallerScreen) args[1],
            (FormEnvironment) args[2]
        ));
    }

}
