/*
 * Yields a wrapped boolean decided by the operating system and one directory on disk, whatever the
 * context holds; evaluate still expects a context and an action.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

/**
 * Checks if os is not mac and if /etc/init.d/rc2.d is a directory.
 */
public class I4jScript_Internal_18 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // The && stops at macOS without touching the disk; a missing path or a plain file there
        // gives false.
        return !Util.isMacOS()
                && (new File("/etc/init.d/rc2.d")).isDirectory();
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (InstallAction) args[1]
        ));
    }

}
