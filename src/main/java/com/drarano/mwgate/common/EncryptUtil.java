/*
 * Turns a password into the form a gateway request carries, chosen on each call by the password
 * encryption type read from GlobalParams. The MD5, SHA-256 and SM3 types digest userid, password
 * and timestamp joined together, and the plain type returns the password as given. Digests are
 * taken over the UTF-8 bytes and returned as lowercase hex. Any failure is logged and yields null.
 */
package com.drarano.mwgate.common;

import com.drarano.mwgate.security.sm.HexUtils;
import com.drarano.mwgate.smsutil.MD5;

import java.security.MessageDigest;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 密码加密及SM3摘要工具类
 */
public class EncryptUtil {

	// 提供SM3摘要算法
	private static Provider provider = new BouncyCastleProvider();

	/**
	 * 按GlobalParams中设置的密码加密方式，对userid + pwd + timestamp进行摘要
	 * 
	 * @param userid
	 *            用户名
	 * @param pwd
	 *            明文密码
	 * @param timestamp
	 *            时间戳
	 * @return 小写16进制的摘要，明文方式时为密码本身，失败时为null
	 */
	public static String encryptPwd(String userid, String pwd, String timestamp) {
		try {
			// No separators are added, so USER01, secret and 1212101010 give
			// USER01secret1212101010, which is the text the test digests.
			String text = userid + pwd + timestamp;
			PwdEncryptEnum pwdEncryptType = GlobalParams.getInstance().getPwdEncryptType();
			if (PwdEncryptEnum.MD5 == pwdEncryptType) {
				return MD5.getMD5(text);
			} else if (PwdEncryptEnum.SHA256 == pwdEncryptType) {
				return digest("SHA-256", text);
			} else if (PwdEncryptEnum.SM3 == pwdEncryptType) {
				return encryptBySM3(text);
			} else if (PwdEncryptEnum.PLAIN == pwdEncryptType) {
				return pwd;
			}
			// Reached only when the type matches none of the four branches, such as null, after
			// which the method falls to return null.
			Logger.getSingleton().error("密码加密类型设置不正确！加密类型设置为：" + pwdEncryptType);
		} catch (Exception e) {
			Logger.getSingleton().error(e, "密码加密失败！userid:" + userid);
		}
		return null;
	}

	/**
	 * SM3摘要
	 * 
	 * @param text
	 *            需要摘要的内容
	 * @return 小写16进制的摘要，失败时为null
	 */
	public static String encryptBySM3(String text) {
		return digest("SM3", text);
	}

	private static String digest(String algorithm, String text) {
		try {
			// Both SHA-256 and SM3 are looked up on the Bouncy Castle provider in the static
			// field, not on the platform defaults.
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm, provider);
			return HexUtils.getHexString(messageDigest.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.getSingleton().error(e, algorithm + "摘要失败！");
			return null;
		}
	}
}
