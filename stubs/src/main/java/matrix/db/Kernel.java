/*
 * Keeps one committed State of sites, stores, locations, persons and objects behind the class
 * lock, and reaches it through read, which checks that the context is connected and then returns
 * either the context's transaction copy or the committed State. Before returning the committed
 * State, current compares the settings file's modified time and size with those last seen, and
 * reloads the file when they differ. Every write goes through change as a Change lambda. Inside a
 * transaction the lambda is applied to the copy and queued, and commit replays the queue on a
 * fresh copy; outside one it is applied to a copy that replaces the committed State and is saved.
 * mql splits a command into words, puts in the $n arguments and dispatches on its first two words,
 * and its selects resolve through select and selectObject. Seeding raises the id counter past any
 * numeric id it meets, so newId gives out ids above every seeded one.
 */
package matrix.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel, which cannot be had here: an in-memory model of sites, stores,
 * locations, persons and business objects with their files, seeded from the settings file that the
 * system property kernel.settings names, else from kernel.properties beside this class. It answers
 * the MQL forms that the program's code sends. A context's transaction works on its own copy of
 * the model; commit replays its changes on the shared model and, with a named settings file,
 * writes the model back to it. A transaction or read first reads the file again when it changed
 * since this process last read or wrote it, so that processes naming one file share one model.
 */
public final class Kernel {
	static final String SITE = "site";
	static final String STORE = "store";
	static final String LOCATION = "location";
	static final String SETTINGS = "kernel.settings";
	private static final List<String> PERSON_FIELDS = List.of("system", "site", "tenant");

	private static final Pattern FILE_SELECT = Pattern.compile("format2?\\[(.*?)\\]\\.file\\[(.*?)\\](?:\\.(\\w+))?");
	private static final Pattern ATTRIBUTE_SELECT = Pattern.compile("attribute\\[(.*?)\\](?:\\.generic)?");
	private static final Pattern LOCATION_FILE_SELECT = Pattern.compile("format\\[(.*?)\\]\\.file\\[(.*?)\\]\\.locationfile\\[(.*?)\\]");
	private static final Pattern PROPERTY_SELECT = Pattern.compile("property\\[(.*?)\\]\\.value");
	private static final AtomicLong ids = new AtomicLong(1000);
	private static volatile Properties settings = new Properties();
	private static List<Object> seen;
	private static State committed = load();

	/**
	 * A site, store or location.
	 */
	static final class Admin {
		String id;
		String name;
		String description = "";
		String fcsurl = "";
		String path = "";
		String type = "captured";
		String protocol = "file";
		boolean dbchecksum;
		String prefix = "";
		Map<String, String> properties = new TreeMap<String, String>();
		boolean offline;
		String replicationTrigger = "";
		List<String> locations = new ArrayList<String>();

		Admin copy() {
			Admin a = new Admin();
			a.id = id;
			a.name = name;
			a.description = description;
			a.fcsurl = fcsurl;
			a.path = path;
			a.type = type;
			a.protocol = protocol;
			a.dbchecksum = dbchecksum;
			a.prefix = prefix;
			a.properties.putAll(properties);
			a.offline = offline;
			a.replicationTrigger = replicationTrigger;
			a.locations = new ArrayList<String>(locations);
			return a;
		}
	}

	/**
	 * A file of a business object: its store, its name under the paths of the store and its
	 * locations, its size and its checksum, and the names of its replicas by store or location.
	 */
	static final class FileData {
		final String store;
		final String hashName;
		final long size;
		final String checksum;
		final Map<String, String> replicas;

		FileData(String store, String hashName, long size, String checksum) {
			this(store, hashName, size, checksum, Map.of());
		}

		FileData(String store, String hashName, long size, String checksum, Map<String, String> replicas) {
			this.store = store;
			this.hashName = hashName;
			this.size = size;
			this.checksum = checksum;
			this.replicas = replicas;
		}

		/**
		 * The name of the file under the path of the store or location.
		 */
		String hashName(String place) {
			return replicas.getOrDefault(place, hashName);
		}

		/**
		 * The file with its replica in the place under the name, or without one when the name is
		 * null.
		 */
		FileData replica(String place, String replicaName) {
			Map<String, String> next = new TreeMap<String, String>(replicas);
			if (replicaName == null) {
				next.remove(place);
			} else {
				next.put(place, replicaName);
			}
			return new FileData(store, hashName, size, checksum, next);
		}
	}

	static final class BusinessObjectData {
		String id;
		String type;
		String name;
		String revision;
		String vault;
		String policy;
		Map<String, String> attributes = new TreeMap<String, String>();
		/** format → file name → file */
		Map<String, Map<String, FileData>> files = new TreeMap<String, Map<String, FileData>>();

		BusinessObjectData copy() {
			BusinessObjectData b = new BusinessObjectData();
			b.id = id;
			b.type = type;
			b.name = name;
			b.revision = revision;
			b.vault = vault;
			b.policy = policy;
			b.attributes.putAll(attributes);
			files.forEach((format, list) -> b.files.put(format, new TreeMap<String, FileData>(list)));
			return b;
		}
	}

