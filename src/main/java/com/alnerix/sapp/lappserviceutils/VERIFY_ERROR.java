package com.alnerix.sapp.lappserviceutils;

/**
 * The ordinals are part of the protocol: valueOf(int) indexes by position, so new values go only
 * at the end.
 */
public enum VERIFY_ERROR {
	UNKNOWN, // 0
	NO_ERROR, // 1
	NO_PACKAGE_PAY_DEFAULTS, // 2
	NO_ALLOWED_CARDS, // 3
	NO_CUSTOMER_TYPE, // 4
	NO_CUSTOMER_NUMBER, // 5
	NO_AMOUNT_CARD, // 6
	NO_TRACKING_NUMBER, // 7
	NO_LOGISTICIAN, // 8
	NO_AMOUNT_COD, // 9
	DOUBLE_PAYMENT, // 10
	PREVIOUS_PAYMENT_NOT_COMPLETED, // 11
	NO_PACKAGES, // 12
	AMOUNT_COD_SMALLER_THAN_AMOUNT_CARD, // 13
	PREVIOUS_END_OF_DAY_NOT_COMPLETED, // 14: Kasse noch nicht gemacht
	NO_LOGISTICIAN_BRANCH, // 15
	REJECT_WHILE_PROCESSING, // 16
	NO_IP_SET, // 17: IP wurde nicht gesetzt
	RECONNECT_SERVICE_AFTER_SAPP_UPDATE, // 18
	MISSING_RECEIPT_SIGNATURE, // 19: Es fehlt die Unterschrift auf dem Beleg
	SAPP_NEEDS_UPDATE, // 20: Der SApp muss upgedated werden
	NO_CONNECTION_TO_PT_START_SAPP, // 21: Keine Verbindung zum PT
	NO_CUSTOMER_REFERENCE_NUMBER, // 22
	NO_MATCHING_LOGISTICIAN_NAME, // 23: Der Logistiker wurde nicht gefunden
									// (Abweichung vom Namen)
	MISSING_ECCASH_SPLIT,          // 24: EC-Cash wurde aufgespalten, es fehlen Beträge!
	NO_MESSAGE_ID;                 // 25

	/**
	 * Out-of-range or negative codes map to UNKNOWN rather than throwing.
	 */
	public static VERIFY_ERROR valueOf(int i) {
		if (i > -1 && i < values().length) {
			return values()[i];
		}
		return UNKNOWN;
	}

	/**
	 * Unlike Enum.valueOf(String), an unknown or null name gives UNKNOWN instead of an exception.
	 */
	public static VERIFY_ERROR valueOfSecured(String name) {
		if (name != null) {
			for (VERIFY_ERROR ms : values()) {
				if (ms.name().compareTo(name) == 0) {
					return ms;
				}
			}
		}
		return UNKNOWN;
	}
}
