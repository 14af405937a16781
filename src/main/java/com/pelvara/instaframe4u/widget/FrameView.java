/*
 * Lays out a collage frame: for each cell of a deep-copied FrameData it creates one STapViewForPro
 * child, places it by multiplying boundary split percentages by the display size and insetting by
 * the gap width, and keeps bitmapList aligned with the children by index so that dragging one cell
 * onto another swaps their pictures. The background is a colour or a tiled asset picture, and
 * changeRim composes it with rotated corner and edge tiles from a rim asset folder into one
 * bitmap, which onLayout rebuilds whenever maskIndex is neither -1 nor 0. getEditImage renders the
 * same design at a fixed export size, adding edge shadows and asking each child to draw its
 * picture. The expected order is a constructor, then didPictureLoadFinished to build the children,
 * then setFrameRatio or the paint setters, which call resetLayout to reposition them.
 */
package com.pelvara.instaframe4u.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.droidfu.support.DisplaySupport;
import com.muxixi.android.commonandroid.widget.DragController;
import com.muxixi.android.commonandroid.widget.DragLayer;
import com.muxixi.android.commonandroid.widget.DragSource;
import com.muxixi.android.commonandroid.widget.MyAbsoluteLayout;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.common.ImageSupport;
import com.pelvara.instaframe4u.common.service.BaseImageService;
import com.pelvara.instaframe4u.data.BackgroundLoader;
import com.pelvara.instaframe4u.data.Boundaries;
import com.pelvara.instaframe4u.data.CustomBitmap;
import com.pelvara.instaframe4u.data.FrameData;
import com.pelvara.instaframe4u.data.FrameRects;
import com.pelvara.instaframe4u.util.MathUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FrameView extends DragLayer {
    /**
     * getEditImage multiplies this by 4/3, so the longer side of an exported image is 480 * 4 / 3
     * = 640 px.
     */
    public static final int IMG_WIDTH_STANDARD = 480;
    private static final String TAG = "FrameView";

    /**
     * Values stored in the public type field by setEditType; TYPE_EDIT enables dragging, TYPE_MOVE
     * gives each child its own touch handling.
     */
    public static int TYPE_MOVE = 0;
    public static int TYPE_EDIT = 1;

    /**
     * Private copy made by deepcopy, so edits to cells or boundaries here leave the caller's
     * FrameData untouched; stays null if the copy throws.
     */
    private FrameData frame;
    /**
     * Children in cell order: entry i matches rectList entry i, bitmapList entry i and the view
     * tag i + 20000.
     */
    private List<STapViewForPro> stapviewContainer;

    /**
     * Length in px given to the longer side of the frame by setFrameRatio.
     */
    private int frameWidth;

    private Context mContext;
    private Paint mPaint = new Paint();
    /**
     * Gap in px around cells: a cell edge on the frame border is inset by the full width, an edge
     * on an inner split by half, so neighbours together also leave one full width between them.
     */
    public float paintWidth;
    /**
     * 20 dip in px; setPaintWidth(int) and getWidthProgress treat it as 100 percent.
     */
    public int maxPaintWidth;
    /**
     * 20 dip in px; the 100 percent value for setPaintCorner and getCornerProgress.
     */
    public int maxPaintCorner;
    public float corner = 0;
    /**
     * One slot per cell, null for a cell without a picture; initialView pads it with nulls up to
     * the cell count and swap exchanges entries.
     */
    public List<CustomBitmap> bitmapList;
    public boolean dataLoadFiished;
    /**
     * Index of the cell highlighted while a drag is in progress, or -1 when none is; the drag
     * listener and the selection resets share it.
     */
    private int lastIndex = -1;
    public boolean mLongClickStartsDrag = false;

    public DragController mDragController;
    private boolean bFrameEdit;

    public int lastSelectIndex;
    public int importIndex;
    /**
     * Number of the rim asset folder "rim/<maskIndex>/" used for the tiles. setStyleColor and
     * setPicture set the background directly when it is 1 and call changeRim otherwise; onLayout
     * and createBackgroundBitmap skip the rim only for -1 and 0.
     */
    private int maskIndex;

    public String[] imagePathArr = { "", "", "", "", "", "", "", "", "" };
    public static String CAMERA_PATH = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
    public String selectedId;
    public int curFrameSize;
    public int mLeftUpdateImageSize;

    /**
     * Offsets subtracted from drag coordinates before hit-testing cell rects; set in onLayout from
     * this view's left and its top plus 50 dip.
     */
    private int mPaddingLeft;
    private int mPaddingTop;

    /**
     * Colour used by changeRim when cacheBackPictures is empty.
     */
    public int cacheBackColor;
    /**
     * Asset name of the tiled background picture; an empty string makes changeRim fill with
     * cacheBackColor instead.
     */
    public String cacheBackPictures = new String();

    BaseImageService imageService;
    public int type;
    ProgressDialog progressBar = null;
    /**
     * Background colour as an ARGB int; the default -1 is 0xFFFFFFFF, opaque white. setPicture
     * stores -999999 here to mark picture mode for createBackgroundBitmap.
     */
    public int colorId = -1;
    /**
     * Frame size in px from the constructor or setFrameRatio; initialView and resetLayout multiply
     * split percentages by these.
     */
    int displayWidth;
    int displayHeight;
    /**
     * On-screen size recorded in onLayout; getEditImage takes the export aspect ratio from it and
     * createBackgroundBitmap the child scale factor.
     */
    int createWidth;
    int createHeight;
    int paddingTop;
    int paddingBottom;
    int paddingLeft;
    int paddingRight;

    /**
     * Draw filter that turns on bitmap filtering and anti-aliasing for the export canvas.
     */
    PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Rim tiles built by setMaskBitmap: cornerBitmap1 is the top-left corner from lt.png and
     * cornerBitmap2 to cornerBitmap4 are its 90, 180 and 270 degree rotations; right and bottom
     * are the left and top tiles rotated 180 degrees.
     */
    Bitmap cornerBitmap1;
    Bitmap topBitmap;
    Bitmap leftBitmap;
    Bitmap cornerBitmap2;
    Bitmap cornerBitmap3;
    Bitmap cornerBitmap4;
    Bitmap rightBitmap;
    Bitmap bottomBitmap;
    /**
     * DST_ATOP paint used by changeRim for rim tiles, set up in the main constructor.
     */
    Paint maskPaint;

    /**
     * Sets only the frame copy, context, white background and paint values; the drag controller,
     * bitmapList and rim tiles are created only by the other constructor.
     */
    public FrameView(Context context, AttributeSet attrs, FrameData data) {
        super(context, attrs);
        try {
            frame = deepcopy(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        mContext = context;
        setBackgroundColor(colorId);
        setPaintAtrr();
    }

    /**
     * Builds a view of width x height px with drag-to-swap support; children are not created until
     * didPictureLoadFinished or resetViewContent runs.
     */
    public FrameView(Context context, FrameData data, int width, int height, boolean bmatrixResume, int framewidth) {
        super(context);
        frameWidth = framewidth;
        imageService = new BaseImageService(context);
        try {
            frame = deepcopy(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Set before setStyleColor so it takes the plain-colour branch; changeRim needs the view's
        // laid-out size and loaded rim tiles, neither of which exists yet.
        maskIndex = 1;
        mContext = context;
        setStyleColor(colorId);
        setPaintAtrr();

        mDragController = new DragController(context);
        // Drag handling highlights the cell under the finger while moving and swaps pictures on
        // drop; lastIndex carries the highlighted cell between the callbacks.
        mDragController.setDragListener(new DragController.DragListener() {

            @Override
            public void onDragStart(DragSource source, Object info, int dragAction) {
                // A new drag starts with no cell highlighted.
                lastIndex = -1;
            }

            @Override
            public void onDragEnd(View v, float x, float y) {
                // Nothing happens on drop unless onDragMove highlighted some cell during this
                // drag.
                if (lastIndex != -1) {
                    changeBg(lastIndex, false);
                    // The dragged child's tag is index + 20000, so tag 20003 gives cell 3.
                    int selectIndex = Integer.parseInt(v.getTag().toString()) % 20000;
                    for (int i = 0; i < getChildCount(); i++) {
                        Rect rect = getChild(i).borderRect;
                        // The dragged cell itself is skipped, so dropping back onto it swaps
                        // nothing; only the first other cell whose rect contains the point is
                        // used.
                        if (!getChild(i).getTag().equals(v.getTag())) {
                            // Drag coordinates are relative to the drag layer, so the offsets from
                            // onLayout bring them into this view's space before comparing with
                            // borderRect.
                            if (MathUtility.isPointInRect(x - mPaddingLeft, y - mPaddingTop, rect)) {
                                swap(i, selectIndex);
                                break;
                            }
                        }
                    }
                    lastIndex = -1;
                }
            }

            @Override
            public void onDragMove(View v, float x, float y) {
                // Highlights the first cell whose rect contains the point; when the point leaves
                // all cells the previous highlight remains, and onDragEnd still uses it.
                for (int i = 0; i < getChildCount(); i++) {
                    Rect rect = getChild(i).borderRect;
                    if (MathUtility.isPointInRect(x - mPaddingLeft, y - mPaddingTop, rect)) {
                        // Only a change of cell touches the highlights, so moving within one cell
                        // causes no repeated setSelecte calls.
                        if (i != lastIndex) {
                            if (lastIndex != -1)
                                changeBg(lastIndex, false);
                            lastIndex = i;
                            changeBg(lastIndex, true);
                        }
                        break;
                    }
                }
            }

        });
        // This view acts as both the drag layer and the drop target for its own children.
        setDragController(mDragController);
        mDragController.addDropTarget(this);
        displayWidth = width;
        displayHeight = height;

        // Dragging stays off until setEditType(true) enables it.
        mDragController.setDragable(false);
        bitmapList = new ArrayList<CustomBitmap>();

        // Loads the tiles for rim folder 1 now so the changeRim call from the first onLayout has
        // them.
        setMaskBitmap();
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // With DST_ATOP the result takes the tile's alpha while keeping the background's colour
        // where the background is opaque, so each tile cuts the background to its shape rather
        // than painting its own pixels.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
    }

    public boolean isFrameEdit() {
        return bFrameEdit;
    }

    public void setFrameEdit(boolean bFrameEdit) {
        this.bFrameEdit = bFrameEdit;
    }

    /**
     * Fits the given aspect ratio with the longer side equal to frameWidth. Example: frameWidth
     * 600 and a 3:4 ratio (width 3, height 4) give height 600 and width 0.75 * 600 = 450; equal
     * sides take the first branch and give 600 x 600. The parent must be a RelativeLayout, since
     * the view is centred with RelativeLayout params, and resetLayout then moves every cell to the
     * new size.
     */
    public void setFrameRatio(int width, int height) {
        int twidth;
        int theight;
        if (width <= height) {
            theight = frameWidth;
            twidth = (int) ((((float) width) / height) * theight);
        }
        else {
            twidth = frameWidth;
            theight = (int) ((((float) height) / width) * twidth);
        }
        displayWidth = twidth;
        displayHeight = theight;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        setLayoutParams(lp);
        resetLayout();
    }

    public float getPaintWidth() {
        return paintWidth;
    }

    // 设置边框宽度
    public void setPaintWidth(float nPaintWidth) {
        paintWidth = nPaintWidth;
        mPaint.setStrokeWidth(paintWidth);

        if (this.getParent() != null) {
            ((View) this.getParent().getParent()).invalidate();
            resetLayout();
        }
    }

    /**
     * Takes a percentage of maxPaintWidth, computed in int arithmetic before storing. Example:
     * maxPaintWidth 40 and 50 give 20 px; 33 gives 1320 / 100 = 13 px, not 13.2.
     */
    public void setPaintWidth(int nPaintWidth) {
        paintWidth = maxPaintWidth * nPaintWidth / 100;
        mPaint.setStrokeWidth(paintWidth);

        if (this.getParent() != null) {
            resetLayout();
        }
    }

    /**
     * Same percentage conversion for corner; the stroke width is reapplied unchanged and the
     * children are only redrawn, because corner does not enter the cell geometry in this class.
     */
    public void setPaintCorner(int nCorner) {
        corner = maxPaintCorner * nCorner / 100;
        mPaint.setStrokeWidth(paintWidth);
        if (this.getParent() != null) {
            refreshLayout();
        }
    }

    // 边框弧度
    public float getCorner() {
        return corner;
    }

    /**
     * Dereferences getParent().getParent() unconditionally, so the view must be attached inside a
     * parent that has a parent.
     */
    public void setCorner(float corner) {
        this.corner = corner;
        ((View) this.getParent().getParent()).invalidate();
    }

    /**
     * A null list is replaced by an empty one; both branches mark loading done and build the
     * children, and an empty or null list also gets the default gap, corner and white background
     * from initialViewAttr. The stored list is the caller's own object, so initialView's removal
     * of nulls and padding change the caller's list too.
     */
    public void didPictureLoadFinished(List<CustomBitmap> bitmapList) {
        this.bitmapList = bitmapList != null ? bitmapList : new ArrayList<CustomBitmap>();
        if (bitmapList != null && bitmapList.size() > 0) {
            dataLoadFiished = true;
            initialView(mContext, false);
        }
        else {
            dataLoadFiished = true;
            initialView(mContext, false);
            initialViewAttr();
        }
    }

    /**
     * Stores the reference without padding; swap, setViewBitmap and getViewBitmap index into it
     * and need it at least as long as the cell count.
     */
    public void setPictureList(List<CustomBitmap> bitmapList) {
        this.bitmapList = bitmapList;
    }

    // 设置图片间隔，弧度，大小
    public void initialViewAttr() {
        // The float overload re-lays cells only when attached, so resetLayout is called again
        // here; corner is set afterwards and only takes effect on a later redraw, and the white
        // colour replaces any rim background.
        setPaintWidth((float) 15);
        resetLayout();
        corner = 15;
        setBackgroundColor(Color.WHITE);
    }

    public void setFrame(FrameData data) {// 改变选中frame
        // 如果不是当前选中frame
        if (frame == null || !frame.getId().equals(data.getId())) {
            try {
                frame = deepcopy(data);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // Children are rebuilt because the new frame may have a different number and shape of
            // cells.
            resetViewContent();
        }
    }

    public FrameData getFrameData() {
        return frame;
    }

    /**
     * Clears the picture name so changeRim fills with this colour. With maskIndex 1 the colour
     * becomes the plain background and the replaced drawable is detached from this view; any other
     * index rebuilds the rim background.
     */
    public void setStyleColor(int colorID) {
        cacheBackPictures = "";

        colorId = colorID;
        cacheBackColor = colorId;
        if (maskIndex == 1) {
            setBackgroundDrawable(null);
            this.setBackgroundColor(colorId);
            this.getBackground().setCallback(null);
        }
        else {
            changeRim(maskIndex);
        }
    }

    public void setPicture(String fileName) {
        cacheBackPictures = fileName;

        // -999999 marks picture mode for createBackgroundBitmap, which then tiles
        // cacheBackPictures instead of filling a colour.
        colorId = -999999;
        cacheBackColor = colorId;

        // With maskIndex 1 the asset is set as a drawable repeated in both directions; otherwise
        // changeRim tiles it itself under the rim. The current background must be non-null here,
        // since its callback is cleared first.
        if (maskIndex == 1) {
            this.getBackground().setCallback(null);
            BitmapDrawable d = new BitmapDrawable(BackgroundLoader.getInstance().getBitmapFromAsset(mContext, fileName));
            d.setTileModeX(Shader.TileMode.REPEAT);
            d.setTileModeY(Shader.TileMode.REPEAT);
            setBackgroundDrawable(d);
        }
        else {
            changeRim(maskIndex);
        }
    }

    /**
     * Default gap is 10 dip against a 20 dip maximum, so getWidthProgress starts at about 50;
     * corner starts at 0.
     */
    private void setPaintAtrr() {
        if (mPaint == null)
            mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        maxPaintWidth = DisplaySupport.dipToPx(mContext, 20);
        maxPaintCorner = DisplaySupport.dipToPx(mContext, 20);

        paintWidth = DisplaySupport.dipToPx(mContext, 10);
        paddingLeft = 5;
        paddingRight = 5;
        paddingTop = 5;
        paddingBottom = 5;

        corner = 0;

        mPaint.setStrokeWidth(paintWidth);
    }

    /**
     * Copies by serializing into a byte array and reading it back, so the result shares no objects
     * with src. writeObject needs FrameData and everything it references to implement
     * Serializable; otherwise a NotSerializableException, an IOException, reaches the callers'
     * catch blocks and frame is left as it was.
     */
    public FrameData deepcopy(FrameData src) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteout);
        out.writeObject(src);
        ByteArrayInputStream bytein = new ByteArrayInputStream(byteout.toByteArray());
        ObjectInputStream in = new ObjectInputStream(bytein);
        FrameData dest = (FrameData) in.readObject();
        return dest;
    }

    /**
     * Drops every child, then builds a fresh set for the current frame.
     */
    public void resetViewContent() {
        removeAllViews();
        initialView(mContext, false);
    }

    /**
     * Builds one child per cell of the frame and rebuilds stapviewContainer to match; bitmapList
     * and displayWidth and displayHeight must already be set.
     */
    private void initialView(Context context, boolean bInitLoad) {
        selectedId = "";
        List<FrameRects> rectList = frame.getRectList();
        List<Boundaries> boundList = frame.getBoundarList();
        int size = rectList.size();
        curFrameSize = size;
        // Moves loaded pictures to the front and pads with nulls to the cell count. Example: [A,
        // null, B] with 4 cells becomes [A, B], then loop = 2 and two nulls are added, giving [A,
        // B, null, null]. A list with more pictures than cells is left longer than the cell count.
        if (!bInitLoad) {
            int loop = 0;
            while (loop < bitmapList.size()) {
                if (bitmapList.get(loop) == null) {
                    bitmapList.remove(loop);
                }
                else {
                    loop++;
                }
            }
            for (int i = loop; i < size; i++) {
                bitmapList.add(null);
            }
        }

        if (stapviewContainer == null) {
            stapviewContainer = new ArrayList<STapViewForPro>();
        }
        else {
            stapviewContainer.clear();
        }
        for (int i = 0; i < size; i++) {
            FrameRects rect = rectList.get(i);
            STapViewForPro stapView;

            float left;
            // Inner splits get half the gap and frame edges the full gap. Example: displayWidth
            // 600, paintWidth 20 and a split at 0.5 give left = 310 for the right-hand cell, while
            // an edge at 0.0 gives 20; the matching rights are 290 and 580, so the gap between
            // cells, 290 to 310, equals each outer margin.
            if (boundList.get(rect.leftId).splitPercent != 0.0f && boundList.get(rect.leftId).splitPercent != 1.0f)
                left = displayWidth * boundList.get(rect.leftId).splitPercent + paintWidth / 2;
            else
                left = displayWidth * boundList.get(rect.leftId).splitPercent + paintWidth;
            float right;
            if (boundList.get(rect.rightId).splitPercent != 0.0f && boundList.get(rect.rightId).splitPercent != 1.0f)
                right = displayWidth * boundList.get(rect.rightId).splitPercent - paintWidth / 2;
            else
                right = displayWidth * boundList.get(rect.rightId).splitPercent - paintWidth;
            float top;
            if (boundList.get(rect.topId).splitPercent != 0.0f && boundList.get(rect.topId).splitPercent != 1.0f)
                top = displayHeight * boundList.get(rect.topId).splitPercent + paintWidth / 2;
            else
                top = displayHeight * boundList.get(rect.topId).splitPercent + paintWidth;
            float bottom;
            if (boundList.get(rect.bottomId).splitPercent != 0.0f && boundList.get(rect.bottomId).splitPercent != 1.0f)
                bottom = displayHeight * boundList.get(rect.bottomId).splitPercent - paintWidth / 2;
            else
                bottom = displayHeight * boundList.get(rect.bottomId).splitPercent - paintWidth;
            // Float edges are truncated toward zero to whole pixels.
            Rect viewRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

            MyAbsoluteLayout.LayoutParams lp = new MyAbsoluteLayout.LayoutParams(viewRect.width(), viewRect.height(), viewRect.left, viewRect.top);

            List<PointF> points = new ArrayList<PointF>();

            String filePath = null;
            // Every child starts with no file path, an empty point list and the rotate drawable
            // for its handle.
            stapView = new STapViewForPro(mContext, filePath, R.drawable.rotate, points, viewRect, this, bInitLoad, true);

            this.addView(stapView, lp);
            // The 20000 offset is what the drag listener and selection code remove with % 20000 to
            // get back the index.
            stapView.setTag(i + 20000);
            stapviewContainer.add(stapView);
        }
    }

    /**
     * Recomputes each cell's rect with the same rules as initialView and applies it to the
     * existing children, without recreating them or their pictures. It does nothing before the
     * children exist, and expects rectList to have at least as many entries as there are children.
     */
    public void resetLayout() {
        if (null != stapviewContainer) {
            List<FrameRects> rectList = frame.getRectList();
            List<Boundaries> boundList = frame.getBoundarList();
            int size = stapviewContainer.size();
            for (int i = 0; i < size; i++) {
                FrameRects rect = rectList.get(i);

                float left;
                if (boundList.get(rect.leftId).splitPercent != 0.0f && boundList.get(rect.leftId).splitPercent != 1.0f)
                    left = displayWidth * boundList.get(rect.leftId).splitPercent + paintWidth / 2;
                else
                    left = displayWidth * boundList.get(rect.leftId).splitPercent + paintWidth;
                float right;
                if (boundList.get(rect.rightId).splitPercent != 0.0f && boundList.get(rect.rightId).splitPercent != 1.0f)
                    right = displayWidth * boundList.get(rect.rightId).splitPercent - paintWidth / 2;
                else
                    right = displayWidth * boundList.get(rect.rightId).splitPercent - paintWidth;
                float top;
                if (boundList.get(rect.topId).splitPercent != 0.0f && boundList.get(rect.topId).splitPercent != 1.0f)
                    top = displayHeight * boundList.get(rect.topId).splitPercent + paintWidth / 2;
                else
                    top = displayHeight * boundList.get(rect.topId).splitPercent + paintWidth;
                float bottom;
                if (boundList.get(rect.bottomId).splitPercent != 0.0f && boundList.get(rect.bottomId).splitPercent != 1.0f)
                    bottom = displayHeight * boundList.get(rect.bottomId).splitPercent - paintWidth / 2;
                else
                    bottom = displayHeight * boundList.get(rect.bottomId).splitPercent - paintWidth;
                Rect viewRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

                STapViewForPro tapview = stapviewContainer.get(i);

                MyAbsoluteLayout.LayoutParams lp = new MyAbsoluteLayout.LayoutParams(viewRect.width(), viewRect.height(), viewRect.left, viewRect.top);

                // borderRect is what the drag callbacks hit-test, so it must follow every geometry
                // change.
                tapview.borderRect = viewRect;

                // Shifts the child's content by half the difference between the new rect and the
                // child's mFrameWidth and mFrameHeight. Example: a rect 300 wide with mFrameWidth
                // 280 gives deltaX = 10.
                float deltaX = (viewRect.width() - tapview.mFrameWidth) / 2.0f;
                float deltaY = (viewRect.height() - tapview.mFrameHeight) / 2.0f;
                tapview.moveControlView(deltaX, deltaY);

                tapview.setLayoutParams(lp);
            }
            this.invalidate();
        }
    }

    /**
     * Reloads each child's picture from its own index without recreating views; children must
     * already exist.
     */
    public void resetViewContentWithoutReCreate() {
        int size = stapviewContainer.size();
        for (int i = 0; i < size; i++) {

            STapViewForPro stapView = stapviewContainer.get(i);
            stapView.setFileAndLoadPicture(i);
            stapView.invalidate();
        }
    }

    /**
     * Only redraws the children; positions and sizes stay as they are.
     */
    public void refreshLayout() {
        if (null != stapviewContainer) {
            int size = stapviewContainer.size();
            for (int i = 0; i < size; i++) {
                STapViewForPro tapview = stapviewContainer.get(i);
                tapview.invalidate();
            }
        }
    }

    /**
     * Each child handles its own touches; every child must be an STapViewForPro or the cast
     * throws.
     */
    public void setMoveListener() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnTouchListener((STapViewForPro) getChildAt(i));
        }
    }

    /**
     * Returns null when there are no children; an out-of-range index still throws from the list.
     */
    public STapViewForPro getElement(int index) {
        STapViewForPro stapview = null;
        if (stapviewContainer != null && stapviewContainer.size() > 0)
            stapview = stapviewContainer.get(index);
        return stapview;
    }

    /**
     * Shows the rotate button and selection image on the touched cell and hides them on the cell
     * named by selectedId. The new id is taken % 10000 and selectedId % 20000; both give i for a
     * tag i + 20000 while i is below 10000, e.g. 20003 gives 3. This method does not itself store
     * curId in selectedId.
     */
    public void setRotateBtnStatus(String curId) {
        int curIndex = Integer.parseInt(curId) % 10000;
        // No previous selection: only the touched cell is shown and brought to the front.
        if (this.selectedId == null || this.selectedId.trim().equals("")) {
            this.stapviewContainer.get(curIndex).rotateBtn.setVisibility(View.VISIBLE);
            this.stapviewContainer.get(curIndex).rotateBtn.setEnabled(true);
            this.stapviewContainer.get(curIndex).bringToFront();
            this.stapviewContainer.get(curIndex).rotateBtn
                    .bringToFront();

            this.stapviewContainer.get(curIndex).selectImg.setVisibility(View.VISIBLE);
            this.stapviewContainer.get(curIndex).selectImg
                    .bringToFront();
            this.stapviewContainer.get(curIndex).setSelecte(true);
        }
        else {
            int lastIndex = Integer.parseInt(this.selectedId) % 20000;
            // Touching the selected cell again re-shows its controls only if it was deselected in
            // the meantime.
            if (curIndex == lastIndex) {
                if (!this.stapviewContainer.get(lastIndex).getSelecte()) {
                    this.stapviewContainer.get(lastIndex).rotateBtn.setVisibility(View.VISIBLE);
                    this.stapviewContainer.get(lastIndex).rotateBtn.setEnabled(true);
                    this.stapviewContainer.get(lastIndex).bringToFront();
                    this.stapviewContainer.get(lastIndex).rotateBtn.bringToFront();

                    this.stapviewContainer.get(lastIndex).selectImg.setVisibility(View.VISIBLE);
                    this.stapviewContainer.get(lastIndex).selectImg
                            .bringToFront();
                    this.stapviewContainer.get(lastIndex).setSelecte(true);
                }
            }
            else {
                this.stapviewContainer.get(curIndex).rotateBtn.setVisibility(View.VISIBLE);
                this.stapviewContainer.get(curIndex).rotateBtn.setEnabled(true);
                this.stapviewContainer.get(curIndex).bringToFront();
                this.stapviewContainer.get(curIndex).rotateBtn
                        .bringToFront();

                this.stapviewContainer.get(curIndex).selectImg.setVisibility(View.VISIBLE);
                this.stapviewContainer.get(curIndex).selectImg
                        .bringToFront();
                this.stapviewContainer.get(curIndex).setSelecte(true);
                this.stapviewContainer.get(lastIndex).rotateBtn.setVisibility(View.GONE);
                this.stapviewContainer.get(lastIndex).rotateBtn.setEnabled(false);

                this.stapviewContainer.get(lastIndex).selectImg.setVisibility(View.GONE);
                this.stapviewContainer.get(lastIndex).setSelecte(false);
            }
        }
    }

    /**
     * Like setRotateBtnStatus but the touched cell is only brought to the front and marked
     * selected, without showing its rotate button or selection image; the previously selected
     * cell's controls are still hidden.
     */
    public void setRotateBtnStatush(String curId) {
        int curIndex = Integer.parseInt(curId) % 10000;
        if (this.selectedId == null || this.selectedId.trim().equals("")) {
            this.stapviewContainer.get(curIndex).bringToFront();
            this.stapviewContainer.get(curIndex).setSelecte(true);
        }
        else {
            int lastIndex = Integer.parseInt(this.selectedId) % 20000;
            if (curIndex == lastIndex) {
                if (!this.stapviewContainer.get(lastIndex).getSelecte()) {
                    this.stapviewContainer.get(lastIndex).bringToFront();
                    this.stapviewContainer.get(lastIndex).setSelecte(true);
                }
            }
            else {
                this.stapviewContainer.get(curIndex).bringToFront();
                this.stapviewContainer.get(curIndex).setSelecte(true);
                this.stapviewContainer.get(lastIndex).rotateBtn.setVisibility(View.GONE);
                this.stapviewContainer.get(lastIndex).rotateBtn.setEnabled(false);

                this.stapviewContainer.get(lastIndex).selectImg.setVisibility(View.GONE);
                this.stapviewContainer.get(lastIndex).setSelecte(false);
            }
        }
    }

    public void frameChangeStart() {
    }

    public void frameChangeFinished() {
    }

    /**
     * Requires initialView to have run, since stapviewContainer is null before that.
     */
    public int getElementCount() {
        return this.stapviewContainer.size();
    }

    /**
     * List.set replaces an existing slot, so index must be below bitmapList's size.
     */
    public void setViewBitmap(int index, CustomBitmap bit) {
        bitmapList.set(index, bit);
    }

    public CustomBitmap getViewBitmap(int index) {
        return bitmapList.get(index);
    }

    /**
     * getChild returns null for an index past the last cell, which this method then dereferences.
     */
    public void changeBg(int index, boolean select) {
        STapViewForPro stapview = getChild(index);
        stapview.setSelecte(select);
    }

    /**
     * Indices at or past the size give null; negative ones throw from the list.
     */
    public STapViewForPro getChild(int index) {
        STapViewForPro stapview = null;
        if (index < stapviewContainer.size()) {
            stapview = stapviewContainer.get(index);
        }
        return stapview;
    }

    /**
     * Swaps the pictures, not the views: the bitmapList entries are exchanged and each child
     * reloads whatever is now at its own index.
     */
    public void swap(int index1, int index2) {
        STapViewForPro stapView1 = stapviewContainer.get(index1);
        STapViewForPro stapView2 = stapviewContainer.get(index2);
        Collections.swap(bitmapList, index1, index2);
        stapView1.setFileAndLoadPicture(index1);
        stapView2.setFileAndLoadPicture(index2);
    }

    /**
     * Gives every child the same listener and clears all selection state, including lastIndex and
     * selectedId, so no cell starts edit mode selected.
     */
    public void setEditListener(OnTouchListener l) {
        for (int i = 0; i < this.getChildCount(); i++) {
            getChildAt(i).setOnTouchListener(l);
            this.getChild(i).rotateBtn.setVisibility(View.GONE);
            this.getChild(i).selectImg.setVisibility(View.GONE);
            this.getChild(i).setSelecte(false);
        }
        lastIndex = -1;
        selectedId = "";
    }

    /**
     * Same reset as setEditListener but keeps the current touch listeners.
     */
    public void removeAllSelect() {
        for (int i = 0; i < this.getChildCount(); i++) {
            this.getChild(i).rotateBtn.setVisibility(View.GONE);
            this.getChild(i).selectImg.setVisibility(View.GONE);
            this.getChild(i).setSelecte(false);
        }
        lastIndex = -1;
        selectedId = "";
    }

    /**
     * Creates one CustomBitmap per id in the same order, each with a null bitmap, an empty path, a
     * zero-filled 9-value matrix and its position i.
     */
    public List<CustomBitmap> getCustomBitmapList(List<Long> cuIds) {
        List<CustomBitmap> resList = new ArrayList<CustomBitmap>();
        for (int i = 0; i < cuIds.size(); i++) {
            float[] matrixValues = new float[9];
            String bitmapPath = "";
            CustomBitmap bitmapi = new CustomBitmap(null, 1, i, bitmapPath, matrixValues, cuIds.get(i));
            resList.add(bitmapi);
        }
        return resList;
    }

    /**
     * Inverse of setPaintWidth(int), truncated. Example: maxPaintWidth 40 and 13 px give (13 / 40)
     * * 100 = 32.5, so 32, one below the 33 that produced 13.
     */
    public int getWidthProgress() {
        return (int) ((getPaintWidth() / (float) maxPaintWidth) * 100);
    }

    /**
     * Same conversion for corner against maxPaintCorner.
     */
    public int getCornerProgress() {
        return (int) ((getCorner() / (float) maxPaintCorner) * 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Renders the whole background into a bitmap the size of this view: first the tiled picture or
     * colour, then the eight rim pieces cut through maskPaint, and finally installs it as the
     * background drawable. Needs a laid-out size; if allocation runs out of memory the method
     * returns and the old background stays.
     */
    public void changeRim(int index) {
        maskIndex = index;
        setMaskBitmap();

        int canvasWidth = this.getWidth();
        int canvasHeight = this.getHeight();

        Bitmap resBitmap = null;
        try {

            resBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
            if (resBitmap != null && !resBitmap.isRecycled()) {
                resBitmap.recycle();
                resBitmap = null;
                System.gc();
            }
        }
        if (resBitmap == null) {
            return;
        }

        Canvas bitmapDrawArg = new Canvas(resBitmap);
        // 先画上底色填充层
        if (cacheBackPictures != null && !cacheBackPictures.equals("")) {
            Bitmap bitmap = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, cacheBackPictures);

            int tbWidth = bitmap.getWidth();
            int tbHeight = bitmap.getHeight();

            // Tile counts round up so the last row and column cover the edges. Example: width 610
            // and a 200 px tile give ceil(3.05) = 4 columns, the fourth clipped by the bitmap
            // edge.
            int tbXCount = (int) Math.ceil(((float) canvasWidth / tbWidth));
            int tbYCount = (int) Math.ceil(((float) canvasHeight / tbHeight));
            for (int y = 0; y < tbYCount; y++) {
                for (int x = 0; x < tbXCount; x++) {
                    bitmapDrawArg.save();
                    bitmapDrawArg.translate(x * tbWidth, y * tbHeight);
                    bitmapDrawArg.drawBitmap(bitmap, new Matrix(), null);
                    bitmapDrawArg.restore();
                }
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }

        }
        else {
            // Colour mode fills the whole bitmap with cacheBackColor.
            Paint colorPaint = new Paint();
            colorPaint.setColor(cacheBackColor);
            bitmapDrawArg.drawRect(new Rect(0, 0, canvasWidth, canvasHeight), colorPaint);
        }

        // The rim is drawn only while the corner, top, left, right and bottom tiles are present
        // and not recycled; the three rotated corners are not checked.
        if (cornerBitmap1 != null && !cornerBitmap1.isRecycled() && topBitmap != null && !topBitmap.isRecycled()
                && leftBitmap != null && !leftBitmap.isRecycled() && rightBitmap != null && !rightBitmap.isRecycled()
                && bottomBitmap != null && !bottomBitmap.isRecycled()) {

            /**
             * 边框绘制
             */
            // 第一个角
            bitmapDrawArg.save(); // save 1
            bitmapDrawArg.drawBitmap(cornerBitmap1, new Matrix(), maskPaint);
            bitmapDrawArg.restore(); // restore 1

            int borderWidth = this.getWidth();
            int borderHeight = this.getHeight();

            // 角
            int cornerWidth = cornerBitmap1.getWidth();
            int cornerHeight = cornerBitmap1.getHeight();
            // 上
            float topTotalWidth = this.getWidth() - cornerWidth * 2;
            int topuWidth = topBitmap.getWidth();
            int topuHeight = topBitmap.getHeight();
            int topNum = (int) Math.floor(topTotalWidth / topuWidth);
            float topunewWidth = topTotalWidth / topNum;

            // 左
            float leftTotalHeight = borderHeight - cornerHeight * 2;
            int leftuHeight = leftBitmap.getHeight();
            int leftuWidth = leftBitmap.getWidth();
            int leftNum = (int) Math.floor(leftTotalHeight / leftuHeight);
            float leftunewHeight = leftTotalHeight / leftNum;

            // 横向平铺
            bitmapDrawArg.save(); // save 2
            // Starts after the top-left corner and advances one stretched tile width per step.
            bitmapDrawArg.translate(cornerWidth, 0);
            for (int x = 0; x < topNum; x++) {
                bitmapDrawArg.drawBitmap(topBitmap, null, new RectF(0, 0, topunewWidth, topuHeight), maskPaint);
                bitmapDrawArg.translate(topunewWidth, 0);
            }
            bitmapDrawArg.restore(); // restore 2

            // 第二个角
            bitmapDrawArg.save(); // save 3
            // Top-right corner, flush with the right edge.
            bitmapDrawArg.translate(borderWidth - cornerWidth, 0);
            bitmapDrawArg.drawBitmap(cornerBitmap2, new Matrix(), maskPaint);
            bitmapDrawArg.restore(); // restore 3
            // 纵向平铺
            bitmapDrawArg.save(); // save 4
            // The right edge is drawn with the left tile's width, against the right border,
            // starting below the top corner.
            bitmapDrawArg.translate(borderWidth - leftuWidth, cornerHeight);
            for (int y = 0; y < leftNum; y++) {
                bitmapDrawArg.drawBitmap(rightBitmap, null, new RectF(0, 0, leftuWidth, leftunewHeight), maskPaint);
                bitmapDrawArg.translate(0, leftunewHeight);
            }
            bitmapDrawArg.restore(); // restore 4

            // 第三个角
            bitmapDrawArg.save(); // save 5
            // Bottom-right corner, flush with both far edges.
            bitmapDrawArg.translate(borderWidth - cornerWidth, borderHeight - cornerHeight);
            bitmapDrawArg.drawBitmap(cornerBitmap3, new Matrix(), maskPaint);
            bitmapDrawArg.restore(); // restore 5
            // 横向平铺
            bitmapDrawArg.save(); // save 6
            // Bottom edge uses the same tile count and stretched width as the top, raised by the
            // top tile's height from the bottom border.
            bitmapDrawArg.translate(cornerWidth, borderHeight - topBitmap.getHeight());
            for (int x = 0; x < topNum; x++) {
                bitmapDrawArg.drawBitmap(bottomBitmap, null, new RectF(0, 0, topunewWidth, topuHeight), maskPaint);
                bitmapDrawArg.translate(topunewWidth, 0);
            }
            bitmapDrawArg.restore(); // restore 6

            // 第四个角
            bitmapDrawArg.save(); // save 7
            // Bottom-left corner.
            bitmapDrawArg.translate(0, borderHeight - cornerHeight);
            bitmapDrawArg.drawBitmap(cornerBitmap4, new Matrix(), maskPaint);
            bitmapDrawArg.restore(); // restore 7
            // 纵向平铺
            bitmapDrawArg.save(); // save 8
            // Left edge from below the top-left corner, same tile count as the right edge.
            bitmapDrawArg.translate(0, cornerHeight);
            for (int y = 0; y < leftNum; y++) {
                bitmapDrawArg.drawBitmap(leftBitmap, null, new RectF(0, 0, leftuWidth, leftunewHeight), maskPaint);
                bitmapDrawArg.translate(0, leftunewHeight);
            }
            bitmapDrawArg.restore(); // restore 8
        }

        // Replaces whatever background drawable was set before.
        this.setBackgroundDrawable(new BitmapDrawable(resBitmap));
    }

    /**
     * Frees the current tiles and loads lt.png, t.png and l.png from rim/<maskIndex>/ through
     * BackgroundLoader, then derives the rest by rotation. Each postRotate adds to the same
     * matrix, so the three corner copies are turned 90, 180 and 270 degrees from the top-left
     * corner.
     */
    public void setMaskBitmap() {
        String rname = "rim/" + maskIndex + "/lt.png";
        String rnameUp = "rim/" + maskIndex + "/t.png";
        String rnameLeft = "rim/" + maskIndex + "/l.png";

        this.releaseOriginMaskBitmap();
        cornerBitmap1 = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, rname);
        topBitmap = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, rnameUp);
        leftBitmap = BackgroundLoader.getInstance().getBitmapFromAsset(mContext, rnameLeft);

        Matrix cMatrix = new Matrix();
        cMatrix.postRotate(90, cornerBitmap1.getWidth(), cornerBitmap1.getHeight());
        cornerBitmap2 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), cMatrix, true);

        cMatrix.postRotate(90, cornerBitmap1.getWidth(), cornerBitmap1.getHeight());
        cornerBitmap3 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), cMatrix, true);

        cMatrix.postRotate(90, cornerBitmap1.getWidth(), cornerBitmap1.getHeight());
        cornerBitmap4 = Bitmap.createBitmap(cornerBitmap1, 0, 0, cornerBitmap1.getWidth(), cornerBitmap1.getHeight(), cMatrix, true);

        Matrix rMatrix = new Matrix();
        // A half turn of the left tile serves as the right edge, and of the top tile as the bottom
        // edge.
        rMatrix.postRotate(180, leftBitmap.getWidth(), leftBitmap.getHeight());
        rightBitmap = Bitmap.createBitmap(leftBitmap, 0, 0, leftBitmap.getWidth(), leftBitmap.getHeight(), rMatrix, true);

        Matrix bMatrix = new Matrix();
        bMatrix.postRotate(180, topBitmap.getWidth(), topBitmap.getHeight());
        bottomBitmap = Bitmap.createBitmap(topBitmap, 0, 0, topBitmap.getWidth(), topBitmap.getHeight(), bMatrix, true);
    }

    /**
     * Hands all eight tiles to ImageSupport.releaseBitmap; the fields keep their references, and
     * setMaskBitmap assigns new tiles right after its call.
     */
    public void releaseOriginMaskBitmap() {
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
     * Removes every child, empties the container and the picture list, and frees the rim tiles.
     * bitmapList may be the list passed to didPictureLoadFinished, which is then emptied for its
     * owner as well.
     */
    public void bitmapListClear() {
        this.removeAllViews();
        if (stapviewContainer != null) {
            stapviewContainer.clear();
        }
        if (bitmapList != null) {
            bitmapList.clear();
        }
        releaseOriginMaskBitmap();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * In edit mode the hosting context receives all child touches and must implement
     * OnTouchListener, or the cast throws; move mode hands touch handling back to the children.
     */
    public void setEditType(boolean isEditing) {
        if (isEditing) {
            this.type = FrameView.TYPE_EDIT;
            mDragController.setDragable(true);
            setEditListener((OnTouchListener) mContext);
        }
        else {
            this.type = FrameView.TYPE_MOVE;
            mDragController.setDragable(false);
            setMoveListener();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        // Kept for export: getEditImage takes its aspect ratio and createBackgroundBitmap its
        // scale from this size.
        createWidth = Math.abs(r - l);
        createHeight = Math.abs(b - t);

        // The 50 dip added to the top is part of the offset removed from drag coordinates before
        // cell hit-testing.
        mPaddingTop = getTop() + DisplaySupport.dipToPx(mContext, 50);
        mPaddingLeft = getLeft();

        // The rim background is rebuilt on every layout pass, because it is a bitmap of this
        // view's exact size.
        if (maskIndex != -1 && maskIndex != 0) {
            changeRim(maskIndex);
        }
    }

    /**
     * Draws the export image into bgBitmap: background, then rim tiles with edge shadows, then
     * each child's picture, then white behind any transparent pixel. Rim tiles are read from
     * assets at their own pixel size, not scaled to the export size.
     */
    private void createBackgroundBitmap(Bitmap bgBitmap) {
        int width = bgBitmap.getWidth();
        int height = bgBitmap.getHeight();

        // Ratio of export width to on-screen width, passed to each child so its picture scales
        // with the output. Example: 640 px export from a 480 px wide view gives 1.333.
        float scaleX = ((float) width) / createWidth;

        Canvas resCanvas = new Canvas(bgBitmap);
        resCanvas.setDrawFilter(pfd);

        // Any value other than the -999999 picture marker is treated as a fill colour.
        if (colorId != -999999) {
            Paint canvasPaint = new Paint();
            canvasPaint.setColor(colorId);
            resCanvas.drawRect(new Rect(0, 0, width, height), canvasPaint);
        }
        else {
            // Picture mode tiles cacheBackPictures across the full bitmap with a repeating
            // drawable.
            AssetManager am = mContext.getAssets();
            InputStream is = null;
            try {
                is = am.open(cacheBackPictures);
            } catch (Exception e) {
                e.printStackTrace();
            }

            BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            drawable.setTileModeX(Shader.TileMode.REPEAT);
            drawable.setTileModeY(Shader.TileMode.REPEAT);
            drawable.setBounds(new Rect(0, 0, width, height));
            drawable.draw(resCanvas);
        }

        // The rim is drawn only for folder numbers other than -1 and 0; these tiles are local
        // copies, separate from the fields used by changeRim.
        if (maskIndex != -1 && maskIndex != 0) {
            resCanvas.setDrawFilter(pfd);
            Paint rimPaint = new Paint();
            rimPaint.setAntiAlias(true);
            rimPaint.setFilterBitmap(true);
            rimPaint.setDither(true);
            rimPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

            String rimFolder = "rim/" + maskIndex + "/";
            Bitmap cornerBitmap = getBitmapFromAsset(rimFolder + "lt.png");
            Bitmap topBitmap = getBitmapFromAsset(rimFolder + "t.png");
            Bitmap leftBitmap = getBitmapFromAsset(rimFolder + "l.png");

            Matrix cMatrix = new Matrix();
            // Rotations pivot on the tile centre and accumulate on one matrix, giving corners
            // turned 90, 180 and 270 degrees.
            cMatrix.postRotate(90, cornerBitmap.getWidth() / 2.0f, cornerBitmap.getHeight() / 2.0f);
            Bitmap cornerBitmap2 = Bitmap.createBitmap(cornerBitmap, 0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight(), cMatrix, true);

            cMatrix.postRotate(90, cornerBitmap.getWidth() / 2.0f, cornerBitmap.getHeight() / 2.0f);
            Bitmap cornerBitmap3 = Bitmap.createBitmap(cornerBitmap, 0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight(), cMatrix, true);

            cMatrix.postRotate(90, cornerBitmap.getWidth() / 2.0f, cornerBitmap.getHeight() / 2.0f);
            Bitmap cornerBitmap4 = Bitmap.createBitmap(cornerBitmap, 0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight(), cMatrix, true);

            Matrix rMatrix = new Matrix();
            rMatrix.postRotate(180, leftBitmap.getWidth() / 2.0f, leftBitmap.getHeight() / 2.0f);
            Bitmap rightBitmap = Bitmap.createBitmap(leftBitmap, 0, 0, leftBitmap.getWidth(), leftBitmap.getHeight(), rMatrix, true);

            Matrix bMatrix = new Matrix();
            bMatrix.postRotate(180, topBitmap.getWidth() / 2.0f, topBitmap.getHeight() / 2.0f);
            Bitmap bottomBitmap = Bitmap.createBitmap(topBitmap, 0, 0, topBitmap.getWidth(), topBitmap.getHeight(), bMatrix, true);

            // 阴影层的画笔，不带混合模式
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setFilterBitmap(true);
            borderPaint.setDither(true);

            // OUTER blur with radius 1 makes extractAlpha return a thin alpha outline just outside
            // each tile's shape; offsetXY receives where that outline sits relative to the tile.
            BlurMaskFilter filter = new BlurMaskFilter(1, BlurMaskFilter.Blur.OUTER);
            Paint shadowPaint = new Paint();
            shadowPaint.setMaskFilter(filter);

            int[] offsetXY = new int[2];
            // The outline is copied as an ALPHA_8 bitmap, so borderPaint draws it in its own
            // colour, black by default, as a shadow without the DST_ATOP mode.
            Bitmap shadowBitmap = cornerBitmap.extractAlpha(shadowPaint, offsetXY);
            Bitmap cornershadowBitmap = shadowBitmap.copy(Bitmap.Config.ALPHA_8, true);
            // Two saves: the inner one is restored after the top-left corner, the outer one by the
            // final restore at the end of the rim block.
            resCanvas.save();
            resCanvas.save();
            resCanvas.drawBitmap(cornerBitmap, new Matrix(), rimPaint);
            resCanvas.drawBitmap(cornershadowBitmap, new Rect(-offsetXY[0], -offsetXY[1], cornershadowBitmap.getWidth() + offsetXY[0],
                    cornershadowBitmap.getHeight() + offsetXY[1]), new RectF(0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight()), borderPaint);
            resCanvas.restore();
            releaseBitmap(cornershadowBitmap);

            int topuWidth = topBitmap.getWidth();
            float topTotalWidth = width - cornerBitmap2.getWidth() * 2;
            // Rounds the tile count up rather than down as changeRim does, so tiles are squeezed
            // to fit. Example: a 500 px span with 120 px tiles gives ceil(4.17) = 5 tiles of 100
            // px.
            int topNum = (int) Math.ceil(topTotalWidth / topuWidth);
            float topDrawWidth = topTotalWidth / topNum;
            Bitmap shadowTopBitmap = topBitmap.extractAlpha(shadowPaint, offsetXY);
            Bitmap topShadowBitmap = shadowTopBitmap.copy(Bitmap.Config.ALPHA_8, true);
            for (int i = 0; i < topNum; i++) {
                resCanvas.save();
                // Each tile is placed by absolute offset from the left corner inside its own save
                // and restore.
                resCanvas.translate(cornerBitmap2.getWidth() + i * topDrawWidth, 0);
                resCanvas.drawBitmap(topBitmap, null, new RectF(0, 0, topDrawWidth, topBitmap.getHeight()), rimPaint);
                resCanvas.drawBitmap(topShadowBitmap, new Rect(-offsetXY[0], -offsetXY[1], topShadowBitmap.getWidth() + offsetXY[0], topShadowBitmap.getHeight()
                        + offsetXY[1]), new RectF(0, 0, topDrawWidth, topBitmap.getHeight()), borderPaint);
                resCanvas.restore();
            }
            releaseBitmap(topShadowBitmap);

            Bitmap shadowCorner2Bitmap = cornerBitmap2.extractAlpha(shadowPaint, offsetXY);
            Bitmap cornershadow2Bitmap = shadowCorner2Bitmap.copy(Bitmap.Config.ALPHA_8, true);
            resCanvas.save();
            resCanvas.translate(width - cornerBitmap2.getWidth(), 0);
            resCanvas.drawBitmap(cornerBitmap2, new Matrix(), rimPaint);
            resCanvas.drawBitmap(cornershadow2Bitmap, new Rect(-offsetXY[0], -offsetXY[1], cornershadow2Bitmap.getWidth() + offsetXY[0],
                    cornershadow2Bitmap.getHeight() + offsetXY[1]), new RectF(0, 0, cornerBitmap2.getWidth(), cornerBitmap2.getHeight()), borderPaint);
            resCanvas.restore();
            releaseBitmap(cornershadow2Bitmap);

            int rightuHeight = rightBitmap.getHeight();
            float rightTotalHeight = height - cornerBitmap2.getWidth() * 2;
            // Right and left edge tile count, rounded up the same way from the vertical span
            // between the corners.
            int rightNum = (int) Math.ceil(rightTotalHeight / rightuHeight);
            float rightDrawHeight = rightTotalHeight / rightNum;
            Bitmap shadowRightBitmap = rightBitmap.extractAlpha(shadowPaint, offsetXY);
            Bitmap rightShadowBitmap = shadowRightBitmap.copy(Bitmap.Config.ALPHA_8, true);
            for (int i = 0; i < rightNum; i++) {
                resCanvas.save();
                resCanvas.translate(width - rightBitmap.getWidth(), cornerBitmap.getHeight() + i * rightDrawHeight);
                resCanvas.drawBitmap(rightBitmap, null, new RectF(0, 0, rightBitmap.getWidth(), rightDrawHeight), rimPaint);
                resCanvas.drawBitmap(rightShadowBitmap, new Rect(-offsetXY[0], -offsetXY[1], rightShadowBitmap.getWidth() + offsetXY[0], rightShadowBitmap
                        .getHeight()
                        + offsetXY[1]), new RectF(0, 0, rightBitmap.getWidth(), rightDrawHeight), borderPaint);

                resCanvas.restore();
            }
            releaseBitmap(rightShadowBitmap);

            Bitmap shadowCorner3Bitmap = cornerBitmap3.extractAlpha(shadowPaint, offsetXY);
            Bitmap cornershadow3Bitmap = shadowCorner3Bitmap.copy(Bitmap.Config.ALPHA_8, true);
            resCanvas.save();
            resCanvas.translate(width - cornerBitmap3.getWidth(), height - cornerBitmap3.getHeight());
            resCanvas.drawBitmap(cornerBitmap3, new Matrix(), rimPaint);
            resCanvas.drawBitmap(cornershadow3Bitmap, new Rect(-offsetXY[0], -offsetXY[1], cornershadow3Bitmap.getWidth() + offsetXY[0],
                    cornershadow3Bitmap.getHeight() + offsetXY[1]), new RectF(0, 0, cornerBitmap3.getWidth(), cornerBitmap3.getHeight()), borderPaint);
            resCanvas.restore();
            releaseBitmap(cornershadow3Bitmap);

            Bitmap shadowBottomBitmap = bottomBitmap.extractAlpha(shadowPaint, offsetXY);
            Bitmap bottomShadowBitmap = shadowBottomBitmap.copy(Bitmap.Config.ALPHA_8, true);
            // The bottom edge reuses the top edge's count and width, so both edges line up.
            for (int i = 0; i < topNum; i++) {
                resCanvas.save();
                resCanvas.translate(cornerBitmap3.getWidth() + i * topDrawWidth, height - bottomBitmap.getHeight());
                resCanvas.drawBitmap(bottomBitmap, null, new RectF(0, 0, topDrawWidth, bottomBitmap.getHeight()), rimPaint);
                resCanvas.drawBitmap(bottomShadowBitmap,
                        new Rect(-offsetXY[0], -offsetXY[1], bottomShadowBitmap.getWidth() + offsetXY[0], bottomShadowBitmap.getHeight() + offsetXY[1]),
                        new RectF(0, 0, topDrawWidth, bottomBitmap.getHeight()), borderPaint);
                resCanvas.restore();
            }
            releaseBitmap(bottomShadowBitmap);

            Bitmap shadowCorner4Bitmap = cornerBitmap4.extractAlpha(shadowPaint, offsetXY);
            Bitmap cornershadow4Bitmap = shadowCorner4Bitmap.copy(Bitmap.Config.ALPHA_8, true);
            resCanvas.save();
            resCanvas.translate(0, height - cornerBitmap.getHeight());
            resCanvas.drawBitmap(cornerBitmap4, new Matrix(), rimPaint);
            resCanvas.drawBitmap(cornershadow4Bitmap, new Rect(-offsetXY[0], -offsetXY[1], cornershadow4Bitmap.getWidth() + offsetXY[0],
                    cornershadow4Bitmap.getHeight() + offsetXY[1]), new RectF(0, 0, cornerBitmap4.getWidth(), cornerBitmap4.getHeight()), borderPaint);
            resCanvas.restore();
            releaseBitmap(cornershadow4Bitmap);

            Bitmap shadowLeftBitmap = leftBitmap.extractAlpha(shadowPaint, offsetXY);
            Bitmap leftShadowBitmap = shadowLeftBitmap.copy(Bitmap.Config.ALPHA_8, true);
            // The left edge reuses the right edge's count and height.
            for (int i = 0; i < rightNum; i++) {
                resCanvas.save();
                resCanvas.translate(0, cornerBitmap.getHeight() + i * rightDrawHeight);
                resCanvas.drawBitmap(leftBitmap, null, new RectF(0, 0, leftBitmap.getWidth(), rightDrawHeight), rimPaint);
                resCanvas.drawBitmap(leftShadowBitmap,
                        new Rect(-offsetXY[0], -offsetXY[1], rightShadowBitmap.getWidth() + offsetXY[0], rightShadowBitmap.getHeight() + offsetXY[1]),
                        new RectF(0, 0, leftBitmap.getWidth(), rightDrawHeight), borderPaint);
                resCanvas.restore();
            }
            resCanvas.restore();
        }

        // Pictures are drawn after the rim, scaled by scaleX, so they sit on top of it.
        for (int i = 0; i < this.getChildCount(); i++) {
            STapViewForPro stapview = getChild(i);
            stapview.createResultPic(scaleX, resCanvas);
        }
        // 有些图片背景色是透明的，让空白区域填充为白色
        resCanvas.save();
        Paint paint = new Paint();
        // DST_ATOP with opaque white keeps opaque pixels, puts white behind semi-transparent ones
        // and turns fully transparent ones white, so the export has no transparent areas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        paint.setColor(Color.WHITE);
        resCanvas.drawRect(new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight()), paint);
        resCanvas.restore();
        System.gc();
    }

    /**
     * Sizes the export with its longer side 640 px and the on-screen aspect ratio, then draws into
     * it. Example: an on-screen 450 x 600 view gives height 640 and width 0.75 * 640 = 480.
     */
    public Bitmap getEditImage() {
        int desHeight, desWidth;

        if (createWidth < createHeight) {
            desHeight = IMG_WIDTH_STANDARD * 4 / 3;
            desWidth = (int) (((float) createWidth / createHeight) * desHeight);
        }
        else {
            desWidth = IMG_WIDTH_STANDARD * 4 / 3;
            desHeight = (int) (((float) createHeight / createWidth) * desWidth);
        }

        Bitmap resBitmap = null;

        // Negative sizes produce null instead of a bitmap.
        if (desWidth < 0 || desHeight < 0) {
            resBitmap = null;
        }
        else {
            resBitmap = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);

            createBackgroundBitmap(resBitmap);
        }

        return resBitmap;
    }

    /**
     * Recycles unless the bitmap is null or already recycled.
     */
    private void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Decodes an asset from this context; an open failure is only printed, and the stream is
     * closed only if it was opened.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = mContext.getAssets();

        InputStream istr = null;
        try {
            istr = assetManager.open(strName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        try {
            if (istr != null) {
                istr.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Forwards the effect and handler to the child at index; an out-of-range index throws from the
     * list.
     */
    public void setStapViewProEffect(int index, String effectType, Handler mHandler) {
        STapViewForPro stapview = stapviewContainer.get(index);
        stapview.setEffect(effectType, mHandler);
    }

    /**
     * Lets the child at index finish whatever setEffect started.
     */
    public void afterSetEffectStapView(int index) {
        STapViewForPro stapview = stapviewContainer.get(index);
        stapview.afterSetEffect();
    }

}
