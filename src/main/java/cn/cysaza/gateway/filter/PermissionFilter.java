/*
 * Lets a request through only when one of three things holds: the permission switch is off, its
 * path matches a token or permission whitelist pattern, or its path matches a url pattern granted
 * to the operator named in the opNo header. Otherwise it fails with a SecurityException. It relies
 * on TokenFilter, which is ordered earlier, to have set opNo from the verified token and to have
 * removed it on token-whitelisted paths.
 */
package cn.cysaza.gateway.filter;

import cn.cysaza.gateway.exception.SecurityException;
import cn.cysaza.gateway.utils.UserAndAuthorityUtil;

import com.alibaba.fastjson.JSONArray;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 权限过滤器
 */
@Configuration
@RefreshScope
public class PermissionFilter implements GlobalFilter, Ordered {

	/**
	 * 设置权限开关
	 */
	@Value("${cysaza.authority.enabled:true}")
	private Boolean authority;
	/**
	 * 设置权限白名单
	 */
	@Value("${cysaza.authority.whitelist:[]}")
	private String[] authWhitelist;
	/**
	 * 设置token白名单
	 */
	@Value("${cysaza.token.whitelist:[]}")
	private String[] tokenWhitelist;
	@Autowired
	private UserAndAuthorityUtil userAndAuthorityUtil;

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		HttpHeaders headers = request.getHeaders();
		String url = request.getURI().getPath();
		//权限开关为关时，直接通过
		if (!authority) {
			return chain.filter(exchange);
		}
		//token或权限白名单中的url，直接通过
		AntPathMatcher matcher = new AntPathMatcher();
		// Token-whitelisted paths are skipped here as well, because TokenFilter leaves no opNo on
		// them to look permissions up by.
		for (String item : tokenWhitelist) {
			if (matcher.match(item, url)) {
				return chain.filter(exchange);
			}
		}
		for (String item : authWhitelist) {
			if (matcher.match(item, url)) {
				return chain.filter(exchange);
			}
		}
		//若不在白名单中
		String opNo = headers.getFirst("opNo");
		//获取已授权的url
		JSONArray authUrlArray = userAndAuthorityUtil.getAuthByOpNo(opNo, "urlAuth");
		for (int i = 0; i < authUrlArray.size(); i++) {
			String authUrl = authUrlArray.getJSONObject(i).getString("url");
			if (matcher.match(authUrl, url)) {
				return chain.filter(exchange);
			}
		}
		// A SecurityException, so GlobalExceptionHandler answers with 401 and code 403, not 502.
		return Mono.error(new SecurityException(403, "您没有该请求权限"));
	}

	@Override
	public int getOrder() {
		// Order 0 runs after TokenFilter's Integer.MIN_VALUE, so by this point opNo comes from the
		// token's claims.
		return 0;
	}
}
