/*
 * Builds requests for an SMS gateway and sends them over either reusable keep-alive connections (a
 * caller-supplied map of ConnObject) or one-off short connections (a caller-supplied map of
 * available addresses). Each send picks an account and address, either from the given user ID or
 * by priority, then stores a password derived from the account password and the message timestamp.
 * It URL-encodes or SM4-encrypts the content according to the global settings, maps the method
 * name to its failure code, and posts to the host plus the configured request path plus the method
 * name. A response equal to ERROR_310099 marks a connection failure; only the keep-alive send
 * retries, and after a retry that succeeds from a new IP it updates ConfigManager.accountMap.
 * Companion methods decode incoming MO contents and report descriptions, and URL-encode template
 * parameters.
 */
package com.drarano.mwgate.smsutil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.ContentEncodeEnum;
import com.drarano.mwgate.common.ContentEncryptEnum;
import com.drarano.mwgate.common.EncryptUtil;
import com.drarano.mwgate.common.GlobalParams;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MethodNameEnum;
import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.common.SecretKeyEnum;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;
import com.drarano.mwgate.security.sm.SM4Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The only instance state is the Gson field, so one instance can be reused; each public call
 * creates its own ConnManager and HttpPostBiz.
 */
public class SmsSendBiz {

	/**
	 * Used only to parse the multi-send JSON list into MultiMt objects and write it back after
	 * each item's content is processed.
	 */
	private Gson gson = new Gson();

	public SmsSendBiz() {

	}

