package com.fenletor.myechain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.Date;

public class BaseActivity extends Activity {

	
	public boolean triggeredOnPause;     // tells us if Pause was activated by a call to startActivity

	// Set while a Flurry session is running, so it is only ended once
	public boolean flurryStarted = false;
	
	@Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        
	}
	
	@Override
	public void onStart(){
		super.onStart();

		DataOperations datao = DataOperations.sharedDataOperations();
		
		// Index activities are not counted while delayFlurryOnce is pending
		if( !this.toString().contains("Index") || datao.delayFlurryOnce == 0 ){
			startFlurry();
		}
		// Decremented on every screen start after the check above, until it reaches zero.
		if( datao.delayFlurryOnce > 0 ){
			datao.delayFlurryOnce--;
		}
    }
	
	public void startFlurry(){
	    	
    	DataOperations datao = DataOperations.sharedDataOperations();
    	
        String flurryKey = datao.flurryKey;
        // No session starts without a non-empty key.
        if( flurryKey != null && flurryKey.length() > 0 ){
        	FlurryAgent.onStartSession(this, flurryKey); 
        	flurryStarted = true;
        }
	}
	public void stopFlurry(){
		DataOperations datao = DataOperations.sharedDataOperations();

		if( !this.toString().contains("Index") || datao.delayFlurryOnce == 0 ){
			// Ends only a session this activity started, so one is never ended twice.
			if( flurryStarted ){
				FlurryAgent.onEndSession(this);
				flurryStarted = false;
			}
		}
	}
	@Override
	public void onStop(){
		stopFlurry();
		super.onStop();

	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		DataOperations datao = DataOperations.sharedDataOperations();
		
		// check if lock is activated
		Date lostFocusDate = datao.lostFocusDate;
		
		if( datao.lostFocusDate != null ){
			Date now = new Date();
			long now_ms = now.getTime();
			long lost_focus_ms = lostFocusDate.getTime();
	        // Whole minutes, rounded down: 119,999 ms gives 1 and no lock; 120,000 ms gives 2 and
	        // shows the lock.
	        int time_diff_minutes = (int) ((now_ms - lost_focus_ms) / 60000);

	        if( time_diff_minutes >= 2 ){
	        	datao.displayLock();
	        }
	        // Cleared so each absence is checked only once.
	        datao.lostFocusDate = null;
		}
        triggeredOnPause = false;
	}
	
	@Override
	public void onPause(){
		// Don't set a pause date if we launched another activity ourselves
		if( !triggeredOnPause ){
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.lostFocusDate = new Date();
		}
		super.onPause();
	}
	
	/**
	 * Hook for subclasses; does nothing by default
	 */
	public void dataoLoaded(){
		
	}
	
	/**
	 * Hook for subclasses to set up behavior for main buttons
	 */
	public void setUpButtons(){
		
	}
	
	public void endIconAnimations(){
		
	}
	
	public void iconsDownloaded(){
		
	}
	
	public void accountAction(){
		
	}
	
	public void scanAction(){
		
	}
	
	public void addAction(){
	
	}
	
    /**
	 * Finishes the activity
	 */
	public void customFinish(){
		super.finish();
	}
	
	/**
	 * Both overrides mark the next onPause as self-caused, so moving to our own screen records no
	 * lostFocusDate; onResume resets the flag.
	 */
	@Override
	public void startActivity(Intent intent){
		// Flag that the following triggered lost focus is not legit
		triggeredOnPause = true;
		
		super.startActivity(intent);
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode){
		// Flag that the following triggered lost focus is not legit
		triggeredOnPause = true;

		super.startActivityForResult(intent, requestCode);
	}
}
