/*
 * Checks that the preferences tag writes its form and saves a session's refresh bean for its user,
 * and that a saved bean replaces the one in a later session of that user when it is read.
 * session() gives a session prepared as the session listener prepares it, carrying a user name and
 * its own refresh bean; refreshRate() reads the bean back through PreferencesUtils, as a page
 * would.
 */
package org.velbelio.base.web;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.velbelio.base.web.login.filter.LoginFilter;
import org.velbelio.base.web.preferences.PreferencesTag;
import org.velbelio.base.web.preferences.PreferencesUtils;
import org.velbelio.base.web.refresh.filter.RefreshPreferencesBean;

/** The preferences form; a bean saved for a user comes back in a new session and after a login change. */
public class PreferencesTest {

    static MockHttpSession session(String user, int refreshRate) {
        MockHttpSession session = LoginFilterTest.newSession();
        session.setAttribute("userName", user);
        RefreshPreferencesBean bean = new RefreshPreferencesBean();
        bean.setRefreshRate(refreshRate);
        session.setAttribute("refresh", bean);
        return session;
    }

    static MockPageContext page(MockHttpSession session) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        return new MockPageContext(null, request, new MockHttpServletResponse());
    }

    static int refreshRate(MockHttpSession session) {
        return ((RefreshPreferencesBean) PreferencesUtils.getPreferencesBean("refresh", page(session))).getRefreshRate();
    }

    @Test
    public void savedForAUserAndLoadedInItsSessions() throws Exception {
        // No statements: the call only forces TestDatabase's static setup.
        TestDatabase.sql();
        MockHttpSession first = session("carol", 30);
        MockPageContext page = page(first);
        PreferencesTag tag = new PreferencesTag();
        tag.setJspContext(page);
        tag.setName("refresh");
        tag.setSavePreferences(true);
        tag.doTag();
        // The tag writes through the page's writer; flushing moves the form into the response
        // before it is read.
        page.getOut().flush();
        String form = ((MockHttpServletResponse) page.getResponse()).getContentAsString();
        assertTrue(form, form.startsWith("<form name=\"preference_refresh_form\" >\n<table class=\"filtertable\">\n"));
        assertTrue(form, form.contains("<input type=\"submit\" name=\"UpdatePreferences\" value=\"Update Preferences\"/>"));

        MockHttpSession next = session("carol", 60);
        assertEquals(30, refreshRate(next));
        ((RefreshPreferencesBean) first.getAttribute("refresh")).setRefreshRate(45);
        PreferencesUtils.savePreferences(first.getAttribute("refresh"), "refresh", page(first));
        // Already loaded in this session, the bean keeps 30 after the other session saves 45; only
        // the login cookie at the next step brings 45 in.
        assertEquals(30, refreshRate(next));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(next);
        LoginFilter.addLoginCookie(request, new MockHttpServletResponse(), "carol");
        assertEquals(45, refreshRate(next));

        // With an empty user name the session's own bean is used and saving it stores no row, so
        // the table keeps only carol's single row, which the second save updated.
        assertEquals(60, refreshRate(session("", 60)));
        PreferencesUtils.savePreferences(new RefreshPreferencesBean(), "refresh", page(session("", 60)));
        assertEquals("1", TestDatabase.query("select count(*) from preferences"));
    }
}
