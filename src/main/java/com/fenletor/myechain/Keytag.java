/*
 * Holds one saved card and converts it to and from two JSON formats. The local format is written
 * by jsonRepresentation and read by updateWithJSONObject. The server format is read by
 * updateWithJSONObjectFromServer and written by jsonRepresentationForServer. The formats differ in
 * key names: the company id is companyId locally, but company on server input and id on server
 * output. code_type keeps the barcode format as read and zxing_type is derived from it, while both
 * writers emit the format converted back from zxing_type. Both readers leave fields unchanged for
 * absent keys and fall back to the company name when no local name is set.
 */
package com.fenletor.myechain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Keytag {
	public String info;
	public String barcode;
	public String code_type;
	public String zxing_type;
	public String local_name;
	public String companyName;
	public String local_id;
	public int companyId;
	public String date_created;
	public String local_date_created;
	public String local_phone;
	public String last_mod;
	public String photo;
	public String server_id;
	/**
	 * -1 means no grid position; the server reader resets it to -1 unless local_notes is given.
	 */
	public int gridIndex = -1;
	public boolean isRXCard;
	public boolean isPetCard;
	public boolean isFamCard;
	public int is_loyalty;

	/**
	 * Underscores become hyphens first, so EAN_13 and EAN-13 both give EAN_13. Matching is
	 * case-sensitive: pdf417 maps to PDF_417, but PDF417 gives none, as does any unlisted name.
	 * The input must be non-null.
	 */
	public String translateToZxingCode(String zbarCode) {
		String tr = "none";

		String s = zbarCode.replace("_", "-");

		if (s.equals("EAN-13")) tr = "EAN_13";
		else if (s.equals("EAN-8")) tr = "EAN_8";
		else if (s.equals("UPC-A")) tr = "UPC_A";
		else if (s.equals("UPC-E")) tr = "UPC_E";
		else if (s.equals("CODE-39")) tr = "CODE_39";
		else if (s.equals("CODE-128")) tr = "CODE_128";
		else if (s.equals("pdf417")) tr = "PDF_417";
		return tr;
	}

	/**
	 * Inverse of translateToZxingCode; a null or unlisted name gives none. For the seven listed
	 * formats the round trip gives the hyphenated name, e.g. CODE_128 to CODE-128.
	 */
	public String translateToZbarCode(String zxingCode) {
		String tr = "none";
		if (zxingCode != null) {
			String s = zxingCode.replace("-", "_");

			if 	(s.equals("EAN_13")) tr = "EAN-13";
			else if (s.equals("EAN_8")) tr = "EAN-8";
			else if (s.equals("UPC_A")) tr = "UPC-A";
			else if (s.equals("UPC_E")) tr = "UPC-E";
			else if (s.equals("CODE_39")) tr = "CODE-39";
			else if (s.equals("CODE_128")) tr = "CODE-128";
			else if (s.equals("PDF_417")) tr = "pdf417";
		}
		return tr;
	}

	/**
	 * A JSONException stops reading at the failing key: fields read before it keep their new
	 * values, and later ones are not read.
	 */
	public void updateWithJSONObject(JSONObject json) {
		try {
			// isNull is true for both a missing key and a JSON null, so either leaves local_name
			// as it was.
			if (!json.isNull("local_name")) this.local_name = (String) json.get("local_name");
			if (json.has("companyName")) this.companyName = (String) json.get("companyName");
			if (json.has("barcode")) {
				// NUL characters are removed from the barcode, e.g. 123 followed by a NUL becomes
				// 123.
				this.barcode = json.getString("barcode").replaceAll("\0", "");
			}
			// Read after local_name, so info wins when both are present; jsonRepresentation writes
			// info as local_name or companyName.
			if (json.has("info")) this.local_name = (String) json.get("info");
			if (!json.isNull("local_id")) this.local_id = (String) json.get("local_id");
			if (json.has("code_type")) {
				this.code_type = (String) json.get("code_type");
				this.zxing_type = translateToZxingCode(this.code_type);
			}
			if (json.has("companyId")) this.companyId = json.getInt("companyId");
			if (json.has("date_created")) this.date_created = (String) json.get("date_created");
			if (json.has("local_date_created")) this.local_date_created = (String) json.get("local_date_created");
			if (!json.isNull("local_phone")) this.local_phone = (String) json.get("local_phone");
			if (json.has("last_mod")) this.last_mod = (String) json.get("last_mod");
			if (json.has("server_id")) this.server_id = (String) json.get("server_id");
			if (json.has("photo")) this.photo = (String) json.get("photo");
			if (json.has("gridIndex")) this.gridIndex = json.getInt("gridIndex");
			if (json.has("isRXCard")) this.isRXCard = json.getBoolean("isRXCard");
			if (json.has("isPetCard")) this.isPetCard = json.getBoolean("isPetCard");
			if (json.has("isFamCard")) this.isFamCard = json.getBoolean("isFamCard");
			if (json.has("is_loyalty")) this.is_loyalty = json.getInt("is_loyalty");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even after a JSONException, so a card with no name shows its company name.
		if (this.local_name == null || this.local_name.length() == 0) {
			this.local_name = this.companyName;
		}
	}

	/**
	 * Reads the server format: the company name comes from name, the company id from company and
	 * the grid index from local_notes.
	 */
	public void updateWithJSONObjectFromServer(JSONObject json) {
		try {
			if (!json.isNull("local_id")) this.local_id = json.getString("local_id");
			if (json.has("server_id")) this.server_id = (String) json.get("server_id");
			if (json.has("name")) this.companyName = (String) json.get("name");
			// The server sends the company id as a string. A null or non-numeric value gives -1, the
			// id of a keytag without a company.
			if (json.has("company")) this.companyId = json.optInt("company", -1);
			if (json.has("last_mod")) this.last_mod = (String) json.get("last_mod");
			if (json.has("barcode")) {
				this.barcode = json.getString("barcode").replaceAll("\0", "");
			}
			if (!json.isNull("local_name")) this.local_name = (String) json.get("local_name");
			// date_created falls back to last_mod, then to the current time as Date.toString().
			if (!json.isNull("date_created")) this.date_created = (String) json.get("date_created");
			else if (!json.isNull("last_mod")) this.date_created = json.getString("last_mod");
			else {
				Date date = new Date();
				this.date_created = date.toString();
			}
			// A server photo replaces the current one only when this keytag already has a photo
			// and a positive company id.
			if (!json.isNull("photo") && this.photo != null && this.companyId > 0) this.photo = (String) json.get("photo");
			if (json.has("info")) this.local_name = (String) json.get("info");
			if (!json.isNull("local_phone")) this.local_phone = (String) json.get("local_phone");
			if (json.has("code_type")) {
				this.code_type = (String) json.get("code_type");
				this.zxing_type = translateToZxingCode(this.code_type);
			}
			// Reset first so a server object without local_notes clears an earlier grid position.
			this.gridIndex = -1;
			if (!json.isNull("local_notes")) this.gridIndex = json.getInt("local_notes");
			if (json.has("isRXCard")) this.isRXCard = json.getBoolean("isRXCard");
			if (json.has("isPetCard")) this.isPetCard = json.getBoolean("isPetCard");
			if (json.has("isFamCard")) this.isFamCard = json.getBoolean("isFamCard");
			if (json.has("is_loyalty")) this.is_loyalty = json.getInt("is_loyalty");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (this.local_name == null || this.local_name.length() == 0) {
			this.local_name = this.companyName;
		}
	}

	/**
	 * Writes the local format. With org.json, put with a null value removes the key, so null
	 * fields are left out and the reader then keeps the old values for them.
	 */
	public JSONObject jsonRepresentation() {
		JSONObject json = new JSONObject();

		try {
			json.put("local_name", this.local_name);
			json.put("companyName", this.companyName);
			json.put("barcode", this.barcode);
			if (this.local_name != null) json.put("info", this.local_name);
			else json.put("info", this.companyName);
			json.put("local_id", this.local_id);
			// Converted back from zxing_type; a null zxing_type writes none.
			json.put("code_type", translateToZbarCode(this.zxing_type));
			json.put("companyId", this.companyId);
			json.put("date_created", this.date_created);
			json.put("local_date_created", this.local_date_created);
			json.put("local_phone", this.local_phone);
			json.put("last_mod", this.last_mod);
			json.put("server_id", this.server_id);
			json.put("photo", this.photo);
			json.put("gridIndex", this.gridIndex);
			json.put("isRXCard", this.isRXCard);
			json.put("isPetCard", this.isPetCard);
			json.put("isFamCard", this.isFamCard);
			json.put("is_loyalty", this.is_loyalty);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Writes the server format: the company id goes out as id, and the name goes out under both
	 * company and name. local_id, gridIndex and is_loyalty are not sent.
	 */
	public JSONObject jsonRepresentationForServer() {
		JSONObject json = new JSONObject();

		try {
			json.put("code_type", translateToZbarCode(this.zxing_type));
			json.put("local_date_created", this.local_date_created);
			json.put("id", this.companyId);
			if (this.local_name != null) json.put("info", this.local_name);
			else json.put("info", this.companyName);
			json.put("company", this.companyName);
			json.put("name", this.companyName);
			json.put("barcode", this.barcode);
			json.put("date_created", this.date_created);
			// The phone is URL-encoded, e.g. 555 1234 becomes 555+1234; a null phone is sent as an
			// empty string, so the key is always present.
			if (this.local_phone != null) json.put("local_phone", URLEncoder.encode(this.local_phone, "UTF-8"));
			else json.put("local_phone", "");
			json.put("last_mod", this.last_mod);
			json.put("server_id", this.server_id);
			json.put("photo", this.photo);
			json.put("isRXCard", this.isRXCard);
			json.put("isPetCard", this.isPetCard);
			json.put("isFamCard", this.isFamCard);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return json;
	}

}
