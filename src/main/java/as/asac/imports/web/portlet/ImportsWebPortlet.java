/*
 * Handles the view's importData action. It builds a ServiceContext that carries only the current
 * company and user, then empties the shared error list. It then passes the six form fields, a date
 * format of the exports' pattern, the theme display and the portlet preferences to
 * PerfilContratanteUtil.importData, which performs the whole import into the scope group.
 */
package as.asac.imports.web.portlet;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.portlets.PerfilContratanteUtil;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;

import org.osgi.service.component.annotations.Component;

/**
 * Imports the "perfil de contratante" exports posted by the view's form into the scope group.
 */
@Component(
	property = {
		"com.liferay.portlet.display-category=category.tools",
		"javax.portlet.display-name=Imports",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=" + ImportsWebPortletKeys.IMPORTS_WEB,
		"javax.portlet.security-role-ref=administrator"
	},
	service = Portlet.class
)
public class ImportsWebPortlet extends MVCPortlet {
	public void importData(ActionRequest actionRequest, ActionResponse actionResponse) {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		// A fresh ServiceContext keeps its defaults except for company and user, so groups,
		// permissions and dates come from what the import itself sets.
		ServiceContext serviceContext = new ServiceContext();

		serviceContext.setCompanyId(themeDisplay.getCompanyId());
		serviceContext.setUserId(themeDisplay.getUserId());

		// The list is static and shared by every import, so clearing it here keeps the view from
		// listing errors of an earlier run alongside this one's.
		ImportsUtil.importErrors.clear();

		// ParamUtil.getString gives a blank string for a missing field, so an absent backupPath or
		// export reaches the import as "" and never as null.
		PerfilContratanteUtil.importData(themeDisplay.getScopeGroupId(), ParamUtil.getString(actionRequest, "types"),
				ParamUtil.getString(actionRequest, "procedures"), ParamUtil.getString(actionRequest, "documents"),
				ParamUtil.getString(actionRequest, "contracts"), ParamUtil.getString(actionRequest, "authorities"),
				ParamUtil.getString(actionRequest, "backupPath"),
				DateFormatFactoryUtil.getSimpleDateFormat(ImportsWebPortletKeys.DATE_PATTERN), themeDisplay,
				actionRequest.getPreferences(), serviceContext);
	}
}
