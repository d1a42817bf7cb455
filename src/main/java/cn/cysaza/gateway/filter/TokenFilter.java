/*
 * Authenticates each non-whitelisted request by its token header, verifying it through JwtUtil. It
 * then copies the token's opNo claim into an opNo request header for later filters and downstream
 * services. When the token fails validation, a refreshToken header paired with that token lets it
 * issue a fresh token pair in the response headers and end the exchange without forwarding. Every
 * rejection is a SecurityException carrying code 1000 or 1001.
 */
package cn.cysaza.gateway.filter;

import cn.cysaza.gateway.exception.SecurityException;
import cn.cysaza.gateway.utils.JwtUtil;

import io.jsonwebtoken.Claims;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Token过滤器
 */
@Configuration
@RefreshScope
public class TokenFilter implements GlobalFilter, Ordered {

	@Autowired
	private JwtUtil jwtUtil;
	/**
	 * 设置token白名单
	 */
	@Value("${cysaza.token.whitelist:[]}")
	private String[] tokenWhitelist;

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
		String url = request.getURI().getPath();
		//token白名单中的url，直接通过
		AntPathMatcher matcher = new AntPathMatcher();
		for (String item : tokenWhitelist) {
			if (matcher.match(item, url)) {
				// Dropping any opNo the caller sent keeps an unverified operator number from
				// reaching PermissionFilter or downstream services.
				ServerHttpRequest whitelistRequest = request.mutate().headers(h -> h.remove("opNo")).build();
				return chain.filter(exchange.mutate().request(whitelistRequest).build());
			}
		}
		//若不在白名单中
		HttpHeaders headers = request.getHeaders();
		//获取token
		String token = headers.getFirst("token");
		//获取refreshToken
		String refreshToken = headers.getFirst("refreshToken");
		if (StringUtils.isEmpty(token)) {
			return Mono.error(new SecurityException(1000, "Token为空"));
		}
		//token认证
		boolean isValid = jwtUtil.validateToken(token);
		if (!isValid) {
			// Code 1001 is kept apart from the 1000 used by the other rejections, so the client
			// can tell it should resend with a refreshToken.
			if (StringUtils.isEmpty(refreshToken)) {
				return Mono.error(new SecurityException(1001, "Token needs to be refreshed"));
			}
			//refreshToken认证
			boolean refreshTokenValid = jwtUtil.validateToken(refreshToken);
			if (!refreshTokenValid) {
				return Mono.error(new SecurityException(1000));
			}
			//校验 token 是否与 refreshToken 中保存的 token 一致
			if (!token.equals(jwtUtil.getClaimsFromToken(refreshToken).get("token"))) {
				return Mono.error(new SecurityException(1000));
			}
			//生成新的 token
			Map<String, Object> userInfo = (Map<String, Object>) jwtUtil.getClaimsFromToken(refreshToken).get("userInfo");
			String tokenStr = jwtUtil.generateToken(userInfo);
			//生成新的 refreshToken
			Map<String, Object> tokenMap = new HashMap<>();
			tokenMap.put("token", tokenStr);
			tokenMap.put("userInfo", userInfo);
			String refreshTokenStr = jwtUtil.generateRefreshToken(tokenMap);
			//返回新的 token 到客户端
			response.getHeaders().add("token", tokenStr);
			response.getHeaders().add("refresh-token", refreshTokenStr);
			response.getHeaders().add("Content-Type", "text/plain;charset=UTF-8");
			// Completing empty skips chain.filter, so the original request is never forwarded and
			// the client has to resend it with the new token.
			return Mono.empty();
		}
		//token 验证通过后，对request进行增强（增加了一个 opNo ）
		Claims userInfo = jwtUtil.getClaimsFromToken(token);
		String opNo = userInfo.get("opNo").toString();
		// set replaces rather than appends, so a caller-supplied opNo is overwritten by the claim
		// value.
		ServerHttpRequest mutatedRequest = request.mutate().headers(h -> h.set("opNo", opNo)).build();
		ServerWebExchange mutatedExchange = exchange.mutate().request(mutatedRequest).build();
		return chain.filter(mutatedExchange);
	}

	@Override
	public int getOrder() {
		// The lowest possible order makes this run before PermissionFilter, which reads opNo.
		return Integer.MIN_VALUE;
	}
}
