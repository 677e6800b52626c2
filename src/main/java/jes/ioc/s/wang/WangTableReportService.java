/*
 * Builds the Wang report download as zip archives and takes uploaded report archives back in.
 * downLoadReportFile reads a map of data file name to SQL from the script service and writes each
 * file into a temp directory of its own. It uses writeProductData for PIB1.dat, which adds fee
 * rows, and writeReportData for the rest, then zips the files and streams the zip to the response.
 * writeReportData joins each row's values with "|" and pads the money and rate columns listed in
 * decimalDigitsMap to fixed decimal places through addZero. upLoadeWangReportFile saves an
 * uploaded zip into a temp directory, unzips it there and hands wang.txt to writeBackData. Both
 * paths delete their temp directory in a finally block.
 */
package jes.ioc.s.wang;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesScriptService;
import jes.utils.FileUtil;
import jes.utils.IOUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.ZipUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WangTableReportService {
	@Autowired
	private AreaInstMappingService areaInstMappingService;
	@Autowired
	private JesScriptService jesScriptService;
	@Autowired
	private InstMapper instMapper;
	private static final Logger logger = Logger.getLogger(WangTableReportService.class);
	/**
	 * Subsystem id under which the download scripts are looked up in the script service.
	 */
	private static final String ssId = "WANG";
	
	/**
	 * reportType "B" builds the PPI report; any other value builds the month report. reportDate is
	 * used as a query parameter for PCD1 and PVD files and, with dashes removed, in the zip names.
	 */
	public void downLoadReportFile(HttpServletRequest request,HttpServletResponse response,String reportDate,String reportType){
		// Each download works in a directory of its own under wangdown, so downloads at the same
		// time share no files.
		String filePath = FileUtil.TEMP_PATH_NAME+"wangdown"+File.separator+UUID.randomUUID();
		// No separator follows "zip", so the zips built from filePathZip land straight in
		// filePath, with names that start with "zip".
		String filePathZip = filePath+File.separator+"zip";
		String wangDirPath = filePath+File.separator+"wang"+File.separator;
		String datDirPath = filePath+File.separator+"wang"+File.separator+"Wang1"+File.separator;
		String ppiFileName = null;
        String pcdFileName = null;
        String pvdFileName = null;
        FileInputStream fis = null;
        BufferedWriter bw = null;
        String contentType = null;
        File datDir = new File(datDirPath);
		if(!datDir.exists()){
			datDir.mkdirs();
		}
		File file = new File(filePath);
		try{
			Map<String,String> scriptContent;
        	if("B".equalsIgnoreCase(reportType)){
        		scriptContent = jesScriptService.getScriptContentToMap(ssId, "WANG_DOWN_BREPORT");
        		// PIB2.dat is added even when the script does not list it, so that file is always
        		// written; its null value is never read.
        		if(!scriptContent.containsKey("PIB2.dat")){
        			scriptContent.put("PIB2.dat", null);
        		}
        	}else{
        		//M:月末报
        		scriptContent = jesScriptService.getScriptContentToMap(ssId, "WANG_DOWN_MREPORT");
        		// PCD1.dat is forced in the same way, so the PCD zip below can always be built.
        		if(!scriptContent.containsKey("PCD1.dat")){
        			scriptContent.put("PCD1.dat", null);
        		}
        	}
        	if(scriptContent!=null && scriptContent.size()!=0){
        		for(Map.Entry<String,String> entry:scriptContent.entrySet()){
					String datFilePath = datDirPath+entry.getKey();
            		// A new writer is opened for each entry, using the configured Wang encoding
            		// with UTF-8 as the default.
            		bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(datFilePath),JesConfig.getConfigValue("WANG.WANG_ENCODING", "UTF-8")));
					// For PIB1.dat the value holds several SQL statements split on ";": the first
					// selects products and the rest select their fees.
					if("PIB1.dat".equalsIgnoreCase(entry.getKey())){
						writeProductData(bw,entry.getValue().split(";"));
            		}else if("PIB2.dat".equalsIgnoreCase(entry.getKey())){
            			// The NDBQUO column is taken out of each row before writing, so it never
            			// appears in PIB2.dat.
            			List<Map<String, Object>> list = areaInstMappingService.getAreaSumValuesByInsts();
            			for(Map<String,Object> map : list){
            				map.remove("NDBQUO");
            			}
            			writeReportData(bw,list,0);
            		}else if("PCD1.dat".equalsIgnoreCase(entry.getKey())){
            			writeReportData(bw,areaInstMappingService.getAreaSumValuesByInsts(reportDate),0);
            		}else{
            			List<Map<String, Object>> list = null;
            			// Only keys starting with PVD get reportDate as a bound parameter; every
            			// other SQL runs with no parameters.
            			if(entry.getKey().startsWith("PVD")){
            				list = JdbcSupportDAO.getJdbcTemplate().queryForList(entry.getValue(),new Object[]{reportDate});
            			}else{
            				list = JdbcSupportDAO.getJdbcTemplate().queryForList(entry.getValue());
            			}
            			writeReportData(bw,list,0);
            		}
            		try{
            			if(bw !=null){
            				bw.close();
            			}
            		}catch(Exception e){
            			logger.error("流关闭异常",e);
            		}
				}
        	}else{
        		logger.error("脚本配置错误!");
        	}
        	try{
	    		// The standard institution code of the logged-in user's institution goes into
	    		// every file name.
	    		String instCode = Login.getCachedBank(instMapper).get(LoginManager.getLogin().getInstId()).getStdInstCode();
				String downFileName = "";
				if("B".equalsIgnoreCase(reportType)){
		        	// The name is "PPI", then the institution code, then reportDate without
		        	// dashes, then "001". For example, date 2024-01-31 gives PPI<code>20240131001.
		        	ppiFileName = "PPI"+instCode+reportDate.replaceAll("-", "")+"001";
		        	downFileName = ppiFileName;
		        }else{
		        	pcdFileName = "PCD"+instCode+reportDate.replaceAll("-", "")+"002";
		        	pvdFileName = "PVD"+instCode+reportDate.replaceAll("-", "")+"003";
		        	downFileName = "MONTHREPORT";
		        }
				// The content type and header are set before any byte is copied, since headers
				// cannot change once the body is sent.
				response.setContentType("application/bin");
				response.setHeader("Content-disposition", "attachment; filename="+downFileName + ".zip");
				if("B".equalsIgnoreCase(reportType)){
					ZipUtil.zip(filePathZip+ppiFileName+".zip", datDirPath);
		        	fis=new FileInputStream(filePathZip+ppiFileName+".zip");
	        	}else{
	        		File pcd1 = new File(datDirPath+"PCD1.dat");
	        		if(pcd1.exists()){
	        			if(pcd1.isFile()){
	        				// PCD1.dat is zipped on its own into wangDirPath and then deleted.
	        				// This leaves the remaining Wang1 files, such as the PVD files, for
	        				// the PVD zip.
	        				ZipUtil.zip(wangDirPath+pcdFileName+".zip", datDirPath+"PCD1.dat");
	        				pcd1.delete();
	        				ZipUtil.zip(wangDirPath+pvdFileName+".zip", datDirPath);
	        			}
	        		}
	        		// Wang1 is removed so the month report zip of wangDirPath holds only the PCD and
	        		// PVD zips.
	        		FileUtil.deleteDirectory(datDir);
	        		ZipUtil.zip(filePathZip+"monthReport.zip", wangDirPath);
	        		fis =new FileInputStream(filePathZip+"monthReport.zip");
	        	}
				IOUtil.copy(fis,response.getOutputStream());
				response.flushBuffer();
        	}catch (Exception e) {
				logger.error("报文下载失败!",e);
				// The inner catch logs and rethrows; the outer catch wraps the exception in a
				// RuntimeException for the caller.
				throw e;
			}
        }catch(Exception e){
        	logger.error("报文下载失败!",e);
        	throw new RuntimeException(e);
        }finally{
        	//生成文件的处理
        	if(bw != null){
				try {
					bw.close();
				} catch (IOException e) {
					logger.error("流关闭异常",e);
				}
        	}
            // The download's temp directory is removed, whether or not a zip was opened for sending.
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error("流关闭异常",e);
                }
            }
            try {
				// Deleting the root removes the data files, the inner zips and the sent zip
				// together.
				FileUtil.deleteDirectory(file);
			} catch (Exception e) {
				logger.error("文件删除失败或已被占用",e);
			}
        }
	}
	
	/**
	 * 产品文件写入
	 * @param bw 输出流
	 * @param sqls sql
	 */
	public void writeProductData(BufferedWriter bw,String[] sqls){
		// Writes one "1|" line for each product, each followed by its fee lines from sqls[1..].
		// The fee lines for sqls[i] carry the prefix i+1, so the first fee query gives "2|" lines.
		List<Map<String, Object>> productList = null;
		int count = 1;
		StringBuffer sb = new StringBuffer(count+"|");
		String key = null;
		try{
			productList = JdbcSupportDAO.getJdbcTemplate().queryForList(sqls[0]);
			Iterator<Map<String, Object>> productIt = productList.iterator();
			while (productIt.hasNext()) {
				Map<String, Object> productMap = productIt.next();
				for(Map.Entry<String, Object> productEntry:productMap.entrySet()){
					// key keeps the last PCODE or SCODE value seen in the row. It is the single
					// parameter passed to each fee query below.
					if("PCODE".equalsIgnoreCase(productEntry.getKey()) || "SCODE".equalsIgnoreCase(productEntry.getKey())){
						key = productEntry.getValue()+"";
					}
					if(!StringUtil.isEmpty(productEntry.getValue())){
						String beforeStr = productEntry.getValue().toString();
						if(decimalDigitsMap.get(productEntry.getKey())!=null){
							String afterStr = addZero(beforeStr,decimalDigitsMap.get(productEntry.getKey()));
							sb.append(beforeStr+afterStr).append("|");
						}else{
							sb.append(beforeStr).append("|");
						}
					}else{
						sb.append("|");
					}
				}
				// Only the final "|" is cut. If the last value is empty, its "|" from the else
				// branch stays, so an empty last field still has its separator.
				if(sb.toString().endsWith("|")){
					sb.delete(sb.length()-1, sb.length());
				}
				bw.write(sb.toString());
				bw.newLine();
				bw.flush();
				//产品手续费
				for(int i=1;i<sqls.length;i++){
					List<Map<String, Object>> feeList = JdbcSupportDAO.getJdbcTemplate().queryForList(sqls[i],key);
					writeReportData(bw, feeList, i+1);
					feeList.clear();
				}
				// Resets the buffer to the "1|" prefix for the next product; count is never
				// changed.
				sb = new StringBuffer(count+"|");
			}
		}catch(Exception e){
			logger.error("报文下载失败!",e);
			throw new RuntimeException(e);
		}finally{
			// The writer passed in is closed here, so the caller can write nothing more to it
			// afterwards.
			if(bw != null){
				try {
					bw.close();
				} catch (IOException e) {
					logger.error("流关闭异常",e);
				}
			}
		}
	}

	/**
	 * Maps a column name to the number of decimal places its value is padded to. Names are matched
	 * with exact case, and columns not listed are written as they come.
	 */
	private static final Map<String,Integer> decimalDigitsMap = MapUtil.mapAnything(
			"NYJSYMAX",5,"NYJSYMIN",5,
			"NMONEY",2,"NMONEYRMB",2,
			"NSGMONEY",2,"NSGMONEYRMB",2,
			"NDHMONEY",2,"NDHMONEYRMB",2,
			"NQMMONEY",2,"NQMMONEYRMB",2,
			"NNV",5,"NNVRMB",5,"NNVCOUNT",5,"NNVRMBCOUNT",5,
			"NYIELDMAX",5,"NYIELDMIN",5,
			"NINCOME",2,"NINCOMERMB",2,
			"NCUSINCOME",2,"NCUSINCOMERMB",2,"NCUSINCOMETAX",2,
			"NCPMONEY",2,"NCPMONEYRMB",2,
			"NQMBALANCE",2,"NQMBALANCERMB",2,
			"NDKBALANCE",2,"NDKBALANCERMB",2,
			"SHTMONEY",2,"SHTMONEYRMB",2,
			"NQUO",2);
	/**
	 * 处理数据，补长
	 * @param bw
	 * @param list
	 * @param i 行前缀序号，0为无前缀
	 */
	public void writeReportData(BufferedWriter bw,List<Map<String,Object>> list,int i){
		// Fields are written in the order the row map gives them. i becomes each line's leading
		// field unless it is 0.
		StringBuffer sb = new StringBuffer();
		if(i==0){
			
		}else{
			sb.append(i+"|");
		}
		try{
			Iterator<Map<String, Object>> it = list.iterator();
			while (it.hasNext()) {
				Map<String, Object> map = it.next();
				for(Map.Entry<String, Object> mapEntry : map.entrySet()){
					if(!StringUtil.isEmpty(mapEntry.getValue())){
						String beforeStr = mapEntry.getValue().toString();
						if(decimalDigitsMap.get(mapEntry.getKey())!=null){
							// Example: "12.3" in an NMONEY column gets "0" appended, giving
							// "12.30". A value that is not a number makes the BigDecimal
							// constructor throw, and that failure ends the write.
							String afterStr = addZero(beforeStr,decimalDigitsMap.get(mapEntry.getKey()));
							sb.append(beforeStr+afterStr).append("|");
						}else{
							sb.append(beforeStr).append("|");
						}
					}else{
						sb.append("|");
					}
				}
				if(sb.toString().endsWith("|")){
					sb.delete(sb.length()-1, sb.length());
				}
				bw.write(sb.toString());
				bw.flush();
				// newLine comes after flush, so each line's break goes out with the next flush or
				// on close.
				bw.newLine();
				sb = new StringBuffer();
				if(i!=0){
					sb.append(i+"|");
				}
			}
		}catch(Exception e){
			// A failing row is thrown on to the caller, so a short file is never sent as complete.
			logger.error("报文下载失败!",e);
			throw new RuntimeException(e);
		}
	}
	
	public void upLoadeWangReportFile(InputStream in,FileOutputStream out,String fileName){
		String fileNameLoad = FileUtil.TEMP_PATH_NAME+"Wang"+File.separator;
		String fileNameAll = fileNameLoad+fileName;
		File file = new File(fileNameLoad);
        int bytesum = 0;
        int byteread = 0;
        byte[] buffer = new byte[1024];  
        //本地文件不存在的场合
        if(!file.exists()){
        	file.mkdirs();
        }
        try{
        	File target = new File(fileNameAll);
        	// Canonical paths resolve ".." and links. A name such as "../x.zip" resolves outside
        	// the Wang directory and is rejected before any file is created.
        	if(!target.getCanonicalPath().startsWith(file.getCanonicalPath()+File.separator)){
        		throw new IOException("非法文件名: "+fileName);
        	}
        	// The out argument is replaced by a stream on the target file; the caller's stream is
        	// not written to.
        	out = new FileOutputStream(target);
        	while ((byteread = in.read(buffer, 0, 1024)) != -1) {
            	out.write(buffer, 0, byteread);
        	}
        	// A null result is only logged; the code still goes on to read wang.txt.
        	String unzipDir = ZipUtil.unzip(fileNameAll, fileNameLoad);
        	if(unzipDir==null){
        		logger.error("文件解压失败");
        	}
        	//wang.txt为解压后的报文名称
        	writeBackData(fileNameLoad+"wang.txt");
		  }catch(Exception e){
			  logger.error("文件上传失败",e);
		  }finally{
			 //文件处理
			 try {
				if (in != null){
					  in.close();
			    }
			    if (out != null){
			    	out.close();
			    }
			    // Removes the uploaded zip and everything unzipped from it.
			    FileUtil.deleteDirectory(file);
			  } catch (IOException e) {
				  logger.error("流关闭异常或文件删除失败",e);
			  }
		  }
	}
	
	public void writeBackData(String fileNameAll){
		BufferedReader br = null;
		String strLine = "";
		try {
			// Opens the file with the same configured encoding the download uses. It reads only
			// the first line and discards it; a failure is logged, not thrown.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fileNameAll),JesConfig.getConfigValue("WANG.WANG_ENCODING", "UTF-8")));
			br.readLine();
		} catch (Exception e) {
			logger.error("数据读写失败",e);
		} finally{
			try {
				if (br != null){
					br.close();
			    }
			} catch (Exception e) {
				logger.error("流关闭异常",e);
			}
		}
	}
	
	/**
	 * 补0
	 * @param beforeStr 要补零的字符串
	 * @param length 补0后的小数位数
	 * @return
	 */
	private static String addZero(String beforeStr,int length){
		BigDecimal bg = new BigDecimal(beforeStr);
		int scale = bg.scale();
		int newLength = length-scale;
		String newStr = "";
		for(int i=0;i<newLength;i++){
			newStr = newStr+"0";
		}
		// When the scale already reaches length the loop adds nothing, so a fractional value comes
		// back as an empty string.
		if(scale == 0){
			return "."+newStr;
		}else{
			return newStr;
		}
	}
	
	public static void main(String[] args) {
		String str = "11.000000";
		// "11.000000" has scale 6, so with length 5 the loop does not run and an empty line is
		// printed.
		System.out.println(addZero(str,5));
	}
}
