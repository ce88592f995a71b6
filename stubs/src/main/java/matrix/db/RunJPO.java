package matrix.db;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.util.JPOInvocationParams;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Stand-in for the database kernel's part in a program call, run by hand: it opens a context for
 * the user, calls method(Context, String[]) of the class through {@link JPO#invoke} with the
 * content of the argument file, commits and prints the result; a ticket as its export string and
 * action URL, an array one value a line.
 * <p>
 * A file whose root element is packArgs is handed on packed ({@link JPO#packArgs}), as a map of
 * its child elements: list as business object proxies, params as ticket parameters, execArgs
 * (className, methodName, arg...) as a program call, any other as its text. A file whose root
 * element is args is handed on as the texts of its arg elements, one argument each.
 * <p>
 * With abort as its last argument, the transaction is aborted instead of committed.
 * <p>
 * Usage: RunJPO &lt;user&gt; &lt;class&gt; &lt;method&gt; &lt;argument file&gt; [abort]
 */
public final class RunJPO {
	private RunJPO() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4 && !(args.length == 5 && args[4].equals("abort"))) {
			System.err.println("Usage: RunJPO <user> <class> <method> <argument file> [abort]");
			System.exit(2);
		}
		String argument = Files.readString(Paths.get(args[3]));
		Context context = new Context();
		context.setUser(args[0]);
		context.connect();
		context.start(true);
		Object result;
		try {
			result = JPO.invoke(context, args[1], new String[0], args[2], arguments(argument), Object.class);
			if (args.length == 4) {
				context.commit();
			}
		} finally {
			context.abort();
		}
		if (result instanceof TicketWrapper) {
			System.out.println(((TicketWrapper) result).getExportString());
			System.out.println(((TicketWrapper) result).getActionURL());
		} else if (result instanceof Object[]) {
			for (Object value : (Object[]) result) {
				System.out.println(value);
			}
		} else {
			System.out.println(result);
		}
	}

	private static String[] arguments(String text) throws Exception {
		Element root = new SAXBuilder().build(new StringReader(text)).getRootElement();
		if (root.getName().equals("args")) {
			List<String> values = new ArrayList<String>();
			for (Object arg : root.getChildren("arg")) {
				values.add(((Element) arg).getText());
			}
			return values.toArray(new String[0]);
		}
		if (!root.getName().equals("packArgs")) {
			return new String[] { text };
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Object child : root.getChildren()) {
			Element e = (Element) child;
			if (e.getName().equals("list")) {
				map.put("list", BusinessObjectProxy.getBopList(e));
			} else if (e.getName().equals("params")) {
				map.put("params", new TicketParam(e));
			} else if (e.getName().equals("execArgs")) {
				List<String> methodArgs = new ArrayList<String>();
				for (Object arg : e.getChildren("arg")) {
					methodArgs.add(((Element) arg).getText());
				}
				String className = e.getChildTextTrim("className");
				map.put("execArgs", new JPOInvocationParams(className, className, new String[0], e.getChildTextTrim("methodName"), methodArgs.toArray(new String[0])));
			} else {
				map.put(e.getName(), e.getTextTrim());
			}
		}
		return JPO.packArgs(map);
	}
}
