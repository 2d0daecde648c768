/*
 * JUnit tests that run the import end to end. Each test writes referral JSON, plain or gzipped,
 * into an inbox folder and runs ccra or ccraBatch. It then checks the database through JDBC and
 * the report file named by TextFileHelper.REPORT. Before each test the inbox and the report are
 * cleared, so every test sees only its own files and report lines. Referral numbers come from one
 * shared counter, so rows left by earlier tests do not match.
 */
package gov.va.ccrs.ccra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.va.ccrs.helpers.TextFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in target/ (see the pom), with the test config.properties and the Derby stand-in. */
public class ccraTest {
/**
 * The tests write into this folder, resolved against the working folder, and report lines name
 * files by this relative path.
 */
private static final File FOLDER = new File("test-inbox");
/**
 * Seeded from the clock so that numbers differ from earlier runs against the same database. The
 * modulus keeps values within ten digits for the %010d format.
 */
private static long next = System.currentTimeMillis() % 9_000_000_000L;

private static String number() {
    // Pre-increments the counter, so a seed of 1234 gives "VA0000001235" on the first call.
    return "VA" + String.format("%010d", ++next);
}

private static String referral(final String number) {
    // A referral with every checked field filled. Rejection cases are built separately, or by
    // blanking the Icn of this text.
    return "{\"ReferralNumber\":\"" + number + "\",\"PaymentAuthorityCode\":\"PA\",\"ReferralStatus\":\"Active\","
            + "\"ReferralDate\":\"2026-12-01\",\"ReferralExpirationDate\":\"2027-06-01\",\"Patient\":{\"Icn\":\"1012V34\"}}";
}

private static void write(final File file, final String json) throws IOException {
    // A name ending in ".gz" gets gzip content; any other name gets the raw bytes.
    try (OutputStream out = file.getName().endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
    }
}

private static int count(final String db, final String number) throws Exception {
    // Opens a fresh embedded connection to the named database on each call. A count of 1 or 0
    // shows whether that number was saved.
    try (Connection c = DriverManager.getConnection("jdbc:derby:" + db);
         PreparedStatement s = c.prepareStatement("select count(*) from Referral where referralNumber = ?")) {
        s.setString(1, number);
        final ResultSet r = s.executeQuery();
        // count(*) always yields exactly one row, so next() is not checked.
        r.next();
        return r.getInt(1);
    }
}

private static String report() throws IOException {
    return Files.readString(Paths.get(TextFileHelper.REPORT));
}

@BeforeClass
public static void createDatabase() {
    FOLDER.mkdirs();
    // Runs once, before any test writes files, so this import finds an empty inbox. It also
    // creates the folder that clean() lists.
    new ccra("ftcdev", null).processCCRA();
}

@Before
public void clean() throws IOException {
    // listFiles returns null for a missing folder. createDatabase makes the folder first.
    for (final File file : FOLDER.listFiles()) {
        file.delete();
    }
    // Because the report is only ever appended to, deleting it here lets report() read just the
    // current test's lines.
    Files.deleteIfExists(Paths.get(TextFileHelper.REPORT));
}

@Test
public void importsJsonAndGzFilesIntoDefaultDatabase() throws Exception {
    // One number for the plain file and one for the gzipped file, so each file's import is checked
    // on its own.
    final String plain = number(), zipped = number();
    write(new File(FOLDER, "a.json"), "[{\"Referrals\":[" + referral(plain) + "]}]");
    write(new File(FOLDER, "b.json.gz"), "[{\"Referrals\":[" + referral(zipped) + "]}]");
    final StringWriter log = new StringWriter();
    final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    // The root logger receives the "gov.va.ccrs" logger's events through additivity, so
    // SimpleLayout's "INFO - message" form can be matched below.
    Logger.getRootLogger().addAppender(appender);
    // No arguments are passed, and the counts below look in ccrsdb.
    ccraBatch.main(new String[0]);
    Logger.getRootLogger().removeAppender(appender);
    assertEquals(1, count("ccrsdb", plain));
    assertEquals(1, count("ccrsdb", zipped));
    assertTrue(log.toString().contains("INFO - Saved referral with number: " + plain));
}

@Test
public void secondArgumentPicksTheDatabase() throws Exception {
    final String number = number();
    write(new File(FOLDER, "a.json"), "[{\"Referrals\":[" + referral(number) + "]}]");
    // The second argument names the database. The zero count in ccrsdb shows the row did not also
    // land in the default.
    ccraBatch.main(new String[] {"ftcdev", "ccrsother"});
    assertEquals(1, count("ccrsother", number));
    assertEquals(0, count("ccrsdb", number));
}

@Test
public void unknownEnvironmentImportsNothing() throws Exception {
    final String number = number();
    write(new File(FOLDER, "a.json"), "[{\"Referrals\":[" + referral(number) + "]}]");
    ccraBatch.main(new String[] {"nosuchenv"});
    assertEquals(0, count("ccrsdb", number));
}

@Test
public void rejectedReferralsAreReportedAndNotSaved() throws Exception {
    final String good = number(), noAuthority = number(), missing = number(), noIcn = number();
    // Two array elements, with the good number in both, so its second copy is reported as already
    // existing. The other entries each lack a different required piece: the number, a valid number
    // format, the payment authority, the status with the dates and patient, or the patient ICN.
    write(new File(FOLDER, "a.json"), "[{\"Referrals\":[" + referral(good) + "]},{\"Referrals\":["
            + referral(good) + ",{\"PaymentAuthorityCode\":\"PA\"},{\"ReferralNumber\":\"XX0000000001\"},"
            + "{\"ReferralNumber\":\"" + noAuthority + "\"},"
            + "{\"ReferralNumber\":\"" + missing + "\",\"PaymentAuthorityCode\":\"PA\"},"
            + referral(noIcn).replace("\"Icn\":\"1012V34\"", "\"Icn\":\"\"") + "]}]");
    // Called directly with ftcdev, and the counts below look in ccrsdb.
    new ccra("ftcdev", null).processCCRA();
    final String report = report();
    assertEquals(1, count("ccrsdb", good));
    for (final String number : List.of(noAuthority, missing, noIcn)) {
        assertEquals(0, count("ccrsdb", number));
    }
    for (final String line : List.of("Referral with number: " + good + " already exist in the CCR&A Referral table.",
            "Invalid referral number for submitted referral Referral [referralNumber=null",
            "Invalid referral number format for submitted referral XX0000000001",
            "Payment Authority is REQUIRED for submitted referral Referral [referralNumber=" + noAuthority,
            "Referral with number: " + missing + ", Status is a required field.",
            "Referral with number: " + missing + " a referral date is required",
            "Referral with number: " + missing + " a referral expiration date is required",
            "Referral with number: " + missing + " a patient is not associated with this referral",
            "Referral with number: " + noIcn + ", the Patient ICN is required",
            "No new referrals imported from file: test-inbox" + File.separator + "a.json")) {
        // The expected line doubles as the failure message, so a failing assertion names the
        // missing report text.
        assertTrue(line, report.contains(line));
    }
    // Splitting on the phrase gives one more piece than it has occurrences, so this asserts the
    // phrase appears exactly once even though the file has two elements.
    assertEquals(1, report.split("No new referrals imported").length - 1);
}

@Test
public void badFilesAreReported() throws Exception {
    // An unreadable date is expected to make the whole file fail to parse. The expected report
    // line joins the message and the path with no space between them.
    write(new File(FOLDER, "bad.json"), "[{\"Referrals\":[{\"ReferralDate\":\"not a date\"}]}]");
    // An element with no "Referrals" member, which the adapter turns into a null set, is expected
    // to be reported as holding no referrals.
    write(new File(FOLDER, "empty.json"), "[{}]");
    new ccra("ftcdev", null).processCCRA();
    final String report = report();
    assertTrue(report.contains("Invalid JSON format. File cannot be parsed.test-inbox" + File.separator + "bad.json"));
    assertTrue(report.contains("No referrals found in file: test-inbox" + File.separator + "empty.json"));
}

@Test
public void fetchesFilesOverSftpBeforeImport() throws Exception {
    // The SSH server serves this folder as its root, and the gzipped file is placed under outbox
    // in it.
    final Path root = Paths.get("sftp-root").toAbsolutePath();
    Files.createDirectories(root.resolve("outbox"));
    final String number = number();
    write(root.resolve("outbox/referrals.json.gz").toFile(), "[{\"Referrals\":[" + referral(number) + "]}]");
    final SshServer server = SshServer.setUpDefaultServer();
    server.setHost("localhost");
    server.setPort(2222);
    // The host key is generated for this run. The helper turns off strict host key checking, so
    // the new key does not stop the connection.
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    // Accepts a single user and password pair, which has to match the test config.properties.
    server.setPasswordAuthenticator((user, password, session) -> "ccra".equals(user) && "test".equals(password));
    // Without the SFTP subsystem, the client's sftp channel could not open.
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(root));
    server.start();
    try {
        // The inbox starts empty, so the saved row can only come from the file fetched over SFTP.
        new ccra("ftcdev", null).processCCRA();
    }
    finally {
        // Stopped in finally so that a failed import does not leave the port bound for later
        // tests.
        server.stop();
    }
    assertEquals(1, count("ccrsdb", number));
}
}
