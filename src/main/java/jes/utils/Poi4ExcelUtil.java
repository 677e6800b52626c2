/*
 * Reads a POI cell as display text and copies cell values from one workbook into another. Both use
 * a formula cell's cached result type, so formulas are not evaluated again and copied cells hold
 * values only.
 */
package jes.utils;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * POI Excel 工具
 */
public class Poi4ExcelUtil {

	public static String getCellValue(Cell c) {
		if (c == null) {
			return null;
		}
		CellType type = c.getCellTypeEnum();
		if (type == CellType.FORMULA) {
			type = c.getCachedFormulaResultTypeEnum();
		}
		switch (type) {
		case STRING:
			return c.getStringCellValue();
		case NUMERIC:
			if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(c)) {
				return DateUtil.formatDateTime(c.getDateCellValue(), "yyyy-MM-dd");
			}
			// Trailing zeros go and no exponent is used: 12.50 gives 12.5 and 3.0 gives 3.
			return BigDecimal.valueOf(c.getNumericCellValue()).stripTrailingZeros().toPlainString();
		case BOOLEAN:
			return String.valueOf(c.getBooleanCellValue());
		case ERROR:
			// Error codes are turned into their Excel error text, such as #DIV/0!.
			return FormulaError.forInt(c.getErrorCellValue()).getString();
		default:
			return "";
		}
	}

	public static void copySheet(Workbook target, Workbook source) {
		for (int i = 0; i < source.getNumberOfSheets(); i++) {
			Sheet from = source.getSheetAt(i);
			// Rows and cells keep their indexes; styles, merged regions and column widths are not
			// copied.
			Sheet to = target.createSheet(from.getSheetName());
			for (Row row : from) {
				Row newRow = to.createRow(row.getRowNum());
				for (Cell cell : row) {
					copyCell(cell, newRow.createCell(cell.getColumnIndex()));
				}
			}
		}
	}

	private static void copyCell(Cell from, Cell to) {
		CellType type = from.getCellTypeEnum();
		if (type == CellType.FORMULA) {
			type = from.getCachedFormulaResultTypeEnum();
		}
		switch (type) {
		case STRING:
			to.setCellValue(from.getStringCellValue());
			break;
		case NUMERIC:
			to.setCellValue(from.getNumericCellValue());
			break;
		case BOOLEAN:
			to.setCellValue(from.getBooleanCellValue());
			break;
		case ERROR:
			to.setCellErrorValue(from.getErrorCellValue());
			break;
		// Blank cells stay as created, with no value.
		default:
			break;
		}
	}
}
