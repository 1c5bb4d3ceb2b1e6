import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WebLogicServerTest
{
	/**
	 * Launcher of the running JVM, so child processes run the same Java as the tests.
	 */
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	private static final List<Process> standIns = new ArrayList<>();
	private static int port;

	@BeforeAll
	public static void startStandIn() throws Exception
	{
		port = startStandIn(Path.of("stubs", "domain.json"));
	}

	@AfterAll
	public static void stopStandIns()
	{
		standIns.forEach(Process::destroy);
	}

	private static int freePort() throws Exception
	{
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in server as the README does and waits until it listens. */
	private static int startStandIn(Path domainFile) throws Exception
	{
		int freePort = freePort();
		Process process = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "StandInWebLogicServer", String.valueOf(freePort), "weblogic", "secret1", domainFile.toString())
				.redirectErrorStream(true).start();
		standIns.add(process);
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		assertTrue(line != null && line.contains("listening"), "stand-in did not start: " + line);
		return freePort;
	}

	private static String base64(String text)
	{
		// Uses the platform default charset, which is enough for the ASCII JSON these tests send.
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	/** Runs the plug-in as the platform does: its own JVM, one Base64 argument, stdout read. */
	private static JSONObject run(JSONObject request) throws Exception
	{
		Process process = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "WebLogicServer", base64(request.toString())).start();
		// Reads stdout to its end before waitFor, so the child never blocks on a full output pipe.
		String out = new String(process.getInputStream().readAllBytes());
		// The plug-in must exit with 0 even when the result reports fail; its output is shown if
		// it does not.
		assertEquals(0, process.waitFor(), out);
		return new JSONObject(out);
	}

	private static JSONObject poll(int port, String pluginType) throws Exception
	{
		return run(new JSONObject().put("event.type", "metric.poll").put("ip", "localhost").put("port", port)
				.put("plugin.type", pluginType).put("username", "weblogic").put("password", "secret1"));
	}

	private static JSONObject discover(String firstPassword, String secondPassword) throws Exception
	{
		// Two profiles, ids 7 and 8, with the same user name; only the passwords vary between the
		// discovery cases.
		JSONArray profiles = new JSONArray()
				.put(new JSONObject().put("id", 7).put("credential.profile.name", "admin").put("username", "weblogic").put("password", firstPassword))
				.put(new JSONObject().put("id", 8).put("credential.profile.name", "other").put("username", "weblogic").put("password", secondPassword));
		// The profiles array is Base64-encoded on its own inside the request, which is then
		// encoded again by run.
		return run(new JSONObject().put("event.type", "discovery").put("ip", "localhost").put("port", port).put("profiles", base64(profiles.toString())));
	}

	private static String runInProcess(String... args)
	{
		// Calls main directly and restores the real System.out in finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			WebLogicServer.main(args);
		}
		finally
		{
			System.setOut(out);
		}
		// trim drops the line break that println adds after the JSON.
		return buffer.toString().trim();
	}

	private static void assertError(JSONObject result, String code, String message)
	{
		assertEquals("fail", result.getString("status"));
		// Only the first entry of the errors array is checked.
		JSONObject error = result.getJSONArray("errors").getJSONObject(0);
		assertEquals(code, error.getString("error.code"));
		assertEquals(message, error.getString("message"));
	}

	@Test
	public void requestErrorsNeedNoServer()
	{
		// The expected text is the fail object pretty-printed with an indent of 2.
		String fail = new JSONObject().put("status", "fail").toString(2);
		// No argument, a non-Base64 argument and a request without a port each give fail; an
		// unhandled event type such as rediscovery prints nothing.
		assertEquals(fail, runInProcess());
		assertEquals(fail, runInProcess("not base64 of json!"));
		assertEquals(fail, runInProcess(base64("{\"event.type\": \"metric.poll\", \"ip\": \"localhost\"}")));
		assertEquals("", runInProcess(base64("{\"event.type\": \"rediscovery\", \"ip\": \"localhost\", \"port\": 7001}")));
	}

	@Test
	public void discoveryReportsTheWorkingProfile() throws Exception
	{
		// With both passwords right, the first profile, id 7, is reported; with only the second
		// right, id 8 is reported; with neither, MD003 is reported.
		JSONObject found = discover("secret1", "secret1");
		assertEquals("succeed", found.getString("status"));
		assertEquals("7", found.getString("id"));
		assertEquals("admin", found.getString("credential.profile.name"));
		JSONObject later = discover("wrong", "secret1");
		assertEquals("succeed", later.getString("status"));
		assertEquals("8", later.getString("id"));
		assertError(discover("wrong", "wrong"), "MD003", "Invalid credentials");
	}

	@Test
	public void systemPollSumsHttpChannelsAndSkipsInternalApplications() throws Exception
	{
		JSONObject result = poll(port, "system");
		assertEquals(1300, result.getLong("weblogic.received.bytes"));
		assertEquals(2400, result.getLong("weblogic.sent.bytes"));
		assertEquals(13, result.getLong("weblogic.received.messages"));
		assertEquals(24, result.getLong("weblogic.sent.messages"));
		assertEquals(150, result.getLong("weblogic.completed.requests"));
		assertEquals(7, result.getLong("weblogic.queue.length"));
		assertEquals(500, result.getInt("weblogic.max.open.sockets"));
		assertEquals(6, result.getInt("weblogic.open.sockets"));
		assertTrue(result.getLong("weblogic.heap.memory.used.bytes") > 0);
		assertEquals(result.getLong("weblogic.heap.memory.used.bytes") + result.getLong("weblogic.non.heap.memory.used.bytes"), result.getLong("weblogic.memory.used.bytes"));
		assertTrue(result.has("weblogic.memory.used.percent") && result.has("weblogic.cpu.used.percent") && result.has("weblogic.process.cpu.used.percent"));
		JSONArray collectors = result.getJSONArray("weblogic.gc");
		assertFalse(collectors.isEmpty());
		for(int i = 0; i < collectors.length(); i++)
			assertTrue(collectors.getJSONObject(i).has("weblogic.gc.collections"));
	}

	@Test
	public void systemPollTakesTheDefaultQueueOnlyWithoutWorkManagers(@TempDir Path dir) throws Exception
	{
		JSONObject domain = new JSONObject(Files.readString(Path.of("stubs", "domain.json")));
		domain.getJSONObject("com.bea:Name=AdminServer,Type=ServerRuntime").remove("WorkManagerRuntimes");
		Path domainFile = dir.resolve("domain.json");
		Files.writeString(domainFile, domain.toString());
		assertEquals(99, poll(startStandIn(domainFile), "system").getLong("weblogic.queue.length"));
	}

	@Test
	public void poolPollReportsThreadPoolAndMemoryPools() throws Exception
	{
		JSONObject result = poll(port, "pool");
		JSONObject threadPool = result.getJSONArray("weblogic.threadpool").getJSONObject(0);
		assertEquals("ThreadPoolRuntime", threadPool.getString("weblogic.threadpool"));
		assertEquals(12, threadPool.getInt("weblogic.threadpool.threads"));
		assertEquals(5, threadPool.getInt("weblogic.threadpool.idle.threads"));
		assertEquals(1, threadPool.getInt("weblogic.threadpool.hogging.threads"));
		assertEquals(0, threadPool.getInt("weblogic.threadpool.stuck.threads"));
		assertEquals(4, threadPool.getInt("weblogic.threadpool.standby.threads"));
		assertEquals(2, threadPool.getInt("weblogic.threadpool.pending.requests"));
		JSONArray memoryPools = result.getJSONArray("weblogic.memorypool");
		assertFalse(memoryPools.isEmpty());
		for(int i = 0; i < memoryPools.length(); i++)
		{
			JSONObject pool = memoryPools.getJSONObject(i);
			// Memory pools are the real JVM's, so only their type and the presence of the four
			// byte keys are checked.
			assertTrue(List.of("HEAP", "NON_HEAP").contains(pool.getString("weblogic.memorypool.type")), pool.toString());
			for(String key : List.of("committed", "initial", "used", "capacity"))
				assertTrue(pool.has("weblogic.memorypool." + key + ".bytes"), pool.toString());
		}
	}

	@Test
	public void sessionPollReportsWebComponentsOfUserApplications() throws Exception
	{
		JSONArray modules = poll(port, "session").getJSONArray("weblogic.module");
		// Exactly one module, shop-web, is expected for the session poll.
		assertEquals(1, modules.length());
		JSONObject module = modules.getJSONObject(0);
		assertEquals("shop-web", module.getString("weblogic.module"));
		assertEquals(5, module.getInt("weblogic.module.active.sessions"));
		assertEquals(9, module.getInt("weblogic.module.max.sessions"));
		assertEquals(42, module.getInt("weblogic.module.sessions"));
		assertEquals(2, module.getInt("weblogic.module.servlets"));
	}

	@Test
	public void jmsPollReportsServersAndThisServersConnectionFactories() throws Exception
	{
		JSONObject result = poll(port, "jms");
		JSONArray servers = result.getJSONArray("weblogic.jms.server");
		assertEquals(2, servers.length());
		assertEquals("OrdersJMSServer", servers.getJSONObject(0).getString("weblogic.jms.server"));
		assertEquals(2, servers.getJSONObject(0).getInt("weblogic.jms.server.connected.servers"));
		assertEquals("AuditJMSServer", servers.getJSONObject(1).getString("weblogic.jms.server"));
		assertEquals(1, servers.getJSONObject(1).getInt("weblogic.jms.server.connected.servers"));
		JSONArray factories = result.getJSONArray("weblogic.jms.connection");
		List<String> names = new ArrayList<>();
		for(int i = 0; i < factories.length(); i++)
			names.add(factories.getJSONObject(i).getString("weblogic.jms.connection"));
		// The factory order is not fixed, so names are compared sorted and OrdersCF is then found
		// by its index.
		assertEquals(List.of("AuditCF", "OrdersCF"), names.stream().sorted().toList());
		JSONObject orders = factories.getJSONObject(names.indexOf("OrdersCF"));
		assertEquals(3, orders.getInt("weblogic.jms.connection.active.connections"));
		assertEquals(8, orders.getInt("weblogic.jms.connection.created.connections"));
	}

	@Test
	public void pollErrors() throws Exception
	{
		// An unknown plugin type gives a plain error field, not an errors array.
		assertEquals("Unsupported plugin type: threads", poll(port, "threads").getString("error"));
		// A fresh free port has nothing listening on it, so the poll fails with MD047.
		assertError(poll(freePort(), "system"), "MD047", "connection failed");
	}
}
