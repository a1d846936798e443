package as.asac.imports.web.util;

import com.liferay.document.library.kernel.exception.NoSuchFolderException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;

import java.io.File;

/**
 * Folders and files of Documents and Media in the group's own repository.
 */
public class DLUtil {
	/**
	 * The folder of that name under the parent, added when it is missing and addIfMissing is true.
	 * Null when it can't be had.
	 */
	public static Folder getFolder(long groupId, long parentFolderId, String name, String description,
			boolean addIfMissing, ServiceContext serviceContext) {
		try {
			try {
				return DLAppLocalServiceUtil.getFolder(groupId, parentFolderId, name);
			} catch (NoSuchFolderException nsfe) {
				if (!addIfMissing) {
					return null;
				}

				return DLAppLocalServiceUtil.addFolder(null, serviceContext.getUserId(), groupId, parentFolderId, name,
						description, serviceContext);
			}
		} catch (PortalException pe) {
			_log.error("Carpeta no disponible: " + name, pe);

			return null;
		}
	}

	/**
	 * Adds the file to the folder and returns it. A file of that title already in the folder is
	 * returned as it is. Null when the file can't be read or added.
	 */
	public static DLFileEntry importDLFileEntry(long groupId, long companyGroupId, long userId, long folderId,
			String masterColumn, File file, String fileName, String name, String title, String description,
			String mimeType, String extension, String label, int count, int total, ServiceContext serviceContext) {
		DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, folderId, title);

		if (dlFileEntry != null) {
			_log.debug(label + " [-]: " + masterColumn + " (" + count + " de " + total + ")");

			return dlFileEntry;
		}

		if (!file.canRead()) {
			_log.warn(label + " no se puede leer: " + masterColumn);

			return null;
		}

		_log.debug(label + " [NEW]: " + masterColumn + " (" + count + " de " + total + ")");

		try {
			FileEntry fileEntry = DLAppLocalServiceUtil.addFileEntry(null, userId, groupId, folderId, name, mimeType,
					title, StringPool.BLANK, description, StringPool.BLANK, file, null, null, null, serviceContext);

			return DLFileEntryLocalServiceUtil.getFileEntry(fileEntry.getFileEntryId());
		} catch (PortalException pe) {
			_log.error(label + " no se puede añadir: " + masterColumn, pe);

			return null;
		}
	}

	private static Log _log = LogFactoryUtil.getLog(DLUtil.class);
}
