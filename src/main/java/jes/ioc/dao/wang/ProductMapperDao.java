/*
 * MyBatis mapper for product data whose rows come back as maps keyed by column name. Four paged
 * lists take RowBounds plus a filter map and get their SQL from SqlProvider, each paired with a
 * count method given the same map. The other methods are fixed selects keyed by product code or
 * composite keys. The date query drops products whose ENDDATE falls before the first day of the
 * month of dataDate, and products with a capital-raise row in that same year and month.
 */
package jes.ioc.dao.wang;

import java.util.List;
import java.util.Map;

import jes.sys.utils.wang.SqlProvider;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface ProductMapperDao{

	/**
	 * MyBatis treats RowBounds as the paging argument, not a SQL parameter, so the params map
	 * alone is handed to SqlProvider.getProductByPage.
	 */
	@SelectProvider(type = SqlProvider.class, method = "getProductByPage")
	List<Map<String, String>> getProductByPage(RowBounds rowBounds,Map<String, String> params);
	
	/**
	 * Give it the same params map as getProductByPage so the total matches the filtered pages.
	 */
	@SelectProvider(type = SqlProvider.class, method = "getProductCount")
	int getProductCount(Map<String, String> params); 
	
	/**
	 * With select * every column lands in the map; generics are erased, so non-string values can
	 * still appear at runtime. Yields null when no row matches and fails if several rows match.
	 */
	@Select({
        "select * ",
        "from wang_product",
        "where PCODE = #{pcode,jdbcType=VARCHAR}"
    })
	Map<String, String> selectProductByPcode(String pcode);
	
	/**
	 * One string per matching row, in no set order; an empty list when the product has none.
	 */
	@Select({
        "select CUSTYPE ",
        "from wang_productcusttype",
        "where PCODE = #{pcode,jdbcType=VARCHAR}"
    })
    List<String> selectCustypeByPcode(String pcode);
	@Select({
        "select CREINSTTYPE ",
        "from wang_procreinsttype",
        "where PCODE = #{pcode,jdbcType=VARCHAR}"
    })
    List<String> selectCreinstByPcode(String pcode);
	@Select({
        "select CRESTYLE ",
        "from wang_procrestyle",
        "where PCODE = #{pcode,jdbcType=VARCHAR}"
    })
    List<String> selectCrestyleByPcode(String pcode);
	
	/**
	 * Values are typed Object so each column keeps whatever type the JDBC driver returns.
	 */
	@Select({
        "select CURRTYPE,CURRCODE,CURRRATE from wang_productcurr",
        "where PCODE = #{pcode,jdbcType=VARCHAR}"
    })
    List<Map<String, Object>> selectCurrByPcode(String pcode);
	
	@Select({
        "select CURRCODE from wang_productcurr",
        "where PCODE = #{pcode,jdbcType=VARCHAR} and CURRTYPE=#{type,jdbcType=VARCHAR}"
    })
    List<String> selectCurrByType(@Param("pcode") String pcode,@Param("type") String type);
    
	@Select({
        "select CURRTYPE,CURRCODE,CURRRATE from wang_productcurr",
        "where PCODE = #{pcode,jdbcType=VARCHAR} and CURRTYPE=#{type,jdbcType=VARCHAR}"
    })
    List<Map<String, Object>> selectCurrByPcodeType(@Param("pcode")String pcode,@Param("type") String type);
	/**
	 * The left join keeps the term row when no WANG_PROTERM_NCCT row exists, leaving NCUSINCOMETAX
	 * null. More than one matching NCCT row makes this single-row select fail.
	 */
	@Select({
        "select t.PCODE,t.ENDDATE,n.NCUSINCOMETAX",
        "from wang_proterm t left join WANG_PROTERM_NCCT n on n.PCODE=t.PCODE",
        "where t.PCODE = #{pcode,jdbcType=VARCHAR}"
    })
    Map<String, String> selectProTermByPcode(String pcode);
	
	/**
	 * Returns one row per currency recorded for the product's term.
	 */
	@Select({
        "select CURCODE,NINCOME,NINCOMERMB,NCUSINCOME,NCUSINCOMERMB from wang_proterm_curr",
        "where PCODE = #{pcode,jdbcType=VARCHAR}"
    })
    List<Map<String, String>> selectProTermCurrByPcode(String pcode);
	
	@SelectProvider(type = SqlProvider.class, method = "listProSRFirstPage")
	List<Map<String, String>> listProSRFirstPage(RowBounds rowBounds,Map<String, String> params);
	
	@SelectProvider(type = SqlProvider.class, method = "listProSRFirstCount")
	int listProSRFirstCount(Map<String, String> params);
	
	@SelectProvider(type = SqlProvider.class, method = "listProStartRaises")
	List<Map<String, String>> listProStartRaises(RowBounds rowBounds,Map<String, String> params);
	
	@SelectProvider(type = SqlProvider.class, method = "listProStartRaiseCount")
	int listProStartRaiseCount(Map<String, String> params);
	
	@SelectProvider(type = SqlProvider.class, method = "listProCapitalRaises")
	List<Map<String, String>> listProCapitalRaises(RowBounds rowBounds,Map<String, String> params);
	
	@SelectProvider(type = SqlProvider.class, method = "listProCapitalRaiseCount")
	int listProCapitalRaiseCount(Map<String, String> params);

	/**
	 * All four key columns must match exactly; returns null when no row does.
	 */
	@Select({ "select PCODE,INSTCODE,CUSTYPE,CURCODE,NMONEY,NMONEYRMB,NQUO,POUTCODE from wang_proinceptraise", "where PCODE = #{pcode,jdbcType=VARCHAR} and INSTCODE = #{instcode,jdbcType=VARCHAR} and CUSTYPE = #{custype,jdbcType=VARCHAR} and CURCODE = #{curcode,jdbcType=VARCHAR}" })
	Map<String, String> selectProStartRaiseByKey(@Param("pcode") String pcode, @Param("instcode") String instcode, @Param("custype") String custype, @Param("curcode") String curcode);

	/**
	 * Five-part key including PDATE, so one product can have a capital-raise row per date,
	 * institution, customer type and currency.
	 */
	@Select({ "select * from wang_pro_capital_raise", "where PDATE = #{pdate,jdbcType=VARCHAR} and PCODE = #{pcode,jdbcType=VARCHAR} and PINSTCODE = #{pinstcode,jdbcType=VARCHAR} and NCUSTYPE = #{ncustype,jdbcType=VARCHAR} and PCURCODE = #{pcurcode,jdbcType=VARCHAR}" })
	Map<String, String> selectProCapitalRaiseByKey(@Param("pdate") String pdate, @Param("pcode") String pcode, @Param("pinstcode") String pinstcode, @Param("ncustype") String ncustype, @Param("pcurcode") String pcurcode);

	@Select("select PCODE,INSTCODE,CUSTYPE,CURCODE,NMONEY,NMONEYRMB,NQUO,POUTCODE from wang_proinceptraise where PCODE = #{pcode,jdbcType=VARCHAR}")
	List<Map<String, Object>> selectProStartRaiseByPcode2(@Param("pcode") String pcode);

    /**
     * Takes no argument: it returns every row with PATCH_STAT 0 and FLOW_STAT 3, across all
     * products.
     */
    @Select("select r.PCODE,r.INSTCODE,r.CUSTYPE,r.CURCODE,r.NMONEY,r.NMONEYRMB,r.NQUO,r.POUTCODE from wang_proinceptraise r where r.PATCH_STAT=0 and r.FLOW_STAT=3 ")
    List<Map<String, Object>> selectProStartRaiseByPcode();

	/**
	 * count(1) gives 0, never null, when the product has no start-raise rows.
	 */
	@Select("select count(1) from wang_proinceptraise where PCODE = #{pcode,jdbcType=VARCHAR} ")
	int selectStaRaiseCountByPcode(@Param("pcode") String pcode);
	
	//获得指定日期看产品落入资金规模中的产品代码 
	@Select("select p.PCODE,p.POUTCODE from WANG_PRODUCT p where p.PCODE not in (select a.PCODE from WANG_PRODUCT a,WANG_PROTERM b where a.PCODE = "
			+ "b.PCODE and to_date(ENDDATE,'YYYY-MM-DD') < trunc(TO_DATE(#{dataDate,jdbcType=VARCHAR}, 'YYYY-MM-DD'),'mm')"
			+ " UNION all select a1.PCODE  from WANG_PRODUCT a1,WANG_PRO_CAPITAL_RAISE b1 where a1.PCODE =b1.PCODE  and  EXTRACT(month FROM "
			+ "TO_DATE(#{dataDate,jdbcType=VARCHAR}, 'YYYY-MM-DD')) =  EXTRACT(month FROM to_date(b1.PDATE,'YYYY-MM-DD')) and  "
			+ "EXTRACT(year FROM TO_DATE(#{dataDate,jdbcType=VARCHAR}, 'YYYY-MM-DD')) =  EXTRACT(year FROM to_date(b1.PDATE,'YYYY-MM-DD')))")
	
	List<Map<String,String>> getPoutCodeByDate(@Param("dataDate")String dataDate);
}
