package jes.dis.model;

import java.util.Map;

/**
 * 模板扩展按钮(jes_dev_info.INFO_TYPE='DIS_BUTTON_INFO'，V3='EACH')的逐行功能，
 * 以 V1 为名的 Spring bean 实现，对模板数据的每一行调用一次。
 */
public interface BaseEachFunc {

	/**
	 * @param rowVars 一行数据，键为模板列编号
	 */
	void call(Map<String, Object> rowVars, String templateId, String dataDate, String bankId);
}
