package jes.pub.model;

/**
 * A success flag with a message, returned to the page as JSON.
 */
public class ResultMsg {

	private final boolean success;
	private final String msg;

	public ResultMsg(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
