/*
 * Imports referral records into a database through Hibernate. The constructor builds the session
 * factory, one shared session and the Gson parser. processCCRA then loads folder settings, calls
 * sFTPHelper.getsFTPFiles, and passes files in the configured folder that end with the configured
 * extension to CompressionHelper.gzUnzip. It then parses every file there whose name ends in json
 * into CCRAJSon arrays, whose referrals are validated and saved one by one, and finally closes the
 * session and factory. Rejected referrals and file problems are written through TextFileHelper,
 * while saved ones go to the log.
 */
package gov.va.ccrs.ccra;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import gov.va.ccrs.entities.ccra.Referral;
import gov.va.ccrs.entities.custom.CCRAJSon;
import gov.va.ccrs.helpers.CompressionHelper;
import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.helpers.TextFileHelper;
import gov.va.ccrs.helpers.sFTPHelper;
import gov.va.ccrs.typeAdapters.CCRAJSonTypeAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.log4j.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.spi.ServiceException;

public class ccra {
/**
 * The one session used for all duplicate lookups and saves; it stays null when the constructor
 * sets nothing up, and processCCRA nulls it after closing.
 */
private Session _session = null;
private Gson _gson = null;
private SessionFactory _sessionFactory;
/**
 * Both values are filled by getTargetFolder from config.properties, so they are null until
 * unZipNProcessFiles has run it.
 */
private String _targetFolder;
private String _fileExt;

/**
 * env picks the resource application-<env>.properties on the system class path, and argDb picks
 * the database name appended to its connection URL; errors are logged rather than thrown, so a
 * failed setup leaves _session, _sessionFactory and _gson null.
 */
public ccra (final String env, final String argDb) {
    try {
        // With no environment name nothing is loaded and every field stays null.
        if ( env == null || env.isEmpty() )
            return;
        final Properties dbConnectionProperties = new Properties();
        try {
            // If the resource is absent, getResourceAsStream returns null and load throws, which
            // is caught below and leaves the properties empty.
            dbConnectionProperties.load( ClassLoader.getSystemClassLoader().getResourceAsStream( "application-" + env + ".properties" ) );
        }
        catch (final Exception e1) {
            System.out.println( "No database config file found for [" + env + "]" );
            LogHelper.Log( Level.ERROR, e1 );
        }
        // Hibernate and Gson are only set up when at least one property was loaded.
        if ( ! dbConnectionProperties.isEmpty() ) {
            String workingDb = dbConnectionProperties.getProperty( "hibernate.connection.url" );
            // A null or empty argDb falls back to ccrsdb, so the URL read from the file gets
            // ";databaseName=ccrsdb" appended.
            workingDb += ";databaseName=" +  ( ( argDb != null && ! argDb.equals( "" )) ? argDb : "ccrsdb" );
            dbConnectionProperties.setProperty( "hibernate.connection.url", workingDb );
            this._sessionFactory = new Configuration()
                    .mergeProperties( dbConnectionProperties )
                    .configure( "hibernate.cfg.xml" ).buildSessionFactory();
            this._session = this._sessionFactory.openSession();
            // Each CCRAJSon is read through CCRAJSonTypeAdapter; setVersion(1.0) makes Gson skip
            // members annotated with a later @Since version, and UPPER_CAMEL_CASE maps a reflected
            // field such as referralNumber to the JSON name ReferralNumber.
            this._gson = new GsonBuilder()
                    .registerTypeAdapter( CCRAJSon.class, new CCRAJSonTypeAdapter() )
                    .setPrettyPrinting().setVersion( 1.0 )
                    .enableComplexMapKeySerialization()
                    .serializeNulls()
                    .setFieldNamingPolicy( FieldNamingPolicy.UPPER_CAMEL_CASE ).create();
        }
    }
    catch(final ServiceException se){
        System.out.println( "---> " + argDb + " not found: " + se.getMessage() );
        LogHelper.Log( Level.ERROR, se );
    }
    catch (final Exception e2) {
        e2.printStackTrace();
        LogHelper.Log( Level.ERROR, e2 );
    }
}

/**
 * Uses the JPA criteria API on the shared session to find Referral rows whose referralNumber
 * property equals the given number; any match counts as a duplicate.
 */
private boolean isDuplicate(final String referralNumber) {
    boolean isDuplicate = false;
    final CriteriaBuilder builder = _session.getCriteriaBuilder();
    final CriteriaQuery<Referral> criteria = builder.createQuery(Referral.class);
    final Root<Referral> referral = criteria.from(Referral.class);
    criteria.where(builder.equal(referral.get("referralNumber"), referralNumber));
    final List<Referral> referralList = _session.createQuery(criteria).getResultList();
    if (referralList != null && referralList.size() > 0) {
        isDuplicate = true;
    }
    return isDuplicate;
}

/**
 * Reads targetFolder and CompressfileExt from config.properties on the class path; on failure the
 * error is only logged and the fields keep their previous values, null on a first call.
 */
private void getTargetFolder() {
    final Properties prop = new Properties();
    try (final InputStream input = ClassLoader.getSystemResourceAsStream("config.properties")) {
        prop.load(input);
        this._targetFolder = prop.getProperty("targetFolder");
        this._fileExt = prop.getProperty("CompressfileExt");
    }
    catch (final Exception ex) {
        LogHelper.Log(Level.ERROR, ex);
    }
}

/**
 * The accepted suffix is read from _fileExt each time a name is tested, not when the filter is
 * created.
 */
private FilenameFilter createFileNameFilter() {
    return new FilenameFilter() {
        @Override
        public boolean accept(final File file, final String name) {
            return name.endsWith(ccra.this._fileExt);
        }
    };
}

/**
 * Matches by suffix only, so data.json passes and so does a name such as datajson.
 */
private FilenameFilter createJsonFileNameFilter() {
    return new FilenameFilter() {
        @Override
        public boolean accept(final File file, final String name) {
            return name.endsWith("json");
        }
    };
}

/**
 * Each referral is saved and committed in its own transaction, so referrals saved earlier in a
 * file stay committed even if a later one fails.
 */
private void saveReferral(final Referral referral) {
    final Transaction tx = _session.beginTransaction();
    try {
        this._session.save(referral);
        tx.commit();
    }
    catch (final Exception ex) {
        ex.printStackTrace();
        tx.rollback();
        // Rethrowing after rollback lets the failure pass through processFile and processFiles to
        // processCCRA, which ends processing of the remaining referrals and files.
        throw ex;
    }
}

/**
 * Returns null when the file cannot be read or parsed, when the reader reports no data ready, or
 * when Gson was never built; read and parse failures are written through TextFileHelper with the
 * path appended.
 */
private CCRAJSon[] GetJsonArray(final String fileNameNPath) {
    CCRAJSon[] jsonObj = null;
    try (final BufferedReader reader = new BufferedReader(new FileReader(fileNameNPath))) {
        if (reader.ready() && this._gson != null) {
            jsonObj = this._gson.fromJson(reader, CCRAJSon[].class);
        }
    }
    catch (final IOException e) {
        LogHelper.Log(Level.ERROR, e);
        TextFileHelper.WriteText("Error accessing JSON file." + fileNameNPath);
        e.printStackTrace();
    }
    catch (final JsonSyntaxException | JsonIOException e2) {
        LogHelper.Log(Level.ERROR, e2);
        TextFileHelper.WriteText("Invalid JSON format. File cannot be parsed." + fileNameNPath);
        e2.printStackTrace();
    }
    return jsonObj;
}

/**
 * The first three checks are exclusive, so only the first failure among empty number, bad number
 * format and missing payment authority is reported; once those pass, every remaining check runs
 * and each failure writes its own message.
 */
private boolean isValidReferral(final Referral referral) {
    boolean isValid = true;
    final short referralNumberSize = 12;
    if (referral.getReferralNumber() == null || referral.getReferralNumber().length() == 0) {
        isValid = false;
        TextFileHelper.WriteText("Invalid referral number for submitted referral " + referral.toString());
    }
    else if (!referral.getReferralNumber().startsWith("VA") || referral.getReferralNumber().length() != referralNumberSize) {
        isValid = false;
        TextFileHelper.WriteText("Invalid referral number format for submitted referral " + referral.getReferralNumber());
    }
    else if (referral.getPaymentAuthorityCode() == null || referral.getPaymentAuthorityCode().length() == 0) {
        isValid = false;
        TextFileHelper.WriteText("Payment Authority is REQUIRED for submitted referral " + referral.toString());
    }
    else {
        // The duplicate check queries the database after earlier referrals were committed, so a
        // repeated number later in the same run is rejected here.
        if (isDuplicate(referral.getReferralNumber())) {
            isValid = false;
            TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + " already exist in the CCR&A Referral table.");
        }
        if (referral.getReferralStatus() == null || referral.getReferralStatus().length() == 0) {
            isValid = false;
            TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + ", Status is a required field.");
        }
        if (referral.getReferralDate() == null) {
            isValid = false;
            TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + " a referral date is required");
        }
        if (referral.getReferralExpirationDate() == null) {
            isValid = false;
            TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + " a referral expiration date is required");
        }
        if (referral.getPatient() == null) {
            isValid = false;
            TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + " a patient is not associated with this referral");
        }
        else if (referral.getPatient().getIcn() == null || referral.getPatient().getIcn().length() == 0) {
            isValid = false;
            TextFileHelper.WriteText("Referral with number: " + referral.getReferralNumber() + ", the Patient ICN is required");
        }
    }
    return isValid;
}

