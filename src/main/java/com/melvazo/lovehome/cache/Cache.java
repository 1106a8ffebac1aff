/*
 * Keeps the user's favorite shops as one Java-serialized ArrayList<DataItem> in a file under
 * DiskStorage's data directory. Saving reads the whole current list, drops any entry with the same
 * id, appends the new shop and rewrites the file. Both Cache.newInstance and
 * DiskStorage.newInstance must be called first, because getInstance returns the static field as
 * is.
 */
package com.melvazo.lovehome.cache;

import android.content.Context;
import android.util.Log;

import com.melvazo.lovehome.data.Storage.DiskStorage;
import com.melvazo.lovehome.entity.DataItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class Cache {
	public static final String TAG = "Cache";
	public static final String SHOP_FAVORITE_FILE = "shop_favorite";
	/**
	 * Holds null until newInstance runs, and each later newInstance call replaces it.
	 */
	private static Cache mCache = null;
	private Context			mContext = null;
	
	public Cache(Context context) {
		mContext = context;
	}
	
	public static void newInstance(Context context) {
		mCache = new Cache(context);
	}
	
	public static Cache getInstance() {
		return mCache;
	}
	
	public boolean saveShopFavorite(DataItem shop) {
		boolean result = false;
		String dir_path = DiskStorage.getInstance().getDataDir();
		String shop_favorite_path = dir_path + "/" + SHOP_FAVORITE_FILE;
		ArrayList<DataItem> shops = null;
		ObjectOutputStream objOut = null;
		FileOutputStream fileOut = null;
		
		try {
			// Always gets a non-null list, possibly empty, so the loop below needs no null check.
			shops = readShopFavorite();
			
			// Only the first entry whose id matches is removed, so a saved shop moves to the end:
			// [A, B, C] saving B' gives [A, C, B']. shop.id must be non-null, or the
			// NullPointerException is caught below and false is returned.
			for ( int i=0; i<shops.size(); i++ ) {
				if ( shop.id.equals(shops.get(i).id) ) {
					shops.remove(i);
					break;
				}
			}
			
			shops.add(shop);
			File file = new File(shop_favorite_path);
			fileOut = new FileOutputStream(file);
			objOut = new ObjectOutputStream(fileOut);
			
			objOut.writeObject(shops);
			fileOut.close();
			result = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "saveShopFavorite failed");
			result = false;
		}
		finally {
			if (objOut != null) {
				try {
					objOut.flush();
					objOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Never returns null. A missing file is created empty and an empty list is returned. On the
	 * next call that empty file makes the ObjectInputStream constructor fail while reading the
	 * stream header. That exception is caught below, so the result is again an empty list.
	 */
	public ArrayList<DataItem> readShopFavorite() {
		ArrayList<DataItem> shops = null;
		String dir_path = DiskStorage.getInstance().getDataDir();
		String shop_favorite_path = dir_path + "/" + SHOP_FAVORITE_FILE;
		ObjectInputStream objIn = null;
		FileInputStream fileIn = null;
		
		try {
			File file = new File(shop_favorite_path);
			if ( !file.exists() ) {
				file.createNewFile();
			}
			else {
				fileIn = new FileInputStream(file);
				objIn = new ObjectInputStream(fileIn);
				
				try {
					// This is an unchecked cast. A read or class error is swallowed here and
					// leaves shops null, which is turned into an empty list at the end.
					shops = (ArrayList<DataItem>) objIn.readObject();
				}
				catch (Exception e) {}
				
				
				fileIn.close();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "readShopFavorite failed");
		}
		finally {
			// Closing the object stream also closes the file stream beneath it, so only one close
			// is attempted.
			if ( objIn!=null ) {
				try {
					objIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if ( fileIn!=null ) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (shops==null) {
			shops = new ArrayList<DataItem>();
		}
		
		return shops;
	}
}
