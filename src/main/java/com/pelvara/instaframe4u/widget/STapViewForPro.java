/*
 * Shows one photo as a cell of a frame layout: the picture sits in an inner ImageView whose image
 * matrix places it, clipped to a rectangle or to a rounded rectangle with the parent frame's
 * corner radius. Touches on the cell drag the picture or, after the rotate button is pressed,
 * rotate and scale it about the cell centre, and quick taps open a photo dialog. Bitmaps are
 * decoded on worker threads and handed back through Handlers, or taken from the parent's per-index
 * CustomBitmap store when the cell is laid out. viewResetMatrix or viewResetMatrixm sets the
 * matrix and builds the bounds arrays that hit testing reads, and createResultPic paints the cell
 * into a scaled output canvas.
 */
package com.pelvara.instaframe4u.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.pelvara.instaframe4u.common.service.BaseImageService;
import com.pelvara.instaframe4u.common.struct.TPSize.TPImageSize;
import com.pelvara.instaframe4u.data.CustomBitmap;
import com.pelvara.instaframe4u.data.PhotoInfo;
import com.pelvara.instaframe4u.util.MathUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import magick.MagickException;
import magick.MagickImage;
import magick.PixelPacket;
import magick.QuantizeInfo;
import magick.util.MagickBitmap;

public class STapViewForPro extends FrameLayout implements View.OnTouchListener {

    /**
     * Pulsing scale animation that addTipImage starts on tipImg.
     */
    Animation anim;
    /**
     * Its dispatchTouchEvent override below turns a press on the button into rotate-and-scale
     * mode.
     */
    public  Button rotateBtn;
    public ImageView controlView;
    public int mFrameWidth;
    public int mFrameHeight;
    /**
     * Rebuilt from savedMatrix on every move and pushed to controlView with setImageMatrix.
     */
    public Matrix matrix = new Matrix();	// 当前图像的Matrix
    /**
     * Snapshot taken at ACTION_DOWN and after each gesture; moves are applied to a copy of it, so
     * one gesture never compounds on itself. createResultPic also draws from it.
     */
    public Matrix savedMatrix = new Matrix();
    private STapViewForPro selfView;
    private Context mContext;
    public ImageView selectImg;
    public Rect borderRect;
    PointF borderCenter;
    /**
     * Half the cell's laid-out size, set in onLayout; rotate-and-scale gestures pivot here and
     * measure finger distance from here.
     */
    private int centerX;
    private int centerY;
    /**
     * Pivot for the finger angle in rotate mode, set to the cell centre at ACTION_DOWN.
     */
    private float rotateX;
    private float rotateY;
    /**
     * Subtracted from touch y before hit testing and used as the top margin of controlView.
     */
    int topViewHeight;
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOMANDROTATE = 2;
    /**
     * Goes from NONE to DRAG when a press lands on the picture, to ZOOMANDROTATE when the rotate
     * button is pressed, and back to NONE on release or a second finger.
     */
    public int mode = NONE;//处理移动事件状态
    public String picPath;
    Path drawPath = new Path();
    /**
     * Position of the last ACTION_DOWN, the origin for drag offsets and for tap detection.
     */
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger distance from the cell centre at the start of a rotate gesture; the scale applied on
     * a move is the current distance divided by this.
     */
    float oldDist = 1f;
    public Bitmap oBitmap = null;// 原图
    private Integer rBitmapId = null;// 旋转按钮的背景资源
    boolean bSelected;
    /**
     * Nine points as 18 floats: the four corners and four edge midpoints clockwise from the
     * top-left, then the centre. initialsrcPs holds them in bitmap pixels, dstPs holds them mapped
     * through matrix.
     */
    private float [] srcPs;
    private float [] dstPs;
    /**
     * Finger angle in degrees at the previous event; each move adds the change since then to
     * rotateAngle.
     */
    private double prevAng = 0;
    private float rotateAngle = 0;
    /**
     * Axis-aligned bounds of the mapped bitmap, refreshed on release and copied into srcRect.
     */
    private RectF destRect;
    private FrameView parent;
    /**
     * initSrcRect stays at the bitmap's own bounds; srcRect starts there and later holds the
     * mapped bounds that isInRect tests.
     */
    private RectF initSrcRect;
    private RectF srcRect;
    private float[] initialsrcPs;
    /**
     * EXIF orientation of the loaded photo; viewResetMatrix turns the picture for values 3, 6 and
     * 8 and leaves any other value unturned.
     */
    private int pInitOritation;
    private boolean bShowTip;

    List<PointF> boundpoints=new ArrayList<PointF>();
    List<PointF> cacuBoundpoints=new ArrayList<PointF>();
    boolean bFirstInitial=true;
    /**
     * True when the cell was already selected at the end of the previous gesture; only then does a
     * quick tap on a loaded picture open the photo dialog.
     */
    boolean bUpSelected=false;
    /**
     * Clears no flags and adds anti-aliasing and bitmap filtering to any canvas it is set on.
     */
    PaintFlagsDrawFilter  pfd=new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

