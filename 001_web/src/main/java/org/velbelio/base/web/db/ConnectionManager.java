package org.velbelio.base.web.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Hands out connections from the DataSources that the container binds in JNDI.
 */
public abstract class ConnectionManager {

    /**
     * @param name The resource name under java:comp/env, e.g. "jdbc/glastgen".
     * @return A new connection; the caller closes it.
     */
    public static Connection getConnection(String name) throws SQLException {
        try {
            DataSource dataSource = (DataSource) new InitialContext().lookup("java:comp/env/" + name);
            return dataSource.getConnection();
        } catch (NamingException e) {
            throw new SQLException("No DataSource bound at java:comp/env/" + name, e);
        }
    }
}
