/*
 * Checks the Luhn check digit: with the digit appended, doubling every second digit from the right
 * gives a sum divisible by ten, so 7992739871 yields 3.
 */
package jes.sys.utils.wang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LuhnModUtilTest {

	@Test
	public void checkDigitMakesTheDoubledFromTheRightSumAMultipleOfTen() {
		assertEquals(6, LuhnModUtil.getVerifyCodeZcd("C1091711500055"));
		assertEquals(0, LuhnModUtil.getVerifyCodeZcd("C1091711500058"));
		assertEquals(3, LuhnModUtil.getVerifyCodeZcd("7992739871"));
		assertEquals(2, LuhnModUtil.getVerifyCodeZcd("Z0"));
		assertEquals(3, LuhnModUtil.getVerifyCodeZcd("Z"));
	}
}
