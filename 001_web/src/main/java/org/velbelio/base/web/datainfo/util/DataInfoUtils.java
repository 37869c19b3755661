/*
 * Static helpers around DataInfoBean in which each data entry is found by name. Most methods call
 * getData(name) and read or set one field of the returned DataInfoRow, while listing, counting,
 * creating, removing and updating go straight to the bean. toXML writes the list, filtered by a
 * name filter and a DataVisibilityManager, as an XML download, and fromXML passes an XML string to
 * DataInfoXMLReader. A second group of helpers takes any object and reads its title, name, axis
 * labels and type through the AIDA histogram and managed-object interfaces. When the object does
 * not implement those interfaces, they return fixed fallback values. No state is kept between
 * calls.
 */
package org.velbelio.base.web.datainfo.util;

import hep.aida.IBaseHistogram;
import hep.aida.IHistogram1D;
import hep.aida.IHistogram2D;
import hep.aida.IManagedObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.velbelio.base.web.datainfo.bean.DataInfoBean;
import org.velbelio.base.web.datainfo.bean.DataInfoRow;
import org.velbelio.base.web.datainfo.visibility.DataVisibilityManager;
import org.velbelio.base.web.datainfo.xml.DataInfoXMLReader;
import org.velbelio.base.web.datainfo.xml.DataInfoXMLWriter;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * Static wrapper around DataInfoBean giving an easy way to deal with the bean.
 * 
 */
public abstract class DataInfoUtils
{

    public static List dataList(DataInfoBean dataInfo, 
            String filter, DataVisibilityManager visibilityManager) {
        // The visibility manager is handed to getList along with the filter; toXML makes the same
        // call, so an export matches what this method returns for the same arguments.
        return dataInfo.getList(filter, visibilityManager);
    }

    public static boolean containsData(DataInfoBean dataInfo, 
            String name) {
        return dataInfo.containsData(name);
    }

    public static void removeData(DataInfoBean dataInfo, 
            String name) {
        dataInfo.removeRow(name);
    }

    public static void createData(DataInfoBean dataInfo, 
            String name) {
        dataInfo.createRow(name);
    }

    public static int dataCount(DataInfoBean dataInfo) {
        return dataInfo.getDataCount();
    }

    public static DataInfoRow data(DataInfoBean dataInfo, 
            String name) {
        return dataInfo.getData(name);
    }

    public static String dataTitle(DataInfoBean dataInfo, 
            String name) {
        // The getters and setters from here on call getData(name) every time and use its result
        // directly, without checking containsData first; call containsData when a name may be
        // absent.
        return dataInfo.getData(name).getTitle();
    }

    public static void setDataTitle(DataInfoBean dataInfo,
            String name, String title) {
        dataInfo.getData(name).setTitle(title);
    }

    public static String dataPath(DataInfoBean dataInfo,
            String name) {
        return dataInfo.getData(name).getPath();
    }

    public static String dataType(DataInfoBean dataInfo,
            String name) {
        return dataInfo.getData(name).getType();
    }

    public static int dataId(DataInfoBean dataInfo,
            String name) {
        return dataInfo.getData(name).getId();
    }

    public static void setDataPath(DataInfoBean dataInfo,
            String name, String path) {
        dataInfo.getData(name).setPath(path);
    }

    public static void setDataType(DataInfoBean dataInfo,
            String name, String type) {
        dataInfo.getData(name).setType(type);
    }

    public static String dataLabel(DataInfoBean dataInfo,
            String name) {
        return dataInfo.getData(name).getLabel();
    }
    
    public static String dataLabelOnTree(DataInfoBean dataInfo, 
            String name) {
        String label = dataInfo.getData(name).getLabel();
        // Only null or the exact empty string triggers the fallback: a label "" for name "h1"
        // shows as "h1", but a label of spaces is kept as it is.
        if((label == null) || (label.equals(""))) {
            label = name;
        }
        return label;
    }

    public static void setDataLabel(DataInfoBean dataInfo,
            String name, String label) {
        dataInfo.getData(name).setLabel(label);
    }

    public static String dataXaxisLabel(DataInfoBean dataInfo, 
            String name) {
        return dataInfo.getData(name).getXaxisLabel();
    }

    public static void setDataXaxisLabel(DataInfoBean dataInfo, 
            String name, String xlabel) {
        dataInfo.getData(name).setXaxisLabel(xlabel);
    }

    public static String dataYaxisLabel(DataInfoBean dataInfo,
            String name) {
        return dataInfo.getData(name).getYaxisLabel();
    }

    public static void setDataYaxisLabel(DataInfoBean dataInfo, 
            String name, String ylabel) {
        dataInfo.getData(name).setYaxisLabel(ylabel);
    }

    public static String dataStyle(DataInfoBean dataInfo,
            String name) {
        return dataInfo.getData(name).getStyle();
    }

    public static void setDataStyle(DataInfoBean dataInfo,
            String name, String style) {
        dataInfo.getData(name).setStyle(style);
    }

    public static String dataDescription(DataInfoBean dataInfo,
            String name) {
        return dataInfo.getData(name).getDescription();
    }

