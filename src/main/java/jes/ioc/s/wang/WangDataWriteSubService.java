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

@Service
public class WangDataWriteSubService {

	@Autowired DisDataWriteAndSubMapper disDataWriteAndSubMapper;
	@Autowired private ExcelExportService excelService;
	@Autowired AuthorityService authorityService;
	@Autowired DisCommonService commonService;
	@Autowired InstMapper instMapper;
	@Autowired DictionaryService dictionaryService;
	@Autowired private OnlineLogService onlineLogService;
	@Autowired AsynRunner asynRunner;
	@Autowired private RuleMapper ruleMapper;
	@Autowired private ApplicationContext applicationContext;
	@Autowired private PluginService pluginService;
	@Autowired private FlowService flowService;

	static final int BATCH_SIZE = 1000;
	private static final Logger logger = Logger.getLogger(WangDataWriteSubService.class);
	private static final String EXPORT_SHEET_NAME = "data";
	private static final String TEMP_TABLENAME = "TEMPTABLENAME";
	private static final String TEMPLATEID = "TEMPLATEID";
	private static final String REPORTDATA = "MAINREPORTDATA";
	private static final String EXPORT_PATH_NAME = FileUtil.TEMP_PATH_NAME + File.separator + "export" + File.separator;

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
		Set<String> instS = LoginManager.getLogin().getInstAuthority(authorityService, ssId);
		String instId = "";
		Iterator<String> it = instS.iterator();
		while (it.hasNext()) {
			instId = instId + ",'" + it.next() + "'";
		}
		if (instId.length() > 1) {
			return instId.substring(1);
		}
		return "";
	}

	public void export(String templateId,Map<String, String> params,HttpServletResponse response,String ssId){
		export(templateId, params, response, ssId, null,false);
	}

	public void export(String templateId,Map<String, String> params,HttpServletResponse response,String ssId,String tableName1,boolean isSource){
		final int rowAccess = (int) JesConfig.getConfigValue(ssId+".ROW_ACCESS_WINDOW_SIZE",100L);// keep 100 rows in memory, exceeding rows will be flushed to disk
		File file = new File(EXPORT_PATH_NAME);
		if (!file.exists()) {
			file.mkdirs();
		}
		List<String> tempNameL = new ArrayList<>();
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		final String ssIdFinal = ssId;
		Map<String, String> fieldTypeMap = JdbcSupportDAO.getFieldType(templateInfo.getBussinessTName());
		List<DisTemplateColumn> disolumns;
		if(fieldTypeMap.containsKey("DIS_STATUS_ALIAS")){
			disolumns = new ArrayList<DisTemplateColumn>(templateInfo.getDisTemplateColumn());
			DisTemplateColumn col = new DisTemplateColumn();
			col.setColumnId("DIS_STATUS_ALIAS");
			col.setColumnName("流程状态");
			col.setEditable("N");
			disolumns.add(col);
		}else{
			disolumns = templateInfo.getDisTemplateColumn();
		}
		final List<DisTemplateColumn> cols = isSource ? templateInfo.findNoDisStartColumn2() : disolumns;
		String fillterSql = (isSource ? " 1=1 " :" (DIS_OPERATE_FLAG is null or DIS_OPERATE_FLAG <> 'D') ");
		final String tableName = StringUtil.isBlank(tableName1) ? templateInfo.getBussinessTName() : tableName1;
		final String tbTemplateId = templateId;
		String targetSql = StringUtil.isBlank(params.get("targetSql")) ? "" : " and " + params.get("targetSql");
		long maxRowNum = JesConfig.getConfigValue(ssId+".SINGLE_FILE_EXPORT_NUM", SpreadsheetVersion.EXCEL97.getLastRowIndex()-2);
		String sql = JdbcUtil.makeSqlCondition(params, "select * from " +tableName+
		 		" where "+fillterSql + targetSql) ;

		final long maxRow = JesConfig.getConfigValue(ssId+".MAX_EXPORT_NUM", -1L);
		final boolean isShowDISField = StringUtil.isY(JesConfig.getConfigValue(ssId+"." + ssId+"_SHOW_COMMON_FIELD_FLAG", "Y"));
		SXSSFWorkbook wb = (SXSSFWorkbook) JdbcSupportDAO.getJdbcTemplate().
				query(sql, new ResultSetExtractor<SXSSFWorkbook>() {    // 本ResultSetExtractor生成excel文件
			public SXSSFWorkbook extractData(ResultSet rs) throws SQLException, DataAccessException {
				int rowNum = 2;
				int exportNum = 1;
				SXSSFWorkbook wb = new SXSSFWorkbook(rowAccess);
				CellStyle textStyle = wb.createCellStyle();
				textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
				CellStyle buleTextStyle = wb.createCellStyle();
				buleTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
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
				int subRowNum = 2;
				List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
				createSheet(wb, cols, maxRowNum, tableName, buleTextStyle, nullTextStyle,isShowDISField);

				for(DisTemplateColumn col : cols){
					if("sublistwinfield".equalsIgnoreCase(col.getItemType()) && StringUtil.isNotEmpty(col.getItemTypeArguments())){
						Map<String,Object> map = new HashMap<String,Object>();
						DisTemplateInfo subTemplateInfo = commonService.getTemplate(col.getItemTypeArguments());
						List<DisTemplateColumn> subCols = subTemplateInfo.getPhysColumns();
						StringBuffer selectCondition = new StringBuffer();
						for(DisTemplateColumn subCol : subCols){
							selectCondition.append(","+subCol.getColumnId());
						}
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
					if(rowNum==maxRowNum+2){//若当前文件达到maxRowNum，则另起一个文件。
						rowNum = 2;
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
					}
					for(Map<String,Object> map : list){
						String columnId = (String) map.get("columnId");
						if(StringUtil.isNotBlank(columnId)){
							if(StringUtil.isNotEmpty(rs.getString(columnId))){
								List<Map<String,Object>> resultList = JdbcSupportDAO.getJdbcTemplate().queryForList((String)map.get("subSql"), new Object[]{rs.getString(columnId)});
								//往sheet中添加数据
								writeSubList(wb.getSheet((String)map.get("sheetName")), subRowNum, (List<DisTemplateColumn>)map.get("subCols"), resultList, textStyle,
										buleTextStyle, buleStyle, nullStyle, nullTextStyle);
								subRowNum += resultList.size();
							}
						} else {
							if(StringUtil.isNotEmpty((String) map.get("moreColumnId"))){
								Map<String, Object> rsMap = new HashMap<>();
								for(int i=0;i<rs.getMetaData().getColumnCount();i++){
									String key = rs.getMetaData().getColumnName(i+1);
									Object value = rs.getString(key);
									rsMap.put(key, value);
								}
								List<Map<String,Object>> resultList = JdbcSupportDAO.getJdbcTemplate().queryForList((String)map.get("subSql"), new Object[]{StringUtil.makeTruthString(map.get("moreColumnId").toString(), rsMap)});
								//往sheet中添加数据
								writeSubList(wb.getSheet((String)map.get("sheetName")), subRowNum, (List<DisTemplateColumn>)map.get("subCols"), resultList, textStyle,
										buleTextStyle, buleStyle, nullStyle, nullTextStyle);
								subRowNum += resultList.size();
							}
						}
					}
					createRow(wb.getSheet(tableName), rowNum, cols, rs, textStyle,
							buleTextStyle, buleStyle, nullStyle, nullTextStyle);//生成一行。期间也有可能触发flush，将最早的行刷到硬盘，这是很慢的
					if((maxRow!=-1) && (maxRow<=exportNum)){//满足maxRow的需求，跳出循环。
						break;
					}
					rowNum++;
					exportNum++;
				}

				List<String> colsList = new ArrayList<String>();
				Map<String,String> colIdMap = new HashMap<String, String>();
				String expSql = JesConfig.getConfigValue(ssIdFinal+".EXP_TEMPLATE","data_desc as 填报说明");
				String[] strParam = expSql.split(",");
				for(String str : strParam){
					int start = str.indexOf("as");
					String columnId = str.substring(0, start);
					str = str.substring(start+2, str.length());
					colsList.add(str.trim());
					colIdMap.put(str.trim(), columnId.trim());
				}
				createTBSheet(wb, colsList, maxRowNum, "填报说明", buleTextStyle, nullTextStyle,isShowDISField);
				String sql = "select " + expSql +" from dis_template_column where template_id = ? ";
				List<Map<String,Object>> resultList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[]{tbTemplateId});
				for(int i=0;i<resultList.size();i++){
					createTBRow(wb.getSheet("填报说明"), i+1, colIdMap, resultList.get(i), ssIdFinal);
				}
				return wb;
			}
		});
		writeWorkbook(wb, tempNameL);
		writeResponse(templateId, params, response, tempNameL, wb);
	}

	// 多个临时文件时打包为zip输出，只有一个时直接输出xlsx
	private void writeResponse(String templateId,Map<String, String> params,HttpServletResponse response,List<String> tempNameL,Workbook wb){
		String fileName = null;
		try {
			fileName = URLEncoder.encode(templateId + "_"
					+ (StringUtil.isBlank(params.get("f.DIS_BANK_ID:eq")) ? "" : params.get("f.DIS_BANK_ID:eq"))
					+ "_"
					+ (StringUtil.isBlank(params.get("f.DIS_DATA_DATE:eq")) ? "" : params.get("f.DIS_DATA_DATE:eq")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("导出数据名称生成失败：", e);
		}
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
				ZipEntry zipEntry = new ZipEntry(templateId + "." + (i + 1) + ".xlsx");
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
}
