/*
 * Applies one-time data repairs, guarded by a SharedPreferences flag; the only repair gives each
 * keytag that shares a date_created with an earlier tag a new value, then saves the list.
 */
package com.fenletor.myechain;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BugFixes {

	public static BugFixes singleton = null;
	
	public static BugFixes sharedBugFixes() {
		if( singleton == null ) {
			singleton = new BugFixes();
		}
		return singleton;
	}
	
	/**
	 * Applies one-time data fixes
	 */
	static public void fixBugs( Context context ){
		// To run these fixes only once we use saved preferences
		BugFixes bugFixes = sharedBugFixes();
		
		SharedPreferences sharedPref = context.getSharedPreferences("fixedDateCreated", Context.MODE_PRIVATE);
        boolean fixedDateCreated = sharedPref.getBoolean("fixedDateCreated", false);

        // The flag is written only after the fix returns, so if the fix throws, the flag stays
        // unset and the fix runs again on the next call.
        if( !fixedDateCreated ){
        	bugFixes.dateCreatedFix();
        	
        	SharedPreferences.Editor editor = sharedPref.edit();
        	editor.putBoolean("fixedDateCreated", true);
        	editor.commit();
        }
	}
	
	/**
	 * Gives keytags that share a creation date unique ones
	 */
	public void dateCreatedFix(){
		DataOperations datao = DataOperations.sharedDataOperations();
		 
		datao.loadKeytags();
		ArrayList<Keytag> keytags = datao.keytags;
		
		// Keep track of which values we have seen
		JSONObject cardHash = new JSONObject();
		
	    int count = keytags.size();
	    // offset is shared across all tags, so each replacement is a minute later than the one
	    // before: of three tags sharing a date, the first keeps it, the second gets now, and the
	    // third gets now plus one minute.
	    int offset = 0;
	    for (int i = 0; i < count; i++) {
	        Keytag tag = keytags.get(i);
	        
	        // Shift by minutes until we find an unused value
	        while( cardHash.has(tag.date_created) ){
		        Calendar rightNow = Calendar.getInstance();
		        rightNow.add(Calendar.MINUTE, offset);
	        	java.sql.Date sqlDate = new java.sql.Date(rightNow.getTimeInMillis());
	        	String dateCreated = sqlDate.toString();
	        	dateCreated = dateCreated + " " + rightNow.get(Calendar.HOUR_OF_DAY) + ":" + rightNow.get(Calendar.MINUTE) + ":" + rightNow.get(Calendar.SECOND);
	        	tag.date_created = dateCreated;
	            tag.gridIndex = -1;
	        	offset++;
	        }
		
	        try {
				// The JSONObject serves as a set of seen dates; each tag's final value, original
				// or shifted, is recorded so later tags cannot reuse it.
				cardHash.put(tag.date_created, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    datao.saveKeytags();
	}
	
}
