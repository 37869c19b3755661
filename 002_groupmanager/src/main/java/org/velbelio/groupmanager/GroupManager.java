/*
 * Queries a remote group service over HTTP. Each public method fills a URL template under BASE_URL
 * with URL-encoded arguments, reads the response and turns it into a boolean, a UserInfo or a list
 * of lines. Single answers come from getStringFromURL, which returns the first non-blank line,
 * while getGroupsForUser goes through getLineListFromURL; both wrap I/O failures in
 * RuntimeException. Null arguments short-circuit to false or null without sending a request.
 */
package org.velbelio.groupmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupManager
{
   // The group service's address, from system property groupmanager.url
   private static final String BASE_URL = System.getProperty( "groupmanager.url", "http://groups.example/GroupManager" );
   /**
    * {0} and {1} are MessageFormat placeholders filled by the public methods; the base URL is
    * fixed when the class loads, so setting the property later has no effect.
    */
   private static final String IS_USER_IN_GROUP_URL = BASE_URL + "/isUserInGroup.jsp?user={0}&group={1}";
   private static final String USER_INFO_URL = BASE_URL + "/getUserInfo.jsp?user={0}";
   private static final String GROUPS_FOR_USER_URL = BASE_URL + "/getGroupsForUser.jsp?user={0}&mode={1}";
   /**
    * A match needs at least three colons, and the groups are greedy, so extra fields shift into
    * the first group: "a:b:c:d:e" gives first "a:b", last "c", email "d".
    */
   private static final Pattern USER_INFO_PATTERN = Pattern.compile( "(.*):(.*):(.*):.*");
   
   public static boolean isUserInGroup( String user, String group )
   {
      if ( user==null || group==null ) return false;
      String result = getStringFromURL(MessageFormat.format( IS_USER_IN_GROUP_URL, new Object[] { encode(user), encode(group) } ));
      // This is true only when the first non-blank response line is "true" in any letter case; the
      // line is not trimmed, so " true" yields false.
      return Boolean.parseBoolean(result);
   }
   public static UserInfo getUserInfo( String user )
   {
      if (user==null) return null;
      String result = getStringFromURL( MessageFormat.format( USER_INFO_URL, new Object[] {encode(user)} ) );
      return new UserInfoImplementation( result );
   }
   public static List getGroupsForUser( String user, String mode )
   {
      if (user==null || mode==null)  return null;
      // Returns the response lines up to the first blank line or the end of the stream, which may
      // be an empty list.
      return getLineListFromURL( MessageFormat.format( GROUPS_FOR_USER_URL, new Object[] { encode(user), encode(mode) } ) );
   }
   // Encodes a value for use as a URL query parameter
   private static String encode( String value )
   {
      try
      {
         // Spaces become '+' and reserved characters are percent-escaped, so "a b&c" becomes
         // "a+b%26c" and cannot split the query string. UTF-8 is supported on every Java platform,
         // so the catch only satisfies the checked exception.
         return URLEncoder.encode( value, "UTF-8" );
      }
      catch( UnsupportedEncodingException ex )
      {
         throw new RuntimeException(ex);
      }
   }
   private static String getStringFromURL( String url )
   {
      try
      {
         URL u = new URL( url );
         BufferedReader reader = new BufferedReader( new InputStreamReader( u.openStream() ) );
         try {
            String line;
            // Blank lines before the answer are skipped; reaching the end of the stream before any
            // non-blank line counts as an error.
            while ( true )
            {
               line = reader.readLine();
               if (line==null) throw new IOException("Empty response");
               if (line.length()!=0) break;
            }
            return line;
         }
         finally
         {
            reader.close();
         }
      }
      catch( IOException ex )
      {
         throw new RuntimeException("Error reading url: "+url,ex);
      }      
   }
   private static List getLineListFromURL( String url )
   {
      ArrayList list = new ArrayList();
      try
      {
         URL u = new URL( url );
         BufferedReader reader = new BufferedReader( new InputStreamReader( u.openStream() ) );
         try {
            String line;
            while ( true )
            {
               line = reader.readLine();
               // A blank line ends the list even if more lines follow it.
               if (line==null || line.length()==0) break;
               list.add(line);
            }
            return list;
         }
         finally
         {
            reader.close();
         }
      }
      catch( IOException ex )
      {
         throw new RuntimeException("Error reading url: "+url,ex);
      }      
   }
   private static class UserInfoImplementation implements UserInfo
   {
      private String firstName;
      private String lastName;
      private String email;
      /**
       * Parses the single response line; a line the pattern does not match throws, so no UserInfo
       * is built from a malformed answer.
       */
      UserInfoImplementation( String result )
      {
         Matcher matcher = USER_INFO_PATTERN.matcher( result );
         if ( !matcher.matches() )
         {
            throw new RuntimeException("Unexpected response: "+result);
         }
         firstName = matcher.group(1);
         lastName = matcher.group(2);
         email = matcher.group(3);         
      }
      public String getFirstName()
      {
         return firstName;
      }
      public String getLastName()
      {
         return lastName;
      }
      public String getFullName()
      {
         return firstName + " " + lastName;
      }
      public String getEMail()
      {
         return email;
      }
      public String toString()
      {
         return "name="+getFirstName()+" "+getLastName()+" email="+getEMail();
      }
   }
}
