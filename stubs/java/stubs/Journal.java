// Stand-in of the host, Liferay Portal: compiled for the tests and the start command only.

package stubs;

import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.storage.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.storage.DDMFormValues;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the portal's web content and DDM services: articles with their content, its form
 * values and asset categories, structures with their templates, and DDM's getFields, kept in memory.
 */
public class Journal {
	public static final Map<Long, JournalArticle> articles = new ConcurrentHashMap<>();
	public static final Map<Long, DDMStructure> structures = new ConcurrentHashMap<>();

	public static DDMStructure addStructure(long groupId, DDMForm ddmForm, String templateKey) {
		DDMStructure ddmStructure = Model.of(DDMStructure.class, "structureId", Portal.nextId(), "groupId", groupId,
			"DDMForm", ddmForm, "templates",
			Collections.singletonList(Model.of(DDMTemplate.class, "templateKey", templateKey)));

		structures.put(ddmStructure.getStructureId(), ddmStructure);

		return ddmStructure;
	}

	public static class Articles {
		public JournalArticle addArticle(String externalReferenceCode, long userId, long groupId, long folderId,
			Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String content, long ddmStructureId,
			String ddmTemplateKey, ServiceContext serviceContext) throws DocumentException {

			long id = Portal.nextId();

			// The description map is dropped, though the portal stores it.
			JournalArticle journalArticle = Model.of(JournalArticle.class, "id", id, "resourcePrimKey", id,
				"articleId", String.valueOf(id), "groupId", groupId, "userId", userId, "folderId", folderId,
				"version", 1.0, "titleMap", titleMap, "title", titleMap.get(LocaleUtil.getDefault()), "content",
				content, "DDMFormValues", _getDDMFormValues(ddmStructureId, content), "DDMStructureId", ddmStructureId,
				"DDMTemplateKey", ddmTemplateKey, "createDate", serviceContext.getCreateDate(),
				"modifiedDate", serviceContext.getModifiedDate(new Date()));

			articles.put(id, journalArticle);

			Assets.updateEntry(
				JournalArticle.class.getName(), id, serviceContext.getAssetCategoryIds(),
				serviceContext.getAssetPriority());

			return journalArticle;
		}

		public JournalArticle fetchJournalArticle(long id) {
			return articles.get(id);
		}

		/**
		 * Saves the content of the article's latest version, with the modified date and the asset
		 * priority of the service context; the version given must be that one.
		 */
		public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId,
			double version, String content, ServiceContext serviceContext) throws DocumentException, PortalException {

			for (JournalArticle journalArticle : articles.values()) {
				if ((journalArticle.getGroupId() == groupId) && journalArticle.getArticleId().equals(articleId)) {
					if (journalArticle.getVersion() != version) {
						throw new PortalException("Version " + version + " is not the latest of " + articleId);
					}

					// The one version is edited in place and keeps its number, where the portal
					// adds a new version when the latest is approved; a wrong version gives a
					// plain PortalException rather than the portal's ArticleVersionException.
					Model.values(journalArticle).put("content", content);
					Model.values(journalArticle).put(
						"DDMFormValues", _getDDMFormValues(journalArticle.getDDMStructureId(), content));
					Model.values(journalArticle).put("modifiedDate", serviceContext.getModifiedDate(new Date()));

					Assets.updateEntry(
						JournalArticle.class.getName(), journalArticle.getResourcePrimKey(),
						serviceContext.getAssetCategoryIds(), serviceContext.getAssetPriority());

					return journalArticle;
				}
			}

			throw new PortalException("No article " + articleId + " in group " + groupId);
		}

		public void updateAsset(long userId, JournalArticle journalArticle, long[] assetCategoryIds,
			String[] assetTagNames, long[] assetLinkEntryIds, Double priority) {

			// Tag names and linked entries are ignored and only categories and priority are kept,
			// whereas the portal also sets tags and asset links.
			Assets.updateEntry(
				JournalArticle.class.getName(), journalArticle.getResourcePrimKey(), assetCategoryIds, priority);
		}

		public JournalArticle updateJournalArticle(JournalArticle journalArticle) {
			articles.put(journalArticle.getId(), journalArticle);

			return journalArticle;
		}

		/**
		 * The form values of an article's content: one value per dynamic-element, with its name and
		 * instance id, nested as the content nests them.
		 */
		private DDMFormValues _getDDMFormValues(long ddmStructureId, String content) throws DocumentException {
			DDMFormValues ddmFormValues = new DDMFormValues(structures.get(ddmStructureId).getDDMForm());

			for (Element element : SAXReaderUtil.read(content).getRootElement().elements("dynamic-element")) {
				ddmFormValues.addDDMFormFieldValue(_getDDMFormFieldValue(element));
			}

			return ddmFormValues;
		}

		private DDMFormFieldValue _getDDMFormFieldValue(Element element) {
			// Only the name and instance id are set: unlike the portal's form values, no field
			// carries a value.
			DDMFormFieldValue ddmFormFieldValue = new DDMFormFieldValue();

			ddmFormFieldValue.setName(element.attributeValue("name"));
			ddmFormFieldValue.setInstanceId(element.attributeValue("instance-id"));

			for (Element nestedElement : element.elements("dynamic-element")) {
				ddmFormFieldValue.addNestedDDMFormFieldValue(_getDDMFormFieldValue(nestedElement));
			}

			return ddmFormFieldValue;
		}
	}

	/**
	 * DDM's getFields: the Fields of the form values, with "_fieldsDisplay" listing each value as
	 * name_INSTANCE_instanceId in form order.
	 */
	public static class Ddm {
		public Fields getFields(long ddmStructureId, DDMFormValues ddmFormValues) {
			List<String> fieldsDisplay = new ArrayList<>();

			_addFieldsDisplay(ddmFormValues.getDDMFormFieldValues(), fieldsDisplay);

			Fields fields = new Fields();

			// Only _fieldsDisplay is filled, while the portal's getFields also returns one Field
			// per form field with its values.
			fields.put(new Field(ddmStructureId, "_fieldsDisplay", StringUtil.merge(fieldsDisplay)));

			return fields;
		}

		private void _addFieldsDisplay(List<DDMFormFieldValue> ddmFormFieldValues, List<String> fieldsDisplay) {
			for (DDMFormFieldValue ddmFormFieldValue : ddmFormFieldValues) {
				fieldsDisplay.add(ddmFormFieldValue.getName() + "_INSTANCE_" + ddmFormFieldValue.getInstanceId());

				_addFieldsDisplay(ddmFormFieldValue.getNestedDDMFormFieldValues(), fieldsDisplay);
			}
		}
	}

	public static class Structures {
		public DDMStructure fetchDDMStructure(long structureId) {
			return structures.get(structureId);
		}

		public DDMStructure fetchStructure(long structureId) {
			return structures.get(structureId);
		}
	}
}
