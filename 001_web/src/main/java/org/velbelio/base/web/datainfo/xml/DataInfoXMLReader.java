/*
 * Applies XML exports of data rows, data groups and links onto the given beans, changing entries
 * one by one rather than replacing everything. Each public restore method prepends a fixed XML
 * declaration and an internal DTD to the caller's text, parses it with a validating JDOM builder,
 * and hands each top-level element to a private per-row method. A row element carrying a remove
 * child deletes the matching entry. Otherwise the entry's fields are overwritten and, for groups
 * and links, its member data list is made to match the XML. The child order these DTDs demand is
 * the order DataInfoXMLWriter emits.
 */
package org.velbelio.base.web.datainfo.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.velbelio.base.web.datainfo.bean.DataGroupingBean;
import org.velbelio.base.web.datainfo.bean.DataGroupingRow;
import org.velbelio.base.web.datainfo.bean.DataInfoBean;
import org.velbelio.base.web.datainfo.bean.DataInfoRow;
import org.velbelio.base.web.datainfo.bean.DataLinkingBean;
import org.velbelio.base.web.datainfo.bean.DataLinkingRow;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DataInfoXMLReader {
	
	/**
	 * Internal DTD for a datainfo export: every data element must hold all eleven field children
	 * in exactly this order, optionally preceded by remove. logYAxis is not required and, when
	 * omitted, defaults to true.
	 */
	private static String dataInfoDocType = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!DOCTYPE datainfo [\n" +
		"\t<!ELEMENT datainfo (data*)>\n" +
		"  <!ELEMENT data ((remove?),name, title, path, label, xAxisLabel, yAxisLabel, logYAxis, style, description, type, metadata)>\n" +
		"\t<!ELEMENT remove EMPTY>\n" +
		"\t<!ELEMENT name EMPTY>\n" +
		"\t<!ATTLIST name value CDATA #REQUIRED>\n" +
		"\t<!ELEMENT title EMPTY>\n" +
		"\t<!ATTLIST title value CDATA #REQUIRED>\n" +
		"  <!ELEMENT path EMPTY>\n" +
		"\t<!ATTLIST path value CDATA #REQUIRED>\n" +
		"  <!ELEMENT label EMPTY>\n" +
		"\t<!ATTLIST label value CDATA #REQUIRED>\n" +
		"  <!ELEMENT xAxisLabel EMPTY>\n" +
		"\t<!ATTLIST xAxisLabel value CDATA #REQUIRED>\n" +
		"  <!ELEMENT yAxisLabel EMPTY>\n" +
		"\t<!ATTLIST yAxisLabel value CDATA #REQUIRED>\n" +
		"  <!ELEMENT logYAxis EMPTY>\n" +
		"\t<!ATTLIST logYAxis value (true|false) \"true\">\n" +
		"  <!ELEMENT style EMPTY>\n" +
		"\t<!ATTLIST style value CDATA #REQUIRED>\n" +
		"  <!ELEMENT description EMPTY>\n" +
		"\t<!ATTLIST description value CDATA #REQUIRED>\n" +
		"  <!ELEMENT type EMPTY>\n" +
		"\t<!ATTLIST type value CDATA #REQUIRED>\n" +
		"  <!ELEMENT metadata EMPTY>\n" +
		"\t<!ATTLIST metadata value CDATA #REQUIRED>\n" +
		"]>\n";
	
	/**
	 * DTD for group exports: each group needs name, parentPath, description, operator and a data
	 * element of zero or more dataEntry names, with remove optional in front.
	 */
	private static String dataGroupingDocType = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!DOCTYPE datagrouping [\n" +
		"\t<!ELEMENT datagrouping (group*)>\n" +
		"  <!ELEMENT group ((remove?),name, parentPath, description, operator, data)>\n" +
		"\t<!ELEMENT remove EMPTY>\n" +
		"\t<!ELEMENT name EMPTY>\n" +
		"\t<!ATTLIST name value CDATA #REQUIRED>\n" +
		"\t<!ELEMENT parentPath EMPTY>\n" +
		"\t<!ATTLIST parentPath value CDATA #REQUIRED>\n" +
		"  <!ELEMENT description EMPTY>\n" +
		"\t<!ATTLIST description value CDATA #REQUIRED>\n" +
		"  <!ELEMENT operator EMPTY>\n" +
		"\t<!ATTLIST operator value CDATA #REQUIRED>\n" +
		"\t<!ELEMENT data (dataEntry)*>\n" +
		"  <!ELEMENT dataEntry EMPTY>\n" +
		"\t<!ATTLIST dataEntry name CDATA #REQUIRED>\n" +
		"]>\n";
	
	/**
	 * DTD for link exports: the link name and end application are attributes, and the optional
	 * togroup carries both the target group path and its owner.
	 */
	private static String dataLinkingDocType = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!DOCTYPE datalinking [\n" +
		"\t<!ELEMENT datalinking (link*)>\n" +
		"  <!ELEMENT link ((remove?),from,(togroup?),data)>\n" +
		"\t<!ATTLIST link name CDATA #REQUIRED>\n" +
		"\t<!ATTLIST link end CDATA #REQUIRED>\n" +
		"\t<!ELEMENT remove EMPTY>\n" +
		"\t<!ELEMENT from EMPTY>\n" +
		"\t<!ATTLIST from value CDATA #REQUIRED>\n" +
		"\t<!ELEMENT togroup EMPTY>\n" +
		"\t<!ATTLIST togroup value CDATA #REQUIRED owner CDATA #REQUIRED>\n" +
		"\t<!ELEMENT data (dataEntry)*>\n" +
		"  <!ELEMENT dataEntry EMPTY>\n" +
		"\t<!ATTLIST dataEntry name CDATA #REQUIRED>\n" +
		"]>\n";
	
	public static void restoreDataInfo(DataInfoBean dataInfo, String xml) 
		throws JDOMException, IOException {
		// xml must begin at the datainfo root element, because a second XML declaration or DOCTYPE
		// after the prepended ones would not parse.
		Reader in = new StringReader(dataInfoDocType+xml);
		// Passing true makes SAXBuilder validate against the DTD, so a missing child or required
		// attribute raises JDOMException before any row is changed.
		SAXBuilder builder = new SAXBuilder(true);
		Document doc = builder.build(in);
		Element root = doc.getRootElement();
		List children = root.getChildren();
		for (int i=0; i<children.size(); i++) {
			restoreDataInfoRow(dataInfo, (Element)children.get(i));
		}
	}
	
	private static void restoreDataInfoRow(DataInfoBean dataInfo, Element rowEl) { 
		// After validation every child read below is present, so getChild does not return null
		// here.
		String name = rowEl.getChild("name").getAttributeValue("value");
		// A remove marker deletes by name and ignores the field values, which the DTD still
		// requires.
		if (rowEl.getChild("remove")!=null) {
			dataInfo.removeRow(name);
		} else {
			// Missing rows are created first, so the same XML both adds new rows and updates
			// existing ones.
			if (!dataInfo.containsData(name)) {
				dataInfo.createRow(name);
			}
			DataInfoRow row = dataInfo.getData(name);
			row.setTitle(rowEl.getChild("title").getAttributeValue("value"));
			row.setPath(rowEl.getChild("path").getAttributeValue("value"));
			row.setLabel(rowEl.getChild("label").getAttributeValue("value"));
			row.setXaxisLabel(rowEl.getChild("xAxisLabel").getAttributeValue("value"));
			row.setYaxisLabel(rowEl.getChild("yAxisLabel").getAttributeValue("value"));
			// Boolean.valueOf yields true only for "true", ignoring case; the DTD limits the value
			// to true or false.
			row.setLogYaxis(Boolean.valueOf(rowEl.getChild("logYAxis").getAttributeValue("value")));
			row.setStyle(rowEl.getChild("style").getAttributeValue("value"));
			row.setDescription(rowEl.getChild("description").getAttributeValue("value"));
			row.setType(rowEl.getChild("type").getAttributeValue("value"));
			row.setMetadataStr(rowEl.getChild("metadata").getAttributeValue("value"));
			// updateRow is called only once all eleven fields have been set.
			dataInfo.updateRow(name);
		}
	}

	public static void restoreDataGrouping(DataGroupingBean dataGrouping, String xml, String owner) 
		throws JDOMException, IOException {
		Reader in = new StringReader(dataGroupingDocType+xml);
		SAXBuilder builder = new SAXBuilder(true);
		Document doc = builder.build(in);
		Element root = doc.getRootElement();
		List children = root.getChildren();
		for (int i=0; i<children.size(); i++) {
			restoreDataGroupingRow(dataGrouping, (Element)children.get(i), owner);
		}
	}
	
	private static void restoreDataGroupingRow(DataGroupingBean dataGrouping, Element rowEl, String owner) { 
		String name = rowEl.getChild("name").getAttributeValue("value");
		String parentPath = rowEl.getChild("parentPath").getAttributeValue("value");
		// Normalises the parent so the separator is neither doubled nor dropped: parent "/a" or
		// "/a/" with name "b" both give "/a/b".
		if (!parentPath.endsWith("/")) {
			parentPath += '/';
		}
		String groupPath = parentPath+name;
		// Looked up before the branch; a remove request deletes only when this returns a
		// non-negative id and is otherwise ignored.
		int groupId = dataGrouping.getGroupIdForPath(groupPath, owner);
		if (rowEl.getChild("remove")!=null) {
			if (groupId>=0) {
				dataGrouping.deleteRow(groupId, owner);
			}
		} else {
			String description = rowEl.getChild("description").getAttributeValue("value");
			String operator = rowEl.getChild("operator").getAttributeValue("value");
			DataGroupingRow row = dataGrouping.getGroupForPath(groupPath, owner);
			row.setDescr(description);
			row.setOperator(operator);
			// Description and operator are stored before the member list is reconciled.
			dataGrouping.updateGroup(row.getId(), owner);
			Element dataEl = rowEl.getChild("data");
			List children = dataEl.getChildren("dataEntry");
			// data is taken before any additions below, and is later scanned for names absent from
			// the XML.
			List data = row.data();
			// first add all new data
			List dataInXML = new ArrayList();
			// Example: the group holds A and B and the XML lists B and C; this loop adds C and
			// records B and C, and the next loop marks A for removal.
			for (int i=0; i<children.size(); i++) {
				Element el = (Element)children.get(i);
				String dataName = el.getAttributeValue("name");
				if (!row.containsData(dataName)) {
					row.addData(dataName);
				}
				dataInXML.add(dataName);
			}
			// now remove deleted ones
			List dataToBeRemoved = new ArrayList();
			for (int i=0; i<data.size(); i++) {
				String dataName = ((DataInfoRow)data.get(i)).getName();
				if (!dataInXML.contains(dataName)) {
					dataToBeRemoved.add(dataName);
				}
			}
			for (int i=0; i<dataToBeRemoved.size(); i++) {
				row.removeData((String)dataToBeRemoved.get(i));
			}
		}
	}
	
	public static void restoreDataLinking(DataLinkingBean dataLinking, String xml, String owner) 
		throws JDOMException, IOException {
		Reader in = new StringReader(dataLinkingDocType+xml);
		SAXBuilder builder = new SAXBuilder(true);
		Document doc = builder.build(in);
		Element root = doc.getRootElement();
		List children = root.getChildren();
		// One table is shared by every row of this call, so beans for each foreign end application
		// are built at most once per restore; it is cleared when all rows are done.
		Hashtable beans = new Hashtable();
		for (int i=0; i<children.size(); i++) {
			restoreDataLinkingRow(dataLinking, (Element)children.get(i), owner, beans);
		}
		beans.clear();
	}
	
	private static void restoreDataLinkingRow(DataLinkingBean dataLinking, Element rowEl, String owner, Hashtable beans) { 
		String linkName = rowEl.getAttributeValue("name");
		String from = rowEl.getChild("from").getAttributeValue("value");
		String endApplication = rowEl.getAttributeValue("end");
		DataGroupingBean dataGroupingBean = null;
		DataInfoBean dataInfoBean = null;
		// When the link ends in this bean's own application, its grouping and data beans are
		// reused; otherwise beans for the end application are built and loaded once and cached
		// under its name.
		if (endApplication.equals(dataLinking.dataGroupingBean().getApplication())) {
			dataGroupingBean = dataLinking.dataGroupingBean();
			dataInfoBean = dataGroupingBean.dataInfoBean();
		} else {
			if (beans.get(endApplication)==null) {
				DataInfoBean ib = new DataInfoBean();
				ib.setLoadData(endApplication);
				DataGroupingBean dg = new DataGroupingBean();
				dg.setDataInfoBean(ib);
				dg.setLoadData(endApplication);
				beans.put(endApplication, dg);
			}
			dataGroupingBean = (DataGroupingBean)beans.get(endApplication);
			dataInfoBean = dataGroupingBean.dataInfoBean();
		}
		// An existing link is matched by owner, link name and origin; null means this owner has no
		// such link yet.
		DataLinkingRow r = dataLinking.getLinkRow(owner, linkName, from);
		if (rowEl.getChild("remove")!=null) {
			if (r!=null) {
				dataLinking.deleteRow(r.getId());
			}
		} else {
			String type = "Data";
			DataInfoRow data = dataLinking.dataGroupingBean().dataInfoBean().getData(from);
			int fromId;
			// The origin is tried first as a data name; only when no such data exists is it
			// resolved as a group path for this owner. Both are looked up in the link's own
			// application, as the writer took its origin name from there.
			if (data!=null) {
				// link points to a data
				fromId = data.getId();
			} else {
				// link points to a group
				type = "Group";
				fromId = dataLinking.dataGroupingBean().getGroupIdForPath(from, owner);
			}
			if (r==null) {
				// createRow's result is passed to getLinkRow to fetch the new row, so the code
				// below handles new and existing links alike.
				r = dataLinking.getLinkRow(dataLinking.createRow(linkName, endApplication, fromId, owner, type));
			}
			Element groupEl = rowEl.getChild("togroup");
			// togroup is optional; without it this code leaves the link's target group untouched.
			if (groupEl!=null) {
				// get the group id to link to
				int groupId = dataGroupingBean.getGroupIdForPath(groupEl.getAttributeValue("value"), groupEl.getAttributeValue("owner"));
				// groupId was looked up in the end application's grouping bean under the owner
				// written in the XML, which may differ from the importing owner.
				r.linkToGroup(groupId);
			}
			Element dataEl = rowEl.getChild("data");
			List children = dataEl.getChildren("dataEntry");
			// Members are read, added and removed against the end application's data bean, so
			// dataEntry names refer to that application.
			List dataList = r.data(dataInfoBean);
			// first add all new data
			List dataInXML = new ArrayList();
			if (children!=null) {
				for (int i=0; i<children.size(); i++) {
					Element el = (Element)children.get(i);
					String dataName = el.getAttributeValue("name");
					if (!r.containsData(dataName)) {
						r.addData(dataInfoBean, dataName);
					}
					dataInXML.add(dataName);
				}
			}
			// now remove deleted ones
			List dataToBeRemoved = new ArrayList();
			// Same reconciliation as for groups: members missing from the XML are collected here
			// and removed after the scan.
			for (int i=0; i<dataList.size(); i++) {
				String dataName = ((DataInfoRow)dataList.get(i)).getName();
				if (!dataInXML.contains(dataName)) {
					dataToBeRemoved.add(dataName);
				}
			}
			for (int i=0; i<dataToBeRemoved.size(); i++) {
				r.removeData(dataInfoBean, (String)dataToBeRemoved.get(i));
			}
		}
	}
	
}
