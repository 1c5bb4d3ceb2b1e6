/*
 * Reads monitoring data from a WebLogic domain over JMX and prints it as indented JSON on standard
 * output. main decodes a Base64 JSON request and sends it either to discover, which tries
 * credential profiles until one reaches a domain that reports server runtimes, or to poll, which
 * gathers one metric group (system, pool, session or jms) from the first server runtime. Both
 * paths first call initConnection, which stores the connector and connection in static fields that
 * every safe* helper reads, so it must succeed before any helper runs. The helpers turn failed
 * reads into -1, 0, "N/A" or null, and putField drops -1, NaN and "N/A", so a missing reading
 * leaves its key out instead of failing the run.
 */
import java.io.IOException;
import java.lang.management.MemoryPoolMXBean;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static: each initConnection call replaces the shared connector and connection, and
 * discover and poll close the connector when they finish.
 */
public class WebLogicServer
{
	/**
	 * Null until initConnection succeeds; every attribute helper and every direct query in poll
	 * goes through it.
	 */
	private static MBeanServerConnection connection = null;
	/**
	 * Closed in the finally blocks of discover and poll; if a connect attempt fails, it still
	 * holds the previous connector, which is then closed a second time inside a try that ignores
	 * errors.
	 */
	private static JMXConnector connector = null;
	/**
	 * Built once in the static block; if construction fails it stays null, and safeAttribute then
	 * returns null, so discover finds no runtimes and poll prints an empty object.
	 */
	private static final ObjectName domainRuntimeService;
	/**
	 * Application names skipped both when summing servlet invocations and when listing session
	 * data; names are compared exactly as returned by safeStringAttribute.
	 */
	private static final List excludedApps = List.of("uddi", "uddiexplorer", "bea_wls9_async_response", "bea_wls_diagnostics", "bea_wls_management_internal2", "bea_wls_deployment_internal", "wls-wsat");

	/**
	 * Formats GC start and end instants with no year, using the default locale and time zone;
	 * SimpleDateFormat keeps mutable state, and here it is only used on the calling thread inside
	 * poll.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd HH:mm:ss:SSS");

	// System Metrics
	public static final String SYSTEM_SENT_BYTES = "weblogic.sent.bytes";
	/**
	 * These constants are the JSON keys of the poll output; the group keys (GC, THREADPOOL,
	 * MEMORYPOOL, SESSION, JMSSERVER, JMSCONNECTION) are both the result's array key and the name
	 * field inside each array element.
	 */
	public static final String SYSTEM_RECEIVED_BYTES = "weblogic.received.bytes";
	public static final String SYSTEM_SENT_MESSAGES = "weblogic.sent.messages";
	public static final String SYSTEM_RECEIVED_MESSAGES = "weblogic.received.messages";
	public static final String SYSTEM_COMPLETED_REQUEST_COUNT = "weblogic.completed.requests";
	public static final String SYSTEM_REJECTED_REQUEST_COUNT = "weblogic.rejected.requests";
	public static final String SYSTEM_QUEUE_LENGTH = "weblogic.queue.length";
	public static final String SYSTEM_CPU_USED_PERCENT = "weblogic.cpu.used.percent";
	public static final String SYSTEM_PROCESS_CPU_LOAD = "weblogic.process.cpu.used.percent";
	/**
	 * Written twice in the system poll: first as total minus free physical memory, then replaced
	 * by heap used plus non-heap used (or 0), because JSONObject.put overwrites an existing key.
	 */
	public static final String SYSTEM_MEMORY_UTILIZATION_BYTES = "weblogic.memory.used.bytes";
	public static final String SYSTEM_HEAP_MEMORY_USED_BYTES = "weblogic.heap.memory.used.bytes";
	public static final String SYSTEM_NON_HEAP_MEMORY_USED_BYTES = "weblogic.non.heap.memory.used.bytes";
	public static final String SYSTEM_CURRENT_OPEN_SOCKET_COUNT = "weblogic.current.open.sockets";
	public static final String SYSTEM_MAX_OPEN_SOCKET_COUNT = "weblogic.max.open.sockets";
	/**
	 * Filled with the same OpenSocketsCurrentCount reading as the current-sockets key, or 0.
	 */
	public static final String SYSTEM_TOTAL_OPEN_SOCKET_COUNT = "weblogic.open.sockets";
	/**
	 * Heap used divided by heap max, times 100; for example 268435456 used of 1073741824 max gives
	 * 25.0.
	 */
	public static final String SYSTEM_MEMORY_USED_PERCENT = "weblogic.memory.used.percent";

	// ThreadPool Metrics
	public static final String THREADPOOL = "weblogic.threadpool";
	public static final String THREADPOOL_TOTAL_THREADS = "weblogic.threadpool.threads";
	public static final String THREADPOOL_IDLE_THREADS = "weblogic.threadpool.idle.threads";
	public static final String THREADPOOL_HOGGING_THREADS = "weblogic.threadpool.hogging.threads";
	public static final String THREADPOOL_STUCK_THREADS = "weblogic.threadpool.stuck.threads";
	public static final String THREADPOOL_STANDBY_THREADS = "weblogic.threadpool.standby.threads";
	public static final String THREADPOOL_PENDING_REQUESTS = "weblogic.threadpool.pending.requests";

