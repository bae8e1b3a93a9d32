/*
 * Runs the sign-in screen: a tap on done packs email and password into a JSON object and, 100 ms
 * later, hands it to the shared DataOperations instance's signIn. The signingUp flag blocks done,
 * cancel and back while it is true, and a Handler poll re-checks it every 100 ms and hides the
 * progress bar once signInFailed clears it. onCreate registers the screen as signInActivity and
 * currentActivity, and onDestroy sets signInActivity back to null. signInFailed shows a failure
 * alert built from message, and form text, message and the flag survive recreation through the
 * saved state.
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

public class SignIn extends BaseActivity
{
	final int DIALOG_FAILED = 1;
	private ProgressBar	mProgress;
	public String message;
	/**
	 * Rebuilt on each accepted tap and read by startSigningUp; despite its name it carries the
	 * sign-in fields.
	 */
	JSONObject signUpHash;
	/**
	 * Only signInFailed sets this back to false, so once it is true done, cancel and back stay
	 * inert until that call.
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
	 * Reschedules itself every 100 ms through a new main-thread Handler while the flag is true;
	 * the first check that finds it false hides the bar.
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
	
	private View.OnClickListener signInListener = new View.OnClickListener(){
		public void onClick(View v) {
			
			// A tap is taken only when idle; the flag is set before the JSON is built, and the
			// request below is posted even when a put throws.
			if(!signingUp)
			{
				signingUp = true;
				
				EditText emailText = (EditText)findViewById(R.id.emailText);
				EditText passwordText = (EditText)findViewById(R.id.passwordText);
			
				signUpHash = new JSONObject();
			
				try
				{
					// Only the email and password keys are sent, with no confirmation field.
					signUpHash.put("email", emailText.getText());
					signUpHash.put("password", passwordText.getText());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				showProgressIndicator();
			    
	            Handler mHandler = new Handler() {
	                @Override
	                public void handleMessage(Message msg) {
	                	startSigningUp();
	                }
	            };
	            // After the 100 ms delay startSigningUp runs on the main thread, once this click
	            // handler has returned.
	            mHandler.sendEmptyMessageDelayed(0, 100);
			}
	    }
	};
		
	private View.OnClickListener cancelListener = new View.OnClickListener(){
		public void onClick(View v) {
			
			// Ignored while a request is pending; otherwise the screen leaves through
			// customFinish.
			if (signingUp)
				return;
			
			customFinish();
	    }
	};
	
	/**
	 * Calls signIn with the last built JSON, then shows the bar again and starts the poll with the
	 * flag already true.
	 */
	private void startSigningUp(){
		
		signingUp = true;
		
		DataOperations datao = DataOperations.sharedDataOperations();
		datao.signIn(signUpHash);
		showProgressIndicator();
		isProgressComplete();
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        //check if the app is runing
        if (DataOperations.singleton == null)
		{
			// Without the shared instance the screen closes before any layout is set and skips the
			// rest of onCreate.
			finish();
			return;
		}
        
        DataOperations datao = DataOperations.sharedDataOperations();
        
        setContentView(R.layout.sign_in);
        
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
	        
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("msg")) {
            	message = savedInstanceState.getString("msg");
            }
        
            EditText emailText = (EditText)findViewById(R.id.emailText);
            EditText passwordText = (EditText)findViewById(R.id.passwordText);
           
            if (savedInstanceState.containsKey("email")) {
            	emailText.setText(savedInstanceState.getString("email"));
            }
            if (savedInstanceState.containsKey("password")) {
            	passwordText.setText(savedInstanceState.getString("password"));
            }
            // A restored true flag blocks taps and back until signInFailed runs, since no request
            // or poll is started here.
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
        
        datao.signInActivity = this;
        datao.currentActivity = this;
        
        //now add actions to Buttons
        ImageView view = (ImageView)findViewById(R.id.done_button);
        view.setOnClickListener(signInListener);
        
        view = (ImageView)findViewById(R.id.cancel_button);
        view.setOnClickListener(cancelListener);
        
        UIHelper uihelper = UIHelper.sharedUIHelper();
		
		LinearLayout form_wrapper = (LinearLayout) findViewById(R.id.form_wrapper);
		// Padding from UIHelper keeps the form between the top and bottom navigation bars.
		form_wrapper.setPadding(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
    }
	
	@Override
	public void onDestroy()
	{
		if(DataOperations.singleton != null)
		{
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.signInActivity = null;
		}
		super.onDestroy();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("msg", message);
        
        EditText emailText = (EditText)findViewById(R.id.emailText);
        EditText passwordText = (EditText)findViewById(R.id.passwordText);
        
        // Empty fields are not saved, so on restore their keys are absent and onCreate leaves them
        // as laid out.
        if(emailText.getText().toString().length() > 0)
                outState.putString("email", emailText.getText().toString());
        
        if(passwordText.getText().toString().length() > 0)
                outState.putString("password", passwordText.getText().toString());
        
        outState.putBoolean("signingBool", signingUp);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret_val = false;
		
		// Back leaves through customFinish only when idle; otherwise the default key handling
		// applies.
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
	 * Safe to call from any thread: the flag is cleared at once, which lets the poll hide the bar,
	 * and the alert is removed and shown again on the UI thread so onCreateDialog rebuilds it with
	 * the current message.
	 */
	public void signInFailed()
	{
		signingUp = false;
    	Runnable r = new Runnable(){
	        public void run(){
		    	removeDialog(DIALOG_FAILED);
		    	showDialog(DIALOG_FAILED);
	        }
    	};
    	runOnUiThread(r);	
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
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
