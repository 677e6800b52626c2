package jes.dis.mvel.function;

import java.math.BigDecimal;

import jes.dis.mvel.function.bean.VerifyResult;
import jes.pub.annotation.JesFunction;

/** A verify function as a deployment adds one: rule NON_NEGATIVE, the value must not be below zero. */
public class TestVerifyFunctions {

	@JesFunction(usage = "NON_NEGATIVE(value)")
	public static VerifyResult NON_NEGATIVE(Object value) {
		if (value != null && new BigDecimal(value.toString()).signum() < 0) {
			return new VerifyResult("not_pass", value);
		}
		return new VerifyResult("pass", null);
	}
}
