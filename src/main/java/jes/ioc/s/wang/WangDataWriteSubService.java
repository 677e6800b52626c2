/*
 * Exports a template's business data to Excel, imports uploaded Excel data into business tables,
 * and verifies that data against configured rules. Export streams a query result into SXSSF
 * workbooks. A workbook is saved to a UUID-named temp file under EXPORT_PATH_NAME whenever the
 * per-file row limit is reached, and writeResponse then sends one xlsx or a zip of all of them.
 * Import is handed to asynRunner: excelToReportData turns each workbook into ReportData,
 * importCheck can reject it, buildInsertSql, buildInsertData and batch load it into a staging
 * table, and saveReportData2 applies add, update, merge or replace with SQL built per database
 * type. The verify methods run row scripts, column checks, stored procedures and SQL rules, record
 * failures in dis_verify_info and set the status columns. Progress goes to onlineLogService under
 * a threadId, and the current user always comes from LoginManager.
 */
package jes.ioc.s.wang;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletResponse;
import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.vine.FlowService;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.subsystem.s.PluginService;
import jes.tools.zip.ZipEncodingOutputStream;
import jes.utils.FileUtil;
import jes.utils.IOUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.util.HSSFColor.HSSFColorPredefined;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.tools.zip.ZipEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.UUID;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jes.dis.tools.InitValueTool;
import jes.ioc.entity.dis.CellValue;
import jes.ioc.entity.dis.ReportData;
import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.utils.DateUtil;
import jes.utils.Poi4ExcelUtil;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.util.CollectionUtils;
import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;
import javax.sql.DataSource;
import jes.utils.InputStreamUtil;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.pub.runtime.DBType;
import jes.subsystem.PluginCaller;
import org.springframework.transaction.annotation.Transactional;
import java.sql.Types;
import jes.dis.model.BaseBatchFunc;
import jes.dis.model.BaseEachFunc;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.object.BatchSqlUpdate;
import jes.dis.mvel.engine.Engine;
import jes.dis.mvel.function.bean.VerifyResult;
import jes.dis.tools.DisCommonHelper;
import jes.ioc.entity.dis.Rule;
import jes.pub.annotation.JesFunction;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import java.sql.CallableStatement;
import jes.dis.model.BaseVerify;
import jes.subsystem.s.MessagesSupport;
import org.springframework.jdbc.core.CallableStatementCallback;
import java.util.LinkedList;
import jes.ioc.s.dis.BigExcelExportByTemplate;
import jes.tools.Entry;
import jes.utils.FuncJdbcUtil;
import org.apache.ibatis.session.RowBounds;
import org.springframework.util.MultiValueMap;
import jes.sys.utils.wang.LuhnModUtil;
import jes.utils.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;

/**
 * Holds no mutable instance fields of its own; every export, import and verification keeps its
 * working data in local variables and in the injected services below.
 */
@Service("wangDataWriteSubService")
public class WangDataWriteSubService {

	/**
	 * Mapper used for institution lists, task lists, authorised institutions, paged verify results
	 * and the per-template failure statistics that verify reads at its end.
	 */
	@Autowired DisDataWriteAndSubMapper disDataWriteAndSubMapper;
	@Autowired private ExcelExportService excelService;
	/**
	 * Used only by getInstPs, through the current Login, to find the institutions a user may see
	 * in a subsystem.
	 */
	@Autowired AuthorityService authorityService;
	/**
	 * Source of template definitions through getTemplate, of stored Excel templates through
	 * getWorkbook, and of step statistics; nearly every method starts from a template fetched
	 * here.
	 */
	@Autowired DisCommonService commonService;
	/**
	 * Passed to Login.getCachedBank to get the bank lookup used when importing bank columns and
	 * when labelling institutions in getAuthInstList.
	 */
	@Autowired InstMapper instMapper;
	// 数据字典处理引擎
	@Autowired DictionaryService dictionaryService;
	/**
	 * Writes the progress lines a user sees for a threadId. Import and verification report every
	 * stage here, and many lines carry HTML spans, so file names are passed through htmlEscape
	 * first.
	 */
	@Autowired private OnlineLogService onlineLogService;
	/**
	 * Receives the Runnable that carries out an upload in wangThreadUpload.
	 */
	@Autowired AsynRunner asynRunner;
	/**
	 * Supplies the rule definitions (queryRule) and each template's verify configuration rows; all
	 * verify methods read both.
	 */
	@Autowired private RuleMapper ruleMapper;
	/**
	 * Looks up beans by name: button handlers in btnFunc and service-type column verifiers in
	 * verify.
	 */
	@Autowired private ApplicationContext applicationContext;
	/**
	 * Calls every DisUpdateDataPlugin after rows are updated and before rows are deleted by an
	 * Excel import.
	 */
	@Autowired private PluginService pluginService;
	/**
	 * Resolves the status alias that an import writes into DIS_STATUS_ALIAS when rows are inserted
	 * for a flow step.
	 */
	@Autowired private FlowService flowService;

	/**
	 * Number of statements per JDBC batch in batch(); it is also the interval at which a progress
	 * line with the running total is logged.
	 */
	static final int BATCH_SIZE = 1000;
	private static final Logger logger = Logger.getLogger(WangDataWriteSubService.class);
	private static final String EXPORT_SHEET_NAME = "data";
	/**
	 * Key inside each per-sublist map of wangThreadUpload that holds the name of that sublist's
	 * staging table, already lower-cased.
	 */
	private static final String TEMP_TABLENAME = "TEMPTABLENAME";
	/**
	 * Key inside the same per-sublist map that holds the sublist's template id, used when staging
	 * and saving its rows.
	 */
	private static final String TEMPLATEID = "TEMPLATEID";
	/**
	 * Key under which excelToReportData stores the main sheet's ReportData. Sublist data in the
	 * same map is stored under the sublist column ids instead.
	 */
	private static final String REPORTDATA = "MAINREPORTDATA";
	/**
	 * The path ends with a separator, so file names are appended directly.
	 */
	private static final String EXPORT_PATH_NAME = FileUtil.TEMP_PATH_NAME + File.separator + "export" + File.separator;

	/**
	 * Lists the institutions below instPid as seen from the current user's institution and puts a
	 * synthetic ALL entry at index 0 for a selection list. The first ArrayList is replaced by the
	 * mapper's list, which must therefore accept add at index 0.
	 */
	public List<Map<String, String>> getInsts(String instPid){
		List<Map<String, String>> instList = new ArrayList<>();
		Map<String, String> mapA = new HashMap<>();
		mapA.put("INST_ID", "ALL");
		mapA.put("INST_NAME", "全部");
		instList = disDataWriteAndSubMapper.getInsts(LoginManager.getLogin().getInstId(), instPid);
		instList.add(0, mapA);
		return instList;
	}

	// 拼接有权限的机构，格式为 'id1','id2'
	public String getInstPs(String ssId){
		// The set comes from the current Login for the given subsystem, so the result depends on
		// who is logged in; the set's iteration order decides the order of the quoted ids.
		Set<String> instS = LoginManager.getLogin().getInstAuthority(authorityService, ssId);
		String instId = "";
		Iterator<String> it = instS.iterator();
		while (it.hasNext()) {
			instId = instId + ",'" + it.next() + "'";
		}
		// The loop leaves a leading comma, e.g. ids A and B give ",'A','B'" and substring(1) makes
		// it "'A','B'". With no ids the string stays empty and an empty string is returned.
		if (instId.length() > 1) {
			return instId.substring(1);
		}
		return "";
	}

	/**
	 * Convenience form that exports the template's own business table with isSource false, so rows
	 * whose DIS_OPERATE_FLAG is D are left out.
	 */
	public void export(String templateId,Map<String, String> params,HttpServletResponse response,String ssId){
		export(templateId, params, response, ssId, null,false);
	}

