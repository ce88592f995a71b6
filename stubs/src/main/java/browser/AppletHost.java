package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Stand-in for the browser that hosts the applets, which cannot be had here. It puts one applet in
 * a window, gives it its parameters, serves as its context and as the page's script window (and
 * prints what the page receives), then runs the page's steps:
 *
 * <pre>
 * AppletHost &lt;applet class&gt; [file.properties] [name=value]... [step]...
 *   method          calls the applet's public method and prints its answer
 *   method:arg      the same with one argument (text, number or true/false)
 *   method!=value   calls the method every 200 ms while it answers value, as a page polls
 *   drop:path|path  drags the files onto the applet and drops them there, as the user does
 *   answer:button   waits for a dialog with that button, prints the dialog, presses the button
 *                   and waits until the dialog has closed
 *   await:text      waits until the page received a call or script that contains the text
 *   shot:file.png   saves a picture of the window
 * </pre>
 *
 * It exits with 0 when every step ran, else with 1.
 */
public class AppletHost extends JSObject implements AppletStub, AppletContext {

	private static final long TIMEOUT = 60000;

	private final Properties _params;
	private final List<String> _received = new ArrayList<String>();
	private final Map<String, InputStream> _streams = new HashMap<String, InputStream>();
	private Applet _applet;
	private JFrame _frame;

	public AppletHost(Properties params) {
		_params = params;
	}

