/*
 * Runs the home screen, which shows saved keytags as a paged grid of icons in a horizontal scroll
 * view. onCreate configures the shared DataOperations object, picks the free or paid layout and
 * loads companies, or shows the lock first. The dataoLoaded and setUpButtons overrides finish
 * start-up, and loadIndex rebuilds one TagWrapper per keytag. The two snapToGrid methods assign
 * grid slots, tracked in takenIndexes and highestIndex, and positionTagWrapper turns each slot
 * into layout margins. tagDragListener turns touches into taps, page swipes or, after a long press
 * enters delete mode, drag-to-move with page turns while hovering at a screen edge.
 */
package com.fenletor.myechain;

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
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.Intents;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.fenletor.myechainfree.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Implements AdListener so banner ad results can switch the in-house ad image on or off in the
 * free layout.
 */
public class Index extends BaseActivity implements AdListener {
    
    /**
     * Chooses the free layout with banner and buy buttons, or the paid layout. The value is copied
     * into DataOperations in onCreate.
     */
    boolean isFreeVersion = false;
    /**
     * Used only as a SharedPreferences key. It is absent on first launch, which shows the progress
     * bar and welcome dialog. setUpButtons stores true under it, so later launches enable the
     * buttons immediately.
     */
    String latestUpdate = "8-13-12";
    
    String deleteTitle = null;
    static final int DELAYONDELETE = 1000;
    /**
     * Position in datao.keytags of the icon whose delete badge was touched. The delete dialog's
     * message and its Yes handler both read it.
     */
    int toDelete;
    
    String rateUrl = "market://details?id=com.fenletor.myechain";
    String rateMessage = "Please rate this app.";

    String accountMessage = "Please register an account or sign in.";
    String buyURL = "https://market.android.com/details?id=com.fenletor.myechain";

    String barcode;
    String barcodeFormat;

    /**
     * Read only by triggerMoveAndDeleteMode, which enters delete mode only when this is true.
     */
    boolean click = false;
    /**
     * Set by a long press and cleared by endIconAnimations. While true, tagDragListener moves
     * icons instead of treating touches as taps or swipes, and consumes the touch events.
     */
    boolean deleteMode = false;

    ProgressBar mProgress;
    PageControl pageControl;

    /**
     * Largest grid slot in use after the last snapToGrid pass. The page count is highestIndex /
     * tagsPerPage + 1, so slots 0 to tagsPerPage-1 fit on one page.
     */
    int highestIndex;
    /**
     * Stays true until loadIndex or dataoLoaded runs. onResume rebuilds the grid only once it is
     * false, so the grid is not built before the data is ready.
     */
    boolean firstLoad = true;
    /**
     * Set to true in onCreate when no lock is stored, and in the delayed handlers. dataoLoaded
     * rebuilds the index only while it is true.
     */
    boolean unlocked = false;
    
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    final int DIALOG_DELETE_ICON = 1;
    final int DIALOG_FIRST_LAUNCH = 2;
    final int DIALOG_SIGN_PROMPT = 3;
    final int DIALOG_RATE_PROMPT = 4;
    
    /**
     * Number of pages needed for MAX_TAGS icons, rounded up in loadIndex. For example, with 10
     * tags per page, 1008 / 10 = 100.8 gives 101.
     */
    public int MAX_PAGE;
    /**
     * addAction refuses to open the company list once this many keytags exist.
     */
    public int MAX_TAGS = 1008;
    /**
     * Gates addAction, scanAction and accountAction. It stays false during the first-launch load
     * until setUpButtons runs.
     */
    boolean buttonsActive = false;

    private AdView adView;
    final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    /**
     * Grid slots currently occupied. loadIndex clears it, snapToGrid fills it, and deleteTag and
     * the drop logic remove entries from it.
     */
    HashSet<Integer> takenIndexes = new HashSet<Integer>();
    /**
     * On-screen wrappers, added in keytag order by loadIndex. Every grid and animation pass
     * iterates this list.
     */
    ArrayList<TagWrapper> iconWrappers = new ArrayList<TagWrapper>();

