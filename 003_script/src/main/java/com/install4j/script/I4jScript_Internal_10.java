/*
 * Reacts to a boolean value from a form. When true, it shows an OK/Cancel warning; on OK it sets
 * dbms.startService and ticks component 614's checkbox, and on anything else it clears
 * dbms.installAsService and unticks component 413's. When false, it clears dbms.startService and
 * unticks 614. Each branch updates a context variable and the matching checkbox together, so the
 * screen and the context agree.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class I4jScript_Internal_10 extends Script {

    private static final long serialVersionUID = 1L;

    private void eval(InstallerContext context, FormComponent component, FormEnvironment formEnvironment, boolean value) throws Exception {
        if (value) {
            // Ask for confirmation before enabling:
            String [] buttons = new String[] {context.getMessage("ButtonOK"), context.getMessage("ButtonCancel")};
            int choice = Util.showOptionDialog(context.getMessage("dbms.installAsServiceWarning"), buttons, JOptionPane.WARNING_MESSAGE);
            // Index 0 is the first button, ButtonOK; every other returned index takes the revert
            // branch.
            if (choice == 0) {
                context.setVariable("dbms.startService", true);
                 FormComponent startServiceComp = formEnvironment.getFormComponentById("614");
                // Assumes the configuration object is a JCheckBox; any other type throws
                // ClassCastException and aborts the script.
                JCheckBox startServiceCB = (JCheckBox)startServiceComp.getConfigurationObject();
                startServiceCB.setSelected(true);
            } else {
                context.setVariable("dbms.installAsService", false);
                FormComponent installAsServiceComp= formEnvironment.getFormComponentById("413");
                JCheckBox installAsServiceCB = (JCheckBox)installAsServiceComp.getConfigurationObject();
                installAsServiceCB.setSelected(false);
            }
        } else {
            context.setVariable("dbms.startService", false);
            ((JCheckBox)(formEnvironment.getFormComponentById("614").getConfigurationObject())).setSelected(false);
        }
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // args[3] is unboxed from Boolean, so a null there throws NullPointerException; evaluate
        // always returns null.
        eval(
            (InstallerContext) args[0],
            (FormComponent) args[1],
            (FormEnvironment) args[2],
            (Boolean) args[3]
        );
        return null;
    }

}
