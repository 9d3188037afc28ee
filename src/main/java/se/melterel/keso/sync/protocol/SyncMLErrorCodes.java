/*
 * Lists the SyncML status codes, each pairing a numeric code with a text description, and lets
 * callers look them up and classify them. A static map built once from values() supports
 * valueOf(int), which turns a received number back into its constant. isError and isAuthentication
 * each come in two forms, one taking a raw number and one taking a constant. Both forms apply the
 * same numeric rule, so they agree for every defined code. The raw-number forms also accept
 * numbers that have no constant.
 */
package se.melterel.keso.sync.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * SyncML status codes.
 * 
 */
public enum SyncMLErrorCodes {

	/**
	 * The constants run from informational 1xx through success 2xx, redirection 3xx and
	 * request-side 4xx to failure 5xx codes. isError counts everything above 299 as an error
	 * except 508, so every 1xx, 2xx and 3xx constant here is reported as a non-error.
	 */
	InProgress(101, "In progress. The specified SyncML command is being carried out, but has not yet completed."),
	/**
	 * Ok is one of the three constants isAuthentication accepts, along with InvalidCredentials and
	 * MissingCredentials. A plain success status therefore counts as an authentication answer.
	 */
	Ok(200, "OK. The SyncML command completed successfully."),
	ItemAdded(201, "Item added. The requested item was added."),
	Accepted(202, "Accepted for processing. The request to either run a remote execution of an application or to alert a user or application was successfully performed."),
	NonAuthoritative(203, "Non-authoritative response. The request is being responded to by	an entity other than the one targeted. The response is only to be returned when the request would have been resulted in a 200 response code from the authoritative target."),
	NoContent(204, "No content. The request was successfully completed but no data is being returned. The response code is also returned in response to a Get when the target has no content."),
	ResetContent(205, "Reset content. The source SHOULD update their content. The originator of the request is being told that their content SHOULD be synchronized to get an up to date version."),
	PartialContent(206, "Partial content. The response indicates that only part of the command was completed. If the remainder of the command can be completed later, then when completed another appropriate completion request status code SHOULD be created."),
	ResolvedWithMerge(207, "Conflict resolved with merge. The response indicates that the request created a conflict; which was resolved with a merge of the client and server instances of the data. The response includes both the Target and Source URLs in the Item of the Status. In addition, a Replace command is returned with the merged data."),
	ResolvedClientWins(208, "Conflict resolved with client\u2019s command \"winning\". The response indicates that there was an update conflict; which was resolved by the client command winning."),
	ResolvedDuplicate(209, "Conflict resolved with duplicate. The response indicates that the request created an update conflict; which was resolved with a duplication of the client\u2019s data being created in the server database. The response includes both the target URI of the duplicate in the Item of the Status. In addition, in the case of a two-way synchronization, an Add command is returned with the duplicate data definition."),
	DeleteNoArchive(210, "Delete without archive. The response indicates that the requested data was successfully deleted, but that it was not archived prior to deletion because this OPTIONAL feature was not supported by the implementation."),
	ItemNotDeleted(211, "Item not deleted. The requested item was not found. It could have been previously deleted."),
	AuthenticationAccepted(212, "Authentication accepted. No further authentication is needed for the remainder of the synchronization session. This response code can only be used in response to a request in which the credentials were provided."),
	ChunkedItemAccepted(213, "Chunked item accepted and buffered."),
	OperationCancelled(214, "Operation cancelled. The SyncML command completed successfully, but no more commands will be processed within the session."),
	NotExecuted(215, "Not executed. A command was not executed, as a result of user interaction and user chose not to accept the choice."),
	AtomicRollbackOk(216, "Atomic roll back OK. A command was inside Atomic element and Atomic failed. This command was rolled back successfully."),
	MultipleChoices(300, "Multiple choices. The requested target is one of a number of multiple alternatives requested target. The alternative SHOULD also be returned in the Item element type in the Status."),
	MovedPermanently(301, "Moved permanently. The requested target has a new URI. The new URI SHOULD also be returned in the Item element type in the Status."),
	Found(302, "Found. The requested target has temporarily moved to a different URI. The original URI SHOULD continue to be used. The URI of the temporary location SHOULD also be returned in the Item element type in the Status. The requestor SHOULD confirm the identity and authority of the temporary URI to act on behalf of the original target URI."),
	SeeOther(303, "See other. The requested target can be found at another URI. The other URI SHOULD be returned in the Item element type in the Status."),
	NotModified(304, "Not modified. The requested SyncML command was not executed on the target. This is an additional response that can be added to any of the other Redirection response codes."),
	UseProxy(305, "Use proxy. The requested target MUST be accessed through the specified proxy URI. The proxy URI SHOULD also be returned in the Item element type in the Status."),
	BadRequest(400, "Bad request. The requested command could not be performed because of malformed syntax in the command. The malformed command MAY also be returned in the Item element type in the Status."),
	InvalidCredentials(401, "Invalid credentials. The requested command failed because the requestor MUST provide proper authentication. If the property type of authentication was presented in the original request, then the response code indicates that the requested command has been refused for those credentials."),
	PaymentNeeded(402, "Payment needed. The requested command failed because proper	payment is needed. This version of SyncML does not standardize the payment mechanism."),
	Forbidden(403, "Forbidden. The requested command failed, but the recipient understood the requested command. Authentication will not help and the request SHOULD NOT be repeated. If the recipient wishes to make public why the request was denied, then a description MAY be specified in the Item element type in the Status. If the recipient does not wish to make public why the request was denied then the response code 404 MAY be used instead."),
	NotFound(404, "Not found. The requested target was not found. No indication is given as to whether this is a temporary or permanent condition. The response code 410 SHOULD be used when the condition is permanent and the recipient wishes to make this fact public. This response code is also used when the recipient does not want to make public the reason for why a requested command is not allowed or when no other response code is appropriate."),
	NotAllowed(405, "Command not allowed. The requested command is not allowed on the target. The recipient SHOULD return the allowed command for the target in the Item element type in the Status."),
	OptionalNotSupported(406, "Optional feature not supported. The requested command failed because an OPTIONAL feature in the request was not supported. The unsupported feature SHOULD be specified by the Item element type in the Status."),
	MissingCredentials(407, "Missing credentials. This response code is similar to 401 except that the response code indicates that the originator MUST first authenticate with the recipient. The recipient SHOULD also return the suitable challenge in the Chal element type in the Status."),
	RequestTimeout(408, "Request timeout. An expected message was not received within the REQUIRED period of time. The request can be repeated at another time. The RespURI can be used to specify the URI and optionally the date/time after which the originator can repeat the request. See RespURI for details."),
	Conflict(409, "Conflict. The requested failed because of an update conflict between the client and server versions of the data. Setting of the conflict resolution policy is outside the scope of this version of SyncML. However, identification of conflict resolution performed,	if any, is within the scope."),
	Gone(410, "Gone. The requested target is no longer on the recipient and no forwarding URI is known."),
	SizeRequired(411, "Size REQUIRED. The requested command MUST be accompanied by byte size or length information in the Meta element type."),
	Incomplete(412, "Incomplete command. The requested command failed on the recipient because it was incomplete or incorrectly formed. The recipient SHOULD specify the portion of the command that was incomplete or incorrect in the Item element type in the Status."),
	EntityTooLarge(413, "Request entity too large. The recipient is refusing to perform the requested command because the requested item is larger than the recipient is able or willing to process. If the condition is temporary, the recipient SHOULD also include a Status with the response code 418 and specify a RespURI with the response URI and optionally the date/time that the command SHOULD be repeated."),
	URITooLong(414, "URI too long. The requested command failed because the target URI is too long for what the recipient is able or willing to process. This response code is seldom encountered, but is used when a recipient perceives that an intruder might be attempting to exploit security holes or other defects in order to threaten the recipient."),
	UnsupportedMediaType(415, "Unsupported media type or format. The unsupported content type or format SHOULD also be identified in the Item element type in the Status."),
	RequestedSizeTooBig(416, "Requested size too big. The request failed because the specified byte size in the request was too big."),
	RetryLater(417, "Retry later. The request failed at this time and the originator SHOULD retry the request later. The recipient SHOULD specify a RespURI with the response URI and the date/time that the command SHOULD be repeated."),
	AlreadyExists(418, "Already exists. The requested Put or Add command failed because the target already exists."),
	ResolvedServerWins(419, "Conflict resolved with server data. The response indicates that the client request created a conflict; which was resolved by the server command winning. The normal information in the Status SHOULD be sufficient for the client to \"undo\" the resolution, if it is desired."),
	DeviceFull(420, "Device full. The response indicates that the recipient has no more storage space for the remaining synchronization data. The response includes the remaining number of data that could not be returned to the originator in the Item of the Status."),
	UnknownSearchGrammar(421, "Unknown search grammar. The requested command failed on the server because the specified search grammar was not known. The client SHOULD re-specify the search using a known search grammar."),
	BadCGIScript(422, "Bad CGI Script. The requested command failed on the server because the CGI scripting in the LocURI was incorrectly formed. The client SHOULD re-specify the portion of the command that was incorrect in the Item element type in the Status."),
	SoftDeleteConflict(423, "Soft-delete conflict. The requested command failed because the \"Soft Deleted\" item was previously \"Hard Deleted\" on the server."),
	SizeMismatch(424, "Size mismatch. The chunked object was received, but the size of the received object did not match the size declared within the first	chunk."),
	PermissionDenied(425, "Permission Denied. The requested command failed because the sender does not have adequate access control permissions (ACL) on the recipient."),
	PartialItemNotAccepted(426, "Partial item not accepted. Receiver of status code MAY resend the whole item in next package."),
	ItemNotEmpty(427, "Item Not empty. Parent cannot be deleted since it contains children."),
	MoveFailed(428, "Move Failed."),
	Failed(500, "Command failed. The recipient encountered an unexpected condition which prevented it from fulfilling the request"),
	NotImplemented(501, "Command not implemented. The recipient does not support the command REQUIRED to fulfill the request. This is the appropriate response when the recipient does not recognize the requested command and is not capable of supporting it for any resource."),
	BadGateway(502, "Bad gateway. The recipient, while acting as a gateway or proxy, received an invalid response from the upstream recipient it accessed in attempting to fulfill the request."),
	ServiceUnavailable(503, "Service unavailable. The recipient is currently unable to handle the request due to a temporary overloading or maintenance of the recipient. The implication is that this is a temporary condition; which will be alleviated after some delay. The recipient SHOULD specify the URI and date/time after which the originator SHOULD retry in the RespURI in the response."),
	GatewayTimeout(504, "Gateway timeout. The recipient, while acting as a gateway or proxy, did not receive a timely response from the upstream recipient specified by the URI (e.g. HTTP, FTP, LDAP) or some other auxiliary recipient (e.g. DNS) it needed to access in attempting to complete the request."),
	DTDVersionUnsupported(505, "DTD Version not supported. The recipient does not support or refuses to support the specified version of SyncML DTD used in the request SyncML Message. The recipient MUST include the versions it does support in the Item element type in the Status."),
	ProcessingError(506, "Processing error. An application error occurred while processing the request. The originator SHOULD retry the request. The RespURI can contain the URI and date/time after which the originator can retry the request."),
	AtomicFailed(507, "Atomic failed. The error caused all SyncML commands within an Atomic element type to fail."),
	/**
	 * RefreshRequired is the only code above 299 that isError excludes. A 508 status is reported
	 * as not an error even though it sits among the 5xx failures.
	 */
	RefreshRequired(508, "Refresh REQUIRED. An error occurred that necessitates a refresh of the current synchronization state of the client with the server. Client is requested to initiate the session type specified in the server\u2019s ALERT (which is included in the same package as the Status 508). The only valid values for this ALERT are either a slow sync (201) or a refresh with the server."),
	DataStoreFailure(510, "Data store failure. An error occurred while processing the request. The error is related to a failure in the recipient data store."),
	ServerFailure(511, "Server failure. A severe error occurred in the server while processing the request. The originator SHOULD NOT retry the request."),
	SynchronizationFailed(512, "Synchronization failed. An application error occurred during the synchronization session. The originator SHOULD restart the synchronization session from the beginning."),
	ProtocolVersionNotSupported(513, "Protocol Version not supported. The recipient does not support or refuses to support the specified version of the SyncML Synchronization Protocol used in the request SyncML Message. The recipient MUST include the versions it does support in the Item element type in the Status."),
	FailureOperationCancelled(514, "Operation cancelled. The SyncML command was not completed successfully, since the operation was already cancelled before processing the command. The originator SHOULD repeat the command in the next session."),
	/**
	 * The numbering skips 509 and 515, so valueOf(int) rejects those numbers even though they fall
	 * inside the 5xx range.
	 */
	AtomicRollbackFailed(516, "Atomic roll back failed. Command was inside Atomic element and Atomic failed. This command was not rolled back successfully. Server SHOULD take action to try to recover client back into original state."),
	AtomicResponseTooLarge(517, "Atomic response too large to fit. The response to an atomic command was too large to fit in a single message.");
	
