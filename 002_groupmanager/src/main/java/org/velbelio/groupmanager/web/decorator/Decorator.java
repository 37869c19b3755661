/*
 * Supplies computed columns for a displaytag table whose rows are Maps: fixed "Del" link text, and
 * a Name built from first_name and last_name that prints as "first last" but sorts by last name,
 * then first name.
 */
package org.velbelio.groupmanager.web.decorator;

import java.util.Map;

import org.displaytag.decorator.TableDecorator;

public class Decorator extends TableDecorator
{
   public String getLinks()
   {
      return "Del";
   }
   public Object getName()
   {
      Map map = (Map) getCurrentRowObject();
      // A row lacking either key throws NullPointerException.
      return new Name( map.get("first_name").toString(), map.get("last_name").toString() );
   }
   private static class Name implements Comparable<Name>
   {
      private String first;
      private String last;
      Name( String first, String last )
      {
         this.first = first;
         this.last = last;
      }
      public String toString()
      {
         return first+" "+last;
      }
      public int compareTo( Name other )
      {
         int c = last.compareTo( other.last );
         if ( c==0 ) c = first.compareTo( other.first );
         return c;
      }
   }
}
