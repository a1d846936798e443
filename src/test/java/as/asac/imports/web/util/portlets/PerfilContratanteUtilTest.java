/*
 * Drives PerfilContratanteUtil, both through the whole import and step by step, against the Site,
 * Assets, Journal and DocumentLibrary classes of the stubs package, using the JSON exports and
 * files under stubs/sample. Each test starts from a new Site and an emptied
 * ImportsUtil.importErrors. The private helpers read back vocabularies, categories, articles and
 * file entries of site.groupId from the static maps of those classes, and parse article content
 * with dom4j to pick field values by field-reference.
 */
package as.asac.imports.web.util.portlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Assets;
import stubs.DocumentLibrary;
import stubs.Journal;
import stubs.Site;

/**
 * Runs the import through the stand-in portal of stubs/, on the sample backup of stubs/sample.
 */
class PerfilContratanteUtilTest {
	/**
	 * serviceContext takes the user of the new site. The error list is static, so it is emptied
	 * for each test.
	 */
	@BeforeEach
	void setUp() throws Exception {
		site = new Site();

		serviceContext.setUserId(site.userId);

		ImportsUtil.importErrors.clear();
	}

	@Test
	void importActionImportsTheBackup() throws Exception {
		// Runs the whole sample once, then checks the three vocabularies, both article titles, and
		// the categories and attached document of the Reforma article.
		site.postImportForm(SAMPLE);

		assertEquals(Arrays.asList("Alcaldía", "Local Government Board"), _categoryNames("Organo Contratante"));
		assertEquals(Arrays.asList("Obras", "Servicios", "Suministros"), _categoryNames("Tipos"));
		assertEquals(Arrays.asList("Abierto", "Negociado sin publicidad"), _categoryNames("Procedimientos"));
		assertEquals(Arrays.asList("Reforma del mercado municipal", "Suministro de mobiliario escolar"), _titles());
		// Helpers sort names, so these lists don't depend on the order in which categories were
		// assigned.
		assertEquals(Arrays.asList("Abierto", "Alcaldía", "Obras"), _articleCategoryNames(_article("Reforma")));
		assertEquals(Arrays.asList("anexo.pdf"), _values(_article("Reforma"), "DocumentoNombre"));
		// The collected errors are the failure message, so a failing run shows what went wrong.
		assertTrue(ImportsUtil.importErrors.isEmpty(), ImportsUtil.importErrors.toString());
	}

	@Test
	void importActionWithoutStructureIdImportsNothing() throws Exception {
		// With a blank structure id, nothing is imported at all, not even the type categories.
		site.preferences.setValue("contractsStructureId", "");

		site.postImportForm(SAMPLE);

		assertEquals(Collections.emptyList(), _categoryNames("Tipos"));
		assertEquals(Collections.emptyList(), _titles());
	}

	@Test
	void importActionRerunAddsNothing() throws Exception {
		site.postImportForm(SAMPLE);

		// _counts joins the sizes of the four maps. An equal string after the second run shows
		// that the rerun found everything through the registry and added nothing.
		String counts = _counts();

		site.postImportForm(SAMPLE);

		assertEquals(counts, _counts());
	}

	@Test
	void importContractingAuthorities() throws Exception {
		PerfilContratanteUtil.importContractingAuthorities(site.userId, site.groupId, site.companyGroupId,
			_sample("authorities"), dateFormat, false, serviceContext);

		assertEquals(Arrays.asList("Alcaldía", "Local Government Board"), _categoryNames("Organo Contratante"));
		// Old id 1 of the authorities export resolves through the registry to Alcaldía.
		assertEquals("Alcaldía", _registeredCategory(PerfilContratanteUtil.contractingAuthorityClassName, 1));
	}

