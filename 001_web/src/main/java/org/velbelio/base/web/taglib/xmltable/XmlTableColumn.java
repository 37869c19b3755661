package org.velbelio.base.web.taglib.xmltable;

/**
 * The class XmlTableColumn corresponds to the column tag in the
 * xml file specifying the table columns.
 * 
 * 
 */
public class XmlTableColumn {
    private String name;
    private String type;
    /**
     * Never null: a null classStr passed to the constructor leaves this empty, so callers can
     * output it directly.
     */
    private String classStr = "";

    /**
     * Null when the column belongs to no group.
     */
    private String group = null;
    private boolean isSortable;

    public XmlTableColumn(String name, String type, boolean isSortable, String classStr, String group) {
        this.name = name;
        this.type = type;
        this.isSortable = isSortable;
        if (classStr != null) {
            this.classStr = classStr;
        }
        this.group = group;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Returns the type.
     */
    public String getType() {
        return type;
    }

    /**
     * @return sortable boolean
     */
    public boolean getSortable() {
        return isSortable;
    }

    /**
     * The lower-case "str" gives the bean property name "classstr", so renaming this getter
     * changes the property name callers use.
     */
    public String getClassstr() {
        return classStr;
    }
    
    public String getGroup() {
        return group;
    }
}
