package org.velbelio.base.web.datainfo.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.velbelio.base.web.datainfo.filter.DataInfoFilter;

/** A class to hold the hierarchy of the datagroups and data insid the groups.
*/
public class DataGroupingBean implements Serializable {
    /**
     * groupHash maps an Integer group id to its DataGroupingRow. ownerRoot maps an owner name to a
     * root row with id 0 that holds that owner's top-level groups.
     */
    private Hashtable groupHash;
    private String application;
    private Hashtable ownerRoot;
    private DataInfoBean dataInfoBean;
   

    /**
     * Constructor
     */
    public DataGroupingBean() {
        this.groupHash = new Hashtable();
        this.ownerRoot = new Hashtable();
    }

    /**
     * Requires setDataInfoBean to have been called with a bean loaded for the same application,
     * otherwise this throws. The application field is assigned before that check and before the
     * query. Rows are built in temporary tables, so a failed query leaves the previous groupHash
     * and ownerRoot in place.
     */
    public void setLoadData(String application) {
        this.application = application;
        Hashtable tmpGroupHash = new Hashtable();
        Hashtable tmpOwnerRoot = new Hashtable();
      
        if (!dataInfoBean.getApplication().equals(application)) {
            throw new RuntimeException("DataInfoBean is not in synch for application " + application); 
        }
        
        // Query data from database
        try {
            Connection connection = DataInfoFilter.connection();
            try {
                String sqlQuery = "select GROUPID, GROUPNAME, DESCSHORT, DESCLONG,OWNER, OPERATOR,PARENTGROUP from datagroups where appid = ?";
                
                PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
                // The application name must be known to DataInfoFilter.applications(). For an
                // unknown name getApplicationRow returns null and getId fails.
                preparedStatement.setInt(1,DataInfoFilter.applications().getApplicationRow(application).getId());
                
                ResultSet rs = preparedStatement.executeQuery();
                
                while(rs.next()) {
                    int id = rs.getInt("GROUPID");
                    int parentid = rs.getInt("PARENTGROUP");
                    String name = rs.getString("GROUPNAME");
                    String descr = rs.getString("DESCSHORT");
                    String ldescr = rs.getString("DESCLONG");
                    String owner = rs.getString("OWNER");
                    String oper = rs.getString("OPERATOR");

                    // Each row constructor runs its own leaf query through dataInfoBean(), so
                    // loading costs one extra query per group.
                    DataGroupingRow row = new DataGroupingRow(this,id,parentid,name,descr,ldescr,owner,oper);
                    this.addRow(row,tmpGroupHash);
                    
                }
                rs.close();
            } finally {
                connection.close();
            }
        } catch(SQLException ex) {
            throw new RuntimeException("Error when loading data in DataGroupingBean ",ex);
        }
        
        // Now build up tree structure
        createTree(tmpGroupHash,tmpOwnerRoot);
        // The tables are swapped in only after createTree, so callers never see rows without their
        // child links.
        groupHash = tmpGroupHash;
        ownerRoot = tmpOwnerRoot;
    }
    
    public void setDataInfoBean(DataInfoBean dataInfoBean) {
        this.dataInfoBean = dataInfoBean;
    }
    public DataInfoBean dataInfoBean() {
        return this.dataInfoBean;
    }

    /**
     * Removes the row and its whole subtree from memory only; deleteRow handles the database.
     * Throws if owner may not edit this row, and each descendant is checked the same way.
     */
    private void removeRow(int rowId,String owner) {
        DataGroupingRow row = getRow(rowId);
        if (!row.canBeEditedByUser(owner)) 
            throw new RuntimeException("User " + owner + "  cannot remove group " + row.getName());

        // First children; walk backwards since each removal takes the child out of this list
        for (int i = row.children().size() - 1; i >= 0; i--) {
            DataGroupingRow r = (DataGroupingRow) row.children().get(i);
            removeRow(r.getId(),owner);  
        }

        row.clear();
        // Top-level rows get their owner root as parent here, and that root is created if missing.
        DataGroupingRow parent = getParent(row);
        if (parent != null)
            parent.removeChild(row);
        this.groupHash.remove(new Integer(rowId));
    }
    
