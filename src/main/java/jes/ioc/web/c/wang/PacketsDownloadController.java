/*
 * Backs the packet download page: it renders the page script, returns per-item statistics for a
 * month, streams the base or monthly report archive, and hands an uploaded archive to the report
 * service for parsing. Monthly requests first normalise the input date through Frequence with type
 * "M" before reaching PacketPoolMapperDao or WangTableReportService, while the base download
 * passes its date unchanged. setReportStat moves patch_stat either across the undated base tables
 * or across the dated daily and monthly tables. It touches only rows with flow_stat=3 and, except
 * when resetting to unreported, only rows currently in the preceding status.
 */
package jes.ioc.web.c.wang;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.ioc.dao.wang.PacketPoolMapperDao;
import jes.ioc.s.wang.WangTableReportService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
* 压缩包下载
*
*/
@Controller
public class PacketsDownloadController{
	private static final Logger logger = Logger.getLogger(PacketsDownloadController.class);
	
	/**
	 * Mapper used only for the statistics query.
	 */
	@Autowired
	private PacketPoolMapperDao packetPoolMapper;
	
	/**
	 * Service that writes report archives to the response and parses uploaded archives.
	 */
	@Autowired
	private WangTableReportService wangTableReportService;
	
	/**
	 * 跳转到下载界面
	 * @param model
	 * @return 视图名
	*/
	@RequestMapping(value = "packetsDownload.do",params="f=WANG.0103")
	public String gotoPage(ModelMap model){
		// The template is merged with an empty model, and the result goes to the "nojspDownload"
		// view under the key "content".
		model.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/packetsDownload.js", new HashMap<String, Object>()));
		return "nojspDownload";
	}
	
	/**
	 * 得到各项的统计数
	 * @param inputDate
	 * @return List<Map<String,String>>
	*/
	@ResponseBody
	@RequestMapping(value = "getStatisticalNumber.ajax",params="f=WANG.0103")
	public List<Map<String,String>> getStatisticalNumber(@RequestParam("dataDate")String inputDate){
		// Frequence converts the date the user entered into the data date of its month before the
		// mapper runs its per-item counts.
		String dataDate = Frequence.getInstance(inputDate, FrequenceType.getTypeByString("M")).getDataDate();
		return packetPoolMapper.getStatisticalNumber(dataDate);
	}

	/**
	 * 基础的压缩文件下载
	 * @param request
	 * @param response
	 * @param dataDate
	*/
	@RequestMapping(value = "downLoadeBaseReport.do",params="f=WANG.0103")
	public void downLoadeBaseReport(HttpServletRequest request,HttpServletResponse response,
			@RequestParam("dataDate") String dataDate){
		// The base archive is requested with type "B" and the date exactly as received, whereas
		// the monthly download uses type "M" with the normalised date.
		wangTableReportService.downLoadReportFile(request,response,dataDate, "B");
	}
	

	/**
	 * 月报的压缩文件下载
	 * @param request
	 * @param response
	 * @param inputDate
	*/
	@RequestMapping(value = "downLoadeMonthReport.do",params="f=WANG.0103")
	public void downLoadeMonthReport(HttpServletRequest request,HttpServletResponse response,
			@RequestParam("dataDate") String inputDate){
		String dataDate = Frequence.getInstance(inputDate, FrequenceType.getTypeByString("M")).getDataDate();
		wangTableReportService.downLoadReportFile(request,response,dataDate, "M");
	}
	
