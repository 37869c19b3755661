/*
 * A link of Gamma has a type, Data or Group, an origin id (a data item or a group), an owner and
 * target data items; a Group link may also point to a group. Each test builds links with
 * DataLinkingUtils and reads them back from a fresh load, which stacks a linking bean on a
 * grouping bean on a catalogue.
 */
package org.velbelio.base.web;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.velbelio.base.web.datainfo.bean.DataGroupingBean;
import org.velbelio.base.web.datainfo.bean.DataLinkingBean;
import org.velbelio.base.web.datainfo.bean.DataLinkingRow;
import org.velbelio.base.web.datainfo.util.DataGroupingUtils;
import org.velbelio.base.web.datainfo.util.DataLinkingUtils;

/** Links of application Gamma, from its data items and groups to its data items. */
public class DataLinkingTest {

    @BeforeClass
    public static void rows() {
        // appid 3 is Gamma in the registry; ids 301 to 303 are g1 to g3.
        TestDatabase.sql("insert into datainfo (id, appid, name) values (301, 3, 'g1')",
                "insert into datainfo (id, appid, name) values (302, 3, 'g2')",
                "insert into datainfo (id, appid, name) values (303, 3, 'g3')");
    }

    static DataLinkingBean load(String application) {
        DataLinkingBean bean = new DataLinkingBean();
        bean.setDataGroupingBean(DataGroupingTest.load(application));
        bean.setLoadData(application);
        return bean;
    }

    @Test
    public void linksFromDataAndGroups() {
        DataLinkingBean links = load("Gamma");
        DataGroupingBean groups = links.dataGroupingBean();
        int group = DataGroupingUtils.createGroup(groups, "grp", "ann", 0);
        // After the bean come name, application, origin id, owner and type; 301 is g1, the origin
        // here.
        int dataLink = DataLinkingUtils.createLink(links, "see", "Gamma", 301, "ann", "Data");
        int groupLink = DataLinkingUtils.createLink(links, "members", "Gamma", group, "system", "Group");
        DataLinkingUtils.addDataToLink(links, dataLink, groups.dataInfoBean(), "g2");
        DataLinkingUtils.addDataToLink(links, dataLink, groups.dataInfoBean(), "g3");
        DataLinkingUtils.removeDataFromLink(links, dataLink, groups.dataInfoBean(), "g3");
        DataLinkingUtils.addDataToLink(links, groupLink, groups.dataInfoBean(), "g1");
        // Points the group link at grp, read back below as its to-group path.
        DataLinkingUtils.linkToGroup(links, groupLink, group);

        DataLinkingBean reloaded = load("Gamma");
        DataLinkingRow fromData = DataLinkingUtils.getRow(reloaded, dataLink);
        DataLinkingRow fromGroup = DataLinkingUtils.getRow(reloaded, groupLink);
        assertEquals("Data", fromData.getType());
        // A Data link names its origin by item name, a Group link by group path.
        assertEquals("g1", fromData.getOriginName());
        assertEquals("g2", fromData.dataString());
        assertEquals("Group", fromGroup.getType());
        assertEquals("/grp", fromGroup.getOriginName());
        assertEquals("/grp", fromGroup.getToGroupPath());
        // Links starting at g1 that ann may see in Gamma; Alpha has none.
        assertEquals(List.of(fromData), DataLinkingUtils.dataList(reloaded, "g1", "ann", "Gamma"));
        assertEquals(List.of(), DataLinkingUtils.dataList(reloaded, "", "", "Alpha"));
        // The group link is owned by system yet ann sees it; asking by 301, the data link's
        // origin, gives nothing.
        assertEquals(List.of(fromGroup), reloaded.getLinksForDataAndUser(group, "ann"));
        assertEquals(List.of(), reloaded.getLinksForDataAndUser(301, "ann"));

        int count = DataLinkingUtils.dataCount(reloaded);
        DataLinkingUtils.deleteLink(reloaded, dataLink);
        assertEquals(count - 1, DataLinkingUtils.dataCount(reloaded));
        assertNull(DataLinkingUtils.getRow(load("Gamma"), dataLink));
        // Deleting drops the link from the bean count and from the database, with its linkleaf
        // rows.
        assertEquals("0", TestDatabase.query("select count(*) from linkleaf where linkid = " + dataLink));
    }

    @Test
    public void duplicatesAndPermissions() {
        DataLinkingBean links = load("Gamma");
        int link = DataLinkingUtils.createLink(links, "twin", "Gamma", 302, "ann", "Data");
        DataLinkingUtils.addDataToLink(links, link, links.dataGroupingBean().dataInfoBean(), "g1");
        assertThrows(RuntimeException.class, () -> DataLinkingUtils.addDataToLink(links, link, links.dataGroupingBean().dataInfoBean(), "g1"));
        // g2 is 302, this link's own origin, so it can't be a target; g1 fails above as a
        // duplicate.
        assertThrows(RuntimeException.class, () -> DataLinkingUtils.addDataToLink(links, link, links.dataGroupingBean().dataInfoBean(), "g2"));
        // A second twin from 302 is refused for ann but allowed for another origin or owner.
        assertFalse(DataLinkingUtils.canUserCreateLink(links, "twin", 302, "ann"));
        assertTrue(DataLinkingUtils.canUserCreateLink(links, "twin", 301, "ann"));
        assertTrue(DataLinkingUtils.canUserCreateLink(links, "twin", 302, "bob"));
        assertTrue(DataLinkingUtils.canUserEditLink(links, link, "ann", "Gamma"));
        assertTrue(DataLinkingUtils.canUserEditLink(links, link, "system", "Gamma"));
        assertFalse(DataLinkingUtils.canUserEditLink(links, link, "bob", "Gamma"));
        // Editing needs ownership or the user system, and the application must match the link's.
        assertFalse(DataLinkingUtils.canUserEditLink(links, link, "ann", "Alpha"));

        // an empty owner, stored as NULL, reads back as "": anyone may edit the link
        int open = DataLinkingUtils.createLink(links, "open", "Gamma", 303, "", "Data");
        // A fresh load makes the check see the owner as read from the database, not as passed in.
        assertTrue(DataLinkingUtils.canUserEditLink(load("Gamma"), open, "bob", "Gamma"));
    }
}
