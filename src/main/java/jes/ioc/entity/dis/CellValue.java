/*
 * Immutable cell text plus its column value type; toString yields just the text.
 */
package jes.ioc.entity.dis;

/**
 * 导入数据的单元格值及其值类型(模板列 VALUE_TYPE，如 N/M/D/C/S)
 */
public class CellValue {

	private final String value;

	private final String type;

	public CellValue(String value, String type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return value;
	}
}
