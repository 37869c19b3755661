/*
 * Caches the links that start in one application, grouped by owner, and writes link changes to the
 * datalinks and linkleaf tables. setDataGroupingBean must be called before setLoadData, with a
 * DataGroupingBean already loaded for the same application; loading checks this and uses it to
 * tell group links from data links. Rows are kept in ownersHash, which maps each owner string to
 * an Owners list, so any lookup by id scans every owner's list. Each DataLinkingRow keeps a
 * reference back to this bean to reach the grouping bean and the type names.
 */
package org.velbelio.base.web.datainfo.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.velbelio.base.web.datainfo.filter.DataInfoFilter;

public class DataLinkingBean implements Serializable{

	//hash of owners to list of rows ownerhash - ownerslist - rows
	private int appId;
	/**
	 * Maps an owner string to its Owners list; a null owner read from the database is stored under
	 * "".
	 */
	private Hashtable ownersHash = new Hashtable();
	private DataGroupingBean dataGroupingBean;

	public DataLinkingBean(){
	}
	
	public void setLoadData(String application){
			// The numeric id of the start application is kept here; createRow writes it as
			// startAppId.
			this.appId = DataInfoFilter.applications().getApplicationRow(application).getId();
			ownersHash.clear();
			// This check runs after ownersHash has been cleared, so a mismatch leaves the cache
			// empty.
			if(!dataGroupingBean.getApplication().equals(application)){
				throw new RuntimeException("DataGroupingBean is not in synch for application "+application);
			}
			try{
				Connection connection = DataInfoFilter.connection();
				try{
					String sqlQuery = "select linkname, LINKID, ENDAPPID, FROMFK, TOGROUPID, OWNER from datalinks where STARTAPPID = ?";
					PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
					preparedStatement.setInt(1,appId);
					ResultSet rs = preparedStatement.executeQuery();
					while(rs.next()){
						int id = rs.getInt("LINKID");
						int endAppId = rs.getInt("ENDAPPID");
						int fromFk = rs.getInt("FROMFK");
						int toGroupId = rs.getInt("TOGROUPID");
						String linkName = rs.getString("LINKNAME");
						String owner = rs.getString("OWNER");
						// An empty owner is stored as NULL; it reads back as "".
						if (owner == null) owner = "";
						// A link counts as a group link when its fromFk is a row id known to the
						// grouping bean, otherwise as a data link; no type column is selected.
						int type = (dataGroupingBean.getRow(fromFk) != null) ? DataLinkingRow.GRP_LINK : DataLinkingRow.DATA_LINK;
						// Each row constructor runs its own leaf query, so loading n links costs n
						// extra database round trips.
						DataLinkingRow row = new DataLinkingRow(linkName,id,endAppId,fromFk,toGroupId,owner,type,this);
						addRow(row);
					}
					rs.close();
				}finally{
					connection.close();
				}
			}
			catch(SQLException ex){
				throw new RuntimeException("Error when loading data in DataLinkingBean ",ex);
			}
	}
	
	/**
	 * Maps the int constants to the names "Data" and "Group"; intType does the reverse, and any
	 * other value throws IllegalArgumentException.
	 */
	String stringType(int type){
		if(type == DataLinkingRow.DATA_LINK) { return "Data";}
		else if(type == DataLinkingRow.GRP_LINK) {return "Group";}
		else {throw new IllegalArgumentException("Unknown type "+type);}
	}
	
