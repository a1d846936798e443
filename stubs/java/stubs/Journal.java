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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the portal's web content and DDM services: articles with their content and asset
 * categories, structures with their templates, and DDM's getFields, kept in memory.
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
			String ddmTemplateKey, ServiceContext serviceContext) {

			long id = Portal.nextId();

			JournalArticle journalArticle = Model.of(JournalArticle.class, "id", id, "resourcePrimKey", id,
				"articleId", String.valueOf(id), "groupId", groupId, "userId", userId, "folderId", folderId,
				"version", 1.0, "titleMap", titleMap, "title", titleMap.get(LocaleUtil.getDefault()), "content",
				content, "DDMStructureId", ddmStructureId, "DDMTemplateKey", ddmTemplateKey, "createDate",
				serviceContext.getCreateDate());

			articles.put(id, journalArticle);

			Assets.updateEntry(JournalArticle.class.getName(), id, serviceContext.getAssetCategoryIds());

			return journalArticle;
		}

		public JournalArticle fetchJournalArticle(long id) {
			return articles.get(id);
		}

		/**
		 * Saves the content of the article's latest version; the version given must be that one.
		 */
		public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId,
			double version, String content, ServiceContext serviceContext) throws PortalException {

			for (JournalArticle journalArticle : articles.values()) {
				if ((journalArticle.getGroupId() == groupId) && journalArticle.getArticleId().equals(articleId)) {
					if (journalArticle.getVersion() != version) {
						throw new PortalException("Version " + version + " is not the latest of " + articleId);
					}

					Model.values(journalArticle).put("content", content);

					Assets.updateEntry(
						JournalArticle.class.getName(), journalArticle.getResourcePrimKey(),
						serviceContext.getAssetCategoryIds());

					return journalArticle;
				}
			}

			throw new PortalException("No article " + articleId + " in group " + groupId);
		}

		public void updateAsset(long userId, JournalArticle journalArticle, long[] assetCategoryIds,
			String[] assetTagNames, long[] assetLinkEntryIds, Double priority) {

			Assets.updateEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey(), assetCategoryIds);
		}

		public JournalArticle updateJournalArticle(JournalArticle journalArticle) {
			articles.put(journalArticle.getId(), journalArticle);

			return journalArticle;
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
