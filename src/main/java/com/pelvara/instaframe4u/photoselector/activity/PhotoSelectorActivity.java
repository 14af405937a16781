/*
 * Lets the user pick up to nine photos from the device's image folders and pass them on to the
 * photo editor. onCreate may add a banner ad, disables both buttons and starts a worker thread
 * that loads the folder list. A handler then calls setupView on the UI thread. setupView wires a
 * two-screen flow (folder list, then thumbnail grid), a horizontal strip of chosen photos, and the
 * create and reset buttons. The selection lives in the application object, so each add, remove or
 * reset goes through it and is followed by a strip refresh and a tip update.
 */
package com.pelvara.instaframe4u.photoselector.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.support.DisplaySupport;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.pelvara.instaframe4u.InstaFrame4UApplication;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.constant.Constant;
import com.pelvara.instaframe4u.data.ImageListLoader;
import com.pelvara.instaframe4u.data.SysFolder;
import com.pelvara.instaframe4u.photoeditor.activity.PhotoEditorActivity;
import com.pelvara.instaframe4u.photoselector.adapter.PicFolderAdapter;
import com.pelvara.instaframe4u.photoselector.adapter.PicSelectedAdapter;
import com.pelvara.instaframe4u.photoselector.adapter.PicShowAdapter;
import com.pelvara.instaframe4u.photoselector.adapter.SwitchAdapter;
import com.pelvara.instaframe4u.widget.HorizontalListView;

import java.util.List;

