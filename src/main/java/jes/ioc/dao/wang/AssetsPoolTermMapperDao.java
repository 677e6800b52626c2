/*
 * Deletes every WANG_ASSETSPOOLTERM row for one SCODE, regardless of ENDDATE, and returns the
 * count removed.
 */
package jes.ioc.dao.wang;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;

public interface AssetsPoolTermMapperDao {
	@Delete({
        "delete from WANG_ASSETSPOOLTERM",
        "where SCODE = #{scode,jdbcType=VARCHAR}"})
	public int deleteByScode(@Param("scode") String scode);
}
