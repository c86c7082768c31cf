/*
 * Reads and writes whole files as byte arrays, checks for and decodes files in the app's assets,
 * and checks free space on external storage, warning the user through UserApp.showToast when it
 * falls short. loadAssestPicBitmap uses the two stream helpers: it copies an asset into an
 * in-memory buffer with copy, decodes it, and closes both streams with closeStream in a finally
 * block. IO_BUFFER_SIZE sets the chunk size that copy and the buffered output stream share.
 */
package com.weltaria.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.weltaria.common.UserApp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilesUtil {
	public static final int IO_BUFFER_SIZE = 4 * 1024;

	/**
	 * 读取数据
	 * 
	 * @param path
	 *            文件路径
	 * @param name
	 *            文件名称
	 * @return
	 * @throws IOException
	 */
	public static byte[] readData(String path, String name) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// path and name are joined without a separator, so path must end with one; when the file
		// is absent the method returns null.
		path = path + name;
		byte[] result = null;
		File file = new File(path);
		if (file.exists()) {
			InputStream inputstream = new FileInputStream(file);
			byte[] tmp = new byte[1024];
			int len = -1;
			while ((len = inputstream.read(tmp)) != -1) {
				buffer.write(tmp, 0, len);
			}
			inputstream.close();
			result = buffer.toByteArray();
		}
		return result;
	}

	/**
	 * 保存文件
	 * 
	 * @param path
	 * @param fileName
	 * @param data
	 * @throws IOException
	 */
	public static void saveData(String path, String fileName, byte[] data) throws IOException {
		// Joined the same way as in readData; the parent directory must already exist, and any
		// existing content is replaced.
		path = path + fileName;
		File file = new File(path);
		if (!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream outStream = new FileOutputStream(file);
		try {
			outStream.write(data);
		} finally {
			outStream.close();
		}

	}

	/**
	 * 判断Assets文件夹里是否有该文件
	 * 
	 * @param ctx
	 * @param fileName
	 * @return
	 */
	public static boolean assetFileExists(Context ctx,String fileName) {
	    AssetManager asset = ctx.getAssets();
	    boolean result = false;
	    try {	
	    	// Opening succeeds only for an existing asset, and the stream is closed at once
	    	// because only its existence matters.
	    	asset.open(fileName).close();
	        result = true;
	    } catch (IOException e) {
	        result = false;
	    }
		return result;
	}
	
	/**
	 * 检查SD 卡的可用空间
	 * @param reqSize
	 * @return
	 */
	public static boolean checkStorage(Context context, long reqSize){
		if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			File path = Environment.getExternalStorageDirectory(); 
			StatFs statfs = new StatFs(path.getPath()); 
			//获取block的SIZE，在不同系统版本上有不同的处理，以免系统会报警。
			long blocSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? statfs.getBlockSize() :statfs.getBlockSizeLong();
			//获取BLOCK数量，在不同系统版本上有不同的处理，以免系统会报警。
			long availableSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? statfs.getAvailableBlocks():statfs.getAvailableBlocksLong(); 
			//空闲的内存容量，即剩余空间
			long surplusSize = availableSize * blocSize;
			Log.e("手机可用空间", surplusSize + "");
			// Equal free and requested sizes count as too little; for example, 1000 free blocks of
			// 4096 bytes give 4,096,000 bytes.
			if(surplusSize <= reqSize){ //剩余小于需求的空间
				UserApp.showToast(context, "存贮空间不足，请卸载部分应用或者删除一些文件释放存贮空间！");
				return false;
			} else{
				return true; 
			}
		} else{
			UserApp.showToast(context, "SD卡不可用，检查是否存在SD卡。或者检查USB连接方式是否为磁盘驱动器方式。");
			return false;
		}
	}
	
	
	/**
	 * 加载assets目录下的图片
	 * @param path  图片上一级目录
	 * @param fileName  图片的名称
	 * @param ctx
	 * @return
	 */
	public static Bitmap loadAssestPicBitmap(String path, String fileName, Context ctx) { 
		InputStream in = null;
        Bitmap bitmap = null;
        BufferedOutputStream out = null;
        try {
            in = ctx.getResources().getAssets().open(path + "/" + fileName);
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            // On a copy failure the method returns null, and the finally block still closes both
            // streams.
            if (!copy(in, out))
                return null;
            // Flushing is needed so the buffered bytes reach dataStream before toByteArray reads
            // it.
            out.flush();
            final byte[] data = dataStream.toByteArray();
            // decodeByteArray returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	closeStream(in);
        	closeStream(out);
        }
        return bitmap; 
	} 
	
	/**
	 * 复制数据
	 * @param in
	 * @param out
	 * @return 是否完整复制
	 */
	public static boolean copy(InputStream in, OutputStream out){
        // Neither stream is closed here, so the caller keeps ownership of both.
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        try {
			while ((read = in.read(b)) != -1) {
			    out.write(b, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} 
		return true;
	}
	
	/**
	 * 关闭流
	 * @param stream
	 */
	public static void closeStream(Closeable stream){
        // A null stream is skipped, and close failures are printed rather than thrown.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
