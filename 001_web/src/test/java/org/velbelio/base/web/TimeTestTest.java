/*
 * Runs TimeTest.main against a private in-memory telemetry database and checks its printed lines
 * by capturing standard output.
 */
package org.velbelio.base.web;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;
import org.velbelio.base.web.time.TimeTest;

/** TimeTest prints one instant in three zones, then the telemetry rows between two times. */
public class TimeTestTest {

    @Test
    public void printsZonesAndRows() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the database and its rows after the setup connection closes, so
        // they are still there when main runs.
        String url = "jdbc:h2:mem:telemetry;MODE=Oracle;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url, "DB_USER", "DB_PASSWORD"); Statement statement = connection.createStatement()) {
            statement.execute("runscript from 'classpath:sql/telemetry.sql'");
            statement.execute("insert into v3hktlmsrcfields values (1, 13334, 1), (2, 13335, 1)");
            // Of these three rows the assertions expect only the first to be printed; the second
            // starts a day later and the third refers to the other v3hktlmsrcfields row.
            statement.execute("insert into v3hkstatvalfields values (1, timestamp '2006-10-29 00:00:00', timestamp '2006-10-29 00:05:00', 1, 3, 6, 14, 3),"
                    + " (1, timestamp '2006-10-30 00:00:00', timestamp '2006-10-30 00:05:00', 1, 3, 6, 14, 3),"
                    + " (2, timestamp '2006-10-29 01:00:00', timestamp '2006-10-29 01:05:00', 1, 3, 6, 14, 3)");
        }
        System.setProperty("db.url", url);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TimeTest.main(new String[0]);
        } finally {
            // Restored in finally so later tests print normally even when main throws.
            System.setOut(out);
        }
        // split drops trailing empty strings, so a final newline does not add a fifth line.
        String[] lines = printed.toString().split("\n");
        assertEquals(4, lines.length);
        assertEquals("TimeZone UTC UTC (+0000) 29/Oct/2006 08:00:00.000 2006-10-29 08:00:00.0", lines[0]);
        assertEquals("TimeZone PST PDT (-0700) 29/Oct/2006 01:00:00.000 2006-10-29 08:00:00.0", lines[1]);
        assertEquals("TimeZone PST8PDT PDT (-0700) 29/Oct/2006 01:00:00.000 2006-10-29 08:00:00.0", lines[2]);
        // 17:00 PDT is the first row's midnight start read as UTC and shifted by -7 hours, and
        // 1162080000000 is that instant in epoch milliseconds.
        assertEquals("PDT (-0700) 28/Oct/2006 17:00:00.000 1162080000000", lines[3]);
    }
}
