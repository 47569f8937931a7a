/*
 * Installs system-wide replacements for "android" framework resources at zygote startup, using the
 * same "themeRes~type~targetRes" entries as M_HKMod. The module APK at sourcedir is opened without
 * host resources, and only the theme resource is checked before replacing; strings get their
 * value, other types a forward. Missing theme resources and exceptions are logged per entry, and
 * elapsed time is logged when above 0 ms.
 */
package com.dradelor.hkthememanager;

import android.content.res.XModuleResources;
import android.content.res.XResources;

import com.google.gson.Gson;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;

public class M_HKMod_Android {
	static long start;
	static long end;
	static int resId;
	static XModuleResources modRes;
	static Gson hdbkGson = new Gson();
	static boolean checkhook = false;
	public static void initZygote(ArrayList<String> ArrayList_pack, String packname, String sourcedir) {
		start = System.currentTimeMillis();
		// No host resources exist at this stage, so the module resources are created with null as
		// the second argument.
		modRes = XModuleResources.createInstance(sourcedir, null);					
		for (int i = ArrayList_pack.size()-1;i>=0;i--) {
			// entry format: themeResName~resType~targetResName
			String sp[] = ArrayList_pack.get(i).split("~");
				try {
					resId = modRes.getIdentifier(sp[0], sp[1], packname);
					// Only the theme side is checked here; the framework target is not looked up
					// before the replacement is set.
					if (resId != 0) {
						if (!sp[1].equals("string"))
							XResources.setSystemWideReplacement("android", sp[1], sp[2], modRes.fwd(resId));
						else XResources.setSystemWideReplacement("android", sp[1], sp[2], modRes.getString(resId));
					} else XposedBridge.log("Not found: " + packname + ":" + sp[1]+ "/" + sp[0]);
					
				} catch (Exception e) {
					XposedBridge.log("Error: " + "android" + ":" + sp[1]+ "/" + sp[2]);
				}
		}
		
		end = System.currentTimeMillis();
		if (end-start>0)
			XposedBridge.log(String.valueOf(end-start) + "ms: " + "Android");
	}
}
