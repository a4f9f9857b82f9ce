/*
 * Shows the help layout with the action bar cut down to its title. The help image becomes a tap
 * target that opens the wiki link from string resources in whatever app handles ACTION_VIEW for
 * that URI.
 */
package com.jalrenor.inloop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;

public class HelpActivity extends BaseSherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The home icon and the up affordance are both turned off, so only the title remains in
		// the action bar.
		ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
				
		setContentView(R.layout.help);
		
		ImageView imgPreview = (ImageView) findViewById(R.id.helpImage);
		imgPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imgPreview.setAdjustViewBounds(true);
		imgPreview.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				onShowWiki();
			}
		});
		
	}
	
	private void onShowWiki() {
		startBrowserActivity(getResources().getString(R.string.link_inloop_wiki));
	}
	
	private void startBrowserActivity(String url) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(viewIntent);
	}

}
