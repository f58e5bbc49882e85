package ais.tools.cantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ais.can.CanStatus2;

import org.junit.Test;

/** The CAN test of CanInfo and AutoCheck: frames go in, the $CANTEST report says which values came. */
public class CanTestResultTest {

	@Test
	public void reportMarksTheValuesThatAFrameDelivered() {
		CanTestResult test = new CanTestResult();
		CanStatus2 frame = new CanStatus2();
		frame.getFms1().Odometer = 69244.45;
		frame.getFms1().RPM = 598;
		frame.getFms3().Driver1 = "DFAIS00000111001";
		frame.getFms3().Card1 = true;
		frame.setReady3();

		test.update(frame);

		assertEquals("69244.45", test.getVehicleValues().get("ODO").getValue());
		assertTrue(test.getVehicleValues().get("RPM").isOk());
		assertFalse(test.getVehicleValues().get("FUEL").isOk());
		String report = test.getReport();
		assertTrue(report, report.startsWith("DRV1=1;CARD1=1;WS1=1;TIME=0;TSPEED=0;VIN=0;PLATE=0;ODO=1;FUEL=0;"));
	}

	@Test
	public void aValueStaysOkWhenLaterFramesLackIt() {
		CanTestResult test = new CanTestResult();
		CanStatus2 frame = new CanStatus2();
		frame.getFms1().Brake = true;
		test.update(frame);
		frame.getFms1().Brake = false;
		test.update(frame);

		assertEquals("false", test.getVehicleValues().get("BRAKE").getValue());
		assertTrue(test.getVehicleValues().get("BRAKE").isOk());
	}
}
