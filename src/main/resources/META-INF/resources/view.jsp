<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<%@ page import="as.asac.imports.web.model.ImportError" %><%@
page import="as.asac.imports.web.util.ImportsUtil" %><%@
page import="com.liferay.portal.kernel.util.HtmlUtil" %>

<portlet:defineObjects />

<portlet:actionURL name="importData" var="importDataURL" />

<form action="<%= importDataURL %>" method="post">
	<p><label>backupPath <input name="<portlet:namespace />backupPath" type="text" /></label></p>

	<%
	for (String name : new String[] {"authorities", "types", "procedures", "contracts", "documents"}) {
	%>

		<p><label><%= name %> (JSON) <textarea name="<portlet:namespace /><%= name %>"></textarea></label></p>

	<%
	}
	%>

	<button type="submit">Import</button>
</form>

<ul>

	<%
	for (ImportError importError : ImportsUtil.importErrors) {
	%>

		<li><%= HtmlUtil.escape(importError.toString()) %></li>

	<%
	}
	%>

</ul>
