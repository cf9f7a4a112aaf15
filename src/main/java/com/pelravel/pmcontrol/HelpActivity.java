/*
 * Shows the help by inflating the four page layouts, in array order, into the guidePagers column.
 * The back button finishes the activity. onResume reapplies the saved background each time the
 * screen comes forward, so a background changed on another screen shows on return.
 */
package com.pelravel.pmcontrol;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rentebex.datasource.SysConfigSource;

/**
 * Shows the help pages one below the other.
 */
public class HelpActivity extends Activity {

	private static final int[] PAGES = { R.layout.help_page_1, R.layout.help_page_2, R.layout.help_page_3,
			R.layout.help_page_4 };

	private LinearLayout linearLayoutHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_viewpagers);
		linearLayoutHelp = (LinearLayout) findViewById(R.id.linearLayoutHelp);

		LinearLayout guidePagers = (LinearLayout) findViewById(R.id.guidePagers);
		for (int page : PAGES) {
			// Passing the parent attaches each page to it, appending it below the last.
			getLayoutInflater().inflate(page, guidePagers);
		}

		Button buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// the chosen background, or the bundled default, as on every other screen
		Drawable dr = SysConfigSource.defaultSrc(this).getBackgroundDrawable();
		// A null drawable means no picture is chosen or it could not be decoded.
		if (dr != null) {
			linearLayoutHelp.setBackground(dr);
		} else {
			linearLayoutHelp.setBackgroundResource(R.drawable.freectrl_background);
		}
	}
}
