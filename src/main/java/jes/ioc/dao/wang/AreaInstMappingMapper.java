/*
 * Reads every row of wang_area_inst_mapping as column-keyed maps, either with INST_ID or with
 * STD_INST_CODE aliased to INST_ID, so both results carry the same keys.
 */
package jes.ioc.dao.wang;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

public interface AreaInstMappingMapper {

    @Select({"select INST_ID,INST_NAME,AREA_ID from wang_area_inst_mapping "})
    List<Map<String, String>> selectAreaInsts();
    
    @Select({"select STD_INST_CODE INST_ID,INST_NAME,AREA_ID from wang_area_inst_mapping "})
    List<Map<String, String>> selectAreaStdInsts();
}
