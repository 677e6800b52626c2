/*
 * Checks StringUtil.makeTruthString, which fills ${KEY} placeholders from a map, and
 * StringUtil.isEmpty, which treats null, blank text and empty collections or maps as empty.
 */
package jes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jes.tools.EasyMap;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void makeTruthStringReplacesKnownKeysOnly() {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("COL_ID", "AMT");
		vars.put("N", 5);
		// Values are inserted as text, so N becomes 5, and MAX, which is absent from the map,
		// stays as written.
		assertEquals("AMT > 5 and AMT < ${MAX}", StringUtil.makeTruthString("${COL_ID} > ${N} and ${COL_ID} < ${MAX}", vars));
		EasyMap<String, String> m = new EasyMap<String, String>().putValue("BANK_ID", "$1\\x");
		// Dollar signs and backslashes in a value are copied literally, not read as replacement
		// syntax.
		assertEquals("b='$1\\x'", StringUtil.makeTruthString("b='${BANK_ID}'", m));
	}

	@Test
	public void isEmptyCoversNullBlankAndEmptyContainers() {
		assertTrue(StringUtil.isEmpty(null));
		assertTrue(StringUtil.isEmpty(""));
		assertTrue(StringUtil.isEmpty(" "));
		assertTrue(StringUtil.isEmpty(new ArrayList<Object>()));
		assertTrue(StringUtil.isEmpty(new HashMap<String, Object>()));
		assertFalse(StringUtil.isEmpty("a"));
		// False, 0 and a map whose single value is null are not empty.
		assertFalse(StringUtil.isEmpty(Boolean.FALSE));
		assertFalse(StringUtil.isEmpty(Arrays.asList("a")));
		assertFalse(StringUtil.isEmpty(new EasyMap<String, String>().putValue("k", null)));
		assertFalse(StringUtil.isEmpty(0));
	}
}
