/*
 * Servlet filter that ties each request to a CAS single sign-on login and keeps the signed-in user
 * name in two places: a cookie and the HTTP session attribute "userName". For each request,
 * doFilter picks one path: validate a returned ticket, redirect to CAS login, log out, renew, make
 * a one-time gateway check, or pass the request on. After a ticket or login parameter it redirects
 * to the same URL without them. Otherwise it copies the cookie name into the session when the two
 * differ. Per-session listeners receive a LoginStatusChangedEvent for each change made here, and
 * init must run first to load the hosts that bypass CAS.
 */
package org.velbelio.base.web.login.filter;

import edu.yale.its.tp.cas.client.ServiceTicketValidator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.ParserConfigurationException;

import org.velbelio.base.web.db.ConnectionManager;
import org.xml.sax.SAXException;

public class LoginFilter implements Filter {
    /**
     * Cookie name used by every read and write of the login cookie; it is static because the
     * static cookie helpers use it too.
     */
    private static String userNameCookie = "glast-ground.cas.UserName.Cookie";
    /**
     * Set from the requireLogin init parameter; when true, any request without a login cookie is
     * sent to CAS login.
     */
    private boolean requireLogin = false;
    private String casUrl = "https://cas-server.example/cas";
    /**
     * IP address strings resolved in init from the tomcat_servers table; a request whose remote
     * host matches one of them skips the CAS handling.
     */
    private ArrayList slacTomcatServers = new ArrayList();
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        // Set once a redirect or logout response has been sent, so the chain is not run on that
        // response.
        boolean wasRedirected = false;
        
        // Requests coming from the known tomcat servers bypass the CAS login handling
        if (!slacTomcatServers.contains(request.getRemoteHost())) {
            try {
                // A ticket means CAS sent the browser back after login. The validated name goes
                // into the cookie and the session, and the cleaning step below then redirects to
                // the URL without the ticket.
                if (request.getParameter("ticket") != null) {
                    String userName = validateTicketWithCas(request);
                    addLoginCookie(request, response, userName);
                }
                else {
                    String login = getLoginRequest(request);
                    
                    boolean isCookieUserNameEmpty = getCookieUserName(request).equals("");
                    
                    // Assumed true here and reset only in the last branch, which is the one case
                    // where no redirect is sent.
                    wasRedirected = true;
                    
                    // A forced login happens only when there is no cookie name. With a cookie
                    // present, login=true falls through to the gateway check or to pass-through.
                    if ((requireLogin || ("true".equals(login))) && isCookieUserNameEmpty) {
                        loginWithCas(request, response);
                    }
                    else if ("false".equals(login)) {
                        logoutWithCas(request, response);
                    }
                    else if ("renew".equals(login)) {
                        renewWithCas(request, response);
                    }
                    else if (request.getSession().getAttribute("loginChecked") == null) {
                        request.getSession().setAttribute("loginChecked", "true");
                        goToCasGateway(request, response);
                    }
                    else {
                        wasRedirected = false;
                    }
                }
            }
            catch (Exception x) {
                throw new ServletException("Error in Login Filter", x);
            }
        }
        else {
            System.out.println("## Skipping login filter for incoming request from " + request.getRemoteHost());
        }
        
