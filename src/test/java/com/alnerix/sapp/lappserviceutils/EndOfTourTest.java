package com.alnerix.sapp.lappserviceutils;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The end-of-tour request as AlnerixActivity sends it to the payment app: an SAppMessage in a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class EndOfTourTest {

	@Test
	public void reachesThePaymentAppAsAnEndOfTourWithoutPayload() {
		SAppMessage sent = new SAppMessage(new EndOfTour(), "token-7");
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		SAppMessage read = SAppMessage.CREATOR.createFromParcel(parcel);

		assertEquals(WHAT.EndOfTour, read.getWhat());
		assertEquals("", read.getData());
		assertEquals("token-7", read.getToken());
	}
}
