/*
 * A plain holder for one MMS PDU. Each header field is a private nullable field with a getter and
 * a setter, and the part is held the same way. A setter only assigns, and a getter only returns,
 * so nothing is checked, converted or derived, and no field depends on another. Setters may be
 * called in any order and any number of times; the last value stored is what the getter returns.
 */
package se.melterel.keso.pim.mms;

import se.melterel.keso.mime.MimeType;

/**
 * An MMS PDU: its header fields (null when absent) and its body part. Tokens such as message type,
 * priority and statuses are kept as on the wire, with the high bit set; times are in seconds.
 */
public class EncapsulatedMms {

	private String mBCC;
	private String mCC;
	private String mContentLocation;
	private MimeType mContentType;
	/**
	 * Held in seconds, as a boxed Long so that null can stand for an absent header.
	 */
	private Long mDate;
	private Boolean mDeliveryReport;
	/**
	 * Stored apart from mDeliveryTimeAbsolute; setting one leaves the other as it was.
	 */
	private Long mDeliveryTime;
	/**
	 * Like the delivery time, this is independent of mExpiryAbsolute, which a caller sets
	 * separately.
	 */
	private Long mExpiry;
	private String mFrom;
	private String mMessageClass;
	private String mMessageId;
	/**
	 * Holds the wire token; for example 0x80 matches MESSAGE_TYPE_M_SEND_REQ in
	 * EncapsulatedMmsConstants.
	 */
	private Integer mMessageType;
	private Integer mMMSVersion;
	private Long mMessageSize;
	private Integer mPriority;
	private Boolean mReadReply;
	private Boolean mReportAllowed;
	private Integer mResponseStatus;
	private String mResponseText;
	private Integer mSenderVisibility;
	private Integer mStatus;
	private String mSubject;
	private String mTo;
	private String mTransactionId;
	private Boolean mDeliveryTimeAbsolute;
	private Boolean mExpiryAbsolute;
	/**
	 * The wildcard lets a part of any type parameter be stored; callers reading it get no type
	 * information back.
	 */
	private EncapsulatedMmsPart<?> mPart;

	public String getBCC() {
		return mBCC;
	}

	public void setBCC(String value) {
		mBCC = value;
	}

	public String getCC() {
		return mCC;
	}

	public void setCC(String value) {
		mCC = value;
	}

	public String getContentLocation() {
		return mContentLocation;
	}

	public void setContentLocation(String value) {
		mContentLocation = value;
	}

	public MimeType getContentType() {
		return mContentType;
	}

	public void setContentType(MimeType value) {
		mContentType = value;
	}

	public Long getDate() {
		return mDate;
	}

	public void setDate(Long value) {
		mDate = value;
	}

	public Boolean getDeliveryReport() {
		return mDeliveryReport;
	}

	public void setDeliveryReport(Boolean value) {
		mDeliveryReport = value;
	}

	public Long getDeliveryTime() {
		return mDeliveryTime;
	}

	public void setDeliveryTime(Long value) {
		mDeliveryTime = value;
	}

	public Long getExpiry() {
		return mExpiry;
	}

	public void setExpiry(Long value) {
		mExpiry = value;
	}

	public String getFrom() {
		return mFrom;
	}

	public void setFrom(String value) {
		mFrom = value;
	}

	public String getMessageClass() {
		return mMessageClass;
	}

	public void setMessageClass(String value) {
		mMessageClass = value;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public void setMessageId(String value) {
		mMessageId = value;
	}

	public Integer getMessageType() {
		return mMessageType;
	}

	public void setMessageType(Integer value) {
		mMessageType = value;
	}

	public Integer getMMSVersion() {
		return mMMSVersion;
	}

	/**
	 * This setter takes a primitive int that is autoboxed, so unlike the other fields the version
	 * cannot be reset to null through it.
	 */
	public void setMMSVersion(int value) {
		mMMSVersion = value;
	}

	public Long getMessageSize() {
		return mMessageSize;
	}

	public void setMessageSize(Long value) {
		mMessageSize = value;
	}

	public Integer getPriority() {
		return mPriority;
	}

	public void setPriority(Integer value) {
		mPriority = value;
	}

	public Boolean getReadReply() {
		return mReadReply;
	}

	public void setReadReply(Boolean value) {
		mReadReply = value;
	}

	public Boolean getReportAllowed() {
		return mReportAllowed;
	}

	public void setReportAllowed(Boolean value) {
		mReportAllowed = value;
	}

	public Integer getResponseStatus() {
		return mResponseStatus;
	}

	public void setResponseStatus(Integer value) {
		mResponseStatus = value;
	}

	public String getResponseText() {
		return mResponseText;
	}

	public void setResponseText(String value) {
		mResponseText = value;
	}

	public Integer getSenderVisibility() {
		return mSenderVisibility;
	}

	public void setSenderVisibility(Integer value) {
		mSenderVisibility = value;
	}

	public Integer getStatus() {
		return mStatus;
	}

	public void setStatus(Integer value) {
		mStatus = value;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String value) {
		mSubject = value;
	}

	public String getTo() {
		return mTo;
	}

	public void setTo(String value) {
		mTo = value;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public void setTransactionId(String value) {
		mTransactionId = value;
	}

	/**
	 * Returns a Boolean that may be null; using the result directly as a boolean unboxes it and
	 * throws NullPointerException when the field is unset.
	 */
	public Boolean isDeliveryTimeAbsolute() {
		return mDeliveryTimeAbsolute;
	}

	public void setDeliveryTimeAbsolute(Boolean value) {
		mDeliveryTimeAbsolute = value;
	}

	/**
	 * As with isDeliveryTimeAbsolute, a null here means the flag was never set, not false.
	 */
	public Boolean isExpiryAbsolute() {
		return mExpiryAbsolute;
	}

	public void setExpiryAbsolute(Boolean value) {
		mExpiryAbsolute = value;
	}

	public EncapsulatedMmsPart<?> getPart() {
		return mPart;
	}

	/**
	 * The reference is stored as given, so later changes made through it are seen by this PDU.
	 */
	public void setPart(EncapsulatedMmsPart<?> part) {
		mPart = part;
	}
}
