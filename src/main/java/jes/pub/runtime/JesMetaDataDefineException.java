package jes.pub.runtime;

/**
 * 元数据定义错误 (a template, rule or configuration entry that is defined wrongly).
 */
public class JesMetaDataDefineException extends Exception {

	private static final long serialVersionUID = 1L;

	public JesMetaDataDefineException(String msg) {
		super(msg);
	}
}
