/*
 * Singleton that parses every JSON file in the "frame" asset folder into FrameData objects and
 * caches them in one list. getFrameData runs the parse on first use, or whenever the cached list
 * is null or empty, and later calls return that same list. In each file, the top-level id, photos,
 * boundaries and rects keys fill one FrameData; boundaries entries become Boundaries and rects
 * entries become FrameRects. Ids found in a fixed array are flagged as locked.
 */
package com.pelvara.instaframe4u.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FrameDataLoader  {
	private static FrameDataLoader instance = null;

	private static Object lock = new Object();
	
	List<FrameData>  frameDataList =null;
	
	/**
	 * Ids whose frames are marked locked while parsing; only "01-01" here.
	 */
	private static String[] idslockedArr ={"01-01"};
	

	public final static FrameDataLoader getInstance() {
		if (instance != null) {
			return instance;
		}

		synchronized (lock) {
			if (instance != null) {
				return instance;
			}

			instance = new FrameDataLoader();
			return instance;

		}

	}
	
	/**
	 * Reads every file under the frame asset folder as one JSON object into a new list.
	 */
	public void reloadFrameData(Context context) {
		
		// The list is replaced before reading, so a failing asset leaves a fresh, possibly partial
		// list rather than the old one.
		frameDataList = new ArrayList<FrameData>();
		
		AssetManager assetManager = context.getAssets();

		
		try {
			for (String filename : assetManager.list("frame")) {
				
				FrameData frameData = new FrameData();
				
				InputStream inputStream = assetManager.open("frame/" + filename);
				JsonReader reader = new JsonReader(new InputStreamReader(inputStream,"UTF-8"));
				
				reader.beginObject();
			    while (reader.hasNext()) {
			        String tagName = reader.nextName();
			       if(tagName.equals("id")){
			    	   String sid = reader.nextString();
			    	   
			    	   frameData.setId(sid);
			    	   /*
			    	    * check lock
			    	    * 
			    	    */
			    	   boolean blocked = false;
			    	   
			    	   // Linear scan: id "01-01" sets blocked to true, and any other id leaves it
			    	   // false.
			    	   for(int i=0;i<idslockedArr.length;i++){
			    		   if(idslockedArr[i].equals(sid)){
			    			   blocked = true;
			    			   break;
			    		   }
			    	   }
			    	   frameData.setbLocked(blocked);
			    	   
			    	   Log.d("dev-test","sid:"+sid);
			       }else if(tagName.equals("photos")) {
			    	   frameData.setPhotos(reader.nextInt());
			       }else if(tagName.equals("boundaries")) {
			    	   	reader.beginArray();
				    	while(reader.hasNext()){
				    		Boundaries  boundry  = new Boundaries();
				    		 reader.beginObject();
						     while (reader.hasNext()) {
						    	
						         String tTagName = reader.nextName();
						         if(tTagName.equals("index")) {
						        	 boundry.setIndex(reader.nextInt());
								}else if(tTagName.equals("direction")) {
									boundry.setDirection(reader.nextInt());
								}else if(tTagName.equals("splitPercent")) {
									// The JSON number is read as a double and narrowed to float.
									boundry.setSplitPercent((float)reader.nextDouble());
								}else if(tTagName.equals("movable")) {
									boundry.setMovable(reader.nextInt());
								}
						      }
						      
						     reader.endObject();
						     
						     frameData.getBoundarList().add(boundry);
				    	}
				    	 reader.endArray();
			       }else if(tagName.equals("rects")) {
			    	   reader.beginArray();
			    	   //rects
			    	   while(reader.hasNext()){
			    		 FrameRects rect = new FrameRects();
			    		 reader.beginObject();
					     while (reader.hasNext()) {
					    	
					         String tTagName = reader.nextName();
					         if(tTagName.equals("left")) {
					        	 rect.setLeftId(reader.nextInt());
					         }else if(tTagName.equals("top")) {
					        	 rect.setTopId(reader.nextInt());
					         }else if(tTagName.equals("right")) {
					        	 rect.setRightId(reader.nextInt());
					         }else if(tTagName.equals("bottom")) {
					        	 rect.setBottomId(reader.nextInt());
					         }
					      }
					      
					      reader.endObject();
					      frameData.getRectList().add(rect);
			    		 
			    	   }
			    	   reader.endArray();
					      
			       } 
			      
			      
			    }
			    reader.close();
			    
			    if (frameDataList == null) {
				   frameDataList = new ArrayList<FrameData>();
			    }
			    // A frame is added only after its whole object parses. A parse error aborts the
			    // loop, so that file and every later file are skipped.
			    frameDataList.add(frameData);
			    
			}

		} catch (Exception e) {
			  // The exception is only printed; callers see no error, just a shorter list.
			  e.printStackTrace();
			
		}

	}
	
	
	public List<FrameData> getFrameData(Context context){
			// An empty result also counts as not loaded, so an empty frame folder is re-read on
			// every call.
			if(frameDataList == null ||frameDataList.size()==0 ){
				reloadFrameData(context);
			}
				
			return frameDataList;
	}
	
}
