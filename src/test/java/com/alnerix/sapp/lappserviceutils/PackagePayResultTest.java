package com.alnerix.sapp.lappserviceutils;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/** The card payment's answer, as AlnerixActivity reads it from the payment app's message data. */
public class PackagePayResultTest {

	@Test
	public void readsTheResultXmlThatItWrites() {
		PackagePayResult sent = new PackagePayResult();
		sent.paymentResult = PackagePayResult.RESULT.SuccessButMissingSignature;
		sent.trackingNumber = "JJD0001";
		sent.amount = new BigDecimal("12.50");

		PackagePayResult read = new PackagePayResult(sent.toXml());

		assertEquals(PackagePayResult.RESULT.SuccessButMissingSignature, read.paymentResult);
		assertEquals("JJD0001", read.trackingNumber);
		assertEquals(new BigDecimal("12.50"), read.amount);
	}

	@Test
	public void anUnknownResultInJsonFallsBackToUnknown() {
		PackagePayResult read = new PackagePayResult("{\"paymentResult\":\"Unknown\",\"amount\":\"x\"}");

		assertEquals(PackagePayResult.RESULT.Unknown, read.paymentResult);
		assertEquals(BigDecimal.ZERO, read.amount);
	}
}