	/** 
	 * 修改上报状态
	 * @param isBase
	 * @param stat 上报状态 已上报:reported;上报成功:fbSuccess;未上报:unReport;
	 * @param dataDate
	 */
	@ResponseBody
	@RequestMapping(value = "setReportStat.ajax",params="f=WANG.0103")
	public void setReportStat(@RequestParam("isBase") Boolean isBase,@RequestParam("stat")String stat,
			@RequestParam(value = "dataDate",required = false) String dataDate){
		// 新状态
		Map patchStatMap = MapUtil.mapAnything(new Object[]{"reported", "1","fbSuccess","2","unReport","0"});
		// 修改前须处于的状态
		Map reversePatchStatMap = MapUtil.mapAnything(new Object[]{"reported", "0","fbSuccess","1","unReport","1"});
		// patchStatMap gives the target status and reversePatchStatMap the status a row must
		// already have, so reported moves 0 to 1 and fbSuccess moves 1 to 2. For example, stat
		// "reported" builds "update wang_assetspool set patch_stat=1 where patch_stat=0 and
		// flow_stat=3". unReport instead uses 1=1, which resets every flow_stat=3 row to 0
		// whatever its current status.
		if(isBase){// 修改基础表的上报状态---》无日期
			// 1、wang_assetspool,2、wang_assetspoolterm，3、wang_product,4、wang_proterm,5、wang_proinceptraise
			// 修改资产池
			String sqlAssetsPool = "update  wang_assetspool set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and flow_stat=3";
			// 修改资产池条款
			String sqlAssetsPoolTerm = "update  wang_assetspoolterm set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and flow_stat=3";
			// 修改产品
			String sqlProduct = "update  wang_product set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and flow_stat=3";
			// 修改产品条款
			String sqlProTerm = "update  wang_proterm set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and flow_stat=3";

			// wang_proinceptraise follows the same pattern as the other four base tables.
			String sqlProInceptRaise = "update  wang_proinceptraise set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and flow_stat=3";
			String[] sqls = {sqlAssetsPool,sqlAssetsPoolTerm,sqlProduct,sqlProTerm,sqlProInceptRaise};
            // The base statements have no placeholders and no date filter, so they are sent
            // together as one JDBC batch.
            JdbcSupportDAO.getJdbcTemplate().batchUpdate(sqls);
		}else{// 修改日常和月报的账户状态
			// 1、wang_pro_capital_raise,2、wang_assetsdebts,3、wang_assetsdebts_stat,4、wang_stockrights,5、wang_assetsdebtsloa
			String sqlProCapitalRaise = "update  wang_pro_capital_raise set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and pdate=? and flow_stat=3";
			// 修改资产负债
			String sqlAssetsDebts = "update  wang_assetsdebts set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and dtdate=? and flow_stat=3";
			// 修改资产负债时点状态
			String sqlAssetsDebtsStat = "update  wang_assetsdebts_stat set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and dtdate=? and flow_stat=3";
			// 修改股权
			String sqlStockRights = "update  wang_stockrights set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and dtdate=? and flow_stat=3";
			// 修改债权
			String sqlAssetsDebtsLoa = "update  wang_assetsdebtsloa set patch_stat="+patchStatMap.get(stat)+" where "
					+(("unReport".equals(stat))?"1=1": "patch_stat="+reversePatchStatMap.get(stat))+ " and dtdate=? and flow_stat=3";
			
			// Each statement here carries exactly one placeholder, bound to pdate for
			// wang_pro_capital_raise and to dtdate for the other four tables.
			String[] sqls = {sqlProCapitalRaise,sqlAssetsDebts,sqlAssetsDebtsStat,sqlStockRights,sqlAssetsDebtsLoa};
			for (String sql : sqls) {
				// The statements run one at a time with dataDate bound. Because dataDate is
				// optional in the mapping, omitting it binds null, and the equality then matches
				// no rows under SQL null semantics.
				JdbcSupportDAO.getJdbcTemplate().update(sql, dataDate);
			}
		}
	}
	
	/**
	 * 上传压缩文件
	 * @param file
	 * @return
	 */
	@RequestMapping(value = "upLoadZipFile.do",params="f=WANG.0103")
	@ResponseBody
	public String upLoadZipFile(@RequestParam(value = "file",required = false) MultipartFile file) {
		EasyResult4FormSubmit submit = null;
		FileOutputStream fos = null;
		// A missing or zero-byte file skips parsing entirely, leaving submit null when it is
		// converted to JSON.
		if(null != file && 0 < file.getSize()){
			try {
				InputStream is = file.getInputStream();
				// The service receives the upload stream, the local fos and the client-side file
				// name.
				wangTableReportService.upLoadeWangReportFile(is,fos,file.getOriginalFilename());
				// Success is reported only when the service call returns without throwing.
				submit = new EasyResult4FormSubmit(true, "压缩文件解析成功!");
			} catch (Exception e) {
				// Any exception from reading or parsing is logged and becomes a failure message in
				// the response.
				logger.error("压缩文件解析失败", e);
				submit = new EasyResult4FormSubmit(false, "压缩文件解析失败!");
			}
		}
		// Thanks to @ResponseBody, the JSON text itself is the response body rather than a view
		// name.
		return StringUtil.jsonFromObject(submit);
	}
	
}