    /**
     * Detaches the row from its current parent or owner root. It attaches it under parentId, or
     * under the owner root when no row has that id. Only the in-memory tree changes; setParentId
     * stores the id and updateGroup writes it. A move into the row itself or its own subtree throws
     * before anything changes.
     */
    void moveRow(int rowId, String owner,int parentId) {
        DataGroupingRow row = getRow(rowId);
        if (!row.canBeEditedByUser(owner)) {
            throw new RuntimeException("User " + owner + "  cannot remove group " + row.getName());
        }
        if (parentId == rowId || listOfChildren(rowId,true).contains(getRow(parentId)))
            throw new RuntimeException("Group " + row.getName() + " cannot move into its own subtree");
        // getParent reads the row's stored parentId, so this must run before setParentId
        // overwrites it.
        DataGroupingRow parent = getParent(row);
        parent.removeChild(row);
        DataGroupingRow newParent = getRow(parentId);
        if (newParent != null)
            newParent.addChild(row);
        else 
            getRoot(owner).addChild(row);
    }
    
    /**
     * Method to delete a row
     * @param rowId The row id.
     * @param owner The owner.
     */
    public void deleteRow(int rowId,String owner) {
        // The descendant list has to be taken before removeRow, because removeRow clears every
        // children list it visits.
        List childrenToDelete = listOfChildren(rowId,true);
        removeRow(rowId,owner);
        
        // One placeholder for rowId plus one per descendant. Example: two descendants give "in
        // (?,?,?)", with rowId at index 1 and the descendants at 2 and 3.
        String deleteLeavesQuery = "delete groupleaf where groupid in (?";
        String deleteGroupsQuery = "delete datagroups where groupid in (?";
        for (int i = 0; i < childrenToDelete.size(); i++) {
            deleteLeavesQuery += ",?";
            deleteGroupsQuery += ",?";
        }
        deleteLeavesQuery += ")";
        deleteGroupsQuery += ")";
        
        try {
            Connection connection = DataInfoFilter.connection();
            try {
                PreparedStatement deleteLeavesStatement = connection.prepareStatement(deleteLeavesQuery);       
                deleteLeavesStatement.setInt(1,rowId);
                PreparedStatement deleteGroupsStatement = connection.prepareStatement(deleteGroupsQuery);
                deleteGroupsStatement.setInt(1,rowId);
                for (int i = 0; i < childrenToDelete.size(); i++) {
                    int id = ((DataGroupingRow) childrenToDelete.get(i)).getId();
                    deleteLeavesStatement.setInt(i+2,id);
                    deleteGroupsStatement.setInt(i+2,id); 
                }
        
                deleteLeavesStatement.executeUpdate();
                deleteGroupsStatement.executeUpdate();
                
            } finally {
                connection.close();
            }
        } catch(Exception x) {
            throw new RuntimeException(x);
        }
                 
        // Now reload everything
        setLoadData(application);
    }
    
    /** Method for creating a row in the database.
     * @param name The name of the row.
     * @param owner The name of the owner
     * @param parentId The parent id (-1 for a root)
     *
     */
    public int createRow(String name,String owner,int parentId) {
        int id = -1;
        try {
            Connection connection = DataInfoFilter.connection();
            try {
                // The id is drawn from the DATAINFOPK sequence first, so the same value can be
                // inserted and returned.
                String idQuery = "select DATAINFOPK.NEXTVAL as id from dual";
                PreparedStatement idStatement = connection.prepareStatement(idQuery);
                
                ResultSet rs = idStatement.executeQuery();
                rs.next();
                id = rs.getInt("id");
                rs.close();
                
                String insertQuery;
                // A parentId of 0 or less means a top-level group, and the parentgroup column is
                // then omitted. On load, getInt returns 0 for a NULL PARENTGROUP, which getParent
                // also treats as top level.
                if (parentId > 0) 
                    insertQuery = "insert into datagroups (groupid,groupname,owner,appid,parentgroup) values(?,?,?,?,?)";
                else
                    insertQuery = "insert into datagroups (groupid,groupname,owner,appid) values(?,?,?,?)";
                
                PreparedStatement preparedStatement = connection.prepareStatement(insertQuery);
             
                preparedStatement.setInt(1,id);
                preparedStatement.setString(2,name);
                preparedStatement.setString(3,owner);
                preparedStatement.setInt(4,DataInfoFilter.applications().getApplicationRow(application).getId());
                if (parentId > 0)
                    preparedStatement.setInt(5,parentId);
                
                preparedStatement.executeUpdate();
            } finally {
                connection.close();
            }
        } catch(Exception x) {
            throw new RuntimeException(x);
        }
        
        // Now add this to the local copy
        DataGroupingRow row = new DataGroupingRow(this,id,parentId,name,"","",owner,"");
        addRow(row);
        // A top-level row attaches to its owner's root. addChild throws IllegalArgumentException
        // if the parent already has a child with this name; the database insert has already run by
        // then.
        this.getParent(row).addChild(row);
        return id;
    }
    
