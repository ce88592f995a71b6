package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResources;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.fcs.probe.CheckinProbe;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of POST operation.
 */
public class Checkin implements Dispatche {
	/**
	 * Set by fileStart and cleared by fileEnd, so it is non-null only while a file part is being
	 * read.
	 */
	private CheckinData _currentRequest = null;
	private FcsContext _fcsContext;
	private HashMap<String, CheckinData> _requestFileNameMap;
	/**
	 * Counts finished files and doubles as the suffix of the per-file form fields, so the third
	 * file reads "_comment_2".
	 */
	private int _fileCount = 0;
	private CheckinProbe probe;
	/**
	 * Non-null means files are matched to ticket entries by position; null means they are looked
	 * up in _requestFileNameMap.
	 */
	private List<? extends CheckinData> _requests;
	private boolean _networkChecksum = false;
	/**
	 * Only assigned in isZip, so it stays null when the body carries no file part.
	 */
	private JobReceipt<CheckinResponse> receipt;

	/**
	 * Construct a Checkin object to process the POST request passed in. Each file
	 * in the request is stored.
	 *
	 * @param fcsServlet
	 * @param servletURI
	 * @param fcsContext
	 * @param req
	 * @param res
	 * @return CheckinResponse status info on checkin
	 * @throws FcsException
	 */
	@Override
	public JobReceipt<CheckinResponse> doIt(final FcsServlet fcsServlet, final String servletURI, final FcsContext fcsContext, final HttpServletRequest req, final HttpServletResponse res) throws FcsException {

		try {
			_fcsContext = fcsContext;
			res.setContentType("text/html; charset=" + FcsServlet.getCharacterEncoding(req));
			// The XML type overrides the text/html type set just above, so these two calls must
			// stay in this order.
			if (FcsServlet.isXMLResponse(req)) {
				res.setContentType("text/xml");
			}
			fcsContext.initCheckinKeepAliveThread(res.getWriter());
			// Keep-alive mode 1 starts before the body is read; mode 2 starts only after parsing.
			if (FcsResources.getCheckinKeepAliveBeginning() == 1) {
				fcsContext.startCheckinKeepAliveThread();
			}

			// A missing header gives false.
			_networkChecksum = Boolean.valueOf(req.getHeader("networkcheckinchecksum"));
			Logger.log(fcsContext, "checkin request networkchecksum:" + _networkChecksum, 1);

			// Replaces the context probe, so fileEnd's addFile counts go to this checkin's probe.
			probe = new CheckinProbe(fcsContext.getProbe());
			fcsContext.setProbe(probe);
			final FcsMultipartRequest multi = new FcsMultipartRequest(fcsContext, req, this);
			multi.doIt();
			// Runs after the whole body is read, so parameters that follow the file parts also
			// reach the context.
			addFormParams(multi);
			// Without Content-Length the client must send doneWithFile with a value other than
			// "false", otherwise the body counts as truncated.
			if ((req.getHeader("Content-Length") == null) && getParam(multi, "doneWithFile", "false").equals("false")) {
				throw new Exception("end of file never reached");
			}
			final boolean noHTML = Boolean.parseBoolean(getParam(multi, "nohtml", "false"));
			fcsContext.setNoHTML(noHTML);

			if (FcsResources.getCheckinKeepAliveBeginning() == 2) {
				fcsContext.startCheckinKeepAliveThread();
			}
			for (final Item item : fcsContext.getCheckinItems()) {
				item.endCheckin(receipt);
			}

			return receipt;
		} catch (final FcsException ex) {
			// FcsException passes through with its own status; anything else is wrapped.
			throw ex;
		} catch (final Exception ex) {
			throw new FcsException(ex);
		}
	}

