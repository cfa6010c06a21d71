/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. JSON helpers and the error envelope shared by every endpoint.
 */
package sbserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wire {
	/** Nulls are written out, so a reader of a response sees every field the client expects. */
	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	private Wire() {
	}

	/** An ordered JSON object from key/value pairs: obj("id", "x", "count", 2). */
	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	/** A request body; an empty body reads as an empty object, as the client sends on some PUTs. */
	static JsonObject parseBody(String text) {
		if (text == null || text.isBlank())
			return new JsonObject();
		JsonElement e;
		try {
			e = JsonParser.parseString(text);
		} catch (RuntimeException ex) {
			throw new Failure(400, "BAD_REQUEST", "Body is not valid JSON");
		}
		if (!e.isJsonObject())
			throw new Failure(400, "BAD_REQUEST", "Body must be a JSON object");
		return e.getAsJsonObject();
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		if (e == null || e.isJsonNull() || !e.isJsonPrimitive())
			return null;
		return e.getAsString();
	}

	static String requiredStr(JsonObject o, String key) {
		String s = str(o, key);
		if (s == null || s.isEmpty())
			throw new Failure(400, "BAD_REQUEST", "Missing " + key);
		return s;
	}

	static JsonObject object(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	static JsonArray array(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/** The first of the keys that holds a list of strings, or null when none does. */
	static List<String> strings(JsonObject o, String... keys) {
		for (String key : keys) {
			JsonElement e = o == null ? null : o.get(key);
			if (e == null || !e.isJsonArray())
				continue;
			List<String> out = new ArrayList<String>();
			for (JsonElement item : e.getAsJsonArray()) {
				if (item.isJsonPrimitive())
					out.add(item.getAsString());
			}
			return out;
		}
		return null;
	}

	static int integer(JsonObject o, String key, int fallback) {
		String s = str(o, key);
		if (s == null)
			return fallback;
		try {
			return new BigDecimal(s).intValue();
		} catch (NumberFormatException ex) {
			throw new Failure(400, "BAD_REQUEST", "Not a number: " + key);
		}
	}

	/** The client sends quantities as plain decimal strings; numbers are taken too. */
	static BigDecimal decimal(JsonObject o, String key) {
		String s = str(o, key);
		if (s == null)
			return null;
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException ex) {
			throw new Failure(400, "BAD_REQUEST", "Not a number: " + key);
		}
	}

	/** Whole quantities go out as plain integers (5, not 5.0 or 5E+0). */
	static BigDecimal plain(BigDecimal q) {
		if (q == null)
			return null;
		BigDecimal s = q.stripTrailingZeros();
		return s.scale() < 0 ? s.setScale(0) : s;
	}

	/** Rows [startRow, endRow) of a list, clamped to its size. */
	static <T> List<T> page(List<T> rows, int startRow, int endRow) {
		int from = Math.max(0, Math.min(startRow, rows.size()));
		int to = Math.max(from, Math.min(endRow, rows.size()));
		return new ArrayList<T>(rows.subList(from, to));
	}

	/**
	 * A refused request. Its body is one envelope that every error parser of the client reads:
	 * errorCode at the top (device tokens, RFID 403), a transaction-error list (placement) and
	 * error.customErrorData.customErrorType (RFID 409).
	 */
	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}

		Map<String, Object> body() {
			List<Object> responses = new ArrayList<Object>();
			responses.add(obj("status", "error", "errorType", code, "errorMessage", getMessage()));
			return obj("type", "error", "errorCode", code, "errorMessage", getMessage(), "responses", responses,
					"error", obj("customErrorData", obj("customErrorType", code)));
		}
	}

	static Failure notFound(String what) {
		return new Failure(404, "NOT_FOUND", what + " not found");
	}

	static Failure conflict(String message) {
		return new Failure(409, "CONFLICT", message);
	}
}
