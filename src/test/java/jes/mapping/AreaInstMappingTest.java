/*
 * Checks the area-to-institution mapping handlers: the page, the institution tree, adding
 * relations and the area tree they build, and deleting a mapping. Each test first writes its own
 * jes_inst rows under parent HO0001 with distinct ids, so adds in one test never meet another
 * test's mappings. The institution's standard code decides whether an add succeeds and what the
 * answer's msg carries.
 */
package jes.mapping;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import jes.WebTestBase;
import jes.subsystem.s.JdbcSupportDAO;

import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;

public class AreaInstMappingTest extends WebTestBase {

	/**
	 * Rows go straight into jes_inst through JDBC; stdCode may be null to provoke the missing-code
	 * refusal.
	 */
	private void inst(String id, String stdCode) {
		JdbcSupportDAO.getJdbcTemplate().update("insert into jes_inst (INST_ID, INST_NAME, PARENT_ID, STD_INST_CODE) values (?,?,?,?)",
				id, "测试" + id, "HO0001", stdCode);
	}

	private ResultActions add(String area, String instId) throws Exception {
		return mvc.perform(post("/addRelation.ajax").param("f", "WANG.0006").param("area_id", area)
				.param("inst_id", instId).param("inst_name", "[0012]测试"));
	}

	@Test
	public void page() throws Exception {
		mvc.perform(get("/areaInstMapping.do").param("f", "WANG.0006")).andExpect(view().name("nojsp4js"))
				.andExpect(model().attribute("jsContent", containsString("addRelation.ajax")));
	}

	@Test
	public void instsTree() throws Exception {
		// The tree's root has HO0001 as its first child, and 0102 appears among that node's
		// children.
		mvc.perform(get("/getInstsTree.ajax").param("f", "WANG.0006")).andExpect(jsonPath("$.children[0].id").value("HO0001"))
				.andExpect(jsonPath("$.children[0].children[*].id", hasItem("0102")));
	}

	@Test
	public void addRelationAndAreaTree() throws Exception {
		inst("AIM_T1", "X12345678");
		inst("AIM_T2", "Y98765432");
		// A successful add answers the first six characters of the standard code in msg, X12345678
		// → X12345, and the same value reappears as c1 on the area tree node.
		add("area_320000", "AIM_T1").andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.msg").value("X12345"));
		add("area_320000", "AIM_T2").andExpect(jsonPath("$.success").value(true));
		// Each path filters the area node by id, then looks at the institutions under it, so the
		// checks hold whatever other areas the tree contains.
		mvc.perform(get("/getAreaInstTree.ajax").param("f", "WANG.0006"))
				.andExpect(jsonPath("$.children[?(@.id=='area_320000')].children[*].id", hasItem("AIM_T2")))
				.andExpect(jsonPath("$.children[?(@.id=='area_320000')].children[*].text", hasItem("[AIM_T1]测试")))
				.andExpect(jsonPath("$.children[?(@.id=='area_320000')].children[*].c1", hasItem("X12345")));
	}

	@Test
	public void addRelationWithoutStdCode() throws Exception {
		// A null standard code makes the add fail with a message asking for the code to be
		// configured.
		inst("AIM_T3", null);
		add("area_320000", "AIM_T3").andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.msg").value("请配置机构的金融机构标准代码！"));
	}

	@Test
	public void addRelationAlreadyMapped() throws Exception {
		inst("AIM_T4", "Z12345678");
		add("area_110000", "AIM_T4").andExpect(jsonPath("$.success").value(true));
		// An institution maps to at most one area: once under area_110000, adding it under
		// area_310000 is refused.
		add("area_310000", "AIM_T4").andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.msg").value("该机构已存在，不能重复添加!"));
	}

	@Test
	public void deleteInst() throws Exception {
		inst("AIM_T5", "W12345678");
		add("area_110000", "AIM_T5");
		// Deleting answers 1 when a mapping was removed and -1 when none exists, so the second
		// call proves the first really removed it.
		mvc.perform(post("/deleteInst.ajax").param("f", "WANG.0006").param("inst_id", "AIM_T5")).andExpect(content().string("1"));
		mvc.perform(post("/deleteInst.ajax").param("f", "WANG.0006").param("inst_id", "AIM_T5")).andExpect(content().string("-1"));
	}
}
