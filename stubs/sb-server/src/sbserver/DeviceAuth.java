/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. Device identity: registration by RSA public JWK, boarding, challenge and proof, and the
 * access tokens (HS256 JWTs) that every other call carries.
 */
package sbserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import sbserver.Data.PresetBoarding;
import sbserver.Data.Tenant;

final class DeviceAuth {
	static final long CHALLENGE_LIFETIME_MS = 120_000L;
	private static final String[] WORDS = { "BLUE", "FJORD", "BIRCH", "STONE", "RIVER", "NORTH", "CLOUD",
			"MAPLE", "AMBER", "FROST", "CEDAR", "SPRUCE" };

	static final class Device {
		String id, passphrase, status, userAgent, deviceType;
		PublicKey key;
		String tenantId, userCode, warehouseId;
		String challenge;
		long challengeExpiresAt;
		int tokenVersion;
	}

	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, Tenant> tenants;
	private final Iterable<PresetBoarding> presets;
	private final SecureRandom random = new SecureRandom();
	private final byte[] secret = new byte[32];
	private final long tokenLifetimeMs;

	DeviceAuth(Map<String, Tenant> tenants, Iterable<PresetBoarding> presets, long tokenLifetimeMs) {
		this.tenants = tenants;
		this.presets = presets;
		this.tokenLifetimeMs = tokenLifetimeMs;
		random.nextBytes(secret);
		for (PresetBoarding p : presets) {
			if (p.publicKey == null)
				continue;
			Device d = new Device();
			d.id = thumbprint(p.publicKey);
			d.key = rsaKey(p.publicKey);
			d.passphrase = p.passphrase;
			d.status = "BOARDED";
			d.tenantId = p.tenantId;
			d.userCode = p.userCode;
			d.warehouseId = p.warehouseId;
			devices.put(d.id, d);
			p.handedOut = true;
		}
	}

	/** A new key, or a boarded key logging out, gets a fresh passphrase and waits for boarding. */
	Object register(JsonObject body) {
		JsonObject jwk = Wire.object(body, "publicKey");
		String id = thumbprint(jwk);
		Device d = devices.get(id);
		if (d == null) {
			d = new Device();
			d.id = id;
			d.key = rsaKey(jwk);
			d.status = "PENDING";
			d.passphrase = newPassphrase();
			devices.put(id, d);
		} else if ("BOARDED".equals(d.status)) {
			d.status = "PENDING";
			d.passphrase = newPassphrase();
			d.tokenVersion++;
			d.challenge = null;
		}
		d.userAgent = Wire.str(body, "deviceUserAgent");
		d.deviceType = Wire.str(body, "deviceType");
		return Wire.obj("deviceBoardingPassphrase", d.passphrase);
	}

	Object registrationStatus(JsonObject body) {
		Device d = devices.get(thumbprint(Wire.object(body, "publicKey")));
		if (d == null)
			throw new Wire.Failure(404, "DEVICE_NOT_REGISTERED", "Device is not registered");
		return Wire.obj("deviceRegistrationStatus", d.status);
	}

	/** A single-use challenge for a boarded device. */
	Object challenge(JsonObject body) {
		Device d = boarded(Wire.object(body, "publicKey"));
		byte[] nonce = new byte[32];
		random.nextBytes(nonce);
		d.challenge = b64(nonce);
		d.challengeExpiresAt = System.currentTimeMillis() + CHALLENGE_LIFETIME_MS;
		return Wire.obj("deviceTokenChallenge", d.challenge);
	}

	/** Checks the SHA256withRSA signature of the challenge and answers an access token. */
	Object verify(JsonObject body) {
		Device d = boarded(Wire.object(body, "publicKey"));
		String proof = Wire.str(body, "deviceTokenProof");
		String challenge = d.challenge;
		d.challenge = null;
		if (challenge == null || System.currentTimeMillis() > d.challengeExpiresAt || proof == null)
			throw new Wire.Failure(401, "CHALLENGE_INVALID", "No open challenge for this device");
		boolean ok;
		try {
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(d.key);
			sig.update(challenge.getBytes(StandardCharsets.UTF_8));
			ok = sig.verify(Base64.getUrlDecoder().decode(proof));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			ok = false;
		}
		if (!ok)
			throw new Wire.Failure(401, "PROOF_INVALID", "Signature does not match the challenge");
		return Wire.obj("accessToken", issueToken(d));
	}

