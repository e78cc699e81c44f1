/*
 * Generates random file names from a hyphen-free UUID plus the fixed suffix.
 */
package com.lanveria.speech.util;

import java.util.UUID;

public class FileUtil {

	public static final String FILE_SUFFIX = ".spx";
	
	public static String getRandomFileName(){
		String uuidStr = UUID.randomUUID().toString();
		// 32 hex characters plus ".spx" make 36-character names.
		return uuidStr.replaceAll("-", "")+FILE_SUFFIX;
	}
	
}