/**
 * Referrals are counted per array element, so a file with two elements can report no new referrals
 * for one and still import from the other.
 */
private void processFile(final String fileName) throws Exception {
    if (fileName.length() > 0) {
        final CCRAJSon[] jsonArray = this.GetJsonArray(fileName);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length; ++i) {
                final Set<Referral> referrals = jsonArray[i].getReferrals();
                if (referrals != null && !referrals.isEmpty()) {
                    short referralCount = 0;
                    for (final Referral referral : referrals) {
                        if (this.isValidReferral(referral)) {
                            this.saveReferral(referral);
                            final Exception ex = new Exception("Saved referral with number: " + referral.getReferralNumber());
                            ++referralCount;
                            LogHelper.Log(Level.INFO, ex);
                        }
                    }
                    // Zero here means the element had referrals but every one failed validation.
                    if (referralCount == 0) {
                        TextFileHelper.WriteText("No new referrals imported from file: " + fileName);
                        LogHelper.Log(Level.WARN, "No new referrals imported from file: " + fileName);
                        System.out.println("No new referrals added imported file: " + fileName);
                    }
                }
                else {
                    TextFileHelper.WriteText("No referrals found in file: " + fileName);
                    LogHelper.Log(Level.WARN, "No referrals found in file: " + fileName);
                }
            }
        }
    }
}

