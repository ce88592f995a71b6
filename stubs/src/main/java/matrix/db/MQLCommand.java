package matrix.db;

import java.util.ArrayList;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's MQL command, which cannot be had here: {@link Kernel}
 * answers the commands. Each $n in a command stands for the n-th argument as one word.
 */
public class MQLCommand {
	private String result = "";
	private String error = "";

	public static String exec(Context context, String command, String[] args) throws MatrixException {
		return Kernel.mql(context, command, args);
	}

	public boolean executeCommand(Context context, String command, ArrayList<String> args) {
		return executeCommand(context, command, args.toArray(new String[0]));
	}

	public boolean executeCommand(Context context, String command, String... args) {
		try {
			result = Kernel.mql(context, command, args);
			error = "";
			return true;
		} catch (MatrixException e) {
			result = "";
			error = e.getMessage();
			return false;
		}
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}
}