	/**
	 * 长连接处理方法
	 * @param methodName 短信操作方法名称
	 * @param message 短信实体
	 * @param messageBuffer 发送返回内容
	 * @param connMap 连接对象集合
	 * @return 错误码
	 */
	public int sendSmsByKeepAlive(String methodName, Message message, StringBuffer messageBuffer, Map<String, ConnObject> connMap) {
		// This default is what the catch returns if an exception occurs before the method name is
		// matched; afterwards it holds the failure code of the requested operation.
		int failCode = StaticValue.ERROR_310001;
		ConnObject connObject = null;

		try {

			ConnManager connManager = new ConnManager();
			String pwd = null;
			// 获取连接、用户ID、密码信息
			if (message.getUserid() != null && message.getUserid().trim().length() > 0) {
				// 账号合法性验证
				if (ValidateParamTool.validateUserId(message.getUserid()) == false) {
					return StaticValue.ERROR_300001;
				}
				// The trimmed, upper-cased ID is what the connection lookup receives, and the
				// later ConfigManager.accountMap lookup in the retry path uses it too.
				message.setUserid(message.getUserid().trim().toUpperCase());
				// Passed in empty; its user ID and password are read right after the lookup, so
				// the lookup is expected to fill it.
				Account account = new Account();
				connObject = connManager.getConnByUserID(account, message.getUserid(), connMap);
				if (connObject == null) {
					Logger.getSingleton().info("账号不存在或者账号不可用" + ",错误码:" + StaticValue.ERROR_310008 + "," + "账号:" + message.getUserid());
					return StaticValue.ERROR_310008;
				}
				// The same message timestamp later feeds the SM3-based content key, so the
				// timestamp must already be set on the message.
				String encryptPwd = EncryptUtil.encryptPwd(account.getUserid(), account.getPassword(), message.getTimestamp());
				if (encryptPwd == null || encryptPwd.length() < 1) {
					return StaticValue.ERROR_300010;
				}
				message.setPwd(encryptPwd);
				// The plain password is kept because the SM4 key derivation in
				// encodeOrEncryptContent needs it, not the encrypted form.
				pwd = account.getPassword();
			} else {
				Account account = new Account();
				// With no user ID, the connection is chosen by priority and the message takes the
				// chosen account's user ID.
				connObject = connManager.getConnByPriority(connMap, account);
				if (connObject == null) {
					Logger.getSingleton().info("无可用的账号" + ",错误码:" + StaticValue.ERROR_310009);
					return StaticValue.ERROR_310009;
				}
				message.setUserid(account.getUserid());
				String encryptPwd = EncryptUtil.encryptPwd(account.getUserid(), account.getPassword(), message.getTimestamp());
				if (encryptPwd == null) {
					return StaticValue.ERROR_300010;
				}
				message.setPwd(encryptPwd);
				pwd = account.getPassword();
			}
			
			// 对短信内容进行编码或者加密
			int encryptFlag = this.encodeOrEncryptContent(methodName, message, pwd);
			
			if(encryptFlag != 0){
				return encryptFlag;
			}
			
			// Unknown method names are rejected below before any network call, so no connection
			// state is touched for them.
			String requestHost = "http://" + connObject.getIpAndPort();
			String responseMsg = null;
			// 根据发送方法，组合请求地址URL并发送相关信息
			if (MethodNameEnum.SINGLE_SEND.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310001;
			} else if (MethodNameEnum.BATCH_SEND.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310002;
			} else if (MethodNameEnum.MULTI_SEND.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310003;
			} else if(MethodNameEnum.SEND_MIXED.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310015;
			}else if(MethodNameEnum.SEND_TEMPLATE.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310016;
			} else{
				Logger.getSingleton().info("发送类型不合法" + ",错误码:" + StaticValue.ERROR_300018 + "," + "发送类型:" + methodName);
				return StaticValue.ERROR_300018;
			}
			HttpPostBiz httpPostBiz = new HttpPostBiz();
			
			// The post either returns the server's response text or the string form of
			// ERROR_310099 on connection failure.
			responseMsg = httpPostBiz.executeKeepAliveNotUrlEncodePost(message, requestHost
					+ GlobalParams.getInstance().getRequestPath() + methodName, connObject);
			
			// Single retry: find the domain behind the current address (the master domain if the
			// address equals the account's master address, otherwise the backup map entry),
			// resolve it, and connect to the resolved IP with the old port. For example, old
			// "A:8080" with the domain now resolving to "B" gives "B:8080" and a new connection;
			// if it still resolves to "A", or cannot be resolved, the same address is reconnected.
			if (String.valueOf(StaticValue.ERROR_310099).equals(responseMsg)) {
				
				String oldIpAndPort = connObject.getIpAndPort();
				// This is the shared configured account, not the local one filled above; its
				// master address and backup collections may be changed below.
				Account account = ConfigManager.accountMap.get(message.getUserid());
				
				String domainAndPort = null;
				//当前IPANDPORT是主IP：PORT还是备用IP：PORT
				boolean isMasterIpAndPort = false;
				if(account.getIpAndPort().equals(oldIpAndPort)){
					isMasterIpAndPort = true;
					domainAndPort = account.getMasterDomainAndPort();
				}else{
					domainAndPort = account.getIpAndDomainBakMap().get(oldIpAndPort);
				}
				
				String ip = null;
				if(domainAndPort != null && !"".equals(domainAndPort.trim())){
					ip = connManager.getIpByDomain(domainAndPort.split(":")[0]);
				}

				boolean isNewIpSend = false;
				String newIpAndPort = null;
				if(ip != null && !"".equals(ip.trim())){
					//和上次连接的IP判断是否相等
					if(!ip.equals(oldIpAndPort.split(":")[0])){
						newIpAndPort = ip + ":" + oldIpAndPort.split(":")[1];
						connObject = connManager.newconnection(connObject, connMap, newIpAndPort);
						isNewIpSend = true;
					}else{
						connObject = connManager.reconnection(connObject, connMap);
					}
				}else{
					connObject = connManager.reconnection(connObject, connMap);
				}
				
				responseMsg = httpPostBiz.executeKeepAliveNotUrlEncodePost(message, "http://" + connObject.getIpAndPort()
						+ GlobalParams.getInstance().getRequestPath() + methodName, connObject);

				// A second failure hands the original address to handleLongConnFail and returns
				// the operation's failure code without writing to messageBuffer.
				if(String.valueOf(StaticValue.ERROR_310099).equals(responseMsg)){
					connManager.handleLongConnFail(connObject, message.getUserid(), oldIpAndPort,connMap);
					return failCode;
				}else{
					// The configuration is changed only after the new IP actually worked: the
					// master address is replaced, or the backup entry is moved to the new key in
					// both the map and the list, keeping its domain.
					if(isNewIpSend){
						if(isMasterIpAndPort){
							ConfigManager.accountMap.get(account.getUserid()).setIpAndPort(newIpAndPort);
						}else{
							ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().remove(oldIpAndPort);
							ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().put(newIpAndPort, domainAndPort);
							
							ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().remove(oldIpAndPort);
							ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().add(newIpAndPort);
						}
					}
				}
			}
			// Stored under the connection's current address, which after a new-IP retry is the new
			// address rather than the one first looked up.
			connObject.setLastSendTime(Calendar.getInstance().getTimeInMillis());
			connMap.put(connObject.getIpAndPort(), connObject);
			messageBuffer.append(responseMsg);
		} catch (Exception e) {
			Logger.getSingleton().error(e, "长连接发送方法出现失败！");
			return failCode;
		}
		// Zero means success, and only then has the response text been appended to messageBuffer.
		return 0;
	}

