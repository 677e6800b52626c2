package jes.subsystem.s;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * Writes the rows of a query as an .xlsx download.
 */
@Service
public class ExcelExportService {

	private static final Logger logger = Logger.getLogger(ExcelExportService.class);
	/** Rows kept in memory while writing; older rows go to a temporary file. */
	private static final int ROW_ACCESS_WINDOW = SXSSFWorkbook.DEFAULT_WINDOW_SIZE;
	private static final int MAX_CELL_TEXT = 32767;

	/**
	 * @param sql          the query
	 * @param resp         the response the workbook is written to, as an attachment
	 * @param fileName     the download name; ".xlsx" is added when missing
	 * @param headerCn     the header row
	 * @param columnEn     the query's columns, in the order of the header
	 * @param dictByColumn per column, a dictionary (key → entry) whose entry "value" replaces the
	 *                     column's value; may be null
	 */
	public void export(String sql, HttpServletResponse resp, String fileName, List<String> headerCn,
			final List<String> columnEn, final Map<String, Map<String, Map<String, String>>> dictByColumn)
			throws IOException {
		final SXSSFWorkbook wb = new SXSSFWorkbook(ROW_ACCESS_WINDOW);
		try {
			final Sheet sheet = wb.createSheet("data");
			Row header = sheet.createRow(0);
			for (int i = 0; i < headerCn.size(); i++) {
				header.createCell(i).setCellValue(headerCn.get(i));
			}
			JdbcSupportDAO.getJdbcTemplate().query(sql, new RowCallbackHandler() {
				private Map<String, Integer> indexByColumn;

				@Override
				public void processRow(ResultSet rs) throws SQLException {
					if (indexByColumn == null) {
						indexByColumn = new HashMap<String, Integer>();
						ResultSetMetaData md = rs.getMetaData();
						for (int i = md.getColumnCount(); i >= 1; i--) {
							indexByColumn.put(md.getColumnLabel(i).toUpperCase(Locale.ENGLISH), i);
						}
					}
					Row row = sheet.createRow(sheet.getLastRowNum() + 1);
					for (int c = 0; c < columnEn.size(); c++) {
						String column = columnEn.get(c);
						Integer index = indexByColumn.get(column.toUpperCase(Locale.ENGLISH));
						Object value = index == null ? null : rs.getObject(index);
						if (value == null) {
							continue;
						}
						Map<String, Map<String, String>> dict = dictByColumn == null ? null : dictByColumn.get(column);
						if (dict != null) {
							Map<String, String> entry = dict.get(String.valueOf(value));
							if (entry != null && entry.get("value") != null) {
								value = entry.get("value");
							}
						}
						Cell cell = row.createCell(c);
						if (value instanceof Number) {
							cell.setCellValue(((Number) value).doubleValue());
						} else {
							String text = String.valueOf(value);
							cell.setCellValue(text.length() > MAX_CELL_TEXT ? text.substring(0, MAX_CELL_TEXT) : text);
						}
					}
				}
			});
			String name = fileName.toLowerCase(Locale.ENGLISH).endsWith(".xlsx") ? fileName : fileName + ".xlsx";
			String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
			OutputStream out = resp.getOutputStream();
			wb.write(out);
			out.flush();
		} finally {
			if (!wb.dispose()) {
				logger.warn("导出临时文件未能删除");
			}
		}
	}
}
