/*
 * Runs update.Main once against a fresh H2 database and a local directory server on a free port,
 * then compares both tables row by row. The rows inserted first cover each case: ada is updated,
 * bob is dropped and the remaining users are added.
 */
package org.velbelio.groupmanager;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;
import org.velbelio.groupmanager.update.Main;

import stubs.DirectoryServer;

/** update.Main syncs profile_user and profile_ug from the name list of the directory stand-in,
 * with the database and directory credentials that its settings give. */
public class UpdateMainTest {
    /**
     * INIT runs the schema script each time a connection opens, and DB_CLOSE_DELAY=-1 keeps the
     * database between connections, so the rows inserted here outlive this connection.
     */
    static final String DB = "jdbc:h2:mem:groupmanager;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sql/groupmanager.sql'";

    static String rows(Statement statement, String query) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(i == 1 ? "" : ":").append(rs.getString(i));
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void addsModifiesAndRemovesUsers() throws Exception {
        // The server answers only requests whose Basic credentials are this user and password, the
        // same pair set below in directory.user and directory.password; any other request gets
        // 401.
        HttpServer directory = DirectoryServer.start(0, Paths.get(getClass().getResource("/short_numlist.txt").toURI()), "sync:secret");
        // The first connection creates the in-memory database, which makes SYNC its admin user;
        // db.user and db.password below name that same user.
        try (Connection connection = DriverManager.getConnection(DB, "SYNC", "secret"); Statement statement = connection.createStatement()) {
            statement.execute("insert into profile_user values ('ada', 'Ada', 'Lovelace', 'ada@old.test', '1001')");
            statement.execute("insert into profile_user values ('bob', 'Bob', 'Gone', 'bob@gone.test', null)");
            statement.execute("insert into profile_ug values ('ada', 'GlastUser')");
            System.setProperty("db.url", DB);
            System.setProperty("db.user", "SYNC");
            System.setProperty("db.password", "secret");
            System.setProperty("directory.user", "sync");
            System.setProperty("directory.password", "secret");
            System.setProperty("directory.url", "http://localhost:" + directory.getAddress().getPort() + "/cgi-prot/short_numlist");
            Main.main(new String[0]);

            // a middle name and a one-word name: the last word is the last name
            assertEquals("ada:Ada:Lovelace:ada@lovelace.test:1001\nalan:Alan:Turing:alan@turing.test:1003\nedsger:Edsger:Dijkstra:edsger@dijkstra.test:null\n"
                    + "euclid:Euclid:Euclid:euclid@alexandria.test:null\ngrace:Grace:Hopper:grace@hopper.test:null\n",
                    rows(statement, "select * from profile_user order by user_name"));
            assertEquals("ada:GlastUser\nalan:GlastUser\nedsger:GlastUser\neuclid:GlastUser\ngrace:GlastUser\n", rows(statement, "select * from profile_ug order by user_id"));
        } finally {
            directory.stop(0);
        }
    }
}
