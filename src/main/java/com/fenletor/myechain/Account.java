/*
 * Drives the account screen: it shows either sign-in and register buttons or sync controls, runs a
 * sync behind a progress bar, and shows the lock state. It registers itself on the shared
 * DataOperations instance. It exposes syncComplete, accountFailure, dataoLoadAccount and
 * dataoLoadSignin as entry points that move their view work to the UI thread. Startup is split in
 * two: onCreate hides the controls and schedules firstLoad about 100 ms later, and onResume skips
 * its account check until firstLoad has run. Sync state lives in isSyncing, which startSync sets
 * and syncComplete clears, while isProgressComplete polls it to hide the progress bar.
 */
package com.fenletor.myechain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.myechainfree.R;

public class Account extends BaseActivity {

	// Stuff for determining current state of locked UI elements
	boolean locked = false;
	/**
	 * Stays true until firstLoad() runs; while it is true, onResume leaves the buttons alone
	 * because the deferred firstLoad makes that choice.
	 */
	boolean firstLoad = true;
	/**
	 * True from startSync until syncComplete; meanwhile the sync button ignores taps and
	 * isProgressComplete keeps polling.
	 */
	boolean isSyncing;
	/**
	 * When non-null, this text is appended below "Sync Failed" as the failure dialog is built.
	 */
	public String syncMessage = null;
	
	// Dialogs
	public final int DIALOG_SYNC_SUCCESS = 1;
	public final int DIALOG_SYNC_FAILURE = 2;
	public final int DIALOG_ACCOUNT_FAILURE = 3;
	
	// Progress indicator
	private ProgressBar mProgress;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DataOperations singleton = DataOperations.singleton;
        // Every method here needs the shared DataOperations instance, so without it the activity
        // closes before inflating any layout.
        if( singleton == null ){
        	finish();
        	return;
        }
        
        DataOperations datao = DataOperations.sharedDataOperations();

        setContentView(R.layout.account);

        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        
        // Free builds swap the top bar image; the null check covers a layout without that view.
        if( datao.isFreeVersion ){
    		ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
    		if( topnav != null ){
    			topnav.setImageResource(R.drawable.topnavbar_menu_free);
    		}
    	}
        
        // Save a reference for our callbacks
        datao.accountActivity = this;
        datao.currentActivity = this;
        
        // Setup button actions
        ImageView signInButton = (ImageView) findViewById(R.id.signInButton);
        // All account controls start hidden; firstLoad, and later onResume, show the set that
        // matches the account state.
        signInButton.setOnClickListener(signInListener);
        signInButton.setVisibility(View.INVISIBLE);
        ImageView registerButton = (ImageView) findViewById(R.id.registerButton);
        registerButton.setOnClickListener(registerListener);
        registerButton.setVisibility(View.INVISIBLE);
        ImageView syncButton = (ImageView) findViewById(R.id.syncButton);
        syncButton.setOnClickListener(syncListener);
        syncButton.setVisibility(View.INVISIBLE);
        ImageView lockButton = (ImageView) findViewById(R.id.lockButton);
        lockButton.setVisibility(View.INVISIBLE);
        ImageView accountInfo = (ImageView) findViewById(R.id.account_info);
        accountInfo.setVisibility(View.INVISIBLE);
        
        // Have firstLoad occur slightly asynchronously
        Handler h = new Handler() {
        	public void handleMessage(Message msg) {
        		firstLoad();
			}
        };
        
        // firstLoad runs as a later message on the UI thread's looper, about 100 ms on; until then
        // the firstLoad flag stays true and onResume skips its account check.
        h.sendEmptyMessageDelayed(0, 100);
    
