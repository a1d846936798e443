package as.asac.imports.web.util;

import as.asac.imports.web.model.ImportError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImportsUtil {
	/**
	 * The errors of the last import. The portlet's action empties it before each import.
	 */
	public static List<ImportError> importErrors = new CopyOnWriteArrayList<ImportError>();
}
