import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class WebLogicServerTest
{
	private static String base64(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	private static String runInProcess(String... args)
	{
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
		return buffer.toString().trim();
	}

	@Test
	public void requestErrorsNeedNoServer()
	{
		String fail = new JSONObject().put("status", "fail").toString(2);
		assertEquals(fail, runInProcess());
		assertEquals(fail, runInProcess("not base64 of json!"));
		assertEquals(fail, runInProcess(base64("{\"event.type\": \"metric.poll\", \"ip\": \"localhost\"}")));
		assertEquals("", runInProcess(base64("{\"event.type\": \"rediscovery\", \"ip\": \"localhost\", \"port\": 7001}")));
	}
}
