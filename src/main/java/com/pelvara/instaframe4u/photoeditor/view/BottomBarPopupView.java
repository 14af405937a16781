/*
 * Shows a bottom popup that holds one editing panel at a time: collage frames, ratio, background,
 * border sliders, effects, or the free-layout versions of ratio, background and random placement.
 * showPopUpWindow calls changeModule, which empties the shared RelativeLayout, inflates the layout
 * for the requested type and wires up its list adapter, segment buttons or seek bars. Each user
 * choice goes to the host Context through BottomDialogInter. The host must implement that
 * interface, and the border panel also casts it to PhotoEditorActivity. The chosen collage and
 * background tabs are kept in fields, so a rebuilt panel reopens on the last tab.
 */
package com.pelvara.instaframe4u.photoeditor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.github.droidfu.support.DisplaySupport;
import com.pelvara.instaframe4u.R;
import com.pelvara.instaframe4u.common.DebugInfo;
import com.pelvara.instaframe4u.data.FrameData;
import com.pelvara.instaframe4u.data.FrameDataLoader;
import com.pelvara.instaframe4u.photoeditor.activity.PhotoEditorActivity;
import com.pelvara.instaframe4u.photoeditor.adapter.BgSelectAdapter;
import com.pelvara.instaframe4u.photoeditor.adapter.CollageSelectAdapter;
import com.pelvara.instaframe4u.photoeditor.adapter.EffectSelectAdapter;
import com.pelvara.instaframe4u.photoeditor.adapter.FreeRatioSelectAdapter;
import com.pelvara.instaframe4u.photoeditor.adapter.RatioSelectAdapter;
import com.pelvara.instaframe4u.widget.HorizontalListView;

import java.util.List;

@SuppressLint("ViewConstructor")
public class BottomBarPopupView extends PopupWindow {
	
	/**
	 * Callbacks the host Context implements. Each panel calls only its own subset, and
	 * bottomBarDismiss is called from dismiss.
	 */
	public interface BottomDialogInter{
		void changeFrame(FrameData frameData);
		void changeRatio(int ratioType1,int ratioType2);
		void changeBg(String resource,int colorMy);
		void changeFreeRatio(int ratioType1,int ratioType2);
		void changeFreeBg(String resource,int colorMy);
		void randomFreePosition();
		void changeFrameWidth(int widthOffset);
		void changeFrameCorner(int cornerOffset);
		void changeRim(Integer rimType);
		void changeFreeRim(Integer rimType);
		void changeEffect(String effectParamString);
		void bottomBarDismiss();
	}
	
	private static final String TAG="bottombarPopupView";
	
	private List<FrameData> frameDataList;
	
	/**
	 * Collage segment tab, from 0 to 3. It lives on the instance, so rebuilding the views in
	 * changeModule restores it. Any value other than 0, 1 or 2 is shown as tab 3.
	 */
	int lastSelectedColumClassIndex=0;
	/**
	 * Background tab, from 0 to 2. The normal and free background panels share it, so a tab picked
	 * in one is preselected in the other.
	 */
	int lastSelectedBgClassIndex=0;
	
	private RelativeLayout contentView;
	private Context mContext;
	
	private LayoutInflater inflater;
	
	private BottomDialogInter mInter;
	
	private View parentView;
	
	/**
	 * Type last passed to changeModule. It is recorded even when the type matches no branch, and
	 * it stays null until the first call or a setter call.
	 */
	private Integer lastSelectedIndex;
	
