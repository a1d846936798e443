/*
 * Imports a contracting-profile export, given as JSON arrays, into the portal. Authorities, types
 * and procedures become asset categories, contracts become web content articles on a configured
 * structure, and document rows are added to those articles. importData runs the steps in that
 * order, because each later step finds the results of earlier steps through registry entries keyed
 * by source ids. Files named in the export are read from the backup's portlets folder by
 * _getDocument. One ServiceContext passes through every step and each step rewrites its dates,
 * permissions and categories, so values carry over from one entry to the next.
 */
package as.asac.imports.web.util.portlets;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.DefaultJournalContentUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.JsonUtil;
import as.asac.imports.web.util.MimeTypeUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.storage.DDMFormValues;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.dynamic.data.mapping.util.DDMUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

public class PerfilContratanteUtil {
	private static Log _log = LogFactoryUtil.getLog(PerfilContratanteUtil.class);

	/**
	 * Class names stored with the registry entries of imported types, procedures and authorities.
	 * importContracts passes the same names to find those categories again, so a value must stay
	 * the same from one run to the next for earlier entries to be found.
	 */
	public static String contractingTypeClassName = "as.asac.portlet.perfilcontratante.service.model.ContractingType";
	public static String contractingProcedureClassName = "as.asac.portlet.perfilcontratante.service.model.ContractingProcedure";
	public static String contractingAuthorityClassName = "as.asac.portlet.perfilcontratante.service.model.ContractingAuthority";

	/**
	 * Reads the structure id and root folder id from the portlet preferences, then runs each
	 * import whose JSON is not blank. With no contractsStructureId nothing is imported, not even
	 * the categories, which do not use the structure. update stays false, so every step only adds
	 * entries it cannot find in the registry and leaves existing ones unchanged. dateFormat parses
	 * the export's date strings, and backupPath is the folder that holds the exported files.
	 */
	public static void importData(long groupId, String jsonContractsTypesContent, String jsonContractsProceduresContent,
			String jsonContractsDocumentsContent, String jsonContractsContractContent,
			String jsonContractsAuthorityContractContent, String backupPath, DateFormat dateFormat,
			ThemeDisplay themeDisplay, PortletPreferences portletPreferences, ServiceContext serviceContext) {
		_log.trace("importData");

		long userId = themeDisplay.getUserId();
		long companyGroupId = themeDisplay.getCompanyGroupId();

		String contractsStructureId = portletPreferences.getValue("contractsStructureId", "");
		// A missing or non-numeric preference gives 0 through GetterUtil.getLong, so the folder
		// walk in _getDocument then starts at folder id 0.
		long perfilRootFolderId = GetterUtil.getLong(portletPreferences.getValue("perfilRootFolderId", ""));
		boolean update = false;

		if (_log.isTraceEnabled()) {
			_log.trace("contractsStructureId: " + contractsStructureId);
		}

		try {
			if (Validator.isNotNull(contractsStructureId)) {
				// Every step inherits these settings. The category steps set guest permissions
				// again for each row, and importContracts sets them from each contract's
				// visibility.
				serviceContext.setScopeGroupId(groupId);
				serviceContext.setAddGroupPermissions(true);
				serviceContext.setAddGuestPermissions(true);

				// Categories come first because importContracts attaches them to articles through
				// the registry entries that these three steps add.
				if (Validator.isNotNull(jsonContractsAuthorityContractContent)) {
					JSONArray authorities = JSONFactoryUtil.createJSONArray(jsonContractsAuthorityContractContent);
					importContractingAuthorities(userId, groupId, companyGroupId, authorities, dateFormat, update, serviceContext);
				}

				if (Validator.isNotNull(jsonContractsTypesContent)) {
					JSONArray types = JSONFactoryUtil.createJSONArray(jsonContractsTypesContent);
					importTypes(userId, groupId, companyGroupId, types, dateFormat, update, serviceContext);
				}

				if (Validator.isNotNull(jsonContractsProceduresContent)) {
					JSONArray procedures = JSONFactoryUtil.createJSONArray(jsonContractsProceduresContent);
					importProcedures(userId, groupId, companyGroupId, procedures, dateFormat, update, serviceContext);
				}

				// Contracts must be imported before documents. importDocuments only handles
				// contracts whose article it finds through the contractingContractId registry
				// setting that importContracts writes.
				if (Validator.isNotNull(jsonContractsContractContent)) {
					JSONArray contracts = JSONFactoryUtil.createJSONArray(jsonContractsContractContent);
					importContracts(userId, groupId, companyGroupId, perfilRootFolderId, contracts,
							contractsStructureId, dateFormat, backupPath, update, serviceContext);
				}

				if (Validator.isNotNull(jsonContractsDocumentsContent)) {
					JSONArray documents = JSONFactoryUtil.createJSONArray(jsonContractsDocumentsContent);
					importDocuments(userId, groupId, companyGroupId, perfilRootFolderId, documents, contractsStructureId,
							dateFormat, backupPath, update, serviceContext);
				}
			}
		} catch (Exception e) {
			// A failing step, such as an export that is not valid JSON, stops this step and the
			// later ones, and is recorded in ImportsUtil.importErrors.
			ImportError importError = new ImportError(ImportError.ERROR, PerfilContratanteUtil.class.getName(),
					e.getMessage(), StringUtil.merge(e.getStackTrace()));
			ImportsUtil.importErrors.add(importError);

			_log.error(importError);
		}
	}

	/**
	 * Groups the document rows by contract. For each contract whose article exists, it rewrites
	 * the article's XML content so that it holds one OtrosDocumentos fieldset per visible
	 * document, then saves and reindexes the article. The structure is fetched before the try
	 * block, so a structureId that matches no structure throws out to importData, which records
	 * the error. A null or empty array returns without changing anything.
	 */
	public static void importDocuments(long userId, long scopeGroupId, long companyGroupId, long perfilRootFolderId,
			JSONArray jsonArray, String structureId, DateFormat dateFormat, String backupPath, boolean update,
			ServiceContext serviceContext) throws PortalException {
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(GetterUtil.getLong(structureId));
		DDMForm ddmForm = ddmStructure.getDDMForm();
		DDMFormValues ddmFormValues = new DDMFormValues(ddmForm);
		Fields ddmFields = DDMUtil.getFields(ddmStructure.getStructureId(), ddmFormValues);
		try {
			long groupIds[] = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || (jsonArray.length() == 0)) {
				return;
			}

			String requestedLanguageId = "";
			// Grouping by contract id lets each article be rewritten once with all of its
			// documents. HashMap keeps no order, so contracts are processed in no set order, while
			// the rows inside a group keep their order from the export.
			Map<Long, JSONArray> documentsMap = new HashMap<Long, JSONArray>();

			// Agrupamos documentos por id de contrato
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				long contractingContractId = JsonUtil.getLong(jsonObject, "contractingContractId");

				if (documentsMap.containsKey(contractingContractId)) {
					JSONArray documentsJsonArray = documentsMap.get(contractingContractId);
					documentsJsonArray.put(jsonObject);

					documentsMap.put(contractingContractId, documentsJsonArray);
				} else {
					JSONArray documentsJsonArray = JSONFactoryUtil.createJSONArray();
					documentsJsonArray.put(jsonObject);

					documentsMap.put(contractingContractId, documentsJsonArray);
				}
			}

			// count is the 1-based progress position passed to _getDocument. It advances only
			// inside the debug message further down, and total counts document rows, not
			// contracts.
			int count = 1;
			int total = jsonArray.length();

