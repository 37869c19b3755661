/*
 * Each test loads Beta's groups, changes them with DataGroupingUtils, then loads a fresh bean to
 * check what reached the database. Groups are found by id or by slash path under an owner:
 * getGroupForPath is expected to create missing groups along the path, while getGroupIdForPath
 * only looks one up and gives -1 when absent. Parent id 0 stands for the top level.
 */
package org.velbelio.base.web;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.velbelio.base.web.datainfo.bean.DataGroupingBean;
import org.velbelio.base.web.datainfo.bean.DataGroupingRow;
import org.velbelio.base.web.datainfo.util.DataGroupingUtils;

/** The group tree of application Beta. */
public class DataGroupingTest {

    @BeforeClass
    public static void rows() {
        // Rows 201 and 202 have appid 2, which the registry maps to Beta, so current and power are
        // the items groups can hold.
        TestDatabase.sql("insert into datainfo (id, appid, name) values (201, 2, 'current')",
                "insert into datainfo (id, appid, name) values (202, 2, 'power')");
    }

    /**
     * Attaches Beta's catalogue before setLoadData runs; DataLinkingTest.load stacks one more bean
     * on this one.
     */
    static DataGroupingBean load(String application) {
        DataGroupingBean bean = new DataGroupingBean();
        bean.setDataInfoBean(DataInfoTest.load(application));
        bean.setLoadData(application);
        return bean;
    }

    @Test
    public void groupTree() {
        DataGroupingBean groups = load("Beta");
        // createGroup returns the new id; parent 0 puts the group at the top level, so isRootNode
        // holds for it below.
        int top = DataGroupingUtils.createGroup(groups, "top", "ann", 0);
        // Only top exists yet, so sub and leaf come into being here.
        DataGroupingRow leaf = groups.getGroupForPath("/top/sub/leaf", "ann");
        int sub = groups.getGroupIdForPath("/top/sub", "ann");
        assertEquals("/top/sub/leaf", DataGroupingUtils.groupPath(groups, leaf.getId()));
        assertTrue(groups.getRow(top).isRootNode());
        assertFalse(leaf.isRootNode());
        // leaf is a grandchild of top, so listOfChildren gives every descendant, parent before
        // child.
        assertEquals(List.of(groups.getRow(sub), leaf), DataGroupingUtils.listOfChildren(groups, top));

        DataGroupingUtils.addDataToGroup(groups, sub, "current");
        DataGroupingUtils.addDataToGroup(groups, sub, "power");
        // Adding a name the group already holds throws instead of being ignored.
        assertThrows(RuntimeException.class, () -> DataGroupingUtils.addDataToGroup(groups, sub, "power"));
        DataGroupingUtils.removeDataFromGroup(groups, sub, "power");
        DataGroupingUtils.setGroupName(groups, sub, "middle");
        DataGroupingUtils.setGroupDescription(groups, sub, "the middle");
        DataGroupingUtils.setGroupOperator(groups, sub, "AND");
        DataGroupingUtils.updateGroup(groups, "ann", sub);

        // The one updateGroup call stored name, description, operator and data list of sub.
        DataGroupingBean reloaded = load("Beta");
        assertEquals(sub, reloaded.getGroupIdForPath("/top/middle", "ann"));
        assertEquals("the middle", DataGroupingUtils.groupDescription(reloaded, sub));
        assertEquals("AND", DataGroupingUtils.groupOperator(reloaded, sub));
        assertEquals(List.of("current"), DataInfoTest.names(DataGroupingUtils.groupDataList(reloaded, sub)));
        // leaf was never updated, yet its path reads middle, so a path follows the current names
        // of its ancestors.
        assertEquals("/top/middle/leaf", DataGroupingUtils.groupPath(reloaded, leaf.getId()));

        DataGroupingUtils.setGroupParentId(reloaded, leaf.getId(), 0);   // to the top level
        DataGroupingUtils.updateGroup(reloaded, "ann", leaf.getId());
        assertEquals("/leaf", DataGroupingUtils.groupPath(load("Beta"), leaf.getId()));
    }

    @Test
    public void permissions() {
        DataGroupingBean groups = load("Beta");
        int own = DataGroupingUtils.createGroup(groups, "own", "ann", 0);
        DataGroupingUtils.createGroup(groups, "child", "ann", own);
        // system may edit a group it doesn't own; bob, neither owner nor system, may not.
        assertTrue(DataGroupingUtils.canUserEditGroup(groups, own, "system"));
        assertFalse(DataGroupingUtils.canUserEditGroup(groups, own, "bob"));
        assertTrue(DataGroupingUtils.canUserAddGroupToParent(groups, "ann", own, "other"));
        // A name is refused under a parent that already has such a child, or that the user doesn't
        // own.
        assertFalse(DataGroupingUtils.canUserAddGroupToParent(groups, "ann", own, "child"));
        assertFalse(DataGroupingUtils.canUserAddGroupToParent(groups, "bob", own, "other"));
        // At the top level the clash counts per user: ann already has own there, bob has not.
        assertFalse(DataGroupingUtils.canUserAddGroupToParent(groups, "ann", 0, "own"));
        assertTrue(DataGroupingUtils.canUserAddGroupToParent(groups, "bob", 0, "own"));

        DataGroupingUtils.setGroupName(groups, own, "stolen");
        DataGroupingUtils.updateGroup(groups, "bob", own);
        DataGroupingUtils.deleteGroup(groups, "bob", own);
        // bob's rename and delete neither throw nor change the stored row.
        assertEquals("own", TestDatabase.query("select groupname from datagroups where groupid = " + own));
    }

    @Test
    public void moveAndDeleteSubtree() {
        DataGroupingBean groups = load("Beta");
        int from = DataGroupingUtils.createGroup(groups, "from", "ann", 0);
        int to = DataGroupingUtils.createGroup(groups, "to", "ann", 0);
        DataGroupingRow moved = groups.getGroupForPath("/from/moved/inner", "ann");
        int movedId = groups.getGroupIdForPath("/from/moved", "ann");
        DataGroupingUtils.addDataToGroup(groups, moved.getId(), "power");
        // Making from a child of its own descendant throws and leaves the tree as it was.
        assertThrows(RuntimeException.class, () -> DataGroupingUtils.setGroupParentId(groups, from, moved.getId()));
        assertEquals("/from/moved/inner", DataGroupingUtils.groupPath(groups, moved.getId()));

        DataGroupingUtils.setGroupParentId(groups, movedId, to);
        // The move shows in the bean before updateGroup writes it.
        assertEquals(List.of(), DataGroupingUtils.listOfChildren(groups, from));
        DataGroupingUtils.updateGroup(groups, "ann", movedId);
        DataGroupingBean reloaded = load("Beta");
        // Only movedId was updated, yet its child inner moved along.
        assertEquals("/to/moved/inner", DataGroupingUtils.groupPath(reloaded, moved.getId()));

        // Deleting to removes its whole subtree, in the bean at once and in the database, with the
        // groupleaf entries of inner; from stays.
        DataGroupingUtils.deleteGroup(reloaded, "ann", to);
        assertEquals(-1, reloaded.getGroupIdForPath("/to/moved", "ann"));
        assertEquals(-1, load("Beta").getGroupIdForPath("/to/moved/inner", "ann"));
        assertEquals(from, load("Beta").getGroupIdForPath("/from", "ann"));
        assertEquals("0", TestDatabase.query("select count(*) from groupleaf where groupid = " + moved.getId()));
        assertEquals("0", TestDatabase.query("select count(*) from datagroups where groupid in (" + to + "," + movedId + ")"));
    }
}
