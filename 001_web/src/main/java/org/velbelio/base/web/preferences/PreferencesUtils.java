package org.velbelio.base.web.preferences;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;

import org.velbelio.base.web.db.ConnectionManager;
import org.velbelio.base.web.login.filter.LoginFilter;

/**
 * <p>A preferences bean is the session attribute of its name (a page declares it with
 * jsp:useBean scope="session"). For a logged-in user it is also kept in table preferences of
 * jdbc/glastgen, as the XML of java.beans.XMLEncoder.</p>
 */
public abstract class PreferencesUtils {

    /**
     * For a logged-in user, the bean saved under this name is loaded into the session once. The
     * names loaded are kept in session attribute preferencesLoaded, which
     * PreferencesLoginStatusListener removes on a login change, so they load again after it.
     */
    public static Object getPreferencesBean(String name, JspContext context) {
        String user = LoginFilter.userName(context);
        if (!user.equals("")) {
            Set loaded = (Set) context.getAttribute("preferencesLoaded", PageContext.SESSION_SCOPE);
            if (loaded == null) {
                loaded = new HashSet();
                context.setAttribute("preferencesLoaded", loaded, PageContext.SESSION_SCOPE);
            }
            if (!loaded.contains(name)) {
                Object saved = loadPreferences(user, name);
                if (saved != null) {
                    context.setAttribute(name, saved, PageContext.SESSION_SCOPE);
                }
                loaded.add(name);
            }
        }
        return context.getAttribute(name, PageContext.SESSION_SCOPE);
    }

    /**
     * Stores the bean for the logged-in user; with nobody logged in it stays in the session only.
     */
    public static void savePreferences(Object bean, String name, JspContext context) {
        String user = LoginFilter.userName(context);
        if (user.equals("")) {
            return;
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(xml);
        encoder.writeObject(bean);
        encoder.close();
        try {
            Connection connection = ConnectionManager.getConnection("jdbc/glastgen");
            try {
                PreparedStatement delete = connection.prepareStatement("delete from preferences where username = ? and name = ?");
                delete.setString(1, user);
                delete.setString(2, name);
                delete.executeUpdate();
                PreparedStatement insert = connection.prepareStatement("insert into preferences (username, name, bean) values (?, ?, ?)");
                insert.setString(1, user);
                insert.setString(2, name);
                insert.setString(3, new String(xml.toByteArray(), StandardCharsets.UTF_8));
                insert.executeUpdate();
            } finally {
                connection.close();
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Error when saving preferences " + name, ex);
        }
    }

    private static Object loadPreferences(String user, String name) {
        try {
            Connection connection = ConnectionManager.getConnection("jdbc/glastgen");
            try {
                PreparedStatement select = connection.prepareStatement("select bean from preferences where username = ? and name = ?");
                select.setString(1, user);
                select.setString(2, name);
                ResultSet rs = select.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(rs.getString(1).getBytes(StandardCharsets.UTF_8)));
                return decoder.readObject();
            } finally {
                connection.close();
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Error when loading preferences " + name, ex);
        }
    }
}