			for (Map.Entry<Long, JSONArray> entry : documentsMap.entrySet()) {
				long contractingContractId = entry.getKey();
				JSONArray documentsJsonArray = entry.getValue();

				_log.debug("documentsMap {contractingContractId: " + contractingContractId + ", documentsJsonArray: "
						+ documentsJsonArray.length() + "}");

				// Only the scope group is searched. A contract with no article, for example one
				// marked contractDelete that importContracts never created, has all of its
				// documents skipped without an error.
				JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(
						new long[] { scopeGroupId }, "contractingContractId", String.valueOf(contractingContractId),
						JournalArticle.class.getName());

				if (Validator.isNotNull(journalArticle)) {
					// Holds the article's current XML. The structure's fields are read again from
					// this article's form values so that instance ids match its own
					// _fieldsDisplay.
					String content = journalArticle.getContentByLocale(requestedLanguageId);
					// The instance ids are looked up in the fields of the article's own content.
					ddmFields = DDMUtil.getFields(ddmStructure.getStructureId(), journalArticle.getDDMFormValues());

					// Conservamos las categorías, la prioridad y las fechas del contenido, en lugar
					// de las que dejó en serviceContext el último contrato importado
					AssetEntry assetEntry = AssetEntryLocalServiceUtil
							.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

					if (Validator.isNotNull(assetEntry)) {
						serviceContext.setAssetCategoryIds(assetEntry.getCategoryIds());
						serviceContext.setAssetPriority(assetEntry.getPriority());
					}

					serviceContext.setCreateDate(journalArticle.getCreateDate());
					serviceContext.setModifiedDate(journalArticle.getModifiedDate());

					// Each selectSingleNode returns the first matching element in document order.
					// Documento and DocumentoNombre serve only as templates: their name attributes
					// are copied into the elements created below.
					Document document = SAXReaderUtil.read(content);
					Node root = document.getRootElement();
					Element licitacionElement = (Element) root
							.selectSingleNode("//*/dynamic-element[@field-reference='Licitacion']");
					Element otrosDocumentosElement = (Element) root
							.selectSingleNode("//*/dynamic-element[@field-reference='OtrosDocumentos']");
					Element documentoElement = (Element) root
							.selectSingleNode("//*/dynamic-element[@field-reference='Documento']");
					Element documentoNombreElement = (Element) root
							.selectSingleNode("//*/dynamic-element[@field-reference='DocumentoNombre']");

					// The existing document entries are cleared, and the OtrosDocumentos fieldsets
					// that an earlier run appended are removed, so after the update the article
					// holds only the visible documents of this batch.
					otrosDocumentosElement.clearContent();

					// Only direct children of Licitacion are checked, and the fieldset found by
					// selectSingleNode is kept. For example, an article left with three
					// OtrosDocumentos fieldsets by an earlier run of three documents loses two
					// here, and the first one stays, now empty.
					for (Element element : licitacionElement.elements("dynamic-element")) {
						if ("OtrosDocumentos".equals(element.attributeValue("field-reference"))
								&& !element.equals(otrosDocumentosElement)) {
							element.detach();
						}
					}

					// i is the position among all rows of this contract, hidden ones included. The
					// same i selects instance ids from _fieldsDisplay through getFieldInstanceId.
					for (int i = 0; i < documentsJsonArray.length(); i++) {
						JSONObject jsonObject = documentsJsonArray.getJSONObject(i);
						_log.debug("documentsMapEntry {contractingContractDocumentId: "
								+ jsonObject.getString("contractingContractDocumentId", "") + "}");

						long contractingContractDocumentId = 0;
						String title = "";

						// A failing row is recorded with its document id and title. The loop then
						// goes on to the next document of the same contract, and the article is
						// still saved with the documents that succeeded.
						try {
							contractingContractDocumentId = JsonUtil.getLong(jsonObject,
									"contractingContractDocumentId");
							title = JsonUtil.getString(jsonObject, "title");
							String dlFileEntryUuid = JsonUtil.getString(jsonObject, "dlFileEntryUuid");
							String path = JsonUtil.getString(jsonObject, "path_");
							// A path without a slash gives index -1, so the whole path becomes the
							// file name. For example, "a/b/c.pdf" gives "c.pdf" and "c.pdf" stays
							// "c.pdf".
							int lastSlashIndex = path.lastIndexOf("/");
							String filename = path.substring(lastSlashIndex + 1);
							boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");

							// Hidden rows are not written. Since the fieldsets were cleared above,
							// an update also drops hidden documents that an earlier run had shown.
							if (visibility) {
								// value is the file-entry JSON, or blank when the path is blank,
								// resolves outside the backup's portlets folder, or yields no file
								// entry. A blank value adds nothing to the article.
								String value = _getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId,
										path, backupPath, count, total, serviceContext);

								if (_log.isTraceEnabled()) {
									_log.trace("Importando documento : title: " + title + ", dlFileEntryUuid: "
											+ dlFileEntryUuid + ", visibility: " + visibility + " (" + i + " de "
											+ total + ")");
									_log.trace("value: " + value);
								}

								if (Validator.isNotNull(value)) {
									// The first added document goes into the cleared original
									// fieldset. Every later one gets a new OtrosDocumentos fieldset
									// appended to Licitacion, and otrosDocumentosElement then
									// points to that new one.
									if (otrosDocumentosElement.hasContent()) {
										// The new fieldset copies the current fieldset's name. Its
										// instance id is the i-th OtrosDocumentos entry in
										// _fieldsDisplay, or a random one when there are too few
										// entries.
										Element newOtrosDocumentosElement = licitacionElement.addElement("dynamic-element");
										newOtrosDocumentosElement.addAttribute("field-reference", "OtrosDocumentos");
										newOtrosDocumentosElement.addAttribute("name",
												otrosDocumentosElement.attributeValue("name"));
										newOtrosDocumentosElement.addAttribute("type", "fieldset");
										newOtrosDocumentosElement.addAttribute("index-type", "");
										newOtrosDocumentosElement.addAttribute("instance-id", getFieldInstanceId(ddmFields,
												otrosDocumentosElement.attributeValue("name"), i));

										otrosDocumentosElement = newOtrosDocumentosElement;
									}

									// Each fieldset receives a Documento element that holds the
									// file-entry JSON and a DocumentoNombre element that holds the
									// file name taken from the path, not the row's title. Both are
									// written in the portal's default locale.
									Element documentElement = otrosDocumentosElement.addElement("dynamic-element");
									documentElement.addAttribute("field-reference", "Documento");
									documentElement.addAttribute("name", documentoElement.attributeValue("name"));
									documentElement.addAttribute("type", "document_library");
									documentElement.addAttribute("index-type", "keyword");
									documentElement.addAttribute("instance-id",
											getFieldInstanceId(ddmFields, documentoElement.attributeValue("name"), i));

									Element documentContentElement = documentElement.addElement("dynamic-content");
									documentContentElement.addAttribute("language-id",
											LocaleUtil.getDefault().toString());
									documentContentElement.addCDATA(value);

									Element documentNameElement = otrosDocumentosElement.addElement("dynamic-element");
									documentNameElement.addAttribute("field-reference", "DocumentoNombre");
									documentNameElement.addAttribute("name",
											documentoNombreElement.attributeValue("name"));
									documentNameElement.addAttribute("type", "text");
									documentNameElement.addAttribute("index-type", "keyword");
									documentNameElement.addAttribute("instance-id", getFieldInstanceId(ddmFields,
											documentoNombreElement.attributeValue("name"), i));

									Element documentNameContentElement = documentNameElement
											.addElement("dynamic-content");
									documentNameContentElement.addAttribute("language-id",
											LocaleUtil.getDefault().toString());
									documentNameContentElement.addCDATA(filename);
								}

								if (_log.isDebugEnabled()) {
									_log.debug("nodeElement " + otrosDocumentosElement.asXML());
									_log.debug("docElement " + document.asXML());

									_log.debug(
											"Importando documento [NEW]: {contractingContractDocumentId: "
													+ contractingContractDocumentId + ", name: " + title + "} ("
													+ count++ + " de " + total + ")");
								}
							}
						} catch (Exception e) {
							String message = "{contractingContractDocumentId: " + contractingContractDocumentId
									+ ", title: " + title + "}";

							ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(),
									message, "", "", StringUtil.merge(e.getStackTrace()));
							ImportsUtil.importErrors.add(importError);

							_log.error(importError);
						}
					}