    /**
     * Opens rateUrl with ACTION_VIEW, so whichever installed app handles that URI scheme shows the
     * rating page.
     */
    public void rateMe() {
        Intent i =  new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(rateUrl));
        startActivity(i);
    }
    
    public void signIn() {
        startActivity(new Intent(getApplicationContext(), Account.class));
    }
    
    public void rateMePrompt() {
        showDialog(DIALOG_RATE_PROMPT);
      }

      /**
       * Shows the sign-in prompt only when DataOperations reports that no account is stored.
       */
      public void signInPrompt() {
          DataOperations datao = DataOperations.sharedDataOperations();
          if (!datao.checkForAccount()) {
              showDialog(DIALOG_SIGN_PROMPT);
          }
      }

    /**
     * Shared by the in-house ad image and the buy button. Both open buyURL with ACTION_VIEW.
     */
    public View.OnClickListener ourAdListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyURL));
            startActivity(intent);
        }
    };
    
    
    /**
     * Registers this activity as both the index and the current activity on the shared
     * DataOperations before any loading, then builds the layout and starts the data load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DataOperations datao = DataOperations.sharedDataOperations();
        datao.isFreeVersion = isFreeVersion;
        datao.indexActivity = this;
        datao.currentActivity = this;
        datao.tempCompany = null;
        datao.captureTag = false;
        datao.context = this;

        BugFixes.fixBugs(this);
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // False on first launch, because setUpButtons is the only place that writes this key.
        boolean updated = settings.getBoolean(latestUpdate, false);

        datao.loadUserID();
        // Reloads the stored user id and, if there is one, writes it back through saveUserID.
        if (datao.user_id!=null)
            datao.saveUserID(datao.user_id);
            
        // Free layout: adds a banner AdView to the window FrameLayout, anchored bottom-centre
        // through the params assigned after addView, with this activity as its listener.
        if (isFreeVersion) {
            setContentView(R.layout.index_free);
            datao.flurryKey = "YOUR_FLURRY_KEY_FREE";
            adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
            adView.setAdListener(this);
            adView.loadAd(new AdRequest());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout window = (FrameLayout)findViewById(R.id.window);
            window.addView(adView);
            params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
            adView.setLayoutParams(params);

            // Start loading ad
            adView.loadAd(new AdRequest());

            ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
            if (topnav!=null)
                topnav.setImageResource(R.drawable.topnavbar_home_free);
            
            // On first launch these clicks are not wired here. setUpButtons wires them once the
            // initial load ends.
            if (updated) {
                ImageView ourad = (ImageView) findViewById(R.id.our_ad);
                ourad.setOnClickListener(ourAdListener);
                ImageView buynow = (ImageView) findViewById(R.id.buy_button);
                buynow.setOnClickListener(ourAdListener);          
            }
                
        } else {
            // The paid layout still contains the in-house ad view, so it is hidden here.
            setContentView(R.layout.index);
            datao.flurryKey = "YOUR_FLURRY_KEY";
            ImageView ourAd = (ImageView) findViewById(R.id.our_ad);
            ourAd.setVisibility(View.INVISIBLE);
        }

        pageControl =  (PageControl) findViewById(R.id.page_control);

        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        
        // First launch: the progress bar and welcome dialog stay up and buttonsActive stays false
        // until setUpButtons runs.
        if (!updated) {
            // Company data is loading, this could take a while, show progress indicator
            showProgressIndicator();
            showDialog(DIALOG_FIRST_LAUNCH);
        } else {
            buttonsActive = true;
        }
        
        // do we have a lock?
        datao.loadLock();
        // A non-empty lock means the data is loaded but the lock is displayed, and unlocked stays
        // false. That makes dataoLoaded skip the rebuild until onActivityResult sees a positive
        // result code.
        if (datao.lock!=null && datao.lock.length()!=0) {
            datao.loadCredentials();
            datao.loadCompaniesFromDisk();
            datao.delayFlurryOnce = 3;
            datao.displayLock();
        } else {
            // load companies from disk
            unlocked = true;
            // With no lock, unlocked is set before loading, so dataoLoaded rebuilds the grid as
            // soon as the data is ready.
            datao.loadCredentials();
            datao.loadCompaniesFromDisk();
        }
    }
    
    /**
     * Attached to each icon's delete badge. The badge's view tag holds the keytag position, which
     * is stored in toDelete before the confirmation dialog opens. Returning true consumes the
     * touch.
     */
    private View.OnTouchListener deleteListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            toDelete = Integer.valueOf(v.getTag().toString());
            showDialog(DIALOG_DELETE_ICON);
            return true;
        }
      };
    
    /**
     * A long press on any icon enters delete/move mode and starts the wiggle on every icon.
     * Returning false leaves the long click unconsumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            deleteMode = true;
            beginIconAnimations();
            
            return false;
        }
      };

      /**
       * One instance serves every icon image. Its fields hold the state of the gesture in progress
       * and are reset on each ACTION_DOWN.
       */
      private View.OnTouchListener tagDragListener = new View.OnTouchListener() {
          int tagSize;
          
          float px;
          float py;
          float x;
          float y;

          int screenWidth;
          int tagsPerPage;
          
          boolean hovering;
          long timeStamp = 0;
          boolean pageBack;
          boolean pageForward;
          boolean justScrolled = false;

          private UIHelper uiHelper = null;
          int page;
          
          
          public boolean onTouch(View v, MotionEvent event) {
              // Caches the UIHelper metrics on the first touch. Icons exist only after loadIndex
              // has initialised UIHelper with the screen sizes, so these values are ready by then.
              if (uiHelper==null) {
                  uiHelper = UIHelper.sharedUIHelper();
                  tagSize = uiHelper.tagSize;
                  screenWidth = uiHelper.screenWidth;
                  tagsPerPage = uiHelper.tagsPerPage;
              }
              
              int action = event.getAction();
              // The listener sits on the image, but the parent TagWrapper is what moves. Its
              // RelativeLayout margins are its position within the button container.
              TagWrapper rl = (TagWrapper)v.getParent();
              RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rl.getLayoutParams();
              MyScrollView sv = (MyScrollView)findViewById(R.id.scroll_view);
              
              // if touch down
              if (action == MotionEvent.ACTION_DOWN) {
                  // Stops the scroll view and other ancestors from intercepting the rest of the
                  // gesture, so drags reach this listener instead of scrolling.
                  rl.requestDisallowInterceptTouchEvent(true);
                  
                  // Clears any hover or page-turn state left from the previous gesture, brings the
                  // icon above its neighbours and records where the finger grabbed it.
                  timeStamp = 0;
                  hovering = false;
                  justScrolled = false;
                  pageForward = false;
                  pageBack = false;
                  rl.bringToFront();
                  px = event.getX();
                  py = event.getY();
                  
                  // Page the icon starts on. For example, leftMargin 500 with screenWidth 480
                  // gives page 1.
                  page = lp.leftMargin / screenWidth;
              
              } else if (action == MotionEvent.ACTION_UP) {
                  rl.requestDisallowInterceptTouchEvent(false);

                  x = event.getX();
                  y = event.getY();
                  
                  if (!deleteMode) {
                      // handle tag clicks
                      if ((x>0 && x < tagSize) && (y>0 && y < tagSize)) {
                          loadTag(v);
                      // handle horizontal swipes by scrolling a page manually
                      } else {
                          // A swipe is judged by dx / |dy|. For example, dx = 120 and dy = -40
                          // give 120 / 40 = 3 > 1, which scrolls back one page. A ratio below -1
                          // scrolls forward. With dy equal to 0, neither branch runs.
                          float dx = x - px;
                          float dy = y - py;
                          if (dy<0)
                              dy *= -1;
                          
                          if (dy!=0 && dx/dy > 1) {
                              if (sv.canScrollBack()) {
                                  sv.mySmoothScrollBy(-screenWidth, 0);
                              }
                          } else if (dy!=0 &&  dx/dy < -1) {
                              if (sv.canScrollForward())
                                  sv.mySmoothScrollBy(screenWidth, 0);
                          }
                              
                      }
                  // snap-to-grid tag moving
                  } else {
                      // Dropping an icon in delete mode converts its current margins into a grid
                      // slot and inserts it there, shifting neighbours as needed.
                      int left = lp.leftMargin;
                      int top = lp.topMargin;

                      int gridIndex = uiHelper.calculateGridIndex(left, top);
                      snapToGrid(gridIndex, rl);
                  }

              } else if (action == MotionEvent.ACTION_MOVE) {
                  
                  if (deleteMode) {
                      // Event coordinates are relative to the image, which moves with the wrapper.
                      // x - px is therefore the finger's offset from the grab point, and adding it
                      // to the margins keeps the icon under the finger.
                      x = event.getX();
                      y = event.getY();

                      int left = lp.leftMargin;
                      int top = lp.topMargin;
                      
                      left = (int) (left + (x - px));
                      top = (int) (top + (y - py));
                      
                      // Applies the move only while x lies within half a screen width on either
                      // side of the image's left edge.
                      if (x<screenWidth/2 && x>-screenWidth/2) {
                          lp.setMargins(left, top, 0, 0);
                          rl.setLayoutParams(lp);
                      }
                      
                      // A page turn fires only after the icon has hovered in an edge zone for more
                      // than 2000 ms, counted from the timeStamp set on entry.
                      if (hovering) {
                          long now = new Date().getTime();
                          if (now - timeStamp > 2000) {
                              justScrolled = false;
                              // Turning forward scrolls one screen right and adds screenWidth to
                              // the icon's margin, so it stays under the finger on the new page.
                              // On the last page the container instead grows by one page.
                              if (pageForward) {
                                  if (sv.canScrollForward()) {
                                      timeStamp = 0;
                                      sv.mySmoothScrollBy(screenWidth, 0);
                                      lp.setMargins(screenWidth+left, top, 0, 0);
                                      left = screenWidth+left;
                                      rl.setLayoutParams(lp);
                                      
                                      page += 1;
                                      hovering = false;
                                      justScrolled = true;
                                  } else {
                                      updatePageControlWhileAddingPage();
                                  }
                                   
                              } else if (pageBack) {
                                  // Turning back mirrors the forward case: it scrolls left one
                                  // screen, subtracts screenWidth from the margin and decrements
                                  // page.
                                  timeStamp = 0;
                                  if (sv.canScrollBack()) {
                                      sv.mySmoothScrollBy(-screenWidth, 0);
                                      lp.setMargins(left-screenWidth, top, 0, 0);
                                      left = left-screenWidth;
                                      rl.setLayoutParams(lp);
                                      
                                      page -= 1;
                                      hovering = false;
                                      justScrolled = true;
                                  }
                              }
                          }
                      }

                      // only want to do this once after a scroll
                      if (!justScrolled) {               
                          // Makes left relative to the current page's left edge. For example, with
                          // tagSize 100 and screenWidth 480, left below -25 arms a back turn and
                          // left above 405 arms a forward turn.
                          left = left - page*screenWidth;

                          if (left < -tagSize/4) {
                              pageBack = true;
                              pageForward = false;
                              hovering = true;
                              // timeStamp is set only on entering the zone, so further moves
                              // inside the zone do not restart the 2000 ms wait.
                              if (timeStamp==0)
                                  timeStamp = new Date().getTime();
                            } else if (left > screenWidth - (tagSize*3/4)) {
                              pageForward = true;
                              pageBack = false;
                              hovering = true;
                              if (timeStamp==0)
                                  timeStamp = new Date().getTime();
                            } else {
                                hovering = false;
                                pageForward = false;
                                pageBack = false;
                              }
                      } else { 
                          // The event right after a page turn skips the edge test, because left
                          // has just been shifted by a screen width.
                          justScrolled = false;
                      }
                  }
              }
              // In delete mode every event is consumed. Otherwise returning false lets the view's
              // own handling run, including detection of the long click that enters delete mode.
              return deleteMode;
          }
      };

    /**
     * Resets the progress bar to 0 and shows it while the first-launch load runs.
     */
    public void showProgressIndicator() {
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);
    }
    
    /**
     * Fills the progress bar to 100 and hides it.
     */
    public void hideProgressIndicator() {
        mProgress.setProgress(100);
        mProgress.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Completes the first launch: wires the free-version buy buttons, enables the actions, hides
     * the progress bar and stores the latestUpdate key, so the next onCreate takes the
     * already-updated path.
     */
    @Override
    public void setUpButtons() {
        // hook up the ad and buy buttons
        if (isFreeVersion) {
            ImageView ourad = (ImageView) findViewById(R.id.our_ad);
            ourad.setOnClickListener(ourAdListener);
            ImageView buynow = (ImageView) findViewById(R.id.buy_button);
            buynow.setOnClickListener(ourAdListener);                        
        }
        
        buttonsActive = true;
        hideProgressIndicator();
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(latestUpdate, true);
        editor.commit();
    }

    /**
     * Does nothing while locked. Otherwise it posts a rebuild that runs 100 ms later on the main
     * thread, which gives the nav bars measured by loadIndex time to be laid out.
     */
    @Override
    public void dataoLoaded() {
        if (unlocked) {
            firstLoad = false;
            Handler h = new Handler() {
                public void handleMessage(Message msg) {
                    unlocked = true;
                    loadIndex();
                    updatePageControl(0);
                    pageControl.setCurrentPage(0);
                    UIHelper uihelper = UIHelper.sharedUIHelper();
                    // Sizes the container to whole pages. For example, highestIndex 13 with 12
                    // tags per page gives maxPage 1 and a width of 2 screens.
                    int maxPage = highestIndex / uihelper.tagsPerPage;
                    MyScrollView scrollView = (MyScrollView)findViewById(R.id.scroll_view);
                    // Keeps the page indicator on the page the scroll view is currently showing,
                    // derived from the horizontal scroll offset.
                    int currentPage = scrollView.getScrollX() / uihelper.screenWidth;
                    int screenWidth = uihelper.screenWidth;
                    MyScrollInterceptor buttonContainer = (MyScrollInterceptor)findViewById(R.id.button_container);
                    ViewGroup.LayoutParams rlp = buttonContainer.getLayoutParams();
                    rlp.width = (maxPage + 1) * screenWidth;
                    buttonContainer.setLayoutParams(rlp);
                    pageControl.setCurrentPage(currentPage);
                    
                    pageControl.setMaxPage(maxPage);
                }
            };
            h.sendEmptyMessageDelayed(0,100);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        DataOperations datao = DataOperations.sharedDataOperations();
        datao.tempCompany = null;
        datao.captureTag = false;
        
        if (!firstLoad) {
            Handler h = new Handler() {
                public void handleMessage(Message msg) {
                    unlocked = true;
                    loadIndex();
                    UIHelper uihelper = UIHelper.sharedUIHelper();
                    int maxPage = highestIndex / uihelper.tagsPerPage;
                    MyScrollView scrollView = (MyScrollView)findViewById(R.id.scroll_view);
                    int currentPage = scrollView.getScrollX() / uihelper.screenWidth;
                    int screenWidth = uihelper.screenWidth;
                    MyScrollInterceptor buttonContainer = (MyScrollInterceptor)findViewById(R.id.button_container);
                    ViewGroup.LayoutParams rlp = buttonContainer.getLayoutParams();
                    rlp.width = (maxPage + 1) * screenWidth;
                    buttonContainer.setLayoutParams(rlp);
                    pageControl.setCurrentPage(currentPage);
                    
                    pageControl.setMaxPage(maxPage);
                }
            };
            h.sendEmptyMessageDelayed(0,100);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode>0) {
            Handler h = new Handler() {
                public void handleMessage(Message msg) {
                    unlocked = true;
                    dataoLoaded();
                }
            };
            h.sendEmptyMessageDelayed(0,100);
        }
    }
    
    @Override
    public void onDestroy() {
        DataOperations.releaseDataOperations();
        super.onDestroy();
    }
    
    /**
     * Rebuilds the grid from scratch: loads keytags, measures the bars and feeds the sizes to
     * UIHelper, creates a wrapper per keytag, positions them all, then may insert the two
     * prescription cards once.
     */
    public void loadIndex() {
        firstLoad = false;
        DataOperations datao = DataOperations.sharedDataOperations();
        datao.loadKeytags();

        ImageView topNav = (ImageView) findViewById(R.id.topnavbar);
        // The measured heights are 0 until the views have been through a layout pass. The callers
        // post this method with a delay for that reason.
        int navHeight =  topNav.getMeasuredHeight();
        ImageView acctButton = (ImageView) findViewById(R.id.accountButton);
        int buttonHeight = acctButton.getMeasuredHeight();
        
        ImageView bottomNav = (ImageView) findViewById(R.id.bottomnavbar);
        int bottomHeight = bottomNav.getMeasuredHeight();
        int adHeight = 0;
        if (isFreeVersion) {
            ImageView ourAd = (ImageView) findViewById(R.id.our_ad);
            adHeight = ourAd.getMeasuredHeight();
        }
        MyScrollView sv = (MyScrollView)findViewById(R.id.scroll_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sv.getLayoutParams();
        // Fits the scroll view between the top nav bar and the in-house ad. The ad height stays 0
        // in the paid version.
        params.bottomMargin = adHeight;
        params.topMargin = navHeight;
        sv.setLayoutParams(params);
        
        // This overload initialises UIHelper with the window and bar sizes. Elsewhere the
        // no-argument sharedUIHelper only reads the metrics computed here.
        UIHelper uihelper = UIHelper.sharedUIHelper(
                this.getWindowManager(), this.getWindow(), 
                navHeight, bottomHeight, buttonHeight, adHeight);
        
        int wiggleBuffer = uihelper.wiggleBuffer;
        int tagSize = uihelper.tagSize;
        
        uihelper.debugging();

        ArrayList<Keytag> keytags = datao.keytags;

        MyScrollInterceptor buttonContainer = (MyScrollInterceptor)this.findViewById(R.id.button_container);

        // Each keytag's list position becomes the view tag of its wrapper, image and delete badge.
        // loadTag, deleteListener and deleteTag map views back to keytags through these tags.
        int counter = keytags.size();

        // Clears old views, slots and wrappers first, so a rebuild never leaves duplicates behind.
        takenIndexes.clear();
        buttonContainer.removeAllViews();
        iconWrappers.clear();
        
        // An empty list shows the two welcome instruction images, padded clear of the top bar and
        // of the bottom bar plus ad.
        if (counter==0) {
            ImageView inst1 = (ImageView) findViewById(R.id.welcome_inst_1);
            inst1.setVisibility(View.VISIBLE);
            inst1.setPadding(0, (int)(uihelper.topNavHeight * 1.5), 0, 0);
            ImageView inst2 = (ImageView) findViewById(R.id.welcome_inst_2);
            inst2.setVisibility(View.VISIBLE);
            inst2.setPadding(0, 0, 0, uihelper.bottomNavHeight + uihelper.admobHeight);
        }

        for (int i=0; i<counter; i++) {
            TagWrapper rl = new TagWrapper(this);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.setLayoutParams(flp);
            
            ImageView iv = new ImageView(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            iv.setLayoutParams(rlp);
            iv.setMinimumWidth(tagSize);
            iv.setMinimumHeight(tagSize);

            final Keytag keytag = keytags.get(i);

            ImageView deleteIcon = new ImageView(this);
            ViewGroup.LayoutParams deleteParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            deleteIcon.setLayoutParams(deleteParams);
            
            rl.addView(iv);
            deleteIcon.setImageResource(R.drawable.delete);
            deleteIcon.setVisibility(View.INVISIBLE);

            rl.image = iv;
            
            rl.addView(deleteIcon);
            buttonContainer.addView(rl);

            // The same index i tags the badge, wrapper and image, so a touch on any of them
            // identifies keytag i.
            deleteIcon.setTag(i);
            rl.setTag(i);
            deleteIcon.setOnTouchListener(deleteListener);
            iv.setTag(i);
            
            iconWrappers.add(rl);
            
            // Assumed true, and set false only when neither an asset nor a cached image is found.
            rl.imageLoaded = true;
            Bitmap bitmap;

            // attempt to load the local asset image file for the company
            if (!setButtonImageFromAsset(iv, datao.getImageForCompany(keytag.companyId))) {
                // if there's no file with that name in the assets folder, look for a 
                // remote-loaded image instead
                
                IconHelper ih = new IconHelper();
                // Asset lookup failed, so the image path without its company_icons/ prefix is
                // looked up in IconHelper's local cache.
                String photo = datao.getImageForCompany(keytag.companyId);
                photo = photo.replace("company_icons/", "");
                bitmap = ih.checkLocalCache(photo, this);
                // if there's no locally cached version of the thumbnail, 
                // show the company name on a placeholder instead
                if (bitmap == null) {
                    // Placeholder: a white image with the company name centred on top, inset by
                    // wiggleBuffer on each side, with at most 3 lines. For example, tagSize 100
                    // with wiggleBuffer 5 limits the label to 90 by 90.
                    rl.imageLoaded = false;
                    iv.setImageResource(R.drawable.white);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    
                    FrameLayout frame = new FrameLayout(this);
                    rlp1.width = tagSize;
                    rlp1.height = tagSize;
                    frame.setLayoutParams(rlp1);
                    
                    TextView label = new TextView(this);
                    FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    fparams.gravity = Gravity.CENTER;
                    label.setMaxWidth(tagSize - wiggleBuffer * 2);
                    label.setMaxHeight(tagSize - wiggleBuffer * 2);
                    label.setText(keytag.companyName);
                    label.setLayoutParams(fparams);
                    label.setMaxLines(3);
                    frame.setPadding(wiggleBuffer, wiggleBuffer, wiggleBuffer, wiggleBuffer);
                    frame.addView(label);
                    rl.addView(frame);
                // else use the cached image
                } else {
                    // Uses the cached thumbnail found for the company.
                    iv.setImageBitmap(bitmap);
                }
            }

            // change image for RX Cards
            if (keytag.isRXCard) {
                // Prescription cards replace whatever image was chosen above with the family or
                // pet icon.
                if (keytag.isFamCard)
                    iv.setImageResource(R.drawable.rxicon);
                if (keytag.isPetCard)
                    iv.setImageResource(R.drawable.petrxicon);
            }
            
            iv.setOnTouchListener(tagDragListener);
            iv.setOnLongClickListener(longClickListener);
            
            // set associated data for this tag "wrapper"
            rl.tag = keytag;
            // Links the wrapper to its keytag and views. A gridIndex of -1 marks a keytag with no
            // slot yet, which snapToGrid places in the lowest free slot.
            rl.image = iv;
            rl.gridIndex = keytag.gridIndex;
            rl.deleteIcon = deleteIcon;
        }

        int screenHeight = uihelper.screenHeight;
        int screenWidth = uihelper.screenWidth;

        // Places the page indicator just below the top nav bar.
        FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams)pageControl.getLayoutParams();
        plp.setMargins(0, uihelper.topNavHeight, 0, 0);
        pageControl.setLayoutParams(plp);

        // pass screen width and height to the scrollInterceptor
        // which will decide how to forward touch events which
        // happen within the horizontal scrollview
        buttonContainer.setScrollView(sv);
        // The scroll view and the container reference each other. The container gets the screen
        // and bar sizes it needs to decide where touch events go.
        sv.scrollInterceptor = buttonContainer;
        sv.pageControl = pageControl;
        
        buttonContainer.screenWidth = screenWidth;
        pageControl.screenWidth = screenWidth;
        buttonContainer.screenHeight = screenHeight;
        buttonContainer.topNavHeight = uihelper.topNavHeight;
        // The ad height counts as part of the bottom controls, so the touch area excludes the
        // banner.
        buttonContainer.bottomControlsHeight = uihelper.bottomControlsHeight + uihelper.admobHeight;

        // Ceiling division: the float quotient is truncated, then raised by one if a remainder was
        // dropped.
        float max_page_float = (float)MAX_TAGS / uihelper.tagsPerPage;
        MAX_PAGE = (int) max_page_float;
        if (MAX_PAGE < max_page_float)
            MAX_PAGE += 1;

        // Positions every new wrapper, fills takenIndexes and highestIndex, and saves the keytags.
        snapToGrid();

        // check to see if we've already added rx cards
        datao.loadCredentials();
        // One-time insertion of the family and pet prescription cards for signed-in users. A
        // missing user id returns before the rxAdded flag is stored, so the insertion is retried
        // on a later rebuild.
        if (datao.checkForAccount()) {
            datao.loadUserID();
            if (datao.user_id==null)
                return;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            boolean rxcardsAdded = settings.getBoolean("rxAdded", false);

            if (!rxcardsAdded) {
                // The flag is stored before the cards are added, so the insertion happens at most
                // once, even though the rebuild below runs loadIndex again.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("rxAdded", true);
                editor.commit();

                boolean anyPet = false;
                boolean anyFam = false;

                int count = keytags.size();
                for (int i=0; i<count; i++) {
                    Keytag tag = keytags.get(i);
                    if (tag.isPetCard)
                        anyPet = true;
                    if (tag.isFamCard)
                        anyFam = true;
                }

                // offset counts the cards being inserted at the front of the grid. For example,
                // with neither card present the family card takes slot 0, the pet card slot 1, and
                // every existing slot moves up by 2.
                int offset = 0;
                
                Keytag famtag = new Keytag();
                Keytag pettag = new Keytag();
                
                Calendar rightNow = Calendar.getInstance();
                // Builds ids of the form yyyy-mm-dd from java.sql.Date.toString, plus unpadded
                // H:M:S. The pet card's time is one minute later, so the two ids differ.
                java.sql.Date today = new java.sql.Date(rightNow.getTimeInMillis());
                String dateString = today.toString();
                dateString += " " + rightNow.get(Calendar.HOUR_OF_DAY) + ":" + rightNow.get(Calendar.MINUTE) + ":" + rightNow.get(Calendar.SECOND);
                famtag.local_id = dateString;
                famtag.date_created = dateString;

                rightNow = Calendar.getInstance();
                rightNow.add(Calendar.MINUTE, 1);
                today = new java.sql.Date(rightNow.getTimeInMillis());
                dateString = today.toString();
                dateString += " " + rightNow.get(Calendar.HOUR_OF_DAY) + ":" + rightNow.get(Calendar.MINUTE) + ":" + rightNow.get(Calendar.SECOND);
                pettag.local_id = dateString;
                pettag.date_created = dateString;

                if (!anyFam) {
                    famtag.gridIndex = offset++;
                    famtag.isRXCard = true;
                    famtag.isFamCard = true;
                }
                if (!anyPet) {
                    pettag.gridIndex = offset++;
                    pettag.isRXCard = true;
                    pettag.isPetCard = true;
                }
                
                for (int i=0; i<count; i++) {
                    Keytag tag = keytags.get(i);
                    tag.gridIndex = tag.gridIndex + offset;
                }

                // The new cards are appended to the list, but their slots are the lowest ones, so
                // they appear first in the grid.
                if (!anyFam)
                    keytags.add(famtag);
                if (!anyPet)
                    keytags.add(pettag);

                // The new cards are saved before the delayed loadIndex reloads keytags and creates
                // their wrappers.
                datao.saveKeytags();
                
                Handler h = new Handler() {
                    public void handleMessage(Message msg) {
                        loadIndex();
                    }
                };
                // The index is rebuilt after 100 ms when either card was added.
                if (!anyFam || !anyPet) {
                    h.sendEmptyMessageDelayed(0,100);
                }
            }
        }
    }
    

    /**
     * Inserts rl at gridIndex. It frees rl's old slot, finds the first free slot at or after the
     * target, and shifts every other wrapper in between one slot up. For example, with slots
     * {0,1,2,4}, dragging slot 4 onto 1 frees 4 and finds 3 free, so 1 becomes 2, 2 becomes 3, and
     * rl takes 1.
     */
    private void snapToGrid(int gridIndex, TagWrapper rl) {
        Integer removeInt = rl.gridIndex;
        
        takenIndexes.remove(removeInt);
        
        int nextOpening = gridIndex;
        Integer desiredIndex = nextOpening;
        while (takenIndexes.contains(desiredIndex)) {
            nextOpening++;
            desiredIndex = nextOpening;
        }

        if (gridIndex != nextOpening) {
            int count = iconWrappers.size();
            for (int i=0; i<count; i++) {
                TagWrapper toShift = iconWrappers.get(i);
                if (toShift.gridIndex >= gridIndex && toShift.gridIndex < nextOpening)
                    if (toShift != rl) {
                        int newIndex = toShift.gridIndex + 1;
                        toShift.gridIndex = newIndex;
                        toShift.tag.gridIndex = newIndex;
                    }
            }
        }
        
        rl.gridIndex = gridIndex;
        rl.tag.gridIndex = gridIndex;
        // Re-lays out every wrapper at its slot, then widens the container in case highestIndex
        // grew.
        snapToGrid();
        updatePageControl(gridIndex);
    }
    
    /**
     * Places wrappers in two passes. Those with a slot keep it, and those at -1 take the lowest
     * free slots. For example, assigned {0,2} plus two new icons gives new slots 1 and 3. Entries
     * are added without clearing takenIndexes; loadIndex clears it beforehand.
     */
    private void snapToGrid() {
        int count = iconWrappers.size();
        highestIndex = 0;
        
        ArrayList<TagWrapper> assignedPos = new ArrayList<TagWrapper>();
        ArrayList<TagWrapper> newPos = new ArrayList<TagWrapper>();
        
        // we need to go through once and populate the grid with tags that have assigned gridIndices
        // if they don't have assigned gridIndices, add them to a list of tags without a position
        for (int i=0; i<count; i++) {
            TagWrapper rl = iconWrappers.get(i);
            
            if (rl.gridIndex==-1) {
                newPos.add(rl);
            } else {
                assignedPos.add(rl);
            }
        }
        
        count =  assignedPos.size();
        for (int i=0; i<count; i++) {
            TagWrapper rl = assignedPos.get(i);
            int gridIndex = rl.gridIndex;
            
            positionTagWrapper(rl, gridIndex);

            Integer taken = rl.gridIndex;
            if (taken > highestIndex)
                highestIndex = taken;
            
            takenIndexes.add(taken);
        }
        
        // then, for the tags without a designated spot, go through and find an unoccupied spot for them
        count = newPos.size();
        int tryIndex = 0;
        for (int i=0; i<count; i++) {
            TagWrapper rl = newPos.get(i);
            
            Integer isTaken = tryIndex;
            while (takenIndexes.contains(isTaken)) {
                tryIndex++;
                isTaken = tryIndex;
            }
            
            Integer taken = tryIndex;
            if (taken > highestIndex)
                highestIndex = taken;
            
            takenIndexes.add(taken);
            
            positionTagWrapper(rl, tryIndex);
        }

        
        // Any icon at all hides the empty-list welcome instructions.
        if (iconWrappers.size()>0) {
            ImageView inst1 = (ImageView) findViewById(R.id.welcome_inst_1);
            inst1.setVisibility(View.INVISIBLE);
            ImageView inst2 = (ImageView) findViewById(R.id.welcome_inst_2);
            inst2.setVisibility(View.INVISIBLE);
        }

        // Exactly one icon, at slot 0, shows the basic instructions beside and below it. inst1's
        // margins frame the first tag cell, and inst2's top padding, screenHeight minus
        // bottomMargin, equals topNavHeight + tagSize + buffer, which lands just under that row.
        if (takenIndexes.size()==1 && takenIndexes.contains(0)) {
            UIHelper uiHelper = UIHelper.sharedUIHelper();
            
            ImageView inst1 = (ImageView) findViewById(R.id.basic_inst_1);
            inst1.setVisibility(View.VISIBLE);
            inst1.setMaxHeight(uiHelper.tagSize);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)inst1.getLayoutParams();
            params.topMargin = uiHelper.topNavHeight + uiHelper.buffer;
            params.leftMargin = uiHelper.tagSize + uiHelper.buffer;
            params.bottomMargin = uiHelper.screenHeight - uiHelper.tagSize - uiHelper.buffer - uiHelper.topNavHeight;
            inst1.setLayoutParams(params);

            ImageView inst2 = (ImageView) findViewById(R.id.basic_inst_2);
            inst2.setVisibility(View.VISIBLE);
            inst2.setPadding(0, uiHelper.screenHeight - params.bottomMargin, 0, 0);
            
            ImageView inst3 = (ImageView) findViewById(R.id.basic_inst_3);
            inst3.setVisibility(View.VISIBLE);
            inst3.setPadding(0, 0, 0, uiHelper.bottomNavHeight + uiHelper.admobHeight);
            
        } else {
            ImageView inst1 = (ImageView) findViewById(R.id.basic_inst_1);
            inst1.setVisibility(View.INVISIBLE);
            ImageView inst2 = (ImageView) findViewById(R.id.basic_inst_2);
            inst2.setVisibility(View.INVISIBLE);
            ImageView inst3 = (ImageView) findViewById(R.id.basic_inst_3);
            inst3.setVisibility(View.INVISIBLE);
        }

        // save data in case we move any tags and then accidentally delete all data from memory
        DataOperations datao = DataOperations.sharedDataOperations();
        datao.saveKeytags();
        
    }

    /**
     * Turns a slot into margins, page by page and row by row. For example, with 12 per page, 3 per
     * row, gridMargin 10, tagSize 100 and screenWidth 480, slot 14 is page 1, row 0, column 2.
     * That gives left = 10 + 110 * 2 + 480 = 710 and top = 10.
     */
    public void positionTagWrapper(TagWrapper tw, int gridIndex) {
        // given what position we want, set the margins on the RelativeLayout to align it
        // in the spot we're looking for
        UIHelper uiHelper = UIHelper.sharedUIHelper();

        float gridMargin = uiHelper.gridMargin;
        int tagsPerRow = uiHelper.tagsPerRow;
        int tagSize = uiHelper.tagSize;
        int screenWidth = uiHelper.screenWidth;
        int tagsPerPage = uiHelper.tagsPerPage;
        int wiggleBuffer = uiHelper.wiggleBuffer;
        
        // Falls back to 4 tags per page so the divisions below cannot divide by zero before
        // UIHelper has computed its metrics.
        if (tagsPerPage == 0)
            tagsPerPage = 4;
        
        int page;
        int i;
        int row;
        int column;

        page = gridIndex / tagsPerPage;
        i = gridIndex - (page * tagsPerPage);
        row = i / tagsPerRow;
        column = i - (tagsPerRow * row);
        
        int left = (int) gridMargin + ((int) gridMargin + tagSize) * column + page * screenWidth;
        int top = (int) gridMargin + ((int) gridMargin + tagSize) * row;
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tw.getLayoutParams();
        lp.setMargins(left, top, 0, 0);
        tw.setLayoutParams(lp);
        
        // Writes the slot back to both the wrapper and its keytag, so saveKeytags persists it.
        tw.gridIndex = gridIndex;
        tw.tag.gridIndex = gridIndex;
    }

    /**
     * Sets raw margins without touching gridIndex or takenIndexes. The parameter order is top,
     * then left.
     */
    public void positionTagWrapper(TagWrapper tw, int top, int left) {
        // given what position we want, set the margins on the RelativeLayout to align it
        // in the spot we're looking for
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tw.getLayoutParams();
        lp.setMargins(left, top, 0, 0);
        tw.setLayoutParams(lp);
    }
    
    /**
     * Sets the container width to whole pages, computed from highestIndex alone. For example,
     * highestIndex 0 to tagsPerPage-1 gives one screen width.
     */
    public void updatePageControl(int focusedPosition) {
        UIHelper uihelper = UIHelper.sharedUIHelper();
        int tagsPerPage = uihelper.tagsPerPage;
        int page = highestIndex / tagsPerPage;

        int screenWidth = uihelper.screenWidth;
        
        MyScrollInterceptor buttonContainer = (MyScrollInterceptor)this.findViewById(R.id.button_container);
        ViewGroup.LayoutParams rlp = buttonContainer.getLayoutParams();
        rlp.width = (page + 1)*screenWidth;
        buttonContainer.setLayoutParams(rlp);
    }
    
    /**
     * Used while an icon hovers past the last page. It adds one screen width to the container's
     * current width and one page to the indicator.
     */
    public void updatePageControlWhileAddingPage() {
        UIHelper uihelper = UIHelper.sharedUIHelper();
        int tagsPerPage = uihelper.tagsPerPage;
        int page = highestIndex / tagsPerPage;
        int screenWidth = uihelper.screenWidth;
        
        MyScrollInterceptor buttonContainer = (MyScrollInterceptor)this.findViewById(R.id.button_container);
        ViewGroup.LayoutParams rlp = buttonContainer.getLayoutParams();
        rlp.width += screenWidth;
        buttonContainer.setLayoutParams(rlp);
        pageControl.addPage();
    }
 
    /**
     * Loads an image from the app's assets and sets it as the view's centred background. An
     * IOException, such as a missing asset file, returns false, and loadIndex then falls back to
     * the cache or a placeholder.
     */
    private boolean setButtonImageFromAsset(ImageView iv, String imageFile) {
        boolean success;
        try
        {
            AssetFileDescriptor asset =  this.getAssets().openFd(imageFile);
            Bitmap bitmap = BitmapFactory.decodeStream(asset.createInputStream());
            asset.close();
            BitmapDrawable bitmapD = new BitmapDrawable(bitmap);
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setBackgroundDrawable(bitmapD);
            success = true;

        }
        catch(IOException e)
        {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
    
    /**
     * Opens the company list only after start-up and only while fewer than MAX_TAGS keytags exist.
     */
    public void addAction() {
        if (buttonsActive) {
            DataOperations datao = DataOperations.sharedDataOperations();
            if (datao.keytags.size()<MAX_TAGS)
                startActivity(new Intent(getApplicationContext(), CompanyList.class));
        }
    }

    /**
     * Clears any pending company or capture flag, so the scanner starts a fresh scan and does not
     * attach to an earlier selection.
     */
    public void scanAction() {
        if (buttonsActive) {
            DataOperations datao = DataOperations.sharedDataOperations();
            datao.tempCompany = null;
            datao.captureTag = false;
            startActivity(new Intent(getApplicationContext(), CaptureActivity.class));
        }
    }
    
    public void accountAction() {
        if (buttonsActive)
            startActivity(new Intent(getApplicationContext(), Account.class));
    }

    /**
     * Managed dialogs are created once per id and then reused by the Activity. The delete message
     * built here is therefore refreshed in onPrepareDialog each time it is shown.
     */
    protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      DataOperations datao = DataOperations.sharedDataOperations();
      
      switch(id) {
      case DIALOG_DELETE_ICON:
        // Reads toDelete, which deleteListener sets just before showDialog. A Yes deletes that
        // position.
        Keytag tag = datao.keytags.get(toDelete);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete "+tag.companyName+"?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteTag(toDelete);
                    }})
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dialog = builder.create();
        break;

       case DIALOG_FIRST_LAUNCH:
         AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
         // The welcome dialog only informs the user. OK dismisses it, and the load continues in
         // the background.
         builder2.setMessage("Welcome to MyEchain!\nInitializing company data... This may take a moment.")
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
                 }})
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
                 }})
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
            if (companyName == null) {
                if (tag.isFamCard) 
                    companyName = "your family's prescription discount card";
                else if (tag.isPetCard)
                    companyName = "your pet's prescription discount card";
            }
            AlertDialog alertDialog = (AlertDialog)dialog;
            alertDialog.setMessage("Are you sure you want to delete "+companyName+"?");
            break;

        default:
            break;
        }
    }
    
    /**
     * Removes keytag index and its wrapper. Every wrapper tagged above index, and each of its
     * direct children, is decremented so view tags keep matching list positions. For example,
     * deleting 2 of 5 retags 3 and 4 as 2 and 3.
     */
    public void deleteTag(int index) {
        DataOperations datao = DataOperations.sharedDataOperations();
        Keytag tag = datao.keytags.get(index);
        
           int count = iconWrappers.size();
           TagWrapper wrapper = null;
           for (int i=0; i<count; i++) {
               TagWrapper temp = iconWrappers.get(i);
               // Matches the wrapper by keytag identity, not by view tag, because wrapper order
               // and tags can drift once icons have been moved.
               if (tag==temp.tag) {
                   wrapper = temp;
               }
               
               int viewTag = Integer.valueOf(temp.getTag().toString());
               if (viewTag > index) {
                   int childCount = temp.getChildCount();
                   for (int j=0; j<childCount; j++) {
                       View v = temp.getChildAt(j);
                       v.setTag(viewTag-1);
                   }
                   temp.setTag(viewTag-1);
               }
           }
           // Removes the keytag through DataOperations, then the wrapper view, its list entry and
           // its grid slot, so the slot can be reused.
           datao.removeKeytag(tag);
           ViewGroup parent = (ViewGroup) wrapper.getParent();
           parent.removeView(wrapper);      
           iconWrappers.remove(wrapper);
           takenIndexes.remove(wrapper.gridIndex);
    }
    
    /**
     * Routes a tapped icon by card type. A non-prescription, non-loyalty tag opens the barcode
     * encoder with selectedKeytag. Family and pet cards open their own screens, and loyalty 1
     * opens the loyalty card. Any other combination does nothing.
     */
    public void loadTag(View v) {
        DataOperations datao = DataOperations.sharedDataOperations();
        int index = Integer.valueOf(v.getTag().toString());
        Keytag tag = datao.keytags.get(index);
        if (!tag.isRXCard && tag.is_loyalty==0) {
            datao.selectedKeytag = tag;
            Intent intent = new Intent(getApplicationContext(), EncodeActivity.class);
            intent.setAction(Intents.Encode.ACTION);
            startActivity(intent);
            
        // if it's a family rx card:
        } else if (tag.isFamCard) {
            Intent intent = new Intent(getApplicationContext(), RXFamily.class);
            intent.setAction(Intents.Encode.ACTION);
            startActivity(intent);
            
        // if it's a pet rx card:
        } else if (tag.isPetCard) {
            Intent intent = new Intent(getApplicationContext(), RXPet.class);
            intent.setAction(Intents.Encode.ACTION);
            startActivity(intent);
            
        } else if (tag.is_loyalty==1) {
            datao.selectedKeytag = tag;
            Intent intent = new Intent(getApplicationContext(), LoyaltyCard.class);
            intent.setAction(Intents.Encode.ACTION);
            startActivity(intent);
        }
    }
    
    /**
     * Enters delete mode only when click is set. It starts no animation and shows no delete
     * badges.
     */
    public void triggerMoveAndDeleteMode() {
        if (click)
            deleteMode = true;
    }
    
    /**
     * Gives each icon its own wiggle animation and listener and reveals every delete badge,
     * marking delete/move mode.
     */
    private void beginIconAnimations() {
        int count = iconWrappers.size();
        for (int i=0; i<count; i++) {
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
     * Leaves delete mode, stops each icon's animation and hides the delete badges.
     */
    public void endIconAnimations() {
        deleteMode = false;
        int count = iconWrappers.size();
        for (int i=0; i<count; i++) {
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
     * Set once any banner ad arrives. From then on, failed requests no longer bring back the
     * in-house ad.
     */
    boolean anySuccessfulAds = false;

    @Override
    public void onDismissScreen(Ad arg0) {
    }

    @Override
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
        if (!anySuccessfulAds) {
            ImageView ourAd = (ImageView) findViewById(R.id.our_ad);
            ourAd.setVisibility(View.VISIBLE);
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
        anySuccessfulAds = true;

        ImageView ourAd = (ImageView) findViewById(R.id.our_ad);
        ourAd.setVisibility(View.INVISIBLE);
    }

}
