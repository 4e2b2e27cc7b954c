package com.drarano.mwgate.common;

import com.drarano.mwgate.security.sm.SM4Utils;

/**
 * 短信内容的加密方式
 */
public enum ContentEncryptEnum {

	/**
	 * 不加密
	 */
	PLAIN("PLAIN"),

	/**
	 * SM4加密，ECB模式，补零填充
	 */
	SM4_ECB_ZEROPADDING(SM4Utils.SM4_ECB_ZEROPADDING),

	/**
	 * SM4加密，ECB模式，PKCS7填充
	 */
	SM4_ECB_PKCS7PADDING(SM4Utils.SM4_ECB_PKCS7PADDING);

	private String type;

	/**
	 * PLAIN's type matches neither SM4Utils padding name, so SM4 would refuse it as a padding
	 * type.
	 */
	ContentEncryptEnum(String type) {
		this.type = type;
	}

	/**
	 * For the two SM4 constants this is the padding type that SM4Utils takes.
	 */
	public String getType() {
		return this.type;
	}

}