	/**
	 * Admin: boards the pending device that shows this passphrase. The tenant, device code and
	 * default warehouse come from the body, else from the seed's preset for the passphrase.
	 */
	Object board(String passphrase, String tenantId, String userCode, String warehouseId) {
		Device d = null;
		for (Device candidate : devices.values())
			if (candidate.passphrase.equals(passphrase) && "PENDING".equals(candidate.status))
				d = candidate;
		if (d == null)
			throw new Wire.Failure(404, "NOT_FOUND", "No pending device shows passphrase " + passphrase);
		for (PresetBoarding p : presets) {
			if (p.passphrase.equals(passphrase)) {
				tenantId = tenantId != null ? tenantId : p.tenantId;
				userCode = userCode != null ? userCode : p.userCode;
				warehouseId = warehouseId != null ? warehouseId : p.warehouseId;
			}
		}
		Tenant t = tenantId == null ? null : tenants.get(tenantId);
		if (t == null)
			throw new Wire.Failure(400, "BAD_REQUEST", "Unknown or missing tenantId");
		d.tenantId = t.id;
		d.userCode = userCode != null ? userCode : "DEV-" + d.id.substring(0, 6);
		d.warehouseId = warehouseId != null ? warehouseId : t.defaultWarehouseId;
		d.status = "BOARDED";
		return Wire.obj("deviceId", d.id, "tenantId", d.tenantId, "tenantName", t.name, "userCode", d.userCode,
				"warehouseId", d.warehouseId, "appScope", t.appScope);
	}

	/** The device behind an "Authorization: Bearer" header, or 401. */
	Device authenticate(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer "))
			throw unauthorized("Missing bearer token");
		String[] parts = authorization.substring(7).trim().split("\\.");
		if (parts.length != 3 || !b64(hmac(parts[0] + "." + parts[1])).equals(parts[2]))
			throw unauthorized("Invalid token");
		JsonObject claims;
		try {
			claims = JsonParser.parseString(
					new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw unauthorized("Invalid token");
		}
		if (claims.get("exp").getAsLong() * 1000L <= System.currentTimeMillis())
			throw unauthorized("Token expired");
		Device d = devices.get(Wire.str(claims, "sub"));
		if (d == null || !"BOARDED".equals(d.status) || claims.get("tv").getAsInt() != d.tokenVersion)
			throw unauthorized("Token revoked");
		return d;
	}

	private static Wire.Failure unauthorized(String message) {
		return new Wire.Failure(401, "UNAUTHORIZED", message);
	}

	private String issueToken(Device d) {
		Tenant t = tenants.get(d.tenantId);
		long now = System.currentTimeMillis() / 1000L;
		String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String payload = b64(Wire.GSON.toJson(Wire.obj("sub", d.id, "sb_tenant", t.id, "sb_tenant_name", t.name,
				"sb_user_code", d.userCode, "sb_warehouse", d.warehouseId, "sb_app_scope", t.appScope, "tv",
				d.tokenVersion, "iat", now, "exp", now + tokenLifetimeMs / 1000L)).getBytes(StandardCharsets.UTF_8));
		return header + "." + payload + "." + b64(hmac(header + "." + payload));
	}

	private Device boarded(JsonObject jwk) {
		Device d = devices.get(thumbprint(jwk));
		if (d == null || !"BOARDED".equals(d.status))
			throw new Wire.Failure(404, "DEVICE_NOT_BOARDED", "Device is not boarded");
		return d;
	}

	/** Hands out the seed's preset passphrases first, then WORD-WORD-NNNN ones. */
	private String newPassphrase() {
		for (PresetBoarding p : presets) {
			if (!p.handedOut) {
				p.handedOut = true;
				return p.passphrase;
			}
		}
		return WORDS[random.nextInt(WORDS.length)] + "-" + WORDS[random.nextInt(WORDS.length)] + "-"
				+ (1000 + random.nextInt(9000));
	}

	/** RFC 7638 thumbprint of an RSA JWK, used as the device id. */
	private static String thumbprint(JsonObject jwk) {
		String n = Wire.str(jwk, "n"), e = Wire.str(jwk, "e");
		if (jwk == null || !"RSA".equals(Wire.str(jwk, "kty")) || n == null || e == null)
			throw new Wire.Failure(400, "BAD_REQUEST", "publicKey must be an RSA JWK");
		String canonical = "{\"e\":\"" + e + "\",\"kty\":\"RSA\",\"n\":\"" + n + "\"}";
		try {
			return b64(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static PublicKey rsaKey(JsonObject jwk) {
		try {
			BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(Wire.str(jwk, "n")));
			BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(Wire.str(jwk, "e")));
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
		} catch (GeneralSecurityException | IllegalArgumentException ex) {
			throw new Wire.Failure(400, "BAD_REQUEST", "publicKey is not a usable RSA key");
		}
	}

	private byte[] hmac(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String b64(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
