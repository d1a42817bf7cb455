package cn.cysaza.gateway.exception;

/**
 * An authentication or permission failure; GlobalExceptionHandler answers it with 401 and its code.
 */
public class SecurityException extends RuntimeException {
	private final Integer code;

	public SecurityException(Integer code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * Leaves the message null, so only the code tells these failures apart.
	 */
	public SecurityException(Integer code) {
		this(code, null);
	}

	public Integer getCode() {
		return code;
	}
}
