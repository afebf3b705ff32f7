package com.aldetro.mohamedramadan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: a grid with a tile for each playlist screen.
 */
public class AndromoDashboardActivity extends AppCompatActivity {

	private String[] tileClasses;
	private String[] tileTitles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_layout);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.app_name);

		tileClasses = getResources().getStringArray(R.array.dashboard_classes);
		tileTitles = getResources().getStringArray(R.array.dashboard_titles);

		RecyclerView grid = findViewById(R.id.grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new TileAdapter());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dashboard_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.about:
				startActivity(new Intent(this, AndromoAboutActivity.class));
				return true;
			case R.id.settings:
				startActivity(new Intent(this, AndromoPreferencesActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void openTile(int position) {
		try {
			startActivity(new Intent(this, Class.forName(tileClasses[position])));
		} catch (ClassNotFoundException e) {
			Log.e("AndromoDashboardActivity", "No screen " + tileClasses[position], e);
		}
	}

	private class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View tile = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.dashboard_tile, parent, false);
			return new RecyclerView.ViewHolder(tile) {
			};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView.findViewById(R.id.tile_title)).setText(tileTitles[position]);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTile(holder.getAdapterPosition());
				}
			});
		}

		@Override
		public int getItemCount() {
			return tileClasses.length;
		}
	}
}
