/*
 * Tests the launch call, which is expected to browse the app's address and then wait for the app's
 * port to accept connections, and tests the probe of a local port. The app port and the browser
 * log path come from the environment variables STUB_APP_PORT and STUB_BROWSER_LOG, which must be
 * set.
 */
package sa.gov.selteza.bio.bcl.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 3 and 4, on the stand-in desktop of stubs/desktop.sh, whose stand-in app listens on STUB_APP_PORT. */
@TestMethodOrder(MethodOrderer.MethodName.class) // The launch first, before the other tests' stand-in apps listen.
class BclUtilsLaunchTest
{
	static final int APP_PORT = Integer.parseInt(System.getenv("STUB_APP_PORT"));
	
	@Test
	void launchBrowsesTheJnlpAndReturnsTrueOnceTheAppListens() throws Exception
	{
		String appId = "launch-" + System.nanoTime();
		// This waits up to 400 × 100 ms, about 40 seconds, for an earlier listener to go away, so
		// that it cannot make the launch look successful.
		for(int i = 0; i < 400 && BclUtils.isLocalhostPortListening(APP_PORT); i++)
		{
			Thread.sleep(100); // A stand-in app of an earlier run still listens.
		}
		
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> BclUtils.launchAppByBCL("localhost:8080", appId, APP_PORT, 100, null)));
		
		assertTrue(Files.readString(Path.of(System.getenv("STUB_BROWSER_LOG")))
				.contains("https://localhost:8080/bio/client/" + appId + "\n"));
	}
	
	@Test
	void launchReturnsFalseWhenCanceledOrWithoutAPortToCheck() throws Exception
	{
		int closedPort = AppUpdateTest.freePort();
		AtomicInteger asked = new AtomicInteger();
		
		// The callback answers true on its third call, so a count of exactly three shows that it
		// is asked once per round and that the launch stops as soon as it says cancel.
		assertFalse(BclUtils.launchAppByBCL("https", "localhost:8443", "canceled", closedPort, 100, () -> asked.incrementAndGet() > 2));
		assertTrue(asked.get() == 3);
		
		// With port 0 and a wait of 600000, the call must still return false within 30 seconds.
		// The counter staying at 3 shows that the callback was never asked.
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> BclUtils.launchAppByBCL("localhost:8080", "no-port", 0, 600000, () -> asked.incrementAndGet() > 0)));
		assertTrue(asked.get() == 3);
	}
	
	@Test
	void isLocalhostPortListeningTellsAnOpenPortFromAClosedOne() throws Exception
	{
		int port;
		try(ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
			// The port listens while the socket is open and must not once the socket is closed.
			assertTrue(BclUtils.isLocalhostPortListening(port));
		}
		assertFalse(BclUtils.isLocalhostPortListening(port));
	}
}
