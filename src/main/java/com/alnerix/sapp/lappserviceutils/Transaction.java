/*
 * Holds one payment transaction as string fields plus two int fields, and passes it between
 * processes as a Parcel, writing and reading every field in one fixed order. Getters and setters
 * store values as given, with no checks. Identity rests on the id alone: equals and hashCode use
 * only it, and equals also accepts a ResultTransactionCombi by comparing its transaction's id.
 * isCloseCashAccount detects close-out records from the amount or receipt text. getEndOfTourResult
 * then parses such a receipt into an EndOfTourResult with terminal id, sum, trace number and
 * date-time.
 */
package com.alnerix.sapp.lappserviceutils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class Transaction implements Parcelable {
	/**
	 * Log tag taken from the class's simple name, used by debug.
	 */
	private static final String TAG = Transaction.class.getSimpleName();

	public static String getTAG() {
		return TAG;
	}

	// Transactionname
	private String id = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * String fields start as "", so they stay non-null unless a setter or an incoming Parcel
	 * supplies null; mandate alone starts as null.
	 */
	private String tid = "";
	private String vtid = "";
	private String ptid = "";
	private String amount = "";
	private String customer_official_name = "";
	private String aid = "";
	private String additional_data = "";
	private String logistician_name = "";
	private String customer_name = "";
	private String customer_number = "";
	private String tracking_number = "";
	private String payment_status = "";
	private String receipt = "";
	private String receipt_number = "";
	private String trace_number = "";
	private String customer_ref_number = "";
	private String time = "";
	private String date = "";
	/**
	 * getEndOfTourResult passes this to EndOfTourResult.RESULT.valueOf, so it should hold a RESULT
	 * constant name; the default "Unknown" reaches that lookup when no setter changes it.
	 */
	private String result = "Unknown"; // Sollte immer gesetzt werden!
	private String usedCard = "Unknown";
	private String usedPaymentType = "";
	private String onlineFlag = "";
	/**
	 * reversal and splitECCashId are the only int fields; they travel with writeInt/readInt and
	 * default to 0.
	 */
	private int reversal = 0;
	private String reversalId = "";
	private String iban = "";
	private String mandate = null;
	private String free = "";
	private int splitECCashId = 0;
	// Nummer der Nachricht ( das ist nicht dasselbe wie die
	// Transactionsnummer):
	private String messageId = "";

	public Transaction() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
	 * field in one method without the other shifts every later value onto the wrong field.
	 */
	private Transaction(Parcel source) {
		this.id = source.readString();
		this.tid = source.readString();
		this.vtid = source.readString();
		this.ptid = source.readString();
		this.amount = source.readString();
		this.customer_official_name = source.readString();
		this.aid = source.readString();
		this.additional_data = source.readString();
		this.logistician_name = source.readString();
		this.customer_name = source.readString();
		this.customer_number = source.readString();
		this.tracking_number = source.readString();
		this.payment_status = source.readString();
		this.receipt = source.readString();
		this.receipt_number = source.readString();
		this.trace_number = source.readString();
		this.customer_ref_number = source.readString();
		this.time = source.readString();
		this.date = source.readString();
		this.result = source.readString();
		this.usedCard = source.readString();
		this.usedPaymentType = source.readString();
		this.onlineFlag = source.readString();
		this.reversal = source.readInt();
		this.reversalId = source.readString();
		this.iban = source.readString();
		this.mandate = source.readString();
		this.free = source.readString();
		this.splitECCashId = source.readInt();
		this.messageId = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Debug
	public void debug() {
		// Logs each field on its own line under TAG; time and date are not in this list.
		Log.d(TAG, "*** " + TAG + " ***");
		Log.d(TAG, "id                      : " + this.id);
		Log.d(TAG, "tid                     : " + this.tid);
		Log.d(TAG, "vtid                    : " + this.vtid);
		Log.d(TAG, "ptid                    : " + this.ptid);
		Log.d(TAG, "amount                  : " + this.amount);
		Log.d(TAG, "customer_official_name  : " + this.customer_official_name);
		Log.d(TAG, "aid                     : " + this.aid);
		Log.d(TAG, "additional_data         : " + this.additional_data);
		Log.d(TAG, "customer_name           : " + this.customer_name);
		Log.d(TAG, "logistician_name        : " + this.logistician_name);
		Log.d(TAG, "customer_number         : " + this.customer_number);
		Log.d(TAG, "tracking_number         : " + this.tracking_number);
		Log.d(TAG, "payment_status          : " + this.payment_status);
		Log.d(TAG, "receipt_number          : " + this.receipt_number);
		Log.d(TAG, "trace_number            : " + this.trace_number);
		Log.d(TAG, "customer_ref_number     : " + this.customer_ref_number);
		Log.d(TAG, "reversal                : " + this.reversal);
		Log.d(TAG, "reversalId              : " + this.reversalId);
		Log.d(TAG, "iban                    : " + this.iban);
		Log.d(TAG, "mandate                 : " + this.mandate);
		Log.d(TAG, "free                    : " + this.free);
		Log.d(TAG, "splitECCashId           : " + this.splitECCashId);
		Log.d(TAG, "messageId               : " + this.messageId);
		Log.d(TAG, "usedCard                : " + this.usedCard);
		Log.d(TAG, "usedPaymentType         : " + this.usedPaymentType);
		Log.d(TAG, "onlineFlag              : " + this.onlineFlag);
		Log.d(TAG, "result                  : " + this.result);
		// Each \n or \r becomes a marker before splitting, so "A\r\nB" becomes "A##n####n##B" and
		// splits into "A", "" and "B". The split also drops trailing empty strings.
		String rec[] = this.receipt.replaceAll("(\\n|\\r)", "##n##").split(
				"##n##");
		if (rec.length > 0) {
			for (int i = 0; i < rec.length; i++) {
				Log.d(TAG, "receipt                 : " + rec[i]);
			}
		} else {
			// This branch runs only when the receipt consists solely of line breaks, because the
			// split then returns no elements; an empty receipt still yields one empty element.
			Log.d(TAG, "receipt                 : " + this.receipt);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor field by field.
		dest.writeString(this.id);
		dest.writeString(this.tid);
		dest.writeString(this.vtid);
		dest.writeString(this.ptid);
		dest.writeString(this.amount);
		dest.writeString(this.customer_official_name);
		dest.writeString(this.aid);
		dest.writeString(this.additional_data);
		dest.writeString(this.logistician_name);
		dest.writeString(this.customer_name);
		dest.writeString(this.customer_number);
		dest.writeString(this.tracking_number);
		dest.writeString(this.payment_status);
		dest.writeString(this.receipt);
		dest.writeString(this.receipt_number);
		dest.writeString(this.trace_number);
		dest.writeString(this.customer_ref_number);
		dest.writeString(this.time);
		dest.writeString(this.date);
		dest.writeString(this.result);
		dest.writeString(this.usedCard);
		dest.writeString(this.usedPaymentType);
		dest.writeString(this.onlineFlag);
		dest.writeInt(this.reversal);
		dest.writeString(this.reversalId);
		dest.writeString(this.iban);
		dest.writeString(this.mandate);
		dest.writeString(this.free);
		dest.writeInt(this.splitECCashId);
		dest.writeString(this.messageId);
	}

	public String getAdditionalData() {
		return additional_data;
	}

	public void setAdditionalData(String additionalData) {
		this.additional_data = additionalData;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCustomerName() {
		return customer_name;
	}

	public void setCustomerName(String customerName) {
		this.customer_name = customerName;
	}

	public String getCustomerNumber() {
		return customer_number;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customer_number = customerNumber;
	}

	public String getCustomerOfficialName() {
		return customer_official_name;
	}

	public void setCustomerOfficialName(String customerOfficialName) {
		this.customer_official_name = customerOfficialName;
	}

	public String getCustomerRefNumber() {
		return customer_ref_number;
	}

	public void setCustomerRefNumber(String customerRefNumber) {
		this.customer_ref_number = customerRefNumber;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Returns null when the record is not a close-out or when anything throws. Otherwise it
	 * returns a result with the terminal id and receipt copied over, plus the values parsed below;
	 * anything not found keeps EndOfTourResult's own default.
	 */
	public EndOfTourResult getEndOfTourResult(Context context) {
		try {
			if (this.isCloseCashAccount(context)) {
				EndOfTourResult result = new EndOfTourResult();
				result.terminalId = this.tid;
				result.closeOutReceipt = this.receipt;
				try {
					// An unknown name is logged and leaves result.result unset here.
					result.result = EndOfTourResult.RESULT.valueOf(this.result);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Daten aus dem Z-Beleg
				Pattern p1 = Pattern.compile("Summe[\\ ]+[0-9]+[\\ ]+([0-9\\.,]+)");
				Pattern p2 = Pattern.compile("TA-Nr[\\.\\ ]+([0-9]+)");
				// The dots between the date digits are unescaped, so any single character matches
				// there; group 2 is the time.
				Pattern p3 = Pattern.compile("([0-9]{2}.[0-9]{2}.[0-9]{4})[\\ ]+([0-9:]+)");
				// Each match overwrites closeOutSum, so the last "Summe" line in the receipt wins.
				Matcher matcher = p1.matcher(this.receipt);
				while (matcher.find()) {
					try {
						String sum_str = matcher.group(1);
						BigDecimal sum = null;
						// Dots are removed and then the comma becomes a decimal point: "1.234,56"
						// becomes "1234,56" and then "1234.56".
						sum_str = sum_str.replaceAll("\\.", "");
						sum_str = sum_str.replaceAll(",", ".");
						sum = new BigDecimal(sum_str);
						result.closeOutSum = sum;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				matcher = p2.matcher(this.receipt);
				// As with the sum, the last "TA-Nr" match sets traceNumber.
				while (matcher.find()) {
					result.traceNumber = matcher.group(1);
				}
				matcher = p3.matcher(this.receipt);
				try {
					while (matcher.find()) {
						String date = matcher.group(1);
						// A date like dd.mm.yyyy is reordered to yyyy-mm-dd. If the separators are
						// not dots, the split gives fewer than three parts and the text is kept as
						// matched.
						String t[] = date.split("\\.");
						if (t.length == 3) {
							date = t[2] + "-" + t[1] + "-" + t[0];
						}
						// For a time "14:05" this appends "T14:05:00"; the last date-time match in
						// the receipt wins.
						result.closeOutDateTime = date + "T" + matcher.group(2) + ":00";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getFree() {
		return free;
	}

	public boolean isCloseCashAccount(Context context) {
		// Suche nach Schlüsselcode, der vom Tagesabschluss als Kopfzeile
		// produziert wird.
		try {
			// String.matches needs the resource pattern to match the whole amount or receipt,
			// while the keyword tests accept the word anywhere. Any exception, such as a null
			// field, makes the method return false.
			if (this.amount.matches(context.getString(R.string.is_close_cash_account)) || this.receipt.matches(context.getString(R.string.is_close_cash_account)) || this.amount.contains("Tagesabschluss") || this.amount.contains("Close-out")
					|| this.receipt.contains("Tagesabschluss") || this.receipt.contains("Close-out")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setFree(String free) {
		this.free = free;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getLogisticianName() {
		return logistician_name;
	}

	public void setLogisticianName(String logisticianName) {
		this.logistician_name = logisticianName;
	}

	public String getMandate() {
		return mandate;
	}

	public void setMandate(String mandate) {
		this.mandate = mandate;
	}

	public String getOnlineFlag() {
		return onlineFlag;
	}

	public void setOnlineFlag(String onlineFlag) {
		this.onlineFlag = onlineFlag;
	}

	public String getPaymentStatus() {
		return payment_status;
	}

	public void setPaymentStatus(String paymentStatus) {
		this.payment_status = paymentStatus;
	}

	public String getPtid() {
		return ptid;
	}

	public void setPtid(String ptid) {
		this.ptid = ptid;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public String getReceiptNumber() {
		return receipt_number;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receipt_number = receiptNumber;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getReversal() {
		return reversal;
	}

	public void setReversal(int reversal) {
		this.reversal = reversal;
	}

	public String getReversalId() {
		return reversalId;
	}

	public void setReversalId(String reversalId) {
		this.reversalId = reversalId;
	}

	public int getSplitECCashId() {
		return splitECCashId;
	}

	public void setSplitECCashId(int splitECCashId) {
		this.splitECCashId = splitECCashId;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTraceNumber() {
		return trace_number;
	}

	public void setTraceNumber(String traceNumber) {
		this.trace_number = traceNumber;
	}

	public String getTrackingNumber() {
		return tracking_number;
	}

	public void setTrackingNumber(String trackingNumber) {
		this.tracking_number = trackingNumber;
	}

	public String getUsedCard() {
		return usedCard;
	}

	public void setUsedCard(String usedCard) {
		this.usedCard = usedCard;
	}

	public String getUsedPaymentType() {
		return usedPaymentType;
	}

	public void setUsedPaymentType(String usedPaymentType) {
		this.usedPaymentType = usedPaymentType;
	}

	public String getVtid() {
		return vtid;
	}

	public void setVtid(String vtid) {
		this.vtid = vtid;
	}

	@Override
	public int hashCode() {
		// Hashes only the id, in line with equals; a null id makes this throw
		// NullPointerException.
		return this.getId().hashCode();
	}

	@Override
	public boolean equals(Object t) {
		if (this == t) {
			return true;
		} else {
			// A ResultTransactionCombi counts as equal when its wrapped transaction has the same
			// id.
			if (t instanceof ResultTransactionCombi) {
				return this.id.equals(((ResultTransactionCombi) t).transaction.getId());
			} else if (t instanceof Transaction) {
				Transaction t1 = (Transaction) t;
				return this.getId().equals(t1.getId());
			}
			return false;
		}
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Used by Android to rebuild instances from a Parcel through the private constructor.
	 */
	public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
		@Override
		public Transaction createFromParcel(Parcel source) {
			return new Transaction(source);
		}

		@Override
		public Transaction[] newArray(int size) {
			return new Transaction[size];
		}
	};
}
