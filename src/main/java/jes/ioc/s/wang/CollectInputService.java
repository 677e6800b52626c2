/*
 * Thin service for the collection input screen. It passes collection-info and output-code queries
 * to their mappers and works out the default data date, which is the previous monthly period.
 */
package jes.ioc.s.wang;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.dis.DisTemplateInfoMapper;
import jes.ioc.dao.wang.CurrRateMapper;
import jes.ioc.dao.wang.ProductMapperDao;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;

import org.apache.ibatis.annotations.Param;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CollectInputService {

	@Autowired
	private DisTemplateInfoMapper disTemplateInfoMapper;
	@Autowired
	private CurrRateMapper currRateMapper;
	@Autowired
	private ProductMapperDao productMapperDao;

	public List<Map<String, Object>> selectCollectInfo(
			Map<String, String> condition) {
		return currRateMapper.selectCollectInfo(condition);
	}
	
	/**
	 * Builds the monthly period that contains today, steps back one period with prev(), and
	 * returns that period's data date string.
	 */
	public String getCurrDate(){
		FrequenceType type=FrequenceType.getTypeByString(FrequenceType.month.getValueString());
		return Frequence.getInstance(DateUtil.getToday(), type).prev().getDataDate();
	}

	public List<Map<String, String>> getPoutCodeByDate(@Param("dataDate") String date){
		return productMapperDao.getPoutCodeByDate(date);
	}
}
