/*
 * Streams the result of one SQL query into an xlsx file through POI's SXSSF, which keeps only a
 * window of rows in memory and flushes older ones to temporary files. The caller's header columns
 * fix the output column order and the result-set labels read for each row. Each header is matched
 * to a template column to choose between numeric and text cells. The workbook is disposed in a
 * finally block, so its temporary files are removed even when the query or the write fails.
 */
package jes.ioc.s.dis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.Entry;
import jes.utils.StringUtil;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * 大数据量模板数据导出(xlsx，SXSSF 流式写入)：第一行为列编号(隐藏)，第二行为列名称，其后每行一条查询结果
 */
public class BigExcelExportByTemplate {

	private final String selectSql;

	private final DisTemplateInfo info;

	/** 表头列，键为列编号 */
	private final List<Entry<String, String>> headCols;

	public BigExcelExportByTemplate(String selectSql, DisTemplateInfo info, List<Entry<String, String>> headCols) {
		this.selectSql = selectSql;
		this.info = info;
		this.headCols = headCols;
	}

	/**
	 * 导出到文件 filePath(所在目录不存在时创建)
	 */
	public void exportTemplate(String filePath) throws IOException {
		// The window size comes from the subsystem's ROW_ACCESS_WINDOW_SIZE setting and falls back
		// to DEFAULT_WINDOW_SIZE. A larger window holds more rows in memory before flushing.
		int rowAccess = (int) JesConfig.getConfigValue(info.getSsId() + ".ROW_ACCESS_WINDOW_SIZE", SXSSFWorkbook.DEFAULT_WINDOW_SIZE);
		final SXSSFWorkbook wb = new SXSSFWorkbook(rowAccess);
		try {
			final CellStyle textStyle = wb.createCellStyle();
			// The text format @ keeps values such as 00123 or long codes as text, instead of Excel
			// turning them into numbers.
			textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
			final SXSSFSheet sheet = wb.createSheet(info.getTableName());
			final DisTemplateColumn[] cols = new DisTemplateColumn[headCols.size()];
			SXSSFRow idRow = sheet.createRow(0);
			// The id row is hidden but still written, so the file carries the column ids. The
			// freeze pane keeps both header rows in view, and data rows start at index 2.
			idRow.setZeroHeight(true);
			SXSSFRow nameRow = sheet.createRow(1);
			sheet.createFreezePane(0, 2, 0, 2);
			for (int c = 0; c < cols.length; c++) {
				String columnId = headCols.get(c).getKey();
				cols[c] = info.getColumn(columnId);
				idRow.createCell(c).setCellValue(columnId);
				// Headers not found in the template show their id, and their values are later
				// written as text.
				nameRow.createCell(c).setCellValue(cols[c] == null ? columnId : cols[c].getColNameOrId());
			}
			JdbcSupportDAO.getJdbcTemplate().query(selectSql, new RowCallbackHandler() {
				private int rowNum = 2;

				@Override
				public void processRow(ResultSet rs) throws SQLException {
					SXSSFRow row = sheet.createRow(rowNum++);
					for (int c = 0; c < cols.length; c++) {
						// Values are read by column label, so the query must return each header
						// key as a column name. A null value leaves the cell absent.
						String v = rs.getString(headCols.get(c).getKey());
						if (v == null) {
							continue;
						}
						Cell cell = row.createCell(c);
						String type = cols[c] == null ? null : cols[c].getValueType();
						// Only N and D columns with numeric text become numbers; for example,
						// 1234.50 becomes 1234.5 through BigDecimal. M columns and every other
						// type are written as text.
						if (("N".equals(type) || "D".equals(type)) && StringUtil.isNumeric(v)) {
							cell.setCellValue(new BigDecimal(v).doubleValue());
						} else {
							cell.setCellStyle(textStyle);
							cell.setCellValue(v);
						}
					}
				}
			});
			File file = new File(filePath);
			// If the directory cannot be created, opening the stream below throws
			// FileNotFoundException.
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				// The file is opened only after the whole query has run, so a failing query
				// creates no file.
				wb.write(out);
			} finally {
				out.close();
			}
		} finally {
			wb.dispose();
		}
	}
}
