package com.dradelor.hkthememanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RunExec {

	/**
	 * Runs one command line in the given shell ("su " or "sh ") and waits until it ends, as
	 * CMDProcessor does for su.
	 */
	public static void Cmd(String shell, String command) {
		new CMDProcessor.SH(shell.trim()).runWaitFor(command);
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
