<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.velbelio.base.web.refresh.filter.RefreshPreferencesBean" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ taglib prefix="p" uri="urn:velbelio:preferences" %>
<jsp:useBean id="refresh" class="org.velbelio.base.web.refresh.filter.RefreshPreferencesBean" scope="session"/>
<c:if test="${!empty param.dateFormat}"><c:set var="dateFormat" value="${param.dateFormat}" scope="session"/></c:if>
<c:if test="${!empty param.timeZone}"><c:set var="timeZone" value="${param.timeZone}" scope="session"/></c:if>
<html>
<head><title>Example</title></head>
<body>
<p>Logged in: <b id="user">${empty sessionScope.userName ? 'nobody' : sessionScope.userName}</b>
  (<a href="index.jsp?login=true">log in</a> | <a href="index.jsp?login=false">log out</a>)</p>

<h2>Refresh</h2>
<p:preferences name="refresh" title="Save" savePreferences="${!empty param.UpdatePreferences}">
  <c:catch var="error"><jsp:setProperty name="refresh" property="refreshRate"/></c:catch>
  <tr><td>Refresh every <input name="refreshRate" value="${sessionScope.refresh.refreshRate}"/> seconds
    <c:if test="${!empty error}">(${error.rootCause.cause.message})</c:if></td></tr>
</p:preferences>
<%
    RefreshPreferencesBean preferences = (RefreshPreferencesBean) session.getAttribute("refresh");
    if (preferences.getRefreshRate() > 0) {
        response.setHeader("Refresh", String.valueOf(preferences.getRefreshRate()));
    }
    List<Map<String, Long>> times = new ArrayList<>();
    for (long time : new long[] {1162108800000L, System.currentTimeMillis(), -1L}) {
        times.add(Collections.singletonMap("time", time));
    }
    request.setAttribute("times", times);
%>

<h2>Times</h2>
<form>
  Date format <input name="dateFormat" value="${empty sessionScope.dateFormat ? '%d/%b/%Y %H:%M:%S' : sessionScope.dateFormat}"/>
  Time zone <input name="timeZone" value="${empty sessionScope.timeZone ? 'UTC' : sessionScope.timeZone}"/>
  <input type="submit" value="Show"/>
</form>
<display:table name="${times}" id="row">
  <display:column property="time" title="Time" decorator="org.velbelio.base.web.utils.TimeDecorator"/>
</display:table>

<p><a href="data.jsp?application=Monitoring">Data of Monitoring</a></p>
</body>
</html>
