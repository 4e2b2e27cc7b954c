package com.drarano.mwgate.common;

/**
 * SM4加密密钥的来源
 */
public enum SecretKeyEnum {

	/**
	 * 对密码和时间戳进行SM3哈希，取前32位作为密钥
	 */
	SM3HASH_KEY,

	/**
	 * 使用GlobalParams中定制的明文密钥
	 */
	FIXED_KEY
}
