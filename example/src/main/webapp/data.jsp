<%@ page contentType="text/html; charset=UTF-8" import="org.velbelio.base.web.datainfo.util.*, org.velbelio.base.web.datainfo.filter.DataInfoFilter" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<% if (!DataInfoFilter.applications().isValidApplication(request.getParameter("application"))) { %>
<html><body><p>No application <c:out value="${param.application}"/></p></body></html>
<% return; } %>
<jsp:useBean id="dataInfo" class="org.velbelio.base.web.datainfo.bean.DataInfoBean"/>
<jsp:setProperty name="dataInfo" property="loadData" param="application"/>
<jsp:useBean id="dataGrouping" class="org.velbelio.base.web.datainfo.bean.DataGroupingBean"/>
<jsp:setProperty name="dataGrouping" property="dataInfoBean" value="${dataInfo}"/>
<jsp:setProperty name="dataGrouping" property="loadData" param="application"/>
<jsp:useBean id="dataLinking" class="org.velbelio.base.web.datainfo.bean.DataLinkingBean"/>
<jsp:setProperty name="dataLinking" property="dataGroupingBean" value="${dataGrouping}"/>
<jsp:setProperty name="dataLinking" property="loadData" param="application"/>
<%
    String export = request.getParameter("export");
    if ("datainfo".equals(export)) {
        DataInfoUtils.toXML(dataInfo, "", response, null);
        return;
    } else if ("datagrouping".equals(export)) {
        DataGroupingUtils.toXML(dataGrouping, "", "", response);
        return;
    } else if ("datalinking".equals(export)) {
        DataLinkingUtils.toXML(dataLinking, "", "", response);
        return;
    }
    pageContext.setAttribute("rows", DataInfoUtils.dataList(dataInfo, "", null));
    pageContext.setAttribute("groups", DataGroupingUtils.dataList(dataGrouping, "", ""));
    pageContext.setAttribute("links", DataLinkingUtils.dataList(dataLinking, "", "", null));
%>
<html>
<head><title>${param.application}</title></head>
<body>
<h1>${param.application}</h1>
<h2>Data (${dataInfo.dataCount})</h2>
<table>
  <tr><th>Name</th><th>Title</th><th>Path</th><th>Type</th></tr>
  <c:forEach var="row" items="${rows}">
    <tr><td>${row.name}</td><td>${row.title}</td><td>${row.path}</td><td>${row.type}</td></tr>
  </c:forEach>
</table>
<h2>Groups</h2>
<ul>
  <c:forEach var="group" items="${groups}">
    <li>${group.path} (${group.owner}):
      <c:forEach var="data" items="${group.data()}">${data.name} </c:forEach></li>
  </c:forEach>
</ul>
<h2>Links</h2>
<ul>
  <c:forEach var="link" items="${links}">
    <li>${link.linkName} from ${link.originName} to ${link.endApplication}: ${link.dataString()}</li>
  </c:forEach>
</ul>
<p>Export as XML:
  <a href="data.jsp?application=${param.application}&amp;export=datainfo">data</a>,
  <a href="data.jsp?application=${param.application}&amp;export=datagrouping">groups</a>,
  <a href="data.jsp?application=${param.application}&amp;export=datalinking">links</a></p>
</body>
</html>
