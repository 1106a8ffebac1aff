/*
 * Resolves the app's storage directories and creates each one the first time it is asked for. It
 * tracks external-media mount state through a broadcast receiver and writes strings, streams and
 * bitmaps to files. Before each write it may evict cache files. The single instance is replaced by
 * newInstance, which unregisters the previous receiver, and it is cleared by release. Eviction
 * runs when the base directory is larger than CACHE_SIZE or its partition has under 20 MB free. It
 * empties the temp directory first, then deletes the oldest image files in growing fractions.
 */
package com.melvazo.lovehome.data.Storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.melvazo.lovehome.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class DiskStorage {
	public static final String TAG = "DiskStorage";
	
	private static final int	KB = 1024;
	// 当前使用的图片缓存大小
	private static final int	CACHE_SIZE = 20 * 1024 * 1024;
	/**
	 * Divisor that turns the byte count in freeSpace into whole megabytes.
	 */
	private static final int	MB = 1024 * 1024;
	// 过期时间间隔, 7天
	private static final int	EXPIRED_INTERVAL = 7;
	// 一般剩余空间大于20M为正常. 如果本地空间不足, 则会清理缓存
	private static final int	FREE_SD_SPACE_NEEDED_TO_CACHE = 20;
	
	private static final String APP_DIR = "lovehome";
	/**
	 * Reassigned on every getBaseDir call rather than computed once.
	 */
	private static String INNER_ROOT_DIR = "";
	/**
	 * Sorts files by ascending lastModified, so after Arrays.sort the oldest file comes first.
	 */
	private class FileLastModifSortor implements Comparator<File> 
	{
		@Override
		public int compare(File file1, File file2) {
			return (file1.lastModified() > file2.lastModified()) ? 
					1 : ((file1.lastModified() == 
					file2.lastModified()) ? 0 : -1);
		}
	}

	public static DiskStorage mDiskStorage = null;
		
	private Context mContext = null;
	/**
	 * Taken from the storage state at construction, then kept current by mSdcardListener.
	 */
	private boolean mSdCardAvail = false;
	
			
	public DiskStorage( Context context ) {
		mContext = context;
 		mSdCardAvail = false;

		if ( Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mSdCardAvail = true;
		}
		// Every instance stays registered with its context until unregisterListener is called.
		registerListener();
	}
	
	public static DiskStorage getInstance() {
		return mDiskStorage;
	}
	
	public static DiskStorage newInstance(Context context) {
		if ( mDiskStorage != null ) {
			// Without this the replaced instance's receiver would stay registered with its
			// context.
			mDiskStorage.unregisterListener();
			mDiskStorage = null;
		}
		mDiskStorage = new DiskStorage(context);
		return mDiskStorage;
	}
	
	/**
	 * After this, getInstance returns null until newInstance is called again.
	 */
	public void release() {
		unregisterListener();
		mDiskStorage = null;
	}
	
	public boolean isSdCardAvail() {
		return mSdCardAvail;
	}
	
	public String getSdCardRootDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	
	/**
	 * 返回根存储路径
	 */
	public String getBaseDir() {
		INNER_ROOT_DIR = mContext.getFilesDir().getPath() + "data/com.melvazo.lovehome";
		if ( !isSdCardAvail() ) {
			new StringBuilder(INNER_ROOT_DIR).append("/").append(APP_DIR).toString();
		}

		return INNER_ROOT_DIR + "/" + APP_DIR;
	}
	
	/**
	 * 返回数据存储路径
	 */
	public String getDataDir() {
		// Created when absent, so callers can open files in it directly.
		String dataDir = getBaseDir() + "/" + "data";
		File f = new File(dataDir);
		if ( !f.exists() ) {
			FileUtil.createDir(dataDir);
		}
		return dataDir;
	}
	
	/**
	 * 返回文件的存储路径
	 */
	public String getFileDir() {
		String fileDir = getBaseDir() + "/" + "file";
		File f = new File(fileDir);
		if ( !f.exists() ) {
			FileUtil.createDir(fileDir);
		}

		return fileDir;
	}
	
	/**
	 * 返回SD卡上隐藏目录中文件的存储路径
	 */
	public String getOFileDir() {
		// Hidden directory under the external storage root, marked by the leading dot.
		String ofileDir = getSdCardRootDir() + "/." + APP_DIR + "/" + "file";
		File f = new File(ofileDir);
		if ( !f.exists() ) {
			FileUtil.createDir(ofileDir);
		}

		return ofileDir;
	}
	
	/**
	 * 返回图片的存储路径
	 */
	public String getImageDir() {
		String imageDir = getBaseDir() + "/" + "image";
		File f = new File(imageDir);
		if ( !f.exists() ) {
			FileUtil.createDir(imageDir);
		}
		return imageDir;
	}
	
	/**
	 * 返回临时文件存储路径
	 */
	public String getTempDir() {
		String tempDir = getBaseDir() + "/" + "temp";
		File f = new File(tempDir);
		if ( !f.exists() ) {
			FileUtil.createDir(tempDir);
		}
		return tempDir;
	}
	
	private BroadcastReceiver mSdcardListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				mSdCardAvail = true;
			} else if (Intent.ACTION_MEDIA_REMOVED.equals(action)
					|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
					|| Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
				mSdCardAvail = false;
			}
		}
	};

	public void registerListener() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);

		// Media broadcasts carry a file: URI, and a filter with no data scheme would not match
		// them.
		intentFilter.addDataScheme("file");

		mContext.registerReceiver(mSdcardListener, intentFilter);
	}

	public void unregisterListener() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// release must not be called twice on the same instance.
		mContext.unregisterReceiver(mSdcardListener);
	}
	
	/**
	 * 保存数据到文件
	 * @param data
	 * @return
	 */
	public boolean saveDataToFile(String file, String data) {
		boolean result = false;
		
		try {
			// getBytes uses the platform default charset.
			InputStream ins = new ByteArrayInputStream(data.getBytes());
			result = saveDataToFile(file, ins);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			result = false;
		}
		return result;
	}
	
	/**
	 * 保存数据到文件
	 * @param ins
	 * @return
	 */
	public boolean saveDataToFile(String file, InputStream ins) {
		// Splits at the last slash: "a/b/c.txt" gives dirPath "a/b" and fileName "c.txt". With no
		// slash, dirPath stays "", so the path below becomes "/c.txt".
		int index = file.lastIndexOf("/");
		
		String dirPath = "", fileName;
		
		if ( index >= 0 ) {
			dirPath = file.substring(0, index);
			fileName = file.substring(index+1);
		}
		else
			fileName = file;
		
		return saveDataToFile(dirPath, fileName, ins);
	}
	
	/**
	 * 保存数据到文件
	 * @param filename
	 * @param ins
	 * @return
	 */
	public boolean saveDataToFile(String dirPath, String filename, 
			InputStream ins) {
		boolean result = false;
		
		// A null stream returns false without touching the disk.
		if (ins != null) {
			if (isNeedFreeCache()) {
				removeCache();
			}
			String path = dirPath + "/" + filename;
			OutputStream outStream = null;
			try {
				File f=new File(path);
				// createNewFile does not create parent directories. A missing parent throws
				// IOException, and the method returns false.
				f.createNewFile();
				outStream = new FileOutputStream(f);  
				byte buffer[] = new byte[4096];
				int len = 0;

				// Copies in 4096-byte chunks until read returns -1. The input stream is left open,
				// so the caller still owns it.
				while (true) {
					len = ins.read(buffer);
					if (len == -1) {
						break;
					}
					outStream.write(buffer, 0, len);
				} 
				
				outStream.flush();
				result = true;
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException");
				result = false;
			} catch (IOException ex) {
				Log.e(TAG, "IOException");
				result = false;
			} finally {
				// A failure while closing is ignored and does not change result.
				if (outStream != null) {
					try {
						outStream.close();
						outStream = null;
					} catch (Exception e) {
						outStream = null;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 保存bitmap图片到文件
	 * @param file
	 * @param bm
	 */
	public void saveBitmapToFile(String file, Bitmap bm) {
		int index = file.lastIndexOf("/");
		
		String dirPath = "", fileName;
		
		if ( index >= 0 ) {
			dirPath = file.substring(0, index);
			fileName = file.substring(index+1);
		}
		else
			fileName = file;
		
		saveBitmapToFile(dirPath, fileName, bm);
	}
	
	/**
	 * 保存bitmap图片到文件
	 * @param dirPath
	 * @param filename
	 * @param bm
	 */
	private void saveBitmapToFile(String dirPath, String filename, Bitmap bm) {
		if (bm != null) {
			if (isNeedFreeCache()) {
				removeCache();
			}
			
			String path = dirPath + "/" + filename;
			OutputStream outStream = null;
			try {
				File f=new File(path);
				f.createNewFile();
				
				outStream = new FileOutputStream(f);  
				// Always written as JPEG at quality 100, whatever the file name's extension.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.flush();
				
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException");
			} catch (IOException ex) {
				Log.e(TAG, "IOException");
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {}
				}
			}
		}
	}
	
	/**
	 * 检查缓存空间是否需要清理
	 * @return true: 需要清理, false: 不需要清理
	 */
	public boolean isNeedFreeCache() {
		boolean result = false;
		// Either condition alone triggers cleanup: dirLength compared with 20 * 1024 * 1024, or
		// free space below 20 MB.
		if (dirLength() > CACHE_SIZE || freeSpace() < FREE_SD_SPACE_NEEDED_TO_CACHE) {
			result = true;
		}
		return result;
	}
	
	/**
	 * 返回根存储路径所在分区的可用空间
	 * @return 可用空间(MB)
	 */
	private int freeSpace() {
		String baseDir = getBaseDir();
		StatFs stat = new StatFs(baseDir + "/");
		// Done in double so blocks times block size cannot overflow int. For example, 1,000,000
		// blocks of 4096 bytes is 4,096,000,000 bytes, which divides down to 3906 MB.
		double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}
	
	/**
	 * 返回根存储目录的长度
	 */
	private int dirLength() {
		String baseDir = getBaseDir();
		File dir = new File(baseDir);
		// The directory length from FileUtil is cast to int before the comparison in
		// isNeedFreeCache.
		return (int) FileUtil.getDirLength(dir);
	}
	
	/**
	 * 清理临时文件, 空间仍不足时逐步删除最旧的图片缓存
	 */
	public void removeCache() 
	{
		// times counts eviction rounds, from 1 to 10.
		int amount = 0, times = 1;
		float percent = 0;
		if (isNeedFreeCache()) {
			File cache_dir = new File(getTempDir());
			File[] files = cache_dir.listFiles();
			for(int i = 0; i < files.length; i++){
				files[i].delete(); 
			}
		}
		
		if (isNeedFreeCache()) {
			File cache_dir = new File(getImageDir());
			for (; times <= 10; times++) {
				// Checked again each round and the directory re-listed, because the previous
				// round's deletions may already be enough.
				if ( !isNeedFreeCache() ) {
					break;
				}
				File[] files = cache_dir.listFiles();
				percent = times / 10.0f;
				// Each round deletes a larger share of the files left. With 50 files, round 1
				// deletes 50 * 0.1 + 1 = 6 of the oldest. Round 2 then deletes 44 * 0.2 + 1 = 9.8,
				// truncated to 9.
				amount = (int) (files.length * percent + 1);
				Arrays.sort(files, new FileLastModifSortor());
				for (int i = 0; i < amount && i < files.length; i++) {
					files[i].delete();
				}
			}
		}
	}
	
	/**
	 * Deletes only direct children. A non-empty subdirectory stays, because File.delete fails on
	 * it.
	 */
	public void removeCache(String dirPath) {
		File file = new File(dirPath);
		File[] files = file.listFiles();
		for(int i = 0; i < files.length; i++){
			files[i].delete(); 
		}
	}
	
	public void removeExpiredCache(String filename) {
		File f = new File(filename);
		long lastModified = f.lastModified();
		// For a missing file lastModified is 0, so the age test passes and delete simply returns
		// false.
		if ( (System.currentTimeMillis() - lastModified) > EXPIRED_INTERVAL * 24L * 60 * 60 * 1000 ) {
			f.delete();
		}
	}
	
	public void removeExpiredCache(String dirPath, String filename) {
		File f = new File(dirPath, filename);
		long lastModified = f.lastModified();
		if ( (System.currentTimeMillis() - lastModified) > EXPIRED_INTERVAL * 24L * 60 * 60 * 1000 ) {
			f.delete();
		}
	}
}
