/*
 * Runs the photo editor screen. It takes the photos chosen earlier in the application and lays
 * them out in one of two ways: as cells of a FrameView frame (grid mode) or on a PhotoFreeMakeView
 * (free mode). It then saves or shares the composed picture. onCreate reads the start mode, fills
 * the action-bar spinner, loads the frame data and picks the first frame whose photo count fits.
 * It builds the views and starts PictureLoadTask, which decodes the photos in the background and
 * passes them to the grid view or attaches the free view. The bottom-bar popup calls back into the
 * change* methods. Saving and sharing render the active view off the main thread and share one
 * progress dialog, mpDialog. The base package also shows banner ads, interstitials driven by a
 * stored counter, and analytics tracking.
 */
package com.pelvara.instaframe4u.photoeditor.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.github.droidfu.support.DisplaySupport;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.muxixi.android.commonandroid.widget.DragController;
import com.pelvara.instaframe4u.InstaFrame4UApplication;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.common.DebugInfo;
import com.pelvara.instaframe4u.common.ImageSupport;
import com.pelvara.instaframe4u.common.service.BaseFileService;
import com.pelvara.instaframe4u.common.service.BaseImageService;
import com.pelvara.instaframe4u.common.struct.TPSize;
import com.pelvara.instaframe4u.constant.AppFilePath;
import com.pelvara.instaframe4u.constant.Constant;
import com.pelvara.instaframe4u.data.CustomBitmap;
import com.pelvara.instaframe4u.data.FrameData;
import com.pelvara.instaframe4u.data.FrameDataLoader;
import com.pelvara.instaframe4u.data.PhotoInfo;
import com.pelvara.instaframe4u.data.PhotoPickManager;
import com.pelvara.instaframe4u.manager.KeyCursorManager;
import com.pelvara.instaframe4u.photoeditor.view.BottomBarPopupView;
import com.pelvara.instaframe4u.util.InstaFrameSpreadUtil;
import com.pelvara.instaframe4u.widget.FrameView;
import com.pelvara.instaframe4u.widget.PhotoFreeMakeView;
import com.pelvara.instaframe4u.widget.PhotoOprDialog;
import com.pelvara.instaframe4u.widget.STapViewForPro;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own bottom-popup callback, spinner listener, touch listener for frame cells,
 * and ad listener, so each of these calls lands in one of its methods below.
 */
public class PhotoEditorActivity extends ActionBarActivity implements BottomBarPopupView.BottomDialogInter, ActionBar.OnNavigationListener, View.OnTouchListener , AdListener{
	
	/**
	 * The installed package name is compared with NORMAL to decide whether banner ads and the
	 * analytics tracker are used; any other package name hides the ad layout.
	 */
	public final static String NORMAL = "com.pelvara.instaframe4u";
	public final static String PRO = "com.pelvara.instaframe4upro";
	
	private static final String TAG = "photoedit_activity" ; 
	/**
	 * Meta-data keys, not the IDs themselves: getMetaData looks each one up in the manifest's
	 * application meta-data at run time.
	 */
	private static final String ADMOB_PUBLISHER_ID = "ADMOB_PUBLISHER_ID";
	public final static String ADMOB_PUBLISHER_INTERSTITIALAD_ID = "ADMOB_PUBLISHER_INTERSTITIALAD_ID";

	public static final Integer DISPLAYWIDTH = 315 ;
	
	
	/**
	 * Grid-mode view. It is created once in setupView and kept for the activity's life, so the
	 * change* callbacks only need a null check.
	 */
	FrameView framedisplayView ;
	/**
	 * Free-mode view. PictureLoadTask creates it lazily, and only for a free-mode start;
	 * gotoHomeAction and onDestroy release its photos and null it.
	 */
	PhotoFreeMakeView freeView ;
	private ActionBarActivity mActivity ;
	/**
	 * Turns on anti-aliasing and bitmap filtering when a share task draws the picture onto the
	 * padded 640 by 640 canvas.
	 */
	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	/**
	 * One progress dialog shared by save, share and effect. Each of them dismisses any dialog
	 * still showing before creating a new one, so only one is ever on screen.
	 */
	ProgressDialog mpDialog ;
    private KeyCursorManager fCursorManager = null ;
    InterstitialAd interstitial;
    
    /**
     * Cleared in onDestroy.
     */
    boolean brefreshAdThread=true;
    Thread refreshAdThread ;
    
    
    /**
     * Side of the square editing area in pixels: 15/16 of the screen width, with the height set
     * equal to it in onCreate.
     */
    private int displayWidth ;
    private int displayHeight ;
    
    private String packageName ;
    /**
     * Labels of the action-bar spinner. styleTypes[0] compared with the photo_edit_grid string is
     * the test that saving, sharing and loading use to pick the grid or the free view.
     */
    private String[] styleTypes ;
	private List<FrameData> frameDataList ;
	private InstaFrame4UApplication application;
	/**
	 * The photos selected in the application. Its size picks the first frame, and its entries give
	 * the ids and paths that PictureLoadTask loads.
	 */
	private List<PhotoInfo> imgIds ;
	/**
	 * Index into frameDataList of the frame shown first; see getMinFrameDataIndex.
	 */
	private int minFrameDataIndex ;
	/**
	 * -1 until the first spinner callback; this lets the free-mode branch flip the bottom bar
	 * exactly once.
	 */
	private int selectedModeTypeIndex ;
	private AdView adView;
	
	//Bottom menu buttons
	private ImageButton frameBtn ;
	private ImageButton ratioBtn ;
	private ImageButton styleBtn ;
	private ImageButton borderBtn ;
	private ImageButton effectBtn ;

	//Bottom free menu buttons
	private ImageButton freeRatioBtn ;
	private ImageButton freeStyleBtn ;
	private ImageButton freeRandomBtn ;

