/*
 * Serves a page and AJAX endpoints for assigning institutions to areas, stored in table
 * WANG_AREA_INST_MAPPING; every handler requires request parameter f=WANG.0006. The area tree
 * combines cached WANG_AREA dictionary entries with all mapping rows and gives each area node the
 * id "area_" plus its key. addRelation expects that prefixed id back and strips it before
 * inserting, while deleteInst removes a mapping by institution id alone.
 */
package jes.ioc.web.c.wang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.pub.model.ResultMsg;
import jes.pub.model.TreeGridNodeModel;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.Login;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 区域与机构对应关系设置控制器.
 * 
 */
@Controller
public class AreaInstMappingController {
	
	@Autowired
	private InstTreeService instTreeService;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private InstMapper instMapper;
	
	@RequestMapping(value = "areaInstMapping.do", method = RequestMethod.GET,params = {"f=WANG.0006"})
	public String areaInstMapping(ModelMap modelMap) {
		// Merges the script template with an empty model and hands the result to the generic
		// nojsp4js view as jsContent.
		modelMap.put("jsContent",TextTemplateUtil.mergingByClassPath("/vm/wang/areaInstMapping.js", new HashMap<>()));
		return "nojsp4js";
	}
	/**
	 * 获取机构树
	 */
	@ResponseBody
	@RequestMapping(value = "getInstsTree.ajax", params = { "f=WANG.0006"})
	public TreeModel getInstsTree() {
		// Returns the institution tree built for subsystem "WANG", which the page offers as the
		// source for new mappings.
		return instTreeService.makeAuthorityTree("WANG");
	}
	
	@ResponseBody
	@RequestMapping(value = "getAreaInstTree.ajax", params = { "f=WANG.0006"})
	public TreeModel getAreaInstTree() {
		TreeModel tree = new TreeModel();
		List dictList = dictionaryService.getDictListFromCache("WANG_AREA");
		String  sql="select  AREA_ID,INST_ID,INST_NAME,STD_INST_CODE from WANG_AREA_INST_MAPPING";
		// All mapping rows are loaded once and rescanned for each area, so work grows with areas
		// times mappings.
		List mappingList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		for(Map dictMap : (List<Map>) dictList){
			//1.添加区域节点
			TreeNodeModel areaNode = new TreeNodeModel();
			areaNode.setId("area_"+(String) dictMap.get("key"));
			areaNode.setText(StringUtil.idNameText((String) dictMap.get("key"), (String) dictMap.get("value")));
			areaNode.setIconCls("assist-Input");
			tree.addNode(areaNode,null);
			//2.设置区域节点之下的机构节点
			for(Map mappingMap : (List<Map>) mappingList){
				TreeGridNodeModel areaInstNode = new TreeGridNodeModel();
				// Example: dictionary key "01" yields parent id "area_01", and each row whose
				// area_id equals "01" becomes its child; rows whose area is not in the dictionary
				// appear nowhere.
				if(mappingMap.get("area_id").equals(dictMap.get("key"))){
					areaInstNode.setId((String) mappingMap.get("inst_id"));
					areaInstNode.setText(StringUtil.idNameText((String) mappingMap.get("inst_id"),(String) mappingMap.get("inst_name")));
					
					areaInstNode.setIconCls("star-full-icon");
					areaInstNode.setC1((String) mappingMap.get("STD_INST_CODE"));
					tree.addNode(areaInstNode, "area_"+(String) dictMap.get("key"));
				}
			}
		}
		return tree;
	}
	@ResponseBody
	@RequestMapping(value = "addRelation.ajax", params = { "f=WANG.0006"})
	public ResultMsg  addRelation(@RequestParam("area_id") String areaId,@RequestParam("inst_id") String instId,
			      @RequestParam("inst_name") String instName) {
		// The standard code comes from the cached bank map, and adding is refused when that code
		// is null.
		String stdInstCode = Login.getCachedBank(instMapper).get(instId).getStdInstCode();
		String insStdInstCode = "";
		if(stdInstCode==null){
			return new ResultMsg(false,"请配置机构的金融机构标准代码！");
		}else{
			// Only the first six characters are stored, so a code such as "ABCDEFGH" is saved as
			// "ABCDEF".
			insStdInstCode = stdInstCode.substring(0, 6);
			// Removes bracketed digit groups from the display name, so "Branch[001]" is stored as
			// "Branch".
			instName = instName.replaceAll("\\[\\d+\\]","");
			String  sql="insert into WANG_AREA_INST_MAPPING (AREA_ID,INST_ID,INST_NAME,STD_INST_CODE)values(?,?,?,?)";
			String sqlExist="select INST_ID from WANG_AREA_INST_MAPPING where INST_ID = ?";
			// The duplicate check covers every area, so an institution already mapped to any area
			// cannot be added again.
			if( JdbcSupportDAO.getJdbcTemplate().queryForList(sqlExist, instId).size()>0){
				return new ResultMsg(false,"该机构已存在，不能重复添加!");
			}
			// 区域节点ID带有"area_"前缀，入库前去掉
			int row=  JdbcSupportDAO.getJdbcTemplate().update(sql, areaId.substring(5),instId,instName,insStdInstCode ) ;
			if(row>0){
				// On success the message text is the stored six-character code.
				return	new ResultMsg(true,insStdInstCode);
			}else{
				return	new ResultMsg(true,"添加失败!");
			}
		}
	}
	@ResponseBody
	@RequestMapping(value = "deleteInst.ajax", params = { "f=WANG.0006"})
	public  String   deleteInst(@RequestParam("inst_id") String instId) {
		String  sql="delete from WANG_AREA_INST_MAPPING where INST_ID=?";
	    int count=  JdbcSupportDAO.getJdbcTemplate().update(sql, instId) ;
	    // Returns "1" when at least one row was deleted and "-1" otherwise.
	    if(0<count){
	    	return "1";
	    }
		return "-1";
	}
}
