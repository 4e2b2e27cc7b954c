/*
 * Probes whether a gateway address answers a balance request for an account, and picks a working
 * backup address. checkAddress walks the account's backup ip:port list and calls
 * checkAddressAvailable on each entry. That call builds a Message holding a timestamp, the
 * upper-cased userid and the encrypted password. It posts the message as a form through
 * executeNotKeepAlivePost and reads the integer "result" from the JSON reply. When a backup fails
 * and maps to a domain, the domain's resolved IP is probed with the backup's port, and a success
 * rewrites the shared ConfigManager.accountMap entry.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.EncryptUtil;
import com.drarano.mwgate.common.GlobalParams;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MethodNameEnum;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * @Description: 检测账号的相关配置信息是否可用
 */
public class CheckAccount {
	/**
	 * Produces a ten-digit timestamp of month, day, hour, minute and second with no year; the same
	 * string is placed in the message and fed to the password encryption.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");

	/**
	 * Returns the server's "result" code, where 0 is what checkAddress treats as available; local
	 * failures map to ERROR_300001 (bad userid), ERROR_300002 (bad password), ERROR_300010
	 * (encryption gave null) or ERROR_310006 (no usable reply or any exception).
	 */
	@SuppressWarnings("unchecked")
	public int checkAddressAvailable(String userId, String password, String ipAddress) {
		int result = StaticValue.ERROR_310006;
		try {
			Message message = new Message();

			// 当前时间
			String timestamp = sdf.format(Calendar.getInstance().getTime());
			message.setTimestamp(timestamp);
			// 验证账号
			boolean isValid = ValidateParamTool.validateUserId(userId);
			if (!isValid)
				return StaticValue.ERROR_300001;
			// Upper-cased before encryption because encryptPwd reads the userid back from the
			// message rather than from the argument.
			message.setUserid(userId.toUpperCase());
			// 验证密码
			isValid = ValidateParamTool.validatePwd(password);
			if (!isValid)
				return StaticValue.ERROR_300002;

			String pwd = EncryptUtil.encryptPwd(message.getUserid(), password, timestamp);
			if (pwd == null)
				return StaticValue.ERROR_300010;
			message.setPwd(pwd);

			String retMsg = null;
			String balanceHost = new StringBuilder("http://").append(ipAddress).toString();
			retMsg = executeNotKeepAlivePost(message, new StringBuilder(balanceHost).append(GlobalParams.getInstance().getRequestPath()).append(MethodNameEnum.GET_BALANCE.getName()).toString());

			// executeNotKeepAlivePost returns the text of ERROR_310099 for a non-200 status or any
			// transport or reflection failure, so that sentinel string is mapped to ERROR_310006
			// here.
			if (String.valueOf(StaticValue.ERROR_310099).equals(retMsg))
				return StaticValue.ERROR_310006;

			// An empty reply comes from a 200 response whose body is missing, has unknown length
			// or could not be read.
			if (retMsg == null || "".equals(retMsg.trim()))
				return StaticValue.ERROR_310006;

			JSONObject obj = (JSONObject) JSONValue.parse(retMsg);
			// If "result" is absent, String.valueOf gives "null" and parseInt throws; a non-object
			// reply fails the cast or yields null. All of these land in the catch and give
			// ERROR_310006.
			result = Integer.parseInt(String.valueOf(obj.get("result")));
		} catch (Exception e) {
			Logger.getSingleton().error(e, new StringBuilder("检测地址信息是否可用失败,账号:").append(userId).append(",IP和端口:").append(ipAddress).toString());
			result = StaticValue.ERROR_310006;
		}
		return result;
	}

