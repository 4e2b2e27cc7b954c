/*
 * Runs a background loop that, every two seconds, re-tests each account in
 * ConfigManager.exceptionAccountMap by calling CheckAccount.checkAddressAvailable on its stored
 * ip:port. When the address answers, the account's master IP state in ConfigManager.accountMap is
 * set to 0 and the account leaves the exception map. Otherwise, if the account has a master
 * domain, the domain is resolved, and a different resolved address (with the domain's port) is
 * tested and, on success, saved as the account's new ip:port. startThread and stopThread only
 * toggle a shared static flag that the loop reads before each pass, and most failure logging is
 * throttled by a pass counter.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.StaticValue;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * 检查IP是否正常
 */
public class CheckAccountThread extends Thread 
{
	/*线程是否运行*/
	/**
	 * Running state is static, so it is shared by every instance; only the first startThread call
	 * while it is false starts a thread, or lets a stopped one that is still running go on.
	 */
	private static volatile boolean ISRUNNING = false;

	private CheckAccount checkAccount = new CheckAccount();
	
	/*日志输出间隔计数*/
	private static int CHECK_COUNT = 0;

	/**
	 * 启动线程
	 * @return 0 表示正常启动线程；310010启动线程失败；
	 */
	public int startThread()
	{
		try
		{
			// When the flag is already true, nothing is done and 0 is still returned.
			if(!ISRUNNING)
			{
				ISRUNNING = true;
				// A thread stopped during its last pass sees the flag again and goes on. If start
				// fails, the catch clears the flag so a later call can try again.
				if(!this.isAlive())
				{
					// A Thread object can be started only once, so calling start on a thread whose
					// run has ended throws IllegalThreadStateException, which the catch turns into
					// ERROR_310010.
					this.start();
				}
			}
			return 0;
		}
		catch (Exception e) 
		{
			Logger.getSingleton().error(e, "启动检测主IP是否正常的线程失败！");
			ISRUNNING = false;
			return StaticValue.ERROR_310010;
		}
	}
	
	/**
	 * 停止线程
	 * @return 0 表示正常停止本线程；310011停止线程失败；
	 */
	public int stopThread()
	{
		try
		{
			// The loop only sees this after its current pass and sleep, so the thread can run up
			// to one more pass; a startThread call before then keeps it running.
			ISRUNNING = false;
			return 0;
		}
		catch (Exception e) 
		{
			Logger.getSingleton().error(e, "停止检测主IP是否正常的线程失败！");
			return StaticValue.ERROR_310011;
		}
	}

