/*
 * Maps WANG_ASSETSPOOLTERM onto AssetsPoolTerm, whose key is the pair SCODE and ENDDATE carried by
 * AssetsPoolTermKey, so one pool code can hold several term rows. Insert, select, full update and
 * delete all match on both key columns, while the inherited deleteByScode drops all rows for a
 * code. The selective insert and update and the BaseResultMap resolve by name in the mapper
 * namespace.
 */
package jes.ioc.dao.wang;

import jes.wang.entity.AssetsPoolTerm;
import jes.wang.entity.AssetsPoolTermKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface AssetsPoolTermMapper extends AssetsPoolTermMapperDao{
    /**
     * Removes rows matching both SCODE and ENDDATE. With rows (A, d1) and (A, d2), key (A, d1)
     * removes one row and returns 1, and an ENDDATE with no row returns 0.
     */
    @Delete({
        "delete from WANG_ASSETSPOOLTERM",
        "where SCODE = #{scode,jdbcType=VARCHAR}",
          "and ENDDATE = #{enddate,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(AssetsPoolTermKey key);

    /**
     * Writes all 23 columns. GRANULARITY, the patch, check and flow status fields, FEEDBACK_STAT
     * and DATAFROM are bound as CHAR, and the rest as VARCHAR. The jdbcType mainly tells MyBatis
     * which SQL type to use when setting a null. CHECKSTAT and CHECK_STAT are distinct columns fed
     * by checkstat and checkStat.
     */
    @Insert({
        "insert into WANG_ASSETSPOOLTERM (SCODE, ENDDATE, ",
        "RECORDNUM, STATISTIC_DATE, ",
        "GRANULARITY, PATCH_STAT, ",
        "PATCH_DESC, OPERATORS, ",
        "OPERATE_DATE, CHECKSTAT, ",
        "CHECKSTATTIME, CHECK_STAT, ",
        "CHECK_STATTIME, FLOW_STAT, ",
        "PACKAGE_NUM, PACKAGE_DATE, ",
        "FEEDBACK_STAT, FEEDBACK_CODE, ",
        "FEEDBACK_DATE, DATAFROM, ",
        "BATCHKEY, ORGANKEY, ",
        "MEMO)",
        "values (#{scode,jdbcType=VARCHAR}, #{enddate,jdbcType=VARCHAR}, ",
        "#{recordnum,jdbcType=VARCHAR}, #{statisticDate,jdbcType=VARCHAR}, ",
        "#{granularity,jdbcType=CHAR}, #{patchStat,jdbcType=CHAR}, ",
        "#{patchDesc,jdbcType=CHAR}, #{operators,jdbcType=VARCHAR}, ",
        "#{operateDate,jdbcType=VARCHAR}, #{checkstat,jdbcType=CHAR}, ",
        "#{checkstattime,jdbcType=CHAR}, #{checkStat,jdbcType=CHAR}, ",
        "#{checkStattime,jdbcType=CHAR}, #{flowStat,jdbcType=CHAR}, ",
        "#{packageNum,jdbcType=VARCHAR}, #{packageDate,jdbcType=VARCHAR}, ",
        "#{feedbackStat,jdbcType=CHAR}, #{feedbackCode,jdbcType=VARCHAR}, ",
        "#{feedbackDate,jdbcType=VARCHAR}, #{datafrom,jdbcType=CHAR}, ",
        "#{batchkey,jdbcType=VARCHAR}, #{organkey,jdbcType=VARCHAR}, ",
        "#{memo,jdbcType=VARCHAR})"
    })
    int insert(AssetsPoolTerm record);

    int insertSelective(AssetsPoolTerm record);

    /**
     * Both scode and enddate must be set on the key. Returns null when no row matches.
     */
    @Select({
        "select",
        "SCODE, ENDDATE, RECORDNUM, STATISTIC_DATE, GRANULARITY, PATCH_STAT, PATCH_DESC, ",
        "OPERATORS, OPERATE_DATE, CHECKSTAT, CHECKSTATTIME, CHECK_STAT, CHECK_STATTIME, ",
        "FLOW_STAT, PACKAGE_NUM, PACKAGE_DATE, FEEDBACK_STAT, FEEDBACK_CODE, FEEDBACK_DATE, ",
        "DATAFROM, BATCHKEY, ORGANKEY, MEMO",
        "from WANG_ASSETSPOOLTERM",
        "where SCODE = #{scode,jdbcType=VARCHAR}",
          "and ENDDATE = #{enddate,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    AssetsPoolTerm selectByPrimaryKey(AssetsPoolTermKey key);

    int updateByPrimaryKeySelective(AssetsPoolTerm record);

    /**
     * Replaces all 21 non-key columns, so null properties clear their columns. The key pair only
     * selects the row and cannot be changed here. Bind types mirror the insert, so change both
     * statements together.
     */
    @Update({
        "update WANG_ASSETSPOOLTERM",
        "set RECORDNUM = #{recordnum,jdbcType=VARCHAR},",
          "STATISTIC_DATE = #{statisticDate,jdbcType=VARCHAR},",
          "GRANULARITY = #{granularity,jdbcType=CHAR},",
          "PATCH_STAT = #{patchStat,jdbcType=CHAR},",
          "PATCH_DESC = #{patchDesc,jdbcType=CHAR},",
          "OPERATORS = #{operators,jdbcType=VARCHAR},",
          "OPERATE_DATE = #{operateDate,jdbcType=VARCHAR},",
          "CHECKSTAT = #{checkstat,jdbcType=CHAR},",
          "CHECKSTATTIME = #{checkstattime,jdbcType=CHAR},",
          "CHECK_STAT = #{checkStat,jdbcType=CHAR},",
          "CHECK_STATTIME = #{checkStattime,jdbcType=CHAR},",
          "FLOW_STAT = #{flowStat,jdbcType=CHAR},",
          "PACKAGE_NUM = #{packageNum,jdbcType=VARCHAR},",
          "PACKAGE_DATE = #{packageDate,jdbcType=VARCHAR},",
          "FEEDBACK_STAT = #{feedbackStat,jdbcType=CHAR},",
          "FEEDBACK_CODE = #{feedbackCode,jdbcType=VARCHAR},",
          "FEEDBACK_DATE = #{feedbackDate,jdbcType=VARCHAR},",
          "DATAFROM = #{datafrom,jdbcType=CHAR},",
          "BATCHKEY = #{batchkey,jdbcType=VARCHAR},",
          "ORGANKEY = #{organkey,jdbcType=VARCHAR},",
          "MEMO = #{memo,jdbcType=VARCHAR}",
        "where SCODE = #{scode,jdbcType=VARCHAR}",
          "and ENDDATE = #{enddate,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(AssetsPoolTerm record);
}
