/*
 * Holds the two key columns of an asset-pool termination row, the pool code and the end date, as
 * unchecked strings that AssetsPoolTerm inherits.
 */
package jes.wang.entity;

/**
 * 资产池终止信息主键 (WANG_ASSETSPOOLTERM: SCODE, ENDDATE).
 */
public class AssetsPoolTermKey {

	private String scode;
	private String enddate;

	public String getScode() {
		return scode;
	}

	public void setScode(String scode) {
		this.scode = scode;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}
}
