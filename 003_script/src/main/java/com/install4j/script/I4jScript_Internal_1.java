/*
 * Builds a directory path from three installer context variables and returns it wrapped; evaluate
 * takes the context from args[0] and an action from args[1].
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1 extends Script {

    private static final long serialVersionUID = 1L;

    private Object eval(InstallerContext context, InstallAction action) throws Exception {
		// Plain concatenation: /opt/app, / and db give /opt/app/db; a null variable appears as the
		// text null.
		return (String) context.getVariable("sys.installationDir") + (String) context.getVariable("sys.fileSeparator") + (String) context.getVariable("dbms.applDirAppendix");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (InstallAction) args[1]
        ));
    }

}