	static final class State {
		final Map<String, Map<String, Admin>> admins = new TreeMap<String, Map<String, Admin>>();
		final Map<String, String[]> persons = new TreeMap<String, String[]>();
		final Map<String, BusinessObjectData> objects = new LinkedHashMap<String, BusinessObjectData>();

		State() {
			admins.put(SITE, new TreeMap<String, Admin>());
			admins.put(STORE, new TreeMap<String, Admin>());
			admins.put(LOCATION, new TreeMap<String, Admin>());
		}

		State copy() {
			State s = new State();
			admins.forEach((kind, map) -> map.forEach((name, a) -> s.admins.get(kind).put(name, a.copy())));
			persons.forEach((name, p) -> s.persons.put(name, p.clone()));
			objects.forEach((id, b) -> s.objects.put(id, b.copy()));
			return s;
		}

		Admin admin(String kind, String name) throws MatrixException {
			Map<String, Admin> map = admins.get(kind);
			if (map == null) {
				throw new MatrixException("Error: unknown administration type '" + kind + "'");
			}
			Admin a = map.get(name);
			if (a == null) {
				throw notFound(kind, name);
			}
			return a;
		}

		BusinessObjectData object(String id) throws MatrixException {
			BusinessObjectData b = objects.get(id);
			if (b == null) {
				throw notFound("business object", id);
			}
			return b;
		}
	}

	/**
	 * A change to the model, applied to the transaction's copy and replayed on commit.
	 */
	interface Change {
		void apply(State state) throws MatrixException;
	}

	static final class Transaction {
		final State state = committed();
		final List<Change> changes = new ArrayList<Change>();
	}

	private Kernel() {
	}