    public static void setDataDescription(DataInfoBean dataInfo,
            String name, String descr) {
        dataInfo.getData(name).setDescription(descr);
    }

    public static boolean dataIsYaxisLog(DataInfoBean dataInfo,
            String name) {
        return dataInfo.getData(name).getLogYaxis();
    }

    public static void setDataIsYaxisLog(DataInfoBean dataInfo, 
            String name, boolean isLog) {
        dataInfo.getData(name).setLogYaxis(isLog);
    }

    public static String dataMetadata(DataInfoBean dataInfo, 
            String name) {
        // This returns the whole metadata string, whereas getDataMetadata below passes its third
        // argument to getMetadata(String) and returns only what that call yields.
        return dataInfo.getData(name).getMetadataStr();
    }

    public static void setDataMetadata(DataInfoBean dataInfo,
            String name, String metadata) {
        dataInfo.getData(name).setMetadataStr(metadata);
    }

    public static String getDataMetadata(DataInfoBean dataInfo, 
            String name, String metadata) {
        return dataInfo.getData(name).getMetadata(metadata);
    }
    
    public static void toXML(DataInfoBean dataInfo, String filter,
            HttpServletResponse response, DataVisibilityManager visibilityManager)
    throws IOException {
        // Same naming scheme as the other exports but with one filter: filter "h" gives
        // dataInfo_h.xml, and null or "" gives dataInfo_All.xml.
        String filterStr = "All";
        if((filter != null) && !(filter.equals(""))) {
            filterStr = filter;
        }
        String filename = "dataInfo_" + filterStr + ".xml";
        // keep quotes and line breaks from the filter out of the header
        filename = filename.replaceAll("[\"\\r\\n]", "_");
        String contentType = "text/xml";
        // Headers are set before getWriter is called, since they cannot change once output starts.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        response.setContentType(contentType);
        // The export applies both the name filter and the visibility manager, exactly as dataList
        // does.
        Document doc = new Document(DataInfoXMLWriter.saveDataInfo(dataInfo.getList(filter, visibilityManager)));
        Format f = Format.getPrettyFormat();
        // Declaration and encoding are omitted, so the body starts at the root element.
        f.setOmitEncoding(true);
        f.setOmitDeclaration(true);
        XMLOutputter out = new XMLOutputter(f);
        PrintWriter writer = response.getWriter();
        out.output(doc, writer);
        writer.flush();
        writer.close();
    }
    
    public static void fromXML(DataInfoBean dataInfo,
            String xml) throws JDOMException, IOException {
        // Unlike the grouping and linking imports, exceptions here are not caught, so
        // JDOMException and IOException reach the caller as declared.
        DataInfoXMLReader.restoreDataInfo(dataInfo, xml);
    }
    
    public static void updateDataInfo(DataInfoBean dataInfo,
            String name) {
        dataInfo.updateRow(name);
    }
    
    // Helpers for AIDA objects:
    public static String objectTitle(Object obj) {
        // Objects that are not histograms get an empty title, and so does null, since instanceof
        // is false for null.
        if (obj instanceof hep.aida.IBaseHistogram) {
            return ((hep.aida.IBaseHistogram) obj).title();
        } else {
            return "";
        }
    }
    
    public static String objectName(Object obj) {
        // This returns null rather than "" for objects that are not IManagedObject, unlike the
        // title and axis-label helpers.
        if (obj instanceof hep.aida.IManagedObject) {
            return ((hep.aida.IManagedObject) obj).name();
        } else {
            return null;
        }
    }
    
    public static String objectXaxisLabel(Object obj) {
        if (obj instanceof IBaseHistogram) {
            IBaseHistogram bh = (IBaseHistogram) obj;
            // The label is read only when the "xaxislabel" annotation key is present, and a
            // present key with a null value also yields "", so this method never returns null.
            if (bh.annotation().hasKey("xaxislabel")) {
                String tmp = bh.annotation().value("xaxislabel");
                return (tmp != null ? tmp : "");
            } else {
                return "";
            }
        } else {
            return "";
        }
    }
    
    public static String objectYaxisLabel(Object obj) {
        if (obj instanceof IBaseHistogram) {
            IBaseHistogram bh = (IBaseHistogram) obj;
            // Same rule as the x-axis helper, using the "yaxislabel" key: the result is never
            // null.
            if (bh.annotation().hasKey("yaxislabel")) {
                String tmp = bh.annotation().value("yaxislabel");
                return (tmp != null ? tmp : "");
            } else {
                return "";
            }
        } else {
            return "";
        }
    }
    
    public static String objectType(Object obj) {
        // Only 1D and 2D histograms get a fixed interface name; any other object, including other
        // histogram kinds, falls through to getClass().toString(), which gives "class " plus the
        // full class name. obj must not be null, because getClass is called on it.
        if (obj instanceof IBaseHistogram) {
            if (obj instanceof IHistogram1D) {
                return "hep.aida.IHistogram1D";
            } else if (obj instanceof IHistogram2D) {
                return "hep.aida.IHistogram2D";
            }
        } 
        return obj.getClass().toString();
    }
}