	/**
	 * Item is to be treated as zip file ?
	 *
	 * @param multi
	 * @return true Item is to be treated as zip file
	 * @throws FcsException
	 */
	public boolean isZip(final FcsMultipartRequest multi) throws FcsException {
		// Called for every file part, but the ticket is parsed only while the context holds none.
		// Only parameters that precede the first file part are visible here, so jobTicket must
		// come before it.
		JobTicket jobTicket = _fcsContext.getTicket();
		if (jobTicket == null) {
			final String xml = getParam(multi, "jobTicket", null);
			final boolean noHTML = Boolean.parseBoolean(getParam(multi, "nohtml", "false"));
			_fcsContext.setNoHTML(noHTML);
			jobTicket = new JobTicket(xml, _fcsContext);
			receipt = new JobReceipt<>(jobTicket, _fcsContext);
			_requests = jobTicket.getRequests(CheckinData.class);
			_requestFileNameMap = new HashMap<>();
			for (int i = 0; i < _requests.size(); i++) {
				CheckinData r = _requests.get(i);
				String corelationID = null;
				final String name = r.getFileName();
				// Entries with a filename are keyed by correlation ID, else by "format::name".
				// Entries without one take format and correlation ID from form fields indexed by
				// their position.
				if (!FcsResources.isNull(name)) {
					// If an item has an file path set

					// Get its Correlation ID
					corelationID = r.getCorelationID();
					if (!FcsResources.isNull(corelationID)) {
						// If it has one, get the request by the corelation Id
						_requestFileNameMap.put(corelationID, r);
					} else {
						// Otherwise, get the request by the pair
						// format::name content key
						final String personalFolder = r.getAdditionalValue("format");
						_requestFileNameMap.put(personalFolder + "::" + name, r);
					}
				} else {
					// If the item has no filename set, use the old and new style to set its format
					// and correlation id.
					r.setAdditionalValue("format", getParam(multi, FcsClient.FORMAT_FIELD_NAME + i, ""));

					// Two spellings of the correlation field are accepted; the first non-empty one
					// wins.
					corelationID = getParam(multi, FcsClient.CORELATION_FIELD_NAME + i, "");
					if (corelationID.isEmpty()) {
						corelationID = getParam(multi, FcsClient.CORRELATION_FIELD_NAME + i, "");
					}
					r.setCorelationID(corelationID);
				}
			}
			// Either every entry has a filename or none does. Duplicate keys collapse in the map
			// and also fail this size check.
			if (_requestFileNameMap.size() != 0) {
				if (_requestFileNameMap.size() != _requests.size()) {
					throw new FcsException("The ticket contains some CheckinElement with filename set, but the list is not complete", 400);
				}
				// Dropping the list switches fileStart from positional matching to lookup.
				_requests = null;
			}
			addFormParams(multi);
			// this parameter forces the stream handler type
			final String zipStream = getParam(multi, "zipStream", null);
			// Only a trimmed, case-insensitive "true" or "false" overrides the ticket's handler
			// type.
			if (zipStream != null) {
				final String streamParam = zipStream.trim();
				if (streamParam.equalsIgnoreCase("false")) {
					// http stream on assets data
					jobTicket.setStreamHandlerType("http");
				} else if (streamParam.equalsIgnoreCase("true")) {
					// zip stream on assets data
					jobTicket.setStreamHandlerType("zip");
				}
			}
		}
		final String streamHandlerType = jobTicket.getStreamHandlerType();
		// The comparison is case-sensitive after trimming.
		if (streamHandlerType != null && "zip".equals(streamHandlerType.trim())) {
			return true;
		}

		return false;
	}

