package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: a tiny JSON writer and the reply envelope {success, message, data} the app reads.
 */
public class Json {

	public static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object v : (List<?>) o) {
				if (!first) sb.append(',');
				first = false;
				write(sb, v);
			}
			sb.append(']');
		} else {
			string(sb, o.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}

	/** {success:true, message, data} */
	public static String ok(String message, Object data) {
		return envelope(true, message, data);
	}

	/** {success:false, message, data:null} */
	public static String fail(String message) {
		return envelope(false, message, null);
	}

	public static String envelope(boolean success, String message, Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("success", success);
		m.put("message", message);
		m.put("data", data);
		return write(m);
	}

	/** A paged list: data{start, limit, totalProperty, root[...]}, cut from all by the request's start/limit. */
	public static String page(Map<String, String> p, List<? extends Object> all) {
		int start = num(p.get("start"), 0);
		int limit = num(p.get("limit"), 20);
		List<Object> root = new ArrayList<Object>();
		for (int i = Math.max(start, 0); i < all.size() && i < start + limit; i++) root.add(all.get(i));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("start", start);
		d.put("limit", limit);
		d.put("totalProperty", all.size());
		d.put("root", root);
		return ok("", d);
	}

	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
