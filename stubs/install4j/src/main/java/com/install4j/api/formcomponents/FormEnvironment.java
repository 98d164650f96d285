// Stand-in for the install4j runtime: the form around the form components.
package com.install4j.api.formcomponents;

/**
 * The components of a form.
 */
public interface FormEnvironment {

    /**
     * @param id component id
     * @return the component, null for an unknown id
     */
    FormComponent getFormComponentById(String id);
}
