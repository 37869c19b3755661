package org.velbelio.base.web.preferences.filter;

import java.io.Serializable;

import org.velbelio.base.web.login.filter.LoginStatusChangedEvent;
import org.velbelio.base.web.login.filter.LoginStatusListener;

/**
 * <p>This listener will remove the preferencesLoaded flag when
 * the user's login status changes - so that we can get the most
 * up to date preferences when we do a complete login or it is
 * made incomplete</p>
 * 
 */
public class PreferencesLoginStatusListener implements LoginStatusListener, Serializable {
    
    /*
     * (non-Javadoc)
     * @see org.velbelio.base.web.login.filter.LoginStatusListener#loginStatusChanged(org.velbelio.base.web.login.filter.LoginStatusChangedEvent)
     */
    @Override
    public void loginStatusChanged(LoginStatusChangedEvent e) {
        // Removing the flag on every status change makes the next request reload preferences.
        // Removing an attribute that is not set does nothing.
        e.getRequest().getSession().removeAttribute("preferencesLoaded");
    }


}
