/*
 * Read-only view of a user's first name, last name, full name and e-mail address.
 */
package org.velbelio.groupmanager;

public interface UserInfo
{
   String getFirstName();
   String getLastName();
   String getFullName();
   String getEMail();
}
