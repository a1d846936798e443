// Stand-in of the host, Liferay Portal: compiled for the tests and the start command only.

package stubs;

import com.liferay.asset.kernel.service.AssetCategoryLocalService;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalService;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalService;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.dynamic.data.mapping.util.DDM;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.module.util.SystemBundleProvider;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.search.dummy.DummyIndexer;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.util.File;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.Localization;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.SAXReader;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;
import com.liferay.portal.xml.DocumentImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.nio.file.Files;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import org.h2.jdbcx.JdbcDataSource;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

/**
 * Stands in for Liferay Portal, the host of the module: starts an OSGi framework (Felix) for the
 * services that the API looks up there, an in-memory database as the portal's data source, and sets
 * the stand-in services of assets, web content, DDM and Documents and Media on their *Util classes.
 */
public class Portal {
	public static long nextId() {
		return _counter.incrementAndGet();
	}

	/**
	 * Adapts impl to the service interface: each call goes to impl's public method of the same name
	 * and parameters. A method that impl lacks is not stood in for and throws.
	 */
	public static <T> T service(Class<T> type, Object impl) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Method implMethod;

			try {
				implMethod = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException nsme) {
				if (method.getName().equals("toString")) {
					return impl.toString();
				}

				throw new UnsupportedOperationException(method.toString());
			}

			try {
				return implMethod.invoke(impl, args);
			} catch (InvocationTargetException ite) {
				throw ite.getCause();
			}
		}));
	}

	public static synchronized void start() throws Exception {
		if (_framework != null) {
			return;
		}

		PropsUtil.setProps(service(Props.class, new Properties()));

		// The portal's log setup leaves the JDK's root logger without a handler: warnings and errors go
		// to the console again.

		LogFactoryUtil.getLog(Portal.class);
		Logger.getLogger("").addHandler(new ConsoleHandler());

		new JSONFactoryUtil().setJSONFactory(service(JSONFactory.class, new Json()));
		new LocalizationUtil().setLocalization(service(Localization.class, new Localizations()));
		new FileUtil().setFile(service(File.class, new FileNames()));

		SAXReader saxReader = service(SAXReader.class, new Xml());

		new SAXReaderUtil().setSAXReader(saxReader);
		new UnsecureSAXReaderUtil().setSAXReader(saxReader);

		JdbcDataSource dataSource = new JdbcDataSource();

		dataSource.setURL("jdbc:h2:mem:portal;DB_CLOSE_DELAY=-1");

		InfrastructureUtil.setDataSource(dataSource);

		GroupLocalServiceUtil.setService(service(GroupLocalService.class, new Groups()));
		AssetVocabularyLocalServiceUtil.setService(
			service(AssetVocabularyLocalService.class, new Assets.Vocabularies()));
		AssetCategoryLocalServiceUtil.setService(service(AssetCategoryLocalService.class, new Assets.Categories()));
		AssetEntryLocalServiceUtil.setService(service(AssetEntryLocalService.class, new Assets.Entries()));
		JournalArticleLocalServiceUtil.setService(
			service(JournalArticleLocalService.class, new Journal.Articles()));
		DLAppLocalServiceUtil.setService(service(DLAppLocalService.class, new DocumentLibrary.App()));
		DLFolderLocalServiceUtil.setService(service(DLFolderLocalService.class, new DocumentLibrary.Folders()));
		DLFileEntryLocalServiceUtil.setService(
			service(DLFileEntryLocalService.class, new DocumentLibrary.FileEntries()));

		Map<String, String> configuration = new HashMap<>();

		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

		Framework framework = new Felix(configuration);

		framework.start();

		BundleContext bundleContext = framework.getBundleContext();

		bundleContext.registerService(IndexerRegistry.class, service(IndexerRegistry.class, new Indexers()), null);
		bundleContext.registerService(
			DDMStructureLocalService.class, service(DDMStructureLocalService.class, new Journal.Structures()),
			null);
		bundleContext.registerService(DDM.class, service(DDM.class, new Journal.Ddm()), null);

		_framework = framework;
	}

	public static synchronized void stop() throws Exception {
		_framework.stop();
		_framework.waitForStop(0);
	}

	/**
	 * Hands the framework's system bundle to the API: to the kernel's Snapshot and ServiceTracker
	 * helpers, and to FrameworkUtil.getBundle.
	 */
	public static class SystemBundle implements FrameworkUtilHelper, SystemBundleProvider {
		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			return Optional.ofNullable(_framework);
		}

		@Override
		public Bundle getSystemBundle() {
			return _framework;
		}
	}

	/**
	 * The search engine is not stood in for: articles are handed to an indexer that keeps nothing.
	 */
	public static class Indexers {
		@SuppressWarnings("unchecked")
		public <T> Indexer<T> getIndexer(Class<T> clazz) {
			return (Indexer<T>) (Indexer<?>) new DummyIndexer();
		}
	}

	public static class FileNames {
		public String getExtension(String fileName) {
			int pos = fileName.lastIndexOf('.');

			if (pos < 0) {
				return "";
			}

			return fileName.substring(pos + 1).toLowerCase();
		}
	}

	/**
	 * The sites of the portal: a site is a group of that id.
	 */
	public static class Groups {
		public Group getGroup(long groupId) {
			return groups.computeIfAbsent(groupId, id -> Model.of(Group.class, "groupId", id, "site", true));
		}

		public final Map<Long, Group> groups = new ConcurrentHashMap<>();
	}

	public static class Json {
		public JSONArray createJSONArray() {
			return new JSONArrayImpl();
		}

		public JSONArray createJSONArray(String json) throws JSONException {
			return new JSONArrayImpl(json);
		}

		public JSONObject createJSONObject() {
			return new JSONObjectImpl();
		}
	}

	/**
	 * Localized values: either a plain string, which is the value of the default locale, or the
	 * portal's XML, a root whose children hold one value each with its language-id.
	 */
	public static class Localizations {
		public String getLocalization(String xml, String requestedLanguageId) {
			Map<Locale, String> localizationMap = getLocalizationMap(xml);

			String value = localizationMap.get(_toLocale(requestedLanguageId));

			if (value == null) {
				value = localizationMap.get(LocaleUtil.getDefault());
			}

			return (value == null) ? "" : value;
		}

		public Map<Locale, String> getLocalizationMap(String xml) {
			Map<Locale, String> localizationMap = new HashMap<>();

			if (!xml.trim().startsWith("<")) {
				localizationMap.put(LocaleUtil.getDefault(), xml);

				return localizationMap;
			}

			try {
				for (Element element : DocumentHelper.parseText(xml).getRootElement().elements()) {
					localizationMap.put(_toLocale(element.attributeValue("language-id")), element.getText());
				}
			} catch (org.dom4j.DocumentException de) {
				throw new IllegalArgumentException(de);
			}

			return localizationMap;
		}

		private Locale _toLocale(String languageId) {
			String[] parts = languageId.split("_");

			return (parts.length > 1) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		}
	}

	/**
	 * The portal's properties: none is set, so each one takes its default.
	 */
	public static class Properties {
		public String get(String key) {
			return null;
		}
	}

	public static class Xml {
		public Document createDocument() {
			return new DocumentImpl(DocumentHelper.createDocument());
		}

		public Document read(String xml) throws DocumentException {
			try {
				return new DocumentImpl(DocumentHelper.parseText(xml));
			} catch (org.dom4j.DocumentException de) {
				throw new DocumentException(de);
			}
		}
	}

	private static final AtomicLong _counter = new AtomicLong(1000);
	private static volatile Framework _framework;
}
