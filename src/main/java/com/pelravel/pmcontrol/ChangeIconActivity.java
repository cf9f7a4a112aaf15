/*
 * Shows a list of seven icons with localized titles and returns the tapped row's position to the
 * calling activity. onCreate first replaces the English titles with string resources, then builds
 * ThemeListAdapter over both arrays, which it reads by row index. A tap puts the position in the
 * result intent under "Res_Id_Seq" with RESULT_OK and closes the screen. The back button closes it
 * without setting a result. onResume shows the same stored background as the background screen.
 */
package com.pelravel.pmcontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.datasource.SysConfigSource;

public class ChangeIconActivity extends Activity {
	
	public static final String EXTRAS_THEME_TITLE = "THEME_TITLE";
	public static final String EXTRAS_RES_ID_SEQ = "RES_ID_SEQ";
	
	private LinearLayout linearLayoutChangeIcon;
	private Button buttonBack;
	private ListView listViewTheme;
	
	/**
	 * Icon for each row; its order must match stringArrayDefaultThemeTitle, since both are indexed
	 * by the same row position.
	 */
	private int[] intArrayDefaultNormalResId = {
            R.drawable.mem_01_dining,
            R.drawable.mem_02_reading,
            R.drawable.mem_03_sleeping,
            R.drawable.mem_04_game,
            R.drawable.mem_05_movie,
            R.drawable.mem_06_music,
            R.drawable.mem_07_working
    };

	/**
	 * English defaults, overwritten entry by entry in onCreate; it holds exactly seven entries, so
	 * the indices 0 to 6 used there stay in range.
	 */
	private String[] stringArrayDefaultThemeTitle = {
			
			"Dining",
			"Reading",
			"Sleeping",
			"Game",
			"Movie",
			"Music",
			"Working"
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_icon);

		// The adapter holds this same array, so these localized titles are what the rows show.
		stringArrayDefaultThemeTitle[0] =getResources().getString(R.string.dining);
		stringArrayDefaultThemeTitle[1] =getResources().getString(R.string.reading);
		stringArrayDefaultThemeTitle[2] =getResources().getString(R.string.sleeping);
		stringArrayDefaultThemeTitle[3] =getResources().getString(R.string.game);
		stringArrayDefaultThemeTitle[4] =getResources().getString(R.string.movie);
		stringArrayDefaultThemeTitle[5] =getResources().getString(R.string.music);
		stringArrayDefaultThemeTitle[6] =getResources().getString(R.string.working);
		
		
		linearLayoutChangeIcon = (LinearLayout) findViewById(R.id.linearLayoutChangeIcon);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		listViewTheme = (ListView) findViewById(R.id.listViewTheme);
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeIconActivity.this.finish();
			}
		});
		
		ThemeListAdapter adapter = new ThemeListAdapter();
		listViewTheme.setAdapter(adapter);
		
		listViewTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent(ChangeIconActivity.this, MainControlActivity.class);
				
				// The row position, 0 to 6, is the result; for example tapping Movie returns 4.
				intent.putExtra("Res_Id_Seq", position);
				ChangeIconActivity.this.setResult(RESULT_OK, intent);
				ChangeIconActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SysConfigSource sysSrc = SysConfigSource.defaultSrc(this);
		Drawable dr = sysSrc.getBackgroundDrawable();
		
		if(dr != null) {
			linearLayoutChangeIcon.setBackground(dr);
		} else {
			linearLayoutChangeIcon.setBackgroundResource(R.drawable.freectrl_background);
		}
		
	}
	
	private class ThemeListAdapter extends BaseAdapter {
		 
        private LayoutInflater mInflator;
        /**
         * The constructor replaces both initial arrays with the activity's arrays, so getCount
         * uses the icon array's length, seven.
         */
        int[] resIdSeq = new int[7];
        String[] themeTitle = new String[11]; 
                
        public ThemeListAdapter() {
            resIdSeq = ChangeIconActivity.this.intArrayDefaultNormalResId;
            themeTitle = ChangeIconActivity.this.stringArrayDefaultThemeTitle;
            mInflator = ChangeIconActivity.this.getLayoutInflater();
        }
         
        @Override
        public int getCount() {
            return resIdSeq.length;
        }
         
        @Override
        public Object getItem(int i) {
            // Returns the drawable resource id, boxed as an Integer.
            return resIdSeq[i];
        }
         
        @Override
        public long getItemId(int i) {
            return i;
        }
         
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
         
            // A recycled row already carries its ViewHolder in its tag, so the findViewById
            // lookups run only once per inflated view.
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.theme_list_item, null);
                
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) view.findViewById(R.id.imageViewThemeList);
                viewHolder.textView  = (TextView) view.findViewById(R.id.textViewThemeList);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
         
            // Image and text are set on every call because a recycled view still shows its
            // previous row's content.
            viewHolder.imageView.setImageResource(resIdSeq[i]);
            viewHolder.textView.setText(themeTitle[i]);
            return view;
        }

		public void changeResIdSeq() {
			
			
		}
		
		public void changeTitle() {
			
		}
        
    }
	
	/**
	 * Caches the two child views of a theme_list_item row, kept in the row view's tag.
	 */
	static class ViewHolder {
		ImageView imageView;
		TextView  textView;
	}
}
