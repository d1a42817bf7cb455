package cn.cysaza.gateway;

import cn.cysaza.gateway.utils.JwtUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayApplicationTests {

	/**
	 * Static and shared by all tests, so a test compares counts before and after a request rather
	 * than absolute values.
	 */
	static final AtomicInteger calls = new AtomicInteger();
	/**
	 * The downstream service: answers with the opNo header it received.
	 */
	static final DisposableServer downstream = HttpServer.create().port(0).handle((req, res) -> {
		calls.incrementAndGet();
		// A missing header gives null, which the concatenation renders as "opNo=null".
		return res.sendString(Mono.just("opNo=" + req.requestHeaders().get("opNo")));
	}).bindNow();

	@DynamicPropertySource
	static void route(DynamicPropertyRegistry registry) {
		String route = "spring.cloud.gateway.server.webflux.routes[0].";
		registry.add(route + "id", () -> "downstream");
		// The port is already known here because bindNow ran during class initialisation, before
		// the Spring context starts.
		registry.add(route + "uri", () -> "http://localhost:" + downstream.port());
		// Sends every path downstream, so any refusal must come from the gateway itself.
		registry.add(route + "predicates[0]", () -> "Path=/**");
	}

	@Autowired
	private WebTestClient client;
	@Autowired
	private JwtUtil jwtUtil;
	@Autowired
	private StringRedisTemplate redis;

	private String token;

	@BeforeEach
	void grant() {
		// Written again before each test, so the grant is present whatever Redis held before.
		redis.opsForHash().put("auth:op1", "urlAuth", "[{\"url\":\"/order/**\"}]");
		token = jwtUtil.generateToken(Map.of("opNo", "op1"));
	}

	@Test
	void tokenWhitelistForwardsWithoutTokenOrClientOpNo() {
		// Expects /login paths to pass with no token and the client's own opNo header to be
		// dropped.
		client.get().uri("/login/x").header("opNo", "op9").exchange()
				.expectStatus().isOk().expectBody(String.class).isEqualTo("opNo=null");
	}

	@Test
	void grantsDecideWhichPathsAValidTokenReaches() {
		// The client's op9 header must be replaced by op1 from the token.
		client.get().uri("/order/1").header("token", token).header("opNo", "op9").exchange()
				.expectStatus().isOk().expectBody(String.class).isEqualTo("opNo=op1");
		// An ungranted path gets HTTP 401 while the body carries code 403.
		client.get().uri("/user/1").header("token", token).exchange()
				.expectStatus().isUnauthorized().expectBody()
				.jsonPath("$.code").isEqualTo(403).jsonPath("$.message").isEqualTo("您没有该请求权限");
		// /common is not among op1's grants, yet any valid token must still reach it.
		client.get().uri("/common/1").header("token", token).exchange()
				.expectStatus().isOk().expectBody(String.class).isEqualTo("opNo=op1");
	}

	@Test
	void invalidTokenWithItsRefreshTokenGetsANewPairAndIsNotForwarded() {
		// An appended character breaks the signature, so the token fails validation.
		String tampered = token + "x";
		// The refresh token names the exact tampered token it belongs to, plus the user info used
		// to mint the new one.
		String refreshToken = jwtUtil.generateRefreshToken(Map.of("token", tampered, "userInfo", Map.of("opNo", "op1")));
		int before = calls.get();
		var headers = client.get().uri("/order/1").header("token", tampered).header("refreshToken", refreshToken)
				.exchange().expectStatus().isOk().expectHeader().exists("refresh-token")
				.returnResult(String.class).getResponseHeaders();
		String newToken = headers.getFirst("token");
		assertTrue(jwtUtil.validateToken(newToken));
		assertEquals("op1", jwtUtil.getClaimsFromToken(newToken).get("opNo"));
		// An unchanged count shows the gateway answered itself and did not forward the request.
		assertEquals(before, calls.get());
	}

	@Test
	void missingOrUnrefreshableTokenIsRejected() {
		// A request with no token at all is expected to get code 1000.
		client.get().uri("/order/1").exchange().expectStatus().isUnauthorized().expectBody()
				.jsonPath("$.code").isEqualTo(1000).jsonPath("$.message").isEqualTo("Token为空");
		// An invalid token without a refresh token is expected to get code 1001.
		client.get().uri("/order/1").header("token", token + "x").exchange()
				.expectStatus().isUnauthorized().expectBody().jsonPath("$.code").isEqualTo(1001);
		// This refresh token is bound to the valid token, not the tampered one sent, so the
		// mismatch must be refused with code 1000.
		String otherRefresh = jwtUtil.generateRefreshToken(Map.of("token", token, "userInfo", Map.of("opNo", "op1")));
		client.get().uri("/order/1").header("token", token + "x").header("refreshToken", otherRefresh).exchange()
				.expectStatus().isUnauthorized().expectBody().jsonPath("$.code").isEqualTo(1000);
	}
}