	/**
	 * Start a checkin item.
	 *
	 * @param multi    FcsMultipartRequest - the multipart request being read
	 * @param fileName String - Name of the file
	 * @return Item - file to be checkin
	 */
	public Item fileStart(final FcsMultipartRequest multi, final String fileName) throws FcsException {
		if (FcsResources.isNull(fileName) || "unknown".equals(fileName)) {
			return null;
		}
		if (_requests != null) {
			// Positional mode allows no more file parts than ticket entries.
			if (_fileCount >= _requests.size()) {
				throw new FcsException("Too many files", 400);
			}
			_currentRequest = _requests.get(_fileCount);
		} else {
			// Get the corelation ID and use it to get the matching request, if existing.
			String corelationID = getParam(multi, FcsClient.CORELATION_FIELD_NAME + _fileCount, "");
			if (corelationID.isEmpty()) {
				corelationID = getParam(multi, FcsClient.CORRELATION_FIELD_NAME + _fileCount, "");
			}
			if (!FcsResources.isNull(corelationID)) {
				_currentRequest = _requestFileNameMap.get(corelationID);
				if (_currentRequest == null) {
					throw new FcsException("Can't find a corelated request for '" + corelationID + "'", 400);
				}
			} else {
				// Otherwise, use the filename (and format)
				final String pf = getParam(multi, FcsClient.FORMAT_FIELD_NAME + _fileCount, "");
				final String formatName = pf + "::" + fileName;
				_currentRequest = _requestFileNameMap.get(formatName);
				if (_currentRequest == null) {
					// Fallback for an empty format: formatName is then "::a.txt", which equals the
					// tail of any key such as "pdf::a.txt". Keys whose format is empty are
					// skipped. When several keys match, the last one in HashMap iteration order
					// wins.
					for (final String key : _requestFileNameMap.keySet()) {
						final int idx = key.indexOf("::");
						if ((idx > 0) && formatName.equals(key.substring(idx))) {
							_currentRequest = _requestFileNameMap.get(key);
						}
					}
					if (_currentRequest == null) {
						throw new FcsException("Can't find the request data for file '" + formatName + "'", 400);
					}
				}
			}
		}
		// Get the comment
		final String comment = _currentRequest.getAdditionalValue("comment");

		// A comment in the ticket wins; the form field is used only when the ticket's comment is
		// null or empty.
		if ((comment == null) || "".equals(comment)) {
			final String commentParamName = getCommentParamName(_fileCount);
			_currentRequest.setAdditionalValue("comment", getParam(multi, commentParamName, ""));
		}

		// Check the file extension against the whitelist if there is one
		final List extensionWhiteList = _currentRequest.getExtensionWhiteList();
		if (extensionWhiteList != null) {
			// This is a case-sensitive suffix match. The whitelist is checked before the
			// blacklist, and a file must pass both.
			final boolean isWhiteListed = extensionWhiteList.stream().anyMatch(ext -> fileName.endsWith((String) ext));
			if (!isWhiteListed) {
				throw new FcsException(fileName + " : file extension is not allowed : " + extensionWhiteList, 400);
			}
		}
		// Check the file extension against the blacklist if there is one
		final List extensionBlackList = _currentRequest.getExtensionBlackList();
		if (extensionBlackList != null) {
			final boolean isBlackListed = extensionBlackList.stream().anyMatch(ext -> fileName.endsWith((String) ext));
			if (isBlackListed) {
				throw new FcsException(fileName + " : file extension is forbidden : " + extensionBlackList, 400);
			}
		}

		final Item file = Item.newItem(_currentRequest, _fcsContext);
		_fcsContext.addNewItem(file);
		file.computeNetworkChecksum(_networkChecksum);
		// Must be set before the item is returned, because readAndSaveFile checks it before
		// copying any bytes.
		file.setValidateMediaType(_currentRequest.isValidateMediaType());
		Logger.log(_fcsContext, "Checkedin: " + file.getFileName());

		return file;
	}

	/**
	 * Transfer the form params in the request to the Fcs context.
	 *
	 * @param multi
	 */
	private void addFormParams(final FcsMultipartRequest multi) {
		for (final Map.Entry entry : multi.getParameters().entrySet()) {
			final String key = (String) entry.getKey();
			if (key.startsWith("__fcs__")) {
				continue;
			}
			for (final Iterator<?> i = ((ArrayList<?>) entry.getValue()).iterator(); i.hasNext();) {
				_fcsContext.addUserParam(key, (String) i.next());
			}
		}
	}

	/**
	 * Finish processing a checkin item.
	 *
	 * @throws FcsException
	 */
	public void fileEnd(final Item file) throws FcsException {
		// readAndSaveFile calls setSize before this, so the size is final here.
		probe.addFile(file.getSize());
		_fileCount++;
		_currentRequest = null;
	}

	/**
	 * Get the boolean value associated with name. If it doesn't exist, return
	 * default_val
	 *
	 * @param multi Multipart request
	 * @param name  String
	 * @param defaultVal Default value
	 * @return boolean
	 */
	public boolean getParamBoolean(final FcsMultipartRequest multi, final String name, final boolean defaultVal) {
		final String value = getParam(multi, name, "");
		if ((value == null) || (value.length() == 0)) {
			return defaultVal;
		}

		// Any non-empty value other than a case-insensitive "true" gives false.
		return value.equalsIgnoreCase("true");
	}

	/**
	 * Get the String value associated with name. If it doesn't exist, return
	 * default_val.
	 *
	 * @param multi      Multipart request
	 * @param name       String
	 * @param defaultVal Default value
	 * @return String
	 */
	public String getParam(final FcsMultipartRequest multi, final String name, final String defaultVal) {
		// If a name was sent several times, getParameter returns its last value.
		final String value = multi.getParameter(FcsClient.resolveFcsParam(name));
		if (FcsResources.isNull(value)) {
			return defaultVal;
		}

		return value;
	}

	public static String getCommentParamName(final int packageCount) {
		String commentName = "";
		commentName = "_comment_" + packageCount;
		return commentName;
	}
}
