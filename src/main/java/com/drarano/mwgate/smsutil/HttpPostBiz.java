/*
 * Sends a model object to a gateway as an HTTP POST form and returns the reply body, or the
 * ERROR_310099 code as text on failure. The form fields are collected by reflection, reading each
 * declared field through its public getter and skipping null values. Two methods reuse the client
 * and host held in a caller-supplied ConnObject and release the connection afterwards; the other
 * two build a new DefaultHttpClient with timeouts for each call and shut it down at the end. In
 * each pair, one method URL-encodes the form and the other joins raw name=value pairs. Exceptions
 * are caught and logged, and turned into a result string.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.StaticValue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * HTTP模式连接、关闭、发送业务
 */
public class HttpPostBiz
{
	
	/**
	 * 长连接请求
	 * @param obj Object
	 * @param httpUrl String
	 * @param connObj ConnObject
	 * @return String 
	 * @throws Exception Exception
	 */
	public String executeKeepAlivePost(Object obj,String httpUrl,ConnObject connObj) throws Exception
	{
		// The result starts as the error code, so any path that never reads a 200 reply reports
		// failure.
		String result = String.valueOf(StaticValue.ERROR_310099);
		try
		{
			Class cls = obj.getClass();
			// Only fields declared on the model's own class are sent, not inherited ones, and
			// reflection gives them in no fixed order.
			Field[] fields = cls.getDeclaredFields();
		
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			
			String fName = null;
			String sName = null;
			Method method = null;
			Object value = null;
			for(int i=0;i<fields.length;i++)
			{
				fName = fields[i].getName();
				// The getter name comes from the field name, e.g. field mobile becomes getMobile;
				// a field with no public getter makes getMethod throw, and the outer catch returns
				// the error code before anything is sent.
				sName = Character.toUpperCase(fName.charAt(0)) + fName.substring(1);
				method = cls.getMethod("get" + sName);
				value = method.invoke(obj);
				
				//值为空则不添加入请求参数中
				if(value == null)
					continue;
				
				// String.valueOf turns non-string values into text, e.g. an Integer 5 becomes "5".
				params.add(new BasicNameValuePair(fName,String.valueOf(value)));
			}
			
			HttpPost httpPost = new HttpPost(httpUrl);		
			// Turning off expect-continue sends the body with the headers rather than waiting for
			// a 100 Continue reply.
			httpPost.getParams().setParameter("http.protocol.expect-continue", Boolean.FALSE);  
			// Asks the server to keep the socket open so the shared client in connObj can reuse
			// it.
			httpPost.setHeader("Connection","Keep-Alive");
			
			// Names and values are percent-encoded as UTF-8 form data, e.g. "a b&c" is sent as
			// a+b%26c.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpEntity entity = null;
			HttpResponse response = null;
			try
			{
				// Runs on the shared client against the host held by connObj, not on a client made
				// for this call.
				response = connObj.getHttpClient().execute(connObj.getHttpHost(), httpPost);
				if(response != null && response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					//get response content
					entity = response.getEntity();
					// A content length of 0, or -1 when the length is unknown, gives an empty
					// string rather than the error code; only a read failure inside a 200 reply
					// also gives "".
					if(entity != null && entity.getContentLength()>0)
					{
						try
						{
							result = EntityUtils.toString(entity);
						}
						catch (Exception e)
						{
							result="";
							Logger.getSingleton().error(e,"获取响应内容失败！");
						}
					}
					else
					{
						result = "";
					}
				}
				else
				{
					result = String.valueOf(StaticValue.ERROR_310099);
					// A non-200 status keeps the error code and logs the status line.
					Logger.getSingleton().info(new StringBuilder("长连接请求失败：").append(response.getStatusLine().toString()).toString());
				}
			}
			catch (Exception e)
			{
				result = String.valueOf(StaticValue.ERROR_310099);
				Logger.getSingleton().error(e,"向网关请求失败！");
			}
			finally
			{
				// Runs after success or failure and hands the connection back to the shared client
				// so later calls can reuse it.
				httpPost.releaseConnection();
			}
		}
		catch (Exception e)
		{
			// Catches failures before the request is sent, such as a missing getter or a getter
			// that throws.
			result = String.valueOf(StaticValue.ERROR_310099);
			Logger.getSingleton().error(e,"长连接请求方法失败！");
		}
		return result;
	}
	
