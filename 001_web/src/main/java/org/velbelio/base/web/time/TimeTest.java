/*
 * Prints one fixed instant in three time zones, then queries stat rows between two instants and
 * prints each row's first timestamp both formatted and as raw milliseconds, to compare how times
 * are written and read back from the database. The static formatter is shared, and printInTimeZone
 * changes its zone, so after the three calls it stays set to the last zone passed, and that zone
 * then governs how the query results print.
 */
package org.velbelio.base.web.time;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * <p>Test out how times are printed in different time zones and read back from the database.</p>
 * 
 */
public class TimeTest {
    
    /**
     * The pattern prints the zone's short name, then its numeric offset in parentheses, then
     * day/month/year and the time to milliseconds.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat( "zzz (ZZZZ) dd/MMM/yyyy HH:mm:ss.SSS" );
    
    public static void main( String [] args ) throws Exception {
        
        // TimeZone.getTimeZone returns GMT for an unknown ID rather than failing, so a mistyped ID
        // would quietly print GMT.
        TimeZone gmtTimeZone = TimeZone.getTimeZone("UTC");
        
        // Printing both "PST" and "PST8PDT" lets their outputs for the same instant be compared
        // side by side.
        TimeZone pstTimeZone = TimeZone.getTimeZone("PST");
        TimeZone pst8pdtTimeZone = TimeZone.getTimeZone("PST8PDT");
        
        
        // A fixed instant, so the output repeats from run to run.
        long time = 1162108800000L;
        
        printInTimeZone( time, gmtTimeZone );
        printInTimeZone( time, pstTimeZone );
        printInTimeZone( time, pst8pdtTimeZone );
        
        // These bound the usecs0 range in the query, inclusive at both ends.
        long t0 = 1162072800000L;
        long t1 = 1162159200000L;
        
        // If the driver class is not on the classpath this throws, and the exception leaves main,
        // which declares Exception.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        // The URL can be overridden with the db.url system property.
        Connection con = DriverManager.getConnection(System.getProperty("db.url", "jdbc:oracle:thin:@db-host.example:1521:GLASTP"),"DB_USER", "DB_PASSWORD");
        
        // The inner stdev column holds the variance (sumsq - sum*sum/n)/(n-1). For example, values
        // 1,2,3 give (14-36/3)/2 = 1. A single value gives a NULL variance (nullif), shown as 0;
        // the square root is taken only when the variance is positive.
        String sqlQuery = "select usecs0, valuemin, valuemax, mean, drange, numValues, "
                + "case when stdev > 0 then sqrt( stdev ) else 0 end as stdev, usecs1 from "
                + "(select sv.usecs0, sv.valuemin, sv.valuemax, (sv.sumv  / sv.numvalues ) "
                + "mean, (sv.valuemax - sv.valuemin) drange, sv.numValues, (sv.sumsq - "
                + "sv.sumv*sv.sumv/sv.numvalues)/nullif(sv.numvalues-1, 0) as stdev, sv.usecs1  from "
                + "v3hkstatvalfields sv , v3hktlmsrcfields ts where sv.stattlmsrc_fk = "
                + "ts.tlmsrcid_pk and ts.utlmid_fk = ? and ts.srcid_fk = ? and "
                + "sv.usecs0 >= ? and sv.usecs0 <= ? )";
        
        try {
            PreparedStatement ps = con.prepareStatement( sqlQuery );
            ps.setInt( 1, 13334 );
            ps.setInt( 2, 1 );
            // Passing a UTC Calendar makes the driver read the Timestamp as UTC rather than in the
            // JVM's default zone.
            ps.setTimestamp( 3, new Timestamp( t0 ), Calendar.getInstance( gmtTimeZone ) );
            ps.setTimestamp( 4, new Timestamp( t1 ), Calendar.getInstance( gmtTimeZone ) );
            
            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
                System.out.println( dateFormat.format( rs.getTimestamp(1) ) + " " + rs.getTimestamp(1).getTime() );
            }
            rs.close();

        } catch (Exception e) {
            // Only the exception's text goes into the message; it is not attached as the cause.
            throw new RuntimeException("Problem in TelemetryTrending Application " + e);
        } finally {
            try {
                // Closing in finally runs whether or not the query failed; an exception thrown
                // here replaces any exception from the try block.
                con.close();
            } catch (Exception e) {
                throw new RuntimeException("Problem in TelemetryTrending Application " + e);
            }
        }
    }
    
    /**
     * The Calendar's zone does not change the instant that getTime returns; only the formatter's
     * zone changes the printed text, while Timestamp.toString always uses the JVM default zone.
     */
    public static void printInTimeZone( long time, TimeZone timeZone ) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( time );
        
        cal.setTimeZone( timeZone );
        // This change to the shared formatter outlasts the call.
        dateFormat.setTimeZone( timeZone );
        
        System.out.println( "TimeZone " + timeZone.getID() + " " + dateFormat.format( cal.getTime() ) + " " + new Timestamp( time ) );

    }
}
