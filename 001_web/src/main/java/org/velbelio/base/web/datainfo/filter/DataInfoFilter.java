package org.velbelio.base.web.datainfo.filter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.velbelio.base.web.datainfo.bean.ApplicationsBean;
import org.velbelio.base.web.db.ConnectionManager;

/**
 * Names the data source of the datainfo beans (init-param dataSource, a JNDI name under
 * java:comp/env) and keeps the one ApplicationsBean they share.
 */
public class DataInfoFilter implements Filter {
    private static String dataSource;
    private static ApplicationsBean applications;

    public void init(FilterConfig filterConfig) {
        dataSource = filterConfig.getInitParameter("dataSource");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    public void destroy() {
    }

    public static Connection connection() throws SQLException {
        return ConnectionManager.getConnection(dataSource);
    }

    /**
     * Built from table applications on first use.
     */
    public static synchronized ApplicationsBean applications() {
        if (applications == null) {
            applications = new ApplicationsBean();
        }
        return applications;
    }
}
