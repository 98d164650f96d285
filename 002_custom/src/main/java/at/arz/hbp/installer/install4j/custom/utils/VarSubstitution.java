/*
 * Replaces ${name} placeholders in an existing file, either inside the values of a properties file
 * or anywhere in the lines of a plain text file, depending on the Source given at construction.
 * replace checks that the file exists, dispatches by source, and wraps any failure, including a
 * missing file, in an IllegalStateException that names the file. Substitutions are applied in the
 * order given, so a replacement text that contains another placeholder can be replaced by a later
 * substitution.
 */
package at.arz.hbp.installer.install4j.custom.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class
VarSubstitution
{
    // ------------------------------ FIELDS ---------------------------------------

    private final Source source;

    private final File file;

    // --------------------------- CONSTRUCTORS -----------------------------------

    public
    VarSubstitution(Source source, File file)
    {
        super();
        this.source = source;
        this.file = file;
    }

    // ---------------------- PUBLIC METHODS --------------------------------------

    public boolean
    replace(Substitution... substitutions)
    {
        try
        {
            if (!file.isFile())
            {
                throw new IllegalStateException(String.format("No such file '%s'", file.getAbsolutePath()));
            }
            switch (source)
            {
                case PROPERTIES:
                    return replaceWithinProps(substitutions);
                case PLAIN:
                    return replaceWithinFile(substitutions);
            }
            // Reached only for a Source constant not handled above; the catch below wraps it too.
            throw new UnsupportedOperationException(String.valueOf(source));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(String.format("Substitution failure: file '%s'",
                                                          file.getAbsolutePath()), e);
        }
    }

    private boolean
    replaceWithinProps(Substitution... substitutions)
        throws Exception
    {
        InputStreamReader is = null;
        OutputStreamWriter os = null;
        final Properties properties = new Properties();
        try
        {
            is = new InputStreamReader(new FileInputStream(file), HBPFileHelper.FILE_ENCODING);
            properties.load(is);
            is.close();
            boolean worked = false;
            for (Map.Entry<Object, Object> entry : properties.entrySet())
            {
                for (Substitution substitution : substitutions)
                {
                    // Read fresh for each substitution, so a value already changed by an earlier
                    // substitution is searched again.
                    String value = entry.getValue().toString();
                    if (StringUtils.contains(value, substitution.getVar()))
                    {
                        // Every occurrence is replaced: with var a mapped to x, the value
                        // ${a}/${a} becomes x/x. setValue writes through to the Properties table
                        // that is stored below.
                        entry.setValue(StringUtils.replace(String.valueOf(entry.getValue()), substitution.getVar(), substitution.getReplacement()));
                        worked = true;
                    }
                }
            }
            // The file is rewritten only if some value changed; store writes escaped entries in
            // table order with a timestamp comment, so the original comments and ordering are not
            // kept.
            if (worked)
            {
                os = new OutputStreamWriter(new FileOutputStream(file), HBPFileHelper.FILE_ENCODING);
                properties.store(os, null);
                os.flush();
                os.close();
            }
            // False means no placeholder matched and the file was left untouched.
            return worked;
        }
        catch (Exception e)
        {
            // Both handles are released before rethrowing; closeQuitely skips null ones.
            closeQuitely(os);
            closeQuitely(is);
            throw e;
        }
    }

    private boolean
    replaceWithinFile(Substitution... substitutions)
        throws Exception
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            List<String> iniTmp = new ArrayList<>();
            // FileReader and FileWriter use the platform default charset, unlike the properties
            // path.
            reader = new BufferedReader(new FileReader(file));
            String iniLine = null;
            while ((iniLine = reader.readLine()) != null)
            {
                for (Substitution substitution : substitutions)
                {
                    iniLine = StringUtils.replace(iniLine, substitution.getVar(), substitution.getReplacement());
                }
                iniTmp.add(iniLine);
            }
            reader.close();
            // The whole file is held in memory before it is truncated and rewritten.
            writer = new BufferedWriter(new FileWriter(file, false));

            for (String line : iniTmp)
            {
                writer.write(line);
                // Every line ends with the platform line separator, so the original line endings
                // are not kept.
                writer.newLine();
            }
            writer.flush();
            writer.close();
            // Reports true even when nothing was replaced, since the file is rewritten in every
            // case.
            return true;
        }
        catch (Exception e)
        {
            closeQuitely(reader);
            closeQuitely(writer);
            throw e;
        }
    }

    private void
    closeQuitely(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {

                // Close failures are only printed, so the exception being handled still
                // propagates.
                e.printStackTrace();
            }
        }
    }

    // -------------------------- INNER CLASSES -----------------------------------

    public enum // NO_UCD
    Source
    {
        // -------------- CONSTANTS ----------------------------------------------

        PLAIN,
        PROPERTIES
    }

    public static final class
    Substitution
    {
        // -------------------- FIELDS -----------------------------------------------

        private final String var;

        private final String replacement;

        // --------------------------- CONSTRUCTORS ----------------------------------

        public
        Substitution(String varName, String replacement)
        {
            super();
            // The stored token wraps the bare name, so the name dbHost gives ${dbHost}; callers
            // pass names without the ${} wrapper.
            this.var = String.format("${%s}", varName);
            this.replacement = replacement;
        }

        // -------------------------- PUBLIC METHODS ---------------------------------

        public String
        getVar()
        {
            return var;
        }

        public String
        getReplacement()
        {
            return replacement;
        }

    }

}
