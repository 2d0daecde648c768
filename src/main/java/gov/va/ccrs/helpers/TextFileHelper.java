/*
 * Appends lines to the run report file, and logs instead of throwing when a write fails.
 */
package gov.va.ccrs.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.log4j.Level;

public final class TextFileHelper {
/** The run's report, in the working folder; each run appends to it. */
public static final String REPORT = "ccraReport.txt";

public static void WriteText(final String text) {
    try {
        // CREATE together with APPEND starts the file when it is absent and otherwise adds to its
        // end. Each call writes the text followed by a line separator.
        Files.write(Paths.get(REPORT), List.of(text), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    catch (final IOException ex) {
        LogHelper.Log(Level.ERROR, ex);
    }
}
}
