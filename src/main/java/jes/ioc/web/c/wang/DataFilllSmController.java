/*
 * Serves the maintenance screen for field fill-in notes stored in jes_fill_sm. One endpoint
 * renders the page script. One lists notes, optionally filtered by name. One looks up a single
 * note by a key built from a table name and a field name. One overwrites a note's text by its
 * column_id. Every query goes through the shared JdbcTemplate from JdbcSupportDAO.
 */
package jes.ioc.web.c.wang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 数据填报说明可维护
 *
 */
@Controller
public class DataFilllSmController {
	private static final Logger logger = Logger.getLogger(DataFilllSmController.class);
	
	@ResponseBody
	@RequestMapping(value = "getDataFillSm.ajax",params="f=*.S1111")
	public String getDataFillSm(@RequestParam("tableName") String tableName,@RequestParam("fieldName") String fieldName){
		// The key is both names upper-cased and joined by an underscore, e.g. tableName
		// "wang_product" and fieldName "pname" give column_id "WANG_PRODUCT_PNAME".
		String sql = "select fillsm from jes_fill_sm where column_id=?";
		String fillSm = "";
		try {
			List<String> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, String.class,
					tableName.toUpperCase()+"_"+fieldName.toUpperCase());
			// queryForList is used instead of a single-object query, so a missing key gives an
			// empty string rather than an exception; with duplicate keys the first row returned
			// wins.
			fillSm = rows.isEmpty() ? "" : rows.get(0);
		} catch (Exception e) {
			// On a database error the failure is logged and the caller still receives the empty
			// string.
			logger.error("获取填报说明错误",e);
			
		}
		return fillSm;
	}
	
	
	@RequestMapping(value = "dataFillSm.do",params="f=*.D0001")
	public String dataFillSm(ModelMap model){
		model.put("content", TextTemplateUtil.mergingByClassPath("/vm/wang/dataFillSm.js", new HashMap<String, Object>()));
		return "nojsp";
		
	}
	
	@ResponseBody
	@RequestMapping(value = "getToDataFillSm.ajax",params="f=*.S2222")
	public Map<String, Object> getToDataFillSm(@RequestParam("columnname") String columnName){
		String sql = "";
		Object[] args = {};
		// An empty name lists every note; otherwise the name is wrapped in % so it matches
		// anywhere inside coluna_name.
		if (StringUtil.isEmpty(columnName)) {
			sql = "select column_id,coluna_name,fillsm from jes_fill_sm order by column_id";
		}else{
			sql = "select column_id,coluna_name,fillsm from jes_fill_sm where coluna_name like ? order by column_id ";
			args = new Object[]{"%"+columnName+"%"};
		}
		// If the query throws, the map is returned empty, with neither datas nor total present.
		Map map = new HashMap();
		try {
			List list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, args);
			
			map.put("datas", list);
			map.put("total", list.size());
			
		} catch (Exception e) {
			logger.error("获取数据失败",e);
		}
		return map;
	}
	
	@ResponseBody
	@RequestMapping(value = "updateFillSm.ajax",params="f=*.S3333")
	public String updateFillSm(@RequestParam("columnId") String columnId,@RequestParam("val") String val){
		String sql = "update jes_fill_sm set fillsm=? where column_id=?";
		int rows = 0;
		try {
			rows = JdbcSupportDAO.getJdbcTemplate().update(sql, val,columnId);
		} catch (Exception e) {
			logger.error("修改数据失败",e);
		}
		// Only a positive update count reports success, so an unknown columnId and a logged
		// exception both give the failure message.
		if(rows>0) return "修改成功";
		return "修改失败";
	}
	
}
