/*
 * Aggregates product figures into totals per product, customer type and currency, both across all
 * areas and for each area. getInstAreaMapping gives the institution-to-area lookup. The
 * three-argument getAreaSumValuesByInsts does the grouping and summing, and the two public
 * overloads supply its rows and the list of columns to sum. Groups live in a TreeMap, so the
 * returned list is ordered by group key. NDBQUO is recomputed from NDHMONEY after summing.
 */
package jes.ioc.s.wang;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jes.ioc.dao.wang.AreaInstMappingMapper;
import jes.ioc.dao.wang.ProductMapperDao;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.ListUtil;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AreaInstMappingService {
	@Autowired
	private AreaInstMappingMapper areaInstMappingMapper;
	@Autowired
	private ProductMapperDao productMapper;
	
	/**
	 * Builds the INST_ID to AREA_ID lookup from the mapper rows; if an INST_ID appears twice, the
	 * last row read wins.
	 */
	public Map<String,String> getInstAreaMapping(){
		List<Map<String,String>> data = areaInstMappingMapper.selectAreaInsts();
		Map<String,String> instAreaMap = new HashMap<String, String>();
		for(Map<String,String> map:data){
			instAreaMap.put(map.get("INST_ID"), map.get("AREA_ID"));
		}
		
		return instAreaMap;
	}
	
	/**
	 * Sums the start-raise rows over NMONEY, NMONEYRMB and NQUO. pdate is null here, so the groups
	 * carry no PDATE entry.
	 */
	public List<Map<String,Object>> getAreaSumValuesByInsts(){
		return getAreaSumValuesByInsts(
				productMapper.selectProStartRaiseByPcode(),
				ListUtil.<String>makeList("NMONEY","NMONEYRMB","NQUO"),null);
	}
	
	/**
	 * Reads only rows for this PDATE with PATCH_STAT=0 and FLOW_STAT=3. The aliases rename the
	 * columns to the INSTCODE, CUSTYPE and CURCODE names the grouping reads.
	 */
	public List<Map<String,Object>> getAreaSumValuesByInsts(String pdate){
		return getAreaSumValuesByInsts(
				JdbcSupportDAO.getJdbcTemplate().queryForList("select PDATE,PCODE,PINSTCODE as INSTCODE ,NCUSTYPE as CUSTYPE,PCURCODE as CURCODE,"
						+"NSGMONEY,NSGMONEYRMB,NSGQUO,NDHMONEY,NDHMONEYRMB,NDBQUO,NQMMONEY,NQMMONEYRMB,NQMQUO,NNV,NNVRMB,NNVCOUNT,"
						+"NNVRMBCOUNT,NYIELDMAX,NYIELDMIN from WANG_PRO_CAPITAL_RAISE WHERE PDATE=? and PATCH_STAT=0 and FLOW_STAT=3 ",new Object[]{pdate}),
				ListUtil.<String>makeList("NSGMONEY","NSGMONEYRMB","NSGQUO","NDHMONEY","NDHMONEYRMB","NDBQUO",
						"NQMMONEY","NQMMONEYRMB","NQMQUO","NNV","NNVRMB","NNVCOUNT","NNVRMBCOUNT","NYIELDMAX","NYIELDMIN"),pdate);
	}
	
	/**
	 * Each row feeds two groups: the all-area total keyed PCODE_CUSTYPE_CURCODE and tagged AREAID
	 * "000000", and the area group keyed PCODE_AREAID_CUSTYPE_CURCODE. If an INSTCODE has no
	 * mapping, areaId is null and the key text holds "null".
	 */
	public List<Map<String,Object>> getAreaSumValuesByInsts(List<Map<String,Object>> data,List<String> sums,String pdate){
		Map<String,String> instAreaMapping = getInstAreaMapping();
		Map<String,Map<String,Object>> groupMap = new TreeMap<String,Map<String,Object>>();
		for(Map<String,Object> row : data){
			String pcode = (String)row.get("PCODE");
			String areaId = instAreaMapping.get((String)row.get("INSTCODE"));
			String custype = (String)row.get("CUSTYPE");
			String curcode = (String)row.get("CURCODE");
			String groupKey = pcode+"_"+custype+"_"+curcode;
			if(groupMap.containsKey(groupKey)){
				Map<String,Object> group = groupMap.get(groupKey);
				for(String key : sums){
					BigDecimal sumValue = (BigDecimal)group.get(key);
					BigDecimal rowValue = (BigDecimal)row.get(key);
					// A column stays as it is only when both values are null; otherwise a null
					// side counts as zero. For example, a sum of 5 plus a null row value gives 5,
					// and a null sum plus 3 gives 3.
					if(rowValue==null&&sumValue==null){
						continue;
					}
					if(sumValue==null){
						sumValue=new BigDecimal(0);
					}
					if(rowValue==null){
						rowValue=new BigDecimal(0);
					}
					sumValue = sumValue.add(rowValue);
					group.put(key, sumValue);
				}
			}
			else{
				Map<String,Object> group = new LinkedHashMap<String, Object>();
				if(!StringUtil.isEmpty(pdate)){
					group.put("PDATE", pdate);
				}
				group.put("PCODE", pcode);
				group.put("AREAID", "000000");
				group.put("CUSTYPE", custype);
				group.put("CURCODE", curcode);
				for(String key : sums){
					// A new group takes the first row's values unchanged, nulls included, and
					// later rows add onto them.
					group.put(key, row.get(key));
				}
				groupMap.put(groupKey, group);
			}
			
			//区域分类
			groupKey = pcode+"_"+areaId+"_"+custype+"_"+curcode;
			if(groupMap.containsKey(groupKey)){
				Map<String,Object> group = groupMap.get(groupKey);
				for(String key : sums){
					BigDecimal sumValue = (BigDecimal)group.get(key);
					BigDecimal rowValue = (BigDecimal)row.get(key);
					if(rowValue==null&&sumValue==null){
						continue;
					}
					if(sumValue==null){
						sumValue=new BigDecimal(0);
					}
					if(rowValue==null){
						rowValue=new BigDecimal(0);
					}
					sumValue = sumValue.add(rowValue);
					group.put(key, sumValue);
				}
			}
			else{
				Map<String,Object> group = new LinkedHashMap<String, Object>();
				if(!StringUtil.isEmpty(pdate)){
					group.put("PDATE", pdate);
				}
				group.put("PCODE", pcode);
				group.put("AREAID", areaId);
				group.put("CUSTYPE", custype);
				group.put("CURCODE", curcode);
				for(String key : sums){
					group.put(key, row.get(key));
				}
				groupMap.put(groupKey, group);
			}
		}
		
		List<Map<String,Object>> result = new LinkedList<Map<String,Object>>();
		for(Map.Entry<String, Map<String, Object>> entry : groupMap.entrySet()){
			//NDBQUO取NDHMONEY的整数部分
			BigDecimal ndhMoney=(BigDecimal)entry.getValue().get("NDHMONEY");
			// NDBQUO is replaced by NDHMONEY truncated toward zero, so 123.78 becomes 123 and -2.5
			// becomes -2. When NDHMONEY is missing, as in the no-argument overload, the NDBQUO key
			// is still added with a null value.
			if(ndhMoney!=null){
				ndhMoney=ndhMoney.setScale(0,BigDecimal.ROUND_DOWN);
				entry.getValue().put("NDBQUO", ndhMoney);
			}else{
				entry.getValue().put("NDBQUO", null);
			}
			
			result.add(entry.getValue());
		}
		
		return result;
	}
}