	// MemoryPool Metrics
	public static final String MEMORYPOOL = "weblogic.memorypool";
	public static final String MEMORYPOOL_TYPE = "weblogic.memorypool.type";
	public static final String MEMORYPOOL_COMMITTED_MEMORY = "weblogic.memorypool.committed.bytes";
	public static final String MEMORYPOOL_INITIAL_MEMORY = "weblogic.memorypool.initial.bytes";
	public static final String MEMORYPOOL_USED_MEMORY = "weblogic.memorypool.used.bytes";
	public static final String MEMORYPOOL_MAX_MEMORY = "weblogic.memorypool.capacity.bytes";

	// GC Metrics
	public static final String GC = "weblogic.gc";
	public static final String GC_COLLECTION_COUNT = "weblogic.gc.collections";
	/**
	 * CollectionTime is read in milliseconds and divided by 1000, so 2500 becomes 2.5.
	 */
	public static final String GC_TOTAL_COLLECTION_TIME = "weblogic.gc.collection.time.seconds";
	/**
	 * Holds a formatted date string, not a number; it is omitted when the JVM uptime or the GC
	 * start offset is unknown.
	 */
	public static final String GC_LAST_GC_START_TIME = "weblogic.gc.last.start.time";
	public static final String GC_LAST_GC_END_TIME = "weblogic.gc.last.end.time";
	public static final String GC_LAST_GC_DURATION = "weblogic.gc.duration.seconds";
	public static final String GC_TOTAL_THREAD_COUNT = "weblogic.gc.threads";

	// Session Metrics
	public static final String SESSION = "weblogic.module";
	public static final String SESSION_ACTIVE_COUNT = "weblogic.module.active.sessions";
	/**
	 * Filled from OpenSessionsHighCount; the total-sessions key below comes from
	 * SessionsOpenedTotalCount.
	 */
	public static final String SESSION_MAX_COUNT = "weblogic.module.max.sessions";
	public static final String SESSION_TOTAL_COUNT = "weblogic.module.sessions";
	public static final String SESSION_SERVLET_COUNT = "weblogic.module.servlets";

	// JMS Metrics
	public static final String JMSCONNECTION = "weblogic.jms.connection";
	public static final String JMSCONNECTION_CURRENT_COUNT = "weblogic.jms.connection.active.connections";
	/**
	 * Filled from the factory's ConnectionsHighCount, not from a running total.
	 */
	public static final String JMSCONNECTION_TOTAL_COUNT = "weblogic.jms.connection.created.connections";

	public static final String JMSSERVER = "weblogic.jms.server";
	/**
	 * Holds the length of the JMS server's Destinations array, or 0 when that attribute cannot be
	 * read as an array.
	 */
	public static final String JMSSERVER_TOTAL_COUNT = "weblogic.jms.server.connected.servers";

	/**
	 * The ObjectName constructor throws a checked exception, so the name goes through a local
	 * variable; a static final field must be assigned exactly once, and the try block cannot do
	 * that directly.
	 */
	static
	{
		ObjectName name = null;
		try
		{
			name = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
		}
		catch(Exception ignored)
		{
		}
		domainRuntimeService = name;
	}

	//******************************************************* Discovery Processor ***********************************************************
	public static void discover(String ipAddress, String port, JSONArray credentialProfiles)
	{
		// The result starts as a failure and is only switched to success when a profile yields at
		// least one server runtime.
		JSONObject result = new JSONObject();
		result.put("status", "fail");
		result.put("ip", ipAddress);

		boolean found = false;
		// An empty profile array skips the loop and goes straight to the invalid-profile error.
		for (int i = 0; i < credentialProfiles.length(); i++)
		{
			// getJSONObject is outside the try, so a non-object entry throws out of discover into
			// main's catch, which prints only a bare fail status.
			JSONObject credentialProfile = credentialProfiles.getJSONObject(i);
			// Missing credentials are passed as empty strings rather than null, since Hashtable
			// rejects null values.
			String username = credentialProfile.optString("username", "");
			String password = credentialProfile.optString("password", "");
			try
			{
				// Only the last profile's failure ends the run; an earlier one moves on to the next.
				initConnection(ipAddress, port, username, password, i == credentialProfiles.length() - 1);
				// A profile that authenticates but returns null, a non-array, or an empty array
				// for ServerRuntimes counts as a failure, and the loop moves on to the next
				// profile.
				Object serverRuntimesObj = safeAttribute(domainRuntimeService, "ServerRuntimes");
				Object[] serverRuntimes = (serverRuntimesObj instanceof Object[]) ? (Object[]) serverRuntimesObj : null;
				if (serverRuntimes != null && serverRuntimes.length > 0)
				{
					result.put("status", "succeed");
					result.put("id", credentialProfile.optString("id", ""));
					result.put("credential.profile.name", credentialProfile.optString("credential.profile.name", ""));
					// found is checked after the finally block, so the connector is
					// closed before the loop stops.
					found = true;
				}
			}
			catch (Exception e) {}
			finally
			{
				try
				{
					if (connector != null)
						connector.close();
				}
				catch (Exception ex) {}
			}
			if (found)
				break;
		}
		// This line is reached with an empty list, or when the last profile connects but shows no
		// server runtimes; a connect failure on the last profile ends the process inside
		// initConnection instead.
		if (!found)
			result.put("errors", "invalid credential profile");

		System.out.println(result.toString(2));
	}

