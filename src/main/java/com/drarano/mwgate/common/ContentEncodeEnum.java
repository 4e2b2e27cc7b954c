package com.drarano.mwgate.common;

/**
 * 短信内容的编码格式
 */
public enum ContentEncodeEnum {

	/**
	 * UTF-8编码
	 */
	UTF_8,

	/**
	 * GBK编码
	 */
	GBK
}
