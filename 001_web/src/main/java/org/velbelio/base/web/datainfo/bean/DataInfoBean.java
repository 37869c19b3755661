/*
 * Caches the datainfo rows of one application in memory and keeps them in step with the database.
 * setLoadData must run first: it records the application, empties both indexes and refills them
 * from the table, and createRow uses the recorded application for the new row's AppID. Each row
 * sits in two Hashtables, one keyed by name and one by numeric id, and addRow and removeRow change
 * both together so the two lookups agree. createRow, updateRow and removeRow each open their own
 * connection from DataInfoFilter, write to the database first, and touch the cache only after the
 * statement succeeds.
 */
package org.velbelio.base.web.datainfo.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.velbelio.base.web.datainfo.filter.DataInfoFilter;
import org.velbelio.base.web.datainfo.visibility.DataVisibilityManager;

public class DataInfoBean implements Serializable{

	/**
	 * Index from row name to DataInfoRow; if two rows share a name, the later one replaces the
	 * earlier here while both ids stay in idHash.
	 */
	private Hashtable nameHash = new Hashtable();
	/**
	 * Index from id (autoboxed to Integer) to the same DataInfoRow objects that nameHash holds;
	 * getData(int) reads it.
	 */
	private Hashtable idHash = new Hashtable();
	private String application;



	public DataInfoBean(){
	}
	
	

	public void setLoadData(String application){
		this.application = application;
		// Both indexes are emptied before the query runs, so a reload drops rows deleted in the
		// database since the last load.
		nameHash.clear();
		idHash.clear();
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String sqlQuery = "select * from datainfo where appid = ?";
				PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
				// The application name is turned into its numeric id through the DataInfoFilter
				// application table.
				preparedStatement.setInt(1,DataInfoFilter.applications().getApplicationRow(application).getId());
				ResultSet rs = preparedStatement.executeQuery();
				while(rs.next()){
					int id = rs.getInt("ID");
					String name = rs.getString("Name");
					String title = rs.getString("Title");
					String path = rs.getString("Path");
					String label = rs.getString("Label");
					String xlabel = rs.getString("XAxisLabel");
					String ylabel = rs.getString("YAxisLabel");
					String style = rs.getString("Style");
					String descr = rs.getString("Description");
					String type = rs.getString("type");
					String tmpLogYaxis = rs.getString("LogYAxis");
					// Only an exact "Y" gives true. Any other stored value, or none, reads as false.
					boolean logYaxis = "Y".equals(tmpLogYaxis);
					String metadataStr = rs.getString("metadata");
					DataInfoRow row = new DataInfoRow(id,name,title,path,logYaxis,label,xlabel,ylabel,style,descr,type,metadataStr);
					addRow(row);
				}
				rs.close();
			}finally{
				connection.close();
			}
		}
		catch(SQLException ex){
			throw new RuntimeException("Error when loading data in DataInfoBean ",ex);
		}
	}
	
	public int getDataCount(){
		return nameHash.keySet().size();
	}
	
	public boolean containsData(String name){
		return nameHash.containsKey(name);
	}
	
	
	/**
	 * Writes every column of the row back in one statement, but only when a setter changed a value
	 * since the last write. updated() clears the flag only after the update succeeds, so a failed
	 * write leaves the row marked for another try. The name must already be loaded, and it is
	 * written to the Name column as given.
	 */
	public void updateRow(String name){
		DataInfoRow row = getData(name);
		if(!row.needsUpdate()){return;}
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String updateQuery = "update datainfo set Name = ?, Title = ?,"+
				" Path = ?, Label = ?, XAxisLabel = ?,"+
				" YAxisLabel = ?, Style = ?, Description = ?, LogYAxis = ?, type = ?, metadata = ? where id = ?";
				PreparedStatement preparedStatement = connection.prepareStatement(updateQuery);
				preparedStatement.setString(1,name);
				preparedStatement.setString(2,row.getTitle());
				preparedStatement.setString(3,row.getPath());
				preparedStatement.setString(4,row.getLabel());
				preparedStatement.setString(5,row.getXaxisLabel());
				preparedStatement.setString(6,row.getYaxisLabel());
				preparedStatement.setString(7,row.getStyle());
				preparedStatement.setString(8,row.getDescription());
				preparedStatement.setString(9,row.getLogYaxis() ? "Y" : "N");
				preparedStatement.setString(10,row.getType());
				preparedStatement.setString(11,row.getMetadataStr());
				preparedStatement.setInt(12,row.getId());
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}catch(Exception x){
			throw new RuntimeException(x);
		}
		row.updated();
	}
	
	public void createRow(String name){
		int id = -1;
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				// The new id comes from the DATAINFOPK sequence and is read before the insert.
				String idQuery = "select DATAINFOPK.NEXTVAL as id from dual";
				PreparedStatement idStatement = connection.prepareStatement(idQuery);
				ResultSet rs = idStatement.executeQuery();
				rs.next();
				id = rs.getInt("id");
				rs.close();
				// The new row stores empty text in every other column and 'N' for LogYAxis; the
				// in-memory copy built after the insert mirrors that with empty strings and false.
				String insertQuery ="insert into datainfo (id,Name,Title,Path,Label,XAxisLabel,"+
				"YAxisLabel,Style,Description,LogYAxis,type,metadata,AppID) values(?,?,'','','','','','','','N','','',?)";
				PreparedStatement preparedStatement = connection.prepareStatement(insertQuery);
				preparedStatement.setInt(1,id);
				preparedStatement.setString(2,name);
				preparedStatement.setInt(3,DataInfoFilter.applications().getApplicationRow(application).getId());
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}catch(Exception x){
			throw new RuntimeException(x);
		}
		DataInfoRow row = new DataInfoRow(id,name,"","",false,"","","","","","","");
		addRow(row);
	}
	
	private void addRow(DataInfoRow row){
		nameHash.put(row.getName(),row);
		idHash.put(row.getId(),row);
	}
	
	/**
	 * Deletes by the id of the cached row, so the name must already be loaded; both indexes lose
	 * the entry only after the delete succeeds.
	 */
	public void removeRow(String name){
		DataInfoRow row = getData(name);
		int id = row.getId();
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String deleteQuery = "delete from datainfo where id = ?";
				PreparedStatement preparedStatement = connection.prepareStatement(deleteQuery);
				preparedStatement.setInt(1,id);
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}catch(Exception x){
			throw new RuntimeException(x);
		}
		nameHash.remove(name);
		idHash.remove(id);
	}
	
	public DataInfoRow getData(String name){
		return (DataInfoRow)nameHash.get(name);
	}
	
	public DataInfoRow getData(int id){
		return (DataInfoRow)idHash.get(id);
	}

	/**
	 * Walks all rows by name and keeps those the visibility manager accepts (all of them when it
	 * is null) whose name contains filter. An empty filter matches every name; filter "temp" keeps
	 * "cpu_temp" but not "load". The order follows the Hashtable and is not sorted.
	 */
	public List getList(String filter,DataVisibilityManager visibilityManager){
		ArrayList list = new ArrayList();
		Enumeration names = nameHash.keys();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			DataInfoRow row = (DataInfoRow)nameHash.get(name);
			if(visibilityManager == null || visibilityManager.isDataVisible(row)){
				if(name.contains(filter)){
					list.add(row);
				}
			}
		}
		return list;
	}
	
	/**
	 * Package-private; returns the application given to the last setLoadData call, or null before
	 * any call.
	 */
	String getApplication(){
		return application;
	}
}
