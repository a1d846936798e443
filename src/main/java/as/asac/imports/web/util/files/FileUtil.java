package as.asac.imports.web.util.files;

import com.liferay.petra.string.CharPool;

public class FileUtil {
	/**
	 * A path segment names a file when it has an extension: "c.pdf" does, "expedientes" does not.
	 */
	public static boolean isFileName(String segment) {
		int pos = segment.lastIndexOf(CharPool.PERIOD);

		return (pos > 0) && (pos < (segment.length() - 1));
	}
}
