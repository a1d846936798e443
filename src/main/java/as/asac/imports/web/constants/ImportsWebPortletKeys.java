package as.asac.imports.web.constants;

import java.io.File;

public class ImportsWebPortletKeys {
	public static final String IMPORTS_WEB = "as_asac_imports_web_ImportsWebPortlet";

	/**
	 * Pattern of the dates in the exports (createDate, modifiedDate, publishWebDate, ...).
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static final String SEPARATOR = File.separator;
}
