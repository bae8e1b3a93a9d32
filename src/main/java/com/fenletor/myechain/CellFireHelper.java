/*
 * Maps the app's own merchant ids to cellfire ids and builds a page URL from a barcode and that
 * id. The constructor fills the map once per instance. Every lookup turns the int merchant id into
 * its decimal string, because the keys are stored as strings. A merchant missing from the map gets
 * id 0, and that 0 still goes into the URL.
 */
package com.fenletor.myechain;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFireHelper {
    /**
     * Keys are merchant ids as decimal strings and values are ints. Several keys share a value
     * ("298" and "1049" both give 505, "400" and "1014" both give 508), so the map cannot be
     * inverted.
     */
    public JSONObject merchantIdToCellfireId = new JSONObject();
    
    public CellFireHelper() {
        super();
        
        try {
            merchantIdToCellfireId.put("298", 505);
            merchantIdToCellfireId.put("347", 506);
            merchantIdToCellfireId.put("365", 650);
            merchantIdToCellfireId.put("671", 629);
            merchantIdToCellfireId.put("400", 508);
            merchantIdToCellfireId.put("404", 551);
            merchantIdToCellfireId.put("406", 597);
            merchantIdToCellfireId.put("436", 511);
            merchantIdToCellfireId.put("445", 444);
            merchantIdToCellfireId.put("459", 627);
            merchantIdToCellfireId.put("464", 666);
            merchantIdToCellfireId.put("517", 515);
            merchantIdToCellfireId.put("518", 553);
            merchantIdToCellfireId.put("538", 601);
            merchantIdToCellfireId.put("539", 648);
            merchantIdToCellfireId.put("564", 554);
            
            merchantIdToCellfireId.put("1049", 505);
            merchantIdToCellfireId.put("1631", 549);
            merchantIdToCellfireId.put("1014", 508);
            merchantIdToCellfireId.put("1633", 509);
            merchantIdToCellfireId.put("1634", 647);
            merchantIdToCellfireId.put("1635", 668);
            merchantIdToCellfireId.put("1636", 695);
            merchantIdToCellfireId.put("1639", 667);
            merchantIdToCellfireId.put("1640", 512);
            merchantIdToCellfireId.put("1641", 513);
            merchantIdToCellfireId.put("1642", 516);
            
            merchantIdToCellfireId.put("1205",507);
            
            
            merchantIdToCellfireId.put("843", 596);
            merchantIdToCellfireId.put("1097", 504);
            merchantIdToCellfireId.put("506", 514);
            merchantIdToCellfireId.put("642", 517);
        } catch (JSONException e) { e.printStackTrace(); }
    }
    
    /**
     * True only for merchant ids that are keys in the map: 298 gives true, 299 gives false.
     */
    public boolean showCellfireLink(int merchantId) {
        String curMerchantId = String.valueOf(merchantId);
        return merchantIdToCellfireId.has(curMerchantId);
    }
    
    /**
     * Returns 0 for an unmapped id and also when the stored value cannot be read as an int. For
     * example, 1631 gives 549.
     */
    public int cellfireIdFromOurMerchantId(int merchantId) {
        String curMerchantId = String.valueOf(merchantId);
        
        if (merchantIdToCellfireId.has(curMerchantId)) {
            try {
                return merchantIdToCellfireId.getInt(curMerchantId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    
    /**
     * An unmapped merchant still gets a URL, built with cellfire id 0, so the result is never
     * null.
     */
    public String urlStringForBarcodeAndMerchantId(String barcode, int merchantId) {
        int cellfireId = cellfireIdFromOurMerchantId(merchantId);
        return urlStringForBarcodeAndCellfireId(barcode, cellfireId);
    }
    
    public String urlStringForBarcodeAndCellfireId(String barcode, int cellfireId) {
        
        String urlString = "https://www.cellfire.com/mobile/index.php?cfm_tlc=dxx&cfm_card_" + cellfireId + "=";
        
        // Only these two ids trim the barcode, and barcode must be non-null here because its
        // length is read. A 13-character value such as 1234567890128 becomes the 11 characters
        // 23456789012; any other length passes through unchanged.
        if (cellfireId == 647 || cellfireId == 648) {
            if (barcode.length() == 13) {
                // for these merchants a 13-digit barcode is sent without its first and last digit
                barcode = barcode.substring(1, 12);            
            }
        }
        
        urlString = urlString + barcode;
        // The cellfire id appears twice: once in the card parameter name and once as the merchant
        // value.
        urlString = urlString + "&cfm_merchantId=" + cellfireId + "&cfm_guest=1#p_all";
        
        return urlString;
    }
}
