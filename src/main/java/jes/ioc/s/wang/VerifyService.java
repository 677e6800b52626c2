/*
 * Runs the configured validation rules for a template's data table and records each failing row in
 * dis_verify_info. It then sets CHECK_STAT on the data rows to '1' when no record exists and '2'
 * otherwise. The two public overloads cover the whole table, given key column names, or a single
 * row, given key values. Both delegate to the private verify, which builds the key text, clears
 * old records, applies each rule and updates the status.
 */
package jes.ioc.s.wang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.entity.dis.Rule;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据校验服务<br>
 * 根据模板ID查询配置文件校验条件信息,并执行SQL更新校验表
 */
@Service
public class VerifyService {

	private static final Logger logger = Logger.getLogger(VerifyService.class);

	@Autowired
	private RuleMapper ruleMapper;

	/**
	 * 根据key列校验整张表数据
	 * @param tableId 模板ID
	 * @param dataKeys key列名
	 */
	public int verify(String tableId,List<String> dataKeys){
		// Only the key names are used in whole-table mode, so the values are left null.
		Map<String,String> map = new HashMap<String, String>();
		for(String dataKey:dataKeys){
			map.put(dataKey, null);
		}
		return verify(tableId, map,false);
	}


	/**
	 * 根据某一条校验条件数据,校验此条数据
	 * @param templateId 模板ID
	 * @param keyValueMap 校验条件KEY-VALUE值
	 */
	public int verify(String templateId,Map<String, String> keyValueMap) {
		return verify(templateId, keyValueMap, true);
	}

	//实现数据校验
	private int verify(String templateId,Map<String, String> keyValueMap,boolean isSingle){
		// The upper-case form is stored as TEMPLATE_ID, and the lower-case form is used as the
		// table name.
		templateId=templateId.toUpperCase();

		StringBuilder dataKey=new StringBuilder();	    //""+","+""
		StringBuffer keyCondition=new StringBuffer();	//and S_CODE=? and S_CODE2=?
		List<Object> keyValues=new ArrayList<Object>();
		StringBuffer SQLICode=new StringBuffer();		//CONCAT(a.SZCCODE,',',a.SPCODE)
		boolean isMysqlDb=DBType.mysql.equals(JdbcSupportDAO.getDbType());
		// dataKey, keyCondition, keyValues and SQLICode are built in the same loop, so they list
		// the keys in the same order within one call.
		for(String kcode:keyValueMap.keySet()){
			dataKey.append(",").append(keyValueMap.get(kcode));
			keyCondition.append(" and ").append(kcode).append("=?");
			keyValues.add(keyValueMap.get(kcode));
			if(isMysqlDb){
				// Each key adds ,',',a.K. For keys A and B this gives ,',',a.A,',',a.B, and the
				// MySQL branch below strips the first five characters and wraps the rest into
				// CONCAT(a.A,',',a.B).
				SQLICode.append(",','").append(",").append("a."+kcode);
            }else{
                // For keys A and B this gives a.A||','||a.B||','||, and the other branch below
                // cuts the trailing seven-character ||','|| to leave a.A||','||a.B.
                SQLICode.append("a.").append(kcode).append("||").append("','").append("||");
            }
		}
		// Drops the leading comma, so values v1 and v2 become "v1,v2". That matches the
		// comma-joined text the SQL expression produces for the whole table.
		if(0<dataKey.length())dataKey.deleteCharAt(0);
		if(isMysqlDb){
			SQLICode.delete(0,5).insert(0,"CONCAT(").append(")");
        }else{
            SQLICode.delete(SQLICode.length()-7,SQLICode.length());
        }
		// Removes the a. prefix for the whole-table insert, whose FROM clause gives the table no
		// alias. SQLICode keeps the prefix for the aliased status update.
		String SQLIdenCode = SQLICode.toString().replaceAll("a.","");

        // Single mode clears only that row's earlier records; whole-table mode clears every record
        // for the template.
        if(isSingle) {
            JdbcSupportDAO.getJdbcTemplate().update("DELETE FROM dis_verify_info where TEMPLATE_ID=? and DATA_KEY=?", new Object[]{templateId, dataKey.toString()});
        } else {
            JdbcSupportDAO.getJdbcTemplate().update("DELETE FROM dis_verify_info where TEMPLATE_ID=?", new Object[]{templateId});
        }
		
		String SQLINS = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID)";

		String userId = LoginManager.getLogin().getUserId();
		List<Rule> rulelist = ruleMapper.queryRule();
		Map<String,Rule> rulemap = new HashMap<String, Rule>();
        // Indexes all rules by id so each config row can find its rule's SQL.
        rulelist.forEach(r -> rulemap.put(r.getRuleId(), r));

