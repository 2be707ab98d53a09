/*
 * Prepares a value for NativeJSON.stringify by rebuilding it recursively as script objects and
 * arrays, then lets NativeJSON write the text with the given replacer and space. An identity map
 * holds only the values on the current path. A value reached again inside itself throws a
 * TypeError, while a value shared by two siblings is simply converted twice.
 */
package org.mozilla.javascript;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON.stringify for script values that may hold Java values: a NativeJSONable becomes the string
 * its toJSON() returns, a Map an object, a List or an array an array, any other Java object its
 * toString() string. The value is first turned into plain script values, then handed to
 * NativeJSON.
 */
public class BetterNativeJSON {

	public static Object stringify(Context cx, Scriptable scope, Object value, Object replacer, Object space) {
		return NativeJSON.stringify(cx, scope, toScript(cx, scope, value, new IdentityHashMap<>()), replacer, space);
	}

	private static Object toScript(Context cx, Scriptable scope, Object value, IdentityHashMap<Object, Object> seen) {
		// Wrappers are unwrapped to their Java value, except those that are also Maps, which stay
		// and are read as maps.
		if (value instanceof Wrapper && !(value instanceof Map)) value = ((Wrapper) value).unwrap();
		if (value == null || value == Undefined.instance || value instanceof Boolean || value instanceof Number
				|| value instanceof CharSequence) return value;
		// The returned string goes to NativeJSON as a string, so it is quoted in the output rather
		// than spliced in as raw JSON.
		if (value instanceof NativeJSONable) return ((NativeJSONable) value).toJSON();
		if (seen.containsKey(value)) throw ScriptRuntime.typeError("Cyclic value in JSON.stringify");
		seen.put(value, value);
		try {
			// NativeObject is excluded here so that it reaches its own branch below, which keeps
			// integer ids as indexes.
			if (value instanceof Map && !(value instanceof NativeObject)) {
				Scriptable o = cx.newObject(scope);
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					o.put(String.valueOf(e.getKey()), o, toScript(cx, scope, e.getValue(), seen));
				}
				return o;
			}
			if (value instanceof NativeArray) {
				NativeArray na = (NativeArray) value;
				List<Object> items = new ArrayList<>();
				for (long i = 0; i < na.getLength(); i++) items.add(toScript(cx, scope, na.get((int) i), seen));
				return cx.newArray(scope, items.toArray());
			}
			// Scriptable iterables are left to the branches below, so this branch walks only Java
			// iterables.
			if (value instanceof Iterable && !(value instanceof Scriptable)) {
				List<Object> items = new ArrayList<>();
				for (Object item : (Iterable<?>) value) items.add(toScript(cx, scope, item, seen));
				return cx.newArray(scope, items.toArray());
			}
			if (value.getClass().isArray()) {
				Object[] items = new Object[Array.getLength(value)];
				for (int i = 0; i < items.length; i++) items[i] = toScript(cx, scope, Array.get(value, i), seen);
				return cx.newArray(scope, items);
			}
			if (value instanceof NativeObject) {
				NativeObject no = (NativeObject) value;
				// An object with a callable toJSON is returned as it is, so NativeJSON calls that
				// toJSON itself and the object's property values are not converted.
				if (ScriptableObject.getProperty(no, "toJSON") instanceof Callable) return no;
				Scriptable o = cx.newObject(scope);
				for (Object id : no.getIds()) {
					Object v = id instanceof Integer ? no.get((Integer) id, no) : no.get(id.toString(), no);
					if (id instanceof Integer) o.put((Integer) id, o, toScript(cx, scope, v, seen));
					else o.put(id.toString(), o, toScript(cx, scope, v, seen));
				}
				return o;
			}
			// Any other script object passes through unchanged, and every remaining Java object
			// becomes its toString() text.
			if (value instanceof Scriptable) return value;
			return value.toString();
		} finally {
			// Removing in finally keeps seen limited to the current path, even when a nested value
			// throws.
			seen.remove(value);
		}
	}
}
