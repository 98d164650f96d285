/*
 * Writes every installer variable name to the installer log, once with its compiler-variable value
 * and once with its runtime value; it changes nothing and always succeeds.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.util.Set;

public class HBPInitAction extends AbstractInstallAction {

  private static final long serialVersionUID = -5221802147621160423L;

  @Override
  public boolean install(InstallerContext context) throws UserCanceledException {
    for (String name : typeSafeSet(context)) {
      Util.logInfo(this, String.format("cVar[%s] => '%s'", name, context.getCompilerVariable(name)));
      Util.logInfo(this,
          String.format(" Var[%s] => '%s'", name, context.getVariable(name)));
    }

    return true;
  }

  /**
   * Returns the names straight from the context, so the loop covers every variable known at that
   * moment.
   */
  private Set<String> typeSafeSet(final InstallerContext context) {
    return context.getVariableNames();
  }
}
