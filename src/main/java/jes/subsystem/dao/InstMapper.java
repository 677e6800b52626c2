package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import jes.pub.entity.Inst;

import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * 机构表 jes_inst.
 */
public interface InstMapper {

	/**
	 * Every institution, ordered by id.
	 */
	@Select("select INST_ID, INST_NAME, STD_INST_CODE from jes_inst order by INST_ID")
	@Results({
		@Result(column = "INST_ID", property = "instId"),
		@Result(column = "INST_NAME", property = "instName"),
		@Result(column = "STD_INST_CODE", property = "stdInstCode")
	})
	List<Inst> selectAllInsts();

	/**
	 * Every institution with its parent, rows {INST_ID, INST_NAME, PARENT_ID}, ordered by id.
	 * PARENT_ID is missing from the row when the institution has no parent.
	 */
	@Select("select INST_ID, INST_NAME, PARENT_ID from jes_inst order by INST_ID")
	List<Map<String, String>> selectInstTree();
}
