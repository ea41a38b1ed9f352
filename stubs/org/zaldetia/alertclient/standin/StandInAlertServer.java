/*
 * Stand-in for the alert server, for runs and tests on this machine only (the real server cannot be
 * had). A plain HTTP server on 127.0.0.1 (com.sun.net.httpserver, no TLS) that speaks the client's
 * protocol: it parses each multipart post and its framed msg, records it, and answers from its own
 * state and from the files in its data folder:
 *   options.xml       the options document (action 3); ${SERVER_URL} in it becomes getUrl()
 *   status-types.xml  the status types document (action 2)
 *   server.properties accept   = * (every device) or device ids separated by commas (action 1)
 *                     services = the five enabled-service flags of the server check reply
 * Run alone: java org.zaldetia.alertclient.standin.StandInAlertServer <port> <data folder>; each
 * request is printed, and each line typed is queued as a command for the next pull.
 */
package org.zaldetia.alertclient.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInAlertServer
{
	public static final String URL_PLACEHOLDER = "${SERVER_URL}";
	public static final String REFUSED = "REFUSED by stand-in server";

	private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final HttpServer server;
	private final File dataDir;
	private PrintStream log;

	private final List<Request> requests = new ArrayList<Request>();
	private final List<String> commands = new ArrayList<String>();
	// Amber end time (epoch ms) by device id
	private final Map<String, Long> amberEnds = new HashMap<String, Long>();

	private volatile boolean refusing;
	private volatile Set<String> acceptedDevices; // null accepts every device
	private volatile boolean[] enabledServices;

	/**
	 * Binds 127.0.0.1:port (0 = any free port) and reads server.properties from the data folder.
	 */
	public StandInAlertServer(int port, File dataDir) throws IOException
	{
		this.dataDir = dataDir;

		Properties config = new Properties();
		File configFile = new File(dataDir, "server.properties");
		if (configFile.exists())
		{
			try (InputStream in = new FileInputStream(configFile))
			{
				config.load(in);
			}
		}

		String accept = config.getProperty("accept", "*").trim();
		if (accept.equals("*"))
			acceptAll();
		else
			acceptOnly(accept.split("\\s*,\\s*"));

		String[] flags = config.getProperty("services", "true,true,true,true,false").trim().split("\\s*,\\s*");
		boolean[] services = new boolean[flags.length];
		for (int i = 0; i < flags.length; i++)
			services[i] = Boolean.parseBoolean(flags[i]);
		setEnabledServices(services);


		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/**
	 * The server path the app should use; the app derives <dir>/medit from it.
	 */
	public String getUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/callback/dweb2";
	}

	/**
	 * While set, actions 0, 4, 6 and 10 are answered with REFUSED instead of OK.
	 */
	public void setRefusing(boolean refusing)
	{
		this.refusing = refusing;
	}

	public void acceptAll()
	{
		acceptedDevices = null;
	}

	/**
	 * Server checks from any other device id are answered ACC_FAIL.
	 */
	public void acceptOnly(String... deviceIds)
	{
		acceptedDevices = new HashSet<String>(Arrays.asList(deviceIds));
	}

	public void setEnabledServices(boolean... flags)
	{
		enabledServices = flags.clone();
	}

	/**
	 * Queues a command line (e.g. "TAP:1:") for the next pull.
	 */
	public void queueCommand(String command)
	{
		synchronized (commands)
		{
			commands.add(command);
		}
	}

	/**
	 * A copy of every request recorded so far, oldest first.
	 */
	public List<Request> requests()
	{
		synchronized (requests)
		{
			return new ArrayList<Request>(requests);
		}
	}

	/**
	 * The recorded requests whose msg has the given message type.
	 */
	public List<Request> requests(int messageType)
	{
		List<Request> result = new ArrayList<Request>();
		for (Request request : requests())
		{
			if (request.messageType == messageType)
				result.add(request);
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		int code = 200;
		String reply;
		Request request = null;

		try
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			request = new Request(exchange.getRequestURI().getPath(), body, exchange.getRequestHeaders().getFirst("Content-Type"));
			reply = answer(request);
			if (reply == null)
			{
				code = 400;
				reply = "Unknown action";
			}
		}
		catch (Exception e)
		{
			code = (request == null) ? 400 : 500;
			reply = "Stand-in server error: " + e;
		}

		if (request != null)
		{
			request.reply = reply;
			synchronized (requests)
			{
				requests.add(request);
			}
		}

		if (log != null)
			log.println((request != null ? request.toString() : exchange.getRequestURI().toString()) + "\n  -> " + code + " " + reply.replace("\n", "\\n"));

		byte[] data = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);

		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
	}

	/**
	 * The reply body for a request, or null for an unknown action.
	 */
	private String answer(Request request) throws IOException
	{
		switch (request.action)
		{
			case 1: // server check
				Set<String> accepted = acceptedDevices;
				if (accepted != null && !accepted.contains(request.deviceId))
					return "ACC_FAIL";

				StringBuilder flags = new StringBuilder();
				for (boolean flag : enabledServices)
					flags.append(flags.length() > 0 ? "," : "").append(flag);

				// The second line is not read by the client
				return "OK\n1\n" + flags + "\n";

			case 2: // status types
				return readData("status-types.xml");

			case 3: // options, pointing the app back at this server
				return readData("options.xml").replace(URL_PLACEHOLDER, getUrl());

			case 5: // amber sync: ms remaining of the device's amber, 0 when none
				synchronized (amberEnds)
				{
					Long amberEnd = amberEnds.get(request.deviceId);
					return Long.toString(amberEnd == null ? 0 : Math.max(0, amberEnd - System.currentTimeMillis()));
				}

			case 0: // every message
			case 4: // SMS port
			case 6: // diagnostics
			case 10: // test
				if (refusing)
					return REFUSED;

				if (request.messageType == 3)
					recordAlert(request);

				if (request.action == 0 && request.isPull())
					return pullReply();

				return "OK";

			default:
				return null;
		}
	}

	/**
	 * Keeps the amber end from an alert's first detail group [alertType:duration minutes]: amber
	 * (1) and delay (2) set it, red (0), cancel (3) and the sensor alerts, sent as red (4, 5),
	 * clear it.
	 */
	private void recordAlert(Request request)
	{
		String[] alert = request.detail.get(0).split(":");
		int type = Integer.parseInt(alert[0]);
		int duration = Integer.parseInt(alert[1]);

		synchronized (amberEnds)
		{
			if (type == 1 || type == 2)
				amberEnds.put(request.deviceId, System.currentTimeMillis() + duration * 60000L);
			else
				amberEnds.remove(request.deviceId);
		}
	}

	/**
	 * OK, followed by the queued commands (which are then removed) when there are any.
	 */
	private String pullReply()
	{
		synchronized (commands)
		{
			if (commands.isEmpty())
				return "OK";

			StringBuilder reply = new StringBuilder("OK\n[MESSAGES]\n");
			for (String command : commands)
				reply.append(command).append('\n');
			commands.clear();
			return reply.toString();
		}
	}

	/**
	 * A data file's text, trimmed: the client's XML decoders accept nothing after the root element.
	 */
	private String readData(String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8).trim();
	}

	/**
	 * One request as the server received it.
	 */
	public static class Request
	{
		public final long time = System.currentTimeMillis();
		public final String path;
		// Form fields (UTF-8 text) and file parts, in body order
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final Map<String, FilePart> files = new LinkedHashMap<String, FilePart>();
		// -1 when the field is missing
		public final int action;
		// From msg: -1, null and empty when there is no msg
		public final int messageType;
		public final String softwareVersion;
		public final List<String> detail;
		// From msg, or else the id field
		public final String deviceId;
		volatile String reply;

		Request(String path, byte[] body, String contentType)
		{
			this.path = path;
			parseMultipart(body, contentType);

			action = fields.containsKey("action") ? Integer.parseInt(fields.get("action").trim()) : -1;

			String msg = fields.get("msg");
			if (msg != null)
			{
				// [ACP][swver][deviceId][userInfo][msgType]<detail groups>[/ACP]
				List<String> groups = new ArrayList<String>();
				int end = -1;
				int start;
				while ((start = msg.indexOf('[', end + 1)) != -1 && (end = msg.indexOf(']', start)) != -1)
					groups.add(msg.substring(start + 1, end));

				if (groups.size() < 6 || !groups.get(0).equals("ACP") || !groups.get(groups.size() - 1).equals("/ACP"))
					throw new IllegalArgumentException("Badly framed msg: " + msg);

				softwareVersion = groups.get(1);
				deviceId = groups.get(2);
				messageType = Integer.parseInt(groups.get(4));
				detail = Collections.unmodifiableList(groups.subList(5, groups.size() - 1));
			}
			else
			{
				softwareVersion = null;
				deviceId = fields.get("id");
				messageType = -1;
				detail = Collections.emptyList();
			}
		}

		/**
		 * Splits a multipart/form-data body: --B then, per part, CRLF headers CRLF CRLF content
		 * CRLF --B, ending with --.
		 */
		private void parseMultipart(byte[] body, String contentType)
		{
			if (body.length == 0)
				return;

			int at = (contentType == null) ? -1 : contentType.indexOf("boundary=");
			if (at == -1)
				throw new IllegalArgumentException("Not a multipart body: " + contentType);

			String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
			// ISO-8859-1 keeps one char per byte, so file bytes come back unchanged
			String text = new String(body, StandardCharsets.ISO_8859_1);

			if (!text.startsWith(boundary))
				throw new IllegalArgumentException("Body does not start with the boundary");

			int pos = boundary.length();
			while (!text.startsWith("--", pos))
			{
				int headersEnd = text.indexOf("\r\n\r\n", pos);
				int contentEnd = text.indexOf("\r\n" + boundary, headersEnd + 4);
				if (!text.startsWith("\r\n", pos) || headersEnd == -1 || contentEnd == -1)
					throw new IllegalArgumentException("Badly formed part at " + pos);

				String name = null;
				String filename = null;
				String partType = null;
				for (String header : text.substring(pos + 2, headersEnd).split("\r\n"))
				{
					int colon = header.indexOf(':');
					String key = header.substring(0, colon).trim().toLowerCase();
					String value = header.substring(colon + 1).trim();

					if (key.equals("content-disposition"))
					{
						Matcher matcher = NAME.matcher(value);
						name = matcher.find() ? matcher.group(1) : null;
						matcher = FILENAME.matcher(value);
						filename = matcher.find() ? matcher.group(1) : null;
					}
					else if (key.equals("content-type"))
					{
						partType = value;
					}
				}

				byte[] content = text.substring(headersEnd + 4, contentEnd).getBytes(StandardCharsets.ISO_8859_1);
				if (filename != null)
					files.put(name, new FilePart(filename, partType, content));
				else
					fields.put(name, new String(content, StandardCharsets.UTF_8));

				pos = contentEnd + 2 + boundary.length();
			}
		}

		public String field(String name)
		{
			return fields.get(name);
		}

		public boolean isPull()
		{
			return "true".equals(fields.get("pull"));
		}

		/**
		 * The body the server answered with.
		 */
		public String getReply()
		{
			return reply;
		}

		public String toString()
		{
			Map<String, String> shown = new LinkedHashMap<String, String>(fields);
			shown.remove("msg");
			return "action=" + action + " type=" + messageType + " device=" + deviceId + " detail=" + detail
				+ " fields=" + shown + (files.isEmpty() ? "" : " files=" + files);
		}
	}

	/**
	 * A file part of a request (e.g. fileitem0).
	 */
	public static class FilePart
	{
		public final String filename;
		public final String contentType;
		public final byte[] content;

		FilePart(String filename, String contentType, byte[] content)
		{
			this.filename = filename;
			this.contentType = contentType;
			this.content = content;
		}

		public String toString()
		{
			return filename + " (" + contentType + ", " + content.length + " bytes)";
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File((args.length > 1) ? args[1] : "stubs/data");

		StandInAlertServer standIn = new StandInAlertServer(port, dataDir);
		standIn.log = System.out;
		standIn.start();
		System.out.println("Stand-in alert server at " + standIn.getUrl() + " (data " + dataDir.getAbsolutePath() + ")");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
		{
			if (line.trim().length() > 0)
			{
				standIn.queueCommand(line.trim());
				System.out.println("Queued for the next pull: " + line.trim());
			}
		}
	}
}
