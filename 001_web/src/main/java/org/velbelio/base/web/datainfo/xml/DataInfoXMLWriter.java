/*
 * Builds JDOM elements in the shapes that DataInfoXMLReader validates and restores: datainfo,
 * datagrouping and datalinking roots with one child element for each row in the given list. Scalar
 * fields become empty elements carrying a value attribute, and member data become dataEntry
 * elements naming each data row. Child order follows the reader's DTDs, which require that
 * sequence, and no element is ever marked remove.
 */
package org.velbelio.base.web.datainfo.xml;

import java.util.Hashtable;
import java.util.List;

import org.velbelio.base.web.datainfo.bean.DataGroupingBean;
import org.velbelio.base.web.datainfo.bean.DataGroupingRow;
import org.velbelio.base.web.datainfo.bean.DataInfoBean;
import org.velbelio.base.web.datainfo.bean.DataInfoRow;
import org.velbelio.base.web.datainfo.bean.DataLinkingBean;
import org.velbelio.base.web.datainfo.bean.DataLinkingRow;
import org.jdom.Element;

public class DataInfoXMLWriter {
	
	/**
	 * Each list entry must be a DataInfoRow, or the cast fails.
	 */
	public static Element saveDataInfo(List list) {
		Element dataInfoEl = new Element("datainfo");
		for (int i=0; i<list.size(); i++) {
			dataInfoEl.addContent(saveDataInfoRow((DataInfoRow)list.get(i)));
		}
		return dataInfoEl;
	}
	
	private static Element saveDataInfoRow(DataInfoRow row) {
		Element rowEl = new Element("data");
		// This order must match the DTD sequence from name to metadata; reordering makes the
		// reader's validation reject the export.
		rowEl.addContent(saveDataRowElement("name", row.getName()));
		rowEl.addContent(saveDataRowElement("title", row.getTitle()));
		rowEl.addContent(saveDataRowElement("path", row.getPath()));
		rowEl.addContent(saveDataRowElement("label", row.getLabel()));
		rowEl.addContent(saveDataRowElement("xAxisLabel", row.getXaxisLabel()));
		rowEl.addContent(saveDataRowElement("yAxisLabel", row.getYaxisLabel()));
		// Written as "true" or "false", the only values the reader's DTD accepts.
		rowEl.addContent(saveDataRowElement("logYAxis", String.valueOf(row.getLogYaxis())));
		rowEl.addContent(saveDataRowElement("style", row.getStyle()));
		rowEl.addContent(saveDataRowElement("description", row.getDescription()));
		rowEl.addContent(saveDataRowElement("type", row.getType()));
		rowEl.addContent(saveDataRowElement("metadata", row.getMetadataStr()));
		return rowEl;
	}
	
	private static Element saveDataRowElement(String name, String value) {
		Element rowEl = new Element(name);
		// Null becomes an empty value because the reader's DTD requires the value attribute on
		// these elements.
		if (value==null) {
			value = "";
		}
		rowEl.setAttribute("value", value);
		return rowEl;
	}
	
	public static Element saveDataGrouping(List list) {
		Element dataGroupingEl = new Element("datagrouping");
		for (int i=0; i<list.size(); i++) {
			dataGroupingEl.addContent(saveGroupRow((DataGroupingRow)list.get(i)));
		}
		return dataGroupingEl;
	}
	
	
	private static Element saveGroupRow(DataGroupingRow row) {
		Element rowEl = new Element("group");
		rowEl.addContent(saveDataRowElement("name", row.getName()));
		// Only the parent path is written; the reader adds a slash if needed and appends the name
		// to rebuild the full group path.
		rowEl.addContent(saveDataRowElement("parentPath", row.dataGroupingBean().getParentPath(row.getId())));
		rowEl.addContent(saveDataRowElement("description", row.getDescr()));
		rowEl.addContent(saveDataRowElement("operator", row.getOperator()));
		// Members are written by name only, which is how the reader matches them.
		List leaves = row.data();
		Element dataEl = new Element("data");
		for (int i=0; i<leaves.size(); i++) {
			dataEl.addContent(saveDataEntry((DataInfoRow)leaves.get(i)));
		}
		rowEl.addContent(dataEl);
		return rowEl;
	}
	
	private static Element saveDataEntry(DataInfoRow data) {
		Element el = new Element("dataEntry");
		el.setAttribute("name", data.getName());
		return el;
	}
	
	public static Element saveDataLinking(DataLinkingBean linkingBean, List list) {
		Element dataLinkingEl = new Element("datalinking");
		// Holds one grouping bean for each foreign end application for the length of this call, as
		// the reader does.
		Hashtable beans = new Hashtable();
		for (int i=0; i<list.size(); i++) {
			dataLinkingEl.addContent(saveLinkRow(linkingBean, (DataLinkingRow)list.get(i), beans));
		}
		beans.clear();
		return dataLinkingEl;
	}
	
	
	private static Element saveLinkRow(DataLinkingBean linkingBean, DataLinkingRow row, Hashtable beans) {
		DataGroupingBean dataGroupingBean = null;
		DataInfoBean dataInfoBean = null;
		String endApplication = row.getEndApplication();
		// Links ending outside this bean's application are resolved through separately loaded
		// beans, created once per application name.
		if (endApplication.equals(linkingBean.dataGroupingBean().getApplication())) {
			dataGroupingBean = linkingBean.dataGroupingBean();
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
		Element rowEl = new Element("link");
		rowEl.setAttribute("name", row.getLinkName());
		rowEl.setAttribute("end", row.getEndApplication());
		// from carries the origin name; the reader resolves it first as a data name, then as a
		// group path.
		rowEl.addContent(saveDataRowElement("from", row.getOriginName()));
		// togroup is written only for a positive target id, holding that group's path and its
		// owner, both read from the end application's grouping bean.
		if (row.getToGroupId()>0) {
			Element groupEl = saveDataRowElement("togroup", dataGroupingBean.getRowPath(row.getToGroupId()));
			groupEl.setAttribute("owner", dataGroupingBean.getRow(row.getToGroupId()).getOwner());
			rowEl.addContent(groupEl);
		}
		// Members come from the end application's data bean, matching how the reader adds and
		// removes them.
		List data = row.data(dataInfoBean);
		Element dataEl = new Element("data");
		for (int i=0; i<data.size(); i++) {
			dataEl.addContent(saveDataEntry((DataInfoRow)data.get(i)));
		}
		rowEl.addContent(dataEl);
		return rowEl;
	}
	
}
