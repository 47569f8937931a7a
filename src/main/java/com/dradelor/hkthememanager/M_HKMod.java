/*
 * Applies theme replacements to one app's resources as they load under Xposed. Each entry
 * "themeRes~type~targetRes" is split; the theme resource is looked up in the module APK at
 * sourcedir under packname, the target in the host package. When both exist the target is replaced
 * by a forward to the theme resource, or by its text for strings; otherwise the missing side is
 * logged. Elapsed time is logged when over 0 ms.
 */
package com.dradelor.hkthememanager;

import android.content.res.XModuleResources;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;

import java.util.ArrayList;

public class M_HKMod {
	static long start;
	static long end;
	static int resId;
	static XModuleResources modRes;
	public static void initResources(final XC_InitPackageResources.InitPackageResourcesParam resparam, ArrayList<String> ArrayList_pack, String packname, String sourcedir) {
		start = System.currentTimeMillis();
		modRes = XModuleResources.createInstance(sourcedir, resparam.res);					
		for (int i = ArrayList_pack.size()-1;i>=0;i--) {
			// entry format: themeResName~resType~targetResName
			String sp[] = ArrayList_pack.get(i).split("~");
				try {
					int hostResId = resparam.res.getIdentifier(sp[2], sp[1], resparam.packageName);
					resId = modRes.getIdentifier(sp[0], sp[1], packname);
					if ((resId != 0)&&(hostResId !=0)) {
							// Strings are replaced by their value rather than a forwarded
							// resource.
							if (!sp[1].equals("string"))
								resparam.res.setReplacement(resparam.packageName, sp[1], sp[2], modRes.fwd(resId));
							else resparam.res.setReplacement(resparam.packageName, sp[1], sp[2], modRes.getString(resId));
					} else if (resId==0)
						XposedBridge.log("Not found: " + packname + ":" + sp[1]+ "/" + sp[0]);
					else XposedBridge.log("Not found: " + resparam.packageName + ":" + sp[1]+ "/" + sp[2]);
					
				} catch (Exception e) {
					// An exception for one entry is logged and the loop continues with the
					// remaining entries.
					XposedBridge.log("Error: " + resparam.packageName + ":" + sp[1]+ "/" + sp[2]);
				}
		}
		
		end = System.currentTimeMillis();
		if (end-start>0)
			XposedBridge.log(String.valueOf(end-start) + "ms: " + resparam.packageName);
	}

}
