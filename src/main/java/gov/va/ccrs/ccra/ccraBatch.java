/*
 * Command-line launcher that builds a ccra for an environment and optional database name, then
 * runs processCCRA once.
 */
package gov.va.ccrs.ccra;

import gov.va.ccrs.helpers.LogHelper;

import org.apache.log4j.Level;

public class ccraBatch
{
    public static void main(String[] args) {
        try {
            ccra ccraProcess;
            // With no arguments the environment defaults to ftcdev; passing a null database name
            // makes ccra use ccrsdb.
            if ( args == null || args.length == 0 ) {
                System.out.println( "Usage: program [DATABASE HOSTNAME] [DATABASE INSTANCE]" );
                System.out.println( "\nUsing [ftcdev] as default database connection, and [ccrsdb] as default database instance........" ); 
                ccraProcess = new ccra( "ftcdev", null );
                ccraProcess.processCCRA();
            }
            else if ( args.length == 1 ) {
                System.out.println( "Usage: program [DATABASE HOSTNAME] [DATABASE INSTANCE]" );
                System.out.println( "\nUsing [ccrsdb] as default database instance........" );
                ccraProcess = new ccra( args[0], null );
                ccraProcess.processCCRA();
            } else {
                // Arguments beyond the second are ignored.
                ccraProcess = new ccra( args[0], args[1] );
                ccraProcess.processCCRA();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.Log(Level.ERROR, ex);
        }
    }
}
