// Stand-in for the install4j runtime: a plain host that plays the installer's part for the
// custom actions and scripts. It is not install4j.
package com.install4j.runtime.installer.helper;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.formcomponents.FormComponent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Runs the steps named on its command line in order and prints each result.
 * <p>
 * Options: {@code --response FILE}, {@code --messages FILE}, {@code --installer FILE},
 * {@code --payload DIR} (default {@code dist}), {@code --checkbox ID}, {@code --label ID}.
 * Steps: an action class (install), {@code uninstall:CLASS}, {@code files} (copies the payload into
 * sys.installationDir), or a script {@code KIND:CLASS[:ARG]} of the kinds {@code condition},
 * {@code screen-condition}, {@code screen-validation}, {@code validation:CLASS:FILE},
 * {@code listener:CLASS:BOOLEAN}, {@code init:CLASS:ID} (initialisation or visibility) and
 * {@code script} (plain). When an action fails, it and the earlier ones are rolled back, newest
 * first, and the host exits with 1.
 */
public class InstallerHost {

    private final HostContext context;
    private final HostForm form;
    private final File payload;
    private final List<InstallAction> done = new ArrayList<InstallAction>();

    /**
     * @param context the context handed to every step
     * @param form the form handed to form scripts
     * @param payload the folder the file step installs
     */
    public InstallerHost(HostContext context, HostForm form, File payload) {
        this.context = context;
        this.form = form;
        this.payload = payload;
    }

    /**
     * @param args options and steps, see the class comment
     * @throws IOException when a response or messages file cannot be read
     */
    public static void main(String[] args) throws IOException {
        final Map<String, Object> variables = new TreeMap<String, Object>();
        variables.put("sys.fileSeparator", File.separator);
        Properties messages = new Properties();
        File installerFile = null;
        File payload = new File("dist");
        final HostForm form = new HostForm();
        final List<String> steps = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "--response":
                variables.putAll(HostContext.readResponseFile(new File(args[++i])));
                variables.put("sys.responseFile", args[i]);
                break;
            case "--messages":
                messages = HostContext.load(new File(args[++i]));
                break;
            case "--installer":
                installerFile = new File(args[++i]);
                break;
            case "--payload":
                payload = new File(args[++i]);
                break;
            case "--checkbox":
                form.add(args[++i], new JCheckBox());
                break;
            case "--label":
                form.add(args[++i], new JLabel());
                break;
            default:
                steps.add(args[i]);
            }
        }
        System.exit(new InstallerHost(new HostContext(variables, messages, installerFile), form, payload).run(steps));
    }

    /**
     * Runs the steps; on a failed action rolls back the actions run so far, newest first.
     *
     * @param steps the steps
     * @return 0 when all passed, 1 after a rollback
     */
    public int run(List<String> steps) {
        int code = 0;
        for (String step : steps) {
            try {
                System.out.println(step + " => " + step(step));
            } catch (Exception e) {
                System.out.println(step + " failed: " + e);
                e.printStackTrace();
                for (int i = done.size() - 1; i >= 0; i--) {
                    done.get(i).rollback(context);
                    System.out.println("rolled back " + done.get(i).getClass().getName());
                }
                code = 1;
                break;
            }
        }
        for (String name : context.getVariableNames()) {
            System.out.println(name + "=" + context.getVariable(name));
        }
        form.print();
        return code;
    }

    /**
     * Runs one step.
     *
     * @param step the step, see the class comment
     * @return the result of the action or script
     * @throws Exception the step's failure; an action that returns false fails too
     */
    public Object step(String step) throws Exception {
        if (step.equals("files")) {
            copy(payload.toPath(), context.getInstallationDirectory().toPath());
            return true;
        }
        final String[] parts = step.split(":", 3);
        if (parts.length == 1) {
            final InstallAction action = (InstallAction) Class.forName(step).getConstructor().newInstance();
            done.add(action);
            return passed(action.install(context));
        }
        final Object instance = Class.forName(parts[1]).getConstructor().newInstance();
        final String arg = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
        case "uninstall":
            return passed(((UninstallAction) instance).uninstall(context));
        case "condition":
        case "screen-condition":
            return ((Script) instance).evaluate(new Object[] { context, null });
        case "screen-validation":
            return ((Script) instance).evaluate(new Object[] { context, null, form });
        case "validation":
            return ((Script) instance).evaluate(new Object[] { context, null, new File(arg), form });
        case "listener":
            return ((Script) instance).evaluate(new Object[] { context, null, form, Boolean.valueOf(arg) });
        case "init":
            final FormComponent component = form.getFormComponentById(arg);
            return ((Script) instance).evaluate(new Object[] { context, component, form, component.getConfigurationObject() });
        case "script":
            return ((Script) instance).evaluate(new Object[] { context });
        default:
            throw new IllegalArgumentException("Unknown step kind: " + parts[0]);
        }
    }

    private static boolean passed(boolean result) {
        if (!result) {
            throw new IllegalStateException("returned false");
        }
        return true;
    }

    /** The installer's own file installation: the payload folder into the installation directory. */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                final Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
