/*
 * Builds data, a group and a link in application Delta, exports each kind as XML, imports the
 * three documents into Epsilon and checks what Epsilon then holds, then imports edited copies that
 * mark items for removal. Every change goes through the Utils classes against beans from
 * DataLinkingTest.load, and Epsilon is loaded again after each round of imports so that the checks
 * read a fresh bean.
 */
package org.velbelio.base.web;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.velbelio.base.web.datainfo.bean.DataGroupingBean;
import org.velbelio.base.web.datainfo.bean.DataInfoBean;
import org.velbelio.base.web.datainfo.bean.DataLinkingBean;
import org.velbelio.base.web.datainfo.bean.DataLinkingRow;
import org.velbelio.base.web.datainfo.util.DataGroupingUtils;
import org.velbelio.base.web.datainfo.util.DataInfoUtils;
import org.velbelio.base.web.datainfo.util.DataLinkingUtils;

/** Export application Delta as XML, import it into Epsilon, then remove through XML. */
public class XmlTest {

    @BeforeClass
    public static void database() {
        // Forces TestDatabase's setup, which supplies the Delta and Epsilon applications.
        TestDatabase.sql();
    }

    interface Export {
        void to(MockHttpServletResponse response) throws Exception;
    }

    /**
     * Runs one export into a fresh response and checks the download headers before returning the
     * XML text; the empty filters used below give "All" in the file name, as in dataInfo_All.xml.
     */
    static String export(Export export, String filename) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        export.to(response);
        assertEquals("attachment; filename=\"" + filename + "\"", response.getHeader("Content-Disposition"));
        assertTrue(response.getContentType().startsWith("text/xml"));
        return response.getContentAsString();
    }

    @Test
    public void roundTripIntoAnotherApplication() throws Exception {
        DataLinkingBean delta = DataLinkingTest.load("Delta");
        DataGroupingBean deltaGroups = delta.dataGroupingBean();
        DataInfoBean deltaInfo = deltaGroups.dataInfoBean();
        for (String name : new String[] {"d1", "d2"}) {
            DataInfoUtils.createData(deltaInfo, name);
            DataInfoUtils.setDataTitle(deltaInfo, name, "Title of " + name);
            DataInfoUtils.setDataMetadata(deltaInfo, name, "run=4");
            DataInfoUtils.updateDataInfo(deltaInfo, name);
        }
        // Asking for /set/inner yields a group whose parent /set the link below is tied to, as the
        // exported parentPath confirms.
        int inner = deltaGroups.getGroupForPath("/set/inner", "ann").getId();
        DataGroupingUtils.addDataToGroup(deltaGroups, inner, "d1");
        DataGroupingUtils.setGroupDescription(deltaGroups, inner, "Inner sensors");
        DataGroupingUtils.setGroupOperator(deltaGroups, inner, "AND");
        DataGroupingUtils.updateGroup(deltaGroups, "ann", inner);
        int link = DataLinkingUtils.createLink(delta, "ref", "Delta", DataInfoUtils.dataId(deltaInfo, "d1"), "ann", "Data");
        DataLinkingUtils.addDataToLink(delta, link, deltaInfo, "d2");
        DataLinkingUtils.linkToGroup(delta, link, deltaGroups.getGroupIdForPath("/set", "ann"));

        String info = export(r -> DataInfoUtils.toXML(deltaInfo, "", r, null), "dataInfo_All.xml");
        String groups = export(r -> DataGroupingUtils.toXML(deltaGroups, "", "ann", r), "dataGrouping_All_ann.xml");
        String links = export(r -> DataLinkingUtils.toXML(delta, "d1", "ann", r), "dataLinking_d1_ann.xml");
        assertTrue(info, info.contains("<title value=\"Title of d2\" />"));
        assertTrue(groups, groups.contains("<parentPath value=\"/set\" />"));
        assertTrue(links, links.contains("<togroup value=\"/set\" owner=\"ann\" />"));

        DataLinkingBean epsilon = DataLinkingTest.load("Epsilon");
        DataInfoUtils.fromXML(epsilon.dataGroupingBean().dataInfoBean(), info);
        DataGroupingUtils.fromXML(epsilon.dataGroupingBean(), groups, "ann");
        DataLinkingUtils.fromXML(epsilon, links, "ann");

        epsilon = DataLinkingTest.load("Epsilon");
        DataGroupingBean imported = epsilon.dataGroupingBean();
        assertEquals("Title of d1", DataInfoUtils.dataTitle(imported.dataInfoBean(), "d1"));
        // Metadata stored as "run=4" reads back as "4" under the key run.
        assertEquals("4", DataInfoUtils.getDataMetadata(imported.dataInfoBean(), "d2", "run"));
        int importedInner = imported.getGroupIdForPath("/set/inner", "ann");
        assertEquals(List.of("d1"), DataInfoTest.names(DataGroupingUtils.groupDataList(imported, importedInner)));
        assertEquals("Inner sensors", DataGroupingUtils.groupDescription(imported, importedInner));
        assertEquals("AND", DataGroupingUtils.groupOperator(imported, importedInner));
        DataLinkingRow row = epsilon.getLinkRow("ann", "ref", "d1");
        assertEquals("Delta", row.getEndApplication());
        assertEquals("d2", row.dataString());
        // The imported link still names Delta's /set group id, not a group of Epsilon.
        assertEquals(deltaGroups.getGroupIdForPath("/set", "ann"), row.getToGroupId());

        // Adds <remove/> only inside the first <data> element, just before its name: <data>
        // followed by <name value="d1" becomes <data><remove/> followed by that name, so one of
        // the two items goes and one is left.
        DataInfoUtils.fromXML(imported.dataInfoBean(), info.replaceFirst("<data>(\\s*<name value=\"\\w+\")", "<data><remove/>$1"));
        // Every group gets the marker, so no grouped data remains.
        DataGroupingUtils.fromXML(imported, groups.replaceAll("<group>", "<group><remove/>"), "ann");
        // $1 keeps the first <link ...> start tag and puts the marker right after it.
        DataLinkingUtils.fromXML(epsilon, links.replaceFirst("(<link [^>]*>)", "$1<remove/>"), "ann");
        epsilon = DataLinkingTest.load("Epsilon");
        assertEquals(1, DataInfoUtils.dataCount(epsilon.dataGroupingBean().dataInfoBean()));
        assertEquals(0, DataGroupingUtils.dataCount(epsilon.dataGroupingBean()));
        assertEquals(0, DataLinkingUtils.dataCount(epsilon));
    }
}
