package jes.pub.entity;

/**
 * 机构 (a row of jes_inst). MyBatis fills the fields from InstMapper's result mapping.
 */
public class Inst {

	private String instId;
	private String instName;
	private String stdInstCode;

	public String getInstId() {
		return instId;
	}

	public String getInstName() {
		return instName;
	}

	/**
	 * 金融机构标准代码; null when the institution has none.
	 */
	public String getStdInstCode() {
		return stdInstCode;
	}
}
