package org.velbelio.groupmanager.update;

import java.util.Base64;

public class Base64Encoder
{
   /**
    * @return The bytes in standard Base64
    */
   public static String toBase64String( byte[] bytes )
   {
      return Base64.getEncoder().encodeToString( bytes );
   }
}
