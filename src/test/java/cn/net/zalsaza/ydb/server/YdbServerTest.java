/*
 * Starts the shared server fixture once for the class, then probes the HTTP console home page and
 * the Spark UI link it renders, a JDBC query, and the worker page, which may take a while to list
 * the worker.
 */
package cn.net.zalsaza.ydb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, with the run directory relative as README's is: the console and its Spark UI link
 * answer, JDBC answers, and the worker shows on /worker from ZooKeeper.
 */
public class YdbServerTest {

	@BeforeClass
	public static void start() throws Exception {
		YdbServerFixture.start();
	}

	@Test
	public void theHomePageAnswersAndItsSparkUiLinkToo() throws Exception {
		String page = YdbServerFixture.http("/");
		assertTrue(page, page.contains("/worker"));
		// The link must carry the UI port the fixture chose; group 1 captures the whole URL so it
		// can be opened next.
		Matcher link = Pattern.compile("href='(http://[^']*:" + YdbServerFixture.uiPort + ")'").matcher(page);
		assertTrue(page, link.find());
		// Asking for the response code sends the request, so a 200 proves the UI is actually
		// listening at the linked address.
		assertEquals(200, ((HttpURLConnection) new URL(link.group(1)).openConnection()).getResponseCode());
	}

	@Test
	public void selectOverJdbcAnswers() throws Exception {
		Connection con = YdbServerFixture.jdbc();
		try {
			// A constant expression needs no table, so only the JDBC path and query execution are
			// exercised.
			ResultSet rs = con.createStatement().executeQuery("select 20+22");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		} finally {
			con.close();
		}
	}

	@Test
	public void theWorkerShowsOnTheWorkerPage() throws Exception {
		String page = "";
		// Polls every 2 s for up to 120 s, since the worker may appear on the page some time after
		// start; the sleep runs as the loop's update step.
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
			page = YdbServerFixture.http("/worker");
			if (page.contains("execid:1@1")) {
				break;
			}
		}
		assertTrue(page, page.contains("execid:1@1"));
	}
}
