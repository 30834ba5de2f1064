/*
 * Serves the stubs/featureflags.html file from a local HTTP server, started once for the class,
 * and sets the featureflags.url system property to its address. The tests then check
 * FeatureFlagChecker.isEnabled against flags on that page. Setup must finish before any test runs
 * so that the property names a live page. Teardown stops the server and clears the property.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FeatureFlagCheckerTest {
	private static HttpServer server;
	
	@BeforeClass
	public static void servePage() throws Exception {
		// The path is relative, so the tests must run with a working directory that holds the
		// stubs folder; the page is read once and reused for every request.
		byte[] page = Files.readAllBytes(Paths.get("stubs", "featureflags.html"));
		// Port 0 lets the system pick a free port, which is read back from getAddress when the URL
		// is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/featureflags.html", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// The exact body size is passed, so the response goes out with a fixed content length.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		System.setProperty("featureflags.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/featureflags.html");
	}
	
	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("featureflags.url");
	}
	
	@Test
	public void onFlagNeedsItsMinimumVersion() {
		assertTrue(FeatureFlagChecker.isEnabled(new FeatureFlag("new-editor", 3, false)));
		assertTrue(FeatureFlagChecker.isEnabled(new FeatureFlag("new-editor", 4, false)));
		assertFalse(FeatureFlagChecker.isEnabled(new FeatureFlag("new-editor", 2, false)));
		assertTrue("a minimum that isn't a number counts as none", FeatureFlagChecker.isEnabled(new FeatureFlag("dark-mode", Integer.MIN_VALUE, false)));
	}
	
	@Test
	public void testOffAndUnknownFlagsAreOff() {
		assertFalse("the licence is no test user", FeatureFlagChecker.isEnabled(new FeatureFlag("beta-export", 5, false)));
		assertFalse(FeatureFlagChecker.isEnabled(new FeatureFlag("old-import", 5, false)));
		assertFalse(FeatureFlagChecker.isEnabled(new FeatureFlag("missing", 5, false)));
	}
	
	@Test
	public void locallyDisabledFlagIsOff() {
		assertFalse(FeatureFlagChecker.isEnabled(new FeatureFlag("new-editor", 5, true)));
	}
	
	@Test
	public void unreachablePageTurnsFlagsOff() throws Exception {
		String url = System.getProperty("featureflags.url");
		int port;
		// Binding port 0 and closing the socket at once yields a loopback port with nothing
		// listening, so the request cannot connect.
		try(ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		System.setProperty("featureflags.url", "http://127.0.0.1:" + port + "/featureflags.html");
		try {
			assertFalse(FeatureFlagChecker.isEnabled(new FeatureFlag("new-editor", 5, false)));
		} finally {
			// The old URL is restored even if the assertion fails, so later tests still reach the
			// stub page.
			System.setProperty("featureflags.url", url);
		}
	}
}
