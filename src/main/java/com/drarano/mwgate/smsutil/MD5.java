/*
 * Returns the lowercase hex MD5 of a string's UTF-8 bytes, using the platform's MessageDigest.
 * EncryptUtil calls it for the MD5 password type, and a failure is logged and returns null.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.security.sm.HexUtils;

import java.security.MessageDigest;

/**
 * MD5摘要工具类
 */
public class MD5 {

	/**
	 * MD5摘要
	 * 
	 * @param text
	 *            需要摘要的内容
	 * @return 小写16进制的摘要，失败时为null
	 */
	public static String getMD5(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexUtils.getHexString(md5.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.getSingleton().error(e, "MD5摘要失败！");
			return null;
		}
	}
}