	private static State load() {
		State state = new State();
		String file = System.getProperty(SETTINGS);
		Properties read = new Properties();
		seen = stamp(file);
		try (InputStream in = file != null ? Files.newInputStream(Paths.get(file)) : Kernel.class.getResourceAsStream("kernel.properties")) {
			if (in != null) {
				read.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		settings = read;
		for (String key : new TreeSet<String>(read.stringPropertyNames())) {
			String[] parts = key.split("\\.", 3);
			String value = read.getProperty(key).trim();
			if (parts.length < 3) {
				continue;
			}
			if (parts[0].equals("person") && PERSON_FIELDS.contains(parts[2])) {
				state.persons.computeIfAbsent(parts[1], p -> new String[] { "FALSE", "", "" })[PERSON_FIELDS.indexOf(parts[2])] = value;
			} else if (state.admins.containsKey(parts[0])) {
				seed(state.admins.get(parts[0]).computeIfAbsent(parts[1], name -> newAdmin(name)), parts[2], value);
			} else if (parts[0].equals("bus")) {
				seed(state.objects.computeIfAbsent(parts[1], id -> newObject(id)), parts[2], value);
			}
		}
		state.admins.values().forEach(map -> map.values().stream().filter(a -> a.id == null).forEach(a -> a.id = newId()));
		return state;
	}

	private static Admin newAdmin(String name) {
		Admin a = new Admin();
		a.name = name;
		return a;
	}

	private static void seed(Admin a, String field, String value) {
		if (field.startsWith("property.")) {
			a.properties.put(field.substring("property.".length()), value);
			return;
		}
		switch (field) {
			case "id":
				a.id = value;
				if (value.matches("\\d+")) {
					ids.accumulateAndGet(Long.parseLong(value), Math::max);
				}
				break;
			case "description":
				a.description = value;
				break;
			case "fcsurl":
				a.fcsurl = value;
				break;
			case "path":
				a.path = value;
				break;
			case "protocol":
				a.protocol = value;
				break;
			case "dbchecksum":
				a.dbchecksum = Boolean.parseBoolean(value);
				break;
			case "prefix":
				a.prefix = value;
				break;
			case "offline":
				a.offline = Boolean.parseBoolean(value);
				break;
			case "replicationtrigger":
				a.replicationTrigger = value;
				break;
			case "locations":
				a.locations = new ArrayList<String>(value.isEmpty() ? List.of() : Arrays.asList(value.split(",")));
				break;
			default:
				throw new IllegalArgumentException("Unknown setting '" + field + "' of " + a.name);
		}
	}

	private static BusinessObjectData newObject(String id) {
		if (id.matches("\\d+")) {
			ids.accumulateAndGet(Long.parseLong(id), Math::max);
		}
		BusinessObjectData b = new BusinessObjectData();
		b.id = id;
		return b;
	}

	/**
	 * type, name, revision, vault, policy; attribute.NAME; file.N as format|name|store|hash
	 * name|size|checksum; replica.N as format|name|store or location|hash name.
	 */
	private static void seed(BusinessObjectData b, String field, String value) {
		if (field.startsWith("attribute.")) {
			b.attributes.put(field.substring("attribute.".length()), value);
		} else if (field.startsWith("file.")) {
			String[] f = value.split("\\|", -1);
			b.files.computeIfAbsent(f[0], format -> new TreeMap<String, FileData>()).put(f[1], new FileData(f[2], f[3], Long.parseLong(f[4]), f[5]));
		} else if (field.startsWith("replica.")) {
			String[] f = value.split("\\|", -1);
			b.files.get(f[0]).computeIfPresent(f[1], (name, file) -> file.replica(f[2], f[3]));
		} else if (field.equals("type")) {
			b.type = value;
		} else if (field.equals("name")) {
			b.name = value;
		} else if (field.equals("revision")) {
			b.revision = value;
		} else if (field.equals("vault")) {
			b.vault = value;
		} else if (field.equals("policy")) {
			b.policy = value;
		} else {
			throw new IllegalArgumentException("Unknown setting '" + field + "' of " + b.id);
		}
	}

	/**
	 * Writes the model, with the other settings, to the settings file that kernel.settings names.
	 */
	private static void save(State state) throws MatrixException {
		String file = System.getProperty(SETTINGS);
		if (file == null) {
			return;
		}
		Properties out = new Properties();
		for (String key : settings.stringPropertyNames()) {
			String kind = key.split("\\.")[0];
			if (!kind.equals("person") && !kind.equals("bus") && !state.admins.containsKey(kind)) {
				out.setProperty(key, settings.getProperty(key));
			}
		}
		state.persons.forEach((name, person) -> {
			for (int i = 0; i < PERSON_FIELDS.size(); i++) {
				out.setProperty("person." + name + "." + PERSON_FIELDS.get(i), person[i]);
			}
		});
		state.admins.forEach((kind, map) -> map.values().forEach(a -> {
			String prefix = kind + "." + a.name + ".";
			out.setProperty(prefix + "id", a.id);
			out.setProperty(prefix + "description", a.description);
			out.setProperty(prefix + "locations", String.join(",", a.locations));
			a.properties.forEach((name, value) -> out.setProperty(prefix + "property." + name, value));
			if (!kind.equals(SITE)) {
				out.setProperty(prefix + "fcsurl", a.fcsurl);
				out.setProperty(prefix + "path", a.path);
				out.setProperty(prefix + "protocol", a.protocol);
				out.setProperty(prefix + "dbchecksum", Boolean.toString(a.dbchecksum));
				out.setProperty(prefix + "prefix", a.prefix);
				out.setProperty(prefix + "offline", Boolean.toString(a.offline));
				out.setProperty(prefix + "replicationtrigger", a.replicationTrigger);
			}
		}));
		for (BusinessObjectData b : state.objects.values()) {
			String prefix = "bus." + b.id + ".";
			put(out, prefix + "type", b.type);
			put(out, prefix + "name", b.name);
			put(out, prefix + "revision", b.revision);
			put(out, prefix + "vault", b.vault);
			put(out, prefix + "policy", b.policy);
			b.attributes.forEach((name, value) -> out.setProperty(prefix + "attribute." + name, value));
			int n = 0;
			int r = 0;
			for (Map.Entry<String, Map<String, FileData>> format : b.files.entrySet()) {
				for (Map.Entry<String, FileData> f : format.getValue().entrySet()) {
					FileData d = f.getValue();
					out.setProperty(prefix + "file." + n++, String.join("|", format.getKey(), f.getKey(), d.store, d.hashName, Long.toString(d.size), d.checksum));
					for (Map.Entry<String, String> replica : d.replicas.entrySet()) {
						out.setProperty(prefix + "replica." + r++, String.join("|", format.getKey(), f.getKey(), replica.getKey(), replica.getValue()));
					}
				}
			}
		}
		Path temp = Paths.get(file + "." + ProcessHandle.current().pid());
		try {
			try (OutputStream o = Files.newOutputStream(temp)) {
				out.store(o, "Seed of the database kernel stand-in (matrix.db.Kernel)");
			}
			List<Object> written = stamp(temp.toString());
			Files.move(temp, Paths.get(file), StandardCopyOption.ATOMIC_MOVE);
			seen = written;
		} catch (IOException e) {
			throw new MatrixException("Error: cannot write " + file + ": " + e);
		}
	}

	/**
	 * The last-modified time and size of the file, empty without one.
	 */
	private static List<Object> stamp(String file) {
		try {
			return file == null ? List.of() : List.of(Files.getLastModifiedTime(Paths.get(file)), Files.size(Paths.get(file)));
		} catch (IOException e) {
			return List.of();
		}
	}

	/**
	 * The committed model, read again from the settings file when it changed since this process
	 * last read or wrote it.
	 */
	private static synchronized State current() {
		if (!stamp(System.getProperty(SETTINGS)).equals(seen)) {
			committed = load();
		}
		return committed;
	}

	private static void put(Properties properties, String key, String value) {
		if (value != null) {
			properties.setProperty(key, value);
		}
	}

	static MatrixException notFound(String kind, String name) {
		return new MatrixException("Error: #1500178: " + kind + " '" + name + "' does not exist");
	}

	static String setting(String key) {
		return settings.getProperty(key);
	}

	private static synchronized State committed() {
		return current().copy();
	}

	static synchronized void commit(Transaction transaction) throws MatrixException {
		State next = current().copy();
		for (Change change : transaction.changes) {
			change.apply(next);
		}
		committed = next;
		save(next);
	}

	/**
	 * Reads the model as the context sees it: its transaction's copy, else the committed model.
	 */
	static synchronized State read(Context context) throws MatrixException {
		if (!context.isConnected()) {
			throw new MatrixException("Error: context is not connected");
		}
		return context.transaction != null ? context.transaction.state : current();
	}

	static synchronized void change(Context context, Change change) throws MatrixException {
		read(context);
		if (context.transaction != null) {
			change.apply(context.transaction.state);
			context.transaction.changes.add(change);
		} else {
			State next = committed.copy();
			change.apply(next);
			committed = next;
			save(next);
		}
	}

	static String newId() {
		return Long.toString(ids.incrementAndGet());
	}

	static boolean hasPerson(String user) {
		synchronized (Kernel.class) {
			return current().persons.containsKey(user);
		}
	}

	static String tenant(String user) {
		synchronized (Kernel.class) {
			return current().persons.get(user)[2];
		}
	}

	/**
	 * Runs one MQL command; each $n stands for args[n-1] as one word.
	 */
	static String mql(Context context, String command, String[] args) throws MatrixException {
		List<String> words = new ArrayList<String>();
		boolean escape = command.trim().startsWith("escape ");
		for (String word : command.trim().split("\\s+")) {
			if (word.matches("\\$\\d+")) {
				int n = Integer.parseInt(word.substring(1));
				if (n < 1 || n > args.length) {
					throw new MatrixException("Error: no value for " + word);
				}
				words.add(args[n - 1]);
			} else {
				words.add(word);
			}
		}
		if (escape) {
			words.remove(0);
			words.replaceAll(word -> word.replaceAll("\\\\(.)", "$1"));
		}
		if (words.size() < 2) {
			throw new MatrixException("Error: incomplete command '" + command + "'");
		}
		String verb = words.get(0).toLowerCase();
		String kind = words.get(1).toLowerCase();
		List<String> rest = words.subList(2, words.size());
		// Only these eight verbs are understood by this stub, and any other verb ends in an
		// unknown-command error. The kernel's MQL accepts many more commands, such as the ones for
		// transactions and queries.
		switch (verb) {
			case "list":
				return list(read(context), kind, rest);
			case "print":
				return print(read(context), kind, rest);
			case "add":
				add(context, kind, rest);
				return "";
			case "mod":
				mod(context, kind, rest);
				return "";
			case "del":
				String name = word(rest, 0);
				change(context, s -> delete(s, kind, name));
				return "";
			case "sync":
				return sync(read(context), kind, rest);
			case "purge":
				return purge(context, read(context), kind, rest);
			case "validate":
				return validate(read(context), kind, rest);
			default:
				throw new MatrixException("Error: unknown command '" + words.get(0) + "'");
		}
	}

	private static String word(List<String> words, int index) throws MatrixException {
		if (index >= words.size()) {
			throw new MatrixException("Error: missing value after '" + String.join(" ", words) + "'");
		}
		return words.get(index);
	}

	private static String list(State state, String kind, List<String> words) throws MatrixException {
		if (state.admins.get(kind) == null) {
			throw new MatrixException("Error: unknown administration type '" + kind + "'");
		}
		String pattern = words.isEmpty() || words.get(0).equalsIgnoreCase("select") ? "*" : words.get(0);
		List<String> lines = new ArrayList<String>();
		for (Admin a : state.admins.get(kind).values()) {
			if (a.name.matches(pattern.replace("?", ".").replace("*", ".*"))) {
				lines.add(words.contains("select") ? dump(state, kind, a.name, words) : a.name);
			}
		}
		return String.join("\n", lines);
	}

	private static String print(State state, String kind, List<String> words) throws MatrixException {
		String name = word(words, 0);
		if (kind.equals("system")) {
			if (!name.equals("fcssetting")) {
				throw new MatrixException("Error: unknown system setting '" + name + "'");
			}
			return settings.getProperty("fcssetting." + word(words, 1), "");
		}
		if (kind.equals("person")) {
			if (!state.persons.containsKey(name)) {
				throw notFound("person", name);
			}
		} else if (kind.equals("policy")) {
			if (setting("policy." + name + ".store") == null) {
				throw notFound("policy", name);
			}
		} else if (kind.equals("bus")) {
			state.object(name);
		} else {
			state.admin(kind, name);
		}
		return dump(state, kind, name, words);
	}

	/**
	 * The selected values of one object, joined by the dump separator (a comma by default);
	 * without dump, one line "field = value" for each.
	 */
	private static String dump(State state, String kind, String name, List<String> words) throws MatrixException {
		int select = words.indexOf("select");
		int dump = words.indexOf("dump");
		if (select < 0 || dump >= 0 && dump < select) {
			throw new MatrixException("Error: expected 'select ... dump'");
		}
		if (dump < 0) {
			List<String> lines = new ArrayList<String>();
			for (String field : words.subList(select + 1, words.size())) {
				for (String value : select(state, kind, name, field)) {
					lines.add("    " + field + " = " + value);
				}
			}
			return String.join("\n", lines);
		}
		String separator = dump + 1 < words.size() ? words.get(dump + 1) : ",";
		List<String> values = new ArrayList<String>();
		for (String field : words.subList(select + 1, dump)) {
			values.addAll(select(state, kind, name, field));
		}
		return String.join(separator, values);
	}

	static List<String> select(State state, String kind, String name, String field) throws MatrixException {
		if (kind.equals("person")) {
			String[] person = state.persons.get(name);
			switch (field) {
				case "name":
					return List.of(name);
				case "system":
					return List.of(person[0]);
				case "site":
					return List.of(person[1]);
				default:
					throw unknownSelect(field);
			}
		}
		if (kind.equals("bus")) {
			return selectObject(state, state.object(name), field);
		}
		if (kind.equals("policy")) {
			switch (field) {
				case "name":
					return List.of(name);
				case "store":
					return List.of(setting("policy." + name + ".store"));
				default:
					throw unknownSelect(field);
			}
		}
		Admin a = state.admin(kind, name);
		Matcher property = PROPERTY_SELECT.matcher(field);
		if (property.matches()) {
			return List.of(a.properties.getOrDefault(property.group(1), ""));
		}
		if (field.startsWith("location.")) {
			List<String> values = new ArrayList<String>();
			for (String location : a.locations) {
				values.addAll(select(state, LOCATION, location, field.substring("location.".length())));
			}
			return values;
		}
		switch (field) {
			case "id":
				return List.of(a.id);
			case "name":
				return List.of(a.name);
			case "description":
				return List.of(a.description);
			case "fcsurl":
				return List.of(a.fcsurl);
			case "path":
				return List.of(a.path);
			case "type":
				return List.of(a.type);
			case "prefix":
				return List.of(a.prefix);
			case "offline":
				return List.of(a.offline ? "TRUE" : "FALSE");
			case "location":
				return a.locations;
			case "size.byte":
				return List.of(Long.toString(files(a.path).values().stream().mapToLong(Long::longValue).sum()));
			case "count":
				return List.of(Integer.toString(files(a.path).size()));
			default:
				throw unknownSelect(field);
		}
	}

	private static List<String> selectObject(State state, BusinessObjectData b, String field) throws MatrixException {
		Matcher attribute = ATTRIBUTE_SELECT.matcher(field);
		if (attribute.matches()) {
			return List.of(b.attributes.getOrDefault(attribute.group(1), ""));
		}
		Matcher locationFile = LOCATION_FILE_SELECT.matcher(field);
		if (locationFile.matches()) {
			FileData entry = b.files.getOrDefault(locationFile.group(1), Map.of()).get(locationFile.group(2));
			return List.of(entry != null ? locationFile(state, entry, locationFile.group(3)) : "");
		}
		Matcher file = FILE_SELECT.matcher(field);
		if (file.matches()) {
			FileData entry = b.files.getOrDefault(file.group(1), Map.of()).get(file.group(2));
			String property = file.group(3) == null ? "" : file.group(3);
			switch (property) {
				case "":
					return List.of(entry != null ? "TRUE" : "FALSE");
				case "store":
					return List.of(entry != null ? entry.store : "");
				case "hashname":
					return List.of(entry != null ? entry.hashName : "");
				case "size":
					return List.of(entry != null ? Long.toString(entry.size) : "");
				case "checksum":
					return List.of(entry != null ? entry.checksum : "");
				case "synchronized":
					return entry != null ? copies(state, entry) : List.of();
				default:
					throw unknownSelect(field);
			}
		}
		switch (field) {
			case "id":
				return List.of(b.id);
			case "type":
				return List.of(b.type);
			case "name":
				return List.of(b.name);
			case "revision":
				return List.of(b.revision);
			default:
				throw unknownSelect(field);
		}
	}

	/**
	 * The store and the locations of the store whose paths hold the file.
	 */
	static List<String> copies(State state, FileData entry) throws MatrixException {
		List<String> copies = new ArrayList<String>();
		Admin store = state.admin(STORE, entry.store);
		if (Files.isRegularFile(Paths.get(store.path, entry.hashName(store.name)))) {
			copies.add(store.name);
		}
		for (String location : store.locations) {
			if (Files.isRegularFile(Paths.get(state.admin(LOCATION, location).path, entry.hashName(location)))) {
				copies.add(location);
			}
		}
		return copies;
	}

	/**
	 * The path of the file in the store or location, "" when that place does not hold it.
	 */
	private static String locationFile(State state, FileData entry, String place) throws MatrixException {
		if (!copies(state, entry).contains(place)) {
			return "";
		}
		Admin a = place.equals(entry.store) ? state.admin(STORE, place) : state.admin(LOCATION, place);
		return Paths.get(a.path, entry.hashName(place)).toString();
	}

	private static MatrixException unknownSelect(String field) {
		return new MatrixException("Error: unknown select '" + field + "'");
	}

	/**
	 * The regular files under a path, by path relative to it, with their sizes.
	 */
	static Map<String, Long> files(String path) throws MatrixException {
		Map<String, Long> files = new TreeMap<String, Long>();
		if (path.isEmpty() || !Files.isDirectory(Paths.get(path))) {
			return files;
		}
		Path root = Paths.get(path);
		try (Stream<Path> walk = Files.walk(root)) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				files.put(root.relativize(p).toString(), Files.size(p));
			}
		} catch (IOException | UncheckedIOException e) {
			throw new MatrixException("Error: cannot read " + path + ": " + e);
		}
		return files;
	}

