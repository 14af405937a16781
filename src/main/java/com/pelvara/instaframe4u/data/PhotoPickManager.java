/*
 * Keeps one process-wide list of picked photos, each a path plus an optional decoded bitmap, and
 * turns them into "free" layouts using templates from PhotoPositionLoader. createFreeMakePhotos
 * picks a random template keyed by the pick count, decodes any bitmap not yet loaded, and builds
 * PhotoFM items placed and rotated by the template cells in pick order, caching them in
 * freePhotos. randomFreePosition and setFreePosition reapply a random or a given template index to
 * items already built. The release methods recycle bitmaps before emptying the lists.
 */
package com.pelvara.instaframe4u.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.View;

import com.github.droidfu.support.DisplaySupport;
import com.pelvara.instaframe4u.common.service.BaseImageService;
import com.pelvara.instaframe4u.common.struct.TPSize;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoPickManager {

    /**
     * Created lazily by getInstance under lock and shared by all callers.
     */
    private static PhotoPickManager instance = null;
    private static Object lock = new Object();
    /**
     * List order is pick order, and that order decides which template cell each photo gets.
     */
    private List<PickedPhoto> pickedPhotos = new ArrayList<PickedPhoto>();
    /**
     * Holds the last result of createFreeMakePhotos; modelPhotos is only ever cleared in this
     * class.
     */
    List<PhotoFM> freePhotos = new ArrayList<PhotoFM>();
    List<PhotoFM> modelPhotos = new ArrayList<PhotoFM>();
    float scaledX = 2f;
    float scaledY =2f;
    public static final PhotoPickManager getInstance() {

        if (instance != null) {
            return instance;
        } else {
            // The second null check inside the lock stops a second instance being built when two
            // threads pass the first check together.
            synchronized (lock) {
                if (instance != null) {
                    return instance;
                }
                instance = new PhotoPickManager();
            }
            return instance;
        }
    }

    /**
     * bmp stays null until createFreeMakePhotos decodes the file, unless a bitmap is supplied when
     * the photo is added.
     */
    public static class PickedPhoto {
       private String path = null;
       private Bitmap bmp = null;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Bitmap getBmp() {
            return bmp;
        }

        public void setBmp(Bitmap bmp) {
            this.bmp = bmp;
        }
    }

    /**
     * 计算可用内存数，来控制MAX_PICK_PHOTO_SIZE
     */
    public long getAvailMemory(Activity aty){
        ActivityManager am = ( ActivityManager ) aty.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 当前系统的可用内存
        return mi.availMem;
    }


    /**
     * availMem is in bytes, and the 40 MB check runs after the 50 MB one so it overrides it:
     * 60,000,000 gives 10, 45,000,000 gives 8, and 30,000,000 passes both checks and gives 6.
     */
    public int MAX_PICK_PHOTO_SIZE(Activity aty){
        int result = 10;
        long availmen = getAvailMemory(aty);
        if(availmen < 50*1000*1000){
            result = 8;
        }
        if(availmen < 40*1000*1000){
            result = 6;
        }
        return result;
    }

    public List<PickedPhoto> getPickedPhotos() {
        return pickedPhotos;
    }

    /**
     * Replaces the list reference, so later adds, removes and clears act on the caller's list.
     */
    public void setPickedPhotos(List<PickedPhoto> pickedPhotos) {
        this.pickedPhotos = pickedPhotos;
    }

    /**
     * Stores only the path; decoding is deferred until a layout is built.
     */
    public void addPickedPhoto(String path,Activity aty){
        PickedPhoto pickedPhoto = new PickedPhoto();
        pickedPhoto.setPath(path);
        pickedPhotos.add(pickedPhoto);
    }
    /**
     * Recycles only non-null bitmaps that are not already recycled, then empties the list; unlike
     * clear, it leaves freePhotos and modelPhotos as they are.
     */
    public void releasePickedPhoto(){
        if(pickedPhotos!=null){
            int size = pickedPhotos.size();
            for (int i = 0; i < size; i++) {
                Bitmap bmp = pickedPhotos.get(i).getBmp();
                if(bmp != null && !bmp.isRecycled()){
                    bmp.recycle();
                }
            }
            pickedPhotos.clear();
            System.gc();
            Runtime.getRuntime().gc();
        }
    }

    public void addPickedPhoto(String path,Bitmap bm,Activity aty){
        PickedPhoto pickedPhoto = new PickedPhoto();
        pickedPhoto.setPath(path);
        pickedPhoto.setBmp(bm);
        pickedPhotos.add(pickedPhoto);
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Removes only the first entry whose path is equal; later entries with the same path stay.
     */
    public void removePickedPhoto(String path) {
        for(int i = 0; i < pickedPhotos.size();i++){
            PickedPhoto photo = pickedPhotos.get(i);
            if(photo.getPath().equals(path)){
                Bitmap bmp = photo.getBmp();
                if(bmp != null){
                    bmp.recycle();
                }

                // The bitmap reference is dropped before removal so the entry no longer points at
                // a recycled bitmap.
                photo.setBmp(null);
                pickedPhotos.remove(i);
                break;
            }
        }
        System.gc();
        Runtime.getRuntime().gc();


    }

    public int size(){
        return pickedPhotos.size();
    }

    /**
     * Empties all three lists and recycles every live bitmap held by the picks.
     */
    public void clear() {
        freePhotos.clear();
        modelPhotos.clear();
        for (PickedPhoto pickedPhoto:pickedPhotos){
            if(pickedPhoto.getBmp() != null && !pickedPhoto.getBmp().isRecycled()){
                pickedPhoto.getBmp().recycle();
            }
            pickedPhoto.setBmp(null);
        }
        pickedPhotos.clear();
        System.gc();
        Runtime.getRuntime().gc();
    }



    /**
     * Empties the cached layout but keeps the picks and their bitmaps.
     */
    public void freePhotosClear() {
        freePhotos.clear();
    }

    /**
     * If no template exists for the current pick count, returns an empty list and leaves
     * freePhotos unchanged.
     */
    public List<PhotoFM> createFreeMakePhotos(View inView,Context ctx) {
        List<PhotoFM> photos = new ArrayList<PhotoFM>();
        BaseImageService imageService = new BaseImageService(ctx);
        int count = pickedPhotos.size();
        Map<Integer,List<FreePositionDO>> freePos = PhotoPositionLoader.getInstance().getFreePosData(ctx);
        List<FreePositionDO> lists = freePos.get(count);
        if(lists==null){
            return photos;
        }
        // Random  pos_index
        int pos_index = (int)(Math.random() * 1000 % lists.size());
        // pos_index lies in [0, size): a random value of 0.4567 gives 456.7 % 3 = 0.7 with three
        // templates, which casts to 0.
        FreePositionDO freePositionDO = lists.get(pos_index);
        int i = 0;
        // Cells are fetched by i, which assumes the chosen template has a cell for each pick.
        for (PhotoPickManager.PickedPhoto photo : pickedPhotos){
            Bitmap bmImg = null;
            try {
                PhotoFM photoFM = new PhotoFM();
                photoFM.setParentView(inView);
                RectF frameCell = freePositionDO.getCells().get(i).getFrame();
                bmImg = photo.getBmp();
                // Decoding is bounded by a 240 x 360 dp size, and the bitmap is stored back on the
                // pick so later layouts reuse it and the release methods recycle it.
                TPSize size = new TPSize(DisplaySupport.dipToPx(ctx, 240),DisplaySupport.dipToPx(ctx, 360));
                if(bmImg == null){
                    bmImg = imageService.decodeImageFile(photo.getPath(),size);
                    photo.setBmp(bmImg);
                }
                photoFM.setPhoto(bmImg);
                photoFM.setFilePath(photo.getPath());
                String picName = photo.getPath();
                try {
                    // A missing orientation tag makes parseInt throw NumberFormatException, which
                    // is caught together with IOException, so the photo is still added.
                    ExifInterface exifInterface = new ExifInterface(picName);
                    Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                }
                photoFM.setAngle((float)freePositionDO.getCells().get(i).getAngle());
                // A copy of the cell frame is passed, so setRect does not hold the template's
                // cached RectF.
                RectF f = new RectF(frameCell.left,frameCell.top, frameCell.right, frameCell.bottom);
                photoFM.setRect(f,true);
                photos.add(photoFM);
                i++;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Replaced rather than appended, so freePhotos mirrors only the latest layout.
        freePhotos.clear();
        freePhotos.addAll(photos);
        return photos;
    }

    /**
     * 重新随机生成自由制作的图片各自的尺寸大小和变化角度
     */
    public int randomFreePosition(List<PhotoFM> photos,Context ctx) {

        // Returns the chosen index so a caller can restore the same layout later through
        // setFreePosition.
        int count = pickedPhotos.size();
        Map<Integer,List<FreePositionDO>> freePos = PhotoPositionLoader.getInstance().getFreePosData(ctx);
        List<FreePositionDO> lists = freePos.get(count);
        // Random  pos_index
        int pos_index = (int)(Math.random() * 1000 % lists.size());
        FreePositionDO freePositionDO = lists.get(pos_index);
        int i = 0;
        for (PhotoFM photoFM:photos){
            RectF frameCell = freePositionDO.getCells().get(i).getFrame();
            photoFM.setAngle((float)freePositionDO.getCells().get(i).getAngle());
            RectF f = new RectF(frameCell.left,frameCell.top, frameCell.right, frameCell.bottom);
            photoFM.setRect(f,true);
            i++;
        }
        return pos_index;
    }

    /**
     * 将随机的自由排版的位置，角度参数设置进已生成的照片里
     */
    public void setFreePosition(List<PhotoFM> photos,Context ctx,int pos_index) {

        // pos_index must be valid for the template list of the current pick count, such as an
        // index returned by randomFreePosition while the count was the same.
        int count = pickedPhotos.size();
        Map<Integer,List<FreePositionDO>> freePos = PhotoPositionLoader.getInstance().getFreePosData(ctx);
        List<FreePositionDO> lists = freePos.get(count);
        if(lists==null){
            return ;
        }

        FreePositionDO freePositionDO = lists.get(pos_index);
        int i = 0;
        for (PhotoFM photoFM:photos){
            RectF frameCell = freePositionDO.getCells().get(i).getFrame();
            photoFM.setAngle((float)freePositionDO.getCells().get(i).getAngle());
            RectF f = new RectF(frameCell.left,frameCell.top, frameCell.right, frameCell.bottom);
            photoFM.setRect(f,true);
            i++;
        }
    }



    /**
     * Keeps the picks and their bitmaps; only the built layouts are dropped.
     */
    public void clearPhotos() {
        freePhotos.clear();
        modelPhotos.clear();
    }

    /**
     * -1 marks an unset minimum, so coordinates are taken as non-negative; points (10,20) and
     * (30,5) give the rect (10,5,30,20), and an empty list gives (-1,-1,-1,-1).
     */
    public RectF computeRect(Context ctx,List<PointF>sourcePoints) {
        float minx = -1;
        float miny = -1;
        float maxx = -1;
        float maxy = -1;
        for(PointF pointF : sourcePoints){
            if(pointF.x < minx || minx < 0){
                minx = pointF.x;
            }
            if(pointF.y < miny || miny < 0){
                miny = pointF.y;
            }
            if(pointF.x > maxx ){
                maxx = pointF.x;
            }
            if(pointF.y > maxy ){
                maxy = pointF.y;

            }
        }
        RectF rect = new RectF(minx,miny,maxx,maxy);
        return rect;
    }
    /**
     * 根据等比例minRect初始化图片rect相对于
     */
    public RectF resizeRectByImageWH(RectF minRect, Bitmap img) {
        // Scales the image to cover minRect with its aspect ratio kept, centred on minRect: a 100
        // x 100 minRect and a 200 x 100 image give a 200 x 100 rect with left at centerX minus
        // 100.
        float scaleWidth = minRect.width();
        float scaleHeight = minRect.height();

        if (img.getWidth() > img.getHeight()) {

            scaleHeight = minRect.height();
            scaleWidth = ((float)img.getWidth()/(float)img.getHeight()) * minRect.height();

            // The height-fitted width can still be narrower than minRect when minRect is wider
            // than the image: a 300 x 100 minRect and a 200 x 150 image give 133 < 300, so width
            // becomes 300 and height 0.75 x 300 = 225.
            if(scaleWidth < minRect.width()){
                scaleWidth = minRect.width();
                scaleHeight = ((float)img.getHeight()/(float)img.getWidth()) * minRect.width();
            }

        } else {
            scaleWidth = minRect.width();
            scaleHeight = ((float)img.getHeight()/(float)img.getWidth()) * minRect.width();

            if(scaleHeight < minRect.height()){
                scaleHeight = minRect.height();
                scaleWidth = ((float) img.getWidth()/ (float) img.getHeight()) * minRect.height();
            }
        }

        // Centring splits any overhang equally on both sides of minRect.
        PointF nCenter = new PointF(minRect.centerX(), minRect.centerY());
        RectF newrect =  new RectF();
        newrect.left = nCenter.x - scaleWidth/2.0f;
        newrect.top = nCenter.y - scaleHeight/2.0f;
        newrect.right = nCenter.x + scaleWidth/2.0f;
        newrect.bottom = nCenter.y + scaleHeight/2.0f;

        return newrect;
    }

}
