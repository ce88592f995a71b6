/*
 * Builds, through a dynamic proxy, a bosInterface for one Context: its alloc calls hand out Store,
 * Location and ObjectFile objects and a named-user licence on which every call throws, its free
 * calls mark an object freed, and its other calls throw a MatrixException. Each allocated object
 * rereads the Kernel state on every call through state(), which throws once the object is freed.
 * Store and Location answers come from info, which describes a store or one of its listed
 * locations and rejects a location the store does not list; preferred picks the checkin and
 * checkout places, favouring a candidate in the site of the context's user. ObjectFile records
 * checked-in files and replicas in Kernel, reads a file's copies back from it, and sorts file
 * lists for replication checks and copy-on-write, sharing a file only when the copy goes to the
 * source's store and names no other location. The calls for preCheckin, stack traces, XML, open,
 * list, sync, version files and bucket sync throw instead of acting.
 */
package matrix.db;

import com.calnera.jdl.MatrixSession;
import com.calnera.jdl.bosBusinessObjectFile;
import com.calnera.jdl.bosBusinessObjectProxySt;
import com.calnera.jdl.bosCopyOnWriteCheckSt;
import com.calnera.jdl.bosFCSReturnSt;
import com.calnera.jdl.bosInterface;
import com.calnera.jdl.bosLocation;
import com.calnera.jdl.bosLocationSt;
import com.calnera.jdl.bosNamedUserLicense;
import com.calnera.jdl.bosReplicationCheckSt;
import com.calnera.jdl.bosStore;
import com.calnera.jdl.bosStoreAttrbSt;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Stand-in for the database kernel's remote interface, which cannot be had here: it hands out the
 * store, location and business object file objects of a context, which work on the model of
 * {@link Kernel}. A freed object refuses further calls; the interface's other calls fail.
 */
final class KernelInterface {
	private KernelInterface() {
	}

