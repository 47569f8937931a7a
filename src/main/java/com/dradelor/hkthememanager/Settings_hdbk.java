/*
 * Xposed hook that turns two preference files into resource redirections: one for the system
 * package "android" and one for apps. In zygote init, system items go straight to
 * M_HKMod_Android.initZygote, while app items are cached in static collections.
 * handleInitPackageResources later applies each selected app's cached items when that package's
 * resources load. Each file has a single-theme mode (one packname and sourcedir) and a multi-theme
 * mode (JSON maps keyed "packname~sourcedir"). initZygote must therefore run before the resource
 * hook can find anything.
 */
package com.dradelor.hkthememanager;

import android.content.res.XModuleResources;

import com.google.gson.Gson;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Settings_hdbk implements IXposedHookZygoteInit, IXposedHookInitPackageResources {
    /**
     * pref holds the system ("android") settings; pref2 holds the per-app settings.
     */
    private static XSharedPreferences pref;
    private static XSharedPreferences pref2;
    
	static long end;
	static long start;

    static String sourcedir;
	static String packname;

	static XModuleResources modRes;

	/**
	 * Set true once either app block has filled the caches, so neither block runs again; the
	 * resource hook also requires it.
	 */
	static boolean checkhook = false;
	/**
	 * Package names gathered in either mode; the resource hook only acts on packages listed here.
	 */
	static ArrayList<String> selectedItems = new ArrayList<String>();  
	/**
	 * Single-theme cache: app package to its redirection items, all from the one
	 * packname/sourcedir.
	 */
	private static HashMap<String, ArrayList<String>> mPackageRedirectionItems_apps 		= new HashMap<String, ArrayList<String>>();
	/**
	 * Multi-theme cache: app package to a map from "packname~sourcedir" to that source's items.
	 */
	private static HashMap<String, HashMap<String, ArrayList<String>>> mPackageRedirectionItems_apps_full = new HashMap<String, HashMap<String, ArrayList<String>>>();
	
	static int spareInt;
	Gson hdbkGson = new Gson();

	@Override
	public void initZygote(IXposedHookZygoteInit.StartupParam startupParam) {
		pref = new XSharedPreferences(Settings_hdbk.class.getPackage().getName(), SetthemeOption.SHARED_PREFERENCE_NAME_ANDROID);
		pref2 = new XSharedPreferences(Settings_hdbk.class.getPackage().getName(), SetthemeOption.SHARED_PREFERENCE_NAME_APPS);

        // Multi-theme for apps: each selected package maps "packname~sourcedir" keys to redirection items
        if(pref2.getInt("size", 0) > 0 && pref2.getBoolean("multi_theme", false)==true && checkhook==false)
        {
			int size = pref2.getInt("size", 0);
        	// Walks h from size-1 down to 0, so for size 3 it reads "h2", "h1", "h0".
        	for (int h = size; --h >= 0;) {
				String listpack = pref2.getString("h"+h, null);
				selectedItems.add(listpack);
	    		HashMap<String, ArrayList<String>> emptyAppsMap = new HashMap<String, ArrayList<String>>();
	    		// The raw HashMap class is passed, so Gson chooses the nested value types itself.
	    		HashMap<String, ArrayList<String>> appsMap = hdbkGson.fromJson(pref2.getString(listpack, null), emptyAppsMap.getClass());
	    		mPackageRedirectionItems_apps_full.put(listpack, appsMap);
			}
        	checkhook = true;
        }
        
        // Single theme for apps: entries "h<n>" hold "package_itemCount", items under "h<n>_<m>"
        if(pref2.getInt("size", 0) > 0 && pref2.getBoolean("multi_theme", false)==false && checkhook==false)
    	{
        	packname = pref2.getString("packname", null);
    		sourcedir = pref2.getString("sourcedir", null);
    		
			int size = pref2.getInt("size", 0);
        	for (int h = size; --h >= 0;) {
				// Value looks like "package_count"; for count 3 the items are read from "h<n>_2",
				// "h<n>_1", "h<n>_0". Split at the last "_", as a package name may hold one too.
				String[] sp = pref2.getString("h"+h, null).split("_(?=[^_]*$)");
				int size_items = Integer.valueOf(sp[1]);
				selectedItems.add(sp[0]);
				
		    	ArrayList<String> packApps = new ArrayList<String>();
	        	for (int i = size_items; --i >= 0;) {
			    	String str = pref2.getString("h"+h+"_"+i, null);
		    		packApps.add(str);
				}
	        	mPackageRedirectionItems_apps.put(sp[0], packApps);
			}
        	checkhook = true;
		}

        // System single theme: items sit under "h0".."h<size-1>" and are sent in one call.
        if(pref.getInt("size", 0) > 0 && pref.getBoolean("multi_theme", false)==false)
    	{
			// These locals shadow the static fields, so the statics keep the app theme's packname
			// and sourcedir.
			String packname = pref.getString("packname", null);
			String sourcedir = pref.getString("sourcedir", null);
			int size = pref.getInt("size", 0);
			ArrayList<String> packAndroid = new ArrayList<String>();
    		
        	for (int i = size; --i >= 0;) {
		    	String str = pref.getString("h"+i, null);
	    		packAndroid.add(str);
			}
	    		
	    	M_HKMod_Android.initZygote(packAndroid, packname, sourcedir);
		}
        
        if(pref.getBoolean("multi_theme", false)==true 
        		&& pref.getString("android", null)!=null
        		&& !pref.getString("android", null).isEmpty())
    	{
        	
        	HashMap<String, ArrayList<String>> emptyAndroidMap = new HashMap<String, ArrayList<String>>();
        	HashMap<String, ArrayList<String>> androidMap = hdbkGson.fromJson(pref.getString("android", null), emptyAndroidMap.getClass());
        	for(Map.Entry<String, ArrayList<String>> entry : androidMap.entrySet()) {
        		String source = entry.getKey();
        		// A key such as "pkg.theme~/path/base.apk" yields sp[0] "pkg.theme" and sp[1]
        		// "/path/base.apk".
        		String [] sp = source.split("~");
        		ArrayList<String> packApps = entry.getValue();
	    		M_HKMod_Android.initZygote(packApps, sp[0], sp[1]);
        	}
        }
	}

	@Override
	public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam) throws Throwable {
		// Rebuilt on every call, so the multi_theme flag is read fresh, while the caches reflect
		// the mode seen at zygote time.
		pref2 = new XSharedPreferences(Settings_hdbk.class.getPackage().getName(), SetthemeOption.SHARED_PREFERENCE_NAME_APPS);
		if(!resparam.packageName.equals("android"))
		{
			// Single-theme apply; an absent or empty item list is skipped.
			if(selectedItems.contains(resparam.packageName) && pref2.getBoolean("multi_theme", false)==false && checkhook==true)
			{
				ArrayList<String> packApps = mPackageRedirectionItems_apps.get(resparam.packageName);
				if(packApps!=null && packApps.size()>0)
				M_HKMod.initResources(resparam, packApps, packname, sourcedir);
			}
			
			if(selectedItems.contains(resparam.packageName) && pref2.getBoolean("multi_theme", false)==true && pref2.getInt("size", 0) > 0 && checkhook==true)
			{
				HashMap<String, ArrayList<String>> appsItems = mPackageRedirectionItems_apps_full.get(resparam.packageName);
				// Each theme source is applied in turn, each with its own package and path.
				for(Map.Entry<String, ArrayList<String>> entry : appsItems.entrySet()) {
	        		String[] sp = entry.getKey().split("~");
	        		ArrayList<String> packApps = entry.getValue();
		    		M_HKMod.initResources(resparam, packApps, sp[0], sp[1]);
	        	}
			}
		}
	}
}
