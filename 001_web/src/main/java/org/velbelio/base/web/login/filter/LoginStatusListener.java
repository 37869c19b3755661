/*
 * Callback that LoginFilter invokes for each login status change in a session.
 */
package org.velbelio.base.web.login.filter;

public interface LoginStatusListener
{
    public void loginStatusChanged(LoginStatusChangedEvent e);
}
