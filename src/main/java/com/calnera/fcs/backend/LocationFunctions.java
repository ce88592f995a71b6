package com.calnera.fcs.backend;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Checks of a location of a store, or of the whole store.
 */
public class LocationFunctions {
	public enum Mode {
		/** Compares directory listings. */
		INDEX
	}

	private final FcsAbstraction fcs;
	private final String loc;
	private final String store;
	private Consumer<? super String> printer = line -> {
	};
	private final Set<String> reported = new HashSet<String>();

	public LocationFunctions(FcsAbstraction fcs, String loc, String store) {
		this.fcs = fcs;
		this.loc = loc;
		this.store = store;
	}

	public void setPrinter(Consumer<? super String> printer) {
		this.printer = printer;
	}

	/**
	 * Prints each file that is missing, or has another size, where it should be: at the location,
	 * the files of the store; for the whole store, the files that the database places in it, then
	 * the files of each of its locations, each file once. A source or destination given overrides
	 * that pair. The problems and their bytes go to the operation's status.
	 */
	public void validateFileExist(String source, String destination, String operationId, Mode mode) throws Exception {
		OperationStatus.RunningStatus status = (OperationStatus.RunningStatus) OperationStatus.getStatus(operationId);
		if (source != null || destination != null) {
			report(status, fcs.compare(store, source, destination));
		} else if (loc != null && !loc.isEmpty() && !loc.equals(store)) {
			report(status, fcs.compare(store, null, loc));
		} else {
			report(status, fcs.validateStore(store));
			for (String location : fcs.getLocations(store)) {
				if (status.isAborted()) {
					return;
				}
				report(status, fcs.compare(store, location, null));
			}
		}
	}

	private void report(OperationStatus.RunningStatus status, List<String> lines) {
		for (String line : lines.subList(0, lines.size() - 1)) {
			int space = line.lastIndexOf(' ');
			if (!reported.add(line.substring(0, space)))
				continue;
			printer.accept(line);
			status.add(Long.parseLong(line.substring(space + 1)), 1);
		}
	}
}
