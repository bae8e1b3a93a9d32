/*
 * Holds app-wide state for a loyalty-card wallet in one lazily created shared instance: the user's
 * keytags, a company directory, stored credentials, a lock code and references to whichever
 * screens are open. Each piece is saved to its own private file (tags, companies, credentials,
 * lock, t_and_c, syncDate, user_id) and read back by a matching load method. Network work runs in
 * AsyncTask subclasses that POST JSON in a form field named data, or GET the company list, then
 * update the shared state and call back into registered screens. A full sync runs the tag and
 * company requests side by side, and completedAllSyncing reports to the account screen only after
 * both completion flags are set.
 */
package com.fenletor.myechain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.encode.EncodeActivity;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataOperations extends NetworkHelper {
	/**
	 * Created by sharedDataOperations and set back to null by releaseDataOperations.
	 */
	public static DataOperations singleton = null;
	
	/**
	 * Must be assigned before any preference, file or network method runs, because they all call
	 * context and no constructor sets it.
	 */
	public Context context;
	
	/**
	 * Receives setUpButtons and dataoLoaded when companies finish loading, so it must be set
	 * before loadCompaniesFromDisk or loadCompaniesFromCSV.
	 */
	public BaseActivity indexActivity;
	public CompanyList companyListActivity;
	/**
	 * Set by loadCompaniesFromServer(CompanyList) just before the fetch starts.
	 */
	public CompanyList companyRespondTo;
	/**
	 * Static copy of the last company response body; onPostExecute parses this value, which is the
	 * same string doInBackground returned.
	 */
	private static String companiesResponse;
	public String flurryKey;
	
	/**
	 * Used as a map from a company id in decimal text to a Company object, not to JSON values. It
	 * is replaced wholesale by loadCompaniesFromDisk and by a company sync that returns at least
	 * one company.
	 */
	public JSONObject localCompanies = new JSONObject();
	public int delayFlurryOnce = 0;
	
	public TermsAndConditions tAndCActivity = null;
	public RXFamily rxfamilyActivity = null;
	public RXPet rxpetActivity = null;
	/**
	 * displayLock launches the lock screen from this activity, so it must be non-null whenever a
	 * lock is stored.
	 */
	public Activity currentActivity = null;
	public Account accountActivity = null;
	public AddTag addTagActivity = null;
	public CellFireTab cellFireTabActivity = null;
	public Deals dealsActivity = null;
	public EditTag editTagActivity = null;
	public LockInput lockInputActivity = null;
	public Register registerActivity = null;
	public SignIn signInActivity = null;
	public SocialMedia socialMediaActivity = null;
	public CaptureActivity captureActivity = null;
	public EncodeActivity encodeActivity = null;
	public LoyaltyCard loyaltyCardActivity = null;
	public Info infoActivity = null;
	public StoreLocator storeLocatorActivity = null;
	public HomePage homePageActivity = null;
	
	public boolean createAccount = false;
	public boolean isFreeVersion = false;
	
	/**
	 * The stored lock in encoded form (salt prefix plus Base64, trimmed). Null or empty means no
	 * lock, and displayLock then shows nothing.
	 */
	public String lock = null;
	
	public Company tempCompany = null;
	public Keytag selectedKeytag = null;
	public boolean captureTag = true;
	public String tempBarcode = null;
	public String tempBarcodeType = null;
	
	/**
	 * Credential fields. loadCredentials maps an empty stored password to null for all three, and
	 * checkForAccount treats an empty password as no account.
	 */
	public String pass = null;
	public String user = null;
	public String phone_id = null;
	public String user_id = null;
	
	public boolean agreedToLicense = false;
	public boolean hasAccount = false;
	
	/**
	 * Both flags must be true, and imagePaths empty, before completedAllSyncing runs; accountSync
	 * clears both first.
	 */
	public boolean completedCompanySync;
	public boolean completedTagSync;
	
	/**
	 * Server message kept from a failed tag sync and handed to the account screen as syncMessage.
	 */
	public String msg;
	public boolean syncSuccess;
		
	public Date lostFocusDate;
	
	/**
	 * Prefixed to every lock code before encoding. A stored lock only matches checkLock input
	 * encoded with the same prefix, so changing it invalidates saved locks.
	 */
	private final String salt = "0.4233108251";
	
	/**
	 * Mutated in place, never reassigned. saveKeytags writes it in list order, and the sync merge
	 * appends pet and family cards at the end.
	 */
	public final ArrayList<Keytag> keytags = new ArrayList<Keytag>();
	
	/**
	 * Builds the instance on first use; later calls return the same object until
	 * releaseDataOperations drops it.
	 */
	public static DataOperations sharedDataOperations() {
		if (singleton == null) {
			singleton = new DataOperations();
		}
		return singleton;
	}
	
	/**
	 * Clears screen references and drops the instance, so the next sharedDataOperations call
	 * starts with empty state. It dereferences singleton directly, so an instance must already
	 * exist.
	 */
	public static void releaseDataOperations() {
		singleton.lockInputActivity = null;
		singleton.registerActivity = null;
		singleton.signInActivity = null;
		singleton.socialMediaActivity = null;
		singleton.cellFireTabActivity = null;
		singleton.captureActivity = null;
		singleton.encodeActivity = null;
		singleton.infoActivity = null;
		singleton.storeLocatorActivity = null;
		singleton.homePageActivity = null;
		singleton.rxfamilyActivity = null;
		singleton.rxpetActivity = null;
		singleton = null;
	}
	
	public boolean freshInstall() {
		SharedPreferences persistentIndicesPref = context.getSharedPreferences("PersistenceIndices", Context.MODE_PRIVATE);
		// A missing key reads as true, so an install that never called setFreshInstall counts as
		// fresh.
		return persistentIndicesPref.getBoolean("freshInstall", true);
	}
	
	public void setFreshInstall(boolean isFreshInstall) {
		SharedPreferences persistentIndicesPref = context.getSharedPreferences("PersistenceIndices", Context.MODE_PRIVATE);
        SharedPreferences.Editor persistentIndices = persistentIndicesPref.edit();
       
        persistentIndices.putBoolean("freshInstall", isFreshInstall);
        // commit writes synchronously, so a following freshInstall call sees the new value.
        persistentIndices.commit();
	}
	
	public void displayLock()
	{
		// Opens the lock screen only when no lock screen is already registered and a non-empty
		// lock is stored; the result comes back with request code 0.
		if (lockInputActivity == null && lock != null && lock.length() > 0) {
			Intent intent = new Intent(currentActivity.getApplicationContext(), LockInput.class);
			intent.putExtra("verify", "verify");
			intent.putExtra("mode", "verify");
			currentActivity.startActivityForResult(intent, 0);
		}
	}
	
	/**
	 * Closes every registered screen that shows a tag. The two zxing activities get plain finish,
	 * while the app's own screens use customFinish.
	 */
	public void dismissViewTag() {
		if (editTagActivity != null) {
			editTagActivity.customFinish();
		}
		
		if (storeLocatorActivity != null) {
			storeLocatorActivity.customFinish();
		}
		
		if (homePageActivity != null) {
			homePageActivity.customFinish();
		}
		
		if (dealsActivity != null) {
			dealsActivity.customFinish();
		}
		
		if (socialMediaActivity != null) {
			socialMediaActivity.customFinish();
		}
		
		if (cellFireTabActivity != null) {
			cellFireTabActivity.customFinish();
		}
		
		if (infoActivity != null) {
			infoActivity.customFinish();
		}
		
		if (encodeActivity != null) {
			encodeActivity.finish();
		}
		
		if (loyaltyCardActivity != null) {
			loyaltyCardActivity.finish();
		}
	}
	
	/**
	 * Each CSV line becomes one Company with columns id, name, website, twitter, facebook,
	 * foursquare, phone, locator, photo, type and an optional date. Each line is stored in
	 * localCompanies under its id, then the whole set is saved. Each stream layer is closed
	 * separately so that one failing close does not skip the others.
	 */
	public void loadCompaniesFromCSV(InputStream csvFile) {
		if (csvFile != null) {
			InputStreamReader isReader = new InputStreamReader(csvFile);
			if (isReader != null) {
				BufferedReader reader = new BufferedReader(isReader);
				if (reader != null) {
					try {
						String line;
						while ((line = reader.readLine()) != null) {
							// keep empty columns as tokens for the tokenizer
							while (line.contains(",,")) {
								line = line.replace(",,", ", ,");
							}							
						    StringTokenizer tokenizer = new StringTokenizer(line.replace("\"", ""),",");
						    Company company = new Company();
						    // Every line needs a numeric first column and at least ten columns. A
						    // header or short line makes Integer.valueOf or nextElement throw an
						    // unchecked exception that the IOException handler does not catch.
						    String idString = tokenizer.nextElement().toString().trim();
						    company.id = Integer.valueOf(idString);
						    company.name = tokenizer.nextElement().toString();
						    company.website = tokenizer.nextElement().toString();
						    company.twitter = tokenizer.nextElement().toString();
						    company.facebook = tokenizer.nextElement().toString();
						    company.foursquare = tokenizer.nextElement().toString();
						    company.phone = tokenizer.nextElement().toString();
						    company.locator = tokenizer.nextElement().toString();
						    company.photo = tokenizer.nextElement().toString();
						    company.type = tokenizer.nextElement().toString();
						    // The eleventh column is optional; without it company.date keeps its
						    // default.
						    if (tokenizer.hasMoreElements()) {
							company.date = tokenizer.nextElement().toString();
						    }
						    try {
							String key = Integer.valueOf(company.id).toString();
							// Duplicate ids overwrite silently, so the last row with a given id
							// wins.
							localCompanies.put(key, company);
						    } catch (JSONException je) {
							je.printStackTrace();
						    }
						}
						// Persists before notifying screens, so a restart after this point reads
						// the companies file instead of reparsing the CSV.
						saveCompaniesToDisk(false);
						// Buttons are built here only on a fresh install.
						if (freshInstall()) {
							indexActivity.setUpButtons();
						}

						// dataoLoaded fires only if at least one row was parsed.
						if (localCompanies.length() > 0) {
							indexActivity.dataoLoaded();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						reader.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				try {
					isReader.close();
				} catch (IOException iso) {
					iso.printStackTrace();
				}
			}
			try {
				csvFile.close();
			} catch (IOException isf) {
				isf.printStackTrace();
			}
		}
	}
	
	/**
	 * An account exists when the password is non-empty and a user is present. The empty strings
	 * that clearCredentials leaves behind fail this test.
	 */
	public boolean checkForAccount()
	{
		return (pass != null && pass.length() > 0 && user != null);
	}
	
	/**
	 * Reads the lock file into lock, creating an empty file first so that openFileInput cannot
	 * fail on first run. An empty file yields an empty lock, which means no lock.
	 */
	public void loadLock()
	{
		try {
			File lockFile = context.getFileStreamPath("lock");
			if (!lockFile.exists()) {
				FileOutputStream fos = context.openFileOutput("lock", Context.MODE_PRIVATE);			
				try {
					fos.flush();
					fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			FileInputStream fis = context.openFileInput("lock");
			
			int count = 0;
			
			StringBuffer sBuffer = new StringBuffer();
			DataInputStream dataIO = new DataInputStream(fis);
			
			String strLine = null;
			try {
				// Lines are joined with "\n" between them but not after the last one, and the
				// result is trimmed below.
				while ((strLine = dataIO.readLine()) != null) {
					if (count > 0) {
						sBuffer.append("\n");
					}
					
					count++;
					sBuffer.append(strLine);
				}
				dataIO.close();
				fis.close();
				lock = sBuffer.toString().trim();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	/**
	 * Sets agreedToLicense only when the t_and_c file holds exactly "true" after trimming. A
	 * missing file or other content leaves the field as it was.
	 */
	public void loadAgreedToLicense()
	{
		try {
			FileInputStream fis;
			fis = context.openFileInput("t_and_c");
			
			int count = 0;
			
			StringBuffer sBuffer = new StringBuffer();
			DataInputStream dataIO = new DataInputStream(fis);
			
			String strLine = null;
			try {
				while ((strLine = dataIO.readLine()) != null) {
					if (count > 0) {
						sBuffer.append("\n");
					}
					
					count++;
					sBuffer.append(strLine);
				}
				dataIO.close();
				fis.close();
				
				String str = sBuffer.toString().trim();
				if (str.compareTo("true") == 0) {
					agreedToLicense = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	public boolean agreedToLicense()
	{
		// Once true, the answer is cached; while false, the file is read again on every call.
		if (agreedToLicense == false) {
			loadAgreedToLicense();	
		}
		return agreedToLicense;
	}
	
	public void setAgreedToLicense(boolean agreed)
	{
		// Only agreement is written. Passing false does nothing, and the field itself is not set
		// here, so agreedToLicense() picks up the new value from the file on its next call.
		if (agreed) {
			try {
				String saveString = "true";
				
				FileOutputStream fos = context.openFileOutput("t_and_c", Context.MODE_PRIVATE);
				
				try {
					fos.write(saveString.getBytes());
					fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
	        } catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			}
		}
	}
	
	/**
	 * Empties the tag's image file by overwriting it with zero bytes rather than deleting it. The
	 * file name is date_created if present, otherwise local_id.
	 */
	public void deleteImageForTag(Keytag keytag)
	{
		String filename = null;
		
		if (keytag.date_created != null) {
			filename = keytag.date_created;
		} else if (keytag.local_id != null) {
			filename = keytag.local_id;
		}
		
		try {
			String saveString = "";
			
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			
			try {
				fos.write(saveString.getBytes());
				fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
        } catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	/**
	 * Writes the drawable as PNG into a private file named by the caller. PNG is lossless, so the
	 * 90 quality hint has no effect.
	 */
	public void saveBarcodeImage(BitmapDrawable bitmapDrawable, String fileName) {
		try {
	        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	        
	    	Bitmap bitmap = bitmapDrawable.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
	
			try {
				fos.flush();
				fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
        } catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	/**
	 * Same encoding and storage as saveBarcodeImage, kept as a separate entry point for logos.
	 */
	public void saveCompanyLogo(BitmapDrawable bitmapDrawable, String fileName) {
		try {
	        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	        
	    	Bitmap bitmap = bitmapDrawable.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
	
			try {
				fos.flush();
				fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
        } catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	public void saveLastSyncDate(Date date)
	{
		long milliseconds = date.getTime();
		// java.sql.Date.toString gives yyyy-mm-dd in the default time zone, so only the day is
		// stored and the time of day is dropped.
		java.sql.Date sqlDate = new java.sql.Date(milliseconds);
		String saveString = sqlDate.toString();
		try {
	        FileOutputStream fos = context.openFileOutput("syncDate", Context.MODE_PRIVATE);
	        try {
	        	fos.write(saveString.getBytes());
	        	fos.close();
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        }
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored day with a trailing newline added by the read loop. Returns null if the
	 * file is missing or unreadable, for example before the first successful sync.
	 */
	public String loadLastSyncDate()
	{
		try {
			FileInputStream fis = context.openFileInput("syncDate");
			
			StringBuffer sBuffer = new StringBuffer();
			DataInputStream dataIO = new DataInputStream(fis);
			
			String strLine = null;
			try {
				while ((strLine = dataIO.readLine()) != null) {
					sBuffer.append(strLine + "\n");
				}

				dataIO.close();
				fis.close();

				return sBuffer.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Prepends salt and Base64-encodes the bytes. Base64.DEFAULT wraps lines and ends with a
	 * newline, which is why callers trim. For example, a 4-character code plus the 12-character
	 * salt is 16 bytes, which encodes to 24 characters plus a newline.
	 */
	public String encodeString(String input)
	{
		String result = null;
		input = salt + input;
		byte[] encodeMe = input.getBytes();
		result = new String (Base64.encode(encodeMe, Base64.DEFAULT));
		return result;
	}
	
	/**
	 * Encodes any non-empty code before storing it. An empty string is written as-is, giving an
	 * empty file that loadLock reads back as no lock.
	 */
	public void saveLock(String inputLock)
	{
		lock = inputLock;
		if(inputLock != null && inputLock.length() > 0) {
			lock = encodeString(inputLock);
		}
		
		lock = lock.trim();
		
		try {
	        FileOutputStream fos = context.openFileOutput("lock", Context.MODE_PRIVATE);
			try {
				fos.write(lock.getBytes());
				fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	public boolean checkLock(String inputPass)
	{
		String encodedString = encodeString(inputPass);
		// Encodes the candidate the same way as saveLock and compares the trimmed forms, so lock
		// must already be loaded or saved.
		return encodedString.trim().compareTo(lock.trim()) == 0;
	}
	
	/**
	 * Appends the tag, rewrites the whole tags file, then closes the add-tag, scanner and
	 * company-list screens that led here.
	 */
	public void addKeytag(Keytag tag)
	{
		keytags.add(tag);
		saveKeytags();
		
		if (addTagActivity != null) {
			addTagActivity.customFinish();
		}
		if (captureActivity != null) {
			captureActivity.customFinish();
		}
		if (companyListActivity != null) {
			companyListActivity.customFinish();
		}
	}
	
	public void removeKeytag(Keytag tag)
	{
		// Removes the first element equal to tag, then persists the shortened list.
		keytags.remove(tag);
		saveKeytags();
	}
	
	public void loadKeytags()
	{
		// Cleared first, so a missing or unreadable file leaves an empty list. If parsing stops
		// partway, the tags read before the error stay in the list.
		keytags.clear();
		try {
			FileInputStream fis = context.openFileInput("tags");
			
			StringBuffer sBuffer = new StringBuffer();
			DataInputStream dataIO = new DataInputStream(fis);
			
			String strLine = null;
			try {
				while ((strLine = dataIO.readLine()) != null) {
					sBuffer.append(strLine + "\n");
				}
				
				dataIO.close();
				fis.close();
				
				JSONArray archiveArray = new JSONArray(sBuffer.toString());
				int count = archiveArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject tag = archiveArray.getJSONObject(i);
					Keytag keytag = new Keytag();
					keytag.updateWithJSONObject(tag);
					keytags.add(keytag);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException je) {
				je.printStackTrace();
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the whole tags file from the in-memory list on every call; any IOException,
	 * including a failed open, is only logged.
	 */
	public void saveKeytags()
	{
		try {
			int count = keytags.size();
			JSONArray keyArray = new JSONArray();			
			for (int i = 0; i < count; i++) {
				Keytag tag = keytags.get(i);
				JSONObject json = tag.jsonRepresentation();
				keyArray.put(json);
			}
			FileOutputStream fos = context.openFileOutput("tags", Context.MODE_PRIVATE);
			fos.write(keyArray.toString().getBytes());
			fos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Expects the file to hold a JSON object with a user_id string; on any failure user_id keeps
	 * its current value.
	 */
	public void loadUserID()
	{
		try {
			FileInputStream fis = context.openFileInput("user_id");
			
			StringBuffer sBuffer = new StringBuffer();
			DataInputStream dataIO = new DataInputStream(fis);
			
			String strLine = null;
			try {
				while ((strLine = dataIO.readLine()) != null) {
					sBuffer.append(strLine + "\n");
				}
				
				dataIO.close();
				fis.close();
				
				JSONObject archiveObject = new JSONObject(sBuffer.toString());
				user_id = archiveObject.getString("user_id");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException je) {
				je.printStackTrace();
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	/**
	 * Stores the raw id both in the field and the file, then zero-pads only the in-memory field
	 * and writes two HTML cards showing it. For example, "42" is saved as "42" but shown as
	 * ME000042.
	 */
	public void saveUserID(String uid)
	{
		String filename = "user_id";
		
		try {
			JSONObject archiveObject = new JSONObject();
			user_id = uid;
			archiveObject.put("user_id", uid);
			
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(archiveObject.toString().getBytes());
			fos.close();
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// member id is shown with at least six digits
		while (user_id.length() < 6) {
			user_id = "0" + user_id;
		}
		
		// Family card: the member row uses the padded id, and the group value differs from the pet
		// card written below.
		String rxCardString = "<html><meta charset=\"UTF-8\" /><body style=\"background-color: transparent;\" text=\"#FFFFFF\"><style type=\"text/css\">body {font-family: \"CoolveticaRg-Regular\";}\\n\"</style><header class=\"entry-header\"><FONT SIZE=\"6\"><i>Present Digital Card For Prescription Discounts</i></FONT></header>" +
				"<div><table border=\"0\"><tr><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">Member:</FONT></p></td><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">ME" + user_id + "</FONT></p></td></tr>" +
				"<tr><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">Group:</FONT></p></td><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">MECRx1</FONT></p></td></tr>" +
				"<tr><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">BIN:</FONT></p></td><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">900020</FONT></p></td></tr>" +
				"<tr><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">PCN:</FONT></p></td><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">CLAIMNE</FONT></p></td></tr></table>" +
				"<p>10-80% OFF ALL FDA Approved Prescriptions</p>" +
				"<p><b>FAQ</b></br><ul><li>This discount card is 100% FREE</li>" +
				"<li>Use for your entire family; <b>PETS</b> too</li>" +
				"<li>Accepted at over 61,000 pharmacies nationwide</li>" +
				"<li>Present this to pharmacy - ask them to give you the cheaper of your insurance or your CardWallet discount card</ul></p>" +
				"<p><CENTER><FONT COLOR=\"7fc348\">Pharmacy Help Line: # 800-555-0100</font></CENTER></p>" +
				"<p><CENTER>This is NOT Insurance</CENTER></p></body></html>";
		
		try {
			File path = context.getFilesDir();
			// getFilesDir is the same directory openFileOutput uses, so these cards sit beside the
			// other private files.
			File file = new File(path + "/rxcard.html");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(rxCardString.getBytes());
			fos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// Pet card: the same layout as the family card, with its own group value and an extra note
		// about prescriptions for animals.
		rxCardString = "<html><meta charset=\"UTF-8\" /><body style=\"background-color: transparent;\" text=\"#FFFFFF\"><style type=\"text/css\">body {font-family: \"CoolveticaRg-Regular\";}\\n\"</style><header class=\"entry-header\"><FONT SIZE=\"6\"><i>Present Digital Card For Prescription Discounts</i></FONT></header>" +
				"<div><table border=\"0\"><tr><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">Member:</FONT></p></td><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">ME" + user_id + "</FONT></p></td></tr>" +
				"<tr><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">Group:</FONT></p></td><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">MECPETRx1</FONT></p></td></tr>" +
				"<tr><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">BIN:</FONT></p></td><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">900020</FONT></p></td></tr>" +
				"<tr><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">PCN:</FONT></p></td><td><p><FONT SIZE=\"5\" COLOR=\"7fc348\">CLAIMNE</FONT></p></td></tr></table>" +
				"<p>10-80% OFF ALL FDA Approved Prescriptions</p>" +
				"<p><b>FAQ</b></br><ul><li>This discount card is 100% FREE</li>" +
				"<li>Use for your entire family; <b>PETS</b> too</li>" +
				"<li>Accepted at over 61,000 pharmacies nationwide</li>" +
				"<li>Present this to pharmacy - ask them to give you the cheaper of your insurance or your CardWallet discount card</ul></p>" +
				"<p><CENTER><FONT COLOR=\"7fc348\">Pharmacy Help Line: # 800-555-0100</font></CENTER></p>" +
				"<p><CENTER>Please Note: For Pet use, simply have your vet write a prescription instead of dispensing at his office if possible. (<i>Not all pet medicines are carried at all pharmacies, you may want to call before bringing the pharmacy your pets prescription.</i>)</CENTER></p>" +
				"<p><CENTER>This is NOT Insurance</CENTER></p></body></html>";
		
		try {
			File path = context.getFilesDir();
			File file = new File(path + "/rxpetcard.html");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(rxCardString.getBytes());
			fos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public void loadCredentials()
	{
		try {
			FileInputStream fis = context.openFileInput("credentials");
			
			StringBuffer sBuffer = new StringBuffer();
			DataInputStream dataIO = new DataInputStream(fis);
			
			String strLine = null;
			try {
				while ((strLine = dataIO.readLine()) != null) {
					sBuffer.append(strLine + "\n");
				}
				dataIO.close();
				fis.close();
				
				// The password, user and phone_id keys must all be present; if a later key is
				// missing, the fields set before it keep their new values.
				JSONObject cred = new JSONObject(sBuffer.toString());
				pass = cred.getString("password");
				user = cred.getString("user");
				phone_id = cred.getString("phone_id");
				// An empty stored password, as written by clearCredentials, means signed out, so
				// all three fields become null.
				if (pass.length() == 0) {
					pass = null;
					user = null;
					phone_id = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException je) {
				je.printStackTrace();
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	/**
	 * Signs out by saving empty strings. In memory the fields stay empty strings, not null, until
	 * the next loadCredentials turns them into null.
	 */
	public void clearCredentials()
	{
		pass = "";
		user = "";
		phone_id = "";
		
		JSONObject cred = new JSONObject();
		try {
			cred.put("user", user);
			cred.put("password", pass);
			cred.put("phone_id", phone_id);
			saveCredentials(cred);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
	
	/**
	 * The input must contain user, password and phone_id; server responses passed here must carry
	 * all three. user and pass are assigned before phone_id is read, so a missing phone_id leaves
	 * them updated while the file stays unchanged.
	 */
	public void saveCredentials(JSONObject inCredentials)
	{
		try {
			String newuser = inCredentials.getString("user");
			String newpass = inCredentials.getString("password");
			user = newuser;
			pass = newpass;
			phone_id = inCredentials.getString("phone_id");
			JSONObject cred = new JSONObject();
			cred.put("user", newuser);
			cred.put("password", newpass);
			cred.put("phone_id", phone_id);
	        FileOutputStream fos = context.openFileOutput("credentials", Context.MODE_PRIVATE);
			fos.write(cred.toString().getBytes());
			fos.close();
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public Company getCompanyWithId(int id)
	{
		Company comp = null;
		String key = Integer.valueOf(id).toString();
		try {
			// JSONObject.get throws for a missing key; that is caught, so an unknown id returns
			// null.
			comp = (Company)localCompanies.get(key);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return comp;
	}
	
	/**
	 * Builds a company_icons/ asset path from the company's photo URL by removing any of four
	 * fixed logo-URL prefixes. A URL with another prefix is kept whole after company_icons/, and
	 * an unknown id returns an empty string.
	 */
	public String getImageForCompany(int id)
	{
		String key = Integer.valueOf(id).toString();
		String result = "";
		try {
			Company comp = (Company)localCompanies.get(key);
			result = comp.photo.replace("http://cardwallet.example/companylogos/", "");
			result = result.replace("https://cardwallet.example/companylogos/", "");
			result = result.replace("http://www.cardwallet.example/companylogos/", "");
			result = result.replace("https://www.cardwallet.example/companylogos/", "");
			result = "company_icons/" + result;
			
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return result;
	}
	
	public Company companyWithName(String name)
	{
		// Linear, case-sensitive exact match over all companies; with duplicate names, which one
		// is returned depends on key iteration order.
		Iterator<String> keysIterator = localCompanies.keys();
	    while (keysIterator.hasNext()) { 
	    	String key = keysIterator.next();
	    	try {
				Company comp = (Company)localCompanies.get(key);
				if (comp.name.compareTo(name) == 0) {
					return comp;
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
	    }
	    return null;
	}
	
	/**
	 * Rebuilds localCompanies from the companies file, using each entry's own id as its key. It
	 * falls back to the bundled InfoEntries.csv asset when the file is missing, unreadable,
	 * malformed or empty. The result is left in localCompanies and screens are notified through
	 * indexActivity; the method returns null on every path.
	 */
	public ArrayList<Company> loadCompaniesFromDisk()
	{
		localCompanies = new JSONObject();			
		try {
			FileInputStream fis = context.openFileInput("companies");
			
			StringBuffer sBuffer = new StringBuffer();
			DataInputStream dataIO = new DataInputStream(fis);
			
			String strLine = null;
			try {
				while ((strLine = dataIO.readLine()) != null) {
					sBuffer.append(strLine + "\n");
				}
				
				JSONArray compArray = new JSONArray(sBuffer.toString());
				int count = compArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject json = compArray.getJSONObject(i);
					Company newComp = new Company();
					
					newComp.updateEntryWithJSONObject(json);
					String newKey = Integer.valueOf(newComp.id).toString();
					localCompanies.put(newKey, newComp);
				}
				dataIO.close();
				fis.close();
				// An empty saved array also falls back to the CSV, so a first sync that stored
				// nothing still seeds the directory.
				if (localCompanies.length() > 0) {
					indexActivity.dataoLoaded();
				} else {
					try {
						InputStream csvFile = indexActivity.getAssets().open("InfoEntries.csv", AssetManager.ACCESS_BUFFER);
						loadCompaniesFromCSV(csvFile);
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The input is closed before falling back, since the normal close above was
				// skipped by the exception.
				try {
					fis.close();
					InputStream csvFile = indexActivity.getAssets().open("InfoEntries.csv", AssetManager.ACCESS_BUFFER);
					loadCompaniesFromCSV(csvFile);
				} catch (IOException e1) {
					e.printStackTrace();
				}	
			} catch (JSONException je) {
				je.printStackTrace();
				try {
					fis.close();
					InputStream csvFile = indexActivity.getAssets().open("InfoEntries.csv", AssetManager.ACCESS_BUFFER);
					loadCompaniesFromCSV(csvFile);
				} catch (IOException e1) {
					je.printStackTrace();
				}	
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			try {
				InputStream csvFile = indexActivity.getAssets().open("InfoEntries.csv", AssetManager.ACCESS_BUFFER);
				loadCompaniesFromCSV(csvFile);
			} catch (IOException e1) {
				fnfe.printStackTrace();
			}	
		}
		return null;
	}
	
	/**
	 * Photo URLs of companies that were new in the last company sync. A sync counts as finished
	 * only while this is empty, and completedIconDownloading clears it after the downloads.
	 */
	ArrayList<String> imagePaths = new ArrayList<String>();
	
	public void saveCompaniesToDisk(boolean sendNotice)
	{
		// Writes companies as a plain array with no map keys; loadCompaniesFromDisk rebuilds the
		// keys from each company's id.
		JSONArray jArray = new JSONArray();
		Iterator<String> keysIterator = localCompanies.keys();
	    while (keysIterator.hasNext()) { 
	    	String key = keysIterator.next();
	    	try {
	    		Company company = (Company)localCompanies.get(key);
	    		jArray.put(company.jsonRepresentation());
			} catch (JSONException je) {
				je.printStackTrace();
			}
	    }
	    
	    try {
	        FileOutputStream fos = context.openFileOutput("companies", Context.MODE_PRIVATE);
	        try {
	        	fos.write(jArray.toString().getBytes());
	        	fos.close();
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        }
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
	}
	
	public void loadCompaniesFromServer(CompanyList respondTo) {
		// Remembers the screen to answer before starting the same fetch as the no-argument form.
		companyRespondTo = respondTo;
		loadCompaniesFromServer();
	}
	
	public void accountSync()
	{
		// Both flags are cleared before either request starts, so completion needs a fresh
		// callback from each; the tag and company requests run at the same time.
		completedCompanySync = false;
		completedTagSync = false;
		syncData();
		loadCompaniesFromServer();
	}
	
	/**
	 * Downloads each given URL in turn on a background thread through IconHelper. onPostExecute
	 * runs on the UI thread and ends the icon phase of a sync.
	 */
	class AGrabImages extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... strings) {
			// Logs the array reference, not its contents; the per-item log below shows each URL.
			Log.d("DataOperations", "grabbing images " + strings);   
			
			for (String string : strings) {
				Log.d("DataOperations", "grabbing image " + string);
				IconHelper ih = new IconHelper();
				ih.getIconFromURL(string);
			}
			return null;
		}
		
		protected void onPostExecute(String string) {
			Log.d("DataOperations", "string from onPostExecute " + string);
			completedIconDownloading();
		}
	}
	
	/**
	 * Posts the stored user, password and phone_id to the account endpoint and routes the answer
	 * to the account screen. A network failure marks the company sync as complete so that a
	 * waiting sync is not left open.
	 */
	class AVerifyAccount extends AsyncTask<JSONObject, String, String> {
		@Override
		protected String doInBackground(JSONObject... data) {
							
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpPost postRequest = new HttpPost("https://www.cardwallet.example/apiloyalty/device/account");
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>(1);
				params.add(new BasicNameValuePair("data", data[0].toString()));
				postRequest.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(postRequest);
				Log.d("DataOperations", "response " + response);
				InputStream in = response.getEntity().getContent();
				String s = readStream(in);
	            in.close();
	            return s;
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
				completedCompanySync();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
				completedCompanySync();
	        } catch (IOException e) {
	            e.printStackTrace();
				completedCompanySync();
	        }
			return null;
		}
		
		protected void onPostExecute(String result) {
		 	// A null result, after a network failure, does nothing here. A false or missing
		 	// authenticated flag clears stored credentials, but only when an account screen is
		 	// registered.
		 	if (result != null) {
		 		try {
					Log.d("DataOperations", "Progress result " + result);
					JSONObject json = new JSONObject(result);
					if (json.has("authenticated")) {
						boolean authenticated = json.getBoolean("authenticated");
						if (authenticated) {
							if (accountActivity != null) {
								accountActivity.dataoLoadAccount();
							}
						} else {
							if (accountActivity != null) {
								accountActivity.accountFailure();
								clearCredentials();
							}
						}
					} else {
						if (accountActivity != null) {
							accountActivity.accountFailure();
							clearCredentials();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void loadCompaniesFromServer()
	{
		// Runs the company download off the UI thread; its onPostExecute replaces localCompanies
		// and finishes the company half of a sync.
		new ASyncCompaniesTask().execute(new JSONObject());
	}
	
	/**
	 * Called when the tag request ends, whether it succeeded or failed. For example, if companies
	 * finished earlier with no icons queued, this call is the one that triggers
	 * completedAllSyncing.
	 */
	public void completedTagSync()
	{
		completedTagSync = true;
		if (completedCompanySync && completedTagSync && imagePaths.size() == 0) {
			completedAllSyncing();
		}
	}
	
	/**
	 * Posts every tag except RX cards, together with the credentials, to the sync endpoint. The
	 * response later replaces the local tag list.
	 */
	public void syncData()
	{
		JSONObject myPost = new JSONObject();
		int count = keytags.size();			
		try {
	
			JSONArray keyArray = new JSONArray();			
			for (int i = 0; i < count; i++) {
				Keytag tag = keytags.get(i);
				
				if (!tag.isRXCard) {
					JSONObject json = tag.jsonRepresentationForServer();
					keyArray.put(json);
					// This is added after the object is put into the array, but the array holds
					// the same object, so the field is still sent.
					json.put("local_date_created", tag.date_created);
				}
			}
			myPost.put("password", pass);
			myPost.put("user", user);
			
			myPost.put("tags", keyArray);
			// A fixed literal is sent here instead of the stored phone_id, as is also done in
			// signIn.
			myPost.put("phone_id", "DummyValue");
			new ASyncTagsTask().execute(myPost);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same gate as completedTagSync: both flags must be set and no icon downloads may be pending.
	 */
	public void completedCompanySync()
	{
		completedCompanySync = true;
		
		if (completedCompanySync && completedTagSync && imagePaths.size() == 0) {
			completedAllSyncing();
		}
	}
	
	/**
	 * Runs after downloads finish, so it checks only the two flags before reporting, then clears
	 * the queue so later completion checks are not blocked.
	 */
	public void completedIconDownloading()
	{
		if (completedCompanySync && completedTagSync) {
			completedAllSyncing();
		}
		imagePaths.clear();
	}
	
	/**
	 * Reports only to a registered account screen. The sync day is saved only on success; on
	 * failure the server message is passed along instead.
	 */
	public void completedAllSyncing()
	{
		if (accountActivity != null) {
			if (syncSuccess) {
				saveLastSyncDate(new Date());
				accountActivity.syncComplete(true);
			} else {
				accountActivity.syncMessage = msg;
				accountActivity.syncComplete(false);
			}
		}
	}
	
	public void createNewAccount(JSONObject account)
	{		
		try {
			// Copies the input through a string round trip, so the caller's object is not
			// modified. Each registration then gets a new random phone_id.
			JSONObject myPost = new JSONObject(account.toString());
			myPost.put("phone_id",  UUID.randomUUID().toString());
			myPost.put("platform", "ANDROID");
			new ARegisterTask().execute(myPost);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Posts the registration and, on success, stores the credentials from the response and moves
	 * to the account screen. It registers an https scheme on port 443 that uses Android's SSL
	 * socket factory with a 2000 ms handshake timeout and a session cache.
	 */
	class ARegisterTask extends AsyncTask<JSONObject, String, String> {
		@Override
		protected String doInBackground(JSONObject... data) {
	        DefaultHttpClient httpClient = new DefaultHttpClient();   
	        SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
	        registry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(2000, new SSLSessionCache(context)), 443));
			HttpPost postRequest = new HttpPost("https://www.cardwallet.example/apiloyalty/account/add");
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>(1);
				params.add(new BasicNameValuePair("data", data[0].toString()));
				Log.d("DataOperations", "post request"); 
				postRequest.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(postRequest);
				Log.d("DataOperations", "response " + response);
				InputStream in = response.getEntity().getContent();
				String s = readStream(in);
	            in.close();
	            return s;
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
			return null;
		}
		
		protected void onPostExecute(String result) {
			// The uid is saved whenever it is present, even if registration failed. On success the
			// response itself must carry user, password and phone_id for saveCredentials.
			if (result != null) {
		 		try {
					Log.d("DataOperations", "Progress result received");
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
						if (json.has("uid")) {
							user_id = (String)json.get("uid");
							saveUserID(user_id);
						}
						if (json.getBoolean("success")) {
							saveCredentials(json);
							if (registerActivity != null) {
								registerActivity.customFinish();
							}
							if (accountActivity != null) {
								Runnable runnable = new Runnable() {
					                @Override
					            	public void run() {
					        			accountActivity.loadAccount();
					                }
					            };
								accountActivity.runOnUiThread(runnable);
							}
						} else if (registerActivity != null) {
							// getString throws if msg is absent; that is caught below, and the
							// register screen is then not told that registration failed.
							registerActivity.message = json.getString("msg");
							registerActivity.registrationFailed();
						}
					} else {
						if (registerActivity != null) {
							registerActivity.message = json.getString("msg");
							registerActivity.registrationFailed();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void signIn(JSONObject credentials)
	{
		// The email is sent as the user field, next to a fixed phone_id and the platform tag.
		JSONObject myPost = new JSONObject();
		try {
			myPost.put("user", credentials.get("email"));
			myPost.put("password", credentials.get("password"));
			myPost.put("phone_id", "DummyValue");
			myPost.put("platform", "ANDROID");
			new ASignInTask().execute(myPost);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	public void verifyAccount()
	{
		// Cleared here and not set to true anywhere in this class. Without a stored user and
		// password, the account screen is sent to sign-in instead of making a request.
		hasAccount = false;
		
		if (pass == null || user == null) {
			if (accountActivity != null) {
				accountActivity.dataoLoadSignin();
			}
		} else {
			try {
				JSONObject getData = new JSONObject();
				getData.put("user", user);
				getData.put("password", pass);
				getData.put("phone_id", phone_id);
				new AVerifyAccount().execute(getData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts the sign-in data and, on authentication, stores the credentials from the response.
	 * Each network failure sets a distinct message on the sign-in screen and reports failure.
	 */
	class ASignInTask extends AsyncTask<JSONObject, String, String> {
		@Override
		protected String doInBackground(JSONObject... data) {
	        DefaultHttpClient httpClient = new DefaultHttpClient();   
	        SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
	        registry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(2000, new SSLSessionCache(context)), 443));
			HttpPost postRequest = new HttpPost("https://www.cardwallet.example/apiloyalty/device/register");
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>(1);
				params.add(new BasicNameValuePair("data", data[0].toString()));
				Log.d("DataOperations", "post request"); 
				postRequest.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(postRequest);
				Log.d("DataOperations", "response " + response);
				InputStream in = response.getEntity().getContent();
				String s = readStream(in);
	            in.close();
	            Log.d("DataOperations", "syncData finished readstream");
	            return s;
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	    		if (signInActivity != null) {
	    			signInActivity.message = "client protocol exception";
	    			signInActivity.signInFailed();
	    		}
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	    		if (signInActivity != null) {
	    			signInActivity.message = "unsupported encoding exception";
	    			signInActivity.signInFailed();
	    		}
	        } catch (IOException e) {
	            e.printStackTrace();
	    		if (signInActivity != null) {
	    			signInActivity.message = "io exception exception";
	    			signInActivity.signInFailed();
	    		}
	        }
			return null;
		}
		
		protected void onPostExecute(String result) {
		 	if (result != null) {
		 		try {
					Log.d("DataOperations", "Progress result received");
					JSONObject json = new JSONObject(result);
					// A response without authenticated is ignored, so neither screen hears back.
					if (json.has("authenticated")) {
						if (json.has("uid")) {
							user_id = (String)json.get("uid");
							saveUserID(user_id);
						}
						boolean authenticated = json.getBoolean("authenticated");
						if (authenticated) {
							saveCredentials(json);
							if (signInActivity != null) {
								signInActivity.customFinish();
							}
							if (accountActivity != null) {
								accountActivity.loadAccount();
							}
						} else {
							if (signInActivity != null) {
								signInActivity.message = json.getString("msg");
								signInActivity.signInFailed();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends local tags to the sync endpoint and replaces the local list with the server's. Every
	 * exit path calls completedTagSync, either in the catch blocks here or in onPostExecute.
	 */
	class ASyncTagsTask extends AsyncTask<JSONObject, String, String> {
		@Override
		protected String doInBackground(JSONObject... data) {
			DefaultHttpClient httpClient = new DefaultHttpClient();   
	        SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
	        registry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(2000, new SSLSessionCache(context)), 443));
			HttpPost postRequest = new HttpPost("https://www.cardwallet.example/apiloyalty/sync/all");
	        try {
				List<NameValuePair> params = new ArrayList<NameValuePair>(1);
				String jsonString = data[0].toString();
				params.add(new BasicNameValuePair("data", jsonString));
				Log.d("DataOperations", "post request"); 
				postRequest.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpClient.execute(postRequest);
				Log.d("DataOperations", "response " + response);
				InputStream in = response.getEntity().getContent();
				String s = readStream(in);
	            in.close();
	            return s;
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
				completedTagSync();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
				completedTagSync();
	        } catch (IOException e) {
	            e.printStackTrace();
				completedTagSync();
	        }
			return null;
		}
		
		protected void onPostExecute(String result)  {
		 	if (result != null) {
		 		try {
					Log.d("DataOperations", "Progress result " + result);
					JSONObject json = new JSONObject(result);
					
					// copy of the local tags before they are replaced by the server's
					ArrayList<Keytag> localCopy = new ArrayList<Keytag>(keytags);
					
					if (json.has("tags")) {
						JSONArray tags = json.getJSONArray("tags");
						
						Keytag famTag = null;
						Keytag petTag = null;
						
						int count = keytags.size();
						for (int i = 0; i < count; i++) {
							Keytag tag = keytags.get(i);
							if (tag.isPetCard) {
								petTag = tag;
							}
							if (tag.isFamCard) {
								famTag = tag;
							}
						}
						
						count = tags.length();
						keytags.clear();
						for (int i = 0; i < count; i++) {
							JSONObject jo = tags.getJSONObject(i);
							Keytag tag = new Keytag();
							tag.updateWithJSONObjectFromServer(jo);
							int localCount = localCopy.size();
							for (int j = 0; j < localCount; j++) {
								Keytag localTag = localCopy.get(j);
								if (localTag.date_created != null) {
									if (localTag.date_created.compareTo(tag.date_created) == 0) {
										tag.local_phone = localTag.local_phone;
										tag.gridIndex = localTag.gridIndex;
									}
								}
							}
							keytags.add(tag);
						}
						if (petTag != null) {
							keytags.add(petTag);
						}
						if (famTag != null) {
							keytags.add(famTag);
						}
						saveKeytags();
					}
					// If success is missing or false, msg must be present. Otherwise getString
					// throws, syncSuccess keeps its previous value, and the catch still ends the
					// tag sync.
					if (json.has("success")) {
						if (json.getBoolean("success")) {
							syncSuccess = true;
						} else {
							msg = json.getString("msg");
							syncSuccess = false;
						}
					} else {
						msg = json.getString("msg");
						syncSuccess = false;
					}
					if (json.has("uid")) {
						user_id = (String)json.get("uid");
						saveUserID(user_id);
					}
					// A null result skips this block; the catch blocks in doInBackground have
					// already ended the tag sync in that case.
					completedTagSync();
				} catch (JSONException e) {
					e.printStackTrace();
					completedTagSync();
				}
			} 
		}
	}
	
	/**
	 * Downloads the company list, rebuilds the directory, queues logo downloads for companies not
	 * seen before and marks the company half of a sync complete.
	 */
	class ASyncCompaniesTask extends AsyncTask<JSONObject, String, String> {
		@Override
		protected String doInBackground(JSONObject... data) {								
			DefaultHttpClient httpClient = new DefaultHttpClient();   
	        SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
	        registry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(2000, new SSLSessionCache(context)), 443));
			HttpGet getRequest = new HttpGet("https://www.cardwallet.example/apiloyalty/companies");
	        try {
				// Cleared before the request so that completion depends on this response.
				completedCompanySync = false;
				HttpResponse response = httpClient.execute(getRequest);
				Log.d("DataOperations", "response " + response);
				InputStream in = response.getEntity().getContent();
				companiesResponse = readStream(in);
	            in.close();
	            return companiesResponse;
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
		 		completedCompanySync();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
		 		completedCompanySync();
	        } catch (IOException e) {
	            e.printStackTrace();
		 		completedCompanySync();
	        }
			return null;
		}
		
		/**
		 * Only companies whose id is not yet in localCompanies have their photos queued. For
		 * example, with local ids 1 and 2 and server ids 1, 2 and 5, only company 5's photo is
		 * queued. completedCompanySync then waits, because imagePaths is not empty, until
		 * AGrabImages finishes and calls completedIconDownloading.
		 */
		protected void onPostExecute(String result) {
		 	try {
				if (result != null) {
					JSONObject newCompanies = new JSONObject();
					imagePaths = new ArrayList<String>();
					Log.d("DataOperations", "Progress result " + result);
					JSONObject json = new JSONObject(result);
					JSONArray compArray = new JSONObject(companiesResponse).getJSONArray("companies");
					int count = compArray.length();
					for (int i = 0; i < count; i++) {
						JSONObject compObj = compArray.getJSONObject(i);
						Company comp = new Company();
						comp.updateEntryWithJSONObject(compObj);
						// Uses the same decimal-text key form as Integer.valueOf(id).toString()
						// elsewhere, so lookups match.
						String newKey = "" + comp.id;
				 		if (!localCompanies.has(newKey)) {
							imagePaths.add(comp.photo);
				 		}
						newCompanies.put(newKey, comp);
					}
					count = imagePaths.size();
					String[] strings = new String[count];
					for (int i = 0; i < count; i++) {
						strings[i] = imagePaths.get(i);
					}
					// An empty companies array leaves the existing directory and file unchanged.
					if (newCompanies.length() > 0) {
						localCompanies = newCompanies;
						new AGrabImages().execute(strings);
						saveCompaniesToDisk(true);
					}
					// Reloads tags from disk; every in-class change to keytags is saved at once,
					// so nothing in memory is lost.
					loadKeytags();
					completedCompanySync();	
				}
			} catch (JSONException e) {
				e.printStackTrace();
				completedCompanySync();	
			}
		}
	}

}
