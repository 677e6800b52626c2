/*
 * CRUD statements for WANG_CURR_RATE mapped onto CurrRate and keyed by the foreign currency code,
 * with both rates bound as DECIMAL. The interface inherits the list and collect queries of
 * CurrRateMapperDao. The selective methods and BaseResultMap resolve by name in the mapper
 * namespace.
 */
package jes.ioc.dao.wang;

import jes.wang.entity.CurrRate;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface CurrRateMapper extends CurrRateMapperDao{
    @Delete({
        "delete from WANG_CURR_RATE",
        "where FOREIGN_CURR = #{foreignCurr,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String foreignCurr);

    @Insert({
        "insert into WANG_CURR_RATE (FOREIGN_CURR, RATE_RAISE, ",
        "RATE_CASH, FOREIGN_NAME)",
        "values (#{foreignCurr,jdbcType=VARCHAR}, #{rateRaise,jdbcType=DECIMAL}, ",
        "#{rateCash,jdbcType=DECIMAL}, #{foreignName,jdbcType=VARCHAR})"
    })
    int insert(CurrRate record);

    int insertSelective(CurrRate record);

    @Select({
        "select",
        "FOREIGN_CURR, RATE_RAISE, RATE_CASH, FOREIGN_NAME",
        "from WANG_CURR_RATE",
        "where FOREIGN_CURR = #{foreignCurr,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    CurrRate selectByPrimaryKey(String foreignCurr);

    int updateByPrimaryKeySelective(CurrRate record);

    /**
     * Overwrites both rates and the name, so a null value clears its column. FOREIGN_CURR is only
     * matched, never changed, and 0 is returned when the code is absent.
     */
    @Update({
        "update WANG_CURR_RATE",
        "set RATE_RAISE = #{rateRaise,jdbcType=DECIMAL},",
          "RATE_CASH = #{rateCash,jdbcType=DECIMAL},",
          "FOREIGN_NAME = #{foreignName,jdbcType=VARCHAR}",
        "where FOREIGN_CURR = #{foreignCurr,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(CurrRate record);
}