	int intType(String type){
		if(type.equals("Data")) { return DataLinkingRow.DATA_LINK;}
		else if(type.equals("Group")) {return DataLinkingRow.GRP_LINK;}
		else {throw new IllegalArgumentException("Unknown type "+type);}
	}
	
	
	/**
	 * Returns the new link id from the DATAINFOPK sequence. The in-memory row starts with
	 * toGroupId 0 and no leaves, and type must be "Data" or "Group".
	 */
	public int createRow(String linkName, String endApp, int fromFk, String owner, String type){
		int endAppId = DataInfoFilter.applications().getApplicationRow(endApp).getId();
		int id = -1;
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String idQuery = "select DATAINFOPK.NEXTVAL as id from dual";
				PreparedStatement idStatement = connection.prepareStatement(idQuery);
				ResultSet rs = idStatement.executeQuery();
				rs.next();
				id = rs.getInt("id");
				rs.close();
				String insertQuery ="insert into datalinks (linkid,endAppId,fromfk,owner,startAppId,linkName) "+
				"values(?,?,?,?,?,?)";
				PreparedStatement preparedStatement = connection.prepareStatement(insertQuery);
				preparedStatement.setInt(1,id);
				preparedStatement.setInt(2,endAppId);
				preparedStatement.setInt(3,fromFk);
				preparedStatement.setString(4,owner);
				preparedStatement.setInt(5,appId);
				preparedStatement.setString(6,linkName);
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}catch(Exception x){
			throw new RuntimeException(x);
		}
		DataLinkingRow row = new DataLinkingRow(linkName,id,endAppId,fromFk,0,owner,intType(type),this);
		addRow(row);
		return id;
	}

	
	/**
	 * Deletes the link and then its leaf rows, each with its own connection, and then drops the
	 * first cached row with that id. clear() empties that row's leaves, so a caller still holding
	 * it sees no data. An id that is not in the cache only changes the database.
	 */
	public void deleteRow(int rowId){
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String deleteQuery = "delete datalinks where linkid = ?";
				PreparedStatement preparedStatement = connection.prepareStatement(deleteQuery);
				preparedStatement.setInt(1,rowId);
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}catch(Exception x){
			throw new RuntimeException(x);
		}
		try{
			Connection connection = DataInfoFilter.connection();
			try{
				String deleteQuery = "delete linkleaf where linkid = ?";
				PreparedStatement preparedStatement = connection.prepareStatement(deleteQuery);
				preparedStatement.setInt(1,rowId);
				preparedStatement.executeUpdate();
			}finally{
				connection.close();
			}
		}catch(Exception x){
			throw new RuntimeException(x);
		}
		Collection c = ownersHash.values();
		Iterator i = c.iterator();
		while(i.hasNext()){
			Owners o  = (Owners)i.next();
			for(int j = 0; j < o.list().size(); j++){
				DataLinkingRow r = (DataLinkingRow)o.list().get(j);
				if(r.getId() == rowId){
					r.clear();
					o.list().remove(r);
					return;
				}
			}
		}
	}
	
	/**
	 * Sums the list sizes over all owners; empty owner entries created by lookups add zero.
	 */
	public int getDataCount(){
		int count = 0;
		Collection c = ownersHash.values();
		Iterator i = c.iterator();
		while(i.hasNext()){
			Owners o  = (Owners)i.next();
			count = count + o.list().size();
		}
		return count;
	}

	
	/**
	 * An empty ownerFilter or linkFilter matches everything, and a null endApp skips the
	 * application check. Both filters are substring matches, so ownerFilter "ad" keeps the owners
	 * "admin" and "lead".
	 */
	public List getList(String linkFilter, String ownerFilter,String endApp){
		ArrayList list = new ArrayList();
		Enumeration keys = ownersHash.keys();
		while(keys.hasMoreElements()){
			String owner = (String)keys.nextElement();
			if(ownerFilter.equals("") || owner.contains(ownerFilter)){
				Owners o  = (Owners)ownersHash.get(owner);
				for(int i = 0; i < o.list().size(); i++){
					DataLinkingRow row = (DataLinkingRow)o.list().get(i);
					if(endApp == null || row.getEndApplication().equals(endApp)){
						if(linkFilter.equals("") || row.getOriginName().contains(linkFilter)){
							list.add(row);
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * getOwners adds an empty entry for an unknown owner, so this never returns null; the list
	 * returned is the live internal list, not a copy.
	 */
	public List linksForOwner(String owner){
		return getOwners(owner).list();
	}
	
	/**
	 * Matches on both the link name and the origin name; returns null when no row matches.
	 */
	public DataLinkingRow getLinkRow(String owner, String name, String from){
		Owners o = getOwners(owner);
		for(int j = 0; j < o.list().size(); j++){
			DataLinkingRow r = (DataLinkingRow)o.list().get(j);
			if(r.getLinkName().equals(name) && r.getOriginName().equals(from)){
				return r;
			}
		}
		return null;
	}
	
	public DataLinkingRow getLinkRow(int rowId){
		Collection c = ownersHash.values();
		Iterator i = c.iterator();
		while(i.hasNext()){
			Owners o  = (Owners)i.next();
			for(int j = 0; j < o.list().size(); j++){
				DataLinkingRow r = (DataLinkingRow)o.list().get(j);
				if(r.getId() == rowId){
					return r;
				}
			}
		}
		return null;
	}

	
	
	/**
	 * Files the row under its owner, creating that owner's list on first use.
	 */
	void addRow(DataLinkingRow row){
		Owners owners = getOwners(row.getOwner());
		owners.addRow(row);
	}
	
	Owners getOwners(String name){
		Object obj = ownersHash.get(name);
		if(obj == null){
			obj = new Owners();
			ownersHash.put(name,obj);
		}
		return (Owners)obj;
	}
	
	private class Owners implements Serializable{
		private ArrayList list = new ArrayList();
		Owners(){
		}
		void addRow(DataLinkingRow row){
			list.add(row);
		}
		public List list(){
			return list;
		}
		void deleteRow(DataLinkingRow row){
			list.remove(row);
		}
		
	}

	/**
	* Use this method to provide information (dataGroupingBean) in case you use
	* features like linking to group
	*/
	public void setDataGroupingBean(DataGroupingBean dataGroupingBean){
			this.dataGroupingBean = dataGroupingBean;
	}
	
	public DataGroupingBean dataGroupingBean(){
			return dataGroupingBean;
	}
	
	
	/**
	* Returns a list of DataLinkingRows owned by "system" that link from
	* page (fromFK). The owner parameter is not used.
	*/
	public List getLinksForDataAndUser(int fromFk, String owner){
		ArrayList links = new ArrayList();
		//take only non-user (system-made) links
		Owners o = getOwners("system");
		if(o != null){
			for(int j = 0; j < o.list().size(); j++){
				DataLinkingRow r = (DataLinkingRow)o.list().get(j);
				if(r.getFromFk() == fromFk){
					links.add(r);
				}
			}
		}
		return links;
	}
	
	
}
