/*
 * Rewrites the Derby server policy file in the installation directory, filling in two placeholders
 * with the install location. One placeholder gets the location as "scheme:path" taken from the
 * directory's URI. The other gets the file path with every separator turned into the policy-file
 * token ${/}. A missing policy file throws IllegalStateException before anything is written, and
 * the result of the substitution becomes the action's result.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPFileHelper;
import at.arz.hbp.installer.install4j.custom.utils.VarSubstitution;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Custom action: Setting up security policy file 
 */
public class SettingUpDBMSSecurityPolicyFile extends AbstractInstallAction {
    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 1L;
    
    /** Replace key for App-Dir URL */
    private static final String DBMS_INSTALL_LOCATION_URL       = "DBMS_INSTALL_URL";
    /** Replace key for App-Dir file path */
    private static final String DBMS_INSTALL_LOCATION_FILE_PATH = "DBMS_INSTALL_FILE_PATH";

    @Override
    public boolean install(InstallerContext context) throws UserCanceledException {
        final File installDir = ContextHelper.getInstallationDir(context);
        final File securityPolicy = HBPFileHelper.getSecurityPolicy(installDir);
        if (!securityPolicy.isFile()) {
            throw new IllegalStateException(String.format("No such file '%s'", securityPolicy.getAbsolutePath()));
        }
        
        // we need URL and FilePath!
        final URI installUri = installDir.toURI();
        
        // Built from the URI's scheme and path, not from the full URI string. For an existing
        // directory /opt/hbp, toURI gives file:/opt/hbp/, so the value is "file:/opt/hbp/". On
        // Windows, C:\hbp gives "file:/C:/hbp/".
        final VarSubstitution.Substitution uriSubstitution = new VarSubstitution.Substitution(DBMS_INSTALL_LOCATION_URL, 
                String.format("%s:%s", installUri.getScheme(), installUri.getPath()));
        
        String path = installDir.getAbsolutePath();
        // Backslashes are normalised first so the next replacement covers every separator. For
        // example, C:\Apps\hbp becomes C:/Apps/hbp and then C:${/}Apps${/}hbp.
        if (SystemUtils.IS_OS_WINDOWS) {
            path = StringUtils.replace(installDir.getAbsolutePath(), "\\", "/");
        }
        
        // Replace '/' with '${/}'
        path = StringUtils.replace(path, "/", "${/}");
        final VarSubstitution.Substitution filePathSubstitution = new VarSubstitution.Substitution(DBMS_INSTALL_LOCATION_FILE_PATH, path);
        
        // Substitute both placeholders within the policy file
        return new VarSubstitution(VarSubstitution.Source.PLAIN, securityPolicy).replace(uriSubstitution, filePathSubstitution);
    }
}
