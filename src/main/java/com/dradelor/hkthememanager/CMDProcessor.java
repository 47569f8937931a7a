package com.dradelor.hkthememanager;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * Runs command lines in the device's root shell su.
 */
public class CMDProcessor {

	public final SH su = new SH("su");

	public static class SH {
		private final String shell;

		public SH(String shell) {
			this.shell = shell;
		}

		/**
		 * Runs one command line in this shell and waits for it. The output is read to its end so
		 * that the shell never blocks on a full pipe; the exit code is returned, -1 when the shell
		 * could not be started.
		 */
		public int runWaitFor(String command) {
			try {
				Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				os.writeBytes(command + "\nexit\n");
				os.flush();
				os.close();
				InputStream in = process.getInputStream();
				byte[] buffer = new byte[1024];
				while (in.read(buffer) != -1) {
				}
				return process.waitFor();
			} catch (Exception e) {
				Log.e("CMDProcessor", shell + ": " + command, e);
				return -1;
			}
		}
	}
}
