/*
 * Fills a new bean from a JSONObject by reflection. fromJson walks the class and its superclasses,
 * skips static and final fields, and passes each present, non-null value to convert. convert turns
 * the value into the field's type and calls fromJson again for nested beans. The getJsonValue
 * helpers read single keys with null or -1 or false defaults.
 */
package com.zalraria.utils.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON转对象：按@JsonColumn的name（或属性名）给属性赋值，支持字符串、数字、布尔、List和嵌套对象，其它类型跳过。
 * 转换失败返回null。
 */
public class JsonUtil {

	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			return fromJson(new JSONObject(json), clazz);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static <T> T fromJson(JSONObject json, Class<T> clazz) {
		if (json == null) {
			return null;
		}
		try {
			// The target class needs a no-argument constructor; it may be private because it is
			// made accessible.
			java.lang.reflect.Constructor<T> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			T bean = c.newInstance();
			// Walks up to Object, so inherited fields are filled too, subclass fields first.
			for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					// Static and final fields are never set.
					if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
					JsonColumn col = f.getAnnotation(JsonColumn.class);
					String key = col != null ? col.name() : f.getName();
					// Absent keys and JSON nulls leave the field at its constructor value.
					if (!json.has(key) || json.isNull(key)) continue;
					Object value;
					try {
						value = convert(json.get(key), f.getType(), f.getGenericType());
					} catch (NumberFormatException ex) {
						continue; // 数字格式不对的属性保持默认值
					}
					// A null result means the type is not supported or the nested conversion
					// failed; the field is then left unchanged.
					if (value != null) {
						f.setAccessible(true);
						f.set(bean, value);
					}
				}
			}
			return bean;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static Object convert(Object v, Class<?> type, Type generic) {
		if (type == String.class) return v.toString();
		// Numbers are narrowed; strings are parsed after trim. For example "12" gives 12, while
		// "1.5" throws NumberFormatException and fromJson skips the field.
		if (type == int.class || type == Integer.class) return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
		if (type == long.class || type == Long.class) return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
		if (type == float.class || type == Float.class) return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(v.toString().trim());
		if (type == double.class || type == Double.class) return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
		// Only a real Boolean, the text "true" in any case, or "1" give true; anything else gives
		// false.
		if (type == boolean.class || type == Boolean.class) return v instanceof Boolean ? v : ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
		// Needs a parameterized List field such as List<Item>; a raw List gets null and is
		// skipped.
		if (List.class.isAssignableFrom(type) && v instanceof JSONArray && generic instanceof ParameterizedType) {
			Type itemType = ((ParameterizedType) generic).getActualTypeArguments()[0];
			// An element type such as a wildcard or another generic type is not a Class, so the
			// whole list is skipped.
			if (!(itemType instanceof Class)) return null;
			JSONArray array = (JSONArray) v;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				// Null elements, and elements whose conversion gives null, are left out, so the
				// list can be shorter than the array.
				if (array.isNull(i)) continue;
				Object item = convert(array.opt(i), (Class<?>) itemType, itemType);
				if (item != null) list.add(item);
			}
			return list;
		}
		// Nested objects become beans only for non-primitive types outside java.*, such as a Map
		// field, which gets null.
		if (v instanceof JSONObject && !type.isPrimitive() && !type.getName().startsWith("java.")) return fromJson((JSONObject) v, type);
		return null;
	}

	/**
	 * 取字符串值，不存在或为null时返回null
	 */
	public static String getJsonValue(JSONObject json, String key) {
		if (json == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		// Any JSON value comes back as its toString text, so 5 gives "5" and true gives "true".
		return json.opt(key).toString();
	}

	/**
	 * 取整数值，不存在或不是数字时返回-1（未选择）
	 */
	public static int getJsonIntValue(JSONObject json, String key) {
		String v = getJsonValue(json, key);
		try {
			// The value is parsed as a double and then cast, so "3.7" gives 3 and "abc" gives -1.
			return v == null ? -1 : (int) Double.parseDouble(v.trim());
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * 取布尔值（true/"true"/"1"），不存在时返回false
	 */
	public static boolean getJsonBooleanValue(JSONObject json, String key) {
		String v = getJsonValue(json, key);
		// Only "true" in any case or "1" is true; a missing key gives false.
		return v != null && ("true".equalsIgnoreCase(v) || "1".equals(v));
	}
}
