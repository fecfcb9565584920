package net.sydavik.valenbisi;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.ProgressBar;

/**
 * Activity whose action bar holds a small indeterminate progress indicator, created together with
 * the content view.
 */
public class ProgressActivity extends ActionBarActivity {

	private ProgressBar progressBar;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(progressBar, new ActionBar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
}
