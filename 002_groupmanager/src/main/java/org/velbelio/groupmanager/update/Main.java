/*
 * Reads a fixed-width user listing over HTTP into idToUserMap, then reconciles profile_user in one
 * transaction. A row whose id is absent from the listing is deleted, a row whose email or
 * slac_username differs is updated, and every matched id is taken out of the map. Users still left
 * in the map are inserted, each with a "GlastUser" row in profile_ug, so readNameList must run
 * before doDatabaseQuery.
 */
package org.velbelio.groupmanager.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Synchronizes the database 'profile_user' table with the user list read from the name list URL
 */
public class Main
{
   /**
    * Keyed by user id. doDatabaseQuery removes each id it finds in the table, so the entries that
    * remain are the users to add.
    */
   private final Map<String,User> idToUserMap = new HashMap<String,User>();
   
   public static void main(String args[]) throws Exception
   {
      Main main = new Main();
      main.readNameList();
      main.doDatabaseQuery();
      main.idToUserMap.clear();
   }
   
   private void doDatabaseQuery() throws SQLException, ClassNotFoundException
   {
      // Parameters:
      Class.forName("oracle.jdbc.driver.OracleDriver"); // Load the Oracle JDBC driver
      String host = "db.example";  // name of the computer that the database lives on
      String user = System.getProperty("db.user");
      String SID = "GLASTP";       // Oracle System ID (identifies database instance)
      String password = System.getProperty("db.password");
      // Port of the Oracle server.  Default port: 1521. "jdbc:oracle:thin:@<machinename>:<port Number>:<SID>"
      int port = 1521;
      
      // Host, port and SID only matter when db.url is unset; the default then becomes
      // "jdbc:oracle:thin:@db.example:1521:GLASTP".
      String url = System.getProperty("db.url", "jdbc:oracle:thin:@"+host+":"+port+":"+SID);
      Connection connection = DriverManager.getConnection(url,user,password);
      // With auto-commit off, deletes, updates and inserts become visible together at commit.
      connection.setAutoCommit( false );
      try
      {
         PreparedStatement stmt = connection.prepareStatement("select user_name,first_name,last_name,email,slac_username from profile_user", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
         ResultSet rs = stmt.executeQuery();
         
         while (rs.next())
         {
            String id = rs.getString(1);
            // Removing the entry, rather than reading it, is what leaves only unmatched listing
            // users in the map for the insert phase.
            User listedUser = idToUserMap.remove( id );
            if ( listedUser == null)
            {
               System.out.println("Removing "+id);
               rs.deleteRow();
               continue;
            }
            // Only the email and slac_username columns are compared, so names of existing rows are
            // never changed; null and empty strings count as equal.
            if ( equals(listedUser.getSLAC(),rs.getString(5)) && equals(listedUser.getEmail(),rs.getString(4)))
            {
               continue;
            }
            System.out.println("Modifying "+id);
            rs.updateString(4, listedUser.getEmail() );
            rs.updateString(5, listedUser.getSLAC() );
            rs.updateRow();
         }
         stmt = connection.prepareStatement("select user_id,group_id from profile_ug", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
         ResultSet rs2 = stmt.executeQuery();
         // Each entry left here had no matching profile_user row, so it gets a new user row plus a
         // profile_ug membership in group "GlastUser".
         for( User listedUser : idToUserMap.values() )
         {
            System.out.println("Adding "+listedUser.getId());
            rs.moveToInsertRow();
            rs.updateString(1, listedUser.getId() );
            rs.updateString(2, listedUser.getFirstName() );
            rs.updateString(3, listedUser.getLastName() );
            rs.updateString(4, listedUser.getEmail() );
            rs.updateString(5, listedUser.getSLAC() );
            rs.insertRow();
            rs2.moveToInsertRow();
            rs2.updateString(1, listedUser.getId() );
            rs2.updateString(2, "GlastUser" );
            rs2.insertRow();
         }
         connection.commit();
      }
      finally
      {
         // After a successful commit, the rollback has nothing left to undo; if any step threw, it
         // discards every change made so far before the connection closes.
         connection.rollback();
         connection.close();
      }
   }
   
   private boolean equals(String s1, String s2)
   {
      // Treating null as "" lets a table null match a listing entry whose field was blank, since
      // User stores an empty slac as null.
      s1 = s1 == null ? "" : s1;
      s2 = s2 == null ? "" : s2;
      return s1.equals(s2);
   }
   
   private void readNameList() throws MalformedURLException, IOException
   {
      URL url = new URL( System.getProperty("directory.url", "https://directory.example/cgi-prot/short_numlist"));
      URLConnection connection = url.openConnection();
      // The Authorization header carries directory.user and directory.password joined by a colon;
      // an unset property contributes the text "null".
      String encoded = Base64Encoder.toBase64String((System.getProperty("directory.user")+":"+System.getProperty("directory.password")).getBytes());
      connection.setRequestProperty("Authorization", "Basic "+encoded);
      BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
      try
      {
         // Toss first 3 lines
         reader.readLine();
         reader.readLine();
         reader.readLine();
         for(;;)
         {
            String line = reader.readLine();
            if (line == null) break;
            // Fixed-width columns: name in characters 0-24, id in 26-38, slac in 40-48 and e-mail
            // from 76 on. A line shorter than 76 characters throws
            // StringIndexOutOfBoundsException.
            String name = line.substring(0,25).trim();
            String user = line.substring(26,39).trim();
            String slac = line.substring(40,49).trim();
            String collab = line.substring(50,75).trim();
            String email = line.substring(76).trim();
            
            // Only the first and last words are kept: "Ann Marie Lee" gives "Ann" and "Lee", and a
            // one-word name fills both. A later line with the same id replaces the earlier entry.
            String[] names = name.split("\\s+");
            idToUserMap.put( user, new User( user, slac, names[0], names[names.length-1], email ) );
         }
      }
      finally
      {
         reader.close();
      }
   }
   private class User
   {
      private final String id;
      private final String slac;
      private final String firstName;
      private final String lastName;
      private final String email;
      User( String id, String slac, String first, String last, String email )
      {
         this.id = id;
         // An empty slac field is stored as null.
         this.slac = slac.length()==0 ? null : slac;
         this.firstName = first;
         this.lastName = last;
         this.email = email;
      }
      public String getId()
      {
         return id;
      }
      public String getFirstName()
      {
         return firstName;
      }
      public String getLastName()
      {
         return lastName;
      }
      public String getEmail()
      {
         return email;
      }
      public String getSLAC()
      {
         return slac;
      }
   }
}
