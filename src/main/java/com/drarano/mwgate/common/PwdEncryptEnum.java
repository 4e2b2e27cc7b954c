/*
 * Lists the modes for sending the password; GlobalParams uses MD5 by default.
 */
package com.drarano.mwgate.common;

public enum PwdEncryptEnum {

	/**
	 * MD5加密
	 */
	MD5("MD5", "MD5加密"),

	/**
	 * SHA256加密
	 */
	SHA256("SHA256", "SHA256加密"),

	/**
	 * 国密加密
	 */
	SM3("SM3", "SM3加密"),

	/**
	 * 明文发送，密码将会明文传输
	 */
	PLAIN("PLAIN", "明文"),;
	
	private String type;
	
	private String desc;
	
	PwdEncryptEnum(String type, String desc) {
		this.type = type;
		this.desc = desc;
	}
	
	/**
	 * Returns the description, not the type code; getType returns codes such as "SHA256".
	 */
	public String getValue() {
		return this.desc;
	}
	
	public String getType() {
		return this.type;
	}

}