	/**
	 * 短连接处理方法
	 * @param methodName 短信操作方法名称
	 * @param message 短信实体
	 * @param messageBuffer 发送返回内容
	 * @param availIpMap 可用地址集合
	 * @return 错误码
	 */
	public int sendSmsByNotKeepAlive(String methodName, Message message, StringBuffer messageBuffer,
			Map<String, String> availIpMap) {
		// Same default-failure-code scheme as the keep-alive send.
		int failCode = StaticValue.ERROR_310001;
		String availableAddress = null;
		try {
			ConnManager connManager = new ConnManager();
			String pwd = null;
			// 获取连接、用户ID、密码信息
			if (message.getUserid() == null || "".equals(message.getUserid())) {
				Account account = new Account();
				// Returns the chosen address as "host:port" and fills account with the matching
				// credentials; null means no account is available.
				availableAddress = connManager.getAccountByPriority(account, availIpMap);
				if (availableAddress == null) {
					Logger.getSingleton().info( "无可用的账号" + ",错误码:" + StaticValue.ERROR_310009);
					return StaticValue.ERROR_310009;
				}
				message.setUserid(account.getUserid());
				String encryptPwd = EncryptUtil.encryptPwd(account.getUserid(), account.getPassword(), message.getTimestamp());
				message.setPwd(encryptPwd);
				pwd = account.getPassword();
			} else {
				// 账号合法性验证
				if (ValidateParamTool.validateUserId(message.getUserid()) == false) {
					return StaticValue.ERROR_300001;
				}
				message.setUserid(message.getUserid().trim().toUpperCase());
				Account account = new Account();
				// Null means the account is missing or unusable; the address is looked up in
				// availIpMap rather than in a connection pool.
				availableAddress = connManager.getAddressByUserID(account, message.getUserid(), availIpMap);

				if (availableAddress == null) {
					Logger.getSingleton().info( "账号不存在或者账号不可用" + ",错误码:" + StaticValue.ERROR_310008 + "," + "账号:" + message.getUserid());
					return StaticValue.ERROR_310008;
				}
				String encryptPwd = EncryptUtil.encryptPwd(account.getUserid(), account.getPassword(), message.getTimestamp());
				if (encryptPwd == null || encryptPwd.length() < 1) {
					return StaticValue.ERROR_300010;
				}
				message.setPwd(encryptPwd);
				pwd = account.getPassword();
			}

			// 对短信内容进行编码或者加密
			int encryptFlag = this.encodeOrEncryptContent(methodName, message, pwd);
			
			if(encryptFlag != 0){
				return encryptFlag;
			}

			// The address string is used as is; no connection object or last-send time is kept for
			// short connections.
			String requestHost = "http://" + availableAddress;

			String responseMsg = null;
			// 根据发送方法，组合请求地址URL并发送相关信息
			if (MethodNameEnum.SINGLE_SEND.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310001;
			} else if (MethodNameEnum.BATCH_SEND.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310002;
			} else if (MethodNameEnum.MULTI_SEND.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310003;
			} else if(MethodNameEnum.SEND_MIXED.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310015;
			}else if(MethodNameEnum.SEND_TEMPLATE.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310016;
			} else{
				Logger.getSingleton().info( "发送类型不合法" + ",错误码:" + StaticValue.ERROR_300018 + "," + "发送类型:" + methodName);
				return StaticValue.ERROR_300018;
			}

			HttpPostBiz httpPostBiz = new HttpPostBiz();

			// One attempt only; there is no domain re-resolution or retry on this path.
			responseMsg = httpPostBiz.executeNotKeepAliveNotUrlEncodePost(message, requestHost
					+ GlobalParams.getInstance().getRequestPath() + methodName);

			if (String.valueOf(StaticValue.ERROR_310099).equals(responseMsg)) {
				// The failing address is reported so availIpMap can be updated before the failure
				// code is returned.
				connManager.handleShortConnFail(message.getUserid(), availableAddress, availIpMap);
				return failCode;
			}

			messageBuffer.append(responseMsg);
		} catch (Exception e) {
			Logger.getSingleton().error(e, "短连接发送方法出现失败！");
			return failCode;
		}

		return 0;
	}

