/*
 * Stand-in for the WebLogic server, not WebLogic itself. It serves this JVM's platform MBean
 * server through the JDK's RMI connector, bound as the domain runtime MBean server in an RMI
 * registry on the given port, and accepts only the given user name and password. Beside the real
 * java.lang MBeans it registers one generic MBean for each entry of a domain file (domain.json
 * here): a JSON object whose keys are MBean names and whose values hold their attributes. An
 * array is served as an ObjectName[], a string that is the key of another entry as an
 * ObjectName, and a Uptime read on a JVMRuntime as this JVM's real uptime. Used by the tests and
 * the README's example runs only; never inside the plug-in's jar.
 */
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInWebLogicServer implements DynamicMBean
{
	private final ObjectName name;
	private final JSONObject attributes;
	private final JSONObject domain;

	private StandInWebLogicServer(ObjectName name, JSONObject attributes, JSONObject domain)
	{
		this.name = name;
		this.attributes = attributes;
		this.domain = domain;
	}

	/** Arguments: port, user name, password, domain file. */
	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
		// A running server has collected garbage before it is polled, so LastGcInfo has values.
		System.gc();
		System.out.println("Stand-in WebLogic server listening on port " + args[0]);
	}

	public static void start(int port, String username, String password, Path domainFile) throws Exception
	{
		if(System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "localhost");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		JSONObject domain = new JSONObject(Files.readString(domainFile));
		for(String key : domain.keySet())
			server.registerMBean(new StandInWebLogicServer(new ObjectName(key), domain.getJSONObject(key), domain), new ObjectName(key));

		Map<String, Object> env = new HashMap<>();
		env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials ->
		{
			String[] pair = (credentials instanceof String[]) ? (String[]) credentials : new String[0];
			if(pair.length != 2 || !username.equals(pair[0]) || !password.equals(pair[1]))
				throw new SecurityException("authentication failed");
			return new Subject();
		});
		LocateRegistry.createRegistry(port);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/weblogic.management.mbeanservers.domainruntime");
		JMXConnectorServerFactory.newJMXConnectorServer(url, env, server).start();
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException
	{
		if("Uptime".equals(attribute) && "JVMRuntime".equals(name.getKeyProperty("Type")))
			return ManagementFactory.getRuntimeMXBean().getUptime();
		if(!attributes.has(attribute))
			throw new AttributeNotFoundException(attribute + " of " + name);
		try
		{
			Object value = attributes.get(attribute);
			if(value instanceof JSONArray)
			{
				JSONArray names = (JSONArray) value;
				ObjectName[] objectNames = new ObjectName[names.length()];
				for(int i = 0; i < objectNames.length; i++)
					objectNames[i] = new ObjectName(names.getString(i));
				return objectNames;
			}
			return (value instanceof String && domain.has((String) value)) ? new ObjectName((String) value) : value;
		}
		catch(MalformedObjectNameException e)
		{
			throw new AttributeNotFoundException(attribute + " of " + name + " names no MBean: " + e.getMessage());
		}
	}

	public AttributeList getAttributes(String[] attributes)
	{
		AttributeList list = new AttributeList();
		for(String attribute : attributes)
		{
			try
			{
				list.add(new Attribute(attribute, getAttribute(attribute)));
			}
			catch(AttributeNotFoundException ignored)
			{
			}
		}
		return list;
	}

	public void setAttribute(Attribute attribute)
	{
		throw new UnsupportedOperationException("the stand-in's attributes are read-only");
	}

	public AttributeList setAttributes(AttributeList attributes)
	{
		return new AttributeList();
	}

	public Object invoke(String actionName, Object[] params, String[] signature)
	{
		throw new UnsupportedOperationException("the stand-in has no operations");
	}

	public MBeanInfo getMBeanInfo()
	{
		return new MBeanInfo(getClass().getName(), "Stand-in WebLogic MBean " + name, null, null, null, null);
	}
}
