/*
 * Handles PIN entry in one of three modes picked by an intent extra. Create asks for the PIN twice
 * and saves it, delete checks the current PIN and saves an empty one, and verify checks the
 * current PIN before the caller may go on. The result starts as RESULT_CANCELED with success
 * false. Create sets success to whether a non-empty PIN was saved, and only a passed verify
 * returns RESULT_FIRST_USER. The save button and the keyboard action run the same checks through
 * saveLock and checkLock on DataOperations. In verify mode the back key is blocked and the screen
 * survives a pause; in the other modes a pause closes it.
 */
package com.fenletor.myechain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.myechainfree.R;

import java.util.Date;

public class LockInput extends Activity {

	/**
	 * Mode flags, set from the intent in onCreate. With no mode extra all three stay false: a
	 * correct PIN then does nothing and a wrong one shows the incorrect-password dialog.
	 */
	public boolean create = false;
	public boolean delete = false;
	public boolean verify = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DataOperations.singleton == null) {
			this.finish();
			return;
		}

		DataOperations datao = DataOperations.sharedDataOperations();
		setContentView(R.layout.lock_input);
		
		if (datao.isFreeVersion) {
	   	 	ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
	   	 	if (topnav != null) {
	   	 		topnav.setImageResource(R.drawable.topnavbar_menu_free);
	   	 	}
		}

		datao.lockInputActivity = this;

		EditText lockText = (EditText) findViewById(R.id.lockText);
		EditText confirmText = (EditText) findViewById(R.id.confirmText);		
		lockText.setOnEditorActionListener(editorListener);
		confirmText.setOnEditorActionListener(editorListener);
		ImageView button = (ImageView) findViewById(R.id.done_button);
		button.setOnClickListener(saveListener);
		ImageView cancel_button = (ImageView) findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(cancelListener);
	
		ImageView lockInst = (ImageView)findViewById(R.id.lock_instruction);  

		Intent intent = getIntent();
		// The success extra goes on the activity's own intent, which setResult returns to the
		// caller, so the caller reads false unless create overwrites it.
		intent.putExtra("success", false);

		// Checked in this order, so create wins when several extras are present.
		if(intent.hasExtra("create")){
			lockInst.setImageResource(R.drawable.create_pin_text);
			create = true;
		}
		else if(intent.hasExtra("verify")){
			verify = true;
			lockInst.setImageResource(R.drawable.enter_pin_text);
			// Verify hides confirm and cancel, so a correct PIN is the only way to finish the
			// screen from here.
			confirmText.setVisibility(View.INVISIBLE);
			cancel_button.setVisibility(View.INVISIBLE);
		}
		else if(intent.hasExtra("delete")){
			delete = true;
			lockInst.setImageResource(R.drawable.enter_pin_text);
			confirmText.setVisibility(View.INVISIBLE);
		}

		// Restores text typed before the activity was recreated; onSaveInstanceState stores only
		// non-empty fields.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("lock")) 
				lockText.setText(savedInstanceState.getString("lock"));
			if (savedInstanceState.containsKey("confirm")) 
				confirmText.setText(savedInstanceState.getString("confirm"));
		}

		// Default result for cancel, back and pause, which all finish without setting another.
		setResult(RESULT_CANCELED, intent);
	}

	@Override
	public void onDestroy() {
		if (DataOperations.singleton != null) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.lockInputActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() { 
		super.onPause();
		// Outside verify mode, leaving the screen records lostFocusDate and closes it, so a
		// half-typed PIN is not kept; in verify mode the lock screen stays.
		if (!verify) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.lostFocusDate = new Date();
			this.finish();
		}
	}

	/**
	 * Only the two field texts are kept, and only when non-empty; onCreate reads them back.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		EditText lockText = (EditText) findViewById(R.id.lockText);
		EditText confirmText = (EditText) findViewById(R.id.confirmText);

		if (lockText.getText().toString().length() > 0) {
			outState.putString("lock", lockText.getText().toString());
		}

		if (confirmText.getText().toString().length() > 0) {
			outState.putString("confirm", confirmText.getText().toString());
		}
	}

	// ------------------------------------------------------------------------------------------------
	// Stop the physical back button while verifying
	// ------------------------------------------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In verify mode back is consumed and shows a notice instead of closing. Otherwise back
		// finishes the screen and the key still goes to super, as do all other keys.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (verify) {
				showDialog(DIALOG_LOCK_BACK_OVERRIDDEN);	
				return result;
			}
			this.finish();
		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}


	//------------------------------------------------------------------------------------------------
	//Dialog implementation
	//------------------------------------------------------------------------------------------------
	public final int DIALOG_LOCK_BACK_OVERRIDDEN = 1;
	/**
	 * Dialog ids for showDialog, matched in onCreateDialog.
	 */
	public final int DIALOG_LOCK_INCORRECT = 2;
	public final int DIALOG_LOCK_PASSWORDS_DO_NOT_MATCH = 3;
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case DIALOG_LOCK_BACK_OVERRIDDEN:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("MyEChain is currently locked.\n\nPlease enter your password.\n\nTo leave MyEChain, press the home button.")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_LOCK_INCORRECT:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Incorrect password.\n\nPlease try again.")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_LOCK_PASSWORDS_DO_NOT_MATCH:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Passwords do not match.\n\nPlease try again.")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			dialog = builder.create();
			break;
			default:
				dialog = null;
				break;	  
		}
		return dialog;
	}

	//------------------------------------------------------------------------------------------------
	//Click Listeners
	//------------------------------------------------------------------------------------------------
	private View.OnClickListener cancelListener = new View.OnClickListener(){		
		public void onClick(View view) {
			finish();
		}
	};

	private View.OnClickListener saveListener = new View.OnClickListener(){	

		public void onClick(View view) {
			EditText lockText = (EditText) findViewById(R.id.lockText);
			EditText confirmText = (EditText) findViewById(R.id.confirmText);

			String pass = lockText.getText().toString();
			String confirm = confirmText.getText().toString();

			Intent intent = getIntent();
			DataOperations datao = DataOperations.sharedDataOperations();

			if (create) {
				// Both fields must match exactly. An empty pair also matches and is saved, which
				// leaves no lock and is not reported as a success.
				if (pass.compareTo(confirm) == 0) {
					datao.saveLock(pass);
					intent.putExtra("success", pass.length() > 0);
					// The result code stays RESULT_CANCELED even on success; the caller reads the
					// success extra, e.g. 1234 entered twice gives success true.
					setResult(RESULT_CANCELED, intent);
					finish();

				} else {
					showDialog(DIALOG_LOCK_PASSWORDS_DO_NOT_MATCH);
				}
			} else {			
				// Delete and verify both need checkLock to accept the entered text; delete then
				// clears the lock by saving an empty one.
				if (datao.checkLock(pass)) {	
					if (delete) {
						datao.saveLock("");
						finish();
					} else if (verify) {
						// The only path that returns a code other than RESULT_CANCELED.
						setResult(RESULT_FIRST_USER, intent);
						finish();
					}
				} else {
					showDialog(DIALOG_LOCK_INCORRECT);
				}
			}

		}
	};

	private TextView.OnEditorActionListener editorListener= new TextView.OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			EditText lockText = (EditText) findViewById(R.id.lockText);
			EditText confirmText = (EditText) findViewById(R.id.confirmText);

			String pass = lockText.getText().toString();
			String confirm = confirmText.getText().toString();

			Intent intent = getIntent();
			DataOperations datao = DataOperations.sharedDataOperations();

			if (create) {	
				// In create mode only the confirm field's action submits, so an action from the
				// first field does nothing here; in the other modes either field submits.
				if(v.equals(confirmText)){ //Check done key on Virtual Keyboard
					if (pass.compareTo(confirm) == 0) {
						datao.saveLock(pass);
						intent.putExtra("success", pass.length() > 0);

						setResult(RESULT_CANCELED, intent);
						finish();

					} else {
						showDialog(DIALOG_LOCK_PASSWORDS_DO_NOT_MATCH);
					}
				}
			} else {			
				if (datao.checkLock(pass)) {	
					if (delete) {
						datao.saveLock("");
						finish();
					} else if (verify) {
						setResult(RESULT_FIRST_USER, intent);
						finish();
					}
				} else {
					showDialog(DIALOG_LOCK_INCORRECT);
				}
			}
			// Returning false leaves the action unconsumed, so the keyboard's default handling
			// still runs.
			return false;
		}
	};
}
