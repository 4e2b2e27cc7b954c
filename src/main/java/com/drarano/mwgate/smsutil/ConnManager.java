/*
 * Picks the gateway address of an account for each send or query and, in keep-alive mode, the
 * pooled connection for that address. Accounts come from ConfigManager.accountMap, and each lookup
 * copies the userid and password into the caller's Account. Keep-alive callers keep ConnObjects in
 * a map keyed by "ip:port" and rebuild them once they have been idle too long. Short-connection
 * callers keep one address per userid in availIpMap. After a failure the caller reports back and
 * the entry is dropped. A failed master sets the account's master state to 1 and adds it to
 * ConfigManager.exceptionAccountMap.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.StaticValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;

/**
 * 为每次发送和查询选择账号、地址和连接。账号的地址在主IP生效(masterIPState为0)时为主IP，否则为检测可用的备IP。
 */
public class ConnManager {

	private CheckAccount checkAccount = new CheckAccount();

	/**
	 * 长连接：按账号获取连接，并把账号的用户名、密码放入account
	 * 
	 * @return 连接对象，账号不存在或没有可用地址时为null
	 */
	public ConnObject getConnByUserID(Account account, String userid, Map<String, ConnObject> connMap) {
		try {
			// No kept address is passed, so while the master is down each call asks checkAccount
			// for a backup, and connMap is then looked up under the address it returns.
			String address = getAddress(account, userid, null);
			if (address == null) {
				return null;
			}
			// Connections are keyed by address, not by userid, so accounts with the same address
			// share one connection.
			ConnObject connObject = connMap.get(address);
			// 连接空闲超时则重建
			if (connObject == null
					|| Calendar.getInstance().getTimeInMillis() - connObject.getLastSendTime() > StaticValue.SPARE_TIMEOUT) {
				// A new ConnObject is built when none exists, or when more than SPARE_TIMEOUT
				// milliseconds have passed since getLastSendTime. newconnection also removes the
				// old entry.
				connObject = newconnection(connObject, connMap, address);
			}
			return connObject;
		} catch (Exception e) {
			Logger.getSingleton().error(e, "按账号获取长连接失败,账号:" + userid);
			return null;
		}
	}

	/**
	 * 长连接：按优先级(数字大的优先)获取第一个有可用地址的账号的连接
	 * 
	 * @return 连接对象，没有可用账号时为null
	 */
	public ConnObject getConnByPriority(Map<String, ConnObject> connMap, Account account) {
		// Accounts are tried highest priority first, and within one priority in the order of their
		// list. A lower-priority account is used only when no higher one yields a connection.
		for (String userid : getUseridsByPriority()) {
			ConnObject connObject = getConnByUserID(account, userid, connMap);
			if (connObject != null) {
				return connObject;
			}
		}
		return null;
	}

	/**
	 * 短连接：按账号获取可用地址，并把账号的用户名、密码放入account
	 * 
	 * @return "ip:port"，账号不存在或没有可用地址时为null
	 */
	public String getAddressByUserID(Account account, String userid, Map<String, String> availIpMap) {
		try {
			// The saved address for this userid is passed in, so while the master is down the same
			// backup is reused until handleShortConnFail removes it.
			String address = getAddress(account, userid, availIpMap.get(userid));
			if (address != null) {
				// The master is saved as well, but getAddress returns the master first whenever
				// its state is 0, so the saved value matters only while the master is down.
				availIpMap.put(userid, address);
			}
			return address;
		} catch (Exception e) {
			Logger.getSingleton().error(e, "按账号获取短连接地址失败,账号:" + userid);
			return null;
		}
	}

	/**
	 * 短连接：按优先级(数字大的优先)获取第一个有可用地址的账号
	 * 
	 * @return "ip:port"，没有可用账号时为null
	 */
	public String getAccountByPriority(Account account, Map<String, String> availIpMap) {
		for (String userid : getUseridsByPriority()) {
			String address = getAddressByUserID(account, userid, availIpMap);
			if (address != null) {
				return address;
			}
		}
		return null;
	}