	@Override
	public void run() {

		Map.Entry<String, Account> e = null;
		Account account = null;
		while(ISRUNNING)
		{
			try 
			{
				// Counts passes: the detail logs below are written only on the pass where the
				// count equals StaticValue.LOG_COUNT, after which it returns to 0. If LOG_COUNT
				// were 10, they would appear on every tenth pass.
				CHECK_COUNT++;
				if(ConfigManager.exceptionAccountMap.size()>0)
				{
					Iterator<Map.Entry<String, Account>> iter = ConfigManager.exceptionAccountMap.entrySet().iterator();
					
					while (iter.hasNext()) 
					{
						e = iter.next();
						account = e.getValue();
						try 
						{
							// Start and end times give the probe duration in milliseconds, which
							// is reported only in the success log.
							long checkStartTime = Calendar.getInstance().getTimeInMillis();
							
							// A result of 0 means the address is usable. Any other value sends the
							// account to the domain fallback.
							int result = checkAccount.checkAddressAvailable(
									account.getUserid(), 
									account.getPassword(), 
									account.getIpAndPort());
							
							long checkEndTime = Calendar.getInstance().getTimeInMillis();
							
							/*该主IP检测可用*/
							if(result == 0)
							{
								// ipAndPort is split on ':' into host and port. A value without a
								// colon throws here, and that exception is handled by the
								// per-account catch.
								Logger.getSingleton().info("账号["+account.getUserid()+"]的主IP["+ account.getIpAndPort().split(":")[0]+"]恢复正常使用,"+"端口:"+account.getIpAndPort().split(":")[1]+"。"+"检测耗时:"+(checkEndTime-checkStartTime)+"毫秒。");
								// The live account is looked up in accountMap by the same userid
								// that keys the exception map.
								ConfigManager.accountMap.get(account.getUserid()).setMasterIPState(0);
								ConfigManager.exceptionAccountMap.remove(account.getUserid());
							}
							/*该主IP检测不可用，再通过该主IP对应的主域名获取主IP进行检测*/
							else
							{
								if(CHECK_COUNT == StaticValue.LOG_COUNT)
								{
									Logger.getSingleton().info("检测账号["+account.getUserid()+"]主IP是否可用时,"+"检测出主IP["+account.getIpAndPort().split(":")[0]+"]不可用，端口:"+account.getIpAndPort().split(":")[1]);
								}
								/*获取主域名对应的主IP*/
								if(account.getMasterDomainAndPort()!=null&&!"".equals(account.getMasterDomainAndPort().trim()))
								{
									// Only the host part of "domain:port" is resolved. The port is
									// reused below.
									String ip = this.getIpByDomain(account.getMasterDomainAndPort().split(":")[0]);
									/*获取到域名对应的IP*/
									if(ip!=null&&!"".equals(ip.trim()))
									{
										if(CHECK_COUNT == StaticValue.LOG_COUNT)
										{
											Logger.getSingleton().info("检测账号["+account.getUserid()+"]主IP是否可用时,"+"通过主域名["+account.getMasterDomainAndPort().split(":")[0]+"]获取到主IP["+ip+"],"+"端口:"+account.getMasterDomainAndPort().split(":")[1]);
										}

										String newIpAndPort = ip+":"+account.getMasterDomainAndPort().split(":")[1];
										/*主IP与通过域名获取的最近的主IP一致则不进行二次检测*/
										if(!account.getIpAndPort().equals(newIpAndPort))
										{
											if(CHECK_COUNT == StaticValue.LOG_COUNT)
											{
												Logger.getSingleton().info("检测账号["+account.getUserid()+
														"]主IP是否可用时,"+"主IP["+account.getIpAndPort().split(":")[0]+
														"]与通过主域名["+account.getMasterDomainAndPort().split(":")[0]+
														"]获取的主IP["+ip+"]"+"不一致,"+"端口:"+account.getMasterDomainAndPort().split(":")[1]+
														",则检测主域名获取的主IP。");
											}
											
											checkStartTime = Calendar.getInstance().getTimeInMillis();
											
											result = checkAccount.checkAddressAvailable(
													account.getUserid(), 
													account.getPassword(), 
													newIpAndPort);
											
											checkEndTime = Calendar.getInstance().getTimeInMillis();
											
											if(result == 0)
											{
												Logger.getSingleton().info("检测账号["+account.getUserid()+"]主IP是否可用时,"+
														"通过主域名["+account.getMasterDomainAndPort().split(":")[0]+
														"]获取的主IP["+ip+"]"+"检测,检测出此主IP可用,"+"端口:"+account.getMasterDomainAndPort().split(":")[1]+"。"+
														"检测耗时:"+(checkEndTime-checkStartTime)+"毫秒。"+
														"账号的主IP从["+account.getIpAndPort().split(":")[0]+
														"]换成通过主域名获取的主IP["+ip+"],主IP可正常使用。");
												ConfigManager.accountMap.get(account.getUserid()).setMasterIPState(0);
												// The stored address changes only after the resolved
												// address has passed the probe, so later checks use
												// the new ip:port.
												ConfigManager.accountMap.get(account.getUserid()).setIpAndPort(newIpAndPort);
												ConfigManager.exceptionAccountMap.remove(account.getUserid());
											}
											else
											{
												if(CHECK_COUNT == StaticValue.LOG_COUNT)
												{
													Logger.getSingleton().info("检测账号["+account.getUserid()+"]主IP是否可用时,"+
															"通过主域名["+account.getMasterDomainAndPort().split(":")[0]+
															"]获取的主IP["+ip+"]"+"检测,检测出此主IP不可用,"+"端口:"+account.getMasterDomainAndPort().split(":")[1]+"。");
												}
											}
										}
										else
										{
											if(CHECK_COUNT == StaticValue.LOG_COUNT)
											{
												Logger.getSingleton().info("检测账号["+account.getUserid()+
														"]主IP是否可用时,"+"主IP["+account.getIpAndPort().split(":")[0]+
														"]与通过主域名["+account.getMasterDomainAndPort().split(":")[0]+
														"]获取的主IP["+ip+"]"+"一致,"+"端口:"+account.getMasterDomainAndPort().split(":")[1]+
														",这次不检测主域名获取的主IP。");											
											}
										}
									}
									/*未获取到域名对应的IP*/
									else
									{
										if(CHECK_COUNT == StaticValue.LOG_COUNT)
										{
											Logger.getSingleton().info("检测账号["+account.getUserid()+"]主IP是否可用时,"+"通过主域名["+account.getMasterDomainAndPort().split(":")[0]+"]获取主IP失败,"+"端口:"+account.getMasterDomainAndPort().split(":")[1]);
										}
									}
								}
								/*不进行二次检测*/
								else
								{
									if(CHECK_COUNT == StaticValue.LOG_COUNT)
									{
										Logger.getSingleton().info("检测账号["+account.getUserid()+"]主IP是否可用时," +"主IP["+account.getIpAndPort().split(":")[0]+"]"+"不可用,该主IP没有对应的主域名,不通过主域名获取主IP进行检测。");
									}
								}
							}
							
							
						}
						catch (Exception ex) 
						{
							// An error on one account is logged, and the loop moves on to the next
							// one. The account stays in the exception map and is tried again on
							// the next pass.
							Logger.getSingleton().error(ex, "检测账号["+account.getUserid()+"]的主IP["+account.getIpAndPort()+"]"+"失败,"+"域名:"+account.getMasterDomainAndPort());
						}						
					}
				}
				
				try 
				{
					// This sleep sets the interval between passes over the exception map.
					Thread.sleep(2000);
				} 
				catch (Exception e2) 
				{
					Logger.getSingleton().error(e2, "检测主IP是否正常，睡眠2秒，失败！");
				}
				// The counter is cleared only after the whole pass, so every account in the pass
				// sees the same count when deciding whether to log.
				if(CHECK_COUNT == StaticValue.LOG_COUNT)
				{
					CHECK_COUNT = 0;
				}
				
			} 
			catch (Exception ex) 
			{
				// On an unexpected error in a pass, the counter starts over and the loop waits
				// five seconds instead of two before the next pass.
				CHECK_COUNT = 0;
				Logger.getSingleton().error(ex, "检测主IP是否正常的线程，方法执行失败！");
				try 
				{
					Thread.sleep(5000);
				} 
				catch (Exception e2) 
				{
					Logger.getSingleton().error(e2, "检测主IP是否正常的线程，方法执行失败，睡眠5秒！");
				}
			}
		}
		
	}
	
	/**
	 * 通过域名获取主IP
	 * @param domain 主域名
	 * @return ip 主IP，获取失败时为null
	 */
	private String getIpByDomain(String domain)
	{
		String ip = null;
		try 
		{
			// getHostAddress returns the textual IP of the address that getByName resolves. Any
			// failure, such as an unknown host, gives null, which the caller treats as no address
			// found.
			ip = InetAddress.getByName(domain).getHostAddress();
		} 
		catch (Exception e) 
		{
			ip=null;
		}
		 
		return ip;
	}

}
