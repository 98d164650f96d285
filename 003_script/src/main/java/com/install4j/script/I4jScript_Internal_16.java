/*
 * Returns dbms.installAsService from the installer context as a wrapped boolean; evaluate reads
 * only args[0], so entries after it have no effect.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_16 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context) throws Exception {
        return context.getBooleanVariable("dbms.installAsService");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // A value at args[0] that is not an InstallerContext throws ClassCastException.
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0]
        ));
    }

}
