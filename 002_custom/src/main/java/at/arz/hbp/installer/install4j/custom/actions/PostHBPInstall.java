/*
 * Finishes the file setup after the program files are in place. When the existing registration is
 * not reused, it moves the profile template into the data directory and fills in the generated id,
 * the embedded flag and the data location. It then rewrites the profile as properties, writes the
 * same id to a uuid file and, except on Windows, opens the data directory to all users. It then
 * fills location placeholders in the .ini file and carries over memory and encryption settings
 * that PreHBPInstall saved. For response-file installs it also appends default-value lines. The
 * install fails with an unchecked exception at the first missing directory or file.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPFileHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPTransferArgs;
import at.arz.hbp.installer.install4j.custom.utils.LineEventReader;
import at.arz.hbp.installer.install4j.custom.utils.VarSubstitution;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;

public class PostHBPInstall extends AbstractInstallAction {

  private final static long serialVersionUID = 1L;

  private final static String APPLCONF_DIR = "applConf";

  /**
   * Rebuilt on each install. Only the uuid token is added, so rollback removes nothing else.
   */
  private List<File> createdFiles;

  /**
   * Concatenates a random UUID, "-", two random digits and the millisecond clock with no
   * separator, so the result looks like "<uuid>-07" followed by the millis.
   */
  private String getUIID() {
    return String.format(
        "%s-%s%s",
        UUID.randomUUID().toString(),
        RandomStringUtils.randomNumeric(2),
        System.currentTimeMillis());
  }

  @Override
  public boolean install(final InstallerContext context) throws UserCanceledException {
    File installDir;
    File applData;
    File logDir;

    createdFiles = new ArrayList<File>();

    // One id per run, used both for the profile's UIID and for the uuid file, so the two always
    // match.
    final String uiid = getUIID();

    // Sanity check

    installDir = ContextHelper.getInstallationDir(context);
    if (!installDir.isDirectory()) {
      throw new IllegalStateException("Inst dir err: " + installDir.getAbsolutePath());
    }

    applData = ContextHelper.getHBPDataDir(context);
    if (!applData.isDirectory()) {
      throw new IllegalStateException("Appl dir err: " + applData.getAbsolutePath());
    }

    // Existing registration is not reused: set up profile and UUID
    if (!ContextHelper.reuseExistingRegistration(context)) {
      // HBP profile

      File profileTemplate;
      File profileFile;

      // The template is moved, not copied, so after this step it is gone from the installation
      // directory.
      profileTemplate = HBPFileHelper.getHBPProfileTemplate(installDir);
      if (!profileTemplate.isFile()) {
        throw new IllegalStateException(
            "No such profile template: " + profileTemplate.getAbsolutePath());
      }

      profileFile = HBPFileHelper.getHBPProfile(applData);
      // An existing profile is never overwritten; a registration that is not reused expects a
      // fresh data directory.
      if (profileFile.isFile()) {
        throw new IllegalStateException("(Pro-)file exists");
      }

      if (!profileTemplate.renameTo(profileFile)) {
        throw new IllegalStateException("(Pro-)file renaming failed");
      }

      final VarSubstitution.Substitution uiidSubst = new VarSubstitution.Substitution("UIID", uiid);

      final boolean isEmbeddedMode = ContextHelper.isHBPEmbeddedDB(context);
      final VarSubstitution.Substitution embSubst =
          new VarSubstitution.Substitution(
              "EMBEDDED", String.valueOf(isEmbeddedMode));

      final String embData;
      if (isEmbeddedMode) {
        embData = ContextHelper.getDBDir(context).getAbsolutePath();
      } else {
        // In server mode the EMBEDDED.DATA placeholder gets a fixed marker text instead of a path.
        embData = "***SERVER INSTALLATION***";
      }
      final VarSubstitution.Substitution embDataSubst =
          new VarSubstitution.Substitution("EMBEDDED.DATA", embData);

      final VarSubstitution varSubstProfile =
          new VarSubstitution(VarSubstitution.Source.PROPERTIES, profileFile);

      varSubstProfile.replace(uiidSubst, embSubst, embDataSubst);

      OutputStreamWriter outputStream = null;
      try {
        final Properties tmp;

        // Loading and storing through Properties rewrites the substituted file in canonical
        // properties form: keys may come out in a different order, values are escaped, and store
        // adds a header comment and a timestamp line.
        tmp = new Properties();
        try (FileReader profileReader = new FileReader(profileFile)) {
          tmp.load(profileReader);
        }

        outputStream = HBPFileHelper.createFileOutputStream(profileFile);
        tmp.store(
            outputStream,
            String.format(
                "HBP profile (%s, %s)",
                profileFile.getAbsolutePath(), new SimpleDateFormat().format(new Date())));

        outputStream.flush();
      } catch (IOException exc) {
        throw new IllegalStateException(exc);
      } finally {
        if (outputStream != null) {
          try {
            // A close failure is only printed, so the install still continues past this point.
            outputStream.close();
          } catch (IOException exc) {
            exc.printStackTrace();
          }
        }
      }

      // HBP uuid

      try {
        final File token;
        final OutputStreamWriter tokenStream;
        Writer tokenWriter;

        // The uuid file sits in the installation directory, not in the data directory; it holds
        // the id and one line separator.
        token = HBPFileHelper.getHBPUUID(installDir);
        tokenStream = HBPFileHelper.createFileOutputStream(token);

        tokenWriter = new PrintWriter(tokenStream);
        tokenWriter.write(uiid);
        tokenWriter.write(HBPHelper.LINE_SEPARATOR);
        tokenWriter.flush();

        tokenWriter.close();

        // Registered only after a successful write, so rollback deletes only a complete token.
        createdFiles.add(token);
      } catch (IOException exc) {
        throw new IllegalStateException(exc);
      }

      // Adjust directory permissions for other users (but not for Windows)
      // AFTER writing inital appl settings (profile, UUID)

      if (!Util.isWindows()) {
        final List<File> failures;

        failures = HBPFileHelper.chmodWriteableForAll(applData);
        if (!failures.isEmpty()) {
          throw new IllegalStateException("HBPData chmod failure");
        }
      }
    }

    // HBP log dir

    logDir = ContextHelper.getHBPLogDir(context);
    // Checked only after the profile work, so a failure here leaves the moved profile and the
    // token in place.
    if (!logDir.isDirectory()) {
      throw new IllegalStateException("Log dir err: " + logDir.getAbsolutePath());
    }

    try {
      File ini;

      // (*) "-Dhbp.db.encryption="
      // (*) "-Xms"
      // (*) "-Xmx"
      // (*) "-Dhbp.defaultvalue.regkey="
      // (*) "-Dhbp.defaultvalue.db.host="
      // (*) "-Dhbp.defaultvalue.db.port="

      ini = HBPFileHelper.getHBPIni(installDir);
      if (!ini.isFile()) {
        throw new IllegalStateException(
            String.format("No such .ini file '%s'", ini.getAbsolutePath()));
      }
      // DATA_LOC is the data directory, CONF_LOC is its applConf subdirectory and JVMERRS_LOC is
      // its logs subdirectory.
      final VarSubstitution.Substitution substitutionDataLoc =
          new VarSubstitution.Substitution(
              "DATA_LOC", applData.getAbsolutePath());

      final VarSubstitution.Substitution substitutionConfLoc =
          new VarSubstitution.Substitution(
              "CONF_LOC",
              applData.getAbsolutePath() + File.separator + APPLCONF_DIR);

      final VarSubstitution.Substitution substitutionErrFileLoc =
          new VarSubstitution.Substitution(
              "JVMERRS_LOC",
              applData.getAbsolutePath() + File.separator + "logs");

      final VarSubstitution varSubstIni = new VarSubstitution(VarSubstitution.Source.PLAIN, ini);
      varSubstIni.replace(substitutionDataLoc, substitutionConfLoc, substitutionErrFileLoc);


      // Adjust hbp.ini if requested

      final HBPTransferArgs argsHBP;

      // Non-null only when PreHBPInstall found an .ini file in non-update mode earlier in this
      // JVM. Each value inside it may still be null.
      argsHBP = PreHBPInstall.getOldArgs();
      if (argsHBP != null) {
        final Boolean hbpIniValueDbencryption = argsHBP.getHbpIniValue_hbpdbencryption();
        final String hbpIniValueXms;
        final String hbpIniValueXmx;

        hbpIniValueXms = argsHBP.getHbpIniValue_Xms();

        hbpIniValueXmx = argsHBP.getHbpIniValue_Xmx();

        final List<String> iniLines = new ArrayList<String>();
        // A one-element array lets the anonymous handler set the flag, because captured locals
        // must be effectively final.
        final boolean[] iniChanges = { false };

        final LineEventReader lineEventReader;

        lineEventReader = HBPFileHelper.getLineEventReader(ini);

        try {
          lineEventReader.read(new LineEventReader.LineEventHandler() {

            @Override
            public void onNewLine(String line) {
              final String lineCopy;

              // Checks go in the order encryption, -Xms, -Xmx, and a line is rewritten at most
              // once. A null carried value leaves matching lines untouched. Example: a carried Xmx
              // of "1024m" turns "-Xmx512m" into "-Xmx1024m".
              if (hbpIniValueDbencryption != null && HBPFileHelper.isHBPIniValue(line, "-Dhbp.db.encryption=")) {
                lineCopy = "-Dhbp.db.encryption=" + hbpIniValueDbencryption.toString();
                iniChanges[0] = true;
              } else {
                if (hbpIniValueXms != null && HBPFileHelper.isHBPIniValue(line, "-Xms")) {
                  lineCopy = "-Xms" + hbpIniValueXms;
                  iniChanges[0] = true;
                } else {
                  if (hbpIniValueXmx != null && HBPFileHelper.isHBPIniValue(line, "-Xmx")) {
                    lineCopy = "-Xmx" + hbpIniValueXmx;
                    iniChanges[0] = true;
                  } else {
                    lineCopy = line;
                  }
                }
              }

              iniLines.add(lineCopy);
            }

            @Override
            public boolean abort() {
              return false;
            }
          });
        } finally {
          // The reader is closed before writeIniFile reopens the same file for writing.
          lineEventReader.close();
        }

        // The whole file is replaced only if some line changed; unchanged files are not rewritten.
        if (iniChanges[0]) {
          writeIniFile(ini, false, iniLines);
        }
      }

      // These lines go at the end of the file after the earlier edits, because writeIniFile is
      // called with append set to true.
      if (ContextHelper.isResponseFileInstallation(context)) {
        final List<String> defaultValues = new ArrayList<String>();

        addValidDefaultValue(
            context,
            ContextHelper.ContextKey.HBP_DEFAULT_REGKEY,
            defaultValues,
            "-Dhbp.defaultvalue.regkey=");
        addValidDefaultValue(
            context,
            ContextHelper.ContextKey.HBP_DEFAULT_DBHOST,
            defaultValues,
            "-Dhbp.defaultvalue.db.host=");
        addValidDefaultValue(
            context,
            ContextHelper.ContextKey.HBP_DEFAULT_DBPORT,
            defaultValues,
            "-Dhbp.defaultvalue.db.port=");

        if (!defaultValues.isEmpty()) {
          writeIniFile(ini, true, defaultValues);
        }
      }

      return true;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Adds a new default value to a collection, to use for the .ini file editing.
   *
   * @param context Current context.
   * @param installerKey Key of the value desired.
   * @param defaultValues Collection, the entry is added to (if not null/ empty).
   * @param hbpiniKey Key associated with the value, to use in the .ini file.
   */
  private static void addValidDefaultValue(
      final InstallerContext context,
      final ContextHelper.ContextKey installerKey,
      final List<String> defaultValues,
      final String hbpiniKey) {
    final String value;

    // Blank or missing values add nothing. Example: "  5432 " with "-Dhbp.defaultvalue.db.port="
    // gives "-Dhbp.defaultvalue.db.port=5432".
    value = (String) ContextHelper.getValue(context, installerKey);

    if (value != null && !value.trim().isEmpty()) {
      defaultValues.add(hbpiniKey + value.trim());
    }
  }

  /**
   * Prints the given iniLines to the given ini file.
   *
   * @param ini File to write to.
   * @param append Flag, if <code>ini</code> should be appended to.
   * @param iniLines Lines to print.
   * @throws IOException IO failure.
   */
  private static void writeIniFile(final File ini, final boolean append, final List<String> iniLines)
      throws IOException {
    final PrintWriter writer;

    // With append false the file is truncated and replaced by iniLines. println ends each line
    // with the platform line separator.
    writer =
        new PrintWriter(
            new OutputStreamWriter(new FileOutputStream(ini, append), HBPFileHelper.FILE_ENCODING));

    for (String l : iniLines) {
      writer.println(l);
    }

    writer.flush();
    writer.close();
  }

  @Override
  public void rollback(final InstallerContext context) {
    // Only the uuid token is undone; the profile move, the .ini edits and the chmod stay.
    if (createdFiles != null) {
      for (File createdFile : createdFiles) {
        if (createdFile.exists()) {
          createdFile.delete();
        }
      }
    }
  }

}
