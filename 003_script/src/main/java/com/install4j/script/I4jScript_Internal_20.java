/*
 * Negates sys.confirmedUpdateInstallation and returns it wrapped, so the result is true only until
 * that variable becomes true; evaluate expects the context at args[0] and an action at args[1].
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_20 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        return !context.getBooleanVariable("sys.confirmedUpdateInstallation");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (InstallAction) args[1]
        ));
    }

}
