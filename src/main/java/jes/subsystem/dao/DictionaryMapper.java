package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

/**
 * 数据字典 jes_dictionary.
 */
public interface DictionaryMapper {

	/**
	 * Dictionary entries {key, value, v1, v2} filtered by the request-style conditions
	 * "f.DICT_TYPE:eq", "f.SS_ID:eq" and "f.v1:eq" that are present in cond, in dictionary order.
	 */
	@Select({ "<script>",
			"<bind name=\"dictType\" value=\"_parameter['f.DICT_TYPE:eq']\"/>",
			"<bind name=\"ssId\" value=\"_parameter['f.SS_ID:eq']\"/>",
			"<bind name=\"v1\" value=\"_parameter['f.v1:eq']\"/>",
			"select DICT_KEY as \"key\", DICT_VALUE as \"value\", V1 as \"v1\", V2 as \"v2\"",
			"from jes_dictionary",
			"<where>",
			"<if test=\"dictType != null\">and DICT_TYPE = #{dictType}</if>",
			"<if test=\"ssId != null\">and SS_ID = #{ssId}</if>",
			"<if test=\"v1 != null\">and V1 = #{v1}</if>",
			"</where>",
			"order by DICT_TYPE, DICT_ORDER, DICT_KEY",
			"</script>" })
	List<Map<String, String>> getDictinarysByCondition(Map<String, ?> cond);
}
