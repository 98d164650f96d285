/*
 * Returns true only when sys.confirmedUpdateInstallation is false and the installer runs on
 * Windows, as a wrapped boolean; evaluate takes a context and a screen from args.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_14 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallerScreen installerScreen) throws Exception {
        // The variable is read first, so Util.isWindows runs only while no update is confirmed.
        return !context.getBooleanVariable("sys.confirmedUpdateInstallation") && Util.isWindows();
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (InstallerScreen) args[1]
        ));
    }

}
