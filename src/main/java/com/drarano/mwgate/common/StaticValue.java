package com.drarano.mwgate.common;

/**
 * 以该类中的常量为准，如需修改任何配置，请在GlobalParams中定义
 * 
 */
public class StaticValue
{
	/**
	 * 出错状态码
	 * <p>
	 * Error codes are the negative of the number in the name, e.g. ERROR_300002 is -300002. The
	 * fields are non-final, so any code can reassign them.
	 */
	public static int ERROR_300001 = -300001; // 接收参数非json格式
	public static int ERROR_300002 = -300002; // json格式异常
	public static int ERROR_300003 = -300003; // 用户名错误
	public static int ERROR_300004 = -300004; // 用户密码错误
	public static int ERROR_300005 = -300005; // 参数不全
	public static int ERROR_300006 = -300006; // 消息格式有误或超过5000个
	public static int ERROR_300007 = -300007; // 手机号为空
	public static int ERROR_300008 = -300008; // 手机号格式有误
	public static int ERROR_300009 = -300009; // 手机号无签名
	public static int ERROR_300010 = -300010; // 上行日期取值有误
	public static int ERROR_300011 = -300011; // 内容长度超过最大长度
	public static int ERROR_300012 = -300012; // 客户IP获取异常
	public static int ERROR_300013 = -300013; // 客户设备帐号密码错误
	public static int ERROR_300014 = -300014; // 客户设备绑定映射关系为空
	public static int ERROR_300015 = -300015; // 账号端口等级不够，如需使用此功能，请联系客户经理申请开通
	public static int ERROR_300016 = -300016; // 账号密码错误，如果连续5次输入错误将返回错误次数过多30分钟后在试
	public static int ERROR_300017 = -300017; // 号码非法
	public static int ERROR_300018 = -300018; // 用户账号状态异常
	public static int ERROR_300019 = -300019; // 用户错误次数过多，请稍后再试
	public static int ERROR_300020 = -300020; // 手机号无签名
	public static int ERROR_300021 = -300021; // 未获取到有效的模板，请先在WEB创建有效短信模板
	public static int ERROR_300023 = -300023; // 该账号无国际接口权限
	public static int ERROR_300024 = -300024; // 无法获取当前国际账号运营商
	public static int ERROR_300025 = -300025; // 信息内容与多个签名匹配，请手工选择签名
	public static int ERROR_300026 = -300026; // 您发送的号码包含空号，请删除后再提交
	public static int ERROR_300027 = -300027; // 请先添加IP地址到平台白名单中才能发送数据
	public static int ERROR_300028 = -300028; // 号码被屏蔽
    public static int ERROR_300029 = -300029; // 每日同一短信信息不能向同一手机号提交超过5次
    public static int ERROR_300030 = -300030; // 上下文 ID 格式非法
    public static int ERROR_300031 = -300031; // AppId 错误
    public static int ERROR_300032 = -300032; // 模板不可用，请检查模板审核状态
    public static int ERROR_300033 = -300033; // 此套餐已过期
    public static int ERROR_300034 = -300034; // 当前账号未开通该套餐

	/**
	 * 国际专用出错状态码，国际信息第三方API地址
	 */
	public static int ERROR_310001 = -310001; // 服务器繁忙/目前网络不稳定，请稍后重试
	public static int ERROR_310002 = -310002; // 业务名称有误（5g消息需要）
	public static int ERROR_310003 = -310003; // 9.7.7P7版本号有误
	public static int ERROR_310006 = -310006; // 数据格式错误
	public static int ERROR_310004 = -310004; // 个性化内容非法
	public static int ERROR_310005 = -310005; // 缺少种子号，个性化群发模式缺少种子号码
	public static int ERROR_310007 = -310007; // 余额不足
	public static int ERROR_310008 = -310008; // 上行任务与余额不匹配 余额不足 账号没有足够的权限使用非当前产品线的任务
	public static int ERROR_310009 = -310009; // 发送内容为空，或者个性化群发内容个数超限
	public static int ERROR_310010 = -310010; // 手机号码个数为空/手机号码个数过多
	public static int ERROR_310011 = -310011; // 发送模式非法
	public static int ERROR_310012 = -310012; // 条数为非法负数
	public static int ERROR_310013 = -310013; // 检查手机号异常
	public static int ERROR_310014 = -310014; // 查无记录
	public static int ERROR_310015 = -310015; // 进制转换错误，判定动态密钥出现错误
	public static int ERROR_310016 = -310016; // 进制转换错误，生成报文出现错误
	public static int ERROR_310099 = -310099; // 定义第三方异常

	/**
	 * 成功状态
	 */
	public static int SUCCESS_CODE = 0;

	/**
	 * 长连接空闲超过此时长(毫秒)则重建连接
	 */
	public static long SPARE_TIMEOUT = 25000L;

	/**
	 * Values are milliseconds, so 60000 is 60 seconds.
	 */
	public static int HTTP_REQUEST_TIMEOUT = 60000;

	/**
	 * GlobalParams reads and writes this field in seconds, dividing or multiplying by 1000; the
	 * default reads back as 10.
	 */
	public static int HTTP_RESPONSE_TIMEOUT = 10000;

	/**
	 * 鉴权结果缓存的有效期时长
	 */
	public static int CHECK_HTTP_REQUEST_TIMEOUT = 3000;

	public static int CHECK_HTTP_RESPONSE_TIMEOUT = 30000;

	/**
	 * 默认的http端口
	 */
	public static int HTTP_DEFAULT_PORT = 80;

	/**
	 * 日志是否需要记录，1-需要;0-不需要
	 */
	public static int STATIC_NEED_LOG = 1;

	/**
	 * 日志保留期限
	 */
	public static int LOG_COUNT = 30;

	/**
	 * 是否需要配置文件屏蔽帐号的功能
	 */
	public static int STATIC_NEED_CUSTID_FILTER = 0;

	/**
	 * 是否需要配置文件屏蔽IP的功能
	 */
	public static int STATIC_NEED_PC_FILTER = 0;

	/**
	 * 是否需要配置文件屏蔽手机号的功能
	 */
	public static int STATIC_NEED_PHONE_FILTER = 0;

	/** 过滤器初始长度 */
	public static int FILTER_INIT_CAPACITY = 100;
	/** 过滤器最大个数 */
	public static int FILTER_MAX_SIZE = 1000;
	/** 并发程度 */
	public static int FILTER_CONCURR_LEVEL = 10;
	/** 过滤超时时间 */
	public static int FILTER_TIMEOUT = 1200;// 秒

}