	/**
	 * Returns 0 on success or an error code, and rewrites the message in place: content for
	 * single, batch, mixed and template sends, or the multimt JSON for multi sends. The global MT
	 * encryption setting decides the mode: PLAIN means URL encoding only, the two SM4 ECB paddings
	 * mean encryption with a derived or fixed key, and any other setting returns ERROR_300031.
	 */
	private int encodeOrEncryptContent(String methodName, Message message, String pwd) {
		int returnInt = StaticValue.ERROR_300025;
		try {
			// 模板发送且内容为空时无需处理
			if (MethodNameEnum.SEND_TEMPLATE.getName().equals(methodName) && "".equals(message.getContent())) {
				return 0;
			}

			// 群发内容编码或加密处理
			if (MethodNameEnum.MULTI_SEND.getName().equals(methodName)) {
				// Gson returns null for a null multimt string, which makes the loop in
				// encodeOrEncryptForSendMulti throw; the catch below then returns ERROR_300025.
				List<MultiMt> multiMtList = gson.fromJson(message.getMultimt(),
						new TypeToken<List<MultiMt>>() {
				}.getType());
				int resultInt = encodeOrEncryptForSendMulti(methodName, pwd, message.getTimestamp(), multiMtList);
				if (resultInt != 0) {
					return resultInt;
				} else {
					// The list is written back only after every item succeeded, so on error the
					// message still holds the original JSON.
					String multimt = gson.toJson(multiMtList);
					message.setMultimt(multimt);
				}
			} else {
				
				String content = null;
				//对内容不做加密
				if (ContentEncryptEnum.PLAIN == GlobalParams.getInstance().getMsgMtEncrypt()) {
					// 只做编码
					content = this.encodeContent(methodName, message.getContent());
					if (content == null) {
						return StaticValue.ERROR_300025;
					}
				} else {
					// 加密类型为SM4_ECB时，获取密钥
					if (ContentEncryptEnum.SM4_ECB_ZEROPADDING == GlobalParams.getInstance().getMsgMtEncrypt() 
							|| ContentEncryptEnum.SM4_ECB_PKCS7PADDING == GlobalParams.getInstance().getMsgMtEncrypt()) {
						// In SM3 hash mode the key depends on both pwd and timestamp, so the
						// receiver needs the same two values to decrypt.
						String sm4SecretKey = this.getMtSecretKey(pwd, message.getTimestamp());
						//密钥生成失败
						if(sm4SecretKey == null){
							return StaticValue.ERROR_300032;
						}
						
						// 加密内容
						content = this.encryptContent(methodName, message.getContent(), sm4SecretKey);
						if (content == null) {
							return StaticValue.ERROR_300030;
						}	
					} else {
						content = null;
						Logger.getSingleton().error( "内容加密类型设置不正确！加密类型设置为：" + GlobalParams.getInstance().getMsgMtEncrypt());
						return StaticValue.ERROR_300031;
					}
				}
				// Reached only when encoding or encryption returned non-null; every failure path
				// above returns before the content is touched.
				message.setContent(content);
			}
			returnInt = 0;
		} catch (Exception e) {
			returnInt = StaticValue.ERROR_300025;
			Logger.getSingleton().error(e, "对短信内容进行编码或者加密失败！");
		}
		return returnInt;
	}

