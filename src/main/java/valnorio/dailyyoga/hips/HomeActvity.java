/*
 * Main menu activity whose buttons open the shop, exercise and session screens, a tips dialog, a
 * consult/share chooser and a background-music picker. The picker's three exclusive choices are
 * saved as booleans in the "backMusic" preferences. onCreate wires the buttons, animates the
 * scroll view and starts a background thread that, for locales not starting with "en", downloads
 * an archive over HTTP unless its music path already exists. That thread shows dialogs through
 * showDailogHandler on the main thread. The progress dialog creates the static outHandler and
 * hands it to the DownloadHelp object, and when the download completes it unpacks and deletes the
 * archive. Back and the options menu show exit, about and more-apps dialogs instead of closing at
 * once.
 */
package valnorio.dailyyoga.hips;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the OnClickListener for the music dialog's three radio buttons and its selection row;
 * every other button uses an anonymous listener.
 */
public class HomeActvity extends Activity implements OnClickListener{
	TextView tv,T_defultMusic,T_noMusic;
	RelativeLayout relayout;
	/**
	 * Last-read copies of the three music flags, refreshed from musicshar before the music dialog
	 * opens and again in onRestart.
	 */
	boolean noMusic,defultMusic,selectMusic;
	SharedPreferences musicshar;
	/**
	 * Static, so it keeps its value across instances; download assigns it and hands it to
	 * DownloadHelp, and it is read for the expected archive size under "IntenetSize" plus the file
	 * name.
	 */
	static SharedPreferences netMusic;
	/**
	 * Created in onCreate on the main thread, so Runnables posted to it from the download thread
	 * run where dialogs may be built.
	 */
	Handler showDailogHandler;
	DownloadHelp dlHelp;
	/**
	 * Set by download from PathManager; the unzip step joins FilePath and fileName to find the
	 * archive.
	 */
	String FilePath,fileName,HttpUrl;
	/**
	 * Connectivity receiver built in showdownloadDialog; rigert and unrigert register and drop it,
	 * so it must be assigned before either call.
	 */
	BroadcastReceiver connetbroad;
	/**
	 * Receives download progress; it is created on the main thread, so handleMessage may update
	 * the dialog's views.
	 */
	public static Handler outHandler;
	private String zip[] = new String[]{
			"35255","35259","35283","36140","36142","36177","36675",
			"36685","36688","99811","99507","99712","99775","85051",
			"85053","85055","85210","85216","94282","94291","90101",
			"90103","06167","06176","19884","32232","31193","46283",
			"46825","47909"
	};
	/**
	 * Filled by showModeListWindows with the no-music, default-music and chosen-music buttons;
	 * onClick and onRestart index them 0, 1 and 2 in that order.
	 */
	RadioButton [] rb=new RadioButton[3];
	/**
	 * Null whenever no music name is saved; the third radio button is enabled only when it is not
	 * null.
	 */
	String musicName="";
	String  musicPath  ="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects requestWindowFeature once content
		// has been added.
		initWindowsStyle();
		showDailogHandler=new Handler();
		setContentView(R.layout.home);
		// Holds the noMusic, defultMusic and selectMusic flags and musicName, shared by the music
		// dialog, onClick and onRestart.
		musicshar=getSharedPreferences("backMusic", MODE_PRIVATE);
		Button tips=(Button)findViewById(R.id.tips);
		tips.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent in=new Intent();
				in.setClass(HomeActvity.this, shopActivity.class);
				startActivity(in);
			}});
		Button share=(Button)findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Fresh reads with defaults false, true and false, so with nothing saved the
				// default-music option starts checked; showModeListWindows needs these fields set
				// first.
				noMusic=musicshar.getBoolean("noMusic", false);
				defultMusic=musicshar.getBoolean("defultMusic", true);
				selectMusic=musicshar.getBoolean("selectMusic", false);
				musicName=musicshar.getString("musicName", null);
				Log.v("tag",selectMusic+"");
				Log.v("tag",musicName+"");
				showModeListWindows();
			}});
		Button about=(Button)findViewById(R.id.about);
		about.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			// Two rows bound by the "img" and "text" keys: index 0 sends a consult email to a
			// fixed address, index 1 opens a share chooser with the share text as body.
			List<Map<String, Object>>list=new ArrayList<Map<String, Object>>();
			Map<String, Object>map=new HashMap<String, Object>();
			map.put("img", R.drawable.m_false);
			map.put("text", getResources().getString(R.string.consult));
			list.add(map);
			Map<String, Object>m=new HashMap<String, Object>();
			m.put("img", R.drawable.share_false);
				m.put("text", getResources().getString(R.string.share));
				list.add(m);
				SimpleAdapter adapter=new SimpleAdapter(HomeActvity.this, list, R.layout.sharelist, 
						new String[]{"img", "text"}, new int[]{R.id.list_share_imgview,R.id.list_share_title});
				Dialog dialog= new AlertDialog.Builder(HomeActvity.this)
				.setAdapter(adapter, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
					        Intent email = new Intent(Intent.ACTION_SEND);
					
					        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"advisor@app.example"});      
					        email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.connect_email_title));	
					        // The message/rfc822 type makes the chooser offer mail apps.
					        email.setType("message/rfc822");
				
					        startActivity(Intent.createChooser(email,
					                        getResources().getText(
					                                        R.string.app_name)));
							
							break;
						case 1:
							
							Intent email1 = new Intent(Intent.ACTION_SEND);
				
					        email1.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_email_title));      
					        email1.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));	
					        email1.setType("message/rfc822");
				
					        startActivity(Intent.createChooser(email1,
					                        getResources().getText(
					                                        R.string.app_name)));
							
							break;

						default:
							break;
						}
						
					}	
				}).setTitle(getResources().getString(R.string.title)).setNegativeButton(getResources().getString(R.string.cancel), null).create();
				dialog.show();
			}});
		Button yogaseries=(Button)findViewById(R.id.yogaseries);
		yogaseries.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showTips(HomeActvity.this);
			}});
		Button enter=(Button)findViewById(R.id.enter);
		enter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				HomeActvity.this.startActivity(new Intent(HomeActvity.this,ExerciseActvity.class));
			}});
		Button study=(Button)findViewById(R.id.study);
		study.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent in=new Intent();
				// Passes the session name and title as extras for SessionActvity to read.
				in.putExtra("sessione_XML_Name", "class_abs");
				in.putExtra("sessionTitle", getResources().getString(R.string.session_title));
				in.setClass(HomeActvity.this, SessionActvity.class);
				startActivity(in);
			}});
			
			// showText needs the content view in place to find the scroll view; init then starts
			// the download thread, so this method does not wait for it.
			AD();
			showText();
			init();
			
	}
	private void initWindowsStyle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
	 void showTips(Activity activity) {
			Dialog dialog = new Dialog(HomeActvity.this,
					android.R.style.Theme_Dialog);
			dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.info_bg));
			LayoutInflater inflater = LayoutInflater.from(HomeActvity.this);
			View view = inflater.inflate(R.layout.dialog, null);

			// As on the activity, the window feature must be requested before the dialog's content
			// view is set.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			dialog.setContentView(view);
			
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(getString(R.string.Tips));
			TextView content = (TextView) dialog.findViewById(R.id.content);
			content.setText(getString(R.string.tipsmassege));
			dialog.show();
			// Sizing is applied after show, once the window exists with its content.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

		}
	 
	private void showText(){
		ScrollView sv=(ScrollView)findViewById(R.id.scrollview);
		// Width stays at scale 1 while height grows from 0 to 1 about the view's vertical middle,
		// over 1000 ms.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF,1,
   			 Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnimation.setDuration(1000);
		sv.startAnimation(scaleAnimation);
	}
	 @Override
		protected Dialog onCreateDialog(int id, Bundle args) {
			Dialog dialog=null;
			switch (id) {
			case 1:
				List<Map<String, Object>>list=new ArrayList<Map<String, Object>>();
				Map<String, Object>map=new HashMap<String, Object>();
				map.put("img", R.drawable.email);
				map.put("text", getResources().getString(R.string.share_email_title));
				list.add(map);
				Map<String, Object>m=new HashMap<String, Object>();
				m.put("img", R.drawable.msm);
				m.put("text", getResources().getString(R.string.share_email_title));
				list.add(m);
				SimpleAdapter adapter=new SimpleAdapter(this, list, R.layout.sharelist, 
						new String[]{"img", "text"}, new int[]{R.id.list_share_imgview,R.id.list_share_title});
				dialog= new AlertDialog.Builder(this)
				.setAdapter(adapter, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							
							Intent email = new Intent(Intent.ACTION_SEND);
			
					        email.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_email_title));      
					        email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));	
					        email.setType("message/rfc822");
				
					        startActivity(Intent.createChooser(email,
					                        getResources().getText(
					                                        R.string.app_name)));
							
							break;
						case 1:
							 // Request code 0 tags the SMS request passed to
							 // startActivityForResult.
							 int RESULT=0;
							    Intent sms = new Intent(Intent.ACTION_VIEW);   
							    Bundle sms_bundle = new Bundle();
							    sms_bundle.putString("sms_body", getResources().getString(R.string.share_email_title));
							    sms.putExtras(sms_bundle);
							    // An ACTION_VIEW intent with the mms-sms type opens a messaging
							    // app with sms_body prefilled.
							    sms.setType("vnd.android-dir/mms-sms");
							    startActivityForResult(sms, RESULT);
							break;

						default:
							break;
						}
						
					}	
				}).setTitle(getResources().getString(R.string.share)).setNegativeButton(getResources().getString(R.string.cancel), null).create();
				break;
			default:
				break;
			}
			return dialog;
		}
	
	private void init(){
		// Runs download on a separate thread, since it does network and file work.
		new thread().start();
	}
	private void save(){
		
	}
	@Override
	public void finish(){
		save();
		distroy();
	}
	private void distroy(){
		// Calls Activity.finish directly; calling this.finish here would re-enter the override.
		super.finish();
	
	}
	
	
	@Override
	public void onBackPressed(){
		displayExiteDialog();
	}
	private void displayExiteDialog(){
		LayoutInflater inflater=getLayoutInflater();
		View dialogView=inflater.inflate(R.layout.top_dialog, null);
		dialogView.setPadding(10, 20, 10, 20);
		// Exit finishes the activity, More opens a web page, and the three images in the custom
		// view each open a store listing.
		Dialog dialog= new AlertDialog.Builder(this).setTitle(R.string.Top_Rated)
		.setNegativeButton(R.string.exit, new Dialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				distroy();
		
			}})
		.setNeutralButton(R.string.more, new Dialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/daily-yoga.php")));
				
			}})
		.setView(dialogView).create();
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
		
		// The images belong to this dialog's own view, so their listeners can be attached after
		// show.
		ImageView iv=(ImageView)dialogView.findViewById(R.id.back);
		iv.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://market.android.com/details?id=example.dailyyoga.abs.full&feature=search_result");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}});
		
        ImageView iv1=(ImageView)dialogView.findViewById(R.id.myyoga);
        iv1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://market.android.com/details?id=example.myyoga&feature=search_result");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}});
		
        
        ImageView iv2=(ImageView)dialogView.findViewById(R.id.back1);
        iv2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				Uri uri = Uri.parse("https://market.android.com/details?id=example.dailyyoga.abs&feature=search_result");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}});
	}
		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 5 and 8 are matched in onOptionsItemSelected; order 0 places the more-apps item
		// before about.
		menu.add(Menu.NONE, 5, 1, R.string.about_Name)
		.setIcon(android.R.drawable.ic_menu_help).setAlphabeticShortcut('C');
		
		menu.add(Menu.NONE, 8, 0, R.string.MoreApps)
		.setIcon(android.R.drawable.ic_menu_gallery).setAlphabeticShortcut('M');
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, unknown ids included.
		switch (item.getItemId()) {
		case 5:
			new AlertDialog.Builder(this).setTitle(R.string.about_Name)
			.setMessage(R.string.about_message)
			.setNeutralButton(R.string.homepageTitele,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/index.php")));
				}})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {}})
			.show();
			break;
		case 8:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/products.php")));
			break;
		default:
			break;
		}
		return true;
	}
	private int ZIP(){
		// Math.random is in [0, 1), so the cast truncates to an integer from 0 through 28.
		int ZIP=(int)(Math.random() * 29);	
		return ZIP;
		
	}
	private void AD(){
		
	}
	private void showModeListWindows() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View DialogView = factory.inflate(R.layout.dialog_music, null);
		// The buttons and selection row are kept in fields so onClick and onRestart can change
		// them while the dialog is open.
		rb[0]=(RadioButton)DialogView.findViewById(R.id.rb_noMusic);
		rb[1]=(RadioButton)DialogView.findViewById(R.id.rb_defultMusic);
		rb[2]=(RadioButton)DialogView.findViewById(R.id.rb_selectMusic);
		// Only one button is checked at first, with no-music taking precedence over default, then
		// chosen music.
		if(noMusic){
			rb[0].setChecked(true);
		}
		else if(defultMusic){
			rb[1].setChecked(true);
		}
		else if(selectMusic){
			rb[2].setChecked(true);
		}
		tv=(TextView)DialogView.findViewById(R.id.tv_select);
		T_defultMusic=(TextView)DialogView.findViewById(R.id.T_defultMusic);
		T_noMusic=(TextView)DialogView.findViewById(R.id.T_noMusic);
		tv.setText(R.string.selectMusic);
		T_defultMusic.setText(R.string.defultMusic);
		T_noMusic.setText(R.string.noMusic);
		relayout=(RelativeLayout)DialogView.findViewById(R.id.RL_selectMusic);
		 musicName = musicshar.getString("musicName", null);
		 // Without a saved name the chosen-music option cannot be picked; the selection row still
		 // opens TestActivity to choose one.
		 if(musicName!=null){
			 tv.setText(musicName);
			 rb[2].setEnabled(true);
		 }else{
			 rb[2].setEnabled(false);
		 }
		relayout.setOnClickListener( this);
		rb[0].setOnClickListener(this);
		rb[1].setOnClickListener(this);
		rb[2].setOnClickListener(this);
		
		/* 建立AlertDialog，并设置相应属性 */
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.selectMusictitle))
				.setView(DialogView)
				.setNegativeButton(getResources().getString(R.string.exit_select),
						new DialogInterface.OnClickListener() {
							// Closes with no further action; onClick has already saved each choice
							// as it was made.
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		dlg.show();
	}

	
	
	@Override
	public void onClick(View v) {
		
		
		// Each branch checks the tapped option and clears the other two, so at most one flag is
		// true when they are saved below.
		if(v.getId()==rb[0].getId()){
			rb[0].setChecked(true);
			rb[1].setChecked(false);
			rb[2].setChecked(false);	
		}else if(v.getId()==rb[1].getId()){
			rb[1].setChecked(true);
			rb[0].setChecked(false);
			rb[2].setChecked(false);
		}else if(v.getId()==rb[2].getId()){
			// With no music chosen yet, tapping this option opens TestActivity and leaves it
			// unchecked; onRestart selects it after a name is saved.
			if(musicName==null){
				Intent in=new Intent();
				in.setClass(HomeActvity.this, TestActivity.class);
			    startActivity(in);
			    rb[2].setChecked(false);
			}else{
			    rb[2].setChecked(true);
			    rb[1].setChecked(false);
			    rb[0].setChecked(false);
			}
			
		}else if(v.getId()==relayout.getId()){
			Intent in=new Intent();
			in.setClass(HomeActvity.this, TestActivity.class);
			startActivity(in);
		}
		// All three flags are written on every click, row taps included, so preferences mirror the
		// buttons; each commit writes synchronously.
		musicshar.edit().putBoolean("noMusic", rb[0].isChecked()).commit();
		musicshar.edit().putBoolean("defultMusic", rb[1].isChecked()).commit();
		musicshar.edit().putBoolean("selectMusic", rb[2].isChecked()).commit();
		Log.v("musicpath", musicPath);
	}
	@Override
	protected void onRestart() {
		
		super.onRestart();
	
		
		// Runs on return from another activity such as TestActivity, rereading whatever it may
		// have saved.
		musicName = musicshar.getString("musicName", null);
		noMusic=musicshar.getBoolean("noMusic", false);
		defultMusic=musicshar.getBoolean("defultMusic", true);
		selectMusic=musicshar.getBoolean("selectMusic", false);

		 // tv is null until the music dialog has been opened. When a name is saved and
		 // TestActivity.name is set, the marker is cleared so this runs once per pick, and the
		 // chosen-music option is selected and saved.
		 if((musicName!=null)&&(TestActivity.name!="")&& (tv!=null)) {
			 	TestActivity.name="";
			 	Log.v("name",musicName+" ");
				tv.setText(musicName);
				rb[2].setEnabled(true);
				rb[2].setChecked(true);
				rb[1].setChecked(false);
				rb[0].setChecked(false);
				musicshar.edit().putBoolean("noMusic", rb[0].isChecked()).commit();
				musicshar.edit().putBoolean("defultMusic", rb[1].isChecked()).commit();
				musicshar.edit().putBoolean("selectMusic", rb[2].isChecked()).commit();
		 }else if((tv!=null)&&(musicName==null)){
		tv.setText(R.string.selectMusic);
		rb[2].setChecked(selectMusic);
		rb[1].setChecked(defultMusic);
		rb[0].setChecked(noMusic);
		 }
	}
	/**
	 * Lets init and the Retry button run download off the main thread.
	 */
	class thread extends Thread{
		@Override
		public void run() {
			download();
		}
	}
	private void download(){
		netMusic=getSharedPreferences("netMusic", MODE_PRIVATE);
		 // Locale.toString gives forms like "en_US" or "fr_FR"; any value whose first two letters
		 // are "en" skips the download.
		 String LanguageTag = Locale.getDefault().toString(); 
		 Log.v("language",LanguageTag);
		 if(LanguageTag.substring(0, 2).equals("en")||LanguageTag.equals("en_GB")||LanguageTag.equals("en_AU")){
			 return;
		 }else{
			 // PathManager maps the locale to a file name, folder and URL; a null FileName means
			 // nothing is fetched for this locale.
			 PathManager PM=new PathManager(LanguageTag);
			 if(PM.FileName!=null){
				 FilePath=PM.FilePath;
				 fileName=PM.FileName+".zip";
				 HttpUrl=PM.HttpURL;
				 Log.v("net", "filename"+fileName);
				 dlHelp=new DownloadHelp(fileName, FilePath, HttpUrl);
				 dlHelp.netMusic=netMusic;
				 // Dialogs from this background thread are posted to showDailogHandler so they are
				 // built on the main thread.
				 if(!FileTool.isSdCardAvailableWrite()){
					 showDailogHandler.post(new Runnable(){
						 public void run() {
							new AlertDialog.Builder(HomeActvity.this)
								.setTitle(getResources().getString(R.string.N0_SDcard_title))
								.setMessage(getResources().getString(R.string.No_SD))
								.setNegativeButton(getResources().getString(R.string.close), null)
								.show();
						}
					 });
				 }else{
					 if(fileName!=null){
						 File file=new File(PM.getMusicPath());
						 // An existing music path means the archive was already fetched and
						 // unpacked, so nothing is downloaded.
						 if(file.exists()){
							 Log.v("net", "return");
						 }else{
							// Size stored for this file name by an earlier run; with none stored,
							// the default of 1,000,000,000 bytes lets any partial file below it
							// continue.
							float netSize=netMusic.getFloat("IntenetSize"+fileName, 1000000000);
							 Log.v("net", dlHelp.getConnectHttpState(HttpUrl)+"..........."+netSize);
							 // Proceeds only while the local file is smaller than the expected
							 // size.
							 if((dlHelp.file.length()<netSize)){
								 Log.v("net", dlHelp.getConnectHttpState(HttpUrl)+"......");
							  // 416 is Range Not Satisfiable, the HTTP status for a requested
							  // range past the end of the resource; nothing is shown in that case.
							  if(dlHelp.getConnectHttpState(HttpUrl)!=416 ){
								  // On 206 Partial Content or 200 OK, the progress dialog is
								  // queued on the main thread and this thread then writes the
								  // stream, while progress reaches the dialog through
								  // dlHelp.outHandler.
								  if(dlHelp.getConnectHttpState(HttpUrl)==HttpURLConnection.HTTP_PARTIAL||dlHelp.getConnectHttpState(HttpUrl)==HttpURLConnection.HTTP_OK){
									  showDailogHandler.postDelayed(new Runnable(){
											@Override
												public void run() {
												Log.v("net", "in the showDailogHandler");
											  showdownloadDialog();
											}},0);
									dlHelp.writeStreamToFile();
								  }else{
									// Any other status offers Retry, which starts a fresh download
									// thread.
									showDailogHandler.post(new Runnable(){
										 public void run() {
												new AlertDialog.Builder(HomeActvity.this)
													.setTitle(getResources().getString(R.string.Network_disconnected_title))
													.setMessage(getResources().getString(R.string.Initial_Network_disconnected_title))
													.setNegativeButton(getResources().getString(R.string.Retry), new DialogInterface.OnClickListener(){
														@Override
														public void onClick(DialogInterface dialog, int which) {
															new thread().start();
														}}).setPositiveButton(getResources().getString(R.string.cancel), null)
													.show();
											}});
									}
							      }
							}
						 }
					 }	
				 }
			 }
		 }
	}
	
	public void rigert(){
		IntentFilter in= new IntentFilter();
		// Listens for connectivity changes while the download runs; the completion branch in
		// outHandler removes it through unrigert.
		in.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(connetbroad, in);
	}
	public void unrigert(){
		unregisterReceiver(connetbroad);
	}
	
	/**
	 * Turns seconds into minutes and seconds: 130 gives fen 2 and miao 10, returning "2", the Mins
	 * string, then "10"; 60 or less, such as 45, returns just "45".
	 */
	String getTime(long time){
		int fen = 0, miao=0;
		if(time>60){
			fen=(int)(time/60);
			miao=(int)(time-fen*60);
		}else{
			miao=(int) time;
		} 
	return fen==0?(""+miao):(""+fen+getResources().getString(R.string.Mins)+miao);
	
	}
	/**
	 * Shows the progress dialog, registers the connectivity receiver and creates outHandler before
	 * handing it to dlHelp; download posts this method to the main thread just before writing
	 * starts.
	 */
	public void showdownloadDialog( ){
	LayoutInflater inflater=LayoutInflater.from(this);
	View view=inflater.inflate(R.layout.download_dialog, null);
	final ProgressBar progressBar=(ProgressBar)view.findViewById(R.id.progressbar);
	final TextView percentText=(TextView)view.findViewById(R.id.downLoadText);
	final TextView percentText1=(TextView)view.findViewById(R.id.downLoadText1);
	AlertDialog.Builder alert=new AlertDialog.Builder(this);
	AlertDialog dialog=alert.setTitle(getResources().getString(R.string.Language_DownLoad)).setView(view).create();
		// Not cancelable, so Back cannot dismiss it. A lost connection or a missing SD card
		// cancels it, and the end of the download closes it.
		dialog.setCancelable(false);
		dialog.show();
		connetbroad=new  BroadcastReceiver(){ 
			@Override
			public void onReceive(Context context, Intent intent) {
				// The network counts as lost only when neither the mobile nor the wifi network is
				// connected; staticData.conntentNet records the result either way.
				ConnectivityManager conManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				 NetworkInfo networkInfo=conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				 NetworkInfo wifiworkInfo=conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// a device without a mobile or wifi radio reports no info for it
				if((networkInfo==null||!networkInfo.isConnected())&&(wifiworkInfo==null||!wifiworkInfo.isConnected())){
				
					staticData.conntentNet=false;
					Log.v("net", "网络断开");
					// Losing the network cancels the progress dialog and shows both an alert and a
					// toast.
					dialog.cancel();
					new AlertDialog.Builder(HomeActvity.this).setTitle(getResources().getString(R.string.Network_disconnected_title))
					.setMessage(getResources().getString(R.string.Network_disconnected)).setNegativeButton("Close", null).show();
					Toast.makeText(HomeActvity.this, getResources().getString(R.string.Network_disconnected), Toast.LENGTH_LONG).show();
				}else{
					Log.v("net", "网络连接");	
					staticData.conntentNet=true;
				}
						
			}};
			rigert();
			outHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
   					// arg1 is the total size, arg2 the amount written and obj the speed as an
   					// Integer.
   					double x  = msg.arg1;
   					double y  = msg.arg2;
   					int z=(Integer) msg.obj;
   					Log.v("handler",x+"");
   					// Percent is written over total times 100, truncated: a total of 2,000,000
   					// with 500,000 written gives 25.
   					progressBar.setProgress((int) (( y /x)*100));
   					Log.v("123", ""+(int)(( y /x)*100));
  					percentText.setText((int) (( y /x)*100)+"%");
  					int sheng=0;
  					// Skipped when speed is 0, leaving 0 seconds and avoiding a division by zero.
  					// With 1,500,000 left and speed 100: 1,500,000 / 100 = 15,000, / 2 = 7,500, /
  					// 1024 = 7 seconds.
  					if(z!=0){
  						 sheng=((int) (x-y)/z)/2/1024;
  					}
  					String info=z+"kb/s"+"  "+getResources().getString(R.string.Time_Left)+" : "+getTime(sheng)+getResources().getString(R.string.Secs);
  					percentText1.setText(info);
  					// Checked on every progress message, so a card that stops being writable
  					// mid-download closes the dialog.
  					if(!FileTool.isSdCardAvailableWrite()){ 
  						dialog.cancel();
  						Toast.makeText(HomeActvity.this, getResources().getString(R.string.No_SD), Toast.LENGTH_LONG).show();
  					}
  					// Once written >= total, the receiver is dropped, the dialog closes and the
  					// archive is unpacked and deleted on a thread of its own.
  					if(y>=x){
  						unrigert();
  						dialog.dismiss();
  						new Thread(){
  							public void run() {
  								// Unpacking runs off the main thread, and the archive is deleted
  								// only after zipToFile returns.
  								UnzipFile.zipToFile(FilePath+fileName, FilePath, percentText, HomeActvity.this);
  								new File(FilePath+fileName).delete();
  							}}.start();
  					}
				}
			};
			dlHelp.outHandler=outHandler;
	}
}
