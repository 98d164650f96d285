// Stand-in for the install4j runtime: the form that the stand-in host hands to form scripts.
package com.install4j.runtime.installer.helper;

import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Form of components made from ids; each keeps its Swing component and its visibility.
 */
public class HostForm implements FormEnvironment {

    private final Map<String, Component> components = new TreeMap<String, Component>();

    /**
     * @param id component id
     * @param configurationObject its Swing component, for example a JCheckBox or a JLabel
     */
    public void add(String id, JComponent configurationObject) {
        components.put(id, new Component(configurationObject));
    }

    @Override
    public FormComponent getFormComponentById(String id) {
        return components.get(id);
    }

    /** Prints each component's state. */
    void print() {
        for (Map.Entry<String, Component> entry : components.entrySet()) {
            final Component component = entry.getValue();
            final String selected = component.configurationObject instanceof AbstractButton
                    ? " selected=" + ((AbstractButton) component.configurationObject).isSelected() : "";
            System.out.println("form[" + entry.getKey() + "] visible=" + component.visible + selected);
        }
    }

    private static final class Component implements FormComponent {

        private final JComponent configurationObject;
        private boolean visible = true;

        Component(JComponent configurationObject) {
            this.configurationObject = configurationObject;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public Object getConfigurationObject() {
            return configurationObject;
        }
    }
}