	/**
	 * 获取上行、状态报告、余额
	 * @param methodName 短信操作方法名称
	 * @param message 短信实体
	 * @param messageBuffer 发送返回内容
	 * @param connMap 连接对象集合
	 * @return 错误码
	 */
	public int getMoRptFeeByKeepAlive(String methodName, Message message, StringBuffer messageBuffer, Map<String, ConnObject> connMap) {
		// Unlike the send methods, the user ID is used as given, with no validation, trimming or
		// upper-casing, and there is no priority fallback.
		int failCode = StaticValue.ERROR_310004;
		try {
			ConnManager connManager = new ConnManager();
			Account account = new Account();
			ConnObject connObject = connManager.getConnByUserID(account, message.getUserid(), connMap);
			if (connObject == null) {
				Logger.getSingleton().info("账号不存在或者账号不可用" + ",错误码:" + StaticValue.ERROR_310008 + "," + "账号:" + message.getUserid());
				return StaticValue.ERROR_310008;
			}
			String encryptPwd = EncryptUtil.encryptPwd(account.getUserid(), account.getPassword(), message.getTimestamp());
			message.setPwd(encryptPwd);

			String requestHost = "http://" + connObject.getIpAndPort();
			String responseMsg = null;
			if (MethodNameEnum.GET_MO.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310004;
			} else if (MethodNameEnum.GET_RPT.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310005;
			} else if (MethodNameEnum.GET_BALANCE.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310006;
			} else {
				Logger.getSingleton().info("发送类型不合法" + ",错误码:" + StaticValue.ERROR_300018 + "," + "发送类型:" + methodName);
				return StaticValue.ERROR_300018;
			}
			HttpPostBiz httpPostBiz = new HttpPostBiz();
			// Uses the plain keep-alive post rather than the not-URL-encode variant used for
			// sends; the content is not encoded or encrypted here.
			responseMsg = httpPostBiz.executeKeepAlivePost(message, requestHost
					+ GlobalParams.getInstance().getRequestPath() + methodName, connObject);
			if (String.valueOf(StaticValue.ERROR_310099).equals(responseMsg)) {
				// No domain re-resolution or retry here; the current address is passed as the old
				// address.
				connManager.handleLongConnFail(connObject, message.getUserid(), connObject.getIpAndPort(), connMap);
				return failCode;
			}
			connObject.setLastSendTime(Calendar.getInstance().getTimeInMillis());
			connMap.put(connObject.getIpAndPort(), connObject);
			messageBuffer.append(responseMsg);
		} catch (Exception e) {
			Logger.getSingleton().error(e, "长连接获取上行、状态报告、余额方法出现失败！");
			return failCode;
		}
		return 0;
	}

	/**
	 * 获取上行、状态报告、余额
	 * @param methodName 短信操作方法名称
	 * @param message 短信实体
	 * @param messageBuffer 发送返回内容
	 * @param availIpMap 可用地址集合
	 * @return 错误码
	 */
	public int getMoRptFeeByNotKeepAlive(String methodName, Message message, StringBuffer messageBuffer, Map<String, String> availIpMap) {
		int failCode = StaticValue.ERROR_310004;
		String availableAddress = null;
		try {
			ConnManager connManager = new ConnManager();
			Account account = new Account();
			// A null result covers both an unknown account and one with no usable address.
			availableAddress = connManager.getAddressByUserID(account, message.getUserid(), availIpMap);

			if (availableAddress == null) {
				Logger.getSingleton().info("账号不存在或者账号不可用" + ",错误码:" + StaticValue.ERROR_310008 + "," + "账号:" + message.getUserid());
				return StaticValue.ERROR_310008;
			} else {
				String encryptPwd = EncryptUtil
						.encryptPwd(account.getUserid(), account.getPassword(), message.getTimestamp());
				message.setPwd(encryptPwd);
			}
			String requestHost = "http://" + availableAddress;

			String responseMsg = null;
			if (MethodNameEnum.GET_MO.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310004;
			} else if (MethodNameEnum.GET_RPT.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310005;
			} else if (MethodNameEnum.GET_BALANCE.getName().equals(methodName)) {
				failCode = StaticValue.ERROR_310006;
			} else {
				Logger.getSingleton().info("发送类型不合法" + ",错误码:" + StaticValue.ERROR_300018 + "," + "发送类型:" + methodName);
				return StaticValue.ERROR_300018;
			}

			HttpPostBiz httpPostBiz = new HttpPostBiz();
			// Single short-connection attempt; a failure removes or marks the address through
			// handleShortConnFail.
			responseMsg = httpPostBiz.executeNotKeepAlivePost(message, requestHost
					+ GlobalParams.getInstance().getRequestPath() + methodName);

			if (String.valueOf(StaticValue.ERROR_310099).equals(responseMsg)) {
				connManager.handleShortConnFail(message.getUserid(), availableAddress, availIpMap);
				return failCode;
			}

			messageBuffer.append(responseMsg);
		} catch (Exception e) {
			Logger.getSingleton().error(e, "短连接获取上行、状态报告、余额方法出现失败！");
			return failCode;
		}
		return 0;
	}