	/**
	 * 检测备IP是否可用，返回可用的IP，当没有可用IP是返回null。
	 */
	public String checkAddress(Account account) {
		String address = null;
		try {
			int result = StaticValue.ERROR_310006;
			// Set only when the winning address came from domain resolution, which triggers the
			// backup-list swap after the loop.
			boolean isDomainGet = false;
			List<String> ipList = account.getIpAndPortBak();
			// Without backups no probe is made and null is returned.
			if (ipList == null || ipList.size() <= 0)
				return address;
			String ipAndPort = null; // 备IP和端口
			// Entries are tried in list order; for each, the direct probe comes first, then the
			// domain fallback, before the next entry; the first success ends the loop.
			for (int i = 0; i < ipList.size(); i++) {
				// 先使用备IP地址进行检测
				ipAndPort = ipList.get(i);
				result = checkAddressAvailable(account.getUserid(), account.getPassword(), ipAndPort);
				if (result == 0) { // 正常,重新设置address
					// Every entry is assumed to contain a colon; without one, split(":")[1] throws
					// and the outer catch returns null.
					Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("检测出备IP[").append(ipAndPort.split(":")[0]).append("]可用，端口:").append(ipAndPort.split(":")[1]).toString());
					address = ipAndPort;
					break;
				}
				Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("检测出备IP[").append(ipAndPort.split(":")[0]).append("]不可用，端口:").append(ipAndPort.split(":")[1]).toString());

				// The domain map is keyed by the exact backup ip:port string, and its value is
				// expected as domain:port.
				String domainAndPort = account.getIpAndDomainBakMap().get(ipAndPort);
				if (domainAndPort == null || "".equals(domainAndPort)) {
					Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("备IP[").append(ipAndPort.split(":")[0]).append("]不可用,该备IP没有对应的域名,不通过域名获取IP进行检测。").toString());
					continue;
				}

