/*
 * Stores values in SharedPreferences as JSON strings and reads them back through an in-memory
 * cache keyed by the same string. Writes and removals commit straight away and drop the matching
 * cache entries. get first checks the cache; otherwise it parses the stored JSON and falls back to
 * the default when the key is missing or unparsable. It then caches whatever it returns.
 */
package com.qualeto.android.model.helper;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

@Singleton
public class PreferencesHelper {

	private static final Logger logger = new Logger(PreferencesHelper.class);

	private JacksonMapper jacksonMapper;

	private SharedPreferences pref;

	private Map<String, Object> prefCache;

	@Inject
	public PreferencesHelper(JacksonMapper jacksonMapper, SharedPreferences pref) {
		this.jacksonMapper = jacksonMapper;
		this.pref = pref;
		this.prefCache = new HashMap<String, Object>();
	}

	public void save(Object value, String key) {
		try {
			pref.edit().putString(key, jacksonMapper.toJson(value)).commit();
			prefCache.remove(key);
		} catch (JacksonMapper.JacksonException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An int key becomes its decimal string, so save(x, 5) and save(x, "5") write the same entry.
	 */
	public void save(Object value, int key) {
		save(value, String.valueOf(key));
	}

	public void remove(String key) {
		pref.edit().remove(key).commit();
		prefCache.remove(key);
	}

	public void removeAll() {
		Map<String, ?> prefs = pref.getAll();
		if (prefs.size() > 0) {
			SharedPreferences.Editor editor = pref.edit();
			for (Map.Entry<String, ?> e : prefs.entrySet()) {
				editor.remove(e.getKey());
			}
			editor.commit();
		}
		prefCache.clear();
	}

	public <V> V get(Class<V> clazz, int key, V defValue) {
		return get(JacksonMapper.toTypeRef(clazz), String.valueOf(key), defValue);
	}

	public <V> V get(Class<V> clazz, String key, V defValue) {
		return get(JacksonMapper.toTypeRef(clazz), key, defValue);
	}

	public <V> V get(TypeReference<V> valueTypeRef, String key, V defValue) {
		@SuppressWarnings("unchecked")
		V value = (V) prefCache.get(key);
		// A cached null counts as a miss, so a null default is looked up again on every call.
		if (value == null) {
			value = defValue;
			String rawValue = pref.getString(key, null);
			if (rawValue != null) {
				try {
					value = jacksonMapper.fromJson(rawValue, valueTypeRef);
				} catch (JacksonMapper.JacksonException e) {
					logger.e("Fail to get value by key=" + key, e);
				}
			}
			// Defaults are cached too, so a later get with a different default keeps returning the
			// first result until save or remove clears the key.
			prefCache.put(key, value);
		}
		return value;
	}

}
