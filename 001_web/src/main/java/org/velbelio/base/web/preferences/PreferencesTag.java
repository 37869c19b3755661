/*
 * JSP simple tag that loads a named preferences bean and wraps its body in an HTML form and table
 * that end with a submit button. Saving happens at the end of doTag only when the save flag is
 * set, and the flag is then cleared.
 */
package org.velbelio.base.web.preferences;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class PreferencesTag extends SimpleTagSupport
{
    private String name;
    private String title;
    
    /**
     * Loaded at the start of each doTag; it is null before the first call.
     */
    private Object preferences = null;
    private boolean savePreferences = false;
    
    
    public void doTag() throws JspException, IOException
    {
        preferences = PreferencesUtils.getPreferencesBean(name, getJspContext());
        
        // A missing title falls back to the default button label.
        if (title == null)
        {
            title = "Update Preferences";
        }
        
        
        Writer writer = getJspContext().getOut();

        writer.write("<form name=\"preference_" + name + "_form\" >\n");
        writer.write("<table class=\"filtertable\">\n");
        
        
        // The body writes into the same writer, so its output sits inside the form and table,
        // before the button row.
        JspFragment fragment = getJspBody();
        if (fragment != null)
        {
            fragment.invoke(writer);
        }
        
        writer.write("<tr>\n");
        writer.write("<td>\n");
        writer.write("<input type=\"submit\" name=\"UpdatePreferences\" value=\"" + title + "\"/>");
        writer.write("</td>\n");
        writer.write("</tr>\n");
        writer.write("</table>\n");
        
        writer.write("</form>\n");
        
        // The flag is checked after the body runs, so a setSavePreferences(true) made while the
        // body executes still causes this save.
        if (savePreferences)
        {
            savePreferences = false;
            PreferencesUtils.savePreferences(preferences, name, getJspContext());
        }
        
    }
    
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public Object getPreferencesBean()
    {
        return preferences;
    }
    
    public void setSavePreferences(boolean savePreferences)
    {
        this.savePreferences = savePreferences;
    }
}
