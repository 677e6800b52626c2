/*
 * Every helper posts through the mvc of WebTestBase. product returns the generated PCODE that the
 * other helpers and the tests key on. raise returns the ResultActions so callers can chain their
 * own expectations. mappedInst is the only helper that also writes a table directly.
 */
package jes.raise;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import jes.WebTestBase;
import jes.subsystem.s.JdbcSupportDAO;

import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;

/** Products, mapped institutions and capital-raise rows entered through the program's own handlers. */
public abstract class RaiseTestBase extends WebTestBase {

	/** A product with raise currencies CNY and USD and principal currency CNY; gives its PCODE. */
	protected String product(String org, String beginDate, String nyxtype) throws Exception {
		String body = mvc.perform(post("/insertProduct.ajax").param("f", "WANG.0102").param("PNAME", "募集测试")
				.param("PORGCODE", org).param("PTYPE", "1").param("NYWTYPE", "1").param("NYXTYPE", nyxtype)
				.param("POUTCODE", "OUT" + org).param("MJBEGINDATE", beginDate).param("MJZJCURR_1", "CNY")
				.param("MJZJCURR_2", "USD").param("DFBJCURR_1", "CNY")).andReturn().getResponse().getContentAsString();
		// The PCODE is read from $.result.dataKey; a response without that path makes JsonPath
		// throw rather than return null.
		return JsonPath.read(body, "$.result.dataKey");
	}

	/** An institution with a standard code, mapped to the area. */
	protected void mappedInst(String instId, String areaId) throws Exception {
		// The institution gets parent HO0001, the institution that the service tests sign in
		// under.
		JdbcSupportDAO.getJdbcTemplate().update("insert into jes_inst (INST_ID, INST_NAME, PARENT_ID, STD_INST_CODE) values (?,?,?,?)",
				instId, "募集机构" + instId, "HO0001", "R12345678");
		// The area is sent as area_ plus its code; for example, 440000 is later shown as 广东省 in
		// the excel download.
		mvc.perform(post("/addRelation.ajax").param("f", "WANG.0006").param("area_id", "area_" + areaId).param("inst_id", instId)
				.param("inst_name", "募集机构" + instId));
	}

	/**
	 * Only the raised amount has a separate RMB figure; dh and qm are each sent as both the
	 * original and the RMB amount, and the function code is fixed at WANG.0106.
	 */
	protected ResultActions raise(String url, String pdate, String pcode, String inst, String cusType, String curr, String sg,
			String sgRmb, String dh, String qm) throws Exception {
		return mvc.perform(post(url).param("f", "WANG.0106").param("PDATE", pdate).param("PCODE", pcode).param("PINSTCODE", inst)
				.param("NCUSTYPE", cusType).param("PCURCODE", curr).param("NSGMONEY", sg).param("NSGMONEYRMB", sgRmb)
				.param("NDHMONEY", dh).param("NDHMONEYRMB", dh).param("NQMMONEY", qm).param("NQMMONEYRMB", qm));
	}
}
