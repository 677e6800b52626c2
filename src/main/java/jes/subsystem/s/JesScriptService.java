package jes.subsystem.s;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * 脚本配置 jes_script.
 */
@Service
public class JesScriptService {

	/**
	 * The scripts of one resource of a subsystem, FOR_WHAT (what the script is for, e.g. the
	 * output file name) → SCRIPT_CONTENT, ordered by FOR_WHAT. A new map the caller may change;
	 * empty when none is configured.
	 */
	public Map<String, String> getScriptContentToMap(String ssId, String scriptId) {
		final Map<String, String> scripts = new LinkedHashMap<String, String>();
		JdbcSupportDAO.getJdbcTemplate().query(
				"select FOR_WHAT, SCRIPT_CONTENT from jes_script where SS_ID=? and RES_ID=? order by FOR_WHAT",
				new Object[] { ssId, scriptId }, new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						scripts.put(rs.getString(1), rs.getString(2));
					}
				});
		return scripts;
	}
}