	/**
	 * Replaces every yen sign with the fullwidth form, then URL-encodes as UTF-8, so a space
	 * becomes "+". For example, "a b" gives "a+b". Returns null if encoding throws, including on
	 * null content.
	 */
	public String handleContent(String content) {
		try {
			if (content.contains("¥")) {
				content = content.replace("¥", "￥");
				content = URLEncoder.encode(content, "UTF-8");
			} else{
				content = URLEncoder.encode(content, "UTF-8");
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e, "编码短信内容失败！短信内容:" + content);
			return null;
		}
		return content;
	}

	/**
	 * Rewrites each MO content in place according to the global MO setting: PLAIN URL-decodes as
	 * UTF-8, the SM4 ECB paddings decrypt with the MO key, and any other setting returns false. A
	 * single item that fails to decode or decrypt gets null content while the method still returns
	 * true, so callers must check each item. An empty list returns true, provided the key can be
	 * built in SM4 mode.
	 */
	public boolean decodeOrDecryptMsg(String pwd, String timestamp, List<MO> mos) {

		boolean flag = false;
		try {
			// 上行内容不加密解密
			if (ContentEncryptEnum.PLAIN == GlobalParams.getInstance().getMsgMoEncrypt()) {
				MO mo = null;
				String content = null;
				for (int i = 0; i < mos.size(); i++) {
					mo = mos.get(i);
					// decodeMsg returns null on a decode error, and that null is stored without
					// stopping the loop.
					content = this.decodeMsg(mo.getContent());
					mos.get(i).setContent(content);
				}
				flag = true;
				return flag;
			} else if (ContentEncryptEnum.SM4_ECB_ZEROPADDING == GlobalParams.getInstance().getMsgMoEncrypt()
					 || ContentEncryptEnum.SM4_ECB_PKCS7PADDING == GlobalParams.getInstance().getMsgMoEncrypt()) {
				String sm4SecretKey = this.getMoSecretKey(pwd, timestamp);
				if (sm4SecretKey == null) {
					return false;
				}

				MO mo = null;
				String content = null;
				for (int i = 0; i < mos.size(); i++) {
					mo = mos.get(i);
					content = SM4Utils.decryptDataECB(mo.getContent(), sm4SecretKey, GlobalParams.getInstance().getMsgMoEncrypt().getType());
					if (content == null) {
						mos.get(i).setContent(null);
						Logger.getSingleton().error("解密上行内容失败！密文为:" + mo.getContent());
					} else {
						mos.get(i).setContent(content);
					}
				}
				flag = true;
				return flag;
			} else {
				Logger.getSingleton().error( "上行解密类型设置不正确！解密类型设置为：" + GlobalParams.getInstance().getMsgMoEncrypt());
				flag = false;
				return flag;
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e, "解密上行内容失败！");
			return false;
		}
	}

	/**
	 * Always decodes with UTF-8; a malformed escape such as "%zz" or a null content yields null.
	 */
	private String decodeMsg(String content) {
		try {
			content = URLDecoder.decode(content, "UTF-8");
		} catch (Exception e) {
			Logger.getSingleton().error(e, "解码上行内容失败！上行解码前内容为:" + content);
			return null;
		}
		return content;
	}

	// 内容编码
	private String encodeContent(String methodName, String content){
		try {
			// 非模板发送和混合发送时替换人民币符号
			if (!MethodNameEnum.SEND_MIXED.getName().equals(methodName) && !MethodNameEnum.SEND_TEMPLATE.getName().equals(methodName)) {
				if (content.contains("¥")) {
					content = content.replace("¥", "￥");
				}
			}
			if (ContentEncodeEnum.UTF_8 == GlobalParams.getInstance().getMsgMtEncode()) {
				content = URLEncoder.encode(content, "UTF-8");
			} else if (ContentEncodeEnum.GBK == GlobalParams.getInstance().getMsgMtEncode()) {
				if(MethodNameEnum.SINGLE_SEND.getName().equals(methodName) 
						|| MethodNameEnum.BATCH_SEND.getName().equals(methodName)
						|| MethodNameEnum.MULTI_SEND.getName().equals(methodName)){
					content = URLEncoder.encode(content, "GBK");
				}else{
					content = URLEncoder.encode(content, "UTF-8");
				}
			} else {
				content = null;
				Logger.getSingleton().error( "内容编码类型设置不正确！编码类型设置为：" + GlobalParams.getInstance().getMsgMtEncode());
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e, "编码短信内容失败！短信内容:" + content);
			return null;
		}
		return content;
	}

