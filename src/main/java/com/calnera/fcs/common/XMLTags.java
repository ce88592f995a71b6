/*
 * Holds the exact element and attribute name strings used when building and reading the XML
 * handled by this code, so that every reader and writer spells each name the same way. The
 * constants carry no logic or state, and blank lines group related names. Each is a compile-time
 * constant String, so Java copies its value into every class that uses it. A changed value
 * therefore takes effect only in code recompiled against it. XML names are case-sensitive, so each
 * value must match the document character for character.
 */
package com.calnera.fcs.common;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers below add nothing; a class may implement this interface to use the names without
 * qualifying them.
 */
public interface XMLTags {

	public static final String COOKIE_TAG = "cookies";
	public static final String FCS_INIT_TAG = "fcsInit";
	public static final String MCS_SERVER_TIME = "mcsServerTime";
	public static final String FILEID = "fileid";
	public static final String FCS_TAG = "fcs";
	public static final String ID_TAG = "id";
	/**
	 * The constant name and its value differ here: the response element is written as "receipt"
	 * and the request element as "ticket", so search by value rather than by constant name when
	 * tracing a document.
	 */
	public static final String FCS_RESPONSE_TAG = "receipt";
	public static final String FCS_REQUEST_TAG = "ticket";
	public static final String MERGE_RANGE_DATA_TAG = "mergerange";
	public static final String MCS_TAG = "mcs";
	public static final String TARGET_PAGE_TAG = "targetPage";
	public static final String ERROR_PAGE_TAG = "errorPage";
	public static final String PROCESSING_PAGE_TAG = "processingPage";
	public static final String CONTEXT_CONNECT_TAG = "contextConnect";
	public static final String URL_TAG = "url";
	public static final String TIME_STAMP_TAG = "timeStamp";
	public static final String NEW_TIME_STAMP_TAG = "newTimeStamp";
	public static final String NEXT_ENTRY_TAG = "nextEntry";
	public static final String LOCATION_NAME_TAG = "location";
	public static final String SRC_LOCATION_NAME_TAG = "srcLocation";
	public static final String STORE_NAME_TAG = "store";
	public static final String LOCATIONS_TAG = "locations";
	public static final String BUSINESS_OBJECT_ID_TAG = "boid";
	public static final String FORMAT_TAG = "format";
	public static final String CORELATION_TAG = "corelation";
	public static final String APPEND_TAG = "append";
	public static final String UNLOCK_TAG = "unlock";
	/**
	 * The value is spelled "overide" with one r; a document using the two-r spelling will not
	 * match this element.
	 */
	public static final String OVERRIDE_TAG = "overide";
	/**
	 * Unlike the camelCase values around them, these two values are hyphenated, which XML allows
	 * in element names.
	 */
	public static final String REQUEST_DATA_TAG = "request-data";
	public static final String RESPONSE_DATA_TAG = "response-data";
	public static final String STORAGE_ENTRY_DATA_TAG = "storageEntry";
	public static final String ACTION_TAG = "action";

	public static final String HASH_NAME_TAG = "hashName";
	public static final String BUCKET_TAG = "bucket";
	public static final String FILE_NAME_TAG = "fileName";
	public static final String AVAILABLE_TAG = "available";
	public static final String SIZE_TAG = "size";

	public static final String ATTACHMENT_TAG = "attachment";

	public static final String CHECKIN_DATA_TAG = "checkin";
	public static final String CHECKOUT_DATA_TAG = "checkout";
	public static final String LINK_DIR_TAG = "linkdir";
	public static final String MOVE_TENANT_TAG = "movetenant";
	public static final String COPY_DATA_TAG = "copy";
	public static final String RANGE_TAG = "range";
	
	public static final String MEDIAVALIDATED_TAG = "mediavalidated";
	public static final String MCOPY_DATA_TAG = "multiCopy";
	public static final String DISKSPACESTATUS_DATA_TAG = "diskspacestatus";
	
	public static final String FILESMAP_TAG = "filesMap";
	public static final String COPY_ITEM_TAG = "copyItem";
	
	public static final String ATIMECHECK_DATA_TAG = "atimeCheck";

	public static final String LIST_STORAGE_DATA_TAG = "listStorage";

	public static final String COPY_TENANT_FILES_DATA_TAG = "copyTenantFiles";
	public static final String DELETE_TENANT_FILES_DATA_TAG = "deleteTenantFiles";
	public static final String REF_FILE_DATA_TAG = "refFile";
	public static final String FROM_TENANT_UID_TAG = "fromTenantUid";
	public static final String TO_TENANT_UID_TAG = "toTenantUid";

	public static final String PUBLIC_KEY_ALIAS_TAG = "publickeyalias";
	public static final String PUBLIC_KEY_TAG = "publickeycert";
	public static final String AES_KEY_ALIAS_TAG = "aeskeyalias";
	public static final String AES_KEY_TAG = "aeskeycert";
	public static final String GETPUBLICKEY_DATA_TAG = "getpublickey";
	public static final String DELETE_DATA_TAG = "delete";
	public static final String RECHECKSUM_DATA_TAG = "rechecksum";
	public static final String FILE_PING_DATA_TAG = "filePing";
	public static final String COMPARE_FILE_DATA_TAG = "compareFile";

	public static final String STREAM_HANDLER_TYPE_TAG ="streamHandler";
	public static final String OUT_FILE_NAME_TAG = "outFileName";
	
	public static final String NAME_TAG = "name";
	public static final String VALUE_TAG = "value";
	public static final String VCINDEX_TAG = "vcindex";

	public static final String PATH_TAG = "path";
	public static final String PREFIX_TAG = "prefix"; 
	public static final String COMMENT_TAG = "comment";
	
