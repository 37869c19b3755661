/*
 * Drives one shared LoginFilter as a servlet container would, with a CAS server started locally
 * over HTTPS. Class setup lists localhost in tomcat_servers, starts the server on a free port and
 * initialises the filter with its URL, so the cas.keystore property must name a JKS keystore whose
 * password is changeit. request() builds a fresh mock request, response and chain each time, and
 * the static chain keeps the last one so a test can see whether the filter passed the request on.
 */
package org.velbelio.base.web;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.velbelio.base.web.login.filter.LoginFilter;
import org.velbelio.base.web.preferences.filter.PreferencesSessionListener;

import stubs.CasServer;

/** LoginFilter driven as the container drives it, signing in through the CAS stand-in. */
public class LoginFilterTest {
    static final String PAGE = "http://localhost/index.jsp";
    static final String COOKIE = "glast-ground.cas.UserName.Cookie";
    static final LoginFilter FILTER = new LoginFilter();
    static HttpsServer cas;
    static MockFilterChain chain;

    @BeforeClass
    public static void start() throws Exception {
        // Touching TestDatabase first runs its static setup, so the schema and the JNDI data
        // source exist before the filter is initialised.
        TestDatabase.sql("insert into tomcat_servers values ('localhost')");
        // Port 0 lets the system pick a free port; casUrl reads the real one back.
        cas = CasServer.start(0, System.getProperty("cas.keystore"), "changeit");
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("casUrl", casUrl());
        FILTER.init(config);
    }

    @AfterClass
    public static void stop() {
        cas.stop(0);
    }

    static String casUrl() {
        return "https://localhost:" + cas.getAddress().getPort() + "/cas";
    }

    static MockHttpSession newSession() {
        MockHttpSession session = new MockHttpSession();
        new PreferencesSessionListener().sessionCreated(new HttpSessionEvent(session));
        return session;
    }

    /**
     * MockHttpServletRequest does not turn a query string into parameters, so each name=value pair
     * is added by hand; a pair with no '=' makes substring throw, and values are taken as they
     * are, not URL-decoded.
     */
    static MockHttpServletResponse request(MockHttpSession session, String query, Cookie... cookies) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/index.jsp");
        request.setSession(session);
        request.setQueryString(query);
        for (String pair : query == null ? new String[0] : query.split("&")) {
            request.addParameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        request.setCookies(cookies);
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        FILTER.doFilter(request, response, chain);
        return response;
    }

    /** A person at the stand-in's sign-in form: answers with the page to go back to, with its ticket. */
    static String signIn(String loginUrl, String user) throws Exception {
        // The login URL already carries ?service=, so the user name goes on with '&'; redirects
        // are not followed because the Location header, the page with its new ticket, is the
        // answer wanted.
        HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl + "&username=" + user).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void signInThroughCas() throws Exception {
        // PAGE is the URL a default mock request gives (http, localhost, port 80, /index.jsp);
        // encoded it reads http%3A%2F%2Flocalhost%2Findex.jsp.
        String service = URLEncoder.encode(PAGE, StandardCharsets.UTF_8);
        MockHttpSession session = newSession();
        assertEquals(casUrl() + "/login?gateway=true&service=" + service, request(session, null).getRedirectedUrl());
        assertNull(request(session, null).getRedirectedUrl());
        assertNotNull(chain.getRequest());

        String login = request(session, "login=true").getRedirectedUrl();
        assertEquals(casUrl() + "/login?service=" + service, login);
        // The Location is PAGE + "?ticket=ST-…", so dropping PAGE and the '?' leaves "ticket=ST-…"
        // to send back as the query.
        String ticket = signIn(login, "alice").substring(PAGE.length() + 1);
        session.setAttribute("preferencesLoaded", new HashSet<String>());
        MockHttpServletResponse response = request(session, ticket);
        assertEquals(PAGE, response.getRedirectedUrl());
        assertEquals("alice", response.getCookie(COOKIE).getValue());
        assertEquals("alice", session.getAttribute("userName"));
        assertNull(session.getAttribute("preferencesLoaded"));
        // The server removed the ticket when it validated it, so using it again in another session
        // must fail.
        assertThrows(ServletException.class, () -> request(newSession(), ticket));

        // A user-name cookie alone sets the session user, and the next request without it clears
        // the user again.
        request(session, null, new Cookie(COOKIE, "bob"));
        assertEquals("bob", session.getAttribute("userName"));
        request(session, null);
        assertNull(session.getAttribute("userName"));

        response = request(session, "login=false", new Cookie(COOKIE, "bob"));
        assertEquals(casUrl() + "/logout", response.getRedirectedUrl());
        assertEquals(0, response.getCookie(COOKIE).getMaxAge());
        assertTrue(session.isInvalid());
    }

    @Test
    public void listedServersBypassTheLogin() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/index.jsp");
        request.setRemoteHost("127.0.0.1");
        request.addParameter("login", "true");
        request.setQueryString("login=true");
        MockHttpServletResponse response = new MockHttpServletResponse();
        FILTER.doFilter(request, response, new MockFilterChain());
        assertEquals(PAGE, response.getRedirectedUrl());
    }
}
