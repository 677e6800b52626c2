/*
 * Carries one currency-rate row with plain accessors: the foreign currency code and its display
 * name as strings, and two rates as BigDecimal.
 */
package jes.wang.entity;

import java.math.BigDecimal;

/**
 * 币种汇率 (WANG_CURR_RATE).
 */
public class CurrRate {

	private String foreignCurr;
	/**
	 * BigDecimal keeps a posted rate's decimal digits exactly, so 7.1 stays 7.1 instead of
	 * becoming the nearest binary double.
	 */
	private BigDecimal rateRaise;
	private BigDecimal rateCash;
	private String foreignName;

	public String getForeignCurr() {
		return foreignCurr;
	}

	public void setForeignCurr(String foreignCurr) {
		this.foreignCurr = foreignCurr;
	}

	public BigDecimal getRateRaise() {
		return rateRaise;
	}

	public void setRateRaise(BigDecimal rateRaise) {
		this.rateRaise = rateRaise;
	}

	public BigDecimal getRateCash() {
		return rateCash;
	}

	public void setRateCash(BigDecimal rateCash) {
		this.rateCash = rateCash;
	}

	public String getForeignName() {
		return foreignName;
	}

	public void setForeignName(String foreignName) {
		this.foreignName = foreignName;
	}
}
