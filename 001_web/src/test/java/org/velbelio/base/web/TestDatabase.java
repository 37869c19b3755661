/*
 * Runs its whole setup once per JVM, in the static initializer, the first time a test touches the
 * class; calling sql() with no statements is enough. The system property set there makes each new
 * InitialContext that names no factory of its own come from getInitialContext, so
 * DataInfoFilter.init at the end of setup and later JNDI lookups reach the one data source.
 */
package org.velbelio.base.web;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.mock.web.MockFilterConfig;
import org.velbelio.base.web.datainfo.filter.DataInfoFilter;

/**
 * The container's part in the tests: H2 (MODE=Oracle) with 001_web's schema and five applications,
 * bound in JNDI at java:comp/env/jdbc/glastgen, and DataInfoFilter pointed at it.
 */
public class TestDatabase implements InitialContextFactory {
    private static final JdbcDataSource DATA_SOURCE = new JdbcDataSource();

    static {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database and its rows alive between connections;
        // without it the database would be dropped each time its last connection closes.
        DATA_SOURCE.setURL("jdbc:h2:mem:glastgen;MODE=Oracle;DB_CLOSE_DELAY=-1");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestDatabase.class.getName());
        sql("runscript from 'classpath:sql/glastgen.sql'");
        String[] names = {"Alpha", "Beta", "Gamma", "Delta", "Epsilon"};
        // Applications get ids 1 to 5 in order, Alpha 1 through Epsilon 5.
        for (int i = 0; i < names.length; i++) {
            sql("insert into applications values (" + (i + 1) + ", '" + names[i] + "', null, null, null)");
        }
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("dataSource", "jdbc/glastgen");
        new DataInfoFilter().init(config);
    }

    /**
     * All statements share one connection; the first that fails stops the rest and comes out as an
     * unchecked exception.
     */
    public static void sql(String... statements) {
        try (Connection c = DATA_SOURCE.getConnection(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static String query(String query) {
        try (Connection c = DATA_SOURCE.getConnection(); ResultSet rs = c.createStatement().executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
            // Only a lookup of exactly this name succeeds; every other name, and every other
            // Context method, throws NameNotFoundException.
            if (method.getName().equals("lookup") && "java:comp/env/jdbc/glastgen".equals(args[0])) {
                return DATA_SOURCE;
            }
            throw new NameNotFoundException(String.valueOf(args == null ? null : args[0]));
        });
    }
}
