/*
 * Registered for the Imports portlet by its name, this action only names the JSP of the
 * configuration screen. Saving the submitted values is left to DefaultConfigurationAction, and the
 * import action later reads them back from the request's preferences.
 */
package as.asac.imports.web.portlet.action;

import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;

/**
 * Stores the portlet's preferences contractsStructureId and perfilRootFolderId.
 */
@Component(
	property = "javax.portlet.name=" + ImportsWebPortletKeys.IMPORTS_WEB, service = ConfigurationAction.class
)
public class ImportsWebConfigurationAction extends DefaultConfigurationAction {
	@Override
	public String getJspPath(HttpServletRequest httpServletRequest) {
		return "/configuration.jsp";
	}
}
