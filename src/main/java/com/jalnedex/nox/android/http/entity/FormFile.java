/*
 * Carries one file's name, bytes, form field name and MIME type to BaseDAL.writeMultipart, which
 * reads them through the getters. Call transform before uploading, so the part never gets a null
 * Content-Type.
 */
package com.jalnedex.nox.android.http.entity;

import java.net.URLConnection;

/**
 * 上传文件的一个表单项(multipart/form-data)。
 */
public class FormFile {

	private String fileName;
	private byte[] data;
	private String formName;
	private String contentType;

	/**
	 * @param contentType 为null时由transform按文件名推断
	 */
	public FormFile(String fileName, byte[] data, String formName, String contentType) {
		this.fileName = fileName;
		this.data = data;
		this.formName = formName;
		this.contentType = contentType;
	}

	/**
	 * 准备上传：补上缺少的类型(按文件名，认不出时application/octet-stream)，
	 * 返回是否有数据可传，没有时调用方不上传这一项。
	 */
	public boolean transform() {
		if (contentType == null) {
			// For example, "a.jpg" gives image/jpeg, and a name with an unknown extension gives
			// null.
			contentType = URLConnection.guessContentTypeFromName(fileName);
		}
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		// A null array and an empty array both count as having nothing to send.
		return data != null && data.length > 0;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormName() {
		return formName;
	}

	public String getContentType() {
		return contentType;
	}
}