	/**
	 * Streams the query result into one or more xlsx workbooks, each holding at most maxRowNum
	 * main rows plus the sublist sheets for those rows, and sends one xlsx or a zip of all files
	 * to the response. Only the last file gets the instruction sheet.
	 */
	public void export(String templateId,Map<String, String> params,HttpServletResponse response,String ssId,String tableName1,boolean isSource){
		final int rowAccess = (int) JesConfig.getConfigValue(ssId+".ROW_ACCESS_WINDOW_SIZE",SXSSFWorkbook.DEFAULT_WINDOW_SIZE);// keep 100 rows in memory, exceeding rows will be flushed to disk
		// The directory is created on demand, because writeWorkbook writes its temp files here and
		// writeResponse reads them back from it.
		File file = new File(EXPORT_PATH_NAME);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Names of the temp files written by writeWorkbook, in creation order; writeResponse sends
		// a lone file as xlsx and zips the list otherwise.
		List<String> tempNameL = new ArrayList<>();
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		final String ssIdFinal = ssId;
		// Column types of the business table. Here they only tell whether the table has a
		// DIS_STATUS_ALIAS column.
		Map<String, String> fieldTypeMap = JdbcSupportDAO.getFieldType(templateInfo.getBussinessTName());
		List<DisTemplateColumn> disolumns;
		if(fieldTypeMap.containsKey("DIS_STATUS_ALIAS")){
			// The template's column list is copied and extended with a read-only flow status
			// column, so the template's own list is left unchanged.
			disolumns = new ArrayList<DisTemplateColumn>(templateInfo.getDisTemplateColumn());
			DisTemplateColumn col = new DisTemplateColumn();
			col.setColumnId("DIS_STATUS_ALIAS");
			col.setColumnName("流程状态");
			col.setEditable("N");
			disolumns.add(col);
		}else{
			disolumns = templateInfo.getDisTemplateColumn();
		}
		// With isSource set, columns come from findNoDisStartColumn2 and the flow status column
		// above is not used. The filter becomes 1=1, so rows marked D are exported as well.
		final List<DisTemplateColumn> cols = isSource ? templateInfo.findNoDisStartColumn2() : disolumns;
		String fillterSql = (isSource ? " 1=1 " :" (DIS_OPERATE_FLAG is null or DIS_OPERATE_FLAG <> 'D') ");
		// A non-blank tableName1 replaces the business table. The same name is used as the main
		// sheet's name, which the row loop later looks up with getSheet.
		final String tableName = StringUtil.isBlank(tableName1) ? templateInfo.getBussinessTName() : tableName1;
		final String tbTemplateId = templateId;
		// targetSql, when given, is appended verbatim after an "and".
		String targetSql = StringUtil.isBlank(params.get("targetSql")) ? "" : " and " + params.get("targetSql");
		// Per-file limit on main rows. The default is the xls last row index 65535 minus 2, i.e.
		// 65533 data rows below the two header rows.
		long maxRowNum = JesConfig.getConfigValue(ssId+".SINGLE_FILE_EXPORT_NUM", SpreadsheetVersion.EXCEL97.getLastRowIndex()-2);
		String sql = JdbcUtil.makeSqlCondition(params, "select * from " +tableName+
		 		" where "+fillterSql + targetSql) ;

		// -1 means no overall limit; any other value stops the loop after exactly maxRow main
		// rows, counted across all files.
		final long maxRow = JesConfig.getConfigValue(ssId+".MAX_EXPORT_NUM", -1L);
		// The key repeats ssId, as in "X.X_SHOW_COMMON_FIELD_FLAG" for subsystem X. The default Y
		// keeps DIS_ columns visible; any other value makes createSheet hide them.
		final boolean isShowDISField = StringUtil.isY(JesConfig.getConfigValue(ssId+"." + ssId+"_SHOW_COMMON_FIELD_FLAG", "Y"));
		// The extractor builds the whole export while the result set is open. Full files are
		// written to disk from inside it, and only the last workbook is returned for the final
		// write.
		SXSSFWorkbook wb = JdbcSupportDAO.getJdbcTemplate().
				query(sql, new ResultSetExtractor<SXSSFWorkbook>() {    // 本ResultSetExtractor生成excel文件
			public SXSSFWorkbook extractData(ResultSet rs) throws SQLException, DataAccessException {
				// Rows 0 and 1 are the hidden id row and the caption row that createSheet makes,
				// so data starts at row 2. exportNum counts main rows across all files and starts
				// at 1.
				int rowNum = 2;
				int exportNum = 1;
				// Each workbook owns its CellStyle objects, so these five styles are built again
				// whenever a new workbook is started in the loop.
				SXSSFWorkbook wb = new SXSSFWorkbook(rowAccess);
				CellStyle textStyle = wb.createCellStyle();
				// "@" is the built-in text format, so Excel keeps values such as codes with
				// leading zeros as text when users edit the cell.
				textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
				CellStyle buleTextStyle = wb.createCellStyle();
				buleTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
				// Blue fill marks required columns; grey fill marks columns that are nullable but
				// not editable.
				buleTextStyle.setFillForegroundColor(HSSFColorPredefined.CORNFLOWER_BLUE.getIndex());
				buleTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				CellStyle buleStyle = wb.createCellStyle();
				buleStyle.setFillForegroundColor(HSSFColorPredefined.CORNFLOWER_BLUE.getIndex());
				buleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				CellStyle nullTextStyle = wb.createCellStyle();
				nullTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
				nullTextStyle.setFillForegroundColor(HSSFColorPredefined.GREY_25_PERCENT.getIndex());
				nullTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				CellStyle nullStyle = wb.createCellStyle();
				nullStyle.setFillForegroundColor(HSSFColorPredefined.GREY_25_PERCENT.getIndex());
				nullStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				// One counter serves every sub-sheet: rows written for one sublist also move the
				// start row of the next sublist. It goes back to 2 only when a new file is
				// started.
				int subRowNum = 2;
				// One descriptor per sub-sheet: sheet name, columns, child query, and either
				// columnId (single sublist) or moreColumnId (multi sublist). The row loop tells
				// the two kinds apart by which key is present.
				List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
				// The main sheet is created first so that it is sheet 0, which createSheet relies
				// on when it hides dictionary sheets by index.
				createSheet(wb, cols, maxRowNum, tableName, buleTextStyle, nullTextStyle,isShowDISField);

				for(DisTemplateColumn col : cols){
					// For a sublist column the item type arguments name one child template. Its
					// sheet is named after the column id, the same name excelToReportData looks up
					// on import.
					if("sublistwinfield".equalsIgnoreCase(col.getItemType()) && StringUtil.isNotEmpty(col.getItemTypeArguments())){
						Map<String,Object> map = new HashMap<String,Object>();
						DisTemplateInfo subTemplateInfo = commonService.getTemplate(col.getItemTypeArguments());
						List<DisTemplateColumn> subCols = subTemplateInfo.getPhysColumns();
						StringBuffer selectCondition = new StringBuffer();
						for(DisTemplateColumn subCol : subCols){
							selectCondition.append(","+subCol.getColumnId());
						}
						// Child rows are found by SUBLIST_KEY, which holds the value found in the
						// main row's sublist column.
						String sql = "SELECT " + selectCondition.substring(1)
								+" FROM " + subTemplateInfo.getBussinessTName()
								+" WHERE SUBLIST_KEY = ?";
						map.put("columnId", col.getColumnId());
						map.put("subCols", subCols);
						map.put("subSql", sql);
						map.put("sheetName", col.getColumnId());
						list.add(map);
						//拼接excel中的分页签。
						createSheet(wb, subCols, maxRowNum, col.getColumnId(), buleTextStyle, nullTextStyle,isShowDISField);
					}else if("moreSublistwinfield".equalsIgnoreCase(col.getItemType()) && StringUtil.isNotEmpty(col.getItemTypeArguments())){
						// A multi-sublist column lists several child template ids separated by
						// commas; each gets its own sheet named "<columnId> > <table name>".
						String[] subListTemplateIds = col.getItemTypeArguments().split(",");
						for(String subListTemplateId : subListTemplateIds){
							Map<String,Object> map = new HashMap<String,Object>();
							DisTemplateInfo subTemplateInfo = commonService.getTemplate(subListTemplateId);
							String sheetName = col.getColumnId() + " > " + subTemplateInfo.getTableName();
							List<DisTemplateColumn> subCols = subTemplateInfo.getPhysColumns();
							StringBuffer selectCondition = new StringBuffer();
							for(DisTemplateColumn subCol : subCols){
								selectCondition.append(","+subCol.getColumnId());
							}
							String sql = "SELECT " + selectCondition.substring(1)
									+" FROM " + subTemplateInfo.getBussinessTName()
									+" WHERE SUBLIST_KEY = ?";
							// V3, when set, is a pattern filled from the main row's values to form
							// the SUBLIST_KEY; otherwise the column id is passed in its place.
							map.put("moreColumnId", StringUtil.isNotBlank(col.getV3()) ? col.getV3() : col.getColumnId());
							map.put("sheetName", sheetName);
							map.put("subCols", subCols);
							map.put("subSql", sql);
							list.add(map);
							//拼接excel中的分页签。
							createSheet(wb, subCols, maxRowNum, sheetName, buleTextStyle, nullTextStyle,isShowDISField);
						}
					}
				}

				while (rs.next()) {
					// Rollover: with maxRowNum 3 the rows go to 2, 3 and 4. When rowNum reaches 5,
					// the finished workbook is written to a temp file and a fresh one starts again
					// at row 2.
					if(rowNum==maxRowNum+2){//若当前文件达到maxRowNum，则另起一个文件。
						rowNum = 2;
						subRowNum = 2;
						// writeWorkbook records the file name and disposes the old workbook, so
						// the old object must not be touched after this call.
						writeWorkbook(wb, tempNameL);
						wb = new SXSSFWorkbook(rowAccess);
						textStyle = wb.createCellStyle();
						textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@")); // 不根据数字内容进行判断
						buleTextStyle = wb.createCellStyle();
						buleTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
						buleTextStyle.setFillForegroundColor(HSSFColorPredefined.BLUE.getIndex());
						buleTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						buleStyle = wb.createCellStyle();
						buleStyle.setFillForegroundColor(HSSFColorPredefined.BLUE.getIndex());
						buleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						nullStyle = wb.createCellStyle();
						nullStyle.setFillForegroundColor(HSSFColorPredefined.GREY_25_PERCENT.getIndex());
						nullStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						nullTextStyle = wb.createCellStyle();
						nullTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
						nullTextStyle.setFillForegroundColor(HSSFColorPredefined.GREY_25_PERCENT.getIndex());
						nullTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						//在新的excel中添加第一个sheet页
						createSheet(wb, cols, maxRowNum, tableName, buleTextStyle, nullTextStyle,isShowDISField);
						//及子列表的分页签
						for(Map<String,Object> map : list){
							// Every sub-sheet is created again in the new file, so the later
							// getSheet calls by name still find them.
							createSheet(wb, (List<DisTemplateColumn>)map.get("subCols"), maxRowNum, (String)map.get("sheetName"), buleTextStyle, nullTextStyle,isShowDISField);
						}
					}
					for(Map<String,Object> map : list){
						String columnId = (String) map.get("columnId");
						if(StringUtil.isNotBlank(columnId)){
							// The main row's sublist column holds the link key. An empty value
							// means the row has no child rows, and no query is run.
							if(StringUtil.isNotEmpty(rs.getString(columnId))){
								// One child query per main row and per sub-sheet, so a large
								// export runs that many extra queries.
								List<Map<String,Object>> resultList = JdbcSupportDAO.getJdbcTemplate().queryForList((String)map.get("subSql"), new Object[]{rs.getString(columnId)});
								//往sheet中添加数据
								writeSubList(wb.getSheet((String)map.get("sheetName")), subRowNum, (List<DisTemplateColumn>)map.get("subCols"), resultList, textStyle,
										buleTextStyle, buleStyle, nullStyle, nullTextStyle);
								subRowNum += resultList.size();
							}
						} else {
							if(StringUtil.isNotEmpty((String) map.get("moreColumnId"))){
								// Every column of the current row is copied into a map by its
								// result-set name, so the V3 pattern can be filled from it.
								Map<String, Object> rsMap = new HashMap<>();
								for(int i=0;i<rs.getMetaData().getColumnCount();i++){
									String key = rs.getMetaData().getColumnName(i+1);
									Object value = rs.getString(key);
									rsMap.put(key, value);
								}
								// StringUtil.makeTruthString fills the pattern from rsMap to get
								// the SUBLIST_KEY value that is bound into the child query.
								List<Map<String,Object>> resultList = JdbcSupportDAO.getJdbcTemplate().queryForList((String)map.get("subSql"), new Object[]{StringUtil.makeTruthString(map.get("moreColumnId").toString(), rsMap)});
								//往sheet中添加数据
								writeSubList(wb.getSheet((String)map.get("sheetName")), subRowNum, (List<DisTemplateColumn>)map.get("subCols"), resultList, textStyle,
										buleTextStyle, buleStyle, nullStyle, nullTextStyle);
								subRowNum += resultList.size();
							}
						}
					}
					// Child rows are written before the main row itself; both use the styles of
					// the current workbook.
					createRow(wb.getSheet(tableName), rowNum, cols, rs, textStyle,
							buleTextStyle, buleStyle, nullStyle, nullTextStyle);//生成一行。期间也有可能触发flush，将最早的行刷到硬盘，这是很慢的
					// The limit is checked after a row is written. With maxRow 2 the first row has
					// exportNum 1 and the loop goes on; the second has exportNum 2 and breaks, so
					// exactly two rows are exported.
					if((maxRow!=-1) && (maxRow<=exportNum)){//满足maxRow的需求，跳出循环。
						break;
					}
					rowNum++;
					exportNum++;
				}

				List<String> colsList = new ArrayList<String>();
				Map<String,String> colIdMap = new HashMap<String, String>();
				// The instruction sheet lists rows of dis_template_column. The config holds
				// comma-separated "expression as label" items, and each item needs the lowercase "
				// as " separator.
				String expSql = JesConfig.getConfigValue(ssIdFinal+".EXP_TEMPLATE","data_desc as 填报说明");
				String[] strParam = expSql.split(",");
				for(String str : strParam){
					// For "col_name as Name", start is 8, the column expression is "col_name" and
					// the label is "Name". Labels become the sheet headers, and colIdMap maps each
					// label back to its expression.
					int start = str.indexOf(" as ");
					String columnId = str.substring(0, start);
					str = str.substring(start+4, str.length());
					colsList.add(str.trim());
					colIdMap.put(str.trim(), columnId.trim());
				}
				// Only the last workbook receives this sheet, because it is built after the row
				// loop has ended.
				createTBSheet(wb, colsList, maxRowNum, "填报说明", buleTextStyle, nullTextStyle,isShowDISField);
				// The configured items form the select list unchanged, so each result row is keyed
				// by the labels.
				String sql = "select " + expSql +" from dis_template_column where template_id = ? ";
				List<Map<String,Object>> resultList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{tbTemplateId});
				for(int i=0;i<resultList.size();i++){
					// Data rows start at 1, under the single header row of the instruction sheet.
					createTBRow(wb.getSheet("填报说明"), i+1, colIdMap, resultList.get(i), ssIdFinal);
				}
				return wb;
			}
		});
		// Writes the last or only workbook. A result set with no rows still produces one file that
		// holds the headers.
		writeWorkbook(wb, tempNameL);
		writeResponse(templateId, params, response, tempNameL, wb);
	}

	// 多个临时文件时打包为zip输出，只有一个时直接输出xlsx
	private void writeResponse(String templateId,Map<String, String> params,HttpServletResponse response,List<String> tempNameL,Workbook wb){
		// Sends the files listed in tempNameL: exactly one goes out as xlsx, and any other count,
		// including zero, goes out as a zip with one entry per file.
		String fileName = null;
		try {
			// The download name is "<templateId>_<bank>_<date>", taken from the bank and date
			// filter parameters; with neither given, template T1 gives "T1__".
			fileName = URLEncoder.encode(templateId + "_"
					+ (StringUtil.isBlank(params.get("f.DIS_BANK_ID:eq")) ? "" : params.get("f.DIS_BANK_ID:eq"))
					+ "_"
					+ (StringUtil.isBlank(params.get("f.DIS_DATA_DATE:eq")) ? "" : params.get("f.DIS_DATA_DATE:eq")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("导出数据名称生成失败：", e);
		}
		// Zero files also take the zip branch and produce an archive with no entries.
		if (1 != tempNameL.size()) {
			ZipEncodingOutputStream zos = null;
			try {
				response.setContentType("application/bin");
				response.addHeader("Content-Disposition", "attachment;filename=" + fileName + ".zip");
				zos = new ZipEncodingOutputStream(response.getOutputStream());
			} catch (IOException e) {
				logger.error("导出数据失败：", e);
			}
			for (int i = 0; i < tempNameL.size(); i++) {
				// Entries are numbered in the order the files were written: T1.1.xlsx, T1.2.xlsx
				// and so on.
				ZipEntry zipEntry = new ZipEntry(templateId + "." + (i + 1) + ".xlsx");
				// Each temp file is deleted right after it has been copied into the archive.
				writeZipEntry(tempNameL.get(i), zos, zipEntry);
			}
			try {
				if (zos != null) {
					zos.flush();
					zos.close();
				}
				return;
			} catch (IOException e) {
				logger.error("导出数据失败：", e);
				return;
			}
		}
		FileInputStream fis = null;
		try {
			response.setContentType("application/vnd.ms-excel");
			response.addHeader("Content-Disposition", "attachment;filename=" + fileName + ".xlsx");
			// The one temp file is copied to the response and deleted in finally, whether or not
			// the copy succeeds.
			fis = new FileInputStream(EXPORT_PATH_NAME + tempNameL.get(0));
			IOUtil.copy(fis, response.getOutputStream());
		} catch (IOException e) {
			logger.error("导出数据失败：", e);
			return;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error("导出数据失败：", e);
				}
			}
			File file = new File(EXPORT_PATH_NAME + tempNameL.get(0));
			file.delete();
		}
	}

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
		// Sends the files that exportTemplateBySub wrote, one per template in tempList, named by
		// template id.
		OutputStream out = null;
		// A single template is sent as a bare xlsx read from filePath. Several templates are
		// zipped from EXPORT_PATH_NAME.
		if(1 == tempList.size()){
			// 生成文件数据流
			try {
				// A single template is sent as one xlsx, with the template id marked MAIN_ in the
				// download name.
				response.setContentType("application/vnd.ms-excel");
				response.addHeader("Content-Disposition",
						"attachment;filename=" + fileName + "(MAIN_"+tempList.get(0).getTemplateId()+").xlsx");
				out = response.getOutputStream();
				// The file name is the bare template id, the name exportTemplateBySub gave
				// BigExcelExportByTemplate for the main file.
				File f = new File(filePath + File.separator +tempList.get(0).getTemplateId());
				InputStream in = new FileInputStream(f);
				try {
					IOUtil.copy(in, out);
				} finally {
					in.close();
					f.delete(); // 删除临时文件
					// The servlet output stream is closed here, so nothing more can be written to
					// the response afterwards.
					out.close();
				}
			} catch (IOException e) {
				logger.error("导出数据失败：", e);
				// The IOException is logged and then passed on to the caller of
				// exportTemplateBySub.
				throw e;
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
					// writeZipEntry reads EXPORT_PATH_NAME plus the template id, the directory
					// exportTemplateBySub used for every file.
					this.writeZipEntry(tempList.get(i).getTemplateId(),zos, zipEntry);
				}
				zos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("导出数据失败：", e);
			} finally{
				if (zos != null) {
					// Closing the zip stream finishes the archive and closes the response's output
					// stream with it.
					zos.close();
				}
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
		FileInputStream fis = null;
		try {
			// The entry is opened before the file is read, so a missing temp file leaves an empty
			// entry and only a log line. The loop goes on with the next template.
			zos.putNextEntry(zipEntry);
			File f = new File(EXPORT_PATH_NAME + temp);
			fis = new FileInputStream(f);
			try {
				// Copies the whole temp file into the current entry. The file is removed even if
				// the copy fails partway.
				IOUtil.copy(fis, zos);
			} finally {
				fis.close();
				f.delete(); // 删除临时文件
			}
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
		String tempName = UUID.randomUUID().toString()
				.replace("-", "");
		FileOutputStream fos = null;
		try {
			// Files go straight into EXPORT_PATH_NAME, which the export methods created
			// beforehand.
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
		// The cast requires an SXSSFWorkbook; export, the only caller, always passes one.
		SXSSFSheet sheet = (SXSSFSheet) wb.createSheet(sheetName);
		// The main sheet must be index 0 of an empty workbook. Each dictionary column then adds
		// one sheet, so this counter holds the index of the sheet that createSheet(colId) just
		// made.
		int sheetCount = 1;
		// 行
		SXSSFRow trow = sheet.createRow(0);// 首行(列名称)不显示
		// Row 0 holds the column ids at zero height. excelToReportData reads this row on import to
		// map each column back to its template column.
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

			// Required columns are blue even when not editable. Grey is used only for nullable
			// columns that are not editable, and other header cells keep the default style.
			if (!col.nullable()) {
				tcell.setCellStyle(buleTextStyle);
				t2cell.setCellStyle(buleTextStyle);
			} else if (!StringUtil.isY(col.getEditable())) {// 不可编辑
				tcell.setCellStyle(nullTextStyle);
				t2cell.setCellStyle(nullTextStyle);
			}

			// 处理需要引用数据字典显示的列(树状显示和下拉列表)
			String itemTypeArguments = col.getItemTypeArguments();
			// Only treepicker and combo columns that name a dictionary get a helper sheet and a
			// drop-down.
			if (("treepicker".equals(col.getItemType()) || "combo"
					.equals(col.getItemType()))
					&& !StringUtil.isBlank(itemTypeArguments)) {
				// The sheet is named after the column id, so two dictionary columns with the same
				// id make sheet creation fail.
				Sheet hideSheet = wb.createSheet(colId);
				// 设置hideSheet
				List<Map<String, String>> dicts = dictionaryService
						.getDictListFromCache(itemTypeArguments);
				// With no dictionary entries the helper sheet stays visible and holds a message;
				// no named range or validation is added.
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
						// Each row holds "[key]value", the same text createRow writes into data
						// cells and import strips back to the key.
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
					// The list constraint refers to the named range created just above, whose name
					// is the column id.
					DataValidationConstraint constraint = helper
							.createFormulaListConstraint(colId);
					// The validation covers rows 2 through maxRowNum+2 of column c; with the
					// default 65533 that is rows 2 to 65535.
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
					// The validation is added to the data sheet, not to the hidden helper sheet.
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
		// Builds a plain header row of labels with the first row frozen; no styles or validation
		// are applied.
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
		// Fills one data row from the current result-set row; cells follow the order of cols, the
		// same order createSheet used for the headers.
		DisTemplateColumn col = null;
		SXSSFCell cell = null;

		for (int c = 0; c < cols.size(); c++) {
			col = cols.get(c);
			cell = row.createCell(c);

			// Every column in cols must exist in the result set, or getObject throws SQLException.
			// The DIS_STATUS_ALIAS column is added by export only when the table has it.
			Object v = rs.getObject(col.getColumnId());
			// A null value leaves an empty cell with no style, so required or read-only colouring
			// appears only on cells that hold data.
			if (v != null) {
				if ("treepicker".equals(col.getItemType())
						&& !StringUtil.isBlank(col.getItemTypeArguments())) {
					// Dictionary values are written as "[key]value" when the key is found,
					// matching the drop-down list made by createSheet.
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
						// Dictionary cells get the non-text styles, since they are not given the
						// text format.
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
					// Numeric and D-type columns take one of three routes, depending on the Java
					// type the driver returned.
					cell.setCellType(Cell.CELL_TYPE_NUMERIC);
					// 数值型处理
					if (v instanceof Number) {// 正常数据库
						// Numbers go in as text with at most nine decimals, e.g. 2.0 -> "2",
						// 0.1234567891 -> "0.123456789". Numeric strings below are stored as
						// doubles instead.
						DecimalFormat df = new DecimalFormat("#.#########");
						cell.setCellValue(df.format(v));
					} else if (v instanceof String) {
						// StringUtil.isNumeric decides whether the text can be parsed; anything
						// else is logged and written as 0.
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
					// Other columns are written as text with a text-format style, so codes keep
					// their leading zeros.
					cell.setCellType(Cell.CELL_TYPE_STRING); // 指定为字符读取
					if (!col.nullable()) {
						cell.setCellStyle(blueTextStyle);
					} else if (col.editable()) {
						cell.setCellStyle(textStyle);
					} else {
						cell.setCellStyle(notEditTextStyle);
					}
					cell.setCellValue(v.toString());
				}
			}
		}
	}

	/**
	 * 生成每行Table
	 * 
	 * @param sheet
	 * @param rowNum
	 * @param colIdMap
	 * @param colResult
	 * @param ssId
	 * @throws SQLException
	 */
	private void createTBRow(Sheet sheet, int rowNum,
			Map<String, String> colIdMap, Map<String, Object> colResult,
			String ssId) throws SQLException {
		// 行
		Row row = sheet.createRow(rowNum);
		// Writes one instruction row from a query row whose keys are the configured labels.
		Set<String> keys = colResult.keySet();
		int i = 0;
		// Cells follow the key order of colResult, not the header list. The map must iterate in
		// the same order as the column names given to createTBSheet, and every key needs an entry
		// in colIdMap.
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
			if ("VALUE_TYPE".equals(colIdMap.get(key).toUpperCase())
					&& !"".equals(v)) {
				// colIdMap maps the label back to the configured expression. When that expression
				// is VALUE_TYPE, the code is replaced by its text from the DIS_VALUE_TYPE
				// dictionary.
				Map<String, Map<String, String>> dictMap = dictionaryService
						.getDictMapFromCache("DIS_VALUE_TYPE");
				// Type codes missing from DIS_VALUE_TYPE become an empty string.
				v = dictMap != null && dictMap.get(v) != null ? dictMap.get(v).get("value") : "";
			}
			/**
			 * 配置项DIS_TEMPLATE_BOOL_FIELD中的布尔列(Y/N/A转为中文显示)
			 */
			if (JesConfig.getConfigValue(ssId+".DIS_TEMPLATE_BOOL_FIELD","NULLABLE").contains(colIdMap.get(key).toUpperCase()) && !"".equals(v)) {
				// Only Y, N and A are translated. Other values pass through unchanged.
				if("Y".equals(v)){
					v="是";
				}else if("N".equals(v)){
					v="否";
				}else if("A".equals(v)){
					v="新增可编辑";
				}
			}
			
			

			// Every key gets a cell, including empty ones, so cell positions stay aligned with the
			// header labels.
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

				// Values are read from the child query's row map by column id.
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
						cell.setCellValue(v.toString());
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

	
	
	/**
	 * 把Excel中数据读入ReportData中
	 */
	private Map<String,ReportData> excelToReportData(InputStream in,String templateId,String bankId,String dataDate,String threadId,String userId){
		// Main-sheet rows keyed by zero-based data index. Each sublist column gets its own
		// ReportData in reportDataMap.
		ReportData rd = new ReportData();
		Map<String,ReportData> reportDataMap = new HashMap<String,ReportData>();
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		// Business-key column ids met in the header while the first data row is processed; they
		// are used to report a missing key column.
		Set<String> excelKeys = new HashSet<String>();
		List<String> colKeys = templateInfo.getBusinessKeys();
		Workbook wb = null;
		try {
			// WorkbookFactory accepts both xls and xlsx content from the stream.
			wb = WorkbookFactory.create(in);
			// The main data is always read from the first sheet; sub-sheets are looked up by name.
			Sheet sheet = wb.getSheetAt(0);
			Row trow = sheet.getRow(0);
			// By default rows 0 and 1 are headers and data starts at the third row.
			int startRowNum = 2;
			// getLastCellNum is one past the last cell index, and the loop below is inclusive, so
			// the last pass meets a null header cell and runs the empty-row check.
			int endColNum = trow.getLastCellNum();
			// Custom Excel templates set the first data row and the last column explicitly, and
			// their header names come from the template's define sheet.
			if(templateInfo.isExcelTpl()){
				startRowNum = templateInfo.getStartRowNum();
				endColNum = templateInfo.getEndColNum()-1;
				Workbook source = commonService.getWorkbook(templateInfo);
				if(source!=null){
					// Header names come from the template's "<define>" sheet instead of the
					// uploaded sheet.
					Sheet define = source.getSheet("<define>");  
					//取模板定义页的表头行
					trow = define.getRow(0);
					
				}
			}
			for(int r=startRowNum;r<=sheet.getLastRowNum();r++){
				// Stays true until a non-blank cell is seen. If it is still true at the last
				// column, the row is dropped and logged.
				boolean nullFlag = true;
				Row row = sheet.getRow(r);
				if(row!=null){
					for(int c=0;c<=endColNum;c++){
						Cell tcell = trow.getCell(c);
						if(tcell==null){
							if( endColNum==c  && nullFlag){	
								// An all-empty row is dropped and startRowNum is advanced, so the
								// next row reuses the same index and ReportData indexes stay
								// contiguous.
								rd.remove(r-startRowNum);
								startRowNum++;
								onlineLogService.insertOnlineLog(threadId,"第["+r+"]行数据为空，不能导入该行",LoginManager.getUserId());
							}
							continue;
						}
						String topCellName = tcell.getStringCellValue();
						// The header text is matched to a template column with getColumn; row 0 of
						// an exported file holds exactly these column ids.
						DisTemplateColumn col = templateInfo.getColumn(topCellName);
						if(col==null) {
							// Logged only on the first data row so each unknown column is reported
							// once.
							if(r==startRowNum){
								onlineLogService.insertOnlineLog(threadId,"模板信息配置中不存在列名为：”"+topCellName+"“,该列将不会被导入！",LoginManager.getUserId());
							}
							continue;
						}
						if(r==startRowNum&&col.businessKey()){
							excelKeys.add(col.getColumnId());
						}
						// A column with an init value is processed even when its cell is missing,
						// so it can still receive a value.
						String initValue = col.getInitValue();
						Cell cell=row.getCell(c);
						// Missing cells of columns without an init value add nothing to the row.
						if(cell==null && StringUtil.isBlank(initValue) ) {
							if( endColNum==c  && nullFlag){
								rd.remove(r-startRowNum);
								startRowNum++;
								onlineLogService.insertOnlineLog(threadId,"第"+r+"行为空，不能导入，跳过该行",LoginManager.getUserId());
							}
							continue;
						}
						String v = null;
						// originalValue is also used below to match sub-sheet rows by SUBLIST_KEY.
						String originalValue = Poi4ExcelUtil.getCellValue(cell);
						if(!StringUtil.isBlank(originalValue) && nullFlag){	
							nullFlag=false;
						}
						// C-type columns skip the combo, date and init-value handling below; only
						// the bankId init value changes them.
						if("C".equals(col.getValueType())) {
							String key = originalValue;
							// An empty C-type cell stores nothing, and processing moves on to the
							// next column.
							if(key==null) continue;
							// The cell text is a bank name looked up in the cached bank map and
							// replaced by its institution id; an unmatched name leaves v null, so
							// nothing is stored.
							if("bankId".equals(initValue)) {
								Map<String,Inst> bankByNameMap = Login
										.getCachedBank(instMapper);
								Inst inst = bankByNameMap.get(key.trim());
								if(inst==null) {
									// A name that the cache maps to null keeps its raw trimmed
									// text.
									if(bankByNameMap.containsKey(key.trim())) {
										v = key.trim();
									}
								}else{
									v = inst.getInstId();
								}
							} else {
								v = key;
							}
					    } else if(!StringUtil.isBlank(initValue)) {
					    	// The init value tool is built with the import's bank and data date
					    	// plus the column's item type arguments.
					    	InitValueTool tool = new InitValueTool(bankId, dataDate,col.getItemTypeArguments());
					    	// Editable and business-key columns keep the imported value and fall
					    	// back to the init value when empty; all other columns always take the
					    	// init value.
					    	if(StringUtil.isY(col.getEditable())||StringUtil.isY(col.getBusinessKey())){
					    		v=Poi4ExcelUtil.getCellValue(cell);
					    		if(StringUtil.isEmpty(v)){//导入为空时仍然取初始值
					    			v=tool.getInitValue(initValue);
					    		}else{//导入值不为空进行格式化处理
					    			if("combo".equals(col.getItemType())&&!StringUtil.isBlank(col.getItemTypeArguments())){
					    				// Turns text such as "[01]Name" into "01"; applies only
					    				// when at least one character sits between the first
					    				// character and "]".
					    				if(1 < v.indexOf("]"))
					    					v = v.substring(1, v.indexOf("]"));
					    			}else if("treepicker".equals(col.getItemType())&&!StringUtil.isBlank(col.getItemTypeArguments())){
										if(1<v.indexOf("]")){
											v = v.substring(1, v.indexOf("]"));
										}
									}else if("datefield".equals(col.getItemType())){
										int type =cell.getCellType();
										if(type== Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(cell)){
										String format="";
												if(StringUtil.isBlank(col.getItemTypeArguments())){
													format = "Y-m-d";
												}else{
													format = col.getItemTypeArguments();
												}
												// Converts the template pattern to a date format,
												// e.g. "Y-m-d" becomes "yyyy-MM-dd"; only numeric
												// cells with a date format are reformatted, text
												// cells keep their text.
												format = format.replace("Y", "yyyy");
												format = format.replace("m", "MM");
												format = format.replace("d", "dd");
												Date date = cell.getDateCellValue();
												v = DateUtil.formatDateTime(date,format);
										}
									}else if(!StringUtil.isBlank(v)&&"textfield".equals(col.getItemType())){
										// Line breaks in text fields become spaces so each value
										// stays on one line.
										v = v.replace("\n"," ").replace("\r"," ");
									}
					    		}
					    	}else{//既不可编辑也不是业务主键
					    		v=tool.getInitValue(initValue);
					    	}
					    } else {
							// Columns without an init value take the cell text and get the same
							// combo, treepicker, date and text handling as above.
							v = Poi4ExcelUtil.getCellValue(cell);
							if("combo".equals(col.getItemType())&&!StringUtil.isBlank(col.getItemTypeArguments())){
								if(1 < v.indexOf("]"))
									v = v.substring(1, v.indexOf("]"));
							}else if("treepicker".equals(col.getItemType())&&!StringUtil.isBlank(col.getItemTypeArguments())){
								if(1<v.indexOf("]")){
									v = v.substring(1, v.indexOf("]"));
								}
							}else if("datefield".equals(col.getItemType())){
								int type =cell.getCellType();
								if(type== Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(cell)){
								String format="";
										if(StringUtil.isBlank(col.getItemTypeArguments())){
											format = "Y-m-d";
										}else{
											format = col.getItemTypeArguments();
										}
										format = format.replace("Y", "yyyy");
										format = format.replace("m", "MM");
										format = format.replace("d", "dd");
										Date date = cell.getDateCellValue();
										v = DateUtil.formatDateTime(date,format);
								}
							}else if(!StringUtil.isBlank(v)&&"textfield".equals(col.getItemType())){
								v = v.replace("\n"," ").replace("\r"," ");
							}
						}
					
					    /**
					     * 判断是否是子文件上传的xls，如果是则依据“SUBLIST_KEY” 对子List进行赋值
					     */
					    String mainColumnId = col.getColumnId();
						// Sublist columns also load the sheet named after the column into a
						// separate ReportData.
						if("sublistwinfield".equals(col.getItemType())&&StringUtil.isNotEmpty(col.getItemTypeArguments())){
							// When the value is still the raw cell text, a new uuId replaces it.
							if(v.equals(originalValue)){//值与单元格原值相同时重新生成uuId
								InitValueTool tool = new InitValueTool(bankId, dataDate,col.getItemTypeArguments());
								v = tool.getInitValue("uuId");
							}
							if(templateInfo.getBusinessKeys().contains(mainColumnId)||!StringUtil.isY(mainColumnId)){
								v = originalValue;
							}
							// The sublist ReportData is created once and shared by all main rows.
							if(StringUtil.isEmpty(reportDataMap.get(mainColumnId))){
								reportDataMap.put(mainColumnId, new ReportData());
							}
							
							// The sub-sheet is found by the column id, the name export gives it.
							Sheet subSheet = wb.getSheet(mainColumnId);
							DisTemplateInfo subTemplateInfo = commonService.getTemplate(col.getItemTypeArguments());
							List<DisTemplateColumn> subCols = subTemplateInfo.getDisTemplateColumn();
							Row subTrow = subSheet.getRow(0);
							// Maps each sub-sheet column position to its template column by the
							// ids in the sub-sheet's row 0.
							Map<Integer,DisTemplateColumn> subColMap=getColMap(subTrow,subCols);
							// Sub-sheet data also starts at row 2, below two header rows.
							for(int subR=2;subR<=subSheet.getLastRowNum();subR++){
								Row subRow = subSheet.getRow(subR);
								if(subRow!=null){
									String tempSubCellValue = null;
									// Finds the SUBLIST_KEY cell of the row; a row without one is
									// never matched.
									for(int subC=0;subC<=subRow.getLastCellNum();subC++){
										DisTemplateColumn subCol = subColMap.get(subC);
										if(subCol!=null && subCol.getColumnId().equals("SUBLIST_KEY")){
											Cell tempSubCell = subRow.getCell(subC);
											tempSubCellValue = Poi4ExcelUtil.getCellValue(tempSubCell);
											break;
										}
									}
									// A sub-sheet row belongs to this main row when its
									// SUBLIST_KEY cell equals the main cell's original text; the
									// sub-sheet is rescanned for every main row.
									if(tempSubCellValue!=null && tempSubCellValue.equals(originalValue)){
										for(int subC=0;subC<=subRow.getLastCellNum();subC++){
											DisTemplateColumn subCol = subColMap.get(subC);
											if(subCol!=null){
												String subInitValue = subCol.getInitValue();
												Cell subCell = subRow.getCell(subC);
												if(subCell==null)	continue;
												String subV=subCol==null? "" : Poi4ExcelUtil.getCellValue(subCell);
												if(StringUtil.isBlank(subV)) 	continue;
												// disposeCellValue applies init values and strips
												// "[key]value" to the key, as the main sheet does.
												subV = disposeCellValue(bankId, dataDate, subCol, subInitValue, subV);
												//SUBLIST_KEY列取主表的值
												if("SUBLIST_KEY".equalsIgnoreCase(subCol.getColumnId()))  subV=v;	
												if(StringUtil.isBlank(subV)) 	continue;
												// Sub rows are keyed by sheet position (subR-2), not
												// by match count.
												reportDataMap.get(mainColumnId).put(subR-2,subCol.getColumnId(),new CellValue(subV,subCol.getValueType()));
											}
										}
									}
								}else{
									onlineLogService.insertOnlineLog(threadId,"子文件第["+subR+"]行数据为空",userId);
								}
							}
						}
					    
					    // Blank values are never stored, so importCheck sees them as missing and
					    // applies the not-null rule.
					    if(!StringUtil.isBlank(v)) {
					    	// Values are trimmed before they are stored.
					    	v = StringUtil.trim(v);
					    	// With startRowNum 2 and no dropped rows, sheet row 5 is stored as
					    	// index 3.
					    	rd.put(r-startRowNum, col.getColumnId(), new CellValue(v,col.getValueType()));
					    }
					    // Checked at the last column, so a row is dropped only when every cell
					    // before it was blank.
					    if( endColNum==c  && nullFlag){	
							rd.remove(r-startRowNum);
							startRowNum++;
							onlineLogService.insertOnlineLog(threadId,"第"+r+"行为空，不能导入，跳过该行",LoginManager.getUserId());
						}
					}//end for
					// Only on the first data row: DIS_ keys are not expected in the Excel, and
					// only the first missing key is logged.
					if(r==startRowNum){
						//只记录第一个缺少的主键列
						for(String key:colKeys){
							if(key.startsWith("DIS_")||excelKeys.contains(key)) continue;
							onlineLogService.insertOnlineLog(threadId,"Excel中缺少主键列：”"+key+"“,数据无法导入，请使用正确的Excel模板！",LoginManager.getUserId());
							break;
						}
					}
					
				}else{
					// A missing row object is logged, and startRowNum moves up so the indexes stay
					// contiguous.
					onlineLogService.insertOnlineLog(threadId,"文件第["+r+"]行数据为空",userId);
					startRowNum++;
				}
			}//end for
			// On a format or read failure the returned map lacks MAINREPORTDATA; each sublist
			// column id holds its own ReportData.
			reportDataMap.put(REPORTDATA, rd);
			return reportDataMap;
		} catch (InvalidFormatException e) {			
			logger.error("生成Excel失败",e);
		} catch (IOException e) {
			logger.error("生成Excel失败", e);
		} finally {
			try {
				if (wb != null) {
					wb.close();
				}
			} catch (IOException e) {
				logger.debug("", e);
			}
		}
		return reportDataMap;
	}
	/**
	 * 校验导入数据，有错误返回错误
	 */
	public List<String> importCheck(String templateId,ReportData rd){
		// One message per broken rule per cell, in row then column order; an empty list means the
		// data passed.
		List<String> msgL =new ArrayList<String>();
		// Byte lengths below are measured in the database encoding named by BSYS_DATABASE_ENCODE.
		String encode = JesConfig.getConfigValue("BSYS_DATABASE_ENCODE", "GBK");
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		// {0} is the Excel row, {1} the column label and {2} the value; each error appends its
		// reason.
		String msg="第【{0}】行【{1}】列，值【{2}】，";
		for(int r=0;r<rd.getSize();r++){
			Map<String,CellValue> m = rd.get(r);
			for(DisTemplateColumn col:cols){
				// Column labels look like "Name[COL_ID]".
				String colIdName = col.getColumnName()+"["+col.getColumnId()+"]";
				CellValue cv = m.get(col.getColumnId());
				// Converts the zero-based data index to the Excel row number, given two header
				// rows: index 0 is row 3.
				int realRowNum = r+3;
				if(cv==null){
					if(!col.nullable()){
						msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", "")+"不能为空");
					}
					continue;
				}
				String v = cv.getValue();
				// maxLen starts as the column's length and is reused below for the byte check.
				int maxLen = col.getMaxLength().intValue();
				if("N".equals(cv.getType())) {
					// Integer without leading zeros: "-5" and "0" pass, "007" and "1.0" fail.
					if(!this.matches("^-?(0|[1-9][0-9]*)$", v)) {
						msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", v)+"必须为整数");
					}
				}else if("M".equals(cv.getType())||"D".equals(cv.getType())) {
					if(StringUtil.isNumeric(v)) {
						int maxDigit = col.getMaxDigit().intValue();
						// For M and D columns maxLen becomes the allowed integer digits: total
						// length minus scale minus one for the decimal point, e.g. length 10,
						// scale 2 gives 7; when length equals scale only 1 is allowed.
						maxLen = maxLen==maxDigit?1:maxLen-maxDigit-1;
						// "12.345" splits into "12" and "345"; with a scale of 2, the three
						// decimals are reported.
						String[] digits = v.split("\\.");
						if(digits.length>1 && maxDigit<digits[1].length()) {
							msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", v)+"小数位数为【"+digits[1].length()+"】，超过最大小位数【"+maxDigit+"】");
						}
						if(maxLen<digits[0].length()) {
							msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", v)+"整数位长度为【"+digits[0].length()+"】，超过最大长度【"+maxLen+"】");
						}
					} else {
						msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", v)+"必须为数字");
					}
				}
				int minLen = col.getMinLength().intValue();
				int len = 0;
				try {
					// Length is counted in bytes of the database encoding, GBK by default; if
					// encoding fails len stays 0 and any positive minimum is reported.
					len = v.getBytes(encode).length;
				} catch (Exception e) {
					logger.error("字节长度校验失败", e);
				}
				// The byte-length check runs only while maxLen is unchanged, so numeric columns
				// adjusted above are normally checked by digit count instead.
				if(maxLen==col.getMaxLength().intValue() && maxLen<len) {
					msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", v)+"长度为【"+len+"】，超过最大长度【"+col.getMaxLength()+"】");
				}
				if(minLen>len) {
					msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", v)+"长度为【"+len+"】，小于最小长度【"+minLen+"】");
				}
				String ita = col.getItemTypeArguments();
				// Combo values must be dictionary keys, which excelToReportData has already taken
				// out of the "[key]value" text.
				if("combo".equals(col.getItemType())&&!StringUtil.isBlank(ita)){
					Map<String,Map<String,String>> dmap = dictionaryService.getDictMapFromCache(ita);
					if(CollectionUtils.isEmpty(dmap)){
						msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", v)+"字典项【"+ita+"】不存在");
					}else {
						if(!dmap.containsKey(v)) {
							msgL.add(msg.replace("{0}", String.valueOf(realRowNum)).replace("{1}", colIdName).replace("{2}", v)+"字典项【"+ita+"】中未找到值【"+v+"】");
						}
					}
				}
			}
		}//end for
		
		return msgL;
	}
	/**
	 * The pattern is compiled on every call, and matches requires the whole text to match.
	 */
	private boolean matches(String regex,String val) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(val);
		return matcher.matches();
	}
	
	/**
	 * 数据导入处理过程（Thread）
	 * @param templateId  模板编号
	 * @param bankId      机构标识
	 * @param dataDate    数据日期
	 * @param opType      操作类型
	 * @param file        导入文件
	 * @param ssId        子系统标识（用于读取是否通过临时表导入的配置）
	 */
	public void wangThreadUpload(final String templateId,final String bankId,final String dataDate,
			final String opType,final File file,final String ssId, final String threadId,final String dataCheck,final boolean hasDis, final String flowId, final String stepId){
		// The caller's Login is captured here and set inside the Runnable, so LoginManager lookups
		// there refer to the uploading user.
		final Login login = LoginManager.getLogin();
		onlineLogService.insertOnlineLog(threadId, "准备执行数据导入，请稍候！", LoginManager.getUserId());
		asynRunner.run(new Runnable(){
			public void run() {
				String userId = login.getUserId();
				LoginManager.setLogin(login);
				
				// For each sublist column: its staging table name and sub template id. Filled
				// before any file is read.
				Map<String,Map<String,String>> tempSubTNameMap = new HashMap<String, Map<String,String>>();
				DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
				List<DisTemplateColumn> mainCols = templateInfo.getPhysColumns();
				//是否进行字段合法性校验
				boolean importCheck = "Y".equals(dataCheck);
				//临时表名
				String tempTName = null;
				//是否通过临时表
				boolean isImportTemp = "Y".equals(JesConfig.getConfigValue(ssId+".DIS_IMPORT_BY_TEMP_TABEL", "Y"));
				// With the default Y each upload gets its own table "t_<user>_<timestamp>", shaped
				// like the business table and dropped at the end. Otherwise the fixed table
				// dis_import_<id> is used and emptied afterwards.
				if(isImportTemp){  //临时
					tempTName = "T_"+ LoginManager.getUserId()+"_"+DateUtil.getShortTimeStamp();
					tempTName = tempTName.toLowerCase();
					//创建临时表
					createTempTable(tempTName,templateInfo,threadId);
				}else{
					tempTName = "dis_import_"+templateId.toLowerCase();
				}
				//子表处理
				for(DisTemplateColumn mainCol:mainCols){
					// Only the exact item type sublistwinfield gets a staging table here.
					if(!"sublistwinfield".equals(mainCol.getItemType()))
						continue;
					if(StringUtil.isNotEmpty(mainCol.getItemTypeArguments())){
						//子表存在
						Map<String,String> tempMap = new HashMap<String, String>();
						String columnId = mainCol.getColumnId();
						// Sub staging tables are named after the main one plus the column id.
						String  tempSubTName = tempTName+"_"+columnId;
						//子表模板编号
						String subTemplateId = mainCol.getItemTypeArguments();
						DisTemplateInfo subTemplateInfo = commonService.getTemplate(subTemplateId);
						if(isImportTemp){ //临时表存储
							createTempTable(tempSubTName, subTemplateInfo, threadId);
						}
						tempMap.put(TEMP_TABLENAME, tempSubTName.toLowerCase());
						tempMap.put(TEMPLATEID, subTemplateId);
						tempSubTNameMap.put(columnId, tempMap);
					}
				}
				// Staging insert: tempFlag true means no log-table SQL, and DIS columns are
				// included only with hasDis and a buffer flag other than N.
				Object[] sqls = buildInsertSql(templateInfo,true,tempTName,hasDis);
				DataSource ds = JdbcSupportDAO.getJdbcTemplate().getDataSource();
				onlineLogService.insertOnlineLog(threadId, "开始执行数据导入！", userId);
				// The name needs ".zip" at index 2 or later, e.g. data.zip. Any other file is
				// parsed as a single workbook.
				if(1 < file.getName().indexOf(".zip")){
					FileInputStream fi = null;
					ZipInputStream zis = null;
					try {
						fi = new FileInputStream(file);
						zis = new ZipInputStream(fi);
						java.util.zip.ZipEntry zipEntry = zis.getNextEntry();
						onlineLogService.insertOnlineLog(threadId, "文件："+htmlEscape(file.getName())+"开始导入临时存储空间：["+tempTName+"]", userId);
						Map<String,ReportData> reportMap;
						ReportData rd;
						List<Object[]> batchArgs;
						int count = 0;
						int dataCount = 0;
						while (zipEntry != null) {
							count ++;//根据文件顺序来说明文件
							// Each entry is read fully into memory and parsed as its own workbook.
							byte[] b =  InputStreamUtil.inputStreamTOByte(zis);
							InputStream is = new ByteArrayInputStream(b);
							reportMap = excelToReportData(is,templateId,bankId,dataDate,threadId,userId);
							rd = reportMap.get(REPORTDATA);
							// Row counts add up across entries for the ignored-row message after
							// saving.
							dataCount = dataCount + rd.getSize();
							// With checking on, the first entry with errors stops the whole
							// upload. Staging tables are cleared here because return skips the
							// cleanup at the end of run.
							if(importCheck){
								List<String> checkMsgL = importCheck(templateId, rd);
								if(!CollectionUtils.isEmpty(checkMsgL)){
									onlineLogService.insertOnlineLog(threadId, "第"+count+"文件："+htmlEscape(zipEntry.getName())+"导入失败！", userId);
									for(String msg:checkMsgL){
										onlineLogService.insertOnlineLog(threadId,"<span style=\"color:red;\">"+msg+"</span>", userId);
									}
									clearTempTable(isImportTemp,tempTName,threadId);
									for(Map.Entry<String, Map<String,String>> subMap : tempSubTNameMap.entrySet()){
										clearTempTable(isImportTemp,subMap.getValue().get(TEMP_TABLENAME),threadId);
									}
									return;
								}
								try{
									batchArgs = buildInsertData(templateInfo,bankId,dataDate,rd,false,hasDis);
									batch(ds,sqls,batchArgs,threadId,"临时");
									onlineLogService.insertOnlineLog(threadId, "第"+count+"文件："+htmlEscape(zipEntry.getName())+",导入临时存储空间：["+tempTName+"]成功", userId);
								}catch(DataAccessException e){
									onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">临时存储空间：["+tempTName+"]导入失败.</span>", userId);
									throw e;
								}
								// true means a sub-sheet failed its checks; that sub staging table
								// was already cleared inside the call.
								if(generalCheckSubTableInfo(bankId, dataDate, zipEntry.getName(), threadId, tempSubTNameMap, isImportTemp, reportMap)){
									clearTempTable(isImportTemp,tempTName,threadId);
									return;
								}
							}else{
								try{
									batchArgs = buildInsertData(templateInfo,bankId,dataDate,rd,false,hasDis);
									batch(ds,sqls,batchArgs,threadId,"临时");
									onlineLogService.insertOnlineLog(threadId, "第"+count+"文件："+htmlEscape(zipEntry.getName())+",导入临时存储空间：["+tempTName+"]成功", userId);
								}catch(DataAccessException e){
									onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">临时存储空间：["+tempTName+"]导入失败.</span>", userId);
									throw e;
								}
								generalSubTableInfo(bankId, dataDate, zipEntry.getName(), threadId, tempSubTNameMap, reportMap);
							}
							zipEntry = zis.getNextEntry();
						}
						onlineLogService.insertOnlineLog(threadId, "文件全部导入临时存储空间：["+tempTName+"]成功", userId);
						onlineLogService.insertOnlineLog(threadId, "数据开始执行["+opType+"]操作", userId);
						// Business tables change only after every entry is staged: first the main
						// table, then each sublist.
						saveReportData2(templateId,bankId,dataDate,opType,tempTName,threadId,dataCount,hasDis,flowId,stepId);
						String colId;
						String tempTemplateId;
						String tempTableName;
						for(Map.Entry<String, Map<String,String>> entry : tempSubTNameMap.entrySet()){
							colId = entry.getKey();
							tempTemplateId = entry.getValue().get(TEMPLATEID);
							tempTableName = entry.getValue().get(TEMP_TABLENAME);
							saveSubReortData(threadId,templateId, tempTemplateId, tempTName, tempTableName, bankId, dataDate, colId, hasDis);
						}
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："+htmlEscape(file.getName())+"导入完毕！</span>", userId);
					} catch (Exception e) {
						logger.error("数据导入失败templateId【"+templateId+"】,bankId【"+bankId+"】,dataDate【"+dataDate+"】,opType【"+opType+"】：",e);
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">数据导入失败templateId【"+templateId+"】,bankId【"+bankId+"】,dataDate【"+dataDate+"】,opType【"+opType+"】：</span>", userId);
					}finally{
						try {
							if(null != zis){
								zis.close();
							}
							if(null != fi){
								fi.close();
							}
						} catch (IOException e) {
							logger.debug("normal");
						}
						try {
							// The uploaded file is removed whether the import succeeded or not.
							file.delete();
						} catch (Exception e1) {
							logger.debug("",e1);
						}
					}
				}else{
					FileInputStream fi = null;
					try {
						fi = new FileInputStream(file);
						onlineLogService.insertOnlineLog(threadId, "开始解析文件", userId);
						Map<String,ReportData> reportDataMap = excelToReportData(fi, templateId, bankId, dataDate, threadId,userId);
						ReportData rd = reportDataMap.get(REPORTDATA);
						// Templates with a PCODE column get missing product codes before the data
						// is checked.
						if(templateInfo.getColumn("PCODE")!=null) rd = generateProductCode(rd);
						List<Object[]> batchArgs;
						boolean flag = false;
						if(importCheck){  //进行合法性检查
							List<String> checkMsgL = importCheck(templateId, rd);
							if(!CollectionUtils.isEmpty(checkMsgL)){
								onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">文件："+htmlEscape(file.getName())+"导入失败！</span>", userId);
								for(String msg:checkMsgL){
									onlineLogService.insertOnlineLog(threadId,"<span style=\"color:red;\">"+msg+"</span>", userId);
								}
								clearTempTable(isImportTemp,tempTName,threadId);
								for(Map.Entry<String, Map<String,String>> subMap : tempSubTNameMap.entrySet()){
									clearTempTable(isImportTemp,subMap.getValue().get(TEMP_TABLENAME),threadId);
								}
								return;
							}
							batchArgs = buildInsertData(templateInfo,bankId,dataDate,rd,false,hasDis);
							batch(ds,sqls,batchArgs,threadId,"临时");
							onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："+htmlEscape(file.getName())+",导入临时存储空间：["+tempTName+"]成功</span>", userId);
							flag = generalCheckSubTableInfo(bankId, dataDate, file.getName(), threadId, tempSubTNameMap, isImportTemp,reportDataMap);
							if(flag){
								clearTempTable(isImportTemp,tempTName,threadId);
								return;
							}
						}else{  //无需校验
							batchArgs = buildInsertData(templateInfo,bankId,dataDate,rd,false,hasDis);
							batch(ds,sqls,batchArgs,threadId,"临时");
							onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："+htmlEscape(file.getName())+",导入临时存储空间：["+tempTName+"]成功</span>", userId);
							generalSubTableInfo(bankId, dataDate, file.getName(), threadId, tempSubTNameMap,reportDataMap);
						}
						onlineLogService.insertOnlineLog(threadId, "数据开始执行["+opType+"]操作", userId);
						// rd.getSize gives the row count used to work out how many rows were
						// ignored.
						saveReportData2(templateId,bankId,dataDate,opType,tempTName,threadId,rd.getSize(),hasDis,flowId,stepId);
						String colId;
						String tempTemplateId;
						String tempTableName;
						for(Map.Entry<String, Map<String,String>> entry : tempSubTNameMap.entrySet()){
							colId = entry.getKey();
							tempTemplateId = entry.getValue().get(TEMPLATEID);
							tempTableName = entry.getValue().get(TEMP_TABLENAME);
							saveSubReortData(threadId,templateId, tempTemplateId, tempTName, tempTableName, bankId, dataDate, colId, hasDis);
						}
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："+htmlEscape(file.getName())+"导入完毕！</span>", userId);
					} catch (Exception e) {
						logger.error("导入文件解析失败:",e);
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">文件："+htmlEscape(file.getName())+"导入失败！</span>"+StringUtil.safeCut(StringUtil.getErrorStackString(e),1000), userId);
					}finally{
						try {
							if(null != fi){
								fi.close();
							}
						} catch (IOException e) {
							logger.debug("normal");
						}
						try {
							file.delete();
						} catch (Exception e1) {
							logger.debug("",e1);
						}
					}
				}
				// Reached after success and after a caught failure; the early returns above do
				// their own cleanup.
				clearTempTable(isImportTemp,tempTName,threadId);
				for(Map.Entry<String, Map<String,String>> subMap : tempSubTNameMap.entrySet()){
					String subtempTName= subMap.getValue().get(TEMP_TABLENAME);
					clearTempTable(isImportTemp,subtempTName,threadId);
				}
			}
		});
	}

	/**
	 * Escapes the five HTML-special characters in names that go into online log lines, which are
	 * shown as HTML. null stays null.
	 */
	private static String htmlEscape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}




	
	/**
	 * 根据配置，主表存在的更新子表、配置不存在的删除子表数据
	 * @param threadId
	 *            界面返回的线程id 到前台消息用
	 * @param templateId
	 *            当前业务模板编号
	 * @param subTemplateId
	 *            子模板编号
	 * @param tempTName
	 *            主表临时存储表名
	 * @param subTempTName
	 *            子表临时存储表名
	 * @param bankId
	 *            报表所在的银行
	 * @param dataDate
	 *            报表日期
	 * @param colId
	 *            对应的主表临时表的字段名
	 * @param hasDis
	 *            true：业务表有DIS字段；false：业务表没有
	 */
	private void saveSubReortData(String threadId, String templateId, String subTemplateId, String tempTName,
			String subTempTName, String bankId, String dataDate, String colId, boolean hasDis) {
		String userId = LoginManager.getUserId();
		// 导入子表个数(N)
		String countSql = "select SUBLIST_KEY from " + subTempTName;
		int dataSize = JdbcSupportDAO.getJdbcTemplate().queryForList(countSql).size();

		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		DisTemplateInfo subTemplateInfo = commonService.getTemplate(subTemplateId);
		String subTableName = subTemplateInfo.getBussinessTName();
		// 主表中存在的子表关联键
		String condition = jointUpdateConditon(tempTName, templateInfo, bankId, dataDate, colId, false);
		Object[] conditionArgs = new Object[0];
		// condition comes from jointUpdateConditon with hasDis false. It lists the distinct link
		// values of business rows matched by the main staging table, and it is empty on databases
		// other than Oracle, DB2 and MySQL. With DIS columns it is narrowed to unlocked rows of
		// this bank and date, bound as parameters.
		if (hasDis && condition.length() > 0) {
			condition += " and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null) and r.DIS_BANK_ID=? and r.DIS_DATA_DATE=?";
			conditionArgs = new Object[] { bankId, dataDate };
		}
		
		//删除子表没有的数据
		String deleteSubSql =  "DELETE FROM "+subTableName+" WHERE SUBLIST_KEY NOT IN("+condition+")";
		// Child rows whose SUBLIST_KEY is not among those link values are removed from the sub
		// table.
		if (hasDis) {
			deleteSubSql += " and DIS_BANK_ID=? and DIS_DATA_DATE=?";
			// Argument order: bank and date for the subquery, then bank and date for the outer
			// filter.
			conditionArgs = new Object[] { bankId, dataDate, bankId, dataDate };
		}
		JdbcSupportDAO.getJdbcTemplate().update(deleteSubSql, conditionArgs);
		
		// Then inserts staged child rows not yet in the sub table. No flow or step is passed, so
		// no step columns are written.
		String insertSql = jointInsertSql(subTempTName, subTemplateInfo, bankId, dataDate, hasDis,null,null);
		int updateSize = JdbcSupportDAO.getJdbcTemplate().update(insertSql, insertSqlArgs(bankId, dataDate, hasDis, null, null));
		
		// 2.2、导入子表成功
		onlineLogService.insertOnlineLog(threadId,
				"子表：" + subTableName + "更新了" + updateSize + "条记录;忽略了" + (dataSize - updateSize) + "条数据",
				userId);
	}

	/**
	 * 生成子表相关的数据导入到子表临时存储空间，不给出导入验证信息
	 * @param bankId
	 *            报表所在的银行
	 * @param dataDate
	 *            报表日期
	 * @param fileName
	 *            上传的Excel文件名称
	 * @param threadId
	 *            界面返回的线程id 到前台消息用
	 * @param tempSubTNameMap
	 *            子表字段名--（模板id、子表临时表名）的映射集合
	 * @param reportDataMap
	 *            子表字段名--导入数据的映射集合 
	 */
	private void generalSubTableInfo(String bankId, String dataDate, String fileName, String threadId,
			Map<String, Map<String, String>> tempSubTNameMap, Map<String, ReportData> reportDataMap) {
		// 获取数据源
		DataSource ds = JdbcSupportDAO.getJdbcTemplate().getDataSource();
		String userId = LoginManager.getUserId();
		// 2、子表循环处理
		for (Map.Entry<String, Map<String, String>> subMap : tempSubTNameMap.entrySet()) {
			String tempColId = subMap.getKey();
			// Sublist columns with no data in the file have no ReportData and are skipped.
			ReportData subRd = reportDataMap.get(tempColId);
			if (subRd == null) {
				continue;
			}
			Map<String, String> tempMap = subMap.getValue();
			String subTemplateId = tempMap.get(TEMPLATEID);
			String subTempTableName = tempMap.get(TEMP_TABLENAME);
			// 2.1、子表导入到临时空间
			DisTemplateInfo subTemplateInfo = commonService.getTemplate(subTemplateId);
			// Sub staging rows carry no DIS columns, since hasDis false is passed.
			Object[] subSqls = buildInsertSql(subTemplateInfo, true, subTempTableName, false);
			List<Object[]> subBatchArgs = buildInsertData(subTemplateInfo, bankId, dataDate, subRd, false, false);
			batch(ds, subSqls, subBatchArgs, threadId, "子表【" + subTempTableName + "】临时");
			// 2.2、导入子表临时空间成功
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件：" + fileName + "子表" + tempColId
					+ ",导入临时存储空间：[" + subTempTableName + "]成功</span>", userId);
		}
	}

	/**
	 * 生成子表相关的数据导入到子表临时存储空间并进行子表的特殊验证
	 * @param bankId
	 *            报表所在的银行
	 * @param dataDate
	 *            报表日期
	 * @param fileName
	 *            上传的Excel文件名称
	 * @param threadId
	 *            界面返回的线程Id，输出日志用的
	 * @param tempSubTNameMap
	 *            子表字段名--（模板id、子表临时表名）的映射集合
	 * @param isImportTemp
	 *            true:导入参数模板； false :导入真实的模板
	 * @param reportDataMap
	 *            子表字段名--导入数据的映射集合 
	 * @return true：验证失败；false：验证通过
	 */
	private boolean generalCheckSubTableInfo(String bankId, String dataDate, String fileName, String threadId,
			Map<String, Map<String, String>> tempSubTNameMap, boolean isImportTemp,
			Map<String, ReportData> reportDataMap) {
		String userId = LoginManager.getUserId();
		// 获取数据源
		DataSource ds = JdbcSupportDAO.getJdbcTemplate().getDataSource();
		// 1、子表循环处理
		Iterator<Map.Entry<String, Map<String, String>>> iterator = tempSubTNameMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Map<String, String>> subMap = iterator.next();
			String tempColId = subMap.getKey();
			ReportData subRd = reportDataMap.get(tempColId);
			if (subRd == null) {
				continue;
			}
			Map<String, String> tempMap = subMap.getValue();
			String subTemplateId = tempMap.get(TEMPLATEID);
			String subTempTableName = tempMap.get(TEMP_TABLENAME);

			// 1.1、子表导入到临时空间
			DisTemplateInfo subTemplateInfo = commonService.getTemplate(subTemplateId);
			Object[] subSqls = buildInsertSql(subTemplateInfo, true, subTempTableName, false);
			// 验证子表上传的数据逻辑
			List<String> subCheckMsgL = importCheck(subTemplateId, subRd);

			// importCheck above applied the sub template's own column rules to the sub rows.
			if (!CollectionUtils.isEmpty(subCheckMsgL)) {
				// 1.2.1、导入临时空间失败
				onlineLogService.insertOnlineLog(threadId,
						"<span style=\"color:red;\">文件：" + fileName + "中" + tempColId + "导入失败！</span>", userId);
				// 1.2.1、写入错误到日志
				for (String msg : subCheckMsgL) {
					onlineLogService.insertOnlineLog(threadId,
							"<span style=\"color:red;\">" + tempColId + ":" + msg + "</span>", userId);
				}
				// 1.2.1、清除子表临时数据
				clearTempTable(isImportTemp, subTempTableName, threadId);
				// Stops at the first failing sublist; later sublists are not staged.
				return true;
			} else {
				List<Object[]> batchArgs = buildInsertData(subTemplateInfo, bankId, dataDate, subRd, false, false);
				// 1.1.2、导入子表临时空间
				batch(ds, subSqls, batchArgs, threadId, "临时");
				// 1.1.3、导入子表临时空间成功
				onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件：" + fileName + "中" + tempColId
						+ ",导入临时存储空间：[" + subTempTableName + "]成功</span>", userId);
			}
		}
		// 2、验证通过
		return false;
	}

	/**
	 * 拼接出相应更新的条件（根据主键key和"DIS_BANK_ID"、"DIS_DATA_DATE"）
	 * @param tempTName
	 *            主表临时表名
	 * @param templateInfo
	 *            业务对象
	 * @param bankId
	 *            银行编号
	 * @param dataDate
	 *            报表日期
	 * @param colId
	 *            查询的字段名
	 * @param hasDis
	 *            主表是否有DIS字段
	 * @return 查询语句，其他数据库类型返回空串
	 */
	private String jointUpdateConditon(String tempTName, DisTemplateInfo templateInfo, String bankId, String dataDate,
			String colId, Boolean hasDis) {
		String keyCondition = "";
		// Non-DIS business keys form the join, e.g. keys ORG and ACCT give " t.ORG=r.ORG and
		// t.ACCT=r.ACCT" once the trailing " and" is cut.
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				keyCondition += " t." + key + "=r." + key + " and";
			}
		}
		keyCondition = keyCondition.substring(0, keyCondition.length() - 4);

		StringBuffer updateSql = new StringBuffer();
		if (JdbcSupportDAO.getDbType().equals(DBType.oracle) || JdbcSupportDAO.getDbType().equals(DBType.db2)) {
			// 确认出需要更新的数据
			// 拼接sql查询需要更新的记录
			updateSql.append("select distinct " + colId);

			updateSql.append(" from " + templateInfo.getBussinessTName() + " r ");
			// Removes the trailing space, so the clause reads " from T r where ".
			updateSql.deleteCharAt(updateSql.length() - 1);
			updateSql.append(" where ");

			// 跟临时表数据相关联
			updateSql.append(" exists (select 1 from ").append(tempTName).append(" t where ").append(keyCondition)
					.append(")");

			// With hasDis, the lock, bank and date filters are added with the values written
			// inline.
			if (hasDis) {
				updateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)");
				updateSql.append(" and r.DIS_BANK_ID='").append(bankId).append("'");
				updateSql.append(" and r.DIS_DATA_DATE='").append(dataDate).append("'");
			}

		} else if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			// 确认出需要更新的数据
			// 拼接sql查询需要更新的记录
			updateSql.append("select distinct " + colId);

			updateSql.append(" from " + templateInfo.getBussinessTName() + " r ");
			updateSql.deleteCharAt(updateSql.length() - 1);
			updateSql.append(" where ");

			// 跟临时表数据相关联
			updateSql.append(" exists (select 1 from ").append(tempTName).append(" t where ").append(keyCondition)
					.append(")");

			if (hasDis) {
				updateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null) ");
				updateSql.append(" and r.DIS_BANK_ID='").append(bankId).append("'");
				updateSql.append(" and r.DIS_DATA_DATE='").append(dataDate).append("'");
			}
		}
		return updateSql.toString();
	}

	/**
	 * 临时存储空间的创建
	 * 
	 * @param tempTName
	 *            存储临时表名
	 * @param templateInfo
	 *            模板配置信息实体
	 * @param threadId
	 *            记录在线日志用
	 */
	private void createTempTable(String tempTName, DisTemplateInfo templateInfo, String threadId) {
		String createTempTabSql = null;
		// 2.1、创建临时存储空间
		onlineLogService.insertOnlineLog(threadId, "创建临时存储空间：[" + tempTName + "]", LoginManager.getUserId());
		// The copy statement differs per database, and each one copies the business table's
		// structure with no rows (WHERE 1=2).
		if (DBType.db2.equals(JdbcSupportDAO.getDbType())) {
			createTempTabSql = "CREATE TABLE " + tempTName + " LIKE " + templateInfo.getBussinessTName();
		} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
			createTempTabSql = "SELECT * INTO  " + tempTName + "  FROM " + templateInfo.getBussinessTName()
					+ " WHERE 1=2";
		} else {
			createTempTabSql = "CREATE TABLE " + tempTName + " AS SELECT * FROM " + templateInfo.getBussinessTName()
					+ " WHERE 1=2";
		}
		try {
			JdbcSupportDAO.getJdbcTemplate().execute(createTempTabSql);
			// 2.1.1、临时存储空间的创建成功
			onlineLogService.insertOnlineLog(threadId, "创建临时存储空间：[" + tempTName + "]成功", LoginManager.getUserId());
		} catch (DataAccessException e) {
			onlineLogService.insertOnlineLog(threadId,
					"<span style=\"color:red;\">创建临时存储空间失败：[" + tempTName + "],可能权限不足.</span>", LoginManager.getUserId());
			logger.error("createTempTable(String, DisTemplateInfo, String) - e=" + e, e);
			// Rethrown, so the Runnable ends before any file is read.
			throw e;
		}
	}

	/**
	 * 
	 * 删除临时表表
	 * 
	 * @param tempTName
	 *            临时表表名
	 * @param threadId
	 *            记录在线日志用
	 */
	private void dropTempTable(String tempTName, String threadId) {
		try {
			// Oracle gets PURGE so the dropped table does not stay in the recycle bin. Failures
			// are logged, not thrown.
			JdbcSupportDAO.getJdbcTemplate().update("DROP TABLE " + tempTName + (JdbcSupportDAO.getDbType().equals(DBType.oracle)?" purge":""));
			onlineLogService.insertOnlineLog(threadId, "删除了临时存储空间：[" + tempTName + "]", LoginManager.getUserId());
		} catch (Exception e) {
			// 2.3、删除临时存储空间出现异常
			logger.error("DROP TABLE : tempTName=" + tempTName, e);
			onlineLogService.insertOnlineLog(threadId, "删除了临时存储空间：[" + tempTName + "]出现异常："
					+ StringUtil.safeCut(StringUtil.getErrorStackString(e), 1000), LoginManager.getUserId());
		}
	}

	/**
	 * 导入数据到业务表
	 * @param templateId
	 *            模板编号
	 * @param bankId
	 *            银行id
	 * @param dataDate
	 *            数据日期
	 * @param opType
	 *            导入方式
	 * @param tempTName
	 *            临时表名
	 * @param threadId
	 *            刷新控件的id,用于记录前台导入日志信息
	 * @param dataSize
	 *            导入数据的总数,提示错误条数用
	 * @param hasDis
	 *            当前模板是否有DIS字段
	 * @param flowId
	 *            流程编号
	 * @param stepId
	 *            步骤编号
	 */
	@Transactional
	public void saveReportData2(String templateId, final String bankId, final String dataDate, String opType,
			String tempTName, final String threadId, int dataSize, Boolean hasDis, String flowId, String stepId) {
		// Applies the staged rows to the business table in the chosen mode; dataSize is the number
		// of rows read from the file.
		final DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		// 1.当前用户
		String userId = LoginManager.getLogin().getUserId();
		// 新增模式：跳过已存在记录
		if ("add".equals(opType)) {
			// Add: inserts only staged rows whose key is not yet in the business table.
			int insertCount = addExcelData(bankId, dataDate, tempTName, templateInfo, threadId, hasDis, flowId, stepId);
			// When nothing was inserted the message gives no reason; otherwise it says that add
			// skips existing rows.
			if (insertCount == 0) {
				onlineLogService.insertOnlineLog(threadId, "忽略了" + (dataSize - insertCount) + "条数据", userId);
			} else {
				onlineLogService.insertOnlineLog(threadId,
						"忽略了" + (dataSize - insertCount) + "条数据；忽略原因为：新增操作会忽略已存在数据！", userId);
			}
			// 成功导入了数据,更新业务状态
			if (insertCount > 0) {
				// After any change, the task row's VERIFY_STATUS is cleared for this template,
				// date and institution.
				String updateTaskSql = "update dis_task_inst_status set VERIFY_STATUS= null where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(updateTaskSql,
						new Object[] { templateInfo.getTemplateId(), dataDate, bankId });
			}

		} else if ("update".equals(opType)) { // 修改模式：跳过不存在的记录
			// Update: changes only rows that already exist in the business table.
			int updateCount = updateExcelData(bankId, dataDate, tempTName, threadId, templateInfo, hasDis, stepId);
			if ((dataSize - updateCount) == 0) {
				onlineLogService.insertOnlineLog(threadId, "忽略了" + (dataSize - updateCount) + "条数据", userId);
			} else {
				onlineLogService.insertOnlineLog(threadId,
						"忽略了" + (dataSize - updateCount) + "条数据；忽略原因为：修改操作会忽略新增数据！", userId);
			}
			// 成功导入了数据,更新业务状态
			if (updateCount > 0) {
				String updateTaskSql = "update dis_task_inst_status set VERIFY_STATUS= null where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(updateTaskSql,
						new Object[] { templateInfo.getTemplateId(), dataDate, bankId });
			}

		} else if ("merge".equals(opType)) { // 合并模式
			// Merge runs update before add. Add's not-exists check then skips the rows just
			// updated, so no row is counted twice.
			int updateCount = updateExcelData(bankId, dataDate, tempTName, threadId, templateInfo, hasDis, stepId);
			int insertCount = addExcelData(bankId, dataDate, tempTName, templateInfo, threadId, hasDis, flowId, stepId);
			// 成功导入了数据,更新业务状态
			if (updateCount > 0 || insertCount > 0) {
				String updateTaskSql = "update dis_task_inst_status set VERIFY_STATUS= null where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(updateTaskSql,
						new Object[] { templateInfo.getTemplateId(), dataDate, bankId });
			}
			onlineLogService.insertOnlineLog(threadId,
					"忽略了" + (dataSize - updateCount - insertCount) + "条数据，忽略原因：相应的数据已经存在，可能在其他状态！", userId);
		} else if ("replace".equals(opType)) { // 覆盖模式：先删除原有记录
			int deleteCount = 0;
			// Replace: the delete SQL is built now but runs after update and add. It only targets
			// rows whose key is missing from staging, so the fresh rows stay.
			String[] deleteSql = jointDeleteSql(tempTName, templateInfo, bankId, dataDate);
			int updateCount = updateExcelData(bankId, dataDate, tempTName, threadId, templateInfo, hasDis, stepId);
			int insertCount = addExcelData(bankId, dataDate, tempTName, templateInfo, threadId, hasDis, flowId, stepId);
			// 删除前查询将被删除的数据，交给插件处理
			final List<Map<String, Object>> deleteDatas = JdbcSupportDAO.getJdbcTemplate()
					.queryForList(getDeleteDataSql(tempTName, templateInfo, bankId, dataDate));
			// Rows about to be deleted are read after update and add but before the delete, and
			// passed to the plugins.
			pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>() {
				@Override
				public void call(DisUpdateDataPlugin plugin) {
					plugin.excelImportDeleteTrigger(templateId, bankId, dataDate, LoginManager.getUserId(),deleteDatas);
				}
			});

			// One statement when the template is not deletable, two when it is (a physical delete
			// of USER rows, then a D flag on ETL rows); deleteCount sums both.
			for (int i = 0; i < deleteSql.length; i++) {
				deleteCount += JdbcSupportDAO.getJdbcTemplate().update(deleteSql[i]);
			}
			onlineLogService.insertOnlineLog(threadId, "删除了" + deleteCount + "条数据", userId);
			onlineLogService.insertOnlineLog(threadId, "忽略了" + (dataSize - updateCount - insertCount) + "条数据",
					userId);
			// 更新总体验证,删除也需要更新导入进度
			if (StringUtil.isNotBlank(flowId)) {
				// 更新导入总数和正确总数
				commonService.updateStepStatistics(templateId, bankId, dataDate, flowId);
			}
			if (updateCount > 0 || insertCount > 0 || deleteCount > 0) {
				// 成功导入了数据,更新业务状态
				String updateTaskSql = "update dis_task_inst_status set VERIFY_STATUS= null where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(updateTaskSql,
						new Object[] { templateInfo.getTemplateId(), dataDate, bankId });
			}
		}

	}







	/**
	 * 根据excel数据修改数据
	 * 
	 * @param bankId
	 * @param dataDate
	 * @param tempTName
	 * @param threadId
	 * @param templateInfo
	 * @param hasDis
	 * @param stepId
	 * @return 修改的条数
	 */
	private int updateExcelData(final String bankId, final String dataDate, final String tempTName,
			final String threadId, final DisTemplateInfo templateInfo, final Boolean hasDis, final String stepId) {
		// Oracle, DB2, MySQL and SQL Server each get their own statement form; for any other type
		// the SQL is empty.
		String updateSql = this.jointUpdateSql(tempTName, templateInfo, bankId, dataDate, hasDis, stepId);
		int updateCount = 0;
		try {
			// If the key query or a plugin fails after the update, updateCount still holds the
			// updated rows. That count is logged and returned along with the failure log.
			updateCount = JdbcSupportDAO.getJdbcTemplate().update(updateSql, this.updateSqlArgs(bankId, dataDate, hasDis, stepId));
			if (updateCount > 0) {
				// The keys are read after the update using the same key match, lock, bank, date and
				// step filter, bound as the update binds them.
				List<Map<String, Object>> updateDatas = JdbcSupportDAO.getJdbcTemplate().queryForList(this.getUpdateDataSql(tempTName, templateInfo, bankId, dataDate, hasDis, stepId),
						this.updateSqlArgs(bankId, dataDate, hasDis, stepId));
				final String templateId = templateInfo.getTemplateId();
				this.pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>() {
					@Override
					public void call(DisUpdateDataPlugin plugin) {
						// Plugins run only when at least one row was updated.
						plugin.excelImportUpdateTrigger(templateId, bankId, dataDate, LoginManager.getUserId(), updateDatas);
					}
				});
			}
		} catch (DataAccessException e) {
			logger.warn("Excel导入修改失败,填报机构:" + bankId + ",数据日期:" + dataDate, e);
			this.onlineLogService.insertOnlineLog(threadId, "Excel导入修改执行update语句失败，" + StringUtil.getErrorDetailMessage(e), LoginManager.getUserId());
		}
		this.onlineLogService.insertOnlineLog(threadId, "修改了" + updateCount + "条数据", LoginManager.getUserId());
		return updateCount;
	}

	/**
	 * 将不存在的插入数据
	 * 
	 * @param bankId
	 * @param dataDate
	 * @param tempTName
	 * @param templateInfo
	 * @param threadId
	 * @param hasDis
	 * @param flowId
	 * @param stepId
	 * @return 新增的条数
	 */
	private int addExcelData(String bankId, String dataDate, String tempTName, DisTemplateInfo templateInfo, String threadId, Boolean hasDis, String flowId, String stepId) {
		int insertCount = 0;
		// No insert happens unless the template allows new rows. Database errors here are not
		// caught and reach the caller.
		if (StringUtil.isY(templateInfo.getAddnewable())) {
			String insertSql = this.jointInsertSql(tempTName, templateInfo, bankId, dataDate, hasDis, flowId, stepId);
			insertCount = JdbcSupportDAO.getJdbcTemplate().update(insertSql, this.insertSqlArgs(bankId, dataDate, hasDis, flowId, stepId));
			// Step statistics change only for step-based imports that actually inserted rows.
			if (StringUtil.isNotBlank(stepId) && insertCount > 0) {
				this.commonService.updateStepStatistics(templateInfo.getTemplateId(), bankId, dataDate, flowId);
			}
			this.onlineLogService.insertOnlineLog(threadId, "新增了" + insertCount + "条数据", LoginManager.getUserId());
		} else {
			this.onlineLogService.insertOnlineLog(threadId, "模板：" + templateInfo.getTemplateId() + " 设置了不允许新增,不执行新增操作", LoginManager.getUserId());
		}
		return insertCount;
	}

	/**
	 * 拼装insert 语句
	 * 
	 * @param tempTName
	 * @param templateInfo
	 * @param bankId
	 * @param dataDate
	 * @param hasDis
	 * @param flowId
	 * @param stepId
	 * @return
	 */
	private String jointInsertSql(String tempTName, DisTemplateInfo templateInfo, String bankId, String dataDate, Boolean hasDis, String flowId, String stepId) {

		// 拼装主键条件
		String ketCondition = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				ketCondition += (" t." + key + "=r." + key + " and");
			}
		}
		// This strips the trailing " and". For keys ORG, DIS_X, ACCT the result is " t.ORG=r.ORG
		// and t.ACCT=r.ACCT". If every business key starts with DIS_, the string is empty and
		// substring throws StringIndexOutOfBoundsException.
		ketCondition = ketCondition.substring(0, ketCondition.length() - 4);

		String fields = "";
		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		for (DisTemplateColumn col : cols) {
			String columnId = col.getColumnId();
			if (columnId.startsWith("DIS_")) {
				continue;
			}
			// fields gets each non-DIS column followed by a comma.
			fields += columnId;
			fields += ",";
		}
		String selectFileds = fields;
		if (hasDis) {
			selectFileds += "?,";
			// With a step, the select list for columns A,B becomes "A,B,?,'A','USER','N',?,?,?,?".
			// That is 5 placeholders bound by insertSqlArgs.
			selectFileds += "'A','USER','N',?,?";
			if (StringUtil.isNotBlank(stepId)) {
				selectFileds += ",?,?";
			}
		} else {
			// fields and selectFileds are still equal here, so this drops the trailing comma. With
			// DIS columns the comma is kept because "?" follows it.
			selectFileds = selectFileds.substring(0, fields.length() - 1);
		}

		// Only temp rows whose business key is not yet in the business table are selected, so rows
		// that already exist are left to the update step.
		String checkSql = "select " + selectFileds + " from " + tempTName + " t"
				+ " where  not exists (select 1 from " + templateInfo.getBussinessTName() + " r"
				+ " where " + ketCondition + ")";

		if (hasDis) {
			// Column order pairs with the select list: DIS_USER=?, DIS_OPERATE_FLAG='A',
			// DIS_DATA_FROM='USER', DIS_EDIT_LOCK='N', DIS_DATA_DATE=?, DIS_BANK_ID=?, then
			// DIS_STEP_ID=? and DIS_STATUS_ALIAS=?.
			fields += "DIS_USER,DIS_OPERATE_FLAG,DIS_DATA_FROM,DIS_EDIT_LOCK,DIS_DATA_DATE,DIS_BANK_ID";
			if (StringUtil.isNotBlank(stepId)) {
				fields += ",DIS_STEP_ID, DIS_STATUS_ALIAS";
			}
		} else {
			fields = fields.substring(0, fields.length() - 1);
		}
		// Columns are copied by name from staging to the business table, so both need the same
		// non-DIS columns.
		return "INSERT INTO " + templateInfo.getBussinessTName() + " (" + fields + ") " + checkSql;
	}

	private Object[] insertSqlArgs(String bankId, String dataDate, Boolean hasDis, String flowId, String stepId) {
		List<Object> args = new ArrayList<Object>();
		if (hasDis) {
			// The order must match the placeholders in jointInsertSql: user, data date, bank, then
			// step and status alias. The literals 'A','USER','N' sit between the user and the
			// date.
			args.add(String.valueOf(LoginManager.getUserId()));
			args.add(dataDate);
			args.add(bankId);
			if (StringUtil.isNotBlank(stepId)) {
				args.add(stepId);
				// String.valueOf turns a null alias into the text "null".
				args.add(String.valueOf(this.flowService.getStatusAlias(flowId, stepId)));
			}
		}
		return args.toArray();
	}

	private Object[] updateSqlArgs(String bankId, String dataDate, Boolean hasDis, String stepId) {
		List<Object> args = new ArrayList<Object>();
		if (hasDis) {
			boolean optional = JdbcSupportDAO.getDbType().equals(DBType.oracle) || JdbcSupportDAO.getDbType().equals(DBType.db2);
			// Oracle and DB2 updates contain the bank and date placeholders only when those values
			// are non-blank, while MySQL and SQL Server always contain both. The argument list has
			// to follow the same rule, in the order bank, date, step.
			if (!optional || StringUtil.isNotBlank(bankId)) {
				args.add(bankId);
			}
			if (!optional || StringUtil.isNotBlank(dataDate)) {
				args.add(dataDate);
			}
			if (StringUtil.isNotBlank(stepId)) {
				args.add(stepId);
			}
		}
		return args.toArray();
	}

	/**
	 * 支持oracle、db2、mysql、sql server数据库的批量修改
	 * 
	 * @param tempTName
	 * @param templateInfo
	 * @param bankId
	 * @param dataDate
	 * @param hasDis
	 * @param stepId
	 * @return
	 */
	private String jointUpdateSql(String tempTName, DisTemplateInfo templateInfo, String bankId, String dataDate, Boolean hasDis, String stepId) {
		String ketCondition = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				ketCondition += (" t." + key + "=r." + key + " and");
			}
		}
		ketCondition = ketCondition.substring(0, ketCondition.length() - 4);

		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		StringBuffer updateSql = new StringBuffer();
		StringBuffer updateSqlSelect = new StringBuffer();

		// Oracle and DB2 use "set (cols) = (subquery)". The outer exists keeps rows without a temp
		// match out, because there the subquery would return no row.
		if (JdbcSupportDAO.getDbType().equals(DBType.oracle) || JdbcSupportDAO.getDbType().equals(DBType.db2)) {
			updateSql.append("update ").append(templateInfo.getBussinessTName()).append(" r set (");
			updateSqlSelect.append(" SELECT ");
			for (DisTemplateColumn col : cols) {
				String columnId = col.getColumnId();
				// Business keys only match rows, and DIS_ columns are handled separately below, so
				// neither is in the set list.
				if (col.businessKey() || columnId.startsWith("DIS_")) {
					continue;
				}
				// Y columns always take the staged value and A columns follow the rule below.
				// Columns with any other editable value are never updated.
				if (StringUtil.isY(col.getEditable())) {
					updateSql.append(" r.").append(columnId).append(",");
					updateSqlSelect.append("t.").append(columnId).append(",");
				} else if ("A".equals(col.getEditable())) {
					updateSql.append(" r.").append(columnId).append(",");
					// Columns marked "A" keep their current value on rows loaded by ETL and take
					// the Excel value on all other rows.
					updateSqlSelect.append(" case when r.DIS_DATA_FROM='ETL' ").append("then ").append("r.").append(columnId).append(" else t.").append(columnId).append(" end,");
				}
			}
			// With DIS columns the trailing comma stays, because two more target columns follow.
			if (hasDis) {
				updateSql.append("r.DIS_VERIFY_STATUS ").append(",");
				updateSql.append("r.DIS_OPERATE_FLAG ");
				updateSqlSelect.append("''").append(",");
				// DIS_VERIFY_STATUS is cleared. An ETL row that has no operate flag gets 'E'; any
				// existing flag is kept.
				updateSqlSelect.append(" case when r.DIS_DATA_FROM='ETL' and (r.DIS_OPERATE_FLAG is null or r.DIS_OPERATE_FLAG='') then 'E' else r.DIS_OPERATE_FLAG end  ");
			} else {
				// Without DIS columns, this removes the trailing comma left by the last column in
				// both lists.
				updateSql.deleteCharAt(updateSql.length() - 1);
				updateSqlSelect.deleteCharAt(updateSqlSelect.length() - 1);
			}
			// Oracle example with columns A and B and key K: "update T r set ( r.A,
			// r.B,r.DIS_VERIFY_STATUS ,r.DIS_OPERATE_FLAG ) = ( SELECT t.A,t.B,'',case … end from
			// S t where t.K=r.K) where exists (…)".
			updateSqlSelect.append(" from ").append(tempTName).append(" t ");
			updateSql.append(") = (").append(updateSqlSelect).append(" where ").append(ketCondition).append(")");
			updateSql.append(" where ");
			updateSql.append(" exists (select 1 from ").append(tempTName).append(" t where ").append(ketCondition).append(")");
			if (hasDis) {
				// Rows with DIS_EDIT_LOCK='Y' are never changed; a null lock counts as unlocked.
				updateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)");
				if (StringUtil.isNotBlank(bankId)) {
					updateSql.append(" and r.DIS_BANK_ID=?");
				}
				if (StringUtil.isNotBlank(dataDate)) {
					updateSql.append(" and r.DIS_DATA_DATE=?");
				}
				if (StringUtil.isNotBlank(stepId)) {
					updateSql.append(" and r.DIS_STEP_ID=?");
				}
			}
		} else if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			// MySQL form: "update T r, S t set …", with the key match in the where clause joining
			// the two tables.
			updateSql.append("update ").append(templateInfo.getBussinessTName()).append(" r,").append(tempTName).append(" t set ");
			for (DisTemplateColumn col : cols) {
				String columnId = col.getColumnId();
				if (col.businessKey() || columnId.startsWith("DIS_")) {
					continue;
				}
				if (StringUtil.isY(col.getEditable())) {
					updateSql.append("r.").append(columnId);
					updateSql.append("=").append("t.").append(columnId).append(",");
				} else if ("A".equals(col.getEditable())) {
					updateSql.append("r.").append(columnId);
					updateSql.append("= (case when ").append("r.DIS_DATA_FROM='ETL' ").append("then ").append("r.").append(columnId).append(" else t.").append(columnId).append(" end),");
				}
			}
			if (hasDis) {
				updateSql.append("r.DIS_VERIFY_STATUS ='',");
				updateSql.append("r.DIS_OPERATE_FLAG = ");
				updateSql.append(" case when r.DIS_DATA_FROM='ETL' and (r.DIS_OPERATE_FLAG is null or r.DIS_OPERATE_FLAG='') then 'E' else r.DIS_OPERATE_FLAG end ");
			} else {
				updateSql.deleteCharAt(updateSql.length() - 1);
			}
			updateSql.append(" where ").append(ketCondition);
			updateSql.append(" and exists (select 1 from ").append(tempTName).append(" t where ").append(ketCondition).append(")");
			if (hasDis) {
				updateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null) ");
				// Here the bank and date placeholders are always present, matching updateSqlArgs.
				updateSql.append(" and r.DIS_BANK_ID=?");
				updateSql.append(" and r.DIS_DATA_DATE=?");
				if (StringUtil.isNotBlank(stepId)) {
					updateSql.append(" and r.DIS_STEP_ID=?");
				}
			}
		} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
			// SQL Server form: "update T set T.col=t.col … from S t", naming the target table
			// instead of aliasing it.
			updateSql.append("update ").append(templateInfo.getBussinessTName()).append(" set ");
			for (DisTemplateColumn col : cols) {
				String columnId = col.getColumnId();
				if (col.businessKey() || columnId.startsWith("DIS_")) {
					continue;
				}
				if (StringUtil.isY(col.getEditable())) {
					updateSql.append(templateInfo.getBussinessTName()).append(".").append(columnId);
					updateSql.append("=").append("t.").append(columnId).append(",");
				} else if ("A".equals(col.getEditable())) {
					updateSql.append(templateInfo.getBussinessTName()).append(".").append(columnId);
					updateSql.append("= (case when ").append(templateInfo.getBussinessTName())
							.append(".DIS_DATA_FROM='ETL' ").append("then ").append(templateInfo.getBussinessTName())
							.append(".").append(columnId).append(" else t.").append(columnId).append(" end),");
				}
			}
			if (hasDis) {
				updateSql.append(templateInfo.getBussinessTName()).append(".DIS_VERIFY_STATUS ='',");
				updateSql.append(templateInfo.getBussinessTName()).append(".DIS_OPERATE_FLAG = ");
				updateSql.append(" case when ").append(templateInfo.getBussinessTName())
						.append(".DIS_DATA_FROM='ETL' and (").append(templateInfo.getBussinessTName())
						.append(".DIS_OPERATE_FLAG is null or ").append(templateInfo.getBussinessTName())
						.append(".DIS_OPERATE_FLAG")
						.append("='') then 'E' else ").append(templateInfo.getBussinessTName()).append(".DIS_OPERATE_FLAG end ");
			} else {
				updateSql.deleteCharAt(updateSql.length() - 1);
			}
			updateSql.append(" from ").append(tempTName).append(" t ");
			// SQL Server has no alias on the target table, so the r. prefixes in the key condition
			// become the table name. The exists subquery then correlates with the updated table.
			ketCondition = ketCondition.replaceAll("r\\.", templateInfo.getBussinessTName() + ".");
			updateSql.append(" where ").append(ketCondition);
			updateSql.append(" and exists (select 1 from ").append(tempTName).append(" t where ").append(ketCondition).append(")");
			if (hasDis) {
				updateSql.append(" and (").append(templateInfo.getBussinessTName()).append(".DIS_EDIT_LOCK !='Y' or ")
						.append(templateInfo.getBussinessTName()).append(".DIS_EDIT_LOCK is null) ");
				updateSql.append(" and ").append(templateInfo.getBussinessTName()).append(".DIS_BANK_ID=?");
				updateSql.append(" and ").append(templateInfo.getBussinessTName()).append(".DIS_DATA_DATE=?");
				if (StringUtil.isNotBlank(stepId)) {
					updateSql.append(" and ").append(templateInfo.getBussinessTName()).append(".DIS_STEP_ID=?");
				}
			}
		}
		return updateSql.toString();
	}

	/**
	 * 查询被修改数据主键的SQL
	 * 
	 * @param tempTName
	 * @param templateInfo
	 * @param bankId
	 * @param dataDate
	 * @param hasDis
	 * @param stepId
	 * @return
	 */
	private String getUpdateDataSql(String tempTName, DisTemplateInfo templateInfo, String bankId, String dataDate, Boolean hasDis, String stepId) {
		String ketCondition = "";
		String selectColumn = "";
		// The select list is the non-DIS business keys with the r. prefix, e.g. "r.ORG,r.ACCT".
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				ketCondition += (" t." + key + "=r." + key + " and");
				selectColumn += "r." + key + ",";
			}
		}
		ketCondition = ketCondition.substring(0, ketCondition.length() - 4);
		selectColumn = selectColumn.substring(0, selectColumn.length() - 1);

		StringBuffer getUpdateSql = new StringBuffer();
		getUpdateSql.append("select ").append(selectColumn).append(" from ").append(templateInfo.getBussinessTName()).append(" r where ");
		getUpdateSql.append("  exists (select 1 from ").append(tempTName).append(" t where ").append(ketCondition).append(")");
		// Placeholders follow the same optional rule as jointUpdateSql and updateSqlArgs, so the
		// same argument array fits.
		if (hasDis) {
			boolean optional = JdbcSupportDAO.getDbType().equals(DBType.oracle) || JdbcSupportDAO.getDbType().equals(DBType.db2);
			getUpdateSql.append(" and (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null) ");
			if (!optional || StringUtil.isNotBlank(bankId)) {
				getUpdateSql.append(" and r.DIS_BANK_ID=?");
			}
			if (!optional || StringUtil.isNotBlank(dataDate)) {
				getUpdateSql.append(" and r.DIS_DATA_DATE=?");
			}
			if (StringUtil.isNotBlank(stepId)) {
				getUpdateSql.append(" and r.DIS_STEP_ID=?");
			}
		}
		return getUpdateSql.toString();
	}




	/**
	 * 获取删除sql
	 * 
	 * @param tempTName
	 *            yz_7_100_temp
	 * @param templateInfo
	 *            报表模板
	 * @param bankId
	 *            4221
	 * @param dataDate
	 *            20161230
	 * @return 删除的sql
	 */
	private String[] jointDeleteSql(String tempTName, DisTemplateInfo templateInfo, String bankId,
			String dataDate) {
		// 拼接SQL
		String keyCondition = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				keyCondition += (" t." + key + "=r." + key + " and");
			}
		}
		keyCondition = keyCondition.substring(0, keyCondition.length() - 4);
		// Deletable templates also mark ETL rows with D instead of removing them; USER rows
		// missing from staging are physically deleted in both cases.
		if (StringUtil.isY(templateInfo.getDeleteable())) {
			// 即删除本次导入中不存在的用户的数据

			// 物理删除
			String deleteSql = null;
			// Databases other than MySQL and SQL Server use the r alias; those two prefix the
			// columns with the table name.
			if (!(DBType.mysql.equals(JdbcSupportDAO.getDbType()))
					&& !(DBType.sqlserver.equals(JdbcSupportDAO.getDbType()))) {
				deleteSql = "delete from " + templateInfo.getBussinessTName()
						+ " r where  not exists (select 1 from " + tempTName + " t where " + keyCondition
						+ ") and r.DIS_DATA_FROM='USER' and r.DIS_BANK_ID='" + bankId + "' AND r.DIS_DATA_DATE='"
						+ dataDate + "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
			} else {
				deleteSql = "delete from " + templateInfo.getBussinessTName()
						+ " where  not exists (select 1 from " + tempTName + " t where "
						+ keyCondition.replaceAll("r\\.", templateInfo.getBussinessTName() + ".") + ")"
						+ " and " + templateInfo.getBussinessTName() + ".DIS_DATA_FROM='USER' and "
						+ templateInfo.getBussinessTName() + ".DIS_BANK_ID='" + bankId + "' AND "
						+ templateInfo.getBussinessTName() + ".DIS_DATA_DATE='" + dataDate + "' AND ("
						+ templateInfo.getBussinessTName() + ".DIS_EDIT_LOCK !='Y' or "
						+ templateInfo.getBussinessTName() + ".DIS_EDIT_LOCK is null)";
			}
			// 逻辑删除
			String updateSql = "update " + templateInfo.getBussinessTName()
					+ " r set r.DIS_OPERATE_FLAG='D' where not exists (select 1"
					+ "	from " + tempTName + " t where " + keyCondition
					+ ") and r.DIS_DATA_FROM='ETL' and r.DIS_BANK_ID='" + bankId + "' AND r.DIS_DATA_DATE='"
					+ dataDate + "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
			// SQL Server has no alias in this UPDATE, so every r. becomes the table name.
			if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
				updateSql = "update " + templateInfo.getBussinessTName()
						+ "  set r.DIS_OPERATE_FLAG='D' where not exists (select 1"
						+ "	from " + tempTName + " t where " + keyCondition
						+ ") and r.DIS_DATA_FROM='ETL' and r.DIS_BANK_ID='" + bankId
						+ "' AND r.DIS_DATA_DATE='" + dataDate
						+ "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
				updateSql = updateSql.replaceAll("r\\.", templateInfo.getBussinessTName() + ".");
			}

			return new String[] { deleteSql, updateSql };
		} else {
			// 物理删除本次导入中不存在的用户数据
			String deleteSql = null;
			if (!(DBType.mysql.equals(JdbcSupportDAO.getDbType()))
					&& !(DBType.sqlserver.equals(JdbcSupportDAO.getDbType()))) {
				deleteSql = "delete from " + templateInfo.getBussinessTName()
						+ " r where  not exists (select 1 from " + tempTName + " t where " + keyCondition
						+ ") and r.DIS_DATA_FROM='USER' and r.DIS_BANK_ID='" + bankId + "' AND r.DIS_DATA_DATE='"
						+ dataDate + "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
			} else {
				deleteSql = "delete from " + templateInfo.getBussinessTName()
						+ " where  not exists (select 1 from " + tempTName + " t where "
						+ keyCondition.replaceAll("r\\.", templateInfo.getBussinessTName() + ".") + ")"
						+ " and " + templateInfo.getBussinessTName() + ".DIS_DATA_FROM='USER' and "
						+ templateInfo.getBussinessTName() + ".DIS_BANK_ID='" + bankId + "' AND "
						+ templateInfo.getBussinessTName() + ".DIS_DATA_DATE='" + dataDate + "' AND ("
						+ templateInfo.getBussinessTName() + ".DIS_EDIT_LOCK !='Y' or "
						+ templateInfo.getBussinessTName() + ".DIS_EDIT_LOCK is null)";
			}

			return new String[] { deleteSql };
		}
	}

	/**
	 * 获取删除前的数据
	 * 
	 * @param tempTName
	 * @param templateInfo
	 * @param bankId
	 * @param dataDate
	 * @return
	 */
	private String getDeleteDataSql(String tempTName, DisTemplateInfo templateInfo, String bankId,
			String dataDate) {
		String keyCondition = "";
		String selectColumn = "";
		for (String key : templateInfo.getBusinessKeys()) {
			if (!key.startsWith("DIS_")) {
				keyCondition += (" t." + key + "=r." + key + " and");
				selectColumn += ("r." + key + ",");
			}
		}
		keyCondition = keyCondition.substring(0, keyCondition.length() - 4);
		selectColumn = selectColumn.substring(0, selectColumn.length() - 1);
		String deleteDataSql = "select " + selectColumn + " from " + templateInfo.getBussinessTName();
		// Selects the keys of unlocked rows of this bank and date whose key is not in staging,
		// from both USER and ETL sources.
		if (StringUtil.isY(templateInfo.getDeleteable())) {
			deleteDataSql = deleteDataSql + " r where  not exists (select 1 from " + tempTName + " t where "
					+ keyCondition + ")  and r.DIS_BANK_ID='" + bankId + "' AND r.DIS_DATA_DATE='" + dataDate
					+ "' AND (r.DIS_EDIT_LOCK !='Y' or r.DIS_EDIT_LOCK is null)";
		} else {
			// A non-deletable template gets a query with no rows, so the plugins receive an empty
			// list.
			return "select * from jes_dual where 1!=1";
		}
		return deleteDataSql;
	}

	/**
	 * 分批量执行批量sql
	 * 
	 * @param ds
	 *            数据源
	 * @param sqls
	 *            first is insert statement, second is log insert statement, third is argument types
	 * @param batchArgs
	 *            插入的真实参数
	 * @param threadId
	 *            实时日志需要的参数
	 * @param logType
	 *            实时日志需要的参数
	 */
	private void batch(DataSource ds, Object[] sqls, List<Object[]> batchArgs, String threadId, String logType) {
		// 分批量执行
		// 每次1000条，共需分次执行
		BatchSqlUpdate bsu = new BatchSqlUpdate(ds, (String) sqls[0], (int[]) sqls[2], BATCH_SIZE);

		// The BatchSqlUpdate above binds sqls[0] with the types in sqls[2] (sqls[1] is not used
		// here) and runs each time BATCH_SIZE statements are queued. counterBatch counts
		// statements since the last progress line and counterOfAll counts all of them.
		int counterBatch = 0;// 分批量次数
		int counterOfAll = 0;// 导入总数量
		for (Object[] args : batchArgs) {
			bsu.update(args);
			counterBatch++;
			counterOfAll++;
			// Example with 2500 rows: batches run at 1000 and 2000 with a log line each, and the
			// flush below sends the last 500 and logs 2500. With exactly 2000 rows no flush is
			// needed.
			if (counterBatch == BATCH_SIZE) {
				batchLog(threadId, counterOfAll, logType);
				counterBatch = 0;
			}
		}
		if (counterBatch > 0) {
			// 执行不足1000条的批量sql
			bsu.flush();
			batchLog(threadId, counterOfAll, logType);
		}
	}

	/**
	 * 输出在线日志
	 * 
	 * @param threadId
	 * @param counterOfAll
	 * @param logType
	 */
	private void batchLog(String threadId, int counterOfAll, String logType) {
		// 输出在线日志
		onlineLogService.insertOnlineLog(threadId,
				"当前文件已导入" + logType + "数据" + counterOfAll + "条！", LoginManager.getUserId());
	}

	/**
	 * 获取参数类型
	 * 
	 * @param type
	 * @return
	 */
	private int getArgType(String type) {
		// Only N and D are bound as DOUBLE; every other value type, including M, is bound as
		// VARCHAR.
		if ("N".equals(type) || "D".equals(type)) {
			return Types.DOUBLE;
		} else {
			return Types.VARCHAR;
		}
	}

	/**
	 * 构建参数类型数组
	 * 
	 * @param typeL
	 * @return
	 */
	private int[] buildArgtypes(List<Integer> typeL) {
		int[] types = new int[typeL.size()];
		for (int i = 0; i < typeL.size(); i++) {
			types[i] = typeL.get(i);
		}
		return types;
	}

	/**
	 * 构建动态插入sql
	 * 
	 * @param templateInfo
	 * @param tempFlag
	 * @return first is insert statement, second is log insert statement, third is argument types
	 */
	private Object[] buildInsertSql(DisTemplateInfo templateInfo, boolean tempFlag, String tabName,
			Boolean hasDis) {
		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		List<Integer> typeL = new ArrayList<Integer>();

		StringBuilder sb = new StringBuilder();
		StringBuilder rsb = new StringBuilder();
		for (DisTemplateColumn col : cols) {
			// Columns with bTNameCol N are left out; buildInsertData skips the same columns, which
			// keeps values aligned with placeholders.
			if ("N".equals(col.getbTNameCol())) {
				continue;
			}
			sb.append(",").append(col.getColumnId());
			rsb.append(",?");
			typeL.add(getArgType(col.getValueType()));
		}
		// 追加DIS系统字段
		if (!"N".equals(templateInfo.getBufferFlag()) && hasDis) {
			// Seven DIS columns in fixed order, matching the seven values buildInsertData appends.
			sb.append(",DIS_OPERATE_FLAG,DIS_USER,DIS_DATA_FROM,DIS_BANK_ID,DIS_DATA_DATE,DIS_VERIFY_STATUS,DIS_EDIT_LOCK");
			rsb.append(",?,?,?,?,?,?,?");
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
			typeL.add(Types.VARCHAR);
		}

		// Drops the leading commas, e.g. ",A,B" becomes "A,B" and ",?,?" becomes "?,?".
		sb.deleteCharAt(0);
		rsb.deleteCharAt(0);
		String sql = "insert into " + tabName + "(" + sb.toString() + ") values (" + rsb.toString() + ")";
		String logSql = "";
		// The log-table statement is built only when tempFlag is false; every caller in this class
		// passes true.
		if (!tempFlag) {
			logSql = "insert into " + templateInfo.getLogTName() + "(" + sb.toString() + ") values ("
					+ rsb.toString() + ")";
		}
		return new Object[] { sql, logSql, buildArgtypes(typeL) };
	}

	/**
	 * 构建插入数据
	 * 
	 * @param templateInfo
	 * @return
	 */
	private List<Object[]> buildInsertData(DisTemplateInfo templateInfo, String bankId, String dataDate,
			ReportData rd, boolean isCheck, Boolean hasDis) {
		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		List<Object[]> valL = new ArrayList<Object[]>();
		for (int r = 0; r < rd.getSize(); r++) {
			List<String> vals = new ArrayList<String>();
			// With isCheck, rows whose keys already exist for this bank and date are skipped;
			// every caller here passes false.
			if (isCheck) {
				// 判断导入数据是否存在本机构本期次
				Map<String, CellValue> m = rd.get(r);
				// 业务表主键
				List<String> businessKeys = templateInfo.getBusinessKeys();
				Map<String, Object> pkMap = new HashMap<String, Object>();
				for (String businessKey : businessKeys) {
					CellValue cv = m.get(businessKey);
					if (cv != null) {
						pkMap.put(businessKey, cv.getValue());
					}
				}
				// 数据期次
				pkMap.put("DIS_DATA_DATE", dataDate);
				// 机构
				pkMap.put("DIS_BANK_ID", bankId);
				Map<String, Object> record = commonService.getTmplateRecord(
						templateInfo.getBussinessTName(), templateInfo.getDisTemplateColumn(), pkMap);
				if (record != null) {// 本机构本期次已存在同主键数据，不再执行插入
					continue;
				}
			}
			for (DisTemplateColumn col : cols) {
				if ("N".equals(col.getbTNameCol())) {
					continue;
				}
				CellValue cv = rd.get(r, col.getColumnId());
				String v = null;
				if (cv != null) {
					v = cv.getValue();
				}
				// Missing cells become null parameters.
				vals.add(v);
			}
			// 追加DIS系统字段
			if (!"N".equals(templateInfo.getBufferFlag()) && hasDis) {
				// DIS values come from the row when present, except user, bank and date, which
				// come from the login and the arguments.
				vals.add(rd.get(r, "DIS_OPERATE_FLAG") == null ? null : rd.get(r, "DIS_OPERATE_FLAG")
						.getValue());
				vals.add(LoginManager.getLogin().getUserId());
				vals.add(rd.get(r, "DIS_DATA_FROM") == null ? null : rd.get(r, "DIS_DATA_FROM").getValue());
				vals.add(bankId);
				vals.add(dataDate);
				vals.add(rd.get(r, "DIS_VERIFY_STATUS") == null ? null : rd.get(r, "DIS_VERIFY_STATUS")
						.getValue());
				vals.add(rd.get(r, "DIS_EDIT_LOCK") == null ? null : rd.get(r, "DIS_EDIT_LOCK").getValue());
			}
			valL.add(vals.toArray(new Object[0]));
		}
		return valL;
	}

	public List<Map<String, Object>> getExtendBtns(String ssId, String templateId) {
		// Button definitions are jes_dev_info rows with INFO_TYPE DIS_BUTTON_INFO. V4 holds the
		// template id and V2 the label.
		String sql = "SELECT INFO_KEY as ID, V2 as NAME FROM jes_dev_info WHERE INFO_TYPE='DIS_BUTTON_INFO' AND SS_ID=? AND V4=?";
		return JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[] { ssId, templateId });
	}

	public void btnFunc(String btnId, String ssId, String templateId, final String dataDate,
			final String bankId) {
		String sql = "SELECT V1, V3 FROM jes_dev_info WHERE INFO_TYPE='DIS_BUTTON_INFO' AND INFO_KEY=? AND SS_ID=? AND V4=?";
		// queryForMap expects exactly one row. V1 is a bean name and V3 the call type.
		Map<String, Object> map = JdbcSupportDAO.getJdbcTemplate().queryForMap(sql,
				new Object[] { btnId, ssId, templateId });
		Object type = map.get("V3");
		String beanName = map.get("V1").toString();
		// BATCH: one call covering the whole template, date and bank.
		if ("BATCH".equals(map.get("V3"))) {
			BaseBatchFunc bbf = (BaseBatchFunc) applicationContext.getBean(beanName);
			bbf.call(templateId, dataDate, bankId);
		} else if ("EACH".equals(type)) {
			// EACH: the bean is called once per non-deleted row of this bank and date, with a map
			// of the template's column values.
			final BaseEachFunc bef = (BaseEachFunc) applicationContext.getBean(beanName);

			final DisTemplateInfo template = commonService.getTemplate(templateId);
			String tabName = template.getBussinessTName();
			final List<DisTemplateColumn> columnList = template.getDisTemplateColumn();
			String selectSql = "SELECT * FROM " + tabName
					+ " WHERE (DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";
			JdbcSupportDAO.getJdbcTemplate().query(selectSql, new Object[] { bankId, dataDate },
					new RowCallbackHandler() {

						@Override
						public void processRow(ResultSet rs) throws SQLException {
							Map<String, Object> vars = new HashMap<String, Object>();
							for (DisTemplateColumn col : columnList) {
								String key = col.getColumnId();
								Object value = rs.getObject(key);
								vars.put(key, value);
							}
							bef.call(vars, templateId, dataDate, bankId);
						}
					});
		}
	}




	/**
	 * Runs the template's verify rules against one data row. Each rule is tried as a
	 * function first and falls back to SQL; failures are written to DIS_VERIFY_INFO
	 * and the row's verify status columns are updated.
	 */
	public void singleMixVerify(String datacode, String org, String date, Map<String, Object> data) {
		String jdbcType = JdbcSupportDAO.getDbType().toString();
		DisTemplateInfo template = commonService.getTemplate(datacode);
		// Without verify configuration nothing changes, not even the row's status.
		List<Map<String, String>> configList = ruleMapper.queryVerifyConfig(datacode, template.getSsId());
		if (configList == null || configList.size() <= 0) {
			return;
		}
		String userId = LoginManager.getLogin().getUserId();
		String tabName = template.getBussinessTName();

		List<Rule> ruleList = ruleMapper.queryRule();
		Map<String, Rule> ruleMap = new HashMap<String, Rule>();
		for (Rule rule : ruleList) {
			ruleMap.put(rule.getRuleId(), rule);
		}

		// pkSqlWhere locates the row in the business table, and pkValue is its DATA_KEY in
		// DIS_VERIFY_INFO.
		String pkSqlWhere = DisCommonHelper.buildPkSqlWhere(template, data, null);
		String pkValue = DisCommonHelper.buildPk(template, data);
		// clear the previous verify results of this row
		JdbcSupportDAO.getJdbcTemplate().update("delete from DIS_VERIFY_INFO where TEMPLATE_ID = ? and INST_ID = ? and DATA_DATE = ? and DATA_KEY = ?", new Object[] { datacode, org, date, pkValue });
		List<Object[]> batchDatas = new ArrayList<Object[]>();

		int notPassCount = 0;
		int notPassOuterCount = 0;
		int notPassWarnCount = 0;

		for (Map<String, String> config : configList) {
			String ruleId = config.get("RULE_ID");
			String ruleMsg = config.get("RULE_DES");
			String ruleImpId = config.get("RULE_IMP_ID");
			String colId = config.get("COL_ID");
			Object value = data.get(colId);
			String filterSql = config.get("FILTER_SQL");
			String ruleType = config.get("RULE_TYPE");
			String tabsVerifyFlag = config.get("TABS_VERIFY_FLAG");

			// A database-specific rule id "<dbType>.R1" wins over the plain "R1".
			Rule rule = ruleMap.get(jdbcType + "." + ruleId);
			if (rule == null) {
				rule = ruleMap.get(ruleId);
			}
			if (rule == null) {
				logger.error("\u4e22\u5931\u6821\u9a8c\u89c4\u5219", new JesMetaDataDefineException(new StringBuffer().append("\u672a\u4ece [").append(datacode).append(".").append(colId).append("] \u4e2d\u627e\u5230 Rule [").append(ruleId).append("] \u5b9a\u4e49").toString()));
				continue;
			}

			// Function mode is used unless a FILTER_SQL is configured.
			boolean isFuncVerify = true;
			if (!StringUtil.isNullValue(filterSql)) {
				isFuncVerify = false;
				logger.info("\u89c4\u5219\u5b9a\u4e49\u5305\u542b filterSql\uff0c\u5207\u6362\u4e3a SQL \u6a21\u5f0f\u6267\u884c");
			}

			if (isFuncVerify) {
				Map<String, Object> funcDatas = new HashMap<String, Object>();
				// "value" is put first, so a row column named value replaces it.
				funcDatas.put("value", value);
				funcDatas.putAll(data);
				try {
					JesFunction func = Engine.getFunc(ruleId);
					if (func != null) {
						VerifyResult vr = (VerifyResult) Engine.express(func.usage(), funcDatas, VerifyResult.class);
						String vrStatus = vr.getStatus();
						if ("not_pass".equals(vrStatus)) {
							batchDatas.add(new Object[] { datacode, date, org, userId, pkValue, "[" + vr.getMessage() + "] " + ruleMsg, colId, ruleImpId });
							if ("WARN".equals(ruleType)) {
								notPassWarnCount++;
							} else if ("OUTER".equals(tabsVerifyFlag)) {
								notPassOuterCount++;
							} else {
								notPassCount++;
							}
						} else if ("error".equals(vrStatus)) {
							isFuncVerify = false;
							logger.info("\u6267\u884c\u51fd\u6570\u6821\u9a8c\u5931\u8d25\uff0c\u5207\u6362\u4e3a SQL \u6a21\u5f0f\u6267\u884c");
						}
					} else {
						isFuncVerify = false;
						logger.info("\u672a\u627e\u5230 ruleId \u5bf9\u5e94\u7684\u51fd\u6570\uff0c\u5207\u6362\u4e3a SQL \u6a21\u5f0f\u6267\u884c");
					}
				} catch (Exception e) {
					isFuncVerify = false;
					logger.info("\u6267\u884c\u51fd\u6570\u6821\u9a8c\u5931\u8d25\uff0c\u5207\u6362\u4e3a SQL \u6a21\u5f0f\u6267\u884c", e);
				}
			}

			if (!isFuncVerify) {
				// SQL mode: insert a verify record for the row when the rule SQL matches it
				String calcSql = StringUtil.makeTruthString(rule.getDomeSql(), config);
				StringBuffer sb = new StringBuffer();
				if (StringUtil.isNullValue(filterSql)) {
					sb.append(" ");
				} else {
					sb.append(" and ");
				}
				// The SQL is limited to non-deleted rows of this bank and date and to this single
				// row.
				sb.append("(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID = ? and DIS_DATA_DATE = ? and ").append(pkSqlWhere);

				StringBuffer insertSql = new StringBuffer();
				insertSql.append("	insert into DIS_VERIFY_INFO (");
				insertSql.append("		TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, RULE_IMP_ID");
				insertSql.append("	) select ");
				insertSql.append("		?, ?, ?, ?, ?, ?, ?, ?");
				insertSql.append("	from ").append(tabName);
				insertSql.append("	where ").append(calcSql).append(sb);

				Map<String, String> sqlParam = new HashMap<String, String>();
				sqlParam.put("tableName", tabName);
				// START_DATE is the first date of the period before date, by the template's
				// frequency.
				sqlParam.put("START_DATE", Frequence.getInstance(date, FrequenceType.getTypeByString(template.getFreqence())).prev().getFirstDate(date));
				sqlParam.put("DATA_DATE", date);
				sqlParam.put("BANK_ID", org);
				// Eight values for the insert, then org and date for the filter; count is the
				// number of failure rows inserted.
				int count = JdbcSupportDAO.getJdbcTemplate().update(StringUtil.makeTruthString(insertSql.toString(), sqlParam), new Object[] { datacode, date, org, userId, pkValue, ruleMsg, colId, ruleImpId, org, date });
				// WARN rules count as warnings, OUTER rules as outer failures, and all others as
				// inner failures.
				if ("WARN".equals(ruleType)) {
					notPassWarnCount += count;
				} else if ("OUTER".equals(tabsVerifyFlag)) {
					notPassOuterCount += count;
				} else {
					notPassCount += count;
				}
			}
		}

		// write the failures found by the rule functions
		if (batchDatas.size() > 0) {
			StringBuffer batchInsertSql = new StringBuffer();
			batchInsertSql.append("insert into DIS_VERIFY_INFO (");
			batchInsertSql.append("	TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, RULE_IMP_ID");
			batchInsertSql.append(") values (");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?, ");
			batchInsertSql.append("	?");
			batchInsertSql.append(")");
			JdbcSupportDAO.getJdbcTemplate().batchUpdate(batchInsertSql.toString(), batchDatas);
		}

		// verify the sub-list templates
		int subCount = 0;
		List<DisTemplateColumn> subColumnList = template.getDisTemplateColumn();
		for (DisTemplateColumn column : subColumnList) {
			// Each sublist template is verified as a whole for this bank and date, not only the
			// children of this row.
			if (column.getItemType().indexOf("sublist") > -1) {
				String sublistTemplateId = column.getItemTypeArguments();
				subCount += this.verify(sublistTemplateId, org, date);
			}
		}

		// templates with outer and warn status columns keep separate statuses
		boolean isMixTemplate = false;
		// Templates with both DIS_VERIFY_OUTER and DIS_WARN_STATUS keep three statuses; others
		// fold every failure into DIS_VERIFY_STATUS.
		if (template.getColumn("DIS_VERIFY_OUTER") != null && template.getColumn("DIS_WARN_STATUS") != null) {
			isMixTemplate = true;
		}

		String verifyStatus = "PASS";
		String verifyOuterStatus = "PASS";
		String verifyWarnStatus = "PASS";
		StringBuffer updateSql = new StringBuffer();
		updateSql.append("update ").append(tabName).append(" set ");
		if (isMixTemplate) {
			if ((notPassCount + subCount) > 0) {
				verifyStatus = "NOPASS";
			}
			if (notPassOuterCount > 0) {
				verifyOuterStatus = "NOPASS";
			}
			if (notPassWarnCount > 0) {
				verifyWarnStatus = "NOPASS";
			}
			updateSql.append("DIS_VERIFY_STATUS = '").append(verifyStatus).append("', ");
			updateSql.append("DIS_VERIFY_OUTER = '").append(verifyOuterStatus).append("', ");
			updateSql.append("DIS_WARN_STATUS = '").append(verifyWarnStatus).append("'");
		} else {
			if ((notPassCount + notPassOuterCount + notPassWarnCount + subCount) > 0) {
				verifyStatus = "NOPASS";
			}
			updateSql.append("DIS_VERIFY_STATUS = '").append(verifyStatus).append("'");
		}
		updateSql.append(" where ").append(pkSqlWhere);

		try {
			JdbcSupportDAO.getJdbcTemplate().update(updateSql.toString());
		} catch (Exception e) {
			logger.error("\u66f4\u65b0\u6821\u9a8c\u72b6\u6001\u5931\u8d25\uff01", e);
		}
	}

	/** Verifies one data row with the verify type configured for the template's subsystem. **/
	public void singleVerify(String datacode, String org, String date, Map<String, Object> data) {

		DisTemplateInfo template = commonService.getTemplate(datacode);
		// Reads the subsystem's RUN_VERIFY_TYPE setting, blank by default.
		String verifyType = JesConfig.getConfigValue(template.getSsId() + ".RUN_VERIFY_TYPE", "");
		singleVerify(datacode, org, date, data, verifyType);
	}

	/**
	 * Runs every verify rule of the template as SQL against one data row, records the
	 * failures in dis_verify_info and updates the row's verify status columns.
	 */
	public void singleVerify(String datacode, String org, String date, Map<String, Object> data, String verifyType) {

		String jdbcType = JdbcSupportDAO.getDbType().toString();
		DisTemplateInfo template = commonService.getTemplate(datacode);

		// Delete Old data
		StringBuilder deleteSql = new StringBuilder("DELETE FROM dis_verify_info where TEMPLATE_ID=? and INST_ID=? and DATA_DATE=? and DATA_KEY=?");
		List<String> bks = template.getBusinessKeys();
		StringBuilder dkv = new StringBuilder();
		StringBuffer dkSql = new StringBuffer();
		List<Object> dkArgs = new ArrayList<Object>();
		// DATA_KEY is the key values joined by commas, e.g. ORG=A and ACCT=7 give "A,7". dkSql
		// adds " and ORG=? and ACCT=?" with the values bound as strings.
		for (String bk : bks) {
			Object v = data.get(bk);
			dkv.append(",").append(v);
			dkSql.append(" and ").append(bk).append("=?");
			dkArgs.add(String.valueOf(v));
		}
		if (dkv.length() > 0)
			dkv.deleteCharAt(0);

		JdbcSupportDAO.getJdbcTemplate().update(deleteSql.toString(), new Object[] { datacode, org, date, dkv.toString() });
		String insertVerHead = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, RULE_IMP_ID)";
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";

		String userId = LoginManager.getLogin().getUserId();
		String tabName = template.getBussinessTName();

		List<Rule> ruleList = ruleMapper.queryRule();
		Map<String, Rule> ruleMap = new HashMap<String, Rule>();
		int nopassCout = 0;
		for (Rule rule : ruleList) {
			ruleMap.put(rule.getRuleId(), rule);
		}
		List<Map<String, String>> vcList = ruleMapper.queryVerifyConfig(datacode, template.getSsId());
		for (Map<String, String> vcMap : vcList) {

			Rule rule = ruleMap.get(jdbcType + "." + vcMap.get("RULE_ID"));

			if (rule == null)
				rule = ruleMap.get(vcMap.get("RULE_ID"));
			if (rule == null) {
				logger.error("", new JesMetaDataDefineException("\u6a21\u677f:[" + datacode + "]\u5217:[" + vcMap.get("COL_ID") + "] " + "\u7684Rule(" + vcMap.get("RULE_ID") + ")\u8bbe\u7f6e\u4e0d\u6b63\u786e\uff0c\u6216Rule(" + vcMap.get("RULE_ID") + ")\u4fe1\u606f\u5b9a\u4e49\u4e0d\u6b63\u786e,\u8bf7\u5230jes_dev_info\u8868\u4e2d\u67e5\u770b"));
				continue;
			}
			if (StringUtil.isEmpty(vcMap.get("FILTER_SQL"))) {
				// A missing FILTER_SQL becomes an always-true condition before the rule SQL is
				// filled from the config row.
				vcMap.put("FILTER_SQL", " 1=1 ");
			}
			String demoSql = StringUtil.makeTruthString(rule.getDomeSql(), vcMap);
			String tsql = insertVerHead + " SELECT ?,?,?,?,?,?,?,? FROM " + tabName + " WHERE (" + demoSql + ") and " + filter + dkSql.toString();
			EasyMap<String, String> paramMap = new EasyMap<String, String>();
			paramMap.putValue("START_DATE", Frequence.getInstance(date, FrequenceType.getTypeByString(template.getFreqence())).prev().getFirstDate(date));
			paramMap.putValue("DATA_DATE", date);
			paramMap.putValue("BANK_ID", org);
			paramMap.putValue("tableName", tabName);
			// The second fill supplies START_DATE, DATA_DATE, BANK_ID and tableName.
			tsql = StringUtil.makeTruthString(tsql, paramMap);
			List<Object> insertArgs = new ArrayList<Object>();
			insertArgs.add(datacode);
			insertArgs.add(date);
			insertArgs.add(org);
			insertArgs.add(userId);
			insertArgs.add(dkv.toString());
			insertArgs.add(vcMap.get("RULE_DES"));
			insertArgs.add(vcMap.get("COL_ID"));
			insertArgs.add(vcMap.get("RULE_IMP_ID"));
			// After the eight insert values come org and date for the filter, then the key values
			// for dkSql.
			insertArgs.add(org);
			insertArgs.add(date);
			insertArgs.addAll(dkArgs);
			nopassCout += JdbcSupportDAO.getJdbcTemplate().update(tsql, insertArgs.toArray());
		}
		String updateVerifyStatusSql = null;
		// templates with outer and warn status columns keep separate statuses
		boolean mixFlag = false;
		if (template.getColumn("DIS_VERIFY_OUTER") != null && template.getColumn("DIS_WARN_STATUS") != null) {
			mixFlag = true;
		}
		if (mixFlag) {
			if (nopassCout == 0) {
				updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='PASS',DIS_VERIFY_OUTER='PASS',DIS_WARN_STATUS='PASS' where 1=1 " + dkSql.toString();
			} else {
				// count the recorded failures per status kind
				String statisticsSql = "select " + "sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and (c.TABS_VERIFY_FLAG is null or c.TABS_VERIFY_FLAG <> 'OUTER') then 1 " + " else 0 end) as INNER_COUNT," + "sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and c.TABS_VERIFY_FLAG = 'OUTER' then 1 " + " else 0 end) as OUTER_COUNT," + "sum(case when  c.RULE_TYPE = 'WARN' then 1 " + " else 0 end) as WARN_COUNT " + " from dis_verify_info i left join dis_verify_config c on i.RULE_IMP_ID=c.RULE_IMP_ID " + "where i.TEMPLATE_ID=? and i.DATA_DATE=? and i.INST_ID=? and i.DATA_KEY=? " + " ";
				// Counts this row's recorded failures by kind: WARN rules as warnings, OUTER flags
				// as outer, and everything else, including rows without a config, as inner.
				List<Map<String, Object>> result = JdbcSupportDAO.getJdbcTemplate().queryForList(statisticsSql, new Object[] { datacode, date, org, dkv.toString() });
				if (result.size() > 0 && result.get(0) != null) {
					Map<String, Object> map = result.get(0);
					String innerStatus = "NOPASS";
					String outerStatus = "NOPASS";
					String warnStatus = "NOPASS";
					if (map.get("INNER_COUNT") != null) {
						if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("INNER_COUNT")) >= 0) {
							innerStatus = "PASS";
						}
					}
					if (map.get("OUTER_COUNT") != null) {
						if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("OUTER_COUNT")) >= 0) {
							outerStatus = "PASS";
						}
					}
					if (map.get("WARN_COUNT") != null) {
						if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("WARN_COUNT")) >= 0) {
							warnStatus = "PASS";
						}
					}
					updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='" + innerStatus + "',DIS_VERIFY_OUTER='" + outerStatus + "',DIS_WARN_STATUS='" + warnStatus + "' where 1=1 " + dkSql.toString();
				} else {
					updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='PASS',DIS_VERIFY_OUTER='PASS',DIS_WARN_STATUS='PASS' where 1=1 " + dkSql.toString();
				}
			}
		} else {
			if (nopassCout != 0) {
				updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='NOPASS' where 1=1 " + dkSql.toString();
			} else {
				updateVerifyStatusSql = "update " + tabName + "  set DIS_VERIFY_STATUS='PASS' where 1=1 " + dkSql.toString();
			}
		}
		try {
			JdbcSupportDAO.getJdbcTemplate().update(updateVerifyStatusSql, dkArgs.toArray());
		} catch (Exception e) {
			logger.error("\u66f4\u65b0\u6821\u9a8c\u72b6\u6001\u5931\u8d25\uff01", e);
		}
		// a failing sub-list marks the row as not passed
		int subcount = verifySublist(template, org, date);
		// If any sublist template fails, the row is set to NOPASS after its own status update.
		if (subcount > 0) {
			JdbcSupportDAO.getJdbcTemplate().update("update " + tabName + " set DIS_VERIFY_STATUS='NOPASS' where 1=1 " + dkSql.toString(), dkArgs.toArray());
		}
	}

	/** Verifies the sub-list templates referenced by the template's columns and returns the summed result. **/
	private int verifySublist(DisTemplateInfo template, String org, String date) {
		int count = 0;
		List<DisTemplateColumn> subColumnList = template.getDisTemplateColumn();
		for (DisTemplateColumn column : subColumnList) {
			// Any item type containing "sublist" counts, and the results of verify are summed.
			if (column.getItemType().indexOf("sublist") >= 0) {
				String sublistTemplateId = column.getItemTypeArguments();
				count += this.verify(sublistTemplateId, org, date);
			}
		}
		return count;
	}

	/** Verifies with the verify type configured for the template's subsystem. **/
	public int verify(String datacode, String org, String date) {
		DisTemplateInfo template = commonService.getTemplate(datacode);
		// A blank setting passes a blank type, so verify runs every configured rule.
		String verifyType = JesConfig.getConfigValue(template.getSsId() + ".RUN_VERIFY_TYPE", "");
		return verify(datacode, org, date, verifyType);
	}

	/** Verifies under a newly generated operation id. **/
	public int verify(String datacode, String org, String date, String verifyType) {
		// The generated id becomes the threadId under which progress lines are logged.
		return verify(datacode, org, date, verifyType, StringUtil.getUUID());
	}




	
	/**
	 * Runs the template data verification: clears old verification results, runs row, column and
	 * stored-procedure checks, applies the rule configurations and updates the status columns.
	 * Returns the number of failed checks, or -1 when the run fails.
	 */
	public int verify(String templateId, String bankId, String dataDate,String verifyType,String threadId){
		String dbType = JdbcSupportDAO.getDbType().toString();
		String userId = LoginManager.getUserId();
		DisTemplateInfo template = commonService.getTemplate(templateId);
		List<DisTemplateColumn> columnList = template.getDisTemplateColumn();
		if(StringUtil.isBlank(verifyType)){
			 verifyType = JesConfig.getConfigValue(template.getSsId() + ".RUN_VERIFY_TYPE", "");
		}
		onlineLogService.insertOnlineLog(
				threadId,
				"开始清除历史校验结果信息,模板："+ templateId + "," + "机构号："
						+ bankId + "," + MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null) + "："
						+ dataDate, userId);
		String deleteSql = "DELETE FROM dis_verify_info where TEMPLATE_ID=? and INST_ID=? and DATA_DATE=? ";
		Object[] deleteParams = new Object[] { templateId, bankId, dataDate };
		// With a verify type, only results of configs with that TABS_VERIFY_FLAG, and results
		// without a config, are removed.
		if(StringUtil.isNotBlank(verifyType)){
			deleteSql += " and (RULE_IMP_ID is null or exists (SELECT 1 from dis_verify_config c where c.RULE_IMP_ID = dis_verify_info.RULE_IMP_ID and c.TABS_VERIFY_FLAG=? ) )";
			deleteParams = new Object[] { templateId, bankId, dataDate, verifyType };
		}
		JdbcSupportDAO.getJdbcTemplate().update(deleteSql, deleteParams);
		onlineLogService.insertOnlineLog(
				threadId,
				"清除历史校验结果信息完成,模板："+ templateId + "," + "机构号："
						+ bankId + "," + MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null) + "："
						+ dataDate, userId);

		String insertVerHead = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID,RULE_IMP_ID)";
		String insertVerify = insertVerHead
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		EasyMap<String, String> paramMap = new EasyMap<String, String>();
		paramMap.putValue(
						"START_DATE",
						Frequence.getInstance(
								dataDate,
								FrequenceType.getTypeByString(template
										.getFreqence())).prev().getFirstDate(
								dataDate));
		paramMap.putValue("DATA_DATE", dataDate);
		paramMap.putValue("BANK_ID", bankId);
		String tabName = template.getBussinessTName();
		paramMap.putValue("tableName", tabName);
		// The filter binds bank and date; it is reused by every query and update below.
		String filter = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";

		// Big-data templates re-check only rows that are not yet PASS.
		if(StringUtil.isY(template.getBigData())){
			filter += " AND (DIS_VERIFY_STATUS IS NULL OR DIS_VERIFY_STATUS <> 'PASS')";
		}
		// The target filter, with BANK_ID filled in, limits non-buffer templates; buffer templates
		// use it further down to flag rows instead.
		if(StringUtil.isNotBlank(template.getTargetFilter()) && !StringUtil.isY(template.getBufferFlag())){
			Map<String,String> bankParams = new HashMap<String, String>();
			bankParams.put("BANK_ID", bankId);
			String targetFilter = StringUtil.makeTruthString(template.getTargetFilter(), bankParams);
			filter+=" AND "+targetFilter;
		}
		String rowScript = template.getVerifyScript();
		// 列校验信息
		List<Object[]> colVerifys = new ArrayList<Object[]>();
		// 生成主键表达式
		final StringBuilder keyFilterSb = new StringBuilder();
		boolean isMysql = DBType.mysql.equals(JdbcSupportDAO.getDbType());
		int excuteSum=0;
		try {
			// 收集列校验，主键信息
			prepareVerifyInfo(columnList, keyFilterSb, colVerifys, isMysql);
			final String keyFilter = keyFilterSb.toString();
			// "t.A||','||t.B" becomes "A||','||B" for use in a SELECT without an alias.
			final String noAliasKeyFilter= keyFilter.replaceAll("t\\.", "");
			/*
			 * 执行java扩展列校验
			 */
			if (!StringUtil.isBlank(rowScript) || colVerifys.size() > 0) {
				onlineLogService.insertOnlineLog(
						threadId,
						"开始执行java扩展校验,模板：" + templateId
								+ ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null)
								+ "："
								+ dataDate, userId);
				// Failures are buffered and written in batches of 5000.
				final List<Object[]> verifyResult = new ArrayList<Object[]>(5000);
				String selectSql = "SELECT * FROM " + tabName + " WHERE "
						+ filter;
				
				JdbcSupportDAO.getJdbcTemplate().query(selectSql,
						new Object[] { bankId, dataDate },
						new RowCallbackHandler() {

							@Override
							public void processRow(ResultSet rs)
									throws SQLException {
								Map<String, Object> vars = new HashMap<String, Object>();
								StringBuilder dataKey = new StringBuilder();
								// vars holds every template column of the row; dataKey joins the
								// business key values in column order.
								for (DisTemplateColumn col : columnList) {
									String key = col.getColumnId();
									Object value = rs.getObject(key);
									vars.put(key, value);
									if (col.businessKey()) {
										dataKey.append(",").append(value);
									}
								}
								dataKey.deleteCharAt(0);

								// The row script returns an error text, and blank means pass. A
								// script exception records a generic message.
								if (!StringUtil.isBlank(rowScript)) {
									String error = null;
									try {
										error = (String) Engine.express(
												rowScript, vars);
									} catch (Exception e) {
										logger.error(rowScript, e);
										error = "公式解析失败,请检查公式是否正确 ！";
									}
									if (!StringUtil.isBlank(error)) {
										verifyResult.add(new Object[] {
												templateId, dataDate, bankId,
												userId, dataKey.toString(),
												error, "", null });
									}
								}
								for (Object[] info : colVerifys) {
									String error = null;
									DisTemplateColumn col = (DisTemplateColumn) info[0];
									String content = (String) info[1];
									String type = (String) info[2];
									try {
										if ("script".equals(type)) {
											error = (String) Engine.express(
													content, vars);
										} else if ("regex".equals(type) && vars.get(col.getColumnId()) != null) {
											// Regex checks run only on non-null values and must
											// match the whole text.
											Pattern pattern = Pattern
													.compile(content);
											Matcher matcher = pattern
													.matcher(String.valueOf(vars.get(col
															.getColumnId())));
											if (!matcher.matches()) {
												error = info[3]
														+ "不正确！";
											}
										} else if ("service".equals(type)) {
											BaseVerify bv = (BaseVerify) applicationContext
													.getBean(content);
											error = bv.verify(vars,
													col.getColumnId());
										}
									} catch (Exception e) {
										error = "列["
												+ col.getColumnId()
												+ "]["
												+ (String) info[1]
												+ "]解析失败,请联系管理员 ！";
										logger.error(error, e);
									}

									if (!StringUtil.isBlank(error)) {
										// {0} in a message becomes the column's display name.
										error = error.replaceAll("\\{0\\}",col.getColNameOrId());
										verifyResult
												.add(new Object[] { templateId,
														dataDate, bankId,
														userId,
														dataKey.toString(),
														error, col.getColumnId(), null });
									}
								}
								// Inserted from inside the row callback so the buffer never grows
								// past 5000.
								if (5000 <= verifyResult.size()) {
									JdbcSupportDAO.getJdbcTemplate()
											.batchUpdate(insertVerify,
													verifyResult);
									verifyResult.clear();
								}
							}
						});
				if (verifyResult.size() > 0) {
					JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertVerify,
							verifyResult);
					verifyResult.clear();
				}
				onlineLogService.insertOnlineLog(
						threadId,
						"执行java扩展校验完成,模板：" + templateId
								+ ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null)
								+ "："
								+ dataDate, userId);
			}

			/*
			 * 执行存储过程校验
			 */
			String verifySp = template.getVerifySp();
			if (!StringUtil.isBlank(verifySp)) {
				onlineLogService.insertOnlineLog(
						threadId,
						"开始执行存储过程校验,模板：" + templateId
								+ ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null)
								+ "："
								+ dataDate, userId);

				// The stored procedure receives bank, date and user as bound parameters.
				JdbcSupportDAO.getJdbcTemplate().execute(
						"call " + verifySp + "(?,?,?)",
						new CallableStatementCallback<Object>() {
							@Override
							public Object doInCallableStatement(CallableStatement cs)
									throws SQLException {
								cs.setString(1, bankId);
								cs.setString(2, dataDate);
								cs.setString(3, userId);
								cs.execute();
								return null;
							}
						});

				onlineLogService.insertOnlineLog(
						threadId,
						"执行存储过程校验完成,模板：" + templateId
								+ ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq", null, "数据日期", null)
								+ "："
								+ dataDate, userId);
				
			}

			/*
			 * 执行规则校验
			 */
			List<Rule> ruleList = ruleMapper.queryRule();
			Map<String, Rule> ruleMap = new HashMap<String, Rule>();
			for (Rule rule : ruleList) {
				ruleMap.put(rule.getRuleId(), rule);
			}
			List<Map<String,String>> vcList;
			//根据[校验类型]运行对应的校验配置	
			if(StringUtil.isNotBlank(verifyType)){
				Map<String,String> vcParams = new HashMap<String, String>();
				vcParams.put("templateId", templateId);
				vcParams.put("ssId", template.getSsId());
				// With a verify type, only configs whose TABS_VERIFY_FLAG is in that value are
				// run.
				vcParams.put("f.TABS_VERIFY_FLAG:in", verifyType);
				vcList= ruleMapper.queryVerifyConfigByType(vcParams);
			}else{
				vcList= ruleMapper.queryVerifyConfig(templateId,template.getSsId());
			}
			
			Rule rule;
			String tsql;
			for (Map<String,String> vcMap : vcList) {
				rule = ruleMap.get(dbType + "."
						+ vcMap.get("RULE_ID"));
				if (rule == null){
					rule = ruleMap.get(vcMap
							.get("RULE_ID"));
				}
				if (rule == null) {
					logger.error(
							"",
							new JesMetaDataDefineException("模板:["
									+ templateId + "]列:["
									+ vcMap.get("COL_ID")
									+ "] 的Rule设置不正确，或Rule信息定义不正确"));
					continue;
				}
				if(StringUtil.isEmpty(vcMap.get("FILTER_SQL"))){
					vcMap.put("FILTER_SQL", " 1=1 ");
				}
				
				String demoSql = StringUtil.makeTruthString(rule.getDomeSql(), vcMap);
				// DATA_KEY is computed in SQL from the key columns, so each failing row gets its
				// own key. The bound values are seven insert values plus bank and date for the
				// filter.
				tsql = insertVerHead + " SELECT ?,?,?,?,"
						+ noAliasKeyFilter + ",?,?,?"
						+ " FROM " + tabName + " WHERE (" + demoSql
						+ ") and " + filter;

				tsql = StringUtil.makeTruthString(tsql, paramMap);
				try {
					onlineLogService.insertOnlineLog(
							threadId,
							"开始执行校验,模板：" + templateId + ","
									+ "机构号："
									+ bankId
									+ ","
									+ MessagesSupport.getMessage(
											"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
											null, "数据日期", null) + "："
									+ dataDate + ",校验规则："
									+ rule.getRuleName()
									+ ",规则编号："
									+ vcMap.get("RULE_IMP_ID"), userId);

					JdbcSupportDAO.getJdbcTemplate().update(tsql,
							new Object[] { templateId, dataDate, bankId,
									userId, vcMap.get("RULE_DES"), vcMap.get("COL_ID"),
									vcMap.get("RULE_IMP_ID"), bankId, dataDate });

				} catch (Exception e) {
					logger.error("", e);
					// The exception reaches the outer catch, which returns -1 without running the
					// later rules.
					throw e;
				}
				onlineLogService.insertOnlineLog(
						threadId,
						"执行校验,模板：" + templateId + ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
										null, "数据日期", null) + "："
								+ dataDate + ",校验规则："
								+ rule.getRuleName()
								+ ",规则编号："
								+ vcMap.get("RULE_IMP_ID")
								+ ",完成！", userId);
			}

			/*
			 * 更新校验状态
			 */
			String existsSql;
			// Three values for the exists subquery, then bank and date for the filter; with a
			// verify type, the type is bound first.
			Object[] statusParams = new Object[] { templateId, bankId, dataDate, bankId, dataDate };
			//根据[校验类型]更新对应的校验合格标识	
			if(StringUtil.isNotBlank(verifyType)){
				existsSql = "SELECT 1 FROM dis_verify_info i " +
						"left join dis_verify_config c on i.RULE_IMP_ID=c.RULE_IMP_ID  WHERE " +
						"(i.RULE_IMP_ID is null or (c.TABS_VERIFY_FLAG = ? or c.TABS_VERIFY_FLAG IS NULL) ) " +
						"and i.TEMPLATE_ID=? AND i.INST_ID=? AND i.DATA_DATE=? AND i.DATA_KEY="+keyFilter;
				statusParams = new Object[] { verifyType, templateId, bankId, dataDate, bankId, dataDate };

			}else {
				existsSql = "SELECT 1 FROM dis_verify_info WHERE TEMPLATE_ID=? AND INST_ID=? AND DATA_DATE=? AND DATA_KEY="
				+ keyFilter;
			}
			String statusColumn = "DIS_VERIFY_STATUS";
			//默认使用DIS_VERIFY_STATUS标记状态，当校验类型是OUTER时，并且找到有OUTER的字段,则使用DIS_VERIFY_OUTER标记DIS_VERIFY_OUTER
			if(StringUtil.isNotBlank(verifyType) && verifyType.indexOf("OUTER")>-1){
				// An OUTER verify type writes DIS_VERIFY_OUTER when the template has that column.
				if(template.getColumn("DIS_VERIFY_OUTER")!=null)
				statusColumn = "DIS_VERIFY_OUTER";
			}
			StringBuilder recordNoPassSql, recordPassSql;
			// SQL Server gets no alias, so the t. prefixes in the subquery become the table name.
			if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
				existsSql = existsSql.replaceAll("t\\.", tabName + ".");
				recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
						.append("  SET ").append(statusColumn).append("='NOPASS' WHERE EXISTS (")
						.append(existsSql).append(") and (").append(statusColumn)
						.append(" <>'NOPASS' or ").append(statusColumn)
						.append(" is null) AND ").append(filter);
				recordPassSql = new StringBuilder("UPDATE ").append(tabName)
						.append("  SET ").append(statusColumn).append("='PASS' WHERE NOT EXISTS (")
						.append(existsSql).append(") and (").append(statusColumn)
						.append(" <>'PASS' or ").append(statusColumn)
						.append(" is null) AND ").append(filter);
			} else {
				// The alias t lets keyFilter's t. prefixes refer to the updated row inside the
				// exists subquery.
				recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
						.append(" t SET ").append(statusColumn).append("='NOPASS' WHERE EXISTS (")
						.append(existsSql).append(") and (").append(statusColumn)
						.append(" <>'NOPASS' or ").append(statusColumn)
						.append(" is null) AND ").append(filter);
				recordPassSql = new StringBuilder("UPDATE ").append(tabName)
						.append(" t SET ").append(statusColumn).append("='PASS' WHERE NOT EXISTS (")
						.append(existsSql).append(") and (").append(statusColumn)
						.append(" <>'PASS' or ").append(statusColumn)
						.append(" is null) AND ").append(filter);
			}
			onlineLogService.insertOnlineLog(
					threadId,
					"开始批量更新数据校验状态,模板：" + templateId + ","
							+ "机构号："
							+ bankId
							+ ","
							+ MessagesSupport.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
									null, "数据日期", null) + "：" + dataDate, userId);
			// Each update touches only rows whose status must change.
			JdbcSupportDAO.getJdbcTemplate().update(
					recordNoPassSql.toString(),
					statusParams);
			JdbcSupportDAO.getJdbcTemplate().update(
					recordPassSql.toString(),
					statusParams);
			// Buffer templates with a target filter: rows that fail it are set to NOPASS, and one
			// summary failure is recorded.
			if(!StringUtil.isBlank(template.getTargetFilter()) && StringUtil.isY(template.getBufferFlag())){
				
				Map<String,String> bankParams = new HashMap<String, String>();
				bankParams.put("BANK_ID", bankId);
				String targetFilter = StringUtil.makeTruthString(template.getTargetFilter(), bankParams);
				String filerPassSql=null;
				int filerCount = 0;
				String theKeyFilter = "";
				if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					// keyFilter is split at the concat separators into per-key equalities, e.g.
					// "t.A||','||t.B" becomes "t.A=b.A AND t.B=b.B AND ". The MySQL CONCAT form
					// has no such separator, so it becomes one equality between the two CONCATs.
					for(String c :keyFilter.split("\\+','\\+")){
						theKeyFilter += c+"="+c.replaceAll("t\\.", "b.")+" AND ";
					}
				}else{
					for(String c :keyFilter.split("\\|\\|','\\|\\|")){
						theKeyFilter += c+"="+c.replaceAll("t\\.", "b.")+" AND ";
					}
				}
				
				if(isMysql){
					// MySQL reads the same table through a derived table b, since it does not
					// allow a plain subquery on the table being updated. There are six bound
					// values for the three filters.
					filerPassSql = "UPDATE "+tabName+" t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS " +
							"(SELECT 1 FROM (SELECT * FROM "+tabName+" WHERE "+filter+") b WHERE "+theKeyFilter+filter+" AND "+targetFilter+") AND "+filter+"";

					filerCount = JdbcSupportDAO.getJdbcTemplate().update(filerPassSql,
										new Object[] { bankId, dataDate, bankId ,dataDate ,bankId, dataDate });
				}else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					theKeyFilter = theKeyFilter.replaceAll("b\\.", "");
					theKeyFilter = theKeyFilter.replaceAll("t\\.", tabName + ".");
					filerPassSql = "UPDATE "+tabName+" SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS " +
							"(SELECT 1 FROM "+tabName+" WHERE "+theKeyFilter+filter+" AND "+targetFilter+") AND "+filter+"";

					filerCount = JdbcSupportDAO.getJdbcTemplate().update(filerPassSql,
									new Object[] { bankId, dataDate, bankId ,dataDate });
				
				}else{
					// Other databases drop b., so the unaliased subquery's columns are compared
					// against the outer t row.
					theKeyFilter = theKeyFilter.replaceAll("b\\.", "");
					filerPassSql = "UPDATE "+tabName+" t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS " +
							"(SELECT 1 FROM "+tabName+" WHERE "+theKeyFilter+filter+" AND "+targetFilter+") AND "+filter+"";

					filerCount = JdbcSupportDAO.getJdbcTemplate().update(filerPassSql,
											new Object[] { bankId, dataDate, bankId ,dataDate });
					
				}		
				
				//插入这批数据
				if(filerCount>0){
					 // The summary record has an empty DATA_KEY and uses the template's filter
					 // text when one is set.
					 String filterBrief = template.getFilterBrief();
					 JdbcSupportDAO.getJdbcTemplate().update(insertVerify, new Object[] { templateId, dataDate, bankId,
							 userId, "",StringUtil.isBlank(filterBrief)?"有【"+filerCount+"】条数据不符合模板设置抽取数据过滤条件！":filterBrief, "", null});
				}
				
				onlineLogService.insertOnlineLog(
						threadId,
						"批量更新数据校验状态完成,模板：" + templateId + ","
								+ "机构号："
								+ bankId
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
										null, "数据日期", null) + "：" + dataDate, userId);
			}
		
			onlineLogService.insertOnlineLog(
					threadId,
					"开始更新任务校验状态,模板：" + templateId + ","
							+ "机构号："
							+ bankId
							+ ","
							+ MessagesSupport.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
									null, "数据日期", null) + "：" + dataDate, userId);

			
			// Task-level statuses come from counts of recorded failures by kind for this template,
			// date and bank.
			List<Map<String,Object>> result = disDataWriteAndSubMapper.getVerifyResultStatistics(templateId, dataDate, bankId);
			if(result.size()>0&&result.get(0)!=null){
				Map<String,Object> statRow = result.get(0); 
				
				int innerCount = statRow.get("INNER_COUNT")==null?0:((Number)statRow.get("INNER_COUNT")).intValue();
				int outerCount = statRow.get("OUTER_COUNT")==null?0:((Number)statRow.get("OUTER_COUNT")).intValue();
				int warnCount = statRow.get("WARN_COUNT")==null?0:((Number)statRow.get("WARN_COUNT")).intValue();
				String innerStatus =  innerCount<=0?"PASS":"NOPASS";
				String outerStatus = outerCount<=0?"PASS":"NOPASS";
				String warnStatus  = warnCount<=0?"PASS":"NOPASS";
				String rptStatusSql = "update dis_task_inst_status set VERIFY_STATUS='"+innerStatus+"',VERIFY_OUTER='"+outerStatus +"',WARN_STATUS='"+warnStatus+"' where REPORT_ID=? AND INST_ID=? AND DATA_DATE=? ";
				JdbcSupportDAO.getJdbcTemplate().update(rptStatusSql,
						new Object[] { templateId,bankId, dataDate });
				excuteSum = innerCount+outerCount;//warnCount不做失败记录，只作为提醒
			}else{
				// No statistics row means all three task statuses are PASS.
				String rptStatusSql = "UPDATE dis_task_inst_status SET VERIFY_STATUS=?,VERIFY_OUTER='PASS', WARN_STATUS='PASS'" +
						" WHERE REPORT_ID=? AND INST_ID=? AND DATA_DATE=? ";
				JdbcSupportDAO.getJdbcTemplate().update(
						rptStatusSql,
						new Object[] { "PASS",
								templateId,bankId, dataDate });
				
			}
			
		
			//更新警告是状态
			if(template.getColumn("DIS_WARN_STATUS")!=null){
				//没有警告，但是未检测，标识为PASS

				
				existsSql = "SELECT 1 FROM dis_verify_info WHERE ( exists (SELECT 1 from dis_verify_config c where c.RULE_IMP_ID = dis_verify_info.RULE_IMP_ID and (c.RULE_TYPE='WARN' )) ) and TEMPLATE_ID=? AND INST_ID=? AND DATA_DATE=? AND DATA_KEY="
						+ keyFilter;
				// Rows with a WARN failure get DIS_WARN_STATUS NOPASS and the others PASS; this
				// runs only for templates that have that column.
				if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					existsSql = existsSql.replaceAll("t\\.", tabName + ".");
					recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
							.append("  SET DIS_WARN_STATUS='NOPASS' WHERE EXISTS (")
							.append(existsSql).append(") and (DIS_WARN_STATUS <>'NOPASS' or DIS_WARN_STATUS is null) AND ").append(filter);
				
					recordPassSql = new StringBuilder("UPDATE ").append(tabName)
							.append("  SET DIS_WARN_STATUS='PASS' WHERE NOT EXISTS (")
							.append(existsSql).append(") and (DIS_WARN_STATUS <>'PASS' or DIS_WARN_STATUS is null) AND ").append(filter);
			
				} else {
					recordNoPassSql = new StringBuilder("UPDATE ").append(tabName)
							.append(" t SET DIS_WARN_STATUS='NOPASS' WHERE EXISTS (")
							.append(existsSql).append(") and (DIS_WARN_STATUS <>'NOPASS' or DIS_WARN_STATUS is null) AND ").append(filter);
					
					recordPassSql = new StringBuilder("UPDATE ").append(tabName)
							.append(" t SET DIS_WARN_STATUS='PASS' WHERE NOT EXISTS (")
							.append(existsSql).append(") and (DIS_WARN_STATUS <>'PASS' or DIS_WARN_STATUS is null) AND ").append(filter);
				}
				// Bound values: template, bank and date for the subquery, then bank and date for
				// the filter.
				JdbcSupportDAO.getJdbcTemplate().update(
						recordNoPassSql.toString(),
						new Object[] { templateId, bankId, dataDate, bankId,
								dataDate });
				JdbcSupportDAO.getJdbcTemplate().update(
						recordPassSql.toString(),
						new Object[] { templateId, bankId, dataDate, bankId,
								dataDate });
			
			}

			onlineLogService.insertOnlineLog(
					threadId,
					"批量更新任务校验状态完成,模板：" + templateId + ","
							+ "机构号："
							+ bankId
							+ ","
							+ MessagesSupport.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
									null, "数据日期", null) + "：" + dataDate, userId);
		
			
		} catch (Exception e) {
			// Any failure returns -1; statuses written before it stay as they are.
			logger.error("校验运行失败！", e);
			return -1;
		}
		
		return excuteSum;
	}

	
	
	
	
	/**
	 * 获取需要校验的业务主键字段等信息 适用于所有数据库
	 * @param columnList
	 * @param keyFilterSb
	 * @param colVerifys
	 * @param isMysql
	 */
	private void prepareVerifyInfo(List<DisTemplateColumn> columnList,StringBuilder keyFilterSb,List<Object[]> colVerifys,boolean isMysql){
		// DIS_VALIDATION entries give the check kind in V1, the regex or bean name in V2 and a
		// label in value.
		Map<String, Map<String, String>> dictMap = dictionaryService
				.getDictMapFromCache("DIS_VALIDATION");
		for (DisTemplateColumn col : columnList) {
			String colId = col.getColumnId();
			String script = col.getVerifyScript();
			if(!StringUtil.isBlank(script)){//脚本描述
				colVerifys.add(new Object[] {col,script,"script"});
			}
			
			String verifyType = col.getVerifyType();//字典DIS_VALIDATION
			if(!StringUtil.isBlank(verifyType)){
				Map<String,String> map = dictMap.get(verifyType);
				if("regex".equals(map.get("V1"))){//存入正则表达式
					String beanName = map.get("V2");
					if(!StringUtil.isBlank(beanName)){
						colVerifys.add(new Object[] {col,beanName,"regex",map.get("value")});
					}
				}else if("service".equals(map.get("V1"))){//存入service bean名称
					String beanName = map.get("V2");
					if(!StringUtil.isBlank(beanName)){
						colVerifys.add(new Object[] {col,beanName,"service"});
					}
				}
			}
			// Builds a SQL key expression that yields the same comma-joined DATA_KEY as the Java
			// checks.
			if(col.businessKey()){
				if(isMysql){
					keyFilterSb.append(",',',t.").append(colId);
				}else{
					if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
						if("D".equals(col.getValueType()) || "N".equals(col.getValueType())){
							// Numeric keys are cast to varchar, so + joins text.
							keyFilterSb.append(" cast(t.").append(colId).append(" as varchar)   +','+");
						}else{
							keyFilterSb.append("t.").append(colId).append("+','+");
						}
					}else{ 
						keyFilterSb.append("t.").append(colId).append("||','||");
					}
					
				}	
			}
		}
		if(isMysql){
			// MySQL: keys A and B build ",',',t.A,',',t.B"; removing the first five characters and
			// wrapping gives "CONCAT(t.A,',',t.B)".
			keyFilterSb.delete(0, 5).insert(0, "CONCAT(").append(")");
		}else{
			if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
				// SQL Server drops the trailing "+','+" (5 characters) and others the trailing
				// "||','||" (7 characters), giving e.g. "t.A||','||t.B".
				keyFilterSb.delete(keyFilterSb.length()-5, keyFilterSb.length());
			}else{
				keyFilterSb.delete(keyFilterSb.length()-7, keyFilterSb.length());
			}
			
		}
	}
	
	public int getVerifyInfoCount(String templateId,String bankId,String dataDate,String dataKey){
		// Count of recorded failures for one template, bank, date and data key, for paging.
		return disDataWriteAndSubMapper.getVerifyInfoCount(templateId, bankId, dataDate, dataKey);
	}
	
	public List<Map<String,String>> getVerifyInfoPagging(int start,int limit,String templateId,String bankId,String dataDate,String dataKey){
		// RowBounds passes the offset start and the limit to the mapper query.
		return disDataWriteAndSubMapper.getVerifyInfoPagging(templateId, bankId, dataDate, dataKey,  new RowBounds(start, limit));
	}
	
	private void clearTempTable(Boolean isImportTemp,String tempTName,String threadId){
		// Private staging tables are dropped; the shared one is only emptied.
		if(isImportTemp){//采用独立临时表 则直接删除该表
			dropTempTable(tempTName, threadId);
		}else{
			// The shared staging table is emptied so the next upload starts clean.
			JdbcSupportDAO.getJdbcTemplate().update("delete from "+tempTName);
			onlineLogService.insertOnlineLog(threadId, "清空临时存储空间：[" + tempTName + "]的数据", LoginManager.getUserId());
		}
	}
	
	public List<Map<String,String>> getTtIdAndTtName(String ssId,String flowId,String stepId,String userId,String instId,String departId){
		List<Map<String,String>> templateList = disDataWriteAndSubMapper.getTtIdAndTtName(ssId,flowId,stepId,userId,instId,departId);
		
		for(Map<String,String> temp : templateList){
			String templateName = temp.get("TEMPLATE_NAME");
			temp.put("TEMPLATE_NAME", templateName);
		}
		
		return (templateList);
	}
	
	public List<Map<String,String>> getTtIdAndTtName2(String ssId,String flowId,String stepId,String userId,String instId,String departId){
		List<Map<String,String>> templateList = disDataWriteAndSubMapper.getTaskListNoPaging(ssId,stepId,userId,flowId);
		
		for(Map<String,String> temp : templateList){
			// TT_NAME becomes "<name>|<DATA_DATE>".
			String templateName = temp.get("TT_NAME")+"|"+temp.get("DATA_DATE");
			temp.put("TT_NAME", templateName);
		}
		
		return (templateList);
	}
	
	public String getExtendsButton(String templateId){
		String sql ="select SCRIPT_CONTENT from jes_script where res_id='PROCEDURE' and SS_ID='DIS' and FOR_WHAT='EXTENDBUTTON4DIS'";
		String buttonStr = "";
		try{
			// queryForObject needs exactly one row; any failure returns an empty string.
			buttonStr = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, null, String.class);
		}catch(Exception e){
			return "";
		}
		if(StringUtil.isEmpty(buttonStr)){
			return "";
		}else{
			// The button is returned only for template ids found in EAST2.EAST2_CHECK_BALANCE,
			// tested as a substring.
			if(JesConfig.getConfigValue("EAST2.EAST2_CHECK_BALANCE", "0000").indexOf(templateId)!=-1){
				return buttonStr;
			}
		}
		return "";
	}
	
	
	public Map<String, Object> getConvertValueMap(MultiValueMap<String, Object> params) {
		 Map<String, Object> tMap=new HashMap<String, Object>();
		for (Map.Entry<String, List<Object>> entry : params.entrySet()) {
			String tval ="";
			String key=entry.getKey();
			List<Object> val = entry.getValue();
			 
			// Several values are joined with commas, e.g. [a, b] gives "a,b"; a single value is
			// kept as its object.
			if(val.size()>1){
				for (Object v1 : val) {
					tval=tval+v1+",";
				}
				tMap.put(key, tval.substring(0, tval.length()-1));
				continue;
			}
			tMap.put(key, val.get(0));
		}
		return tMap;
	}
	
	public List<Map<String,String>> getAuthInstList(String ssId,String flowId,String stepId,String userId,String ttId){
		List<Map<String,String>> instList = disDataWriteAndSubMapper.getAuthInstNoPaging(ssId,stepId,userId,ttId,flowId);
		Map<String, Inst> instMap = Login.getCachedBank(instMapper);
		for(Map<String,String> instRow:instList){
			Inst inst = instMap.get(instRow.get("STEP_INST_ID"));
			// instName is "[id]name", taken from the cached bank map.
			instRow.put("instName","["+inst.getInstId()+"]"+inst.getInstName());
		}
		return instList;
	}
	
	
	/**
	 * 获取模板中各列位置对应的列定义
	 * @param trow
	 * @param cols
	 * @return
	 */
	private Map<Integer,DisTemplateColumn> getColMap(Row trow,List<DisTemplateColumn> cols){
		Map<String,DisTemplateColumn> colMap = new HashMap<String,DisTemplateColumn>();
		Map<Integer,DisTemplateColumn> resultMap = new HashMap<Integer,DisTemplateColumn>();
		for(DisTemplateColumn col:cols){
			colMap.put(col.getColumnId(), col);
			
		}
		// Header positions map to template columns by id; an unknown id maps to null and blank
		// headers are left out.
		for(int i=0;i<trow.getLastCellNum();i++){
			Cell cell = trow.getCell(i);
			String cellValue = Poi4ExcelUtil.getCellValue(cell);
			if(StringUtil.isNotBlank(cellValue)){
				resultMap.put(i, colMap.get(cellValue));
			}
		}
		return resultMap;
	}
	/**
	 * Applies the sub-sheet cell rules: editable C columns with an init value take that value,
	 * then combo and treepicker text is cut to its key, e.g. "[01]East" becomes "01".
	 */
	public String disposeCellValue(String bankId,String dataDate,DisTemplateColumn col,String initValue,String v){
		if("C".equals(col.getValueType())){//可编辑时赋初值
			InitValueTool tool  = new InitValueTool(bankId, dataDate, col.getItemTypeArguments());
			if(StringUtil.isNotEmpty(initValue) && StringUtil.isY(col.getEditable())){
				v = 
			 tool.getInitValue(initValue);}
		}
         //如果是下拉框，只取业务主键值
		if("combo".equals(col.getItemType())&&!StringUtil.isBlank(col.getItemTypeArguments()))
			if(1 < v.indexOf("]"))
				v = v.substring(1,v.indexOf("]"));
		//如果是下拉树，只取业务主键值
		if("treepicker".equals(col.getItemType())&&!StringUtil.isBlank(col.getItemTypeArguments()))
			if(1 < v.indexOf("]"))
				v = v.substring(1,v.indexOf("]"));
		return v;
	}
	
	private List<Entry<String,String>> getHeadColsList(DisTemplateInfo info){
		// Pairs of column id and display name, in template order.
		List<Entry<String,String>> headCols = new LinkedList<Entry<String,String>>();
		for(DisTemplateColumn col:info.getDisTemplateColumn()){
			headCols.add(new Entry<String,String>(col.getColumnId(), col.getColumnName()));
		}
		return headCols;
	}
	
	private String getQueryCols(List<Entry<String,String>> entryList,String prefix){
		StringBuffer sb = new StringBuffer();
		for(Entry<String,String> entry:entryList){
			sb.append(prefix);
			sb.append(entry.getKey());
			sb.append(",");
		}
		String cols = sb.toString();
		// Drops the trailing comma: prefix b. and columns A and B give "b.A,b.B".
		cols = cols.substring(0, cols.lastIndexOf(","));
		return cols;
	}
	
	public void exportTemplateBySub(String templateId,String querySql,HttpServletResponse response) throws IOException{
		StringBuffer queryBufferSql = new StringBuffer();
		List<DisTemplateInfo> tempNameL = new ArrayList<>();  //用于记录，生成的EXCEL，最后之需要将路径下的所有文件返回
		
		DisTemplateInfo info = commonService.getTemplate(templateId);
		// Rows are ordered by business keys in the main query and in every sub query.
		List<DisTemplateColumn> businessKeys = info.getBussinessKey();  //排序字段
		List<Entry<String,String>> headCols = getHeadColsList(info);  //表头定义,  {"name","姓名"}
		
		String filePath = EXPORT_PATH_NAME ;
		// The main file is named by the template id, the name writeResponse reads back.
		String mainFilePath = filePath + File.separator + info.getTemplateId();  //主表文件名
		String whereSql = " where 1=1 " + querySql; //查询条件
		String orderFiled  = orderSql(businessKeys, "b.");
		String orderSql = " order by " + orderFiled; //排序
		
		queryBufferSql.append("select ");
		queryBufferSql.append(getQueryCols(headCols, "b."));
		// Reads from info.getTableName() aliased b; querySql is appended after "where 1=1".
		queryBufferSql.append(" from ").append(info.getTableName()).append(" b ");
		queryBufferSql.append(whereSql);
		queryBufferSql.append(orderSql);
		
		BigExcelExportByTemplate exportUtil = new BigExcelExportByTemplate(queryBufferSql.toString(), info, headCols);
		exportUtil.exportTemplate(mainFilePath);
		tempNameL.add(info);
		
		for(DisTemplateColumn subCol : info.getSublistCols() ){   //遍历子列表
			String[] templateIds = subCol.getItemTypeArguments().split(",");
			for(String subTempateId : templateIds){
				DisTemplateInfo subInfo = commonService.getTemplate(subTempateId);//获取子表对象
				String subFilePath = filePath  + File.separator + subInfo.getTemplateId();  //子表文件名
				List<Entry<String,String>> subHeadCols = getHeadColsList(subInfo);  //子表表头定义,  {"name","姓名"}
				String subCols = getQueryCols(subHeadCols, "a.");
				// For V3 "${A}_${B}": the first replace gives "${A,'_',b.B}", the second
				// "b.A,'_',b.B}", the last "b.A,'_',b.B". FuncJdbcUtil.concat then joins the three
				// parts.
				String v3 = StringUtil.isBlank(subCol.getV3()) ? "" : subCol.getV3().replaceAll("\\}_\\$\\{", ",'_',b.").replaceAll("\\$\\{", "b.").replaceAll("\\}", "");
				v3 = FuncJdbcUtil.concat(v3.split(","));
				// The concatenation is used only when V3 contains "$"; otherwise the main column
				// b.<columnId> is the link.
				String subKey = StringUtil.isNotBlank(subCol.getV3())&&subCol.getV3().contains("$")? v3 :("b."+subCol.getColumnId());//关联关系
				// Child rows join the main rows on SUBLIST_KEY and reuse the main filter and
				// order, so they come out in main-row order.
				String subCondition = " a join " + info.getTableName()
				     + " b  on a.SUBLIST_KEY = "
				     + subKey
				     + whereSql + orderSql; 
				StringBuffer subQuerySql = new StringBuffer();
				subQuerySql.append("select ");
				subQuerySql.append(subCols);
				subQuerySql.append(" from ").append(subInfo.getTableName());
				subQuerySql.append(subCondition);
				
				exportUtil = new BigExcelExportByTemplate(subQuerySql.toString(), subInfo, subHeadCols);
				exportUtil.exportTemplate(subFilePath);
				tempNameL.add(subInfo);
			}
		}
		
		// One template gives a bare xlsx, several a zip.
		writeResponse(filePath,info.getTemplateName(), response, tempNameL);
	}
	
	private String orderSql(List<DisTemplateColumn> columnList,String prefix){
		StringBuffer sb = new StringBuffer();
		for(DisTemplateColumn col : columnList){
			sb.append(prefix);
			sb.append(col.getColumnId());
			sb.append(",");
		}
		String cols = sb.toString();
		cols = cols.substring(0, cols.lastIndexOf(","));
		return cols;
	}
	
	/**
	 * 按模板导出业务数据
	 * @param templateId 模板编号
	 * @param params 下载时传递参数(合法日期等信息)
	 * @param response 
	 * @param tableName1 表名
	 * @param isSource 是否监管录入
	 */
	public void exportByToTemplate(String templateId,Map<String,String> params,HttpServletResponse response,String tableName1,final boolean isSource){
		final DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		final int rowAccess = (int) JesConfig.getConfigValue(templateInfo.getSsId() + ".ROW_ACCESS_WINDOW_SIZE", SXSSFWorkbook.DEFAULT_WINDOW_SIZE);
		final String tableName = StringUtil.isBlank(tableName1)?templateInfo.getBussinessTName():tableName1;
		String ssId = templateInfo.getSsId();
		final List<String> tempNameL = new ArrayList<>();     //用于记录，生成的EXCEL，最后之需要将路径下的所有文件返回
		new File(EXPORT_PATH_NAME).mkdirs();
		// Templates backed by a stored Excel template are filled into copies of it; others fall
		// through to export.
		if(templateInfo.isExcelTpl()){
			try {
				final Workbook source = commonService.getWorkbook(templateInfo);
				// A template without a stored workbook exports nothing.
				if(source == null){
					return;
				}
				final String targetSql = StringUtil.isBlank(params.get("targetSql")) ? "" : " and " + params.get("targetSql");
				int maxRowNum = (int) JesConfig.getConfigValue(ssId + ".SINGLE_FILE_EXPORT_NUM", SpreadsheetVersion.EXCEL97.getLastRowIndex() - 2);
				String sql = JdbcUtil.makeSqlCondition(params,"select * from "+tableName + " where (DIS_OPERATE_FLAG is null or DIS_OPERATE_FLAG <> 'D')" + targetSql );
				final int maxRow = (int) JesConfig.getConfigValue(ssId+".MAX_EXPORT_NUM", -1L);
				// Row 0 of <define> holds the column id for each sheet column.
				Sheet define = source.getSheet("<define>");
				if(define ==null){
					logger.error("ssId:"+ssId+"m模板id："+templateId+"自定义Excel的模板错误！！！");
					return;
				}
				final Row row = define.getRow(0);
				
				
				SXSSFWorkbook wb = JdbcSupportDAO.getJdbcTemplate().query(sql,  new ResultSetExtractor<SXSSFWorkbook>() {
					public SXSSFWorkbook extractData(ResultSet rs)throws SQLException, DataAccessException {
						int startRowNum = templateInfo.getStartRowNum();//第几行开始写值
						int rowNum = startRowNum;
						int exportNum = 1;
						SXSSFWorkbook wb = new SXSSFWorkbook(rowAccess);
						// The template's sheets are copied into a streaming workbook and its
						// second sheet is removed, leaving the first as the data sheet.
						Poi4ExcelUtil.copySheet(wb, source);
						wb.removeSheetAt(1);
						CellStyle textStyle=wb.createCellStyle();     //文本格式
						CellStyle blueTextStyle=wb.createCellStyle(); //填报文本格式
						CellStyle blueStyle=wb.createCellStyle();     //填报非文本格式
						CellStyle notEditTextStyle=wb.createCellStyle();//不可编辑文本格式
						CellStyle notEditStyle=wb.createCellStyle();//不可编辑非文本格式
						setStyle(wb,textStyle,blueTextStyle,blueStyle,notEditTextStyle,notEditStyle);
						wb.setSheetName(0, tableName);
						// Adds dictionary drop-downs for combo columns.
						setSheetStyle(wb, row, maxRowNum, templateInfo, tableName, blueTextStyle, notEditTextStyle);
						while(rs.next()){
							// Rollover after maxRowNum data rows per file, counted from
							// startRowNum.
							if(rowNum == maxRowNum+startRowNum){
								rowNum = startRowNum;
								writeWorkbook(wb, tempNameL);
								wb = new SXSSFWorkbook(rowAccess);
								Poi4ExcelUtil.copySheet(wb, source);
								wb.removeSheetAt(1);
								textStyle=wb.createCellStyle();
								blueTextStyle=wb.createCellStyle();
								blueStyle=wb.createCellStyle();
								notEditTextStyle=wb.createCellStyle();
								notEditStyle=wb.createCellStyle();
								setStyle(wb,textStyle,blueTextStyle,blueStyle,notEditTextStyle,notEditStyle);
								wb.setSheetName(0, tableName);
								setSheetStyle(wb, row, maxRowNum, templateInfo, tableName, blueTextStyle, notEditTextStyle);
							}
							createTemplateRow(wb.getSheet(tableName), row, rs, rowNum, templateInfo,textStyle,blueTextStyle,blueStyle,notEditStyle,notEditTextStyle);
							if(maxRow != -1 && maxRow <= exportNum){
								break;
							}
							rowNum++;
							exportNum ++;
						}
						return wb;
					}
				});
				writeWorkbook(wb, tempNameL); //把workbook 写入磁盘
				writeResponse(templateId, params, response, tempNameL, wb);
				return;
			} catch (Exception e) {
				logger.error("", e);
				return;
			}
		}
		// Non-Excel templates use the generic export with the same parameters.
		export(templateId, params, response, ssId, tableName1,isSource);
	
		
	}
	

	
	

	private void createTemplateRow(Sheet sheet, Row defineRow, ResultSet rs,
			int rowNum, DisTemplateInfo templateInfo, CellStyle textStyle,
			CellStyle blueTextStyle, CellStyle blueStyle,
			CellStyle notEditStyle, CellStyle notEditTextStyle) throws SQLException {

		// endColNum is inclusive here.
		int lastCellNum = templateInfo.getEndColNum();
		Row row = sheet.createRow(rowNum);
		//循环所有列（不按恩模板循环）
		for (int c = 0; c <= lastCellNum; c++) {
			//取模板列信息
			Cell defineCell = defineRow.getCell(c);
			String columnId = Poi4ExcelUtil.getCellValue(defineCell);
			if (StringUtil.isBlank(columnId))
				continue;

			Cell cell = row.createCell(c);
			
			// 逐个设置单元格值，设置单元格值时判断：列类型是什么？值类型是什么？
			Object v = rs.getObject(columnId);
			DisTemplateColumn col = templateInfo.getColumn(columnId);
			// No value or no matching template column leaves an empty cell.
			if (v == null || col == null)
				continue;

			if ("combo".equals(col.getItemType())
					&& !StringUtil.isBlank(col.getItemTypeArguments())) {// 下拉选项
				Map<String, Map<String, String>> dictMap = dictionaryService.getDictMapFromCache(col.getItemTypeArguments());
				if (dictMap != null) {
					Map<String, String> dict = dictMap.get(v.toString());
					if (dict != null) {
						cell.setCellValue(getItemArg(dict)); // 名称
					} else {
						cell.setCellValue(v.toString());
					}
					
					// 设置列不可编辑 填报样式 --- 非空样式 未填样式 不可编辑样式
					if(!col.nullable()){
						cell.setCellStyle(blueStyle);
					} else if(!col.editable()) {
						cell.setCellStyle(notEditStyle);
					}
				}
			} else if("N".equals(col.getValueType()) || "D".equals(col.getValueType())){//数值类型处理
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
				if(v instanceof Number){
					// Numbers are stored as doubles here, unlike createRow's text form.
					cell.setCellValue(((Number)v).doubleValue());
				} else if (v instanceof String){
					String str = (String)v;
					if(StringUtil.isNumeric(str)){
						cell.setCellValue(new BigDecimal((String)v).doubleValue());
					}else{
						logger.warn("数据值不正常(需要数值):v:" + v + "col:" + col.getColumnId());
						cell.setCellValue(0);
					}
				} else {
					logger.warn("数据类型不正常:v:" + v + "col:" + col.getColumnId());
					cell.setCellValue(0);
				}
				if(!col.nullable()){
					cell.setCellStyle(blueStyle);
				} else if(!col.editable()) {
					cell.setCellStyle(notEditStyle);
				}
				
			} else {
				cell.setCellType(Cell.CELL_TYPE_STRING);
				// 非空列样式
				if (!col.nullable()) {
					cell.setCellStyle(blueTextStyle);
				} else if (col.editable()) {
					// 可编辑可空的列设置文本样式
					cell.setCellStyle(textStyle);
				} else {
					//不可编辑样式
					cell.setCellStyle(notEditTextStyle);
				}
				
				// 填值
				cell.setCellValue(v.toString());
			}

		}
	}

	private void setSheetStyle(Workbook wb, Row defineRow, int maxRowNum, DisTemplateInfo templateInfo, String sheetName, CellStyle buleTextStyle, CellStyle nullTextStyle) {
		int rowNum = templateInfo.getStartRowNum();
		int lastCellNum = templateInfo.getEndColNum();
		Sheet sheet = wb.getSheet(sheetName); //获取指定的sheet
		// 隐藏的字典sheet从第二个sheet开始计数
		int sheetCount = 1;

		for (int c = 0; c < lastCellNum; c++) {// 最后一列不会有翻译
			// 逐列判断是否需要翻译
			Cell defineCell = defineRow.getCell(c);
			String columnId = Poi4ExcelUtil.getCellValue(defineCell);
			if (StringUtil.isBlank(columnId))
				continue;

			DisTemplateColumn col = templateInfo.getColumn(columnId);
			if (col == null)
				continue;

			String itemTypeArguments = col.getItemTypeArguments();
			if ("combo".equals(col.getItemType())
					&& !StringUtil.isBlank(itemTypeArguments)) {
				// 取字典项
				Sheet hideSheet = wb.createSheet(columnId);
				
				List<Map<String, String>> dicts =  dictionaryService.getDictListFromCache(itemTypeArguments);
				if (dicts == null || dicts.size() == 0) {
					Row row = hideSheet.createRow(0);
					Cell cell = row.createCell(0);
					cell.setCellValue("字典项【" + itemTypeArguments + "】没有数据，请联系管理员进行添加！");
				} else {
					wb.setSheetHidden(sheetCount, true);
					
					for (int i = 0; i < dicts.size(); i++) {
						Map<String, String> dict = dicts.get(i);
						Row row = hideSheet.createRow(i);
						Cell cell = row.createCell(0);
						cell.setCellValue(getItemArg(dict));
					}
					
					Name name = wb.createName();
					name.setNameName(columnId);
					name.setRefersToFormula(columnId + "!$A$1:$A$" + dicts.size());
					
					// 设置下拉规则
					DataValidationHelper helper = sheet.getDataValidationHelper();
					DataValidationConstraint constraint = helper
							.createFormulaListConstraint(columnId);
					// Validation spans rows startRowNum to maxRowNum, e.g. a start of 5 with 65533
					// covers rows 5 to 65533.
					CellRangeAddressList regions = new CellRangeAddressList(
							rowNum, maxRowNum, c, c);
					DataValidation dv = helper.createValidation(constraint,
							regions);
					dv.setShowErrorBox(true);
					sheet.addValidationData(dv);
				}
				
				sheetCount++;
			}
		}
	}

	private void setStyle(Workbook wb, CellStyle textStyle,
			CellStyle blueTextStyle, CellStyle blueStyle,
			CellStyle notEditTextStyle, CellStyle notEditStyle) {
		// 设置单元格样式
		textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));// 设置单元格类型为文本

		// 带背景色的文本
		blueTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@")); // 文本
		// Required text cells here use BLUE_GREY fill, while required non-text cells use
		// CORNFLOWER_BLUE.
		blueTextStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.BLUE_GREY.getIndex());
		blueTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		blueStyle
				.setFillForegroundColor(HSSFColor.HSSFColorPredefined.CORNFLOWER_BLUE.getIndex());
		blueStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		// 不可编辑的文本背景
		notEditTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@")); // 文本
		notEditTextStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		notEditTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		// 不可编辑的非文本样式
		notEditStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		notEditStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}
	


	/**
	 * 取得数据List
	 * @param templateInfo 模板信息
	 * @param mp 过滤条件
	 * @param m 系统上下文信息
	 * @param start 开始条数
	 * @param limit 需要条数
	 * @return
	 */
	public List<Map<String, Object>> getDataList(DisTemplateInfo templateInfo,
			Map<String, String> mp, Map<String, String> m, int start, int limit) {
		
		String sql = templateInfo.getSelecteSql();
		
		// Placeholders in the template SQL are filled from m, then filters from mp are added and
		// paging is applied for the current database.
		sql = StringUtil.makeTruthString(sql, m);
		sql = JdbcUtil.makeSqlCondition(mp, sql, true);
		sql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, limit);
		
		List<Map<String, Object>> dataList = null;
		try{
			dataList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		}catch(DataAccessException e){
			logger.error("模板id:" + templateInfo.getTemplateId() + ",配置sql有误", e);
			// The error is logged with the template id and rethrown to the caller.
			throw e;
		}
		return dataList;
	}



	/**
	 * 获取数据条数
	 * @param sql
	 * @param mp 过滤条件
	 * @param m 系统参数
	 * @return
	 */
	public int getDataCount(String sql, Map<String, String> mp, Map<String, String> m) {
		sql = StringUtil.makeTruthString(sql, m);
		sql = JdbcUtil.makeSqlCondition(mp, sql, true);
		
		// Wraps the filtered query to count its rows.
		String countSql = "select count(*) from ( " + sql + " ) t";
		
		return JdbcSupportDAO.getJdbcTemplate().queryForObject(countSql, Integer.class);
	}
	
	public void callProcedureVerify(final String templateId, final String bankId, final String dataDate, String ssId){
		// The procedure name comes from ssId.TOTAL_BANCH_VERIFY_NAME; a blank name means nothing
		// runs.
		String procedureName= JesConfig.getConfigValue(ssId + ".TOTAL_BANCH_VERIFY_NAME","");
		if(StringUtil.isNotBlank(procedureName)){
			// 参数以绑定变量传入存储过程
			JdbcSupportDAO.getJdbcTemplate().execute("{call " + procedureName + "(?,?,?)}",
					new CallableStatementCallback<Object>() {
						public Object doInCallableStatement(CallableStatement cs) throws SQLException, DataAccessException {
							cs.setString(1, templateId);
							cs.setString(2, bankId);
							cs.setString(3, dataDate);
							cs.execute();
							return null;
						}
					});
		}
	}

	
	public List<Map<String, Object>> compareData(String templateId,String bankId,String dataDate){
		DisTemplateInfo template = commonService.getTemplate(templateId);
		List<DisTemplateColumn> list = template.getDisTemplateColumn();
		String tempTName = null;
		String tableName = template.getBussinessTName();
		// Buffer templates compare against the template table, logged templates against
		// dis_log_<id>, and any other template returns null.
		if(StringUtil.isY(template.getBufferFlag())){
			tempTName = template.getTableName();
		}else if(StringUtil.isY(template.getLogStatus())){
			tempTName = "dis_log_" + templateId;
		}else{
			return null;
		}
		StringBuffer  keyWhereSql = new StringBuffer();
		StringBuffer  columnWhereSql = new StringBuffer();
		for(DisTemplateColumn key:list){
			if(key.businessKey()){
				// Key columns form the join between the two tables.
				keyWhereSql.append(new StringBuilder(" and ").append(tempTName).append(".").append(key.getColumnId()).append(" = ").append(tableName).append(".").append(key.getColumnId()).toString());
			}else{
				// Each non-key column adds a difference test, including one side being null. The
				// leading "or" is cut when the clause is used, and "1=0" stands in when no such
				// column exists.
				columnWhereSql.append(new StringBuilder("or ").append(tempTName).append(".").append(key.getColumnId()).append(" <> ").append(tableName).append(".").append(key.getColumnId()).append(" or (").append(tableName).append(".").append(key.getColumnId()).append(" is not null and ").append(tempTName).append(".").append(key.getColumnId()).append(" is null) or (").append(tableName).append(".").append(key.getColumnId()).append(" is null and ").append(tempTName).append(".").append(key.getColumnId()).append(" is not null)").append(" ").toString());
			}
		}
		// "update" rows: business rows whose key matches a compared row with at least one
		// differing value.
		String updateSql = new StringBuilder("select * from ").append(tableName).append(" where exists ( select 1 from ").append(tempTName).append(" where (1=1)").append(keyWhereSql).append(" and ( ").append(columnWhereSql.length() > 0 ? columnWhereSql.substring(2) : "1=0").append(") and ").append(tempTName).append(".DIS_DATA_DATE = ? and ").append(tempTName).append(".DIS_BANK_ID = ? )").append(" and ").append(tableName).append(".DIS_DATA_DATE = ? and ").append(tableName).append(".DIS_BANK_ID = ?").toString();
		// "delete" rows: compared rows without a business counterpart for this bank and date.
		String deleteSql = new StringBuilder("select * from ").append(tempTName).append(" where not exists ( select 1 from ").append(tableName).append(" where 1=1").append(keyWhereSql).append(" and ").append(tableName).append(".DIS_DATA_DATE = ? and ").append(tableName).append(".DIS_BANK_ID = ? )").append("and ").append(tempTName).append(".DIS_DATA_DATE = ? and ").append(tempTName).append(".DIS_BANK_ID = ?").toString();
		// "add" rows: business rows without a compared counterpart.
		String addSql = new StringBuilder("select * from ").append(tableName).append(" where not exists ( select 1 from ").append(tempTName).append(" where 1=1").append(keyWhereSql).append(" and ").append(tempTName).append(".DIS_DATA_DATE = ? and ").append(tempTName).append(".DIS_BANK_ID = ? )").append("and ").append(tableName).append(".DIS_DATA_DATE = ? and ").append(tableName).append(".DIS_BANK_ID = ?").toString();
		
		List<Map<String, Object>> updateList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> deleteList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> addList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		try {
			// Each query binds date and bank for the subquery, then date and bank for the outer
			// table.
			updateList = JdbcSupportDAO.getJdbcTemplate().queryForList(updateSql, new Object[]{dataDate,bankId,dataDate, bankId});
			if(!(StringUtil.isEmpty(updateList))){
				for(int i=0;i<updateList.size();i++){
					updateList.get(i).put("type", "update");
				}
				dataList.addAll(updateList);
			}
			deleteList = JdbcSupportDAO.getJdbcTemplate().queryForList(deleteSql, new Object[]{dataDate,bankId,dataDate, bankId});
			if(!(StringUtil.isEmpty(deleteList))){
				for(int i=0;i<deleteList.size();i++){
					deleteList.get(i).put("type", "delete");
				}
				dataList.addAll(deleteList);
			}
			addList = JdbcSupportDAO.getJdbcTemplate().queryForList(addSql, new Object[]{dataDate,bankId,dataDate, bankId});
			if(!(StringUtil.isEmpty(addList))){
				for(int i=0;i<addList.size();i++){
					addList.get(i).put("type", "add");
				}
				dataList.addAll(addList);
			}
		} catch (Exception e) {
			logger.error("查询数据失败！", e);
			throw e;
		}
		return dataList;
	}
	

	
	
	public ReportData generateProductCode(ReportData rd) {
		for(int i =0;i<rd.getSize();i++){
			Map<String,CellValue> map = rd.get(i);
			// Only rows without PCODE get one. PTYPE 2 gives type 2, PTYPE 1 with NYWTYPE 3 gives
			// 1, PTYPE 1 otherwise gives Z, and anything else gives an empty type.
			if(map.get("PCODE")==null){
				String str = "";
				String ptype = map.get("PTYPE").getValue();
				String nywtype = map.get("NYWTYPE").getValue();
				if (StringUtils.equals(ptype,"2")){
					str = "2";
				}
				if (StringUtils.equals(ptype,"1")&&StringUtils.equals(nywtype,"3")){
					str = "1";
				}
				if (StringUtils.equals(ptype,"1")&&!StringUtils.equals(nywtype,"3")){
					str = "Z";
				}
				// The row index i keeps the codes made within one import distinct.
				String pcode = getProductCode(
						map.get("MJBEGINDATE") == null ? null : map.get("MJBEGINDATE").getValue(), 
						map.get("PORGCODE").getValue(), 
						str,i);
				map.put("PCODE", new CellValue(pcode,"S"));
				System.out.println(pcode);
				
			}
			System.out.println(map.get("PCODE")+"---"+rd.get(i).get("PCODE").getValue());
		}
		return rd;
	}
	
	public String getProductCode(String year,String instCode,String pType,int i){
	// The year is the part of year before the first dash, or the current year when year is empty.
	String y = StringUtil.isNotEmpty(year) ? year.split("-")[0] : DateUtil.formatDateTime(new Date(), "yyyy");
        String sql = "select PCODE from wang_product where " + FuncJdbcUtil.substr("MJBEGINDATE", "1", "4") + "=?";
        // the highest order among the year's codes (the five digits before the check digit), so a deleted product's code is not issued again
        int last = 0;
        for (String code : JdbcSupportDAO.getJdbcTemplate().queryForList(sql, String.class, y)) {
            if (code.matches(".*\\d{6}")) {
                last = Math.max(last, Integer.parseInt(code.substring(code.length() - 6, code.length() - 1)));
            }
        }
        // With highest order 41 and i 0 the order is "00042"; i 2 gives "00044".
        String order = StringUtil.fillStringBefore(String.valueOf(last+1+i), 5, '0');
	// The two-digit year is taken from characters 3 and 4 of year, or from DateUtil.getYear2.
	String yy = StringUtil.isNotEmpty(year)? year.substring(2, 4):DateUtil.getYear2();
	String preCode = instCode + pType + yy + order;
        
        // The check character from LuhnModUtil.getVerifyCodeZcd is appended to institution, type,
        // year and order.
        return preCode + LuhnModUtil.getVerifyCodeZcd(preCode);
	}
	

}
