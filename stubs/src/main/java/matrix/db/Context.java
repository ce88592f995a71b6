package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's session context, which cannot be had here. The file server
 * hands NULL_CONTEXT to the classes that an exec ticket names. A connected context reads and
 * changes the model of {@link Kernel}; between start and commit or abort its changes are its own.
 */
public class Context implements AutoCloseable {
	public static final Context NULL_CONTEXT = new Context();

	private String user;
	private boolean connected;
	Kernel.Transaction transaction;

	public Context() {
	}

	public Context(String host) {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Connects as the user, who must be a person of the model.
	 */
	public void connect() throws MatrixException {
		if (user == null || !Kernel.hasPerson(user)) {
			throw Kernel.notFound("person", String.valueOf(user));
		}
		connected = true;
	}

	boolean isConnected() {
		return connected;
	}

	public void start(boolean update) throws MatrixException {
		Kernel.read(this);
		if (transaction != null) {
			throw new MatrixException("Error: a transaction is already active");
		}
		transaction = new Kernel.Transaction();
	}

	public void commit() throws MatrixException {
		if (transaction == null) {
			throw new MatrixException("Error: no transaction is active");
		}
		try {
			Kernel.commit(transaction);
		} finally {
			transaction = null;
		}
	}

	/**
	 * Drops the transaction's changes; without a transaction it does nothing.
	 */
	public void abort() throws MatrixException {
		transaction = null;
	}

	/**
	 * Another connected context of the same user, independent of this one.
	 */
	public Context getFrameContext(String name) throws MatrixException {
		Context frame = new Context(name);
		frame.setUser(user);
		frame.connect();
		return frame;
	}

	public void shutdown() throws MatrixException {
		transaction = null;
		connected = false;
	}

	@Override
	public void close() throws MatrixException {
		shutdown();
	}
}
