/*
 * Lists every currency rate through BaseResultMap, and runs a map-returning query whose SQL
 * WangSqlProvider builds in its selectCollectInfo2 method, a name that must track the provider.
 */
package jes.ioc.dao.wang;

import java.util.List;
import java.util.Map;

import jes.wang.entity.CurrRate;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;

public interface CurrRateMapperDao {
    /**
     * The two pieces are joined with +, not as array elements, so the trailing spaces are what
     * keep FOREIGN_NAME and from apart.
     */
    @Select({"select FOREIGN_CURR, RATE_RAISE, RATE_CASH, FOREIGN_NAME  " +
            "from wang_curr_rate "
    })
    @ResultMap("BaseResultMap")
    List<CurrRate> selectCurrRate();
    @SelectProvider(type = WangSqlProvider.class, method = "selectCollectInfo2")
    List<Map<String,Object>> selectCollectInfo(Map<String, String> params);
}
