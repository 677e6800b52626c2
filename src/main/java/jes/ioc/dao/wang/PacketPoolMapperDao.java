/*
 * Counts reporting status for nine tables in a single query, returning one row per table with a
 * literal REPORT_TYPE label and HIVE_REPORT and NOT_REPORT counts. The date argument filters only
 * the four tables that have a date column; the other five are counted across all rows.
 */
package jes.ioc.dao.wang;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

public interface PacketPoolMapperDao {
        /**
         * Each union branch cross-joins two single-row count subqueries, so it yields exactly one
         * row even when a table is empty (both counts 0), and the list always holds nine rows.
         * HIVE_REPORT counts rows with patch_stat 1, and NOT_REPORT counts rows with patch_stat 0
         * and flow_stat 3; rows in any other state fall in neither count. Every #{0} binds the
         * single date String, compared with pdate on WANG_PRO_CAPITAL_RAISE and with dtdate on
         * WANG_ASSETSDEBTS, WANG_STOCKRIGHTS and WANG_ASSETSDEBTSLOA.
         */
        @Select({
        "select  '资产池基本信息' as  REPORT_TYPE,HIVE_REPORT,NOT_REPORT from "
        + " (select count(*) as HIVE_REPORT from  WANG_ASSETSPOOL where patch_stat=1) t1,",
        "(select count(*) as NOT_REPORT from  WANG_ASSETSPOOL where patch_stat=0 and flow_stat=3) t2",
        "union all",
        "select  '资产终止信息' as REPORT_TYPE,HIVE_REPORT,NOT_REPORT from (select count(*) as HIVE_REPORT from  WANG_ASSETSPOOLTERM where patch_stat=1) t1,",
        "(select count(*) as NOT_REPORT from  WANG_ASSETSPOOLTERM where patch_stat=0 and flow_stat=3) t2",
        "union all",
        "select  '产品基本信息' as REPORT_TYPE,HIVE_REPORT,NOT_REPORT from (select count(*) as HIVE_REPORT from  WANG_PRODUCT where patch_stat=1) t1,",
        "(select count(*) as NOT_REPORT from  WANG_PRODUCT where patch_stat=0 and flow_stat=3) t2",
        "union all ",
        "select  '产品终止信息' as REPORT_TYPE,HIVE_REPORT,NOT_REPORT from (select count(*) as HIVE_REPORT from  WANG_PROTERM where patch_stat=1) t1,",
        "(select count(*) as NOT_REPORT from  WANG_PROTERM where patch_stat=0 and flow_stat=3) t2",
        "union all",
        "select  '产品起始募集信息' as REPORT_TYPE,HIVE_REPORT,NOT_REPORT from (select count(*) as HIVE_REPORT from  WANG_PROINCEPTRAISE r where r.patch_stat=1 ) t1,",
        "(select count(*) as NOT_REPORT from  WANG_PROINCEPTRAISE r where r.patch_stat=0 and r.flow_stat=3) t2",
        "union all ",
        "select  '产品资金募集信息' as REPORT_TYPE,HIVE_REPORT,NOT_REPORT from (select count(*) as HIVE_REPORT from  WANG_PRO_CAPITAL_RAISE where patch_stat=1  and pdate=#{0}) t1,",
        "(select count(*) as NOT_REPORT from  WANG_PRO_CAPITAL_RAISE where patch_stat=0 and flow_stat=3 and pdate=#{0}) t2",
        "union all",
        "select  '资产负债信息表' as  REPORT_TYPE,HIVE_REPORT,NOT_REPORT from (select count(*) as HIVE_REPORT from  WANG_ASSETSDEBTS where patch_stat=1 and dtdate=#{0}) t1,",
        "(select count(*) as NOT_REPORT from  WANG_ASSETSDEBTS where patch_stat=0 and flow_stat=3  and dtdate=#{0} ) t2",
        "union all",
        "select  '股票及其他股权资产明细' as  REPORT_TYPE,HIVE_REPORT,NOT_REPORT from (select count(*) as HIVE_REPORT from  WANG_STOCKRIGHTS where patch_stat=1 and dtdate=#{0}) t1,",
        "(select count(*) as NOT_REPORT from  WANG_STOCKRIGHTS where patch_stat=0 and flow_stat=3  and dtdate=#{0} ) t2",
        "union all",
        "select  '资产负债信息贷款明细表' as  REPORT_TYPE,HIVE_REPORT,NOT_REPORT from (select count(*) as HIVE_REPORT from  WANG_ASSETSDEBTSLOA where patch_stat=1 and dtdate=#{0}) t1,",
        "(select count(*) as NOT_REPORT from  WANG_ASSETSDEBTSLOA where patch_stat=0 and flow_stat=3  and dtdate=#{0} ) t2"})
        List<Map<String, String>> getStatisticalNumber(String date);
}
