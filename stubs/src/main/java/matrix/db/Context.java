package matrix.db;

import com.calnera.jdl.MatrixSession;
import com.calnera.jdl.bosInterface;
import com.calnera.jdl.bosObjectEventsIterator;

import java.util.HashSet;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's session context, which cannot be had here. The file server
 * hands NULL_CONTEXT to the classes that an exec ticket names. A connected context reads and
 * changes the model of {@link Kernel}; between start and commit or abort its changes are its own.
 */
public class Context implements AutoCloseable {
	public static final Context NULL_CONTEXT = new Context();

	private final MatrixSession session;
	private String user;
	private String tenant;
	private boolean connected;
	private boolean update;
	Kernel.Transaction transaction;
	private final Set<bosObjectEventsIterator> iterators = new HashSet<bosObjectEventsIterator>();
	Object fileCommands;

	public Context() {
		this(null);
	}

	public Context(String host) {
		session = new MatrixSession(host);
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * The kernel stand-in keeps no passwords: none is checked.
	 */
	public void setPassword(String password) {
	}

	/**
	 * The kernel stand-in keeps no roles: the person connects with all of its own.
	 */
	public void setRole(String role) {
	}

	public String getUser() {
		return user;
	}

	/**
	 * The tenant of the connected person, null when none.
	 */
	public String getTenant() {
		return tenant;
	}

	public MatrixSession getSession() {
		return session;
	}

	/**
	 * The kernel's interface, working in this context.
	 */
	public bosInterface getInterface() {
		return KernelInterface.of(this);
	}

	/**
	 * Connects as the user, who must be a person of the model; a login "user@@tenant" connects the
	 * person in that tenant, else in the person's own.
	 */
	public void connect() throws MatrixException {
		String loginTenant = null;
		if (user != null && user.contains("@@")) {
			loginTenant = user.substring(user.indexOf("@@") + 2);
			user = user.substring(0, user.indexOf("@@"));
		}
		if (user == null || !Kernel.hasPerson(user)) {
			throw Kernel.notFound("person", String.valueOf(user));
		}
		tenant = loginTenant != null ? loginTenant : Kernel.tenant(user);
		connected = true;
	}

	/**
	 * Connects to the kernel of the server: the kernel stand-in, which runs in this process.
	 */
	public void connect(String server) throws MatrixException {
		connect();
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
		this.update = update;
	}

	/**
	 * 0 outside a transaction, 1 in a read transaction, 2 in an update transaction.
	 */
	public int getTransactionType() {
		return transaction == null ? 0 : update ? 2 : 1;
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
		JPO.end(this, "commit");
	}

	/**
	 * Drops the transaction's changes; without a transaction it does nothing.
	 */
	public void abort() throws MatrixException {
		boolean active = transaction != null;
		transaction = null;
		if (active) {
			JPO.end(this, "abort");
		}
	}

	/**
	 * Another connected context of the same user, independent of this one.
	 */
	public Context getFrameContext(String name) throws MatrixException {
		Context frame = new Context(session.getHost());
		frame.setUser(user);
		frame.connect();
		return frame;
	}

	/**
	 * The cookies of the web request that the context serves: none here.
	 */
	public String getRequestCookie() {
		return null;
	}

	/**
	 * Whether the kernel traces the named module: it traces none here.
	 */
	public boolean checkTrace(String name) {
		return false;
	}

	public void printTrace(String name, String message) {
	}

	public Vault getVault() throws MatrixException {
		throw new MatrixException("Error: vaults are not held by the kernel stand-in");
	}

	/**
	 * The kernel's iterators that work in this context.
	 */
	public void registerIterator(bosObjectEventsIterator iterator) {
		iterators.add(iterator);
	}

	public boolean findIterator(bosObjectEventsIterator iterator) {
		return iterators.contains(iterator);
	}

	public void unregisterIterator(bosObjectEventsIterator iterator) {
		iterators.remove(iterator);
	}

	public void shutdown() throws MatrixException {
		transaction = null;
		connected = false;
	}

	public void destroy() throws MatrixException {
		shutdown();
	}

	@Override
	public void close() throws MatrixException {
		shutdown();
	}
}
