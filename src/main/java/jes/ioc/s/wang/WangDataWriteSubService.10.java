package jes.ioc.s.wang;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import jes.dis.tools.InitValueTool;
import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.BigExcelExportByTemplate;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.entity.Inst;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.tools.Entry;
import jes.utils.FileUtil;
import jes.utils.FuncJdbcUtil;
import jes.utils.JdbcUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@Service
public class WangDataWriteSubService {

	private static final Logger logger = Logger
			.getLogger(WangDataWriteSubService.class);
	
	private final static String EXPORT_PATH_NAME = FileUtil.TEMP_PATH_NAME
			+ File.separator + "export" + File.separator;
	@Autowired
	DisDataWriteAndSubMapper disDataWriteAndSubMapper;
	@Autowired
	DisCommonService commonService;
	
	@Autowired
	InstMapper instMapper;
	@Autowired
	DictionaryService dictionaryService;
	
	@Autowired
	private OnlineLogService onlineLogService;
	
	/**
	 * 获取需要校验的业务主键字段等信息 适用于所有数据库
	 * @param columnList
	 * @param keyFilterSb
	 * @param colVerifys
	 * @param isMysql
	 */
	private void prepareVerifyInfo(List<DisTemplateColumn> columnList,StringBuilder keyFilterSb,List<Object[]> colVerifys,boolean isMysql){
		Map<String, Map<String, String>> dictMap = dictionaryService
				.getDictMapFromCache("DIS_VALIDATION");
		for (DisTemplateColumn col : columnList) {
			String colId = col.getColumnId();
			String script = col.getVerifyScript();
			if(!StringUtil.isBlank(script)){//脚本描述
				Object[] info = {col,script,"script"};
				colVerifys.add(info);
			}
			
			String verifyType = col.getVerifyType();//字典DIS_VALIDATION
			if(!StringUtil.isBlank(verifyType)){
				Map<String,String> map = dictMap.get(verifyType);
				if("regex".equals(map.get("V1"))){//存入正则表达式
					String beanName = map.get("V2");
					if(!StringUtil.isBlank(beanName)){
						Object[] info = {col,beanName,"regex",map.get("value")};
						colVerifys.add(info);
					}
				}else if("service".equals(map.get("V1"))){//存入service bean名称
					String beanName = map.get("V2");
					if(!StringUtil.isBlank(beanName)){
						Object[] info = {col,beanName,"service"};
						colVerifys.add(info);
					}
				}
			}
			if(col.businessKey()){
				if(isMysql){
					keyFilterSb.append(",',',t.").append(colId);
				}else{
					if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
						if("D".equals(col.getValueType()) || "N".equals(col.getValueType())){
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
			keyFilterSb.delete(0, 5).insert(0, "CONCAT(").append(")");
		}else{
			if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
				keyFilterSb.delete(keyFilterSb.length()-5, keyFilterSb.length());
			}else{
				keyFilterSb.delete(keyFilterSb.length()-7, keyFilterSb.length());
			}
			
		}
	}
	
	public int getVerifyInfoCount(String templateId,String bankId,String dataDate,String dataKey){
		return disDataWriteAndSubMapper.getVerifyInfoCount(templateId, bankId, dataDate, dataKey);
	}
	
	public List<Map<String,String>> getVerifyInfoPagging(int start,int limit,String templateId,String bankId,String dataDate,String dataKey){
		return disDataWriteAndSubMapper.getVerifyInfoPagging(templateId, bankId, dataDate, dataKey,  new RowBounds(start, limit));
	}
	
	private void clearTempTable(Boolean isImportTemp,String tempTName,String threadId){
		if(isImportTemp){//采用独立临时表 则直接删除该表
			dropTempTable(tempTName, threadId);
		}else{
			JdbcSupportDAO.getJdbcTemplate().update("delete from "+tempTName);
			onlineLogService.insertOnlineLog(threadId, new StringBuilder("清空临时存储空间：[")
				   .append(tempTName).append("]的数据").toString(), LoginManager.getUserId());
		}
	}
	
	public List<Map<String,String>> getTtIdAndTtName(String ssId,String flowId,String stepId,String userId,String instId,String departId){
		List<Map<String,String>> templateList = disDataWriteAndSubMapper.getTtIdAndTtName(ssId,flowId,stepId,userId,instId,departId);
		
		for(Map<String,String> temp : templateList){
			String templateId = temp.get("TEMPLATE_ID");
			String templateName = temp.get("TEMPLATE_NAME");
			temp.put("TEMPLATE_NAME", templateName);
		}
		
		return (templateList);
	}
	
	public List<Map<String,String>> getTtIdAndTtName2(String ssId,String flowId,String stepId,String userId,String instId,String departId){
		List<Map<String,String>> templateList = disDataWriteAndSubMapper.getTaskListNoPaging(ssId,stepId,userId,flowId);
		
		for(Map<String,String> temp : templateList){
			String templateName = temp.get("TT_NAME")+"|"+temp.get("DATA_DATE");
			temp.put("TT_NAME", templateName);
		}
		
		return (templateList);
	}
	
	public String getExtendsButton(String templateId){
		String sql ="select SCRIPT_CONTENT from jes_script where res_id='PROCEDURE' and SS_ID='DIS' and FOR_WHAT='EXTENDBUTTON4DIS'";
		String buttonStr = "";
		try{
			buttonStr = (String) JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, null, String.class);
		}catch(Exception e){
			return "";
		}
		if(StringUtil.isEmpty(buttonStr)){
			return "";
		}else{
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
		for(Map<String,String> instId:instList){
			Inst inst = instMap.get(instId.get("STEP_INST_ID"));
			instId.put("instName","["+inst.getInstId()+"]"+inst.getInstName());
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
		for(int i=0;i<trow.getLastCellNum();i++){
			Cell cell = trow.getCell(i);
			String cellValue = Poi4ExcelUtil.getCellValue(cell);
			if(StringUtil.isNotBlank(cellValue)){
				resultMap.put(i, colMap.get(cellValue));
			}
		}
		return resultMap;
	}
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
		cols = cols.substring(0, cols.lastIndexOf(","));
		return cols;
	}
	
	public void exportTemplateBySub(String templateId,String querySql,HttpServletResponse response) throws IOException{
		StringBuffer queryBufferSql = new StringBuffer();
		List<DisTemplateInfo> tempNameL = new ArrayList<>();  //用于记录，生成的EXCEL，最后之需要将路径下的所有文件返回
		
		DisTemplateInfo info = commonService.getTemplate(templateId);
		List<DisTemplateColumn> businessKeys = info.getBussinessKey();  //排序字段
		List<Entry<String,String>> headCols = getHeadColsList(info);  //表头定义,  {"name","姓名"}
		
		String filePath = EXPORT_PATH_NAME ;
		String mainFilePath = filePath + File.separator + info.getTemplateId();  //主表文件名
		String whereSql = new StringBuilder(" where 1=1 ").append(querySql).toString(); //查询条件
		String orderFiled  = orderSql(businessKeys, "b.");
		String orderSql = new StringBuilder(" order by ").append(orderFiled).toString(); //排序
		
		queryBufferSql.append("select ");
		queryBufferSql.append(getQueryCols(headCols, "b."));
		queryBufferSql.append(new StringBuilder(" from ").append(info.getTableName()).append(" b ").toString());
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
				String v3 = subCol.getV3().replaceAll("\\}_\\$\\{", ",'_',b.").replaceAll("\\$\\{", "b.").replaceAll("\\}", "");
				v3 = FuncJdbcUtil.concat(v3.split(","));
				String subKey = StringUtil.isNotBlank(subCol.getV3())&&subCol.getV3().contains("$")? v3 :("b."+subCol.getColumnId());//关联关系
				String subCondition = new StringBuilder(" a join ").append(info.getTableName())
				     .append(" b  on a.SUBLIST_KEY = ")
				     .append(subKey)
				     .append(whereSql).append(orderSql).toString(); 
				StringBuffer subQuerySql = new StringBuffer();
				subQuerySql.append("select ");
				subQuerySql.append(subCols);
				subQuerySql.append(new StringBuilder(" from ").append(subInfo.getTableName()).toString());
				subQuerySql.append(subCondition);
				
				exportUtil = new BigExcelExportByTemplate(subQuerySql.toString(), subInfo, subHeadCols);
				exportUtil.exportTemplate(subFilePath);
				tempNameL.add(subInfo);
			}
		}
		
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
		final int rowAccess = (int) JesConfig.getConfigValue(templateInfo.getSsId() + ".ROW_ACCESS_WINDOW_SIZE", 100L);
		final String tableName = StringUtil.isBlank(tableName1)?templateInfo.getBussinessTName():tableName1;
		String ssId = templateInfo.getSsId();
		final List<String> tempNameL = new ArrayList<>();     //用于记录，生成的EXCEL，最后之需要将路径下的所有文件返回
		if(templateInfo.isExcelTpl()){
			try {
				final Workbook source = commonService.getWorkbook(templateInfo);
				if(source == null){
					return;
				}
				final String targetSql = StringUtil.isBlank(params.get("targetSql")) ? "" : new StringBuilder(" and ").append(params.get("targetSql")).toString();
				int maxRowNum = (int) JesConfig.getConfigValue(ssId + ".SINGLE_FILE_EXPORT_NUM", SpreadsheetVersion.EXCEL97.getLastRowIndex() - 2);
				String sql = JdbcUtil.makeSqlCondition(params,"select * from "+tableName + " where (DIS_OPERATE_FLAG is null or DIS_OPERATE_FLAG <> 'D')" + targetSql );
				final int maxRow = (int) JesConfig.getConfigValue(ssId+".MAX_EXPORT_NUM", -1L);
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
						Poi4ExcelUtil.copySheet(wb, source);
						wb.removeSheetAt(1);
						CellStyle textStyle=null;     //文本格式
						CellStyle blueTextStyle=null; //填报文本格式
						CellStyle blueStyle=null;     //填报非文本格式
						CellStyle notEditTextStyle=null;//不可编辑文本格式
						CellStyle notEditStyle=null;//不可编辑非文本格式
						setStyle(wb,textStyle,blueTextStyle,blueStyle,notEditTextStyle,notEditStyle);
						wb.setSheetName(0, tableName);
						setSheetStyle(wb, row, maxRowNum, templateInfo, tableName, blueTextStyle, notEditTextStyle);
						while(rs.next()){
							if(rowNum == maxRowNum+startRowNum){
								rowNum = startRowNum;
								writeWorkbook(wb, tempNameL);
								wb = new SXSSFWorkbook(rowAccess);
								Poi4ExcelUtil.copySheet(wb, source);
								wb.removeSheetAt(1);
								setStyle(wb,textStyle,blueTextStyle,blueStyle,notEditTextStyle,notEditStyle);
								wb.setSheetName(0, tableName);
								setSheetStyle(wb, row, maxRowNum, templateInfo, tableName, blueTextStyle, notEditTextStyle);
							}
							createRow2(wb.getSheet(tableName), row, rs, rowNum, templateInfo,textStyle,blueTextStyle,blueStyle,notEditStyle,notEditTextStyle);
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
		export(templateId, params, response, ssId, tableName1,isSource);
	
		
	}
	
}