	private static void add(Context context, String kind, List<String> words) throws MatrixException {
		String name = word(words, 0);
		// Only sites, stores and locations can be added here. The kernel's add command also
		// creates many other administration types, which this stub rejects.
		if (!Arrays.asList(SITE, STORE, LOCATION).contains(kind)) {
			throw new MatrixException("Error: cannot add '" + kind + "'");
		}
		Admin a = new Admin();
		a.id = newId();
		a.name = name;
		setClauses(kind, a, words.subList(1, words.size()));
		change(context, s -> {
			if (s.admins.get(kind).containsKey(name)) {
				throw new MatrixException("Error: " + kind + " '" + name + "' already exists");
			}
			s.admins.get(kind).put(name, a.copy());
		});
	}

	private static void mod(Context context, String kind, List<String> words) throws MatrixException {
		String name = word(words, 0);
		List<String> clauses = words.subList(1, words.size());
		if (clauses.size() == 3 && clauses.get(0).equals("add") && clauses.get(1).equals(LOCATION)) {
			String location = clauses.get(2);
			change(context, s -> {
				Admin a = s.admin(kind, name);
				s.admin(LOCATION, location);
				if (!a.locations.contains(location)) {
					a.locations.add(location);
				}
			});
			return;
		}
		setClauses(kind, new Admin(), clauses);
		change(context, s -> {
			Admin a = s.admin(kind, name);
			setClauses(kind, a, clauses);
			if (!a.name.equals(name)) {
				if (s.admins.get(kind).containsKey(a.name)) {
					throw new MatrixException("Error: " + kind + " '" + a.name + "' already exists");
				}
				s.admins.get(kind).remove(name);
				s.admins.get(kind).put(a.name, a);
				rename(s, kind, name, a.name);
			}
		});
	}

