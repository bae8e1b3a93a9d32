/*
 * Holds one company record read from a JSON object, writes it back to JSON, and orders companies
 * by name. Reading and writing use the same keys, but only the last path segment of photo is kept.
 */
package com.fenletor.myechain;

import org.json.JSONException;
import org.json.JSONObject;

public class Company implements Comparable {
    public int id;
    public String name;
    public String website;
    public String twitter;
    public String facebook;
    public String foursquare;
    public String phone;
    public String locator;
    public String photo;
    public String type;
    public String date;
    
    public JSONObject jsonDebug;
    
    /**
     * Fields are read in order, and the first missing key (or an id that is not a number) stops
     * the rest. Fields read before it take new values while later ones keep their old values. A
     * photo of "img/logos/42.png" is stored as "42.png", and one with no slash is kept as is.
     */
    public void updateEntryWithJSONObject(JSONObject j) {
        jsonDebug = j;
        
        try {
            id = j.getInt("id");
            name = j.getString("name");
            website = j.getString("website");
            twitter = j.getString("twitter");
            facebook = j.getString("facebook");
            foursquare = j.getString("foursquare");
            phone = j.getString("phone");
            locator = j.getString("locator");
            
            photo = j.getString("photo");
            int index = photo.lastIndexOf("/");
            
            if (index > -1) {
                photo = photo.substring(index + 1, photo.length());
            }
            
            type = j.getString("type");
            
            date = j.getString("date");
            
        } catch (JSONException e) { e.printStackTrace(); } 
        
    }
    
    /**
     * org.json drops a key whose value is null, so null fields are left out of the result.
     */
    public JSONObject jsonRepresentation() {
        JSONObject j = new JSONObject();
        
        try {
            j.put("id", id);
            j.put("name", name);
            j.put("website", website);
            j.put("twitter", twitter);
            j.put("facebook", facebook);
            j.put("foursquare", foursquare);
            j.put("phone", phone);
            j.put("locator", locator);
            j.put("photo", photo);
            j.put("type", type);
            j.put("date", date);
        } catch (JSONException e) { e.printStackTrace(); } 
        
        return j;
    }
    
    /**
     * Orders by name, case-sensitive, and both names must be non-null. An object of any other
     * class, subclasses included, compares as 0.
     */
    public int compareTo(Object o) {
        int i = 0;
        if (o.getClass().equals(this.getClass())) {
            
            final Company comp = (Company)o;
            
            i = name.compareTo(comp.name);
        }
        
        return i;
    }
    
}
