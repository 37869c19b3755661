/*
 * Static helpers around DataLinkingBean that create, list, check and delete links and change the
 * data attached to a link. Row-level calls go through getLinkRow(rowId), and the data calls also
 * pass a DataInfoBean on to the row. canUserCreateLink rejects a duplicate name and source among
 * the user's own links, and canUserEditLink allows any id of zero or below without a lookup. toXML
 * exports a filtered list as an XML download, and fromXML hands XML and an owner to
 * DataInfoXMLReader.
 */
package org.velbelio.base.web.datainfo.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.velbelio.base.web.datainfo.bean.DataInfoBean;
import org.velbelio.base.web.datainfo.bean.DataLinkingBean;
import org.velbelio.base.web.datainfo.bean.DataLinkingRow;
import org.velbelio.base.web.datainfo.xml.DataInfoXMLReader;
import org.velbelio.base.web.datainfo.xml.DataInfoXMLWriter;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * Static wrapper around DataLinkingBean giving an easy way to deal with the bean.
 * 
 */

public abstract class DataLinkingUtils
{
    /*
     * DataLinking wrapper:
     */

    public static int createLink(DataLinkingBean dataLinking, 
            String linkName, String app, int fromFk, String owner, String type) {
        // No duplicate or permission check is made here; canUserCreateLink is a separate call.
        return dataLinking.createRow(linkName, app, fromFk, owner, type);
    }
    
    public static List dataList(DataLinkingBean dataLinking, 
            String nameFilter, String ownerFilter, String endApplication) {
        return dataLinking.getList(nameFilter, ownerFilter, endApplication);
    }

    public static int dataCount(DataLinkingBean dataLinking) {
        return dataLinking.getDataCount();
    }

    public static boolean canUserEditLink(DataLinkingBean dataLinking, 
            int rowId, String user, String endApplication) {
        // Ids of zero or below return true before getLinkRow is reached; otherwise the answer
        // depends on both the user and endApplication.
        if (rowId <= 0) {
            return true;
        }
        return dataLinking.getLinkRow(rowId).canBeEdited(user, endApplication);
    }

    public static boolean canUserCreateLink(DataLinkingBean dataLinking, 
            String linkName, int fromFk, String user) {
        // Only the user's own links are scanned, and a link counts as a duplicate only when both
        // linkName and fromFk match. For example, "cuts" at fromFk 7 is refused if the user
        // already has "cuts" at 7, but allowed at fromFk 8. An empty list returns true.
        List links = dataLinking.linksForOwner(user);
        DataLinkingRow r;
        for (int i = 0; i < links.size(); i++) {
            r = (DataLinkingRow) links.get(i);
            if (r.getLinkName().equals(linkName) && r.getFromFk() == fromFk) {
                return false;
            }
        }
        return true;        
    }

    /*
     * DataLinkingRow wrapper:
     */
    public static void deleteLink(DataLinkingBean dataLinking, int rowId) {
        // No edit check is made here; canUserEditLink is a separate call.
        dataLinking.deleteRow(rowId);
    }
    
    public static DataLinkingRow getRow(DataLinkingBean dataLinking, int rowId) {
        return dataLinking.getLinkRow(rowId);
    }

    public static boolean linkContainsData(DataLinkingBean dataLinking, 
            int rowId, String name) {
        return dataLinking.getLinkRow(rowId).containsData(name);
    }

    /*
     * DataLinkingRow data wrapper
     */
    public static List linkDataList(DataLinkingBean dataLinking, 
            int rowId, DataInfoBean dataInfoBean) {
        return dataLinking.getLinkRow(rowId).data(dataInfoBean);
    }

    public static void addDataToLink(DataLinkingBean dataLinking, 
            int rowId, DataInfoBean dataInfoBean, String name) {
        dataLinking.getLinkRow(rowId).addData(dataInfoBean, name);
    }

    public static void removeDataFromLink(DataLinkingBean dataLinking, 
            int rowId, DataInfoBean dataInfoBean, String name) {
        dataLinking.getLinkRow(rowId).removeData(dataInfoBean, name);
    }

    public static void linkToGroup(DataLinkingBean dataLinking,
            int rowId, int groupId) {
        dataLinking.getLinkRow(rowId).linkToGroup(groupId);
    }

    /*
     * XML export / import
     */
    public static void toXML(DataLinkingBean dataLinking, String filter,
            String ownerFilter, HttpServletResponse response) throws IOException {
        String filterStr = "All";
        if((filter != null) && !(filter.equals(""))) {
            filterStr = filter;
        }
        // An owner filter is appended after an underscore, so filter "" with owner "owner1" gives
        // dataLinking_All_owner1.xml.
        if((ownerFilter != null) && !(ownerFilter.equals(""))) {
            filterStr += "_" + ownerFilter;
        }
        String filename = "dataLinking_" + filterStr + ".xml";
        // keep quotes and line breaks from the filters out of the header
        filename = filename.replaceAll("[\"\\r\\n]", "_");
        String contentType = "text/xml";
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        response.setContentType(contentType);
        // The export passes null as endApplication to getList, and saveDataLinking receives the
        // bean itself as well as the list.
        Document doc = new Document(DataInfoXMLWriter.saveDataLinking(dataLinking,
                dataLinking.getList(filter, ownerFilter, null)));
        Format f = Format.getPrettyFormat();
        f.setOmitEncoding(true);
        f.setOmitDeclaration(true);
        XMLOutputter out = new XMLOutputter(f);
        // Headers were set above, before the writer is obtained and output starts.
        PrintWriter writer = response.getWriter();
        out.output(doc, writer);
        writer.flush();
        writer.close();
    }

    public static void fromXML(DataLinkingBean dataLinking,
            String xml, String owner) throws JDOMException, IOException {
        try {
            // As in the grouping import, any exception is printed and rethrown wrapped in a
            // RuntimeException instead of the declared checked exceptions.
            DataInfoXMLReader.restoreDataLinking(dataLinking, xml, owner);
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
}