	/**
	 * Only the description, name, fcs and path clauses are read, given in pairs, and fcs and path
	 * are refused for a site. The kernel's add and mod commands take further clauses, which this
	 * stub rejects as unknown.
	 */
	private static void setClauses(String kind, Admin a, List<String> clauses) throws MatrixException {
		for (int i = 0; i < clauses.size(); i += 2) {
			String clause = clauses.get(i);
			String value = word(clauses, i + 1);
			if (clause.equals("description")) {
				a.description = value;
			} else if (clause.equals("name")) {
				a.name = value;
			} else if (clause.equals("fcs") && !kind.equals(SITE)) {
				a.fcsurl = value;
			} else if (clause.equals("path") && !kind.equals(SITE)) {
				a.path = value;
			} else {
				throw new MatrixException("Error: unknown " + kind + " clause '" + clause + "'");
			}
		}
	}

	private static void rename(State state, String kind, String from, String to) {
		if (kind.equals(LOCATION)) {
			for (Map<String, Admin> map : List.of(state.admins.get(SITE), state.admins.get(STORE))) {
				for (Admin a : map.values()) {
					a.locations.replaceAll(l -> l.equals(from) ? to : l);
				}
			}
		} else if (kind.equals(SITE)) {
			for (String[] person : state.persons.values()) {
				if (person[1].equals(from)) {
					person[1] = to;
				}
			}
		} else {
			for (BusinessObjectData b : state.objects.values()) {
				for (Map<String, FileData> list : b.files.values()) {
					list.replaceAll((file, entry) -> entry.store.equals(from) ? new FileData(to, entry.hashName, entry.size, entry.checksum, entry.replicas) : entry);
				}
			}
		}
	}

