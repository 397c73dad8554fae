package com.lorverio.vpn.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.lorverio.vpn.HSVpnApi;

/**
 * The DocumentsContract calls are reached only behind the KITKAT check.
 */
@SuppressLint("NewApi")
public class FileUtils {
	/**
	 *  
	 * @return String  真实路径
	 */
	public static String getPath(Context context, Uri uri) {

		// Resolves a picked certificate URI to a path. As a side effect it records the certificate
		// name (the file name cut at ".pfx") through HSVpnApi.setGmCertName. It returns null for
		// media documents, unknown schemes, external-storage files without "pfx" and ids or content
		// URIs that their provider resolves to no path.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(context, uri)) {
			//通过sd卡路径选择证书
			Log.d("FilePath","Authority: " + uri.getAuthority());
			String gmPath = null;
			if(isExternalStorageDocument(uri)) { 

				Log.d("FileUtils", "isExternalStorageDocument");
				PhoneMessageUtil.addLog("isExternalStorageDocument");
				//增加输出证书名称

				final String docId = DocumentsContract.getDocumentId(uri);
				// split[1] is the text between the first and second colon of the document id;
				// "primary:certs/user.pfx" gives "certs/user.pfx".
				final String[] split = docId.split(":");
				if(!split[1].contains("pfx")){
					return null;
				}else {
					//SD卡格式为：XX/aa/cc/xxa.pfx
					String []splitCertName;
					String certName;
					if(split[1].contains("/")) {
						String []pathParts=split[1].split("/");
						certName = pathParts[pathParts.length - 1];
						Log.d("Name", "Name:" + split[1] + "Len:" + pathParts.length);
					}else {
						certName=split[1];
					}
					 // split takes a regex, so the dot matches any character; "user.pfx" gives
					 // "user".
					 splitCertName = certName.split(".pfx");
					Log.d("CertName","certName:" + splitCertName[0]);
					HSVpnApi.setGmCertName(splitCertName[0]);
					// The id names the volume before the colon: "primary" is the primary external
					// storage directory, any other (an SD card's "1234-5678") is mounted under /storage.
					gmPath = ("primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath()
							: "/storage/" + split[0]) + "/" + split[1];
					return gmPath;
				}
			
			}
			else if (isDownloadsDocument(uri)) {//判断是否是新版的下载路径

				Log.d("FileUtils", "isDownloadsDocument");
				PhoneMessageUtil.addLog("isDownloadsDocument");

				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				// "raw:" ids carry the file path itself; a plain number ("1234") is a row of the
				// downloads provider and a prefixed one ("msf:1234") a row of the media store, both
				// resolved to the file path through the "_data" column.
				String path = split[split.length - 1];
				if(path.matches("\\d+")) {
					Uri contentUri = split.length > 1 ? MediaStore.Files.getContentUri("external") : Uri.parse("content://downloads/public_downloads");
					path = getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(path)), null, null);
					if(path == null) {
						return null;
					}
				}
				if(path.contains("/")) {
					String []pathParts=path.split("/");

					String certName = pathParts[pathParts.length - 1];
					Log.d("Name","download path:" + path + "Len:" + pathParts.length);
					String []splitCertName = certName.split(".pfx");

					HSVpnApi.setGmCertName(splitCertName[0]);
					gmPath = path;
				}else {
					String []splitCertName = path.split(".pfx");
					HSVpnApi.setGmCertName(splitCertName[0]);
					gmPath = path;
				}
				return gmPath;
			} else if (isMediaDocument(uri)) {
				PhoneMessageUtil.addLog("isMediaDocument");
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {//使用第三方应用打开
			Log.d("FileUtils", "isFileType");
			String filePath = uri.getPath();
			// The path passes if "pfx" appears anywhere in it, not only as the extension.
			if(!filePath.contains("pfx")){
				return null; //文件名不是pfx格式
			}

			if(filePath.contains("/")) {
				String []pathParts=filePath.split("/");
				String certName = pathParts[pathParts.length - 1];
				String []splitCertName = certName.split(".pfx");
				HSVpnApi.setGmCertName(splitCertName[0]);
			}
			return filePath;
		}
		//判断为非SD卡或者下载路径
		else if ("content".equalsIgnoreCase(uri.getScheme())) {//content类型通过查询获取路径
			// Content URIs are resolved through the "_data" column.
			String filePath = getDataColumn(context, uri, null, null);
			if(filePath == null) {
				return null;
			}
			if(filePath.contains("/")) {
				String[] pathParts = filePath.split("/");
				String certName = pathParts[pathParts.length - 1];
				Log.d("Name","content path:" + filePath + "Len:" + pathParts.length);
				String[] splitCertName = certName.split(".pfx");
				HSVpnApi.setGmCertName(splitCertName[0]);
			}else {
				String []splitCertName = filePath.split(".pfx");
				HSVpnApi.setGmCertName(splitCertName[0]);
			}
			return filePath;
		}
		else {
			PhoneMessageUtil.addLog("unknown type");
		}

		return null;
	}

	/**
	 * Get the value of the data column for this Uri. This is useful for
	 * MediaStore Uris, and other file-based ContentProviders.
	 * 
	 * @param context
	 *            The context.
	 * @param uri
	 *            The Uri to query.
	 * @param selection
	 *            (Optional) Filter used in the query.
	 * @param selectionArgs
	 *            （可选）查询中使用的选择参数。 
	 * @return String  数据，可以是文件路径等
	 */
	public static String getDataColumn(Context context, Uri uri,
			String selection, String[] selectionArgs) {

		// Returns the "_data" value of the first row, or null when the query gives no cursor, no
		// rows or no "_data" column. The finally block closes the cursor on every path.
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = {column};

		try {
			cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int columnIndex = cursor.getColumnIndex(column);
				return columnIndex < 0 ? null : cursor.getString(columnIndex);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * @return Whether the Uri authority is ExternalStorageProvider. 是否外部存储提供 
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * @return Whether the Uri authority is MediaProvider.
	 */
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
}
