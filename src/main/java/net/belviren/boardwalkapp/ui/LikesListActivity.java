/*
 * Hosts the likes list screen. onCreate inflates a layout that holds the list fragment. Tapping
 * the action-bar Up arrow closes the activity with a slide back to the right.
 */
package net.belviren.boardwalkapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import net.belviren.boardwalkapp.R;

/**
 * The LikesListActivity is a "container" for the LikesListFragment
 */
public class LikesListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_likes_list);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Runs right after finish so the exit uses this slide pair instead of the default
			// transition.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
