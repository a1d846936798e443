// Stand-in of the host, Liferay Portal: compiled for the tests and the start command only.

package stubs;

import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.util.ImportsUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.util.InfrastructureUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import java.util.Map;

/**
 * The start command: boots the stand-in portal, creates a site with the portlet, posts its import
 * form with the backup folder given as the argument (stubs/sample when none is given), prints what
 * the portal then holds, and posts the same form a second time.
 */
public class Start {
	public static void main(String[] args) throws Exception {
		Path backupPath = Paths.get((args.length > 0) ? args[0] : "stubs/sample").toAbsolutePath();

		try {
			_start(backupPath);
		} finally {
			Portal.stop();
		}
	}

	private static void _start(Path backupPath) throws Exception {
		Site site = new Site();

		site.postImportForm(backupPath);

		System.out.println("== Vocabularies and categories");

		for (AssetVocabulary assetVocabulary : Assets.vocabularies.values()) {
			System.out.println(assetVocabulary.getName());

			for (AssetCategory assetCategory : Assets.categories.values()) {
				if (assetCategory.getVocabularyId() == assetVocabulary.getVocabularyId()) {
					System.out.println("  " + assetCategory.getCategoryId() + " " + assetCategory.getName());
				}
			}
		}

		System.out.println("== Articles");

		for (JournalArticle journalArticle : Journal.articles.values()) {
			AssetEntry assetEntry = Assets.entries.get(
				JournalArticle.class.getName() + "#" + journalArticle.getResourcePrimKey());

			System.out.println(journalArticle.getArticleId() + " " + journalArticle.getTitle());

			for (long categoryId : assetEntry.getCategoryIds()) {
				System.out.println("  category: " + Assets.categories.get(categoryId).getName());
			}

			System.out.println("  content: " + journalArticle.getContent());
		}

		System.out.println("== Folders and files");

		for (Map<String, Object> folder : DocumentLibrary.folders.values()) {
			System.out.println("folder " + folder.get("folderId") + " " + folder.get("name") + " (parent " +
				folder.get("parentFolderId") + ")");
		}

		for (Map<String, Object> fileEntry : DocumentLibrary.fileEntries.values()) {
			System.out.println("file " + fileEntry.get("fileEntryId") + " " + fileEntry.get("title") + " in folder " +
				fileEntry.get("folderId") + ", " + fileEntry.get("size") + " bytes, uuid " + fileEntry.get("uuid"));
		}

		System.out.println("== Registry entries");

		try (Connection connection = InfrastructureUtil.getDataSource().getConnection();
			ResultSet resultSet = connection.createStatement().executeQuery("select * from ImportsRegistryEntry")) {

			ResultSetMetaData metaData = resultSet.getMetaData();

			while (resultSet.next()) {
				StringBuilder sb = new StringBuilder();

				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					sb.append(metaData.getColumnLabel(i) + "=" + resultSet.getString(i) + " ");
				}

				System.out.println(sb.toString().replace('\n', ','));
			}
		}

		System.out.println("== Import errors");

		for (ImportError importError : ImportsUtil.importErrors) {
			System.out.println(importError);
		}

		String before = _counts();

		site.postImportForm(backupPath);

		System.out.println("== Posted again: " + before + " before, " + _counts() + " after");
	}

	private static String _counts() {
		return Assets.vocabularies.size() + " vocabularies, " + Assets.categories.size() + " categories, " +
			Journal.articles.size() + " articles, " + DocumentLibrary.fileEntries.size() + " files";
	}
}
