/*
 * Checks that FileUtil.getRandomFileName returns 32 lowercase hex digits with .spx and that two
 * calls differ.
 */
package com.lanveria.speech.util;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void randomFileNamesAreHexWithTheSpeexSuffixAndDiffer() {
		String name = FileUtil.getRandomFileName();
		assertTrue(name, name.matches("[0-9a-f]{32}\\.spx"));
		assertNotEquals(name, FileUtil.getRandomFileName());
	}
}
