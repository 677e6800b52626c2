/*
 * Read and delete queries over wang_assetspool: a provider-built page and count that take a
 * parameter map, an unfiltered count, a short single-row map, an id-name list, and removal of a
 * pool's term rows.
 */
package jes.ioc.dao.wang;

import java.util.List;
import java.util.Map;

import jes.sys.utils.wang.SqlProvider;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

/**
 * getAssetsPoolsByPage takes a MyBatis RowBounds, which by default skips and limits rows while
 * reading the result set. The remaining params map is the object handed to the SqlProvider method
 * that builds the SQL.
 */
public interface AssetsPoolMapperDao {
    //分页查询资产池基本信息
    @SelectProvider(type = SqlProvider.class, method = "getAssetsPoolsByPage")
    List<Map<String, String>> getAssetsPoolsByPage(RowBounds rowBounds, Map<String, String> params);
    //provider方式动态sql查询资产池个数
    @SelectProvider(type = SqlProvider.class, method = "getAssetsPoolsCount")
    int getAssetsPoolsCount(Map<String, String> params);
    //静态sql查询资产池个数
    @Select({"select count(1) from wang_assetspool"})
    int getAllAssetsPoolsCount();

    //静态byid查询资产池基本信息
    @Select({
        "select",
        "SCODE, SORGCODE, SNAME, BEGINDATE, INSIDECODE,",
        "PATCH_STAT, CHECK_STAT, ",
        "FLOW_STAT",
        "from wang_assetspool",
        "where SCODE = #{scode,jdbcType=VARCHAR}"
    })
    Map<String, String> selectMapByPrimaryKey(String scode);

    /**
     * Returns SCODE and SNAME for every pool row, in no set order.
     */
    @Select({
        "select",
        "SCODE, SNAME ",
        "from wang_assetspool"
    })
    List<Map<String, String>> selectAllOfIdName();
    
    /**
     * Deletes every term row for the SCODE whatever its ENDDATE and returns how many were removed.
     * It leaves the pool row in wang_assetspool untouched.
     */
    @Delete({
    	"delete from wang_assetspoolterm",
    	"where SCODE = #{scode,jdbcType=VARCHAR}"})
    int deleteTermByPrimaryKey(String scode);
}
