/*
 * Lists installed packages that look like theme packs, shows each one's preview image in a
 * cover-flow or plain gallery, and passes the selected package to ThemeChoose when Apply is
 * pressed. onCreate extracts helper files from assets if needed, fills preference defaults, then
 * starts LoadApplications. That task builds the package-name lists off the UI thread, filters them
 * through checkForLaunchIntent (which caches its result in the listpackthemes preferences), and
 * binds an ImageAdapter. The gallery's selection listener writes packname, nametheme_str,
 * sourcedir and targetsdkversion, which the Apply listener reads. Menu actions clear stored
 * preference files, drop the cache and rescan, or open settings, whose return triggers another
 * load.
 */
package com.dradelor.hkthememanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class HKThemeManager extends Activity {

	  /**
	   * Assigned in onCreate before LoadApplications is started; the background task,
	   * checkForLaunchIntent and the selection listeners all read it.
	   */
	  private PackageManager packageManager = null;
	  /**
	   * The filtered list the gallery shows, in display order; null until the first load finishes,
	   * which is why the Apply listener checks it for null and empty.
	   */
	  private List<ApplicationInfo> applist = null;
	  /**
	   * Every installed package, used only to fill packsname and allpacksname.
	   */
	  private List<ApplicationInfo> applist_count = null; 
	  ImageAdapter ia;
	  Handler hander;
	  SharedPreferences sharedPrefs; 
	  SharedPreferences.Editor sharedPrefs_editor;
	  /**
	   * Names that pass the data_search/system_search filters; checkForLaunchIntent scans only
	   * packages in this list.
	   */
	  ArrayList<String> packsname = new ArrayList<String>();
	  /**
	   * Every installed package name; forwarded to ThemeChoose and, in redirections_search mode,
	   * used as the candidate target names looked up in each theme's xml resources.
	   */
	  ArrayList<String> allpacksname = new ArrayList<String>();  
	  ArrayList<String> theme_name = new ArrayList<String>(); 
	  ArrayList<String> selectedItems_save = new ArrayList<String>();
	  /**
	   * Filled only when this activity is started with multitheme true, and forwarded unchanged to
	   * ThemeChoose.
	   */
	  ArrayList<String> pack_dir_size_apps = new ArrayList<String>(); 
	  ArrayList<String> pack_dir_size_android = new ArrayList<String>();
	  Gson hdbkGson = new Gson();
	  /**
	   * Current selection: written by the gallery listener (packname is also preset to the first
	   * entry after loading) and read when Apply builds its intent.
	   */
	  String packname, nametheme_str,sourcedir;
	  int targetsdkversion;
	  boolean check_multitheme = false;
	  /**
	   * Request code for the Preferences screen; onActivityResult reloads the list when it comes
	   * back.
	   */
	  protected static final int RESULT_SETTINGS = 2014;
	  
	  Gallery mGallery;
	  CoverFlow cf;   
	  Button mButton;  
	  TextView tv, nametheme; 
	  
    	@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.hkthememanager);
            
			
			// Without a hardware menu key, the FLAG_NEEDS_MENU_KEY field is looked up by
			// reflection and added to the window; if the field does not exist, the
			// NoSuchFieldException is swallowed and the window is left as it is.
			boolean hasMenu = ViewConfiguration.get(this).hasPermanentMenuKey();
			if(!hasMenu) {
				try {
				    int flag_menu = WindowManager.LayoutParams.class.getField
				      ("FLAG_NEEDS_MENU_KEY").getInt(null);
				    getWindow().addFlags(flag_menu);
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				    Log.w("Optionmenus","Could not access FLAG_NEEDS_MENU_KEY in " +
				      "addLegacyOverflowButton()", e);
				}
				
			}      
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(HKThemeManager.this); 
            sharedPrefs_editor = sharedPrefs.edit();
            
            // In "tabmenu" style MainActivity is started with request code 1, and onActivityResult
            // finishes this activity when it returns; setup here still continues meanwhile.
            if(sharedPrefs.getString("styleapp","cmthemechoose").equals("tabmenu")) {
            	Intent MainActivity = new Intent(getApplicationContext(), MainActivity.class);
            	startActivityForResult(MainActivity, 1);
            }
            
            mGallery = (Gallery) findViewById(R.id.gallery); 
            cf = (CoverFlow) findViewById(R.id.coverflow); 
            // Negative spacing makes neighbouring previews overlap.
            cf.setSpacing(-10);
            cf.setSelection(1, true);
            
            // Only one of the two views stays visible; onPostExecute reads the same preference
            // (default true, meaning CoverFlow) to decide which one gets the adapter.
            if(sharedPrefs.getBoolean("coverflow_effect",true)) mGallery.setVisibility(View.GONE);
            else cf.setVisibility(View.GONE);
            
			(new CMDProcessor()).su.runWaitFor("mount -o remount rw /data/");
			(new CMDProcessor()).su.runWaitFor("mount -o remount rw /system/");                 
    		hander = new Handler();
    		packsname.clear();
    		allpacksname.clear();
	   		// The assets are re-extracted when any one of the three helper files is missing from
	   		// dataDir/hdbk.
	   		if(!(new File(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox")).exists()
	   				|| !(new File(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/apktool2.sh")).exists()
	   				|| !(new File(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/signapk.sh")).exists()) {
	    		dradelor();   
	   		}
    		
  	 		(new CMDProcessor()).su.runWaitFor("chmod 755 /system/bin/busybox");
  	 		
  	 		// Defaults are written only when the key is absent or empty, so user-set values
  	 		// survive; the single commit below saves both.
  	 		if(sharedPrefs.getString("apktool_location", null) == null || sharedPrefs.getString("apktool_location", null).equals("")) sharedPrefs_editor.putString("apktool_location", Environment.getExternalStorageDirectory().toString() +  "/apktool");
  	 		if(sharedPrefs.getString("apktool_if_file", null) == null || sharedPrefs.getString("apktool_if_file", null).equals("")) sharedPrefs_editor.putString("apktool_if_file", "/system/framework/framework-res.apk");
  	 		sharedPrefs_editor.commit();
        	packageManager = getPackageManager(); 
        	
        	Intent intent = getIntent();  
        	// A multitheme launch carries the pack_dir_size_apps list that Apply later forwards.
        	if(intent != null) {
        		check_multitheme = intent.getBooleanExtra("multitheme",false);
        		if(check_multitheme) pack_dir_size_apps = intent.getStringArrayListExtra("pack_dir_size_apps");
        	}
        	
            tv = (TextView)findViewById(R.id.adapter_position); 
            nametheme = (TextView)findViewById(R.id.theme_name);
            mButton = (Button)findViewById(R.id.apply);
            mButton.setOnClickListener(mButtonListener);        
            // Loading runs in the background; the selection fields and applist stay unset until
            // onPostExecute runs.
            new LoadApplications().execute();
    	}
   
        /**
         * Apply does nothing unless at least one theme is listed; packname is preset to the first
         * entry after loading, while the other three extras are set only once the selection
         * listener has fired.
         */
        private View.OnClickListener mButtonListener = new View.OnClickListener() {
        	
			public void onClick(View v) { 
				switch (v.getId()) {
				case R.id.apply: 
					if(applist != null && applist.size() >0){
						try
						{
							Intent intent = new Intent(getApplicationContext(), ThemeChoose.class); 			        
							intent.putExtra("packagename",packname);
							intent.putExtra("appname",nametheme_str);
							intent.putExtra("sourcedir",sourcedir);
							intent.putExtra("targetsdkversion",targetsdkversion);
							intent.putStringArrayListExtra("packnamelist", allpacksname);
			        		// The multitheme flag and its list are only added when this activity
			        		// was itself started in multitheme mode.
			        		if(check_multitheme) {
			        			intent.putExtra("multitheme", check_multitheme);
			        			intent.putStringArrayListExtra("pack_dir_size_apps", pack_dir_size_apps);
			        		}
							if (intent != null) {           	
								startActivity(intent);
							}
							
			            }
			            catch (ActivityNotFoundException e)
			            {                     
			                // A failed start is reported as a toast carrying the exception
			                // message; the activity stays open.
			                Toast.makeText(HKThemeManager.this, e.getMessage(), Toast.LENGTH_LONG).show();                
			            }
			            catch(Exception e)
			            {        
			                Toast.makeText(HKThemeManager.this, e.getMessage(), Toast.LENGTH_LONG).show();       
			            }	
		        	}

				default:
					break;
				}
			}
        };  
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Deletes the two stored preference files for apps and android, shows a toast, then
		// alertDialog(1) posts the reboot prompt 10 ms later.
		case R.id.defaultui:		
			(new CMDProcessor()).su.runWaitFor("rm \"" + getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/hkthememanager_prefs_apps.xml\"");
			(new CMDProcessor()).su.runWaitFor("rm \"" + getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/hkthememanager_prefs_android.xml\"");
			Toast.makeText(getApplicationContext(),getString(R.string.cleared),Toast.LENGTH_LONG).show();
			alertDialog(1);
			
			break;
			
		// Opens the file explorer and closes this screen.
		case R.id.hkmod:
			Intent Fileexplorer = new Intent(getApplicationContext(), FileexplorerActivity.class);
			startActivity(Fileexplorer);
			finish();
			break;
			
	        // Starts a fresh HKThemeManager, then Preferences for result, then finishes this
	        // instance.
	        case R.id.settings:
	        	Intent refresh = new Intent(this, HKThemeManager.class);
	    		startActivity(refresh);
	    		
	    		Intent search_options = new Intent(this, Preferences.class); 
	    		startActivityForResult(search_options, RESULT_SETTINGS); 
	    		finish();
	    		break; 
	    		
	        // Deleting the listpackthemes.xml cache makes checkForLaunchIntent rescan every
	        // package instead of reading the stored list.
	        case R.id.refresh:  
     			(new CMDProcessor()).su.runWaitFor("rm \"" + getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/listpackthemes.xml\"");            	
        		new LoadApplications().execute();                          
	            break;
	            
		case R.id.about:
			AlertDialog.Builder	noDataDialog = new AlertDialog.Builder(this);
			noDataDialog.setTitle(getString(R.string.about));
			noDataDialog.setMessage("HKTheme Manager\n"+getString(R.string.createdby)+"\n\n"+getString(R.string.version2)+"\n"+ getString(R.string.vsion));
			noDataDialog.setCancelable(false);
			noDataDialog.setPositiveButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			noDataDialog.create().show();
			break;
			
		// finish() runs first, then System.exit ends the whole process.
		case R.id.exit:
			finish();
			System.exit(0);
			break;
		}

	 	return true;
	}  
     
     /**
      * RESULT_SETTINGS reloads the list with the new preferences; request 1 is the MainActivity
      * started in tabmenu style, and its return closes this activity.
      */
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
           case RESULT_SETTINGS:  
	        	new LoadApplications().execute();
	            break;         
           case 1:
        	   finish();
        	   break;
	        	  
        }
     }
     
     /**
      * Runs in three phases: onPreExecute shows a progress dialog, doInBackground builds the name
      * lists, the filtered applist and the adapter, and onPostExecute binds the adapter to
      * whichever view is visible and dismisses the dialog.
      */
     private class LoadApplications extends AsyncTask<Void, Void, Void> {
    	 
 		private ProgressDialog progress = new ProgressDialog(HKThemeManager.this);  		

		@Override
		protected Void doInBackground(Void... params) { 
				// Each load, refresh included, builds both lists anew.
				packsname.clear();
				allpacksname.clear();
	  			// Filter rule: with both data_search and system_search on, every package is kept;
	  			// otherwise data_search keeps non-system packages and system_search keeps system
	  			// ones. With the defaults (true, false) only non-system packages reach packsname.
	  			applist_count = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
	  			boolean b;
	 
	  			for (ApplicationInfo app : applist_count) {	 
	  				allpacksname.add(app.packageName);
	  				if (app.packageName != null && app.packageName != ""){ 
	  	      			b = isSystemPackage(app);
	  	      			if(sharedPrefs.getBoolean("data_search",true) && sharedPrefs.getBoolean("system_search",false)) packsname.add(app.packageName);	
	  					else {
	  	  	      			if(sharedPrefs.getBoolean("data_search",true) && !b) packsname.add(app.packageName);
	  		      			if(sharedPrefs.getBoolean("system_search",false) && b) packsname.add(app.packageName);
	  					}
	  	      			
					}
	  			}
				// The installed list is fetched a second time and narrowed by
				// checkForLaunchIntent, which only keeps names already placed in packsname.
				applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));  			
				ia = new ImageAdapter(HKThemeManager.this, applist); 
			return null;
	  			
		}
		
    	@Override
		protected void onPreExecute() {
    		progress = ProgressDialog.show(HKThemeManager.this,null,getString(R.string.searching));
			super.onPreExecute();
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {

			super.onProgressUpdate(values);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Void result) {	
				// Counter starts at "1/N" because the first item is shown selected.
				tv.setText("1/" + applist.size());
				
				if( sharedPrefs.getBoolean("coverflow_effect",true)) {
			    		
		    		cf.setAdapter(ia);		    		
		    		
			    	if(applist != null && applist.size() >0){
			    		
			    		// Preset so that Apply works on the first item before any selection event
			    		// arrives.
			    		packname = applist.get(0).packageName;			    		
			    		
		    		    cf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 	

		    		        // getItemId returns the position, so idss + 1 is the 1-based index;
		    		        // selecting the third of 12 themes shows "3/12" and copies that
		    		        // entry's package, label, sourceDir and targetSdkVersion into the
		    		        // fields Apply reads.
		    		        public void onItemSelected(AdapterView<?> list, View view, int position, long idss) {
		    		        	tv.setText((idss + 1) + "/" + applist.size());
		    		        	packname = applist.get(position).packageName;
		    		        	nametheme_str = (String) applist.get(position).loadLabel(packageManager);
		    		        	nametheme.setText(applist.get(position).loadLabel(packageManager));
		    					sourcedir = applist.get(position).sourceDir;
		    					targetsdkversion = applist.get(position).targetSdkVersion;


		    		        }
		    		        public void onNothingSelected(AdapterView<?> parent) { 
		    		            tv.setText("nothing");
		    		        }
		    		    });		    		    	
			    	} 
			    	else
			    	{
			    		// An empty result shows "0/0", and no listener is attached.
			    		tv.setText("0/0");
			    		nametheme.setText("No theme");
			    	}
		    	
		    } 
		    else  
		    {		    	
	    		// Same binding as the CoverFlow branch, applied to the plain Gallery.
	    		mGallery.setAdapter(ia);		    		
		    		
			    	if(applist != null && applist.size() >0){
			    		
			    		packname = applist.get(0).packageName;
			    		
		    		    mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 

		    		        public void onItemSelected(AdapterView<?> list, View view, int position, long idss) {
		    		        	tv.setText((idss + 1) + "/" + applist.size());
		    		        	packname = applist.get(position).packageName;
		    		        	nametheme_str = (String) applist.get(position).loadLabel(packageManager);
		    		        	nametheme.setText(applist.get(position).loadLabel(packageManager));
		    					sourcedir = applist.get(position).sourceDir;
		    					targetsdkversion = applist.get(position).targetSdkVersion;


		    		        }
		    		        public void onNothingSelected(AdapterView<?> parent) { 

		    		            tv.setText("nothing");
		    		        }
		    		    });		    		    	
			    	} 
			    	else
			    	{
			    		tv.setText("0/0");
			    		nametheme.setText("No theme");
			    	} 		  
		    } 	    	
			// Dismissed only after the adapter and listener are in place.
			progress.dismiss();
			super.onPostExecute(result);
		}
	}
     
     /**
      * Two paths, chosen by whether the listpackthemes.xml cache exists. Without it, each app in
      * packsname is kept if all_search is on; otherwise, with redirections_search off, if it has
      * an xml resource named "redirections"; with it on, if it has an xml resource named after any
      * installed package with dots replaced by underscores (com.android.systemui becomes
      * com_android_systemui). The kept names are then written to the cache. With the cache, the
      * stored names are read back instead.
      */
     private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
         ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
         applist.clear();
 		 // MODE_WORLD_READABLE opens the cache preferences so that other apps are allowed to read
 		 // them.
 		 SharedPreferences listpackthemes = getSharedPreferences("listpackthemes",Context.MODE_WORLD_READABLE);    	
         SharedPreferences.Editor edit_listpackthemes = listpackthemes.edit();	
 		 File fi = new File(getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/listpackthemes.xml");  
         if(fi == null || !fi.exists())
         {
 			for (ApplicationInfo info : list) {
                 try {
 					// Any exception, such as an unknown package, is caught per app, so only that
 					// app is left out.
 					if(packsname.contains(info.packageName)) 
 					{
 						int check_count = 0 ;

 						if(sharedPrefs.getBoolean("all_search",false)) applist.add(info);
 						else
 						{
 	 	                    if(!sharedPrefs.getBoolean("redirections_search",false))
 	 	                    {
 	 	                    	Resources res = packageManager.getResourcesForApplication(info.packageName); 
 	 	                        int sId = res.getIdentifier("redirections", "xml", info.packageName);            	
 	 	                        if(sId != 0) applist.add(info);
 	 	                    } 
 	 	                    else
 	 	                    {
 	 	                		Resources res = packageManager.getResourcesForApplication(info.packageName);

 	 	             			// Counts how many installed packages this theme has an xml
 	 	             			// resource for; one match is enough to keep it.
 	 	             			for( int i=allpacksname.size()-1 ; i>=0 ; i-- ) { 
 	 	                            int sId = res.getIdentifier(allpacksname.get(i).replace(".", "_"), "xml", info.packageName);   
 	 	                            if(sId != 0) {
 	 	                            	check_count++;
 	 	                            }
 	 	             			}
 	 		                    if(check_count > 0) applist.add(info);
 	 	                    }
 						}                			 
 					}
 				} catch (Exception e) {
 					e.printStackTrace();
 				}
 			} 
 			// Keys are "theme0" to "theme(n-1)" in applist order, followed by "size", which is
 			// exactly what the cache branch reads back.
 			for( int i=applist.size()-1 ; i>=0 ; i-- ) {
 				edit_listpackthemes.putString("theme"+i, applist.get(i).packageName);	
 	         } 
 			edit_listpackthemes.putInt("size", applist.size());
 			edit_listpackthemes.commit();         
         }  	
			
         else if(fi != null && fi.exists())
         {        	
	        	// A missing "size" reads as 0 and yields an empty list.
	        	int size = listpackthemes.getInt("size",0);
	            for (int m=0;m<size;m++){     	                
	                String packname = listpackthemes.getString("theme"+m,null);
					try {
						
						ApplicationInfo info  = packageManager.getApplicationInfo(packname, 0);
						applist.add(info);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
	            }                
         } 
         return applist; 
       }
     
     /**
      * Builds one preview ImageView per theme from the theme package's own "preview" drawable,
      * falling back to this app's nopreview image.
      */
     public class ImageAdapter extends ArrayAdapter<ApplicationInfo> {
         private Context context;
         private List<ApplicationInfo> appsList = null; 
         private PackageManager packageManager;
         public ImageAdapter(Context context, List<ApplicationInfo>  numbers) {
         	super(context, 0, numbers);         	         	
             
             this.context = context;
             this.appsList = numbers;
             packageManager = context.getPackageManager();
         }
         
             
         @Override
         public int getCount() {
         	// A null list counts as empty rather than failing.
         	return (null != appsList ? appsList.size() : 0);
         }
         
         @Override
         public ApplicationInfo getItem(int position) {
         	return (null != appsList ? appsList.get(position) : null);

         }        

     	@Override
     	public long getItemId(int position) {
     		// The position is used as the id, which the selection listeners rely on for the
     		// counter text.
     		return position;
     	}
     	

         /**
          * Scale halves with each step away from the centre: offset 0 gives 1.0, 1 gives 0.5, 2
          * gives 0.25, so the result always lies in (0, 1].
          */
         public float getScale(boolean focused, int offset) { 
     	return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset))); 
         } 
         

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {  
         	
         	ImageView i = new ImageView(context); 
         	
         	int dId = 0;
         	Resources res = null;
         	
         	ApplicationInfo data = appsList.get(position);
         
         	try {
 				res = packageManager.getResourcesForApplication(data.packageName);
 				// Looks up "<package>:drawable/preview" by its full name, so the type and package
 				// arguments are null; if the package cannot be found, dId stays 0 and the
 				// nopreview fallback is used.
 				dId = res.getIdentifier(data.packageName + ":drawable/preview", null, null);
 			} catch (PackageManager.NameNotFoundException e) {
 				e.printStackTrace();
 			} 

         	if(dId != 0)
         	{        	
 	    		// With reflections on (the default), the bitmap is decoded and passed through
 	    		// getRefelection; otherwise the drawable is set as it is.
 	    		if(sharedPrefs.getBoolean("reflectionimages_effect",true))
 	    		{
	                Bitmap originalImage = BitmapFactory.decodeResource(res, dId); 
	        		i.setImageBitmap(getRefelection(originalImage));	 	    		    		
 	    		}
 	    		else
 	    		{	                
	        		i.setImageDrawable(res.getDrawable(dId));
 	    		}
         	}        	
         	else if(dId == 0)  
         	{
         		if(sharedPrefs.getBoolean("reflectionimages_effect",true))
         		{
	                Bitmap originalImage = BitmapFactory.decodeResource(getResources(), R.drawable.nopreview); 
	        		i.setImageBitmap(getRefelection(originalImage));
         		}
         		else         			
         			i.setImageResource(R.drawable.nopreview);

         	}
         		
         	
    		DisplayMetrics dm = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		
    		int width = dm.widthPixels;
    		int height = dm.heightPixels;
    			   
    		// Size is scaled from a 540x960 reference: on a 1080x1920 display this gives
    		// 1080*210/540 = 420 by 1920*700/960 = 1400 pixels, with each multiplication done
    		// before the integer division.
    		i.setLayoutParams(new Gallery.LayoutParams(width*210/540, height*700/960));
        	
         	i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);   
         	// Only a bitmap takes anti-aliasing; a preview such as a shape or nine-patch shows as it is.
         	if (i.getDrawable() instanceof BitmapDrawable)
         		((BitmapDrawable)i.getDrawable()).setAntiAlias(true);
         	
        	return i;
         } 
     }
     
     /**
      * Returns a new bitmap one and a half times as tall as the input, with the lower half of the
      * image mirrored beneath it. For a 200x300 image, rows 150 to 299 are flipped into a 200x150
      * bitmap and the output is 200x450.
      */
     public Bitmap getRefelection(Bitmap originalImage){
		//The gap we want between the reflection and the original picture
		final int reflectionGap = 4;
	    int width = originalImage.getWidth();  
	    int height = originalImage.getHeight();  
	    
	    //This will not scale but will flip on the Y axis
	    Matrix matrix = new Matrix();
	    matrix.preScale(1, -1);
	    
	    //Create a Bitmap with the flip matrix applied to it.
	    //We only want the bottom half of the image
	    Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,height/2, width, height/2, matrix, false);
	    
	    //Create a new bitmap with same width but taller to fit reflection
	    Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2), Bitmap.Config.ARGB_8888);
	    
	    //Create a new Canvas with the bitmap that's big enough for
	    //the image plus gap plus reflection
	    Canvas canvas = new Canvas(bitmapWithReflection);
	    //Draw in the original image
	    canvas.drawBitmap(originalImage, 0, 0, null);
	    //Draw in the reflection
	    canvas.drawBitmap(reflectionImage,0, height + reflectionGap, null); 
	    
	    //Create a shader that is a linear gradient that covers the reflection
	    Paint paint = new Paint(); 
	    // The gradient runs from alpha 0x70 at the bottom of the original down to 0; DST_IN keeps
	    // the pixels already drawn, scaled by that alpha, so the reflection fades to transparent.
	    // The rectangle starts at y = height, so the original image is left untouched.
	    LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP); 
	    //Set the paint to use this shader (linear gradient)
	    paint.setShader(shader); 
	    //Set the Transfer mode to be porter duff and destination in
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    //Draw a rectangle using the paint with our linear gradient
	    canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
	    
	    return bitmapWithReflection;
	}
     
     /**
      * True when the FLAG_SYSTEM bit is set in the package flags.
      */
     private boolean isSystemPackage(ApplicationInfo AInfo) {
         if ((AInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
         	return true;
         } else {
         	return false;
         }
       }
     
     /**
      * Called from onCreate when a helper file is missing. It creates dataDir/hdbk, copies every
      * asset under "hdbk" into it with the same name, and marks the files 755; a failure on one
      * file is logged and the loop moves on to the next.
      */
     private void dradelor()
     {
         (new CMDProcessor()).su.runWaitFor("mount -o remount rw /data/");
         (new CMDProcessor()).su.runWaitFor("mount -o remount rw /system/");
         File hdbk = new File(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/");         
         hdbk.mkdir();
         (new CMDProcessor()).su.runWaitFor("chmod 755 " + getApplicationContext().getApplicationInfo().dataDir + "/hdbk");
 		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
		    files = assetManager.list("hdbk");
		} catch (IOException e) {
		    Log.e("tag", e.getMessage());
		}
 		for(String filename : files) {
 		    System.out.println("File name => "+filename);
 		    InputStream in = null;
 		    OutputStream out = null;
 		    try {
 		      in = assetManager.open("hdbk/"+filename);
 		      out = new FileOutputStream(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/"+filename);
 		      copyFile(in, out);
         	 (new CMDProcessor()).su.runWaitFor("chmod 755 " + getApplicationContext().getApplicationInfo().dataDir + "/hdbk/*");
 		      in.close();
 		      in = null;
 		      out.flush();
 		      out.close();
 		      out = null;
 		    } catch(Exception e) {
 		        Log.e("tag", e.getMessage());
 		    }       

 		}
     }
     /**
      * Copies in 1 KB chunks until read returns -1; the streams are left open for the caller to
      * close.
      */
     private void copyFile(InputStream in, OutputStream out) throws IOException {
         byte[] buffer = new byte[1024];
         int read;
         while((read = in.read(buffer)) != -1){
           out.write(buffer, 0, read);
         }
     }
     /**
      * Posts a non-cancelable reboot prompt on hander after time*10 milliseconds and returns
      * postDelayed's result. "Reboot now" passes "reboot" to CMDProcessor's su and then finishes
      * the activity; "Later" only closes the dialog.
      */
     private boolean alertDialog(int time) {
    	 return hander.postDelayed(new Runnable() {


		    	 public void run() {
		    		 AlertDialog.Builder builder = new AlertDialog.Builder(HKThemeManager.this);
		    		 builder.setTitle(getString(R.string.reboot_dialog));
		    		 builder.setMessage(getString(R.string.reboot_mess2))
		    		 .setCancelable(false)
		    		 .setNegativeButton(getString(R.string.reboot_now2), new DialogInterface.OnClickListener()   {
		    			 public void onClick(DialogInterface dialog, int id)
		    			 {
		    				(new CMDProcessor()).su.runWaitFor("reboot");
		    				HKThemeManager.this.finish();  

		    			 }
		    		 })
		    		 .setPositiveButton(getString(R.string.reboot_later2),new DialogInterface.OnClickListener() {
		    			 public void onClick(DialogInterface dialog, int id)
		    			 {
		    			 }  
		    		 });
		    		 builder.create().show();
		    	 }
		    	                             }, time*10);  
    	 }
    	 
}
