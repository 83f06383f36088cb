package stubserver;

import java.util.Map;

/**
 * Backend stand-in: the ISO 8583 host on /epay-app-v1 (placeholder; the "server" helper writes it).
 */
public class PospHost {

	public static String handle(Store store, Map<String, String> form) {
		throw new UnsupportedOperationException();
	}
}
