/*
 * Represents one link from a data item or group to a set of data names, its leaves, and writes
 * leaf and target-group changes straight to the database. The constructor loads the leaves with a
 * join from linkleaf to datainfo, so leaves holds data names, not ids. The origin name, start
 * application and type text come through the owning DataLinkingBean and its DataGroupingBean, so
 * that bean's grouping bean must be set before these getters are used.
 */
package org.velbelio.base.web.datainfo.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.velbelio.base.web.datainfo.filter.DataInfoFilter;

public class DataLinkingRow implements Serializable{
	/**
	 * Values of type; DataLinkingBean.stringType turns them into "Data" and "Group".
	 */
	public static final int DATA_LINK = 0;
	public static final int GRP_LINK = 1;
	private int id;
	private int endAppId;
	private int fromFk;
	private int toGroupId;
	private String owner;
	private String name;
	private int type;
	private boolean needsUpdate = false;
	private DataLinkingBean bean;
	/**
	 * Data names linked from this row, in load order and then insert order.
	 */
	private ArrayList leaves = new ArrayList();

	public DataLinkingRow(
		String name,
		int id, 
		int endAppId, 
		int fromFk, 
		int toGroupId, 
		String owner,
		int type,
	 	DataLinkingBean bean
		){
		this.id = id;
		this.endAppId = endAppId;
		this.fromFk = fromFk;
		this.toGroupId = toGroupId;
		this.owner = owner;
		this.type = type;
		this.bean = bean;
		this.name = name;
		//initialize leaves
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String sqlQuery = "select d.name as name from linkleaf l, datainfo d where l.dataid = d.id and l.linkid = ?";
				PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
				preparedStatement.setInt(1,id);
				ResultSet rs = preparedStatement.executeQuery();
				while(rs.next()){
					String dataName = rs.getString("name");
					leaves.add(dataName);
				}
				rs.close();
			}finally{
				connection.close();
			}
		}
		catch(SQLException ex){
			throw new RuntimeException("Error when loading data in DataLinkingRow ",ex);
		}
		
	}
	
	public String getLinkName(){
		return name;
	}
	
	public String getOriginName(){
		if(type == DATA_LINK){
			// For a data link, fromFk is a datainfo id and is resolved through the DataInfoBean's
			// id index.
			return bean.dataGroupingBean().dataInfoBean().getData(fromFk).getName();
		}else{
			return bean.dataGroupingBean().getRowPath(fromFk);
		}
	}
	
	public boolean containsData(String name){
		return leaves.contains(name);
	}
	
	public void addData(DataInfoBean dataInfoBean, String name){
		DataInfoRow data = dataInfoBean.getData(name);
		// These checks run before the database write: a name already linked, or the link's own
		// origin name, is refused.
		if(containsData(name)){throw new RuntimeException("Data "+name+" already belongs to link "+
			getOriginName()+" "+getLinkName());
		}
		if(name.equals(getOriginName())){
			throw  new RuntimeException("Cannot link to itself.");
		}
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String sqlQuery = "insert into linkleaf (id,dataid,linkid) values(datainfopk.NEXTVAL,?,?)";
				PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
				// The name must be loaded in dataInfoBean; its id, not its name, is stored in
				// linkleaf.
				preparedStatement.setInt(1,data.getId());
				preparedStatement.setInt(2,this.getId());
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}
		catch(SQLException ex){
			throw new RuntimeException("Error when adding data "+data.getName()+" in DataLinkingRow ",ex);
		}
		leaves.add(name);
	}
	
	public void removeData(DataInfoBean dataInfoBean, String name){
		DataInfoRow data = dataInfoBean.getData(name);
		if(!containsData(name)){
			throw new RuntimeException("Data "+name+" does not belong to link "+
				getOriginName()+" "+getLinkName());
		}
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String sqlQuery = "delete linkleaf where dataid = ? and linkid = ?";
				PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
				preparedStatement.setInt(1,data.getId());
				preparedStatement.setInt(2,this.getId());
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}
		catch(SQLException ex){
			throw new RuntimeException("Error when removing data "+name+" in DataLinkingRow ",ex);
		}
		// The name leaves memory only after the delete succeeds.
		leaves.remove(name);
		
	}

	/**
	 * Joins the leaf names with commas: leaves "a" and "b" give "a,b", and no leaves give "".
	 */
	public String dataString(){
		String dataString = "";
		for(int i=0; i< this.dataCount(); i++){
			if(i>0){dataString = dataString+",";}
			dataString = dataString+leaves.get(i);
		}
		return dataString;
	}
	
	public List data(DataInfoBean dataInfoBean){
		ArrayList list = new ArrayList();
		for(int i = 0; i < leaves.size(); i++){
			// A leaf name that is not found in dataInfoBean puts null in the list at its position.
			list.add( dataInfoBean.getData((String)leaves.get(i)));
		}
		return list;
	}
	
	public int dataCount(){
		return leaves.size();
	}

	void clear(){
		leaves.clear();
	}
	
	/**
	 * Updates only togroupid in datalinks, then the cached toGroupId.
	 */
	public void linkToGroup(int groupId){
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String sqlUpdate = "update datalinks set togroupid = ? where linkid = ?";
				PreparedStatement preparedStatement = connection.prepareStatement(sqlUpdate);
				preparedStatement.setInt(1,groupId);
				preparedStatement.setInt(2, this.getId());
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}
		catch(SQLException ex){
			throw new RuntimeException("Error when setting groupId to "+groupId+" in DataLinkingRow ",ex);
		}
		this.toGroupId = groupId;
	}

	public int getId(){
		return id;
	}
	
	public String getType(){
		return bean.stringType(this.type);
	}
	
	public int getEndAppId(){
		return endAppId;
	}
	
	public int getFromFk(){
		return fromFk;
	}
	
	public int getToGroupId(){
		return toGroupId;
	}

	public String getToGroupPath(){
		return bean.dataGroupingBean().getRowPath(toGroupId);
	}
	
	public String getOwner(){
		return owner;
	}
	
	boolean needsUpdate(){
		return needsUpdate;
	}
	
	public String getEndApplication(){
		return DataInfoFilter.applications().getApplicationRow(getEndAppId()).getName();
	}
	
	public String getStartApplication(){
		return bean.dataGroupingBean().getApplication();
	}
	
	void updated(){
		needsUpdate = false;
	}
	
	/**
	 * The end application must match first. After that, a link with an empty owner, the user
	 * "system" or the owner itself may edit. For owner "u1" and end application "X": "u2" with "X"
	 * gets false, "system" with "X" gets true, and any user with "Y" gets false.
	 */
	public boolean canBeEdited(String user, String endApplication){
		if(!endApplication.equals(getEndApplication())){return false;}
		if(getOwner().equals("")){return true;}
		if(user.equals("system")){ return true; }
		if(user.equals(getOwner())){ return true; }
		return false;
	}
}
