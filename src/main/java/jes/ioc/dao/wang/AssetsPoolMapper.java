/*
 * Maps the WANG_ASSETSPOOL table onto AssetsPool, keyed by SCODE, with insert, select, full update
 * and delete statements. It also inherits the paging, counting and term-delete queries of
 * AssetsPoolMapperDao. Annotated statements carry their SQL inline. The selective insert and
 * update have no annotation, so MyBatis binds them by method name to statements in the mapper
 * namespace, as it does the BaseResultMap the select uses. MyBatis joins each annotation's string
 * array with spaces, so fragments need no trailing blank.
 */
package jes.ioc.dao.wang;

import jes.wang.entity.AssetsPool;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface AssetsPoolMapper extends AssetsPoolMapperDao {
    /**
     * Removes only the pool row and returns the affected count, which is 0 when no row has that
     * SCODE. Term rows in WANG_ASSETSPOOLTERM stay and are removed through deleteTermByPrimaryKey.
     */
    @Delete({
        "delete from WANG_ASSETSPOOL",
        "where SCODE = #{scode,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String scode);

    /**
     * Writes all 26 columns, each bound as VARCHAR so MyBatis can set a typed NULL for a null
     * property. CHECKSTAT/CHECKSTATTIME and CHECK_STAT/CHECK_STATTIME are separate column pairs,
     * fed by checkstat/checkstattime and checkStat/checkStattime respectively; keep that pairing
     * when editing.
     */
    @Insert({
        "insert into WANG_ASSETSPOOL (SCODE, SORGCODE, ",
        "SNAME, BEGINDATE, ",
        "INSIDECODE, RECORDNUM, ",
        "STATISTIC_DATE, GRANULARITY, ",
        "PATCH_STAT, PATCH_DESC, ",
        "OPERATORS, OPERATE_DATE, ",
        "CHECKSTAT, CHECKSTATTIME, ",
        "CHECK_STAT, CHECK_STATTIME, ",
        "FLOW_STAT, PACKAGE_NUM, ",
        "PACKAGE_DATE, FEEDBACK_STAT, ",
        "FEEDBACK_CODE, FEEDBACK_DATE, ",
        "DATAFROM, BATCHKEY, ",
        "ORGANKEY, MEMO)",
        "values (#{scode,jdbcType=VARCHAR}, #{sorgcode,jdbcType=VARCHAR}, ",
        "#{sname,jdbcType=VARCHAR}, #{begindate,jdbcType=VARCHAR}, ",
        "#{insidecode,jdbcType=VARCHAR}, #{recordnum,jdbcType=VARCHAR}, ",
        "#{statisticDate,jdbcType=VARCHAR}, #{granularity,jdbcType=VARCHAR}, ",
        "#{patchStat,jdbcType=VARCHAR}, #{patchDesc,jdbcType=VARCHAR}, ",
        "#{operators,jdbcType=VARCHAR}, #{operateDate,jdbcType=VARCHAR}, ",
        "#{checkstat,jdbcType=VARCHAR}, #{checkstattime,jdbcType=VARCHAR}, ",
        "#{checkStat,jdbcType=VARCHAR}, #{checkStattime,jdbcType=VARCHAR}, ",
        "#{flowStat,jdbcType=VARCHAR}, #{packageNum,jdbcType=VARCHAR}, ",
        "#{packageDate,jdbcType=VARCHAR}, #{feedbackStat,jdbcType=VARCHAR}, ",
        "#{feedbackCode,jdbcType=VARCHAR}, #{feedbackDate,jdbcType=VARCHAR}, ",
        "#{datafrom,jdbcType=VARCHAR}, #{batchkey,jdbcType=VARCHAR}, ",
        "#{organkey,jdbcType=VARCHAR}, #{memo,jdbcType=VARCHAR})"
    })
    int insert(AssetsPool record);

    int insertSelective(AssetsPool record);

    /**
     * Returns null when no row matches, and MyBatis throws if more than one row has the SCODE.
     */
    @Select({
        "select",
        "SCODE, SORGCODE, SNAME, BEGINDATE, INSIDECODE, RECORDNUM, STATISTIC_DATE, GRANULARITY, ",
        "PATCH_STAT, PATCH_DESC, OPERATORS, OPERATE_DATE, CHECKSTAT, CHECKSTATTIME, CHECK_STAT, ",
        "CHECK_STATTIME, FLOW_STAT, PACKAGE_NUM, PACKAGE_DATE, FEEDBACK_STAT, FEEDBACK_CODE, ",
        "FEEDBACK_DATE, DATAFROM, BATCHKEY, ORGANKEY, MEMO",
        "from WANG_ASSETSPOOL",
        "where SCODE = #{scode,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    AssetsPool selectByPrimaryKey(String scode);

    int updateByPrimaryKeySelective(AssetsPool record);

    /**
     * Overwrites all 25 non-key columns, so any null property clears its column. SCODE appears
     * only in the WHERE clause, so this statement cannot change a row's key and returns 0 when the
     * code is absent.
     */
    @Update({
        "update WANG_ASSETSPOOL",
        "set SORGCODE = #{sorgcode,jdbcType=VARCHAR},",
          "SNAME = #{sname,jdbcType=VARCHAR},",
          "BEGINDATE = #{begindate,jdbcType=VARCHAR},",
          "INSIDECODE = #{insidecode,jdbcType=VARCHAR},",
          "RECORDNUM = #{recordnum,jdbcType=VARCHAR},",
          "STATISTIC_DATE = #{statisticDate,jdbcType=VARCHAR},",
          "GRANULARITY = #{granularity,jdbcType=VARCHAR},",
          "PATCH_STAT = #{patchStat,jdbcType=VARCHAR},",
          "PATCH_DESC = #{patchDesc,jdbcType=VARCHAR},",
          "OPERATORS = #{operators,jdbcType=VARCHAR},",
          "OPERATE_DATE = #{operateDate,jdbcType=VARCHAR},",
          "CHECKSTAT = #{checkstat,jdbcType=VARCHAR},",
          "CHECKSTATTIME = #{checkstattime,jdbcType=VARCHAR},",
          "CHECK_STAT = #{checkStat,jdbcType=VARCHAR},",
          "CHECK_STATTIME = #{checkStattime,jdbcType=VARCHAR},",
          "FLOW_STAT = #{flowStat,jdbcType=VARCHAR},",
          "PACKAGE_NUM = #{packageNum,jdbcType=VARCHAR},",
          "PACKAGE_DATE = #{packageDate,jdbcType=VARCHAR},",
          "FEEDBACK_STAT = #{feedbackStat,jdbcType=VARCHAR},",
          "FEEDBACK_CODE = #{feedbackCode,jdbcType=VARCHAR},",
          "FEEDBACK_DATE = #{feedbackDate,jdbcType=VARCHAR},",
          "DATAFROM = #{datafrom,jdbcType=VARCHAR},",
          "BATCHKEY = #{batchkey,jdbcType=VARCHAR},",
          "ORGANKEY = #{organkey,jdbcType=VARCHAR},",
          "MEMO = #{memo,jdbcType=VARCHAR}",
        "where SCODE = #{scode,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(AssetsPool record);

}
