/*
 * Immutable pair of a verification status and a message object, produced by verification functions
 * for their caller.
 */
package jes.dis.mvel.function.bean;

/**
 * 校验函数的结果。status：pass 通过，not_pass 未通过，error 函数无法判断(改用 SQL 校验)。
 */
public class VerifyResult {

	private final String status;

	private final Object message;

	public VerifyResult(String status, Object message) {
		this.status = status;
		this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public Object getMessage() {
		return message;
	}
}
