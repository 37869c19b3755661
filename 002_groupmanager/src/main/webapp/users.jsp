<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="sql" uri="http://java.sun.com/jsp/jstl/sql" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<sql:query var="users" dataSource="jdbc/groupmanager">
  select user_name, first_name, last_name, email from profile_user
</sql:query>
<html>
<head><title>Users</title></head>
<body>
<h1>Users</h1>
<display:table name="${users.rows}" id="user" decorator="org.velbelio.groupmanager.web.decorator.Decorator" defaultsort="1">
  <display:column property="name" title="Name" sortable="true"/>
  <display:column property="user_name" title="User"/>
  <display:column property="email" title="E-mail"/>
  <display:column property="links" title=""/>
</display:table>
</body>
</html>