	/**
	 * HTTP长连接请求
	 * @param obj Object
	 * @param httpUrl String
	 * @param connObj ConnObject
	 * @return String
	 * @throws Exception Exception
	 */
	public String executeKeepAliveNotUrlEncodePost(Object obj,String httpUrl,ConnObject connObj) throws Exception
	{
	    String result = String.valueOf(StaticValue.ERROR_310099);
	    
	    try
	    {
	        Class cls = obj.getClass();
	        Field[] fields = cls.getDeclaredFields();
	        
	        String fName = null;
	        String sName = null;
	        Method method = null;
	        Object value = null;
	        // The body is built by string joining, with no encoding of names or values.
	        String entity = "";
	        
	        for(int i=0;i<fields.length;i++)
	        {
	            fName = fields[i].getName();
	            sName = Character.toUpperCase(fName.charAt(0)) + fName.substring(1);
                method = cls.getMethod("get" + sName);
                value = method.invoke(obj);
                
              //值为空则不添加入请求参数中
                if(value == null)
                    continue;
                
                // Each pair is followed by '&', e.g. a="1", b="x y" gives a=1&b=x y& with the
                // space left as is.
                entity = entity + fName + "=" + value + "&";
	        }
	        
	        HttpPost httpPost = new HttpPost(httpUrl);
	        httpPost.getParams().setParameter("http.protocol.expect-continue", Boolean.FALSE);  
            httpPost.setHeader("Connection","Keep-Alive");
            // The raw body is labelled as form data by this header.
            httpPost.setHeader("Content-Type", "text/x-www-form-urlencoded");  
            
            // Removes the trailing '&', so a=1&b=2& becomes a=1&b=2; if every value was null the
            // string is empty, substring throws, and the outer catch returns the error code
            // without sending.
            entity = entity.substring(0,entity.length()-1);
            
            // The characters of the body are sent as UTF-8 bytes.
            StringEntity strEntity = new StringEntity(entity,"UTF-8");
            httpPost.setEntity(strEntity);
            
            HttpEntity resEntity = null;
            HttpResponse response = null;
            
            try
            {
                // Uses the same shared client and host from connObj as the encoded keep-alive
                // method.
                response = connObj.getHttpClient().execute(connObj.getHttpHost(), httpPost);
                if(response != null && response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
                {
                    //get response content
                    resEntity = response.getEntity();
                    // As in the other methods, a missing or unknown-length body gives "".
                    if(resEntity != null && resEntity.getContentLength()>0)
                    {
                        try
                        {
                            result = EntityUtils.toString(resEntity);
                        }
                        catch (Exception e)
                        {
                            result="";
                            Logger.getSingleton().error(e,"获取响应内容失败！");
                        }
                    }
                    else
                    {
                        result="";
                    }
                }
                else
                {
                    result = String.valueOf(StaticValue.ERROR_310099);
                    Logger.getSingleton().info(new StringBuilder("长连接请求失败：").append(response.getStatusLine().toString()).toString());
                }
            }
            catch (Exception e)
            {
                result = String.valueOf(StaticValue.ERROR_310099);
                Logger.getSingleton().error(e,"向网关请求失败！");
            }
            finally
            {
                // Hands the connection back to connObj's client whether or not the call succeeded.
                httpPost.releaseConnection();
            }
	    } catch (Exception e)
        {
	        result = String.valueOf(StaticValue.ERROR_310099);
            Logger.getSingleton().error(e,"长连接请求方法失败！");
        }
	    return result;
	}
	
	/**
	 * 短连接请求
	 * @param model Object
	 * @param httpUrl String
	 * @return String
	 * @throws Exception Exception
	 */
	public String executeNotKeepAlivePost(Object model,String httpUrl) throws Exception
	{
		//交互结果
		String result = String.valueOf(StaticValue.ERROR_310099);

		// Declared outside the try so the finally block can shut it down; it stays null if
		// building the request fails first.
		HttpClient httpClient = null;
		try
		{
			Class cls = model.getClass();
			Field[] fields = cls.getDeclaredFields();
		
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			
			String fName = null;
			String sName = null;
			Method method = null;
			Object value = null;
			
			for(int i=0;i<fields.length;i++)
			{
				fName = fields[i].getName();
				sName = Character.toUpperCase(fName.charAt(0)) + fName.substring(1);
				method = cls.getMethod("get" + sName);
				value = method.invoke(model);
				
				//值为空则不添加入请求参数中
				if(value == null)
					continue;
				
				params.add(new BasicNameValuePair(fName,String.valueOf(value)));
			}
			
			HttpPost httpPost = new HttpPost(httpUrl);
			
			httpPost.getParams().setParameter("http.protocol.expect-continue", Boolean.FALSE);  
			
			// Same URL-encoded UTF-8 form body as the encoded keep-alive method.
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			
			//请求所需资源
			
			httpClient = new DefaultHttpClient();
			
			//设置连接超时
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, StaticValue.HTTP_REQUEST_TIMEOUT);
			//设置响应超时
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, StaticValue.HTTP_RESPONSE_TIMEOUT);
			
			HttpEntity entity = null;
			HttpResponse response = null;
			try
			{
				// A new client is made for each call, with connect and read timeouts taken from
				// StaticValue, and the target host comes from httpUrl itself.
				response = httpClient.execute(httpPost);
				if(response != null&&response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					//get response content
					entity = response.getEntity();
					// An empty body or one of unknown length gives "" rather than the error code.
					if(entity != null && entity.getContentLength()>0)
					{
						try
						{
							result = EntityUtils.toString(entity);
						}
						catch (Exception e)
						{
							result="";
							Logger.getSingleton().error(e,"获取响应内容失败！");
						}
					}
					else
					{
						result = "";
					}
				}
				else
				{
					result = String.valueOf(StaticValue.ERROR_310099);
					// A non-200 status keeps the error code and logs the status line.
					Logger.getSingleton().info(new StringBuilder("短连接请求失败：").append(response.getStatusLine().toString()).toString());
				}
			}
			catch (Exception e)
			{
				result = String.valueOf(StaticValue.ERROR_310099);
				Logger.getSingleton().error(e,"向网关请求失败！");
			}
		}
		catch (Exception e)
		{
			result = String.valueOf(StaticValue.ERROR_310099);
			Logger.getSingleton().error(e,"短连接请求方法失败！");
		}
		finally
		{
			// Skips shutdown when the failure came before the client was created, e.g. in the
			// reflection loop.
			if(httpClient != null)
			{
				try
				{
					// Shutting down this call's own connection manager closes the socket it
					// opened; a failure here is only logged and does not change the result.
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					Logger.getSingleton().error(e,"HTTP短连接，关闭连接失败！");
				}
			}
		}
		return result;
	}
	
	/**
	 * 短连接请求(不进行URL编码)
	 * @param model Object
	 * @param httpUrl String
	 * @return String
	 * @throws Exception Exception
	 */
	public String executeNotKeepAliveNotUrlEncodePost(Object model,String httpUrl) throws Exception
	{
	    //交互结果
        String result = String.valueOf(StaticValue.ERROR_310099);

        HttpClient httpClient = null;
        try
        {
            Class cls = model.getClass();
            Field[] fields = cls.getDeclaredFields();
            
            String fName = null;
            String sName = null;
            Method method = null;
            Object value = null;
            // The raw body is built by string joining, as in the unencoded keep-alive method.
            String entity = "";
            
            for(int i=0;i<fields.length;i++)
            {
                fName = fields[i].getName();
                sName = Character.toUpperCase(fName.charAt(0)) + fName.substring(1);
                method = cls.getMethod("get" + sName);
                value = method.invoke(model);
                
                //值为空则不添加入请求参数中
                if(value == null)
                    continue;
                
                // Values are appended with no encoding, so characters such as '&' or '=' inside a
                // value would split or change the pairs.
                entity = entity + fName + "=" + value + "&";
            }
            
            HttpPost httpPost = new HttpPost(httpUrl);
            // This variant sets no expect-continue parameter and no Keep-Alive header, only the
            // form content type.
            httpPost.setHeader("Content-Type", "text/x-www-form-urlencoded");  

            // Drops the trailing '&'; an empty body makes substring throw before the client
            // exists, so the finally block finds it null.
            entity = entity.substring(0,entity.length()-1);
            StringEntity strEntity = new StringEntity(entity,"UTF-8");
            httpPost.setEntity(strEntity);
            
            //请求所需资源
            
            httpClient = new DefaultHttpClient();
            
            //设置连接超时
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, StaticValue.HTTP_REQUEST_TIMEOUT);
            //设置响应超时
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, StaticValue.HTTP_RESPONSE_TIMEOUT);
            
            HttpEntity resEntity = null;
            HttpResponse response = null;
            try
            {
                // Sends on the client made for this call, bounded by the StaticValue timeouts.
                response = httpClient.execute(httpPost);
                if(response != null&&response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
                {
                    //get response content
                    resEntity = response.getEntity();
                    // A 200 reply with no body, or one of unknown length, gives "".
                    if(resEntity != null && resEntity.getContentLength()>0)
                    {
                        try
                        {
                            result = EntityUtils.toString(resEntity);
                        }
                        catch (Exception e)
                        {
                            result="";
                            Logger.getSingleton().error(e,"获取响应内容失败！");
                        }
                    }
                    else
                    {
                        result = "";
                    }
                }
                else
                {
                    result = String.valueOf(StaticValue.ERROR_310099);
                    // A non-200 status keeps the error code and logs the status line.
                    Logger.getSingleton().info(new StringBuilder("短连接请求失败：").append(response.getStatusLine().toString()).toString());
                }
            }
            catch (Exception e)
            {
                result = String.valueOf(StaticValue.ERROR_310099);
                Logger.getSingleton().error(e,"向网关请求失败！");
            }
        }
        catch (Exception e)
        {
            result = String.valueOf(StaticValue.ERROR_310099);
            Logger.getSingleton().error(e,"短连接请求方法失败！");
        }
        finally
        {
            if(httpClient != null)
            {
                try
                {
                    // Closes this call's own client connections once the result is known.
                    httpClient.getConnectionManager().shutdown();
                }
                catch (Exception e)
                {
                    Logger.getSingleton().error(e,"HTTP短连接，关闭连接失败！");
                }
            }
        }
        return result;
	}
}
