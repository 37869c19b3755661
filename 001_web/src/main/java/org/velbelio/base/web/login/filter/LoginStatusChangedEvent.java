package org.velbelio.base.web.login.filter;

import javax.servlet.http.HttpServletRequest;

/**
 * Fired by LoginFilter when the user of a session changes.
 */
public class LoginStatusChangedEvent {
    private int type;
    private String userName;
    private HttpServletRequest request;

    /**
     * @param type 0 logged in, 1 logged out, 2 logged in as another user.
     * @param userName The new user name, null when logged out.
     * @param request The request during which the status changed.
     */
    public LoginStatusChangedEvent(int type, String userName, HttpServletRequest request) {
        this.type = type;
        this.userName = userName;
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