	public static void main(String[] args) throws Exception {
		Properties params = new Properties();
		List<String> steps = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].endsWith(".properties")) {
				try (InputStream in = new FileInputStream(args[i])) {
					params.load(in);
				}
			} else if (args[i].matches("[\\w.]+=.*")) {
				params.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			} else {
				steps.add(args[i]);
			}
		}
		AppletHost host = new AppletHost(params);
		int status = 0;
		try {
			host.open(args[0]);
			for (String step : steps) {
				host.step(step);
			}
		} catch (InvocationTargetException e) {
			System.out.println("failed: " + e.getCause());
			status = 1;
		} catch (Exception e) {
			System.out.println("failed: " + e);
			status = 1;
		}
		System.exit(status);
	}

	/**
	 * Makes the applet, puts it in a window and starts it, as a page with the applet tag does.
	 */
	public Applet open(String className) throws Exception {
		_applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		_applet.setStub(this);
		SwingUtilities.invokeAndWait(() -> {
			_frame = new JFrame(className);
			_frame.getContentPane().add(_applet);
			_frame.setSize(Integer.parseInt(_params.getProperty("width", "600")), Integer.parseInt(_params.getProperty("height", "300")));
		});
		_applet.init();
		_applet.start();
		SwingUtilities.invokeAndWait(() -> {
			_frame.validate();
			_frame.setVisible(true);
		});
		return _applet;
	}

	/**
	 * Runs one step and returns the applet's answer, if any.
	 */
	public Object step(String step) throws Exception {
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? null : step.substring(colon + 1);
		if (verb.equals("drop")) {
			return drop(arg.split("\\|"));
		} else if (verb.equals("answer")) {
			return answer(arg);
		} else if (verb.equals("await")) {
			return await(arg);
		} else if (verb.equals("shot")) {
			return shot(new File(arg));
		} else if (step.contains("!=")) {
			return poll(step.substring(0, step.indexOf("!=")), step.substring(step.indexOf("!=") + 2));
		}
		Object answer = invoke(verb, arg);
		System.out.println(verb + "(" + (arg == null ? "" : arg) + ")" + (answer == null ? "" : " = " + answer));
		return answer;
	}

	private Object invoke(String name, String arg) throws Exception {
		for (Method m : _applet.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == (arg == null ? 0 : 1)) {
				if (arg == null) {
					return m.invoke(_applet);
				}
				Class<?> type = m.getParameterTypes()[0];
				return m.invoke(_applet, type == int.class ? (Object) Integer.valueOf(arg) : type == boolean.class ? (Object) Boolean.valueOf(arg) : arg);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Object poll(String name, String busy) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		Object answer;
		while (String.valueOf(answer = invoke(name, null)).equals(busy)) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException(name + "() still answers " + busy);
			}
			Thread.sleep(200);
		}
		System.out.println(name + "() = " + answer);
		return answer;
	}

	/**
	 * Drags the files over the applet's drop target; drops them there when the target accepts the
	 * drag. Returns whether it did.
	 */
	private boolean drop(String[] paths) throws Exception {
		final List<File> files = new ArrayList<File>();
		for (String path : paths) {
			files.add(new File(path));
		}
		final Transferable data = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return files;
			}
		};
		final DropTarget target = dropTarget(_applet);
		final Point point = new Point(1, 1);
		final boolean[] accepted = new boolean[1];
		final DropTargetDragEvent drag = new DropTargetDragEvent(target.getDropTargetContext(), point, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			private static final long serialVersionUID = 1L;

			public Transferable getTransferable() {
				return data;
			}

			public void acceptDrag(int action) {
				accepted[0] = true;
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			target.dragEnter(drag);
			if (accepted[0]) {
				target.drop(new DropTargetDropEvent(target.getDropTargetContext(), point, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
					private static final long serialVersionUID = 1L;

					public Transferable getTransferable() {
						return data;
					}
				});
			} else {
				target.dragExit(new DropTargetEvent(target.getDropTargetContext()));
			}
		});
		System.out.println("drop " + files + (accepted[0] ? "" : ": refused"));
		return accepted[0];
	}

	private static DropTarget dropTarget(Component component) {
		if (component.getDropTarget() != null) {
			return component.getDropTarget();
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				DropTarget target = dropTarget(child);
				if (target != null) {
					return target;
				}
			}
		}
		return null;
	}

	private String answer(String button) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			for (Window window : Window.getWindows()) {
				AbstractButton found = window instanceof Dialog && window.isShowing() ? find(window, AbstractButton.class, button) : null;
				if (found != null) {
					JOptionPane pane = find(window, JOptionPane.class, null);
					JFileChooser chooser = find(window, JFileChooser.class, null);
					String text = pane != null ? String.valueOf(pane.getMessage()) : chooser != null ? "in " + chooser.getCurrentDirectory() : "";
					System.out.println("dialog \"" + ((Dialog) window).getTitle() + "\": " + text + " -> " + button);
					SwingUtilities.invokeLater(found::doClick);
					while (window.isShowing()) {
						if (System.currentTimeMillis() > end) {
							throw new IllegalStateException("The dialog stays open after " + button);
						}
						Thread.sleep(50);
					}
					return text;
				}
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("No dialog with " + button);
	}

	private static <T> T find(Component component, Class<T> type, String text) {
		if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String await(String text) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		synchronized (_received) {
			while (true) {
				for (String message : _received) {
					if (message.contains(text)) {
						return message;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new IllegalStateException("The page received nothing with " + text);
				}
				_received.wait(left);
			}
		}
	}

	private File shot(File file) throws Exception {
		SwingUtilities.invokeAndWait(() -> _frame.repaint());
		Robot robot = new Robot();
		robot.waitForIdle();
		ImageIO.write(robot.createScreenCapture(_frame.getBounds()), "png", file);
		System.out.println("picture of the window: " + file);
		return file;
	}

	/**
	 * What the page received, in order.
	 */
	public List<String> received() {
		synchronized (_received) {
			return new ArrayList<String>(_received);
		}
	}

	private Object receive(String message) {
		System.out.println("page: " + message);
		synchronized (_received) {
			_received.add(message);
			_received.notifyAll();
		}
		return null;
	}

	/**
	 * Unlike a browser, where JSObject.call runs the page's JavaScript function and returns its
	 * result, this only records the call as text, such as "done(3, true)" for done with 3 and
	 * true, and always returns null.
	 */
	public Object call(String methodName, Object... args) {
		StringBuilder message = new StringBuilder(methodName).append('(');
		for (int i = 0; i < args.length; i++) {
			message.append(i == 0 ? "" : ", ").append(args[i]);
		}
		return receive(message.append(')').toString());
	}

	/**
	 * A browser evaluates the script and returns its value; here the script is only recorded and
	 * null is returned.
	 */
	public Object eval(String script) {
		return receive(script);
	}

	/**
	 * Always true, even before start() has run, whereas an applet is marked active only just
	 * before its start method is called.
	 */
	public boolean isActive() {
		return true;
	}

	/**
	 * Gives the working directory as a file URL, where a browser gives the page's URL; getCodeBase
	 * answers the same.
	 */
	public URL getDocumentBase() {
		try {
			return new File(".").getAbsoluteFile().toURI().toURL();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return _params.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		_frame.setSize(width, height);
	}

	/**
	 * Always null, whereas a browser's context creates an audio clip for the URL.
	 */
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	/**
	 * Always null, even for the hosted applet, whereas a browser finds the applet of that name on
	 * the page.
	 */
	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(_applet));
	}

	/**
	 * Opens nothing, unlike a browser, which shows the document: both forms only record the URL,
	 * which await can then find.
	 */
	public void showDocument(URL url) {
		receive("open " + url);
	}

	public void showDocument(URL url, String target) {
		receive("open " + url + " in " + target);
	}

	/**
	 * Printed to standard output instead of being shown in the browser's status line.
	 */
	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		_streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return _streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return _streams.keySet().iterator();
	}
}
