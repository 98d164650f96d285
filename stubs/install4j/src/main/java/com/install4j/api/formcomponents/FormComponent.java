// Stand-in for the install4j runtime: a component of an installer form.
package com.install4j.api.formcomponents;

/**
 * A form component.
 */
public interface FormComponent {

    /**
     * @return true if shown
     */
    boolean isVisible();

    /**
     * @param visible show or hide
     */
    void setVisible(boolean visible);

    /**
     * @return the Swing component behind it, for example a JCheckBox
     */
    Object getConfigurationObject();
}