	@Test
	void importTypes() throws Exception {
		PerfilContratanteUtil.importTypes(site.userId, site.groupId, site.companyGroupId, _sample("types"),
			dateFormat, false, serviceContext);

		assertEquals(Arrays.asList("Obras", "Servicios", "Suministros"), _categoryNames("Tipos"));
		// Old type id 3 resolves to Suministros.
		assertEquals("Suministros", _registeredCategory(PerfilContratanteUtil.contractingTypeClassName, 3));

		AssetVocabulary assetVocabulary = _vocabulary("Tipos");

		// The test expects the vocabulary's registry entry to use the vocabulary's own id as its
		// old id.
		assertEquals(assetVocabulary, RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {site.groupId},
			String.valueOf(assetVocabulary.getVocabularyId()), AssetVocabulary.class.getName()));
	}

	@Test
	void importProcedures() throws Exception {
		PerfilContratanteUtil.importProcedures(site.userId, site.groupId, site.companyGroupId, _sample("procedures"),
			dateFormat, false, serviceContext);

		assertEquals(Arrays.asList("Abierto", "Negociado sin publicidad"), _categoryNames("Procedimientos"));
		assertEquals("Abierto", _registeredCategory(PerfilContratanteUtil.contractingProcedureClassName, 1));
	}

	@Test
	void importTypesFindsTypesRegisteredInTheCompanyGroup() throws Exception {
		// Types are imported into the company group first, then into the site. The second run
		// finds them through the company group's entries, so the site gets no Tipos vocabulary,
		// yet a lookup over both groups still resolves old id 1 to Obras.
		PerfilContratanteUtil.importTypes(site.userId, site.companyGroupId, site.companyGroupId, _sample("types"),
			dateFormat, false, serviceContext);
		PerfilContratanteUtil.importTypes(site.userId, site.groupId, site.companyGroupId, _sample("types"),
			dateFormat, false, serviceContext);

		assertEquals(Collections.emptyList(), _categoryNames("Tipos"));
		assertEquals("Obras", _registeredCategory(PerfilContratanteUtil.contractingTypeClassName, 1));
	}

	@Test
	void importContracts() throws Exception {
		// Categories come first, so the contracts can be tagged with their authority, type and
		// procedure.
		_importCategories();
		_importContracts(_sample("contracts"));

		JournalArticle journalArticle = _article("Reforma");

		assertEquals(Arrays.asList("Abierto", "Alcaldía", "Obras"), _articleCategoryNames(journalArticle));
		assertEquals(Arrays.asList("OB-2016/04"), _values(journalArticle, "expedient"));
		// Date fields are written back in the exports' pattern, as text.
		assertEquals(Arrays.asList("2016-03-21 14:00:00"), _values(journalArticle, "endOffersDate"));
		assertEquals(dateFormat.parse("2016-03-01 09:00:00"), journalArticle.getDisplayDate());

		Map<String, Object> fileEntry = _fileEntry("proyecto.pdf");

		// A document field holds the JSON of DLFileEntryUtil.convertDLFileEntryToJson, with its
		// numbers as strings and its keys in that order.
		assertEquals("{\"classPK\":\"" + fileEntry.get("fileEntryId") + "\",\"groupId\":\"" + site.groupId +
			"\",\"title\":\"proyecto.pdf\",\"type\":\"document\",\"uuid\":\"" + fileEntry.get("uuid") + "\"}",
			_values(journalArticle, "project").get(0));
		// The file goes into a folder named after the contract id, 101.
		assertEquals("101", DocumentLibrary.folders.get(fileEntry.get("folderId")).get("name"));
		// A contract without that file keeps the field with an empty value; the element is not
		// dropped.
		assertEquals(Arrays.asList(""), _values(_article("Suministro"), "specificationAdministrative"));
	}

	@Test
	void importContractsSkipsDeletedContracts() throws Exception {
		// A row flagged contractDelete is skipped without adding an error.
		_importContracts(JSONFactoryUtil.createJSONArray(
			"[{\"contractingContractId\": 7, \"title\": \"Anulado\", \"contractDelete\": \"true\"}]"));

		assertEquals(Collections.emptyList(), _titles());
		assertTrue(ImportsUtil.importErrors.isEmpty());
	}

	@Test
	void importContractsRejectsFilesOutsideThePortletsFolder(@TempDir Path backupPath) throws Exception {
		// One file sits inside portlets/. The other two are reachable only by climbing out of it
		// with "..".
		for (String path : new String[] {"portlets/c/dentro.pdf", "portlets2/fuera.pdf", "fuera.pdf"}) {
			Files.createDirectories(backupPath.resolve(path).getParent());
			Files.writeString(backupPath.resolve(path), path);
		}

		// The project path stays inside backupPath/portlets and is imported. The contract path
		// leaves through "../" and the adjudication path through "c/../../", so both fields stay
		// empty and no fuera.pdf entry exists.
		PerfilContratanteUtil.importContracts(site.userId, site.groupId, site.companyGroupId, _rootFolderId(),
			JSONFactoryUtil.createJSONArray("[{\"contractingContractId\": 8, \"title\": \"T\", \"project\": " +
				"\"c/dentro.pdf\", \"contract\": \"../portlets2/fuera.pdf\", \"adjudication\": \"c/../../fuera.pdf\"}]"),
			_structureId(), dateFormat, backupPath.toString(), false, serviceContext);

		JournalArticle journalArticle = _article("T");

		assertTrue(_values(journalArticle, "project").get(0).contains("dentro.pdf"));
		assertEquals(Arrays.asList(""), _values(journalArticle, "contract"));
		assertEquals(Arrays.asList(""), _values(journalArticle, "adjudication"));
		assertNull(_fileEntry("fuera.pdf"));
	}

	@Test
	void importDocuments() throws Exception {
		_importCategories();
		_importContracts(_sample("contracts"));
		// Documents attach to the articles that the contracts import created, so both earlier
		// steps must run first.
		_importDocuments(_sample("documents"));

		JournalArticle journalArticle = _article("Reforma");

		assertEquals(Arrays.asList("anexo.pdf"), _values(journalArticle, "DocumentoNombre"));
		assertTrue(_values(journalArticle, "Documento").get(0).contains(
			"\"uuid\":\"" + _fileEntry("anexo.pdf").get("uuid") + "\""));
		assertEquals(Arrays.asList("Abierto", "Alcaldía", "Obras"), _articleCategoryNames(journalArticle));
		// The test expects the documents import to set the article's modified date and to give its
		// asset entry priority 1.
		assertEquals(dateFormat.parse("2016-04-02 12:00:00"), journalArticle.getModifiedDate());
		assertEquals(1, _assetEntry(journalArticle).getPriority());
		assertEquals(Arrays.asList("pliego.pdf"), _values(_article("Suministro"), "DocumentoNombre"));
		// No file entry titled borrador.pdf is expected after the import.
		assertNull(_fileEntry("borrador.pdf"));
	}

	@Test
	void importDocumentsAddsOneFieldsetPerDocumentAndDropsHiddenOnes() throws Exception {
		// Categories are left out; only the document fieldsets are checked here.
		_importContracts(_sample("contracts"));

		// A visibility of true and a visibility of 1 both count as visible.
		JSONArray documents = JSONFactoryUtil.createJSONArray(
			"[{\"contractingContractId\": 101, \"path_\": \"perfilcontratante/101/anexo.pdf\", \"visibility\": true}," +
				"{\"contractingContractId\": 101, \"path_\": \"perfilcontratante/101/contrato.pdf\", \"visibility\": 1}]");

		_importDocuments(documents);

		assertEquals(Arrays.asList("anexo.pdf", "contrato.pdf"), _values(_article("Reforma"), "DocumentoNombre"));
		// Each document adds its own OtrosDocumentos fieldset under Licitacion, so two documents
		// give two fieldsets.
		assertEquals(2, _nodes(_article("Reforma"), "dynamic-element[@field-reference='Licitacion']/" +
			"dynamic-element[@field-reference='OtrosDocumentos']").size());

		List<Node> dynamicElements = _nodes(_article("Reforma"), "dynamic-element");
		Set<String> instanceIds = new HashSet<>();

		for (Node node : dynamicElements) {
			instanceIds.add(((Element) node).attributeValue("instance-id"));
		}

		// Every dynamic-element must carry an instance-id, and no two may share one, even across
		// repeated fieldsets.
		assertFalse(instanceIds.contains(null));
		assertEquals(dynamicElements.size(), instanceIds.size());

		// Hiding the first document and importing again removes its fieldset, leaving contrato.pdf
		// alone.
		documents.getJSONObject(0).put("visibility", false);

		_importDocuments(documents);

		assertEquals(Arrays.asList("contrato.pdf"), _values(_article("Reforma"), "DocumentoNombre"));
	}

	@Test
	void getFolder() throws Exception {
		// The folder lives in the site group, but its registry entry, old id 55, is in the company
		// group.
		Folder folder = DLAppLocalServiceUtil.addFolder(null, site.userId, site.groupId, 0, "F", "", serviceContext);

		RegistryEntryLocalServiceUtil.addRegistryEntry(site.companyGroupId, "55", String.valueOf(folder.getFolderId()),
			folder.getFolderId(), "", DLFolder.class.getName(), "", serviceContext);

		long[] groupIds = {site.groupId, site.companyGroupId};

		// The folder id comes back as a string. An unknown old id, or a group list without the
		// company group, gives "".
		assertEquals(String.valueOf(folder.getFolderId()), PerfilContratanteUtil.getFolder(groupIds, 55));
		assertEquals("", PerfilContratanteUtil.getFolder(groupIds, 56));
		assertEquals("", PerfilContratanteUtil.getFolder(new long[] {site.groupId}, 55));
	}

	@Test
	void dateToFormat() throws Exception {
		assertEquals("2016-03-01 09:00:00",
			PerfilContratanteUtil.dateToFormat(dateFormat, dateFormat.parse("2016-03-01 09:00:00")));
		// A null date formats as "".
		assertEquals("", PerfilContratanteUtil.dateToFormat(dateFormat, null));
	}

	@Test
	void getContractDLFileEntryPath() throws Exception {
		site.postImportForm(SAMPLE);

		Map<String, Object> fileEntry = _fileEntry("proyecto.pdf");

		String uuid = (String) fileEntry.get("uuid");
		String path = "/documents/" + site.groupId + "/" + fileEntry.get("folderId") + "/proyecto.pdf/" + uuid;

		// returnType selects the result: "uuid" gives the entry's uuid, "url" the documents path,
		// "json" the document-field JSON, and any other value "".
		assertEquals(uuid, _path(path, "uuid"));
		assertEquals(path, _path(path, "url"));
		// For the export-relative path, the url form is expected to equal the json form of the
		// documents path.
		assertEquals(_path("perfilcontratante/101/proyecto.pdf", "url"), _path(path, "json"));
		assertTrue(_path(path, "json").startsWith("{\"classPK\":\"" + fileEntry.get("fileEntryId") + "\""));
		assertEquals("", _path(path, "other"));
		// A thumbnail query turns the url into an adaptive-media image URL of the entry, with a
		// "?t=" suffix.
		assertTrue(_path(path + "?imageThumbnail=thumbnail", "url").startsWith(
			"/o/adaptive-media/image/" + fileEntry.get("fileEntryId") + "/thumbnail/" + uuid + "?t="));
	}

	@Test
	void getContractDLFileEntryPathResolvesEachPathForm() throws Exception {
		site.postImportForm(SAMPLE);

		Map<String, Object> fileEntry = _fileEntry("proyecto.pdf");

		String uuid = (String) fileEntry.get("uuid");

		// The forms checked are a documents path behind a site prefix, an image gallery link with
		// a uuid parameter, and a get_file link with folderId and name whose ampersands are
		// escaped as &amp;.
		assertEquals(uuid, _path("/web/guest/documents/1/2/x/" + uuid, "uuid"));
		assertEquals(uuid, _path("/image/image_gallery?uuid=" + uuid + "&groupId=1", "uuid"));
		assertEquals(uuid, _path("/c/document_library/get_file?p_l_id=1&amp;folderId=" + fileEntry.get("folderId") +
			"&amp;name=proyecto.pdf", "uuid"));
		// "Anexo I" in folder 9 matches no entry. The uuid is found in documents.json instead,
		// whose path_ names anexo.pdf.
		assertEquals(_fileEntry("anexo.pdf").get("uuid"),
			_path("/documents/9/9/Anexo%20I/6f1c2b9e-0d1a-4c47-9a57-2d1f6c0e1001", "uuid"));
		// An unknown document, an export path of a missing file and a foreign URL all give "".
		assertEquals("", _path("/documents/9/9/nada.pdf/0000", "uuid"));
		assertEquals("", _path("perfilcontratante/9/nada.pdf", "uuid"));
		assertEquals("", _path("ftp://host/proyecto.pdf", "uuid"));
	}

	private List<String> _articleCategoryNames(JournalArticle journalArticle) {
		List<String> names = new ArrayList<>();

		for (long categoryId : _assetEntry(journalArticle).getCategoryIds()) {
			names.add(Assets.categories.get(categoryId).getName());
		}

		Collections.sort(names);

		return names;
	}

	private AssetEntry _assetEntry(JournalArticle journalArticle) {
		// Asset entries are keyed by the class name, "#", and the article's resource prim key.
		return Assets.entries.get(JournalArticle.class.getName() + "#" + journalArticle.getResourcePrimKey());
	}

	/**
	 * Returns the first article of the site group whose title starts with the prefix, or null. The
	 * sample titles have distinct prefixes, so the match is unambiguous.
	 */
	private JournalArticle _article(String titlePrefix) {
		for (JournalArticle journalArticle : Journal.articles.values()) {
			if ((journalArticle.getGroupId() == site.groupId) && journalArticle.getTitle().startsWith(titlePrefix)) {
				return journalArticle;
			}
		}

		return null;
	}

	/**
	 * Gives an empty list, not null, when the vocabulary is missing, because the null check sits
	 * inside the loop.
	 */
	private List<String> _categoryNames(String vocabularyName) {
		List<String> names = new ArrayList<>();

		AssetVocabulary assetVocabulary = _vocabulary(vocabularyName);

		for (AssetCategory assetCategory : Assets.categories.values()) {
			if ((assetVocabulary != null) && (assetCategory.getVocabularyId() == assetVocabulary.getVocabularyId())) {
				names.add(assetCategory.getName());
			}
		}

		Collections.sort(names);

		return names;
	}

	private String _counts() {
		return Assets.vocabularies.size() + " " + Assets.categories.size() + " " + Journal.articles.size() + " " +
			DocumentLibrary.fileEntries.size();
	}

	/**
	 * Matches the exact title within the site group only, or returns null.
	 */
	private Map<String, Object> _fileEntry(String title) {
		for (Map<String, Object> fileEntry : DocumentLibrary.fileEntries.values()) {
			if (fileEntry.get("groupId").equals(site.groupId) && fileEntry.get("title").equals(title)) {
				return fileEntry;
			}
		}

		return null;
	}

	/**
	 * Each import targets the site group and gets the company group for lookups.
	 */
	private void _importCategories() throws Exception {
		PerfilContratanteUtil.importContractingAuthorities(site.userId, site.groupId, site.companyGroupId,
			_sample("authorities"), dateFormat, false, serviceContext);
		PerfilContratanteUtil.importTypes(site.userId, site.groupId, site.companyGroupId, _sample("types"),
			dateFormat, false, serviceContext);
		PerfilContratanteUtil.importProcedures(site.userId, site.groupId, site.companyGroupId, _sample("procedures"),
			dateFormat, false, serviceContext);
	}

	/**
	 * The root folder and structure id are read from the site's preferences, and files are read
	 * from the sample folder.
	 */
	private void _importContracts(JSONArray contracts) {
		PerfilContratanteUtil.importContracts(site.userId, site.groupId, site.companyGroupId, _rootFolderId(),
			contracts, _structureId(), dateFormat, SAMPLE.toString(), false, serviceContext);
	}

	private void _importDocuments(JSONArray documents) throws Exception {
		PerfilContratanteUtil.importDocuments(site.userId, site.groupId, site.companyGroupId, _rootFolderId(),
			documents, _structureId(), dateFormat, SAMPLE.toString(), false, serviceContext);
	}

	private List<Node> _nodes(JournalArticle journalArticle, String xPath) throws Exception {
		// The leading "//" selects matching elements at any depth of the content.
		return DocumentHelper.parseText(journalArticle.getContent()).selectNodes("//" + xPath);
	}

	/**
	 * The sample documents.json is passed along so that paths the portal can't resolve can fall
	 * back on the export.
	 */
	private String _path(String path, String returnType) throws Exception {
		return PerfilContratanteUtil.getContractDLFileEntryPath(site.groupId, path, returnType,
			Files.readString(SAMPLE.resolve("documents.json")), "test");
	}

	/**
	 * Looks in the site group, then the company group. A missing category fails the test with a
	 * NullPointerException on getName.
	 */
	private String _registeredCategory(String className, long oldId) {
		AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByRegistryEntryOldId(
			new long[] {site.groupId, site.companyGroupId}, String.valueOf(oldId), className,
			AssetCategory.class.getName());

		return assetCategory.getName();
	}

	private long _rootFolderId() {
		// A blank preference makes Long.parseLong throw NumberFormatException.
		return Long.parseLong(site.preferences.getValue("perfilRootFolderId", ""));
	}

	private JSONArray _sample(String name) throws Exception {
		return JSONFactoryUtil.createJSONArray(Files.readString(SAMPLE.resolve(name + ".json")));
	}

	private String _structureId() {
		// Blank when unset, which is the case importActionWithoutStructureIdImportsNothing sets
		// up.
		return site.preferences.getValue("contractsStructureId", "");
	}

	private List<String> _titles() {
		List<String> titles = new ArrayList<>();

		for (JournalArticle journalArticle : Journal.articles.values()) {
			if (journalArticle.getGroupId() == site.groupId) {
				titles.add(journalArticle.getTitle());
			}
		}

		Collections.sort(titles);

		return titles;
	}

	/**
	 * Returns the text of each dynamic-content directly under a dynamic-element of that
	 * field-reference, in document order. Repeated fieldsets give several values.
	 */
	private List<String> _values(JournalArticle journalArticle, String fieldReference) throws Exception {
		List<String> values = new ArrayList<>();

		for (Node node : _nodes(journalArticle, "dynamic-element[@field-reference='" + fieldReference + "']/" +
				"dynamic-content")) {

			values.add(node.getText());
		}

		return values;
	}

	private AssetVocabulary _vocabulary(String name) {
		for (AssetVocabulary assetVocabulary : Assets.vocabularies.values()) {
			if ((assetVocabulary.getGroupId() == site.groupId) &&
				assetVocabulary.getName().equals("Perfil de contratante :: " + name)) {

				return assetVocabulary;
			}
		}

		return null;
	}

	/**
	 * Resolved against the working directory, so the tests must run from the project root.
	 */
	private static final Path SAMPLE = Paths.get("stubs/sample").toAbsolutePath();

	/**
	 * Uses the same pattern that the portlet passes to the import.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat(ImportsWebPortletKeys.DATE_PATTERN);
	private final ServiceContext serviceContext = new ServiceContext();
	private Site site;
}