	/**
	 * Reverse lookup from numeric code to constant, used by valueOf(int). The static block fills
	 * it once and it is only read after that. No two constants share a code, so no entry
	 * overwrites another and the map holds one entry per constant.
	 */
	private static final Map<Integer, SyncMLErrorCodes> err = new HashMap<Integer, SyncMLErrorCodes>();
	static {
		// The map is filled here and not in the constructor because enum constants are created
		// before the class's other static fields are initialised. The map would not exist yet
		// while the constructors run. By this point values() returns every constant.
		for (SyncMLErrorCodes code : values()) {
			// The int code is boxed to an Integer key. valueOf(int) boxes its argument the same
			// way, so its lookups find these entries.
			err.put(code.errorCode, code);
		}
	}
	/**
	 * The numeric status code. It is exposed through code(), serves as the map key, and
	 * isError(SyncMLErrorCodes) reads it.
	 */
	@SuppressWarnings("PMD.SingularField")
	private final int errorCode;
	/**
	 * The human-readable text for this status, returned unchanged by description().
	 */
	@SuppressWarnings("PMD.SingularField")
	private final String msg;
	/**
	 * Runs once per constant during class initialisation, in declaration order, before the static
	 * block above fills the map.
	 */
	SyncMLErrorCodes(int errorCode, String msg) {
		this.errorCode = errorCode;
		this.msg = msg;
	}
	/**
	 * Classifies a raw number without requiring it to match a constant. An unknown number such as
	 * 999 returns false here, while valueOf(int) would throw for it.
	 */
	public static boolean isAuthentication(int code) {
		// Only 200, 401 and 407 give true. For example, 212 (AuthenticationAccepted) and 403
		// (Forbidden) both give false.
		return (code == 200 || code == 401 || code == 407);
	}
	/**
	 * Constant form of the same check. For the three matching constants it gives the same answer
	 * as the int overload for their codes.
	 */
	public static boolean isAuthentication(SyncMLErrorCodes code) {
		// The null test has to come first, because a switch on a null enum reference throws
		// NullPointerException.
		if (code != null) {
			switch (code) {
				case Ok:
				case InvalidCredentials:
				case MissingCredentials:
					return true;
			
				// Every other constant, including AuthenticationAccepted, falls through to false.
				default:
					return false;
			}
		}
		// A null argument is reported as not authentication-related. isError does the opposite and
		// reports null as an error.
		return false;
	}
	/**
	 * Takes a boxed Integer so callers can pass a status that may be absent. The result starts as
	 * true and only a non-null value can clear it, so a missing status counts as an error.
	 */
	public static boolean isError(Integer value) {
		boolean result = true;
		if (value != null) {
			// value is unboxed only after the null check, which avoids a NullPointerException.
			// Examples: 200 gives false, 101 gives false, 305 gives false, 404 gives true, 508
			// gives false and 512 gives true.
			result = (value > 299 && value != 508);
		}
		return result;
	}
	/**
	 * The same rule applied to a constant's code, so for every constant both overloads give the
	 * same answer. A null constant is again reported as an error.
	 */
	public static boolean isError(SyncMLErrorCodes value) {
		boolean result = true;
		if (value != null) {
			// For example, NotFound (404) gives true, MovedPermanently (301) gives true and
			// RefreshRequired (508) gives false.
			result = (value.code() > 299 && value.code() != 508);
		}
		return result;
	}
	/**
	 * Turns a received numeric status into its constant with one hash lookup. It overloads the
	 * compiler-generated valueOf(String), which matches by constant name and not by number, so
	 * callers must pass an int to reach this version.
	 */
	public static final SyncMLErrorCodes valueOf(int code) {
		// The int argument is boxed to match the Integer keys stored by the static block. A number
		// with no constant returns null from the map.
		SyncMLErrorCodes result = err.get(code);
		if (result != null) {
			return result;
		}
		// A number with no constant, such as 509 or 999, throws here with the number itself as the
		// message instead of returning null.
		throw new IllegalArgumentException(String.valueOf(code));
	}
	/**
	 * Returns the number given to the constructor. valueOf(int) uses this same value as its map
	 * key, so valueOf(x.code()) returns x.
	 */
	public int code() {
		return errorCode;
	}
	/**
	 * Returns the descriptive text stored for this code.
	 */
	public String description() {
		return msg;
	}
}
