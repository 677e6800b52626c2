/*
 * Holds one asset-pool termination row as a plain bean. The pool code and end date come from the
 * inherited AssetsPoolTermKey fields, and this class adds the record, status, packaging, feedback
 * and bookkeeping columns, each with its own getter and setter. Every value is a String and no
 * method parses, trims or checks it, so dates and status codes stay exactly the text the caller
 * set, and null stays null. The trigger tests insert a row of this table by name with only SCODE
 * and ENDDATE set (2033-01-31). That alone keeps the pool out of the 2033-03-31 stat
 * initialisation.
 */
package jes.wang.entity;

/**
 * 资产池终止信息 (WANG_ASSETSPOOLTERM); the key columns come from AssetsPoolTermKey.
 */
public class AssetsPoolTerm extends AssetsPoolTermKey {

	private String recordnum;
	/**
	 * A date held as text: nothing here checks its format, so comparisons elsewhere on this value
	 * are string comparisons unless converted first.
	 */
	private String statisticDate;
	private String granularity;
	private String patchStat;
	private String patchDesc;
	private String operators;
	private String operateDate;
	/**
	 * checkstat/checkstattime and checkStat/checkStattime are separate fields with separate
	 * accessors, so setting one pair leaves the other pair's values unchanged.
	 */
	private String checkstat;
	private String checkstattime;
	private String checkStat;
	private String checkStattime;
	/**
	 * The flow status is a code held as text; the trigger tests move the matching FLOW_STAT column
	 * of the asset-debt tables between values such as 2 and 3.
	 */
	private String flowStat;
	private String packageNum;
	private String packageDate;
	private String feedbackStat;
	private String feedbackCode;
	private String feedbackDate;
	private String datafrom;
	private String batchkey;
	private String organkey;
	private String memo;

	public String getRecordnum() {
		return recordnum;
	}

	public void setRecordnum(String recordnum) {
		this.recordnum = recordnum;
	}

	public String getStatisticDate() {
		return statisticDate;
	}

	public void setStatisticDate(String statisticDate) {
		this.statisticDate = statisticDate;
	}

	public String getGranularity() {
		return granularity;
	}

	public void setGranularity(String granularity) {
		this.granularity = granularity;
	}

	public String getPatchStat() {
		return patchStat;
	}

	public void setPatchStat(String patchStat) {
		this.patchStat = patchStat;
	}

	public String getPatchDesc() {
		return patchDesc;
	}

	public void setPatchDesc(String patchDesc) {
		this.patchDesc = patchDesc;
	}

	public String getOperators() {
		return operators;
	}

	public void setOperators(String operators) {
		this.operators = operators;
	}

	public String getOperateDate() {
		return operateDate;
	}

	public void setOperateDate(String operateDate) {
		this.operateDate = operateDate;
	}

	public String getCheckstat() {
		return checkstat;
	}

	public void setCheckstat(String checkstat) {
		this.checkstat = checkstat;
	}

	public String getCheckstattime() {
		return checkstattime;
	}

	public void setCheckstattime(String checkstattime) {
		this.checkstattime = checkstattime;
	}

	public String getCheckStat() {
		return checkStat;
	}

	public void setCheckStat(String checkStat) {
		this.checkStat = checkStat;
	}

	public String getCheckStattime() {
		return checkStattime;
	}

	public void setCheckStattime(String checkStattime) {
		this.checkStattime = checkStattime;
	}

	public String getFlowStat() {
		return flowStat;
	}

	public void setFlowStat(String flowStat) {
		this.flowStat = flowStat;
	}

	public String getPackageNum() {
		return packageNum;
	}

	public void setPackageNum(String packageNum) {
		this.packageNum = packageNum;
	}

	public String getPackageDate() {
		return packageDate;
	}

	public void setPackageDate(String packageDate) {
		this.packageDate = packageDate;
	}

	public String getFeedbackStat() {
		return feedbackStat;
	}

	public void setFeedbackStat(String feedbackStat) {
		this.feedbackStat = feedbackStat;
	}

	public String getFeedbackCode() {
		return feedbackCode;
	}

	public void setFeedbackCode(String feedbackCode) {
		this.feedbackCode = feedbackCode;
	}

	public String getFeedbackDate() {
		return feedbackDate;
	}

	public void setFeedbackDate(String feedbackDate) {
		this.feedbackDate = feedbackDate;
	}

	public String getDatafrom() {
		return datafrom;
	}

	public void setDatafrom(String datafrom) {
		this.datafrom = datafrom;
	}

	public String getBatchkey() {
		return batchkey;
	}

	public void setBatchkey(String batchkey) {
		this.batchkey = batchkey;
	}

	public String getOrgankey() {
		return organkey;
	}

	public void setOrgankey(String organkey) {
		this.organkey = organkey;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
