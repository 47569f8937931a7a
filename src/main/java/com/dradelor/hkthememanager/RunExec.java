package com.dradelor.hkthememanager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.util.Log;

public class RunExec {

	/**
	 * Runs one command line in the given shell ("su " or "sh ") and waits until it ends. The
	 * command goes to the shell's stdin, followed by exit, as in FileexplorerActivity.threadWork.
	 */
	public static void Cmd(String shell, String command) {
		Process p = null;
		try {
			// stderr joins stdout, so reading one stream to its end can't stall on the other.
			p = new ProcessBuilder(shell.trim()).redirectErrorStream(true).start();
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			inputStream2String(p.getInputStream(), "utf-8");
			p.waitFor();
		} catch (Exception e) {
			Log.d("RunExec", "Cmd " + command + ": " + e.getMessage());
		} finally {
			if (p != null) p.destroy();
		}
	}

	/** Reads the stream to its end and returns it as text in the given charset. */
	public static String inputStream2String(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString(charset);
	}
}
