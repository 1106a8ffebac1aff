/*
 * Sends HTTP requests and returns the reply body through four getRemoteJson overloads, which
 * differ only in how the request is built: a multipart POST with text fields and an optional file,
 * a POST whose body is a JSON object's text, a POST with headers and a form entity, or a GET with
 * a query string. Each call makes its own DefaultHttpClient with 20-second connect and read
 * timeouts, reads a 200 reply line by line as UTF-8, and shuts the client down before returning,
 * so calls share nothing. Any status other than 200 yields null.
 */
package com.melvazo.lovehome.handler;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class GetJsonUtils {

	private static final String TAG = "GetJsonUtils";
	
	/**
	 * 远程json数据文件
	 * @param httpUrl  remote json文件地址
	 * @param header   header数据参数
	 * @param file  : 文件路径
	 * @return 
	 */
	public String getRemoteJson(String httpUrl, Map<String, String> header, String file) {
		// Stays null for a failed build, a non-200 status or an empty body, and becomes an empty
		// string only when sending or reading throws.
		String strRet = null;
		MultipartEntity mpEntity = new MultipartEntity(); 
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpUriRequest httpAction = null;
		try {
			//设置超时
			HttpParams params = httpClient.getParams();
			// Both limits are in milliseconds: 20000 allows 20 seconds to connect and 20 seconds
			// of silence while reading.
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);

            HttpPost httpPost = new HttpPost(httpUrl);
            // This is added as a body part named Content-Type with the text utf-8, not as an HTTP
            // header.
            mpEntity.addPart("Content-Type", new StringBody("utf-8"));
            if(header != null)
        	{
            	Set<String> setKey = header.keySet();
        		Iterator<String> itKey = setKey.iterator();
        		while(itKey.hasNext())
        		{
        			String key = itKey.next();
        			// A map key named file is skipped, so the upload travels only through the file
        			// parameter.
        			if(!key.equals("file"))
        			{
        				Log.e(TAG, "key = " + key + " value = " + header.get(key));
        				// Every other entry becomes a UTF-8 text part, in the map's iteration
        				// order.
        				mpEntity.addPart(key, new StringBody(header.get(key), Charset.forName("UTF-8")));
        			} 
        		}
        	}
            // A null or empty path sends the fields without a file part.
            if(file!=null && !"".equals(file)){ 
                File fileToSend = new File(file);
                // The file goes under the part name imgs[]; its bytes are read when the entity is
                // written during execute, so a read failure lands in the catch below.
                mpEntity.addPart("imgs[]", new FileBody(fileToSend)); 
            } 
            httpPost.setEntity(mpEntity);
            
            // This is reached only if every step above succeeded; otherwise httpAction stays null,
            // no request is sent and null is returned.
            httpAction = httpPost;
		} catch (Exception ex) {
			Log.e(TAG, "getRemoteJson faile|httpPost ex = " + ex.toString());
		}		
		
		//使用HttpClient执行httpAction对象中设置的请求
		if (httpAction != null) {
			try {
				HttpResponse response = httpClient.execute(httpAction);
				if (response != null) {
					int iStatus = response.getStatusLine().getStatusCode();    //该方法返回HTTP状态代码。
					// Other codes, such as 404 or 500, leave the result null without reading the
					// entity.
					if (iStatus == HttpStatus.SC_OK) {                   //当返回值是200时，表示请求成功
						InputStream in = response.getEntity().getContent();
						BufferedReader data = new BufferedReader(new InputStreamReader(in,"UTF-8"));
						String sl;
						StringBuffer sb = new StringBuffer();
						// readLine drops line breaks, so a body of two lines a and b comes back as
						// ab.
						while((sl = data.readLine()) != null) {
							sb.append(sl);
						}
						if(sb.length() == 0){
							strRet = null;
						} else {
							strRet = sb.toString();
						}
					}
				}
			} catch (Exception e) {
				// The empty string lets callers tell a failed send or read apart from the null of
				// a refused or empty reply.
				strRet = "";
				Log.e(TAG, "getRemoteJson failed|response");
			}
		}
		
		if (httpClient != null) {
			// Releases the connections of this call's client, since each call builds and discards
			// its own.
			httpClient.getConnectionManager().shutdown();
		}
		
		return strRet;
	}
	
	/**
	 * 远程json数据文件
	 * @param httpUrl  remote json文件地址
	 * @param stringList 数据参数
	 * @return 
	 */
	public JSONObject getRemoteJson(String httpUrl, JSONObject stringList) {
		JSONObject strRet = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpUriRequest httpAction = null;
		try {
			//设置超时
			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);

            HttpPost httpPost = new HttpPost(httpUrl);
            // The whole object is sent as its text in UTF-8; a null stringList throws here, so no
            // request is made and null is returned.
            StringEntity se = new StringEntity(stringList.toString(), "UTF-8");
            httpPost.setEntity(se);
            httpAction = httpPost;
		} catch (Exception ex) {
			Log.e(TAG, "getRemoteJson faile|httpPost ex = " + ex.toString());
		}		
		
		//使用HttpClient执行httpAction对象中设置的请求
		if (httpAction != null) {
			try {
				HttpResponse response = httpClient.execute(httpAction);
				if (response != null) {
					int iStatus = response.getStatusLine().getStatusCode();    //该方法返回HTTP状态代码。
					if (iStatus == HttpStatus.SC_OK) {                   //当返回值是200时，表示请求成功
						HttpEntity entity = response.getEntity();
						InputStream in = entity.getContent();
						BufferedReader data = new BufferedReader(new InputStreamReader(in,"UTF-8"));
						String sl;
						StringBuffer sb = new StringBuffer();
						while((sl = data.readLine()) != null) {
							sb.append(sl);
						}
						// An empty or non-object body makes the JSONObject constructor throw, and
						// the catch below then leaves null.
						if(sb.length() >= 0){
							strRet = new JSONObject(sb.toString());
						}
					}
				}
			} catch (Exception e) {
				// This overload has no empty-string marker, so every failure returns null.
				Log.e(TAG, "getRemoteJson failed|response");
			}
		}
		
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		
		return strRet;
	}

	/**
	 * 远程json数据文件
	 * @param httpUrl  remote json文件地址
	 * @param header   header数据参数
	 * @param form     表单数据
	 * @return 
	 */
	public String getRemoteJson(String httpUrl, Map<String, String> header, UrlEncodedFormEntity form) {
		String strRet = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpUriRequest httpAction = null;
		try {
			//设置超时
			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);

            HttpPost httpPost = new HttpPost(httpUrl);
            if(header != null)
        	{
        		Set<String> setKey = header.keySet();
        		Iterator<String> itKey = setKey.iterator();
        		while(itKey.hasNext())
        		{
        			String key = itKey.next(); 
        			// Map entries become real HTTP headers, and setHeader replaces any earlier
        			// header of the same name.
        			httpPost.setHeader(key, header.get(key));
        		}
        	}
            // A null form sends the POST with no body.
            if(form != null)
            {
            	httpPost.setEntity(form);
            }

            httpAction = httpPost;
		} catch (Exception e) {
			Log.e(TAG, "getRemoteJson faile|httpPost");
		}		
		
		//使用HttpClient执行httpAction对象中设置的请求
		if (httpAction != null) {
			try {
				HttpResponse response = httpClient.execute(httpAction);
				if (response != null) {
					int iStatus = response.getStatusLine().getStatusCode();    //该方法返回HTTP状态代码。
					if (iStatus == HttpStatus.SC_OK) {                   //当返回值是200时，表示请求成功
						HttpEntity entity = response.getEntity();
						InputStream in = entity.getContent();
						BufferedReader data = new BufferedReader(new InputStreamReader(in,"UTF-8"));
						String sl;
						StringBuffer sb = new StringBuffer();
						while((sl = data.readLine()) != null) {
							sb.append(sl);
						}
						if(sb.length() == 0){
							strRet = null;
						} else {
							strRet = sb.toString();
						}
					}
				}
			} catch (Exception e) {
				strRet = "";
				Log.e(TAG, "getRemoteJson failed|response");
			}
		}
		
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		
		return strRet;
	}
	
	/**
	 * GET请求远程数据
	 * @param httpUrl  请求地址
	 * @param params   查询参数
	 * @return
	 * @throws Exception
	 */
	public String getRemoteJson(String httpUrl, StringBuffer params) throws Exception {
		String strRet = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpUriRequest httpAction = null;
		try {
			HttpParams param = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(param, 20000);
			HttpConnectionParams.setSoTimeout(param, 20000);
			// The query is appended after a question mark only when it is non-empty, and it must
			// already be encoded: for example, a=1&b=2 gives url?a=1&b=2.
			if(params != null && params.toString().length()>0)
				httpUrl = httpUrl+"?"+params.toString();
			HttpGet httpGet = new HttpGet(httpUrl);
			httpAction = httpGet;
		} catch (Exception e) {
			Log.e(TAG, "getRemoteJson faile|httpGet");
		}		
		if (httpAction != null) {
			try {
				HttpResponse response = httpClient.execute(httpAction);
				if (response != null) {
					int iStatus = response.getStatusLine().getStatusCode();
					if (iStatus == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						InputStream in = entity.getContent();
						BufferedReader data = new BufferedReader(new InputStreamReader(in,"UTF-8"));
						String sl;
						StringBuffer sb = new StringBuffer();
						while((sl = data.readLine()) != null) {
							sb.append(sl);
						}
						if(sb.length() == 0){
							strRet = null;
						} else {
							strRet = sb.toString();
						}
					}
				}
			} catch (Exception e) {
				strRet = "";
				Log.e(TAG, "getRemoteJson failed|response");
			}
		}
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		
		return strRet;
	}

}
