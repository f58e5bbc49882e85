package com.alnerix.sapp.lappserviceutils;

/**
 * Lists the message kinds. Their ordinals are sent across processes, so constant order must stay
 * the same on both sides. valueOf(int) maps any out-of-range number to Unknown.
 */
public enum WHAT {
	Unknown, Result, ResultList, Payment, PaymentList, SetReplyTo, UnsetReplyTo, Ack, NewPayment, EndOfTourResult, GotResult, EndOfTour, NAck, UpdateNeeded, Error, SuppressFinish, ListTransactions, MustInitial, CancelProgressDialog, StartProgressDialog,

	SAppStartsAction, SAppStopsAction, RunningState,

	ResetToDefaults, StartWLAN, StartSApp,

	QueryResults, ListResults;

	public final static int LIST_ALL_TRANSACTIONS = 801;
	
	public static WHAT valueOf(int i) {
		if (i > -1 && i < values().length)
			return values()[i];
		return Unknown;
	}
}
