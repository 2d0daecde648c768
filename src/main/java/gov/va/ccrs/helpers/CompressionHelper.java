/*
 * Decompresses a gzip file into a sibling file, logging an I/O failure instead of throwing it.
 */
package gov.va.ccrs.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Level;

public final class CompressionHelper {
/** Writes the gunzipped content beside the file, under its name without the last extension. */
public static void gzUnzip(final String path) {
    try (final InputStream input = new GZIPInputStream(new FileInputStream(path))) {
        // The target name drops the text from the last dot onward, so "b.json.gz" becomes
        // "b.json"; REPLACE_EXISTING overwrites output left by an earlier run.
        Files.copy(input, Paths.get(path.substring(0, path.lastIndexOf('.'))), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (final IOException ex) {
        LogHelper.Log(Level.ERROR, ex);
    }
}
}