				// 再通过备域名,获取备IP地址进行检测
				String ip2 = getIpByDomain(domainAndPort.split(":")[0]);
				if (ip2 == null || "".equals(ip2.trim())) {
					Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("通过备域名[").append(domainAndPort.split(":")[0]).append("]获取备IP失败,端口:").append(domainAndPort.split(":")[1]).toString());
					continue;
				}
				Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("通过备域名[").append(domainAndPort.split(":")[0]).append("]获取到备IP[").append(ip2).append("],端口:").append(domainAndPort.split(":")[1]).toString());
				String address2 = new StringBuilder(ip2).append(":").append(ipAndPort.split(":")[1]).toString();
				// The resolved address equals the backup that just failed, so probing it again is
				// skipped.
				if (ipAndPort.equals(address2)) { // 备IP与通过备域名获取到的IP一致,不需要检测
					Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("备IP[").append(ipAndPort.split(":")[0]).append("]与通过备域名[").append(domainAndPort.split(":")[0]).append("]获取的备IP[").append(ip2).append("]一致,").append("端口:").append(domainAndPort.split(":")[1]).append(",这次不检测备域名获取的备IP。").toString());
					continue;
				}
				Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("备IP[").append(ipAndPort.split(":")[0]).append("]与通过备域名[").append(domainAndPort.split(":")[0]).append("]获取的备IP[").append(ip2).append("]不一致,").append("端口:").append(domainAndPort.split(":")[1]).append(",则检测备域名获取的备IP。").toString());
				result = checkAddressAvailable(account.getUserid(), account.getPassword(), address2);
				if (result == 0) {
					Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("通过备域名[").append(domainAndPort.split(":")[0]).append("]获取的备IP[").append(ip2).append("]检测,检测出此备IP可用,").append("端口:").append(domainAndPort.split(":")[1]).append("。").append("账号的备IP从[").append(ipAndPort.split(":")[0]).append("]换成通过备域名获取的备IP[").append(ip2).append("]").toString());
					address = address2;
					isDomainGet = true;
					// Re-keys the domain entry from the failed backup to the new address, so a
					// later check can still find the domain from the replacement.
					ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().remove(ipAndPort);
					ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().put(address2, domainAndPort);
					break;
				} else {
					Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid()).append("]备IP是否可用时,").append("通过备域名[").append(domainAndPort.split(":")[0]).append("]获取的备IP[").append(ip2).append("]检测,检测出此备IP不可用,").append("端口:").append(domainAndPort.split(":")[1]).append("。").toString());
				}
			}
			// After the break, ipAndPort still holds the replaced backup. It is removed and the
			// new address is appended, so the replacement moves to the end of the list.
			if (address != null && !"".equals(address) && isDomainGet) {
				ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().remove(ipAndPort);
				ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().add(address);
			}
		} catch (Exception e) {
			// On failure, the backups are joined into one string only for the log; errors while
			// joining are swallowed so the log and the null return still happen.
			String bakIp = "";
			try {
				List<String> ipList = account.getIpAndPortBak();
				if (ipList != null && ipList.size() > 0) {
					for (int i = 0; i < ipList.size(); i++) {
						bakIp = new StringBuilder(bakIp).append(ipList.get(i)).append(",").toString();
					}
					if (!"".equals(bakIp)) {
						// Drops the trailing comma, for example "a,b," becomes "a,b".
						bakIp = bakIp.substring(0, bakIp.length() - 1);
					}
				}
			} catch (Exception e1) {
			}
			Logger.getSingleton().error(e, new StringBuilder("检测账号[").append(account.getUserid()).append("]的备IP信息是否可用失败,").append("主IP信息:").append(account.getIpAndPort()).append(",备IP信息：").append(bakIp).toString());
			address = null;
		}
		return address;
	}

	/**
	 * Sends every non-null property of obj as a UTF-8 form field on a fresh client that is shut
	 * down afterwards, so no connection is reused between calls.
	 */
	@SuppressWarnings("deprecation")
	private String executeNotKeepAlivePost(Object obj, String httpUrl) throws Exception {
		// Outcomes are the body on 200 with positive length, "" on 200 without a readable sized
		// body, and the ERROR_310099 string otherwise.
		String result = String.valueOf(StaticValue.ERROR_310099);
		HttpClient httpclient = null;
		try {
			// 获取对象的Class
			Class<?> objClass = obj.getClass();
			// 通过对象的class获取所有得字段Fields
			Field[] fields = objClass.getDeclaredFields();
			// 存放属性字段的属性名与属性值
			List<BasicNameValuePair> nameValuePairList = new ArrayList<BasicNameValuePair>();
			String fieldName = null; // 属性字段名
			String fieldNameUpper = null; // 对应的get方法后半截
			Method getMethod = null; // 字段对应的get方法
			Object paramValue = null; // 字段对应的值
			// Each declared field needs a public no-argument getter named "get" plus the
			// capitalized field name; a missing one throws NoSuchMethodException, which yields
			// ERROR_310099.
			for (int i = 0; i < fields.length; i++) {
				fieldName = fields[i].getName(); // 获取字段名
				// For example, field "userid" becomes "Userid", so the getter called is getUserid.
				fieldNameUpper = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
				getMethod = objClass.getMethod("get" + fieldNameUpper);
				paramValue = getMethod.invoke(obj);
				if (paramValue != null) {
					nameValuePairList.add(new BasicNameValuePair(fieldName, String.valueOf(paramValue)));
				}
			}
			HttpPost httppost = new HttpPost(httpUrl);
			// 不发送 Expect: 100-continue 请求头，以此减少一个数据包
			httppost.getParams().setParameter("http.protocol.expect-continue", Boolean.FALSE);
			// UrlEncodedFormEntity(List parameters, String charset)。这是一个装进发送请求的HttpPost，存放Value名称和值的列表参数，还有编码
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairList, "UTF-8"));
			httpclient = new DefaultHttpClient();
			// 设置连接超时和 Socket 超时
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, StaticValue.CHECK_HTTP_REQUEST_TIMEOUT);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, StaticValue.CHECK_HTTP_RESPONSE_TIMEOUT);
			// 发送请求
			HttpResponse response = null;
			HttpEntity entity = null;
			try {
				// HttpResponse(返回的消息状态行)是用来描述HTTP协议版本号的,状态码(statusCode),以及原因(reasonPhrase)以及用来描述响应内容的
				response = httpclient.execute(httppost);
				if (null != response && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					entity = response.getEntity();
					// getContentLength is -1 when the length is unknown, as with chunked replies,
					// so such a body is also returned as "".
					if (null != entity && entity.getContentLength() > 0) {
						try {
							result = EntityUtils.toString(entity);
						} catch (Exception e) {
							result = "";
						}
					} else
						result = "";
				} else {
					result = String.valueOf(StaticValue.ERROR_310099);
				}
			} catch (Exception e) {
				result = String.valueOf(StaticValue.ERROR_310099);
			} finally {
				// The connection is released before the outer finally shuts the connection manager
				// down.
				httppost.releaseConnection();
			}
		} catch (Exception e) {
			result = String.valueOf(StaticValue.ERROR_310099);
		} finally {
			if (httpclient != null) {
				try {
					// A shutdown failure is only logged and does not change the returned result.
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					Logger.getSingleton().error(e, "HTTP短连接，关闭连接失败！");
				}
			}
		}
		return result;
	}

	/**
	 * 通过域名获取IP
	 */
	private String getIpByDomain(String domain) {
		String ip = null;
		try {
			// Resolves through the system resolver and returns the textual address; any failure is
			// logged and gives null, which checkAddress treats as nothing to probe.
			InetAddress address = InetAddress.getByName(domain);
			ip = address.getHostAddress();
		} catch (Exception e) {
			ip = null;
			Logger.getSingleton().error(e, new StringBuilder("通过域名获取IP失败,域名:").append(domain).toString());
		}
		return ip;
	}
}
