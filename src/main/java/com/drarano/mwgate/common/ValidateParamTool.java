/*
 * Checks the arguments of each kind of send before a request is built, returning 0 or the first
 * error code found. Each error code this class returns itself is logged with its cause. Every
 * Message-based check starts with validateMessage, which stamps the timestamp from the given
 * formatter before the mobile is checked. Template sends go on to smsSendBiz, whose result becomes
 * the check's result. Personalised multi-sends are checked entry by entry, and a mobile list is
 * allowed only where the single flag is false.
 */
package com.drarano.mwgate.common;

import com.drarano.mwgate.smsutil.SmsSendBiz;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 账号、地址及发送参数的校验
 */
public class ValidateParamTool {

	/**
	 * 校验用户名，去掉首尾空格后不能为空
	 */
	public static boolean validateUserId(String userid) {
		// null, an empty string and a string of spaces all give false, but the value itself is not
		// trimmed or changed.
		return userid != null && userid.trim().length() > 0;
	}

	/**
	 * 校验密码，不能为空
	 */
	public static boolean validatePwd(String pwd) {
		// Like the userid check, a password made only of whitespace also fails.
		return pwd != null && pwd.trim().length() > 0;
	}

	/**
	 * 校验"主机:端口"形式的地址，主机可以是IP或域名
	 * 
	 * @return 0表示合法，其他为错误码
	 */
	public static int validateIpAndPort(String ipAndPort) {
		if (ipAndPort == null || "".equals(ipAndPort.trim())) {
			Logger.getSingleton().info("IP地址和端口为空,错误码:" + StaticValue.ERROR_300005);
			return StaticValue.ERROR_300005;
		}
		// The -1 limit keeps trailing empty parts, so "localhost:" splits into two parts with an
		// empty port and fails the digit check.
		String[] hostAndPort = ipAndPort.split(":", -1);
		if (hostAndPort.length != 2 || "".equals(hostAndPort[0].trim()) || !hostAndPort[1].matches("\\d{1,5}")
				|| Integer.parseInt(hostAndPort[1]) < 1 || Integer.parseInt(hostAndPort[1]) > 65535) {
			Logger.getSingleton().info("IP地址和端口格式不正确,错误码:" + StaticValue.ERROR_310006 + ",地址:" + ipAndPort);
			return StaticValue.ERROR_310006;
		}
		return 0;
	}

	/**
	 * 单条发送、相同内容群发的参数校验，通过时设置短信的时间戳
	 * 
	 * @return 0表示合法，其他为错误码
	 */
	public static int validateParams(Message message, StringBuffer returnValue, SmsSendBiz smsSendBiz,
			SimpleDateFormat sdf) {
		// Content is checked only after the mobile passes, so an empty mobile reports ERROR_300007
		// even when the content is empty too.
		int result = validateMessage(message, sdf);
		if (result == 0) {
			result = validateContent(message.getContent());
		}
		return result;
	}

	/**
	 * 混合内容群发的参数校验，规则与相同内容群发一致
	 * 
	 * @return 0表示合法，其他为错误码
	 */
	public static int validateParamsMixed(Message message, StringBuffer returnValue, SmsSendBiz smsSendBiz,
			SimpleDateFormat sdf) {
		return validateParams(message, returnValue, smsSendBiz, sdf);
	}

	/**
	 * 模板发送的参数校验，内容为空或以"P1="开头，通过后对模板参数进行编码
	 * 
	 * @return 0表示合法，其他为错误码
	 */
	public static int validateTempLateParams(Message message, StringBuffer returnValue, SmsSendBiz smsSendBiz,
			SimpleDateFormat sdf) {
		int result = validateMessage(message, sdf);
		if (result != 0) {
			return result;
		}
		String content = message.getContent();
		// Unlike validateParams, null or empty content is allowed for templates; any other text
		// must start with "P1=".
		if (content != null && !"".equals(content) && !content.startsWith("P1=")) {
			Logger.getSingleton().info("模板参数不合法,错误码:" + StaticValue.ERROR_310004 + ",内容:" + content);
			return StaticValue.ERROR_310004;
		}
		// The return value of the encoding step is passed on, so that step can itself report an
		// error.
		return smsSendBiz.handleTemplateMsg(message);
	}

	/**
	 * 个性化群发的参数校验，每条信息只能有一个手机号
	 * 
	 * @return 0表示合法，其他为错误码
	 */
	public static int validateParams(List<MultiMt> multiMtList, StringBuffer returnValue, SmsSendBiz smsSendBiz,
			SimpleDateFormat sdf) {
		// This overload never calls validateMessage, so no timestamp is set for multi-sends.
		if (multiMtList == null || multiMtList.size() == 0) {
			Logger.getSingleton().info("个性化群发内容为空,错误码:" + StaticValue.ERROR_300005);
			return StaticValue.ERROR_300005;
		}
		for (MultiMt multiMt : multiMtList) {
			// A null entry is turned into a null mobile, so it fails with ERROR_300007 before
			// getContent is reached. The loop stops at the first bad entry.
			int result = validateMobile(multiMt == null ? null : multiMt.getMobile(), true);
			if (result == 0) {
				result = validateContent(multiMt.getContent());
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * 单条信息只能有一个手机号
	 * 
	 * @return 0表示合法，其他为错误码
	 */
	public static int validateSingleMobile(Message message) {
		return validateMobile(message.getMobile(), true);
	}

	private static int validateMessage(Message message, SimpleDateFormat sdf) {
		if (message == null) {
			Logger.getSingleton().info("短信实体为空,错误码:" + StaticValue.ERROR_300005);
			return StaticValue.ERROR_300005;
		}
		// The timestamp is set before the mobile check, so it is overwritten even when validation
		// then fails.
		message.setTimestamp(sdf.format(Calendar.getInstance().getTime()));
		return validateMobile(message.getMobile(), false);
	}

	private static int validateMobile(String mobile, boolean single) {
		if (mobile == null || "".equals(mobile.trim())) {
			Logger.getSingleton().info("手机号为空,错误码:" + StaticValue.ERROR_300007);
			return StaticValue.ERROR_300007;
		}
		// With limit -1 a trailing or doubled comma yields an empty element that fails the digit
		// pattern: "138," gives ["138", ""] and then ERROR_300008.
		String[] phones = mobile.split(",", -1);
		// The count test comes before the format test, so "1,x" in single mode reports
		// ERROR_310010, not ERROR_300008.
		if (single && phones.length > 1) {
			Logger.getSingleton().info("手机号个数过多,错误码:" + StaticValue.ERROR_310010 + ",手机号:" + mobile);
			return StaticValue.ERROR_310010;
		}
		for (String phone : phones) {
			// Only digits are required, with no length or prefix rule, and elements are not
			// trimmed, so "138, 139" fails on the space.
			if (!phone.matches("\\d+")) {
				Logger.getSingleton().info("手机号格式有误,错误码:" + StaticValue.ERROR_300008 + ",手机号:" + mobile);
				return StaticValue.ERROR_300008;
			}
		}
		return 0;
	}

	private static int validateContent(String content) {
		// Content is not trimmed, so content made only of whitespace is accepted.
		if (content == null || "".equals(content)) {
			Logger.getSingleton().info("短信内容为空,错误码:" + StaticValue.ERROR_310009);
			return StaticValue.ERROR_310009;
		}
		return 0;
	}
}
