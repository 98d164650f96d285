/*
 * Returns, as a wrapped boolean, what ContextHelper.isResponseFileInstallation reports for the
 * installer context, so the outcome depends on the context alone.
 */
package com.install4j.script;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_3 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Any exception from the helper propagates out of evaluate, since both methods declare
        // throws Exception.
        return ContextHelper.isResponseFileInstallation(context);
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (InstallAction) args[1]
        ));
    }

}