    /**
     * Depth-first, each child before its own descendants. Example: A with children B (holding C)
     * and D gives [B, C, D].
     */
    private void addChildrenToList(int rowId, List list, boolean recursive) {
        DataGroupingRow row = getRow(rowId);
        
        for (int i = 0 ; i < row.children().size(); i++) {
            DataGroupingRow child = (DataGroupingRow) row.children().get(i);
            list.add(child);
            if (recursive) addChildrenToList(child.getId(),list,recursive);
        }
        
    }
    
    /** Fetch a list of rows that are children to the row with id row Id.
     * @param rowId The id of the data group
     * @param recursive Whther to go recursively down the tree and fetch all children
     * @return A list that contains the DataGroupingRow of the found children
     */
    public List listOfChildren(int rowId, boolean recursive) {
        List list = new ArrayList();
        addChildrenToList(rowId,list,recursive);
        return list;
    }
    
    /**
     * Parents are resolved only after every row is in tmpGroupHash, so result-set order does not
     * matter. Child order follows Hashtable iteration, which is unspecified.
     */
    private void createTree(Hashtable tmpGroupHash,Hashtable tmpOwnerRoot) {
        Collection values = tmpGroupHash.values();
        Iterator iter = values.iterator();
        
        while (iter.hasNext()) {
            DataGroupingRow row = (DataGroupingRow) iter.next();
            DataGroupingRow parent = getParent(row,tmpGroupHash,tmpOwnerRoot);
            parent.addChild(row);
        }
    }
    
    /**
     * The method will return the full path for the input nodeID.
     * The format of the return path is : /<parent 1>/<parent 2>/.../<current node name>
     * 
     * @param rowId The row id.
     * @return The path.
     */
    public String getRowPath(int rowId) {
        // Ids of 0 or less stand for owner roots, whose path is "/". Example: group "b" under
        // top-level group "a" gives "/a/b".
        if (rowId <= 0) return "/";
        
        DataGroupingRow row = getRow(rowId);
        DataGroupingRow parent = getParent(row);
        String parentPath = "";
        // A top-level row's parent is the owner root, whose id is 0, so the recursion stops there.
        if (parent != null && parent.getId() > 0) {
                parentPath = getRowPath(row.getParentId());
        }
        return parentPath + "/" + row.getName();
    }
    
    /**
     * The method will return the full path for the parent of a given node.
     * The format of the return path is : /<parent 1>/<parent 2>/.../<current node name>
     *
     * @param rowId The node id.
     * @return The path.
     */
    public String getParentPath(int rowId) {
        return getRowPath(getRow(rowId).getParentId());
    }
    
    /**
     * Gets a row based on the id
     * @param rowId The id of the row.
     * @return The DataGroupingRow  .
     */
    public DataGroupingRow getRow(int rowId) {
        // Returns null when no group has this id.
        return getRow(rowId,groupHash);
    }
    
    
    private DataGroupingRow getRow(int rowId,Hashtable tmpGroupHash) {
        DataGroupingRow row = (DataGroupingRow) tmpGroupHash.get(new Integer(rowId));
        return row;
    }
    
    /**
     * Gets the parent for a row
     *
     * @param row The row.
     * @return The parent .
     */
    public DataGroupingRow getParent(DataGroupingRow row) {
        return getParent(row,this.groupHash,this.ownerRoot);
    }
    
    
    /**
     * For parentId 0 or less, getRoot creates and stores the owner's root if it is missing, so
     * this lookup can add an entry to the owner table.
     */
    private DataGroupingRow getParent(DataGroupingRow row,Hashtable tmpGroupHash,Hashtable tmpOwnerRoot) {
        int parentId = row.getParentId();
        if (parentId <= 0 ) {
            // Return the owner hash
            return getRoot(row.getOwner(),tmpOwnerRoot);
        } else {
            return getRow(row.getParentId(),tmpGroupHash);
        }
    }
    
    
    
    private void addRow(DataGroupingRow row,Hashtable tmpGroupHash) {
        tmpGroupHash.put(new Integer(row.getId()),row);
    }
    
    private void addRow(DataGroupingRow row) {
        addRow(row,groupHash);
    }
    
    /**
     * @return number of rows in the grouping table.
     */
    public int getDataCount()
    {
        return this.groupHash.keySet().size();
    }
    
