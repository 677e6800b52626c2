package jes.dis.model;

/**
 * 模板扩展按钮(jes_dev_info.INFO_TYPE='DIS_BUTTON_INFO'，V3='BATCH')的批处理功能，
 * 以 V1 为名的 Spring bean 实现，对整个模板/机构/数据日期执行一次。
 */
public interface BaseBatchFunc {

	void call(String templateId, String dataDate, String bankId);
}
