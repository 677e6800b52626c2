/*
 * Column definition whose fields are filled reflectively from dis_template_column rows. Most flags
 * are stored as raw strings and read through small boolean helpers that also fix the meaning of
 * unset values.
 */
package jes.ioc.entity.dis;

/**
 * 模板列定义(dis_template_column)
 */
public class DisTemplateColumn {

	private String columnId;

	private String columnName;

	/** textfield、combo、treepicker、datefield、sublistwinfield、moreSublistwinfield 等 */
	private String itemType = "textfield";

	/** 字典类型、子模板编号(多个以逗号分隔)或日期格式(如 Y-m-d) */
	private String itemTypeArguments;

	/** N 整数、M/D 小数、C 代码、S 字符 */
	private String valueType;

	private String nullable;

	/** Y 可编辑，N 不可编辑，A 仅非 ETL 数据可编辑 */
	private String editable;

	private String businessKey;

	private String initValue;

	private Integer maxLength;

	private Integer maxDigit;

	private Integer minLength;

	/** N 表示该列不是业务表的物理列 */
	private String bTNameCol;

	private String verifyScript;

	/** 字典 DIS_VALIDATION 的键 */
	private String verifyType;

	/** 子表关联键表达式，如 ${COL1}_${COL2} */
	private String v3;

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColNameOrId() {
		// Blank or whitespace-only names fall back to the id, so a name of ' ' shows the column
		// id.
		return columnName == null || columnName.trim().length() == 0 ? columnId : columnName;
	}

	public String getEditable() {
		return editable;
	}

	public void setEditable(String editable) {
		this.editable = editable;
	}

	public boolean editable() {
		// Y and A both count as editable, case-insensitively; null or any other value is not
		// editable.
		return "Y".equalsIgnoreCase(editable) || "A".equalsIgnoreCase(editable);
	}

	public String getItemType() {
		return itemType;
	}

	public String getItemTypeArguments() {
		return itemTypeArguments;
	}

	public String getV3() {
		return v3;
	}

	/**
	 * 可为空，未设置时视为可为空
	 */
	public boolean nullable() {
		return !"N".equalsIgnoreCase(nullable);
	}

	public String getValueType() {
		return valueType;
	}

	public boolean businessKey() {
		// Only Y or y marks a business key; null means the column is not a key.
		return "Y".equalsIgnoreCase(businessKey);
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public String getInitValue() {
		return initValue;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public Integer getMaxDigit() {
		return maxDigit;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public String getbTNameCol() {
		return bTNameCol;
	}

	public String getVerifyScript() {
		return verifyScript;
	}

	public String getVerifyType() {
		return verifyType;
	}
}
