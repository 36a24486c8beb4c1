/*
 * Shows one yoga session. onCreate hides the title and status bars and points the static
 * FileTool.context at this screen. It then hands the session XML name and title from the starting
 * Intent to a SessionView and attaches ComAd. The options menu opens an about dialog with a
 * homepage link, or a page of more apps. showTips builds a separate dialog whose text opens an
 * email chooser.
 */
package valnorio.dailyyoga.hips;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import yogaviewsystem.SessionView;

public class SessionActvity extends Activity
{

	ListView list;
	SessionView sessionView;
	@Override
	public void finish() {
		sessionView.intiListView();
		super.finish();
		Log.v("ExerciseActvity", SessionView.mActItems.size() + "is SessionActvity");
	}

	private void initWindowsStyle() {
		// To hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// To hide the statusBar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any content is set, which requestWindowFeature
		// requires.
		initWindowsStyle();
		super.onCreate(savedInstanceState);
		FileTool.context=this;
		sessionView = new SessionView(this, getIntent().getStringExtra(
				"sessione_XML_Name"), getIntent().getStringExtra("sessionTitle"));
		new ComAd(SessionActvity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 5 and 8 are matched in onOptionsItemSelected; the order values place More Apps
		// before About.
		menu.add(0, 5, 1, R.string.about_Name).setIcon(
				android.R.drawable.ic_menu_help).setAlphabeticShortcut('C');
		
		menu.add(0, 8, 0, R.string.MoreApps).setIcon(
				android.R.drawable.ic_menu_gallery).setAlphabeticShortcut('M');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not; case 8 is last, so it needs no break.
		switch (item.getItemId()) {
		case 5:
			new AlertDialog.Builder(this)
					.setTitle(R.string.about_Name)
					.setMessage(R.string.about_message)
					.setNeutralButton(R.string.homepageTitele,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SessionActvity.this
											.startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("http://vendor.example/index.php")));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// cancel
								}
							}).show();
			break;
		case 8:
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://vendor.example/products.php")));
		
		}
		return true;
	}

	void showTips(Activity activity) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
		dialog.getWindow().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.info_bg));

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_g, null);

		// A dialog window accepts requestFeature only before setContentView, so this order is
		// needed.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(view);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(getString(R.string.g_Tips));
		TextView contents = (TextView) dialog.findViewById(R.id.contents);
		contents.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "contact@vendor.example" });
				email.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.connect_email_title));
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email, getResources()
						.getText(R.string.app_name)));

			}

		});

		TextView content = (TextView) dialog.findViewById(R.id.content);
		content.setText(getString(R.string.g_tipsmassege));
		dialog.show();
		// setLayout runs after show so the wrap-content size applies to the shown window.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

	}

}
