// Stand-in for the install4j runtime: base class of the compiled installer scripts.
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * A script of the installer, called with the argument list of its kind.
 */
public abstract class Script implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @param args the arguments the installer hands this kind of script
     * @return the script's result, null for none
     * @throws Exception any failure of the script
     */
    protected abstract Object evaluate(Object[] args) throws Exception;
}