	/**
	 * These two values end in "Tag" themselves, unlike the other values here, so the string
	 * written is "specifierTag", not "specifier".
	 */
	public static final String SPECIFIER_TAG = "specifierTag";
	public static final String SPECIFIER_TYPE_TAG = "specifierTypeTag";
	public static final String USER_NAME_TAG = "username";

	public static final String EXEC_ARGS_TAG = "execArgs";
	public static final String EXEC_DATA_TAG = "execData";
	public static final String EXEC_DATA_CLASS_TAG = "execDataClass";
	public static final String EXEC_DATA_CTOR_ARGS_TAG = "execDataCtorArgs";
	public static final String EXEC_DATA_CTOR_ARG_TAG = "execDataCtorArg";
	public static final String EXEC_DATA_METHOD_NAME_TAG = "execDataMethod";
	public static final String EXEC_DATA_METHOD_ARGS_TAG = "execDataMethodArgs";
	public static final String EXEC_DATA_METHOD_ARG_TAG = "execDataMethodArg";

	
	public static final String EXEC_RESPONSE_TAG = "execResponse";
	public static final String FCS_URL_TAG = "fcsUrl";
	public static final String FILE_URL_POLICY_TAG = "fileURLPolicy";
	public static final String COUNT_TAG = "count";
	public static final String EMBEDED_FCS_URL_TAG = "embededFcsUrl";
	
	public static final String INTERFACE_REQUEST_DATA_TAG = "interfaceRequestData";
	
	public static final String VALIDATE_MEDIA_TYPE_TAG = "validateMediaType";
	public static final String VALIDATE_MEDIA_TYPE_WARN_ONLY_TAG = "validateMediaTypeWarnOnly";
	/**
	 * Both values use a capital L in "List"; because matching is case-sensitive, an all-lower-case
	 * spelling would not match.
	 */
	public static final String EXTENSION_BLACKLIST_TAG = "extensionBlackList";
	public static final String EXTENSION_WHITELIST_TAG = "extensionWhiteList";
	public static final String EMBEDED_TICKET_MAP_TAG = "embededTicketMap";
	
	public static final String TARGET_LOCATION_NAME_TAG = "targetLocation";
	/**
	 * Holds the same string as EMBEDED_TICKET_MAP_TAG, so code using either constant reads and
	 * writes one element, and a document cannot show which constant produced it.
	 */
	public static final String EMBEDED_TICKET_DEST_MAP_TAG = "embededTicketMap";
	public static final String DEBUG_TAG = "debug";
	public static final String FCS_LOCAL_TAG = "localFcs";
	public static final String TOTAL_BYTES_TAG = "totalTransferBytes";
	public static final String FILE_COUNT_TAG = "fileCount";
	
	public static final String DELAY_TIMESTAMP_TAG = "delayTimestamp";
	/**
	 * The only value here that starts with an upper-case letter; "immutableSignature" would not
	 * match it.
	 */
	public static final String IMMUTABLE_SIGNATURE_TAG = "ImmutableSignature";
	public static final String DBCHECKSUM_TAG = "dbchecksum";
	
	public static final String FILE_PING_VALUE_TAG = "filePingValue";
	public static final String DBCHECKSUMWARNONLY_TAG = "dbchecksumwarnonly";
	public static final String TENANT_TAG="tenant";
	public static final String ADMTENANT_TAG="admtenant";
	public static final String TENANTUID_TAG="tenantUid";
	public static final String SYNC_CHECKSUM_TAG="syncchecksum";
	
	public static final String FCS_VERSION_TAG="fcsVersion";
	public static final String FCS_DBCHECKSUM_ENABLED_TAG="dbChecksumEnabled";
	
	public static final String INDEX_TAG="index";
	
	/**
	 * These four values start with "valdate", without the "i" that appears in the constant names,
	 * and must be used exactly as written.
	 */
	public static final String VALIDATEFS_DATA_TAG = "valdateFsData";
	public static final String VALIDATE_RESPONSE_TAG = "valdateResponse";
	public static final String VALIDATE_TRANSFER_DATA_TAG = "valdateFsTransfer";
	public static final String VALIDATE_TRANSFER_TARGET_DATA_TAG = "valdateFsTransferTarget";
	
	/**
	 * This group and several constants below drop the _TAG suffix; the suffix is only a naming
	 * habit and changes nothing about how the value is used.
	 */
	public static final String SRC_DIR="srcdir";
	public static final String DST_DIR="dstdir";
	public static final String SRCPODID="srcpodid";
	public static final String DSTPODID="dstpodid";
	public static final String SRCTENANTUID="srctenantuid";
	public static final String DSTTENANTUID="dsttenantuid";
	/**
	 * Same string as MOVE_TENANT_TAG, so both constants name one element.
	 */
	public static final String MOVETENANT="movetenant";
	public static final String FORCE_TAG="force";
	public static final String PURGE_TAG="purge";

	public static final String INDEX_GEN_DATA_TAG = "fileindex";
	public static final String INDEX_GEN_MODE = "fileIndexMode";
	public static final String INDEX_GEN_THRD = "fileIndexThrd";
	public static final String INDEX_GEN_S3 = "fileIndexS3";
	public static final String INDEX_UPDATE = "update";
	public static final String MODIFICATION_DATE = "modDate";
	public static final String CHECKSUM = "checksum";

	public static final String FILENAME_OVERRIDE_TAG = "filenameOverride";
	/**
	 * These are separate strings from RANGE_TAG ("range") and MERGE_RANGE_DATA_TAG ("mergerange"),
	 * so matching on "range" alone will not find them.
	 */
	public static final String RANGE_START_TAG ="rangeStart";
	public static final String RANGE_END_TAG ="rangeEnd";
}
