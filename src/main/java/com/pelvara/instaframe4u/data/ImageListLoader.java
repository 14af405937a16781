/*
 * Queries MediaStore for all external images, newest taken first, and groups them into SysFolder
 * entries by parent directory, moving a folder under the external DCIM directory to the front. A
 * synchronized singleton keeps the KeyCursorManager used for the query and the last folder list in
 * static fields, so loadAllImages(false) returns whatever the previous reload built.
 */
package com.pelvara.instaframe4u.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelvara.instaframe4u.common.DebugInfo;
import com.pelvara.instaframe4u.manager.KeyCursorManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从媒体库加载图片并按文件夹分组，相机(DCIM)文件夹排在最前
 * 
 */
public class ImageListLoader {
	private static ImageListLoader loader = null;
	private static KeyCursorManager fCursorManager = null;

	private static Object lock = new Object();

	private static List<SysFolder> picfolders;

	private static final String TAG = "image-loader";

	/**
	 * The context is used only on the first call, and only its application context is kept.
	 */
	public final static ImageListLoader getInstance(Context ctx) {
		DebugInfo.debug(TAG, "getInstance");
		synchronized (lock) {
			if (loader != null) {
				return loader;
			}

			DebugInfo.debug(TAG, "image-load-inist");

			fCursorManager = new KeyCursorManager(ctx.getApplicationContext());
			loader = new ImageListLoader();
		}

		return loader;
	}

	/**
	 * 获取所有的文件夹数据 reLoad TRUE应该重新加载
	 * 
	 * @param reLoad
	 * @return
	 */
	public List<SysFolder> loadAllImages(boolean reLoad) {
		// Without reLoad the cached list is returned as is, which is null if no reload has run
		// yet.
		if (reLoad) {

			// Reset before the query, so an exception while querying or grouping leaves an empty
			// list rather than the previous one.
			picfolders = new ArrayList<SysFolder>();
			Cursor cursor = null;

			try {
				String[] projection = { MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
				};

				// Sorting by DATE_TAKEN descending makes folders appear in the order of their
				// newest photo.
				cursor = fCursorManager.GetManagedQuery(
						"Categories",
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, null, null,
						MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
				// 获取索引

				int imageIDCol = cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
				int bucketNameCol = cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				int numPhotos = cursor.getCount();
				List<SysFolder> tSysFolders = new ArrayList<SysFolder>();
				// use hash
				Map<String, Integer> folderHash = new HashMap<String, Integer>();
				int index = 0;
				int DCIMIndex = -1;
				String dCIMFilePath = new File(Environment
						.getExternalStorageDirectory(), "DCIM")
						.getAbsolutePath();
				for (int i = 0; i < numPhotos; i++) {
					cursor.moveToPosition(i);
					long imageID = cursor.getLong(imageIDCol);

					String path = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					File tCurFile = new File(path);
					String tCurPath = tCurFile.getParent();
					// folderHash maps a parent directory to its position in tSysFolders, so each
					// photo finds its folder without a list scan.
					if (folderHash.containsKey(tCurPath)) {
						// append file to old list
						int folderIndex = folderHash.get(tCurPath);
						SysFolder sysFolder = tSysFolders.get(folderIndex);
						PhotoInfo photoInfo = new PhotoInfo(imageID, path);
						sysFolder.addPhotos(photoInfo);

					} else {
						// append new sysfolder

						SysFolder sysFolder = new SysFolder();
						if (dCIMFilePath != null
								&& tCurFile.getParent()
										.startsWith(dCIMFilePath)) {
							// If several folders lie under DCIM, the last one met wins and only
							// that one moves to the front. Example: /DCIM/Camera/a.jpg,
							// /Download/b.jpg, /DCIM/Camera/c.jpg give Camera at 0 and Download at
							// 1, with DCIMIndex 0.
							DCIMIndex = index;
						}
						sysFolder.setFplderPath(tCurFile.getParent());
						sysFolder.setFolderName(cursor.getString(bucketNameCol));
						PhotoInfo photoInfo = new PhotoInfo(imageID, path);
						sysFolder.addPhotos(photoInfo);
						tSysFolders.add(sysFolder);
						folderHash.put(tCurPath, index);
						index++;
					}
				}

				if(DCIMIndex!=-1){
					SysFolder sysFolder = tSysFolders.get(DCIMIndex);
					picfolders.add(sysFolder);
				}
				// 添加其余文件夹，跳过已添加的相机文件夹
				for (int j = 0; j < tSysFolders.size(); j++) {
					// Skips the DCIM folder already placed first; with DCIMIndex -1 every folder
					// is added in found order.
					if (DCIMIndex != j) {
						picfolders.add(tSysFolders.get(j));
					}
				}
				
				
				cursor.close();
				
				
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if ((cursor != null) && !cursor.isClosed()) {
					cursor.close();
				}
			}

		}

		return picfolders;
	}

}
