/*
 * Carries the facts of one change record as plain strings with getters and setters: bank,
 * subsystem, column, object key, user, template, data date and time.
 * JesDataHistoryService.insertDataHistory reads them and writes one history row for each changed
 * value.
 */
package jes.pub.entity;

/**
 * 数据修改历史. One entry describes who changed which column of which object, and when; the old
 * and new values are handed to JesDataHistoryService.insertDataHistory next to it.
 */
public class DataHistory {

	private String bankId;
	/**
	 * Written as MODIFY_TIME; when null, insertDataHistory uses DateUtil.getNowTime() instead.
	 */
	private String modifyTime;
	private String ssId;
	/**
	 * When null or blank, insertDataHistory writes each changed key as the column id, so one entry
	 * can cover several columns.
	 */
	private String columnId;
	private String objectKey;
	private String userId;
	private String templateId;
	private String dataDate;

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getDataDate() {
		return dataDate;
	}

	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}
}
