/*
 * Stand-in for the Base64 codec that Parse's SDK bundles: it hands on to commons-codec.
 */
package com.parse.codec.binary;

public class Base64 {

	public static String encodeBase64String(byte[] binaryData) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
	}

	public static byte[] decodeBase64(String base64String) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
	}
}
