/*
 * Pairs a purchase response code with a readable message. Non-negative codes are store billing
 * responses and codes from -1000 down are local errors. GetResponseDescription maps either kind to
 * a "code:text" label, and the constructor adds that label to the caller's message.
 */
package com.talrarel.time.studio.STFramework.Purchase;

public class Result {
	private int mResponse;
	private String mMessage;

	/**
	 * Local error codes count down from this base, so RESULT_BASE minus a code gives its index in
	 * the local message table.
	 */
	public static final int RESULT_BASE = -1000;
	public static final int REMOTE_EXCEPTION = -1001;
	public static final int BAD_RESPONSE = -1002;
	public static final int VERIFICATION_FAILED = -1003;
	public static final int SEND_INTENT_FAILED = -1004;
	public static final int USER_CANCELLED = -1005;
	public static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int MISSING_TOKEN = -1007;
	public static final int UNKNOWN_ERROR = -1008;
	public static final int SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int INVALID_CONSUMPTION = -1010;

	public static final int IAB_RESPONSE_OK = 0;
	public static final int IAB_RESPONSE_USER_CANCELED = 1;
	public static final int IAB_RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int IAB_RESPONSE_ITEM_UNAVAILABLE = 4;
	public static final int IAB_RESPONSE_DEVELOPER_ERROR = 5;
	public static final int IAB_RESPONSE_ERROR = 6;
	public static final int IAB_RESPONSE_ITEM_ALREADY_OWNED = 7;
	public static final int IAB_RESPONSE_ITEM_NOT_OWNED = 8;

	public Result(int response) {
		this(response, "");
	}

	/**
	 * The message must be non-null because its length is read. For message "Failed" and response 7
	 * the result is "Failed(response: 7:Item Already Owned)". An empty message yields just "7:Item
	 * Already Owned".
	 */
	public Result(int response, String message) {
		this.mResponse = response;
		this.mMessage = message;

		if (message.length() > 0)
			this.mMessage += "(response: ";

		this.mMessage += GetResponseDescription(this.mResponse);
		if (message.length() > 0)
			this.mMessage += ")";
	}

	public int GetResponse() {
		return this.mResponse;
	}

	public String GetMessage() {
		return this.mMessage;
	}

	/**
	 * Only code 0 counts as success, so every local error code and every nonzero store code is a
	 * failure.
	 */
	public boolean IsSuccess() {
		return this.mResponse == IAB_RESPONSE_OK;
	}

	public boolean IsFailure() {
		return !IsSuccess();
	}

	public String ToString() {
		return "PurchaseResult : " + GetMessage();
	}

	public static String GetResponseDescription(int response) {
		String[] iabMessages = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item Unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item Not Owned").split("/");
		String[] iabHelperMessages = ("-1000:OK/-1001:Remote exception/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
		String msg;

		// For -1003 the index is -1000 - (-1003) = 3, which selects "-1003:Purchase signature
		// verification failed". Codes below -1010 fall past the table and become "code:Unknown".
		if (response <= RESULT_BASE) {
			int index = RESULT_BASE - response;
			if (index < 0 || index >= iabHelperMessages.length)
				msg = response + ":Unknown";
			else
				msg = iabHelperMessages[index];
		} else {
			// Codes from -999 to -1 land here and are rejected by the negative check. For example,
			// -5 gives "-5:Unknown", and 9 is past the end of the table so it gives "9:Unknown".
			if (response < 0 || response >= iabMessages.length)
				msg = response + ":Unknown";
			else
				msg = iabMessages[response];
		}

		return msg;
	}
}