    /**
     * Builds the child views and registers this view as its own touch listener. The image is not
     * loaded here: onLayout loads it once the parent reports its data ready, and bresume picks
     * restoring a stored matrix over refitting on that first load.
     */
    @SuppressLint("NewApi")
	public STapViewForPro(Context context,String originbitmapPath, Integer r_id, List<PointF> points, Rect rect,
			FrameView frame, boolean bresume, boolean bshowtip) {
        super(context);
        // Canvas.clipPath, which both draw paths use, is not supported by hardware acceleration
        // before API 18, so drawing is forced into a software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        bShowTip = bshowtip;
        imageService = new BaseImageService(context);
        bmatrixResume = bresume;
        mContext = context;
        this.parent=frame;
        selfView = this;
        picPath = originbitmapPath;
        rBitmapId = r_id;
        boundpoints=points;
        borderRect=rect;
        drawPath=new Path();
        bSelected=false;
		// 35dp square; setViewWidget replaces these params to put the button at the bottom-right
		// corner.
		FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(dipToPx(
				mContext, 35), dipToPx(mContext, 35));
		blp.gravity = Gravity.LEFT | Gravity.TOP;
		// Any touch reaching the button hides and disables it and sets ZOOMANDROTATE. Returning
		// false leaves the event unconsumed, so the FrameLayout hands the same gesture to its own
		// onTouch, which then starts rotate-and-scale at ACTION_DOWN.
		rotateBtn = new Button(mContext) {
			public boolean dispatchTouchEvent(MotionEvent event) {
				rotateBtn.setVisibility(View.GONE);
				rotateBtn.setEnabled(false);
				mode = ZOOMANDROTATE;
				return false;
			}
		};
        addView(rotateBtn, blp);
        selectImg=new ImageView(mContext);
        selectImg.setVisibility(View.GONE);
        addView(selectImg);
        // Must come after rotateBtn exists, since it restyles and moves the button.
        setViewWidget();
        // A FrameLayout skips onDraw by default; this enables the gray clipped background drawn in
        // onDraw.
        setWillNotDraw(false);
        this.setOnTouchListener(this);
    }
    public void setBorderCenter(PointF pp){
    	this.borderCenter=pp;
    }
	/**
	 * Paints this cell into an output canvas scaled by f. It translates to the cell's position
	 * times f, clips to the cell shape at f times its size, fills light gray and draws the bitmap
	 * through a copy of savedMatrix. Example: f = 2 and a cell at left 100 draws from x = 200 with
	 * a clip twice as wide. The canvas state is restored, so cells can be painted one after
	 * another.
	 */
	public void createResultPic(float f, Canvas cv) {
		cv.save();
		cv.translate(this.getLeft() * f, this.getTop() * f);
		Matrix omatrix = new Matrix(this.savedMatrix);
		RectF rect = new RectF(0, 0, getWidth() * f, getHeight() * f);
		int corner = (int) parent.getCorner();
		Path path = new Path();
		if (corner != 0) {

			path.addRoundRect(rect, corner, corner, Direction.CW);
			cv.clipPath(path);
		} else {
			path.addRect(rect, Direction.CW);
			cv.clipPath(path);
		}
		path.close();
		cv.clipPath(path);
		// Scaling about the origin after the cell's matrix turns view pixels into output pixels,
		// matching the translated clip.
		omatrix.postScale(f, f, 0, 0);
		cv.drawColor(Color.LTGRAY);
		if (oBitmap != null) {
			cv.drawBitmap(oBitmap, omatrix, null);
		}
		cv.restore();
	}
    /**
     * Stores the cell size and centre on every layout and, while no bitmap is held and the parent
     * reports its data loaded, fetches this cell's bitmap from the parent.
     */
    @Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        mFrameWidth=right-left;
        mFrameHeight=bottom-top;
    	centerX = mFrameWidth/2;
    	centerY = mFrameHeight/2;
        if(oBitmap==null&&parent.dataLoadFiished){
        	 // The tag, parsed as an integer and taken modulo 20000, is the key into the parent's
        	 // bitmap store; a tag that is not a number throws here.
        	 int index=Integer.parseInt(this.getTag().toString())%20000;
         	// bmatrixResume makes only the first load restore saved matrix values; clearing it
         	// makes any later reload refit instead.
         	if(!bmatrixResume){
         		setFileAndLoadPicture(index);
         	}else{
         		setFileAndLoadPicturem(index);
         		bmatrixResume=false;
         	}
        }
    }
    /**
     * 初始化子视图
     */
	private void setViewWidget() {
		// controlView draws the photo through its image matrix, clipped to the same shape as the
		// cell, and while bSelected is set outlines that shape with a 5dp red stroke. The picture
		// is drawn only when oBitmap is non-null, so an empty cell shows the gray background from
		// onDraw.
		controlView = new ImageView(mContext) {
			protected void onDraw(Canvas cv) {
				cv.save();
				cv.setDrawFilter(pfd);
				if (cv != null && controlView != null) {
					RectF rect = new RectF(0, 0,
							getWidth(), getHeight());
					int corner = (int) parent.getCorner();
					Path path = new Path();
					if (corner != 0) {
						path.addRoundRect(rect, corner, corner,
								Direction.CW);
						cv.clipPath(path);
					} else {
						path.addRect(rect, Direction.CW);
						cv.clipPath(path);
					}
					if (oBitmap != null) {
						super.onDraw(cv);
					}
					if (bSelected) {
						Paint paint = new Paint();
						paint.setColor(Color.RED);
						paint.setAntiAlias(true);
						paint.setStyle(Style.STROKE);
						paint.setStrokeWidth(dipToPx(STapViewForPro.this.mContext, 5));
						cv.drawPath(path, paint);
					}
				}
				cv.restore();
			}

		};
		// With the MATRIX scale type, setImageMatrix alone places the picture.
		controlView.setScaleType(ScaleType.MATRIX);
		rotateBtn.bringToFront();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        // Offsets controlView by topViewHeight, the same amount onTouch subtracts from touch y.
        lp.setMargins(0, topViewHeight, 0, 0);
        addView(controlView,lp);
		rotateBtn.setVisibility(View.GONE);
		rotateBtn.setEnabled(false);
		// The resource id is unboxed here, so a null r_id throws.
		rotateBtn.setBackgroundResource(rBitmapId);
        FrameLayout.LayoutParams rotateLP = new FrameLayout.LayoutParams(dipToPx(mContext, 35), dipToPx(mContext, 35));
        // Replaces the top-left params from the constructor: the button sits at the cell's
        // bottom-right corner.
        rotateLP.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        rotateBtn.setLayoutParams(rotateLP);
        // 20dp marker centred in the cell, hidden since construction.
        FrameLayout.LayoutParams selectedLP = new FrameLayout.LayoutParams(dipToPx(mContext, 20), dipToPx(mContext, 20));
        selectedLP.gravity = Gravity.CENTER;
        selectImg.setLayoutParams(selectedLP);
        selectImg.bringToFront();
        rotateAngle=0;
    }

	/**
	 * Set from the constructor's bresume; tells onLayout to restore a stored matrix rather than
	 * refit on the first load.
	 */
	private boolean  bmatrixResume;
    /**
     * Time of the last ACTION_DOWN; a release under 200 ms later that moved at most 10 px counts
     * as a tap.
     */
    long startTime;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The pulsing tip is removed for good on the first touch.
        if (tipImg != null) {
            tipImg.clearAnimation();
            tipImg.setVisibility(View.GONE);
            selfView.removeView(tipImg);
        }
		if(!parent.isFrameEdit()){
	        if(oBitmap!=null){
	            STapViewForPro stapview = (STapViewForPro) v;
	            ImageView view = stapview.controlView;
	            switch (event.getAction() & MotionEvent.ACTION_MASK) { //多点触屏
	                case MotionEvent.ACTION_DOWN:	// 按下
                        startTime = System.currentTimeMillis();
	                    start.set(event.getX(), event.getY());
	                    savedMatrix.set(matrix);
	                    if(mode!=ZOOMANDROTATE){
	                    	  // A press on a cell that is not the parent's selected one clears
	                    	  // bUpSelected, so that first tap only selects it and the dialog
	                    	  // opens on a later tap.
	                    	  if(mode==NONE){
	                    		if(((FrameView)getParent()).selectedId==null||!((FrameView)getParent()).selectedId.equals(getTag().toString()))
	                    			bUpSelected=false;
	        					((FrameView)getParent()).setRotateBtnStatus(getTag().toString());
	        					((FrameView)getParent()).selectedId=getTag().toString();
	                        }
		                    // Cheap check against the axis-aligned bounds first, then the exact
		                    // test against the picture's four mapped corners, which differ from
		                    // the box once the picture is turned.
		                    if (isInRect(event.getX(), event.getY()-topViewHeight)) { //如果点击在图片内
		                        List<PointF> points = new ArrayList<PointF>();
		                        // Even i gives index 0, 4, 8, 12, the corner pairs of dstPs in
		                        // clockwise order. Example: i = 2 gives index 4, the mapped
		                        // top-right corner at dstPs[4], dstPs[5].
		                        for(int i=0;i<8;i++){
		                            if(i%2==0){
		                            	int index=i*2;
		                            	PointF tPoint=new PointF(dstPs[index],dstPs[index+1]);
		                                points.add(tPoint);
		                            }
		                        }
		                        if ( MathUtility.isPointInPolygon(event.getX(), event.getY()-topViewHeight, points)) {
		                            mode = DRAG;	//进入拖拽模式
		                            rotateBtn.setVisibility(View.GONE);
		                        }
		                    }
	                    }else if(mode==ZOOMANDROTATE){	//如果进入旋转缩放模式
	                        // Distance from the cell centre to the press; later moves scale by
	                        // their own distance over this one.
	                        oldDist = spacing(new PointF(centerX, centerY), start);
	                        midPoint(mid, srcRect);
	                        rotateX = centerX;
	                        rotateY = centerY;
	                    }
	                    // Reset per gesture, since each move rotates a copy of savedMatrix by the
	                    // total angle turned since this press.
	                    rotateAngle=0;
	                    // Angle in degrees, from -180 to 180, of the vector from the finger to the
	                    // pivot.
	                    prevAng = Math.atan2(rotateY - event.getY(),rotateX - event.getX()) * 180.0 / Math.PI; 
	                    // Raises the cell above its siblings so the picture being moved draws on
	                    // top.
	                    bringToFront();
	                    break;
	                case MotionEvent.ACTION_UP:	// 抬起
	                // A second finger ends the gesture like a release; later moves then do nothing
	                // because mode is NONE.
	                case MotionEvent.ACTION_POINTER_DOWN:	// 另一触摸点按下时也按抬起处理
	
	                    // The rotate button appears only on a selected cell, once the gesture
	                    // ends.
	                    if (bSelected) {
	                        rotateBtn.setVisibility(View.VISIBLE);
	                        rotateBtn.setEnabled(true);
	                        rotateBtn.bringToFront();
	                    }
	                    // Maps the bitmap bounds and the nine points through the final matrix so
	                    // the next press hit-tests the picture where it now is. destRect is the
	                    // axis-aligned box around the mapped corners, so after a turn it is larger
	                    // than the picture.
	                    matrix.mapRect(destRect, initSrcRect);
	                    matrix.mapPoints(dstPs, initialsrcPs);
	                    savedMatrix.set(matrix);
	                    srcRect.left = destRect.left;
	                    srcRect.right = destRect.right;
	                    srcRect.top = destRect.top;
	                    srcRect.bottom = destRect.bottom;
	                    // A copy, so later mapping into dstPs leaves srcPs as it is.
	                    srcPs = dstPs.clone();
	                    if (mode == ZOOMANDROTATE) {
	                        oldDist = spacing(new PointF(centerX, centerY), new PointF(event.getX(), event.getY()));
	                    } else {
	                        // Tap test: at most 10 px of travel and under 200 ms. On a cell that
	                        // was already selected it opens the photo dialog for this cell's index
	                        // and makes it the parent's selected cell again.
	                        float dist = spacing(start, new PointF(event.getX(), event.getY()));
	                        if(bUpSelected&&dist<=10&&System.currentTimeMillis()-startTime<200&&this.getTag()!=null){
	        					int index=Integer.parseInt(this.getTag().toString())%20000;
	        					((FrameView)this.getParent()).importIndex=index;
	        					PhotoOprDialog dialog=new PhotoOprDialog(mContext,this,true);
	        					dialog.show();
	        					((FrameView)this.getParent()).setRotateBtnStatus(getTag().toString());
	        					((FrameView)this.getParent()).selectedId=getTag().toString();
	        	             }  
	                    }
	                    mode = NONE;
	                    // Carries this gesture's selection forward, so the next quick tap on the
	                    // same selected cell counts.
	                    if(bSelected){
	                    	bUpSelected=true;
	                    }else{
	                	   bUpSelected=false;
	                    }
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    // Drag: the offset from the press applied to the snapshot. Example: press
	                    // at (100, 100) and finger now at (130, 90) move the picture 30 right and
	                    // 10 up from where it was at the press.
	                    if (mode == DRAG) {	
	                        matrix.set(savedMatrix);
	                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
	                    } else if (mode == ZOOMANDROTATE) { 	
	                        matrix.set(savedMatrix);
	                        double ang = Math.atan2(rotateY - event.getY(),rotateX - event.getX()) * 180.0 / Math.PI; 
	                        rotateAngle+=(ang-prevAng); 
	                        matrix.postRotate(rotateAngle, rotateX, rotateY);
	                        prevAng = ang;
	                        float newDist = spacing(new PointF(centerX, centerY), new PointF(event.getX(), event.getY()));
	                        // Scaling stops within 10 px of the centre, where a tiny distance
	                        // would shrink the picture toward nothing.
	                        if (newDist > 10f) {
	                            float f = newDist / oldDist;
	                            matrix.postScale(f, f, centerX, centerY);
	                        }
	                    }
	                    break;
	            }
	            view.setImageMatrix(matrix);
	        }else{
	            // Empty cell: a quick tap opens the photo dialog with false instead of true and
	            // sets the parent's selectedId to this cell.
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {
	                case MotionEvent.ACTION_DOWN:
	                    startTime = System.currentTimeMillis();
	                    start.set(event.getX(), event.getY());
	                    break;
	                case MotionEvent.ACTION_UP:
	                    PointF moveEnd= new PointF(event.getX(), event.getY());
	                    float dist = spacing(start, moveEnd);
	                    if(dist<=10&&System.currentTimeMillis()-startTime<200&&this.getTag()!=null){
	    					int index=Integer.parseInt(this.getTag().toString())%20000;
	    					((FrameView)this.getParent()).importIndex=index;
	    					PhotoOprDialog dialog=new PhotoOprDialog(mContext,this,false);
	    					dialog.show();
	    					((FrameView)this.getParent()).setRotateBtnStatush(getTag().toString());
	    					((FrameView)this.getParent()).selectedId=getTag().toString();
	    	             }
	                    break;
	             }
	        }
		}
        return true;
    }

    /**
     * Euclidean distance between the two points.
     */
    private float spacing(PointF center, PointF newp) {
        float x = center.x - newp.x;
        float y = center.y - newp.y;
        return FloatMath.sqrt(x * x + y * y);
    }
    private void midPoint(PointF point, RectF rectF) {
        point.set((rectF.left + rectF.right) / 2, (rectF.top + rectF.bottom) / 2);
    }

    /**
     * Inclusive test against srcRect, which holds the bitmap's own bounds after viewResetMatrix
     * and the mapped bounds after each release or viewResetMatrixm.
     */
    private boolean isInRect(float x, float y) {
        return x >= srcRect.left && x <= srcRect.right && y >= srcRect.top & y <= srcRect.bottom;
    }
	
	/**
	 * dip转为PX
	 */
	public static int dipToPx(Context context, int dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel. Example: 35dp at density 1.5
		// gives 52.5 + 0.5 = 53.
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5);
	}
	
	/**
	 * 获取视图中的原图
	 */
	public Bitmap getOriBitmap(){
		return oBitmap;
	}

	/**
	 * 在视图中导入图片
	 */
	public void setOriBitmap(Bitmap oBitmap) {
		// Swaps the picture only; the current matrix and hit-test bounds are kept, so a picture of
		// another size is placed by the old matrix.
		this.oBitmap = oBitmap;
	    controlView.setImageBitmap(oBitmap);
	}

	/**
	 * Copies the caller's matrix rather than keeping it; controlView shows it only after the next
	 * setImageMatrix.
	 */
	public void setViewMatrix(Matrix tmatrix) {
		matrix= new Matrix(tmatrix);
		savedMatrix=new Matrix(tmatrix);
	}

	/**
     * 获取照片的位置
     */
    public List<PointF> getPoints(){
		return boundpoints;
    }

    /**
     * Selection controls the red outline drawn by controlView and whether a release shows the
     * rotate button.
     */
    public void setSelecte(boolean selected){
    	this.bSelected=selected;
    	invalidate();
    }
    public boolean getSelecte(){
     	return this.bSelected;
     }
	@Override
    protected void onDraw(Canvas cv) {
        Paint p= new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.LTGRAY);
        cv.save();
        cv.setDrawFilter(pfd);
        RectF rect=new RectF(0,0,this.getWidth(),this.getHeight());
        int corner = (int) parent.getCorner();
        if(corner!=0){
        	Path path = new Path();
        	path.addRoundRect(rect, corner, corner, Direction.CW);
            cv.clipPath(path);
        	cv.drawPath(path, p);
        }else{
        	Path path = new Path();
        	path.addRect(rect, Direction.CW);
            cv.clipPath(path);
        	cv.drawRect(rect, p);
        }
        super.onDraw(cv);
      	cv.restore();
    }
    
    //初始化matrix矩阵
    public void viewResetMatrix(){//实现图片自动居中功能
    	// Fits the picture to fill the cell and centres it, after turning it upright from its EXIF
    	// orientation, then rebuilds every bounds array from the bitmap's size. Needs the cell
    	// size from onLayout and a non-null oBitmap.
    	matrix = new Matrix();
    	savedMatrix=new Matrix();
    	int picWidth = oBitmap.getWidth();
        int picHeight = oBitmap.getHeight();
        // EXIF orientation 6 means rotate 90° (3: 180°, 8: 270°), about the bitmap centre. For 6
        // and 8 width and height swap, and the shift brings the top-left back to the origin.
        // Example: a 400x300 bitmap spans x 50..350, y -50..350 after the turn. dx = -50 and
        // dy = 50 move it to 0..300, 0..400.
        if (pInitOritation == 6) { // 如果图片是竖直方向
           matrix.postRotate(90, (float) (picWidth * 1.0 / 2), (float) (picHeight * 1.0 / 2));
           picWidth=oBitmap.getHeight();
           picHeight=oBitmap.getWidth();
           float dx=(picWidth-picHeight)/2.0f;
           float dy=(picHeight-picWidth)/2.0f;
           matrix.postTranslate(dx, dy); 
        } else if (pInitOritation == 3) {
           matrix.postRotate(180, (float) (picWidth * 1.0 / 2), (float) (picHeight * 1.0 / 2));
        } else if (pInitOritation == 8) { // 如果图片是横向显示
           matrix.postRotate(270, (float) (picWidth * 1.0 / 2), (float) (picHeight * 1.0 / 2));
           picWidth=oBitmap.getHeight();
           picHeight=oBitmap.getWidth();
           float dx=(picWidth-picHeight)/2.0f;
           float dy=(picHeight-picWidth)/2.0f;
           matrix.postTranslate(dx, dy); 
        }
      
        
        //计算比例
        float sx = (float) (mFrameWidth * 1.0 / (picWidth));// 得到截图框的宽度和高度与要显示的图片宽度高度的比例
        float sy = (float) (mFrameHeight * 1.0 / (picHeight));
        float sf = 0.0f;
        
        // The larger scale covers the cell: picHeight * sx >= mFrameHeight holds exactly when sx
        // >= sy, so the first test passes only when the two are equal. Example: cell 300x200 and
        // picture 600x300 give sx = 0.5 and sy ≈ 0.667; 300 * 0.5 = 150 < 200, so sf = sy and the
        // picture becomes 400x200.
        if ((picHeight * sx) >= mFrameHeight && (picWidth * sy) >= mFrameWidth) {// 如果两种缩放比例都能填满截图框
           if (Math.abs(sx - 1) <= Math.abs(sy - 1)) {// 如果图片在X轴方向缩放比例接近1，固定X轴方向
              sf = sx;
           } else {// 如果图片在Y轴方向缩放比例接近1，固定Y轴方向
              sf = sy;
           }
        } else if ((picHeight * sx) >= mFrameHeight){// 按X轴比例缩放能填满截图框
           sf = sx;
        }else{// 否则按Y轴比例缩放
           sf = sy;
        }
        // 缩放并居中
        matrix.postScale(sf, sf);
        float changePicWidth = picWidth * sf;
        float changePicHeight = picHeight * sf;
        // Centring shift is half the overflow on each axis. In the example above ddx = (400 - 300)
        // / 2 = 50 and ddy = 0, so the picture moves 50 px left.
        float ddx = (changePicWidth - mFrameWidth) / 2.0f;
        float ddy = (changePicHeight - mFrameHeight) / 2.0f;
        matrix.postTranslate(-ddx, -ddy);
    controlView.setImageMatrix(matrix);

    savedMatrix.set(matrix);
    
    //记录初始的SRC点用于还原
    srcRect=new RectF(0,0,oBitmap.getWidth(),oBitmap.getHeight());
    initSrcRect=new RectF(0,0,oBitmap.getWidth(),oBitmap.getHeight());
    // Sizes are halved by integer division, so a width of 401 puts the midpoints at x = 200.
    initialsrcPs=new float[]{
			0, 0,
			oBitmap.getWidth() / 2, 0,
			oBitmap.getWidth(), 0,
			oBitmap.getWidth(), oBitmap.getHeight() / 2,
			oBitmap.getWidth(), oBitmap.getHeight(),
			oBitmap.getWidth() / 2, oBitmap.getHeight(),
			0, oBitmap.getHeight(),
			0, oBitmap.getHeight() / 2,
			oBitmap.getWidth() / 2, oBitmap.getHeight() / 2
	};
    // Clones keep initialsrcPs untouched when dstPs is later mapped in place.
    srcPs=initialsrcPs.clone();
    dstPs = srcPs.clone();
    destRect = new RectF();
    }
    /**
     * Restores a stored matrix from its values instead of fitting; Matrix.setValues needs at least
     * nine. The bounds and points are mapped straight away, so hit testing matches the restored
     * position before any touch.
     */
    public void viewResetMatrixm(float[] values) {
		matrix =new Matrix();
		matrix.setValues(values);
	    srcRect=new RectF(0,0,oBitmap.getWidth(),oBitmap.getHeight());
	    initSrcRect=new RectF(0,0,oBitmap.getWidth(),oBitmap.getHeight());
	    initialsrcPs=new float[]{
				0, 0,
				oBitmap.getWidth() / 2, 0,
				oBitmap.getWidth(), 0,
				oBitmap.getWidth(), oBitmap.getHeight() / 2,
				oBitmap.getWidth(), oBitmap.getHeight(),
				oBitmap.getWidth() / 2, oBitmap.getHeight(),
				0, oBitmap.getHeight(),
				0, oBitmap.getHeight() / 2,
				oBitmap.getWidth() / 2, oBitmap.getHeight() / 2
		};
	    srcPs=initialsrcPs.clone();
	    dstPs = srcPs.clone();
	    destRect = new RectF();
	    matrix.mapRect(destRect, initSrcRect);
	    matrix.mapPoints(dstPs, initialsrcPs);
	    savedMatrix = new Matrix();
        srcRect.left = destRect.left;
        srcRect.right = destRect.right;
        srcRect.top = destRect.top;
        srcRect.bottom = destRect.bottom;
        srcPs = dstPs.clone();
		controlView.setImageMatrix(matrix);
		savedMatrix.set(matrix);
	}
    //为相框填写图片
    public void setFileAndLoadPicture(final String path){
    	Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The bitmap decoded by the worker below is taken here, on the UI thread, together
				// with its matrix and bounds.
				if(msg.obj != null){
					oBitmap = (Bitmap) msg.obj;
				}
  					try {
  						// EXIF is read even when no bitmap arrived; a failed read keeps the
  						// previous orientation, and a missing tag gives 0, which turns nothing.
  						ExifInterface exif = new ExifInterface(path);
  				           pInitOritation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
  					} catch (IOException e) {
  						e.printStackTrace();
  					}
				if(oBitmap!=null){
    		         controlView.setImageBitmap(oBitmap);
                    controlView.setBackgroundColor(Color.TRANSPARENT);
		            if(oBitmap!=null)
			             viewResetMatrix();
    			}
			}
    	};
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap bitmap = null;
				if(imageService.checkPicture(path)){
		           	//图片路径解析处理
		    		TPImageSize mTPImageSize = imageService.getScaleSize(path,640);
		    		if(mTPImageSize!=null){
	  					try {
	  						bitmap = imageService.decodeImageFile(path,mTPImageSize);
							handler.sendMessage(handler.obtainMessage(0, bitmap));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
    				}else{
    					//读取原图
    	   	           if (path != null && !path.equals("")) {
    	    				BitmapDrawable bitmapDrawable = (BitmapDrawable) Drawable.createFromPath(path);
    	    				if(bitmapDrawable!=null){
    	    				bitmap = bitmapDrawable.getBitmap();
    	    				}
    					}
    	   	           // A message is posted even when nothing was decoded. The handler then keeps
    	   	           // the cell's current bitmap.
    	   	           handler.sendMessage(handler.obtainMessage(0, bitmap));
    				}
				}
			}
		}).start();
   }
    
    BaseImageService imageService;
    /**
     * Same load as the path version, but a decoded bitmap is also stored in the parent under this
     * cell's index with its orientation, path and image id, where setFileAndLoadPicture(int),
     * setFileAndLoadPicturem and setEffect later look it up.
     */
    public void setFileAndLoadPicture(final PhotoInfo info){
    	Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The bitmap decoded by the worker below is taken here, on the UI thread, together
				// with its matrix and bounds.
				if(msg.obj != null){
					oBitmap = (Bitmap) msg.obj;
				}
  					try {
						ExifInterface exif = new ExifInterface(info.getPicPath());
						pInitOritation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
  					} catch (IOException e) {
  						e.printStackTrace();
  					}
				if(oBitmap!=null){
    		         controlView.setImageBitmap(oBitmap);
   	     			// The index is built from the tag as in onLayout, so relayout finds this entry
   	     			// again.
   	     			int index=Integer.parseInt(selfView.getTag().toString())%20000;
						CustomBitmap customBitmap = new CustomBitmap(oBitmap, pInitOritation, index,info.getPicPath(),null,info.getImgId());
						// 保存到父视图
						parent.setViewBitmap(index, customBitmap);
                    controlView.setBackgroundColor(Color.TRANSPARENT);
		            if(oBitmap!=null){
			             viewResetMatrix();
		             }
    			}
			}
    	};
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap bitmap = null;
				if(imageService.checkPicture(info.getPicPath())){
		           	//图片路径解析处理
		    		TPImageSize mTPImageSize = imageService.getScaleSize(info.getPicPath(),640);
		    		if(mTPImageSize!=null){
	  					try {
	  						bitmap = imageService.decodeImageFile(info.getPicPath(),mTPImageSize);
							handler.sendMessage(handler.obtainMessage(0, bitmap));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
		    		handler.sendMessage(new Message());
    				}else{
    					//读取原图
    	   	           if (info.getPicPath() != null && !info.getPicPath().equals("")) {
    	    				BitmapDrawable bitmapDrawable = (BitmapDrawable) Drawable.createFromPath(info.getPicPath());
    	    				if(bitmapDrawable!=null){
    	    				bitmap = bitmapDrawable.getBitmap();
    	    				}
    					}
    	   	           handler.sendMessage(handler.obtainMessage(0, bitmap));
    				}
				}
			}
		}).start();
   }
    /**
     * Takes the bitmap and orientation the parent already holds for index, with no decoding, and
     * refits it; with no entry the cell is cleared. Each call counts the parent's pending counter
     * down by one, and the call that brings it to exactly zero, when the parent has a parent,
     * redraws the view two levels up and calls frameChangeFinished.
     */
    public void setFileAndLoadPicture(int index){
		CustomBitmap cBitmap=parent.getViewBitmap(index);
      	if(cBitmap!=null&&cBitmap.getBitmap()!=null){
      		oBitmap=cBitmap.getBitmap();
              pInitOritation=cBitmap.getmOritation();
	         controlView.setImageBitmap(oBitmap);
			controlView.setBackgroundColor(Color.TRANSPARENT);
	    		viewResetMatrix();
      	}else{
      		oBitmap=null;
	        controlView.setImageBitmap(null);
      	}
      	parent.mLeftUpdateImageSize--;
	if (parent.mLeftUpdateImageSize==0&&parent!=null&&parent.getParent()!=null) {
		((View)parent.getParent().getParent()).invalidate();
		parent.frameChangeFinished();
	}
    }
    /**
     * Like setFileAndLoadPicture(int), but places the picture with the stored matrix values
     * instead of refitting.
     */
    public void setFileAndLoadPicturem(int index) {
		CustomBitmap cBitmap = parent.getViewBitmap(index);
		if (cBitmap != null && cBitmap.getBitmap() != null) {
			oBitmap = cBitmap.getBitmap();
			pInitOritation = cBitmap.getmOritation();
			controlView.setImageBitmap(oBitmap);
			controlView.setBackgroundColor(Color.TRANSPARENT);
			viewResetMatrixm(cBitmap.getMatixValues());
		} else {
			oBitmap = null;
			controlView.setImageBitmap(null);
		}
		parent.mLeftUpdateImageSize--;
		if (parent.mLeftUpdateImageSize == 0 && parent != null&& parent.getParent() != null) {
			((View) parent.getParent().getParent()).invalidate();
			parent.frameChangeFinished();
		}
	}
    
    /**
     * Shifts the picture by a fixed offset and commits it to savedMatrix, so the next gesture
     * starts from there; the hit-test bounds are refreshed only at the next release.
     */
    public void moveControlView(float dx, float dy){
    	matrix.postTranslate(dx, dy);
    	savedMatrix.set(matrix);
        controlView.setImageMatrix(matrix);
    }
    
    /**
     * 添加提示图像到当前视图中
     */
    private ImageView tipImg;
    /**
     * Adds a centred tip image and pulses it between full and 80 percent size about its centre,
     * 500 ms per pass, reversing on each of 100 repeats, so 101 passes unless a touch removes it
     * first.
     */
    public void addTipImage(){
    	tipImg = new ImageView(mContext);
    	LayoutParams ttlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	ttlp.gravity = Gravity.CENTER;
    	addView(tipImg,ttlp);

    	anim = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(100);
        anim.setDuration(500);
    	tipImg.startAnimation(anim);
    }

    /**
     * 设置滤镜效果
     */
    public void setEffect(final String effect, 
    		final Handler handler){
    	// Re-decodes the file recorded for this cell in the parent, on a worker thread, so an
    	// effect starts from the source photo and never stacks on an earlier one; the parent must
    	// hold an entry for the index. The result goes into oBitmap from the worker, then message
    	// 0 goes to the caller's handler; afterSetEffect puts it on screen.
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap img = null;
				int index=Integer.parseInt(selfView.getTag().toString())%20000;
			   	String imgPath =parent.getViewBitmap(index).getFilePath();
		    	//图片路径解析处理
		    	TPImageSize mTPImageSize = imageService.getScaleSize(imgPath,640);
		    	if(mTPImageSize!=null){
					try {
						img = imageService.decodeImageFile(imgPath,mTPImageSize);
					} catch (Exception e) {
					}
				}else{
					//读取原图
					BitmapDrawable bitmapDrawable = (BitmapDrawable) Drawable.createFromPath(imgPath);
					if(bitmapDrawable!=null) img = bitmapDrawable.getBitmap();
				}
		    	if(img == null){
		    		// The source could not be decoded: the cell keeps its picture.
		    		handler.sendEmptyMessage(0);
		    		return;
		    	}
		    	oBitmap = img;
				// Normal keeps the freshly decoded photo, and an effect name matching no branch
				// does the same.
				if (effect.equals("Normal")) {
					// 原图不做处理
				} else if (effect.equals("Gray")) {
		        	Log.d("debug-test", "bitmap before Size:"+ oBitmap.getWidth()+ "," + oBitmap.getHeight());
		        	// Quantizes to 256 colours in the colorspace chosen by setColorspace(2); on a
		        	// MagickException oBitmap keeps the decoded photo.
		        	try {
		        		MagickImage m =MagickBitmap.fromBitmap(oBitmap);
		        		m.cloneImage(0,0, true);
		        		QuantizeInfo  quantizeInfo = new QuantizeInfo();
		        		quantizeInfo.setColorspace(2);
		        		quantizeInfo.setNumberColors(256);
		        		quantizeInfo.setTreeDepth(4);
		        		m.quantizeImage(quantizeInfo);
		        		oBitmap = MagickBitmap.ToBitmap(m);
		        		m.destroyImages();
		        		} catch (MagickException mex) {
		        				mex.printStackTrace();
		        				}
				} else if (effect.equals("Relief")) {
					// Quantizes as for Gray, then embosses with radius 0 and sigma 1.1;
					// embossImage returns a new image that replaces m.
					try {
				    MagickImage m =MagickBitmap.fromBitmap(oBitmap);
				    QuantizeInfo  quantizeInfo = new QuantizeInfo();
				    quantizeInfo.setColorspace(2);
				    quantizeInfo.setNumberColors(256);
				    quantizeInfo.setTreeDepth(4);
				    m.quantizeImage(quantizeInfo);
				    m=m.embossImage(0.0,1.1);			
					oBitmap = MagickBitmap.ToBitmap(m);
					m.destroyImages();
					} catch (MagickException mex) {
						mex.printStackTrace();
						}
				} else if (effect.equals("Invert")) {
					// Inverts the colours in place.
					try {
				    MagickImage m =MagickBitmap.fromBitmap(oBitmap);
				    m.negateImage(0);			
					oBitmap = MagickBitmap.ToBitmap(m);
					m.destroyImages();
					} catch (MagickException mex) {
						mex.printStackTrace();
						}
				} else if (effect.equals("Blur")) {
					// Blurs with radius 0 and sigma 5; blurImage returns a new image that replaces
					// m.
					try {
				    MagickImage m =MagickBitmap.fromBitmap(oBitmap);
				    m=m.blurImage(0.0,5.0);				
					oBitmap = MagickBitmap.ToBitmap(m);
					m.destroyImages();
					} catch (MagickException mex) {
						mex.printStackTrace();
						}
				} else if (effect.equals("BlackWhite")) {
					// Quantizes to only two colours, then runs contrastImage(false) in place.
					try {
					    MagickImage m =MagickBitmap.fromBitmap(oBitmap);
					    QuantizeInfo  quantizeInfo = new QuantizeInfo();
					    quantizeInfo.setColorspace(2);
					    quantizeInfo.setNumberColors(2);
					    quantizeInfo.setTreeDepth(4);
					    m.quantizeImage(quantizeInfo);
					    m.contrastImage(false);				
						oBitmap = MagickBitmap.ToBitmap(m);
						m.destroyImages();
					} catch (MagickException mex) {
						mex.printStackTrace();
						}
				} else if (effect.equals("FishEye")) {
		            int w = img.getWidth();
		            int h = img.getHeight();
					int r = Math.min(w, h) / 2;
				} else if (effect.equals("Sketch")) {
				    MagickImage m, m1, m2, m3, m4, m5;
					// From a quantized copy, composites a negated and blurred copy onto another
					// copy, then composites a copy of that result, after transparentImage, back
					// onto it. Every intermediate image is destroyed once the bitmap is made.
					try {
				    m =MagickBitmap.fromBitmap(oBitmap);
				    m1=m.cloneImage(0,0, true);
				    QuantizeInfo  quantizeInfo = new QuantizeInfo();
				    quantizeInfo.setColorspace(2);
				    quantizeInfo.setNumberColors(256);
				    quantizeInfo.setTreeDepth(4);
				    m1.quantizeImage(quantizeInfo);
		        	m2=m1.cloneImage(0,0, true);
		        	m2.negateImage(0);
		        	m2=m2.blurImage(0.0,5.0);
		        	m3=m1.cloneImage(0,0, true);
		        	m3.compositeImage(9,m2,0,0);
		        	m4=m3.cloneImage(0,0, true);
		        	m4.setBackgroundColor(new  PixelPacket(0,0,0,65535));
		        	m4.transparentImage(new PixelPacket(0,0,0,0), 65535);
		        	m5=m3.cloneImage(0,0, true);
		        	m5.compositeImage(38,m4,0,0);
		        	oBitmap = MagickBitmap.ToBitmap(m5);
		        	m.destroyImages();
		        	m1.destroyImages();
		        	m2.destroyImages();
		        	m3.destroyImages();
		        	m4.destroyImages();
					m5.destroyImages();
					
					} catch (MagickException mex) {
						mex.printStackTrace();
						}
				} else if (effect.equals("Cartoon")) {
				    MagickImage m, m1, m2, m3, m4, m5,m6; 
					// Repeats the Sketch steps, then composites that sketch onto a copy of the
					// original whose saturation modulate doubles with 100,200,100, brightness and
					// hue kept.
					try {
				    m =MagickBitmap.fromBitmap(oBitmap);
				    m1=m.cloneImage(0,0, true);
				    QuantizeInfo  quantizeInfo = new QuantizeInfo();
				    quantizeInfo.setColorspace(2);
				    quantizeInfo.setNumberColors(256);
				    quantizeInfo.setTreeDepth(4);
				    m1.quantizeImage(quantizeInfo);
		        	m2=m1.cloneImage(0,0, true);
		        	m2.negateImage(0);
		        	m2=m2.blurImage(0.0,5.0);
		        	m3=m1.cloneImage(0,0, true);
		        	m3.compositeImage(9,m2,0,0);
		        	m4=m3.cloneImage(0,0, true);
		        	m4.setBackgroundColor(new  PixelPacket(0,0,0,65535));
		        	m4.transparentImage(new PixelPacket(0,0,0,0), 65535);
		        	m5=m3.cloneImage(0,0, true);
		        	m5.compositeImage(38,m4,0,0);
		        	m6=m.cloneImage(0,0, true);
		        	m6.modulateImage("100,200,100");
		        	m6.compositeImage(45, m5, 0, 0);
		        	oBitmap = MagickBitmap.ToBitmap(m6);
		        	m.destroyImages();
		        	m1.destroyImages();
		        	m2.destroyImages();
		        	m3.destroyImages();
		        	m4.destroyImages();
					m5.destroyImages();
					m6.destroyImages();
					} catch (MagickException mex) {
						mex.printStackTrace();
						}
				}
				// Sent after every branch, also when a MagickException left the plain decoded
				// photo in oBitmap.
				handler.sendEmptyMessage(0);
			}
		}).start();
    	
    	
    }

    /**
     * Shows the current oBitmap and refits it, dropping any pan, zoom or turn the user made; it
     * touches views, so it belongs on the UI thread.
     */
    public void afterSetEffect(){
    	controlView.setImageBitmap(oBitmap);
    	viewResetMatrix();
    }
}
