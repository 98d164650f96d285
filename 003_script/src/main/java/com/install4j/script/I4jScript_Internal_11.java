/*
 * Sets a form checkbox from the installer context: evaluate casts the four positional args, eval
 * selects or clears the box to match dbms.installAsService, and evaluate then returns null.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_11 extends Script {

    private static final long serialVersionUID = 1L;

    private void eval(InstallerContext context, FormComponent component, FormEnvironment formEnvironment, JCheckBox checkBox) throws Exception {
    	// Overwrites whatever selection the box held, so the context variable always decides the
    	// state when this runs.
    	checkBox.setSelected(context.getBooleanVariable("dbms.installAsService"));
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        eval(
            (InstallerContext) args[0],
            (FormComponent) args[1],
            (FormEnvironment) args[2],
            (JCheckBox) args[3]
        );
        return null;
    }

}
