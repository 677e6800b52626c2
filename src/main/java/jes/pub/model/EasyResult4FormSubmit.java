/*
 * Holds a form-submit outcome (success flag, optional message, optional result map) and turns it
 * into JSON with a shared Jackson ObjectMapper, which reads the getters.
 */
package jes.pub.model;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Result of a form submit: {"success":..,"msg":..,"result":{..}}.
 */
public class EasyResult4FormSubmit {

	/**
	 * A configured ObjectMapper can be shared across threads, so one static instance serves every
	 * toJson call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private boolean success;
	private String msg;
	/**
	 * Stays null unless setResult is called; neither constructor sets it.
	 */
	private Map<String, Object> result;

	public EasyResult4FormSubmit(boolean success) {
		this.success = success;
	}

	public EasyResult4FormSubmit(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Map<String, Object> getResult() {
		return result;
	}

	public void setResult(Map<String, Object> result) {
		this.result = result;
	}

	/**
	 * The same JSON that the @ResponseBody converter writes, for handlers that return text.
	 */
	public String toJson() {
		try {
			return MAPPER.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// A serialization failure becomes an unchecked exception, so callers of toJson need no
			// try block.
			throw new IllegalStateException("结果无法转为JSON", e);
		}
	}
}