        Typeface face = Typeface.createFromAsset(getAssets(), 
	    	                                     "fonts/coolvetica_rg.ttf");
        TextView lastSyncLabel = (TextView) findViewById(R.id.lastSyncLabel);
	    lastSyncLabel.setTypeface(face);
	    // The label stays hidden until a last-sync date is known; the value view's visibility is
	    // set later by loadAccount or loadSignin.
	    lastSyncLabel.setVisibility(View.INVISIBLE);
        TextView lastSync = (TextView) findViewById(R.id.lastSync);
        lastSync.setTypeface(face);
    }
	
	/**
	 * Sizes the sync and lock wrappers through UIHelper and clears the firstLoad flag. It then
	 * shows the account controls or the sign-in controls, depending on checkForAccount. With an
	 * account it also queues verifyAccount about 100 ms later; accountFailure can later switch the
	 * screen back to sign-in.
	 */
	public void firstLoad(){
		
		UIHelper uihelper = UIHelper.sharedUIHelper();
		
		RelativeLayout syncWrapper = (RelativeLayout) findViewById(R.id.syncWrapper);
		RelativeLayout lockWrapper = (RelativeLayout) findViewById(R.id.lockWrapper);
		
		uihelper.initActiveAccount(syncWrapper, lockWrapper);
		
		// Cleared here so that later onResume calls refresh the buttons themselves.
		firstLoad = false;
		
		DataOperations datao = DataOperations.sharedDataOperations();

		// Verify we are truly logged in
		if( datao.checkForAccount() ){
			// The locally known state is shown first; verifyAccount runs as a later message, so
			// this call returns and the screen draws before verification.
			loadAccount();
			
			// Have verifyAccount occur slightly asynchronously
	        Handler h = new Handler() {
	        	public void handleMessage(Message msg) {
	        		DataOperations datao = DataOperations.sharedDataOperations();
	        		datao.verifyAccount();
				}
	        };
	        
	        h.sendEmptyMessageDelayed(0, 100);
			
		} else {
			loadSignin();
		}
		
		
	}
	
	@Override
	public void onDestroy(){
		// The callback reference is cleared only when the shared instance exists, the same guard
		// used in onCreate.
		if( DataOperations.singleton != null ){
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.accountActivity = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * No result is read here; when LockInput returns, onResume runs and redraws the lock button
	 * from datao.lock.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {

	}
	
	/**
	 * Called when a sync has finished, successfully or not
	 */
	public void syncComplete( boolean success ){
		
		// Cleared first, so the isProgressComplete poll hides the progress bar on its next tick.
		isSyncing = false;
		
		if( success ){
			// Dialog and view work is posted with runOnUiThread, so it works whichever thread
			// calls syncComplete.
			Runnable runnable = new Runnable() {
		    	public void run() {
		    		showDialog(DIALOG_SYNC_SUCCESS);
		    		
		    		// displays last sync date
		    		DataOperations datao = DataOperations.sharedDataOperations();
		    		
		    		// A null date means no sync is recorded, so both the label and the value are
		    		// hidden instead of showing old text.
		    		String lastSync = datao.loadLastSyncDate();
		    		if( lastSync != null ){
		    			TextView lastSyncLabel = (TextView) findViewById(R.id.lastSyncLabel);
		    			lastSyncLabel.setVisibility(View.VISIBLE);
		    			TextView lastSyncView = (TextView) findViewById(R.id.lastSync);
		    			lastSyncView.setVisibility(View.VISIBLE);
		    			lastSyncView.setText(lastSync);
		    		} else {
		    			TextView lastSyncLabel = (TextView) findViewById(R.id.lastSyncLabel);
		    			lastSyncLabel.setVisibility(View.INVISIBLE);
		    			TextView lastSyncView = (TextView) findViewById(R.id.lastSync);
		    			lastSyncView.setVisibility(View.INVISIBLE);
		    		
		    		}
		    		
		    	}
		    };
		    this.runOnUiThread(runnable);
		    
		} else {
			Runnable runnable = new Runnable() {
		    	public void run() {
		    		// showDialog reuses a dialog already built for the same id; removing it first
		    		// makes onCreateDialog rebuild it with the current syncMessage.
		    		removeDialog(DIALOG_SYNC_FAILURE);
		    		showDialog(DIALOG_SYNC_FAILURE);
		    	}
		    };
		    this.runOnUiThread(runnable);
			
		}
	}
	
	/**
	 * Shows the verification-failed alert and switches to the sign-in controls, both on the UI
	 * thread.
	 */
	public void accountFailure(){
		Runnable runnable = new Runnable() {
	    	public void run() {
	    		showDialog(DIALOG_ACCOUNT_FAILURE);
	    		loadSignin();
	    	}
	    };
	    this.runOnUiThread(runnable);
		
	}
	
	/**
	 * UI-thread wrappers around loadAccount and loadSignin for callers on other threads.
	 */
	public void dataoLoadAccount(){
		Runnable runnable = new Runnable() {
	    	public void run() {
	    		loadAccount();
			}
	    };
	    this.runOnUiThread(runnable);
	}
	public void dataoLoadSignin(){
		Runnable runnable = new Runnable() {
	    	public void run() {
	    		loadSignin();
			}
	    };
	    this.runOnUiThread(runnable);
	}
	/**
	 * Signed-in layout: hides sign-in and register, shows sync and lock, swaps the info image and
	 * shows the stored last sync date if there is one. It touches views, so it must run on the UI
	 * thread; dataoLoadAccount is the wrapper for other threads.
	 */
	public void loadAccount(){
		ImageView signInButton = (ImageView) findViewById(R.id.signInButton);
        signInButton.setVisibility(View.INVISIBLE);
        ImageView registerButton = (ImageView) findViewById(R.id.registerButton);
        registerButton.setVisibility(View.INVISIBLE);
        ImageView syncButton = (ImageView) findViewById(R.id.syncButton);
        syncButton.setVisibility(View.VISIBLE);
        ImageView lockButton = (ImageView) findViewById(R.id.lockButton);
        lockButton.setVisibility(View.VISIBLE);
        
        ImageView accountInfo = (ImageView) findViewById(R.id.account_info);
        accountInfo.setImageResource(R.drawable.my_account_text);
        accountInfo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        accountInfo.setVisibility(View.VISIBLE);
        
        // displays last sync date
 		DataOperations datao = DataOperations.sharedDataOperations();
 		
 		String lastSync = datao.loadLastSyncDate();
 		if( lastSync != null ){
 			TextView lastSyncLabel = (TextView) findViewById(R.id.lastSyncLabel);
 			lastSyncLabel.setVisibility(View.VISIBLE);
 			TextView lastSyncView = (TextView) findViewById(R.id.lastSync);
 			lastSyncView.setVisibility(View.VISIBLE);
 			lastSyncView.setText(lastSync);
 		} else {
 			TextView lastSyncLabel = (TextView) findViewById(R.id.lastSyncLabel);
 			lastSyncLabel.setVisibility(View.INVISIBLE);
 			TextView lastSyncView = (TextView) findViewById(R.id.lastSync);
 			lastSyncView.setVisibility(View.INVISIBLE);
 		}
	}
	/**
	 * Signed-out layout: sync is hidden but the lock button stays visible, and the last-sync views
	 * are always hidden.
	 */
	public void loadSignin(){
		ImageView signInButton = (ImageView) findViewById(R.id.signInButton);
        signInButton.setVisibility(View.VISIBLE);
        ImageView registerButton = (ImageView) findViewById(R.id.registerButton);
        registerButton.setVisibility(View.VISIBLE);
        ImageView syncButton = (ImageView) findViewById(R.id.syncButton);
        syncButton.setVisibility(View.INVISIBLE);
        ImageView lockButton = (ImageView) findViewById(R.id.lockButton);
        lockButton.setVisibility(View.VISIBLE);
        
        ImageView accountInfo = (ImageView) findViewById(R.id.account_info);
        accountInfo.setImageResource(R.drawable.no_account_text);
        accountInfo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        accountInfo.setVisibility(View.VISIBLE);
        
		TextView lastSyncLabel = (TextView) findViewById(R.id.lastSyncLabel);
		lastSyncLabel.setVisibility(View.INVISIBLE);
		TextView lastSyncView = (TextView) findViewById(R.id.lastSync);
		lastSyncView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		DataOperations datao = DataOperations.sharedDataOperations();
		
		// Skipped on the first resume because the deferred firstLoad does the account check; on
		// later resumes, such as returning from SignIn or Register, the buttons are refreshed
		// here.
		if( !firstLoad ){
			if( datao.checkForAccount() ){
				loadAccount();
			} else {
				loadSignin();
			}
		}
		
		// Show the lock state and pick the matching action
		ImageView lockView = (ImageView) findViewById(R.id.lockButton);
		// A non-empty datao.lock counts as locked, and null or "" count as unlocked. Both the
		// background and the click listener are swapped, so returning from LockInput updates the
		// button.
		if( datao.lock != null && datao.lock.length() != 0 ){
			locked = true;
			lockView.setBackgroundResource(R.drawable.lock_full_button);
			lockView.setOnClickListener(unlockListener);
		} else {
			locked = false;
			lockView.setBackgroundResource(R.drawable.unlock_full_button);
			lockView.setOnClickListener(lockListener);
		}
	}

    private View.OnClickListener signInListener = new View.OnClickListener() {
        public void onClick( View v ){
        	DataOperations datao = DataOperations.sharedDataOperations();
        	
        	// Without license agreement the terms screen opens first; createAccount false records
        	// the sign-in choice, and the register button sets it true.
        	if( datao.agreedToLicense() ){
        		startActivity(new Intent(getApplicationContext(), SignIn.class));
        	} else {
        		datao.createAccount = false;
            	startActivity(new Intent(getApplicationContext(), TermsAndConditions.class));
        	}
        }
    };
    
    private View.OnClickListener registerListener = new View.OnClickListener() {
        public void onClick( View v ){
        	DataOperations datao = DataOperations.sharedDataOperations();
        	
        	if( datao.agreedToLicense() ){
        		startActivity(new Intent(getApplicationContext(), Register.class));
        	} else {
				datao.createAccount = true;
				startActivity(new Intent(getApplicationContext(), TermsAndConditions.class));
        	}
        }
    };

    private View.OnClickListener syncListener = new View.OnClickListener() {
        public void onClick( View v ){
        	// Taps during a running sync are ignored. Otherwise the progress bar is shown now, and
        	// startSync runs as a later UI-thread message about 100 ms on.
        	if( !isSyncing ){
        		showProgressIndicator();
        		Handler h = new Handler() {
		        	public void handleMessage(Message msg) {
		        		startSync();
					}
		        };
		        
		        h.sendEmptyMessageDelayed(0, 100);
        	}
        }
    };
    
    
    /**
     * Updates the progress indicator. 
     */
    public void showProgressIndicator() {
        // Progress is set only here and in hideProgressIndicator: 0 when shown and 100 when
        // hidden, with no values in between.
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);
    }
    public void hideProgressIndicator() {
    	mProgress.setProgress(100);
        mProgress.setVisibility(View.INVISIBLE);
    }
    
    public void startSync(){
    	// Set before accountSync so taps are ignored during the sync. If accountSync reports
    	// completion before it returns, isSyncing is already false and the poll hides the bar at
    	// once.
    	isSyncing = true;
    	
		DataOperations datao = DataOperations.sharedDataOperations();
    	datao.accountSync();
    	
    	isProgressComplete();
    }
    
    /**
     * Re-checks every 100 ms on the UI thread while isSyncing is true, and hides the bar on the
     * first check after syncComplete clears the flag. If syncComplete is never called, the polling
     * never stops.
     */
    public void isProgressComplete(){
    	if( isSyncing ){
    		Handler h = new Handler() {
    			public void handleMessage(Message msg) {
    				isProgressComplete();
    			}
    		};
    		h.sendEmptyMessageDelayed(0, 100);
    	} else {
    		hideProgressIndicator();
    	}
    }

    private View.OnClickListener lockListener = new View.OnClickListener() {
        public void onClick( View v ){
        	
        	DataOperations datao = DataOperations.sharedDataOperations();
        	Intent intent = new Intent(getApplicationContext(), LockInput.class);
        	// Delete mode when a lock is set, create mode otherwise; the mode is passed both as
        	// its own key and under "mode".
        	if( datao.lock != null && datao.lock.length() != 0 ){
        		intent.putExtra("delete", "delete");
        		intent.putExtra("mode", "delete");
        	} else {
        		intent.putExtra("create", "create");
        		intent.putExtra("mode", "create");
        	}
        	// Request code 0; the result is not read, and onResume refreshes the button
        	// afterwards.
        	startActivityForResult(intent, 0);
        }
    };
    
    /**
     * Sends the same request to LockInput as lockListener; onResume decides which of the two is
     * attached.
     */
    private View.OnClickListener unlockListener = new View.OnClickListener() {
        public void onClick( View v ){
        	
        	DataOperations datao = DataOperations.sharedDataOperations();
        	Intent intent = new Intent(getApplicationContext(), LockInput.class);
        	if( datao.lock != null && datao.lock.length() != 0 ){
        		intent.putExtra("delete", "delete");
        		intent.putExtra("mode", "delete");
        	} else {
        		intent.putExtra("create", "create");
        		intent.putExtra("mode", "create");
        	}
        	startActivityForResult(intent, 0);
        }
    };
	
	@Override
	protected Dialog onCreateDialog( int id ){
		Dialog dialog;
		AlertDialog.Builder builder;
		
		switch( id ){
		case DIALOG_SYNC_SUCCESS:
			builder = new AlertDialog.Builder(this);
		    builder.setMessage("Sync Successful")
		           .setCancelable(false)
		           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    
		               }
		           });
		    dialog = builder.create();
			break;
			
		case DIALOG_SYNC_FAILURE:
			builder = new AlertDialog.Builder(this);
			// A syncMessage of "No network" shows "Sync Failed" with "No network" on the next
			// line; a null message shows "Sync Failed" alone.
			builder.setMessage(syncMessage != null ? "Sync Failed\n" + syncMessage : "Sync Failed")
			 .setCancelable(false)
			 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
                 
				 }
			 });
			 dialog = builder.create();
			break;
			
		case DIALOG_ACCOUNT_FAILURE:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Account Verification Failed")
			 .setCancelable(false)
			 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
                 
				 }
			 });
			 dialog = builder.create();
			break;
			
	    default:
	        dialog = null;
		}
		return dialog;
	}

}
