<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="sql" uri="http://java.sun.com/jsp/jstl/sql" %>
<%-- the user's group ids, one per line --%>
<sql:query var="result" dataSource="jdbc/groupmanager">
  select group_id from profile_ug where user_id = ? order by group_id
  <sql:param value="${param.user}"/>
</sql:query>
<c:forEach var="group" items="${result.rows}">${group.group_id}<%= "\n" %></c:forEach>
