/*
 * Checks Main's page fetching against a local HTTP server that serves HTML from an in-memory map,
 * and captures standard output so tests can assert on what gets logged. setUp starts the server on
 * a free loopback port, puts a fresh HTTP client and thread pool into Main's static fields, and
 * redirects System.out. tearDown restores stdout and stops the server. Each test fills the map,
 * runs Main.MakePage or Main.main, waits for pooled work to finish, then checks the captured log.
 */
package braderel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MainTest {

	/**
	 * Maps a request path to a page body for the server handler; any path not in it gets a 404.
	 */
	Map<String, String> pages = new HashMap<String, String>();
	HttpServer server;
	String base;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;

	@Before
	public void setUp() throws Exception {
		// Port 0 makes the system choose a free port, so base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String page = pages.get(ex.getRequestURI().getPath());
			if (page == null) {
				// A length of -1 means the response has no body.
				ex.sendResponseHeaders(404, -1);
			} else {
				// The length counts UTF-8 bytes rather than chars, because the bodies hold
				// non-ASCII text.
				byte[] body = page.getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// as lookBradeRel does
		Main.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
		// Each test gets a new pool, so the task counts that read polls start from zero.
		Main.threadPool = new ThreadPoolExecutor(10, 20, 3, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(10000),
				new ThreadPoolExecutor.DiscardOldestPolicy());
		// Autoflush is on so each print lands in out while the tests poll it.
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		server.stop(0);
	}

	static String post(String body) {
		return "<html><body><div class=\"neirong\">" + body + "</div></body></html>";
	}

	/**
	 * Runs the fetch on this thread, then polls up to 100 times at 100 ms (about 10 s) until
	 * completed tasks reach submitted tasks, and returns whatever has been logged.
	 */
	String read(String path) throws Exception {
		new Main.MakePage(base + path, true).run();
		for (int i = 0; i < 100 && Main.threadPool.getCompletedTaskCount() < Main.threadPool.getTaskCount(); i++) {
			Thread.sleep(100);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void sampleTextCode() throws Exception {
		Main.testMatchCode();
		assertEquals("ASRJTAAAFyjRppVm", out.toString("UTF-8").trim());
	}

	@Test
	public void postAndInnerPages() throws Exception {
		String pager = "<div id=\"pager\"><a href=\"p.html\">上一页</a><a href=\"p_2.html\">2</a>"
				+ "<a href=\"p_3.html\">3</a><a href=\"p_4.html\">下一页</a></div>";
		pages.put("/a/p.html", post("码ABCDEFGHIJKLMNOP。" + pager));
		pages.put("/a/p_2.html", post("码QRSTUVWXYZabcdef。" + pager));
		pages.put("/a/p_3.html", post("码ghijklmnopqrstuv。"));
		pages.put("/a/p_4.html", post("码wxyzABCDEFGHIJKL。"));
		String log = read("/a/p.html");
		assertTrue(log.contains("ABCDEFGHIJKLMNOP"));
		assertTrue(log.contains("QRSTUVWXYZabcdef"));
		assertTrue(log.contains("ghijklmnopqrstuv"));
		// the last anchor is skipped, and an inner page's pager is not followed
		assertFalse(log.contains("p_4.html"));
		// Splitting and subtracting one counts the markers, so exactly three fetches (p, p_2 and
		// p_3) are expected to succeed.
		assertEquals(3, log.split("<---- OK").length - 1);
	}

	@Test
	public void postErrors() throws Exception {
		pages.put("/bare.html", "<html><body><p>ABCDEFGHIJKLMNOP</p></body></html>");
		pages.put("/nocode.html", post("没有码 short words only"));
		// These run synchronously, so their lines are logged before read handles the unmapped path
		// and gets a 404.
		new Main.MakePage(base + "/bare.html", true).run();
		new Main.MakePage(base + "/nocode.html", true).run();
		String log = read("/missing.html");
		assertTrue(log.contains(base + "/bare.html<---- not found neirong"));
		assertTrue(log.contains(base + "/nocode.html<---- not found code!"));
		assertTrue(log.contains(base + "/missing.html<---- Fail"));
	}

	@Test
	public void watchHomePage() throws Exception {
		pages.put("/", "<html><body><div id=\"tbc_01\">"
				+ "<a href=\"" + base + "/n1.html\" title=\" New one \">1</a>"
				+ "<a href=\"" + base + "/n2.html\" title=\"New two\">2</a>"
				+ "<a href=\"" + base + "/seen.html\" title=\" Seen \">3</a>"
				+ "<a href=\"" + base + "/old.html\" title=\"Old\">4</a></div></body></html>");
		pages.put("/n1.html", post("码ABCDEFGHIJKLMNOP。"));
		pages.put("/n2.html", post("码QRSTUVWXYZabcdef。"));
		System.setProperty("braderel.home", base + "/");
		Main.main(new String[] { "Seen" });
		String log = "";
		// main may return before the pooled fetches finish, so the log is polled for up to about
		// 10 s.
		for (int i = 0; i < 100 && !(log.contains("ABCDEFGHIJKLMNOP") && log.contains("QRSTUVWXYZabcdef")); i++) {
			Thread.sleep(100);
			log = out.toString("UTF-8");
		}
		assertTrue(log.contains("ABCDEFGHIJKLMNOP") && log.contains("QRSTUVWXYZabcdef"));
		assertFalse(log.contains("old.html"));
		// Expects the title of the first anchor, with its surrounding spaces trimmed.
		assertEquals("New one", Main.last_title);
	}
}