					if (_log.isTraceEnabled()) {
						_log.trace("Nodo:");
						_log.trace(otrosDocumentosElement.asXML());
					}

					_log.debug("docElement END " + document.asXML());

					// The article is saved with its own user, group and version. serviceContext at
					// this point carries this article's categories, priority and dates, set above.
					content = document.asXML();

					JournalArticleLocalServiceUtil.updateArticle(journalArticle.getUserId(), journalArticle.getGroupId(),
							journalArticle.getImagesFolderId(), journalArticle.getArticleId(),
							journalArticle.getVersion(), content, serviceContext);

					// Reindexing lets search results reflect the rewritten document fields.
					Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
					indexer.reindex(journalArticle);
				}
			}
		} catch (Exception e) {
			// A failing article stops the loop, and is recorded in ImportsUtil.importErrors.
			ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(),
					e.getMessage(), StringUtil.merge(e.getStackTrace()));
			ImportsUtil.importErrors.add(importError);

			_log.error(importError);
		}
	}

	/**
	 * For each type row, makes sure the group's types vocabulary exists, then adds a category for
	 * the row unless the registry already holds one with the same contractingTypeId in the scope
	 * group or company group. New categories get a registry entry so importContracts and later
	 * runs can find them. A failing row is recorded with its name, id and vocabulary id, and the
	 * loop continues. A failure outside the loop is only logged.
	 */
	public static void importTypes(long userId, long scopeGroupId, long companyGroupId, JSONArray jsonArray,
			DateFormat dateFormat, boolean update, ServiceContext serviceContext) {
		try {
			_log.trace("importTypes");

			long groupIds[] = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || (jsonArray.length() == 0)) {
				return;
			}

			String[] categoryProperties = new String[0];

			int count = 0;
			int total = jsonArray.length();

			_log.debug("Importando tipos : " + total);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				long vocabularyId = 0;
				long parentCategoryId = 0;
				long contractingTypeId = 0;
				String name = StringPool.BLANK;

				try {
					contractingTypeId = JsonUtil.getLong(jsonObject, "contractingTypeId");
					name = JsonUtil.getString(jsonObject, "name");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");
					int order = JsonUtil.getInt(jsonObject, "order_");
					Date createDate = JsonUtil.getDate(jsonObject, "createDate", dateFormat);
					Date modifiedDate = JsonUtil.getDate(jsonObject, "modifiedDate", dateFormat);

					// name is the localized XML of the export, and LocalizationUtil turns it into
					// one title per locale.
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					Map<Locale, String> descriptionMap = new HashMap<Locale, String>();

					String titleLocale = titleMap.get(LocaleUtil.getDefault());

					// The row's own dates become the category's create and modified dates.
					serviceContext.setAddGuestPermissions(true);
					serviceContext.setCreateDate(createDate);
					serviceContext.setModifiedDate(modifiedDate);

					// 1. Comprobamos si existe el vocabulario o lo añadimos
					String vocabularyName = "Perfil de contratante :: Tipos";

					// The vocabulary is searched in the scope group only, while the category
					// lookup below also searches the company group.
					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil
							.fetchGroupVocabulary(scopeGroupId, "perfil de contratante :: tipos");

					if (Validator.isNull(assetVocabulary)) {
						Map<Locale, String> vocabularyTitleMap = LocalizationUtil
								.getLocalizationMap(vocabularyName);
						Map<Locale, String> vocabularyDescriptionMap = new HashMap<Locale, String>();

						String settings = StringPool.BLANK;

						assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, scopeGroupId,
								vocabularyName, vocabularyTitleMap, vocabularyDescriptionMap, settings,
								serviceContext);

						// id del recién creado
						vocabularyId = assetVocabulary.getVocabularyId();

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("import", "perfilcontratante");

						// The new vocabulary is registered with its own id as both the old value
						// and the new value, marked with the import key in its type settings.
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, String.valueOf(vocabularyId),
								String.valueOf(assetVocabulary.getVocabularyId()),
								assetVocabulary.getVocabularyId(), StringPool.BLANK, AssetVocabulary.class.getName(),
								typeSettings.toString(), serviceContext);
					} else {
						vocabularyId = assetVocabulary.getVocabularyId();
					}

					// 2. Comprobamos si existe la categoría
					AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByTypeSettingKey(groupIds,
							"contractingTypeId", String.valueOf(contractingTypeId), contractingTypeClassName);

					if (Validator.isNull(assetCategory)) {
						_log.debug("Importando tipo [NEW]: {name: " + titleMap.get(LocaleUtil.getDefault())
								+ ", contractingTypeId: " + contractingTypeId + ", vocabularyId: " + vocabularyId
								+ "} (" + ++count + " de " + total + ")");

						// parentCategoryId stays 0, so every type becomes a top-level category in
						// the vocabulary from step 1. The description map is empty.
						assetCategory = AssetCategoryLocalServiceUtil.addCategory(StringPool.BLANK, userId,
								scopeGroupId, parentCategoryId, titleMap, descriptionMap, vocabularyId,
								categoryProperties, serviceContext);

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("contractingTypeId", String.valueOf(contractingTypeId));
						typeSettings.put("import", "perfilcontratante");

						// The source contractingTypeId is stored as the old id and the category id
						// as the new id, under contractingTypeClassName. This is how
						// importContracts later maps a contract's type to this category.
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, String.valueOf(contractingTypeId),
								String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(),
								StringPool.BLANK, contractingTypeClassName, typeSettings.toString(), serviceContext);
					} else if (update) {
						_log.debug("Importando tipo [UPDATE]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "}");

						// An update keeps the category's parent and vocabulary, replaces its
						// titles with the imported ones, and empties its description.
						assetCategory = AssetCategoryLocalServiceUtil.updateCategory(userId,
								assetCategory.getCategoryId(), assetCategory.getParentCategoryId(), titleMap,
								descriptionMap, assetCategory.getVocabularyId(), categoryProperties, serviceContext);
					} else {
						_log.debug("Importando tipo [-]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "}");
					}
				} catch (Exception e) {
					String message = "{name: " + name + ", contractingTypeId: " + contractingTypeId
							+ ", vocabularyId: " + vocabularyId + "}";

					ImportError importError = new ImportError(ImportError.ERROR,
							PerfilContratanteUtil.contractingTypeClassName, message, e.getMessage());
					ImportsUtil.importErrors.add(importError);

					_log.error(importError);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Follows the same flow as importTypes, for authority rows. It uses the Organo Contratante
	 * vocabulary and the key contractingAuthorityId. Categories it adds are registered under
	 * contractingAuthorityClassName, which importContracts uses to tag each contract with its
	 * authority.
	 */
	public static void importContractingAuthorities(long userId, long scopeGroupId, long companyGroupId, JSONArray jsonArray,
			DateFormat dateFormat, boolean update, ServiceContext serviceContext) {
		try {
			_log.trace("importAuthorities");

			long groupIds[] = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || (jsonArray.length() == 0)) {
				return;
			}

			String[] categoryProperties = new String[0];

			int count = 0;
			int total = jsonArray.length();

			_log.debug("Importando organos : " + total);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				long vocabularyId = 0;
				long parentCategoryId = 0;
				long contractingAuthorityId = 0;
				String name = StringPool.BLANK;

				try {
					contractingAuthorityId = JsonUtil.getLong(jsonObject, "contractingAuthorityId");
					name = JsonUtil.getString(jsonObject, "name");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");
					int order = JsonUtil.getInt(jsonObject, "order_");
					Date createDate = JsonUtil.getDate(jsonObject, "createDate", dateFormat);
					Date modifiedDate = JsonUtil.getDate(jsonObject, "modifiedDate", dateFormat);

					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					Map<Locale, String> descriptionMap = new HashMap<Locale, String>();

					String titleLocale = titleMap.get(LocaleUtil.getDefault());

					// These settings carry over to the next step, because the same serviceContext
					// is passed on.
					serviceContext.setAddGuestPermissions(true);
					serviceContext.setCreateDate(createDate);
					serviceContext.setModifiedDate(modifiedDate);

					// 1. Comprobamos si existe el vocabulario o lo añadimos
					String vocabularyName = "Perfil de contratante :: Organo Contratante";

					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil
							.fetchGroupVocabulary(scopeGroupId, "perfil de contratante :: organo contratante");

					if (Validator.isNull(assetVocabulary)) {
						Map<Locale, String> vocabularyTitleMap = LocalizationUtil
								.getLocalizationMap(vocabularyName);
						Map<Locale, String> vocabularyDescriptionMap = new HashMap<Locale, String>();

						String settings = StringPool.BLANK;

						assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, scopeGroupId,
								vocabularyName, vocabularyTitleMap, vocabularyDescriptionMap, settings,
								serviceContext);

						// id del recién creado
						vocabularyId = assetVocabulary.getVocabularyId();

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("import", "perfilcontratante");
					} else {
						vocabularyId = assetVocabulary.getVocabularyId();
					}

					// 2. Comprobamos si existe la categoría
					AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByTypeSettingKey(groupIds,
							"contractingAuthorityId", String.valueOf(contractingAuthorityId), contractingAuthorityClassName);

					if (Validator.isNull(assetCategory)) {
						_log.debug("Importando organo [NEW]: {name: " + titleMap.get(LocaleUtil.getDefault())
								+ ", contractingAuthorityId: " + contractingAuthorityId + ", vocabularyId: " + vocabularyId
								+ "} (" + ++count + " de " + total + ")");

						assetCategory = AssetCategoryLocalServiceUtil.addCategory(StringPool.BLANK, userId,
								scopeGroupId, parentCategoryId, titleMap, descriptionMap, vocabularyId,
								categoryProperties, serviceContext);

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("contractingAuthorityId", String.valueOf(contractingAuthorityId));
						typeSettings.put("import", "perfilcontratante");

						// The old id is the source contractingAuthorityId. importContracts looks
						// it up through getEntityByRegistryEntryOldId with
						// contractingAuthorityClassName.
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, String.valueOf(contractingAuthorityId),
								String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(),
								StringPool.BLANK, contractingAuthorityClassName, typeSettings.toString(), serviceContext);
					} else if (update) {
						_log.debug("Importando organo [UPDATE]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "}");

						assetCategory = AssetCategoryLocalServiceUtil.updateCategory(userId,
								assetCategory.getCategoryId(), assetCategory.getParentCategoryId(), titleMap,
								descriptionMap, assetCategory.getVocabularyId(), categoryProperties, serviceContext);
					} else {
						_log.debug("Importando organo [-]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "}");
					}
				} catch (Exception e) {
					String message = "{name: " + name + ", contractingAuthorityId: " + contractingAuthorityId
							+ ", vocabularyId: " + vocabularyId + "}";

					ImportError importError = new ImportError(ImportError.ERROR,
							PerfilContratanteUtil.contractingAuthorityClassName, message, e.getMessage());
					ImportsUtil.importErrors.add(importError);

					_log.error(importError);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Follows the same flow as importTypes, for procedure rows. It uses the Procedimientos
	 * vocabulary and the key contractingProcedureId. Registry entries are written under
	 * contractingProcedureClassName, which importContracts uses to tag each contract with its
	 * procedure.
	 */
	public static void importProcedures(long userId, long scopeGroupId, long companyGroupId, JSONArray jsonArray,
			DateFormat dateFormat, boolean update, ServiceContext serviceContext) {
		try {
			_log.trace("importProcedures");

			long groupIds[] = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || (jsonArray.length() == 0)) {
				return;
			}

			String[] categoryProperties = new String[0];

			int count = 0;
			int total = jsonArray.length();

			_log.debug("Importando procedimientos : " + total);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				long vocabularyId = 0;
				long parentCategoryId = 0;
				long contractingProcedureId = 0;
				String name = StringPool.BLANK;

				try {
					contractingProcedureId = JsonUtil.getLong(jsonObject, "contractingProcedureId");
					name = JsonUtil.getString(jsonObject, "name");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");
					int order = JsonUtil.getInt(jsonObject, "order_");
					Date createDate = JsonUtil.getDate(jsonObject, "createDate", dateFormat);
					Date modifiedDate = JsonUtil.getDate(jsonObject, "modifiedDate", dateFormat);

					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					Map<Locale, String> descriptionMap = new HashMap<Locale, String>();

					String titleLocale = titleMap.get(LocaleUtil.getDefault());

					serviceContext.setAddGuestPermissions(true);
					serviceContext.setCreateDate(createDate);
					serviceContext.setModifiedDate(modifiedDate);

					// 1. Comprobamos si existe el vocabulario o lo añadimos
					String vocabularyName = "Perfil de contratante :: Procedimientos";

					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil
							.fetchGroupVocabulary(scopeGroupId, "perfil de contratante :: procedimientos");

					if (Validator.isNull(assetVocabulary)) {
						Map<Locale, String> vocabularyTitleMap = LocalizationUtil
								.getLocalizationMap(vocabularyName);
						Map<Locale, String> vocabularyDescriptionMap = new HashMap<Locale, String>();

						String settings = StringPool.BLANK;

						assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, scopeGroupId,
								vocabularyName, vocabularyTitleMap, vocabularyDescriptionMap, settings,
								serviceContext);

						// id del recién creado
						vocabularyId = assetVocabulary.getVocabularyId();

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("import", "perfilcontratante");
					} else {
						vocabularyId = assetVocabulary.getVocabularyId();
					}

					// 2. Comprobamos si existe la categoría
					AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByTypeSettingKey(groupIds,
							"contractingProcedureId", String.valueOf(contractingProcedureId), contractingProcedureClassName);

					if (Validator.isNull(assetCategory)) {
						_log.debug("Importando procedimiento [NEW]: {name: " + titleMap.get(LocaleUtil.getDefault())
								+ ", contractingProcedureId: " + contractingProcedureId + ", vocabularyId: " + vocabularyId
								+ "} (" + ++count + " de " + total + ")");

						assetCategory = AssetCategoryLocalServiceUtil.addCategory(StringPool.BLANK, userId,
								scopeGroupId, parentCategoryId, titleMap, descriptionMap, vocabularyId,
								categoryProperties, serviceContext);

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("contractingProcedureId", String.valueOf(contractingProcedureId));
						typeSettings.put("import", "perfilcontratante");

						// The entry links the source contractingProcedureId to the new category
						// id, so contracts that name this procedure get the category.
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, String.valueOf(contractingProcedureId),
								String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(),
								StringPool.BLANK, contractingProcedureClassName, typeSettings.toString(), serviceContext);
					} else if (update) {
						_log.debug("Importando procedimiento [UPDATE]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "}");

						assetCategory = AssetCategoryLocalServiceUtil.updateCategory(userId,
								assetCategory.getCategoryId(), assetCategory.getParentCategoryId(), titleMap,
								descriptionMap, assetCategory.getVocabularyId(), categoryProperties, serviceContext);
					} else {
						_log.debug("Importando procedimiento [-]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "}");
					}
				} catch (Exception e) {
					String message = "{name: " + name + ", contractingProcedureId: " + contractingProcedureId
							+ ", vocabularyId: " + vocabularyId + "}";

					ImportError importError = new ImportError(ImportError.ERROR,
							PerfilContratanteUtil.contractingProcedureClassName, message, e.getMessage());
					ImportsUtil.importErrors.add(importError);

					_log.error(importError);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Turns each contract row into field values and builds article XML from them against the
	 * configured structure. It adds the article with the categories found for the row's authority,
	 * type and procedure. Files named in the row are imported through _getDocument and stored as
	 * file-entry JSON. Rows marked contractDelete are skipped without touching any article. A
	 * failing row is recorded with its id and title, and the next row is processed.
	 */
	public static void importContracts(long userId, long scopeGroupId, long companyGroupId, long perfilRootFolderId,
			JSONArray jsonArray, String structureId, DateFormat dateFormat, String backupPath, boolean update,
			ServiceContext serviceContext) {
		try {
			long[] groupIds = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || (jsonArray.length() == 0)) {
				return;
			}

			// A single content builder serves all rows. getContent combines the structure with the
			// field map of each row.
			DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil("", null);
			DDMStructure ddmStructure = DDMStructureLocalServiceUtil
					.fetchDDMStructure(GetterUtil.getLong(structureId));
			long folderId = 0;

			String requestedLanguageId = "";

			// count is the 1-based progress number passed to _getDocument. It is incremented
			// inside the debug message of each branch, and the message string is built before the
			// call, so it advances at any log level. All files of one contract share that
			// contract's number, and skipped deleted rows do not advance it.
			int count = 1;
			int total = jsonArray.length();

			_log.debug("Importando contrato : " + total);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				long contractingContractId = 0;
				String title = "";

				try {
					contractingContractId = JsonUtil.getLong(jsonObject, "contractingContractId");
					long contractingAuthorityId = JsonUtil.getLong(jsonObject, "contractingAuthorityId");
					long contractingProcedureId = JsonUtil.getLong(jsonObject, "contractingProcedureId");
					long contractingTypeId = JsonUtil.getLong(jsonObject, "contractingTypeId");

					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					title = JsonUtil.getString(jsonObject, "title");
					String expedient = JsonUtil.getString(jsonObject, "expedient");
					String description = JsonUtil.getString(jsonObject, "description");
					String classification = JsonUtil.getString(jsonObject, "classification");
					String notices = JsonUtil.getString(jsonObject, "notices");
					String formOfAdjudication = JsonUtil.getString(jsonObject, "formOfAdjudication");
					String newMediaAnnouncement = JsonUtil.getString(jsonObject, "newMediaAnnouncement");
					String guaranteeLodged = JsonUtil.getString(jsonObject, "guaranteeLodged");
					String iva = JsonUtil.getString(jsonObject, "iva");
					String typeOfBidding = JsonUtil.getString(jsonObject, "typeOfBidding");
					String timeOfExecution = JsonUtil.getString(jsonObject, "timeOfExecution");
					int order = JsonUtil.getInt(jsonObject, "ORDER_");
					boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");

					Date remissionDoueDate = JsonUtil.getDate(jsonObject, "remissionDoueDate", dateFormat);
					Date publishDoueDate = JsonUtil.getDate(jsonObject, "publishDoueDate", dateFormat);
					Date publishBoeDate = JsonUtil.getDate(jsonObject, "publishBoeDate", dateFormat);
					Date publishBopDate = JsonUtil.getDate(jsonObject, "publishBopDate", dateFormat);
					Date publishBoaDate = JsonUtil.getDate(jsonObject, "publishBoaDate", dateFormat);
					Date startOffersDate = JsonUtil.getDate(jsonObject, "startOffersDate", dateFormat);
					Date endOffersDate = JsonUtil.getDate(jsonObject, "endOffersDate", dateFormat);
					Date openingOffersDate = JsonUtil.getDate(jsonObject, "openingOffersDate", dateFormat);
					String openingOffersPlace = JsonUtil.getString(jsonObject, "openingOffersPlace");
					Date publishWebDate = JsonUtil.getDate(jsonObject, "publishWebDate", dateFormat);
					Date publishWebDateOrig = JsonUtil.getDate(jsonObject, "publishWebDateOrig", dateFormat);
					boolean publishWeb = JsonUtil.getBoolean(jsonObject, "publishWeb");
					String project = JsonUtil.getString(jsonObject, "project");
					String specificationTechnical = JsonUtil.getString(jsonObject,
							"specificationTechnical");
					String specificationAdministrative = JsonUtil.getString(jsonObject,
							"specificationAdministrative");
					String openingEnvelopeB = JsonUtil.getString(jsonObject, "openingEnvelopeB");
					String openingEnvelopeC = JsonUtil.getString(jsonObject, "openingEnvelopeC");
					String adjudication = JsonUtil.getString(jsonObject, "adjudication");
					Date adjudicationDate = JsonUtil.getDate(jsonObject, "adjudicationDate", dateFormat);
					Date adjudicationPublishDate = JsonUtil.getDate(jsonObject, "adjudicationPublishDate",
							dateFormat);
					boolean adjudicationShowPublishDate = JsonUtil.getBoolean(jsonObject,
							"adjudicationShowPublishDate");
					String adjudicationPrice = JsonUtil.getString(jsonObject, "adjudicationPrice");
					String adjudicationIVA = JsonUtil.getString(jsonObject, "adjudicationIVA");
					Date adjudicationPublishBOE = JsonUtil.getDate(jsonObject, "adjudicationPublishBOE",
							dateFormat);
					Date adjudicationDocumentsRank = JsonUtil.getDate(jsonObject, "adjudicationDocumentsRank",
							dateFormat);
					String contractCPV = JsonUtil.getString(jsonObject, "contractCPV");
					String contractNewMediaAnnouncement = JsonUtil.getString(jsonObject, "contractNewMediaAnnouncement");
					String contractPurchaser = JsonUtil.getString(jsonObject, "contractPurchaser");
					Date contractFormalizationDate = JsonUtil.getDate(jsonObject, "contractFormalizationDate",
							dateFormat);
					Date contractPublishDate = JsonUtil.getDate(jsonObject, "contractPublishDate", dateFormat);
					String contractEstimatedValue = JsonUtil.getString(jsonObject, "contractEstimatedValue");
					String contractAmountNet = JsonUtil.getString(jsonObject, "contractAmountNet");
					String contractAmountTotal = JsonUtil.getString(jsonObject, "contractAmountTotal");
					String contractCriteria = JsonUtil.getString(jsonObject, "contractCriteria");
					String contract = JsonUtil.getString(jsonObject, "contract");
					boolean contractPublish = JsonUtil.getBoolean(jsonObject, "contractPublish");
					boolean contractDelete = JsonUtil.getBoolean(jsonObject, "contractDelete");
					Date desistedDate = JsonUtil.getDate(jsonObject, "desistedDate", dateFormat);
					String desistedReason = JsonUtil.getString(jsonObject, "desistedReason");
					String desistedDocument = JsonUtil.getString(jsonObject, "desistedDocument");
					folderId = JsonUtil.getLong(jsonObject, "folderId");
					Date createDate = JsonUtil.getDate(jsonObject, "CREATEDATE", dateFormat);
					Date modifiedDate = JsonUtil.getDate(jsonObject, "MODIFIEDDATE", dateFormat);

					// A deleted contract adds nothing and removes nothing. Its existing article,
					// if any, stays as it is.
					if (!contractDelete) {
						Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
						Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);

						// Article dates always use this fixed pattern. dateFormat is used only to
						// parse the export's own date strings.
						DateFormat dateFormatArticle = DateFormatFactoryUtil
								.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						// Titles in every locale are capped at 400 characters. Only the values for
						// keys that are already present are replaced.
						for (Map.Entry<Locale, String> entry : titleMap.entrySet()) {							
							titleMap.put(entry.getKey(), StringUtil.shorten(entry.getValue(), 400));
						}
						
						String journalImage = "";

						// Keys are field names handed to getContent together with the structure.
						// Text fields are resolved from their localized XML with the empty
						// requested language id, and dates go through dateToFormat, so a missing
						// date becomes blank.
						Map<String, String> fields = new HashMap<String, String>();
						fields.put("title", titleMap.get(LocaleUtil.getDefault()));
						fields.put("expedient", expedient);
						fields.put("classification",
								LocalizationUtil.getLocalization(classification, requestedLanguageId));
						fields.put("description", LocalizationUtil.getLocalization(description, requestedLanguageId));
						fields.put("notices", LocalizationUtil.getLocalization(notices, requestedLanguageId));
						fields.put("formOfAdjudication",
								LocalizationUtil.getLocalization(formOfAdjudication, requestedLanguageId));
						fields.put("newMediaAnnouncement",
								LocalizationUtil.getLocalization(newMediaAnnouncement, requestedLanguageId));
						fields.put("guaranteeLodged",
								LocalizationUtil.getLocalization(guaranteeLodged, requestedLanguageId));
						fields.put("iva", iva);
						fields.put("typeOfBidding",
								LocalizationUtil.getLocalization(typeOfBidding, requestedLanguageId));
						fields.put("timeOfExecution",
								LocalizationUtil.getLocalization(timeOfExecution, requestedLanguageId));
						fields.put("remissionDoueDate", dateToFormat(dateFormatArticle, remissionDoueDate));
						fields.put("publishDoueDate", dateToFormat(dateFormatArticle, publishDoueDate));
						fields.put("publishBoeDate", dateToFormat(dateFormatArticle, publishBoeDate));
						fields.put("publishBopDate", dateToFormat(dateFormatArticle, publishBopDate));
						fields.put("publishBoaDate", dateToFormat(dateFormatArticle, publishBoaDate));
						fields.put("startOffersDate", dateToFormat(dateFormatArticle, startOffersDate));
						fields.put("endOffersDate", dateToFormat(dateFormatArticle, endOffersDate));
						fields.put("openingOffersDate", dateToFormat(dateFormatArticle, openingOffersDate));
						fields.put("openingOffersPlace",
								LocalizationUtil.getLocalization(openingOffersPlace, requestedLanguageId));
						fields.put("publishWebDate", dateToFormat(dateFormatArticle, publishWebDate));
						fields.put("publishWebDateOrig", dateToFormat(dateFormatArticle, publishWebDateOrig));
						fields.put("publishWeb", String.valueOf(publishWeb));
						// Each document field holds the JSON of the imported file entry, or blank.
						// The row's path is relative to the backup's portlets folder.
						fields.put("project",
								_getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId, project,
										backupPath, count, total, serviceContext));
						fields.put("specificationTechnical",
								_getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId,
										specificationTechnical, backupPath, count, total, serviceContext));
						fields.put("specificationAdministrative",
								_getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId,
										specificationAdministrative, backupPath, count, total, serviceContext));
						fields.put("openingEnvelopeB",
								_getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId, openingEnvelopeB,
										backupPath, count, total, serviceContext));
						fields.put("openingEnvelopeC",
								_getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId, openingEnvelopeC,
										backupPath, count, total, serviceContext));
						fields.put("adjudication",
								_getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId, adjudication,
										backupPath, count, total, serviceContext));
						fields.put("adjudicationDate", dateToFormat(dateFormatArticle, adjudicationDate));
						fields.put("adjudicationPublishDate",
								dateToFormat(dateFormatArticle, adjudicationPublishDate));
						fields.put("adjudicationShowPublishDate", String.valueOf(adjudicationShowPublishDate));
						fields.put("adjudicationPrice", adjudicationPrice);
						fields.put("adjudicationIVA", adjudicationIVA);
						fields.put("adjudicationPublishBOE", dateToFormat(dateFormatArticle, adjudicationPublishBOE));
						fields.put("adjudicationDocumentsRank",
								dateToFormat(dateFormatArticle, adjudicationDocumentsRank));
						fields.put("contractCPV", contractCPV);
						fields.put("contractNewMediaAnnouncement", contractNewMediaAnnouncement);
						fields.put("contractPurchaser", contractPurchaser);
						fields.put("contractFormalizationDate",
								dateToFormat(dateFormatArticle, contractFormalizationDate));
						fields.put("contractPublishDate", dateToFormat(dateFormatArticle, contractPublishDate));
						fields.put("contractEstimatedValue", contractEstimatedValue);
						fields.put("contractAmountNet", contractAmountNet);
						fields.put("contractAmountTotal", contractAmountTotal);
						fields.put("contractCriteria",
								LocalizationUtil.getLocalization(contractCriteria, requestedLanguageId));
						fields.put("contract", _getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId,
								contract, backupPath, count, total, serviceContext));
						fields.put("contractPublish", String.valueOf(contractPublish));
						fields.put("desistedDate", dateToFormat(dateFormatArticle, desistedDate));
						fields.put("desistedReason",
								LocalizationUtil.getLocalization(desistedReason, requestedLanguageId));
						fields.put("desistedDocument",
								_getDocument(userId, scopeGroupId, companyGroupId, perfilRootFolderId,
										desistedDocument, backupPath, count, total, serviceContext));
						// The export's folderId is replaced by the id of the folder registered for
						// it, or blank if no folder is registered.
						fields.put("folderId", getFolder(groupIds, folderId));

						String content = journalContentUtil.getContent(ddmStructure, fields);

						// order becomes the asset priority, and visibility decides whether guest
						// permissions are added. A hidden contract's article is therefore added
						// without guest permissions.
						serviceContext.setAssetPriority(order);
						serviceContext.setAddGuestPermissions(visibility);
						serviceContext.setCreateDate(createDate);
						serviceContext.setModifiedDate(modifiedDate);

						// Categories are added in the order authority, type, procedure. Ids that
						// are zero or not registered are left out. For example, a row whose
						// authority and procedure map to categories but whose type does not gives
						// two ids.
						long[] assetCategoryIds = new long[0];

						if (Validator.isNotNull(contractingAuthorityId)) {
							AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil
									.getEntityByRegistryEntryOldId(groupIds,
											String.valueOf(contractingAuthorityId),
											PerfilContratanteUtil.contractingAuthorityClassName,
											AssetCategory.class.getName());

							if (Validator.isNotNull(assetCategory)) {
								assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
							}
						}

						if (Validator.isNotNull(contractingTypeId)) {
							AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil
									.getEntityByRegistryEntryOldId(groupIds,
											String.valueOf(contractingTypeId),
											PerfilContratanteUtil.contractingTypeClassName,
											AssetCategory.class.getName());

							if (Validator.isNotNull(assetCategory)) {
								assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
							}
						}

						if (Validator.isNotNull(contractingProcedureId)) {
							AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil
									.getEntityByRegistryEntryOldId(groupIds,
											String.valueOf(contractingProcedureId),
											PerfilContratanteUtil.contractingProcedureClassName,
											AssetCategory.class.getName());

							if (Validator.isNotNull(assetCategory)) {
								assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
							}
						}

						serviceContext.setAssetCategoryIds(assetCategoryIds);

						// Only the scope group is searched, by the typeSettings key that the
						// registry entry below writes. importDocuments uses the same lookup.
						JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(
								new long[]{scopeGroupId}, "contractingContractId",
								String.valueOf(contractingContractId), JournalArticle.class.getName());

						if (Validator.isNull(journalArticle)) {
							_log.debug("Importando contrato [NEW]: {contractingContractId: " + contractingContractId
									+ ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + count++ + " de "
									+ total + ")");

							// The article goes into folder 0 and uses the structure's first
							// template. A structure with no templates makes get(0) throw, which is
							// recorded as this row's error.
							journalArticle = JournalArticleLocalServiceUtil.addArticle(StringPool.BLANK, userId, scopeGroupId,
									0, titleMap, descriptionMap, content, ddmStructure.getStructureId(),
									ddmStructure.getTemplates().get(0).getTemplateKey(), serviceContext);

							// Actualizamos Fecha de publicación
							if (Validator.isNotNull(publishWebDate)) {
								journalArticle.setDisplayDate(publishWebDate);
							}

							JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

							Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
							indexer.reindex(journalArticle);

							UnicodeProperties typeSettings = new UnicodeProperties();
							typeSettings.put("contractingContractId", String.valueOf(contractingContractId));
							typeSettings.put("structureId", String.valueOf(ddmStructure.getStructureId()));
							typeSettings.put("import", "perfilcontratante");

							// The old id is the contract id with a "perfil_" prefix. The
							// typeSettings hold the bare contractingContractId, which is the value
							// the lookups search for.
							RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, "perfil_" + String.valueOf(contractingContractId),
									journalArticle.getArticleId(), journalArticle.getId(), StringPool.BLANK,
									JournalArticle.class.getName(), typeSettings.toString(), serviceContext);
						} else if (update) {
							_log.debug("Importando contrato [UPDATE]: {contractingContractId: " + contractingContractId
									+ ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + count++ + " de "
									+ total + ")");

							// An update replaces the content, then sets the asset's categories
							// from serviceContext, because updateArticle is given only the
							// content.
							journalArticle = JournalArticleLocalServiceUtil.updateArticle(journalArticle.getUserId(),
									journalArticle.getGroupId(), journalArticle.getImagesFolderId(),
									journalArticle.getArticleId(), journalArticle.getVersion(), content,
									serviceContext);

							JournalArticleLocalServiceUtil.updateAsset(userId, journalArticle,
									serviceContext.getAssetCategoryIds(), new String[0], new long[0], null);

							Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
							indexer.reindex(journalArticle);
						} else {
							_log.debug("Importando contrato [-]: {contractingContractId: " + contractingContractId
									+ ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + count++ + " de "
									+ total + ")");
						}
					}
				} catch (Exception e) {
					String message = "{contractingContractId: " + contractingContractId + ", title: " + title + "}";

					ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(),
							message, "", "", StringUtil.merge(e.getStackTrace()));
					ImportsUtil.importErrors.add(importError);

					_log.error(importError);
				}
			}

		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Maps a source folder id to the id of the folder registered for it, as a string, searching
	 * the given groups in one lookup. A zero id, or an id with no registered folder, gives a blank
	 * string.
	 */
	public static String getFolder(long[] groupIds, long value) {
		String folderId = StringPool.BLANK;

		if (Validator.isNotNull(value)) {
			DLFolder dlFolder = (DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds,
					String.valueOf(value), DLFolder.class.getName());

			if (Validator.isNotNull(dlFolder)) {
				folderId = String.valueOf(dlFolder.getFolderId());
			}
		}

		return folderId;
	}

	/**
	 * Imports the file that value names and returns its file-entry JSON. Each path segment that is
	 * not a file name becomes a folder below perfilRootFolderId, resolved through
	 * DLUtil.getFolder. Each file-name segment imports valueFile into the current folder. It
	 * returns blank when value is blank, when the file resolves outside the portlets folder, or
	 * when no entry results.
	 */
	private static String _getDocument(long userId, long groupId, long companyGroupId,
			long perfilRootFolderId, String value, String backupPath, int count, int total, ServiceContext serviceContext) {
		String json = StringPool.BLANK;

		if (Validator.isNotNull(value)) {
			// The original relative path is passed to DLUtil as the source reference of the
			// imported entry.
			String masterColumn = value;
			long iteratorFolderId = perfilRootFolderId;
			String valueFilePathAbsolute = backupPath + ImportsWebPortletKeys.SEPARATOR + "portlets"
					+ ImportsWebPortletKeys.SEPARATOR + value;
			String fileName = StringUtil.extractLast(value, StringPool.SLASH);
			File valueFile = new File(valueFilePathAbsolute);
			File portletsFolder = new File(backupPath + ImportsWebPortletKeys.SEPARATOR + "portlets");

			// Checked before anything is created, so a value such as "../x.pdf" creates no folders
			// and returns blank.
			if (!_isInsideFolder(portletsFolder, valueFile)) {
				_log.warn("Documento fuera de la carpeta de importación: " + value);

				return json;
			}
			String valueFileExtension = FileUtil.getExtension(valueFile.getName());
			String title = fileName;
			String name = fileName;
			String description = StringPool.BLANK;
			String mimeType = MimeTypeUtil.getMimeType(valueFileExtension);

			// For example, "pc/2019/pliego.pdf" walks folders "pc" and then "2019" below the root,
			// then imports pliego.pdf into "2019". If a folder lookup returns null, the folder id
			// stays the same, so the file lands in the nearest folder that was resolved.
			String[] valuePathSplit = StringUtil.split(value, StringPool.SLASH);

			for (String path : valuePathSplit) {
				if (as.asac.imports.web.util.files.FileUtil.isFileName(path)) {
					DLFileEntry dlFileEntry = DLUtil.importDLFileEntry(groupId, companyGroupId, userId,
							iteratorFolderId, masterColumn, valueFile, fileName, name, title, description, mimeType,
							valueFileExtension, "PerfilContratante[Documento]", count, total, serviceContext);

					if (Validator.isNotNull(dlFileEntry)) {
						// If several segments count as file names, the JSON of the last imported
						// one is kept.
						json = DLFileEntryUtil.convertDLFileEntryToJson(dlFileEntry, "document");
					}
				} else {
					Folder folder = DLUtil.getFolder(groupId, iteratorFolderId, path, StringPool.BLANK, true, serviceContext);

					if (Validator.isNotNull(folder)) {
						iteratorFolderId = folder.getFolderId();
					}
				}
			}
		}

		return json;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved before the prefix test. The
	 * trailing separator keeps sibling folders apart: "/backup/portlets2/a.pdf" does not start
	 * with "/backup/portlets/". If either path cannot be resolved, the result is false.
	 */
	private static boolean _isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();

			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}

			return filePath.startsWith(folderPath);
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Formats a date with the given format, or returns blank for a null date, so missing dates
	 * become empty field values rather than text.
	 */
	public static String dateToFormat(DateFormat dateFormat, Date date) {
		String value = StringPool.BLANK;

		if (Validator.isNotNull(date)) {
			value = dateFormat.format(date);
		}

		return value;
	}
	
	/**
	 * Turns a stored document link into the form that returnType asks for: "url" gives a
	 * /documents URL, "uuid" gives the entry's uuid, and "json" gives an item-selector JSON. Other
	 * link forms are first rewritten to "/documents/..." and then resolved through
	 * DLFileEntryUtil.getDLFileEntry. A link that is not recognized, an entry that is not found,
	 * or an unknown returnType gives blank. A null returnType throws NullPointerException in the
	 * switch.
	 */
	public static String getContractDLFileEntryPath(long groupId, String path, String returnType,
			String jsonDocuments, String info) throws FileNotFoundException, PortalException {
		String newPath = StringPool.BLANK;
		String separator = "/";
		
		if (!StringUtil.startsWith(path, "/documents")) {
			// The path is split on "/" and must contain a segment "documents". Everything after
			// the last "/documents" is kept, so "/web/g/documents/10/20/a.pdf" becomes
			// "/documents/10/20/a.pdf".
			if (StringUtil.contains(path, "documents", separator)) {
				path = "/documents" + StringUtil.extractLast(path, "/documents");
			} else if (StringUtil.startsWith(path, "/image/image_gallery")) {
				// The host is added only so the query string can be parsed as a URL. For example,
				// "/image/image_gallery?uuid=U&groupId=G" becomes "/documents/G/folderId/title/U".
				String url = "http://www.localhost.com" + path;
				String imageUuid = HttpComponentsUtil.getParameter(url, "uuid", false);
				String imageGroupId = HttpComponentsUtil.getParameter(url, "groupId", false);
				
				if (_log.isTraceEnabled()) {
					_log.trace("url: " + url);
					_log.trace("ImageUuid: " + imageUuid);
					_log.trace("imageGroupId: " + imageGroupId);
				}
				
				path = "/documents/" + imageGroupId + "/folderId/title/" + imageUuid;
			} else if (StringUtil.startsWith(path, "/c/document_library/get_file")) {
				// Unescaping first turns "&amp;" separators back into "&", so the parameters can
				// be read. A missing parameter becomes the literal name of its path segment.
				String url = HtmlUtil.unescape("http://www.localhost.com" + path);
				String filePlid = HttpComponentsUtil.getParameter(url, "p_l_id", false);
				String fileFolderId = GetterUtil
						.getString(HttpComponentsUtil.getParameter(url, "folderId", false), "folderId");
				String fileUuid = GetterUtil.getString(HttpComponentsUtil.getParameter(url, "uuid", false), "uuid");
				String fileName = GetterUtil.getString(HttpComponentsUtil.getParameter(url, "name", false), "title");
				String fileGroupId = GetterUtil
						.getString(HttpComponentsUtil.getParameter(url, "groupId", false), "groupId");
	
				if (_log.isTraceEnabled()) {
					_log.trace("url: " + url);
					_log.trace("filePlid: " + filePlid);
					_log.trace("fileFolderId: " + fileFolderId);
					_log.trace("fileUuid: " + fileUuid);
					_log.trace("fileName: " + fileName);
					_log.trace("fileGroupId: " + fileGroupId);
				}
	
				// For example, "...get_file?p_l_id=1&folderId=2&name=a.pdf&uuid=U&groupId=G"
				// becomes "/documents/G/2/a.pdf/U".
				path = "/documents/" + fileGroupId + "/" + fileFolderId + "/" + fileName + "/" + fileUuid;
				
				_log.trace("path: " + path);
			} else if (StringUtil.startsWith(path, "perfilcontratante/")) {
				// These paths are matched by file name within the group and return JSON whatever
				// returnType asks for. If no entry matches, the unchanged path goes on to the
				// lookup below.
				int lastSlashIndex = path.lastIndexOf("/");

				if (lastSlashIndex != -1) {
					String filename = path.substring(lastSlashIndex + 1);
					DLFileEntry currentFileEntry = DLFileEntryUtil.getDLFileEntryByGroupIdAndFileName(groupId, filename);
					
					if (Validator.isNotNull(currentFileEntry)) {
						JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
						jsonObject.put("classPK", currentFileEntry.getFileEntryId());
						jsonObject.put("groupId", currentFileEntry.getGroupId());
						jsonObject.put("title", currentFileEntry.getTitle());
						jsonObject.put("type", "document");
						jsonObject.put("uuid", currentFileEntry.getUuid());
						return jsonObject.toJSONString();
					}
				}
			} else {
				// Any other path that does not start with "/documents" gives blank without a
				// lookup.
				return newPath;
			}
		}
		
		DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntry(groupId, path, jsonDocuments, info);

		if (Validator.isNotNull(dlFileEntry)) {
			_log.trace("dlFileEntry IS NOT NULL");
			
			switch (returnType) {
			case "url":

				// When the link carries an imageThumbnail parameter, the result is an
				// adaptive-media URL. The ?t value is the file version's modified time in
				// milliseconds.
				String imageThumbnail = HttpComponentsUtil.getParameter(path, "imageThumbnail");

				if (Validator.isNotNull(imageThumbnail)) {
					long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
					FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);

					newPath = "/o/adaptive-media/image/" + dlFileEntry.getFileEntryId() + "/" + imageThumbnail + "/" + dlFileEntry.getUuid()
								+ "?t="+ fileVersion.getModifiedDate().getTime();
					
					_log.trace("newPath: " + newPath);
					
					return newPath;
				}

				// The parts are joined with "/". For example, group 20101, folder 305, file a.pdf
				// and uuid U give "/documents/20101/305/a.pdf/U".
				String[] url = new String[0];

				url = ArrayUtil.append(url, "/documents");
				url = ArrayUtil.append(url, String.valueOf(dlFileEntry.getGroupId()));
				url = ArrayUtil.append(url, String.valueOf(dlFileEntry.getFolderId()));
				// The stored name is unescaped before URL encoding so HTML entities are not
				// encoded twice. For example, "a&amp;b.pdf" becomes "a&b.pdf" and then
				// "a%26b.pdf".
				url = ArrayUtil.append(url, URLCodec.encodeURL(HtmlUtil.unescape(dlFileEntry.getFileName())));
				url = ArrayUtil.append(url, dlFileEntry.getUuid());

				_log.trace("newPath: " + StringUtil.merge(url, StringPool.SLASH));
				newPath = StringUtil.merge(url, StringPool.SLASH);
				break;
			case "uuid":
				_log.trace("newPath: " + dlFileEntry.getUuid());
				newPath = dlFileEntry.getUuid();
				break;
			case "json":				
			
				// These are the same keys that the "perfilcontratante/" branch above writes.
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
				jsonObject.put("classPK", dlFileEntry.getFileEntryId());
				jsonObject.put("groupId", dlFileEntry.getGroupId());
				jsonObject.put("title", dlFileEntry.getTitle());
				jsonObject.put("type", "document");
				jsonObject.put("uuid", dlFileEntry.getUuid());
				
				_log.trace("jsonObject: " + jsonObject.toJSONString());
				
				newPath = jsonObject.toJSONString();
				break;
			}
		}
		
		return newPath;
	}
	
	/**
	 * Looks up an instance id for fieldName in the "_fieldsDisplay" field of the given Fields.
	 * Returns a new random id when there are fewer than index + 1 entries that start with
	 * "<fieldName>_INSTANCE_".
	 */
	private static String getFieldInstanceId(Fields ddmFields, String fieldName, int index) {
		Field fieldsDisplayField = ddmFields.get("_fieldsDisplay");

		// For fieldName "Documento", the prefix is "Documento_INSTANCE_". Entries such as
		// "DocumentoNombre_INSTANCE_x" therefore do not match it.
		String prefix = fieldName.concat("_INSTANCE_");

		String[] fieldsDisplayValues = StringUtil.split((String) fieldsDisplayField.getValue());

		for (String fieldsDisplayValue : fieldsDisplayValues) {
			// index counts down once per matching entry and picks the match at that zero-based
			// position. For example, with
			// "Documento_INSTANCE_ab,DocumentoNombre_INSTANCE_cd,Documento_INSTANCE_ef" and index
			// 1, the first match leaves index at 0 and the second makes it -1, so "ef" is
			// returned.
			if (fieldsDisplayValue.startsWith(prefix) && (--index < 0)) {
				return StringUtil.extractLast(fieldsDisplayValue, "_INSTANCE_");
			}
		}

		// Reached when fewer than index + 1 entries match, for example for a document added beyond
		// the number the article held before.
		return StringUtil.randomString(8);
	}
}
