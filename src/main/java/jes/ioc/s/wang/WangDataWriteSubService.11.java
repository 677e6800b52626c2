package jes.ioc.s.wang;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jes.ioc.entity.dis.CellValue;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.ReportData;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.utils.wang.LuhnModUtil;
import jes.utils.DateUtil;
import jes.utils.FuncJdbcUtil;
import jes.utils.JdbcUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.stereotype.Service;

@Service
public class WangDataWriteSubService {

	private static final Logger logger = Logger.getLogger(WangDataWriteSubService.class);
	@Autowired
	DisCommonService commonService;
	@Autowired 
	DictionaryService dictionaryService;
	
	

	private void createRow2(Sheet sheet, Row defineRow, ResultSet rs,
			int rowNum, DisTemplateInfo templateInfo, CellStyle textStyle,
			CellStyle blueTextStyle, CellStyle blueStyle,
			CellStyle notEditStyle, CellStyle notEditTextStyle) throws SQLException {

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
				if(v instanceof java.lang.Number){
					cell.setCellValue(((java.lang.Number)v).doubleValue());
				} else if (v instanceof java.lang.String){
					String str = (String)v;
					if(StringUtil.isNumeric(str)){
						cell.setCellValue(new BigDecimal((String)v).doubleValue());
					}else{
						logger.warn(new StringBuilder("数据值不正常(需要数值):v:").append(v).append("col:").append(col.getColumnId()).toString());
						cell.setCellValue(0);
					}
				} else {
					logger.warn(new StringBuilder("数据类型不正常:v:").append(v).append("col:").append(col.getColumnId()).toString());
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
				cell.setCellValue((String)v);
			}

		}
	}

	private void setSheetStyle(Workbook wb, Row defineRow1, int maxRowNum, DisTemplateInfo templateInfo, String sheetName, CellStyle buleTextStyle, CellStyle nullTextStyle) {
		int rowNum = templateInfo.getStartRowNum();
		int lastCellNum = templateInfo.getEndColNum();
		Sheet sheet = wb.getSheet(sheetName); //获取指定的sheet
		// 隐藏的字典sheet从第二个sheet开始计数
		int sheetCount = 1;

		for (int c = 0; c < lastCellNum; c++) {// 最后一列不会有翻译
			// 逐列判断是否需要翻译
			Cell defineCell = defineRow1.getCell(c);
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
					cell.setCellValue(new StringBuilder().append("字典项【").append(itemTypeArguments).append("】没有数据，请联系管理员进行添加！").toString());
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
					name.setRefersToFormula(new StringBuilder(columnId).append("!$A$1:$A$").append(dicts.size()).toString());
					
					// 设置下拉规则
					DVConstraint constraint = DVConstraint
							.createFormulaListConstraint(columnId);
					CellRangeAddressList regions = new CellRangeAddressList(
							rowNum, maxRowNum, c, c);
					HSSFDataValidation dv = new HSSFDataValidation(regions,
							constraint);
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
		textStyle = wb.createCellStyle();
		textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));// 设置单元格类型为文本

		blueTextStyle = wb.createCellStyle(); // 带背景色的文本
		blueTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@")); // 文本
		blueTextStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.BLUE_GREY.getIndex());
		blueTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		blueStyle = wb.createCellStyle();
		blueStyle
				.setFillForegroundColor(HSSFColor.HSSFColorPredefined.CORNFLOWER_BLUE.getIndex());
		blueStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		notEditTextStyle  = wb.createCellStyle();// 不可编辑的文本背景
		notEditTextStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@")); // 文本
		notEditTextStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		notEditTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		notEditStyle = wb.createCellStyle(); // 不可编辑的非文本样式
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
		
		sql = StringUtil.makeTruthString(sql, m);
		sql = JdbcUtil.makeSqlCondition(mp, sql, true);
		sql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, limit);
		
		List<Map<String, Object>> dataList = null;
		try{
			dataList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		}catch(DataAccessException e){
			logger.error(new StringBuilder("模板id:").append(templateInfo.getTemplateId()).append(",配置sql有误").toString(), e);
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
		
		String countSql = new StringBuilder("select count(*) from ( ").append(sql).append(" )").toString();
		
		return JdbcSupportDAO.getJdbcTemplate().queryForObject(countSql, Integer.class);
	}
	
	public void callProcedureVerify(final String templateId, final String bankId, final String dataDate, String ssId){
		String procedureName= JesConfig.getConfigValue(new StringBuilder(String.valueOf(ssId)).append(".TOTAL_BANCH_VERIFY_NAME").toString(),"");
		if(StringUtil.isNotBlank(procedureName)){
			// 参数以绑定变量传入存储过程
			JdbcSupportDAO.getJdbcTemplate().execute(new StringBuilder("{call ").append(procedureName).append("(?,?,?)}").toString(),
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
		if(StringUtil.isY(template.getBufferFlag())){
			tempTName = template.getTableName();
		}else if(StringUtil.isY(template.getLogStatus())){
			tempTName = new StringBuilder("dis_log_").append(templateId).toString();
		}else{
			return null;
		}
		StringBuffer  keyWhereSql = new StringBuffer();
		StringBuffer  columnWhereSql = new StringBuffer();
		for(DisTemplateColumn key:list){
			if(key.businessKey()){
				keyWhereSql.append(new StringBuilder(" and ").append(tempTName).append(".").append(key.getColumnId()).append(" = ").append(tableName).append(".").append(key.getColumnId()).toString());
			}else{
				columnWhereSql.append(new StringBuilder("or ").append(tempTName).append(".").append(key.getColumnId()).append(" <> ").append(tableName).append(".").append(key.getColumnId()).append(" or (").append(tableName).append(".").append(key.getColumnId()).append(" is not null and ").append(tempTName).append(".").append(key.getColumnId()).append(" is null) or (").append(tableName).append(".").append(key.getColumnId()).append(" is null and ").append(tempTName).append(".").append(key.getColumnId()).append(" is not null)").append(" ").toString());
			}
		}
		String sql2 = new StringBuilder("select * from ").append(tableName).append(" where exists ( select 1 from ").append(tempTName).append(" where (1=1)").append(keyWhereSql).append(" and ( ").append(columnWhereSql.substring(2)).append(") and ").append(tempTName).append(".DIS_DATA_DATE = ? and ").append(tempTName).append(".DIS_BANK_ID = ? )").append(" and ").append(tableName).append(".DIS_DATA_DATE = ? and ").append(tableName).append(".DIS_BANK_ID = ?").toString();
		String sql3 = new StringBuilder("select * from ").append(tempTName).append(" where not exists ( select 1 from ").append(tableName).append(" where 1=1").append(keyWhereSql).append(" and ").append(tableName).append(".DIS_DATA_DATE = ? and ").append(tableName).append(".DIS_BANK_ID = ? )").append("and ").append(tempTName).append(".DIS_DATA_DATE = ? and ").append(tempTName).append(".DIS_BANK_ID = ?").toString();
		String sql4 = new StringBuilder("select * from ").append(tableName).append(" where not exists ( select 1 from ").append(tempTName).append(" where 1=1").append(keyWhereSql).append(" and ").append(tempTName).append(".DIS_DATA_DATE = ? and ").append(tempTName).append(".DIS_BANK_ID = ? )").append("and ").append(tableName).append(".DIS_DATA_DATE = ? and ").append(tableName).append(".DIS_BANK_ID = ?").toString();
		
		List<Map<String, Object>> updateList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> deleteList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> addList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		try {
			updateList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql2, new Object[]{dataDate,bankId,dataDate, bankId});
			if(!(StringUtil.isEmpty(updateList))){
				for(int i=0;i<updateList.size();i++){
					Map<String, Object> listMap =  updateList.get(i);
					listMap.put("type", "update");
				}
				dataList.addAll(updateList);
			}
			deleteList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql3, new Object[]{dataDate,bankId,dataDate, bankId});
			if(!(StringUtil.isEmpty(deleteList))){
				for(int i=0;i<deleteList.size();i++){
					Map<String, Object> listMap =  deleteList.get(i);
					listMap.put("type", "delete");
				}
				dataList.addAll(deleteList);
			}
			addList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql4, new Object[]{dataDate,bankId,dataDate, bankId});
			if(!(StringUtil.isEmpty(addList))){
				for(int i=0;i<addList.size();i++){
					Map<String, Object> listMap =  addList.get(i);
					listMap.put("type", "add");
				}
				dataList.addAll(addList);
			}
		} catch (Exception e) {
			logger.error("查询数据失败！", e);
		}
		return dataList;
	}
	

	
	
	public ReportData generateProductCode(ReportData red) {
		ReportData rd = red;
		for(int i =0;i<rd.getSize();i++){
			Map<String,CellValue> map = rd.get(i);
			CellValue test = map.get("PCODE");
			if(test==null){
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
				String pcode = getProductCode(
						map.get("MJBEGINDATE").getValue(), 
						map.get("PORGCODE").getValue(), 
						str,i);
				CellValue cv = new CellValue(pcode,"S");
				map.put("PCODE", cv);
				System.out.println(pcode);
				
			}
			System.out.println(map.get("PCODE")+"---"+rd.get(i).get("PCODE").getValue());
		}
		return rd;
	}
	
	public String getProductCode(String year,String instCode,String pType,int i){
	String y = year.split("-")[0];
        String sql = new StringBuilder().append("select count(1) from wang_product where ").append(FuncJdbcUtil.substr("MJBEGINDATE", "1", "4")).append("=?").toString();
        int count = JdbcSupportDAO.getJdbcTemplate().queryForInt(sql, new Object[]{y});
        String order = StringUtil.fillStringBefore(String.valueOf(count+1+i), 5, '0');
	String yy = StringUtil.isNotEmpty(year)? year.substring(2, 4):DateUtil.getYear2();
	String preCode = new StringBuilder().append(instCode).append(pType).append(yy).append(order).toString();
        
        return new StringBuilder().append(preCode).append(LuhnModUtil.getVerifyCodeZcd(preCode)).toString();
	}
	

}
