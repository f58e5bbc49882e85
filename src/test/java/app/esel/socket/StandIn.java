package app.esel.socket;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.tools.PermissionChecker;
import app2.AppSettings;
import app2.ConnectionEnums.ConnectionState;
import app2.ModuleManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * The dispatch stand-in (standin.DispatchServer) run in the test's JVM on a free loopback port, as
 * its README command runs it: lines typed at it go through its stdin, what it prints is kept. The
 * app is pointed at it through the config file and started as a person allowing its permissions.
 */
class StandIn {
    private final PipedOutputStream typed = new PipedOutputStream();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Writes the config file for the port and starts the stand-in with the given options. */
    StandIn(String settings, final String... options) throws Exception {
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        File config = new File(Environment.getExternalStorageDirectory(), AppSettings.getInstance().getConfigFileName());
        config.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(config);
        out.write(("<root><server>127.0.0.1</server><port>" + port + "</port><sslenabled>0</sslenabled><ura>AMS1</ura>"
                + "<clientname>ams1</clientname><password>ams1</password>" + settings + "</root>").getBytes("UTF-8"));
        out.close();
        AppSettings.loadDefaults();

        System.setIn(new PipedInputStream(typed));
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        Thread server = new Thread(() -> {
            try {
                String[] args = new String[options.length + 4];
                System.arraycopy(new String[] {"--port", "" + port, "--http-port", "0"}, 0, args, 0, 4);
                System.arraycopy(options, 0, args, 4, options.length);
                standin.DispatchServer.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
    }

    /** The permissions the INIT thread waits for are granted: the program goes on to start its modules. */
    void startApp() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.getMissingPermissions());
    }

    void type(String line) throws Exception {
        typed.write((line + "\n").getBytes("ISO-8859-1"));
        typed.flush();
    }

    String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray());
        }
    }

    void awaitPrinted(final String text) throws Exception {
        await("the stand-in prints " + text, () -> printed().contains(text));
    }

    static void awaitState(final ConnectionState state) throws Exception {
        await("the link is " + state, () -> ModuleManager.getInstance().getEselState() == state);
    }

    /** The program's start and its link take some 10 s (the socket thread waits 5 s, then 5 s before each connect). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.call()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}