    /**
     * @return A list of all rows.
     */
    public List getList(String pathFilter, String ownerFilter)
    {
        ArrayList list = new ArrayList();
        Collection values = this.groupHash.values();
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
            DataGroupingRow row = (DataGroupingRow) iter.next();
            
            // Apply the filters
            boolean add = true;
            
            if (pathFilter != null && pathFilter != "") {
               // Get the path for this node id
               String path = getRowPath(row.getId());
               if (!path.contains(pathFilter))
                  add = false;
            }
            if (ownerFilter != null && ownerFilter != "") {
               if (!row.getOwner().contains(ownerFilter))
                   add = false;     
            }   
            if (add)
               list.add(row);
        }
        return list;
    }
    
    /**
     * Throws if owner may not edit the row, and writes nothing unless a setter marked it changed.
     * parentgroup is set to a positive parentId, else to NULL (top level); groupId is then
     * parameter 6 rather than 7.
     */
    public void updateGroup(int groupId, String owner) {
        DataGroupingRow row = getRow(groupId);
        if (!row.canBeEditedByUser(owner))
            throw new RuntimeException("User " + owner + " cannot edit row " + row.getName());
        if (!row.needsUpdate()) return;
        
        // This row needs updating
        try {
            Connection connection = DataInfoFilter.connection();
            try {
                int parentId = row.getParentId();
                String updateQuery;
                if (parentId > 0)
                    updateQuery = "update datagroups set groupname = ?,owner = ?,descshort = ?,desclong = ?,operator = ?,parentgroup = ? where groupid = ?";
                else
                    updateQuery = "update datagroups set groupname = ?,owner = ?,descshort = ?,desclong = ?,operator = ?,parentgroup = null where groupid = ?";
                
                PreparedStatement preparedStatement = connection.prepareStatement(updateQuery);
                
                
                preparedStatement.setString(1,row.getName());
                preparedStatement.setString(2,row.getOwner());
                preparedStatement.setString(3,row.getDescr());
                preparedStatement.setString(4,row.getLongDescr());
                preparedStatement.setString(5,row.getOperator());
                
                if (parentId > 0) {
                    preparedStatement.setInt(6,parentId);
                    preparedStatement.setInt(7,groupId);
                } else {
                    preparedStatement.setInt(6,groupId);
                }
                
                preparedStatement.executeUpdate();
            } finally {
                connection.close();
            }
        } catch(Exception x) {
            throw new RuntimeException(x);
        }
        
        // Cleared only after the update succeeds, so a failed write leaves the row still marked.
        row.updated();
    }
    
    /**
     * Finds the group id for a specific group path and owner
     * @param groupPath The group path.
     * @param owner The owner
     * @return The id of the group or -1 if there is n match
     */
    public int getGroupIdForPath(String groupPath, String owner) {
        Collection values = this.groupHash.values();
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
            DataGroupingRow row = (DataGroupingRow) iter.next();
            if (row.getPath().equals(groupPath) && row.getOwner().equals(owner))
                return row.getId();
            
        }
        return -1;
    }
    
    /** Method that will use the group path to create the groups and then returning a DataGroupingRow.
     * @param path The path.
     * @param owner The owner.
     */
    public DataGroupingRow getGroupForPath(String path,String owner) {
        // first see if it already exists
        if (path.equals("/")) 
            // Return a naked Datagrouping row with no id, no level etc.
            return this.getRoot(owner);
        
        // Missing groups are created top-down. For "/a/b", lastIndexOf gives 2, name "b" and
        // parent path "/a". For "/a" the slash is at 0, so the parent path is "/" and "a" is
        // created under the owner root first.
        int pathId = getGroupIdForPath(path,owner);
        if (pathId < 0) {
            // Do creation
            int slash = path.lastIndexOf("/");
            String name = path.substring(slash+1);
            String parentPath = "/";
            if (slash > 0)
                parentPath = path.substring(0,slash);
            
            
            DataGroupingRow parent = getGroupForPath(parentPath,owner);
            
            // Create now the current row
            int parentId = parent.getId();
            int rowId = createRow(name,owner,parentId);
            return getRow(rowId);
        } else {
            return getRow(pathId);
        }
    }
    
    /**
     * @param owner The owner of the root.
     * @return The root for this owner. The provateRows in this grouping will not necessarily be rooted here, 
     * as we provide the ability to move the rows.
     */
    public DataGroupingRow getRoot(String owner) {
        return getRoot(owner,ownerRoot);
    }
    
    /**
     * Roots are created on first request and kept, so hasRoot turns true after any getRoot or
     * top-level getParent call for that owner.
     */
    private DataGroupingRow getRoot(String owner,Hashtable tmpOwnerRoot) {
        Object root = tmpOwnerRoot.get(owner);
        if (root == null) {
            root = new DataGroupingRow(this);
            tmpOwnerRoot.put(owner,root);
        }
        return (DataGroupingRow) root;
    }
    
    
    public boolean hasRoot(String owner) {
        return this.ownerRoot.containsKey(owner);
    }
    
    /**
     * @return Retrieves The application for which we list the rows.
     */
    public String getApplication() {
        return application;
    }
}
