/*
 * Static helpers that forward each call to the DataGroupingBean passed in, mostly by fetching a
 * row with getRow(rowId) and reading or setting one of its fields. Edit permission comes from
 * canUserEditGroup, which allows any rowId of zero or below without consulting the bean.
 * updateGroup and deleteGroup act only when that check passes, and canUserAddGroupToParent builds
 * on it. toXML streams the filtered group list to the servlet response as an XML download, and
 * fromXML hands an XML string and owner to DataInfoXMLReader. The class keeps no state, so every
 * call works on the bean the caller supplies.
 */
package org.velbelio.base.web.datainfo.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.velbelio.base.web.datainfo.bean.DataGroupingBean;
import org.velbelio.base.web.datainfo.xml.DataInfoXMLReader;
import org.velbelio.base.web.datainfo.xml.DataInfoXMLWriter;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * Static wrapper around DataGroupingBean giving an easy way to deal with the bean.
 * 
 */

public abstract class DataGroupingUtils
{
    /*
     * DataGrouping wrapper
     */

    public static List dataList(DataGroupingBean dataGrouping,
            String nameFilter, String ownerFilter) {
        return dataGrouping.getList(nameFilter, ownerFilter);
    }

    public static int dataCount(DataGroupingBean dataGrouping) {
        return dataGrouping.getDataCount();
    }

    public static boolean canUserEditGroup(DataGroupingBean dataGrouping,
            int rowId, String user) {
        // Any rowId of zero or below returns true before getRow is reached, so such ids are never
        // looked up; for example, rowId 0 counts as editable for every user.
        if(rowId <= 0) {
            return true;
        }
        return dataGrouping.getRow(rowId).canBeEditedByUser(user);
    }

    public static boolean canUserAddGroupToParent(DataGroupingBean dataGrouping,
            String user, int rowId, String name) {
        if(canUserEditGroup(dataGrouping, rowId, user)) {
            // For a parent id of zero or below, the edit check above has already passed
            // unconditionally, so the name is checked on the object getRoot(user) returns instead
            // of on a fetched row.
            if(rowId <= 0) {
                return dataGrouping.getRoot(user).canAddChildWithName(name);
            }
            return dataGrouping.getRow(rowId).canAddChildWithName(name);
        } else {
            return false;
        }
    }


    /*
     * DataGrouping details wrapper
     */

    public static String groupPath(DataGroupingBean dataGrouping, 
            int rowId) {
        return dataGrouping.getRowPath(rowId);
    }

    public static String groupOwner(DataGroupingBean dataGrouping, 
            int rowId) {
        // The accessors and setters from here on fetch the row by id and touch a single field;
        // none of them makes an edit check, unlike updateGroup and deleteGroup.
        return dataGrouping.getRow(rowId).getOwner();
    }

    public static String groupName(DataGroupingBean dataGrouping, 
            int rowId) {
        return dataGrouping.getRow(rowId).getName();
    }

    public static String groupDescription(DataGroupingBean dataGrouping, 
            int rowId) {
        return dataGrouping.getRow(rowId).getDescr();
    }

    public static String groupOperator(DataGroupingBean dataGrouping, 
            int rowId) {
        return dataGrouping.getRow(rowId).getOperator();
    }

    public static int groupParentId(DataGroupingBean dataGrouping, 
            int rowId) {
        return dataGrouping.getRow(rowId).getParentId();
    }

    public static void setGroupName(DataGroupingBean dataGrouping, 
            int rowId, String name) {
        dataGrouping.getRow(rowId).setName(name);
    }

    public static void setGroupDescription(DataGroupingBean dataGrouping,
            int rowId, String descr) {
        dataGrouping.getRow(rowId).setDescr(descr);
    }

    public static void setGroupOperator(DataGroupingBean dataGrouping, 
            int rowId, String operator) {
        dataGrouping.getRow(rowId).setOperator(operator);
    }

    public static void setGroupParentId(DataGroupingBean dataGrouping, 
            int rowId, int parentId) {
        dataGrouping.getRow(rowId).setParentId(parentId);
    }

