/*
 * Builds a collage view in which movable photo views sit over a background that is either a solid
 * color or a tiled asset picture, optionally framed by a rim assembled from three asset pieces.
 * PhotoPickManager supplies the photos and chooses or reapplies their free-layout positions, and
 * each photo becomes a child of the container along with one rotate button. setPicture and
 * setStyleColor record the background choice in shared fields that both changeRim (on-screen
 * background, rebuilt on every layout while a rim index is set) and createBackgroundBitmap
 * (off-screen export) read. getEditImage renders the whole composition at 640 px on its longer
 * side.
 */
package com.pelvara.instaframe4u.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.common.ImageSupport;
import com.pelvara.instaframe4u.data.BackgroundLoader;
import com.pelvara.instaframe4u.data.PhotoFM;
import com.pelvara.instaframe4u.data.PhotoPickManager;
import com.pelvara.instaframe4u.data.PhotoPositionLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoFreeMakeView extends LinearLayout {
	
	/**
	 * Photos currently shown; null means not yet created or already released, and initPhotos and
	 * resetPosition only create them when null.
	 */
	protected List<PhotoFM> photos = null;
	/**
	 * Holds one movable view per photo plus the rotate button; clearContainer sets it to null and
	 * resetPosition recreates it.
	 */
	protected STapViewContainer container;
	
	/**
	 * DST_ATOP keeps the result alpha equal to the rim piece's alpha, so drawing a rim piece over
	 * an opaque background cuts the background to the rim's shape while keeping the background's
	 * colors.
	 */
	Paint maskPaint;
	
	/**
	 * Rim pieces for the on-screen background, loaded and derived by setMaskBitmap and owned by
	 * this view; releaseOriginMaskBitmap frees them.
	 */
	Bitmap cornerBitmap1;
	Bitmap cornerBitmap2;
	Bitmap cornerBitmap3;
	Bitmap cornerBitmap4;
	Bitmap topBitmap;
	Bitmap leftBitmap;
	Bitmap rightBitmap;
	Bitmap bottomBitmap;
	protected LinearLayout displayView;
	int mWidth;
	int mHeight;
	/**
	 * Layout index used last; randomPosition avoids repeating it and resetPosition reapplies it.
	 */
	int prePosIndex = 0;
	
	/**
	 * Asset path of the tiled background picture; an empty string means the background is the
	 * solid color in cacheBackColor.
	 */
	public String cacheBackPictures = new String();
	/**
	 * -999999 marks a picture background (set by setPicture); createBackgroundBitmap tests for
	 * that value to choose between color and picture.
	 */
	public int colorId = -1;
	public int cacheBackColor;
	/**
	 * Applied to export canvases so scaled bitmaps and edges are smoothed.
	 */
	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, 
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Context mContext;

	public PhotoFreeMakeView(Context context, int w, int h) {
		super(context);
		mContext = context;
		// Overrides the field's -1 default, which field initializers set before this body runs.
		maskIndex = 1;
		this.setBackgroundColor(Color.WHITE);
		mWidth = w;
		mHeight = h;
		container = new STapViewContainer(context);
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true); // 抗锯齿
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		cacheBackColor = Color.WHITE;
		// container was just created above, so this branch always runs here; it also loads the
		// free-position data before initPhotos asks for a layout.
		if (container != null){
			LayoutParams displayParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this.addView(container, displayParam);
			PhotoPositionLoader.getInstance().reloadFreePosData(context);
			initPhotos();
		}
	}
	

	/**
	 * The parent must accept RelativeLayout parameters for the centering rule to apply; the photo
	 * views are then rebuilt for the new size.
	 */
	public void setLayoutSize(int w, int h){
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, h);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.setLayoutParams(param);
        mWidth = w;
        mHeight = h;
        resetPosition();
	}
	

	/**
	 * Rim folder number under "rim/"; -1 and 0 mean no rim is redrawn on layout.
	 */
	private int maskIndex = -1;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Rebuilds the background after each layout because changeRim sizes its bitmap from the
		// view's current width and height.
		if (maskIndex != -1 && maskIndex != 0)
			changeRim(maskIndex);
	}
	
	/**
	 * Asks the pick manager to build photo entries for the container, then drops entries whose
	 * bitmap is null and also removes their file paths from the pick manager so the two stay in
	 * step. Does nothing if photos already exist; any exception is printed and swallowed, leaving
	 * photos in whatever state it reached.
	 */
	public void initPhotos(){
		if (photos == null) {	
			try {
				if (container != null) {
					PhotoPickManager ppm = PhotoPickManager.getInstance();
					photos = ppm.createFreeMakePhotos(this.container, this.getContext());
					List<PhotoFM> rPhotoFMs = new ArrayList<PhotoFM>();
					for(PhotoFM fm : photos){
						if (fm.getPhoto() == null) {
							rPhotoFMs.add(fm);
						}							
					}
					if (rPhotoFMs.size() > 0){
						for(PhotoFM fm : rPhotoFMs)
							ppm.removePickedPhoto(fm.getFilePath());
						// Removal happens after the scan, because removing while iterating the
						// same list would throw ConcurrentModificationException.
						photos.removeAll(rPhotoFMs);
					}
					
					randomPosition();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Recycles every photo bitmap and the rim bitmaps, so nothing may draw them afterwards;
	 * resetPhotos, by contrast, drops the list without recycling.
	 */
	public void releasePhotos(){
		container.clearAllElements();
		if (photos != null) {
			for(PhotoFM fm : photos){
				if (fm.getPhoto() != null && !fm.getPhoto().isRecycled()){
					fm.getPhoto().recycle();
				}
				fm.setPhoto(null);
			}
			photos.clear();
			photos = null;
		}
		releaseOriginMaskBitmap();
		System.gc();
	    Runtime.getRuntime().gc();
	}
	
	public void resetPhotos(){
		if (photos != null){
			photos.clear();
			photos = null;
		}
		System.gc();
	    Runtime.getRuntime().gc();
	}
	
	/**
	 * Declares IOException, though the body only delegates to randomPosition.
	 */
	public void random() throws IOException{		
		randomPosition();
	}
	
	public void randomPosition(){
		int posIndex;
		if (photos != null){
			// Draws again until the index differs from the previous one, so two consecutive
			// shuffles never give the same layout index.
			do {
				posIndex = PhotoPickManager.getInstance().randomFreePosition(photos, this.getContext());
			}
			while (posIndex == prePosIndex);
			prePosIndex = posIndex;
			// Children are rebuilt from scratch so their positions reflect the new layout; the
			// rotate button is added last, after all photo views.
			container.clearAllElements();
			for(PhotoFM fm : photos){
				container.addStapView(fm, mWidth, mHeight);
			}
			container.addRotateBtn(R.drawable.rotate);
		}
	}
	
	/**
	 * Reapplies the stored layout index rather than drawing a new one, so a resize keeps the same
	 * arrangement scaled to mWidth by mHeight.
	 */
	public void resetPosition(){
		if (container == null){
			container = new STapViewContainer(this.getContext());
			LinearLayout.LayoutParams frameParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this.addView(container, frameParam);
		}
		container.clearAllElements();
		if (photos == null){
			PhotoPickManager ppm = PhotoPickManager.getInstance();
			photos = ppm.createFreeMakePhotos(this.container, this.getContext());
		}
		PhotoPickManager.getInstance().setFreePosition(photos, this.getContext(), prePosIndex);
		for(PhotoFM fm : photos){
			container.addStapView(fm, mWidth, mHeight);
		}
		container.addRotateBtn(R.drawable.rotate);
	}
	
	/**
	 * After this, resetPosition must run before any method that uses container, since the others
	 * dereference it without a check.
	 */
	public void clearContainer(){
		container.clearAllElements();
		this.removeView(container);
		container = null;
		photos = null;
	}
	
	/**
	 * Stores the picture and marks both color fields with the -999999 picture flag; with rim index
	 * 1 the picture is set directly as a repeating tiled drawable, otherwise changeRim composes it
	 * with the rim.
	 */
	public void setPicture(String strPicture){
		cacheBackPictures = strPicture;
		colorId = -999999;
		cacheBackColor = -999999;
		if (maskIndex == 1){
			getBackground().setCallback(null);
			BitmapDrawable dr = new BitmapDrawable(BackgroundLoader.getInstance().getBitmapFromAsset(mContext, strPicture));
			dr.setTileModeX(Shader.TileMode.REPEAT);
			dr.setTileModeY(Shader.TileMode.REPEAT);
			this.setBackgroundDrawable(dr);
		}else
			changeRim(maskIndex);
	}
	
	/**
	 * Clearing cacheBackPictures makes changeRim and createBackgroundBitmap choose the solid-color
	 * branch.
	 */
	public void setStyleColor(int Id) {
		cacheBackPictures = "";
		colorId = Id;
		cacheBackColor = colorId;
		if (maskIndex == 1){
			this.setBackgroundDrawable(null);
			this.setBackgroundColor(colorId);
			getBackground().setCallback(null);
		}
		else
			changeRim(maskIndex);
	}
	
	/**
	 * Composes the on-screen background: fills a view-sized bitmap with the tiled picture or the
	 * color, then stencils the rim pieces on with maskPaint clockwise from the top-left corner.
	 * Width and height must be positive, as Bitmap.createBitmap throws otherwise, which is why
	 * onLayout drives it.
	 */
	public void changeRim(int rimId){
		maskIndex = rimId;
		setMaskBitmap();
		int iw = this.getWidth();
		int ih = this.getHeight();
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// 背景图片
		if (cacheBackPictures !=null && !cacheBackPictures.equals("")){
			getBackground().setCallback(null);
			Bitmap originBm = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, cacheBackPictures);
			int bw = originBm.getWidth();
			int bh = originBm.getHeight();
			// Number of tiles needed to cover the view; e.g. a 720 px width with 256 px tiles
			// gives ceil(2.81) = 3 tiles covering 768 px, the excess clipped by the bitmap edge.
			int tbXCount = (int)Math.ceil(iw/(float)bw);
			int tbYCount = (int)Math.ceil(ih/(float)bh);
			for (int y=0; y<tbYCount; y++)
				for (int x=0; x<tbXCount; x++){
					canvas.save();
					canvas.translate(bw*x, bh*y);
					canvas.drawBitmap(originBm, new Matrix(), null);
					canvas.restore();
				}
			// The asset bitmap was only needed to paint into bmp, so it is recycled once tiling is
			// done.
			if (originBm != null && !originBm.isRecycled()){
				originBm.recycle();
			}
		}else{
			Paint backPaint = new Paint();
			backPaint.setColor(cacheBackColor);
			canvas.drawRect(new Rect(0, 0, iw, ih), backPaint);
		}
		// 边框
		if (cornerBitmap1 != null && !cornerBitmap1.isRecycled() && topBitmap != null && !topBitmap.isRecycled() &&
				leftBitmap != null && !leftBitmap.isRecycled() && rightBitmap != null && !rightBitmap.isRecycled() &&
				bottomBitmap != null && !bottomBitmap.isRecycled()){
			// 角1
			canvas.save();
			canvas.drawBitmap(cornerBitmap1, new Matrix(), maskPaint);
			canvas.restore();
			// 头部横排填充
			int vw = getWidth();
			int vh = getHeight();
			int cw = cornerBitmap1.getWidth();
			int ch = cornerBitmap1.getHeight();
			// The top run spans between the two corners; floor picks how many whole tiles fit and
			// fSiW stretches each so they fill exactly, e.g. width 720, corner 40, tile 60 gives
			// 640 px, 10 tiles of 64 px.
			float topW = getWidth()-2*cw;
			int siW = topBitmap.getWidth();
			int siH = topBitmap.getHeight();
			int topNum = (int)Math.floor(topW/siW);			
			float fSiW = topW/(float)topNum;
			canvas.save();
			float fTransx = cw;
			float fTransy = 0f;
			canvas.translate(fTransx, fTransy);
			for (int x=0; x<topNum; x++){
				canvas.drawBitmap(topBitmap, null, new RectF(0, 0, fSiW, siH), maskPaint);
				canvas.translate(fSiW, 0);
			}
			canvas.restore();
			// 角2
			canvas.save();
			canvas.translate(vw-cw, 0);
			canvas.drawBitmap(cornerBitmap2, new Matrix(), maskPaint);
			canvas.restore();
			// 侧排竖向填充
			float leftH = vh-2*ch;
			int siuH = leftBitmap.getHeight();
			int siuW = leftBitmap.getWidth();
			int leftNum = (int)Math.floor(leftH/siuH);			
			float fSiuH = leftH/(float)leftNum;
			canvas.save();
			fTransx = vw-siuW;
			fTransy = ch;
			canvas.translate(fTransx, fTransy);
			for (int y=0; y<leftNum; y++){
				canvas.drawBitmap(rightBitmap, null, new RectF(0, 0, siuW, fSiuH), maskPaint);
				canvas.translate(0, fSiuH);
			}
			canvas.restore();
			// 角3
			canvas.save();
			canvas.translate(vw-cw, vh-ch);
			canvas.drawBitmap(cornerBitmap3, new Matrix(), maskPaint);
			canvas.restore();
			// 底排横向填充
			canvas.save();
			fTransx = cw;
			// The bottom strip has the same size as the top strip because it is the top piece
			// rotated 180 degrees.
			fTransy = vh-topBitmap.getHeight();
			canvas.translate(fTransx, fTransy);
			for (int x=0; x<topNum; x++){
				canvas.drawBitmap(bottomBitmap, null, new RectF(0, 0, fSiW, siH), maskPaint);
				canvas.translate(fSiW, 0);
			}
			canvas.restore();
			// 角4
			canvas.save();
			canvas.translate(0, vh-ch);
			canvas.drawBitmap(cornerBitmap4, new Matrix(), maskPaint);
			canvas.restore();
			// 侧排竖向填充
			canvas.save();
			fTransx = 0;
			fTransy = ch;
			canvas.translate(fTransx, fTransy);
			for (int y=0; y<leftNum; y++){
				canvas.drawBitmap(leftBitmap, null, new RectF(0, 0, siuW, fSiuH), maskPaint);
				canvas.translate(0, fSiuH);
			}
			canvas.restore();
		}
		// The composed bitmap replaces the previous background drawable.
		this.setBackgroundDrawable(new BitmapDrawable(bmp));
	}
	
	/**
	 * Loads the top-left corner, top and left pieces for the current maskIndex, freeing the
	 * previous set first. The other three corners come from one matrix rotated a further 90
	 * degrees each time (90, 180, 270), and the right and bottom pieces are the left and top
	 * pieces turned 180 degrees.
	 */
	public void setMaskBitmap(){
		String maskstrPath = "rim/"+String.valueOf(maskIndex)+"/";
		String cornerStr = maskstrPath+"lt.png";
		String topStr = maskstrPath+"t.png";
		String leftStr = maskstrPath+"l.png";
		releaseOriginMaskBitmap();
		cornerBitmap1 = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, cornerStr);
		topBitmap = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, topStr);
		leftBitmap = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, leftStr);
		// 角2
        Matrix mtx = new Matrix();
        mtx.postRotate(90f, cornerBitmap1.getWidth(), cornerBitmap1.getHeight());
        cornerBitmap2 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), mtx, true);
        // 角3
        mtx.postRotate(90f, cornerBitmap1.getWidth(), cornerBitmap1.getHeight());
        cornerBitmap3 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), mtx, true);
        // 角4
        mtx.postRotate(90f, cornerBitmap1.getWidth(), cornerBitmap1.getHeight());
        cornerBitmap4 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), mtx, true);
		// 右侧
        Matrix rmtx = new Matrix(); 
        rmtx.postRotate(180f, leftBitmap.getWidth(), leftBitmap.getHeight());
        rightBitmap = Bitmap.createBitmap(leftBitmap, 0, 0, leftBitmap.getWidth(), leftBitmap.getHeight(), rmtx, true);
        // 底部
        Matrix bmtx = new Matrix(); 
        bmtx.postRotate(180f, topBitmap.getWidth(), topBitmap.getHeight());
        bottomBitmap = Bitmap.createBitmap(topBitmap, 0, 0, topBitmap.getWidth(), topBitmap.getHeight(), bmtx, true);
	}
	
	/**
	 * Called before reloading rim pieces and from releasePhotos; followed by explicit GC requests
	 * to reclaim bitmap memory.
	 */
	public void releaseOriginMaskBitmap(){
		ImageSupport.releaseBitmap(cornerBitmap1);
		ImageSupport.releaseBitmap(cornerBitmap2);
		ImageSupport.releaseBitmap(cornerBitmap3);
		ImageSupport.releaseBitmap(cornerBitmap4);
		ImageSupport.releaseBitmap(topBitmap);
		ImageSupport.releaseBitmap(leftBitmap);
		ImageSupport.releaseBitmap(bottomBitmap);
		ImageSupport.releaseBitmap(rightBitmap);
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	
	/**
	 * 取图
	 */
	public Bitmap getEditImage() {
		// The longer side becomes 640 px and the other keeps the aspect ratio; e.g. a 480x800 view
		// gives rh 640 and rw (480/800)*640 = 384.
		int w = getWidth();
		int h = getHeight();
		int rw = 0;
		int rh = 0;
		
		if (w < h) {
			rh = 640;
			rw = (int)((float)w/h*rh);
		} else {
			rw = 640;
			rh = (int)((float)h/w*rw);
		}
		Bitmap bmp = Bitmap.createBitmap(rw, rh, Config.ARGB_8888);
		createBackgroundBitmap(bmp);

		return bmp;
	}
	
	/**
	 * Paints the export into bmp in order: background, rim with a faint shadow per piece, each
	 * photo view scaled to the output, then white under any remaining transparency. The rim is
	 * loaded here as local bitmaps from assets, independent of the on-screen copies.
	 */
	private void createBackgroundBitmap(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
	
		Canvas canvas = new Canvas(bmp);		
		canvas.setDrawFilter(pfd);
		// 纯色 /样式
        if (colorId != -999999) {
        	// 纯色
	        Paint paint = new Paint();
	        paint.setColor(colorId);
	        canvas.drawRect(new Rect(0, 0, w, h), paint);
        } else {
        	// 样式
        	AssetManager assetManager = mContext.getAssets();		
			InputStream istr = null;
			try {
				istr = assetManager.open(cacheBackPictures);            // 从assets文件夹得到输入流，参数是图片的文件名
			} catch (Exception e) {
				e.printStackTrace();
			} // try
        	BitmapDrawable bm = new BitmapDrawable(BitmapFactory.decodeStream(istr));
        	try {
				istr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bm.setTileModeX(TileMode.REPEAT);
			bm.setTileModeY(TileMode.REPEAT);
		    bm.setBounds(new Rect(0,0,w,h));
		    bm.draw(canvas);
        }
        // Same rim condition as onLayout; rim pieces are drawn at their asset pixel size in output
        // coordinates.
        if (maskIndex != -1 && maskIndex != 0){
        	canvas.setDrawFilter(pfd);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
			String maskstrPath = "rim/"+maskIndex+"/";
			Bitmap cornerBitmap1 = getBitmapFromAsset(maskstrPath+"lt.png");
			Bitmap topBitmap = getBitmapFromAsset(maskstrPath+"t.png");
			Bitmap leftBitmap = getBitmapFromAsset(maskstrPath+"l.png");
			
	        // 角2
	        Matrix mtx = new Matrix();
	        mtx.postRotate(90f, cornerBitmap1.getWidth()/2f, cornerBitmap1.getHeight()/2f);
	        Bitmap cornerBitmap2 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), mtx, true);
	        
	        // 角3
	        mtx.postRotate(90f, cornerBitmap1.getWidth()/2f, cornerBitmap1.getHeight()/2f);
	        Bitmap cornerBitmap3 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), mtx, true);
	        
	        // 角4
	        mtx.postRotate(90f, cornerBitmap1.getWidth()/2f, cornerBitmap1.getHeight()/2f);
	        Bitmap cornerBitmap4 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), mtx, true);
	        
	        // 右侧
	        Matrix rmtx = new Matrix();
	        rmtx.postRotate(180f, leftBitmap.getWidth()/2f, leftBitmap.getHeight()/2f);
	        Bitmap rightBitmap = Bitmap.createBitmap(leftBitmap, 0, 0, leftBitmap.getWidth(), leftBitmap.getHeight(), rmtx, true);
	        
	        // 底部
	        Matrix bmtx = new Matrix();
	        bmtx.postRotate(180f, topBitmap.getWidth()/2f, topBitmap.getHeight()/2f);
	        Bitmap bottomBitmap = Bitmap.createBitmap(topBitmap, 0, 0, topBitmap.getWidth(), topBitmap.getHeight(), rmtx, true);
	        
	        // 阴影；
			Paint pt = new Paint();
			pt.setAntiAlias(true);
			pt.setFilterBitmap(true);
			pt.setDither(true);
			// An outer blur of radius 1 gives each piece a thin halo; extractAlpha returns that
			// alpha-only image and writes its position relative to the piece into offset.
			BlurMaskFilter blurerMsf = new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.OUTER);
			Paint mask = new Paint();
			mask.setMaskFilter(blurerMsf);
			int offset[] = new int[2];
			Bitmap cornershadowBitmap = cornerBitmap1.extractAlpha(mask, offset).copy(Config.ALPHA_8, true);
			// 角1
			canvas.save();
			canvas.save();
			canvas.drawBitmap(cornerBitmap1, new Matrix(), paint);
			canvas.drawBitmap(cornershadowBitmap, 
					new Rect(-offset[0], -offset[1], cornershadowBitmap.getWidth()+offset[0], cornershadowBitmap.getHeight()+offset[1]), 
					new RectF(0,0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight()), pt);
			canvas.restore();
			releaseBitmap(cornershadowBitmap);
			// 顶部
			int siuW = topBitmap.getWidth();
			float topW = w-cornerBitmap2.getWidth()*2;
			// Unlike changeRim this rounds up and shrinks tiles to fit, e.g. a 560 px run with 60
			// px tiles gives 10 tiles of 56 px; the bottom strip reuses topNum and fSiuW.
			int topNum = (int)Math.ceil(topW/siuW);			
			float fSiuW = topW/topNum;
			Bitmap shadowtopBitmap = topBitmap.extractAlpha(mask, offset).copy(Config.ALPHA_8, true);
			for (int x=0; x<topNum; x++){				
				canvas.save();
				canvas.translate(cornerBitmap2.getWidth()+x*fSiuW, 0);
				canvas.drawBitmap(topBitmap, null, new RectF(0, 0, fSiuW, topBitmap.getHeight()), paint);
				canvas.drawBitmap(shadowtopBitmap, 
						new Rect(-offset[0], -offset[1], shadowtopBitmap.getWidth()+offset[0], shadowtopBitmap.getHeight()+offset[1]), 
						new RectF(0,0, fSiuW, topBitmap.getHeight()), pt);
				canvas.restore();
			}
			// Each shadow bitmap is recycled as soon as its strip or corner has been drawn,
			// keeping only one alive at a time.
			releaseBitmap(shadowtopBitmap);
			// 角2
			Bitmap cornershadowBitmap2 = cornerBitmap2.extractAlpha(mask, offset).copy(Config.ALPHA_8, true);
			canvas.save();
			canvas.translate(w-cornerBitmap2.getWidth(), 0);
			canvas.drawBitmap(cornerBitmap2, new Matrix(), paint);
			canvas.drawBitmap(cornershadowBitmap2, 
					new Rect(-offset[0], -offset[1], cornershadowBitmap2.getWidth()+offset[0], cornershadowBitmap2.getHeight()+offset[1]), 
					new RectF(0,0, cornerBitmap2.getWidth(), cornerBitmap2.getHeight()), pt);
			canvas.restore();
			releaseBitmap(cornershadowBitmap2);
			// 侧边
			int siuH = rightBitmap.getHeight();
			float sideH = h-cornerBitmap2.getWidth()*2;
			int rightNum = (int)Math.ceil(sideH/siuH);			
			float fSiuH = sideH/rightNum;
			Bitmap shadowrightBitmap = rightBitmap.extractAlpha(mask, offset).copy(Config.ALPHA_8, true);
			for (int y=0; y<rightNum; y++){				
				canvas.save();
				canvas.translate(w-rightBitmap.getWidth(), cornerBitmap1.getHeight()+y*fSiuH);
				canvas.drawBitmap(rightBitmap, null, new RectF(0, 0, rightBitmap.getWidth(), fSiuH), paint);
				canvas.drawBitmap(shadowrightBitmap, 
						new Rect(-offset[0], -offset[1], shadowrightBitmap.getWidth()+offset[0], shadowrightBitmap.getHeight()+offset[1]), 
						new RectF(0,0, rightBitmap.getWidth(), fSiuH), pt);
				canvas.restore();
			}
			releaseBitmap(shadowrightBitmap);
			// 角3
			Bitmap cornershadowBitmap3 = cornerBitmap3.extractAlpha(mask, offset).copy(Config.ALPHA_8, true);
			canvas.save();
			canvas.translate(w-cornerBitmap3.getWidth(), h-cornerBitmap3.getHeight());
			canvas.drawBitmap(cornerBitmap3, new Matrix(), paint);
			canvas.drawBitmap(cornershadowBitmap3, 
					new Rect(-offset[0], -offset[1], cornershadowBitmap3.getWidth()+offset[0], cornershadowBitmap3.getHeight()+offset[1]), 
					new RectF(0,0, cornerBitmap3.getWidth(), cornerBitmap3.getHeight()), pt);
			canvas.restore();
			releaseBitmap(cornershadowBitmap3);
			// 底部
			Bitmap shadowbottomBitmap = bottomBitmap.extractAlpha(mask, offset).copy(Config.ALPHA_8, true);
			for (int x=0; x<topNum; x++){				
				canvas.save();
				canvas.translate(cornerBitmap3.getWidth()+x*fSiuW, h-bottomBitmap.getHeight());
				canvas.drawBitmap(bottomBitmap, null, new RectF(0, 0, fSiuW, bottomBitmap.getHeight()), paint);
				canvas.drawBitmap(shadowbottomBitmap, 
						new Rect(-offset[0], -offset[1], shadowbottomBitmap.getWidth()+offset[0], shadowbottomBitmap.getHeight()+offset[1]), 
						new RectF(0,0, fSiuW, bottomBitmap.getHeight()), pt);
				canvas.restore();
			}
			releaseBitmap(shadowbottomBitmap);
			// 角4
			Bitmap cornershadowBitmap4 = cornerBitmap4.extractAlpha(mask, offset).copy(Config.ALPHA_8, true);
			canvas.save();
			canvas.translate(0, h-cornerBitmap1.getHeight());
			canvas.drawBitmap(cornerBitmap4, new Matrix(), paint);
			canvas.drawBitmap(cornershadowBitmap4, 
					new Rect(-offset[0], -offset[1], cornershadowBitmap4.getWidth()+offset[0], cornershadowBitmap4.getHeight()+offset[1]), 
					new RectF(0,0, cornerBitmap4.getWidth(), cornerBitmap4.getHeight()), pt);
			canvas.restore();
			releaseBitmap(cornershadowBitmap4);
			// 侧边
			Bitmap shadowleftBitmap = leftBitmap.extractAlpha(mask, offset).copy(Config.ALPHA_8, true);
			for (int y=0; y<rightNum; y++){				
				canvas.save();
				canvas.translate(0, cornerBitmap1.getHeight()+y*fSiuH);
				canvas.drawBitmap(leftBitmap, null, new RectF(0, 0, leftBitmap.getWidth(), fSiuH), paint);
				canvas.drawBitmap(shadowleftBitmap, 
						new Rect(-offset[0], -offset[1], shadowrightBitmap.getWidth()+offset[0], shadowrightBitmap.getHeight()+offset[1]), 
						new RectF(0,0, leftBitmap.getWidth(), fSiuH), pt);
				canvas.restore();
			}
			canvas.restore();
		}
		// Ratio of export width to view width, e.g. 384/480 = 0.8, passed to each photo view so it
		// draws at the export scale.
		float sizeRate = (float)bmp.getWidth()/getWidth();
		for (int i=0; i<container.getChildNum(); i++) {
			STapImageView v = container.getChild(i);
			v.createResultPic(sizeRate, canvas);
		}
		// 去除透明部分
		canvas.save();
        Paint paint = new Paint();
        // With DST_ATOP and an opaque source, result alpha becomes fully opaque and existing
        // colors stay, so only transparent pixels such as those cut by the rim turn white.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        paint.setColor(Color.WHITE);
        canvas.drawRect(new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), paint);
        canvas.restore();
        System.gc();
	}
	
	private void releaseBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()){
			bmp.recycle();
		}
	}
	
	/**
	 * Reads and decodes an asset by path; a failed open is printed and the stream stays null, and
	 * the decoded bitmap is returned as is, null if decoding fails.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = mContext.getAssets();
		
		InputStream istr = null;
		try {
			istr = assetManager.open(strName);            // 从assets文件夹得到输入流，参数是图片的文件名
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Bitmap bitmap = BitmapFactory.decodeStream(istr);      // 得到Bitmap对象
		try {
			if (istr != null) {
				istr.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

}