	private static void delete(State state, String kind, String name) throws MatrixException {
		state.admin(kind, name);
		state.admins.get(kind).remove(name);
		if (kind.equals(LOCATION)) {
			for (Map<String, Admin> map : List.of(state.admins.get(SITE), state.admins.get(STORE))) {
				for (Admin a : map.values()) {
					a.locations.remove(name);
				}
			}
		}
	}

	/**
	 * sync store S from (store | location L) to (store | location L) [validate size]: each file of
	 * the source that the destination lacks or holds with another size, under the same path or, for
	 * a replica, under the file's name there, is copied to that name (or, with validate, only
	 * listed) as a line "name size", then "Total bytes: n".
	 */
	private static String sync(State state, String kind, List<String> words) throws MatrixException {
		Admin store = state.admin(kind, word(words, 0));
		int from = words.indexOf("from");
		int to = words.indexOf("to");
		if (from != 1 || to < 0) {
			throw new MatrixException("Error: expected 'sync store NAME from ... to ...'");
		}
		Admin source = end(state, store, words, from + 1);
		Admin destination = end(state, store, words, to + 1);
		boolean validate = words.contains("validate");
		Map<String, String> names = names(state, store, source.name, destination.name);
		List<String> lines = new ArrayList<String>();
		long total = 0;
		for (Map.Entry<String, Long> file : files(source.path, words).entrySet()) {
			String name = names.getOrDefault(file.getKey(), file.getKey());
			if (!file.getValue().equals(size(destination.path, name))) {
				if (!validate) {
					copy(Paths.get(source.path, file.getKey()), Paths.get(destination.path, name));
				}
				lines.add(name + " " + file.getValue());
				total += file.getValue();
			}
		}
		lines.add("Total bytes: " + total);
		return String.join("\n", lines);
	}

