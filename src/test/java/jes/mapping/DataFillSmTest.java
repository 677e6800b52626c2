/*
 * Checks the fill-description handlers against rows put straight into jes_fill_sm through JDBC,
 * without going through the web layer. Each test adds its own column ids first. It then calls the
 * handlers through MockMvc and compares the raw body or JSON. updateFillSm reads its change back
 * through the lookup handler, so it relies on both handlers.
 */
package jes.mapping;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import jes.WebTestBase;
import jes.subsystem.s.JdbcSupportDAO;

import org.junit.Test;

public class DataFillSmTest extends WebTestBase {

	/**
	 * Adds one row with a column id, display name and description. The lookup tests expect the id
	 * to match tableName and fieldName in upper case joined by an underscore: dfs_t1 with cola
	 * finds DFS_T1_COLA.
	 */
	private void fillSm(String id, String name, String sm) {
		JdbcSupportDAO.getJdbcTemplate().update("insert into jes_fill_sm (COLUMN_ID, COLUNA_NAME, FILLSM) values (?,?,?)", id, name, sm);
	}

	@Test
	public void getDataFillSm() throws Exception {
		fillSm("DFS_T1_COLA", "测试字段甲", "说明甲");
		mvc.perform(get("/getDataFillSm.ajax").param("f", "*.S1111").param("tableName", "dfs_t1").param("fieldName", "cola"))
				.andExpect(content().string("说明甲"));
		// A field with no row gets an empty body, not an error.
		mvc.perform(get("/getDataFillSm.ajax").param("f", "*.S1111").param("tableName", "dfs_t1").param("fieldName", "none"))
				.andExpect(content().string(""));
	}

	@Test
	public void page() throws Exception {
		mvc.perform(get("/dataFillSm.do").param("f", "*.D0001")).andExpect(view().name("nojsp"))
				.andExpect(model().attribute("content", containsString("getToDataFillSm.ajax")));
	}

	@Test
	public void getToDataFillSm() throws Exception {
		fillSm("DFS_T2_A", "查找专用乙一", "x");
		fillSm("DFS_T2_B", "查找专用乙二", "y");
		// Both rows share the name fragment, so total is 2. The check on datas[1] expects DFS_T2_B
		// to come back second.
		mvc.perform(get("/getToDataFillSm.ajax").param("f", "*.S2222").param("columnname", "查找专用乙"))
				.andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.datas[1].COLUMN_ID").value("DFS_T2_B"));
	}

	@Test
	public void updateFillSm() throws Exception {
		fillSm("DFS_T3_A", "字段丙", "旧");
		// Success is the literal message in the body. The lookup of dfs_t3 with a then shows that
		// the new description was stored, not only reported.
		mvc.perform(post("/updateFillSm.ajax").param("f", "*.S3333").param("columnId", "DFS_T3_A").param("val", "新"))
				.andExpect(content().string("修改成功"));
		mvc.perform(get("/getDataFillSm.ajax").param("f", "*.S1111").param("tableName", "dfs_t3").param("fieldName", "a"))
				.andExpect(content().string("新"));
	}

	@Test
	public void updateFillSmUnknownColumn() throws Exception {
		// An id with no row gets the failure message rather than an exception or error status.
		mvc.perform(post("/updateFillSm.ajax").param("f", "*.S3333").param("columnId", "DFS_NO_SUCH").param("val", "x"))
				.andExpect(content().string("修改失败"));
	}
}
