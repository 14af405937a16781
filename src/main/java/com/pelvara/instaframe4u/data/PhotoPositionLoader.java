/*
 * Loads the free-layout templates from XML files in the "free" assets folder once, scales each
 * cell frame to the screen width, and groups the templates by their declared photo count. The
 * resulting map is cached and handed to PhotoPickManager.
 */
package com.pelvara.instaframe4u.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.RectF;

import com.pelvara.instaframe4u.util.SHXmlUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoPositionLoader {

    /**
     * Created lazily by getInstance under lock.
     */
    private static PhotoPositionLoader instance = null;
    private static Object lock = new Object();

    public static final PhotoPositionLoader getInstance() {

        if ( instance != null ) {
            return instance;            
        }
        else {
            synchronized ( lock ) {
                if ( instance != null ) {
                    return instance;
                }
                instance = new PhotoPositionLoader();
            }
            return instance;
        }
    }
    
    /**
     * Stays null until the first load; after that it is never rebuilt.
     */
    private Map<Integer, List<FreePositionDO>> freePosData = null;
    

    public void reloadFreePosData(Context context){
    	// Loads only while the map is null, so the screen width is read only at the first load.
    	if(freePosData==null){
    		freePosData = new HashMap<Integer, List<FreePositionDO>>();
    		AssetManager assetManager = context.getAssets();
    		try {
        		String[] names = assetManager.list("free");
        		String filepath = "";
        		InputStream is = null;
        		for (String file : names) {
					filepath = "free/" + file;
					is = assetManager.open(filepath);
					// A file that yields no document is closed and skipped.
					Document doc = SHXmlUtility.parstXml(is);
					if(doc == null){
						is.close();
						continue;
					}
					FreePositionDO item = new FreePositionDO();
					item.setId(SHXmlUtility.getXmlValue(doc, "freeTemplate/id"));
					// The declared photos value, not the number of cells, is the key the template
					// is grouped under.
					item.setPhotoCount(Integer.parseInt(SHXmlUtility.getXmlValue(doc, "freeTemplate/photos")));
				
					// Template coordinates assume a 320 px wide screen. Example: 1080 px width
					// gives scale 3.375, so originX 100 becomes 337.
					int width = context.getResources().getDisplayMetrics().widthPixels;
					//可能需要按照手机宽度横向缩放一下
					float scale = width *1.0f/ 320;
					//读取这个模版的展示
					Element element = SHXmlUtility.getXmlNode(doc, "freeTemplate/cells");
					// Only cell elements under the cells node are read, in document order.
					NodeList cellNodes = element.getElementsByTagName("cell");
				
					for(int i= 0; i < cellNodes.getLength();i++){
						Element node = (Element)cellNodes.item(i);
						FreePositionDO.FreePosCell cell = new FreePositionDO.FreePosCell();
						cell.setAngle(Double.parseDouble(SHXmlUtility.getXmlValue(node, "rotate")));
						// Right and bottom are the scaled size plus the scaled origin, each
						// truncated separately: at scale 3.375, originX 10 and sizeWidth 50 give
						// 33 + 168 = 201.
						int originx = (int) (Integer.parseInt(SHXmlUtility.getXmlValue(node, "frame/originX"))*scale);
						int originy = (int) (Integer.parseInt(SHXmlUtility.getXmlValue(node, "frame/originY"))*scale);
						int sizeWidth = (int) (Integer.parseInt(SHXmlUtility.getXmlValue(node, "frame/sizeWidth"))*scale)+originx;
						int sizeHeight = (int) (Integer.parseInt(SHXmlUtility.getXmlValue(node, "frame/sizeHeight"))*scale)+originy;
						RectF rect = new RectF(originx,originy,sizeWidth,sizeHeight);
						cell.setFrame(rect);
						item.addCell(cell);
					}
					// Templates with the same photo count share one list in file order.
					List<FreePositionDO> list = freePosData.get(item.getPhotoCount());
					if(list == null){
						list = new ArrayList<FreePositionDO>();
						freePosData.put(item.getPhotoCount(), list);
					}
					list.add(item);
					is.close();
				}
			} catch (IOException e) {
				// An IOException stops the loop; templates read before it stay in the map, and
				// since the map is no longer null the load is not retried.
				e.printStackTrace();
			}
    	}
	}
    
    /**
     * Triggers the one-time load, then returns the cached map.
     */
    public Map<Integer,List<FreePositionDO>> getFreePosData(Context context){
    	this.reloadFreePosData(context);
    	return this.freePosData;
    }

}
