/*
 * Lets the user pick which installed target apps a theme package should restyle, then turns the
 * theme's XML redirection files into per-package resource mappings and saves them in
 * world-readable SharedPreferences. onCreate reads the theme package and its list of
 * "package~xmlName" entries from the intent. When it continues a multi-theme session, it also
 * reloads earlier mappings into the static maps. The continue button starts a background thread
 * that collects the checked packages and resolves each XML through replaceitems or
 * replaceitems_mul, which feed the two RedirectionItem parsers; savedata or savedatamul then
 * writes the result, chosen by the "multi_theme" preference. Dialogs are posted back through the
 * handler built in onCreate, and offer to kill affected processes, reboot through root shell
 * commands, or add another theme.
 */
package com.dradelor.hkthememanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Single-theme mode stores one flat list of mappings per package. Multi-theme mode nests the lists
 * under a "themePackage~sourceDir" key, so different target packages can take their mappings from
 * different themes.
 */
public class SetthemeOption extends Activity {
	SharedPreferences listpackitems;
	SharedPreferences.Editor sEdit_listpackitems ;
	Resources res=null ;
	ListView listView;
	int i;
	/**
	 * Package name of the theme being applied. Its resources are loaded into res, and it keys the
	 * saved checkbox selection in listpackitems.
	 */
	String stringData;
	/**
	 * Name of the per-app mapping preferences file. savedata and savedatamul delete the XML file
	 * of this name under shared_prefs through root before rewriting it.
	 */
	public static String SHARED_PREFERENCE_NAME_APPS = "hkthememanager_prefs_apps";
	public static String SHARED_PREFERENCE_NAME_ANDROID = "hkthememanager_prefs_android";
	/**
	 * Entries of the form "package~xmlName" from the intent. The part before "~" is a target app;
	 * the part after names an XML resource inside the theme.
	 */
	ArrayList<String> packsname_get = new ArrayList<String>();
	String stringsourceDir;
	/**
	 * Selected target package names, one per package. replaceitems reads this list alongside
	 * selectedItems_replace by the same index.
	 */
	ArrayList<String> selectedItems = new ArrayList<String>();
	/**
	 * Keys of the form "package_count" produced by RedirectionItem, which savedata writes as h0,
	 * h1, ... in the apps preferences.
	 */
	ArrayList<String> selectedItems_apps = new ArrayList<String>();
	/**
	 * Theme XML resource names of the form "themePackage:xml/name", resolved with
	 * res.getIdentifier.
	 */
	ArrayList<String> selectedItems_replace = new ArrayList<String>();
	Button button;
	Button buncheckall;
	Button bcheckall;
	/**
	 * These maps are static, so they outlive a single activity instance within the process. The
	 * single-theme pair is cleared at the start of savedata.
	 */
	private static HashMap<String, ArrayList<String>> mPackageRedirectionItems_apps = new HashMap<String, ArrayList<String>>();	
	private static HashMap<String, ArrayList<String>> mPackageRedirectionItems_android = new HashMap<String, ArrayList<String>>(); 
	/**
	 * Multi-theme maps: each target package maps to a map from "themePackage~sourceDir" to its
	 * mapping list. They are reloaded from preferences in onCreate and merged by
	 * RedirectionItem_mul.
	 */
	private static HashMap<String, HashMap<String,ArrayList<String>>> mPackageRedirectionItems_apps_full = new HashMap<String, HashMap<String,ArrayList<String>>>();
	private static HashMap<String, HashMap<String,ArrayList<String>>> mPackageRedirectionItems_android_full = new HashMap<String, HashMap<String,ArrayList<String>>>();
	ArrayList<Model> packsnameapp_get;
	PackageManager packageManager;	
	/**
	 * Target packages touched so far. In multi-theme mode it is passed between activities through
	 * the intent and indexes the h entries of the apps preferences, and the reboot-now actions
	 * kill each listed package.
	 */
	ArrayList<String> pack_dir_size_apps = new ArrayList<String>();
	InteractiveArrayAdapter adapter;
	/**
	 * Package names restored from the JSON saved for this theme, used to re-check rows.
	 */
	ArrayList<String> selectedItems_checked = new ArrayList<String>();
	SharedPreferences sharedPrefs ;
	SharedPreferences mPrefs_apps ;
	SharedPreferences mPrefs_android ;
	SharedPreferences.Editor sEdit_apps ;
	SharedPreferences.Editor sEdit_android ;
	Gson hdbkGson = new Gson();
	/**
	 * True when this screen continues a multi-theme session. The intent default is true, and
	 * savedatamul only wipes earlier state when it is false.
	 */
	boolean check_multitheme = false;
	private ProgressDialog progressDialog_waite;
	/**
	 * Created on the main thread in onCreate, so runnables posted from the worker thread's dialog
	 * calls run on the main thread.
	 */
	Handler hander;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.settheme_options);
		hander = new Handler();
	    selectedItems.clear();
		selectedItems_replace.clear();		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The preference files are opened world-readable, so processes other than this app can
	    // read the saved mappings and selections.
	    listpackitems = getSharedPreferences("listpackitems", Context.MODE_WORLD_READABLE);
	    sEdit_listpackitems = listpackitems.edit();
	    mPrefs_android = getSharedPreferences(SHARED_PREFERENCE_NAME_ANDROID,Context.MODE_WORLD_READABLE);
		sEdit_android = mPrefs_android.edit();
		mPrefs_apps = getSharedPreferences(SHARED_PREFERENCE_NAME_APPS, Context.MODE_WORLD_READABLE);
		sEdit_apps = mPrefs_apps.edit();
		
		// The intent supplies the theme package, its install path and the "package~xml" list; in
		// multi-theme mode it also supplies the session's package list.
		Intent intent = getIntent();
		if (intent != null){
			packsname_get = intent.getStringArrayListExtra("packnamelist2");
			stringData=intent.getStringExtra("stringData2");
			stringsourceDir = intent.getStringExtra("stringsourceDir2");
			check_multitheme = intent.getBooleanExtra("multitheme",true); 
			if(check_multitheme){
				pack_dir_size_apps=intent.getStringArrayListExtra("pack_dir_size_apps");
				// Saved apps layout: "size" counts the entries, "h"+i holds a package name, and
				// that package name holds the Gson JSON of its theme-to-list map. This is the same
				// layout savedatamul writes.
				if (mPrefs_apps.getInt("size",0) > 0) {
					int size = mPrefs_apps.getInt("size",0);   
					mPackageRedirectionItems_apps_full.clear();
					// Counts down from size-1 to 0; with size 3 it reads h2, h1, h0.
					for (int i = size; --i>=0; ) { 
						String listpack = mPrefs_apps.getString("h" + i, null);   
						HashMap<String, ArrayList<String>> loadedItems_apps = new HashMap<String, ArrayList<String>>();
						loadedItems_apps = hdbkGson.fromJson(mPrefs_apps.getString(listpack, null),
					    loadedItems_apps.getClass());
						mPackageRedirectionItems_apps_full.put(listpack,loadedItems_apps);
					}
				}
				// The android mappings are one JSON map under the key "android", restored only
				// when that value is present.
				if (mPrefs_android.getString("android",null) != null && mPrefs_android.getString("android",null) != "") {
					mPackageRedirectionItems_android_full.clear();
					HashMap<String, ArrayList<String>> loadedItems_android = new HashMap<String, ArrayList<String>>();
				    loadedItems_android = hdbkGson.fromJson(mPrefs_android.getString("android", null),
						loadedItems_android.getClass());
					mPackageRedirectionItems_android_full.put("android", loadedItems_android);
                }
			}
		}
		packageManager = getPackageManager();	
        try {
			// res holds the theme's resources, which replaceitems and the parsers use to find its
			// XML files.
			res = packageManager.getResourcesForApplication(stringData);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}   
        packsnameapp_get = new ArrayList<Model>();
		// Walks the entries from last to first, so the list shows them in reverse order. Entries
		// whose package is not installed are skipped by the empty catch.
		for (int b = packsname_get.size();--b>=0;) {
			try {
				// Only the package part before "~" is used here. The XML name is read again when
				// the continue button is pressed.
				ApplicationInfo theme_info = packageManager.getApplicationInfo(packsname_get.get(b).split("~")[0],0);
				final String applicationName = (String) (theme_info!=null?packageManager.getApplicationLabel(theme_info):"Unknown");				
				packsnameapp_get.add(get(applicationName, packsname_get.get(b).split("~")[0]));			
			} catch (final NameNotFoundException e) {
			}
		}  
        findViewsById();
      	// A selection stored for this theme by an earlier run restores which packages were
      	// checked.
      	if (listpackitems.getString(stringData, null) != null) {		
      		selectedItems_checked = hdbkGson.fromJson(listpackitems.getString(stringData, null),selectedItems_checked.getClass());
		}
      	// The adapter shows packsnameapp_get itself, so selection changes made on the models
      	// appear after notifyDataSetChanged.
      	adapter = new InteractiveArrayAdapter(this,packsnameapp_get);
   		listView.setAdapter(adapter);
   		adapter.notifyDataSetChanged(); 
   		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   			public void onItemClick(AdapterView<?> parent, View item,
   					int position, long id) {
   				// Toggles both the model and the row's checkbox, so the visible state matches the
   				// value the continue thread reads.
   				Model w = adapter.getItem(position);
                w.setSelected(!w.isSelected());
                final CheckBox c = (CheckBox) item.findViewById(R.id.cbxSelect);
                c.setChecked(!c.isChecked());
   			}
   		});
		adapter.notifyDataSetChanged();
		// Without a stored selection every package starts checked. Otherwise only packages found
		// in the restored list are checked.
		if (listpackitems.getString(stringData, null) == null) {	
			for (int x = packsnameapp_get.size();--x>=0;) {
				packsnameapp_get.get(x).setSelected(true);
				adapter.notifyDataSetChanged();
			}
		}
		else if (listpackitems.getString(stringData, null) != null) {	
			for (int x = packsnameapp_get.size();--x>=0;) {
				if (selectedItems_checked.contains(packsnameapp_get.get(x).getpackapp())) {
					packsnameapp_get.get(x).setSelected(true);
					adapter.notifyDataSetChanged();
				}
			}
		}	
        buncheckall.setOnClickListener(mButtonListener);
        bcheckall.setOnClickListener(mButtonListener);
		button.setOnClickListener(mButtonListener);
    }

    /**
     * One listener serves the three buttons and dispatches on the view id.
     */
    private View.OnClickListener
    mButtonListener = new View.OnClickListener()
        {
    		public void onClick(View view)
            {
                switch (view.getId())
                {
                	case R.id.continue_set :
                	{
                		// The theme's label is shown in the progress message. It stays null if the
                		// theme package cannot be found.
                		String applicationName = null;
                		try {
                			ApplicationInfo theme_info = packageManager.getApplicationInfo(stringData,0);
                			applicationName = (String) (theme_info!=null?packageManager.getApplicationLabel(theme_info):"Unknown");
                		} catch (final NameNotFoundException e1) {              					
                		}	
                    	// With the "cmthemechoose" style the activity runs on its own. Otherwise
                    	// the dialog is attached to the hosting parent activity when there is one.
                    	if(sharedPrefs.getString("styleapp","cmthemechoose").equals("cmthemechoose")){
                    		progressDialog_waite = new ProgressDialog(SetthemeOption.this);
                		}
                    	else{
                    		progressDialog_waite = new ProgressDialog(getDialogContext());
                		}
                		progressDialog_waite.setMessage(getString(R.string.loading,applicationName));
                		progressDialog_waite.show();
                		// Parsing and root shell commands run off the main thread. The dialogs at
                		// the end are posted back through hander.
                		Thread th = new Thread(new Runnable() {
                	        public void run()                 
                	        {	    
                	        	// Pairs each "package~xml" entry with a checked model of the same
                	        	// package. A package already collected is removed and added again,
                	        	// so selectedItems holds each package once, at its latest
                	        	// position.
                	        	for (int y = packsname_get.size();--y>=0;) {
                	     			String check[] = packsname_get.get(y).split("~");
                					for (int i = packsnameapp_get.size();--i>=0;) {
                						if (packsnameapp_get.get(i).isSelected()&&packsnameapp_get.get(i).getpackapp().equals(check[0])) {
                							if (selectedItems.contains(packsnameapp_get.get(i).getpackapp())) {
                								selectedItems.remove(packsnameapp_get.get(i).getpackapp());
                								// The replacement string is
                								// "themePackage:xml/xmlName". For example, theme
                								// "t.pkg" with entry "com.app~style" gives
                								// "t.pkg:xml/style".
                								selectedItems_replace.remove(stringData+":xml/"+check[1]);
                								selectedItems.add(packsnameapp_get.get(i).getpackapp());
                								selectedItems_replace.add(stringData+":xml/"+check[1]);
                							}
                							else { 
                								selectedItems.add(packsnameapp_get.get(i).getpackapp());
                								selectedItems_replace.add(stringData+":xml/"+check[1]);
                							}
                						}
                					}
                				}	
                				// The checked packages are saved as JSON under the theme package,
                				// which onCreate reads back to restore the checkboxes next time.
                				sEdit_listpackitems.remove(stringData);
                	        	sEdit_listpackitems.putString(stringData, hdbkGson.toJson(selectedItems));	       
                	        	sEdit_listpackitems.commit();
                	        	//////////////////////Copy restore zip to external storage///////////////////
                	        	new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir+"/hdbk/busybox cp -f " + "\""+getApplicationContext().getApplicationInfo().dataDir+"/hdbk/HKThemeManager_Restore_bootloop.zip"+"\""+" "+"\""+Environment.getExternalStorageDirectory().toString()+"\"");       	
                				// The "multi_theme" preference picks the storage layout and the
                				// follow-up dialog. Both dialogs are posted with a 10 ms delay.
                				if(sharedPrefs.getBoolean("multi_theme", false) == false){
                					savedata();
                					alertDialog(1);
                				}
                				if(sharedPrefs.getBoolean("multi_theme", false) == true){
                					savedatamul();
                					alertDialogmultitheme(1);
                				}
                	        }        	  
                		});
                		th.start(); 
                	break;
                	}
                    // Clears every model and swaps which of the two buttons is visible, so only
                    // the opposite action is offered.
                    case R.id.uncheckall :
                    	for (int x = packsnameapp_get.size();--x>=0;) {
            				packsnameapp_get.get(x).setSelected(false);
            				adapter.notifyDataSetChanged();
            	
            			}
                    	buncheckall.setVisibility(View.GONE);
                		bcheckall.setVisibility(View.VISIBLE);
                        break;
                    // Sets every model and swaps the buttons back, so uncheck-all is offered
                    // again.
                    case R.id.checkall :
                    	for (int x = packsnameapp_get.size();--x>=0;) {
            				packsnameapp_get.get(x).setSelected(true);
            				adapter.notifyDataSetChanged();
            	
            			}              		
                    	buncheckall.setVisibility(View.VISIBLE);
                		bcheckall.setVisibility(View.GONE);
                        break;
                }
            }
        };
    /**
     * Check-all is hidden at start because rows begin checked or follow a restored selection, so
     * uncheck-all is offered first.
     */
    private void findViewsById() {
        listView = (ListView) findViewById(R.id.list_pack);
        button  = (Button) findViewById(R.id.continue_set);
        buncheckall = (Button) findViewById(R.id.uncheckall);
        bcheckall = (Button) findViewById(R.id.checkall);
        bcheckall.setVisibility(View.GONE);
    }
    
    /**
     * Single-theme save: rebuilds the flat maps from the selected XML files, deletes both
     * preference XML files through a root shell, then writes each package's list as numbered
     * string entries.
     */
    private void savedata(){
		mPackageRedirectionItems_apps.clear();
		mPackageRedirectionItems_android.clear();
    	// Selected packages are added to the kill list used by the reboot-now button.
    	pack_dir_size_apps.addAll(selectedItems);
    	replaceitems(selectedItems_replace,selectedItems);
    	// Both partitions are remounted read-write, and the old preference files are removed
    	// through root before the new values are committed.
    	new CMDProcessor().su.runWaitFor("mount -o remount rw /system/");
    	new CMDProcessor().su.runWaitFor("mount -o remount rw /data/");
    	new CMDProcessor().su.runWaitFor("rm "+"\""+getApplicationContext().getApplicationInfo().dataDir+"/shared_prefs/hkthememanager_prefs_apps.xml"+"\"");       	
    	new CMDProcessor().su.runWaitFor("rm "+"\""+getApplicationContext().getApplicationInfo().dataDir+"/shared_prefs/hkthememanager_prefs_android.xml"+"\"");      
    	// Layout of the apps file: h{i} is the "package_count" key, h{i}_{j} is the j-th mapping
    	// of that package, and size gives the number of keys.
    	if(selectedItems_apps != null && selectedItems_apps.size() > 0){
    		for (int i = selectedItems_apps.size();--i>=0;) {	
    			if (mPackageRedirectionItems_apps != null) {
    				sEdit_apps.putString("h" + i, selectedItems_apps.get(i));					
    				ArrayList<String> ArrayList_apps = mPackageRedirectionItems_apps.get(selectedItems_apps.get(i));
    				// The count after the last underscore must match the list length. For example,
    				// "com.example.my_app_3" splits into "com.example.my_app" and "3", so the
    				// lines are written only when the list has three entries.
    				if(Integer.valueOf(selectedItems_apps.get(i).split("_(?=[^_]*$)")[1]) == ArrayList_apps.size()){
    					if (ArrayList_apps != null && ArrayList_apps.size() > 0) {
    						for (int j = ArrayList_apps.size();--j>=0;) {			
    							sEdit_apps.putString("h" + i + "_" + j, ArrayList_apps.get(j));
    						}
    					}
    				}
    			}	
    		}
    		sEdit_apps.putString("sourcedir", stringsourceDir);
    		sEdit_apps.putString("packname", stringData);  
    		sEdit_apps.putBoolean("multi_theme",false);
    		sEdit_apps.putInt("size", selectedItems_apps.size());
    		sEdit_apps.commit(); 		    		
    	}
    	// The android file stores each mapping directly as h{j}, since it holds a single list.
    	if(mPackageRedirectionItems_android != null && mPackageRedirectionItems_android.get("android") != null){
    		ArrayList<String> ArrayList_android = mPackageRedirectionItems_android.get("android");
    		if (ArrayList_android != null && ArrayList_android.size() > 0) {
    			for (int j = ArrayList_android.size();--j>=0;) {						
    				sEdit_android.putString("h" + j, ArrayList_android.get(j));
    			}
    		}
    		sEdit_android.putInt("size", ArrayList_android.size());
    		sEdit_android.putString("sourcedir", stringsourceDir);
    		sEdit_android.putString("packname", stringData);  
    		sEdit_android.putBoolean("multi_theme",false);
    		sEdit_android.commit();		    			    		
    	}    	
    }
    
    /**
     * Multi-theme save: merges this theme's mappings into the full maps and writes each file as
     * Gson JSON.
     */
    private void savedatamul(){
    	// A new session clears all earlier packages and mappings and deletes both files. When
    	// continuing, the maps reloaded in onCreate are kept and extended.
    	if(check_multitheme == false){
     		pack_dir_size_apps.clear();
			mPackageRedirectionItems_apps_full.clear();
			mPackageRedirectionItems_android_full.clear();	
	    	new CMDProcessor().su.runWaitFor("mount -o remount rw /system/");
	    	new CMDProcessor().su.runWaitFor("mount -o remount rw /data/");	    	
	    	new CMDProcessor().su.runWaitFor("rm "+"\""+getApplicationContext().getApplicationInfo().dataDir+"/shared_prefs/hkthememanager_prefs_apps.xml"+"\"");       	
	    	new CMDProcessor().su.runWaitFor("rm "+"\""+getApplicationContext().getApplicationInfo().dataDir+"/shared_prefs/hkthememanager_prefs_android.xml"+"\"");  	
    	}
    	replaceitems_mul(selectedItems_replace,selectedItems);
		// The android file is deleted and rewritten only when the merged android map has content.
		if (mPackageRedirectionItems_android_full != null && mPackageRedirectionItems_android_full.size() > 0) {  			
			new CMDProcessor().su.runWaitFor("rm "+"\""+getApplicationContext().getApplicationInfo().dataDir+"/shared_prefs/hkthememanager_prefs_android.xml"+"\"");       	
			if (mPackageRedirectionItems_android_full.get("android") != null && mPackageRedirectionItems_android_full.get("android").size() > 0) {
				HashMap<String, ArrayList<String>> androidItems = mPackageRedirectionItems_android_full.get("android");
				sEdit_android.putString("android", hdbkGson.toJson(androidItems));
			}   		
    		sEdit_android.putBoolean("multi_theme",true);
    		sEdit_android.commit(); 		    		
		} 
		if (mPackageRedirectionItems_apps_full != null && mPackageRedirectionItems_apps_full.size() > 0) {	
			new CMDProcessor().su.runWaitFor("rm "+"\""+getApplicationContext().getApplicationInfo().dataDir+"/shared_prefs/hkthememanager_prefs_apps.xml"+"\"");         
    		// size counts every listed package, but an h{i} entry is written only when that
    		// package has a non-empty map.
    		sEdit_apps.putInt("size", pack_dir_size_apps.size());
			for (int i = pack_dir_size_apps.size();--i>=0;) {
				if (mPackageRedirectionItems_apps_full.get(pack_dir_size_apps.get(i)) != null && mPackageRedirectionItems_apps_full.get(pack_dir_size_apps.get(i)).size() > 0) {
    				sEdit_apps.putString("h" + i, pack_dir_size_apps.get(i) );
					HashMap<String, ArrayList<String>> appsItems = mPackageRedirectionItems_apps_full.get(pack_dir_size_apps.get(i));
					sEdit_apps.putString(pack_dir_size_apps.get(i), hdbkGson.toJson(appsItems));
				}
			}
    		sEdit_apps.putBoolean("multi_theme",true);
    		sEdit_apps.commit();  	
		}
    }
    
	/**
	 * Walks both lists from the end, resolving each theme XML name in res and parsing it for the
	 * package at the same index. A parse or IO failure is printed and the next pair continues.
	 */
	private void replaceitems(ArrayList<String> items_theme , ArrayList<String> items_source) {
		int sourceId;
		for (int i = items_theme.size();--i>=0;) {
			sourceId = res.getIdentifier(items_theme.get(i), null, null);
			try {
				RedirectionItem(sourceId,items_source.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Same pairing as replaceitems, but each file is merged into the multi-theme maps.
	 */
	private void replaceitems_mul(ArrayList<String> items_theme , ArrayList<String> items_source) {
		int sourceId;
		for (int i = items_theme.size();--i>=0;) {
			sourceId = res.getIdentifier(items_theme.get(i), null, null);
			try {
				RedirectionItem_mul(sourceId,items_source.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}	
	}
    
	public void RedirectionItem(int id_item,String prampackname) throws XmlPullParserException, IOException {
		XmlResourceParser sourceparser = res.getXml(id_item);
		ArrayList<String> items_apps = new ArrayList<String>();
		ArrayList<String> items_android = new ArrayList<String>();
		ArrayList<String> checkid = new ArrayList<String>();
		ArrayList<String> check = new ArrayList<String>();
		String name_original = null;
		String name_replace = null;
		Resources checkres1 = null;	
		Resources checkres2 = null;	
		for (int eventType = sourceparser.getEventType();
		eventType != XmlPullParser.END_DOCUMENT; 
		eventType = sourceparser.next()) {  	
			if(eventType == XmlPullParser.START_DOCUMENT) {  
				System.out.println("Start document");  
			} else if(eventType == XmlPullParser.START_TAG) { 
	 			// The name is kept until the next text event, which is taken as that tag's
	 			// replacement value.
	 			name_original = sourceparser.getAttributeValue(null, "name");
			} else if(eventType == XmlPullParser.END_TAG) { 
				System.out.println("End tag "+sourceparser.getName());  
			} else if(eventType == XmlPullParser.TEXT) { 
				name_replace = sourceparser.getText();
				if (name_replace != null && name_replace != "" ) {	
					try {
						checkres1 = getPackageManager().getResourcesForApplication(prampackname);
						checkres2 = getPackageManager().getResourcesForApplication(stringData);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}	
		    		// Both names must resolve to a non-zero id, in the target package and in the
		    		// theme, or the pair is dropped.
		    		final int checkId1 = checkres1.getIdentifier(prampackname + ":" + name_original, null, null);
		    		final int checkId2 = checkres2.getIdentifier(stringData + ":" + name_replace.replace(("@"), ""), null, null);
					if (checkId1 != 0 && checkId2 != 0) {		
						// Packages named "touchwiz" are never mapped, and layout entries are
						// skipped unless the "rect_layout" preference is on.
						if (!prampackname.equals("touchwiz")){
							if (prampackname.equals("android") && (!name_original.split("/")[0].equals("layout") || sharedPrefs.getBoolean("rect_layout", false) == true)) {
								// check records each target name. On a repeat, the repeated entry
								// is noted in checkid so it can be removed after parsing.
								if (!check.contains(prampackname + ":" + name_original)){
										check.add(prampackname + ":" + name_original);
									}
									else if (check.contains(prampackname + ":" + name_original)) {
										checkid.add(name_replace.replace(("@"), "").split("/")[1] + "~" + name_original.split("/")[0] + "~" + name_original.split("/")[1]);
									}									
								// Entries for the "android" package go to the framework list; all
								// others go to the app list below.
								items_android.add(name_replace.replace(("@"), "").split("/")[1] + "~" + name_original.split("/")[0] + "~" + name_original.split("/")[1]);
							}
							if ((!prampackname.equals("android") && (!name_original.split("/")[0].equals("layout") || sharedPrefs.getBoolean("rect_layout", false) == true))){	
								if (!check.contains(prampackname + ":" + name_original)){
									check.add(prampackname + ":" + name_original);
								}
								else if (check.contains(prampackname + ":" + name_original)) {
									checkid.add(name_replace.replace(("@"), "").split("/")[1] + "~" + name_original.split("/")[0] + "~" + name_original.split("/")[1]);
								}	
								items_apps.add(name_replace.replace(("@"), "").split("/")[1] + "~" + name_original.split("/")[0] + "~" + name_original.split("/")[1]);
							}
						}
					}
				}
			}
		}
		sourceparser.close();
		if (items_apps.size() > 0 && items_apps != null) {
			// ArrayList.remove drops the first equal entry. For a target seen twice this removes
			// the later mapping and keeps the first; if both mappings are identical, one copy
			// remains.
			for (int i = checkid.size();--i>=0;) {
				items_apps.remove(checkid.get(i));
			}
			// The key carries the count after removals, e.g. "com.example.app_2". savedata splits
			// it back to check the list size.
			mPackageRedirectionItems_apps.put( prampackname  + "_" + items_apps.size(), items_apps);
			selectedItems_apps.add(prampackname + "_" + items_apps.size());
		}
		if (items_android.size() > 0 && items_android != null) {
			for (int i = checkid.size();--i>=0;) {
				items_android.remove(checkid.get(i));
			}
			// Framework mappings are stored under the package name itself, which is "android"
			// here.
			mPackageRedirectionItems_android.put( prampackname,items_android);	
		}
	}
		
	/**
	 * Same parsing and filtering as RedirectionItem, but the result is wrapped in a new map keyed
	 * "themePackage~sourceDir". That map replaces the package's whole entry in the full maps, so
	 * the theme applied last supplies all of that package's mappings.
	 */
	public void RedirectionItem_mul(int id_item,String prampackname) throws XmlPullParserException, IOException {
		XmlResourceParser sourceparser = res.getXml(id_item);
		ArrayList<String> items_apps = new ArrayList<String>();
		ArrayList<String> items_android = new ArrayList<String>();		
		HashMap<String, ArrayList<String>> mPackageRedirectionItems_apps3 = new HashMap<String, ArrayList<String>>();	
		HashMap<String, ArrayList<String>> mPackageRedirectionItems_android3 = new HashMap<String, ArrayList<String>>();	
        ArrayList<String> checkid = new ArrayList<String>();
        ArrayList<String> check = new ArrayList<String>();
		String name_original = null;
		String name_replace = null;
		Resources checkres1 = null;
		Resources checkres2 = null;
		for (int eventType = sourceparser.getEventType();
		eventType != XmlPullParser.END_DOCUMENT; 
		eventType = sourceparser.next()) {  	
			if(eventType == XmlPullParser.START_DOCUMENT) {  
				System.out.println("Start document");  
			} else if(eventType == XmlPullParser.START_TAG) { 
	 			name_original = sourceparser.getAttributeValue(null, "name");
			} else if(eventType == XmlPullParser.END_TAG) { 
				System.out.println("End tag "+sourceparser.getName());  			
			} else if(eventType == XmlPullParser.TEXT) { 
				name_replace = sourceparser.getText();
				if (name_replace != null && name_replace != "" ) {
					try {
						checkres1 = getPackageManager().getResourcesForApplication(prampackname);
						checkres2 = getPackageManager().getResourcesForApplication(stringData);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}	
		    		final int checkId1 = checkres1.getIdentifier(prampackname + ":" + name_original, null, null);
		    		final int checkId2 = checkres2.getIdentifier(stringData + ":" + name_replace.replace(("@"), ""), null, null);
					if (checkId1 != 0 && checkId2 != 0) {		
						if (!prampackname.equals("touchwiz")){
							if (prampackname.equals("android") && (!name_original.split("/")[0].equals("layout") ||  sharedPrefs.getBoolean("rect_layout", false) == true)) {
									if (!check.contains(prampackname + ":" + name_original)){
										check.add(prampackname + ":" + name_original);
									}
									else if (check.contains(prampackname + ":" + name_original)) {
										checkid.add(name_replace.replace(("@"), "").split("/")[1] + "~" + name_original.split("/")[0] + "~" + name_original.split("/")[1]);
									}									
								items_android.add(name_replace.replace(("@"), "").split("/")[1] + "~" + name_original.split("/")[0] + "~" + name_original.split("/")[1]);		
							}
							if ((!prampackname.equals("android") && (!name_original.split("/")[0].equals("layout") ||  sharedPrefs.getBoolean("rect_layout", false) == true))){	
								if (!check.contains(prampackname + ":" + name_original)){
									check.add(prampackname + ":" + name_original);
								}
								else if (check.contains(prampackname + ":" + name_original)) {
									checkid.add(name_replace.replace(("@"), "").split("/")[1] + "~" + name_original.split("/")[0] + "~" + name_original.split("/")[1]);
								}								
								items_apps.add(name_replace.replace(("@"), "").split("/")[1] + "~" + name_original.split("/")[0] + "~" + name_original.split("/")[1]);			
							}
						}
					}
				}
			}
		}
		sourceparser.close();
		if(items_apps.size() > 0 && items_apps != null){
			for (int i = checkid.size();--i>=0;) {
				items_apps.remove(checkid.get(i));
			}
			mPackageRedirectionItems_apps3.put(stringData + "~" + stringsourceDir, items_apps);
			mPackageRedirectionItems_apps_full.remove(prampackname);
			// Removing before adding moves the package to the end of the list and keeps it listed
			// once.
			pack_dir_size_apps.remove(prampackname);
			mPackageRedirectionItems_apps_full.put(prampackname, mPackageRedirectionItems_apps3);
			pack_dir_size_apps.add(prampackname);
		}
		if (items_android.size() > 0 && items_android != null) {
			for (int i = checkid.size();--i>=0;) {
				items_android.remove(checkid.get(i));
			}
			mPackageRedirectionItems_android3.put(stringData + "~" + stringsourceDir, items_android);
			mPackageRedirectionItems_android_full.remove(prampackname);
			mPackageRedirectionItems_android_full.put(prampackname, mPackageRedirectionItems_android3);	
		}
	}
	
    /**
     * Posts the reboot prompt to the main thread after delay*10 ms and returns whether the post
     * was queued.
     */
    private boolean alertDialog(final int delay) {
		return hander.postDelayed(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
		    	if(sharedPrefs.getString("styleapp","cmthemechoose").equals("cmthemechoose")){
		    		builder = new AlertDialog.Builder(SetthemeOption.this);
		    	}
		    	else{
		    		// In the other style the dialog is built on the parent activity that hosts
		    		// this one.
		    		builder = new AlertDialog.Builder(SetthemeOption.this.getParent());
		    	}					
		  		builder.setTitle(getString(R.string.reboot_dialog));
		  		builder.setMessage(getString(R.string.reboot_mess))
		  				.setCancelable(false)
		  				.setNegativeButton(getString(R.string.reboot_now),
		  						new DialogInterface.OnClickListener() {
		  							public void onClick(
		  									final DialogInterface dialog,
		  									final int which) {
		  								// Kills each listed package. system_server is also killed
		  								// on every pass while the list contains "android".
		  								for (int x = pack_dir_size_apps.size();--x>=0;) {
		  									if (pack_dir_size_apps.contains("android")) {	
		    									new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir+"/hdbk/busybox killall system_server");      			  							
		          							}	
		  									killPackage(pack_dir_size_apps.get(x));      									
		  								}			
		  								finish();
		  							}
		  						})
		
		  						.setPositiveButton(
		  								getString(R.string.reboot_later),
		  								new DialogInterface.OnClickListener() {
		  									public void onClick(
		  											final DialogInterface dialog,
		  											final int id) {
		  										finish();
		  									}
		  								});
		  		// The progress dialog from the continue button is closed before the prompt
		  		// appears.
		  		progressDialog_waite.dismiss();
		  		builder.create().show();
		  	}	
		}, delay*10);
	}
	
    /**
     * After a multi-theme save, offers four actions: add another theme, full reboot, restart the
     * affected processes, or nothing for now.
     */
    private boolean alertDialogmultitheme(final int delay) {
		return hander.postDelayed(new Runnable() {
			public void run() {
				AlertDialog.Builder builder; 
		    	if(sharedPrefs.getString("styleapp","cmthemechoose").equals("cmthemechoose")){
		    		builder = new AlertDialog.Builder(SetthemeOption.this);
		    	}
		    	else{
		    		builder = new AlertDialog.Builder(SetthemeOption.this.getParent());
		    	}	
		  		builder.setTitle(getString(R.string.choose_action));
		  		builder.setItems(
		  		new CharSequence[] { getString(R.string.addtheme),
		  				getString(R.string.fullupdate),
		  				getString(R.string.reboot_now),
		  				getString(R.string.reboot_later) },
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case 0:
									// Adding a theme reopens the chooser with multitheme set and
									// the current package list. The next SetthemeOption then
									// reloads and extends the saved maps instead of wiping them.
									if(sharedPrefs.getString("styleapp","cmthemechoose").equals("cmthemechoose")){
										final Intent intent=new Intent(getApplicationContext(),HKThemeManager.class);
										intent.putExtra("multitheme",true);
										intent.putStringArrayListExtra("pack_dir_size_apps", pack_dir_size_apps);
										startActivity(intent);
										SetthemeOption.this.finish();
									}
									else{
										// In the hosted style the chooser opens as a child inside
										// the parent AnimatedActivity, and this activity is not
										// finished.
										final AnimatedActivity pActivity = (AnimatedActivity) SetthemeOption.this.getParent();
										final Intent intent = new Intent(SetthemeOption.this, AllAppsActivity.class);
										intent.putExtra("multitheme",true);
										intent.putStringArrayListExtra("pack_dir_size_apps", pack_dir_size_apps);
										pActivity.startChildActivity("AllAppsActivity",intent);
									}									
									break;		
								case 1:
									new CMDProcessor().su.runWaitFor("reboot");
									break;
								case 2:
	  								for (int x = pack_dir_size_apps.size();--x>=0;) {
	  									// system_server is killed whenever the merged framework
	  									// map has any entry, in addition to each listed package.
	  									if (mPackageRedirectionItems_android_full != null && mPackageRedirectionItems_android_full.size() > 0) { 
	  										new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir+"/hdbk/busybox killall system_server");      			  						
	  									}	
	  									killPackage(pack_dir_size_apps.get(x));      								
	  								}										
									break;					
								// The last item, index 3, takes no action here.
								default:
									break;
								}
									
							}
						});
		  		progressDialog_waite.dismiss();
		  		builder.create().show();
		  	}	
		}, delay*10);
	}

	//Kill the selected package.
	private void killPackage(String packageToKill) {
		// Opens a root shell. If su cannot start, proc stays null and none of the commands below
		// run.
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec("su");
		} catch (IOException e) {
			// non-root
			e.printStackTrace();
		}

		DataOutputStream os;
		if (proc != null) {
			try {
				os = new DataOutputStream(proc.getOutputStream());
				/////////////////////////////////////////Remount file system///////////  	
				new CMDProcessor().su.runWaitFor("mount -o remount rw /system/");
				new CMDProcessor().su.runWaitFor("mount -o remount rw /data/");
				// The name goes through shellQuote, so spaces or quotes in it stay one argument to
				// pkill.
				new CMDProcessor().su.runWaitFor(getApplicationContext().getApplicationInfo().dataDir+"/hdbk/busybox pkill "+shellQuote(packageToKill));   	
				// The same pkill is also sent to the opened root shell, followed by exit, so
				// waitFor returns once that shell ends.
				os.writeBytes("pkill " + shellQuote(packageToKill) + "\n");
				os.flush();
				os.writeBytes("exit\n");
				os.flush();
				proc.waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\''; for example, a'b
	 * becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Returns the hosting parent when the activity is embedded, else the activity itself, for use
	 * as a dialog context.
	 */
	private Context getDialogContext() {
		Context context;

		if (this.getParent() != null) {
			context = this.getParent();
		} else {
			context = this;
		}

		return context;
	}
	  /**
	   * Builds one list row from an app label and a package name.
	   */
	  private Model get(String nameapp,String packapp) {
		    return new Model(nameapp,packapp);
		  }
}
