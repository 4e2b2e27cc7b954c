/*
 * Wraps the SMS gateway calls: single, same-content batch, personalized, mixed and template sends,
 * plus balance, remaining quota, uplink message and status report queries. Each send validates its
 * input through ValidateParamTool. It then runs a duplicate-send check against three optional
 * caches (custid, phone plus content MD5, per-phone send count), and a pass also records the send
 * in them. A fresh SmsSendBiz sends the request and the JSON reply is parsed. Whenever the final
 * result is not 0 the record is rolled back, so only accepted sends stay counted. The keep-alive
 * choice and both connection maps belong to the instance and are shared by all its calls; the date
 * format is kept per thread.
 */
package com.drarano.mwgate.smsutil;

import com.google.gson.Gson;
import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MethodNameEnum;
import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.NearMO;
import com.drarano.mwgate.common.NearRPT;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.common.Remains;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;
import com.drarano.mwgate.filter.CacheFilter;
import com.drarano.mwgate.filter.CacheFilterFactory;
import com.drarano.mwgate.filter.Filter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 短信发送底层实现封装
 */
public class SmsSendConn {
    //时间格式化，SimpleDateFormat不能多线程共用，每个线程一个
    private ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("MMddHHmmss"));
    
    //设置是否支持长连接
    private boolean isKeepAlive=true;
    
    //连接集合
    private Map<String, ConnObject> connMap = new ConcurrentHashMap<String, ConnObject>();
    
    //可用IP集合，供短连接方式使用
    private  Map<String, String> availIpMap = new ConcurrentHashMap<String, String>();
    
    // gson对象
    private Gson gson = new Gson();
    
    /**
     * 构造方法
     * @param isKeepAlive 是否支持长连接
     */
    public SmsSendConn(boolean isKeepAlive){
        // The flag is fixed for the life of the instance. Every public method reads it to choose
        // between the pooled-connection map and the available-IP map.
        this.isKeepAlive = isKeepAlive;
        // The logger singleton is initialized on every construction, before any call can log.
        Logger.getSingleton().init("./SmsSdkLog/", 2024);
    }
    
    /**
     * 单条短信发送接口
     * @param message 单条信息
     * @return int 
     */
    public int singleSend(Message message,StringBuffer returnValue){
        // Both codes start at the single-send failure code. returnInt changes only to a parsed
        // server result or to 0, and sendSuccess only to the transport result, so the catch block
        // can tell a failure after a successful send from one before it.
        int returnInt = StaticValue.ERROR_310001;
        int sendSuccess =  StaticValue.ERROR_310001;
        String content = null;
        try{
            // A new SmsSendBiz is made per call. Connection state outlives the call only through
            // connMap and availIpMap, which are passed in.
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            //对输入单条短信消息进行验证
            int validateResult = ValidateParamTool.validateParams(message,returnValue,smsSendBiz,sdf.get());
            // The checks run in order and stop at the first non-zero code: parameters, then the
            // mobile check, then the duplicate filter. The filter goes last because a pass also
            // records this send in the caches, and no earlier check may reject after that.
            if(validateResult == 0)
                validateResult = ValidateParamTool.validateSingleMobile(message);
            if(validateResult == 0)
                validateResult = checkFilterCache(message);
            // Returns directly without clearing. The filter either never ran or rejected the
            // message without recording it, so this call has nothing to roll back.
            if(validateResult != 0)
                return validateResult;
            // Set only after the filter recorded the send. This is the text whose MD5 built the
            // phone+content keys, and a non-null value tells clearFilterCache that there is a
            // record to undo.
            content = message.getContent();
            //业务实现，按是否长连接选择发送方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            // Both routes take the same method name, message and reply buffer and differ only in
            // the connection map they use.
            if(isKeepAlive){
            	sendSuccess = smsSendBiz.sendSmsByKeepAlive(MethodNameEnum.SINGLE_SEND.getName(), message, messageBuffer, connMap);
            }else{
            	sendSuccess = smsSendBiz.sendSmsByNotKeepAlive(MethodNameEnum.SINGLE_SEND.getName(), message, messageBuffer, availIpMap);
            }
           //发送异常处理
            if(sendSuccess != 0)
                return clearFilterCache(message, content, sendSuccess);
            // The transport succeeded, so the buffer holds the server's JSON reply with the fields
            // result, msgid and custid.
            messageStr = messageBuffer.toString();
            Long rMsgid = null;
            String rCustid ="";
            // After a successful send, an empty reply counts as success (0) and nothing is
            // appended to returnValue.
            if(messageStr!=null && !"".equals(messageStr.trim())){
            	JSONObject parseObject = (JSONObject)JSONValue.parse(messageStr);
                // result is read through String.valueOf, so numeric and string JSON values both
                // parse. A missing key gives the text null, and the resulting
                // NumberFormatException goes to the catch.
                returnInt = Integer.parseInt(String.valueOf(parseObject.get("result")));//服务端返回的支持性错误码
                if(returnInt==0) {
                    // json-simple yields Long for integral numbers, hence the cast. A msgid of
                    // another type throws ClassCastException into the catch.
                    rMsgid = (Long)parseObject.get("msgid");
                    rCustid = (String)parseObject.get("custid");
                    // returnValue becomes mobile,custid,msgid; for example, mobile m1, custid c1
                    // and msgid 42 give m1,c1,42.
                    returnValue.append(message.getMobile()+","+rCustid+","+rMsgid);
                }
            }else{
                returnInt = 0;
            }
        }catch(Exception e){
            Logger.getSingleton().error(e, "单条发送接口失败！");
            // If the send succeeded but reading the reply failed, the message is treated as sent
            // (0) so its filter record is kept. Any failure before or during sending keeps the
            // 310001 code, and the record is cleared below.
            if (sendSuccess == 0 && returnInt == StaticValue.ERROR_310001) {
                returnInt = 0;
            }
        }
        // This is the single exit for every path past the filter, and a non-zero result undoes the
        // cache record. If an exception came before content was set, content is null and nothing
        // is cleared.
        return clearFilterCache(message, content, returnInt);
    }
    
    /**
     * 过滤器-清理缓存
     * @param message
     */
    private void clearFilterCache(Message message) {
        // 判断是否需要拦截CUSTID
        if (ConfigManager.NEED_CUSID_FILTER != StaticValue.STATIC_NEED_CUSTID_FILTER) {
            // A filter is enabled when its config value differs from the STATIC_ constant.
            // setFilterCache and checkFilterCache use the same comparisons, so a record is undone
            // only in caches where it was made.
            CacheFilter cache = CacheFilterFactory.createFilter(Filter.CUSTID);
            // The custid entry is removed outright, so the same custid can be submitted again.
            cache.invalidate(message.getCustid());
        }
        
        // 判断是否需要拦截手机号码和内容
        if (ConfigManager.NEED_PHONE_CONTENT_FILTER != StaticValue.STATIC_NEED_PC_FILTER) {
            // 拆分号码的数组
            String[] phones = message.getMobile().split(",");
            // 获取创建过滤器对象
            CacheFilter cache = CacheFilterFactory.createFilter(Filter.PHONE_CONTENT);
            // Keys are built per comma-separated number exactly as setFilterCache builds them. For
            // mobile a,b and content c, both a+MD5(c) and b+MD5(c) are invalidated.
            for (String phone : phones) {
                // key = 单个号码 + 短信内容的md5值
                String pc = phone + MD5.getMD5(message.getContent());
                // 使缓存失效
                cache.invalidate(pc);
            }
        }
        
        // 判断是否需要拦截手机号码和次数
        if (ConfigManager.NEED_PHONE_FILTER != StaticValue.STATIC_NEED_PHONE_FILTER) {
            // 拆分号码的数组
            String[] phones = message.getMobile().split(",");
            // 获取创建过滤器对象
            CacheFilter cache = CacheFilterFactory.createFilter(Filter.PHONE);
            for (String phone : phones) {
                // The counter is decremented in place, not removed, so other sends to the same
                // number stay counted. A number whose counter is no longer cached is skipped.
                AtomicInteger count = (AtomicInteger) cache.get(phone);
                if (count != null) {
                    // 减少拥有的次数
                    count.decrementAndGet();
                }
            }
        }
    }
    
    
    /**
     * 过滤器-设置缓存
     * @param message
     */
    private void setFilterCache(Message message) {
        // 判断是否需要拦截CUSTID
        if (ConfigManager.NEED_CUSID_FILTER != StaticValue.STATIC_NEED_CUSTID_FILTER) {
            // custid serves as both key and value. checkFilterCache only tests that get returns
            // something other than an empty string.
            CacheFilter cache = CacheFilterFactory.createFilter(Filter.CUSTID);
            cache.put(message.getCustid(), message.getCustid());
        }
        
        // 判断是否需要拦截手机号码和内容
        if (ConfigManager.NEED_PHONE_CONTENT_FILTER != StaticValue.STATIC_NEED_PC_FILTER) {
            // 拆分号码的数组
            String[] phones = message.getMobile().split(",");
            // 获取创建过滤器对象
            CacheFilter cache = CacheFilterFactory.createFilter(Filter.PHONE_CONTENT);
            // Each number in the comma list gets its own entry, so a later message with the same
            // content to any one of them is rejected.
            for (String phone : phones) {
                // key = 单个号码 + 短信内容的md5值
                String pc = phone + MD5.getMD5(message.getContent());
                // 设置缓存
                cache.put(pc, pc);
            }
        }
        
        // 判断是否需要拦截手机号码和次数
        if (ConfigManager.NEED_PHONE_FILTER != StaticValue.STATIC_NEED_PHONE_FILTER) {
            // 拆分号码的数组
            String[] phones = message.getMobile().split(",");
            // 获取创建过滤器对象
            CacheFilter cache = CacheFilterFactory.createFilter(Filter.PHONE);
            for (String phone : phones) {
                // Counters are AtomicInteger objects held in the cache and changed in place. The
                // first send to a number stores 1 and later sends add one, so a third send makes
                // the count 3.
                AtomicInteger count = (AtomicInteger) cache.get(phone);
                if (count == null) {
                    // 创建指定拥有次数为1的对象
                    count = new AtomicInteger(1);
                    cache.put(phone, count);
                } else {
                    count.incrementAndGet();
                }
            }
        }
    }
    
    
    /**
     * 相同内容群发消息接口
     * @param message 相同内容群发消息
     * @return
     */
    public int batchSend(Message message,StringBuffer returnValue){
        // Same flow as singleSend, but with the batch failure code and no single-mobile check, so
        // the mobile field may list several comma-separated numbers.
        int returnInt = StaticValue.ERROR_310002;
        int sendSuccess =  StaticValue.ERROR_310002;
        String content = null;
        try{
            //构造验证对象
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            //对输入短信消息进行验证
            int validateResult = ValidateParamTool.validateParams(message,returnValue,smsSendBiz,sdf.get());
            // The filter runs once over the whole comma list; one rejected number rejects the
            // whole batch and records none of them.
            if(validateResult == 0)
                validateResult = checkFilterCache(message);
            if(validateResult != 0)
                return validateResult;
            content = message.getContent();
            //业务实现，按是否长连接选择发送方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            if(isKeepAlive){
            	// The BATCH_SEND method name is the only difference from the single-send request.
            	sendSuccess = smsSendBiz.sendSmsByKeepAlive(MethodNameEnum.BATCH_SEND.getName(), message, messageBuffer, connMap);
             }else{
            	sendSuccess = smsSendBiz.sendSmsByNotKeepAlive(MethodNameEnum.BATCH_SEND.getName(), message, messageBuffer, availIpMap);
             }
            //发送异常处理
            if(sendSuccess != 0)
                return clearFilterCache(message, content, sendSuccess);
            messageStr = messageBuffer.toString();
            Long rMsgid = null;
            String rCustid ="";
            if(messageStr!=null && !"".equals(messageStr.trim())){
            	JSONObject parseObject = (JSONObject)JSONValue.parse(messageStr);
                returnInt = Integer.parseInt(String.valueOf(parseObject.get("result")));//服务端返回的支持性错误码
                if(returnInt==0) {
                    rMsgid = (Long)parseObject.get("msgid");
                    rCustid = (String)parseObject.get("custid");
                    // Only the first number of the list is reported. Mobile a,b,c with custid c1
                    // and msgid 7 gives a,c1,7.
                    returnValue.append(message.getMobile().split(",")[0]+","+rCustid+","+rMsgid);
                }
            }else{
                returnInt = 0;
            }
        }catch(Exception e){
            Logger.getSingleton().error(e, "相同内容群发接口失败！");
            // Keeps the record when only the reply handling failed after a successful send, as in
            // singleSend.
            if (sendSuccess == 0 && returnInt == StaticValue.ERROR_310002)
                returnInt = 0;
        }
        // A non-zero result undoes the record for every number in the list.
        return clearFilterCache(message, content, returnInt);
    }
    
    
    /**
     * 个性化群发接口
     * @param userid 用户帐号
     * @param packid 批次号
     * @param multiMtList 群发实体
     * @return
     */
    public int multiSend(String userid,Long packid,List<MultiMt> multiMtList,StringBuffer returnValue){
        // The personalized failure code 310003 is the default for both the server result and the
        // transport result.
        int returnInt = StaticValue.ERROR_310003;
        int sendSuccess =  StaticValue.ERROR_310003;
        List<MultiMt> recordedList = null;
        try{
            //构造验证对象
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            //对输入短信消息进行验证
            int validateResult = ValidateParamTool.validateParams(multiMtList,returnValue,smsSendBiz,sdf.get());
            // The list filter checks every entry before recording any, and records all of them
            // only if none is rejected. A rejection therefore leaves the caches untouched and
            // needs no rollback.
            if(validateResult == 0)
                validateResult = checkFilterCache(multiMtList);
            if(validateResult != 0)
                return validateResult;
            // Set only after the list was recorded. While it is null, the clear calls below do
            // nothing.
            recordedList = multiMtList;
            // The request is a fresh Message carrying only the timestamp, userid, packid and the
            // list serialized to JSON by Gson. userid is passed as given, without the trim and
            // upper-casing that the query methods apply.
            Message message = new Message();
            //获得时间戳
            String timestamp = sdf.get().format(Calendar.getInstance().getTime());
            message.setTimestamp(timestamp);
            message.setUserid(userid);
            message.setPackid(packid);
            String multimt = gson.toJson(multiMtList);
            message.setMultimt(multimt);
            //业务实现，按是否长连接选择发送方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            if(isKeepAlive){
            	sendSuccess = smsSendBiz.sendSmsByKeepAlive(MethodNameEnum.MULTI_SEND.getName(), message, messageBuffer, connMap);
            }else{
            	sendSuccess = smsSendBiz.sendSmsByNotKeepAlive(MethodNameEnum.MULTI_SEND.getName(), message, messageBuffer, availIpMap);
            }
            //发送异常处理
            if(sendSuccess != 0)
                return clearFilterCache(recordedList, sendSuccess);
            messageStr = messageBuffer.toString();
            Long rMsgid = null;
            String rCustid ="";
            if(messageStr!=null && !"".equals(messageStr.trim())){
            	JSONObject parseObject = (JSONObject)JSONValue.parse(messageStr);
                returnInt = Integer.parseInt(String.valueOf(parseObject.get("result")));//服务端返回的支持性错误码
                if(returnInt==0) {
                    rMsgid = (Long)parseObject.get("msgid");
                    rCustid = (String)parseObject.get("custid");
                    // Reports the first entry's mobile together with the returned custid and
                    // msgid.
                    returnValue.append(multiMtList.get(0).getMobile()+","+rCustid+","+rMsgid);
                }
            }else{
                returnInt = 0;
            }
        }catch(Exception e){
            Logger.getSingleton().error(e, "个性化群发接口失败！");
            if (sendSuccess == 0 && returnInt == StaticValue.ERROR_310003)
                returnInt = 0;
        }
        // Clears every entry of the recorded list when the result is non-zero.
        return clearFilterCache(recordedList, returnInt);
    }
    
    /**
     * 混合内容群发接口 
     * @param message 混合群发内容
     * @return
     */
    public int mixedSend(Message message,StringBuffer returnValue){
        // Uses the batch failure code 310002 and the mixed validator. The rest matches batchSend,
        // including reporting only the first mobile.
        int returnInt = StaticValue.ERROR_310002;
        int sendSuccess =  StaticValue.ERROR_310002;
        String content = null;
        try{
            //构造验证对象
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            //对输入短信消息进行验证
            int validateResult = ValidateParamTool.validateParamsMixed(message,returnValue,smsSendBiz,sdf.get());
            // The mixed message goes through the same per-number filter as a batch, keyed on its
            // content field.
            if(validateResult == 0)
                validateResult = checkFilterCache(message);
            if(validateResult != 0)
                return validateResult;
            content = message.getContent();
            //业务实现，按是否长连接选择发送方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            if(isKeepAlive){
            	// The method name SEND_MIXED lets the server tell this request apart from a batch
            	// request.
            	sendSuccess = smsSendBiz.sendSmsByKeepAlive(MethodNameEnum.SEND_MIXED.getName(), message, messageBuffer, connMap);
            }else{
            	sendSuccess = smsSendBiz.sendSmsByNotKeepAlive(MethodNameEnum.SEND_MIXED.getName(), message, messageBuffer, availIpMap);
            }
            //发送异常处理
            if(sendSuccess != 0)
                return clearFilterCache(message, content, sendSuccess);
            messageStr = messageBuffer.toString();
            Long rMsgid = null;
            String rCustid ="";
            if(messageStr!=null && !"".equals(messageStr.trim())){
            	JSONObject parseObject = (JSONObject)JSONValue.parse(messageStr);
                returnInt = Integer.parseInt(String.valueOf(parseObject.get("result")));//服务端返回的支持性错误码
                if(returnInt==0) {
                    rMsgid = (Long)parseObject.get("msgid");
                    rCustid = (String)parseObject.get("custid");
                    // Reports only the first comma-separated number.
                    returnValue.append(message.getMobile().split(",")[0]+","+rCustid+","+rMsgid);
                }
            }else{
                returnInt = 0;
            }
        }catch(Exception e){
            Logger.getSingleton().error(e, "相同内容群发接口失败！");
            if (sendSuccess == 0 && returnInt == StaticValue.ERROR_310002)
                returnInt = 0;
        }
        // Same rollback rule as the other sends.
        return clearFilterCache(message, content, returnInt);
    }
    
    /**
     * 模板短信接口
     * @param message 模板短信发送内容
     * @return
     */
    public int templateSend(Message message,StringBuffer returnValue){
        // Template sends have their own validator and failure code 310016. Unlike a batch send,
        // the reply reports the whole mobile string, as singleSend does.
        int returnInt = StaticValue.ERROR_310016;
        int sendSuccess =  StaticValue.ERROR_310016;
        String content = null;
        try{
            //构造验证对象
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            //对输入短信消息进行验证
            int validateResult = ValidateParamTool.validateTempLateParams(message,returnValue,smsSendBiz,sdf.get());
            if(validateResult == 0)
                validateResult = checkFilterCache(message);
            if(validateResult != 0)
                return validateResult;
            // The content captured here, after template validation, keys the phone+content filter
            // entries.
            content = message.getContent();
            //业务实现，按是否长连接选择发送方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            if(isKeepAlive){
            	sendSuccess = smsSendBiz.sendSmsByKeepAlive(MethodNameEnum.SEND_TEMPLATE.getName(), message, messageBuffer, connMap);
            }else{
            	sendSuccess = smsSendBiz.sendSmsByNotKeepAlive(MethodNameEnum.SEND_TEMPLATE.getName(), message, messageBuffer, availIpMap);
            }
            //发送异常处理
            if(sendSuccess != 0){
                return clearFilterCache(message, content, sendSuccess);
            }
            messageStr = messageBuffer.toString();
            Long rMsgid = null;
            String rCustid ="";
            if(messageStr!=null && !"".equals(messageStr.trim())){
            	JSONObject parseObject = (JSONObject)JSONValue.parse(messageStr);
                returnInt = Integer.parseInt(String.valueOf(parseObject.get("result")));//服务端返回的支持性错误码
                if(returnInt==0) {
                    rMsgid = (Long)parseObject.get("msgid");
                    rCustid = (String)parseObject.get("custid");
                    // Appends mobile,custid,msgid with the full mobile field.
                    returnValue.append(message.getMobile()+","+rCustid+","+rMsgid);
                }
            }else{
                returnInt = 0;
            }
        }catch(Exception e){
            Logger.getSingleton().error(e, "相同内容群发接口失败！");
            if (sendSuccess == 0 && returnInt == StaticValue.ERROR_310016)
                returnInt = 0;
        }
        // A non-zero result undoes the record made by checkFilterCache.
        return clearFilterCache(message, content, returnInt);
    }
    
    
    
    /**
     * 过滤器-移除多状态短信内容
     * @param multiMtList    多状态内容
     */
    private void clearFilterCache(List<MultiMt> multiMtList) {
        // 短路判断过滤器
        if (ConfigManager.NEED_CUSID_FILTER == StaticValue.STATIC_NEED_CUSTID_FILTER
                && ConfigManager.NEED_PHONE_CONTENT_FILTER == StaticValue.STATIC_NEED_PC_FILTER
                && ConfigManager.NEED_PHONE_FILTER == StaticValue.STATIC_NEED_PHONE_FILTER) {
            // With all three filters disabled there is nothing to undo, so the loop is skipped.
            return ;
        }
        
        // Each entry's mobile is used whole as the key, just as setFilterCache(List) stored it,
        // with no comma split.
        for (MultiMt mt : multiMtList) {
            if (ConfigManager.NEED_CUSID_FILTER != StaticValue.STATIC_NEED_CUSTID_FILTER) {
                // 获取缓存对象
                CacheFilter cache = CacheFilterFactory.createFilter(Filter.CUSTID);
                // 使缓存失效
                cache.invalidate(mt.getCustid());
            }
            // The key is the mobile plus the MD5 of that entry's own content, since entries can
            // differ in text.
            if (ConfigManager.NEED_PHONE_CONTENT_FILTER != StaticValue.STATIC_NEED_PC_FILTER) {
                // 获取缓存对象
                CacheFilter cache = CacheFilterFactory.createFilter(Filter.PHONE_CONTENT);
                // 号码 + 短信内容的md5值
                String pc = mt.getMobile() + MD5.getMD5(mt.getContent());
                // 使缓存失效
                cache.invalidate(pc);
            }
            if (ConfigManager.NEED_PHONE_FILTER != StaticValue.STATIC_NEED_PHONE_FILTER) {
                // 获取缓存对象
                CacheFilter cache = CacheFilterFactory.createFilter(Filter.PHONE);
                // 现在拥有的次数
                AtomicInteger count = (AtomicInteger) cache.get(mt.getMobile());
                // A counter no longer cached is skipped; an existing one is decremented in place.
                if (count == null) {
                    // 不做处理
                } else {
                    // 现在拥有的次数减少
                    count.decrementAndGet();
                }
            }
        }
    }
    
    /**
     * 过滤器-设置多状态短信内容
     * @param multiMtList    多状态内容
     */
    private void setFilterCache(List<MultiMt> multiMtList) {
        // 短路判断过滤器
        if (ConfigManager.NEED_CUSID_FILTER == StaticValue.STATIC_NEED_CUSTID_FILTER
                && ConfigManager.NEED_PHONE_CONTENT_FILTER == StaticValue.STATIC_NEED_PC_FILTER
                && ConfigManager.NEED_PHONE_FILTER == StaticValue.STATIC_NEED_PHONE_FILTER) {
            // Same early return as the list clear when no filter is enabled.
            return ;
        }
        
        // Entries are recorded one after another, so repeats within one list affect each other's
        // counters.
        for (MultiMt mt : multiMtList) {
            if (ConfigManager.NEED_CUSID_FILTER != StaticValue.STATIC_NEED_CUSTID_FILTER) {
                // 获取缓存对象
                CacheFilter cache = CacheFilterFactory.createFilter(Filter.CUSTID);
                // 如果未缓存，设置缓存
                if ("".equals(cache.get(mt.getCustid()))) {
                    // Stores only when get returns an empty string, meaning no entry; an existing
                    // entry is left as it is.
                    cache.put(mt.getCustid(), mt.getCustid());
                }
            }
            if (ConfigManager.NEED_PHONE_CONTENT_FILTER != StaticValue.STATIC_NEED_PC_FILTER) {
                // 获取缓存对象
                CacheFilter cache = CacheFilterFactory.createFilter(Filter.PHONE_CONTENT);
                // 号码 + 短信内容的md5值
                String pc = mt.getMobile() + MD5.getMD5(mt.getContent());
                // 如果未缓存，设置缓存
                if ("".equals(cache.get(pc))) {
                    // The phone+content key of each entry is stored once, even if the list repeats
                    // it.
                    cache.put(pc, pc);
                }
            }
            if (ConfigManager.NEED_PHONE_FILTER != StaticValue.STATIC_NEED_PHONE_FILTER) {
                // 获取缓存对象
                CacheFilter cache = CacheFilterFactory.createFilter(Filter.PHONE);
                // 现在拥有的次数
                AtomicInteger count = (AtomicInteger) cache.get(mt.getMobile());
                if (count == null) {
                    // A first occurrence stores 1 and repeats increment it. Two entries for one
                    // number in a list give a count of 2.
                    cache.put(mt.getMobile(), new AtomicInteger(1));
                } else {
                    count.incrementAndGet();
                }
            }
        }
    }
    
    /**
     * 过滤器-校验缓存，未重复发送时记录本次发送
     * @param message
     * @return 0表示通过，重复发送时为ERROR_300029
     */
    private int checkFilterCache(Message message) {
        // Check and record happen together. A result of 0 means the caches now hold this send, and
        // the caller must clear them if the send later fails.
        int result = checkFilterCache(message.getCustid(), message.getMobile(), message.getContent());
        if (result == 0) {
            // Recording happens only after every check passed, so a rejection leaves no partial
            // entries.
            setFilterCache(message);
        }
        return result;
    }
    
    /**
     * 过滤器-校验多状态短信内容，未重复发送时记录本次发送
     * @param multiMtList    多状态内容
     * @return 0表示通过，重复发送时为ERROR_300029
     */
    private int checkFilterCache(List<MultiMt> multiMtList) {
        // The first rejected entry returns at once. Entries are not checked against each other,
        // because nothing is recorded until the loop ends.
        for (MultiMt mt : multiMtList) {
            int result = checkFilterCache(mt.getCustid(), mt.getMobile(), mt.getContent());
            if (result != 0) {
                return result;
            }
        }
        // Reached only when every entry passed, so the whole list is recorded in one pass.
        setFilterCache(multiMtList);
        return 0;
    }
    
    /**
     * 过滤器-校验一条信息是否重复发送，缓存的键与setFilterCache一致
     * @return 0表示通过，重复发送时为ERROR_300029
     */
    private int checkFilterCache(String custid, String mobile, String content) {
        // 用户自定义流水号已发送过
        if (ConfigManager.NEED_CUSID_FILTER != StaticValue.STATIC_NEED_CUSTID_FILTER
                && !"".equals(CacheFilterFactory.createFilter(Filter.CUSTID).get(custid))) {
            // custid is tested once per message, before the numbers. Every enabled filter returns
            // the same ERROR_300029 on a hit, so only this log line shows which one fired.
            Logger.getSingleton().info("重发过滤，用户自定义流水号重复,错误码:" + StaticValue.ERROR_300029 + ",custid:" + custid);
            return StaticValue.ERROR_300029;
        }
        // Numbers are checked one by one and the first hit wins. For mobile a,b where b already
        // got this content, a passes and b returns 300029.
        for (String phone : mobile.split(",")) {
            // 号码已发送过相同内容
            if (ConfigManager.NEED_PHONE_CONTENT_FILTER != StaticValue.STATIC_NEED_PC_FILTER
                    && !"".equals(CacheFilterFactory.createFilter(Filter.PHONE_CONTENT).get(phone + MD5.getMD5(content)))) {
                Logger.getSingleton().info("重发过滤，手机号码+短信内容重复,错误码:" + StaticValue.ERROR_300029 + ",手机号:" + phone);
                return StaticValue.ERROR_300029;
            }
            // 号码发送次数已达上限
            if (ConfigManager.NEED_PHONE_FILTER != StaticValue.STATIC_NEED_PHONE_FILTER) {
                // The counter comes from the PHONE cache and is null for a number not yet counted.
                AtomicInteger count = (AtomicInteger) CacheFilterFactory.createFilter(Filter.PHONE).get(phone);
                // The limit is inclusive. With PER_PHONE_SENT_LIMIT at 3, a number whose counter
                // is already 3 is rejected, so at most 3 sends are counted.
                if (count != null && count.get() >= ConfigManager.PER_PHONE_SENT_LIMIT) {
                    Logger.getSingleton().info("重发过滤，手机号码发送次数超过上限,错误码:" + StaticValue.ERROR_300029 + ",手机号:" + phone);
                    return StaticValue.ERROR_300029;
                }
            }
        }
        // 0 means no enabled filter matched any number.
        return 0;
    }
    
    /**
     * 过滤器-发送未以0结束时清理本次记录的缓存
     * @param message
     * @param content 记录缓存时的短信内容，未记录时为null
     * @param result 发送结果
     * @return 发送结果
     */
    private int clearFilterCache(Message message, String content, int result) {
        // content doubles as the "recorded" flag, since the callers set it only after
        // checkFilterCache passed.
        if (result != 0 && content != null) {
            // 发送时内容已被编码或加密，恢复为记录缓存时的内容再清理
            message.setContent(content);
            clearFilterCache(message);
        }
        // The result passes through unchanged, so callers can clear and return in one statement.
        return result;
    }
    
    /**
     * 过滤器-发送未以0结束时清理本次记录的多状态短信内容
     * @param multiMtList    已记录缓存的多状态内容，未记录时为null
     * @param result 发送结果
     * @return 发送结果
     */
    private int clearFilterCache(List<MultiMt> multiMtList, int result) {
        // A null list means the filter never recorded this call, so nothing is cleared.
        if (result != 0 && multiMtList != null) {
            clearFilterCache(multiMtList);
        }
        return result;
    }
    
    /**
     * 余额查询接口
     * @param userid 用户帐号
     * @return int 返回余额，失败时返回错误码
     */
    public int getBalance(String userid){
        // This is also the result when the transport succeeds but the reply is empty.
        int resultBalance = StaticValue.ERROR_310006;
        try{
            Message message = new Message();
            //获取时间戳
            String timestamp = sdf.get().format(Calendar.getInstance().getTime());
            // The timestamp goes with the request; the query carries no content.
            message.setTimestamp(timestamp);
            //验证用户
            if(!ValidateParamTool.validateUserId(userid))
                return StaticValue.ERROR_300001;
            // userid is trimmed and upper-cased only after validation, so validateUserId sees the
            // raw value.
            userid = userid.trim().toUpperCase(); 
            message.setUserid(userid);
            //业务实现，按是否长连接选择方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            int getSuccess = StaticValue.ERROR_310006;
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            if(isKeepAlive){
            	// Queries go through getMoRptFee rather than sendSms, with the same choice between
            	// connection maps.
            	getSuccess = smsSendBiz.getMoRptFeeByKeepAlive(MethodNameEnum.GET_BALANCE.getName(), message, messageBuffer, connMap);
            }else{
            	getSuccess = smsSendBiz.getMoRptFeeByNotKeepAlive(MethodNameEnum.GET_BALANCE.getName(), message, messageBuffer, availIpMap);
            }
            if(getSuccess != 0){
                // Transport codes are returned unchanged.
                return getSuccess;
            }
            messageStr = messageBuffer.toString();
            // An empty reply leaves the 310006 code.
            if(messageStr!=null && !"".equals(messageStr.trim())){
            	JSONObject parseObject = (JSONObject) JSONValue.parse(messageStr);
                int result = Integer.parseInt(String.valueOf(parseObject.get("result")));
                if(result == 0){
                	// Balance and error codes share one int return.
                	resultBalance = Integer.parseInt(String.valueOf(parseObject.get("balance")));
                }else{
                	resultBalance = result;
                }
             }
        } catch (Exception e) {
            Logger.getSingleton().error(e, "查询余额接口失败！");
            // Any parse or cast failure also ends as 310006.
            resultBalance = StaticValue.ERROR_310006;
        }
        return resultBalance;
    }

    /**
     * 上行获取接口
     * @param userid    用户帐号
     * @param retsize   每次获取的最大上行数量
     * @param mos      返回所获取的上行
     * @return int 0为成功，其他为错误码
     */
    public int getMo(String userid,int retsize,List<MO> mos){
        try{
            //对输入短信消息进行验证
            if(mos==null||mos.size()>0) {
                // mos must be a non-null, empty list. Results are appended to it, and a list with
                // leftovers is rejected with 300019.
                String pam = "";
                if(mos==null) {
                    pam = "mos参数为空";
                } else {
                    pam = "mos参数大小为"+mos.size();    
                }
                Logger.getSingleton().info("上行mos参数不合法,错误码:"+StaticValue.ERROR_300019+","+pam);
                // The log line states whether the list was null or how many entries it held.
                return StaticValue.ERROR_300019;
            }
            //验证用户
            if(!ValidateParamTool.validateUserId(userid))
                return StaticValue.ERROR_300001;
            Message message = new Message();
            //获取时间戳
            String timestamp = sdf.get().format(Calendar.getInstance().getTime());
            message.setTimestamp(timestamp);
            // The upper-cased userid is used both for the request and for the account lookup
            // below.
            userid = userid.trim().toUpperCase(); 
            message.setUserid(userid);
            // retsize goes to the server as given.
            message.setRetsize(retsize);
            //业务实现，按是否长连接选择方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            int getSuccess = StaticValue.ERROR_310006;
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            
            if(isKeepAlive){
            	getSuccess = smsSendBiz.getMoRptFeeByKeepAlive(MethodNameEnum.GET_MO.getName(), message, messageBuffer, connMap);
            }else{
            	getSuccess = smsSendBiz.getMoRptFeeByNotKeepAlive(MethodNameEnum.GET_MO.getName(), message, messageBuffer, availIpMap);
            }
           
            if(getSuccess != 0)
                return getSuccess;
            messageStr = messageBuffer.toString();
            if(messageStr!=null && !"".equals(messageStr.trim())){
                // A reply not starting with {"result":0, carries an error code, read as the text
                // between the first colon and the first comma; {"result":5,"mos":""} yields 5.
                // With no comma, substring throws and the catch returns 310004.
                if(!messageStr.startsWith("{\"result\":0,"))
                    return Integer.valueOf(messageStr.substring(messageStr.indexOf(":")+1,messageStr.indexOf(",")));
                else if("{\"result\":0,\"mos\":\"\"}".equals(messageStr))
                    return 0;
                else{
                    // The exact empty-list reply was handled above without Gson. Any other success
                    // reply is mapped onto NearMO.
                    NearMO nearMO = gson.fromJson(messageStr, NearMO.class);
                    if(nearMO.getResult() ==0){
                        // Messages are appended before decoding, so when 300033 is returned mos
                        // already holds the raw entries. The decoding uses the password of the
                        // account stored in ConfigManager.accountMap under the upper-cased userid,
                        // and the same timestamp sent with this request.
                        mos.addAll(nearMO.getMos());
                        // 获取账号信息
                        Account account = ConfigManager.accountMap.get(userid);
                        // 解码、解密
                        boolean flag = smsSendBiz.decodeOrDecryptMsg(account.getPassword(), timestamp, mos);
                        if (flag) {
                            return 0;
                        } else {
                            return StaticValue.ERROR_300033;
                        }
                    } else
                        return nearMO.getResult();
                }
            }else{
                // Here an empty reply after a successful transport is an error, unlike in the send
                // methods.
                return StaticValue.ERROR_310004;
            }
    
        }catch (Exception e) {
            Logger.getSingleton().error(e, "获取上行接口失败！");
            return StaticValue.ERROR_310004;
        } 
        
    }
    
    /**
     * 状态报告获取接口
     * @param userid  用户帐号
     * @param retsize 每次获取的最大条数
     * @param rpts    返回所获取的状态报告
     * @return
     */
    public int getRpt(String userid, int retsize,List<RPT> rpts) {
       
        try{
            //对输入短信消息进行验证
            if(rpts==null||rpts.size()>0){
                // rpts must be non-null and empty, as mos must in getMo; the error code is 300020.
                String pam = "";
                if(rpts==null) {
                    pam = "rpts参数为空";
                } else {
                    pam = "rpts参数大小为"+rpts.size();    
                }
                Logger.getSingleton().info("状态报告rpts参数不合法,错误码:"+StaticValue.ERROR_300020+","+pam);
                return StaticValue.ERROR_300020;
            }
            //验证用户
            if(!ValidateParamTool.validateUserId(userid))
                return StaticValue.ERROR_300001;
            Message message = new Message();
            //获取时间戳
            String timestamp = sdf.get().format(Calendar.getInstance().getTime());
            message.setTimestamp(timestamp);
            // The userid is normalized after validation, as in getMo.
            userid = userid.trim().toUpperCase(); 
            message.setUserid(userid);
            message.setRetsize(retsize);
            //业务实现,按是否长连接选择方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            int getSuccess = StaticValue.ERROR_310005;
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            if(isKeepAlive){
            	getSuccess = smsSendBiz.getMoRptFeeByKeepAlive(MethodNameEnum.GET_RPT.getName(), message, messageBuffer, connMap);
            }else{
            	getSuccess = smsSendBiz.getMoRptFeeByNotKeepAlive(MethodNameEnum.GET_RPT.getName(), message, messageBuffer, availIpMap);
            }
            if(getSuccess != 0){
                return getSuccess;
            }
            messageStr = messageBuffer.toString();
            // Only null or exactly empty text counts as empty here. A blank reply goes on to the
            // prefix parse, where substring throws and the catch returns 310005.
            if(!(messageStr!=null && !"".equals(messageStr))){
                return StaticValue.ERROR_310005;
            } else {
                // Error replies are parsed the same way as in getMo: the text between the first
                // colon and the first comma.
                if(!messageStr.startsWith("{\"result\":0,"))
                    return Integer.valueOf(messageStr.substring(messageStr.indexOf(":")+1,messageStr.indexOf(",")));
                else if("{\"result\":0,\"rpts\":\"\"}".equals(messageStr))
                    return 0;
                else {
                    // The exact empty-list reply returned 0 above, so only non-empty report lists
                    // reach Gson.
                    NearRPT nearRPT = gson.fromJson(messageStr, NearRPT.class);
                    if(nearRPT.getResult() ==0){
                        // decodeRpts runs only when at least one report was added. With none, flag
                        // stays false and 300034 is returned.
                        rpts.addAll(nearRPT.getRpts());
                        boolean flag = false;
                        if (rpts != null && rpts.size() > 0) {
                            flag = smsSendBiz.decodeRpts(rpts);
                        }
                        if (flag) {
                            return 0;
                        } else {
                            return StaticValue.ERROR_300034;
                        }
                    } else {
                        // A non-zero result inside the JSON is returned as is.
                        return nearRPT.getResult();
                    }
                }
            }        
    
        }catch (Exception e) {
            Logger.getSingleton().error(e, "获取状态报告接口失败！");
            return StaticValue.ERROR_310005;
        } 
       
    }

    /**
     * 剩余条数或者剩余金额查询接口
     * @param userid 用户帐号
     * @return 返回Remains对象，当result==0时代表查询成功
     */
    public Remains getRemains(String userid){
        // This Remains is returned unchanged when the reply is empty, so its result keeps whatever
        // the no-argument constructor sets.
        Remains remains = new Remains();
        try{
            Message message = new Message();
            //获取时间
            String timestamp = sdf.get().format(Calendar.getInstance().getTime());
            message.setTimestamp(timestamp);
            //验证用户
            if(!ValidateParamTool.validateUserId(userid)) {
                // Validation and transport failures come back as a new Remains holding only the
                // code.
                return new Remains(StaticValue.ERROR_300001);
            }
            userid = userid.trim().toUpperCase(); 
            message.setUserid(userid);
            //业务实现，按是否长连接选择方式
            String messageStr = null;
            StringBuffer messageBuffer = new StringBuffer("");
            int getSuccess = StaticValue.ERROR_310006;
            SmsSendBiz smsSendBiz = new SmsSendBiz();
            if(isKeepAlive){
            	// Sends the same GET_BALANCE request as getBalance but reads more fields from the
            	// reply.
            	getSuccess = smsSendBiz.getMoRptFeeByKeepAlive(MethodNameEnum.GET_BALANCE.getName(), message, messageBuffer, connMap);
            }else{
            	getSuccess = smsSendBiz.getMoRptFeeByNotKeepAlive(MethodNameEnum.GET_BALANCE.getName(), message, messageBuffer, availIpMap);
            }
            if(getSuccess != 0){
                return new Remains(getSuccess);
            }
            messageStr = messageBuffer.toString();
            if(messageStr!=null && !"".equals(messageStr.trim())){
            	JSONObject parseObject = (JSONObject) JSONValue.parse(messageStr);
                int result = Integer.parseInt(String.valueOf(parseObject.get("result")));
                // The server result is stored before its fields are read, so a failed reply still
                // reports its own code.
                remains.setResult(result);
                if(result == 0){
                	// chargetype and balance must parse as integers. money is kept as text, and a
                	// missing money key becomes the text null through String.valueOf.
                	int chargetype = Integer.parseInt(String.valueOf(parseObject.get("chargetype")));
                    remains.setChargetype(chargetype);
                    int balance = Integer.parseInt(String.valueOf(parseObject.get("balance")));
                    remains.setBalance(balance);
                    String money = String.valueOf(parseObject.get("money"));
                    remains.setMoney(money);
                }
            }
        } catch (Exception e) {
            Logger.getSingleton().error(e, "查询剩余金额或条数失败！");
            // Overrides any result already set, including one parsed from the reply before a later
            // field failed.
            remains.setResult(StaticValue.ERROR_310006);
        } 
        return remains;
    }
}
