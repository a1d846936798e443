/*
 * Every getter reads through getString, so a key that is absent or holds JSON null arrives as a
 * blank string. The GetterUtil conversions then turn that blank into their own defaults.
 */
package as.asac.imports.web.util;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.GetterUtil;

import java.text.DateFormat;
import java.util.Date;

/**
 * Reads the values of an export row. A missing, null or empty value gives 0, "", false or null.
 */
public class JsonUtil {
	public static boolean getBoolean(JSONObject jsonObject, String key) {
		// GetterUtil takes "1" as true as well as "true", so a visibility of 1 in an export counts
		// as visible.
		return GetterUtil.getBoolean(getString(jsonObject, key));
	}

	public static Date getDate(JSONObject jsonObject, String key, DateFormat dateFormat) {
		// Null is returned when the text doesn't parse with dateFormat, so a malformed date is
		// treated like an absent one.
		return GetterUtil.getDate(getString(jsonObject, key), dateFormat, null);
	}

	public static int getInt(JSONObject jsonObject, String key) {
		return GetterUtil.getInteger(getString(jsonObject, key));
	}

	public static long getLong(JSONObject jsonObject, String key) {
		return GetterUtil.getLong(getString(jsonObject, key));
	}

	public static String getString(JSONObject jsonObject, String key) {
		if (jsonObject.isNull(key)) {
			return StringPool.BLANK;
		}

		return jsonObject.getString(key);
	}
}
