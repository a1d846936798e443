// Stand-in of the host, Liferay Portal: compiled for the tests and the start command only.

package stubs;

import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.exception.NoSuchFolderException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;

import java.io.File;
import java.io.IOException;

import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the portal's Documents and Media services: folders, and file entries with their
 * bytes and one file version each, kept in memory. A folder or file is one map of values, seen both as
 * its DL model (DLFolder, DLFileEntry) and as its repository model (Folder, FileEntry).
 */
public class DocumentLibrary {
	public static final Map<Long, Map<String, Object>> fileEntries = new ConcurrentHashMap<>();
	public static final Map<Long, Map<String, Object>> fileVersions = new ConcurrentHashMap<>();
	public static final Map<Long, Map<String, Object>> folders = new ConcurrentHashMap<>();

	public static class App {
		public FileEntry addFileEntry(String externalReferenceCode, long userId, long repositoryId, long folderId,
			String sourceFileName, String mimeType, String title, String urlTitle, String description,
			String changeLog, File file, Date displayDate, Date expirationDate, Date reviewDate,
			ServiceContext serviceContext) throws PortalException {

			byte[] bytes;

			try {
				bytes = Files.readAllBytes(file.toPath());
			} catch (IOException ioe) {
				throw new PortalException(ioe);
			}

			long fileEntryId = Portal.nextId();
			long fileVersionId = Portal.nextId();

			Map<String, Object> fileVersion = Model.map("fileVersionId", fileVersionId, "fileEntryId", fileEntryId,
				"modifiedDate", new Date(), "size", (long) bytes.length);

			fileVersions.put(fileVersionId, fileVersion);

			// There is no check for a title or file name already in the folder, where the portal
			// throws DuplicateFileEntryException, and the display, expiration and review dates are
			// dropped.
			fileEntries.put(fileEntryId, Model.map("fileEntryId", fileEntryId, "uuid", UUID.randomUUID().toString(),
				"groupId", repositoryId, "repositoryId", repositoryId, "folderId", folderId, "userId", userId,
				"fileName", sourceFileName, "title", title, "description", description, "mimeType", mimeType,
				"bytes", bytes, "size", (long) bytes.length, "fileVersion",
				Model.of(DLFileVersion.class, fileVersion)));

			return Model.of(FileEntry.class, fileEntries.get(fileEntryId));
		}

		public Folder addFolder(String externalReferenceCode, long userId, long repositoryId, long parentFolderId,
			String name, String description, ServiceContext serviceContext) {

			long folderId = Portal.nextId();

			// There is no duplicate-name check, where the portal throws
			// DuplicateFolderNameException for a second folder of that name under one parent.
			folders.put(folderId, Model.map("folderId", folderId, "groupId", repositoryId, "repositoryId",
				repositoryId, "parentFolderId", parentFolderId, "userId", userId, "name", name, "description",
				description));

			return Model.of(Folder.class, folders.get(folderId));
		}

		public FileVersion getFileVersion(long fileVersionId) {
			return Model.of(FileVersion.class, fileVersions.get(fileVersionId));
		}

		public Folder getFolder(long repositoryId, long parentFolderId, String name) throws NoSuchFolderException {
			for (Map<String, Object> folder : folders.values()) {
				if (folder.get("repositoryId").equals(repositoryId) &&
					folder.get("parentFolderId").equals(parentFolderId) && folder.get("name").equals(name)) {

					return Model.of(Folder.class, folder);
				}
			}

			throw new NoSuchFolderException(name);
		}
	}

	public static class FileEntries {
		public DLFileEntry fetchDLFileEntryByUuidAndGroupId(String uuid, long groupId) {
			for (DLFileEntry dlFileEntry : getGroupFileEntries(groupId, -1, -1)) {
				if (dlFileEntry.getUuid().equals(uuid)) {
					return dlFileEntry;
				}
			}

			return null;
		}

		public DLFileEntry fetchFileEntry(long groupId, long folderId, String title) {
			for (DLFileEntry dlFileEntry : getGroupFileEntries(groupId, -1, -1)) {
				if ((dlFileEntry.getFolderId() == folderId) && dlFileEntry.getTitle().equals(title)) {
					return dlFileEntry;
				}
			}

			return null;
		}

		public DLFileEntry getFileEntry(long fileEntryId) throws NoSuchFileEntryException {
			if (!fileEntries.containsKey(fileEntryId)) {
				throw new NoSuchFileEntryException(String.valueOf(fileEntryId));
			}

			return Model.of(DLFileEntry.class, fileEntries.get(fileEntryId));
		}

		public List<DLFileEntry> getGroupFileEntries(long groupId, int start, int end) {
			List<DLFileEntry> dlFileEntries = new ArrayList<>();

			// start and end are ignored: every file entry of the group comes back, in no set
			// order, where the portal returns only that range.
			for (Map<String, Object> fileEntry : fileEntries.values()) {
				if (fileEntry.get("groupId").equals(groupId)) {
					dlFileEntries.add(Model.of(DLFileEntry.class, fileEntry));
				}
			}

			return dlFileEntries;
		}
	}

	public static class Folders {
		public DLFolder fetchDLFolder(long folderId) {
			Map<String, Object> folder = folders.get(folderId);

			return (folder == null) ? null : Model.of(DLFolder.class, folder);
		}
	}
}