private boolean unZipFiles() {
    boolean success = false;
    final File dir = new File(this._targetFolder);
    final FilenameFilter filter = this.createFileNameFilter();
    for (final File file : dir.listFiles(filter)) {
        CompressionHelper.gzUnzip(file.getPath());
    }
    return success;
}

/**
 * Files are handled in the order listFiles returns them, and an exception from any processFile
 * call ends the loop.
 */
private void processFiles() throws Exception {
    final File dir = new File(this._targetFolder);
    final FilenameFilter filter = this.createJsonFileNameFilter();
    for (final File file : dir.listFiles(filter)) {
        this.processFile(file.getPath());
    }
}

private void unZipNProcessFiles() throws Exception {
    // Order matters: config first, then the SFTP fetch and decompression, so that the files they
    // write into the folder are picked up by the scan.
    this.getTargetFolder();
    this.getSFtpFiles();
    this.unZipFiles();
    this.processFiles();
}

private void getSFtpFiles() {
    sFTPHelper.getsFTPFiles();
}

/**
 * Exceptions from the pipeline are logged, not rethrown, and the finally block closes the session
 * and its factory whether or not processing succeeded.
 */
public void processCCRA() {
    try {
        this.unZipNProcessFiles();
    }
    catch (final Exception ex) {
        LogHelper.Log(Level.ERROR, ex);
        ex.printStackTrace();
    }
    finally {
        // The null check covers a constructor that set nothing up; clearing both fields leaves
        // this instance holding no session.
        if (this._session != null) {
            this._session.close();
            this._sessionFactory.close();
            this._session = null;
            this._sessionFactory = null;
        }
    }
}
}
