package com.pelvara.instaframe4u.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvara.instaframe4u.photoeditor.activity.PhotoEditorActivity;

import java.io.File;

/**
 * Choices for one grid cell: a photo from the gallery, a new photo from the camera, and, when
 * the cell already holds a picture, the move mode. Results come back to the activity's
 * onActivityResult under SELECT_PICTURE or TAKE_PICTURE.
 */
public class PhotoOprDialog {
	public static final int SELECT_PICTURE = 1;
	public static final int TAKE_PICTURE = 2;

	private Context mContext;
	private STapViewForPro mStapView;
	private boolean mHasPicture;

	public PhotoOprDialog(Context context, STapViewForPro stapView, boolean hasPicture) {
		mContext = context;
		mStapView = stapView;
		mHasPicture = hasPicture;
	}

	public void show() {
		String[] items = mHasPicture ? new String[] { "Gallery", "Camera", "Move" } : new String[] { "Gallery", "Camera" };
		new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					((Activity) mContext).startActivityForResult(intent, SELECT_PICTURE);
				} else if (which == 1) {
					// The path is kept in the frame view's slot for the cell being filled, where
					// onActivityResult reads it back.
					FrameView frame = (FrameView) mStapView.getParent();
					new File(FrameView.CAMERA_PATH).mkdirs();
					String path = FrameView.CAMERA_PATH + System.currentTimeMillis() + ".jpg";
					frame.imagePathArr[frame.importIndex] = path;
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
					((Activity) mContext).startActivityForResult(intent, TAKE_PICTURE);
				} else {
					((PhotoEditorActivity) mContext).setMoveableView();
				}
			}
		}).show();
	}

}
