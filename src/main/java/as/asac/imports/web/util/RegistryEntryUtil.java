/*
 * Turns registry entries back into portal entities. Each lookup asks RegistryEntryLocalServiceUtil
 * for new class PKs group by group, in the order of groupIds, and fetches each PK with the service
 * that matches the class name until one exists. Listing the site group before the company group
 * therefore lets a site's own import win over the company's.
 */
package as.asac.imports.web.util;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.portlets.PerfilContratanteUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;

import java.util.List;
import java.util.function.Function;

/**
 * Finds the entity that an earlier import registered, in any group of groupIds, or null.
 */
public class RegistryEntryUtil {
	public static Object getEntityByRegistryEntryOldId(long[] groupIds, String oldId, String className) {
		// For entries registered under the entity's own class name, where the registry label and
		// the fetched type are the same.
		return getEntityByRegistryEntryOldId(groupIds, oldId, className, className);
	}

	/**
	 * Looks up the entries labelled className and returns the entity of entityClassName that their
	 * new class PK names.
	 */
	public static Object getEntityByRegistryEntryOldId(long[] groupIds, String oldId, String className,
			String entityClassName) {
		// className only filters the registry entries and entityClassName picks the fetch. This
		// lets entries labelled with a contracting class name resolve to AssetCategory.
		return _getEntity(groupIds, entityClassName,
				groupId -> RegistryEntryLocalServiceUtil.getNewClassPKs(groupId, className, oldId));
	}

	public static Object getEntityByTypeSettingKey(long[] groupIds, String key, String value, String className) {
		// The same className both filters and fetches. value must be non-null whenever key is,
		// since the registry compares with value.equals.
		return _getEntity(groupIds, className,
				groupId -> RegistryEntryLocalServiceUtil.getNewClassPKs(groupId, className, key, value));
	}

	private static Object _getEntity(long[] groupIds, String className,
			Function<Long, List<Long>> newClassPKsFunction) {
		for (long groupId : groupIds) {
			// A PK whose entity is gone fetches as null and is skipped, so a later entry or a
			// later group can still match.
			for (long newClassPK : newClassPKsFunction.apply(groupId)) {
				Object entity = _getEntity(className, newClassPK);

				if (entity != null) {
					return entity;
				}
			}
		}

		return null;
	}

	private static Object _getEntity(String className, long classPK) {
		// Class names are compared exactly. For a name not handled here every fetch is null, so
		// the outer lookup returns null.
		if (className.equals(JournalArticle.class.getName())) {
			return JournalArticleLocalServiceUtil.fetchJournalArticle(classPK);
		}

		if (className.equals(DLFolder.class.getName())) {
			return DLFolderLocalServiceUtil.fetchDLFolder(classPK);
		}

		if (className.equals(AssetVocabulary.class.getName())) {
			return AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(classPK);
		}

		if (className.equals(AssetCategory.class.getName()) || ArrayUtil.contains(_CATEGORY_CLASS_NAMES, className)) {
			return AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);
		}

		return null;
	}

	/**
	 * Registry labels whose new class PKs are asset categories of the contracting vocabularies.
	 */
	private static final String[] _CATEGORY_CLASS_NAMES = {
		PerfilContratanteUtil.contractingAuthorityClassName, PerfilContratanteUtil.contractingProcedureClassName,
		PerfilContratanteUtil.contractingTypeClassName
	};
}
