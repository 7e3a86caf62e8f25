/*
 * Fetches URLs over HTTP. download reads a whole text response into one string,
 * getInputStreamFromURL opens a raw stream, and downFile passes that stream to FileUtils to save a
 * file unless it already exists. The url field is shared by all three methods and is overwritten
 * on each call.
 */
package com.jalnedex.nox.android.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** 
 * 下载工具类
 */  
public class HttpDownloader {  
    /**
     * Holds only the last URL parsed; each method sets it and uses it at once.
     */
    private URL url = null;  
    
     /** 
     * 根据URL下载文本内容，出错时在结果末尾追加"error"。 
     * @param urlStr 地址
     * @return 读到的文本
     */  
    public String download(String urlStr) {  
        StringBuffer sb = new StringBuffer();  
        String line = null;  
        BufferedReader buffer = null;  
        try {  
            // Any failure, such as a bad URL, a timeout or an error status that makes
            // getInputStream throw, lands in the catch below.
            url = new URL(urlStr);  
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();  
            urlConn.setConnectTimeout(10000);// 设置连接的超时时间  
            urlConn.setReadTimeout(10000);//设置读数据的超时时间
            urlConn.setRequestMethod("GET"); 
            // 服务器的文本是UTF-8
            buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));  
            // readLine strips line breaks, so the lines of a response are joined; "a\nb" becomes
            // "ab".
            while ((line = buffer.readLine()) != null) {  
                sb.append(line);  
            }
            //断开连接
            urlConn.disconnect();
        } catch (Exception e) {  
            // Text read before the failure is kept, so a partial response ends in "error" instead
            // of being only "error".
            sb.append("error");
        } finally {  
            if (buffer != null) {  
                try {  
                    buffer.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
        }  
  
        return sb.toString();  
    }  
  
    /** 
     * 根据URL下载文件并保存到path下的fileName
     * @param urlStr 地址
     * @return -1：出错，0：下载成功，1：文件已存在
     */  
    public int downFile(String urlStr,String path,String fileName) {  
        InputStream inputStream = null;  
        try {  
        	FileUtils fileUtils = new FileUtils();  
        	// The check uses plain concatenation, so path must end with a separator, as in
        	// "/sdcard/app/" + "x.apk".
        	if (fileUtils.isFileExist(path + fileName)) {  
				return 1;  
			} else {  
				inputStream = getInputStreamFromURL(urlStr);  
				File resultFile = fileUtils.write2SDFromInput(path,fileName,inputStream);  
				if (resultFile == null) {  
					return -1;  
				}  
			}  
        } catch (Exception e) {  
            e.printStackTrace();  
            return -1;  
        } finally {  
            try {  
            	if (inputStream != null) {
            		inputStream.close();              		
            	}
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
        // Reached only when the file did not exist and write2SDFromInput returned a file.
        return 0 ;  
    }  
  
    /** 
     * 根据URL得到输入流，出错时返回null
     * @param urlStr 地址
     * @return 输入流
     */  
    public InputStream getInputStreamFromURL(String urlStr) {  
        HttpURLConnection urlConn = null;  
        InputStream inputStream = null;  
        try {  
            url = new URL(urlStr);  
            urlConn = (HttpURLConnection) url.openConnection();  
            // The connection stays open for the caller to read from; failures are logged and
            // return null instead of throwing.
            inputStream = urlConn.getInputStream();  
        } catch (MalformedURLException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        
        return inputStream;  
    }  
  
}
