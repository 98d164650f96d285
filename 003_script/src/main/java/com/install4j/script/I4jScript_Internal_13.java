/*
 * Reports for a form label, as a wrapped boolean, whether dbms.installAsService and
 * dbms.startService are both true in the installer context.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JLabel;

public class I4jScript_Internal_13 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, FormComponent component, FormEnvironment formEnvironment, JLabel jlabel) throws Exception {
    	// Short-circuits: when dbms.installAsService is false, the result is false and
    	// dbms.startService is not read; true with false also gives false.
    	return context.getBooleanVariable("dbms.installAsService") && context.getBooleanVariable("dbms.startService");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (FormComponent) args[1],
            (FormEnvironment) args[2],
            (JLabel) args[3]
        ));
    }

}
