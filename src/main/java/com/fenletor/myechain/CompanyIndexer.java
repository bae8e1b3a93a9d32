/*
 * Groups company names into sections by their first character and serves them as list rows.
 * initialize fills the sections. The index methods convert between row positions and the non-empty
 * sections, and getView builds each row from the company at its position. Rows follow section
 * order, keeping the order of companies within each section.
 */
package com.fenletor.myechain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenletor.myechainfree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that groups company names into 28 sections for a fast-scroll index. companies must be
 * set and initialize called before any indexing or row method runs.
 */
public class CompanyIndexer extends ArrayAdapter<String> implements SectionIndexer {
    public Context context;
    /**
     * Every name needs at least one character, because initialize reads charAt(0).
     */
    public ArrayList<String> companies = null;
    /**
     * Holds 28 lists after initialize, empty ones included. The index methods walk all of them but
     * count only the non-empty ones.
     */
    ArrayList<ArrayList<String>> sectionsArrayList = new ArrayList<ArrayList<String>>();
    Object [] sections;
    public CompanyIndexer(Context c, int resource, int textViewResourceId,
            String[] objects) {
        super(c, resource, textViewResourceId, objects);
        
        context = c;
        
    }
    
    public CompanyIndexer(Context c, int resource, int textViewResourceId, List<String> objects) {
        super(c, resource, textViewResourceId, objects);
        
        context = c;
    }
    
    public void initialize() {
        
        // Clearing first lets initialize run again after companies changes without doubling
        // entries.
        sectionsArrayList.clear();
        
        // section 0 holds names starting with a digit, sections 1-26 the letters, section 27 the rest
        for (int i = 0; i < 28; i++) {
            sectionsArrayList.add(new ArrayList<String>());
        }
        
        final int len = companies.size();
        for (int i = 0; i < len; i++) {
            final int firstLetter = companies.get(i).charAt(0);
            if (firstLetter <= '9' && firstLetter >= '0') {
                ArrayList<String> list = sectionsArrayList.get(0);
                list.add(companies.get(i));
            }
            else {
                // Upper case is tried first, so 'C' gives 3. Lower case is tried next, so 'c' -
                // 'a' + 1 is also 3. Names starting with any other character go into the last
                // section.
                int adjustedIndex = firstLetter - 'A' + 1;
                
                if (adjustedIndex >= 27 || adjustedIndex <= 0) {
                    adjustedIndex = firstLetter - 'a' + 1;
                }
                
                // Characters outside both ranges land here. For '&' both differences are negative.
                // For 'É' (201) they are 137 and 105, both too large, so it also goes to 27.
                if (adjustedIndex >= 27 || adjustedIndex <= 0) {
                    adjustedIndex = 27;
                }
                
                ArrayList<String> list = sectionsArrayList.get(adjustedIndex);
                list.add(companies.get(i));
            }
        }
        
        
    }
    
    /**
     * Sections are counted as getSections lists them, empty ones left out. The position is the
     * count of names in all earlier sections. For example, with 2 digit names and 3 names under A,
     * section 2 starts at position 5.
     */
    public int getPositionForSection(int section) {
        int position = 0;
        
        // Empty sections add 0 and do not use up the count. With no digit names, 3 under A, none
        // under B and 2 under C, section 1 ('C') stops after A and returns 3. A section past the
        // last listed one runs beyond the 28 lists and throws.
        for (int i = 0; section > 0; i++) {
            position += sectionsArrayList.get(i).size();
            if (sectionsArrayList.get(i).size() > 0) {
                section--;
            }
        }
        
        return position;
    }
    
    
    /**
     * The listed section that holds the position.
     */
    public int getSectionForPosition(int position) {
        
        int indexForSection = -1;
        
        // The loop stops once position goes negative, which happens inside the section that held
        // it. With 2 digit names and 3 under A, position 4 becomes 2, then -1, so the result is 1,
        // the A section. A position at or past the total runs beyond the 28 lists and throws.
        for (int i = 0; position >= 0; i++) {
            position -= sectionsArrayList.get(i).size();
            if (sectionsArrayList.get(i).size() > 0) {
                indexForSection ++;
            }
        }
        
        
        return indexForSection;
    }
    
