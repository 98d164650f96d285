/*
 * Returns dbms.installAsService from the installer context as a wrapped boolean for a form label;
 * the outcome depends only on that variable.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JLabel;

public class I4jScript_Internal_12 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, FormComponent component, FormEnvironment formEnvironment, JLabel jlabel) throws Exception {
        return context.getBooleanVariable("dbms.installAsService");
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // Args must arrive in the order context, component, environment, label; a wrong type at
        // any index throws ClassCastException before eval runs.
        return PrimitiveWrapper.wrap(eval(
            (InstallerContext) args[0],
            (FormComponent) args[1],
            (FormEnvironment) args[2],
            (JLabel) args[3]
        ));
    }

}
