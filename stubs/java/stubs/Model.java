// Stand-in of the host, Liferay Portal: compiled for the tests and the start command only.

package stubs;

import java.beans.Introspector;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the portal's model classes (AssetCategory, JournalArticle, DLFileEntry, ...): a bean
 * over a map of values, for any model interface. getX() and isX() read the value "x", setX(v) writes
 * it, and a localized getXByLocale(languageId) reads "x". Two models over one map (a DLFileEntry and
 * its FileEntry) show the same entity.
 */
public class Model implements InvocationHandler {
	public static <T> T of(Class<T> type, Map<String, Object> values) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Model(values)));
	}

	public static <T> T of(Class<T> type, Object... keysAndValues) {
		return of(type, map(keysAndValues));
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> values = new HashMap<>();

		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}

		return values;
	}

	public static Map<String, Object> values(Object model) {
		return ((Model) Proxy.getInvocationHandler(model))._values;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();

		if (name.equals("equals")) {
			return proxy == args[0];
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("toString")) {
			return _values.toString();
		} else if (name.startsWith("set") && (args != null) && (args.length == 1)) {
			_values.put(Introspector.decapitalize(name.substring(3)), args[0]);

			return null;
		}

		String key = null;

		if (name.startsWith("get")) {
			key = Introspector.decapitalize(name.substring(3));
		} else if (name.startsWith("is")) {
			key = Introspector.decapitalize(name.substring(2));
		}

		if (key == null) {
			throw new UnsupportedOperationException(method.toString());
		}

		Object value = _values.get(key.replaceAll("ByLocale$", ""));

		if ((value == null) && method.getReturnType().isPrimitive()) {
			return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
		}

		return value;
	}

	private Model(Map<String, Object> values) {
		_values = values;
	}

	private final Map<String, Object> _values;
}
