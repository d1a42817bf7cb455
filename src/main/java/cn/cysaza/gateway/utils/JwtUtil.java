/*
 * Issues and verifies HMAC-SHA256 signed JWTs keyed by a configured secret. Access and refresh
 * tokens share one builder and differ only in lifetime. Reading a token checks both its signature
 * and its expiry, and validateToken turns any such failure into false.
 */
package cn.cysaza.gateway.utils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Signs and reads the HS256 tokens that the login service issues with the same secret.
 */
@Component
public class JwtUtil {

	/**
	 * Used as UTF-8 bytes for the HMAC key; Keys.hmacShaKeyFor rejects keys shorter than 256 bits,
	 * so the secret needs at least 32 bytes.
	 */
	@Value("${cysaza.jwt.secret}")
	private String secret;
	/**
	 * token有效期（秒）
	 */
	@Value("${cysaza.jwt.expiration}")
	private Long expiration;
	/**
	 * refreshToken有效期（秒）
	 */
	@Value("${cysaza.jwt.refresh-expiration}")
	private Long refreshExpiration;

	public String generateToken(Map<String, Object> claims) {
		return generate(claims, expiration);
	}

	public String generateRefreshToken(Map<String, Object> claims) {
		return generate(claims, refreshExpiration);
	}

	/**
	 * False for an expired, tampered or malformed token.
	 */
	public boolean validateToken(String token) {
		// IllegalArgumentException covers a null or empty token string, which the parser refuses
		// before any signature check.
		try {
			getClaimsFromToken(token);
			return true;
		} catch (JwtException | IllegalArgumentException e) {
			return false;
		}
	}

	public Claims getClaimsFromToken(String token) {
		// Throws a JwtException subtype for a bad signature, malformed input or a past expiration,
		// so callers that skip validateToken must handle it.
		return Jwts.parser().verifyWith(key()).build().parseSignedClaims(token).getPayload();
	}

	private String generate(Map<String, Object> claims, Long seconds) {
		long now = System.currentTimeMillis();
		// Lifetimes are configured in seconds and dates use milliseconds, so 3600 seconds yields
		// an expiry 3,600,000 ms after issue.
		return Jwts.builder().claims(claims).issuedAt(new Date(now)).expiration(new Date(now + seconds * 1000))
				.signWith(key(), Jwts.SIG.HS256).compact();
	}

	private SecretKey key() {
		// The key is rebuilt from the secret on every call rather than cached.
		return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
	}
}
