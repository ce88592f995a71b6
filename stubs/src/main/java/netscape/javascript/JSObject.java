package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

/**
 * Stand-in for the browser's bridge to the page's JavaScript, which cannot be had here: the page's
 * window as an applet sees it. The applet's context plays the window when it is a JSObject, as the
 * applet host of stubs/ is.
 */
public abstract class JSObject {

	public static JSObject getWindow(Applet applet) {
		AppletContext context = applet.getAppletContext();
		if (context instanceof JSObject) {
			return (JSObject) context;
		}
		throw new IllegalStateException("No page window for " + applet.getClass().getName());
	}

	public abstract Object call(String methodName, Object... args);

	public abstract Object eval(String script);
}
