/*
 * Table of imported cells whose rows are created on demand up to the written index. Rows are kept
 * in a list, so removing one renumbers the rows after it. Each row keeps its cells in insertion
 * order.
 */
package jes.ioc.entity.dis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入数据：按行号(从 0 起连续)存放的 列编号 -> 单元格值
 */
public class ReportData {

	private final List<Map<String, CellValue>> rows = new ArrayList<Map<String, CellValue>>();

	/**
	 * 写入一个单元格，行不存在时补齐到该行
	 */
	public void put(int row, String columnId, CellValue v) {
		// Writing row 3 into an empty table creates rows 0 to 3, with 0 to 2 left as empty maps. A
		// negative row skips the loop and throws from rows.get.
		while (rows.size() <= row) {
			rows.add(new LinkedHashMap<String, CellValue>());
		}
		rows.get(row).put(columnId, v);
	}

	/**
	 * 删除一行，其后的行前移；行不存在时不做处理
	 */
	public void remove(int row) {
		if (row >= 0 && row < rows.size()) {
			rows.remove(row);
		}
	}

	public int getSize() {
		return rows.size();
	}

	/**
	 * @return 该行本身(修改即修改本数据)
	 */
	public Map<String, CellValue> get(int row) {
		// No bounds check here: an out-of-range row throws IndexOutOfBoundsException, unlike
		// get(row, columnId).
		return rows.get(row);
	}

	/**
	 * @return 单元格值，行或列不存在时为 null
	 */
	public CellValue get(int row, String columnId) {
		if (row < 0 || row >= rows.size()) {
			return null;
		}
		return rows.get(row).get(columnId);
	}
}
