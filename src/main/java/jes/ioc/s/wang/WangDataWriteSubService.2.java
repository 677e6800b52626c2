package jes.ioc.s.wang;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.DictionaryService;
import jes.tools.zip.ZipEncodingOutputStream;
import jes.utils.FileUtil;
import jes.utils.IOUtil;
import jes.utils.StringUtil;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.tools.zip.ZipEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WangDataWriteSubService {
	private static final Logger logger = Logger
			.getLogger(WangDataWriteSubService.class);

	/**
	 * The path ends with a separator, so file names are appended directly.
	 */
	private static final String EXPORT_PATH_NAME = new StringBuilder(String.valueOf(FileUtil.TEMP_PATH_NAME))
			.append(File.separator).append("export").append(File.separator)
			.toString();
	// 数据字典处理引擎
	@Autowired
	DictionaryService dictionaryService;

	/**
	 * 将导出文件写入到流中
	 * 
	 * @param filePath
	 * @param fileName
	 * @param response
	 * @param tempList
	 * @throws IOException
	 */
	private void writeResponse(String filePath, String fileName,
			HttpServletResponse response, List<DisTemplateInfo> tempList) throws IOException {
		// 生成文件名称
		try {
			// If encoding fails, the unencoded name is used in the header.
			fileName = URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("导出数据名称生成失败：", e);
		}
		OutputStream out = null;
		// A single template is sent as a bare xlsx read from filePath. Several templates are
		// zipped from EXPORT_PATH_NAME.
		if(1 == tempList.size()){
			// 生成文件数据流
			try {
				response.setContentType("application/vnd.ms-excel");
				response.addHeader("Content-Disposition",
						"attachment;filename=" + fileName + "(MAIN_"+tempList.get(0).getTemplateId()+").xlsx");
				out = response.getOutputStream();
				File f = new File(filePath + File.separator +tempList.get(0).getTemplateId());
				InputStream in = new FileInputStream(f);
				IOUtil.copy(in, out);
				out.close();
				try {
					if (in != null)
						in.close();
				} catch (Exception e) {
					return;
				} finally {
					in.close();
					f.delete(); // 删除临时文件
				}
			} catch (IOException e) {
				logger.error("导出数据失败：", e);
			}
		}else{
			// 生成zip文件
			ZipEncodingOutputStream zos = null;
			try {
				response.setContentType("application/bin");
				response.addHeader("Content-Disposition", "attachment;filename="
						+ fileName + ".zip");
				zos = new ZipEncodingOutputStream(response.getOutputStream());
				for (int i=0;i<tempList.size();i++) {
					// Only the first template is tagged MAIN_, e.g. "Orders(MAIN_T1).xlsx", then
					// "Lines(T2).xlsx".
					String zipFileName=tempList.get(i).getTemplateName()+"("+tempList.get(i).getTemplateId()+")";
					if(i==0){
						zipFileName=tempList.get(i).getTemplateName()+"(MAIN_"+tempList.get(i).getTemplateId()+")";
					}
					ZipEntry zipEntry=new ZipEntry(zipFileName+".xlsx");
					this.writeZipEntry(tempList.get(i).getTemplateId(),zos, zipEntry);
				}
				zos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("导出数据失败：", e);
			} finally{
				zos.close();
			}
		}
	}
	/**
	 * 将导出文件写入ZipEntry
	 * @param temp
	 * @param zos
	 * @param zipEntry
	 */
	private void writeZipEntry(String temp,ZipEncodingOutputStream zos,ZipEntry zipEntry){
		FileInputStream fos = null;
		try {
			// The entry is opened before the file is read, so a missing temp file leaves an empty
			// entry and only a log line. The loop goes on with the next template.
			zos.putNextEntry(zipEntry);
			File f = new File(EXPORT_PATH_NAME + temp);
			fos = new FileInputStream(f);
			IOUtil.copy(fos, zos);
			fos.close();
			// The temp file is deleted only after a full copy. On failure it stays in the export
			// directory.
			f.delete(); // 删除临时文件
		} catch (FileNotFoundException e) {
			logger.error("数据导出读取临时文件失败：", e);
		} catch (IOException e) {
			logger.error("数据导出压缩临时文件失败：", e);
		}
	}	
	/**
	 * 写入excel
	 * 
	 * @param wb
	 * @param tempNameL
	 */
	private void writeWorkbook(SXSSFWorkbook wb, List<String> tempNameL) {
		// The name is a 32-character UUID with the dashes removed. It is added to tempNameL only
		// after the write succeeds.
		String tempName = java.util.UUID.randomUUID().toString()
				.replace("-", "");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(EXPORT_PATH_NAME + tempName);
			wb.write(fos);
			tempNameL.add(tempName);
		} catch (Exception e) {
			logger.error("数据导出写入临时文件失败：", e);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					logger.error("数据导出写入临时文件失败，关闭文件流失败：", e1);
				}
			}
		} finally {
			try {
				// dispose() removes the temporary files POI's SXSSF uses to stream rows. It sits
				// in finally so they go even when the write fails.
				wb.dispose();
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.debug("", e);
			}
		}
	}

	/**
	 * 生成带标题的sheet（列）列表
	 * 
	 * @param wb
	 * @param cols
	 * @param maxRowNum
	 * @param sheetName
	 * @param buleTextStyle
	 * @param nullTextStyle
	 */
	private void createSheet(Workbook wb, List<DisTemplateColumn> cols,
			long maxRowNum, String sheetName, CellStyle buleTextStyle,
			CellStyle nullTextStyle, boolean isShowDISField) {
		SXSSFSheet sheet = (SXSSFSheet) wb.createSheet(sheetName);
		// The main sheet must be index 0 of an empty workbook. Each dictionary column then adds
		// one sheet, so this counter holds the index of the sheet that createSheet(colId) just
		// made.
		int sheetCount = 1;
		// 行
		SXSSFRow trow = sheet.createRow(0);// 首行(列名称)不显示
		trow.setZeroHeight(true); 
		SXSSFRow t2row = sheet.createRow(1);// 首行(列描述)
		// 冻结前二行
		sheet.createFreezePane(0, 2, 0, 2);
		
		SXSSFCell tcell = null, t2cell = null;
		for (int c = 0; c < cols.size(); c++) {
			DisTemplateColumn col = cols.get(c);
			String colId = col.getColumnId();
			tcell = trow.createCell(c);
			t2cell = t2row.createCell(c);
			tcell.setCellValue(new XSSFRichTextString(colId));
			// 列描述
			t2cell.setCellValue(new XSSFRichTextString(col.getColNameOrId()));

			if (!col.nullable()) {
				tcell.setCellStyle(buleTextStyle);
				t2cell.setCellStyle(buleTextStyle);
			} else if (!StringUtil.isY(col.getEditable())) {// 不可编辑
				tcell.setCellStyle(nullTextStyle);
				t2cell.setCellStyle(nullTextStyle);
			}

			// 处理需要引用数据字典显示的列(树状显示和下拉列表)
			String itemTypeArguments = col.getItemTypeArguments();
			if (("treepicker".equals(col.getItemType()) || "combo"
					.equals(col.getItemType()))
					&& !StringUtil.isBlank(itemTypeArguments)) {
				// The sheet is named after the column id, so two dictionary columns with the same
				// id make sheet creation fail.
				Sheet hideSheet = wb.createSheet(colId);
				// 设置hideSheet
				List<Map<String, String>> dicts = dictionaryService
						.getDictListFromCache(itemTypeArguments);
				if (dicts == null || dicts.size() == 0) {
					Row row = hideSheet.createRow(0);
					Cell cell = row.createCell(0);
					cell.setCellValue("字典项【" + itemTypeArguments
							+ "】没有数据，请联系管理员进行添加！");
				} else {
					// 隐藏
					wb.setSheetHidden(sheetCount, true);
					for (int i = 0; i < dicts.size(); i++) {
						Map<String, String> dict = dicts.get(i);
						Row row = hideSheet.createRow(i);
						Cell cell = row.createCell(0);
						cell.setCellValue(getItemArg(dict));
					}
					// 名称
					Name name = wb.createName();
					name.setNameName(colId);
					// The range name, the hidden sheet and the list formula all use colId. For
					// "AREA" with 5 entries the formula is "AREA!$A$1:$A$5".
					name.setRefersToFormula(colId + "!$A$1:$A$" + dicts.size());
					// 设置主sheet有效性(前二行为不显示列和列描述)
					CellRangeAddressList regions = new CellRangeAddressList(
							2, (int) (maxRowNum + 2), c, c);
					DataValidationHelper helper = sheet
							.getDataValidationHelper();
					DataValidationConstraint constraint = helper
							.createFormulaListConstraint(colId);
					DataValidation dv = helper.createValidation(constraint,
							regions);
					// XSSF and HSSF read this flag with opposite meanings, so each branch sets the
					// value that shows the in-cell drop-down arrow.
					if (dv instanceof XSSFDataValidation) {
						dv.setSuppressDropDownArrow(true);
						dv.setShowErrorBox(true);
					} else {
						dv.setSuppressDropDownArrow(false);
					}
					sheet.addValidationData(dv);
				}
				// The count goes up even when the dictionary is empty, because that sheet still
				// exists but stays visible to show the message.
				sheetCount++;
			}
			// DIS_ columns stay in the sheet but are hidden unless isShowDISField is set.
			if (!isShowDISField && colId.startsWith("DIS_")) {
				sheet.setColumnHidden(c, true);
			}
		}
	}

	/**
	 * 生成带标题的sheet（列）Table
	 * 
	 * @param wb
	 * @param cols
	 * @param maxRowNum
	 * @param sheetName
	 * @param buleTextStyle
	 * @param nullTextStyle
	 */
	private void createTBSheet(Workbook wb, List<String> cols, long maxRowNum,
			String sheetName, CellStyle buleTextStyle, CellStyle nullTextStyle,
			boolean isShowDISField) {
		SXSSFSheet sheet = (SXSSFSheet) wb.createSheet(sheetName);
		// 行
		SXSSFRow row = sheet.createRow(0);

		// 冻结前一行
		sheet.createFreezePane(0, 1, 0, 1);

		SXSSFCell tcell = null;
		for (int c = 0; c < cols.size(); c++) {
			tcell = row.createCell(c);
			tcell.setCellValue(new XSSFRichTextString(cols.get(c)));
		}
	}

	/**
	 * 生成每行
	 * 
	 * @param sheet
	 * @param rowNum
	 * @param cols
	 * @param rs
	 * @param textStyle
	 * @param blueTextStyle
	 * @param blueStyle
	 * @param notEditStyle
	 * @param notEditTextStyle
	 * @throws SQLException
	 */
	private void createRow(Sheet sheet, int rowNum,
			List<DisTemplateColumn> cols, ResultSet rs, CellStyle textStyle,
			CellStyle blueTextStyle, CellStyle blueStyle,
			CellStyle notEditStyle, CellStyle notEditTextStyle)
			throws SQLException {
		// 行
		SXSSFRow row = (SXSSFRow) sheet.createRow(rowNum);
		DisTemplateColumn col = null;
		SXSSFCell cell = null;

		for (int c = 0; c < cols.size(); c++) {
			col = cols.get(c);
			cell = row.createCell(c);

			Object v = rs.getObject(col.getColumnId());
			if (v != null) {
				if ("treepicker".equals(col.getItemType())
						&& !StringUtil.isBlank(col.getItemTypeArguments())) {
					Map<String, Map<String, String>> dictMap = dictionaryService
							.getDictMapFromCache(col.getItemTypeArguments());
					// If the dictionary is missing, the cell is created but gets no value and no
					// style.
					if (dictMap != null) {
						Map<String, String> dict = dictMap.get(v.toString());
						if (dict != null) {
							// This writes the same "[key]value" text as the drop-down list, so
							// existing values match the validation list. Keys not in the
							// dictionary are written raw.
							cell.setCellValue(getItemArg(dict));
						} else {
							cell.setCellValue(v.toString());
						}
						if (!col.nullable()) {
							cell.setCellStyle(blueStyle);
						} else if (!col.editable()) {
							cell.setCellStyle(notEditStyle);
						}
					}
				} else if ("combo".equals(col.getItemType())
						&& !StringUtil.isBlank(col.getItemTypeArguments())) {
					Map<String, Map<String, String>> dictMap = dictionaryService
							.getDictMapFromCache(col.getItemTypeArguments());
					if (dictMap != null) {
						Map<String, String> dict = dictMap.get(v.toString());
						if (dict != null) {
							cell.setCellValue(getItemArg(dict));
						} else {
							cell.setCellValue(v.toString());
						}
						if (!col.nullable()) {
							cell.setCellStyle(blueStyle);
						} else if (!col.editable()) {
							cell.setCellStyle(notEditStyle);
						}
					}
				} else if ("N".equals(col.getValueType())
						|| "D".equals(col.getValueType())) {
					cell.setCellType(Cell.CELL_TYPE_NUMERIC);
					// 数值型处理
					if (v instanceof Number) {// 正常数据库
						// Numbers go in as text with at most nine decimals, e.g. 2.0 -> "2",
						// 0.1234567891 -> "0.123456789". Numeric strings below are stored as
						// doubles instead.
						DecimalFormat df = new DecimalFormat("#.#########");
						cell.setCellValue(df.format(v));
					} else if (v instanceof String) {
						if (StringUtil.isNumeric((String) v)) {
							// The value passes through BigDecimal and then becomes a double, so
							// digits beyond double precision are lost.
							cell.setCellValue((new BigDecimal((String) v))
									.doubleValue());
						} else {
							logger.warn("数据值不正常(需要数值):v:" + v + "col:"
									+ col.getColumnId());
							cell.setCellValue(0);
						}
					} else {// 非正常数据
						logger.warn("数据类型不正常:v:" + v + "col:" + col.getColumnId());
						cell.setCellValue(0);
					}
					if (!col.nullable()) {
						cell.setCellStyle(blueStyle);
					} else if (!col.editable()) {
						cell.setCellStyle(notEditStyle);
					}
				} else {
					cell.setCellType(Cell.CELL_TYPE_STRING); // 指定为字符读取
					if (!col.nullable()) {
						cell.setCellStyle(blueTextStyle);
					} else if (col.editable()) {
						cell.setCellStyle(textStyle);
					} else {
						cell.setCellStyle(notEditTextStyle);
					}
					// Values in text columns must be Strings, because any other type fails on this
					// cast.
					cell.setCellValue((String) v);
				}
			}
		}
	}

	/**
	 * 生成每行Table
	 * 
	 * @param sheet
	 * @param rowNum
	 * @param columnIdList
	 * @param colResult
	 * @param ssId
	 * @throws SQLException
	 */
	private void createTBRow(Sheet sheet, int rowNum,
			Map<String, String> columnIdList, Map<String, Object> colResult,
			String ssId) throws SQLException {
		// 行
		Row row = sheet.createRow(rowNum);
		Set<String> keys = colResult.keySet();
		int i = 0;
		// Cells follow the key order of colResult, not the header list. The map must iterate in
		// the same order as the column names given to createTBSheet, and every key needs an entry
		// in columnIdList.
		for (String key : keys) {
			String v = "";
			if (colResult.get(key) != null) {
				v = String.valueOf(colResult.get(key));
			} else {
				v = "";
			}
			/**
			 * VALUE_TYPE列(直接返回字典DIS_VALUE_TYPE中VALUE的值)
			 */
			if ("VALUE_TYPE".equals(columnIdList.get(key).toUpperCase())
					&& !"".equals(v)) {
				Map<String, Map<String, String>> dictMap = dictionaryService
						.getDictMapFromCache("DIS_VALUE_TYPE");
				// Type codes missing from DIS_VALUE_TYPE become an empty string.
				v = dictMap.get(v) != null ? dictMap.get(v).get("value") : "";
			}
			/**
			 * 配置项DIS_TEMPLATE_BOOL_FIELD中的布尔列(Y/N/A转为中文显示)
			 */
			if (JesConfig.getConfigValue(ssId+".DIS_TEMPLATE_BOOL_FIELD","NULLABLE").contains(columnIdList.get(key).toUpperCase()) && !"".equals(v)) {
				// Only Y, N and A are translated. Other values pass through unchanged.
				if("Y".equals(v)){
					v="是";
				}else if("N".equals(v)){
					v="否";
				}else if("A".equals(v)){
					v="新增可编辑";
				}
			}
			
			

			Cell cell = row.createCell(i);
			if (v != null) {
				cell.setCellType(Cell.CELL_TYPE_STRING); // 指定为字符读取
				cell.setCellValue(v);
			}
			i++;
		}
	}

	/**
	 * 写入子列表
	 * 
	 * @param sheet
	 * @param cols
	 * @param list
	 * @throws SQLException
	 */
	private void writeSubList(Sheet sheet, int rowNum,
			List<DisTemplateColumn> cols, List<Map<String, Object>> list,
			CellStyle textStyle, CellStyle blueTextStyle, CellStyle blueStyle,
			CellStyle notEditStyle, CellStyle notEditTextStyle)
			throws SQLException {
		// rowNum is the first row to write, and it advances by one per map.
		for (Map<String, Object> map : list) {
			// 行
			Row row = sheet.createRow(rowNum++);
			DisTemplateColumn col = null;
			Cell cell = null;

			for (int c = 0; c < cols.size(); c++) {
				col = cols.get(c);
				cell = row.createCell(c);

				Object v = map.get(col.getColumnId());
				if (v != null) {
					// Unlike createRow, there is no treepicker branch, so treepicker columns fall
					// through to numeric or text handling.
					if ("combo".equals(col.getItemType())
							&& !StringUtil.isBlank(col.getItemTypeArguments())) {
						Map<String, Map<String, String>> dictMap = dictionaryService
								.getDictMapFromCache(col
										.getItemTypeArguments());
						if (dictMap != null) {
							Map<String, String> dict = dictMap.get(v.toString());
							if (dict != null) {
								cell.setCellValue(getItemArg(dict));
							} else {
								cell.setCellValue(v.toString());
							}
							if (!col.nullable()) {
								cell.setCellStyle(blueStyle);
							} else if (!col.editable()) {
								cell.setCellStyle(notEditStyle);
							}
						}
					} else if ("N".equals(col.getValueType())
							|| "D".equals(col.getValueType())) {
						cell.setCellType(Cell.CELL_TYPE_NUMERIC);
						// 数值型处理
						if (v instanceof Number) {// 正常数据库
							DecimalFormat df = new DecimalFormat("#.#########");
							cell.setCellValue(df.format(v));
						} else if (v instanceof String) {
							if (StringUtil.isNumeric((String) v)) {
								cell.setCellValue((new BigDecimal((String) v))
										.doubleValue());
							} else {
								logger.warn("数据值不正常(需要数值):v:" + v + "col:"
										+ col.getColumnId());
								cell.setCellValue(0);
							}
						} else {// 非正常数据
							logger.warn("数据类型不正常:v:" + v + "col:"
									+ col.getColumnId());
							cell.setCellValue(0);
						}
						if (!col.nullable()) {
							cell.setCellStyle(blueStyle);
						} else if (!col.editable()) {
							cell.setCellStyle(notEditStyle);
						}
					} else {
						cell.setCellType(Cell.CELL_TYPE_STRING); // 指定为字符读取
						if (!col.nullable()) {
							cell.setCellStyle(blueTextStyle);
						} else if (col.editable()) {
							cell.setCellStyle(textStyle);
						} else {
							cell.setCellStyle(notEditTextStyle);
						}
						cell.setCellValue((String) v);
					}
				}
			}
		}
	}

	/**
	 * 获取字典列表显示参数
	 * 
	 * @param dict
	 * @return
	 */
	private String getItemArg(Map<String, String> dict) {
		// For key "01" and value "East" this gives "[01]East". A missing key shows as "[null]".
		return "[" + dict.get("key") + "]" + dict.get("value");
	}

}
