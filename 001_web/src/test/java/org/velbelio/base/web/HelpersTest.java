/*
 * Covers helpers that need no database: the AIDA accessors of DataInfoUtils against proxies,
 * RefreshFilter with RefreshPreferencesBean, TimeDecorator reading session attributes from a mock
 * page, the strftime conversion of TimeUtils, and two small utilities.
 */
package org.velbelio.base.web;

import static org.junit.Assert.*;

import hep.aida.IAnnotation;
import hep.aida.IHistogram1D;
import hep.aida.IHistogram2D;
import hep.aida.IManagedObject;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;

import javax.servlet.jsp.PageContext;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.velbelio.base.web.datainfo.util.DataInfoUtils;
import org.velbelio.base.web.refresh.filter.RefreshFilter;
import org.velbelio.base.web.refresh.filter.RefreshPreferencesBean;
import org.velbelio.base.web.taglib.xmltable.XmlTableColumn;
import org.velbelio.base.web.time.TimeUtils;
import org.velbelio.base.web.utils.MathUtils;
import org.velbelio.base.web.utils.TimeDecorator;

/** AIDA helpers, page refresh, the time column and the small calls. */
public class HelpersTest {

    /**
     * The proxy implements type and IManagedObject; each method returns its own name, so title()
     * gives "title", except annotation(), whose annotation has only the key xaxislabel and answers
     * xLabel for any key.
     */
    static Object aida(Class<?> type, String xLabel) {
        IAnnotation annotation = new IAnnotation() {
            public boolean hasKey(String key) {
                return key.equals("xaxislabel");
            }

            public String value(String key) {
                return xLabel;
            }
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type, IManagedObject.class},
                (proxy, method, args) -> method.getName().equals("annotation") ? annotation : method.getName());
    }

    @Test
    public void aidaHelpers() {
        Object h1 = aida(IHistogram1D.class, "Energy");
        assertEquals("title", DataInfoUtils.objectTitle(h1));
        assertEquals("name", DataInfoUtils.objectName(h1));
        assertEquals("Energy", DataInfoUtils.objectXaxisLabel(h1));
        // No yaxislabel key, so the y label is "".
        assertEquals("", DataInfoUtils.objectYaxisLabel(h1));
        // A null label value also comes back as "".
        assertEquals("", DataInfoUtils.objectXaxisLabel(aida(IHistogram2D.class, null)));
        assertEquals("hep.aida.IHistogram1D", DataInfoUtils.objectType(h1));
        assertEquals("hep.aida.IHistogram2D", DataInfoUtils.objectType(aida(IHistogram2D.class, null)));
        // AIDA objects give their interface name; anything else gives its class's toString.
        assertEquals("class java.lang.String", DataInfoUtils.objectType("text"));
        assertEquals("", DataInfoUtils.objectTitle("text"));
        // A non-AIDA object gives "" as title but null as name.
        assertNull(DataInfoUtils.objectName("text"));
    }

    @Test
    public void refreshRateAndItsMinimum() throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("refreshRate", "60");
        config.addInitParameter("minRefreshRate", "10");
        // The rates are static fields, so this init sets them for every RefreshFilter and for the
        // bean below.
        new RefreshFilter().init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        new RefreshFilter().doFilter(new MockHttpServletRequest(), response, chain);
        assertEquals("60", response.getHeader("Refresh"));
        // The chain got the request, so the filter passed it on after setting the header.
        assertNotNull(chain.getRequest());

        RefreshPreferencesBean bean = new RefreshPreferencesBean();
        // A new bean starts at the filter-wide rate.
        assertEquals(60, bean.getRefreshRate());
        // 9 is below the minimum 10 and refused; 10 equals it and is accepted.
        assertThrows(IllegalArgumentException.class, () -> bean.setRefreshRate(9));
        bean.setRefreshRate(10);
        assertEquals(10, bean.getRefreshRate());
    }

    @Test
    public void timeColumnFollowsSessionFormatAndZone() throws Exception {
        MockPageContext page = new MockPageContext();
        TimeDecorator decorator = new TimeDecorator();
        page.setAttribute("timeZone", "UTC", PageContext.SESSION_SCOPE);
        // With no dateFormat in the session the default pattern applies, in the session's zone.
        assertEquals("29/Oct/2006 08:00:00", decorator.decorate(1162108800000L, page, null));
        page.setAttribute("dateFormat", "%Y-%m-%d %H:%M %Z", PageContext.SESSION_SCOPE);
        page.setAttribute("timeZone", "PST8PDT", PageContext.SESSION_SCOPE);
        // A BigDecimal with a fraction and a numeric string render as the long does, now in
        // PST8PDT.
        assertEquals("2006-10-29 01:00 PDT", decorator.decorate(new BigDecimal("1162108800000.9"), page, null));
        assertEquals("2006-10-29 01:00 PDT", decorator.decorate("1162108800000", page, null));
        // null, a negative number, non-numeric text and a Double, even a whole one, all render as
        // None.
        for (Object none : new Object[] {null, -1L, "soon", 1162108800000.0}) {
            assertEquals("None", decorator.decorate(none, page, null));
        }
    }

    @Test
    public void dateFormatConversion() {
        assertEquals("dd/MMM/yyyy HH:mm:ss", TimeUtils.convertToSimpleDateFormat(null));
        assertEquals("yyyy-MM-dd HH:mm:ss", TimeUtils.convertToSimpleDateFormat("%Y-%m-%d %H:%M:%S"));
        // %e gives d, %p gives a, %% a literal %; " at " holds letters so is quoted, bare spaces
        // are not.
        assertEquals("EEEE d MMMM yy' at 'hh a %", TimeUtils.convertToSimpleDateFormat("%A %e %B %y at %I %p %%"));
        // %q is no known code and stays as text; "%q it's" holds letters, so it is quoted with its
        // apostrophe doubled.
        assertEquals("EEE, MMM DDD z'%q it''s'", TimeUtils.convertToSimpleDateFormat("%a, %b %j %Z%q it's"));
    }

    @Test
    public void smallCalls() {
        assertEquals(3, MathUtils.ceil(2.1));
        // Rounds toward positive infinity: 2.1 gives 3, -2.1 gives -2.
        assertEquals(-2, MathUtils.ceil(-2.1));
        // A column with null for its last two arguments gives "" as its class string.
        assertEquals("", new XmlTableColumn("run", "int", true, null, null).getClassstr());
    }
}
