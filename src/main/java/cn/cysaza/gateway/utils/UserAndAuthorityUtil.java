package cn.cysaza.gateway.utils;

import com.alibaba.fastjson.JSONArray;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Reads an operator's grants, which the login service keeps in the Redis hash auth:<opNo>, one
 * field per kind of grant holding a JSON array such as [{"url":"/order/**"}].
 */
@Component
public class UserAndAuthorityUtil {

	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	/**
	 * An operator or kind with nothing stored gives an empty array.
	 */
	public JSONArray getAuthByOpNo(String opNo, String authType) {
		// The key is per operator and the field per kind of grant, so one hash read gives a single
		// grant list.
		Object auth = stringRedisTemplate.opsForHash().get("auth:" + opNo, authType);
		return auth == null ? new JSONArray() : JSONArray.parseArray(auth.toString());
	}
}
