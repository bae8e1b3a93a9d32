/*
 * Shows the scanner_info layout: it closes at once when the shared DataOperations instance is
 * missing, and otherwise sets the layout, swaps in the free navigation image when isFreeVersion is
 * set, and registers itself as currentActivity.
 */
package com.fenletor.myechain;

import android.os.Bundle;
import android.widget.ImageView;

import com.fenletor.myechainfree.R;

public class ScannerInfo extends BaseActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        //check if the app is runing
        if (DataOperations.singleton == null)
		{
			finish();
			return;
		}
                
        DataOperations datao = DataOperations.sharedDataOperations();
        setContentView(R.layout.scanner_info);

      //Set the top navigation bar image
        if(datao.isFreeVersion)
        {
          ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
          if(topnav!=null)
            topnav.setImageResource(R.drawable.topnavbar_menu_free);
        }
        
        datao.currentActivity = this;
    }
	
}
