// Stand-in of the host, Liferay Portal: compiled for the tests and the start command only.

package stubs;

import as.asac.imports.web.portlet.ImportsWebPortlet;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.nio.file.Files;
import java.nio.file.Path;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;

/**
 * Stands in for a site of the portal and its page with the portlet: a group of a company, a user,
 * the contracts structure, the root folder of the imported files, the portlet's preferences as its
 * configuration stores them, and the request that the portal hands to the portlet's action.
 */
public class Site {
	/**
	 * The fields of the contracts structure: the keys that importContracts fills, the document
	 * fields among them, and the document fieldsets that importDocuments rewrites.
	 */
	public static final String CONTRACT_FIELDS = "title expedient classification description notices " +
		"formOfAdjudication newMediaAnnouncement guaranteeLodged iva typeOfBidding timeOfExecution " +
		"remissionDoueDate publishDoueDate publishBoeDate publishBopDate publishBoaDate startOffersDate " +
		"endOffersDate openingOffersDate openingOffersPlace publishWebDate publishWebDateOrig publishWeb " +
		"adjudicationDate adjudicationPublishDate adjudicationShowPublishDate adjudicationPrice adjudicationIVA " +
		"adjudicationPublishBOE adjudicationDocumentsRank contractCPV contractNewMediaAnnouncement " +
		"contractPurchaser contractFormalizationDate contractPublishDate contractEstimatedValue contractAmountNet " +
		"contractAmountTotal contractCriteria contractPublish desistedDate desistedReason folderId";

	public static final String DOCUMENT_FIELDS = "project specificationTechnical specificationAdministrative " +
		"openingEnvelopeB openingEnvelopeC adjudication contract desistedDocument";

	public static final String[] EXPORTS = {"authorities", "types", "procedures", "contracts", "documents"};

	public final long companyGroupId = Portal.nextId();
	public final long groupId = Portal.nextId();
	public final PortletPreferences preferences = Portal.service(PortletPreferences.class, new Preferences());
	public final DDMStructure structure;
	public final ThemeDisplay themeDisplay = new ThemeDisplay();
	public final long userId = Portal.nextId();

	public Site() throws Exception {
		Portal.start();

		themeDisplay.setCompany(Model.of(Company.class, "companyId", Portal.nextId(), "groupId", companyGroupId));
		themeDisplay.setScopeGroupId(groupId);
		themeDisplay.setUser(Model.of(User.class, "userId", userId));

		DDMForm ddmForm = new DDMForm();

		ddmForm.setDefaultLocale(LocaleUtil.getDefault());

		for (String name : CONTRACT_FIELDS.split(" ")) {
			ddmForm.addDDMFormField(_field(name, "text"));
		}

		for (String name : DOCUMENT_FIELDS.split(" ")) {
			ddmForm.addDDMFormField(_field(name, "document_library"));
		}

		DDMFormField licitacion = _field("Licitacion", "fieldset");
		DDMFormField otrosDocumentos = _field("OtrosDocumentos", "fieldset");

		otrosDocumentos.addNestedDDMFormField(_field("Documento", "document_library"));
		otrosDocumentos.addNestedDDMFormField(_field("DocumentoNombre", "text"));
		licitacion.addNestedDDMFormField(otrosDocumentos);
		ddmForm.addDDMFormField(licitacion);

		structure = Journal.addStructure(groupId, ddmForm, "CONTRACT");

		ServiceContext serviceContext = new ServiceContext();

		Folder rootFolder = DLAppLocalServiceUtil.addFolder(
			null, userId, groupId, 0, "Perfil de contratante", "", serviceContext);

		preferences.setValue("contractsStructureId", String.valueOf(structure.getStructureId()));
		preferences.setValue("perfilRootFolderId", String.valueOf(rootFolder.getFolderId()));
	}

	/**
	 * Posts the portlet's import form as the portal does: backupPath and the five exports that lie in
	 * the backup folder as authorities.json, types.json, ...
	 */
	public void postImportForm(Path backupPath) throws Exception {
		Map<String, String> parameters = new HashMap<>();

		parameters.put("backupPath", backupPath.toString());

		for (String name : EXPORTS) {
			Path path = backupPath.resolve(name + ".json");

			if (Files.exists(path)) {
				parameters.put(name, Files.readString(path));
			}
		}

		postImportForm(parameters);
	}

	public void postImportForm(Map<String, String> parameters) {
		Request request = new Request();

		request.attributes.put(WebKeys.THEME_DISPLAY, themeDisplay);
		request.parameters.putAll(parameters);
		request.preferences = preferences;

		new ImportsWebPortlet().importData(Portal.service(ActionRequest.class, request), null);
	}

	public static class Preferences {
		/**
		 * A null key gives back the default in this stub, unlike javax.portlet.PortletPreferences,
		 * whose getValue throws IllegalArgumentException for a null key.
		 */
		public String getValue(String key, String def) {
			return values.getOrDefault(key, def);
		}

		/**
		 * The value is stored at once, with no read-only check and no null-key check, unlike the
		 * portlet API, where setValue can throw ReadOnlyException and throws
		 * IllegalArgumentException for a null key.
		 */
		public void setValue(String key, String value) {
			values.put(key, value);
		}

		public final Map<String, String> values = new HashMap<>();
	}

	public static class Request {
		/**
		 * A null name gives null in this stub, unlike the portlet API, whose getAttribute throws
		 * IllegalArgumentException for a null name.
		 */
		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		/**
		 * A null name likewise gives null here instead of IllegalArgumentException, and each
		 * parameter holds a single value only.
		 */
		public String getParameter(String name) {
			return parameters.get(name);
		}

		public PortletPreferences getPreferences() {
			return preferences;
		}

		public final Map<String, Object> attributes = new HashMap<>();
		public final Map<String, String> parameters = new HashMap<>();
		public PortletPreferences preferences;
	}

	private static DDMFormField _field(String name, String type) {
		DDMFormField ddmFormField = new DDMFormField(name, type);

		ddmFormField.setIndexType("keyword");
		ddmFormField.setProperty("fieldReference", name);

		return ddmFormField;
	}
}
