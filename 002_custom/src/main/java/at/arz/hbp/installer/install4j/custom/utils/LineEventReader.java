/*
 * Streams a file line by line in a given encoding to a caller-supplied handler, which gets each
 * line through onNewLine and can stop early by returning true from abort. abort is checked before
 * each line is read, so a handler that aborts at once reads nothing. The reader opened by read
 * stays open after read returns or throws, so the caller must call close afterwards.
 */
package at.arz.hbp.installer.install4j.custom.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class
LineEventReader
{
    // ------------------------------ FIELDS ---------------------------------------

    private final File file;

    private final String fileEncoding;

    private BufferedReader lineReader;

    private volatile boolean open;


    // --------------------------- CONSTRUCTORS -----------------------------------

    public
    LineEventReader(final File file, final String fileEncoding)
    {
        super();
        this.file = file;
        this.fileEncoding = fileEncoding;
        this.lineReader = null;
        this.open = false;
    }


    // ---------------------- PUBLIC METHODS --------------------------------------

    public void
    read(final LineEventHandler handler)
        throws IOException
    {
        if (open)
        {
            throw new IllegalStateException("Reader already opened");
        }
        lineReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), fileEncoding));
        String line = null;
        // abort is tested first, so no extra line is consumed once the handler asks to stop.
        while (!handler.abort() && (line = lineReader.readLine()) != null)
        {
            handler.onNewLine(line);
        }
    }

    public void
    close()
        throws IOException
    {
        // Does nothing if read was never called.
        if (lineReader != null)
        {
            lineReader.close();
        }
    }


    // -------------------------- INNER CLASSES -----------------------------------

    public interface
    LineEventHandler
    {
        void onNewLine(String line);

        boolean abort();
    }
}
