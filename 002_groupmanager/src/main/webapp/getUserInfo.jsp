<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="sql" uri="http://java.sun.com/jsp/jstl/sql" %>
<%-- one line first:last:email:slac_username --%>
<sql:query var="result" dataSource="jdbc/groupmanager">
  select first_name, last_name, email, slac_username from profile_user where user_name = ?
  <sql:param value="${param.user}"/>
</sql:query>
<c:forEach var="user" items="${result.rows}">${user.first_name}:${user.last_name}:${user.email}:${user.slac_username}</c:forEach>
