/*
 * Runs the account-creation screen: a tap on done packs email, password and confirmation into a
 * JSON object and, 100 ms later, hands it to the shared DataOperations instance's
 * createNewAccount. The signingUp flag ties the steps together: while it is true it blocks done,
 * cancel and back, and a Handler poll re-checks it every 100 ms and hides the progress bar once
 * registrationFailed or onDestroy clears it. onCreate registers the screen on DataOperations as
 * registerActivity and currentActivity, and onDestroy sets registerActivity back to null.
 * registrationFailed shows a failure alert built from message, and form text, message and the flag
 * survive recreation through the saved instance state.
 */
package com.fenletor.myechain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenletor.myechainfree.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends BaseActivity
{
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the failure alert.
	 */
	final int DIALOG_FAILED = 1;
	/**
	 * Looked up in onCreate after setContentView, so the progress methods must not run before
	 * then.
	 */
	private ProgressBar	mProgress;
	/**
	 * Text of the failure alert; it is read only when onCreateDialog builds the dialog, and it is
	 * carried across recreation under msg.
	 */
	public String message;
	/**
	 * Rebuilt on each accepted done tap and read later by startSigningUp, so it holds the last
	 * submitted form.
	 */
	JSONObject signUpHash;
	/**
	 * Set by a tap on done and by startSigningUp, and cleared by registrationFailed and onDestroy.
	 * It is saved and restored with the instance state under "signingBool".
	 */
	boolean signingUp = false;
	
	public void showProgressIndicator(){
		mProgress.setProgress(0);
		mProgress.setVisibility(View.VISIBLE);
	}
	public void hideProgressIndicator(){
		mProgress.setProgress(100);
		mProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Polls the flag on the main thread: while it is true, a new Handler calls this method again
	 * after 100 ms, and the first check that finds it false hides the bar. Example: if the flag is
	 * cleared 250 ms after the first call, the checks at 0, 100 and 200 ms reschedule and the one
	 * at 300 ms hides the bar.
	 */
	public void isProgressComplete() {
	    if (signingUp) {
	        Handler mHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                isProgressComplete();
	            }
	        };
	        
	        mHandler.sendEmptyMessageDelayed(0, 100);
	    }
	    else
	    {
		    	hideProgressIndicator();
	    }
	}
	
	/**
	 * Runs 100 ms after an accepted tap, when the bar is already showing; it hands the JSON to
	 * createNewAccount and then starts the poll, so the poll's first check sees the flag true.
	 */
	private void startSigningUp(){

		signingUp = true;
		
		DataOperations datao = DataOperations.sharedDataOperations();
		datao.createNewAccount(signUpHash);
		showProgressIndicator();
		isProgressComplete();
		
	}
	
	private View.OnClickListener registerListener = new View.OnClickListener(){
		public void onClick(View v) {
			
			// Taps are ignored once the flag is set, which this tap does before posting the request.
			if (signingUp)
				return;
			
			EditText emailText = (EditText)findViewById(R.id.emailText);
			EditText passwordText = (EditText)findViewById(R.id.passwordText);
			EditText confirmText = (EditText)findViewById(R.id.confirmText);
			
			// A fresh object per attempt, so values from an earlier attempt never carry over.
			signUpHash = new JSONObject();
			
			try
			{
				signUpHash.put("email", emailText.getText());
				signUpHash.put("password", passwordText.getText());
				signUpHash.put("password_verify", confirmText.getText());

				// Shown before the delay, so the bar appears as soon as the tap is taken.
				showProgressIndicator();
		    
	            Handler mHandler = new Handler() {
	                @Override
	                public void handleMessage(Message msg) {
	                	startSigningUp();
	                }
	            };
	            // Set only after all three puts succeed; on a JSONException the flag stays false
	            // and nothing is posted, so another tap is accepted.
	            signingUp = true;
	            // The 100 ms delay lets this click handler return before startSigningUp runs on
	            // the main thread.
	            mHandler.sendEmptyMessageDelayed(0, 100);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	};
		
	/**
	 * Cancel does nothing while a request is pending; otherwise it leaves through customFinish.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener(){
		public void onClick(View v) {
			
			if (signingUp)
				return;
			
			customFinish();
	    }
	};
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        //check if the app is runing
        if (DataOperations.singleton == null)
		{
			// Without the shared instance the screen closes before any layout is set, and the
			// return keeps the rest of onCreate from running.
			finish();
			return;
		}
        
        DataOperations datao = DataOperations.sharedDataOperations();
        
        setContentView(R.layout.register);
        
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
	        
        // Restores the form, message and flag that onSaveInstanceState wrote; keys missing because
        // a field was empty leave that field with its layout text.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("msg")) {
            	message = savedInstanceState.getString("msg");
            }
        
            EditText emailText = (EditText)findViewById(R.id.emailText);
            EditText passwordText = (EditText)findViewById(R.id.passwordText);
            EditText confirmText = (EditText)findViewById(R.id.confirmText);
           
            if (savedInstanceState.containsKey("email")) {
            	emailText.setText(savedInstanceState.getString("email"));
            }
            if (savedInstanceState.containsKey("password")) {
            	passwordText.setText(savedInstanceState.getString("password"));
            }
            if (savedInstanceState.containsKey("confirm")) {
            	confirmText.setText(savedInstanceState.getString("confirm"));
            }
            
            // A restored true flag keeps done, cancel and back inert until registrationFailed
            // clears it, since no request or poll is started here.
            if (savedInstanceState.containsKey("signingBool")) {
                signingUp = savedInstanceState.getBoolean("signingBool");
            }
        }

      //Set the top navigation bar image
        if(datao.isFreeVersion)
        {
          ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
          if(topnav!=null)
            topnav.setImageResource(R.drawable.topnavbar_menu_free);
        }
	
        // onDestroy sets registerActivity back to null but leaves currentActivity as it is.
        datao.registerActivity = this;
        datao.currentActivity = this;
        
        //now add actions to Buttons
        ImageView view = (ImageView)findViewById(R.id.done_button);
        view.setOnClickListener(registerListener);
        
        view = (ImageView)findViewById(R.id.cancel_button);
        view.setOnClickListener(cancelListener);
        
        UIHelper uihelper = UIHelper.sharedUIHelper();
		
		LinearLayout form_wrapper = (LinearLayout) findViewById(R.id.form_wrapper);
		// Top and bottom padding keep the form clear of the navigation bars, using heights held by
		// UIHelper.
		form_wrapper.setPadding(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
    }
	
	
	
	@Override
	public void onDestroy()
	{
		if(DataOperations.singleton != null)
		{
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.registerActivity = null;
		}
		// A request still pending reports to the next screen, so this one's poll ends here.
		signingUp = false;
		super.onDestroy();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // message is written even when null, so the msg key exists on restore and message comes
        // back as null.
        outState.putString("msg", message);
        
        EditText emailText = (EditText)findViewById(R.id.emailText);
        EditText passwordText = (EditText)findViewById(R.id.passwordText);
        EditText confirmText = (EditText)findViewById(R.id.confirmText);
        
        // Empty fields are skipped, so their keys are absent on restore.
        if(emailText.getText().toString().length() > 0)
        	outState.putString("email", emailText.getText().toString());
        
        if(passwordText.getText().toString().length() > 0)
        	outState.putString("password", passwordText.getText().toString());
        
        if(confirmText.getText().toString().length() > 0)
        	outState.putString("confirm", confirmText.getText().toString());
        
        outState.putBoolean("signingBool", signingUp);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret_val = false;
		
		// Back leaves through customFinish only when no request is pending; while one is, back and
		// every other key fall to the default handling.
		if (!signingUp && keyCode == KeyEvent.KEYCODE_BACK)
		{
		    customFinish();
		    ret_val = true;
		}
		else
		{
		    ret_val = super.onKeyDown(keyCode, event);
		}
	    
	    return ret_val;
	}
	
	/**
	 * May be called from any thread: the flag is cleared at once, so the poll hides the bar on its
	 * next check, and the dialog work is posted with runOnUiThread.
	 */
	public void registrationFailed()
	{
		signingUp = false;
    	Runnable r = new Runnable(){
	        public void run(){
		    	// Removing first makes showDialog call onCreateDialog again, so the alert shows
		    	// the current message rather than a cached dialog.
		    	removeDialog(DIALOG_FAILED);
		    	showDialog(DIALOG_FAILED);
	        }
    	};
    	runOnUiThread(r);	
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    // Any id other than DIALOG_FAILED gets null; the alert cannot be cancelled, so only OK
	    // closes it, and OK's listener adds nothing to that dismiss.
	    switch(id) {
	    case DIALOG_FAILED:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(message)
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
