/*
 * Currency configuration endpoints. The page handler loads every WANG_CURR dictionary entry into a
 * script template. The ajax handlers list exchange-rate records, list only the dictionary
 * currencies whose v1 is Y, add a rate only when none exists for that foreign currency, update a
 * rate only when it differs from the stored one, and pass a selection change to the service. Reads
 * and the update use the mappers directly; inserts and selection changes go through
 * CurrRateService.
 */
package jes.ioc.web.c.wang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.wang.CurrRateMapper;
import jes.ioc.s.wang.CurrRateService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.dao.DictionaryMapper;
import jes.subsystem.s.DictionaryService;
import jes.tools.EasyMap;
import jes.utils.TextTemplateUtil;
import jes.wang.entity.CurrRate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 货币配置
 * 
 */
@Controller
public class CcyConfigController {
	/**
	 * Rate records are keyed by foreign currency. This mapper serves the duplicate and change
	 * checks as well as the direct update.
	 */
	@Autowired
	private CurrRateMapper currRateMapper;
	@Autowired
	private DictionaryMapper dictionaryMapper;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private CurrRateService currRateService;
	
	@RequestMapping(value = "currConfig.do", params = { "f=*.0002" })
	public String gotoPage(ModelMap model){
		// No v1 filter is applied here, so the page receives every currency entry, not only the
		// ones listed by getAllCurr.
		List<Map<String, String>> allCurrList = dictionaryMapper.getDictinarysByCondition(new EasyMap()
		.putValue("f.DICT_TYPE:eq", "WANG_CURR")
		.putValue("f.SS_ID:eq", "WANG"));
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("allCurrList", allCurrList);
		
		String scripts = TextTemplateUtil.mergingByClassPath("/vm/wang/currConfig.js", data );
		model.put("content", scripts);
		
		return "nojspDownload";
	}
	
	@ResponseBody
	@RequestMapping(value="addCurrRate.ajax",params={"f=wang.0001.addCurrRage"})
	public EasyResult4FormSubmit addCurrRate(CurrRate currRate){
		// The foreign currency is the primary key, so an existing record makes the add fail
		// without any write. Otherwise success requires the service to report at least one
		// affected row.
		CurrRate cur =  currRateMapper.selectByPrimaryKey(currRate.getForeignCurr());
		if(cur!=null){
			return  new EasyResult4FormSubmit(false);
		}
		if(currRateService.addCurrRate(currRate)>0){
			return  new EasyResult4FormSubmit(true);
		}else{
			return  new EasyResult4FormSubmit(false);
		}
	}
	
	@ResponseBody
	@RequestMapping(value="getCurrRate.ajax",params={"f=wang.0001.getCurrRate"})
	public List<CurrRate> currRateList(){
		// Every rate record is returned as JSON, with no filtering.
		return  currRateMapper.selectCurrRate();
	}


	@ResponseBody
	@RequestMapping(value="getAllCurr.ajax",params={"f=wang.0001.getAllCurr"})
	public List<Map<String,String>> allCurrRateList(){
		// Unlike the page list, only entries whose v1 column equals Y are returned.
		return dictionaryMapper.getDictinarysByCondition(new EasyMap()
		.putValue("f.DICT_TYPE:eq", "WANG_CURR")
		.putValue("f.SS_ID:eq", "WANG")
		.putValue("f.v1:eq", "Y"));
	}

	@ResponseBody
	@RequestMapping(value="updateCurrRate.ajax",params={"f=wang.0001.updateCurrRate"})
	public Map<String,Object> updateCurrRate(CurrRate currRate){
		Map<String, Object> map = new HashMap<String, Object>();
		// If no record exists for the currency, nothing is written and the map is returned without
		// a "success" key. "success" is sent as the string "true" or "false", not as a boolean.
		CurrRate cur =  currRateMapper.selectByPrimaryKey(currRate.getForeignCurr());
		if(cur!=null){
			// Submitting values equal to the stored ones, for example the same raise and cash
			// rates, yields "false" and skips the update.
			if(currRate.getForeignCurr().equals(cur.getForeignCurr())&&currRate.getRateRaise().equals(cur.getRateRaise())&&currRate.getRateCash().equals(cur.getRateCash())){
				map.put("success","false");
			}else{
				currRateMapper.updateByPrimaryKey(currRate);
				map.put("success","true");
			}
		}
		return map;
	}

	@ResponseBody
	@RequestMapping(value="chooseCurr.ajax",params={"f=WANG.0001.changeChoose"})
	public void updatechooseCurr(@RequestParam("id")String id, @RequestParam("name")String name, @RequestParam("v1")String v1){
		// The request's id, name and v1 are passed to the service in the order v1, id, name. The
		// handler returns nothing, so the response body is empty.
		currRateService.updateChoose(v1,id, name);
	}
	
}
