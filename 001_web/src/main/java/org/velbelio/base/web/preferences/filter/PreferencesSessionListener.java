package org.velbelio.base.web.preferences.filter;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.velbelio.base.web.login.filter.LoginFilter;

/**
 * <p>This will add and remove our PreferencesLoginStatusListener to
 * the login filter on session create and delete.</p>
 * 
 */
public class PreferencesSessionListener implements HttpSessionListener {

    /*
     * (non-Javadoc)
     * @see
     * javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http
     * .HttpSessionEvent)
     */
    @Override
    public void sessionCreated(HttpSessionEvent httpSessionEvent) {
        // Each new session gets its own listener, so a login change clears only that session's
        // preferences flag.
        LoginFilter.addLoginStatusListener(new PreferencesLoginStatusListener(),httpSessionEvent.getSession());
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.
     * http.HttpSessionEvent)
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
        // Runs when the session is invalidated or times out.
        LoginFilter.removeLoginStatusListener(new PreferencesLoginStatusListener(),httpSessionEvent.getSession());
    }
}
