package org.velbelio.base.web.datainfo.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.velbelio.base.web.datainfo.filter.DataInfoFilter;

/**
 * Class to hold data groupings that end up in leaves.
 */
public class DataGroupingRow implements Serializable {
    
    /**
     * Both are 0 in root rows made by the one-argument constructor. A parentId of 0 or less means
     * top level.
     */
    private int id,
                parentId;

    private String  name,
                    descr = "",
                    ldescr = "",
                    owner = "",
                    oper = "";
    
    /**
     * Set by any setter that changes a value. DataGroupingBean.updateGroup writes the row and then
     * clears it.
     */
    private boolean needsUpdate = false;
   
    private DataGroupingBean parent;
   
    // Children of this groping row
    private ArrayList children = new ArrayList(); 
    
    // These are leaves containing the data
    private ArrayList leaves = new ArrayList();
    
    
    /**
     * Builds an owner root with id 0, a null name and no leaves. Its owner is "", so
     * canBeEditedByUser allows any user.
     */
    DataGroupingRow(DataGroupingBean parent) {
    	this.parent = parent;
    }
    
    /**
     * @param parent
     * @param name
     * @param descr
     * @param ldescr
     * @param owner
     * @param oper
     */
    public DataGroupingRow(DataGroupingBean parent, int id, int parentId, String name, String descr, String ldescr, String owner, String oper) {
        this.parent = parent;
        
        this.name = name;
        this.id = id;
        this.parentId = parentId;
        
        // Null columns become "", so the getters return "" rather than null; name is kept as
        // given.
        if (descr != null) this.descr = descr;
        if (ldescr != null) this.ldescr = ldescr;
        if (owner != null) this.owner = owner;
        if (oper != null) this.oper = oper;
       
        // Leaves are loaded at once, so the bean must already have its DataInfoBean set. Each
        // entry is whatever getData returns for the stored data name.
        try {
            Connection connection = DataInfoFilter.connection();
            try {
                String sqlQuery = "select d.name as name from groupleaf l, datainfo d where l.dataid = d.id and l.groupid = ?";
                
                PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
                preparedStatement.setInt(1,id);
   
                ResultSet rs = preparedStatement.executeQuery();
                
                while(rs.next()) {
                    String dataName = rs.getString("name");
                    leaves.add(parent.dataInfoBean().getData(dataName));
                }
                rs.close();
                preparedStatement.close();
            } finally {
                connection.close();
            }
        } catch(SQLException ex) {
            throw new RuntimeException("Error when loading data in DataGroupingRow ",ex);
        }
    }
    
    /**
     * @return the parent DataGroupingBean
     */
    public DataGroupingBean dataGroupingBean() {
        return parent;
    }
    
    /** Method that determines if a leaf is already part of the group
     * @param name
     * @return if the group contains the leaf
     */
    public boolean containsData(String name) {
        // Matches leaves by name; name must not be null.
        for (int i = 0; i < leaves.size(); i++) {
            if (name.equals(((DataInfoRow)leaves.get(i)).getName()))
                return true;
        }
        return false;
    }
    
    /** Method that adds a leaf to the group
     * @param name The name of the leaf 
     */
    public void addData(String name) {
        // Duplicates are rejected before the database is touched. The local list changes only
        // after the insert succeeds.
        if (containsData(name))
            throw new RuntimeException("Data " + name + " already belongs to group " + getName());
        // Now search for this data in the datainfo list of the parent
        DataInfoRow data = parent.dataInfoBean().getData(name);
        
        try {
            Connection connection = DataInfoFilter.connection();
            try {
                
                // leafid comes from the same datainfopk sequence used for group ids.
                String sqlQuery = "insert into groupleaf (leafid,dataid,groupid) values(datainfopk.NEXTVAL,?,?)";
                
                PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
                
                preparedStatement.setInt(1,data.getId());
                preparedStatement.setInt(2,this.getId());
                
                preparedStatement.executeUpdate();
                preparedStatement.close();
            } finally {
                connection.close();
            }
        } catch(SQLException ex) {
            throw new RuntimeException("Error when adding data " + data.getName() + " in DataGroupingRow ",ex);
        }
        
        // we need now to add it to the local copy
        leaves.add(data);
        
    }
    
