package jes.ioc.s.wang;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jes.dis.tools.InitValueTool;
import jes.ioc.entity.dis.CellValue;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.ReportData;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.entity.Inst;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.OnlineLogService;
import jes.utils.DateUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Excel数据导入
 */
@Service
public class WangDataWriteSubService {
	
	private static final Logger logger = Logger.getLogger(WangDataWriteSubService.class);
	@Autowired
	DisCommonService commonService;
	@Autowired
	InstMapper instMapper;
	@Autowired
	DictionaryService dictionaryService;
	
	@Autowired
	private OnlineLogService onlineLogService;
	/**
	 * 把Excel中数据读入ReportData中
	 */
	private Map<String,ReportData> excelToReportData(InputStream in,String templateId,String bankId,String dataDate,String threadId,String userId){
		ReportData rd = new ReportData();
		Map<String,ReportData> reportDataMap = new HashMap<String,ReportData>();
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		Set<String> excelKeys = new HashSet<String>();
		List<String> colKeys = templateInfo.getBusinessKeys();
		try {
			Workbook wb = WorkbookFactory.create(in);
			Sheet sheet = wb.getSheetAt(0);
			Row trow = sheet.getRow(0);
			// By default rows 0 and 1 are headers and data starts at the third row.
			int startRowNum = 2;
			// getLastCellNum is one past the last cell index, and the loop below is inclusive, so
			// the last pass meets a null header cell and runs the empty-row check.
			int endColNum = trow.getLastCellNum();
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
						String initValue = col.getInitValue();
						Cell cell=row.getCell(c);
						if(cell==null && StringUtil.isBlank(initValue) ) continue;
						String v = null;
						String originalValue = Poi4ExcelUtil.getCellValue(cell);
						if(!StringUtil.isBlank(originalValue) && nullFlag){	
							nullFlag=false;
						}
						if("C".equals(col.getValueType())) {
							String key = originalValue;
							if(key==null) continue;
							// The cell text is a bank name looked up in the cached bank map and
							// replaced by its institution id; an unmatched name leaves v null, so
							// nothing is stored.
							if("bankId".equals(initValue)) {
								Map<String,Inst> bankByNameMap = Login
										.getCachedBank(instMapper);
								Inst inst = bankByNameMap.get(key.trim());
								if(inst==null) {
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
										v = v.replace("\n"," ").replace("\r"," ");
									}
					    		}
					    	}else{//既不可编辑也不是业务主键
					    		v=tool.getInitValue(initValue);
					    	}
					    } else {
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
						if("sublistwinfield".equals(col.getItemType())&&StringUtil.isNotEmpty(col.getItemTypeArguments())){
							// When the value is still the raw cell text, a new uuId replaces it.
							if(v.equals(originalValue)){//值与单元格原值相同时重新生成uuId
								InitValueTool tool = new InitValueTool(bankId, dataDate,col.getItemTypeArguments());
								v = tool.getInitValue("uuId");
							}
							if(templateInfo.getBusinessKeys().contains(mainColumnId)||!StringUtil.isY(mainColumnId)){
								v = originalValue;
							}
							if(StringUtil.isEmpty(reportDataMap.get(mainColumnId))){
								reportDataMap.put(mainColumnId, new ReportData());
							}
							
							Sheet subSheet = wb.getSheet(mainColumnId);
							DisTemplateInfo subTemplateInfo = commonService.getTemplate(col.getItemTypeArguments());
							List<DisTemplateColumn> subCols = subTemplateInfo.getDisTemplateColumn();
							Row subTrow = subSheet.getRow(0);
							Map<Integer,DisTemplateColumn> subColMap=getColMap(subTrow,subCols);
							for(int subR=2;subR<=subSheet.getLastRowNum();subR++){
								Row subRow = subSheet.getRow(subR);
								if(subRow!=null){
									String tempSubCellValue = null;
									for(int subC=0;subC<=subRow.getLastCellNum();subC++){
										DisTemplateColumn subCol = subColMap.get(subC);
										if(subCol.getColumnId().equals("SUBLIST_KEY")){
											Cell tempSubCell = subRow.getCell(subC);
											tempSubCellValue = Poi4ExcelUtil.getCellValue(tempSubCell);
											break;
										}
									}
									// A sub-sheet row belongs to this main row when its
									// SUBLIST_KEY cell equals the main cell's original text; the
									// sub-sheet is rescanned for every main row.
									if(tempSubCellValue.equals(originalValue)){
										for(int subC=0;subC<=subRow.getLastCellNum();subC++){
											DisTemplateColumn subCol = subColMap.get(subC);
											if(subCol!=null){
												String subInitValue = subCol.getInitValue();
												Cell subCell = subRow.getCell(subC);
												if(cell==null)	continue;
												String subV=subCol==null? "" : Poi4ExcelUtil.getCellValue(subCell);
												if(StringUtil.isBlank(subV)) 	continue;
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
					    	v = StringUtil.trim(v);
					    	rd.put(r-startRowNum, col.getColumnId(), new CellValue(v,col.getValueType()));
					    }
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
					onlineLogService.insertOnlineLog(threadId,"文件第["+r+"]行数据为空",userId);
					startRowNum++;
				}
			}//end for
			// On a format or read failure the returned map lacks MAINREPORTDATA; each sublist
			// column id holds its own ReportData.
			reportDataMap.put("MAINREPORTDATA", rd);
			return reportDataMap;
		} catch (InvalidFormatException e) {			
			logger.error("生成Excel失败",e);
		} catch (IOException e) {
			logger.error("生成Excel失败", e);
		}
		return reportDataMap;
	}
	/**
	 * 校验导入数据，有错误返回错误
	 */
	public List<String> importCheck(String templateId,ReportData rd){
		List<String> msgL =new ArrayList<String>();
		String encode = JesConfig.getConfigValue("BSYS_DATABASE_ENCODE", "GBK");
		DisTemplateInfo templateInfo = commonService.getTemplate(templateId);
		List<DisTemplateColumn> cols = templateInfo.getDisTemplateColumn();
		String msg="第【{0}】行【{1}】列，值【{2}】，";
		for(int r=0;r<rd.getSize();r++){
			Map<String,CellValue> m = rd.get(r);
			for(DisTemplateColumn col:cols){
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
	private boolean matches(String regex,String val) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(val);
		return matcher.matches();
	}
}