	/**
	 * The content view must be a RelativeLayout, or the cast throws ClassCastException. The popup
	 * fills the parent's width and has a fixed height of 120dp converted to pixels. The context
	 * cast throws ClassCastException unless the context implements BottomDialogInter. The frame
	 * list is loaded once here and reused by every collage panel built later.
	 */
	public BottomBarPopupView(View content, Context context, int index,View parent) {
		super(content,ViewGroup.LayoutParams.FILL_PARENT,DisplaySupport.dipToPx(context, 120));
		this.inflater=LayoutInflater.from(context);
		this.contentView=(RelativeLayout)content;
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.my_dialog_full_holo_dark));
		
		this.mContext=context;
		mInter=(BottomDialogInter)context;
		
		this.parentView=parent;
		
		frameDataList=FrameDataLoader.getInstance().getFrameData(context);
		
		// Being focusable lets the popup receive key events such as Back while it is shown.
		this.setFocusable(true);
		
		DebugInfo.debug(TAG, "frame size:"+frameDataList.size());
	}
	
	/**
	 * The panel is built before showing, so the popup never appears with the previous panel's
	 * content.
	 */
	public void showPopUpWindow(int type){
		changeModule(type);
		int yPos=parentView.getHeight();
		// showAsDropDown places the popup below the anchor's bottom. Shifting it up by its own
		// height plus the anchor's height puts it directly above the anchor. For example, at
		// density 2 the popup is 240px tall, and with a 100px anchor the offset is -340.
		this.showAsDropDown(parentView, 0, ((getHeight()+yPos)*-1));
	}
	
	public void changeModule(int type){
		
		// Clearing first keeps only one panel in the container. The controllers look up views with
		// contentView.findViewById, and types 3 and 12 inflate the same layout, so leftover views
		// with the same ids would be found instead of the new ones.
		if(contentView.getChildCount()!=0){
			contentView.removeAllViews();
		}
		
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if(type==2){
			
			LinearLayout frameControlLayout=(LinearLayout)inflater.inflate(R.layout.rlayout_frame_selector, null);
			contentView.addView(frameControlLayout,rlp);
			setCollageController();
			
		}else if(type==1){
			
			LinearLayout ratioControlLayout=(LinearLayout)inflater.inflate(R.layout.rlayout_ratio_selector, null);
			contentView.addView(ratioControlLayout,rlp);
			setRatioController();
			
		}else if(type==3){
			
			LinearLayout bgControlLayout=(LinearLayout)inflater.inflate(R.layout.rlayout_bg_selector, null);
			contentView.addView(bgControlLayout,rlp);
			setBgController();
			
		}else if(type==4){
			
			LinearLayout borderControlLayout=(LinearLayout)inflater.inflate(R.layout.rlayout_border_selector, null);
			contentView.addView(borderControlLayout,rlp);
			setBorderController();
			
		}else if(type==5){
			
			LinearLayout effectControlLayout=(LinearLayout)inflater.inflate(R.layout.rlayout_effect_selector, null);
			contentView.addView(effectControlLayout,rlp);
			setEffectController();
			
		}else if(type==11){
			
			LinearLayout ratioControlLayout=(LinearLayout)inflater.inflate(R.layout.rlayout_ratio_free_selector, null);
			contentView.addView(ratioControlLayout,rlp);
			setFreeRatioController();
			
		}else if(type==12){
			
			LinearLayout bgControlLayout=(LinearLayout)inflater.inflate(R.layout.rlayout_bg_selector, null);
			contentView.addView(bgControlLayout,rlp);
			setFreeBgController();
			
		}else if(type==13){
			
			// Type 13 adds no view, so the container stays empty and the host is asked right away
			// to randomize positions.
			setFreeRandomController();
			
		}
		
		// This is stored after the panel is built, whatever the type, including unmatched types
		// that leave the container empty.
		this.lastSelectedIndex=type;
	}
	
	public Integer getLastSelectedIndex(){
		return this.lastSelectedIndex;
	}
	
	public void setLastSelectedIndex(Integer lastSelectedIndex){
		this.lastSelectedIndex=lastSelectedIndex;
	}
	
	/**
	 * The host is notified after the window has closed. The null check covers a context that
	 * produced no callback.
	 */
	@Override
	public void dismiss(){
		super.dismiss();
		if(mInter!=null) mInter.bottomBarDismiss();
	}
	
	/**
	 * Binds the collage list to the shared frame list. The four segment buttons filter the adapter
	 * to segment 0 to 3, and tapping an item sends the chosen frame to the host.
	 */
	private void setCollageController(){
		//get listview
		HorizontalListView hlFrameSelectedsListView=(HorizontalListView)contentView.findViewById(R.id.hlistview_collage_select);
		final CollageSelectAdapter colAdapter=new CollageSelectAdapter(mContext,frameDataList);
		hlFrameSelectedsListView.setAdapter(colAdapter);
		
		//set segment button tag
		final Button segBtnAll=(Button)contentView.findViewById(R.id.button_seg_all);
		final Button segBtnFirst=(Button)contentView.findViewById(R.id.button_seg_first);
		final Button segBtnSecond=(Button)contentView.findViewById(R.id.button_seg_second);
		final Button segBtnThird=(Button)contentView.findViewById(R.id.button_seg_third);
		// These tags are the segment indices that onClick reads back.
		segBtnAll.setTag(0);
		segBtnFirst.setTag(1);
		segBtnSecond.setTag(2);
		segBtnThird.setTag(3);
		//set default selected segment button
		if(lastSelectedColumClassIndex==0){
			segBtnAll.setSelected(true);
			segBtnFirst.setSelected(false);
			segBtnSecond.setSelected(false);
			segBtnThird.setSelected(false);
			colAdapter.setSegFrameDataList(0);
		}
		else if(lastSelectedColumClassIndex==1){
			segBtnAll.setSelected(false);
			segBtnFirst.setSelected(true);
			segBtnSecond.setSelected(false);
			segBtnThird.setSelected(false);
			colAdapter.setSegFrameDataList(1);
		}
		else if(lastSelectedColumClassIndex==2){
			segBtnAll.setSelected(false);
			segBtnFirst.setSelected(false);
			segBtnSecond.setSelected(true);
			segBtnThird.setSelected(false);
			colAdapter.setSegFrameDataList(2);
		}
		else{
			segBtnAll.setSelected(false);
			segBtnFirst.setSelected(false);
			segBtnSecond.setSelected(false);
			segBtnThird.setSelected(true);
			colAdapter.setSegFrameDataList(3);
		}
		//set segment button Onclicklistener
		View.OnClickListener segButtonGroupOnClickListener=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Stores the tab before updating the selection, so the next rebuild of this panel
				// reopens on it.
				int index=(Integer)v.getTag();
				lastSelectedColumClassIndex=index;
				if(index==0){
					segBtnAll.setSelected(true);
					segBtnFirst.setSelected(false);
					segBtnSecond.setSelected(false);
					segBtnThird.setSelected(false);
					colAdapter.setSegFrameDataList(0);
				}
				else if(index==1){
					segBtnAll.setSelected(false);
					segBtnFirst.setSelected(true);
					segBtnSecond.setSelected(false);
					segBtnThird.setSelected(false);
					colAdapter.setSegFrameDataList(1);
				}
				else if(index==2){
					segBtnAll.setSelected(false);
					segBtnFirst.setSelected(false);
					segBtnSecond.setSelected(true);
					segBtnThird.setSelected(false);
					colAdapter.setSegFrameDataList(2);
				}
				else{
					segBtnAll.setSelected(false);
					segBtnFirst.setSelected(false);
					segBtnSecond.setSelected(false);
					segBtnThird.setSelected(true);
					colAdapter.setSegFrameDataList(3);
				}
			}
			
		};
		
		hlFrameSelectedsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is resolved against the adapter's current segment list, not against
				// frameDataList directly.
				FrameData frame=colAdapter.getCurrentFrameData(position);
				mInter.changeFrame(frame);
			}
			
		});
		
		//set segment button listener
		segBtnAll.setOnClickListener(segButtonGroupOnClickListener);
		segBtnFirst.setOnClickListener(segButtonGroupOnClickListener);
		segBtnSecond.setOnClickListener(segButtonGroupOnClickListener);
		segBtnThird.setOnClickListener(segButtonGroupOnClickListener);
	}
	
	private void setRatioController(){
		//get listview
		HorizontalListView hlRatioListView=(HorizontalListView)contentView.findViewById(R.id.hlistview_ratio_select);
		final RatioSelectAdapter ratioAdapter=new RatioSelectAdapter(mContext);
		hlRatioListView.setAdapter(ratioAdapter);
		
		hlRatioListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter returns a pair of ratio values, and both are passed on unchanged.
				Integer[] arr=ratioAdapter.getRatio(position);
				mInter.changeRatio(arr[0], arr[1]);
			}
			
		});
	}
	
	private void setEffectController(){
		//get listview
		HorizontalListView hlEffectListView=(HorizontalListView)contentView.findViewById(R.id.hlistview_ratio_select);
		final EffectSelectAdapter effectAdapter=new EffectSelectAdapter(mContext);
		hlEffectListView.setAdapter(effectAdapter);
		
		// Tapping an effect sends only its parameter string. No selection state is kept here.
		hlEffectListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the static effectArrCur array directly, so that array must
				// have at least as many entries as the adapter shows.
				mInter.changeEffect(EffectSelectAdapter.effectArrCur[position]);
			}
			
		});
	}
	
	/**
	 * Works like the ratio panel but uses the free-ratio layout and adapter, and reports through
	 * changeFreeRatio.
	 */
	private void setFreeRatioController(){
		//get listview
		HorizontalListView hlRatioListView=(HorizontalListView)contentView.findViewById(R.id.hlistview_ratio_free_select);
		final FreeRatioSelectAdapter ratioAdapter=new FreeRatioSelectAdapter(mContext);
		hlRatioListView.setAdapter(ratioAdapter);
		
		hlRatioListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Integer[] arr=ratioAdapter.getRatio(position);
				mInter.changeFreeRatio(arr[0], arr[1]);
			}
			
		});
	}
	
	/**
	 * Builds the background panel. The three tab buttons switch the adapter's resource list, and
	 * tapping an item sends a color, a rim or a resource string to the host.
	 */
	private void setBgController(){
		//get the listview
		HorizontalListView hlbgListView=(HorizontalListView)contentView.findViewById(R.id.hlistview_bg_select);
		final BgSelectAdapter bgAdapter=new BgSelectAdapter(mContext,0);
		hlbgListView.setAdapter(bgAdapter);
		
		//get segment buttons
		final Button bgColorBtn=(Button)contentView.findViewById(R.id.button_bg_color);
		final Button bgPackage1Btn=(Button)contentView.findViewById(R.id.button_bg_firstpackage);
		final Button bgPackage2Btn=(Button)contentView.findViewById(R.id.button_bg_secondpackage);
		//set buttons default selection
		if(lastSelectedBgClassIndex==0){
			bgColorBtn.setSelected(true);
			bgPackage1Btn.setSelected(false);
			bgPackage2Btn.setSelected(false);
		}else if(lastSelectedBgClassIndex==1){
			bgColorBtn.setSelected(false);
			bgPackage1Btn.setSelected(true);
			bgPackage2Btn.setSelected(false);
		}else{
			bgColorBtn.setSelected(false);
			bgPackage1Btn.setSelected(false);
			bgPackage2Btn.setSelected(true);
		}
		//set default listview
		bgAdapter.setResourceList(lastSelectedBgClassIndex);
		
		//buttons click event
		View.OnClickListener bgBtnOnClickListener=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int index=(Integer)v.getTag();
				if(index==0){
					bgColorBtn.setSelected(true);
					bgPackage1Btn.setSelected(false);
					bgPackage2Btn.setSelected(false);
				}else if(index==1){
					bgColorBtn.setSelected(false);
					bgPackage1Btn.setSelected(true);
					bgPackage2Btn.setSelected(false);
				}else{
					bgColorBtn.setSelected(false);
					bgPackage1Btn.setSelected(false);
					bgPackage2Btn.setSelected(true);
				}
				// The tab is stored before the adapter's list is replaced, so a rebuild after this
				// click shows the same list.
				lastSelectedBgClassIndex=index;
				bgAdapter.setResourceList(index);
			}
			
		};
		
		//set listview click event
		hlbgListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String resource=bgAdapter.getResource(position);
				// Color entries hold the COLOR_TYPE marker followed by an int, e.g.
				// "CCOLOR_MY:255" gives 255. A non-numeric remainder throws NumberFormatException.
				// The color check runs before the RIM_TYPE check, so color entries never reach it.
				if(resource.contains(BgSelectAdapter.COLOR_TYPE)){
					int color=Integer.parseInt(resource.replace(BgSelectAdapter.COLOR_TYPE, ""));
					mInter.changeBg(null, color);
				}else if(resource.contains(BgSelectAdapter.RIM_TYPE)){
					// The list position itself is passed as the rim type. No value is parsed from
					// the resource string.
					mInter.changeRim(position);
				}else{
					// Passing -1 as the color marks a resource-based background.
					mInter.changeBg(resource, -1);
				}
			}
			
		});
		
		// The tags are set after the listener is created, but before any click can arrive, because
		// clicks are only dispatched after this method returns.
		bgColorBtn.setTag(0);
		bgColorBtn.setOnClickListener(bgBtnOnClickListener);
		bgPackage1Btn.setTag(1);
		bgPackage1Btn.setOnClickListener(bgBtnOnClickListener);
		bgPackage2Btn.setTag(2);
		bgPackage2Btn.setOnClickListener(bgBtnOnClickListener);
	}
	
	/**
	 * Mirrors setBgController on the same layout but calls the free-layout callbacks. It also
	 * shares lastSelectedBgClassIndex with that panel.
	 */
	private void setFreeBgController(){
		//get the listview
		HorizontalListView hlbgListView=(HorizontalListView)contentView.findViewById(R.id.hlistview_bg_select);
		final BgSelectAdapter bgAdapter=new BgSelectAdapter(mContext,0);
		hlbgListView.setAdapter(bgAdapter);
		
		//get segment buttons
		final Button bgColorBtn=(Button)contentView.findViewById(R.id.button_bg_color);
		final Button bgPackage1Btn=(Button)contentView.findViewById(R.id.button_bg_firstpackage);
		final Button bgPackage2Btn=(Button)contentView.findViewById(R.id.button_bg_secondpackage);
		
		if(lastSelectedBgClassIndex==0){
			bgColorBtn.setSelected(true);
			bgPackage1Btn.setSelected(false);
			bgPackage2Btn.setSelected(false);
		}else if(lastSelectedBgClassIndex==1){
			bgColorBtn.setSelected(false);
			bgPackage1Btn.setSelected(true);
			bgPackage2Btn.setSelected(false);
		}else{
			bgColorBtn.setSelected(false);
			bgPackage1Btn.setSelected(false);
			bgPackage2Btn.setSelected(true);
		}
		//set default listview
		bgAdapter.setResourceList(lastSelectedBgClassIndex);
		
		//buttons click event
		View.OnClickListener bgBtnOnClickListener=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int index=(Integer)v.getTag();
				if(index==0){
					bgColorBtn.setSelected(true);
					bgPackage1Btn.setSelected(false);
					bgPackage2Btn.setSelected(false);
				}else if(index==1){
					bgColorBtn.setSelected(false);
					bgPackage1Btn.setSelected(true);
					bgPackage2Btn.setSelected(false);
				}else{
					bgColorBtn.setSelected(false);
					bgPackage1Btn.setSelected(false);
					bgPackage2Btn.setSelected(true);
				}
				
				// Here the list is swapped before the tab is stored. The order makes no
				// difference, because both happen inside the same click.
				bgAdapter.setResourceList(index);
				lastSelectedBgClassIndex=index;
			}
			
		};
		
		//set listview click event
		hlbgListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String resource=bgAdapter.getResource(position);
				if(resource.contains(BgSelectAdapter.COLOR_TYPE)){
					// This parses the same way as the normal background panel. A remainder that is
					// not numeric throws NumberFormatException.
					int color=Integer.parseInt(resource.replace(BgSelectAdapter.COLOR_TYPE, ""));
					mInter.changeFreeBg(null, color);
				}else if(resource.contains(BgSelectAdapter.RIM_TYPE)){
					// As in the normal panel, the rim type is the list position.
					mInter.changeFreeRim(position);
				}else{
					mInter.changeFreeBg(resource, -1);
				}
			}
			
		});
		
		bgColorBtn.setTag(0);
		bgColorBtn.setOnClickListener(bgBtnOnClickListener);
		bgPackage1Btn.setTag(1);
		bgPackage1Btn.setOnClickListener(bgBtnOnClickListener);
		bgPackage2Btn.setTag(2);
		bgPackage2Btn.setOnClickListener(bgBtnOnClickListener);
	}
	
	/**
	 * Has no UI of its own. It only asks the host to reposition the free-layout items.
	 */
	private void setFreeRandomController(){
		mInter.randomFreePosition();
	}
	
	/**
	 * Restores both sliders from the editor's current values, then reports every later change to
	 * the host.
	 */
	private void setBorderController(){
		SeekBar widthSeekBar=(SeekBar)contentView.findViewById(R.id.seekbar_width_controller);
		// The progress is set before the listener is attached, so restoring the saved value does
		// not echo back to the host.
		widthSeekBar.setProgress(((PhotoEditorActivity)mContext).getFrameViewWidthProgroess());
		widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is ignored, so any change made after the listener is attached reaches
				// the host, including programmatic ones.
				mInter.changeFrameWidth(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		SeekBar cornerSeekBar=(SeekBar)contentView.findViewById(R.id.seekbar_corner_controller);
		// Like the width slider, it starts from the editor's value before its listener exists.
		cornerSeekBar.setProgress(((PhotoEditorActivity)mContext).getFrameViewCornerProgress());
		cornerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every change is forwarded without checking fromUser, the same as for the width
				// slider.
				mInter.changeFrameCorner(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
	}

}
