/*
 * Validates an installation directory entered in a form. If the File passed at args[2] equals a
 * file-system root, it shows a localized error naming the absolute path and the
 * installation-directory label and returns false; otherwise it returns true.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.util.Arrays;

public class I4jScript_Internal_8 extends Script { 

    private static final long serialVersionUID = 1L;

	private boolean eval(
			InstallerContext context, 
			FormComponent cmp, 
			File installationDir, 
			FormEnvironment formEnv) throws Exception {
        File[] roots = File.listRoots();
        // Matching uses File.equals against each root, so on Unix / is rejected while /opt/app
        // passes.
        boolean hasRoot = Arrays.asList(roots).contains(installationDir); 
        if (hasRoot) {
        	String msg = context.getMessage("misc.dirNotAllowed",	
        			new Object[] {installationDir.getAbsolutePath() , 
        			context.getMessage("misc.installDir")});
        	Util.showErrorMessage(msg);
            return false;
        }
        return true;
    }
	

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (FormComponent) args[1],
            (File) args[2],
            (FormEnvironment) args[3]
        ));
    }

}