	/**
	 * 为新地址建立连接，替换connMap中的旧连接
	 */
	public ConnObject newconnection(ConnObject connObject, Map<String, ConnObject> connMap, String newIpAndPort) {
		if (connObject != null) {
			// The old entry is removed under its own address, which differs from newIpAndPort when
			// the connection moves to another address.
			connMap.remove(connObject.getIpAndPort());
		}
		ConnObject newConnObject = new ConnObject();
		newConnObject.setHttpClient(HttpPollManager.getInstance().buildHttpClient());
		// newIpAndPort must be "host:port" with a numeric port; the string is split once for each
		// part.
		newConnObject.setHttpHost(new HttpHost(newIpAndPort.split(":")[0], Integer.parseInt(newIpAndPort.split(":")[1])));
		newConnObject.setIpAndPort(newIpAndPort);
		// Starting the idle clock at creation lets getConnByUserID reuse the connection for up to
		// SPARE_TIMEOUT before it is rebuilt.
		newConnObject.setLastSendTime(Calendar.getInstance().getTimeInMillis());
		connMap.put(newIpAndPort, newConnObject);
		return newConnObject;
	}

	/**
	 * 为同一地址重新建立连接，替换connMap中的旧连接
	 */
	public ConnObject reconnection(ConnObject connObject, Map<String, ConnObject> connMap) {
		return newconnection(connObject, connMap, connObject.getIpAndPort());
	}

	/**
	 * 长连接发送失败：移除失败的连接，失败的是主IP时将主IP置为失效
	 */
	public void handleLongConnFail(ConnObject connObject, String userid, String oldIpAndPort, Map<String, ConnObject> connMap) {
		// Both the connection's own key and oldIpAndPort are removed, which covers the case where
		// the two differ.
		connMap.remove(connObject.getIpAndPort());
		connMap.remove(oldIpAndPort);
		setMasterFail(userid, oldIpAndPort);
	}

	/**
	 * 短连接发送失败：移除保存的地址，失败的是主IP时将主IP置为失效
	 */
	public void handleShortConnFail(String userid, String address, Map<String, String> availIpMap) {
		// Dropping the saved address makes the next getAddressByUserID call ask checkAccount again
		// while the master is down.
		availIpMap.remove(userid);
		setMasterFail(userid, address);
	}

	/**
	 * 通过域名获取IP
	 * 
	 * @return 域名解析到的第一个IP，失败时为null
	 */
	public String getIpByDomain(String domain) {
		return ConfigManager.getIpByDomain(domain);
	}

	/**
	 * 失败的地址是账号的主IP时，置主IP失效并放入异常账号集合，由CheckAccountThread检测恢复
	 */
	private void setMasterFail(String userid, String address) {
		Account account = ConfigManager.accountMap.get(userid);
		// Only a failure on the master's address triggers the switch; a failing backup just loses
		// its map entry.
		if (account != null && address.equals(account.getIpAndPort())) {
			Logger.getSingleton().info("账号[" + userid + "]的主IP和端口[" + address + "]不可用,切换到备IP");
			// State 1 makes getAddress skip the master until the state is set back to 0.
			account.setMasterIPState(1);
			ConfigManager.exceptionAccountMap.put(userid, account);
		}
	}

	/**
	 * 获取账号当前的地址，并把账号的用户名、密码放入account
	 * 
	 * @param keptAddress
	 *            上次保存的地址，没有时为null
	 * @return 主IP生效时为主IP，否则为保存的地址或检测可用的备IP；账号不存在或都不可用时为null
	 */
	private String getAddress(Account account, String userid, String keptAddress) {
		Account userAccount = ConfigManager.accountMap.get(userid);
		if (userAccount == null) {
			return null;
		}
		account.setUserid(userAccount.getUserid());
		account.setPassword(userAccount.getPassword());
		// State 0 means the master is in use. Any other state falls through to the kept address
		// and then to checkAccount.checkAddress, whose null means no usable address.
		if (userAccount.getMasterIPState() == 0) {
			return userAccount.getIpAndPort();
		}
		if (keptAddress != null) {
			return keptAddress;
		}
		return checkAccount.checkAddress(userAccount);
	}

	/**
	 * 按优先级从大到小排列的账号
	 */
	private List<String> getUseridsByPriority() {
		Map<String, List<String>> priorityAccountMap = ConfigManager.priorityAccountMap;
		// The priority keys are Strings, so the order is reverse lexicographic, for example "5",
		// "3", "1".
		List<String> priorities = new ArrayList<String>(priorityAccountMap.keySet());
		Collections.sort(priorities, Collections.reverseOrder());
		List<String> userids = new ArrayList<String>();
		for (String priority : priorities) {
			// Within one priority, userids keep the order of that priority's list.
			userids.addAll(priorityAccountMap.get(priority));
		}
		return userids;
	}
}
