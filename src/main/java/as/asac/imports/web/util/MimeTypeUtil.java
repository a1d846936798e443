/*
 * Guesses a MIME type from an extension alone by asking the JDK about a name "file.<extension>".
 * Unknown extensions give application/octet-stream.
 */
package as.asac.imports.web.util;

import com.liferay.portal.kernel.util.ContentTypes;

import java.net.URLConnection;

public class MimeTypeUtil {
	public static String getMimeType(String extension) {
		String mimeType = URLConnection.guessContentTypeFromName("file." + extension);

		if (mimeType == null) {
			return ContentTypes.APPLICATION_OCTET_STREAM;
		}

		return mimeType;
	}
}
