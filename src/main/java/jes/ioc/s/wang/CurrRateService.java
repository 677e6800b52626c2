/*
 * Maintains foreign-currency rates and resolves the rates that apply to a product. It combines the
 * rate table from CurrRateMapper, the product currency rows from ProductMapperDao, and the
 * WANG_CURR dictionary. updateChoose keeps the rate table and the dictionary's v1 flag in step.
 */
package jes.ioc.s.wang;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.wang.CurrRateMapper;
import jes.ioc.dao.wang.ProductMapperDao;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.wang.entity.CurrRate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 币种汇率维护
 */
@Service
public class CurrRateService {

	@Autowired
	private CurrRateMapper currRateMapper;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private ProductMapperDao productMapper;

	public List<CurrRate> getCurrRate() {
		return currRateMapper.selectCurrRate();
	}

	public int addCurrRate(CurrRate currRate) {
		return currRateMapper.insert(currRate);
	}

	public int deleteCurrRate(String curr) {
		return currRateMapper.deleteByPrimaryKey(curr);
	}

	/**
	 * Maps each currency code from the product to its cached WANG_CURR dictionary entry, in mapper
	 * order. A code missing from the dictionary adds a null entry.
	 */
	public List<Map<String, String>> getProductCurr(String id, String stype) {
		Map currMap=dictionaryService.getDictMapFromCache("WANG_CURR");
		List<String> list = productMapper.selectCurrByType(id, stype);
		List<Map<String, String>> result = new LinkedList<Map<String, String>>();
		for (String curr : list) {
			result.add((Map<String, String>) currMap.get(curr));
		}
		return result;
	}

	/**
	 * Keys are CURRTYPE_CURRCODE, such as "1_USD" for type 1 and USD. Rows with an empty CURRRATE
	 * are left out.
	 */
	public Map<String, Object> getProCurrRate(String id) {
		List<Map<String, String>> list = (List) productMapper.selectCurrByPcode(id);
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map<String, String> map : list) {
			if (StringUtil.isEmpty(map.get("CURRRATE")))
				continue;
			result.put(map.get("CURRTYPE") + "_" + map.get("CURRCODE"),
					map.get("CURRRATE"));
		}
		return result;
	}

	/**
	 * A product's own rate for a currency takes precedence. Otherwise type "1" uses the raise rate
	 * and any other type uses the cash rate. For example, a product USD rate of 6.9 beats a table
	 * raise rate of 7.0. Only currencies present in the rate table appear, and CNY is 1 unless the
	 * table also lists CNY.
	 */
	public Map<String, Object> getDefaultCurrRate(String id, String type) {
		List<Map<String, String>> list = (List) productMapper
				.selectCurrByPcodeType(id, type);
		List<CurrRate> rateList = currRateMapper.selectCurrRate();
		Map<String, Object> productRates = new HashMap<String, Object>();
		for (Map<String, String> map : list) {
			if (StringUtil.isEmpty(map.get("CURRRATE")))
				continue;
			productRates.put(map.get("CURRCODE"), map.get("CURRRATE"));
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("CNY", 1);
		for (CurrRate rate : rateList) {
			String curr = rate.getForeignCurr();
			if (!StringUtil.isEmpty(productRates.get(curr))){
				result.put(curr, productRates.get(curr));
				continue;
			}
			if("1".equals(type))result.put(curr, rate.getRateRaise());
			else result.put(curr, rate.getRateCash());
		}
		return result;
	}

	/**
	 * Flag "N" deletes the currency's rate row; any other flag inserts one with both rates at 1.
	 * In both cases the dictionary entry's v1 is then set to the flag.
	 */
	public void updateChoose(String flag, String code, String name) {
		if ("N".equals(flag)) {
			currRateMapper.deleteByPrimaryKey(code);
		} else {
			CurrRate rate=new CurrRate();
			rate.setForeignCurr(code);
			rate.setForeignName(name);
			rate.setRateRaise(BigDecimal.ONE);
			rate.setRateCash(BigDecimal.ONE);
			currRateMapper.insertSelective(rate);
		}
		String sql = "update jes_DICTIONARY set v1=?"
				+ " where DICT_KEY=? and DICT_TYPE='WANG_CURR'";
		JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[] { flag, code });
	}
}
