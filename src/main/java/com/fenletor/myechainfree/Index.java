/*
 * Shows the user's saved keytags as tiles on a horizontally paged grid, and lets the user open,
 * drag, reorder and delete them. It also runs the first-launch, sign-in, rate and delete dialogs
 * and reacts to ad callbacks. onCreate registers this activity with the shared DataOperations
 * singleton and starts loading stored data. The overridden callbacks setUpButtons and dataoLoaded,
 * and onResume after the first load, post a short delayed message that runs loadIndex, which
 * rebuilds one TagWrapper per keytag. snapToGrid then assigns grid slots, keeps takenIndexes and
 * highestIndex up to date, and saves the keytags. In delete mode the drag listener moves tiles
 * and, on release, calls the two-argument snapToGrid to shift neighbours and settle the dropped
 * tile.
 */
package com.fenletor.myechainfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.Intents;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.fenletor.myechain.Account;
import com.fenletor.myechain.BaseActivity;
import com.fenletor.myechain.BugFixes;
import com.fenletor.myechain.CompanyList;
import com.fenletor.myechain.DataOperations;
import com.fenletor.myechain.IconHelper;
import com.fenletor.myechain.Keytag;
import com.fenletor.myechain.LoyaltyCard;
import com.fenletor.myechain.MyScrollInterceptor;
import com.fenletor.myechain.MyScrollView;
import com.fenletor.myechain.PageControl;
import com.fenletor.myechain.RXFamily;
import com.fenletor.myechain.RXPet;
import com.fenletor.myechain.TagWrapper;
import com.fenletor.myechain.UIHelper;
import com.fenletor.myechain.WiggleListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class Index extends BaseActivity implements AdListener {
	
	/**
	 * Chooses the free layout, the house ad and the buy buttons, and is copied into DataOperations
	 * in onCreate so other screens see the same value.
	 */
	boolean isFreeVersion = true;
	
	/**
	 * Used only as a SharedPreferences key; its boolean records that the first-launch dialog has
	 * been passed, and setUpButtons writes it as true.
	 */
	String latestUpdate = "8-13-12";
	
	PageControl pageControl;
	
	String deleteTitle = null;
	
	String rateUrl = "market://details?id=com.fenletor.myechain";
	String rateMessage = "Please rate this app.";
	String accountMessage = "Please register an account or sign in.";
	String barcode;
	String barcodeFormat;
	
	String buyURL = "https://market.android.com/details?id=com.fenletor.myechain";
	
	/**
	 * Only read by triggerMoveAndDeleteMode, which enters delete mode only when this is true.
	 */
	boolean click = false;
	/**
	 * True while tiles wiggle; it switches the drag listener from tap and swipe handling to moving
	 * tiles, and the listener returns it so touches are consumed only in this mode.
	 */
	boolean deleteMode = false;
	static final int DELAYONDELETE = 1000;
	/**
	 * Cleared by loadIndex and dataoLoaded; onResume rebuilds the grid only once this is false, so
	 * a resume before the first load does not build the grid early.
	 */
	boolean firstLoad = true;
	/**
	 * Set when no lock string is stored; dataoLoaded builds the grid only when this is set, and
	 * onActivityResult sets it after a positive result code.
	 */
	boolean unlocked = false;
	/**
	 * Latches once any ad arrives, so a later failed request does not bring back the house ad.
	 */
	boolean anySuccessfulAds = false;
	
	/**
	 * Position in datao.keytags, which is also the view tag of the touched delete icon; the delete
	 * dialog and deleteTag both read it.
	 */
	int toDelete;
	/**
	 * Largest occupied grid slot, recomputed by snapToGrid; the page count is highestIndex /
	 * tagsPerPage + 1, for example slot 25 with 12 per page gives 3 pages.
	 */
	int highestIndex;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	final int DIALOG_DELETE_ICON = 1;
	final int DIALOG_FIRST_LAUNCH = 2;
	final int DIALOG_SIGN_PROMPT = 3;
	final int DIALOG_RATE_PROMPT = 4;
	
	/**
	 * Set in loadIndex to MAX_TAGS divided by tagsPerPage, rounded up.
	 */
	public int MAX_PAGE;
	/**
	 * addAction stops opening the company list once this many keytags exist.
	 */
	public int MAX_TAGS = 1008; //7*8*18;
	
	/**
	 * Blocks the add, scan and account actions until setUpButtons runs, or from the start when the
	 * first-launch flag is already stored.
	 */
	boolean buttonsActive = false;
	
	/**
	 * Grid slots currently occupied; loadIndex clears it and snapToGrid refills it.
	 */
	HashSet<Integer> takenIndexes = new HashSet<Integer>();
	/**
	 * One wrapper per keytag, built in the same order as datao.keytags.
	 */
	ArrayList<TagWrapper> iconWrappers = new ArrayList<TagWrapper>();
	
	private ProgressBar mProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity becomes both the index and the current activity in the singleton, and any
		// half-finished company pick or tag capture is reset.
		DataOperations datao = DataOperations.sharedDataOperations();
		datao.isFreeVersion = isFreeVersion;
		datao.indexActivity = this;
		datao.currentActivity = this;
		
		datao.tempCompany = null;
		datao.captureTag = false;
		datao.context = this;

		BugFixes.fixBugs(this);
		
		// getPreferences is private to this activity, so the first-launch flag and the later
		// rxAdded flag live only in this activity's preference file.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		boolean updated = settings.getBoolean(latestUpdate, false);
		
		// The loaded user id is written back when one exists.
		datao.loadUserID();
		if(datao.user_id != null)
		{
			datao.saveUserID(datao.user_id);
		}
		
		if(isFreeVersion)
		{
			setContentView(R.layout.index_free);
			datao.flurryKey = "YOUR_FLURRY_API_KEY_FREE";
			
			ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
			if(topnav != null)
			{
				topnav.setImageResource(R.drawable.topnavbar_home_free);
			}
		}
		else
		{
			setContentView(R.layout.index);
			datao.flurryKey = "YOUR_FLURRY_API_KEY";
		}
		
		pageControl = (PageControl) findViewById(R.id.page_control);
		
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		
		
		// Without the stored flag the welcome dialog appears and buttonsActive stays false until
		// setUpButtons runs.
		if(!updated) {
			showDialog(DIALOG_FIRST_LAUNCH);
		}
		else
		{
			buttonsActive = true;
		}
		
		
		datao.loadLock();
		// With no lock string the data loads and the grid may be built; otherwise the same data
		// loads but the lock screen is shown and unlocked stays false, so dataoLoaded does nothing
		// until onActivityResult sets it.
		if(datao.lock == null || datao.lock.length() == 0)
		{
			unlocked = true;
			datao.loadCredentials();
			datao.loadCompaniesFromDisk();
		}
		else
		{
			datao.loadCredentials();
			datao.loadCompaniesFromDisk();
			datao.delayFlurryOnce = 3;
			datao.displayLock();
		}
    }
	
	/**
	 * Opens buyURL with a view intent, the same action the free version's house ad and buy button
	 * perform.
	 */
	public void OnBuyButtonClick(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyURL));
		this.startActivity(intent);
	}
	
	public void rateMe()
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(rateUrl));
		startActivity(i);
	}
	
	public void signIn()
	{
		startActivity(new Intent(getApplicationContext(), Account.class));
	}

	public void rateMePrompt()
	{
		showDialog(DIALOG_RATE_PROMPT);
	}
	
	public void signInPrompt()
	{
		DataOperations datao = DataOperations.sharedDataOperations();
		// The sign-in dialog appears only when checkForAccount reports no account.
		if(!datao.checkForAccount())
		{
			showDialog(DIALOG_SIGN_PROMPT);
		}
	}
	
	/**
	 * The bar is reset to 0 and shown; hideProgressIndicator fills it to 100 and hides it again.
	 */
	public void showProgressIndicator()
	{
		mProgress.setProgress(0);
		mProgress.setVisibility(View.VISIBLE);
	}
	
	public void hideProgressIndicator()
	{
		mProgress.setProgress(100);
		mProgress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setUpButtons() {
		
		
		// In the free version both the house ad and the buy button are wired to ourAdListener, so
		// both open buyURL.
		if(isFreeVersion)
		{
			ImageView ourad = (ImageView) findViewById(R.id.our_ad);
			ourad.setOnClickListener(ourAdListener);
			
			ImageView buynow = (ImageView) findViewById(R.id.buy_button);
			buynow.setOnClickListener(ourAdListener);
		}
		buttonsActive = true;

		hideProgressIndicator();

		// Storing the first-launch flag here keeps the welcome dialog from appearing on later
		// launches.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(latestUpdate, true);
		editor.commit();
	}

	@Override
	public void dataoLoaded() {
		if(unlocked)
		{
			firstLoad = false;
			
			// The grid is built from a delayed message rather than inline because loadIndex reads
			// the measured heights of the navigation views, which are only filled in after layout.
			final Handler myHandler = new Handler() {
	        	 public void handleMessage(Message msg) {
			    		unlocked = true;
			    		loadIndex();
			    		updatePageControl(0);
			    		pageControl.setCurrentPage(0);
			    		
			    		UIHelper uihelper = UIHelper.sharedUIHelper();
						// Integer division gives the last page index, for example highestIndex 25
						// with 12 tags per page gives 2, so the container is widened to 3 screen
						// widths.
						int maxPage = highestIndex / uihelper.tagsPerPage;
			    		MyScrollView scrollView = (MyScrollView) findViewById(R.id.scroll_view);
			    		// The current page comes from the scroll offset, so the page dots follow
			    		// where the scroll view already is.
			    		int currentPage = scrollView.getScrollX() / uihelper.screenWidth;
						int screenWidth = uihelper.screenWidth;
						
						MyScrollInterceptor buttonContainer = (MyScrollInterceptor) findViewById(R.id.button_container);
						ViewGroup.LayoutParams rlp = buttonContainer.getLayoutParams();
						rlp.width = (maxPage+1)*screenWidth;
						buttonContainer.setLayoutParams(rlp);
						
			    		pageControl.setCurrentPage(currentPage);
						pageControl.setMaxPage(maxPage);
			    		
			    		
	        	 }
			};
				
			myHandler.sendEmptyMessageDelayed(0, 100);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		DataOperations datao = DataOperations.sharedDataOperations();
		datao.tempCompany = null;
		datao.captureTag = false;

		if(!firstLoad)
		{
			// Rebuilds the grid on every return once the first load is done, so keytags added or
			// removed on other screens show up; unlike dataoLoaded it does not reset to page 0.
			final Handler myHandler = new Handler() {
	        	 public void handleMessage(Message msg) {
			    		unlocked = true;
			    		loadIndex();
			    		
			    		UIHelper uihelper = UIHelper.sharedUIHelper();
						int maxPage = highestIndex / uihelper.tagsPerPage;
			    		MyScrollView scrollView = (MyScrollView) findViewById(R.id.scroll_view);
			    		int currentPage = scrollView.getScrollX() / uihelper.screenWidth;
						int screenWidth = uihelper.screenWidth;
						
						MyScrollInterceptor buttonContainer = (MyScrollInterceptor) findViewById(R.id.button_container);
						ViewGroup.LayoutParams rlp = buttonContainer.getLayoutParams();
						rlp.width = (maxPage+1)*screenWidth;
						buttonContainer.setLayoutParams(rlp);
						
			    		pageControl.setCurrentPage(currentPage);
						pageControl.setMaxPage(maxPage);
			    		
	        	 }
			};
				
			myHandler.sendEmptyMessageDelayed(0, 100);
			
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Android's RESULT_OK is -1 and RESULT_CANCELED is 0, so only custom codes from
    	// RESULT_FIRST_USER upward pass this check.
    	if(resultCode > 0)
    	{

    		final Handler myHandler = new Handler() {
	       	 public void handleMessage(Message msg) {
	       		unlocked = true;
	       		dataoLoaded();

	       	 }
			};

			myHandler.sendEmptyMessageDelayed(0, 100);
    	}
    }
    

	@Override
	public void onDestroy() {
    	// The shared singleton is released before the framework tears the activity down.
    	DataOperations.releaseDataOperations();
		super.onDestroy();
	}
	
	public void loadIndex() {
		// Rebuilds the whole grid from datao.keytags on each call, discarding every existing tile
		// view.
		firstLoad = false;
		
		DataOperations datao = DataOperations.sharedDataOperations();
		datao.loadKeytags();
		// adHeight stays 0 in the paid version, so the scroll view reaches the bottom bar.
		int navHeight, buttonHeight, adHeight=0;
		
		ImageView topNav = (ImageView) findViewById(R.id.topnavbar);
		navHeight = topNav.getMeasuredHeight();
		ImageView acctButton = (ImageView) findViewById(R.id.accountButton);
		buttonHeight = acctButton.getMeasuredHeight();
		ImageView bottomNav = (ImageView) findViewById(R.id.bottomnavbar);
		int bottomHeight = bottomNav.getMeasuredHeight();
		
		if(isFreeVersion)
		{
			ImageView ourAd = (ImageView) findViewById(R.id.our_ad);
			adHeight = ourAd.getMeasuredHeight();
		}
		
		//---get the layout parameters---
		MyScrollView sv = (MyScrollView)findViewById(R.id.scroll_view);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sv.getLayoutParams();
		// The scroll view is fitted between the top bar and the ad strip.
		params.bottomMargin = adHeight;
		params.topMargin = navHeight;
		
		//---set the new values---
		sv.setLayoutParams(params);
		
		// UIHelper is created from the measured heights; the rest of the code reads it through the
		// no-argument sharedUIHelper.
		UIHelper uihelper = UIHelper.sharedUIHelper(getWindowManager(), getWindow(),navHeight,bottomHeight,buttonHeight,adHeight);

		int wiggleBuffer = uihelper.wiggleBuffer, tagSize = uihelper.tagSize;
		
		uihelper.debugging();
		
		//--set up tags
		ArrayList<Keytag> keytags = datao.keytags;
		MyScrollInterceptor buttonContainer = (MyScrollInterceptor) findViewById(R.id.button_container);
		int counter = keytags.size();
		// Slots, views and wrappers are all cleared together so a rebuild never leaves duplicates
		// from an earlier call.
		takenIndexes.clear();
		buttonContainer.removeAllViews();
		iconWrappers.clear();
		
		// With no keytags the welcome hints are shown; snapToGrid hides them again as soon as any
		// tile exists.
		if(counter == 0)
		{
			ImageView inst1 = (ImageView) findViewById(R.id.welcome_inst_1);
			inst1.setVisibility(View.VISIBLE);
			inst1.setPadding(0, (int) (uihelper.topNavHeight*1.5), 0, 0);
			
			ImageView inst2 = (ImageView) findViewById(R.id.welcome_inst_2);
			inst2.setVisibility(View.VISIBLE);
			inst2.setPadding(0, 0, 0, uihelper.bottomNavHeight+uihelper.admobHeight);
		}
		
		for(int i = 0;i<counter;i++)
		{
			// Each tile is a TagWrapper holding the icon image, a hidden delete badge and, when no
			// icon is found, a frame with the company name.
			TagWrapper rl = new TagWrapper(this);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				    FrameLayout.LayoutParams.WRAP_CONTENT, 
				    FrameLayout.LayoutParams.WRAP_CONTENT);
			
			rl.setLayoutParams(flp);
			
			ImageView iv = new ImageView(this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(rlp);
			iv.setMinimumWidth(tagSize);
			iv.setMinimumHeight(tagSize);
			Keytag keytag = keytags.get(i);
			
			ImageView deleteIcon = new ImageView(this);
			ViewGroup.LayoutParams deleteParams = new ViewGroup.LayoutParams(
				    ViewGroup.LayoutParams.WRAP_CONTENT, 
				    ViewGroup.LayoutParams.WRAP_CONTENT);
			deleteIcon.setLayoutParams(deleteParams);
			
			rl.addView(iv);
			
			deleteIcon.setImageResource(R.drawable.delete);
			deleteIcon.setVisibility(View.INVISIBLE);
			
			rl.image = iv;
			rl.addView(deleteIcon);
			
			buttonContainer.addView(rl);
			
			// The loop index is stored as the view tag of the badge, the wrapper and the image;
			// loadTag, deleteListener and deleteTag parse it back as a position in datao.keytags,
			// so deleteTag must renumber tags after a removal.
			deleteIcon.setTag(i);
			rl.setTag(i);
			deleteIcon.setOnTouchListener(deleteListener);
			iv.setTag(i);
			
			iconWrappers.add(rl);
			// Stays true unless the name-label fallback below is used.
			rl.imageLoaded = true;
			
			// The bundled asset is tried first; on failure the folder prefix is stripped and the
			// local icon cache is checked, and if that is empty too a blank tile shows the company
			// name.
			if(!setButtonImageFromAsset(iv, datao.getImageForCompany(keytag.companyId)))
			{
			
				IconHelper ih = new IconHelper();
	
				String photo = datao.getImageForCompany(keytag.companyId);
				photo = photo.replace("company_icons/","");
				Bitmap bitmap = ih.checkLocalCache(photo, this);
				if(bitmap == null)
				{
					rl.imageLoaded = false;
					//no icon available, show the company name on a blank tile
					iv.setImageResource(R.drawable.white);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							RelativeLayout.LayoutParams.MATCH_PARENT);
					FrameLayout frame = new FrameLayout(this);
					rlp1.width = tagSize;
					rlp1.height = tagSize;
					frame.setLayoutParams(rlp1);
					
					TextView label = new TextView(this);
					FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, 
							FrameLayout.LayoutParams.WRAP_CONTENT);
					fparams.gravity = Gravity.CENTER;
					// The label is kept inside the tile minus wiggleBuffer on each side, so text
					// does not touch the tile edges.
					label.setMaxWidth(tagSize-wiggleBuffer*2);
					label.setMaxHeight(tagSize-wiggleBuffer*2);
					label.setText(keytag.companyName);	
					label.setLayoutParams(fparams);
					label.setMaxLines(3);
					frame.setPadding(wiggleBuffer, wiggleBuffer, wiggleBuffer, wiggleBuffer);
					frame.addView(label);
					rl.addView(frame);
				}
				else
				{
					iv.setImageBitmap(bitmap);
				}
			}
			
			// Check for RX overrides
			if(keytag.isRXCard)
			{
				// RX cards always get a fixed icon whatever image was set above; if both flags are
				// set, the pet icon, set last, wins.
				if(keytag.isFamCard)
					iv.setImageResource(R.drawable.rxicon);
				if(keytag.isPetCard)
					iv.setImageResource(R.drawable.petrxicon);
			}
			
			iv.setOnTouchListener(tagDragListener);
			iv.setOnLongClickListener(longClickListener);
			rl.tag = keytag;
			rl.image = iv;
			// The slot comes from the stored keytag; -1 marks a tile that snapToGrid must place in
			// the lowest free slot.
			rl.gridIndex = keytag.gridIndex;
			rl.deleteIcon = deleteIcon;

		}
		
		int screenHeight = uihelper.screenHeight;
		int screenWidth = uihelper.screenWidth;
		
		FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) pageControl.getLayoutParams();
		plp.setMargins(0, uihelper.topNavHeight, 0, 0);
		pageControl.setLayoutParams(plp);
		
		buttonContainer.setScrollView(sv);

		sv.scrollInterceptor = buttonContainer;
		sv.pageControl = pageControl;
		
		buttonContainer.screenWidth = screenWidth;
		pageControl.screenWidth = screenWidth;
		buttonContainer.screenHeight = screenHeight;
		buttonContainer.topNavHeight = uihelper.topNavHeight;
		buttonContainer.bottomControlsHeight = uihelper.bottomControlsHeight+uihelper.admobHeight;
		// Ceiling division, for example 1008 tags at 10 per page gives 100.8, so MAX_PAGE becomes
		// 101; at 12 per page it is exactly 84.
		float max_page_float = (float) MAX_TAGS/uihelper.tagsPerPage;
		MAX_PAGE = (int) max_page_float;
		if(MAX_PAGE < max_page_float)
			++MAX_PAGE;
		snapToGrid();
		datao.loadCredentials();
		// The family and pet RX cards are added at most once per install of this preference file,
		// and only for a signed-in user with a stored user id.
		if(datao.checkForAccount())
		{
			datao.loadUserID();
			if(datao.user_id != null)
			{
				SharedPreferences settings = getPreferences(MODE_PRIVATE);
				boolean rxcardsAdded = settings.getBoolean("rxAdded", false);
				//--based on whether a user is signed in and specific conditions, add the RX tags
				if(!rxcardsAdded)
				{
					// The flag is written before the cards are added, so a rebuild triggered below
					// cannot add them a second time.
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("rxAdded", true);
					editor.commit();
					boolean anyPet = false, anyFam = false;
					//search the existing tags
					int count = keytags.size();
					for(int i=0;i<count;i++)
					{
						Keytag tag = keytags.get(i);
						if(tag.isPetCard) anyPet = true;
						if(tag.isFamCard) anyFam = true;
					}
					
					int offset = 0;
					
					Keytag famtag = new Keytag(),pettag = new Keytag();
					
					Calendar rightNow = Calendar.getInstance();
					// The id is the java.sql.Date text (year-month-day) followed by hour, minute
					// and second without zero padding; the pet card is stamped one minute later so
					// the two ids differ.
					String dateCreated = new java.sql.Date(rightNow.getTimeInMillis()).toString();
					dateCreated += " "+rightNow.get(Calendar.HOUR_OF_DAY)+":"+rightNow.get(Calendar.MINUTE)+":"+rightNow.get(Calendar.SECOND);
					famtag.local_id = dateCreated;
					famtag.date_created = dateCreated;
					
					rightNow = Calendar.getInstance();
					rightNow.add(Calendar.MINUTE, 1);
					dateCreated = new java.sql.Date(rightNow.getTimeInMillis()).toString();
					dateCreated += " "+rightNow.get(Calendar.HOUR_OF_DAY)+":"+rightNow.get(Calendar.MINUTE)+":"+rightNow.get(Calendar.SECOND);
					pettag.local_id = dateCreated;
					pettag.date_created = dateCreated;
					
					// The new cards take the first slots, for example with neither present the
					// family card takes slot 0 and the pet card slot 1, and every existing keytag
					// moves right by 2.
					if(!anyFam)
					{
						famtag.gridIndex = offset;
						famtag.isRXCard = true;
						famtag.isFamCard = true;
						++offset;
					}
					if(!anyPet)
					{
						pettag.gridIndex = offset;
						pettag.isRXCard = true;
						pettag.isPetCard = true;
						++offset;
					}
					
					//shift existing loyaltycards over
					for(int i=0;i<count;i++)
					{
						Keytag tag = keytags.get(i);
						tag.gridIndex += offset;
					}
					
					if(!anyFam)
						keytags.add(famtag);
					if(!anyPet)
						keytags.add(pettag);
					datao.saveKeytags();
					
					// loadIndex runs again after 100 ms so the grid shows the new cards.
					Handler delayHandler = new Handler(){
						@Override
				        public void handleMessage(Message msg) {	
				        	
							loadIndex();
							
						}
					};
	
					// The grid is rebuilt when either card was added.
					if(!anyFam || !anyPet)
						delayHandler.sendEmptyMessageDelayed(0, 100);
				}
			}
		}
	}
	
	/**
	 * Places a dropped tile at gridIndex: it frees the tile's old slot, finds the first free slot
	 * at or after gridIndex, and moves each other tile in between one slot right. For example,
	 * with tiles in slots 0, 1 and 2, dropping the tile from slot 5 onto slot 1 finds slot 3 free,
	 * so the tiles in 1 and 2 move to 2 and 3 and the dropped tile takes 1.
	 */
	private void snapToGrid(int gridIndex, TagWrapper rl)
	{
		
		//free the old index of this tagWrapper
		Integer removeInt = rl.gridIndex;
		takenIndexes.remove(removeInt);
		
		//find the next opening
		int nextOpening = gridIndex;
		Integer desiredIndex = nextOpening;
		
		while(takenIndexes.contains(desiredIndex))
		{
			// nextOpening ends at the first slot not in takenIndexes; when gridIndex itself is
			// free, nothing is shifted.
			desiredIndex = ++nextOpening;
		}
		
		//shift things over as necessary
		if(gridIndex != nextOpening)
		{
			int count = iconWrappers.size();
			for(int i = 0;i<count;i++)
			{
				TagWrapper toShift = iconWrappers.get(i);
				if(toShift.gridIndex >= gridIndex && toShift.gridIndex < nextOpening && toShift != rl)
				{
					//shift to the right
					int newIndex = toShift.gridIndex + 1;
					toShift.gridIndex = newIndex;
					// Both the view wrapper and its keytag are updated so the saved order matches
					// the screen.
					toShift.tag.gridIndex = newIndex;
				}
			}
		}
		
		//add the new index
		rl.gridIndex = gridIndex;
		rl.tag.gridIndex = gridIndex;
		// The full layout pass repositions every tile, updates highestIndex and saves the keytags.
		snapToGrid();
		
		updatePageControl(gridIndex);
		
		
	}
	
	/**
	 * Lays out every tile: tiles with a stored slot go there first, then tiles marked -1 fill the
	 * lowest free slots in list order. It also recomputes highestIndex, shows or hides the hint
	 * images and saves the keytags. takenIndexes is not cleared here; loadIndex clears it before
	 * the first call, and the drag path frees the moving tile's old slot.
	 */
	private void snapToGrid()
	{
		int count = iconWrappers.size();
		highestIndex = 0;
		
		//lay out ones with an assigned grid index first
		ArrayList<TagWrapper> assignedPos = new ArrayList<TagWrapper>();
		ArrayList<TagWrapper> newPos = new ArrayList<TagWrapper>();
		
		for(int i = 0;i<count;i++)
		{
			TagWrapper rl = iconWrappers.get(i);
			if(rl.gridIndex == -1)
				newPos.add(rl);
			else
				assignedPos.add(rl);
		}
		
		count = assignedPos.size();
		for(int i = 0;i<count;i++)
		{
			TagWrapper rl = assignedPos.get(i);
			int gridIndex = rl.gridIndex;
			positionTagWrapper(rl, gridIndex);
			
			Integer taken = rl.gridIndex;
			if(taken > highestIndex) highestIndex = taken;
			takenIndexes.add(taken);
		}
		
		
		// i persists across new tiles so each search resumes where the last one stopped, for
		// example with slots 0 and 2 taken, two new tiles get 1 and 3.
		int i = 0;
		count = newPos.size();
		for(int j = 0;j<count;j++)
		{
			TagWrapper rl = newPos.get(j);
			
			Integer isTaken = i;
			while(takenIndexes.contains(isTaken))
			{
				isTaken = ++i;
			}
			
			Integer taken = i;
			if(taken > highestIndex) highestIndex = taken;
			takenIndexes.add(taken);
			positionTagWrapper(rl, i);
			
			
		}
	
		
		//hide the welcome instructions once there are tags
		if(iconWrappers.size() > 0)
		{
			ImageView inst1 = (ImageView) findViewById(R.id.welcome_inst_1);
			inst1.setVisibility(View.INVISIBLE);
			ImageView inst2 = (ImageView) findViewById(R.id.welcome_inst_2);
			inst2.setVisibility(View.INVISIBLE);
		}
		// When exactly one tile exists and it sits in slot 0, hint images are placed beside and
		// below it.
		if(takenIndexes.size() == 1 && takenIndexes.contains(0))
		{
			//add some helpful instructions
			UIHelper uihelper = UIHelper.sharedUIHelper();
			ImageView inst1 = (ImageView) findViewById(R.id.basic_inst_1);
			inst1.setVisibility(View.VISIBLE);
			inst1.setMaxHeight(uihelper.tagSize);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inst1.getLayoutParams();
			params.topMargin = uihelper.topNavHeight+uihelper.buffer;
			params.leftMargin = uihelper.tagSize+uihelper.buffer;
			// The bottom margin leaves exactly one tile row plus buffer below the top bar, so the
			// first hint lines up with the tile in slot 0.
			params.bottomMargin = uihelper.screenHeight-uihelper.tagSize-uihelper.buffer-uihelper.topNavHeight;
			inst1.setLayoutParams(params);
			
			ImageView inst2 = (ImageView) findViewById(R.id.basic_inst_2);
			inst2.setVisibility(View.VISIBLE);
			inst2.setPadding(0, uihelper.screenHeight-params.bottomMargin, 0, 0);
			
			ImageView inst3 = (ImageView) findViewById(R.id.basic_inst_3);
			inst3.setVisibility(View.VISIBLE);
			inst3.setPadding(0, 0, 0, uihelper.bottomNavHeight+uihelper.admobHeight);
		}
		else
		{
			ImageView inst1 = (ImageView) findViewById(R.id.basic_inst_1);
			inst1.setVisibility(View.INVISIBLE);
			ImageView inst2 = (ImageView) findViewById(R.id.basic_inst_2);
			inst2.setVisibility(View.INVISIBLE);
			ImageView inst3 = (ImageView) findViewById(R.id.basic_inst_3);
			inst3.setVisibility(View.INVISIBLE);
		}
		
		//save the changes to disk
		DataOperations datao = DataOperations.sharedDataOperations();
		datao.saveKeytags();
	}
	
	/**
	 * Turns a slot number into margins: page, then row and column within the page. For example,
	 * with 12 tags per page, 3 per row, gridIndex 17, margin 10, tagSize 100 and width 480, the
	 * tile lands on page 1, row 1, column 2, at left 10+110*2+480=710 and top 10+110=120.
	 */
	public void positionTagWrapper(TagWrapper tw, int gridIndex)
	{
		UIHelper uiHelper = UIHelper.sharedUIHelper();
		//get the pixel size of a tile
		float gridMargin = uiHelper.gridMargin;
		int tagsPerRow = uiHelper.tagsPerRow;
		int tagSize = uiHelper.tagSize;
		int screenWidth = uiHelper.screenWidth;
		int tagsPerPage = uiHelper.tagsPerPage;
		int wiggleBuffer = uiHelper.wiggleBuffer;
		// Falls back to 4 so the divisions below never divide by zero.
		if(tagsPerPage == 0) tagsPerPage = 4;
		int page = gridIndex / tagsPerPage;
		
		int relativeIndex = gridIndex - tagsPerPage*page;
		int row = relativeIndex / tagsPerRow;
		int column = relativeIndex - tagsPerRow*row;
		
		int left = (int) gridMargin + (((int) gridMargin) + tagSize) * column + page*screenWidth;
		int top = (int) gridMargin + (((int) gridMargin) + tagSize) * row;
					
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tw.getLayoutParams();
		
		lp.setMargins(left, top, 0, 0);
		tw.setLayoutParams(lp);
		
		// The slot is written to both the wrapper and its keytag so a later save keeps the
		// position.
		tw.gridIndex = gridIndex;
		tw.tag.gridIndex = gridIndex;

	}

	/**
	 * Sets raw pixel margins only; the tile's slot number is left unchanged.
	 */
	public void positionTagWrapper(TagWrapper tw, int top, int left) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tw.getLayoutParams();
		
		lp.setMargins(left, top, 0, 0);
		tw.setLayoutParams(lp);
	}

	/**
	 * Widens the button container to hold every page up to the one containing highestIndex.
	 */
	public void updatePageControl(int focusedPosition) {
		UIHelper uihelper = UIHelper.sharedUIHelper();
		int tagsPerPage = uihelper.tagsPerPage;
		int page = highestIndex / tagsPerPage;
		int screenWidth = uihelper.screenWidth;
		MyScrollInterceptor buttonContainer = (MyScrollInterceptor) findViewById(R.id.button_container);
		ViewGroup.LayoutParams rlp = buttonContainer.getLayoutParams();
		rlp.width = (page+1)*screenWidth;
		buttonContainer.setLayoutParams(rlp);
	}
	
	/**
	 * Adds one screen width and one page dot regardless of highestIndex; the drag listener calls
	 * this when a tile hovers past the last page.
	 */
	public void updatePageControlWhileAddingPage() {
		UIHelper uihelper = UIHelper.sharedUIHelper();
		int tagsPerPage = uihelper.tagsPerPage;
		int page = highestIndex / tagsPerPage;
		int screenWidth = uihelper.screenWidth;
		MyScrollInterceptor buttonContainer = (MyScrollInterceptor) findViewById(R.id.button_container);
		ViewGroup.LayoutParams rlp = buttonContainer.getLayoutParams();
		rlp.width += screenWidth;
		buttonContainer.setLayoutParams(rlp);
		pageControl.addPage();
	}
	
	/**
	 * Returns false on IOException, which tells loadIndex to try the icon cache instead. The
	 * bitmap is set as the background, so a later setImageResource, as for RX cards, draws on top
	 * of it.
	 */
	private boolean setButtonImageFromAsset(ImageView iv, String imageFile)
	{
		try
		{
			AssetFileDescriptor asset = getAssets().openFd(imageFile);
			Bitmap bitmap = BitmapFactory.decodeStream(asset.createInputStream());
			asset.close();
			BitmapDrawable bitmapD = new BitmapDrawable(bitmap);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setBackgroundDrawable(bitmapD);
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void addAction() {
		if(buttonsActive)
		{
			DataOperations datao = DataOperations.sharedDataOperations();
			// No new keytag can be started once MAX_TAGS is reached.
			if(datao.keytags.size()<MAX_TAGS)
				startActivity(new Intent(getApplicationContext(), CompanyList.class));
		}
	}

	@Override
	public void scanAction() {
		if(buttonsActive)
		{
			DataOperations datao = DataOperations.sharedDataOperations();
			// The pending company and capture flag are cleared so the scanner starts a fresh
			// capture rather than continuing an earlier one.
			datao.tempCompany = null;
			datao.captureTag = false;
			startActivity(new Intent(getApplicationContext(), CaptureActivity.class));
		}
	}

	@Override
	public void accountAction() {
		if(buttonsActive)
		{
			startActivity(new Intent(getApplicationContext(), Account.class));
		}
	}

	@Override
	public void endIconAnimations() {
		// Leaves delete mode by stopping each tile's wiggle and hiding its delete badge.
		deleteMode = false;
		int count = iconWrappers.size();
		for(int i = 0;i<count;i++)
		{
			TagWrapper rl = iconWrappers.get(i);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.wiggle);
			WiggleListener wiggleListener = new WiggleListener();
			wiggleListener.view = rl.image;
			anim.setAnimationListener(wiggleListener.listener);
			rl.image.clearAnimation();
			rl.deleteIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Both the house ad and the buy button use this listener in the free version.
	 */
	public View.OnClickListener ourAdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyURL));
			startActivity(intent);
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    DataOperations datao = DataOperations.sharedDataOperations();
	    switch(id) {
	    case DIALOG_DELETE_ICON:
	    	Keytag tag = datao.keytags.get(toDelete);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Are you sure you want to delete " + tag.companyName + "?")
	               .setCancelable(false)
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        deleteTag(toDelete);
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        dialog = builder.create();
	        break;
	    case DIALOG_FIRST_LAUNCH:
	    	AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
	        builder2.setMessage("Welcome to MyEchainFree!\nInitializing company data... This may take a moment.")
	               .setCancelable(false)
	               .setPositiveButton("OK", null);
	        dialog = builder2.create();
	        break;
	    case DIALOG_SIGN_PROMPT:
	    	AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
	        builder3.setMessage(accountMessage)
	               .setCancelable(false)
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       signIn();
	                   }
	               })
	               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        dialog = builder3.create();
	        break;
	    case DIALOG_RATE_PROMPT:
	    	AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
	        builder4.setMessage(rateMessage)
	               .setCancelable(false)
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       rateMe();
	                   }
	               })
	               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        dialog = builder4.create();
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    switch(id) {
	    case DIALOG_DELETE_ICON:
	    	DataOperations datao = DataOperations.sharedDataOperations();
	    	Keytag tag = datao.keytags.get(toDelete);
	    	String companyName = tag.companyName;
	    	// Where companyName is null, a wording based on the RX card type is used instead.
	    	if(companyName == null)
	    	{
	    		if(tag.isFamCard)
	    			companyName = "your family's prescription discount card";
	    		else if(tag.isPetCard)
	    			companyName = "your pet's prescription discount card";
	    	}
	        ((AlertDialog) dialog).setMessage("Are you sure you want to delete " + companyName + "?");
	        break;
	    default:
	        break;
	    }
	}
	
	/**
	 * Finds the wrapper that holds the same Keytag object and lowers every view tag above index by
	 * one, so tags still match positions after removal. For example, deleting position 2 of 0 to 4
	 * turns tags 3 and 4 into 2 and 3.
	 */
	public void deleteTag(int index)
	{
		DataOperations datao = DataOperations.sharedDataOperations();
		Keytag tag = datao.keytags.get(index);
		TagWrapper wrapper = null;
		int count = iconWrappers.size();
		for(int i = 0;i<count;i++)
		{
			TagWrapper temp = iconWrappers.get(i);
			if(tag == temp.tag)
			{
				wrapper = temp;
			}
			
			int viewTag = Integer.valueOf(temp.getTag().toString());
			if(viewTag > index)
			{
				int childCount = temp.getChildCount();
				for(int j = 0;j<childCount;j++)
				{
					View child = temp.getChildAt(j);
					child.setTag(viewTag-1);
				}
				temp.setTag(viewTag-1);
			}
		}
		datao.removeKeytag(tag);
		ViewGroup parent = ((ViewGroup) wrapper.getParent());
		parent.removeView(wrapper);
		iconWrappers.remove(wrapper);
		// Frees the deleted tile's slot so snapToGrid can hand it out again.
		takenIndexes.remove(wrapper.gridIndex);
	}
	
	/**
	 * Opens a screen based on the keytag type: plain barcodes (not RX, is_loyalty 0) go to the
	 * encoder, family and pet RX cards to their own screens, and loyalty cards to LoyaltyCard.
	 * Only the barcode and loyalty screens receive selectedKeytag.
	 */
	public void loadTag(View v)
	{
		DataOperations datao = DataOperations.sharedDataOperations();
		int index = Integer.valueOf(v.getTag().toString());
		Keytag tag = datao.keytags.get(index);
		if(!tag.isRXCard && tag.is_loyalty == 0)
		{
			datao.selectedKeytag = tag;
			
			Intent intent = new Intent(getApplicationContext(), EncodeActivity.class);
			intent.setAction(Intents.Encode.ACTION);
			startActivity(intent);
		}
		else if(tag.isFamCard)
		{
			Intent intent = new Intent(getApplicationContext(), RXFamily.class);
			intent.setAction(Intents.Encode.ACTION);
			startActivity(intent);
		}
		else if(tag.isPetCard)
		{
			Intent intent = new Intent(getApplicationContext(), RXPet.class);
			intent.setAction(Intents.Encode.ACTION);
			startActivity(intent);
		}
		else if(tag.is_loyalty == 1)
		{
			datao.selectedKeytag = tag;
			
			Intent intent = new Intent(getApplicationContext(), LoyaltyCard.class);
			intent.setAction(Intents.Encode.ACTION);
			startActivity(intent);
		}
	}
	
    /**
     * Enters delete mode only when click is true; animations are not started here.
     */
    public void triggerMoveAndDeleteMode()
    {
    	if(click)
    	{
	    	deleteMode = true;
    	}
    }
	
	/**
	 * Starts delete mode and the wiggle on every tile; returning false reports the long press as
	 * unconsumed.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {

			//enable move and delete mode
			deleteMode = true;

			beginIconAnimations();

			return false;
		}
	};

    /**
     * Each tile gets its own wiggle animation instance and listener, and its delete badge is
     * shown.
     */
    private void beginIconAnimations() 
    {
    	int count = iconWrappers.size();
		for(int i = 0;i<count;i++)
		{
			TagWrapper rl = iconWrappers.get(i);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.wiggle);
			WiggleListener wiggleListener = new WiggleListener();
			wiggleListener.view = rl.image;
			anim.setAnimationListener(wiggleListener.listener);
			rl.image.startAnimation(anim);
			rl.deleteIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reacts to any touch action on a badge: it records the tile position from the view tag and
	 * shows the confirmation dialog, consuming the event.
	 */
	private View.OnTouchListener deleteListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			//ask before deleting the tag
			toDelete = Integer.valueOf(v.getTag().toString());
			showDialog(DIALOG_DELETE_ICON);

			return true;
		}
	};
	
	/**
	 * One listener instance is shared by all tile images; its fields carry the state of a single
	 * gesture and are reset on ACTION_DOWN.
	 */
	private View.OnTouchListener tagDragListener = new View.OnTouchListener()
	{
		float px,py,x,y;
		
		int page;
		int tagsPerPage;
		int screenWidth;
		int tagSize;
		
		boolean hovering;
		boolean pageForward;
		boolean pageBack;
		long timeStamp = 0L;
		
		UIHelper uiHelper = null;
		
		boolean justScrolled = false;

        @Override
        public boolean onTouch(View v, MotionEvent event)
		{
        	// UI sizes are read once, on the first touch, because UIHelper is only set up after
        	// loadIndex has run.
        	if(uiHelper == null)
        	{
				uiHelper = UIHelper.sharedUIHelper();
				tagSize = uiHelper.tagSize;
				screenWidth = uiHelper.screenWidth;
				tagsPerPage = uiHelper.tagsPerPage;
        	}
        	
			int action = event.getAction();
			
			// The listener sits on the image, so its parent is the TagWrapper whose margins move.
			TagWrapper rl = (TagWrapper) v.getParent();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
			
			MyScrollView sv = (MyScrollView) findViewById(R.id.scroll_view);
			
			if(action == MotionEvent.ACTION_DOWN)
			{
				rl.requestDisallowInterceptTouchEvent(true);
				timeStamp = 0L;
				
				hovering = false;
				justScrolled = false;
				pageForward = false;
				pageBack = false;
				
				//bring this tagwrapper to the front
				rl.bringToFront();
				
				//save x and y coordinates for later calculations
				px = event.getX();
				py = event.getY();
				
				// The starting page comes from the tile's left margin, for example 710 with width
				// 480 gives page 1.
				page = lp.leftMargin / screenWidth;
			}
			
			if(action == MotionEvent.ACTION_UP)
			{
				rl.requestDisallowInterceptTouchEvent(false);
				
				x = event.getX();
				y = event.getY();
				
				if(!deleteMode)
				{
					// Event coordinates are relative to the image, so a release inside the tile
					// counts as a tap.
					if(x > 0 && x < tagSize && y > 0 && y < tagSize)
					{
						//register a click and launch the relevant activity
						loadTag(v);
					}
					else
					{
						float dx = x-px;
						float dy = y-py;
						
						if(dy < 0.0f) dy *= -1;
						
						// A mostly horizontal swipe turns the page: dx/|dy| above 1 scrolls back,
						// below -1 scrolls forward; for example dx -200 and dy 50 gives -4, so it
						// goes forward. A move with no vertical change is ignored.
						if(dy != 0.0f && (dx)/(dy) > 1.0f)
						{
							if(sv.canScrollBack())
							{
								sv.mySmoothScrollBy(-screenWidth, 0);
							}
								
						}
						else if(dy != 0.0f && (dx)/(dy) < -1.0f)
						{
							if(sv.canScrollForward())
							{
								sv.mySmoothScrollBy(screenWidth, 0);
							}
								
						}
					}
				}
				else
				{
					int left = lp.leftMargin;
					int top = lp.topMargin;
					// In delete mode the drop slot is computed from the tile's current margins,
					// and snapToGrid settles the tile there.
					int gridIndex = uiHelper.calculateGridIndex(left, top);
					
			    	snapToGrid(gridIndex, rl);
				}
			}
			else if(action == MotionEvent.ACTION_MOVE)
			{
				if(deleteMode)
				{
				
					x = event.getX();
					y = event.getY();
					
					int left = lp.leftMargin;
					int top = lp.topMargin;
					
					// px and py stay fixed because the coordinates are relative to the view, which
					// moves with the finger, so x-px stays the offset since the last move.
					left = (int) (left+(x-px));
					top = (int) (top+(y-py));
					
					
					// The tile only moves while the touch stays within half a screen of the tile's
					// left edge.
					if(x < screenWidth/2 && x > -screenWidth/2)
					{
						lp.setMargins(left, top, 0, 0);
						rl.setLayoutParams(lp);
					}
					
					//if already hovering, check time
					if(hovering)
					{
						long now = new Date().getTime();
						
						// After 2 seconds at an edge the page scrolls and the tile is moved by one
						// screen width so it stays under the finger; at the last page a new page
						// is added instead.
						if(now - timeStamp > 2000L)//2 seconds
						{
							//reset "justScrolled" here to avoid scrolling every time
							justScrolled = false;
							//if time is up, scroll
							if(pageForward)
							{
								if(sv.canScrollForward())
								{
									timeStamp = 0L;
									sv.mySmoothScrollBy(screenWidth, 0);
									lp.setMargins(screenWidth+left, top, 0, 0);
									left += screenWidth;
									rl.setLayoutParams(lp);
									page++;
									hovering = false;
									justScrolled = true;
								}
								else
								{
									updatePageControlWhileAddingPage();
								}
							}
							else if(pageBack)
							{
								timeStamp = 0L;
								if(sv.canScrollBack())
								{
									sv.mySmoothScrollBy(-screenWidth, 0);
									lp.setMargins(left-screenWidth, top, 0, 0);
									left -= screenWidth;
									rl.setLayoutParams(lp);
									page--;
									hovering = false;
									justScrolled = true;
								}
							}
						}
					}
					
					//if not just scrolled, check position again
					if(!justScrolled)
					{
						//logic to hover after 2 seconds
					    int leftForTest = left-screenWidth*page;
						if(leftForTest < -tagSize/4)
						{
							pageBack = true;
							pageForward = false;
							hovering = true;
							if(timeStamp == 0L)
							{
								//start a timer
								timeStamp = new Date().getTime();
							}
						}
						else if(leftForTest > screenWidth-tagSize*3/4)
						{
							pageForward = true;
							pageBack = false;
							hovering = true;
							if(timeStamp == 0L)
							{
								//start a timer
								timeStamp = new Date().getTime();
							}
						}
						else
						{
							hovering = false;
							pageForward = false;
							pageBack = false;
						}
					}
					else
						justScrolled = false;
					
				}
			}

			// Returning false outside delete mode lets the view's own touch handling run, which is
			// what detects the long press.
			return deleteMode;
		}
	};
	
	@Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// The house ad appears only if no ad has ever loaded during this activity's life.
		if(!anySuccessfulAds)
		{
			ImageView ourad = (ImageView) findViewById(R.id.our_ad);
			ourad.setVisibility(ImageView.VISIBLE);
		}
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		// Latches the success flag and hides the house ad while a real ad is shown.
		anySuccessfulAds = true;
		ImageView ourad = (ImageView) findViewById(R.id.our_ad);
		ourad.setVisibility(ImageView.INVISIBLE);
	}
}
