/*
 * Keeps the SMS sending accounts in process-wide static maps and builds each account from a user
 * id, password, priority 1–9, a primary address and up to three backup addresses. setAccountInfo
 * trims and upper-cases the user id, checks each field and adds a default port to each address. It
 * resolves host names to IPs, stores the account in accountMap and removes it from
 * exceptionAccountMap. It then rebuilds priorityAccountMap and calls start() to run the background
 * check thread. removeAccount uses the same key form and rebuilds the priority index only when it
 * removes a normal account. Failures come back as StaticValue error codes, not as exceptions.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigManager {
	/**
	 * accountMap 存放所有可用的账号
	 * 
	 */
	public static Map<String, Account> accountMap = new ConcurrentHashMap<String, Account>();
	/**
	 * exceptionAccountMap 存放所有不可用的账号
	 * 
	 */
	public static Map<String, Account> exceptionAccountMap = new ConcurrentHashMap<String, Account>();
	/**
	 * 后台线程，不停的进行主IP可用性的检测，并在IP不可用的时候调用备用IP，在IP可用的时候从备用IP切换到主IP
	 */
	private static CheckAccountThread checkAccountThread = new CheckAccountThread();
	/**
	 * 按优先级排序,内容为一个优先级对应一组账号的集合
	 */
	public static Map<String, List<String>> priorityAccountMap = new ConcurrentHashMap<String, List<String>>();
	/**
	 * 是否需要进行客户ID过滤
	 */
	public static int NEED_CUSID_FILTER = 0;
	/**
	 * 是否需要进行手机号码+短信内容过滤
	 */
	public static int NEED_PHONE_CONTENT_FILTER = 0;
	/**
	 * 是否需要进行手机号码过滤
	 */
	public static int NEED_PHONE_FILTER = 0;
	/**
	 * 重复发送次数上限
	 */
	public static int PER_PHONE_SENT_LIMIT = 5;

	/**
	 * 设置发送账号信息
	 * 
	 * @param userid
	 *            用户名
	 * @param pwd
	 *            密码
	 * @param priority
	 *            账号的发送优先级(1-9)
	 * @param ipAddress1
	 *            IP地址1(主IP地址和端口号，如果没有端口号，采用默认端口号)
	 * @param ipAddress2
	 *            IP地址2(备用IP地址和端口号，可以没有，如果没有端口号，采用默认的端口号)
	 * @param ipAddress3
	 *            IP地址3(备用IP地址和端口号，可以没有，如果没有端口号，采用默认的端口号)
	 * @param ipAddress4
	 *            IP地址4(备用IP地址和端口号，可以没有，如果没有端口号，采用默认的端口号)
	 * @return int错误码，0表示没有错误，其他表示有错误
	 */
	public static int setAccountInfo(String userid, String pwd, int priority, String ipAddress1, String ipAddress2,
			String ipAddress3, String ipAddress4) {
		try {

			Account account = new Account();

			// userid不合法
			if (!ValidateParamTool.validateUserId(userid)) {
				return StaticValue.ERROR_300001;
			}
			// The id is stored trimmed and upper-cased, and removeAccount uses the same form, so "
			// abc" and "ABC" are the same key.
			userid = userid.trim().toUpperCase();
			account.setUserid(userid);

			// pwd不合法
			if (!ValidateParamTool.validatePwd(pwd)) {
				return StaticValue.ERROR_300002;
			}
			account.setPassword(pwd);

			// 优先级不合法
			if (priority < 1 || priority > 9) {
				// Only 1 to 9 is accepted; 0 or 10 is logged and rejected before the account is
				// stored anywhere.
				Logger.getSingleton().info("验证发送优先级不合法,错误码:" + StaticValue.ERROR_300013 + ",发送优先级:" + priority);
				return StaticValue.ERROR_300013;
			}
			account.setPriority(priority);

			// 如果ipAddress1没有端口号，使用默认端口
			ipAddress1 = addPortForAddress(ipAddress1);

			// 主IP地址和端口为空或格式不正确，则返回错误码信息
			int errorCode = ValidateParamTool.validateIpAndPort(ipAddress1);
			if (errorCode != 0) {
				return errorCode;
			}

			// 如果是主域名
			boolean ipAddressIsDomain = isDomain(ipAddress1.split(":")[0]);
			if (ipAddressIsDomain) {
				String ip = getIpByDomain(ipAddress1.split(":")[0]);
				// 获取IP成功、IP不为空
				if (ip != null && !"".equals(ip.trim())) {
					Logger.getSingleton().info("设置发送账号[" + userid + "]信息时,通过主域名[" + ipAddress1.split(":")[0] + "]获取到主IP["
							+ ip + "],端口:" + ipAddress1.split(":")[1]);
					// The resolved IP keeps the original port, and the name:port form is kept
					// separately as the master domain.
					account.setIpAndPort(ip + ":" + ipAddress1.split(":")[1]);
					account.setMasterDomainAndPort(ipAddress1);
				}
				// 获取IP失败、IP为空
				else {
					Logger.getSingleton().info(
							"设置发送账号[" + userid + "]信息时,通过主域名[" + ipAddress1.split(":")[0]
									+ "]获取主IP失败,端口:" + ipAddress1.split(":")[1]);
					// When resolution fails, both the address and the master domain hold the
					// unresolved name:port, so the account is still registered.
					account.setIpAndPort(ipAddress1);
					account.setMasterDomainAndPort(ipAddress1);
				}
			}
			// 不是主域名
			else {
				account.setIpAndPort(ipAddress1);
			}

			// The account's own backup list and map are filled in place by validateIpAndPortBak
			// and then set back on the account.
			List<String> ipAndPortBak = account.getIpAndPortBak();
			Map<String, String> ipAndDomainBakMap = account.getIpAndDomainBakMap();

			// 校验备份IP的地址格式
			errorCode = validateIpAndPortBak(ipAndPortBak, ipAndDomainBakMap, ipAddress2, ipAddress3, ipAddress4, userid);
			// On a backup address error the account is discarded, and none of the maps has changed
			// yet.
			if (errorCode != 0) {
				return errorCode;
			}

			account.setIpAndPortBak(ipAndPortBak);
			account.setIpAndDomainBakMap(ipAndDomainBakMap);
			account.setMasterIPState(0);

			// 如果异常账号集合中有这个游离账号，则删除，并写日志
			if (exceptionAccountMap.containsKey(account.getUserid())) {
				exceptionAccountMap.remove(account.getUserid());
				Logger.getSingleton().info("要新添加的账号在异常账号集合中存在,将此账号从异常集合中移除,账号:" + userid);
			}

			// put replaces any account already stored under the same id, so calling again updates
			// that account.
			accountMap.put(userid, account);

			// The priority index is rebuilt from a snapshot and its reference swapped, so readers
			// see either the old map or the new one.
			priorityAccountMap = getPriorityAccountMap();

			// The result is start()'s code, so an account that has just been stored can still
			// report a thread start error.
			errorCode = start();
			return errorCode;
		} catch (Exception e) {
			Logger.getSingleton().error(
					e,
					"设置发送账号信息失败！userid:" + userid + ",priority:" + priority + "," + "ipAddress1:" + ipAddress1
							+ ",ipAddress2:" + ipAddress2 + ",ipAddress3:" + ipAddress3 + ",ipAddress4:"
							+ ipAddress4);
			// 失败
			return StaticValue.ERROR_310007;
		}
	}

	/**
	 * 移除发送账号
	 * 
	 * @param userid
	 *            用户名
	 * @return int错误码，0表示没有错误，其他表示有错误
	 */
	public static int removeAccount(String userid) {
		try {

			if (!ValidateParamTool.validateUserId(userid)) {
				return StaticValue.ERROR_300001;
			}
			userid = userid.trim().toUpperCase();

			// 如果账号存在正常账号集合中，则移除账号
			if (accountMap.containsKey(userid)) {
				accountMap.remove(userid);
				// 移除之后同时从异常账号集合中移除
				if (exceptionAccountMap.containsKey(userid)) {
					exceptionAccountMap.remove(userid);
				}
				// The priority index is rebuilt only here, because only accountMap feeds it.
				priorityAccountMap = getPriorityAccountMap();
				return 0;
			}
			// 如果账号不存在正常账号集合中，则看异常账号集合中是否存在，如果存在则移除
			else {
				// An id that is only in exceptionAccountMap is still removed from it, yet the call
				// reports ERROR_310014.
				if (exceptionAccountMap.containsKey(userid)) {
					exceptionAccountMap.remove(userid);
				}
				Logger.getSingleton().info("该账号在账号列表不存在,无需移除,错误码:" + StaticValue.ERROR_310014 + ",账号:" + userid);
				return StaticValue.ERROR_310014;
			}


		} catch (Exception e) {
			Logger.getSingleton().error(e, "根据账号名移除账号失败,userid:" + userid);
			return StaticValue.ERROR_310013;
		}
	}

	/**
	 * 启动线程
	 */
	public static synchronized int start() {
		try {
			// A thread that has ended cannot start again, so a stopped one is replaced.
			if(checkAccountThread != null && checkAccountThread.getState() == Thread.State.TERMINATED) {
				checkAccountThread = new CheckAccountThread();
			}
			if(checkAccountThread != null) {
				return checkAccountThread.startThread();
			}
			// Reached only when no thread object exists.
			return StaticValue.ERROR_310010;
		} catch (Exception e) {
			Logger.getSingleton().error(e, "启动检查账号线程方法失败！");
			return StaticValue.ERROR_310010;
		}
	}

	/**
	 * 停止线程
	 */
	public static int stop() {
		try {

			// The current instance is stopped; a later start() replaces it once its state is
			// TERMINATED.
			return checkAccountThread.stopThread();

		} catch (Exception e) {
			Logger.getSingleton().error(e, "停止检查账号线程方法失败！");
			return StaticValue.ERROR_310011;
		}
	}

	/**
	 * 校验备份IP和端口信息
	 * 
	 * @param ipAndPortBak
	 *            备用IP和端口列表
	 * @return int
	 */
	private static int validateIpAndPortBak(List<String> ipAndPortBak, Map<String, String> ipAndDomainBakMap,
			String ipAddress2, String ipAddress3, String ipAddress4, String userid) {
		// Slots 2, 3 and 4 are handled the same way and in that order; null or blank slots are
		// skipped. The first invalid slot returns its code, and entries from earlier slots stay in
		// the list.
		try {


			// 如果备份IP地址2不为空且格式不正确，则返回错误码信息
			if (ipAddress2 != null && !"".equals(ipAddress2.trim())) {
				// 如果备份ipAddress2没有端口号，使用默认端口
				ipAddress2 = addPortForAddress(ipAddress2);
				int errorCode2 = ValidateParamTool.validateIpAndPort(ipAddress2);
				if (errorCode2 != 0) {
					return errorCode2;
				}

				setBakAddress(ipAndPortBak, ipAndDomainBakMap, ipAddress2, userid);
			}

			// 如果备份IP地址3不为空且格式不正确，则返回错误码信息
			if (ipAddress3 != null && !"".equals(ipAddress3.trim())) {
				// 如果备份ipAddress3没有端口号，使用默认端口
				ipAddress3 = addPortForAddress(ipAddress3);
				int errorCode3 = ValidateParamTool.validateIpAndPort(ipAddress3);
				if (errorCode3 != 0) {
					return errorCode3;
				}
				setBakAddress(ipAndPortBak, ipAndDomainBakMap, ipAddress3, userid);
			}

			// 如果备份IP地址4不为空且格式不正确，则返回错误码信息
			if (ipAddress4 != null && !"".equals(ipAddress4.trim())) {
				// 如果备份ipAddress4没有端口号，使用默认端口
				ipAddress4 = addPortForAddress(ipAddress4);
				int errorCode4 = ValidateParamTool.validateIpAndPort(ipAddress4);
				if (errorCode4 != 0) {
					return errorCode4;
				}
				setBakAddress(ipAndPortBak, ipAndDomainBakMap, ipAddress4, userid);
			}
		} catch (Exception e) {
			// Only the list is cleared here; entries already put in the domain map stay there.
			ipAndPortBak.clear();
			Logger.getSingleton().error(
					e,
					"验证备用IP和端口信息的方法失败,ipAddress2:" + ipAddress2 + ",ipAddress3:" + ipAddress3 + ",ipAddress4:"
							+ ipAddress4);
			return StaticValue.ERROR_300003;
		}

		return 0;
	}

	/**
	 * 获取按照优先级排序的MAP的方法
	 */
	private static Map<String, List<String>> getPriorityAccountMap() {
		Map<String, List<String>> priorityAccountMap = null;
		try {
			// Iterating over a copy keeps concurrent changes to accountMap out of this pass.
			Map<String, Account> tempAccountMap = new ConcurrentHashMap<String, Account>();
			tempAccountMap.putAll(accountMap);

			priorityAccountMap = new ConcurrentHashMap<String, List<String>>();
			Account mapValue = null;
			List<String> accountList = null;

			Iterator<Map.Entry<String, Account>> iter = tempAccountMap.entrySet().iterator();

			int priority = 0;
			while (iter.hasNext()) {
				mapValue = iter.next().getValue();
				priority = mapValue.getPriority();

				// Keys are the priority as text, for example "3" maps to the ids with priority 3.
				// The order inside a list follows map iteration, not insertion order.
				accountList = priorityAccountMap.get(String.valueOf(priority));
				if (accountList == null) {
					accountList = new ArrayList<String>();
				}
				accountList.add(mapValue.getUserid());
				priorityAccountMap.put(String.valueOf(priority), accountList);
			}

			return priorityAccountMap;
		} catch (Exception e) {
			Logger.getSingleton().error(e, "获取按照优先级排序的MAP的方法失败！");
		}
		// Reached only after an exception, so the map may be null or only partly filled.
		return priorityAccountMap;
	}

	/**
	 * A resolved name adds "ip:port" to the list and maps it to the original name:port. An
	 * unresolved name maps name:port to itself. A plain IP goes only into the list.
	 */
	private static void setBakAddress(List<String> ipAndPortBak, Map<String, String> ipAndDomainBakMap,
			String ipAddress, String userid) throws Exception {
		try {
			// 如果是备域名
			boolean ipAddressIsDomain = isDomain(ipAddress.split(":")[0]);
			if (ipAddressIsDomain) {
				String ip = getIpByDomain(ipAddress.split(":")[0]);
				// 获取IP成功、IP不为空
				if (ip != null && !"".equals(ip.trim())) {
					Logger.getSingleton().info("设置发送账号[" + userid + "]信息时,通过备域名[" + ipAddress.split(":")[0]
							+ "]获取到备IP[" + ip + "],端口:" + ipAddress.split(":")[1]);
					ipAndPortBak.add(ip + ":" + ipAddress.split(":")[1]);
					ipAndDomainBakMap.put(ip + ":" + ipAddress.split(":")[1], ipAddress);
				}
				// 获取IP失败、IP为空
				else {
					Logger.getSingleton().info(
							"设置发送账号[" + userid + "]信息时,通过备域名[" + ipAddress.split(":")[0]
									+ "]获取备IP失败,端口:" + ipAddress.split(":")[1]);
					ipAndPortBak.add(ipAddress);
					ipAndDomainBakMap.put(ipAddress, ipAddress);
				}
			}
			// 不是备域名
			else {
				ipAndPortBak.add(ipAddress);
			}
		} catch (Exception e) {
			// Passed up so that validateIpAndPortBak clears the list and returns ERROR_300003.
			throw e;
		}
	}

	/**
	 * 根据域名获取IP
	 * 
	 * @param domain
	 *            域名
	 * @return IP地址，获取失败时为null
	 */
	static String getIpByDomain(String domain) {
		InetAddress address;
		String ip = null;
		try {
			// A literal IP is returned without a lookup, and a name needs a DNS lookup; if the
			// lookup fails the method returns null, and callers then use the name.
			address = InetAddress.getByName(domain);
			ip = address.getHostAddress();
		} catch (Exception e) {
			ip = null;
			Logger.getSingleton().error(e, "通过域名获取IP失败,域名:" + domain);
		}

		return ip;
	}

	/**
	 * 如果address没有端口号，则添加默认的端口号
	 * 
	 * @param address
	 *            地址
	 * @return 带端口号的地址
	 */
	private static String addPortForAddress(String address) {
		try {
			if (address != null && !"".equals(address.trim())) {
				// Any colon counts as a port already present; null or blank input is returned
				// unchanged.
				if (!address.contains(":")) {
					address = address + ":" + StaticValue.HTTP_DEFAULT_PORT;
				}
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e, "地址没有端口，添加默认端口失败！地址:" + address);
		}

		return address;
	}

	/**
	 * 判断一个地址字符串是否是域名形式(包含字母即视为域名)
	 * 
	 * @param address
	 *            地址
	 * @return 是否是域名
	 */
	private static boolean isDomain(String address) {
		boolean isDomain = false;
		try {

			Pattern pattern = Pattern.compile("[a-zA-Z]");
			Matcher matcher = pattern.matcher(address);
			isDomain = matcher.find();
		} catch (Exception e) {
			Logger.getSingleton().error(e, "判断是否是域名失败,address:" + address);
		}

		return isDomain;
	}
}
