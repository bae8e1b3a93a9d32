/*
 * Holds layout numbers derived from the screen size: tags per row, rows per page and grid margin,
 * the bottom tab margin, and padding for the lock and sync panels. The six-argument sharedUIHelper
 * creates or refreshes one shared instance, and the no-argument form returns it, or null before
 * the first call. Both the constructor and the refresh measure the display, run
 * initialCalculations, and only afterwards add the title bar height to screenHeight.
 */
package com.fenletor.myechain;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class UIHelper {

    final static  String tag = "UIHelper";

    // singleton
 	public static  UIHelper sharedUIHelper(WindowManager windowManager,  Window window, int topheight, int bottomheight, int bottomTabHeight,int admobHeight) {
 		// Later calls do not build a new instance. They overwrite the heights and screen size and
 		// recompute, so every holder of the reference sees the new values.
 		if(UIHelper.singleton==null) UIHelper.singleton = new UIHelper(windowManager, window, topheight,  bottomheight, bottomTabHeight,admobHeight);
 		else {
 			singleton.topNavHeight = topheight;
 			singleton.bottomNavHeight = bottomheight;
 			singleton.bottomControlsHeight = bottomTabHeight;
 			DisplayMetrics metrics = new DisplayMetrics();
 			windowManager.getDefaultDisplay().getMetrics(metrics);
 			singleton.screenWidth = metrics.widthPixels;
 			singleton.screenHeight = metrics.heightPixels;
 			singleton.admobHeight = admobHeight;
 			singleton.containerHeight = singleton.screenHeight-admobHeight;
 			singleton.initialCalculations();
 			
	 		Rect rectgle= new Rect();
	 		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
	 		int statusBarHeight= rectgle.top;
	 		int contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
	 		int titleBarHeight= contentViewTop - statusBarHeight;
	 		// The title bar height is added after initialCalculations, so the grid uses the
	 		// unadjusted display height while later readers of screenHeight get the adjusted one.
	 		singleton.screenHeight 	+= 	titleBarHeight;
 		}
 		
   	 	return UIHelper.singleton;
 	}
 	
 	
 	public static UIHelper sharedUIHelper() {
 		return UIHelper.singleton;
 	}

 	
 	public void debugging() {
 	}
 	
 	public static UIHelper singleton=null;


 	UIHelper(WindowManager windowManager,  Window window, int topheight, int bottomheight, int bottomTabsheight, int admobHeight) {
 		
  	 	topNavHeight = topheight;
  	 	bottomNavHeight = bottomheight;
  	 	bottomControlsHeight = bottomTabsheight;
      
 	    DisplayMetrics metrics = new DisplayMetrics();
	    windowManager.getDefaultDisplay().getMetrics(metrics);
	    screenWidth = metrics.widthPixels;
	    screenHeight = metrics.heightPixels;
	    
	    this.admobHeight = admobHeight;
	    containerHeight  = screenHeight-admobHeight;
	    
	    initialCalculations();
	    
  	 		
		 		Rect rectgle= new Rect();
		 		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		 		int statusBarHeight= rectgle.top;
		 		int contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		 		int titleBarHeight= contentViewTop - statusBarHeight;
		 		screenHeight 	+= 	titleBarHeight;
	        	
    }
 	
 	/**
 	 * Starts at four tags per row and drops one while the integer-divided margin is below
 	 * minMargin. A 480-wide screen gives (480-352)/5 = 25, so four fit; a 320-wide screen gives -6
 	 * for four and 14 for three. Height 800 with a top bar of 50 and no tabs or ads gives
 	 * (750-50)/113 = 6 rows, so 24 tags per page.
 	 */
 	public void initialCalculations() {
 		
 		// work out the number of tags per row
 		 tagsPerRow=4;
		 maxTextWidth = screenWidth-32;
		 
		 gridMargin = (screenWidth-tagsPerRow*tagSize)/(tagsPerRow+1);
		 while(gridMargin < minMargin) {
			 tagsPerRow--;
			 gridMargin = (screenWidth-tagsPerRow*tagSize)/(tagsPerRow+1);
		 }
		 
		 int conHeight = (screenHeight-topNavHeight-bottomControlsHeight-admobHeight);
		 rowsPerPage = (int)(( conHeight - gridMargin*2)/(gridMargin+ tagSize));
		 tagsPerPage=rowsPerPage*tagsPerRow;
 	}

 	public int wiggleBuffer = 8;
 	
 	/**
 	 * Maps a touch position to a slot index. Each full screenWidth in xpos counts as a page, then
 	 * each axis is divided by the slot pitch (margin plus tagSize plus wiggleBuffer) and rounded.
 	 * With a margin of 25, xpos 150 gives 125/121 rounded to 1, and ypos 300 gives 275/121 rounded
 	 * to 2, so with four per row the index is 1+2*4 = 9.
 	 */
 	public int calculateGridIndex(int xpos, int ypos) {
 		    	 		
		// work out which page it's on
 		int pageIndex=0;
 		// Uses a strict comparison, so an xpos exactly equal to screenWidth stays on the current
 		// page.
 		while(xpos>screenWidth) {
 			pageIndex++;
 			xpos-=screenWidth;
 		}
 		 				 				 		
	    float yindex = (ypos-gridMargin) / (gridMargin+tagSize+wiggleBuffer);
	    float xindex = (xpos-gridMargin) / (gridMargin+tagSize+wiggleBuffer);
	    
	    int row = (int) (xindex+0.5);
	    int col = (int) (yindex+0.5);
	    
	    if(row>=tagsPerRow) row=tagsPerRow-1;
	    if(col>=rowsPerPage) col = rowsPerPage-1;

	    int gridIndex= row + col*tagsPerRow + pageIndex*tagsPerPage;
	    
 		return gridIndex;		
 	}
       
    /**
     * Panel heights are measured once and kept while nonzero. The lock panel sits 24 above the
     * bottom nav bar, and the sync panel sits 8 above the lock panel. Screen 800, nav 50 and lock
     * 60 give lockBottom 74 and a top padding of 666.
     */
    public void initActiveAccount(RelativeLayout syncWrapper, RelativeLayout lockWrapper) {
    	
    	if(lockHeight==0) {
  	        lockHeight = lockWrapper.getMeasuredHeight();
    	}
    	
       	if(syncHeight==0) {
  	        syncHeight = syncWrapper.getMeasuredHeight();
    	}
       	
       	// 24 is a rule of thumb margin
       	int lockBottom = bottomNavHeight+24;
       	int lockTop = screenHeight - lockHeight - lockBottom;
   	    lockWrapper.setPadding(0, lockTop, 0, lockBottom);
   		
   		// 8 is to give it some distance off the lock button
       	int syncBottom = 8+lockBottom+lockHeight;
   	    syncWrapper.setPadding(0, screenHeight - syncBottom - syncHeight, 0, syncBottom);

     }
  
    
      
   public int syncHeight;
   public int lockHeight;
	
   public int topNavHeight;
   public int bottomNavHeight;
   public int bottomControlsHeight;
   public int tagTabMargin;
   
   /**
    * Assumes exactly four icons with five equal gaps, using integer division.
    */
   public void calculateTagTabUI(int iwidth) {
   	 // figure out the margin, which is based on a fixed number of icons to fit the width of the container
	   	tagTabMargin = (screenWidth-iwidth*4)/5;
  }
    
    
    public final int tagSize=88;
    // space kept between the first tag and the instructions beside and under it
    public int buffer = 8;
    public final int  barcodeMargins =  64;
    public float maxTextWidth;

   	public int screenWidth;
    public int screenHeight;
   	
    // this is the same as the original screen size minus admob
    public int containerHeight;
    public int admobHeight;
  
 	public int tagsPerRow=0;
 	public int rowsPerPage=0;
 	public int tagsPerPage=0;
 	/**
 	 * Declared as a float, but initialCalculations always fills it with integer division results.
 	 */
 	public  float gridMargin=0;
 	public final float minMargin=8;

}
