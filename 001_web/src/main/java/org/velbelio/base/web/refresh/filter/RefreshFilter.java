package org.velbelio.base.web.refresh.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Refreshes the pages it filters at the filter-wide rate (init-param refreshRate, seconds; none
 * when not positive) and keeps the minimum rate a page may choose (init-param minRefreshRate,
 * seconds).</p>
 * 
 * @see RefreshPreferencesBean
 */
public class RefreshFilter implements Filter {
    private static int refreshRate = -1;
    private static int minRefreshRate = 0;

    public void init(FilterConfig filterConfig) {
        refreshRate = intParameter(filterConfig, "refreshRate", -1);
        minRefreshRate = intParameter(filterConfig, "minRefreshRate", 0);
    }

    private static int intParameter(FilterConfig filterConfig, String name, int defaultValue) {
        String value = filterConfig.getInitParameter(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (refreshRate > 0) {
            ((HttpServletResponse) response).setHeader("Refresh", String.valueOf(refreshRate));
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }

    public static int getRefreshRate() {
        return refreshRate;
    }

    public static int getMinRefreshRate() {
        return minRefreshRate;
    }

    /**
     * @return true when the rate is not below the minimum.
     */
    public static boolean checkRefreshRate(int rate) {
        return rate >= minRefreshRate;
    }
}