	/**
	 * The names that the place to gives the store's recorded files that either place holds as a
	 * replica, by their names in the place from.
	 */
	private static Map<String, String> names(State state, Admin store, String from, String to) {
		Map<String, String> names = new TreeMap<String, String>();
		for (BusinessObjectData b : state.objects.values()) {
			for (Map<String, FileData> list : b.files.values()) {
				for (FileData f : list.values()) {
					if (f.store.equals(store.name) && (f.replicas.containsKey(from) || f.replicas.containsKey(to))) {
						names.put(f.hashName(from), f.hashName(to));
					}
				}
			}
		}
		return names;
	}

	/**
	 * The regular files under a path, or only the one that a last clause "file NAME" names.
	 */
	private static Map<String, Long> files(String path, List<String> words) throws MatrixException {
		if (words.size() < 2 || !words.get(words.size() - 2).equals("file")) {
			return files(path);
		}
		String name = words.get(words.size() - 1);
		Long size = size(path, name);
		return size == null ? Map.of() : Map.of(name, size);
	}

	/**
	 * The size of the regular file of that name under a path, null without one.
	 */
	private static Long size(String path, String name) throws MatrixException {
		Path file = Paths.get(path, name);
		try {
			return path.isEmpty() || !Files.isRegularFile(file) ? null : Files.size(file);
		} catch (IOException e) {
			throw new MatrixException("Error: cannot read " + file + ": " + e);
		}
	}

	/**
	 * purge store S location L [validate size] [file F]: each file of the location that the store
	 * holds with the same size, under the same path or, for a replica that the location is
	 * recorded to hold, under the file's name in the store, is removed (or, with validate, only
	 * listed) as a line "path size", then "Total bytes: n". The records of the replicas removed go.
	 */
	private static String purge(Context context, State state, String kind, List<String> words) throws MatrixException {
		Admin store = state.admin(kind, word(words, 0));
		if (!word(words, 1).equals(LOCATION) || !store.locations.contains(word(words, 2))) {
			throw new MatrixException("Error: expected 'purge store NAME location NAME' with a location of the store");
		}
		String name = words.get(2);
		Path location = Paths.get(state.admin(LOCATION, name).path);
		boolean validate = words.contains("validate");
		Map<String, String> stored = names(state, store, name, store.name);
		List<String> removed = new ArrayList<String>();
		List<String> lines = new ArrayList<String>();
		long total = 0;
		for (Map.Entry<String, Long> file : files(location.toString(), words).entrySet()) {
			String held = stored.getOrDefault(file.getKey(), file.getKey());
			if (file.getValue().equals(size(store.path, held))) {
				if (!validate) {
					try {
						Files.delete(location.resolve(file.getKey()));
					} catch (IOException e) {
						throw new MatrixException("Error: cannot remove " + file.getKey() + " from " + location + ": " + e);
					}
					removed.add(file.getKey());
				}
				lines.add(file.getKey() + " " + file.getValue());
				total += file.getValue();
			}
		}
		if (!removed.isEmpty()) {
			change(context, s -> {
				for (BusinessObjectData b : s.objects.values()) {
					for (Map<String, FileData> list : b.files.values()) {
						list.replaceAll((file, f) -> f.store.equals(store.name) && removed.contains(f.replicas.get(name)) ? f.replica(name, null) : f);
					}
				}
			});
		}
		lines.add("Total bytes: " + total);
		return String.join("\n", lines);
	}

	/**
	 * validate store S: each file that the objects' records place in the store and that the
	 * store's path lacks or holds with another size, as a line "hash name size" with the recorded
	 * size, then "Total bytes: n".
	 */
	private static String validate(State state, String kind, List<String> words) throws MatrixException {
		Admin store = state.admin(kind, word(words, 0));
		Map<String, Long> held = files(store.path);
		List<String> lines = new ArrayList<String>();
		long total = 0;
		for (BusinessObjectData b : state.objects.values()) {
			for (Map<String, FileData> list : b.files.values()) {
				for (FileData f : list.values()) {
					if (f.store.equals(store.name) && !Long.valueOf(f.size).equals(held.get(f.hashName(store.name)))) {
						lines.add(f.hashName(store.name) + " " + f.size);
						total += f.size;
					}
				}
			}
		}
		lines.add("Total bytes: " + total);
		return String.join("\n", lines);
	}

