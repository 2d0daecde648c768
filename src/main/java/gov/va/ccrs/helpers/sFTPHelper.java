/*
 * Copies every regular file in a remote SFTP folder into a local folder. The host, port, user,
 * password and both folders are read from config.properties on the classpath. One session and one
 * sftp channel are opened, and the folder is listed and copied through them in that order. Any
 * failure is logged and the method returns, so files copied before the error stay in place. The
 * finally block disconnects the session on both paths.
 */
package gov.va.ccrs.helpers;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;

public final class sFTPHelper {
/**
 * Downloads the files of the remote folder named in config.properties into targetFolder; when that
 * fails it logs and returns, leaving the files already there.
 */
public static void getsFTPFiles() {
    final Properties prop = new Properties();
    Session session = null;
    try (final InputStream input = ClassLoader.getSystemResourceAsStream("config.properties")) {
        prop.load(input);
        session = new JSch().getSession(prop.getProperty("sftpUser"), prop.getProperty("sftpHost"),
                Integer.parseInt(prop.getProperty("sftpPort")));
        session.setPassword(prop.getProperty("sftpPassword"));
        // With this setting the connect call does not require the server's host key to be known
        // beforehand, which lets a server with a freshly generated key be reached.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        final ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();
        final String remoteFolder = prop.getProperty("sftpRemoteFolder");
        for (final ChannelSftp.LsEntry entry : channel.ls(remoteFolder)) {
            // Directory entries are skipped, so subfolders are not walked and their contents are
            // never fetched.
            if (!entry.getAttrs().isDir()) {
                // The remote path is joined with "/" and the local path with the platform
                // separator. A local file with the same name is overwritten.
                channel.get(remoteFolder + "/" + entry.getFilename(),
                        prop.getProperty("targetFolder") + File.separator + entry.getFilename());
            }
        }
        channel.disconnect();
    }
    catch (final Exception ex) {
        LogHelper.Log(Level.ERROR, ex);
    }
    finally {
        if (session != null) {
            session.disconnect();
        }
    }
}
}