	/**
	 * oldContent keeps the text before the yen replacement so the error log shows what the caller
	 * passed; the padding comes from the configured MT encryption type.
	 */
	private String encryptContent(String methodName, String content, String sm4SecretKey){
		String oldContent = content;
		try {
			// 非模板发送和混合发送时替换人民币符号
			if (!MethodNameEnum.SEND_MIXED.getName().equals(methodName) && !MethodNameEnum.SEND_TEMPLATE.getName().equals(methodName)) {
				if (content.contains("¥")) {
					content = content.replace("¥", "￥");
				}
			}
			content = SM4Utils.encryptDataECB(content, sm4SecretKey, GlobalParams.getInstance().getMsgMtEncrypt().getType());
		} catch (Exception e) {
			Logger.getSingleton().error(e, "对短信内容加密失败！加密前内容为：" + oldContent);
			return null;
		}
		return content;
	}

	/**
	 * In SM3 hash mode, hashes pwd followed by timestamp and keeps the first 32 characters of the
	 * hash string; a hash shorter than 32 characters throws inside substring and yields null.
	 * FIXED_KEY returns the configured MT key, and any other setting returns null, which callers
	 * map to ERROR_300032.
	 */
	private String getMtSecretKey(String pwd, String timestamp) {
		String sm4SecretKey = null;
		try{
			if (SecretKeyEnum.SM3HASH_KEY == GlobalParams.getInstance().getMtKey()) {
				//对密码和时间戳进行sm3hash
				String sm3Hash = EncryptUtil.encryptBySM3(pwd + timestamp);
				if (sm3Hash != null && !"".equals(sm3Hash)) {
					sm4SecretKey = sm3Hash.substring(0, 32);
				}
			} else if (SecretKeyEnum.FIXED_KEY == GlobalParams.getInstance().getMtKey()) {
				sm4SecretKey = GlobalParams.getInstance().getMtFixedKey();
			}
		}catch (Exception e) {
			Logger.getSingleton().error(e, "生成SM4密匙失败！");
			return null;
		}
		return sm4SecretKey;
	}

	/**
	 * Same derivation as the MT key but driven by the MO key setting and the MO fixed key, so MT
	 * and MO can use different key modes.
	 */
	private String getMoSecretKey(String pwd, String timestamp) {

		String sm4SecretKey = null;
		try{
			if (SecretKeyEnum.SM3HASH_KEY == GlobalParams.getInstance().getMoKey()) {
				//对密码和时间戳进行sm3hash
				String sm3Hash = EncryptUtil.encryptBySM3(pwd + timestamp);
				if (sm3Hash != null && !"".equals(sm3Hash)) {
					sm4SecretKey = sm3Hash.substring(0, 32);
				}
			} else if (SecretKeyEnum.FIXED_KEY == GlobalParams.getInstance().getMoKey()) {
				sm4SecretKey = GlobalParams.getInstance().getMoFixedKey();
			}
		}catch (Exception e) {
			Logger.getSingleton().error(e, "生成SM4密匙失败！");
			return null;
		}
		return sm4SecretKey;
	}

