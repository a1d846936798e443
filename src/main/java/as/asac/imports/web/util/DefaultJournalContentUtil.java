package as.asac.imports.web.util;

import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.util.List;
import java.util.Map;

/**
 * Builds the web content XML of an article of a DDM structure from its field values.
 */
public class DefaultJournalContentUtil {
	/**
	 * A blank defaultLanguageId is the portal's default language; null availableLanguageIds is that
	 * language alone.
	 */
	public DefaultJournalContentUtil(String defaultLanguageId, String[] availableLanguageIds) {
		if (Validator.isNull(defaultLanguageId)) {
			defaultLanguageId = LocaleUtil.toLanguageId(LocaleUtil.getDefault());
		}

		if (availableLanguageIds == null) {
			availableLanguageIds = new String[] {defaultLanguageId};
		}

		_defaultLanguageId = defaultLanguageId;
		_availableLanguageIds = availableLanguageIds;
	}

	/**
	 * One dynamic-element per form field, nested as the form nests them. Each field that is not a
	 * fieldset holds its value from fields, by the field's name, in the default language.
	 */
	public String getContent(DDMStructure ddmStructure, Map<String, String> fields) {
		Document document = SAXReaderUtil.createDocument();

		Element rootElement = document.addElement("root");

		rootElement.addAttribute("available-locales", StringUtil.merge(_availableLanguageIds));
		rootElement.addAttribute("default-locale", _defaultLanguageId);

		_addDynamicElements(rootElement, ddmStructure.getDDMForm().getDDMFormFields(), fields);

		return document.asXML();
	}

	private void _addDynamicElements(Element element, List<DDMFormField> ddmFormFields, Map<String, String> fields) {
		for (DDMFormField ddmFormField : ddmFormFields) {
			Element dynamicElement = element.addElement("dynamic-element");

			dynamicElement.addAttribute("name", ddmFormField.getName());
			dynamicElement.addAttribute("field-reference",
					GetterUtil.getString(ddmFormField.getProperty("fieldReference"), ddmFormField.getName()));
			dynamicElement.addAttribute("type", ddmFormField.getType());
			dynamicElement.addAttribute("index-type", GetterUtil.getString(ddmFormField.getIndexType()));
			dynamicElement.addAttribute("instance-id", StringUtil.randomString(8));

			if (!"fieldset".equals(ddmFormField.getType())) {
				Element dynamicContentElement = dynamicElement.addElement("dynamic-content");

				dynamicContentElement.addAttribute("language-id", _defaultLanguageId);
				dynamicContentElement.addCDATA(GetterUtil.getString(fields.get(ddmFormField.getName())));
			}

			_addDynamicElements(dynamicElement, ddmFormField.getNestedDDMFormFields(), fields);
		}
	}

	private final String[] _availableLanguageIds;
	private final String _defaultLanguageId;
}
