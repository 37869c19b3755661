<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="sql" uri="http://java.sun.com/jsp/jstl/sql" %>
<sql:query var="result" dataSource="jdbc/groupmanager">
  select count(*) as members from profile_ug where user_id = ? and group_id = ?
  <sql:param value="${param.user}"/>
  <sql:param value="${param.group}"/>
</sql:query>
${result.rows[0].members > 0}