	static bosInterface of(Context context) {
		return (bosInterface) Proxy.newProxyInstance(bosInterface.class.getClassLoader(), new Class<?>[] { bosInterface.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "allocBusinessObjectFile":
					return new ObjectFile(context, (String) args[1]);
				case "allocStore":
					return new Store(context);
				case "allocLocation":
					return new Location(context);
				case "allocNamedUserLicense":
					return Proxy.newProxyInstance(bosNamedUserLicense.class.getClassLoader(), new Class<?>[] { bosNamedUserLicense.class }, (licence, call, values) -> {
						throw new MatrixException("Error: the licence server grants no licence");
					});
				case "freeBusinessObjectFile":
				case "freeStore":
				case "freeLocation":
					((Allocated) args[1]).freed = true;
					return null;
				default:
					throw notHeld(method.getName());
			}
		});
	}

	private static MatrixException notHeld(String what) {
		return new MatrixException("Error: " + what + " is not held by the kernel stand-in");
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * The store, or the location of the store when one is named that is not the store.
	 */
	static bosLocationSt info(Kernel.State state, String store, String location) throws MatrixException {
		Kernel.Admin s = state.admin(Kernel.STORE, store);
		Kernel.Admin a = s;
		if (!isEmpty(location) && !location.equals(store)) {
			a = state.admin(Kernel.LOCATION, location);
			if (!s.locations.contains(location)) {
				throw new MatrixException("Error: location '" + location + "' is not a location of store '" + store + "'");
			}
		}
		bosLocationSt info = new bosLocationSt();
		info.locationName = a.name;
		info.storeName = s.name;
		info.protocol = a.protocol;
		info.fcsURL = a.fcsurl;
		info.pathName = a.path;
		info.isStore = a == s;
		info.isReplicated = !s.locations.isEmpty();
		info.isHashed = true;
		info.isFCSLocation = !a.fcsurl.isEmpty();
		info.isDBChecksum = a.dbchecksum;
		info.replicationTriggerClass = a.replicationTrigger;
		return info;
	}

	/**
	 * The named location or store; without a name, the first candidate in the user's site, else
	 * the store when it is a candidate or there is none, else the first candidate.
	 */
	private static bosLocationSt preferred(Kernel.State state, Context context, String store, String override, List<String> candidates) throws MatrixException {
		if (isEmpty(override)) {
			Kernel.Admin site = state.admins.get(Kernel.SITE).get(state.persons.get(context.getUser())[1]);
			List<String> near = site == null ? List.of() : site.locations;
			override = candidates.stream().filter(near::contains).findFirst().orElse(candidates.isEmpty() || candidates.contains(store) ? store : candidates.get(0));
		}
		return info(state, store, override);
	}

	private static bosLocationSt checkinLocation(Kernel.State state, Context context, String store, String override) throws MatrixException {
		List<String> candidates = new ArrayList<String>(List.of(store));
		candidates.addAll(state.admin(Kernel.STORE, store).locations);
		return preferred(state, context, store, override, candidates);
	}

	private abstract static class Allocated {
		final Context context;
		boolean freed;

		Allocated(Context context) {
			this.context = context;
		}

		Kernel.State state() throws MatrixException {
			if (freed) {
				throw new MatrixException("Error: the kernel object was freed");
			}
			return Kernel.read(context);
		}
	}

	private static final class Store extends Allocated implements bosStore {
		Store(Context context) {
			super(context);
		}

		@Override
		public bosLocationSt getStore(MatrixSession session, String store) throws Exception {
			return info(state(), store, null);
		}

		@Override
		public bosLocationSt getFcsInfo(MatrixSession session, String store, String override) throws Exception {
			return checkinLocation(state(), context, store, override);
		}

		@Override
		public String preCheckin(MatrixSession session, String store, String override) throws Exception {
			throw new MatrixException("Error: store '" + store + "' is not external");
		}

		@Override
		public void setStackTrace(String objectId) throws Exception {
			throw notHeld("setStackTrace");
		}

		@Override
		public void setStackTrace(MatrixSession session, String objectId) throws Exception {
			throw notHeld("setStackTrace");
		}

		@Override
		public String getStackTrace() throws Exception {
			throw notHeld("getStackTrace");
		}

		@Override
		public boolean getOriginTrace() throws Exception {
			throw notHeld("getOriginTrace");
		}

		@Override
		public String getXMLStackTrace() throws Exception {
			throw notHeld("getXMLStackTrace");
		}

		@Override
		public void setXMLStackTrace(String trace) throws Exception {
			throw notHeld("setXMLStackTrace");
		}

		@Override
		public boolean getXML() throws Exception {
			throw notHeld("getXML");
		}

		@Override
		public void setXML(boolean xml) throws Exception {
			throw notHeld("setXML");
		}

		@Override
		public bosStoreAttrbSt open(MatrixSession session, String fileName) throws Exception {
			throw notHeld("open");
		}

		@Override
		public String[] list(MatrixSession session, boolean recursive) throws Exception {
			throw notHeld("list");
		}

		@Override
		public bosBusinessObjectProxySt[] sync(MatrixSession session, String from, String businessObject, String snapinId, bosBusinessObjectProxySt[] states)
				throws Exception {
			throw notHeld("sync");
		}
	}

	private static final class Location extends Allocated implements bosLocation {
		Location(Context context) {
			super(context);
		}

		@Override
		public bosLocationSt getLocation(MatrixSession session, String location, String store) throws Exception {
			return info(state(), store, location);
		}
	}

	/**
	 * The files of one business object. Which places hold a file is read from the directories of
	 * its store and the store's locations.
	 */
	private static final class ObjectFile extends Allocated implements bosBusinessObjectFile {
		private final String id;

		ObjectFile(Context context, String id) {
			super(context);
			this.id = id;
		}

		/**
		 * The store given, else the store of the object's policy.
		 */
		private String store(Kernel.State state, String store) throws MatrixException {
			String policy = state.object(id).policy;
			return isEmpty(store) ? Kernel.setting("policy." + policy + ".store") : store;
		}

		private void record(String objectId, String format, String fileName, String store, String hashName, String size, String checksum) throws MatrixException {
			state().admin(Kernel.STORE, store);
			Kernel.record(context, objectId, format, fileName, new Kernel.FileData(store, hashName, Long.parseLong(size), checksum == null ? "" : checksum));
		}

		@Override
		public void checkinFCS(boolean lock, boolean append, String format, String store, String location, String fileName, String hashName, String size,
				String checksum) throws Exception {
			record(id, format, fileName, store, hashName, size, checksum);
		}

		@Override
		public bosFCSReturnSt checkinFCSBegin(boolean append, String format, String store, String fileName) throws Exception {
			return new bosFCSReturnSt(store(state(), store), "", fileName, "", "", "", "", false, null, "", "");
		}

		@Override
		public void checkinFCSEnd(bosBusinessObjectProxySt file) throws Exception {
			record(file.objectid, file.format, file.fileName, file.store, file.hashName, file.size, file.checksum);
		}

		/**
		 * Records the file's replica in its location, or in its store when it names none.
		 */
		@Override
		public void syncMetadata(bosBusinessObjectProxySt file) throws Exception {
			state();
			String place = isEmpty(file.locationOverride) ? file.store : file.locationOverride;
			Kernel.replica(context, file.objectid, file.format, file.fileName, place, file.hashName);
		}

		@Override
		public bosFCSReturnSt checkoutFCSNew(bosBusinessObjectProxySt file, boolean lightweight) throws Exception {
			Kernel.State state = state();
			Kernel.FileData data = Kernel.file(state, file.objectid, file.format, file.fileName);
			String place = isEmpty(file.locationOverride) ? data.store : file.locationOverride;
			if (!Kernel.copies(state, data).contains(place)) {
				throw new MatrixException("Error: file '" + file.fileName + "' of business object '" + file.objectid + "' is not in '" + place + "'");
			}
			return new bosFCSReturnSt(data.store, data.hashName(place), file.fileName, "", "", "", Long.toString(data.size), false, null, "", data.checksum);
		}

		@Override
		public bosLocationSt getCheckinFCSLocation(String store, String locationOverride) throws Exception {
			Kernel.State state = state();
			return checkinLocation(state, context, store(state, store), locationOverride);
		}

		@Override
		public bosLocationSt getCheckoutFCSLocation(String format, String fileName, String locationOverride) throws Exception {
			Kernel.State state = state();
			Kernel.FileData data = Kernel.file(state, id, format, fileName);
			return preferred(state, context, data.store, locationOverride, Kernel.copies(state, data));
		}

		/**
		 * For each file asked for in a location or store: the file in its store, else in the
		 * first location that holds it, and its copy in the place asked for, replicated when that
		 * place holds it.
		 */
		@Override
		public bosReplicationCheckSt checkReplicationStatus(bosBusinessObjectProxySt[] files, boolean checkAll) throws Exception {
			Kernel.State state = state();
			List<bosBusinessObjectProxySt> in = new ArrayList<bosBusinessObjectProxySt>();
			List<bosBusinessObjectProxySt> copies = new ArrayList<bosBusinessObjectProxySt>();
			for (bosBusinessObjectProxySt file : files) {
				Kernel.FileData data = Kernel.file(state, file.objectid, file.format, file.fileName);
				if (!isEmpty(file.locationOverride)) {
					in.add(proxy(file, data, source(state, data), true));
					copies.add(proxy(file, data, file.locationOverride, Kernel.copies(state, data).contains(file.locationOverride)));
				}
			}
			bosReplicationCheckSt check = new bosReplicationCheckSt();
			check.inList = in.toArray(new bosBusinessObjectProxySt[0]);
			check.copyList = copies.toArray(new bosBusinessObjectProxySt[0]);
			return check;
		}

		/**
		 * Where the file is read from: its store ("") when the store holds it or no place does,
		 * else the first location that holds it.
		 */
		private static String source(Kernel.State state, Kernel.FileData data) throws MatrixException {
			List<String> places = Kernel.copies(state, data);
			return places.isEmpty() || places.contains(data.store) ? "" : places.get(0);
		}

		/**
		 * The file in the store ("") or location, with its name there when the place holds it.
		 */
		private static bosBusinessObjectProxySt proxy(bosBusinessObjectProxySt file, Kernel.FileData data, String location, boolean replicated) {
			bosBusinessObjectProxySt proxy = new bosBusinessObjectProxySt();
			proxy.objectid = file.objectid;
			proxy.format = file.format;
			proxy.fileName = file.fileName;
			proxy.lock = file.lock;
			proxy.store = data.store;
			proxy.locationOverride = location;
			proxy.hashName = replicated ? data.hashName(isEmpty(location) ? data.store : location) : "";
			proxy.size = Long.toString(data.size);
			proxy.checksum = data.checksum;
			proxy.isReplicated = replicated;
			return proxy;
		}

		@Override
		public bosFCSReturnSt checkinVcFCSBegin(String fileName, int vcIndex) throws Exception {
			throw notHeld("version files");
		}

		@Override
		public bosFCSReturnSt checkoutVcFCS(bosBusinessObjectProxySt file, boolean lightweight) throws Exception {
			throw notHeld("version files");
		}

		@Override
		public bosLocationSt getVcFCSLocation(int vcIndex, String locationOverride) throws Exception {
			throw notHeld("version files");
		}

		/**
		 * Each copy takes the file of its source, shared in the store.
		 */
		@Override
		public void copyOnWrite(bosBusinessObjectProxySt[] in, bosBusinessObjectProxySt[] copies) throws Exception {
			for (int i = 0; i < in.length; i++) {
				Kernel.FileData data = Kernel.file(state(), in[i].objectid, in[i].format, in[i].fileName);
				Kernel.record(context, copies[i].objectid, copies[i].format, in[i].fileName, data);
			}
		}

		/**
		 * A copy into the store of its source that names no other location shares the file (cow);
		 * the file server copies the others (hc).
		 */
		@Override
		public bosCopyOnWriteCheckSt selectCopyOnWrite(bosBusinessObjectProxySt[] in, bosBusinessObjectProxySt[] copies) throws Exception {
			Kernel.State state = state();
			List<bosBusinessObjectProxySt> hcIn = new ArrayList<bosBusinessObjectProxySt>();
			List<bosBusinessObjectProxySt> hcCopies = new ArrayList<bosBusinessObjectProxySt>();
			List<bosBusinessObjectProxySt> cowIn = new ArrayList<bosBusinessObjectProxySt>();
			List<bosBusinessObjectProxySt> cowCopies = new ArrayList<bosBusinessObjectProxySt>();
			for (int i = 0; i < in.length; i++) {
				Kernel.FileData data = Kernel.file(state, in[i].objectid, in[i].format, in[i].fileName);
				String store = isEmpty(copies[i].store) ? Kernel.setting("policy." + state.object(copies[i].objectid).policy + ".store") : copies[i].store;
				boolean shared = data.store.equals(store) && (isEmpty(copies[i].locationOverride) || copies[i].locationOverride.equals(store));
				if (shared) {
					cowIn.add(in[i]);
					cowCopies.add(copies[i]);
				} else {
					hcIn.add(proxy(in[i], data, isEmpty(in[i].locationOverride) ? source(state, data) : in[i].locationOverride, true));
					hcCopies.add(copies[i]);
				}
			}
			bosCopyOnWriteCheckSt check = new bosCopyOnWriteCheckSt();
			check.hcInList = hcIn.toArray(new bosBusinessObjectProxySt[0]);
			check.hcCopyList = hcCopies.toArray(new bosBusinessObjectProxySt[0]);
			check.hcSize = hcIn.size();
			check.cowInList = cowIn.toArray(new bosBusinessObjectProxySt[0]);
			check.cowCopyList = cowCopies.toArray(new bosBusinessObjectProxySt[0]);
			check.cowSize = cowIn.size();
			return check;
		}

		@Override
		public void fastSync(bosBusinessObjectProxySt[] files) throws Exception {
			throw notHeld("bucket sync");
		}
	}
}
