package app.esel.socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ais.outbound.MessageQueue;
import app2.AppUtils;
import app2.ConnectionEnums.ConnectionState;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

    @Test
    public void aRefusedLoginFailsTheLinkAndSendsNothing() throws Exception {
        StandIn server = new StandIn("", "--refuse", "ams1");
        server.startApp();

        StandIn.awaitState(ConnectionState.FAIL);
        assertTrue(server.printed().contains("<- Anmeldung ams1: abgelehnt"));
        assertTrue(Arrays.asList(AppUtils.getLogInfoTexts()).contains("Zugangsdaten falsch"));
        assertFalse(server.printed().contains("<- Nachricht"));
        assertTrue("the start's requests stay queued", MessageQueue.getInstance().getMessageCount() > 0);
    }
}
