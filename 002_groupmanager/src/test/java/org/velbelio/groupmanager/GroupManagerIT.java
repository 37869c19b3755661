/*
 * Integration checks against a running web application and its database: class setup replaces all
 * users and memberships through the JDBC URL in db.url, then the tests call GroupManager directly
 * and fetch users.jsp from the address in groupmanager.url.
 */
package org.velbelio.groupmanager;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** GroupManager and the users page against the web application running in Jetty. */
public class GroupManagerIT {

    @BeforeClass
    public static void users() throws Exception {
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), "DB_USER", "DB_PASSWORD");
                Statement statement = connection.createStatement()) {
            statement.execute("delete from profile_ug");
            statement.execute("delete from profile_user");
            statement.execute("insert into profile_user values ('ada', 'Ada', 'Lovelace', 'ada@lovelace.test', '1001')");
            statement.execute("insert into profile_user values ('alan', 'Alan', 'Turing', 'alan@turing.test', null)");
            statement.execute("insert into profile_user values ('grace', 'Grace', 'Hopper', 'grace@hopper.test', null)");
            statement.execute("insert into profile_user values ('augusta', 'Augusta', 'Lovelace', 'augusta@lovelace.test', null)");
            statement.execute("insert into profile_ug values ('ada', 'GlastUser')");
            statement.execute("insert into profile_ug values ('ada', 'Admins')");
        }
    }

    @Test
    public void groupService() {
        assertTrue(GroupManager.isUserInGroup("ada", "GlastUser"));
        assertFalse(GroupManager.isUserInGroup("alan", "GlastUser"));
        // Group names must match exactly; a space makes it a different group.
        assertFalse(GroupManager.isUserInGroup("ada", "Glast User"));
        UserInfo ada = GroupManager.getUserInfo("ada");
        assertEquals("Ada Lovelace", ada.getFullName());
        assertEquals("ada@lovelace.test", ada.getEMail());
        // Groups come back in name order, Admins before GlastUser, though inserted the other way
        // round; a user with none gets an empty list, not null.
        assertEquals(List.of("Admins", "GlastUser"), GroupManager.getGroupsForUser("ada", "all"));
        assertEquals(List.of(), GroupManager.getGroupsForUser("alan", "all"));
    }

    @Test
    public void usersPageSortedByLastThenFirstName() throws Exception {
        String page;
        try (InputStream in = new URL(System.getProperty("groupmanager.url") + "/users.jsp").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int hopper = page.indexOf("<td>Grace Hopper</td>");
        int ada = page.indexOf("<td>Ada Lovelace</td>");
        int augusta = page.indexOf("<td>Augusta Lovelace</td>");
        int turing = page.indexOf("<td>Alan Turing</td>");
        // hopper >= 0 makes a missing first name fail; after that each index must exceed the one
        // before, which also fails for any later missing name since indexOf gives -1. The order is
        // by last name, then by first name for the two sharing a last name.
        assertTrue(page, hopper >= 0 && hopper < ada && ada < augusta && augusta < turing);
        assertTrue(page, page.contains("<td>Del</td>"));
    }
}
