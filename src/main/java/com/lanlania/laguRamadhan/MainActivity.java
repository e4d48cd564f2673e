/*
 * Lists the audio screens in a RecyclerView and opens the one tapped. SCREENS and TITLES are
 * parallel arrays: the adapter position indexes both, and the item count comes from SCREENS. A
 * click starts the activity whose class name is the app's package name plus the SCREENS entry.
 */
package com.lanlania.laguRamadhan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: one cell per audio screen, laid out by ColumnGridLayoutManager; a tap opens that screen.
 */
public class MainActivity extends AppCompatActivity
{
	/** The audio screens, by class name (started by name), and their titles. */
	static final String[] SCREENS = {
		"Audio508233", "Audio508293", "Audio508297", "Audio508300", "Audio508303",
		"Audioplayer_1583304772_83f88a1eb2", "Audioplayer_1583305741_4f8a48f318",
		"Audioplayer_1583305948_89addf1b52"
	};
	/**
	 * TITLES must keep the same order as SCREENS and be at least as long. Otherwise a cell shows
	 * the wrong title, or binding reads past the end of the array.
	 */
	static final int[] TITLES = {
		R.string.Audio508233_activity_title, R.string.Audio508293_activity_title,
		R.string.Audio508297_activity_title, R.string.Audio508300_activity_title,
		R.string.Audio508303_activity_title,
		R.string.Audioplayer_1583304772_83f88a1eb2_activity_title,
		R.string.Audioplayer_1583305741_4f8a48f318_activity_title,
		R.string.Audioplayer_1583305948_89addf1b52_activity_title
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_cell, parent, false);
				// ViewHolder is abstract, hence the empty anonymous subclass. The root of the cell
				// layout must be a TextView, because onBindViewHolder casts itemView to one.
				return new RecyclerView.ViewHolder(view) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
			{
				((TextView) holder.itemView).setText(TITLES[position]);
				// The listener is replaced on every bind, so a recycled cell opens the screen for
				// its new position.
				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The class is named by string, so no screen class is referenced here.
						// This only works while getPackageName() equals the Java package the
						// screens live in; for example, position 0 then starts
						// com.lanlania.laguRamadhan.Audio508233.
						startActivity(new Intent().setClassName(MainActivity.this,
								getPackageName() + "." + SCREENS[position]));
					}
				});
			}

			@Override
			public int getItemCount()
			{
				return SCREENS.length;
			}
		});
	}
}