	/**
	 * The key is built once before the loop and shared by every item. On the first failing item
	 * the error code is returned with earlier items already rewritten, but the caller then leaves
	 * multimt unchanged. An empty list returns 0.
	 */
	private int encodeOrEncryptForSendMulti(String methodName, String pwd, String timestamp, List<MultiMt> multiMtList) {

		String content = null;
		// 加密类型为SM4_ECB时，获取密钥
		String sm4SecretKey = null;
		if (ContentEncryptEnum.SM4_ECB_ZEROPADDING == GlobalParams.getInstance().getMsgMtEncrypt() 
				|| ContentEncryptEnum.SM4_ECB_PKCS7PADDING == GlobalParams.getInstance().getMsgMtEncrypt()) {
			sm4SecretKey = this.getMtSecretKey(pwd, timestamp);
			if(sm4SecretKey == null){
				return StaticValue.ERROR_300032;
			}
		}

		for (MultiMt multiMt : multiMtList) {
			// 编码处理
			if (ContentEncryptEnum.PLAIN == GlobalParams.getInstance().getMsgMtEncrypt()) {
				content = this.encodeContent(methodName, multiMt.getContent());
				if (content == null) {
					return StaticValue.ERROR_300025;
				}
			} else {
				// 加密
				if (ContentEncryptEnum.SM4_ECB_ZEROPADDING == GlobalParams.getInstance().getMsgMtEncrypt()
						|| ContentEncryptEnum.SM4_ECB_PKCS7PADDING == GlobalParams.getInstance().getMsgMtEncrypt()) {
					content = this.encryptContent(methodName, multiMt.getContent(), sm4SecretKey);
					if (content == null) {
						return StaticValue.ERROR_300030;
					}
				} else {
					content = null;
					Logger.getSingleton().error( "内容加密类型设置不正确！加密类型设置为：" + GlobalParams.getInstance().getMsgMtEncrypt());
					return StaticValue.ERROR_300031;
				}

			}
			multiMt.setContent(content);
		}
		return 0;
	}

	//状态报告解码
	public boolean decodeRpts(List<RPT> rpts) {
		RPT rpt = null;
		String errDesc = null;
		try {
			for (int i = 0; i < rpts.size(); i++) {
				rpt = rpts.get(i);
				if (ContentEncodeEnum.UTF_8 == GlobalParams.getInstance().getMsgMtEncode()) {
					errDesc = this.decode(rpt.getErrdesc(), "UTF-8");
				} else if (ContentEncodeEnum.GBK == GlobalParams.getInstance().getMsgMtEncode()) {
					errDesc = this.decode(rpt.getErrdesc(), "GBK");
				} else {
					errDesc = this.decode(rpt.getErrdesc(), "GBK");
				}
				rpt.setErrdesc(errDesc);
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e, "解码失败！");
			return false;
		}
		return true;
	}

	/**
	 * Returns null rather than throwing when the content is null or not a valid URL-encoded string
	 * in the given charset.
	 */
	private String decode(String content, String charset) {
		try {
			content = URLDecoder.decode(content, charset);
		} catch (Exception e) {
			Logger.getSingleton().error(e, "解码失败！解码前的内容：" + content);
			return null;
		}
		return content;
	}

	/**
	 * Content of the form "P1=..&P2=.." is split on "&P<digits>=" with limit -1, so empty trailing
	 * values are kept. Each value is encoded with handleContent and the parameters are renumbered
	 * in order. For example, "P1=a b&P5=x" becomes "P1=a+b&P2=x". Content that is null, empty or
	 * not starting with "P1=" is replaced by an empty string.
	 */
	public int handleTemplateMsg(Message message) {
		try{
			StringBuffer msg = new StringBuffer();
			String content = "";
			if(message.getContent() != null && !"".equals(message.getContent()) && message.getContent().startsWith("P1=")){
				String[] valueArr = message.getContent().split("&P\\d+=", -1);
				for (int i = 0; i < valueArr.length; i++) {
					if(i==0){
						// The startsWith check guarantees the first three characters are "P1=",
						// which are copied unencoded.
						msg.append(valueArr[i].substring(0, 3));
						if(valueArr[i].length()>3){
							content = this.handleContent(valueArr[i].substring(3, valueArr[i].length()));
							if(content == null){
								return StaticValue.ERROR_300025;
							}
							msg.append(content);
						}
						msg.append("&");
					}else{
						msg.append("P").append(i+1).append("=");
						// An empty value still produces its "Pn=" key, with nothing after it.
						if(!"".equals(valueArr[i])){
							content = this.handleContent(valueArr[i]);
							if(content == null){
								return StaticValue.ERROR_300025;
							}
							msg.append(content);
						}
						msg.append("&");
					}
				}
				// Drops the "&" added after the last parameter; the loop always runs at least
				// once, so the buffer is never empty here.
				msg.delete(msg.length()-1, msg.length());
				content = msg.toString();
			}
			message.setContent(content);
		}catch (Exception e) {
			Logger.getSingleton().error(e, "编码模板参数内容失败！");
			return StaticValue.ERROR_300025;
		}
		return 0;
	}

}
