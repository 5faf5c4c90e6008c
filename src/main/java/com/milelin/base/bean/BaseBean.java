/*
 * Parses server answers by reflection. The constructor reads success and tip, then walks the
 * runtime class and its superclasses up to BaseBean, handing each annotated field with a non-null
 * key to fillField. fillField converts by the field's declared type and builds nested beans and
 * lists of beans through newBean, so every nested bean type needs a String constructor. A field
 * that fails is logged and skipped while the rest are still filled.
 */
package com.milelin.base.bean;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A server answer {"success":..,"tip":..,...}: every @JsonColumn field of the subclass is filled
 * from the key of the same name. Empty, null or bad json gives a bean that is not a success.
 * Subclass field initializers run after this constructor, so @JsonColumn fields must have none.
 */
public class BaseBean {
	private boolean success;
	private String tip = "";

	public BaseBean(String json) {
		if (json == null || json.trim().length() == 0)
			return;
		try {
			JSONObject obj = new JSONObject(json);
			success = obj.optBoolean("success", false);
			tip = obj.optString("tip", "");
			// Walking up from getClass() also fills annotated fields declared in intermediate
			// subclasses; the loop never reaches BaseBean's own fields.
			for (Class<?> c = getClass(); c != null && c != BaseBean.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// isNull is true both for a missing key and for a json null, so such fields
					// keep their Java default.
					if (!f.isAnnotationPresent(JsonColumn.class) || obj.isNull(f.getName()))
						continue;
					try {
						fillField(f, obj);
					} catch (Exception e) {
						Log.e("agao", "BaseBean field " + f.getName() + ": " + e);
					}
				}
			}
		} catch (Exception e) {
			Log.e("agao", "BaseBean parse " + getClass().getSimpleName() + ": " + e);
		}
	}

	public boolean isResultSuccess() {
		return success;
	}

	public String getShowTip() {
		return tip;
	}

	void fillField(Field f, JSONObject obj) throws Exception {
		f.setAccessible(true);
		String name = f.getName();
		Class<?> t = f.getType();
		// Each opt call falls back to its type's empty value when the json value does not convert;
		// "abc" for an int field gives 0.
		if (t == String.class) f.set(this, obj.optString(name));
		else if (t == int.class || t == Integer.class) f.set(this, obj.optInt(name));
		else if (t == long.class || t == Long.class) f.set(this, obj.optLong(name));
		else if (t == float.class || t == Float.class) f.set(this, (float) obj.optDouble(name));
		else if (t == double.class || t == Double.class) f.set(this, obj.optDouble(name));
		else if (t == boolean.class || t == Boolean.class) f.set(this, obj.optBoolean(name));
		else if (BaseBean.class.isAssignableFrom(t)) {
			JSONObject o = obj.optJSONObject(name);
			if (o != null) f.set(this, newBean(t, o.toString()));
		} else if (List.class.isAssignableFrom(t)) {
			JSONArray arr = obj.optJSONArray(name);
			Type g = f.getGenericType();
			if (arr == null || !(g instanceof ParameterizedType))
				return;
			// Only the first type argument is used, so List<Sucai> gives Sucai. A wildcard or a
			// type variable is not a Class, and the field stays unset.
			Type et = ((ParameterizedType) g).getActualTypeArguments()[0];
			if (!(et instanceof Class))
				return;
			Class<?> ec = (Class<?>) et;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < arr.length(); i++) {
				// A json null keeps its slot as null. For element types other than String and
				// beans, only null entries are added.
				if (arr.isNull(i)) list.add(null);
				else if (ec == String.class) list.add(arr.optString(i));
				else if (BaseBean.class.isAssignableFrom(ec)) list.add(newBean(ec, arr.get(i).toString()));
			}
			f.set(this, list);
		}
	}

	static Object newBean(Class<?> c, String json) throws Exception {
		// setAccessible lets a private or package-private String constructor be used as well.
		Constructor<?> ctor = c.getDeclaredConstructor(String.class);
		ctor.setAccessible(true);
		return ctor.newInstance(json);
	}
}
