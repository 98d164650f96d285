/*
 * Returns, wrapped, whether dbms.installAsService and dbms.startService are both true in the
 * installer context, for a caller passing a context and an action in args.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_21 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // dbms.startService is consulted only when dbms.installAsService is true, because &&
        // short-circuits.
        return context.getBooleanVariable("dbms.installAsService")
        	&& context.getBooleanVariable("dbms.startService");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (InstallAction) args[1]
        ));
    }

}
