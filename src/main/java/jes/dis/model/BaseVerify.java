package jes.dis.model;

import java.util.Map;

/**
 * 列校验服务：字典 DIS_VALIDATION 中 V1='service' 的项，V2 为实现它的 Spring bean 名称。
 */
public interface BaseVerify {

	/**
	 * @param rowVars 一行数据，键为模板列编号
	 * @param columnId 被校验的列
	 * @return 错误信息，校验通过时为空
	 */
	String verify(Map<String, Object> rowVars, String columnId);
}
