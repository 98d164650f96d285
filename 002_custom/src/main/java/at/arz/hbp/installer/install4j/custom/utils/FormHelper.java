package at.arz.hbp.installer.install4j.custom.utils;

import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;

/**
 * Utility Methods for Form handling 
 *
 */
public class FormHelper {
    
    /**
     * Change visibility of {@link FormComponent} by given id. 
     *
     * @param form Installer {@link FormEnvironment}
     * @param componentId Component ID 
     * @param visible Flag
     */
    public static final void changeVisibillity(final FormEnvironment form, 
            final String componentId, 
            final boolean visible) {
        // An unknown ID is treated as a form configuration error, not ignored.
        final FormComponent component = form.getFormComponentById(componentId);
        if (component == null) {
            throw new IllegalStateException("No such component: "+componentId);
        }
        
        final boolean isVisible = component.isVisible();
        // setVisible is called only when the state actually changes.
        if (isVisible != visible) {
            component.setVisible(visible);
        }
    }
}
