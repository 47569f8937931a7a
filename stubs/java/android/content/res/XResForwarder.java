/*
 * Stand-in for the Xposed framework's XResForwarder: names one resource of other resources (a
 * theme's), so that an XResources replacement reads that resource in place of its own.
 */
package android.content.res;

public class XResForwarder {
	final Resources res;
	final int id;

	XResForwarder(Resources res, int id) {
		this.res = res;
		this.id = id;
	}
}
