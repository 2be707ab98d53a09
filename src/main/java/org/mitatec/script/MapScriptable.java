package org.mitatec.script;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

/**
 * A map that scripts also use as a plain object: attr.type, variables.count = 2, for (k in attr).
 * It is raw so that callers may fill it with any key and assign it to a Map<String,Object>.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MapScriptable extends HashMap implements Scriptable {

	private Scriptable prototype;
	private Scriptable parent;

	public MapScriptable() {
	}

	public MapScriptable(Map map) {
		super(map);
	}

	@Override
	public String getClassName() {
		// Scripts see the map as a plain object.
		return "Object";
	}

	@Override
	public Object get(String name, Scriptable start) {
		// NOT_FOUND lets Rhino fall back to the prototype or undefined. A key stored with a null
		// value yields null.
		return containsKey(name) ? super.get(name) : NOT_FOUND;
	}

	@Override
	public Object get(int index, Scriptable start) {
		// Index keys are strings, so attr[0] and attr["0"] are the same entry.
		return get(String.valueOf(index), start);
	}

	@Override
	public boolean has(String name, Scriptable start) {
		return containsKey(name);
	}

	@Override
	public boolean has(int index, Scriptable start) {
		return containsKey(String.valueOf(index));
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		// script strings may arrive as ConsString; Java readers expect a String
		super.put(name, value instanceof CharSequence ? value.toString() : value);
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
		put(String.valueOf(index), start, value);
	}

	@Override
	public void delete(String name) {
		remove(name);
	}

	@Override
	public void delete(int index) {
		remove(String.valueOf(index));
	}

	@Override
	public Scriptable getPrototype() {
		return prototype;
	}

	@Override
	public void setPrototype(Scriptable prototype) {
		this.prototype = prototype;
	}

	@Override
	public Scriptable getParentScope() {
		return parent;
	}

	@Override
	public void setParentScope(Scriptable parent) {
		this.parent = parent;
	}

	@Override
	public Object[] getIds() {
		// for (k in obj) iterates these, always as strings.
		return keySet().stream().map(String::valueOf).toArray();
	}

	@Override
	public Object getDefaultValue(Class<?> hint) {
		// Every conversion hint gives the map's text, for example "{a=1}".
		return toString();
	}

	@Override
	public boolean hasInstance(Scriptable instance) {
		// instanceof with this map on the right is always false.
		return false;
	}
}
