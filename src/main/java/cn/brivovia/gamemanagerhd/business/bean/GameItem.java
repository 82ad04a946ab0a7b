package cn.brivovia.gamemanagerhd.business.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One parsed item of a reply (a game, ad, gift, ...), held as a map from the requested key names
 * (such as "game:id") to the values Gson gave for them. Gson reads untyped numbers as doubles and
 * the server sends some numbers as strings, so the typed getters convert either form; a missing
 * or unconvertible value gives null, 0 or false.
 */
public class GameItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> valueMap = new HashMap<String, Object>();

	public Map<String, Object> getValueMap() {
		return valueMap;
	}

	/**
	 * True when the key holds a non-null value.
	 */
	public boolean has(String key) {
		// A key that is present but holds null counts as absent.
		return valueMap.get(key) != null;
	}

	public Object getObjectValue(String key) {
		return valueMap.get(key);
	}

	/**
	 * Whole numbers are written without a fraction, so an id parsed as 12.0 reads as "12".
	 */
	public String getStringValue(String key) {
		Object value = valueMap.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// Only whole values below 1e15 in magnitude lose their fraction. For example, 12.0
			// gives "12", 12.5 stays "12.5", and 1e20 gives "1.0E20". NaN and infinity keep their
			// toString form.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
		}
		return value.toString();
	}

	public int getIntValue(String key) {
		// Values outside the int range wrap when narrowed, so 4294967297 gives 1.
		return (int) getLongValue(key);
	}

	public long getLongValue(String key) {
		Object value = valueMap.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				// Text such as "12.7" is not a long, so it falls back to the double parse and
				// truncates to 12. Text that is not a number gives 0.
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return (long) parseDouble((String) value);
			}
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		return 0;
	}

	public double getDoubleValue(String key) {
		Object value = valueMap.get(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			return parseDouble((String) value);
		}
		return 0;
	}

	/**
	 * true, "true", and any non-zero number (also as text) read as true.
	 */
	public boolean getBooleanValue(String key) {
		Object value = valueMap.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			// Text that is neither "true" nor a number, such as "yes", reads as false.
			return "true".equalsIgnoreCase(text) || parseDouble(text) != 0;
		}
		return false;
	}

	private static double parseDouble(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