    /** Method that removes a leaf already part of this group.
     * @param name The name of the leaf to be removed.
     */
    public void removeData(String name) {
        // A name not in this group throws before any delete is issued.
        if (!containsData(name))
            throw new RuntimeException("Data " + name + " does not belong to group " + getName());
        // Now search for this data in the datainfo list of the parent
        DataInfoRow data = parent.dataInfoBean().getData(name);
        
        try {
            Connection connection = DataInfoFilter.connection();
            try {
                
                String sqlQuery = "delete groupleaf where dataid = ? and groupid = ?";
                
                PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
                preparedStatement.setInt(1,data.getId());
                preparedStatement.setInt(2,this.getId());
                
                preparedStatement.executeUpdate();
                preparedStatement.close();
            } finally {
                connection.close();
            }
        } catch(SQLException ex) {
            throw new RuntimeException("Error when removing data " + data.getName() + " in DataGroupingRow ",ex);
        }
        
        // we need now to remove it from the local copy
        leaves.remove(data);
        
    }
    
    /**
     * @return The list of data in the GroupingRow
     */
    public List data() {
        // Returns the live list, so changes made through it bypass the database.
        return leaves;    
    }
    
    
    /**
     * @return the data count of this grouping
     */
    public int dataCount() {
        return leaves.size();
    }
    
    
    
    /**
     * @return Can this grouping row be edited
     */
    public boolean canBeEditedByUser(String user) {
    	// A row with owner "" (also the result of a null owner) and the user "system" may edit
    	// anything. Otherwise the user must equal the owner exactly.
    	if (this.getOwner().equals(""))
    						return true;
    	if (user.equals("system"))  
    						return true;
    	
        return user.equals(this.getOwner());
    }
    
    public boolean isRootNode() { 
    	return parentId <= 0;
    }
    
    /** 
     * @return The list of children to this DataGrouping row
     */
    public List children() {
        return this.children;
    }
    
    void clear() {
        leaves.clear();
        children.clear();
    }
    
    void removeChild(DataGroupingRow child) {
        children.remove(child);
    }
    
    /**
     * Child names must be unique within one parent. A duplicate throws IllegalArgumentException
     * and leaves the list unchanged.
     */
    void addChild(DataGroupingRow child) {
        if (canAddChildWithName(child.getName())){
            children.add(child);
        } else {
            throw new IllegalArgumentException("Child with name " + child.getName() + " already exists in group " + this.getName());
        }
    }
    
    /**
		 * @param name The name of the child that we want to add
		 * @return if a child with this name can be added to this row, 
		 * false otherwise.
		 */
    public boolean canAddChildWithName(String name) {
        for(int i = 0; i < children.size(); i++) {
            if (((DataGroupingRow) children.get(i)).getName().equals(name))
                return false;        
        }
        return true;
    }
    
    // Getters and setters
    public String getPath() { return parent.getRowPath(this.getId());}
    public int getId(){ return id; } 
    
    public int getParentId() { return parentId; }
    /**
     * Moves the row in the bean's tree while the old parentId is still stored, then records the
     * new one. If moveRow throws, parentId and the flag stay unchanged, and the database is
     * written only by updateGroup.
     */
    public void  setParentId(int parentId) { 
    	if (parentId != this.parentId) {
    		parent.moveRow(this.getId(),this.getOwner(),parentId);
            this.parentId = parentId;
            needsUpdate = true;
        }
    }
    
    public String getName() { return name; }
    public void setName(String name) { 
        // Marks the row only on a real change, so setting the same value causes no database
        // update. The argument must not be null, as with the other setters.
        if (!name.equals(this.name)) {
            this.name = name; 
            needsUpdate = true;
        }
    }
    public String getOwner() { return owner;}
    public void setOwner(String owner) { 
        if (!owner.equals(this.owner)) {
            this.owner = owner; 
            needsUpdate = true;
        }
    }
    public String getDescr() { return descr; }
    public void setDescr(String descr) {
        if (!descr.equals(this.descr)) {
            this.descr = descr; 
            needsUpdate = true;
        }
    }
    
    public String getLongDescr() { return ldescr; }
    public void setLongDescr(String ldescr) {
        if (!ldescr.equals(this.ldescr)) {
            this.ldescr = ldescr; 
            needsUpdate = true;
        }
    }
    
    public String getOperator() { return oper; }
    public void setOperator(String oper) { 
        if (!oper.equals(this.oper)) {
            this.oper = oper; 
            needsUpdate = true;
        }
    }
    
    boolean needsUpdate() { return needsUpdate;}
    void updated() { needsUpdate = false;}
    
}