    public String[] getSections() {
        // filter out empty sections 
        
        int countAddedSections = 0;
        final int possibleSections = sectionsArrayList.size();
        for (int i = 0; i < possibleSections; i++) {
            if ( sectionsArrayList.get(i).size() > 0) {
                countAddedSections++;
            }
        }
        
        // The first pass only sizes the array, so that its indexes line up with the non-empty
        // sections the index methods count.
        String[] objArray = new String [countAddedSections];
        int insertLocation = 0;
        
        for (int i = 0; i < possibleSections; i++) {
            if ( sectionsArrayList.get(i).size() > 0) {
                char ca [] = new char[1];
                
                // The label is the first character of the section's first name, so its case
                // follows that name. A section starting with "apple" is labelled "a", and section
                // 27 takes whatever character its first name begins with.
                ca[0] = sectionsArrayList.get(i).get(0).charAt(0);
                
                if (ca[0] <= '9' && ca[0] >= '0')
                    ca[0] = '#';
                
                String temp = new String(ca);
                
                objArray[insertLocation] = temp;
                insertLocation++;
                
            }
        }
        
        return objArray;
    }
    
    
    
    
    public Company companyForPosition(int position) {
        
        final DataOperations d = DataOperations.sharedDataOperations();
        
        String companyName = null;
        
        final int sectionsCount = sectionsArrayList.size();
        // Uses the same joined order as the index methods, with empty sections failing the test
        // and subtracting 0. A position at or past the total leaves companyName null, and that
        // null is passed on to the lookup.
        for (int i = 0; i < sectionsCount; i++) {
            
            ArrayList<String> curArray = sectionsArrayList.get(i);
            
            if (position < curArray.size()) {
                
                companyName = curArray.get(position);
                
                break;
            } else {
                position -= curArray.size();
                continue; 
            }
        }
        
        return d.companyWithName(companyName);
        
    }
    
    /**
     * TextUtils.ellipsize returns the same text object when the text fits, so the identity test
     * ends the loop once it fits. The size drops by one each pass and never goes below minSize.
     * With 18 and 6, sizes 18 down to 6 are tried, and the loop breaks on reaching 5, leaving 6.
     */
    public static void shrinkTextToFit(float maxWidthPixels, TextView tv, float defaultSize, float minSize) {
        CharSequence text = tv.getText();
        
        float mTextSize = defaultSize;
        tv.setTextSize(defaultSize);
        
        while (text != TextUtils.ellipsize(text, tv.getPaint(), maxWidthPixels, TextUtils.TruncateAt.END)) {
            
            mTextSize -= 1;
            
            if  (mTextSize < minSize) {
                break;
            }
            
            tv.setTextSize(mTextSize);
        }
        
    }
    
    /**
     * Builds a new row on every call, without reusing convertView. The background is added first,
     * so the icon and text draw on top of it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        
        final DataOperations d = DataOperations.sharedDataOperations();
        final UIHelper uihelper = UIHelper.sharedUIHelper();
        
        RelativeLayout companyButton = new RelativeLayout(context);
        ImageView bgView = new ImageView(context);
        ImageView iconView = new ImageView(context);
        Company company = companyForPosition(position);
        
        iconView.setMaxHeight(uihelper.tagSize);
        iconView.setMinimumHeight(uihelper.tagSize);
        iconView.setMaxWidth(uihelper.tagSize);
        iconView.setMinimumWidth(uihelper.tagSize);

        
        TextView textView = new TextView(context);
        
        
        // With no company, the row keeps empty text and an icon with no image.
        if (company != null) {
            textView.setText(company.name);
            
            // get the image
            final CompanyList clist = (CompanyList)context;
            // The adapter's context must be a CompanyList. When its setter returns false, the
            // local cache is tried under the photo file name, and the app icon is the last
            // fallback.
            if (!clist.setButtonImageFromAsset(iconView, d.getImageForCompany(company.id))) {
                
                IconHelper ih = new IconHelper();
                Bitmap bitmap = ih.checkLocalCache(company.photo, getContext());
                if (bitmap == null) {
                    iconView.setImageResource(R.drawable.icon);
                }
                else {
                    iconView.setImageBitmap(bitmap);
                }
            }
            
        }
        
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);        
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        // The icon width (tagSize, 88 pixels) plus a 24-pixel gap. The text therefore gets
        // screenWidth minus 112 pixels before it is shrunk.
        lp.leftMargin = uihelper.tagSize + 24;
        textView.setLayoutParams(lp);
        
        Typeface fnt = Typeface.createFromAsset(context.getAssets(), "fonts/coolvetica_rg.ttf");
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(fnt);
        float maxWidth = uihelper.screenWidth - lp.leftMargin;
        // Starts the name at size 18 and shrinks it, to no less than 6, until it fits beside the
        // icon.
        shrinkTextToFit(maxWidth, textView, 18, 6);
        
        // An alpha of 240 out of 255 leaves the white background nearly opaque.
        bgView.setAlpha(240);
        bgView.setMinimumHeight(uihelper.tagSize);
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgView.setImageResource(R.drawable.white);
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        bgView.setLayoutParams(lp2);
        
        companyButton.addView(bgView);
        companyButton.addView(iconView);
        companyButton.addView(textView);
        
        return companyButton;
    }
    
}
