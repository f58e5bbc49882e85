package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ais.outbound.MessageQueue;
import app.database.JobDatabase;
import app.message.Message2;

/** Files that the app fetches by URL: the Download table's queue and the single FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/** The texts of the messages queued for the server. */
	private static String queued() {
		StringBuilder texts = new StringBuilder();
		MessageQueue queue = MessageQueue.getInstance();
		queue.unlock();
		Message2 msg;
		while ((msg = queue.nextMessage()) != null) {
			texts.append(new String(msg.encode(), StandardCharsets.ISO_8859_1)).append('\n');
			queue.markSent(msg);
			queue.acknowledge(msg.getMsgNo());
		}
		return texts.toString();
	}

	@Test
	public void aDownloadWhoseServerIsDownIsTriedAgainAndGivenUpSoTheQueueMovesOn() throws Exception {
		JobDatabase.database = null;
		MessageQueue.getInstance().clearAll();
		ServerSocket closed = new ServerSocket(0);
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/tour.xml";
		closed.close();

		DownloadQueue.addToQueue(url, null, 0, 0, 0);
		for (int i = 0; i < 100 && JobDatabase.queryCount("Select Count(*) from Download") > 0; i++)
			Thread.sleep(100);

		assertEquals(0, JobDatabase.queryCount("Select Count(*) from Download"));
		String sent = queued();
		assertTrue(sent, sent.contains("$SAVEFILEX#false#" + url + "#") && sent.contains("#TOOMANY#1#"));
	}

	@Test
	public void anXmlDownloadCutOffMidwayIsNotReportedAsSaved() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		MessageQueue.getInstance().clearAll();
		// the server sends the first chunk of the file, then the connection drops
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
					;
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 200 OK\r\nContent-Type: application/xml\r\nTransfer-Encoding: chunked\r\n\r\n6\r\n<tour>\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} catch (Exception ignored) {
			}
		}).start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/tour.xml";

		List<Boolean> results = new ArrayList<>();
		FileDownloader.start(url, (ok, file) -> results.add(ok), 60, null, false);
		server.close();

		assertEquals(List.of(), results);
		assertTrue(queued().contains("Datei: " + url + " wurde NICHT gespeichert!"));
	}
}