import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class PhotoSelectorActivity extends ActionBarActivity implements PicShowAdapter.PicSelectedInter{
	private static final String ADMOB_PUBLISHER_ID = "ADMOB_PUBLISHER_ID";
	
	private static final String TAG = "photo-selector";
	
	/**
	 * Selection cap. Every add first checks size() < 9, so the selection stops at exactly nine;
	 * the tip text also shows this value.
	 */
	private static final Integer MAXIMUM_PHOTOS = 9;
	/**
	 * Codes passed to toastAlert to choose its message. They are boxed Integers, so toastAlert
	 * compares them through intValue().
	 */
	private static final Integer ALERTID_EXCEED_MAXIMUM = 1;
	private static final Integer NO_PHOTO_SELECTED = 2;
	
	/**
	 * Reads a manifest meta-data value through the package manager with GET_META_DATA and converts
	 * it to a string. Any exception is caught and null is returned. A missing key is one such
	 * case: get() returns null, so toString() throws.
	 */
	public static String getMetaData(Context ctx, String key) {
    	String resultData=null;
    	try {
    		ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
    		resultData=applicationInfo.metaData.get(key).toString();
    		// String.replace removes every occurrence of the prefix, not only a leading one.
    		resultData=resultData.replace("FOTOLRSK_", "");
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

	    return resultData;
	}	
	
	/**
	 * Index into imageFolders of the folder the grid shows. It starts at 0, so the first folder is
	 * used if the user swipes to the grid without tapping a folder.
	 */
	private int selectedFolderIndex = 0;
	private int modeIndex;

	private InstaFrame4UApplication application;
	private Context mContext;
	private ViewFlow switchFlow;
	private TitleFlowIndicator switchIndicator;
	private SwitchAdapter switchAdapter;
	private ImageButton createBtn, resetBtn;
	private ListView lvPicFolder;
	private HorizontalListView lvSelectedImage;
	private GridView gvPicThumbNail;
	private List<SysFolder> imageFolders;
	private PicSelectedAdapter psdAdapter;
	private PicFolderAdapter pfAdapter;
	private TextView tvTip;

	private PicShowAdapter psAdapter;
	/**
	 * Last screen reported by the flow, where 0 is the folder list. Up and back use it to choose
	 * between leaving and stepping back a screen.
	 */
	private Integer mCurrentViewIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView. This one enables the spinner
		// that is shown below while folders load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_photo_selector);

			String publisherID=getMetaData(this, ADMOB_PUBLISHER_ID);	
		
		// Ads are added only when the package name equals PhotoEditorActivity.NORMAL; otherwise
		// the ad area is hidden. The same check gates analytics in onResume and onStop.
		if(getApplicationInfo().packageName.equals(PhotoEditorActivity.NORMAL)){
			AdView     adView = new AdView(this, AdSize.SMART_BANNER, publisherID);			
		    boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
		    RelativeLayout adsLayout= (RelativeLayout) findViewById(R.id.layout_ads);
			// The ad container is 90dp high on tablets and 50dp otherwise, converted to pixels for
			// the layout params.
			if (tabletSize)
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, DisplaySupport.dipToPx(this, 90));
				adsLayout.setLayoutParams(lp);
				
			}else
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, DisplaySupport.dipToPx(this, 50));
				adsLayout.setLayoutParams(lp);
				
			}
			RelativeLayout.LayoutParams adlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			adlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			adsLayout.addView(adView, adlp);
			adView.loadAd(new AdRequest());
		
		}else{
			findViewById(R.id.layout_ads).setVisibility(View.GONE);
		}	
		
		mContext = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSupportProgressBarIndeterminateVisibility(true);
		modeIndex = getIntent().getIntExtra(Constant.EXTRA_INT_MODE_INDEX_NAME,
				Constant.EXTRA_MODE_GRID_INDEX);
		createBtn = (ImageButton) findViewById(R.id.button_create);
		// Both buttons stay disabled until loading finishes, because their click listeners are
		// attached only in setupView.
		createBtn.setEnabled(false);
		resetBtn = (ImageButton) findViewById(R.id.imagebutton_reset);
		resetBtn.setEnabled(false);
		application = (InstaFrame4UApplication) getApplicationContext();

		new LoadingThread().start();
	}
	
	class LoadingThread extends Thread{
		@Override
		public void run() {
			super.run();
			// The field is assigned before the message is sent. The handler therefore always sees
			// the loaded list when it calls setupView.
			imageFolders = ImageListLoader.getInstance(getApplicationContext())
					.loadAllImages(true);

			finishLoadingHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread, where views may be changed.
	 */
	private Handler finishLoadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setSupportProgressBarIndeterminateVisibility(false);
			setupView(true);
		}
	};

	/**
	 * With binit false nothing happens; the only caller passes true.
	 */
	public void setupView(boolean binit) {
		if (binit) {
			createBtn.setEnabled(true);
			resetBtn.setEnabled(true);
			//switch
			switchFlow = (ViewFlow) findViewById(R.id.viewflow);
			switchAdapter = new SwitchAdapter(this);			
			switchFlow.setAdapter(switchAdapter);
			switchIndicator = (TitleFlowIndicator) findViewById(R.id.viewflowindic);
			switchIndicator.setTitleProvider(switchAdapter);
			switchFlow.setFlowIndicator(switchIndicator);
			
			
			//folder
			lvPicFolder = (ListView) findViewById(R.id.listview_picfolders);
			pfAdapter = new PicFolderAdapter(this, imageFolders);
			lvPicFolder.setAdapter(pfAdapter);
			lvPicFolder
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// Records the folder and empties the current thumbnail adapter so old
							// thumbnails disappear. Snapping to screen 1 fires the switch
							// listener, which builds an adapter for the new folder.
							selectedFolderIndex = position;
							if (psAdapter != null) {
								psAdapter.clearData();
								psAdapter.notifyDataSetChanged();
							}
							switchFlow.snapToScreen(1);
						}
					});
			
			
			
			lvSelectedImage = (HorizontalListView) findViewById(R.id.hlistview_selected_image);
			psdAdapter = new PicSelectedAdapter(this,
					application.getSelectedImgIds());
			lvSelectedImage.setAdapter(psdAdapter);
			lvSelectedImage
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int pos, long arg3) {
							// Tapping a photo in the strip removes the photo at that position from
							// the shared selection.
							application.removeSelectedImgAtPosition(pos);
							psdAdapter.notifyDataSetChanged();
							updateTipText();
						}
					});

			WindowManager manage = getWindowManager();
			Display display = manage.getDefaultDisplay();
			final int screenWidth =  display.getWidth();
			// Splits the screen width, less two 3dp gaps, into three columns. For example, a 720
			// px screen at density 2 gives (720 − 2×6) / 3 = 236 px.
			final int columWidth = (screenWidth - DisplaySupport.dipToPx(this, 3) * 2) / 3;



			gvPicThumbNail = (GridView) findViewById(R.id.gridview_picpicker);
			gvPicThumbNail.setColumnWidth(columWidth);
			gvPicThumbNail.setNumColumns(3);
			gvPicThumbNail
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// Same add path as picSelected: below the cap, the tapped photo of the
							// current folder is added; at nine, a toast is shown instead.
							if(application.getSelectedImgIds().size()<MAXIMUM_PHOTOS){
								if (selectedFolderIndex >= 0) {
									SysFolder folder = imageFolders
											.get(selectedFolderIndex);
									application.addSelectedImg(folder.getPhotos().get(position));
									psdAdapter.notifyDataSetChanged();
									updateTipText();
								}
							}else{
								toastAlert(ALERTID_EXCEED_MAXIMUM);
							}
						}
					});

			switchFlow
					.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
						@Override
						public void onSwitched(View view, int position) {
							mCurrentViewIndex = position;
							
							// builds the thumbnail adapter off the UI thread, then attaches it on the UI thread
							final Handler handler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									gvPicThumbNail.setAdapter(psAdapter);
								}
							};
							// Builds a PicShowAdapter for the current folder with the column width
							// and this activity as its selection callback. When there are no
							// folders nothing is posted, so the grid keeps whatever adapter it
							// had.
							new Thread(new Runnable() {
							
								@Override
								public void run() {										
									if (imageFolders.size() != 0) {
										SysFolder folder = imageFolders.get(selectedFolderIndex);
										 psAdapter = new PicShowAdapter(
												getApplicationContext(), folder,
												columWidth, (PicShowAdapter.PicSelectedInter) mContext);
										Message msg = new Message();
										handler.sendMessage(msg);
									}
								}
							
							}).start();
							
						}
					});

			tvTip = (TextView) findViewById(R.id.textview_tip);
			updateTipText();
			createBtn.setOnClickListener(createOnClickListener);
			// Asks before clearing. The "Confirm" button empties the application's selection and
			// invalidates the strip.
			resetBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle("Warn");
					builder.setMessage("Are you sure you want to delete all selected images?");
					builder.setPositiveButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("Confirm",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									application.resetSelectedImg();
									psdAdapter.notifyDataSetInvalidated();
									updateTipText();

								}
							});
					builder.show();

				}
			});
		}
	}

	

	

	View.OnClickListener createOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty selection only shows a toast. Otherwise the editor starts with the mode
			// index this activity received, which defaults to grid mode.
			if (application.getSelectedImgIds().size() == 0) {
				toastAlert(NO_PHOTO_SELECTED);
			} else {
				Intent intent = new Intent(mContext, PhotoEditorActivity.class);
				intent.putExtra(Constant.EXTRA_INT_MODE_INDEX_NAME, modeIndex);
				startActivity(intent);
			}
		}
	};
	
	
	
	/**
	 * Fills the format string with the current count and the cap, for example 3 and 9.
	 */
	private void updateTipText() {
		tvTip.setText(String.format(getString(R.string.photopicker_selected_photos),
				application.getSelectedImgIds().size(),MAXIMUM_PHOTOS));
	}
	
	/**
	 * Ids other than the two known codes show nothing.
	 */
	private void toastAlert(Integer id) {
		if (id.intValue() == ALERTID_EXCEED_MAXIMUM) {
			Toast.makeText(this, R.string.exceed_maximum, Toast.LENGTH_SHORT)
					.show();
		} else if (id.intValue() == NO_PHOTO_SELECTED) {
			Toast.makeText(this, R.string.atleast_onepicture,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up on the folder list clears the selection and closes the screen; on the grid it returns
		// to the folder list. True is returned for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mCurrentViewIndex == 0) {
				gotoHomeActivity();
			} else {
				switchFlow.snapToScreen(0);
			}
			break;

		default:
			break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled like the up button; other keys keep their usual work.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (mCurrentViewIndex == 0) {
			gotoHomeActivity();
		} else {
			switchFlow.snapToScreen(0);
		}

		return true;
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		if(getApplicationInfo().packageName.equals(PhotoEditorActivity.NORMAL)){
			EasyTracker.getInstance(this).activityStop(this);
		}
	}

	/**
	 * Clears the shared selection before finishing, so the next selector session starts empty.
	 */
	private void gotoHomeActivity() {
		application.resetSelectedImg();
		finish();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both are null until loading finishes on first start. Afterwards the selection in the
		// application object may have changed while another screen was shown, so the strip is
		// refreshed with its tip.
		if (lvSelectedImage != null && psdAdapter != null) {
			psdAdapter.notifyDataSetChanged();
			updateTipText();
		}
		// Analytics start here and stop in onStop under the same package check, so the calls stay
		// paired.
		if(getApplicationInfo().packageName.equals(PhotoEditorActivity.NORMAL)){
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	public void picSelected(int index) {
		if(application.getSelectedImgIds().size()<MAXIMUM_PHOTOS){
			if (selectedFolderIndex >= 0) {
				SysFolder folder = imageFolders.get(selectedFolderIndex);
				application.addSelectedImg(folder.getPhotos().get(index));
				psdAdapter.notifyDataSetChanged();
				updateTipText();
			}
		}else{
			toastAlert(ALERTID_EXCEED_MAXIMUM);
		}	
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