	private static Admin end(State state, Admin store, List<String> words, int index) throws MatrixException {
		if (word(words, index).equals(STORE)) {
			return store;
		}
		if (!words.get(index).equals(LOCATION)) {
			throw new MatrixException("Error: expected 'store' or 'location NAME'");
		}
		return state.admin(LOCATION, word(words, index + 1));
	}

	static void copy(Path from, Path to) throws MatrixException {
		try {
			Files.createDirectories(to.getParent());
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new MatrixException("Error: cannot copy " + from + " to " + to + ": " + e);
		}
	}

	static void create(Context context, BusinessObjectData b) throws MatrixException {
		change(context, s -> {
			for (BusinessObjectData o : s.objects.values()) {
				if (o.type.equals(b.type) && o.name.equals(b.name) && o.revision.equals(b.revision)) {
					throw new MatrixException("Error: business object '" + b.type + " " + b.name + " " + b.revision + "' already exists");
				}
			}
			s.objects.put(b.id, b.copy());
		});
	}

	static void setAttributes(Context context, String id, Map<String, String> attributes) throws MatrixException {
		change(context, s -> s.object(id).attributes.putAll(attributes));
	}

	static void remove(Context context, String id) throws MatrixException {
		change(context, s -> {
			s.object(id);
			s.objects.remove(id);
		});
	}

	static boolean exists(Context context, String id) throws MatrixException {
		return read(context).objects.containsKey(id);
	}

	/**
	 * The objects of the type in the vaults whose where clause (attribute[X]=='v' terms joined by
	 * AND or OR) holds, in id order, each as its selected values.
	 */
	static List<Map<String, String>> query(Context context, String type, String vaultPattern, String where, List<String> selects) throws MatrixException {
		State state = read(context);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (BusinessObjectData b : state.objects.values()) {
			if (b.type.equals(type) && b.vault.matches(vaultPattern.replace("*", ".*")) && matches(state, b, where)) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("id", b.id);
				for (String select : selects) {
					row.put(select, String.join(",", selectObject(state, b, select)));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static boolean matches(State state, BusinessObjectData b, String where) throws MatrixException {
		if (where == null || where.isBlank()) {
			return true;
		}
		// Only terms of the form select=='value' are read, split on " OR " first and then on " AND
		// ", so AND binds tighter and there is no grouping. The kernel's where clauses also take
		// other operators and parentheses, which this stub reports as unreadable.
		for (String any : where.split(" OR ")) {
			boolean all = true;
			for (String term : any.split(" AND ")) {
				String[] sides = term.trim().split("==", 2);
				if (sides.length != 2 || !sides[1].startsWith("'") || !sides[1].endsWith("'")) {
					throw new MatrixException("Error: cannot read where clause '" + term + "'");
				}
				all &= String.join(",", selectObject(state, b, sides[0])).equals(sides[1].substring(1, sides[1].length() - 1));
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the file into the store (the object's policy's store when none is named) and records
	 * it on the object.
	 */
	static void checkin(Context context, String id, String format, String store, String fileName, String directory) throws MatrixException {
		State state = read(context);
		BusinessObjectData b = state.object(id);
		String storeName = store != null ? store : setting("policy." + b.policy + ".store");
		if (storeName == null || storeName.isEmpty()) {
			throw new MatrixException("Error: policy '" + b.policy + "' names no store");
		}
		String hashName = id + "/" + format + "/" + fileName;
		Path target = Paths.get(state.admin(STORE, storeName).path, hashName);
		copy(Paths.get(directory, fileName), target);
		try {
			record(context, id, format, fileName, new FileData(storeName, hashName, Files.size(target), ""));
		} catch (IOException e) {
			throw new MatrixException("Error: cannot read " + target + ": " + e);
		}
	}

	static void record(Context context, String id, String format, String fileName, FileData file) throws MatrixException {
		change(context, s -> s.object(id).files.computeIfAbsent(format, f -> new TreeMap<String, FileData>()).put(fileName, file));
	}

	/**
	 * Records that the store or location holds a replica of the object's file under the hash name.
	 */
	static void replica(Context context, String id, String format, String fileName, String place, String hashName) throws MatrixException {
		change(context, s -> s.object(id).files.get(format).put(fileName, file(s, id, format, fileName).replica(place, hashName)));
	}

	/**
	 * The file of the object's format, or an error when the object or the file is missing.
	 */
	static FileData file(State state, String id, String format, String fileName) throws MatrixException {
		FileData file = state.object(id).files.getOrDefault(format, Map.of()).get(fileName);
		if (file == null) {
			throw new MatrixException("Error: business object '" + id + "' has no file '" + fileName + "' in format '" + format + "'");
		}
		return file;
	}
}
