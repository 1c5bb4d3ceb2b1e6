/*
 * Stand-in for WebLogic's t3 JMX client, which no registry here serves. It is not WebLogic's code:
 * it hands a t3 URL on to the JDK's own RMI connector at the same host, port and JNDI name, with
 * the JNDI principal and credentials as the JMX credentials. On the class path for tests and the
 * README's example runs only; never inside the plug-in's jar.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider
{
	public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException
	{
		String jndiName = url.getURLPath().replaceFirst("^/jndi/", "");
		JMXServiceURL rmiUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/" + jndiName);
		Map<String, Object> env = new HashMap<>(environment);
		env.put(JMXConnector.CREDENTIALS, new String[] {(String) environment.get(Context.SECURITY_PRINCIPAL), (String) environment.get(Context.SECURITY_CREDENTIALS)});
		return JMXConnectorFactory.newJMXConnector(rmiUrl, env);
	}
}
