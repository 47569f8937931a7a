/*
 * Builds a resource-only theme package from an APK the user picks, using root shell commands. The
 * picked APK is decoded with the apktool script, and its res tree goes into a shared template
 * folder, Sample_src, along with a newly written manifest and redirections.xml. The template is
 * then built and signed as <theme label>_sign.apk on external storage. onCreate copies the bundled
 * assets and, through makeframework, links and unpacks the tool folder and decodes the bundled
 * Sample.apk into the template once. The steps run either as one chain from the make-theme button
 * or one button at a time, each on a worker thread that posts view changes through hander.
 * threadWork runs the decode, build and sign commands and leaves the outcome in checkerror and the
 * log in totalstr, which callers read right after; the steps must run as decode, modify, build,
 * sign, since each uses the files the one before left.
 */
package com.dradelor.hkthememanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Works in two modes chosen by the styleapp preference. With "cmthemechoose" the inputs come from
 * intent extras and dialogs use this activity. With any other value the inputs come from
 * MainActivity's static getters, and dialogs and Back go through getParent(). With "tabmenu" two
 * menu items are also hidden.
 */
@SuppressLint("InlinedApi")
public class FileexplorerActivity extends Activity {
	
	/**
	 * Created on the main thread in onCreate; worker threads post every dialog and view change
	 * through it.
	 */
	Handler hander;
	private static final int REQUEST_PATH = 1;
	/**
	 * Log of the latest threadWork call: cleared at its start, then filled with the counted stderr
	 * lines and finally stdout. It is static, so all instances share it; error dialogs show it and
	 * the print-log paths write it to log.txt.
	 */
	public static String totalstr="";
	static String backcheck;
	String stringappname, stringsourceDir, stringData;
	TextView str, mhelp, mpacknamestr, mhkthemestr; 
	EditText medittext, packname, hktheme;
	/**
	 * Either "su " or "sh ", chosen in onCreate; threadWork and RunExec.Cmd start this program for
	 * their commands.
	 */
	String shell = "";
	private ProgressDialog progressDialog_waite;
	private Button mdecompiletheme,  mautomodify, mrecompile, msign, mbrowser, mmaketheme_Button, mprintlog, mfinish,mun_install;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	/**
	 * sourcedir is the theme copy <external storage>/hkthememanager/<package>.apk; cutting its
	 * last four characters and adding "_src" gives the theme's decoded folder. sourcedir2 is the
	 * shared Sample_src template. apktoolVersion and diff are the command prefix and output flag
	 * joined into each tool call.
	 */
	String curFileName, sourcedir, sourcedir2, apktoolVersion, diff;
	/**
	 * Notification id; it is incremented per notification, so each one gets its own id and none
	 * replaces an earlier one.
	 */
	static int count=0;
	/**
	 * Written by threadWork: false at the start of each call, true once any stderr line other than
	 * the two ignored messages is read. Callers test it right after a step, so it only describes
	 * the latest tool run.
	 */
	boolean checkerror=false;
	SharedPreferences sharedPrefs;
	/**
	 * Written into every package-redirections entry as android:minSdkVersion; it is 16 when the
	 * intent lacks the extra.
	 */
	int stringtargetsdkversion;
	/**
	 * Entries of the form "package~xmlname", split on the tilde by makeredirections.
	 */
	ArrayList<String> packsname_get= new ArrayList<String>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// su is used when a su binary exists in either usual location, otherwise plain sh;
		// threadWork starts this program and feeds it the command on stdin.
		if (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) {shell="su ";} else {shell="sh ";}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fileexplorer);
		hander = new Handler();
		new CMDProcessor().su.runWaitFor("mount -o remount rw /data/");
		new CMDProcessor().su.runWaitFor("mount -o remount rw /system/");
		sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		
		powerManager    = (PowerManager)getSystemService( POWER_SERVICE );
		// Created here but held only between onResume and onPause, and only when the wakelock
		// preference is on.
		wakeLock        = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"My Lock");
		
		
		// With the default "cmthemechoose" the inputs arrive as intent extras; any other value
		// reads the same inputs from MainActivity's statics.
		if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
			Intent intent = getIntent();
			if(intent != null)
			{
				stringData = intent.getStringExtra("stringData");
				stringappname = intent.getStringExtra("stringappname");
				stringsourceDir = intent.getStringExtra("stringsourceDir");
				packsname_get = intent.getStringArrayListExtra("packnamelist2");
				stringtargetsdkversion=intent.getIntExtra("targetsdkversion", 16);
			}
		} else {
			backcheck=MainActivity.setbackcheck("0");
			stringData = MainActivity.getstringData();
			stringappname = MainActivity.getstringappname();
			stringsourceDir = MainActivity.getstringsourceDir();
			stringtargetsdkversion=MainActivity.getstringtargetsdkversion();
			packsname_get= MainActivity.getpacksname_get();
		}
		
		
		// The step methods append " d -f" or " b -f", the input, diff and the output path. Example
		// for the package com.example.hktheme: ...apktool2.sh d -f
		// '<ext>/hkthememanager/com.example.hktheme.apk' -o
		// '<ext>/hkthememanager/com.example.hktheme_src'. The mydata path is linked to the user's
		// tool folder by makeframework.
		apktoolVersion = "busybox sh /data/data/per.pqy.apktool/mydata/apktool2.sh ";
		diff = " -o ";
		// Sample_src is the shared build directory. modifing(), recompile() and sign() all work
		// on this path or on this path plus ".apk". Set, like the two above, before the worker of
		// makeframework starts, which decompiles the sample with them.
		sourcedir2=Environment.getExternalStorageDirectory().toString()+"/hkthememanager/Sample_src";
		// Copied first: the worker of makeframework decompiles files/Sample.apk.
		CopyAssets();
		// The tool folder must hold jvm.tar, which extractData unpacks. With no apktool_location
		// set, the concatenation gives "null/jvm.tar", which does not exist, so the warning dialog
		// appears instead of makeframework.
		if (new File(sharedPrefs.getString("apktool_location", null) + "/jvm.tar").exists()) {
				makeframework();
		} else {
			// alert dialog
			AlertDialog.Builder noDataDialog;
			if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
				noDataDialog = new AlertDialog.Builder(this);
		    } else {
		    	// In the embedded mode the parent activity supplies the dialog window; every
		    	// dialog in this class makes the same choice.
		    	noDataDialog = new AlertDialog.Builder(getParent());
		     }
			noDataDialog.setTitle(getString(R.string.warning));
			noDataDialog.setMessage(getString(R.string.no_apktool, sharedPrefs.getString("apktool_location", null)));
			noDataDialog.setCancelable(false);
            noDataDialog.setNegativeButton(getString(R.string.download_now), new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog,int id) {
						      // google code link
					     	Intent apktool  = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apktool.googlecode.com/files/apktool4.4_armhf.zip"));
					  		// Opens the download page in a viewer and closes this screen, since no
					  		// step can run without the tools.
					  		startActivity(apktool);
					  		finish();
					    
			      }
           });
            noDataDialog.setPositiveButton(getString(R.string.download_late), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		            	// back to the start screen
		            	if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
							// Goes back to the start screen that matches the mode: HKThemeManager
							// with "cmthemechoose", MainActivity otherwise.
							Intent hktheme =new Intent(FileexplorerActivity.this,HKThemeManager.class);
							startActivity(hktheme);
							finish();
						} else {
							Intent hktheme = new Intent(FileexplorerActivity.this,MainActivity.class);
				            startActivity(hktheme);
							finish();
						}
		            }
            }
            );
            noDataDialog.create().show();
		}

		
		str = (TextView)this.findViewById(R.id.textview);
		medittext = (EditText)this.findViewById(R.id.edittext);
        // TYPE_NULL keeps the keyboard away; the path is filled in by FileChooser through
        // getfile().
        medittext.setInputType(InputType.TYPE_NULL);
        // Fills in the source path when the caller passed one; otherwise the user picks it through
        // getfile.
        if (stringsourceDir !=null && stringsourceDir !="") {
		   medittext.setText(stringsourceDir);
		} 
        mbrowser = (Button)this.findViewById(R.id.browser);
        mpacknamestr = (TextView)this.findViewById(R.id.packnamestr);
        packname = (EditText)this.findViewById(R.id.packname);
        // The package name names the theme copy and its _src folder and is written into the new
        // manifest; it falls back to com.example.hktheme.
        if (stringData !=null && stringData !="") {
    	    packname.setText(stringData);
		} else {
			packname.setText("com.example.hktheme");
		}
        mhkthemestr = (TextView)this.findViewById(R.id.hkthemestr);
        hktheme = (EditText)this.findViewById(R.id.hktheme);
        // The theme label becomes the manifest's application label and the name of the signed
        // output file; it falls back to "HK Theme".
        if (stringappname !=null && stringappname !="") {
        	hktheme.setText(stringappname);
		} else {
			hktheme.setText("HK Theme");
		}
        
        mmaketheme_Button = (Button)this.findViewById(R.id.maketheme);
        mprintlog = (Button)this.findViewById(R.id.printlog);
        mfinish = (Button)this.findViewById(R.id.finish);
        mdecompiletheme = (Button)this.findViewById(R.id.decompiletheme);
        mautomodify = (Button)this.findViewById(R.id.automodify);
        mrecompile = (Button)this.findViewById(R.id.recompile);
        msign = (Button)this.findViewById(R.id.sign);
        mun_install = (Button)this.findViewById(R.id.un_install);
        mhelp = (TextView)this.findViewById(R.id.help);

        mmaketheme_Button.setOnClickListener(mButtonListener);
        mprintlog.setOnClickListener(mButtonListener);
        mfinish.setOnClickListener(mButtonListener);
        mdecompiletheme.setOnClickListener(mButtonListener);
        mautomodify.setOnClickListener(mButtonListener);
        mrecompile.setOnClickListener(mButtonListener);
        msign.setOnClickListener(mButtonListener);
        mun_install.setOnClickListener(mButtonListener);
        
   	 	 sourcedir=Environment.getExternalStorageDirectory().toString()+"/hkthememanager/"+packname.getText().toString()+".apk";
   	    
   	 	 // Auto mode, the default, leaves only the make-theme button, which runs all four steps.
   	 	 // Manual mode shows the decode button first, and each step's success then reveals the
   	 	 // next step's button.
   	 	 if (sharedPrefs.getBoolean("autoprocess", true)) {
   	 		mprintlog.setVisibility(View.GONE);
   	 		mdecompiletheme.setVisibility(View.GONE);
   	 		mfinish.setVisibility(View.GONE);
	   	 	mautomodify.setVisibility(View.GONE);
	   	    mun_install.setVisibility(View.GONE);
	   	 	mrecompile.setVisibility(View.GONE);
	   	 	msign.setVisibility(View.GONE);
   	 		mhelp.setText(getString(R.string.all_process));
		    } else if (!sharedPrefs.getBoolean("autoprocess", true)) {
		    	mprintlog.setVisibility(View.GONE);
		    	mfinish.setVisibility(View.VISIBLE);
		    	mmaketheme_Button.setVisibility(View.GONE);
		    	mautomodify.setVisibility(View.GONE);
		    	mun_install.setVisibility(View.GONE);
		    	mrecompile.setVisibility(View.GONE);
			    msign.setVisibility(View.GONE);
			    mdecompiletheme.setText(getString(R.string.decompile_theme));
			    mhelp.setText(getString(R.string.all_process));
	    }
	}
	

	
	public void getfile(View view) 
	{
		// The chosen path comes back in onActivityResult under REQUEST_PATH.
		Intent intent = new Intent(FileexplorerActivity.this,FileChooser.class);
	    startActivityForResult(intent, REQUEST_PATH);
	}
	 
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        // In tab mode the first two items of the settings menu are hidden.
        if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("tabmenu")) {
			menu.getItem(1).setVisible(false);
			menu.getItem(0).setVisible(false);
		} 
        return true;
    }

   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.hktheme:
                //return to HKThemeManager
                Intent intent = new Intent(getApplicationContext(), HKThemeManager.class);
                startActivity(intent);
                
                // Finishing after starting HKThemeManager keeps this screen off the back stack
                // below it.
                finish();
                break;
            case R.id.settings:
                //settings
                Intent preferences = new Intent(FileexplorerActivity.this,Preferences.class);
                startActivity(preferences);
                break;
            case R.id.about:
                //about dialog
    			AlertDialog.Builder noDataDialog;
				if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
					noDataDialog = new AlertDialog.Builder(this);
			    } else {
			    	noDataDialog = new AlertDialog.Builder(getParent());
			     }
				noDataDialog.setTitle(getString(R.string.about));
				noDataDialog.setMessage("HKTheme Manager\n"+getString(R.string.createdby)+"\n\n"+ getString(R.string.version2)+"\n"+getString(R.string.vsion));
				noDataDialog.setCancelable(false);
	            noDataDialog.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
		            }
                }
                );
	            noDataDialog.create().show();
                break;
            case R.id.exit:
                //exit
                this.finish();
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
                break;
        }
        return true;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		// Other request codes and cancelled picks leave the path field unchanged.
		if (requestCode ==REQUEST_PATH && resultCode == RESULT_OK ) 
		{
			curFileName = data.getStringExtra("GetfullFileName");
			
			medittext.setText(curFileName);
		}
	}
	
	@Override
		protected void onResume()
		{
			super.onResume();
			// Acquire and release depend on the same preference, so a lock taken on resume is let
			// go when the screen leaves the foreground.
			if (sharedPrefs.getBoolean("wakelock", false)) {
				wakeLock.acquire();
		  }
		}
	
	@Override
		protected void onPause()
		{
			super.onPause();
			if (sharedPrefs.getBoolean("wakelock", false)) {
				wakeLock.release();
		    }
		}
		
	/**
	 * One listener serves all eight buttons and branches on the view id.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {
	     
	     public void onClick(View v) {

	        	    switch (v.getId())
			          {
		 		    // Full chain on one worker thread: decode, modify, build, sign. checkerror is
		 		    // read after each tool step. An error shows the alert with totalstr and ends
		 		    // the chain; success cleans the template and offers to install.
		 		    case (R.id.maketheme) :
		 		    	if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
							progressDialog_waite = new ProgressDialog(FileexplorerActivity.this);
					    } else {
					    	progressDialog_waite = new ProgressDialog(getParent());
					    }
			  			progressDialog_waite.setTitle(getString(R.string.plwait));
			  			progressDialog_waite.setMessage(getString(R.string.aprocess));
			  			progressDialog_waite.setIndeterminate (true);
			  			progressDialog_waite.setCancelable(false);
			  			// "Put in background" only hides the dialog; the worker keeps running, and
			  			// its alert still appears at the end.
			  			progressDialog_waite.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.put_background), new DialogInterface.OnClickListener() {
						        
				  			  @Override
				    		    public void onClick(DialogInterface dialog, int which) {
				    		        
				    		    	progressDialog_waite.dismiss();
				    		    }
			            });
	                    progressDialog_waite.show();
				  			
				  	    Thread thread = new Thread(new Runnable()
					 		{
				  	        @Override 		
			 		            public void run()
				 		        {
				 		        	
	 			      	            Runnable Decompiling_theme =new Runnable()
	 			      	            {
	 			      		         public void run()
	 			      		        	{
	 			      		        		progressDialog_waite.setTitle(getString(R.string.plwait));
	 			      		        		 String text = String.format(getResources().getString(R.string.ddecompiling),packname.getText().toString()+".apk");
	 						                 progressDialog_waite.setMessage(text);
	 			      		        	}
	 			      	            };
	 			      	            
	 			      	            // The message update is queued to the main thread while the
	 			      	            // step runs here on the worker; each step below follows the
	 			      	            // same pattern.
	 			      	            hander.post(Decompiling_theme);
	 			      	            decompiletheme();
				 		        	
				                	    if (checkerror)
				                	    {
				                        	vibration();
						                	showNotification(getString(R.string.errorr),getString(R.string.edecompile)+packname.getText().toString()+".apk");
				                	    	// In this error dialog the first button only finishes,
				                	    	// because checkerror is true, and the second writes
				                	    	// the log to log.txt.
				                	    	alertDialog(1,getString(R.string.edecompile)+packname.getText().toString()+".apk",totalstr,getString(R.string.finish),getString(R.string.print_log));
				 		        	    } 
				                	    
				 		        	    else if (!checkerror)
				                	    {
				                	    	 Runnable modifing =new Runnable()
					 			      	 	{
					 			      		         public void run()
					 			      		        	{
					 			      		        		progressDialog_waite.setTitle(getString(R.string.plwait));
					 						                 progressDialog_waite.setMessage(getString(R.string.mmodifing));
					 			      		        	}
					 			      	    };
									 			      	            
									 	   hander.post(modifing);
					                	   // modifing does not go through threadWork, so
					                	   // checkerror still holds the decode result and is not
					                	   // tested after it.
					                	   modifing();
								 			      	     
					                	   Runnable recompile =new Runnable()
								 			      	 	    {
								 			      		         public void run()
								 			      		        	{
								 			      		        		progressDialog_waite.setTitle(getString(R.string.plwait));
								 			      		        		progressDialog_waite.setMessage(getString(R.string.rrecompiling));
								 			      		        	}
								 			      	            };
												 			      	            
												 hander.post(recompile);
								 			    recompile();
								 			    
												   // Tested after recompile, which cleared checkerror
												   // at its start.
												   if (checkerror)
									                	    {
									                        	vibration();
									                        	showNotification(getString(R.string.errorr),getString(R.string.eerrordecompile));
									                	    	alertDialog(1,getString(R.string.error_recompile)+packname.getText().toString()+".apk",totalstr,getString(R.string.finish),getString(R.string.print_log));
									                	    }
								 			    
												   	else if (!checkerror)
								                	    {
												   	    Runnable sign =new Runnable()
											 			      	       {
											 			      		         public void run()
											 			      		        	{
											 			      		        		progressDialog_waite.setTitle(getString(R.string.plwait));
											 			      		        		progressDialog_waite.setMessage(getString(R.string.ssigning));
											 			      		        	}
											 			      	             };
															 			      	            
												        hander.post(sign);
												        sign();
								                	    	
								                	    if (checkerror)
								                	    {
								                        	vibration();
								                        	showNotification(getString(R.string.errorr),getString(R.string.error_sign)+packname.getText().toString()+".apk");
								                	    	alertDialog(1,getString(R.string.error_sign)+packname.getText().toString()+".apk",totalstr,getString(R.string.finish),getString(R.string.print_log));
								                	    }
								                	    
								                	    else if (!checkerror)
								                	    {
								                	    	// Cleanup returns Sample_src to the state
								                	    	// makeframework leaves. The build folder, res, the
								                	    	// built Sample_src.apk and the manifest are deleted,
								                	    	// and so is the theme's own _src folder. The theme
								                	    	// copy <package>.apk and the signed file stay.
								                	    	new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""  + sourcedir2 + "/build\"");
								                			new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""  + sourcedir2 + "/res\"");
								                			new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + ".apk\"");
								                			new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r "  + shellQuote(sourcedir.substring(0, sourcedir.length() - 4) + "_src"));
								                			new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + "/AndroidManifest.xml\"");
								                     
								                	    	String text = String.format(getResources().getString(R.string.scfull),hktheme.getText().toString()+"_sign.apk",Environment.getExternalStorageDirectory().toString()+"/hkthememanager/"+hktheme.getText().toString()+"_sign.apk");
								                		    vibration();
								                			showNotification(getString(R.string.successtile),text);
								                			// Here the first button installs the signed file and
								                			// asks to uninstall the old package, since
								                			// checkerror is false; the second button only closes
								                			// the dialog.
								                			alertDialog(1,getString(R.string.successtile),text,getString(R.string.yyes),getString(R.string.do_late));
								                	    }
								                	   }
								                	  }
								                 	 }
							                	   });
						                thread.start();
						                break;
				 		    
				 		        case (R.id.printlog):
				 		        	// The log file is deleted first because the echo appends; the
				 		        	// result is then copied to external storage.
				 		        	new CMDProcessor().su.runWaitFor("rm \"" + getApplicationContext().getApplicationInfo().dataDir + "/files/log.txt" + "\"");
				 		  	 		// Each single quote in the log is rewritten as '\'' so that
				 		  	 		// the whole log stays inside one quoted echo argument.
				 		  	 		new CMDProcessor().su.runWaitFor("echo '" + totalstr.replace("'", "'\\''") + "' >> "+ getApplicationContext().getApplicationInfo().dataDir + "/files/log.txt");
				 		  	 		new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox cp -f \"" + getApplicationContext().getApplicationInfo().dataDir + "/files/log.txt" + "\" \"" + Environment.getExternalStorageDirectory().toString() + "/hkthememanager/log.txt\"");
				 		  	 		mhelp.setText(getString(R.string.viewlog)+ Environment.getExternalStorageDirectory().toString() + "/hkthememanager/log.txt");
				 		  	 		break;
	
				 		    case (R.id.finish):
			 					 finish();
			 					 break;
					 	    case (R.id.decompiletheme):
				 			    
					 	    	 ProgressDialog dialog_decompile;
							   if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
				 				   dialog_decompile = ProgressDialog.show(FileexplorerActivity.this, getString(R.string.plwait), getString(R.string.decompiling_theme)+packname.getText().toString()+".apk", true);
						    } else {
						    	dialog_decompile = ProgressDialog.show(FileexplorerActivity.this.getParent(), getString(R.string.plwait), getString(R.string.decompiling_theme)+packname.getText().toString()+".apk", true);
						    }
				 			   dialog_decompile.setCancelable(true);
				 	            new Thread(new Runnable() {
				 		            public void run() 
				 		            {
				 		            	decompiletheme();
				 		                /* write the results... */
				 		                	Runnable r = new Runnable() 
				 		                	{
					                	  	    public void run() 
					                	  	    {
					                	    	    // On error only the print-log and finish buttons
					                	    	    // remain, and the help text shows the log.
					                	    	    if (checkerror)
					                	    	    {
					                	    	    	vibration();
						                        		showNotification(getString(R.string.errorr),getString(R.string.edecompile)+packname.getText().toString()+".apk");
					                	  	    		str.setVisibility(View.GONE);
					                	  	    		medittext.setVisibility(View.GONE);
					                	    			mbrowser.setVisibility(View.GONE);
					                	    			mpacknamestr.setVisibility(View.GONE);
					                	    			packname.setVisibility(View.GONE);
					                	    			mhkthemestr.setVisibility(View.GONE);
					                	    			hktheme.setVisibility(View.GONE);
					                	    	    	mmaketheme_Button.setVisibility(View.GONE);
										 			    mdecompiletheme.setVisibility(View.GONE);
										 			    mautomodify.setVisibility(View.GONE);
										 			    mun_install.setVisibility(View.GONE);
					                	    	    	mrecompile.setVisibility(View.GONE);
										    	   	    msign.setVisibility(View.GONE);
										    	   	    mprintlog.setVisibility(View.VISIBLE);
										   	   	    mfinish.setVisibility(View.VISIBLE);
					                	    	    	mhelp.setText(getString(R.string.edecompile)+packname.getText().toString()+".apk"+"\n\nLog:\n"+totalstr);
					                	    	    } 
					                	    	    else if (!checkerror)
					                	    	    {
					                	    	    	// On success the modify button is revealed as the
					                	    	    	// next step.
					                	    	    	vibration();
					                	    	    	showNotification(getString(R.string.successtile),getString(R.string.decompile_success)+packname.getText().toString()+".apk");
					                	    	    	str.setVisibility(View.GONE);
					                	    	    	medittext.setVisibility(View.GONE);
					                	  	    		mbrowser.setVisibility(View.GONE);
					                	  	    		mpacknamestr.setVisibility(View.GONE);
					                	  	    		packname.setVisibility(View.GONE);
					                	  	    		mhkthemestr.setVisibility(View.GONE);
					                	  	    		hktheme.setVisibility(View.GONE);
					                	  	    		mmaketheme_Button.setVisibility(View.GONE);
						 		        			    mdecompiletheme.setVisibility(View.GONE);
						 		        			    mprintlog.setVisibility(View.GONE);
						 		        			    mun_install.setVisibility(View.GONE);
						 		        			    mrecompile.setVisibility(View.GONE);
						 		        			    msign.setVisibility(View.GONE);
						 		        			    mautomodify.setVisibility(View.VISIBLE);
						 		        			    mfinish.setVisibility(View.VISIBLE);
				   		        				 	mhelp.setText(getString(R.string.decompile_success)+packname.getText().toString()+".apk"+"\n\nLog:\n"+totalstr);
					                	    	    }
					                	    	}};
				 		            
				 		                hander.post(r);
				 		                dialog_decompile.dismiss();
				 		            }
				 		        }).start();
				 		        break;
					 		
					 		// There is no error branch, because modifing never sets checkerror;
					 		// this step always reports success and reveals the build button.
					 		case (R.id.automodify):
				 		          ProgressDialog dialog_modify;
				 		       if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
				 				  dialog_modify = ProgressDialog.show(FileexplorerActivity.this, getString(R.string.plwait), getString(R.string.modifing_theme)+packname.getText().toString()+".apk", true);
						    } else {
						    	dialog_modify = ProgressDialog.show(FileexplorerActivity.this.getParent(), getString(R.string.plwait), getString(R.string.modifing_theme)+packname.getText().toString()+".apk", true);
						    }
				 		         dialog_modify.setCancelable(true);
				 	             new Thread(new Runnable() {
				 		             public void run() 
				 		             {
				 		             	
				 		             	   modifing();
						 	                /* write the results... */
				 		                	Runnable r2 = new Runnable() 
				 		                	{
	  			            	  	    	public void run() 
	  			            	  	    	{
	  			            	    	    	vibration();
		                        		    	showNotification(getString(R.string.successtile),getString(R.string.modify_success)+packname.getText().toString()+".apk");
	  			            	  	    		str.setVisibility(View.GONE);
	  			            	  	    		medittext.setVisibility(View.GONE);
	  			            	    			mbrowser.setVisibility(View.GONE);
	  			            	    			mpacknamestr.setVisibility(View.GONE);
	  			            	    			packname.setVisibility(View.GONE);
	  			            	    			mhkthemestr.setVisibility(View.GONE);
	  			            	    			hktheme.setVisibility(View.GONE);
	  			            	    	    	mmaketheme_Button.setVisibility(View.GONE);
	  			            	    	    	mdecompiletheme.setVisibility(View.GONE);
									 			mprintlog.setVisibility(View.GONE);
									 			mautomodify.setVisibility(View.GONE);
									 			mun_install.setVisibility(View.GONE);
										 		mrecompile.setVisibility(View.VISIBLE);
										 		msign.setVisibility(View.GONE);
									    	   	mfinish.setVisibility(View.VISIBLE);
	  			            	    			mhelp.setText(getString(R.string.modify_success)+packname.getText().toString()+".apk");
	  			            	    }

  			                    };
				 		            
				 		            hander.post(r2);
				 		            dialog_modify.dismiss();
				 		         }
				 		     }).start();
				 		     break;
					 		
					 		// Manual step three builds Sample_src. Success reveals the sign
					 		// button; an error leaves only print-log and finish.
					 		case (R.id.recompile):
				 		     ProgressDialog dialog_recompile;
				 		     if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
				 				dialog_recompile = ProgressDialog.show(FileexplorerActivity.this, getString(R.string.plwait), getString(R.string.recompiling_theme)+packname.getText().toString()+".apk", true);
						    } else {
						    	dialog_recompile = ProgressDialog.show(FileexplorerActivity.this.getParent(), getString(R.string.plwait), getString(R.string.recompiling_theme)+packname.getText().toString()+".apk", true);
						    }
				 		  	dialog_recompile.setCancelable(true);
				 	        new Thread(new Runnable() {
				 		        public void run() 
				 		        	{
				 		                    		recompile();
				 		                    	
				 		                	/* write the results... */
				 		                    Runnable r3 = new Runnable() 
				 		                	{
				 		                	  public void run() 
				 		                	  {
				 		                		  if (checkerror)
					                	    	    {
					                	    	    	vibration();
						                        		showNotification(getString(R.string.errorr),getString(R.string.error_recompile)+packname.getText().toString()+".apk");
					                	  	    		str.setVisibility(View.GONE);
					                	  	    		medittext.setVisibility(View.GONE);
					                	    			mbrowser.setVisibility(View.GONE);
					                	    			mpacknamestr.setVisibility(View.GONE);
					                	    			packname.setVisibility(View.GONE);
					                	    			mhkthemestr.setVisibility(View.GONE);
					                	    			hktheme.setVisibility(View.GONE);
					                	    	    	mmaketheme_Button.setVisibility(View.GONE);
										 			    mdecompiletheme.setVisibility(View.GONE);
										 			    mautomodify.setVisibility(View.GONE);
										 			    mun_install.setVisibility(View.GONE);
					                	    	    	mrecompile.setVisibility(View.GONE);
										    	   	    msign.setVisibility(View.GONE);
										    	   	    mprintlog.setVisibility(View.VISIBLE);
										   	   	        mfinish.setVisibility(View.VISIBLE);
					                	    	    	mhelp.setText(getString(R.string.error_recompile)+packname.getText().toString()+".apk"+"\n\nLog:\n"+totalstr);
					                	    	    } 
					                	    	    else if (!checkerror)
					                	    	    {
					                	    	    	vibration();
					                	    	    	showNotification(getString(R.string.successtile),getString(R.string.recompile_success)+packname.getText().toString()+".apk");
					                	    	    	str.setVisibility(View.GONE);
					                	    	    	medittext.setVisibility(View.GONE);
					                	  	    		mbrowser.setVisibility(View.GONE);
					                	  	    		mpacknamestr.setVisibility(View.GONE);
					                	  	    		packname.setVisibility(View.GONE);
					                	  	    		mhkthemestr.setVisibility(View.GONE);
					                	  	    		hktheme.setVisibility(View.GONE);
					                	  	    		mmaketheme_Button.setVisibility(View.GONE);
						 		        			    mdecompiletheme.setVisibility(View.GONE);
						 		        			    mprintlog.setVisibility(View.GONE);
						 		        			    mun_install.setVisibility(View.GONE);
						 		        			    mrecompile.setVisibility(View.GONE);
						 		        			    msign.setVisibility(View.VISIBLE);
						 		        			    mautomodify.setVisibility(View.GONE);
						 		        			    mfinish.setVisibility(View.VISIBLE);
				   		        				 	mhelp.setText(getString(R.string.recompile_success)+packname.getText().toString()+".apk"+"\n\nLog:\n"+totalstr);
					                	    	    }
					                	    	}};
				 		            
				 		                hander.post(r3);
				 		                dialog_recompile.dismiss();
				 		            }
				 		        }).start();
				 		        break;
					 		
					 		// Manual step four. Success reveals the install button and runs the
					 		// same template cleanup as the full chain.
					 		case (R.id.sign):
				 		     ProgressDialog dialog_sign;
				 		     if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
				 				dialog_sign = ProgressDialog.show(FileexplorerActivity.this, getString(R.string.plwait), getString(R.string.signing_theme)+packname.getText().toString()+".apk", true);
						    } else {
						    	dialog_sign = ProgressDialog.show(FileexplorerActivity.this.getParent(), getString(R.string.plwait), getString(R.string.signing_theme)+packname.getText().toString()+".apk", true);
						    }
				 		  	 dialog_sign.setCancelable(true);
				 	        new Thread(new Runnable() {
				 		        public void run() 
				 		        	{
				 		               	   sign();
				 		        	/* write the results... */
				 		                Runnable r4 = new Runnable() 
				 		                	{
				 		                	  public void run() 
				 		                	  {
				 		                		if (checkerror)
					                	    	    {
					                	    	    	vibration();
						                        		showNotification(getString(R.string.errorr),getString(R.string.error_sign)+packname.getText().toString()+".apk");
					                	  	    		str.setVisibility(View.GONE);
					                	  	    		medittext.setVisibility(View.GONE);
					                	    			mbrowser.setVisibility(View.GONE);
					                	    			mpacknamestr.setVisibility(View.GONE);
					                	    			packname.setVisibility(View.GONE);
					                	    			mhkthemestr.setVisibility(View.GONE);
					                	    			hktheme.setVisibility(View.GONE);
					                	    	    	mmaketheme_Button.setVisibility(View.GONE);
										 			    mdecompiletheme.setVisibility(View.GONE);
										 			    mautomodify.setVisibility(View.GONE);
										 			    mun_install.setVisibility(View.GONE);
					                	    	    	mrecompile.setVisibility(View.GONE);
										    	   	    msign.setVisibility(View.GONE);
										    	   	    mprintlog.setVisibility(View.VISIBLE);
										   	   	        mfinish.setVisibility(View.VISIBLE);
					                	    	    	mhelp.setText(getString(R.string.error_sign)+packname.getText().toString()+".apk"+"\n\nLog:\n"+totalstr);
					                	    	    } 
					                	    	    else if (!checkerror)
					                	    	    {
					                	    	    	str.setVisibility(View.GONE);
					                	    	    	medittext.setVisibility(View.GONE);
					                	  	    		mbrowser.setVisibility(View.GONE);
					                	  	    		mpacknamestr.setVisibility(View.GONE);
					                	  	    		packname.setVisibility(View.GONE);
					                	  	    		mhkthemestr.setVisibility(View.GONE);
					                	  	    		hktheme.setVisibility(View.GONE);
					                	  	    		mmaketheme_Button.setVisibility(View.GONE);
						 		        			    mdecompiletheme.setVisibility(View.GONE);
						 		        			    mprintlog.setVisibility(View.GONE);
						 		        			    mun_install.setVisibility(View.VISIBLE);
						 		        			    mrecompile.setVisibility(View.GONE);
						 		        			    msign.setVisibility(View.GONE);
						 		        			    mautomodify.setVisibility(View.GONE);
						 		        			    mfinish.setVisibility(View.VISIBLE);
				   		        				 	String text = String.format(getResources().getString(R.string.scfull),hktheme.getText().toString()+"_sign.apk",Environment.getExternalStorageDirectory().toString()+"/hkthememanager/"+hktheme.getText().toString()+"_sign.apk");
				   		        				 	mhelp.setText(text);
				   		        				 	// This cleanup runs inside r4, so it runs on the
				   		        				 	// main thread, after the result text is set.
				   		        				 	new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""  + sourcedir2 + "/build\"");
								                	new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""  + sourcedir2 + "/res\"");
								                	new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + ".apk\"");
								                	new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r "  + shellQuote(sourcedir.substring(0, sourcedir.length() - 4) + "_src"));
								                	new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + "/AndroidManifest.xml\"");
				   		        				 	vibration();
				   		        				 	showNotification(getString(R.string.successtile),text);
				   		        				 }
				   		        			
				   		        			
				   		                	  }
				   		                	};
				 		            
				 		                hander.post(r4);
				 		                dialog_sign.dismiss();
				 		            }
				 		        }).start();
				 		        break;
					 		
					 		// Starts the installer for the signed file, then the uninstall request
					 		// for the package name, and closes this screen.
					 		case (R.id.un_install):
					 			Intent intent = new Intent(Intent.ACTION_VIEW);
				                Uri apkuri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()+"/hkthememanager/"+hktheme.getText().toString()+"_sign.apk"));
				                intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
				        	    startActivity(intent);
				          
				                Uri packageUri = Uri.parse("package:"+packname.getText().toString());
		        	            Intent uninstallIntent =new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		        	            startActivity(uninstallIntent);
		        	            finish();
		        	            break;
			          
			          }
	        
	   	   
		    }
	 };
	 
	 /**
	  * Copies files/Sample.apk, which CopyAssets put there, to external storage and decodes it
	  * into Sample_src through threadWork, so checkerror and totalstr hold the result. Only
	  * makeframework's worker calls it, and only when Sample_src is missing.
	  */
	 public void decompilesample() 
	 {
		 new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox cp -f \"" + getApplicationContext().getApplicationInfo().dataDir + "/files/Sample.apk" + "\" \"" + 
				 Environment.getExternalStorageDirectory().toString() + "/hkthememanager/Sample.apk" +"\"");
		 
	     String command_sample;
		 command_sample = apktoolVersion + " d -f " + "\'" +  Environment.getExternalStorageDirectory().toString() + "/hkthememanager/Sample.apk"+ "\' " + diff + " \'" + Environment.getExternalStorageDirectory().toString() + "/hkthememanager/Sample"+"_src\'";
		 threadWork(this, "decompiling", command_sample);
	
	}
	 
	 /**
	  * Copies the path in medittext to <package>.apk and decodes it into <package>_src. Example:
	  * the package com.example.hktheme gives sourcedir .../hkthememanager/com.example.hktheme.apk;
	  * dropping the last four characters ".apk" and adding "_src" gives
	  * .../com.example.hktheme_src. The user path is shell-quoted, so spaces and quotes in it
	  * survive.
	  */
	 public void decompiletheme() 
	    {
		 // packname may have been edited since onCreate; every later step follows this name.
		 sourcedir=Environment.getExternalStorageDirectory().toString()+"/hkthememanager/"+packname.getText().toString()+".apk";
		 // The old copy and folder are removed first, so the new run cannot pick up files from an
		 // earlier one.
		 new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f " + shellQuote(Environment.getExternalStorageDirectory().toString() + "/hkthememanager/"+packname.getText().toString()+".apk"));
		 new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r " + shellQuote(Environment.getExternalStorageDirectory().toString() + "/hkthememanager/"+packname.getText().toString()+"_src"));
		 String sdir = medittext.getText().toString();
		 new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox cp -f " + shellQuote(sdir) + " " + 
				 shellQuote(Environment.getExternalStorageDirectory().toString() + "/hkthememanager/"+packname.getText().toString()+".apk"));
		    
	     String command;
		 command = apktoolVersion + " d -f " + shellQuote(sourcedir) + " " + diff + " " + shellQuote(sourcedir.substring(0, sourcedir.length() - 4) + "_src");
		 threadWork(this, "Decompiling", command);
	    }
	 
	 /**
	  * Builds the Sample_src template into Sample_src.apk with the aapt binary that extractData
	  * unpacked under lix. modifing must have filled the template first; checkerror and totalstr
	  * hold the result afterwards.
	  */
	 public void recompile() 
	 {
	 	  String command = apktoolVersion + " b -f " + "-a /data/data/per.pqy.apktool/lix/aapt"+"4.4"+" \'" + sourcedir2 + "\' " + diff + " \'" + sourcedir2 + ".apk\'";
	 	  threadWork(this, "Recompiling", command);
	 }
	 
	 /**
	  * Signs Sample_src.apk, the output of recompile, into <theme label>_sign.apk with the signing
	  * script from the tool folder. Example: the label HK Theme gives .../hkthememanager/HK
	  * Theme_sign.apk, and shellQuote keeps the space inside one argument.
	  */
	 public void sign() 
	 {
		 // Removing the old signed file first means any file there afterwards came from this run.
		 new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f " + shellQuote(Environment.getExternalStorageDirectory().toString() + "/hkthememanager/"+hktheme.getText().toString()+"_sign.apk"));
		 String command = "busybox sh /data/data/per.pqy.apktool/mydata/signapk.sh ";
		 command = command + shellQuote(sourcedir2 + ".apk") + " " + shellQuote(Environment.getExternalStorageDirectory().toString() + "/hkthememanager/"+hktheme.getText().toString()+"_sign.apk");
		 threadWork(this, "signing", command);
	 }
	 
	 public void modifing() {
	 	    
	 	// The manifest must be gone before the echo lines below, because they append to it with
	 	// >>.
	 	new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""  + sourcedir2 + "/res\"");
		new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + "/AndroidManifest.xml\"");
		new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""  + sourcedir2 + "/build\"");
		new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + ".apk\"");
		// <package>_src/res becomes Sample_src/res. res was deleted above, so cp -r creates it
		// rather than nesting a second res inside.
		new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox cp -r "  + shellQuote(sourcedir.substring(0, sourcedir.length() - 4) + "_src/res") + " \"" + sourcedir2 +"/res"+ "\"");
		// public.xml lists fixed resource IDs; removing it lets the build assign them afresh.
		new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + "/res/values/public.xml\"");
		// Checking for icon.png in drawable
		if(!(new File(sourcedir2 + "/res/drawable/icon.png")).exists()){
			// The manifest below names @drawable/icon, so files/icon.png is supplied when the
			// theme has no icon.
			new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox mkdir -p \"" + sourcedir2 + "/res/drawable\"");
			new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox cp -f \"" + getApplicationContext().getApplicationInfo().dataDir + "/files/icon.png" + "\" \"" + sourcedir2 +"/res/drawable/icon.png" + "\"");
		}
					   
	               new CMDProcessor().su.runWaitFor("echo '<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>' >> "+ sourcedir2 + "/AndroidManifest.xml");
				   // Package and label sit inside a single-quoted echo, so their single quotes are
				   // rewritten as '\''. Example: the label it's becomes it'\''s in the command and
				   // it's in the file.
				   new CMDProcessor().su.runWaitFor("echo '<manifest android:hasCode=\"false\" package=\""+packname.getText().toString().replace("'", "'\\''")+"\"' >> "+ sourcedir2 + "/AndroidManifest.xml");
				   new CMDProcessor().su.runWaitFor("echo '  xmlns:android=\"http://schemas.android.com/apk/res/android\">' >> "+ sourcedir2 + "/AndroidManifest.xml");
	               new CMDProcessor().su.runWaitFor("echo '    <application android:debuggable=\"true\" android:hasCode=\"false\" android:icon=\"@drawable/icon\" android:label=\""+hktheme.getText().toString().replace("'", "'\\''")+"\"/>' >> "+ sourcedir2 +"/AndroidManifest.xml");
				   new CMDProcessor().su.runWaitFor("echo '</manifest>' >> "+ sourcedir2 + "/AndroidManifest.xml");
				   new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + "/res/values/public.xml\"");
				   // redirections.xml is written before the rename loop, so the loop covers it
				   // too.
				   makeredirections();
				   
				   // rename every xml resource to lower case
				   if ((new File(Environment.getExternalStorageDirectory().toString()+"/hkthememanager/Sample_src/res/xml/")).exists()){
					      File sdcardroot = Environment.getExternalStorageDirectory();
					      File themeroot = new File(sdcardroot,"/hkthememanager/Sample_src/res/xml/");
					      // Each file is moved to hkthememanager/hdbk.xml and then to its
					      // lower-case name, which takes two moves instead of one direct rename.
					      // Example: Com.Foo.xml ends as com.foo.xml; a name that is already lower
					      // case ends where it started.
					      for (File f : themeroot.listFiles()) {
							if (f.isFile()) { String name = f.getName();
							new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox mv -f " + shellQuote(sourcedir2 + "/res/xml/" + name) + " \"" + Environment.getExternalStorageDirectory().toString() + "/hkthememanager/hdbk.xml\"");
							new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox mv -f \"" + Environment.getExternalStorageDirectory().toString()+"/hkthememanager/hdbk.xml" + "\" " + shellQuote(sourcedir2 + "/res/xml/" + name.toLowerCase()));}
							
					      }
				   }
					     
	     
	           
	 }
	 
	 /**
	  * Builds files/redirections.xml line by line with appending echo commands, one
	  * package-redirections element per entry of packsname_get, then copies it into
	  * Sample_src/res/xml. With a null or empty list the file holds only the opening and closing
	  * resource-redirections tags.
	  */
	 private void makeredirections()
		{
		  //creating the xml
 		new CMDProcessor().su.runWaitFor("rm \"" + getFilesDir() + "/redirections.xml\"");
        new CMDProcessor().su.runWaitFor("echo '<?xml version=\"1.0\" encoding=\"utf-8\"?>' >> " + getFilesDir() + "/redirections.xml");
        new CMDProcessor().su.runWaitFor("echo '<resource-redirections' >> " + getFilesDir() + "/redirections.xml");
        new CMDProcessor().su.runWaitFor("echo '  xmlns:android=\"http://schemas.android.com/apk/res/android\" xmlns:pluto=\"http://www.w3.org/2001/pluto.html\">' >> " + getFilesDir() + "/redirections.xml");
        
	    if(packsname_get!=null && packsname_get.size()>0)
	    {
	        int t=packsname_get.size();
	        // Walks the list from the last entry to the first: for size 3, --t gives 2, 1, 0 and
	        // stops at -1.
	        while (--t >= 0) {
	        	// str[0] is the package name and str[1] the xml resource name, so every entry must
	        	// contain a tilde. Example: "a~b" gives android:name="a" and
	        	// android:resource="@xml/b".
	        	String str[] = packsname_get.get(t).split("~");
	        	new CMDProcessor().su.runWaitFor("echo '<package-redirections android:name=\"" + str[0].replace("'", "'\\''") + "\" android:resource=\"@xml/" + str[1].replace("'", "'\\''") + "\" android:minSdkVersion=\"" + stringtargetsdkversion + "\" />' >> " + getFilesDir() + "/redirections.xml");
	        }
        }
        
        new CMDProcessor().su.runWaitFor("echo '</resource-redirections>' >> " + getFilesDir() + "/redirections.xml");
        new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox cp -f \"" + getFilesDir() + "/redirections.xml" + "\" \"" +
 		   Environment.getExternalStorageDirectory().toString() + "/hkthememanager/Sample_src/res/xml/redirections.xml"+"\"");
		}
	 
	 
	 private void CopyAssets() {
	     AssetManager assetManager = getAssets();
	     String[] files = null;
	     try {
	         files = assetManager.list("");
	     } catch (IOException e) {
	         Log.e("tag", e.getMessage());
	     } 
	    
	     for(String filename : files) {
	          System.out.println("File name => "+filename);
	         InputStream in = null;
	         OutputStream out = null;
	         try {
	           in = assetManager.open(filename);   
	           // The target is the files directory plus the asset name; for example, Sample.apk
	           // goes to <files>/Sample.apk.
	           out = new FileOutputStream(getFilesDir() + "/" + filename);
	           copyFile(in, out);
	           //setting permission
	           new CMDProcessor().su.runWaitFor("chmod 777 " + getFilesDir()+"/*");
	           in.close();
	           out.flush();
	           out.close();
	         } catch(Exception e) {
	             Log.e("tag", e.getMessage());
	         }
	     }
	 }
	 
	 /**
	  * Wraps s in single quotes for a shell command and turns each inner ' into '\'' (close the
	  * quote, an escaped quote, reopen the quote). Example: it's becomes 'it'\''s', which the
	  * shell reads back as it's.
	  */
	 private static String shellQuote(String s) {
	     return "'" + s.replace("'", "'\\''") + "'";
	 }
	 
	 /**
	  * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time;
	  * for example, 2500 bytes go out as 1024, 1024 and 452. The caller closes both streams.
	  */
	 private void copyFile(InputStream in, OutputStream out) throws IOException {
	     byte[] buffer = new byte[1024];
	     int read;
	     while((read = in.read(buffer)) != -1){
	       out.write(buffer, 0, read);
	     }
	 }
	 
	 	/**
	 	 * Returns the result of postDelayed. The first button starts the install and uninstall
	 	 * requests when checkerror is false and then always finishes. The second button writes the
	 	 * log out only when checkerror is true. Both buttons read checkerror when pressed, not
	 	 * when the dialog is built.
	 	 */
	 	@SuppressLint("InlinedApi")
		private boolean alertDialog (int delay,String messagetitle,String message,String ok,String cancel)
		{
		     // The dialog is posted delay*10 ms later (10 ms for delay 1). It dismisses
		     // progressDialog_waite, so it must only be called after the maketheme path has
		     // created that dialog.
		     return hander.postDelayed(new Runnable() 
		     {
		      
				public void run() 
				{
					AlertDialog.Builder builder;
					if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
						builder = new AlertDialog.Builder(FileexplorerActivity.this);
				    } else {
				    	builder = new AlertDialog.Builder(FileexplorerActivity.this.getParent());
				     }
					builder.setTitle(messagetitle);
		            builder.setMessage(message)
		                   .setCancelable(false)
		                   .setNegativeButton(ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
		                     // Install .apk when there was no error, then finish
		                   		 if (!checkerror){
		                           Intent intent = new Intent(Intent.ACTION_VIEW);
		                           Uri apkuri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString()+"/hkthememanager/"+hktheme.getText().toString()+"_sign.apk"));
		                           intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
		                   	       startActivity(intent);
		                   
		                           Uri packageUri = Uri.parse("package:"+packname.getText().toString());
		                   	       Intent uninstallIntent =new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		                   	       startActivity(uninstallIntent);
		                   	  
		                   	    }
		                   		finish();
		                   	   
		                   	    }
		                   })
		                   .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int id) {
		                	  // When there was no error this button only closes the dialog.
		                	  if (checkerror) {
		                  	 		new CMDProcessor().su.runWaitFor("rm \"" + getApplicationContext().getApplicationInfo().dataDir + "/files/log.txt" + "\"");
		                  	 		new CMDProcessor().su.runWaitFor("echo '" + totalstr.replace("'", "'\\''") + "' >> "+ getApplicationContext().getApplicationInfo().dataDir + "/files/log.txt");
		                  	 		new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox cp -f \"" + getApplicationContext().getApplicationInfo().dataDir + "/files/log.txt" + "\" \"" + Environment.getExternalStorageDirectory().toString() + "/hkthememanager/log.txt\"");
		                  	 		// The path is shown in the top text view, while the print-log
		                  	 		// button uses the help text.
		                  	 		str.setText("View log at: "+ Environment.getExternalStorageDirectory().toString() + "/hkthememanager/log.txt");
		                		    }
		                  }
		            });
		            progressDialog_waite.dismiss();
		            builder.create().show();
					}
		            
		         }, delay*10);
		}
	 	
	 	
		   /**
		    * Runs only while lix is missing, so the unpacking happens once. A copy of busybox
		    * named tar runs as its tar applet. It unpacks mydata/jvm.tar into per.pqy.apktool;
		    * then busybox is placed in lix, lix is made executable and the temporary tar is
		    * removed. mydata is the link makeframework points at the user's tool folder, the one
		    * onCreate checked for jvm.tar.
		    */
		   @SuppressLint("SdCardPath") 
		   public void extractData()
		    {
		         
		         if (!new File("/data/data/per.pqy.apktool/lix").exists())
		         {
		       
	               RunExec.Cmd(shell,"dd if=/data/data/per.pqy.apktool/mydata/busybox of=/data/data/per.pqy.apktool/tar");
	               RunExec.Cmd(shell, "chmod 777 /data/data/per.pqy.apktool/tar");
	               RunExec.Cmd(shell, "/data/data/per.pqy.apktool/tar xf /data/data/per.pqy.apktool/mydata/jvm.tar --directory=/data/data/per.pqy.apktool");
	               RunExec.Cmd(shell, " cp /data/data/per.pqy.apktool/mydata/busybox /data/data/per.pqy.apktool/lix");
	               RunExec.Cmd(shell, "chmod -R 755 /data/data/per.pqy.apktool/lix");
	               RunExec.Cmd(shell, " rm /data/data/per.pqy.apktool/tar"); 
		         }
		    }
		    
		   /**
		    * Shows a non-cancelable progress dialog. On a worker thread it creates the
		    * hkthememanager folder, links and unpacks the tool folder, links the framework file
		    * and decodes the sample template. The unpacking, the framework link and the sample
		    * decode each check for their own result first, so a later launch redoes only what is
		    * missing. It uses sourcedir2, apktoolVersion and diff, so onCreate sets them before
		    * calling it.
		    */
		   @SuppressLint("SdCardPath") 
	       public void makeframework()
		    {
			   ProgressDialog dialog;
			   if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
		 		    dialog = ProgressDialog.show(FileexplorerActivity.this, getString(R.string.plwait), 
				                   getString(R.string.making_framework), true);
   		    } else {
   		    	dialog = ProgressDialog.show(FileexplorerActivity.this.getParent(), getString(R.string.plwait), 
			                   getString(R.string.making_framework), true);
   		    }
	    		dialog.setCancelable(false);
		
				new Thread() 
				{
				   public void run() 
				   {
				       if(!new File(Environment.getExternalStorageDirectory()+"/hkthememanager/").exists())
					       {
					   	    new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox mkdir -p \""+Environment.getExternalStorageDirectory()+"/hkthememanager/"+"\"");
					       }
				   		 // Extracting data to framework
				   		 if (!new File("/data/data/per.pqy.apktool/lix").exists())
				   		 {
			   		      // Runs only when the chosen tool folder exists; otherwise nothing is
			   		      // linked or unpacked here.
			   		      if (new File(sharedPrefs.getString("apktool_location", null)).exists()) {
				   		   
					   		      new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""+getApplicationContext().getApplicationInfo().dataDir+"/mydata"+"\"");
						    	  new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""+getApplicationContext().getApplicationInfo().dataDir+"/lix"+"\"");
						    	  new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox mkdir -p \""+"/data/data/per.pqy.apktool"+"\"");
						    	  RunExec.Cmd(shell, "chmod -R 755 /data/data/per.pqy.apktool");
						    	  RunExec.Cmd(shell, "rm /data/data/per.pqy.apktool/mydata");
						    	  // mydata is replaced by a link to the user's tool folder; the
						    	  // apktool and signapk script paths used by the steps go through
						    	  // it.
						    	  RunExec.Cmd(shell, "ln -s "+shellQuote(sharedPrefs.getString("apktool_location", null))+" \"/data/data/per.pqy.apktool/mydata\"");
						    	  extractData();
						      }
				          } else {
				              // With lix already unpacked only the link is renewed, so a changed
				              // apktool_location still takes effect.
				              RunExec.Cmd(shell, "rm /data/data/per.pqy.apktool/mydata");
				        	  RunExec.Cmd(shell, "ln -s "+shellQuote(sharedPrefs.getString("apktool_location", null)) +" \"/data/data/per.pqy.apktool/mydata\"");
				          }
				   		 // Making the framework folder
				   		 if (!new File("/data/data/per.pqy.apktool/?/apktool/framework/1.apk").exists())
				   		 {
					      new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox mkdir -p \""+"/data/data/per.pqy.apktool/?"+"\"");
						  new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox mkdir -p \""+"/data/data/per.pqy.apktool/?/apktool"+"\"");
						  new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox mkdir -p \""+"/data/data/per.pqy.apktool/?/apktool/framework"+"\"");
						  new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox ln -s "+shellQuote(String.valueOf(sharedPrefs.getString("apktool_if_file", null))) +" \"/data/data/per.pqy.apktool/?/apktool/framework/1.apk\"");
						  RunExec.Cmd(shell, "chmod -R 755 /data/data/per.pqy.apktool/?");
						   }
						  // Decompiling sample files
						 if (!new File(Environment.getExternalStorageDirectory()+"/hkthememanager/Sample_src").exists()){
					        decompilesample();
					        new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""  + sourcedir2 + "/build\"");
							new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -r \""  + sourcedir2 + "/res\"");
							new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + ".apk\"");
							new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox rm -f \""  + sourcedir2 + "/AndroidManifest.xml\"");
						 }
						 dialog.dismiss();
				   	}
				}.start();
		    }
		 
		 /**
		  * Posts a notification only when the notification preference is on, which is off by
		  * default. Tapping it opens MainActivity and clears it, and sound is added only with the
		  * sound preference. Each call takes a new id from count, so notifications pile up rather
		  * than replace one another.
		  */
		 public void showNotification(String title,String text){
			    if (sharedPrefs.getBoolean("notification", false)) {
		        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);               
	            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		            // what icon should show in the status bar
		            Notification notification = new Notification(R.drawable.ic_launcher,title, System.currentTimeMillis());
		            Intent notificationIntent = new Intent(this,MainActivity.class);
		            // intent to make the notification launch other code
		            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		            // update the notification panel
		            notification.setLatestEventInfo(getApplicationContext(), title, text, contentIntent);
	                    if (sharedPrefs.getBoolean("sound", false)) {
				   notification.sound = soundUri;
		             }
		           // make it go away when clicked on
		           notification.flags |= Notification.FLAG_AUTO_CANCEL;
		          
		           mNotificationManager.notify(count++, notification);
		          }
		        }

		/**
		 * Vibrates unless the vibration preference is off; it is on by default. The pattern
		 * {0,200,100,200} means no delay, 200 ms on, 100 ms off, 200 ms on, and -1 means no
		 * repeat.
		 */
		public void vibration()
		{
			
            if (sharedPrefs.getBoolean("vibration", true)) {
		       
            	Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		   	    long[] ls= {0,200,100,200};
		   	    v.vibrate(ls, -1);
		   	   }
		}
		
		/**
		 * Runs one tool command through shell and judges it by stderr. Each stderr line except two
		 * known messages is added to totalstr and sets checkerror. stdout is appended after the
		 * process ends and never counts as an error. Callers on worker threads read checkerror and
		 * totalstr right after this returns, and the next call overwrites both.
		 */
		public void threadWork(final Context context, final String res, String comm) 
		{
	             Process  su = null;
	             DataOutputStream su1 = null;
	             InputStream proin = null;
	             try
	             {
	                 // Cleared before the command runs, so a true left over from an earlier step
	                 // cannot fail this one.
	                 checkerror=false;
	                 su = Runtime.getRuntime().exec(shell);
	             	 su1 = new DataOutputStream(su.getOutputStream());
	            	 InputStream proerr = su.getErrorStream();
	                 proin = su.getInputStream();
	                 // lix is put first on PATH and LD_LIBRARY_PATH, so the command finds the
	                 // unpacked binaries and libraries before the system's.
	                 su1.writeBytes("LD_LIBRARY_PATH=/data/data/per.pqy.apktool/lix:$LD_LIBRARY_PATH PATH=/data/data/per.pqy.apktool/lix:$PATH "+comm+"\n");
	                 // exit ends the shell after the one command, so the stream reads reach end of
	                 // input and waitFor returns.
	                 su1.writeBytes("exit\n");
	                 su1.flush();
	             
	                 String dos= null;
	             // stderr is read to its end before waitFor, line by line.
	             BufferedReader br1 = new BufferedReader (new InputStreamReader(proerr));
	             totalstr = "";
	             // any line on stderr counts as an error, except these harmless apktool messages
	             while((dos = br1.readLine()) != null)
		             {
	            	   // A line matching one of these two messages is skipped: it is not added to
	            	   // totalstr and does not set checkerror. The lines after it are still read.
	            	   if (dos.trim().equals("W: Could not find sources") || dos.trim().equals("Cleaning up unclosed ZipFile for archive /data/data/per.pqy.apktool/?/apktool/framework/1.apk")) {
	                	   continue;
	                	 
	                   }
	            	   
	                   totalstr += dos + "\n";
	                   // One counted line is enough to mark the step failed, whatever the exit
	                   // status; the exit status is never checked.
	                   checkerror=true;
	              }
	              
	             su.waitFor();
	             // stdout is read only after the process ends and goes after the stderr lines.
	             totalstr += RunExec.inputStream2String(proin, "utf-8");
	             }
	             catch(Exception e)
	             {
	                 try {
                     	// On any exception, whatever stdout still holds is added to the log; a
                     	// failure of that read is only printed.
                     	totalstr += RunExec.inputStream2String(proin, "utf-8");
                     }
                      catch(Exception e1)
                      {
                          e1.printStackTrace();
                      }
	                 Log.d("*** DEBUG ***", "ROOT REE" + e.getMessage());
	             }
	             finally
	             {
	                 try
	                 {
	                     if (su1 != null) {
	                         su1.close();
	                     }
	                     // The process is destroyed even after a normal exit; errors while closing
	                     // are ignored.
	                     su.destroy();
	                 }
	                 catch (Exception e) { }
	             }
		}
		  @Override
		    public void onBackPressed() {
		    		// In the default mode the activity just finishes; embedded, Back is handed to
		    		// the parent.
		    		if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")){
					        finish();
					    } else {
					    	getParent().onBackPressed();
					    }
		    }
		
}