	//********************************************************* Metric Poller **************************************************************
	public static void poll(String ipAddress, String port, String username, String password, String pluginType)
	{
		JSONObject result = new JSONObject();
		try
		{
			// exitOnFailure is true, so a failed connect prints its own error object and ends the
			// JVM; the code below only runs when connected.
			initConnection(ipAddress, port, username, password, true);
			// Unknown plugin types fall through to the default branch, which records an error but
			// still prints through the shared exit path.
			switch(pluginType.toLowerCase())
			{
				case "system":
					Object serverRuntimesObj = safeAttribute(domainRuntimeService, "ServerRuntimes");
					// The cast needs the returned array to really be an ObjectName[]; any other
					// array type throws ClassCastException, which reaches the outer catch, and the
					// empty result is printed.
					ObjectName[] serverRuntimes = (serverRuntimesObj instanceof Object[]) ? (ObjectName[]) serverRuntimesObj : null;
					if (serverRuntimes == null || serverRuntimes.length == 0)
						break;

					// Only the first server runtime is read in every metric group.
					ObjectName serverRuntime = serverRuntimes[0];

					// Sums start at 0, and each channel adds only its readable counters; for
					// example, channels reporting 100 and -1 received bytes give 100.
					long receivedBytes=0L, sentBytes=0L, receivedMessages=0L, sentMessages=0L;
					try
					{
						ObjectName[] channelRuntimes = (ObjectName[]) safeAttribute(serverRuntime, "ServerChannelRuntimes");
						if(channelRuntimes != null)
						{
							for(ObjectName channelRuntime : channelRuntimes)
							{
								String channelName = safeStringAttribute(channelRuntime, "Name");
								// Matching is case-insensitive on the channel name, so any name
								// containing "http" in any case is counted and all others are
								// skipped.
								if (channelName == null || !channelName.toLowerCase().contains("http"))
									continue;

								Long r = safeLongAttribute(channelRuntime, "BytesReceivedCount");
								Long s = safeLongAttribute(channelRuntime, "BytesSentCount");
								Long rm = safeLongAttribute(channelRuntime, "MessagesReceivedCount");
								Long sm = safeLongAttribute(channelRuntime, "MessagesSentCount");

								// safeLongAttribute never returns null, so unboxing for the -1
								// comparison cannot throw here.
								if (r != -1)
									receivedBytes += r;
								if (s != -1)
									sentBytes += s;
								if (rm != -1)
									receivedMessages += rm;
								if (sm != -1)
									sentMessages += sm;
							}
						}
					}
					catch(Exception ignored)
					{
					}
					putField(result, SYSTEM_RECEIVED_BYTES, (receivedBytes != -1) ? receivedBytes : 0);
					putField(result, SYSTEM_SENT_BYTES, (sentBytes != -1) ? sentBytes : 0);
					putField(result, SYSTEM_RECEIVED_MESSAGES, (receivedMessages != -1) ? receivedMessages : 0);
					putField(result, SYSTEM_SENT_MESSAGES, (sentMessages != -1) ? sentMessages : 0);

					// Completed requests are the sum of InvocationTotalCount over every servlet of
					// every web app component in the non-excluded applications.
					long completedRequests = 0L;
					try
					{
						ObjectName[] appRuntimes = (ObjectName[]) safeAttribute(serverRuntime, "ApplicationRuntimes");
						if(appRuntimes != null)
						{
							for(ObjectName app : appRuntimes)
							{
								String appName = safeStringAttribute(app, "Name");
								if(excludedApps.contains(appName))
									continue;

								ObjectName[] componentRuntimes = (ObjectName[]) safeAttribute(app, "ComponentRuntimes");
								if(componentRuntimes != null)
								{
									for(ObjectName component : componentRuntimes)
									{
										String componentType = safeStringAttribute(component, "Type");
										if("WebAppComponentRuntime".equals(componentType))
										{
											ObjectName[] servlets = (ObjectName[]) safeAttribute(component, "Servlets");
											if(servlets != null)
											{
												for(ObjectName servlet : servlets)
												{
													Long count = safeLongAttribute(servlet, "InvocationTotalCount");
													if (count != -1)
													{
														completedRequests += count;
													}
												}
											}
										}
									}
								}
							}
						}
					}
					catch(Exception ignored)
					{
					}
					putField(result, SYSTEM_COMPLETED_REQUEST_COUNT, (completedRequests != -1) ? completedRequests : 0);
					// Rejected requests are always reported as 0; no attribute is read for them.
					putField(result, SYSTEM_REJECTED_REQUEST_COUNT, 0);

					// -1 means that no pending-request source has been found yet; it becomes 0 on
					// output.
					long totalPendingRequests = -1;
					try
					{
						// Any non-null WorkManagerRuntimes array, even an empty one, sets the
						// total, so the execute-queue fallback runs only when that read returns
						// null; failed per-manager reads add 0.
						ObjectName[] workManagerRuntimes = (ObjectName[]) safeAttribute(serverRuntime, "WorkManagerRuntimes");
						if(workManagerRuntimes != null)
						{
							long sum = 0;
							for(ObjectName wmr : workManagerRuntimes)
								sum += safeIntAttribute(wmr, "PendingRequests");
							totalPendingRequests = sum;
						}
						if(totalPendingRequests == -1)
						{
							ObjectName[] executeQueues = (ObjectName[]) safeAttribute(serverRuntime, "ExecuteQueueRuntimes");
							if(executeQueues != null)
							{
								for(ObjectName eq : executeQueues)
								{
									// Only the queue with exactly this name supplies QueueLength;
									// the loop stops at the first match.
									if("weblogic.kernel.Default".equals(safeStringAttribute(eq, "Name")))
									{
										totalPendingRequests = safeIntAttribute(eq, "QueueLength");
										break;
									}
								}
							}
						}
					}
					catch(Exception ignored)
					{
					}
					putField(result, SYSTEM_QUEUE_LENGTH, (totalPendingRequests != -1) ? totalPendingRequests : 0);

					// -1 marks each reading as unavailable until it is read successfully.
					double processCpu = -1.0;
					double systemCpu = -1.0;
					long freePhysical = -1, usedHeap = -1, usedNonHeap = -1, heapCommitted = -1, heapMax = -1, nonHeapCommitted = -1;
					double usagePercent = -1.0;
					try
					{
						Set<ObjectName> osBeans = connection.queryNames(new ObjectName("java.lang:type=OperatingSystem"), null);
						ObjectName osBean = osBeans.isEmpty() ? null : osBeans.iterator().next();
						if(osBean != null)
						{
							// CPU loads are fractions from 0 to 1 and are scaled by 100 on output,
							// so 0.25 becomes 25.0.
							processCpu = safeDoubleAttribute(osBean, "ProcessCpuLoad");
							systemCpu = safeDoubleAttribute(osBean, "SystemCpuLoad");

							Long fp = safeLongAttribute(osBean, "FreePhysicalMemorySize");
							Long tp = safeLongAttribute(osBean, "TotalPhysicalMemorySize");
							// A zero total is treated as unreadable, like -1, so the subtraction
							// below only runs with both sizes known; for example, 8000 total and
							// 3000 free gives 5000.
							if(tp == -1 || fp == -1 || tp == 0)
								freePhysical = -1;
							else
								freePhysical = fp;

							if(tp != -1 && freePhysical != -1 && tp != 0)
								putField(result, SYSTEM_MEMORY_UTILIZATION_BYTES, tp - freePhysical);
						}

						Set<ObjectName> memoryBeans = connection.queryNames(new ObjectName("java.lang:type=Memory"), null);
						ObjectName memoryBean = memoryBeans.isEmpty() ? null : memoryBeans.iterator().next();
						if(memoryBean != null)
						{
							CompositeData heap = safeCompositeDataAttribute(memoryBean, "HeapMemoryUsage");
							// Heap figures are accepted only when all three MemoryUsage keys are
							// present; otherwise all three stay at -1.
							if(heap == null
								|| !heap.containsKey("used")
								|| !heap.containsKey("committed")
								|| !heap.containsKey("max")
							)
							{
								usedHeap = -1;
								heapCommitted = -1;
								heapMax = -1;
							}
							else
							{
								usedHeap = (Long) heap.get("used");
								heapCommitted = (Long) heap.get("committed");
								heapMax = (Long) heap.get("max");
							}

							CompositeData nonHeap = safeCompositeDataAttribute(memoryBean, "NonHeapMemoryUsage");
							if(nonHeap == null
								|| !nonHeap.containsKey("used")
								|| !nonHeap.containsKey("committed")
							)
							{
								usedNonHeap = -1;
								nonHeapCommitted = -1;
							}
							else {
								usedNonHeap = (Long) nonHeap.get("used");
								nonHeapCommitted = (Long) nonHeap.get("committed");
							}

							// The percentage needs all four heap and non-heap readings, although
							// only heap used and heap max enter the formula; a zero max avoids
							// division by zero.
							if(usedHeap == -1 || usedNonHeap == -1 || heapCommitted == -1 || nonHeapCommitted == -1 || heapMax == 0)
								usagePercent = -1.0;
							else
								usagePercent = ((double) usedHeap / heapMax) * 100.0;

							if(usagePercent != -1.0)
								putField(result, SYSTEM_MEMORY_USED_PERCENT, usagePercent);
						}
						// Runs even when no Memory bean was found, writing 0; an exception earlier
						// in this try skips it and keeps the physical-memory figure.
						putField(result, SYSTEM_MEMORY_UTILIZATION_BYTES, (usedHeap != -1 && usedNonHeap != -1) ? usedHeap + usedNonHeap : 0);
					}
					catch(Exception ignored)
					{
					}
					putField(result, SYSTEM_PROCESS_CPU_LOAD, (!Double.isNaN(processCpu) && processCpu != -1.0) ? processCpu * 100.0 : 0.0);
					putField(result, SYSTEM_CPU_USED_PERCENT, (!Double.isNaN(systemCpu) && systemCpu != -1.0) ? systemCpu * 100.0 : 0.0);
					putField(result, SYSTEM_HEAP_MEMORY_USED_BYTES, (usedHeap != -1) ? usedHeap : 0);
					putField(result, SYSTEM_NON_HEAP_MEMORY_USED_BYTES, (usedNonHeap != -1) ? usedNonHeap : 0);

					// safeIntAttribute yields 0 on failure, so a failed read appears as 0 rather
					// than being omitted.
					Integer currentOpenSockets = safeIntAttribute(serverRuntime, "OpenSocketsCurrentCount");
					putField(result, SYSTEM_CURRENT_OPEN_SOCKET_COUNT, currentOpenSockets);

					try
					{
						// These reads use the connection directly, so any failure throws to the
						// catch below and the max-sockets key is left out; index 0 of the
						// configured Servers list is used.
						ObjectName domainConfig = (ObjectName) connection.getAttribute(domainRuntimeService, "DomainConfiguration");
						ObjectName[] servers = (ObjectName[]) connection.getAttribute(domainConfig, "Servers");
						if(servers.length > 0)
						{
							putField(result, SYSTEM_MAX_OPEN_SOCKET_COUNT, safeIntAttribute(servers[0], "MaxOpenSockCount"));
						}
					}
					catch(Exception ignored)
					{
					}

					putField(result, SYSTEM_TOTAL_OPEN_SOCKET_COUNT, (currentOpenSockets != -1) ? currentOpenSockets : 0);

					JSONArray gcArray = new JSONArray();
					try
					{
						// The JVMRuntime uptime anchors the GC timestamps below; when no such bean
						// exists, jvmUptime stays null and the start and end keys are omitted.
						Set<ObjectName> jvmRuntimes = connection.queryNames(new ObjectName("*:*,Type=JVMRuntime"), null);
						Long jvmUptime = null;
						if(!jvmRuntimes.isEmpty())
						{
							ObjectName jvmRuntime = jvmRuntimes.iterator().next();
							jvmUptime = (Long) connection.getAttribute(jvmRuntime, "Uptime");
						}
						Set<ObjectName> gcBeans = connection.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null);
						// The whole loop shares one try, so an exception on one collector stops
						// the loop, and only the collectors already added are output.
						for(ObjectName gcBean : gcBeans)
						{
							JSONObject gcObj = new JSONObject();
							putField(gcObj, GC, escapeJson(safeStringAttribute(gcBean, "Name")));
							putField(gcObj, GC_COLLECTION_COUNT, safeLongAttribute(gcBean, "CollectionCount"));

							Long collectionTime = safeLongAttribute(gcBean, "CollectionTime");
							putField(gcObj, GC_TOTAL_COLLECTION_TIME, (collectionTime != -1) ? collectionTime / 1000.0 : 0.0);

							CompositeData lastGc = safeCompositeDataAttribute(gcBean, "LastGcInfo");
							if(lastGc != null)
							{
								long startTime = lastGc.containsKey("startTime") ? (Long) lastGc.get("startTime") : 0;
								long endTime = lastGc.containsKey("endTime") ? (Long) lastGc.get("endTime") : 0;
								long duration = lastGc.containsKey("duration") ? (Long) lastGc.get("duration") : 0;
								if(jvmUptime != null)
								{
									// GC start and end offsets count from JVM start, so they are
									// shifted by now minus uptime; with uptime 3600000 and
									// startTime 3590000, the start comes out ten seconds before
									// now.
									long serverStartTime = System.currentTimeMillis() - jvmUptime;
									long actualStart = (startTime != 0) ? serverStartTime + startTime : 0;
									long actualEnd = (endTime != 0) ? serverStartTime + endTime : 0;
									// An offset of 0 is treated as unknown; the "N/A" placeholder
									// is dropped by putField, so the key is omitted.
									putField(gcObj, GC_LAST_GC_START_TIME, (actualStart != 0) ? DATE_FORMAT.format(new Date(actualStart)) : "N/A");
									putField(gcObj, GC_LAST_GC_END_TIME, (actualEnd != 0) ? DATE_FORMAT.format(new Date(actualEnd)) : "N/A");
								}
								putField(gcObj, GC_LAST_GC_DURATION, (duration != 0) ? duration / 1000.0 : 0.0);
								putField(gcObj, GC_TOTAL_THREAD_COUNT, (lastGc.containsKey("GcThreadCount")) ? (Integer) lastGc.get("GcThreadCount") : 0);
							}
							gcArray.put(gcObj);
						}
					}
					catch(Exception ignored)
					{
					}
					if(gcArray.length() > 0)
						result.put(GC, gcArray);

					break;
				case "pool":
					// The pool, session and jms branches repeat the same first-server-runtime
					// lookup; an empty or unreadable list breaks out with an empty result.
					Object serverRuntimesForPoolObj = safeAttribute(domainRuntimeService, "ServerRuntimes");
					Object[] serverRuntimesForPool = (serverRuntimesForPoolObj instanceof Object[]) ? (Object[]) serverRuntimesForPoolObj : null;
					if(serverRuntimesForPool == null || serverRuntimesForPool.length == 0)
						break;
					ObjectName server = (ObjectName) serverRuntimesForPool[0];
					JSONArray threadPoolArray = new JSONArray();
					JSONArray memoryPoolArray = new JSONArray();

					try
					{
						// The thread pool is a single MBean, so its array holds at most one
						// element.
						ObjectName tpRuntime = (ObjectName) safeAttribute(server, "ThreadPoolRuntime");
						if(tpRuntime != null)
						{
							JSONObject tpObj = new JSONObject();
							putField(tpObj, THREADPOOL, escapeJson(safeStringAttribute(tpRuntime, "Name")));
							putField(tpObj, THREADPOOL_TOTAL_THREADS, safeIntAttribute(tpRuntime, "ExecuteThreadTotalCount"));
							putField(tpObj, THREADPOOL_IDLE_THREADS, safeIntAttribute(tpRuntime, "ExecuteThreadIdleCount"));
							putField(tpObj, THREADPOOL_HOGGING_THREADS, safeIntAttribute(tpRuntime, "HoggingThreadCount"));
							putField(tpObj, THREADPOOL_STUCK_THREADS, safeIntAttribute(tpRuntime, "StuckThreadCount"));
							putField(tpObj, THREADPOOL_STANDBY_THREADS, safeIntAttribute(tpRuntime, "StandbyThreadCount"));
							putField(tpObj, THREADPOOL_PENDING_REQUESTS, safeIntAttribute(tpRuntime, "PendingUserRequestCount"));
							threadPoolArray.put(tpObj);
						}
					}
					catch(Exception ignored)
					{
					}
					try
					{
						Set<ObjectName> memoryPools = connection.queryNames(new ObjectName("java.lang:type=MemoryPool,*"), null);
						for(ObjectName memoryPool : memoryPools)
						{
							JSONObject memObj = new JSONObject();
							putField(memObj, MEMORYPOOL, escapeJson(safeStringAttribute(memoryPool, "Name")));
							// The MXBean proxy reads the pool's MemoryType; a failure here throws
							// out of the shared try and ends the memory-pool list at this pool.
							MemoryPoolMXBean proxy = JMX.newMXBeanProxy(connection, memoryPool, MemoryPoolMXBean.class, true);
							putField(memObj, MEMORYPOOL_TYPE, proxy.getType());
							CompositeData usage = safeCompositeDataAttribute(memoryPool, "Usage");
							if(usage != null)
							{
								// A missing usage key becomes -1 and is written as 0, so each
								// present usage object yields all four keys.
								long committed = usage.containsKey("committed") ? (Long) usage.get("committed") : -1;
								long init = usage.containsKey("init") ? (Long) usage.get("init") : -1;
								long used = usage.containsKey("used") ? (Long) usage.get("used") : -1;
								long max = usage.containsKey("max") ? (Long) usage.get("max") : -1;
								putField(memObj,MEMORYPOOL_COMMITTED_MEMORY, (committed != -1) ? committed : 0);
								putField(memObj,MEMORYPOOL_INITIAL_MEMORY, (init != -1) ? init : 0);
								putField(memObj, MEMORYPOOL_USED_MEMORY, (used != -1) ? used : 0);
								putField(memObj, MEMORYPOOL_MAX_MEMORY, (max != -1) ? max : 0);
							}
							memoryPoolArray.put(memObj);
						}
					}
					catch(Exception ignored)
					{
					}
					if(threadPoolArray.length() > 0)
						result.put(THREADPOOL, threadPoolArray);
					if(memoryPoolArray.length() > 0)
						result.put(MEMORYPOOL, memoryPoolArray);

					break;

				case "session":
					Object serverRuntimesForSessionObj = safeAttribute(domainRuntimeService, "ServerRuntimes");
					Object[] serverRuntimesForSession = (serverRuntimesForSessionObj instanceof Object[]) ? (Object[]) serverRuntimesForSessionObj : null;
					if(serverRuntimesForSession == null || serverRuntimesForSession.length == 0)
						break;
					ObjectName serverRuntimeForSession = (ObjectName) serverRuntimesForSession[0];
					Object appRuntimesObj = safeAttribute(serverRuntimeForSession, "ApplicationRuntimes");
					ObjectName[] appRuntimes = (appRuntimesObj instanceof Object[]) ? (ObjectName[]) appRuntimesObj : null;
					// Without application runtimes, the session result stays empty and prints as
					// {}.
					if(appRuntimes == null)
						break;
					JSONArray sessionArray = new JSONArray();
					try
					{
						for(ObjectName app : appRuntimes)
						{
							String appName = safeStringAttribute(app, "Name");
							if(excludedApps.contains(appName))
								continue;
							Object compRuntimesObj = safeAttribute(app, "ComponentRuntimes");
							ObjectName[] compRuntimes = (compRuntimesObj instanceof Object[]) ? (ObjectName[]) compRuntimesObj : null;
							if(compRuntimes == null)
								continue;
							for(ObjectName comp : compRuntimes)
							{
								String compType = safeStringAttribute(comp, "Type");
								// Only web app components carry session data; other component
								// types are skipped.
								if(!"WebAppComponentRuntime".equals(compType))
									continue;
								ObjectName sessionRuntime = (ObjectName) safeAttribute(comp, "SessionRuntime");
								if(sessionRuntime != null)
								{
									JSONObject sessObj = new JSONObject();
									putField(sessObj, SESSION, escapeJson(safeStringAttribute(comp, "Name")));
									putField(sessObj, SESSION_ACTIVE_COUNT, safeIntAttribute(sessionRuntime, "OpenSessionsCurrentCount"));
									putField(sessObj, SESSION_MAX_COUNT, safeIntAttribute(sessionRuntime, "OpenSessionsHighCount"));
									putField(sessObj, SESSION_TOTAL_COUNT, safeIntAttribute(sessionRuntime, "SessionsOpenedTotalCount"));
									putField(sessObj, SESSION_SERVLET_COUNT, safeIntAttribute(comp, "ServletsCurrentCount"));
									sessionArray.put(sessObj);
								}
							}
						}
					}
					catch(Exception ignored)
					{
					}
					if(sessionArray.length() > 0)
						result.put(SESSION, sessionArray);

					break;
				case "jms":
					Object serverRuntimesForJmsObj = safeAttribute(domainRuntimeService, "ServerRuntimes");
					Object[] serverRuntimesForJms = (serverRuntimesForJmsObj instanceof Object[]) ? (Object[]) serverRuntimesForJmsObj : null;
					if(serverRuntimesForJms == null || serverRuntimesForJms.length == 0)
						break;
					ObjectName serverRuntimeForJms = (ObjectName) serverRuntimesForJms[0];
					JSONArray jmsServerArray = new JSONArray();
					JSONArray jmsConnectionArray = new JSONArray();

					try
					{
						ObjectName jmsRuntime = (ObjectName) safeAttribute(serverRuntimeForJms, "JMSRuntime");
						if(jmsRuntime != null)
						{
							ObjectName[] jmsServers = (ObjectName[]) safeAttribute(jmsRuntime, "JMSServers");
							if(jmsServers != null)
							{
								for(ObjectName jmsServer : jmsServers)
								{
									JSONObject jmsObj = new JSONObject();
									putField(jmsObj, JMSSERVER, escapeJson(safeStringAttribute(jmsServer, "Name")));
									// A Destinations value that is not an array counts as zero
									// destinations.
									Object destsObj = safeAttribute(jmsServer, "Destinations");
									Object[] dests = (destsObj instanceof Object[]) ? (Object[]) destsObj : null;
									putField(jmsObj, JMSSERVER_TOTAL_COUNT, (dests != null) ? dests.length : 0);
									jmsServerArray.put(jmsObj);
								}
							}
						}
						// Connection factories are matched by a Location equal to the server
						// runtime's name; if that read fails, "N/A" is inserted into the pattern
						// instead.
						Set<ObjectName> connFactories = connection
								.queryNames(
										new ObjectName("com.bea:Type=JMSConnectionFactoryRuntime,Location=" + safeStringAttribute(serverRuntimeForJms, "Name") + ",*"),
										null
								);
						for(ObjectName connFactory : connFactories)
						{
							JSONObject connObj = new JSONObject();
							putField(connObj, JMSCONNECTION, escapeJson(safeStringAttribute(connFactory, "Name")));
							putField(connObj, JMSCONNECTION_CURRENT_COUNT, safeIntAttribute(connFactory, "ConnectionsCurrentCount"));
							putField(connObj, JMSCONNECTION_TOTAL_COUNT, safeIntAttribute(connFactory, "ConnectionsHighCount"));
							jmsConnectionArray.put(connObj);
						}
					}
					catch(Exception ignored)
					{
					}
					if(jmsServerArray.length() > 0)
						result.put(JMSSERVER, jmsServerArray);
					if(jmsConnectionArray.length() > 0)
						result.put(JMSCONNECTION, jmsConnectionArray);

					break;

				default:
					// The error key holds a plain string, unlike the errors array that
					// initConnection prints.
					result.put("error", "Unsupported plugin type: " + pluginType);
			}
		}
		catch(Exception e) {}
		finally
		{
			try
			{
				if (connector != null)
					connector.close();
			}
			catch (Exception ignored) {}
		}
		// A plugin type with no readable data prints an empty object with no status field.
		System.out.println(result.toString(2));
	}

	/**
	 * Opens the JMX connection to the domain runtime MBean server over t3. It stores the result in
	 * the static connector and connection fields that every helper reads. With exitOnFailure, a
	 * failure does not return to the caller: it prints a fail status with an error code and ends
	 * the JVM with exit code 0, so callers only continue after a successful connect. Without it, a
	 * failure throws an IOException instead.
	 */
	public static void initConnection(String ipAddress, String port, String username, String password, boolean exitOnFailure) throws IOException
	{
		// Sets a JVM-wide property as well as the environment entry below, so the WebLogic JMX
		// protocol provider can be found for the t3 URL.
		System.setProperty("javax.management.remote.protocol.provider.pkgs", "weblogic.management.remote");

		String protocol = "t3";
		String jndi = "/jndi/";
		String serviceName = "weblogic.management.mbeanservers.domainruntime";
		JMXServiceURL url = null;
		try
		{
			// A non-numeric port leaves url null; connect then fails, and the error is reported
			// through the general catch as "connection failed".
			url = new JMXServiceURL(protocol, ipAddress, Integer.parseInt(port), jndi + serviceName);
		}
		catch(Exception ignored)
		{
		}

		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
		// These timeouts are in milliseconds, 30 seconds each, and match the overall wait on the
		// future below.
		env.put("weblogic.jndi.connectTimeout", "30000");
		env.put("weblogic.jndi.responseReadTimeout", "30000");

		// The connect runs on a separate thread so that future.get can bound the total wait at 30
		// seconds, even if the library's own timeouts do not apply.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<JMXConnector> future = null;
		try
		{
			final JMXServiceURL finalUrl = url;
			future = executor.submit(() -> JMXConnectorFactory.connect(finalUrl, env));
			connector = future.get(30, TimeUnit.SECONDS);
			connection = connector.getMBeanServerConnection();
		}
		catch (TimeoutException e)
		{
			// Only future.get throws TimeoutException, so future is non-null here; cancel(true)
			// interrupts the blocked connect thread.
			future.cancel(true);
			if (!exitOnFailure)
				throw new IOException("connection timeout", e);
			JSONObject errorObj = new JSONObject()
					.put("error.code", "MD004")
					.put("message", "connection timeout");
			JSONArray errorsArr = new JSONArray().put(errorObj);
			JSONObject errorRoot = new JSONObject()
					.put("errors", errorsArr)
					.put("status", "fail");
			System.out.println(errorRoot.toString(2));
			System.exit(0);
		}
		catch (Exception e)
		{
			if (!exitOnFailure)
				throw new IOException("connection failed", e);
			// future.get wraps the connect failure in an ExecutionException, so getCause gives the
			// exception that the connect itself threw.
			Throwable cause = e.getCause();
			String errorCode, errorMessage;
			// A SecurityException cause, or a cause message containing "authentication" in any
			// case, is reported as invalid credentials; everything else is a generic connection
			// failure.
			if(cause instanceof SecurityException || (cause != null && cause.getMessage() != null && cause.getMessage().toLowerCase().contains("authentication")))
			{
				errorCode = "MD003";
				errorMessage = "Invalid credentials";
			}
			else
			{
				errorCode = "MD047";
				errorMessage = "connection failed";
			}
			JSONObject errorObj = new JSONObject()
					.put("error.code", errorCode)
					.put("message", errorMessage);
			JSONArray errorsArr = new JSONArray().put(errorObj);
			JSONObject errorRoot = new JSONObject()
					.put("errors", errorsArr)
					.put("status", "fail");
			System.out.println(errorRoot.toString(2));
			System.exit(0);
		}
		finally
		{
			// Stops the worker thread, so a connect thread left over after a timeout does not keep
			// the executor alive.
			executor.shutdownNow();
		}
	}

	public static void main(String[] args)
	{
		JSONObject result = new JSONObject();
		result.put("status", "fail");
		// Exactly one argument is required: a Base64-encoded JSON request.
		if (args.length != 1)
		{
			System.out.println(result.toString(2));
			return;
		}
		try
		{
			String base64Payload = args[0];
			byte[] decodedBytes = Base64.getDecoder().decode(base64Payload);
			// The decoded bytes are turned into text with the platform default charset.
			String jsonString = new String(decodedBytes);
			JSONObject request = new JSONObject(jsonString);
			// A missing or wrongly typed key throws JSONException, which the catch below turns
			// into a bare fail status.
			String eventType = request.getString("event.type");
			String ipAddress = request.getString("ip");
			// The port is read as an integer and turned back into text, because initConnection
			// parses it again.
			String port = String.valueOf(request.getInt("port"));
			switch (eventType)
			{
				case "discovery":
					String encodedProfiles = request.getString("profiles");
					// The profiles value is itself Base64-encoded JSON array text, decoded
					// separately from the outer payload.
					String decodedProfilesJson = new String(Base64.getDecoder().decode(encodedProfiles));
					JSONArray profilesJson = new JSONArray(decodedProfilesJson);
					WebLogicServer.discover(ipAddress, port, profilesJson);
					break;
				case "metric.poll":
					String pluginType = request.getString("plugin.type");
					String username = request.getString("username");
					String password = request.getString("password");
					WebLogicServer.poll(ipAddress, port, username, password, pluginType);
					break;
				// An unknown event type prints nothing at all.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// Exceptions from decoding, parsing or the called methods end here; a System.exit
			// inside initConnection never reaches this catch.
			System.out.println(result.toString(2));
		}
	}



//*********************************** Utility methods *********************************
	private static Object safeAttribute(ObjectName on, String attr)
	{
		// Returns null for a null name or any failed read, so callers must null-check results or
		// handle a ClassCastException from their own casts.
		if(on == null) return null;
		try
		{
			return connection.getAttribute(on, attr);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Unlike the long and double helpers, this one returns 0 on failure; putField keeps 0, so
	 * unreadable int metrics appear as 0 instead of being omitted.
	 */
	private static Integer safeIntAttribute(ObjectName on, String attr)
	{
		if(on == null) return 0;
		try
		{
			Object val = connection.getAttribute(on, attr);
			return (val instanceof Number) ? ((Number) val).intValue() : 0;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	private static Long safeLongAttribute(ObjectName on, String attr)
	{
		// -1 is the failure value, and putField drops it, so the matching key is omitted.
		if(on == null) return -1L;
		try
		{
			Object val = connection.getAttribute(on, attr);
			return (val instanceof Number) ? ((Number) val).longValue() : -1L;
		}
		catch(Exception e)
		{
			return -1L;
		}
	}

	private static Double safeDoubleAttribute(ObjectName on, String attr)
	{
		// The -1.0 failure value is dropped by putField, and callers also check it before scaling.
		if(on == null) return -1.0;
		try
		{
			Object val = connection.getAttribute(on, attr);
			return (val instanceof Number) ? ((Number) val).doubleValue() : -1.0;
		}
		catch(Exception e)
		{
			return -1.0;
		}
	}

	private static String safeStringAttribute(ObjectName on, String attr)
	{
		// "N/A" is the failure value; escapeJson passes it through unchanged and putField drops
		// it.
		if(on == null) return "N/A";
		try
		{
			Object val = connection.getAttribute(on, attr);
			return (val != null) ? val.toString() : "N/A";
		}
		catch(Exception e)
		{
			return "N/A";
		}
	}

	private static CompositeData safeCompositeDataAttribute(ObjectName on, String attr)
	{
		if(on == null) return null;
		try
		{
			Object val = connection.getAttribute(on, attr);
			// Only a CompositeData value is returned; any other type is treated as a failed read.
			return (val instanceof CompositeData) ? (CompositeData) val : null;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	private static String escapeJson(String value)
	{
		// Null and "N/A" both come back as "N/A", so putField drops them; otherwise a backslash is
		// added before each double quote, and each newline becomes a backslash followed by n.
		return (value == null || value.equals("N/A")) ? "N/A" : value.replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static void putField(JSONObject json, String key, Object value)
	{
		if(value == null)
			return;
		// Any Number whose double value is exactly -1, or NaN, is discarded, together with the
		// string "N/A"; zero is kept, so putField(obj, k, -1L) writes nothing while putField(obj,
		// k, 0) writes 0.
		boolean discard = false;
		if(value instanceof Number)
		{
			double d = ((Number) value).doubleValue();
			if(d == -1.0 || Double.isNaN(d))
				discard = true;
		}
		else if(value instanceof String)
		{
			if("N/A".equals(value))
				discard = true;
		}
		if(!discard)
		{
			json.put(key, value);
		}
	}
}
