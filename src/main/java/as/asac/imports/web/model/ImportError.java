/*
 * Holds one failed import item as six strings. They are set once in a constructor and read back
 * only through toString, which joins them as type, class name, message, the old and new ids in
 * braces, and the detail.
 */
package as.asac.imports.web.model;

import com.liferay.petra.string.StringPool;

/**
 * One failed item of an import, collected in ImportsUtil.importErrors and listed by the view.
 */
public class ImportError {
	public static final String ERROR = "ERROR";

	/**
	 * Both ids become blank, so toString prints "{oldId: , newId: }" for errors that concern no
	 * single entity.
	 */
	public ImportError(String type, String className, String message, String detail) {
		this(type, className, message, StringPool.BLANK, StringPool.BLANK, detail);
	}

	public ImportError(String type, String className, String message, String oldId, String newId, String detail) {
		_type = type;
		_className = className;
		_message = message;
		_oldId = oldId;
		_newId = newId;
		_detail = detail;
	}

	@Override
	public String toString() {
		return _type + " " + _className + " " + _message + " {oldId: " + _oldId + ", newId: " + _newId + "} " + _detail;
	}

	private String _className;
	private String _detail;
	private String _message;
	private String _newId;
	private String _oldId;
	private String _type;
}
