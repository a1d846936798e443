// Stand-in of the host, Liferay Portal: compiled for the tests and the start command only.

package stubs;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the portal's asset services: vocabularies, categories and the asset entries that
 * carry the categories of an article, kept in memory.
 */
public class Assets {
	public static final Map<Long, AssetCategory> categories = new ConcurrentHashMap<>();
	public static final Map<String, AssetEntry> entries = new ConcurrentHashMap<>();
	public static final Map<Long, AssetVocabulary> vocabularies = new ConcurrentHashMap<>();

	public static void updateEntry(String className, long classPK, long[] categoryIds, Double priority) {
		if (categoryIds != null) {
			entries.put(className + "#" + classPK, Model.of(AssetEntry.class, "className", className, "classPK",
				classPK, "categoryIds", categoryIds, "priority", priority));
		}
	}

	public static class Categories {
		public AssetCategory addCategory(String externalReferenceCode, long userId, long groupId,
			long parentCategoryId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
			long vocabularyId, String[] categoryProperties, ServiceContext serviceContext) {

			// The description map and category properties are dropped, though the portal stores
			// them.
			AssetCategory assetCategory = Model.of(AssetCategory.class, "categoryId", Portal.nextId(), "groupId",
				groupId, "userId", userId, "parentCategoryId", parentCategoryId, "vocabularyId", vocabularyId,
				"name", titleMap.get(LocaleUtil.getDefault()), "titleMap", titleMap, "createDate",
				serviceContext.getCreateDate());

			categories.put(assetCategory.getCategoryId(), assetCategory);

			return assetCategory;
		}

		public AssetCategory fetchAssetCategory(long categoryId) {
			return categories.get(categoryId);
		}

		public AssetCategory updateCategory(long userId, long categoryId, long parentCategoryId,
			Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, long vocabularyId,
			String[] categoryProperties, ServiceContext serviceContext) {

			AssetCategory assetCategory = categories.get(categoryId);

			// Only the name and title map change: the parent category, vocabulary and description
			// that the portal's updateCategory also writes are ignored here, and an unknown id
			// gives a NullPointerException where the portal throws NoSuchCategoryException.
			assetCategory.setName(titleMap.get(LocaleUtil.getDefault()));
			assetCategory.setTitleMap(titleMap);

			return assetCategory;
		}
	}

	public static class Entries {
		public AssetEntry fetchEntry(String className, long classPK) {
			return entries.get(className + "#" + classPK);
		}
	}

	public static class Vocabularies {
		public AssetVocabulary addVocabulary(long userId, long groupId, String title, Map<Locale, String> titleMap,
			Map<Locale, String> descriptionMap, String settings, ServiceContext serviceContext) {

			AssetVocabulary assetVocabulary = Model.of(AssetVocabulary.class, "vocabularyId", Portal.nextId(),
				"groupId", groupId, "userId", userId, "name", title, "titleMap", titleMap, "settings", settings);

			vocabularies.put(assetVocabulary.getVocabularyId(), assetVocabulary);

			return assetVocabulary;
		}

		public AssetVocabulary fetchAssetVocabulary(long vocabularyId) {
			return vocabularies.get(vocabularyId);
		}

		/**
		 * Compares names without regard to case, as the portal's database does.
		 */
		public AssetVocabulary fetchGroupVocabulary(long groupId, String name) {
			for (AssetVocabulary assetVocabulary : vocabularies.values()) {
				if ((assetVocabulary.getGroupId() == groupId) && assetVocabulary.getName().equalsIgnoreCase(name)) {
					return assetVocabulary;
				}
			}

			return null;
		}
	}
}
