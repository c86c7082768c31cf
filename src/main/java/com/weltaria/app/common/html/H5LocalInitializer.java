/*
 * Copies the bundled zip from assets to zipPath+zipName, creating missing directories, then unzips
 * it into documentPath. Any IOException propagates to the caller, which treats it as a failed
 * unpack.
 */
package com.weltaria.app.common.html;

import android.content.Context;

import com.weltaria.app.common.ziputil.ComZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 访问H5本地资源初始化器
 *
 */

public class H5LocalInitializer {

	public static void initLocalH5(Context context,String assetsResName,String zipPath,String zipName,String documentPath) throws IOException{
		decomH5(context, assetsResName, zipPath, zipName, documentPath);
	}
	
	private static void decomH5(Context context, String assetsResName, String zipPath, String zipName,
			String documentPath
	) throws IOException {
		//检验保存zippath是否存在
		File zipEPahtfile = new File(zipPath);
		if (!zipEPahtfile.exists()) {
			zipEPahtfile.mkdirs();
		}
		
		//创建写入
		File file = new File(zipPath+zipName);
		// Creates an empty file only if none exists; the asset copy that follows writes the bytes
		// into it.
		file.createNewFile();
	
		//获取assets资源
		InputStream stream = context.getAssets().open(assetsResName);
		
		//将assets资源写入
		ComZipUtil.writeStreamToFile(stream,file);
		
		//检查解压地址目录是否存在，不存在创建
		File documentDir = new File(documentPath);
		if (!documentDir.exists()) {
			documentDir.mkdirs();
		}
		//解压资源
		ComZipUtil.decompressionZip(zipPath+zipName, documentPath);
	}
}