    public static void updateGroup(DataGroupingBean dataGrouping, 
            String owner, int groupId) {
        // When the check fails, nothing changes and no error is raised, so the caller cannot tell
        // from this method whether the update ran.
        if (canUserEditGroup(dataGrouping, groupId, owner)) {
            dataGrouping.updateGroup(groupId, owner);
        }
    }

    public static int createGroup(DataGroupingBean dataGrouping, 
            String name, String owner, int parentId) {
        // No edit or name check is made here; canUserAddGroupToParent is a separate call, and the
        // int from createRow is returned as is.
        return dataGrouping.createRow(name, owner, parentId);
    }

    public static void deleteGroup(DataGroupingBean dataGrouping, 
            String owner, int rowId) {
        // As with updateGroup, a failed check skips the delete silently.
        if (canUserEditGroup(dataGrouping, rowId, owner)) {
            dataGrouping.deleteRow(rowId, owner);
        }
    }

    public static List listOfChildren(DataGroupingBean dataGrouping, 
            int rowId) {
        // The second argument to listOfChildren is always true; this wrapper offers no way to pass
        // false.
        return dataGrouping.listOfChildren(rowId, true);
    }

    /*
     * DataGroupingRow data wrapper
     */

    public static List groupDataList(DataGroupingBean dataGrouping, 
            int rowId) {
        return dataGrouping.getRow(rowId).data();
    }

    public static void addDataToGroup(DataGroupingBean dataGrouping, 
            int rowId, String name) {
        dataGrouping.getRow(rowId).addData(name);
    }

    public static void removeDataFromGroup(DataGroupingBean dataGrouping, 
            int rowId, String name) {
        dataGrouping.getRow(rowId).removeData(name);
    }

    public static boolean groupContainsData(DataGroupingBean dataGrouping, 
            int rowId, String name) {
        return dataGrouping.getRow(rowId).containsData(name);
    }


    /*
     * XML export / import
     */

    public static void toXML(DataGroupingBean dataGrouping,
            String filter, String ownerFilter, HttpServletResponse response) throws IOException {
        // The name falls back to "All" when filter is null or empty, and a non-empty owner filter
        // is appended after an underscore; filter "runs" with owner "owner1" gives
        // dataGrouping_runs_owner1.xml, while both empty gives dataGrouping_All.xml.
        String filterStr = "All";
        if((filter != null) && !(filter.equals(""))) {
            filterStr = filter;
        }
        if((ownerFilter != null) && !(ownerFilter.equals(""))) {
            filterStr += "_" + ownerFilter;
        }
        String filename = "dataGrouping_" + filterStr + ".xml";
        // keep quotes and line breaks from the filters out of the header
        filename = filename.replaceAll("[\"\\r\\n]", "_");
        String contentType = "text/xml";
        // The header and content type are set before getWriter is called and before any output,
        // because they can no longer change once the response is committed.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        response.setContentType(contentType);
        // The exported list uses the same filters as the filename, passed to getList unchanged,
        // including null or empty values.
        Document doc = new Document(DataInfoXMLWriter.saveDataGrouping(dataGrouping.getList(filter, ownerFilter)));
        Format f = Format.getPrettyFormat();
        // Output is pretty-printed with the XML declaration and encoding left out, so the body
        // starts directly with the root element.
        f.setOmitEncoding(true);
        f.setOmitDeclaration(true);
        XMLOutputter out = new XMLOutputter(f);
        PrintWriter writer = response.getWriter();
        out.output(doc, writer);
        // Closing the writer ends the response body, so nothing more can be written to this
        // response afterwards.
        writer.flush();
        writer.close();
    }
    
    public static void fromXML(DataGroupingBean dataGrouping,
            String xml, String owner) throws JDOMException, IOException {
        // Every exception from the reader, checked or not, is printed and rethrown wrapped in a
        // RuntimeException, so callers get that instead of the declared JDOMException or
        // IOException.
        try {
            DataInfoXMLReader.restoreDataGrouping(dataGrouping, xml, owner);
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
