/*
 * Turns Properties and objects into this program's Value trees. It substitutes system properties
 * into settings, and it maps objects recursively through their public instance fields;
 * AbstractPack.write uses that mapping to write each pack's body.
 */
package valvadex.lang.conf;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.NullValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;

public class ConfigValueUtil {
	/**
	 * Group 1 is the name between the braces; braces do not nest.
	 */
	private static final Pattern SYS_PROP = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Replaces ${name} in each value with the system property of that name; an unknown name stays
	 * as written.
	 */
	public static Properties replaceSysProp(Properties p) {
		Properties out = new Properties();
		for (String key : p.stringPropertyNames()) {
			Matcher m = SYS_PROP.matcher(p.getProperty(key));
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// quoteReplacement keeps a '$' or '\' in a property from being read as a group
				// reference. Example: "${user.home}/logs" with user.home "/home/a" gives
				// "/home/a/logs".
				m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group())));
			}
			m.appendTail(sb);
			out.setProperty(key, sb.toString());
		}
		return out;
	}

	/**
	 * The public instance fields of o by name.
	 */
	public static StringKeyLinkedMap<Object> getConfigDefault(Object o) {
		StringKeyLinkedMap<Object> map = new StringKeyLinkedMap<Object>();
		// getFields includes inherited public fields, so each pack also gets pcode, oid, onode and
		// time.
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				map.put(f.getName(), f.get(o));
			} catch (IllegalAccessException e) {
			}
		}
		return map;
	}

	/**
	 * Numbers, text and booleans become their values, arrays and iterables lists, other
	 * objects maps of their public fields.
	 */
	public static Value toValue(Object o) {
		if (o == null)
			return NullValue.value;
		if (o instanceof Value)
			return (Value) o;
		if (o instanceof String)
			return new TextValue((String) o);
		if (o instanceof Boolean)
			return new BooleanValue((Boolean) o);
		// A Double is narrowed to float and can lose precision.
		if (o instanceof Float || o instanceof Double)
			return new FloatValue(((Number) o).floatValue());
		// Other Numbers, such as Integer or Short, become longs; a fraction is cut.
		if (o instanceof Number)
			return new LongValue(((Number) o).longValue());
		// Array reflection covers primitive arrays too, so a float[] becomes a list of
		// FloatValues.
		if (o.getClass().isArray()) {
			ListValue list = new ListValue();
			for (int i = 0; i < Array.getLength(o); i++)
				list.add(toValue(Array.get(o, i)));
			return list;
		}
		if (o instanceof Iterable) {
			ListValue list = new ListValue();
			for (Object x : (Iterable<?>) o)
				list.add(toValue(x));
			return list;
		}
		// For example, a Disk element becomes a map of its public fields, each converted in turn.
		MapValue map = new MapValue();
		StringKeyLinkedMap<Object> fields = getConfigDefault(o);
		for (String key : fields.keyArray())
			map.put(key, toValue(fields.get(key)));
		return map;
	}
}