		// Loads this template's rule settings under the WANG category; each row names a RULE_ID,
		// COL_ID, RULE_DES and optional FILTER_SQL.
		List<Map<String,Object>> configList = ruleMapper.queryVerifyConfig(templateId, "WANG");
		int insertNum = 0;
		for(Map<String,Object> map : configList) {
			Rule rule = rulemap.get(map.get("RULE_ID"));
			// A config row whose RULE_ID has no rule is logged and skipped, so the other rules
			// still run.
			if (rule == null) {
				logger.error("", new JesMetaDataDefineException("数据库表:[" + templateId + "]列:[" + map.get("COL_ID") + "] 的Rule设置不正确，或Rule信息定义不正确"));
				continue;
			}
			// An empty filter becomes 1=1, so a rule SQL that includes FILTER_SQL still forms a
			// valid condition.
			if (StringUtil.isEmpty((String) map.get("FILTER_SQL"))) {
				map.put("FILTER_SQL", " 1=1 ");
			}
			//生成规则sql
			String ruleSql = StringUtil.makeTruthString(rule.getDomeSql(),map);

			String SQL = "";
			// Inserts one record for each table row that meets the rule condition; DATA_DATE and
			// INST_ID are written as '-'. The first bound value fills DATA_KEY in the select list,
			// and the key values then fill keyCondition's placeholders.
			if(isSingle) {
				SQL = SQLINS + " SELECT '" + templateId + "','-','-','" + userId + "',?,'" + (String) map.get("RULE_DES") + "', '" + (String) map.get("COL_ID") + "' FROM "
				+ templateId.toLowerCase() + " WHERE " + ruleSql + keyCondition.toString();
				List<Object> args = new ArrayList<Object>();
				args.add(dataKey.toString());
				args.addAll(keyValues);
				insertNum += JdbcSupportDAO.getJdbcTemplate().update(SQL, args.toArray());
			} else {
				// In whole-table mode each matching row's DATA_KEY is computed from its own key
				// columns.
				SQL = SQLINS + " SELECT '" + templateId + "','-','-','" + userId + "',"+SQLIdenCode+",'" + (String) map.get("RULE_DES") + "', '" + (String) map.get("COL_ID") + "' FROM "
						+ templateId.toLowerCase() + " WHERE " + ruleSql;
				insertNum += JdbcSupportDAO.getJdbcTemplate().update(SQL);
			}
		}

		//修改单条数据状态
		if(isSingle) {
			// The row gets '2' if any record exists for its DATA_KEY after all rules have run,
			// otherwise '1'.
			String updateSql = "UPDATE " + templateId.toLowerCase() + " SET CHECK_STAT=? where (1=1) " + keyCondition.toString();
			String stat="1";
			//如果存在校验记录，校验状态置为2
			if(0<JdbcSupportDAO.getJdbcTemplate().queryForInt("select count(1) from dis_verify_info where TEMPLATE_ID=? and DATA_KEY=?",new Object[]{templateId,dataKey.toString()})){
				stat="2";
			}

			List<Object> updateArgs = new ArrayList<Object>();
			updateArgs.add(stat);
			updateArgs.addAll(keyValues);
			JdbcSupportDAO.getJdbcTemplate().update(updateSql, updateArgs.toArray());
		}
		else {
			// For each row, a correlated count compares DATA_KEY with the aliased key
			// concatenation: no record gives '1', any record gives '2'.
			String updateSql="update "+templateId.toLowerCase()+" a set CHECK_STAT=( "
					+ "select case when count(1)=0 then '1'  else '2' end as c from dis_verify_info where TEMPLATE_ID=? and  DATA_KEY="+SQLICode+")";
			JdbcSupportDAO.getJdbcTemplate().update(updateSql,new Object[]{templateId});
		}
		// Returns the total number of error records inserted across all rules.
		return insertNum;
	}

	/**
	 * Prints a two-key Oracle-style concatenation such as t.SCODE||','||t.SCODE2, using the same
	 * seven-character trim; the key order follows the HashMap.
	 */
	public static void main(String[] args) {
		Map<String,String> map = new HashMap<String, String>();
		map.put("SCODE", "");
		map.put("SCODE2", "");
		StringBuffer str=new StringBuffer();
		for(String key:map.keySet()){
			str.append("t.").append(key).append("||','||");
		}
		str.delete(str.length()-7,str.length());
		System.out.println(str);
	}
}
