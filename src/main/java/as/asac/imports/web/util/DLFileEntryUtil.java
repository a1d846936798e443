/*
 * Turns file entries into the JSON that document fields of web content hold, and finds the file
 * entry that a document link of an export points to. getDLFileEntry tries up to three lookups in
 * order. The last one reads the documents export and falls back on
 * getDLFileEntryByGroupIdAndFileName, which scans the group's file entries by file name.
 */
package as.asac.imports.web.util;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.util.Validator;

public class DLFileEntryUtil {
	/**
	 * The value of a document_library field of web content.
	 */
	public static String convertDLFileEntryToJson(DLFileEntry dlFileEntry, String type) {
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

		jsonObject.put("classPK", dlFileEntry.getFileEntryId());
		jsonObject.put("groupId", dlFileEntry.getGroupId());
		jsonObject.put("title", dlFileEntry.getTitle());
		jsonObject.put("type", type);
		jsonObject.put("uuid", dlFileEntry.getUuid());

		return jsonObject.toJSONString();
	}

	/**
	 * Resolves a "/documents/{groupId}/{folderId}/{title}/{uuid}" path, a query string after it, to
	 * the file entry of the group: by uuid, else by folder and title, else through the documents
	 * export, whose entry of that old uuid names the file. Null when nothing is found.
	 */
	public static DLFileEntry getDLFileEntry(long groupId, String path, String jsonDocuments, String info)
			throws PortalException {
		// Any query string is dropped, then the path is split on slashes. The leading slash makes
		// parts[0] empty, so "/documents/20/30/a.pdf/u1" gives ["", "documents", "20", "30",
		// "a.pdf", "u1"].
		String[] parts = path.split("\\?")[0].split(StringPool.SLASH);

		// At least the title segment is needed. parts[2], the group named in the path, is never
		// used, so every lookup stays in the groupId passed in.
		if ((parts.length > 4) && parts[1].equals("documents")) {
			// A path without a uuid segment searches by a blank uuid. That lookup finds nothing,
			// and the folder and title lookup then applies.
			String uuid = (parts.length > 5) ? parts[5] : StringPool.BLANK;

			DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(uuid, groupId);

			if (dlFileEntry == null) {
				// The folder id comes from parts[3] and is 0 when it isn't numeric. The title is
				// URL-decoded, then HTML-unescaped, so "Anexo%20I" is looked up as "Anexo I".
				dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, GetterUtil.getLong(parts[3]),
						HtmlUtil.unescape(URLCodec.decodeURL(parts[4])));
			}

			if ((dlFileEntry == null) && Validator.isNotNull(jsonDocuments)) {
				JSONArray documents = JSONFactoryUtil.createJSONArray(jsonDocuments);

				// The loop stops at the first document whose file name resolves. An entry with the
				// same uuid whose file isn't found lets the search go on.
				for (int i = 0; (dlFileEntry == null) && (i < documents.length()); i++) {
					JSONObject document = documents.getJSONObject(i);

					if (uuid.equals(JsonUtil.getString(document, "dlFileEntryUuid"))) {
						String documentPath = JsonUtil.getString(document, "path_");

						// Only the last segment of path_ is compared, so
						// "perfilcontratante/101/anexo.pdf" is searched as "anexo.pdf" in every
						// folder of the group.
						dlFileEntry = getDLFileEntryByGroupIdAndFileName(groupId,
								documentPath.substring(documentPath.lastIndexOf(StringPool.SLASH) + 1));
					}
				}
			}

			if (dlFileEntry != null) {
				return dlFileEntry;
			}
		}

		// Reached both for a path that isn't a documents path and when every lookup fails.
		_log.warn("Documento no encontrado (" + info + "): " + path);

		return null;
	}

	/**
	 * Loads every file entry of the group and returns the first whose file name matches exactly,
	 * in the order the service lists them, or null when none matches.
	 */
	public static DLFileEntry getDLFileEntryByGroupIdAndFileName(long groupId, String fileName) {
		for (DLFileEntry dlFileEntry :
				DLFileEntryLocalServiceUtil.getGroupFileEntries(groupId, QueryUtil.ALL_POS, QueryUtil.ALL_POS)) {

			if (fileName.equals(dlFileEntry.getFileName())) {
				return dlFileEntry;
			}
		}

		return null;
	}

	private static Log _log = LogFactoryUtil.getLog(DLFileEntryUtil.class);
}