        if (wasRedirected) {
            return;
        }
        
        
        // Requests that still carry ticket or login, including one that has just validated a
        // ticket, are redirected to the stripped URL from here(), so those parameters never reach
        // the application.
        if (requestNeedsCleaning(request)) {
            response.sendRedirect(here(request));
        }
        else {
            // The session follows the cookie, which is the value written after a CAS login.
            if (!areSessionAndCookieConsistent(request)) {
                updateSessionUserName(request);
            }
            filterChain.doFilter(servletRequest, servletResponse);
        }
        
    }
    
    private String getLoginRequest(HttpServletRequest request) {
        return request.getParameter("login");
    }
    /**
     * Returns an empty string rather than null when nobody is logged in.
     */
    static public String getSessionUserName(HttpServletRequest request) {
        return userName(request);
    }
     
    /**
     * Gives an empty string when the cookie is absent, so callers can compare with equals without
     * null checks.
     */
    private String getCookieUserName(HttpServletRequest request) {
        Cookie c = getCookie(request, userNameCookie);
        if (c != null) {
            return c.getValue();
        }
        else {
            return "";
        }
    }
    
    private boolean areSessionAndCookieConsistent(HttpServletRequest request) {
        return getSessionUserName(request).equals(getCookieUserName(request));
    }
     
    /**
     * Clearing fires event code 1 with no name; setting fires code 0 with the cookie name.
     */
    private void updateSessionUserName(HttpServletRequest request) {
        String cookieUserName = getCookieUserName(request);
        
        if ( cookieUserName.equals("")) {
            request.getSession().removeAttribute("userName");
             this.fireLoginStatusChangedEvent(new LoginStatusChangedEvent(1, null, request));   
        }
        else {
            request.getSession().setAttribute("userName", cookieUserName);
            fireLoginStatusChangedEvent(new LoginStatusChangedEvent(0, cookieUserName, request));
        }
    }
    
    private void renewWithCas(HttpServletRequest request, HttpServletResponse response) throws IOException, SAXException, ParserConfigurationException, ServletException
    {
        loginWithCas(request, response, true);
    }
    private void loginWithCas(HttpServletRequest request, HttpServletResponse response) throws IOException, SAXException, ParserConfigurationException, ServletException
    {
        loginWithCas(request, response, false);
    }
    /**
     * The service parameter is the current URL minus ticket and login, so CAS returns the browser
     * to the same page. renew=true asks CAS to re-authenticate even when a CAS session already
     * exists.
     */
    private void loginWithCas(HttpServletRequest request, HttpServletResponse response, boolean renew) throws IOException, SAXException, ParserConfigurationException, ServletException
    {
        String here = here(request);
        
        String redirect = casUrl + "/login?";
        
        if (renew) {
            redirect += "renew=true&";
        }
        redirect += "service=" + URLEncoder.encode(here, "UTF-8");
        
         response.sendRedirect(redirect);   
    }
    /**
     * The listener event fires inside removeLoginCookie while the session is still valid; the
     * session is invalidated last, after the redirect is set.
     */
    private void logoutWithCas(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        removeLoginCookie(request, response);
        response.sendRedirect(casUrl + "/logout");
        request.getSession().invalidate();
    }
    /**
     * The service sent here must equal the one used at login, which holds because both come from
     * here(), which drops the ticket parameter. A failed validation throws with the CAS error code
     * and message.
     */
    private String validateTicketWithCas(HttpServletRequest request) throws IOException, SAXException, ParserConfigurationException, ServletException 
    {
        ServiceTicketValidator sv = new ServiceTicketValidator();
        sv.setCasValidateUrl(casUrl + "/proxyValidate");
        
        String here = here(request);
        sv.setService(URLEncoder.encode(here, "UTF-8"));
        String ticket = request.getParameter("ticket");
        sv.setServiceTicket(ticket);
        sv.validate();
        if (sv.isAuthenticationSuccesful()) {
            return sv.getUser();
        }
        else {
            throw new ServletException("CAS Validation error: " + sv.getErrorCode() + " " + sv.getErrorMessage());
        }
    }
    
    private void goToCasGateway(HttpServletRequest request, HttpServletResponse response) throws IOException, SAXException, ParserConfigurationException, ServletException
    {
        String here = here(request);
        response.sendRedirect(casUrl + "/login?gateway=true&service=" + URLEncoder.encode(here, "UTF-8"));
    }
    
    
    /**
     * Listeners run in list order on the request's thread; an exception from one stops the rest
     * and propagates to the caller.
     */
    public static void fireLoginStatusChangedEvent(LoginStatusChangedEvent e) {
        
        List listeners = getLoginStatusListenerList(e.getRequest().getSession());
        for (int i = 0; i < listeners.size(); i++) {
            ((LoginStatusListener)listeners.get(i)).loginStatusChanged(e);
        }
    }
    
        
    /**
     * The list lives in the session under a fixed attribute and is created on first access, so
     * listeners last only as long as the session.
     */
    public static List getLoginStatusListenerList(HttpSession session) {
            List listeners = (List)session.getAttribute("LoginStatusListenersList");
            if (listeners == null) {
                listeners = new ArrayList();
                session.setAttribute("LoginStatusListenersList", listeners);
            }
            return listeners;
        }
        
        
    public static void addLoginStatusListener(LoginStatusListener l, HttpSession session) {
        getLoginStatusListenerList(session).add(l);
    }
    
    public static void removeLoginStatusListener(LoginStatusListener l, HttpSession session) {
        getLoginStatusListenerList(session).remove(l);
    }
  
   
   
   
    static public String userName(HttpServletRequest request) {
        Object userObj = userNameObject(request);
        if (userObj != null) {
            return (String)userObj;
        }
        else {
            return "";
        }
    }      
     
    
    static public Object userNameObject(HttpServletRequest request) {
        return request.getSession().getAttribute("userName");
    }
    /**
     * Reads the same session attribute as userName(request), but through a JSP context for use by
     * tags and pages.
     */
    static public String userName(JspContext context) {
        Object userName = context.getAttribute("userName", PageContext.SESSION_SCOPE);
        if (userName == null) {
            return "";
        }
        else {
            return (String)userName;
        }
    }
      
    /**
     * Returns the first cookie with the given name, or null when the request has no cookies or
     * none match.
     */
    private Cookie getCookie(HttpServletRequest request, String cookieName)
    {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
          for (int i=0; i < cookies.length; i++) {
              Cookie c = cookies[i];
              if (c.getName().equals(cookieName)) {
                  return c;
              }
          }
       }
       return null;  
    }
    /**
     * Sends an expiring cookie and removes the session name, then fires event code 1.
     */
    static public  void removeLoginCookie(HttpServletRequest request, HttpServletResponse response) {   
        removeCookie(response, userNameCookie);
        request.getSession().removeAttribute("userName");
        fireLoginStatusChangedEvent(new LoginStatusChangedEvent(1, null, request));
        
    }
    static public void removeCookie(HttpServletResponse response, String cookieName) {
        response.addCookie(createCookie(cookieName, ""));
    }
    /**
     * An empty value gives max age 0, which tells the browser to delete the cookie; any other
     * value gets -1, a cookie kept until the browser closes. Path / makes the cookie visible to
     * the whole host, and every cookie built here uses it, so deletion targets the same cookie.
     */
    static public Cookie createCookie(String cookieName, String userName) {
        Cookie c = new Cookie(cookieName, userName);
        
        c.setMaxAge((userName.equals("")? 0:-1));
        c.setPath("/");
        return c;
        
    }
    /**
     * The old session name is read before it is overwritten, so the event code is 0 when nobody
     * was logged in and 2 when a name is replaced.
     */
    static public void addLoginCookie(HttpServletRequest request, HttpServletResponse response, String userName) {
        addCookie(response, userName, userNameCookie);
        String sessionUserName = getSessionUserName(request);
        
        request.getSession().setAttribute("userName", userName);
        
        if (sessionUserName.equals("")) {
            fireLoginStatusChangedEvent(new LoginStatusChangedEvent(0, userName, request));
        }
        else {
            fireLoginStatusChangedEvent(new LoginStatusChangedEvent(2, userName, request));
        }
        
    }
    static public void addCookie(HttpServletResponse response, String value, String cookieName) {
        response.addCookie(createCookie(cookieName, value));
    }
    
    /**
     * requireLogin is true only for a case-insensitive "true", so a missing parameter leaves it
     * false. casUrl keeps its default unless the parameter is given.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        String param = filterConfig.getInitParameter("requireLogin");
        requireLogin =  "true".equalsIgnoreCase(param);
        if (filterConfig.getInitParameter("casUrl") != null) {
            casUrl = filterConfig.getInitParameter("casUrl");
        }
        try {
            // Each host from tomcat_servers is resolved through DNS to an address string. Any
            // database or lookup failure is rethrown unchecked, which fails filter start-up, and
            // the connection is closed in finally either way.
            Connection c = ConnectionManager.getConnection("jdbc/glastgen");
            try {
                String sqlQuery = "select host from tomcat_servers";
                PreparedStatement statement = c.prepareStatement(sqlQuery);
                ResultSet r = statement.executeQuery();
                while (r.next()) {
                    String host = InetAddress.getByName(r.getString("host")).getHostAddress();
                    System.out.println(" ##### Adding server " + host);
                    slacTomcatServers.add(host);
                }
                r.close();
                statement.close();
            }catch(Exception e){
                throw new RuntimeException (e);
            }finally{
                c.close();
            }

        }catch(Exception e){
            throw new RuntimeException (e);
        }
    }
    
    public void destroy() {
    }
    
     /**
      * Rebuilds the request URL with its query and removes the ticket and login parameters.
      * Example: URL u with query a=1&ticket=T gives u?a=1&ticket=T; removeString leaves u?a=1&,
      * and the trailing & is cut to give u?a=1.
      */
     private String here(HttpServletRequest request) {
       String here = request.getRequestURL().toString();
       String delim = "?";
       // If the URL already ends in ? or &, the query is appended without another delimiter.
       if (here.endsWith("?") || here.endsWith("&")) {
           delim = "";
       }
       String requestQuery = request.getQueryString();
       if (requestQuery != null && !requestQuery.equals("")) {
            here += (delim + requestQuery);
       }
       String ticket = request.getParameter("ticket");
       if (ticket != null) {
            here = removeString(here, "ticket=" + ticket);
       }
       
       String login = request.getParameter("login");
       if (login != null) {
            here = removeString(here, "login=" + login);
       }
       
       
       // Removing the last parameter can leave a dangling & or ?, and only one trailing character
       // is stripped.
       if (here.endsWith("&") || here.endsWith("?")) {
           here = here.substring(0, here.length() - 1);
       }
       return here;
   }   
             /**
              * Deletes the first occurrence by plain substring search, plus the following
              * character, which is the & separator when more follows. Example: u?ticket=T&a=1 with
              * ticket=T gives where 2, end 10 and length 14, so end becomes 11 and the result is
              * u?a=1.
              */
             private String removeString(String input, String remove) {
                 int where = input.indexOf(remove);
                 if (where < 0) {
                     return input;
                 }
                 int end = where + remove.length();
                 // At the end of the string there is no following character, so only the matched
                 // text is cut.
                 if (end < input.length()) {
                     ++end;
                 }
                 input = input.substring(0, where) + input.substring(end);
                 return  input;
             }   
    
   /**
    * Either parameter triggers the redirect to the cleaned URL from here().
    */
   private boolean requestNeedsCleaning(HttpServletRequest request) {
       return (request.getParameter("ticket") != null) || (request.getParameter("login") != null);
   }
 
}
