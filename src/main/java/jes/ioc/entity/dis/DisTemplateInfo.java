/*
 * Holds one template's definition and its ordered column list. Its helpers derive column subsets
 * on each call: lookup by id, non-system columns, physical columns, business keys and sub-list
 * columns. Each helper builds a new list in definition order, so callers can change the result
 * without touching the template. getDisTemplateColumn returns the live list itself.
 */
package jes.ioc.entity.dis;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板定义(dis_template_info)及其按顺序排列的列(dis_template_column)
 */
public class DisTemplateInfo {

	private String templateId;

	private String templateName;

	private String ssId;

	/** 模板数据表(缓冲表) */
	private String tableName;

	/** 业务表 */
	private String bussinessTName;

	/** 报送频度，如 M */
	private String freqence;

	private String logTName;

	private String isExcelTpl;

	/**
	 * Primitive fields, so a missing value stays 0 because null values are not written.
	 */
	private int startRowNum;

	private int endColNum;

	private String addnewable;

	private String deleteable;

	private String bufferFlag;

	private String bigData;

	private String logStatus;

	/** 抽取数据过滤条件，可含 ${BANK_ID} */
	private String targetFilter;

	/** 行校验 MVEL 脚本 */
	private String verifyScript;

	/** 校验存储过程 */
	private String verifySp;

	private String filterBrief;

	private String selecteSql;

	/**
	 * Starts empty so the helpers work before columns are loaded. DisCommonService replaces the
	 * whole list after loading.
	 */
	private List<DisTemplateColumn> disTemplateColumn = new ArrayList<DisTemplateColumn>();

	public String getTemplateId() {
		return templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getSsId() {
		return ssId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getBussinessTName() {
		return bussinessTName;
	}

	public String getFreqence() {
		return freqence;
	}

	public String getLogTName() {
		return logTName;
	}

	/**
	 * 是否使用存储的 Excel 模板(TEMPLATE_FILE)
	 */
	public boolean isExcelTpl() {
		// Only Y or y enables it; null gives false.
		return "Y".equalsIgnoreCase(isExcelTpl);
	}

	public int getStartRowNum() {
		return startRowNum;
	}

	public int getEndColNum() {
		return endColNum;
	}

	public String getAddnewable() {
		return addnewable;
	}

	public String getDeleteable() {
		return deleteable;
	}

	public String getBufferFlag() {
		return bufferFlag;
	}

	public String getBigData() {
		return bigData;
	}

	public String getLogStatus() {
		return logStatus;
	}

	public String getTargetFilter() {
		return targetFilter;
	}

	public String getVerifyScript() {
		return verifyScript;
	}

	public String getVerifySp() {
		return verifySp;
	}

	public String getFilterBrief() {
		return filterBrief;
	}

	public String getSelecteSql() {
		return selecteSql;
	}

	public List<DisTemplateColumn> getDisTemplateColumn() {
		return disTemplateColumn;
	}

	/**
	 * @return 列，不存在时为 null
	 */
	public DisTemplateColumn getColumn(String columnId) {
		for (DisTemplateColumn col : disTemplateColumn) {
			// Linear scan that returns the first match. A null columnId never matches, because
			// equals is called on the stored id.
			if (col.getColumnId() != null && col.getColumnId().equals(columnId)) {
				return col;
			}
		}
		return null;
	}

	/**
	 * 列编号不以 DIS_ 开头的列(非系统列)
	 */
	public List<DisTemplateColumn> findNoDisStartColumn2() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn col : disTemplateColumn) {
			// The prefix test ignores case, so dis_flag is excluded too, and columns with a null
			// id are excluded as well.
			if (col.getColumnId() != null && !col.getColumnId().toUpperCase().startsWith("DIS_")) {
				cols.add(col);
			}
		}
		return cols;
	}

	/**
	 * 业务表中的物理列(B_T_NAME_COL 不为 N)
	 */
	public List<DisTemplateColumn> getPhysColumns() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn col : disTemplateColumn) {
			// A null B_T_NAME_COL counts as physical. Only an exact uppercase N excludes a column.
			if (!"N".equals(col.getbTNameCol())) {
				cols.add(col);
			}
		}
		return cols;
	}

	/**
	 * 业务主键列
	 */
	public List<DisTemplateColumn> getBussinessKey() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn col : disTemplateColumn) {
			if (col.businessKey()) {
				cols.add(col);
			}
		}
		return cols;
	}

	/**
	 * 业务主键列编号
	 */
	public List<String> getBusinessKeys() {
		// Same order as getBussinessKey. This order fixes both the key string and the key
		// condition built by DisCommonHelper.
		List<String> keys = new ArrayList<String>();
		for (DisTemplateColumn col : disTemplateColumn) {
			if (col.businessKey()) {
				keys.add(col.getColumnId());
			}
		}
		return keys;
	}

	/**
	 * 子表列(sublistwinfield、moreSublistwinfield，且设置了子模板)
	 */
	public List<DisTemplateColumn> getSublistCols() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn col : disTemplateColumn) {
			String args = col.getItemTypeArguments();
			// Any item type containing sublist, in any case, qualifies, which covers
			// sublistwinfield and moreSublistwinfield. Blank arguments exclude the column.
			if (col.getItemType() != null && col.getItemType().toLowerCase().contains("sublist") && args != null
					&& args.trim().length() > 0) {
				cols.add(col);
			}
		}
		return cols;
	}
}
