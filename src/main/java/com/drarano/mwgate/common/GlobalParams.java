/*
 * Holds process-wide gateway settings: the request path, the logging switch, the pool size, the
 * password hashing type, and the encoding, encryption and key choices for sent (MT) and received
 * (MO) content. Every value is a static field, so all callers of getInstance read and change the
 * same settings. The setters do no locking or validation and store whatever they are given,
 * including null. The response timeout is not kept here; it is converted to and from milliseconds
 * in StaticValue.HTTP_RESPONSE_TIMEOUT.
 */
package com.drarano.mwgate.common;

public class GlobalParams {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns
	 * this one object.
	 */
	private static GlobalParams _instance = new GlobalParams();

	private GlobalParams() {
	}

	public static GlobalParams getInstance() {
		return _instance;
	}

	/**
	 * 请求路径，默认为 "/sms/v2/std/"
	 */
	private static String requestPath = "/sms/v2/std/";

	/**
	 * 日志是否需要记录，1-需要;0-不需要
	 */
	private static int needLog = 1;

	/**
	 * 连接池线程数量
	 */
	private static int poolNumber = 16;

	/**
	 * 密码是否加密发送，默认使用MD5，如需使用明文，请设置此参数为PwdEncryptEnum.PLAIN
	 */
	private static PwdEncryptEnum pwdEncryptType = PwdEncryptEnum.MD5;

	/**
	 * 短信内容的编码格式，默认为UTF-8
	 */
	private static ContentEncodeEnum msgMtEncode = ContentEncodeEnum.UTF_8;

	/**
	 * 短信内容的加密方式，默认为不加密
	 */
	private static ContentEncryptEnum msgMtEncrypt = ContentEncryptEnum.PLAIN;

	/**
	 * 短信发送的加密KEY标识，默认为SM3HASH_KEY
	 */
	private static SecretKeyEnum mtKey = SecretKeyEnum.SM3HASH_KEY;

	/**
	 * 定制明文秘钥。 默认null,应用方可根据需要进行选取 定义传输明文密钥。长度受密钥标识影响
	 */
	private static String mtFixedKey = null;

	/**
	 * 上行内容的编码格式，默认为UTF-8
	 */
	private static ContentEncodeEnum msgMoEncode = ContentEncodeEnum.UTF_8;

	/**
	 * 上行内容的加密方式，默认为不加密
	 */
	private static ContentEncryptEnum msgMoEncrypt = ContentEncryptEnum.PLAIN;

	/**
	 * 上行返回加密KEY标识，默认为SM3HASH_KEY
	 */
	private static SecretKeyEnum moKey = SecretKeyEnum.SM3HASH_KEY;

	/**
	 * 定制明文秘钥。 默认null,应用方可根据需要进行选取 定义传输明文密钥。长度受密钥标识影响
	 */
	private static String moFixedKey = null;

	public PwdEncryptEnum getPwdEncryptType() {
		return pwdEncryptType;
	}

	public void setPwdEncryptType(PwdEncryptEnum pwdEncryptType) {
		// Setters write the static field through the class name, so the change is seen through
		// every reference to the singleton.
		GlobalParams.pwdEncryptType = pwdEncryptType;
	}

	public ContentEncodeEnum getMsgMtEncode() {
		return msgMtEncode;
	}

	public void setMsgMtEncode(ContentEncodeEnum msgMtEncode) {
		GlobalParams.msgMtEncode = msgMtEncode;
	}

	public ContentEncryptEnum getMsgMtEncrypt() {
		return msgMtEncrypt;
	}

	public void setMsgMtEncrypt(ContentEncryptEnum msgMtEncrypt) {
		GlobalParams.msgMtEncrypt = msgMtEncrypt;
	}

	public SecretKeyEnum getMtKey() {
		return mtKey;
	}

	public void setMtKey(SecretKeyEnum mtKey) {
		GlobalParams.mtKey = mtKey;
	}

	public ContentEncodeEnum getMsgMoEncode() {
		return msgMoEncode;
	}

	public ContentEncryptEnum getMsgMoEncrypt() {
		return msgMoEncrypt;
	}

	public void setMsgMoEncrypt(ContentEncryptEnum msgMoEncrypt) {
		GlobalParams.msgMoEncrypt = msgMoEncrypt;
	}

	public SecretKeyEnum getMoKey() {
		return moKey;
	}

	public void setMoKey(SecretKeyEnum moKey) {
		GlobalParams.moKey = moKey;
	}

	public String getMtFixedKey() {
		return mtFixedKey;
	}

	public void setMtFixedKey(String mtFixedKey) {
		GlobalParams.mtFixedKey = mtFixedKey;
	}

	public String getMoFixedKey() {
		return moFixedKey;
	}

	public void setMoFixedKey(String moFixedKey) {
		GlobalParams.moFixedKey = moFixedKey;
	}

	public int getNeedLog() {
		return needLog;
	}

	/**
	 * Logger.info and Logger.error(Exception, String) log only when this equals
	 * StaticValue.STATIC_NEED_LOG (1). Any other value, such as 0, silences those two methods, but
	 * warn, debug and error(String) still log.
	 */
	public void setNeedLog(int needLog) {
		GlobalParams.needLog = needLog;
	}

	public String getRequestPath() {
		return requestPath;
	}

	public void setRequestPath(String requestPath) {
		GlobalParams.requestPath = requestPath;
	}

	public int getPoolNumber() {
		return poolNumber;
	}

	public void setPoolNumber(int poolNumber) {
		GlobalParams.poolNumber = poolNumber;
	}

	/**
	 * 
	 * 设置超时时间，传入的时间单位为秒
	 * 
	 * @param time
	 *            需要设置的超时时间，单位为秒
	 */
	public void setResponseTimeout(int time) {
		// Converts seconds to milliseconds: 15 is stored as 15000. Values above 2147483 overflow
		// int and wrap.
		StaticValue.HTTP_RESPONSE_TIMEOUT = time * 1000;
	}

	/**
	 * 
	 * 获取超时时间，传出的单位为秒
	 * 
	 * @return 获取超时时间，单位为秒
	 */
	public int getResponseTimeout() {
		// Integer division truncates: a stored 10500 ms reads back as 10, and the default 10000
		// reads back as 10.
		return StaticValue.HTTP_RESPONSE_TIMEOUT / 1000;
	}

}
