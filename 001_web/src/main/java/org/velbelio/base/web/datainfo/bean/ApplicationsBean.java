package org.velbelio.base.web.datainfo.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.velbelio.base.web.datainfo.filter.DataInfoFilter;

/**
 * Holds the ApplicationRow entries loaded once, when the bean is built. Both lookups scan the list
 * in order.
 */
public class ApplicationsBean  extends ArrayList implements Serializable {

	/**
	 * A java bean that will hold lists of applications created in database
	 * and that are valid for registrations
	 */
	
	public ApplicationsBean() {
		
		// Find all applications and add them to the list
		try {
			// The connection is closed in the finally block whether or not the query succeeds. A
			// SQLException is rethrown unchecked, so construction fails instead of yielding a
			// partial list.
			Connection connection = DataInfoFilter.connection();
			try {
				String sqlQuery = "select * from applications";
				
				PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
				
				  
				ResultSet rs = preparedStatement.executeQuery();
				
				while(rs.next()) {
					int id = rs.getInt("APPID");
					String name = rs.getString("APPLICATION");
					String shortName = rs.getString("SHORTNAME");
					String url = rs.getString("URL");
					String page = rs.getString("PAGE");
					
					ApplicationRow row = new ApplicationRow(id,name,shortName,url,page);
					this.add(row);
					}
				rs.close();
			} finally {
				connection.close();
			}
		} catch(SQLException ex) {
			throw new RuntimeException("Error when loading data in DataInfoBean ",ex);
		}
	}
   
	/**
	 * @param name The name of the application.
	 * @return true if the application name is valid and the application can be used in the remainder of 
	 * the registration process.
	 */
	public boolean isValidApplication(String name) {
	    
	     return getApplicationRow(name) != null;    
	}
	
	/**
	 * Returns the first row whose name equals the argument exactly, or null when none matches.
	 * isValidApplication depends on that null.
	 */
	public ApplicationRow getApplicationRow(String name) {
	    for (int i = 0; i < size(); i++) {
	        ApplicationRow row = (ApplicationRow) get(i);
	        if (row.getName().equals(name)) {
	            return row;
	        }
	    }
	    return null;
	}
	
	/**
	 *  Returns an applicationRow that corresponds to the id passed as an argument.
	 * @param id The application id.
	 * @return An ApplicationRow corresponding to the application Id passed in the arugment.
	 */
	public ApplicationRow getApplicationRow(int id) {
	    // Same linear search by numeric id. Returns null when no row has it.
	    for (int i = 0; i < size(); i++) {
	        ApplicationRow row = (ApplicationRow) get(i);
			if (row.getId() == id) 
				return row;
		}
	    return null;
	}

}
