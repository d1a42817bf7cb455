/*
 * Turns any error raised while handling a gateway request into a JSON body with a code and a
 * message, written as UTF-8 to the response. A SecurityException becomes HTTP 401 and keeps its
 * own code, falling back to "401" when that code is null; any other throwable becomes HTTP 502
 * with code "502" and the throwable's message.
 */
package cn.cysaza.gateway.exception;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class GlobalExceptionHandler implements ErrorWebExceptionHandler {
	@Override
	public Mono<Void> handle(ServerWebExchange serverWebExchange, Throwable throwable) {
		ServerHttpResponse response = serverWebExchange.getResponse();
		JSONObject object = new JSONObject();
		DataBufferFactory bufferFactory = serverWebExchange.getResponse().bufferFactory();
		// The filters reject requests by raising SecurityException, so an empty token (code 1000)
		// yields status 401 with code 1000 in the body.
		if (throwable instanceof SecurityException) {
			SecurityException e = (SecurityException) throwable;
			object.put("code", e.getCode() == null ? "401" : e.getCode());
			object.put("message", e.getMessage());
			response.setStatusCode(HttpStatus.UNAUTHORIZED);
			serverWebExchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);
		} else {
			object.put("code", "502");
			object.put("message", throwable.getMessage());
			response.setStatusCode(HttpStatus.BAD_GATEWAY);
			serverWebExchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);
		}
		return serverWebExchange.getResponse().writeWith(Flux.just(bufferFactory.wrap(object.toJSONString().getBytes(StandardCharsets.UTF_8))));
	}
}