	/**
	 * Snapshot of the frame view's bitmap list taken when move mode starts.
	 */
	private List<CustomBitmap> bitmapListMoveBefore ;
	/**
	 * Created on the first bottom-bar click and then reused by both bar listeners, which toggle it
	 * by comparing the clicked tag with its last selected index.
	 */
	private BottomBarPopupView bottomPopupWindow ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor); 
        
        packageName = getApplicationInfo().packageName ;
        
 		getSupportActionBar().setDisplayShowTitleEnabled(false);
 		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
 		mActivity = this ;
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();
		int screenWidth = display.getWidth();

		// Integer arithmetic truncates: a 1080 px wide screen gives 1080*15/16 = 16200/16 = 1012.
		displayWidth = screenWidth*15/16;
		displayHeight = displayWidth;

		//get cursor manager
	    fCursorManager = new KeyCursorManager(this);
			
		//init action bar spinner.
		int tmpIndex = getIntent().getIntExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, Constant.EXTRA_MODE_GRID_INDEX);
		// The start mode comes from the intent extra and defaults to grid. The array chosen below
		// becomes styleTypes, and its item 0 decides every later grid/free test.
		Context context = getSupportActionBar().getThemedContext();
		
		ArrayAdapter<CharSequence> list ;
		if(tmpIndex == Constant.EXTRA_MODE_GRID_INDEX){
			styleTypes = getResources().getStringArray(R.array.styletypes);
			list = ArrayAdapter.createFromResource(
					context,
					R.array.styletypes, 
					R.layout.sherlock_spinner_item);
		}else{
			styleTypes = getResources().getStringArray(R.array.styletypes_2);
			list = ArrayAdapter.createFromResource(
					context,
					R.array.styletypes_2, 
					R.layout.sherlock_spinner_item);
		}
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// No spinner callback has arrived yet; onNavigationItemSelected uses this to switch the
		// bottom bar only on its first free-mode call.
		selectedModeTypeIndex = -1 ;

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(list, this);
		// Item 0 is selected, so the navigation callback runs for the start mode.
		getSupportActionBar().setSelectedNavigationItem(0);
		
		application = ((InstaFrame4UApplication)getApplicationContext()) ;
		imgIds = application.getSelectedImgIds();
			
		// The frame data and imgIds must both be loaded before getMinFrameDataIndex runs, and that
		// index must exist before setupView builds the FrameView from it.
		frameDataList = FrameDataLoader.getInstance().getFrameData(context);
		minFrameDataIndex = getMinFrameDataIndex();
				
    	// setupView has to run before the task because onPostExecute hands the decoded list to
    	// framedisplayView. doInBackground does not read the 100 argument.
    	setupView(true);
		new PictureLoadTask().execute(100);
    	
    } 
    
	/**
	 * Returns the index of the first frame whose photo count equals the number of selected photos.
	 * When none matches, the loop ends with index equal to the list size, so the decrement gives
	 * the last index. Example: photo counts [1,2,3,4] with 3 photos gives 2, and with 5 photos
	 * gives 3. An empty list gives -1.
	 */
	private int getMinFrameDataIndex() {
		int index = 0 ;
		for(FrameData data:frameDataList){
			if(data.getPhotos() == imgIds.size()){
				return index ;
			}
			index ++ ;
		}
		
		index -- ;
		
		return index ;
	}
    
    /**
     * Hide the loading progress bar
     */
    public void hideLoadingProgressbar(){
    	findViewById(R.id.progressbar_loadingimages).setVisibility(View.GONE);
    }
    

    /**
     * Shows the loading progress bar
     */
    public void showLoadingProgressbar(){
    	findViewById(R.id.progressbar_loadingimages).setVisibility(View.VISIBLE);
    	findViewById(R.id.progressbar_loadingimages).bringToFront();
    }
    
    /**
     * Builds one placeholder per photo, in order, with no bitmap, an empty path, a zeroed 9-value
     * matrix, its position i and the photo's image id. PictureLoadTask fills in the path and the
     * bitmap later.
     */
    public List<CustomBitmap> getCustomBitmapList(List<PhotoInfo> ids){
    	List<CustomBitmap> resList = new ArrayList<CustomBitmap>();
    	for(int i = 0 ; i < ids.size() ; i ++){
    		float[] matrixValues = new float[9];
    		String bitmapPath = "" ;
    		
    		resList.add(new CustomBitmap(null, 1, i, bitmapPath, matrixValues, ids.get(i).getImgId()));
    	
    	}
    	
    	return resList ;
	
    }
    
	/**
	 * Init the views
	 */
	public void setupView(boolean binit) {

		// Only the first call (binit true) does any work; a false argument leaves the views
		// untouched.
		if (binit == true) {
			
			//bottom block
			frameBtn = (ImageButton)findViewById(R.id.imgbutton_frame);
			// The tag is the popup module index. Tags 1 to 5 go through bottomBarOnClickListener,
			// and 11 and 12 through bottomBarOnClickListener2.
			frameBtn.setTag(2);
			frameBtn.setOnClickListener(bottomBarOnClickListener);

			ratioBtn = (ImageButton)findViewById(R.id.imgbutton_ratio);
			ratioBtn.setTag(1);
			ratioBtn.setOnClickListener(bottomBarOnClickListener);

			styleBtn = (ImageButton)findViewById(R.id.imgbutton_style);
			styleBtn.setTag(3);
			styleBtn.setOnClickListener(bottomBarOnClickListener);

			borderBtn = (ImageButton)findViewById(R.id.imgbutton_border);
			borderBtn.setTag(4);
			borderBtn.setOnClickListener(bottomBarOnClickListener);

			effectBtn = (ImageButton)findViewById(R.id.imgbutton_effect);
			effectBtn.setTag(5);
			effectBtn.setOnClickListener(bottomBarOnClickListener);
		
			freeRatioBtn = (ImageButton)findViewById(R.id.imgbutton_ratio_free);
			freeRatioBtn.setTag(11);
			freeRatioBtn.setOnClickListener(bottomBarOnClickListener2);
		
			freeStyleBtn = (ImageButton)findViewById(R.id.imgbutton_style_free);
			freeStyleBtn.setTag(12);
			freeStyleBtn.setOnClickListener(bottomBarOnClickListener2);
		
			freeRandomBtn = (ImageButton)findViewById(R.id.imgbutton_random_free);
			freeRandomBtn.setTag(13);
			// The random button does not open the popup; it reshuffles the free view directly.
			freeRandomBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					randomFreePosition();				
				}
			});
			
			// The frame view starts with the frame chosen by minFrameDataIndex, sized to the
			// square display area and centered in the editing layout.
			framedisplayView = new FrameView(this,frameDataList.get(minFrameDataIndex),displayWidth,displayHeight,false,displayWidth);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(displayWidth,displayHeight);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			((RelativeLayout)findViewById(R.id.rlayout_photo_edit_area)).addView(framedisplayView, lp);
			
			// The progress bar was in the layout before the frame view was added, so it is raised
			// again to stay visible during loading.
			findViewById(R.id.progressbar_loadingimages).bringToFront();
		
			// May be null if the meta-data entry is missing, because getMetaData swallows the
			// exception.
			String publisherID = getMetaData(mActivity, ADMOB_PUBLISHER_ID);
			
			if(packageName.equals(NORMAL)){
				adView = new AdView(this, AdSize.SMART_BANNER, publisherID);
				boolean tabletSize=getResources().getBoolean(R.bool.isTablet);
				RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.layout_ads);
				// The ad container height is 90 dp on layouts flagged as tablet and 50 dp
				// otherwise.
				if(tabletSize){
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							DisplaySupport.dipToPx(this, 90));
					adsLayout.setLayoutParams(params);
				}else{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							DisplaySupport.dipToPx(this, 50));
					adsLayout.setLayoutParams(params);
				}
	
				RelativeLayout.LayoutParams adlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				adsLayout.addView(adView, adlp);
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
			}else{
				findViewById(R.id.layout_ads).setVisibility(View.GONE);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu comes from menu_editor; onOptionsItemSelected matches its items by title.
		getMenuInflater().inflate(R.menu.menu_editor, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The free view's photos are released before finishing, so both the Home path and the Back
	 * path (after saveCurrentImgList) free them.
	 */
	private void gotoHomeAction(){
		if(freeView != null){
			freeView.releasePhotos();
			freeView = null ;
		}
		finish();
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
        // Home finishes the activity.
        switch (item.getItemId()) {
        case android.R.id.home:
                gotoHomeAction();
                return true;
        }
        
        // Items other than Home are matched by their exact title text, so a title changed in the
        // menu resource no longer reaches its action. Any unmatched item is still reported as
        // handled.
        if(item.getTitle().equals("Save")){
        	saveCurrentImage();
        }else if(item.getTitle().equals("Instagram")){
        	shareToSNS("Instagram");
        }else if(item.getTitle().equals("Google+")){
        	shareToSNS("Google+");
        }else if(item.getTitle().equals("Facebook")){
        	shareToSNS("Facebook");
        }else if(item.getTitle().equals("Twitter")){
        	shareToSNS("Twitter");
        }else if(item.getTitle().equals("Other")){
        	shareToSNS("Other");
        }
        
        return true;
    }
	
	/**
	 * Toggles the popup for the grid bar. Clicking the same button while its module is showing
	 * closes the popup. Any other click selects only that button and either opens the popup on
	 * that module or switches the open popup to it.
	 */
	android.view.View.OnClickListener bottomBarOnClickListener = new android.view.View.OnClickListener(){
		public void onClick(View v) {
			int index = (Integer)v.getTag();
			// The popup is built once, anchored to the bottom bar and ads layout, with the module
			// of whichever button was clicked first.
			if(bottomPopupWindow == null){
				View view = getLayoutInflater().inflate(R.layout.popwindow_bottombar_expand, null);
				bottomPopupWindow = new BottomBarPopupView(
						view, 
						mActivity,
						index,
						findViewById(R.id.llayout_bottombarandads));
			}
			
			// Example: with the popup open on module 2 (frame), clicking the frame button again
			// dismisses it, while clicking ratio (1) keeps it open and calls changeModule(1).
			if(bottomPopupWindow.isShowing() == true && bottomPopupWindow.getLastSelectedIndex().intValue() == index){
				bottomPopupWindow.dismiss();
			}else{
				if(v.getTag().equals(1)){
					frameBtn.setSelected(false);
					ratioBtn.setSelected(true);
					styleBtn.setSelected(false);
					borderBtn.setSelected(false);
					effectBtn.setSelected(false);
				}else if(v.getTag().equals(2)){
					frameBtn.setSelected(true);
					ratioBtn.setSelected(false);
					styleBtn.setSelected(false);
					borderBtn.setSelected(false);
					effectBtn.setSelected(false);
				}else if(v.getTag().equals(3)){
					frameBtn.setSelected(false);
					ratioBtn.setSelected(false);
					styleBtn.setSelected(true);
					borderBtn.setSelected(false);
					effectBtn.setSelected(false);
				}else if(v.getTag().equals(4)){
					frameBtn.setSelected(false);
					ratioBtn.setSelected(false);
					styleBtn.setSelected(false);
					borderBtn.setSelected(true);
					effectBtn.setSelected(false);
				}else{
					frameBtn.setSelected(false);
					ratioBtn.setSelected(false);
					styleBtn.setSelected(false);
					borderBtn.setSelected(false);
					effectBtn.setSelected(true);
				}
				
				if(!bottomPopupWindow.isShowing()){
					bottomPopupWindow.showPopUpWindow(index);
				}else{
					bottomPopupWindow.changeModule(index);
				}
			}
		}
	};
	
	/**
	 * Same toggle logic as the grid bar, but for the free bar. Only tags 11 and 12 change the
	 * selection state; other tags still open or switch the popup.
	 */
	android.view.View.OnClickListener bottomBarOnClickListener2 = new android.view.View.OnClickListener(){
		public void onClick(View v) {
			int index = (Integer)v.getTag();
			if(bottomPopupWindow == null){
				bottomPopupWindow = new BottomBarPopupView(
						getLayoutInflater().inflate(R.layout.popwindow_bottombar_expand, null), 
						mActivity,
						index,
						findViewById(R.id.llayout_bottombarandads));
			}
			
			if(bottomPopupWindow.isShowing() == true && bottomPopupWindow.getLastSelectedIndex().intValue() == index){
				bottomPopupWindow.dismiss();
			}else{
				
				if(v.getTag().equals(11)){
					freeRatioBtn.setSelected(true);
					freeStyleBtn.setSelected(false);
				}else if(v.getTag().equals(12)){
					freeRatioBtn.setSelected(false);
					freeStyleBtn.setSelected(true);
				} 
				
				if(!bottomPopupWindow.isShowing()){
					bottomPopupWindow.showPopUpWindow(index);
				}else{
					bottomPopupWindow.changeModule(index);
				}
			}
		}
	};
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvara.instaframe4u.photoeditor.view.BottomBarPopupView.BottomDialogInter#bottomBarDismiss()
	 */
	@Override
	public void bottomBarDismiss() {
		// Called when the popup closes; it clears the selected state of every bar button, checking
		// each for null.
		if(frameBtn != null){
			frameBtn.setSelected(false);
		}
		if(ratioBtn != null){
			ratioBtn.setSelected(false);
		}
		if(styleBtn != null){
			styleBtn.setSelected(false);
		}
		if(borderBtn != null){
			borderBtn.setSelected(false);
		}
		if(effectBtn != null){
			effectBtn.setSelected(false);
		}
		if(freeRatioBtn != null){
			freeRatioBtn.setSelected(false);
		}
		if(freeStyleBtn != null){
			freeStyleBtn.setSelected(false);
		}
		if(freeRandomBtn != null){
			freeRandomBtn.setSelected(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelvara.instaframe4u.photoeditor.view.BottomBarPopupView.BottomDialogInter#changeFrame(com.pelvara.instaframe4u.data.FrameData)
	 */
	@Override
	public void changeFrame(FrameData frame) {
		// A null frame is ignored, so the current frame stays.
		if(framedisplayView != null && frame != null){
			framedisplayView.setFrame(frame);
		}	
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvara.instaframe4u.photoeditor.view.BottomBarPopupView.BottomDialogInter#changeRatio(int, int)
	 */
	@Override
	public void changeRatio(int ratiow, int ratioh) {
		// The ratio is passed through as two integers; FrameView does the resizing.
		if(framedisplayView != null){
			framedisplayView.setFrameRatio(ratiow, ratioh);
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvara.instaframe4u.photoeditor.view.BottomBarPopupView.BottomDialogInter#changeBg(java.lang.String, int)
	 */
	@Override
	public void changeBg(String resource, int color) {
		// A non-null resource sets a picture background; otherwise color is used as a solid style
		// color.
		if (resource != null) {
			if (framedisplayView != null) {
				framedisplayView.setPicture(resource);
			}
		} else {
			framedisplayView.setStyleColor(color);
		}
	}
	
	//ActionBar.OnNavigationListener's method
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Item 0 is the mode this editor was started in; the other item opens the editor again in
		// that mode with the same photos.
		if(itemPosition != 0){
			// Choosing the other spinner item relaunches this activity with the matching mode and
			// finishes the current one. No photo extra is passed; the new instance reads the
			// application's selected photos again.
			Intent intent = new Intent(this, PhotoEditorActivity.class);
			// A label equal to the photo_edit_grid string maps to grid mode, and any other label
			// to free mode.
			intent.putExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, styleTypes[itemPosition].equals(getString(R.string.photo_edit_grid))
					? Constant.EXTRA_MODE_GRID_INDEX : Constant.EXTRA_MODE_FREE_INDEX);
			startActivity(intent);
			finish();
			// Returning true here skips the view switching below, which applies only to item 0.
			return true;
		}
		//if changes display mode to grid mode, remove the free mode 's view.
		if(styleTypes[itemPosition].equals(getString(R.string.photo_edit_grid))){

			// The grid branch takes the free view out of the editing area and makes sure the frame
			// view is attached and visible.
			Toast.makeText(this, R.string.grid_mode_selected, Toast.LENGTH_SHORT).show();
			
			if(freeView != null){
				((RelativeLayout) findViewById(R.id.rlayout_photo_edit_area)).removeView(freeView);
			}
			
			// The frame view is re-added if it has been removed; if it is still attached, its
			// layout is reset instead.
			if(framedisplayView.getParent() == null){
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(displayWidth,displayHeight);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				((RelativeLayout)findViewById(R.id.rlayout_photo_edit_area)).addView(framedisplayView, lp);
			}else{
				if(framedisplayView != null){
					framedisplayView.resetLayout();
				}
				
			}
			framedisplayView.setVisibility(View.VISIBLE);
		}else{
			// The free branch only detaches the frame view; PictureLoadTask's onPostExecute
			// attaches the free view.
			Toast.makeText(this, R.string.free_mode_selected, Toast.LENGTH_SHORT).show();
			
			if(framedisplayView != null){
				((RelativeLayout) findViewById(R.id.rlayout_photo_edit_area)).removeView(framedisplayView);
			}
			
			// The ViewSwitcher holds the grid and free bars, so a second showNext would flip back
			// to the grid bar; the -1 check limits it to the first callback.
			if(selectedModeTypeIndex == -1){
				((ViewSwitcher) findViewById(R.id.viewswitcher_bottombar)).showNext();
			}
		}
		
		// The handled position is stored so that later free-mode calls skip the bar switch.
		selectedModeTypeIndex = itemPosition ;
		
		if(selectedModeTypeIndex == -1){
			selectedModeTypeIndex = 0 ;
		}
		return false;
	}
	
	/**
	 * Runs the interstitial counter on each resume in the non-pro app. The stored value must be a
	 * decimal string, or parseInt throws.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(application.isAppPro() == false){
			String editTimesStr = InstaFrameSpreadUtil.getEditTimes(this);
			int editTimes = Integer.parseInt(editTimesStr);
			

			// Counter values 0 and 1 are incremented; at 2 the interstitial is loaded and the
			// counter reset, so one resume in three triggers it. The ad is shown later, in
			// onReceiveAd.
			if(editTimes%3 == 2){
				String interstiatialID = getMetaData(this, ADMOB_PUBLISHER_INTERSTITIALAD_ID);
				
				interstitial = new InterstitialAd(this, interstiatialID);
				interstitial.loadAd(new AdRequest());
				
				interstitial.setAdListener(this);
				
				InstaFrameSpreadUtil.clearEditTimes(this);
			}else{
				InstaFrameSpreadUtil.countAndSaveEditTimes(this);
			}
		}
		
	}
	
	/**
	 * Returns 0 when there is no frame view, so callers get a defined value before setup.
	 */
	public int getFrameViewWidthProgroess(){
		return framedisplayView!=null?framedisplayView.getWidthProgress():0 ;
	}
	
	public int getFrameViewCornerProgress(){
		return framedisplayView!=null?framedisplayView.getCornerProgress():0 ;
	}

	/**
	 * The progress value is passed through unchanged as the paint width.
	 */
	@Override
	public void changeFrameWidth(int progress) {
		if (framedisplayView != null) {
			framedisplayView.setPaintWidth(progress);
		}
		
	}

	@Override
	public void changeFrameCorner(int progress) {
		if (framedisplayView != null) {
			framedisplayView.setPaintCorner(progress);
		}
		
	}

	@Override
	public void changeRim(Integer rimId) {
		if (framedisplayView != null) {
			// The incoming rim id is shifted by one, so id 0 becomes rim 1 in the view.
			framedisplayView.changeRim(rimId+1);
		}
		
	}

	
	/**
	 * Handles the result of a gallery pick or a camera shot for the cell at
	 * framedisplayView.importIndex. Only RESULT_OK is handled; a missing cell finishes the
	 * activity.
	 */
	@Override    
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK){
			STapViewForPro stapview = framedisplayView.getElement(framedisplayView.importIndex);
			
			if(stapview == null){
				finish();
				return;
			}
			
			String imagePath ;
			Long imageId = -1l ;
			if(requestCode == PhotoOprDialog.SELECT_PICTURE)
			{
				// A pick without a URI, or one that resolves to an empty path, leaves the cell
				// unchanged.
				if(data != null && data.getData() != null){
					PhotoInfo info = getPath(data.getData());
					imagePath = info.getPicPath() ;
					imageId = info.getImgId() ;
				
					DebugInfo.debug(TAG, "imagePath:"+imagePath);
					DebugInfo.debug(TAG, "imageId:"+imageId);
					
					if (imagePath != null && !imagePath.equals("")) {			
						stapview.setFileAndLoadPicture(info);
					}
				}
			}else if(requestCode == PhotoOprDialog.TAKE_PICTURE){
				
				// Cell tags are numbers offset by a multiple of 20000; the remainder is the cell
				// index. Example: tag 20002 gives index 2 in imagePathArr, where the camera output
				// path for that cell is kept.
				int index = Integer.parseInt(stapview.getTag().toString())%20000 ;
				imagePath = framedisplayView.imagePathArr[index];
				Uri uri = Uri.fromFile(new File(imagePath));
				
				// The media scan broadcast asks the media store to index the new camera file.
				// getPath on a file URI only strips and decodes the path, so the PhotoInfo passed
				// on keeps id -1.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));	
				PhotoInfo info = getPath(uri);
				imagePath = info.getPicPath() ;
				imageId = info.getImgId() ;
				
				stapview.setFileAndLoadPicture(info);
			}
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back, the current cell photos are written back into the application before the free
		// view is released and the activity finishes. super.onKeyDown still runs afterwards.
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			saveCurrentImgList();
			gotoHomeAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Rebuilds the application's selected-photo list from the frame cells, in cell order. Cells
	 * without a file path are skipped. A cell with a known id keeps it; otherwise the id is looked
	 * up by path, and a photo with no media store id (-1) is dropped. The old list is reset first,
	 * so the result replaces it rather than adding to it.
	 */
	public void saveCurrentImgList(){
		List<PhotoInfo> newImageList = new ArrayList<PhotoInfo>();
		
		if(framedisplayView == null || framedisplayView.bitmapList == null){
			return ;
		}
		for(int i = 0 ; i<framedisplayView.bitmapList.size() ; i++){
			CustomBitmap cBitmap = framedisplayView.bitmapList.get(i);
			
			if(cBitmap != null && cBitmap.getFilePath() != null && !cBitmap.getFilePath().equals("")){
				PhotoInfo info = new PhotoInfo(-1L,cBitmap.getFilePath());	
				if(cBitmap.getFileId()!=-1l){
					info.setImgId(cBitmap.getFileId());
					newImageList.add(info);
				}else{
					Long id = getImageIdFromFilePath(cBitmap.getFilePath());
					if(id!=-1l){
						info.setImgId(id);
						newImageList.add(info);
					}
				}
			}
		}
		
		application.resetSelectedImg();
		
		for(int i = 0 ; i < newImageList.size() ; i++){
			PhotoInfo info = newImageList.get(i);
			application.addSelectedImg(info);
		}
      	
    	DebugInfo.debug(TAG, "imageList size:"+newImageList.size());
	}
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Stops analytics tracking in the base package, paired with the activityStart call in
        // onStart.
        super.onStop();
        if(packageName.equals(NORMAL)){
	      //add for GA tracker
	        EasyTracker.getInstance(this).activityStop(this);
        }    
    }

	/**
	 * The free layout keeps the display width as its height and scales the width by the ratio
	 * using integer arithmetic. Example: displayWidth 1012 with 3:4 gives 1012*3/4 = 759 by 1012.
	 * ratioh must be non-zero.
	 */
	@Override
	public void changeFreeRatio(int ratiow, int ratioh) {
		
		int width = displayWidth * ratiow / ratioh ;
		int height = displayWidth ;

		freeView.setLayoutSize(width,height);
	}

	@Override
	public void changeFreeRim(Integer rimId) {
		// As in changeRim, the popup's rim id is shifted by one before it reaches the view.
		if (freeView != null) {
			freeView.changeRim(rimId+1);
		}
	}
	
	@Override
	public void changeFreeBg(String resource, int color) {
		// A non-null resource sets a picture background; otherwise a solid color, and both need a
		// free view.
		if (resource != null) {
			if (freeView != null) {
				freeView.setPicture(resource);
			}
		} else {
			if (freeView != null) {
				freeView.setStyleColor(color);
			}
		}
	}
	
	@Override
	public void randomFreePosition(){
		if(freeView != null){
			freeView.randomPosition();
		}
	}
	
	/**
	 * Enters move mode. It keeps a copy of the current cell order, switches the frame view to edit
	 * type, and starts an action mode whose destruction undoes both edits. The frame, ratio, style
	 * and border buttons are hidden meanwhile; the effect button stays.
	 */
	public void setMoveableView() {
		if(bitmapListMoveBefore == null){
			bitmapListMoveBefore = new ArrayList<CustomBitmap>();
		}else{
			bitmapListMoveBefore.clear();
		}
		
		// The entries are copied one by one into bitmapListMoveBefore, so a later reorder of
		// bitmapList does not change the snapshot's order.
		int size = framedisplayView.bitmapList.size();
		for(int i = 0 ; i < size ; i++){
			bitmapListMoveBefore.add(framedisplayView.bitmapList.get(i));
		}
		
		framedisplayView.setEditType(true);
		
		ActionMode.Callback callback = new MoveModeCallback();
		
		startSupportActionMode(callback);

		frameBtn.setVisibility(View.GONE);
		ratioBtn.setVisibility(View.GONE);
		styleBtn.setVisibility(View.GONE);
		borderBtn.setVisibility(View.GONE);
		
	}
	
    /* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		  // Touch handler for frame cells; v must be an STapViewForPro, because it is cast without
		  // a check. Nothing is handled while a long click starts the drag, or when the cell has
		  // no bitmap. Only ACTION_DOWN in edit type starts a drag, and only then does the method
		  // return true.
		  boolean handledHere = false;

	        final boolean intercept = framedisplayView.mLongClickStartsDrag;
	        
	        if (intercept) {
	        	return handledHere;
	        }

	        final int action = ev.getAction();

	        if(((STapViewForPro)v).getOriBitmap() == null){
	    		return handledHere;
	    	}

	        switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                if(framedisplayView.type == FrameView.TYPE_EDIT){
	                	handledHere = startDrag(v);
	                }
	                break;
	        }
	        return handledHere;
	}

	/**
	 * The touched cell is both the dragged view and the drag info, and the frame view is the drag
	 * source, using a move action. The method always reports the touch as handled.
	 */
	public boolean startDrag(View v) {
		framedisplayView.mDragController.startDrag(
			    v, framedisplayView, v, DragController.DRAG_ACTION_MOVE);

        return true;
    }
	
	private PhotoInfo getPath(Uri uri) 
    {
        String[] projection = { MediaStore.Images.Media.DATA , MediaStore.Images.Media._ID};
        PhotoInfo info = null ;
        if(uri != null)
        {
        	Long id = -1l ;
             String result = "";
             
             if(!uri.toString().startsWith("file:///"))
             {	 
 	            Cursor cursor = fCursorManager.GetManagedQuery("Categories 2",uri, projection, null, null, null);

 	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
 	            int idColumn_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
 	            // Only the first row is read, so a URI that matches several rows uses the first
 	            // one.
 	            cursor.moveToFirst();
 	            if(cursor!=null){
 	            	
 	            	result = cursor.getString(column_index);
 	            	id = cursor.getLong(idColumn_index);
 	            }
 	            
 	            cursor.close();
 	             
             }else{
            	 result = uri.toString().substring(7);
             }
             
             // A decode failure leaves an empty path, which the SELECT_PICTURE caller treats as no
             // picture.
             try {
				// Only a file URI's text is escaped: URLDecoder turns its %XX escapes back into
				// characters. A media store path is kept as it is.
				if(uri.toString().startsWith("file:///")) result = URLDecoder.decode(result,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				result = "" ;
			}
             
             // A null DATA column falls back to the URI's own path.
             if(result==null){
            	 result = uri.getPath() ;
             }
            
             info = new PhotoInfo(id,result);
        }
        
        return info;
    }
    
    /**
     * Looks up the media store id of an image by its exact stored path in external images and
     * returns -1 when no row matches. It is synchronized on the activity.
     */
    private synchronized Long getImageIdFromFilePath(String filePath) {
        long imageId = -1;
        DebugInfo.debug(TAG, "Loading file " + filePath);

        // This returns us content://media/external/images/media
        Uri ImageUri = MediaStore.Images.Media.getContentUri("external");

        DebugInfo.debug(TAG, "ImageUri = " + ImageUri.toString());

        String [] projection = {MediaStore.Images.Media._ID}; 

        Cursor cursor = fCursorManager.GetManagedQuery("Categories 5",ImageUri, projection, MediaStore.Images.Media.DATA + " = ?", new String[] { filePath }, null);
        if (cursor!=null && cursor.getCount()>0) {

            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);

            // Only the first matching row is used.
            imageId = cursor.getInt(columnIndex);

            DebugInfo.debug(TAG, "image ID is " + imageId);

        }
 
        cursor.close();

        return imageId;
    }
	
	
	/**
	 * Action mode for moving cells. It has no menu items, so creation only returns true. Any item
	 * click finishes the mode. Destroying the mode leaves edit type and shows the four hidden
	 * buttons again.
	 */
	private final class MoveModeCallback implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
   
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		    mode.finish();
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
        	framedisplayView.setEditType(false);

        	frameBtn.setVisibility(View.VISIBLE);
    		ratioBtn.setVisibility(View.VISIBLE);
    		styleBtn.setVisibility(View.VISIBLE);
    		borderBtn.setVisibility(View.VISIBLE);
        }
	}
	

	/**
	 * Saves the active view as a JPEG. It first advances the same counter used in onResume, so
	 * resumes and saves share one count toward the interstitial. It then shows a progress dialog
	 * and runs a background task. That task renders the view, writes a temp file, copies it to a
	 * timestamped file in the app folder and registers the copy in the media store. The saved path
	 * is published to the main thread, which closes the dialog and shows a toast.
	 */
	private void saveCurrentImage() {
		
		if(application.isAppPro() == false){
			String editTimesStr = InstaFrameSpreadUtil.getEditTimes(this);
			int editTimes = Integer.parseInt(editTimesStr);
			
			if(editTimes%3 == 2){
				String interstiatialID = getMetaData(this, ADMOB_PUBLISHER_INTERSTITIALAD_ID);
				
				interstitial = new InterstitialAd(this, interstiatialID);
				interstitial.loadAd(new AdRequest());
				
				interstitial.setAdListener(this);
				
				InstaFrameSpreadUtil.clearEditTimes(this);
			}else{
				InstaFrameSpreadUtil.countAndSaveEditTimes(this);
			}
		}
		
		if(mpDialog!=null && mpDialog.isShowing()){
			mpDialog.dismiss();
		}
		
		mpDialog = new ProgressDialog(this);
		mpDialog.setMessage(getString(R.string.saving));
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.show();

		AsyncTask<Object, String, Object> task = new AsyncTask<Object, String, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				BaseImageService service = new BaseImageService(mActivity);
				
				// The caller passes one view, so the loop runs once. The branch tests whether that
				// view is a FrameView, but reads the picture from the activity's field.
				for(Object view : params){
					try{
						System.gc();
						if(view instanceof FrameView)
						{
							Bitmap bmp = framedisplayView.getEditImage();
							
							File file = new File(AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity));
							if(!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							
							// An earlier temp export is deleted first, so the file that gets
							// copied comes from this save.
							if(file.exists())
								file.delete();
							
							service.bitmapToFile(bmp, AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity), Bitmap.CompressFormat.JPEG, 100);
							
							if(bmp != null && !bmp.isRecycled()){
								bmp.recycle();
							}
				 		 
							// The name has 17 digits running from year to millisecond; two saves
							// in the same millisecond would get the same name.
							DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
				 		 
							Date date = new Date();
				 		 
							String path = AppFilePath.APP_PATH(mActivity) + "/" + dateFormat.format(date) + AppFilePath.EXPORT_IMAGE_EXT;
				 		 
							BaseFileService.copyFileToPath(AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity), path);
				 		 
							BaseImageService.saveMediaEntry(mActivity, path, null, null, 0L, 0, null, AppFilePath.EXPORT_IMAGE_TYPE);
							
							Runtime.getRuntime().gc();
							System.gc();
							publishProgress(path);
						}else{
							Bitmap bmp = freeView.getEditImage();
							
							File file = new File(AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity));
							if(!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							
							if(file.exists())
								file.delete();
							
							service.bitmapToFile(bmp, AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity), Bitmap.CompressFormat.JPEG, 100);
							
							if(bmp != null && !bmp.isRecycled()){
								bmp.recycle();
							}
				 		 
							DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
				 		 
							Date date = new Date();
				 		 
							String path = AppFilePath.APP_PATH(mActivity) + "/" + dateFormat.format(date) + AppFilePath.EXPORT_IMAGE_EXT;
				 		 
							BaseFileService.copyFileToPath(AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity), path);
				 		 
							BaseImageService.saveMediaEntry(mActivity, path, null, null, 0L, 0, null, AppFilePath.EXPORT_IMAGE_TYPE);
							
							Runtime.getRuntime().gc();
							System.gc();
							publishProgress(path);
						}
					
					} catch (IOException e) {
						e.printStackTrace();
						// A failed write publishes null, which the progress handler turns into the
						// not-saved toast.
						publishProgress((String) null);
					}
					
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String ... values) {
				// Runs on the main thread. The dialog is closed before the toast, and the saved
				// path is appended to the saved message.
				if(mpDialog!=null && mpDialog.isShowing()){
					mpDialog.dismiss();
				}
				for(String result : values){
					Toast.makeText(mActivity, result == null ? getString(R.string.picture_not_saved) : getString(R.string.picture_has_saved_to)+result,
							Toast.LENGTH_LONG).show();
				}
			}
			
		};
		
		// The start mode (spinner item 0), not the current selection, decides which view is
		// rendered.
		if(styleTypes[0].equals(getString(R.string.photo_edit_grid))){
			task.execute(framedisplayView);
		}else{
			task.execute(freeView);
		}
	}
	
	/**
	 * Same counter scheme as onResume but over six steps: values 0 to 4 are incremented, and at 5
	 * the interstitial is loaded and the counter reset. Example: five increments, then the sixth
	 * call triggers it.
	 */
	public void popInterstialAd(){
		if(application.isAppPro() == false){
			String editTimesStr = InstaFrameSpreadUtil.getEditTimes(this);
			int editTimes = Integer.parseInt(editTimesStr);
			

			if(editTimes%6 == 5){
				String interstiatialID = getMetaData(this, ADMOB_PUBLISHER_INTERSTITIALAD_ID);
				
				interstitial = new InterstitialAd(this, interstiatialID);
				interstitial.loadAd(new AdRequest());
				
				interstitial.setAdListener(this);
				
				InstaFrameSpreadUtil.clearEditTimes(this);
			}else{
				InstaFrameSpreadUtil.countAndSaveEditTimes(this);
			}
		}
	}
	
	/**
	 * Shares the active view's picture with a chosen target. It lists the activities that accept
	 * an image/jpeg SEND. For a named target it keeps an intent bound to that app's package, and
	 * if none is installed it shows an install prompt instead. Otherwise a background task renders
	 * the picture to the file the intent points at, and a main-thread handler then opens the
	 * chooser. For "Other", no package is matched and a generic image chooser is used.
	 */
	private void shareToSNS(final String target) {
		final List<Intent> targetedShareIntents = new ArrayList<Intent>();

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);

		boolean bInstagramDownloaded = false; 
		boolean bGooglePlusDownloaded = false; 
		boolean bFacebookDownloaded = false;
		boolean bTwitterDownloaded = false;
		
		if (!resInfo.isEmpty()){
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;

				Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("image/jpeg");
				// Every targeted intent carries the same fixed subject text.
				targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "subject to be shared");

				// This target gets a separate file, which the first task below pads to a 640 by
				// 640 square.
				if (target.equals("Instagram") && packageName.equals("com.instagram.android")) {
					targetedShareIntent.setPackage(packageName);
					targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(mActivity))));
					targetedShareIntents.add(targetedShareIntent);
					bInstagramDownloaded = true;
				}else if(target.equals("Facebook") && packageName.equals("com.facebook.katana")){
					targetedShareIntent.setPackage(packageName);
					String path = AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity);
					targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					targetedShareIntents.add(targetedShareIntent);
					bFacebookDownloaded = true;
				}else if(target.equals("Google+") && packageName.equals("com.google.android.apps.plus")){
					targetedShareIntent.setPackage(packageName);
					String path = AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity);
					targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, String.format("#%s", getString(R.string.app_name)));
					targetedShareIntents.add(targetedShareIntent);
					bGooglePlusDownloaded = true;
				}else if(target.equals("Twitter") && packageName.equals("com.twitter.android")){
					targetedShareIntent.setPackage(packageName);
					String path = AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity);
					targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, String.format("#%s", getString(R.string.app_name)));
					targetedShareIntents.add(targetedShareIntent);
					bTwitterDownloaded = true;
				}
			}
		}
		
		// When the named target's package was not found, a dialog offers its store page instead of
		// sharing.
		if(target.equals("Instagram") && bInstagramDownloaded == false){
			showDialog(this, "Please install Instagram first", "http://market.android.com/details?id=com.instagram.android");
		}else if(target.equals("Google+") && bGooglePlusDownloaded == false){
			showDialog(this, "Please install Google+ first", "http://market.android.com/details?id=com.google.android.apps.plus");
		}else if(target.equals("Facebook") && bFacebookDownloaded == false){
			showDialog(this, "Please install Facebook first", "http://market.android.com/details?id=com.facebook.katana");
		}else if(target.equals("Twitter") && bTwitterDownloaded == false){
			showDialog(this, "Please install Twitter first", "http://market.android.com/details?id=com.twitter.android");
		}else{
			
			// The handler is created on the main thread, so handleMessage runs there after a
			// background task has written the file.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(mpDialog!=null && mpDialog.isShowing()){
						mpDialog.dismiss();
					}
					// For a named target the found flag guarantees at least one targeted intent.
					// The first one becomes the chooser's base intent and the rest are offered as
					// initial intents.
					if(!target.equals("Other") ){
						// Show a chooser with the first targeted intent
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");

						// Set the initial intents
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
						startActivity(chooserIntent);
					}else{
						Intent intent = new Intent(Intent.ACTION_SEND);
						String path = AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
						// The generic share intent is started in a new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent,"Please Chose"));
					}
				}
			};
			if(mpDialog!=null && mpDialog.isShowing()){
				mpDialog.dismiss();
			}
			
			mpDialog = new ProgressDialog(this);
			mpDialog.setMessage("Shareing...");
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.show();
						
			// Only this target gets the padded square copy; every other target, including "Other",
			// uses the plain temp export.
			if(target.equals("Instagram") ){
				AsyncTask<Object, Boolean, Object> task = new AsyncTask<Object, Boolean, Object>(){
					@Override
					protected Object doInBackground(Object... params) {
						BaseImageService service = new BaseImageService(mActivity);
						
						for(Object view : params){
							try{
								System.gc();
								if(view instanceof FrameView){
									Bitmap bmp = framedisplayView.getEditImage();
									
									File file = new File(AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(mActivity));
									if(!file.getParentFile().exists()) {
										file.getParentFile().mkdirs();
									}
									
									if(file.exists())
										file.delete();
									
									Bitmap instagramBitmap ;
									
									// The picture is placed on a white 640 by 640 canvas without
									// scaling, and only one axis is centered. Example: a 480 by
									// 640 picture gives left 80 and top 0, and 640 by 480 gives
									// left 0 and top 80. A square picture goes to the else branch,
									// so it is centered vertically; one larger than 640 gets a
									// negative offset and is cropped.
									int instaWidth = 640 ;
									int instaHeight = 640 ;
									int totalWidth = instaWidth ;
									int totalHeight = instaHeight ;
									float left = 0f ;
									float top = 0f ; 
									
									int originWidth = bmp.getWidth();
									int originHeight = bmp.getHeight() ;
									
									instagramBitmap = Bitmap.createBitmap(totalWidth, totalHeight,
																	Bitmap.Config.ARGB_8888);

									if(originWidth < originHeight){
										left = (instaWidth-originWidth)/2f ;
										top = 0 ;
									}else{
										left = 0 ;
										top = (instaHeight-originHeight)/2f ;
									}
									
									Canvas canvas = new Canvas(instagramBitmap);
									canvas.drawColor(Color.WHITE);
									canvas.setDrawFilter(pfd);
									canvas.drawBitmap(bmp, left, top, null); 

									service.bitmapToFile(instagramBitmap, AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(mActivity), Bitmap.CompressFormat.JPEG, 100);
									
									// Both bitmaps are recycled after the file is written, so
									// neither may be used afterwards.
									if(bmp != null){
										bmp.recycle();
									}
									
									if(instagramBitmap != null && !instagramBitmap.isRecycled()){
										instagramBitmap.recycle();
									}
									System.gc();
									Runtime.getRuntime().gc();
									System.gc();
									
								}else{
									Bitmap bmp = freeView.getEditImage();
									
									File file = new File(AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(mActivity));
									if(!file.getParentFile().exists()) {
										file.getParentFile().mkdirs();
									}
									
									if(file.exists())
										file.delete();
									
									Bitmap instagramBitmap ;
									
									int instaWidth = 640 ;
									int instaHeight = 640 ;
									int totalWidth = instaWidth ;
									int totalHeight = instaHeight ;
									float left = 0f ;
									float top = 0f ; 
									
									int originWidth = bmp.getWidth();
									int originHeight = bmp.getHeight() ;
									
									instagramBitmap = Bitmap.createBitmap(totalWidth, totalHeight,
																	Bitmap.Config.ARGB_8888);

									if(originWidth < originHeight){
										left = (instaWidth-originWidth)/2f ;
										top = 0 ;
									}else{
										left = 0 ;
										top = (instaHeight-originHeight)/2f ;
									}
									
									Canvas canvas = new Canvas(instagramBitmap);
									canvas.drawColor(Color.WHITE);
									canvas.setDrawFilter(pfd);
									canvas.drawBitmap(bmp, left, top, null); 

									service.bitmapToFile(instagramBitmap, AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(mActivity), Bitmap.CompressFormat.JPEG, 100);
									
									if(bmp != null){
										bmp.recycle();
									}
									
									if(instagramBitmap != null && !instagramBitmap.isRecycled()){
										instagramBitmap.recycle();
									}
									System.gc();
									Runtime.getRuntime().gc();
									System.gc();
									
								}
								
								// true tells the main thread that the file exists, and the handler
								// then opens the chooser; an IOException publishes false.
								publishProgress(true);
							} catch (IOException e) {
								e.printStackTrace();
								publishProgress(false);
							}
							
						}
						return null;
					}

					@Override
					protected void onProgressUpdate(Boolean ... values) {
						// Only a written picture opens the chooser; a failed write just closes
						// the dialog.
						if(values[0]){
							// Any Message works, because handleMessage ignores its contents.
							handler.sendMessage(new Message());
						}else if(mpDialog!=null && mpDialog.isShowing()){
							mpDialog.dismiss();
						}
					}
				};
				
				if(styleTypes[0].equals(getString(R.string.photo_edit_grid))){
					task.execute(framedisplayView);
				}else{
					task.execute(freeView);
				}
			}else{
				AsyncTask<Object, Boolean, Object> task2 = new AsyncTask<Object, Boolean, Object>(){
					@Override
					protected Object doInBackground(Object... params) {
						// Same rendering as in saveCurrentImage, but there is no copy or media
						// entry; the temp path is what the share intents point at.
						BaseImageService service = new BaseImageService(mActivity);
						
						for(Object view : params){
							try{
								System.gc();
								if(view instanceof FrameView){
									Bitmap bmp = framedisplayView.getEditImage();
									
									File file = new File(AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity));
									if(!file.getParentFile().exists()) {
										file.getParentFile().mkdirs();
									}
									
									if(file.exists())
										file.delete();
									
									service.bitmapToFile(bmp, AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity), Bitmap.CompressFormat.JPEG, 100);
									
									if(bmp != null && !bmp.isRecycled()){
										bmp.recycle();
									}
								}else{

									Bitmap bmp = freeView.getEditImage();
									
									File file = new File(AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity));
									if(!file.getParentFile().exists()) {
										file.getParentFile().mkdirs();
									}
									
									if(file.exists())
										file.delete();
									
									service.bitmapToFile(bmp, AppFilePath.EXPORT_IMAGE_TMP_PATH(mActivity), Bitmap.CompressFormat.JPEG, 100);
									
									if(bmp != null && !bmp.isRecycled()){
										bmp.recycle();
									}
								}
								
								publishProgress(true);
								
							} catch (IOException e) {
								e.printStackTrace();
								publishProgress(false);
							}
							
						}
						return null;
					}

					@Override
					protected void onProgressUpdate(Boolean ... values) {
						// Each published value is checked; a true opens the chooser, and a false
						// only closes the dialog.
						for(Boolean b:values){
							if(b){
								handler.sendMessage(new Message());
							}else if(mpDialog!=null && mpDialog.isShowing()){
								mpDialog.dismiss();
							}
						}
					}
				};
				
				if(styleTypes[0].equals(getString(R.string.photo_edit_grid))){
					task2.execute(framedisplayView);
				}else{
					task2.execute(freeView);
				}
			}
		}
	}

	/**
	 * Destroys the banner, clears the frame view's bitmaps and releases the free view's photos.
	 * The free view is nulled so that later callbacks skip it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		brefreshAdThread = false ;
		if(adView != null){
			adView.destroy();
		}
		
		if(framedisplayView != null){
			framedisplayView.bitmapListClear();
		}
		if(freeView != null){
			freeView.releasePhotos();
			freeView = null ;
		}
	}
	
	/**
	 * Reads a string from the application's manifest meta-data and removes every "FOTOLRSK_"
	 * occurrence from it. A missing key makes toString fail on null; that exception is caught, so
	 * the method returns null.
	 */
	public static String getMetaData(Context context, String key) {
		String resid = null;
		try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				resid = info.metaData.get(key).toString();
				resid = resid.replace("FOTOLRSK_", "");
			
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resid;
	}
	
	/**
	 * Two-button prompt: the button labelled Cancel only closes it, and the one labelled Download
	 * opens the given URL with a view intent.
	 */
	private void showDialog(Context context,String message,final String url){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Download",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(it);
			}
		});
		
		builder.show();
	}

	/**
	 * Starts analytics tracking in the base package only, paired with onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(packageName.equals(NORMAL)){
		  //add for GA tracker
		  EasyTracker.getInstance(this).activityStart(this);
		}
	}

	/**
	 * Applies an effect to the selected cell. It needs a non-empty selectedId and otherwise shows
	 * a toast asking the user to choose a part. The cell index is the id modulo 20000; "20001",
	 * for example, gives 1. A progress dialog stays up until the frame view's handler message
	 * arrives.
	 */
	@Override
	public void changeEffect(String effect) {
		if(framedisplayView != null && (framedisplayView.selectedId != null && !framedisplayView.selectedId.equals(""))){
			if(mpDialog!=null && mpDialog.isShowing()){
				mpDialog.dismiss();
			}
			
			mpDialog = new ProgressDialog(this);
			mpDialog.setMessage("Processing...");
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.show();

			final int index = Integer.parseInt(framedisplayView.selectedId)%20000 ;
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// The post-effect step runs only while the dialog is still showing; if
					// something else has already dismissed it, afterSetEffectStapView is skipped
					// for this message.
					if(mpDialog!=null && mpDialog.isShowing()){		
						framedisplayView.afterSetEffectStapView(index);
						mpDialog.dismiss();
					}
				}
			};
			framedisplayView.setStapViewProEffect(index, effect, handler);
		}else{
			Toast.makeText(this, R.string.select_the_effect_part, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	/**
	 * Only the interstitial currently held in the field is shown; any other Ad reported here is
	 * ignored. Each new load replaces the field, so an older pending ad is not shown.
	 */
	@Override
	public void onReceiveAd(Ad arg0) {
		if(arg0 == interstitial && interstitial != null){
    		interstitial.show();
    	}
	}
	
	/**
	 * Prepares the photos for the start mode, off the main thread. onPostExecute then attaches
	 * them to the matching view and hides the loading progress bar.
	 */
	class PictureLoadTask  extends AsyncTask<Integer, Integer, List<CustomBitmap>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<CustomBitmap> doInBackground(Integer ...params) {
			
			// Drops the picks of any earlier session, so that the free branch registers only this
			// session's photos.
			PhotoPickManager.getInstance().releasePickedPhoto();
			
			BaseImageService imageService = new BaseImageService(mActivity);

			List<CustomBitmap> bitmapList = getCustomBitmapList(imgIds);
			
			int size = bitmapList.size();
			
			// Grid branch: each placeholder gets its path from its image id, a bitmap decoded at a
			// size computed against 480, and its EXIF orientation.
			if(styleTypes[0].equals(getString(R.string.photo_edit_grid))){
				for(int i = 0 ; i < size ; i ++){
				
					CustomBitmap cBitmap = bitmapList.get(i);
					String tpath = ImageSupport.getImagePathFromId(mActivity,cBitmap.getFileId());
					cBitmap.setFilePath(tpath);
					if(cBitmap != null && cBitmap.getFilePath()!=null){
						String path = cBitmap.getFilePath() ;
						if (!path.equals("") && cBitmap.getBitmap() == null) {
							// When no scale size comes back, the file is decoded whole through a
							// Drawable instead.
							TPSize.TPImageSize dsize = imageService.getScaleSize(path, 480);
							if (dsize != null) {
								try {
									cBitmap.setBitmap(imageService.decodeImageFile(path, dsize));
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									if(cBitmap!=null&&cBitmap.getBitmap()!=null&&!cBitmap.getBitmap().isRecycled()){
										cBitmap.getBitmap().recycle();
										cBitmap.setBitmap(null);
										System.gc();
									}
								}
							} else {
								if (path != null && !path.equals("")) {
									BitmapDrawable drawable = (BitmapDrawable) Drawable.createFromPath(path);
									if (drawable != null) {
										cBitmap.setBitmap(drawable.getBitmap());
									}
								}
							}
							try {
								// EXIF orientation is stored for later rotation. An unreadable
								// file, or one without the tag, keeps the default.
								ExifInterface exif = new ExifInterface(path);
								cBitmap.setmOritation(Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
							} catch (IOException | NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				return bitmapList ;
			}else{
				// Free branch: no bitmaps are decoded here. Each selected path is registered with
				// PhotoPickManager, and the free view is created at two thirds of the display
				// width by the full width; the placeholders are returned undecoded.
				for(int i = 0 ;  i < imgIds.size() ; i ++){
					String path = imgIds.get(i).getPicPath();
					PhotoPickManager.getInstance().addPickedPhoto(path, mActivity);
				}
				
				int width = displayWidth*2/3;
				int height = displayWidth ;
				
				if(freeView == null){
					freeView = new PhotoFreeMakeView(mActivity,width,height);
				}
				
				return bitmapList ;
			}
		}

		@Override
		protected void onProgressUpdate(Integer ...progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(List<CustomBitmap> list) {
			super.onPostExecute(list);
			
			// The result goes to the view of the mode doInBackground loaded for, item 0, even when
			// the spinner has not reported its selection yet.
			if(styleTypes[0].equals(getString(R.string.photo_edit_grid)) == false){
				// The free view is added only once, then sized to 2/3 of displayWidth by
				// displayWidth and shown. Example: displayWidth 1012 gives 674 by 1012.
				if(freeView != null && framedisplayView != null ){
					if(freeView.getParent() == null){
						int width = displayWidth*2/3;
						int height = displayWidth ;
						
						((RelativeLayout)findViewById(R.id.rlayout_photo_edit_area)).addView(freeView);
						
						freeView.setLayoutSize(width, height);
						freeView.setVisibility(View.VISIBLE);
					}
					
					freeView.setVisibility(View.VISIBLE);
				}
			}else{
				if(framedisplayView != null){
					// The grid view receives the decoded list, including cells whose decoding
					// failed and have no bitmap.
					framedisplayView.didPictureLoadFinished(list);
				}
			}
			
			hideLoadingProgressbar();
		}
		
	}
}
