package jes.ioc.s.wang;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.sql.DataSource;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.ReportData;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.utils.DateUtil;
import jes.utils.InputStreamUtil;
import jes.utils.StringUtil;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class WangDataWriteSubService {
	private static final Logger logger = Logger.getLogger(WangDataWriteSubService.class);
	@Autowired
	DisCommonService commonService;
	@Autowired
	private OnlineLogService onlineLogService;
	@Autowired
	AsynRunner asynRunner;
	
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
		final Login login = LoginManager.getLogin();
		onlineLogService.insertOnlineLog(threadId, "准备执行数据导入，请稍候！", LoginManager.getUserId());
		asynRunner.run(new Runnable(){
			public void run() {
				String userId = login.getUserId();
				LoginManager.setLogin(login);
				
				Map<String,Map<String,String>> tempSubTNameMap = new HashMap<String, Map<String,String>>();
				DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
				List<DisTemplateColumn> mainCols = templateInfo.getPhysColumns();
				//是否进行字段合法性校验
				boolean importCheck = "Y".equals(dataCheck);
				//临时表名
				String tempTName = null;
				//是否通过临时表
				boolean isImportTemp = "Y".equals(JesConfig.getConfigValue(ssId+".DIS_IMPORT_BY_TEMP_TABEL", "Y"));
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
					if(!"sublistwinfield".equals(mainCol.getItemType()))
						continue;
					if(StringUtil.isNotEmpty(mainCol.getItemTypeArguments())){
						//子表存在
						Map<String,String> tempMap = new HashMap<String, String>();
						String columnId = mainCol.getColumnId();
						String  tempSubTName = tempTName+"_"+columnId;
						//子表模板编号
						String subTemplateId = mainCol.getItemTypeArguments();
						DisTemplateInfo subTemplateInfo = commonService.getTemplate(subTemplateId);
						if(isImportTemp){ //临时表存储
							createTempTable(tempSubTName, subTemplateInfo, threadId);
						}
						tempMap.put("TEMPTABLENAME", tempSubTName.toLowerCase());
						tempMap.put("TEMPLATEID", subTemplateId);
						tempSubTNameMap.put(columnId, tempMap);
					}
				}
				Object[] sqls = buildInsertSql(templateInfo,true,tempTName,hasDis);
				DataSource ds = JdbcSupportDAO.getJdbcTemplate().getDataSource();
				onlineLogService.insertOnlineLog(threadId, "开始执行数据导入！", userId);
				if(1 < file.getName().indexOf(".zip")){
					FileInputStream fi = null;
					ZipInputStream zis = null;
					try {
						fi = new FileInputStream(file);
						zis = new ZipInputStream(fi);
						ZipEntry zipEntry = zis.getNextEntry();
						onlineLogService.insertOnlineLog(threadId, "文件："+htmlEscape(file.getName())+"开始导入临时存储空间：["+tempTName+"]", userId);
						Map<String,ReportData> reportMap;
						ReportData rd;
						List<Object[]> batchArgs;
						int count = 0;
						int dataCount = 0;
						while (zipEntry != null) {
							count ++;//根据文件顺序来说明文件
							byte[] b =  InputStreamUtil.inputStreamTOByte(zis);
							InputStream is = new ByteArrayInputStream(b);
							reportMap = excelToReportData(is,templateId,bankId,dataDate,threadId,userId);
							rd = reportMap.get("MAINREPORTDATA");
							dataCount = dataCount + rd.getSize();
							if(importCheck){
								List<String> checkMsgL = importCheck(templateId, rd);
								if(!CollectionUtils.isEmpty(checkMsgL)){
									onlineLogService.insertOnlineLog(threadId, "第"+count+"文件："+htmlEscape(zipEntry.getName())+"导入失败！", userId);
									for(String msg:checkMsgL){
										onlineLogService.insertOnlineLog(threadId,"<span style=\"color:red;\">"+msg+"</span>", userId);
									}
									clearTempTable(isImportTemp,tempTName,threadId);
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
							}else{
								try{
									batchArgs = buildInsertData(templateInfo,bankId,dataDate,rd,false,hasDis);
									batch(ds,sqls,batchArgs,threadId,"临时");
									onlineLogService.insertOnlineLog(threadId, "第"+count+"文件："+htmlEscape(zipEntry.getName())+",导入临时存储空间：["+tempTName+"]成功", userId);
								}catch(DataAccessException e){
									onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">临时存储空间：["+tempTName+"]导入失败.</span>", userId);
									throw e;
								}
							}
							zipEntry = zis.getNextEntry();
						}
						onlineLogService.insertOnlineLog(threadId, "文件全部导入临时存储空间：["+tempTName+"]成功", userId);
						onlineLogService.insertOnlineLog(threadId, "数据开始执行["+opType+"]操作", userId);
						saveReportData2(templateId,bankId,dataDate,opType,tempTName,threadId,dataCount,hasDis,flowId,stepId);
						String colId;
						String tempTemplateId;
						String tempTableName;
						for(Map.Entry<String, Map<String,String>> entry : tempSubTNameMap.entrySet()){
							colId = entry.getKey();
							tempTemplateId = entry.getValue().get("TEMPLATEID");
							tempTableName = entry.getValue().get("TEMPTABLENAME");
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
						ReportData rd = reportDataMap.get("MAINREPORTDATA");
						rd = generateProductCode(rd);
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
								return;
							}
							batchArgs = buildInsertData(templateInfo,bankId,dataDate,rd,false,hasDis);
							batch(ds,sqls,batchArgs,threadId,"临时");
							onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："+htmlEscape(file.getName())+",导入临时存储空间：["+tempTName+"]成功</span>", userId);
							flag = generalCheckSubTableInfo(bankId, dataDate, file.getName(), threadId, tempSubTNameMap, isImportTemp,reportDataMap);
							if(flag){
								return;
							}
						}else{  //无需校验
							batchArgs = buildInsertData(templateInfo,bankId,dataDate,rd,false,hasDis);
							batch(ds,sqls,batchArgs,threadId,"临时");
							onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："+htmlEscape(file.getName())+",导入临时存储空间：["+tempTName+"]成功</span>", userId);
							generalSubTableInfo(bankId, dataDate, file.getName(), threadId, tempSubTNameMap,reportDataMap);
						}
						onlineLogService.insertOnlineLog(threadId, "数据开始执行["+opType+"]操作", userId);
						saveReportData2(templateId,bankId,dataDate,opType,tempTName,threadId,rd.getSize(),hasDis,flowId,stepId);
						String colId;
						String tempTemplateId;
						String tempTableName;
						for(Map.Entry<String, Map<String,String>> entry : tempSubTNameMap.entrySet()){
							colId = entry.getKey();
							tempTemplateId = entry.getValue().get("TEMPLATEID");
							tempTableName = entry.getValue().get("TEMPTABLENAME");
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
				clearTempTable(isImportTemp,tempTName,threadId);
				for(Map.Entry<String, Map<String,String>> subMap : tempSubTNameMap.entrySet()){
					String subtempTName= subMap.getValue().get("TEMPTABLENAME");
					clearTempTable(isImportTemp,subtempTName,threadId);
				}
			}
		});
	}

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
}
