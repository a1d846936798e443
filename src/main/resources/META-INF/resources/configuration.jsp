<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/portlet" prefix="liferay-portlet" %>

<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>

<portlet:defineObjects />

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<form action="<%= configurationActionURL %>" method="post">
	<input name="<portlet:namespace />cmd" type="hidden" value="update" />

	<%
	for (String name : new String[] {"contractsStructureId", "perfilRootFolderId"}) {
	%>

		<p><label><%= name %> <input name="<portlet:namespace />preferences--<%= name %>--" type="text" value="<%= HtmlUtil.escapeAttribute(portletPreferences.getValue(name, "")) %>" /></label></p>

	<%
	}
	%>

	<button type="submit">Save</button>
</form>
