// Stand-in for the CRM sync server, which cannot be had here: a small program of its own (JDK only)
// that does the server's side of the protocol SyncService speaks, worked out from SyncService.
// It reads SYNCDATA, refuses wrong credentials, keeps the clients' variations in its journal and
// answers with the tables' metadata and the journal's entries after the client's last one.
//   java stubs/syncserver/SyncServer.java <port> <data file>
package syncserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncServer
{
	// One variation: the table it changes, I/U/D and its column values (P1, P2, ...)
	static class Entry
	{
		int id;
		Element md;
		String stt;
		Map<String, String> values = new LinkedHashMap<String, String>();
	}

	private final String user, password, dom;
	private final List<Element> tables = new ArrayList<Element>();
	private final List<Entry> journal = new ArrayList<Entry>();
	private HttpServer http;
	public int requests = 0;

	// The data file: <server user password dom> with <md table dbcodes pk types dna/> and first rows <do ss_dna ss_stt P1.../>
	public SyncServer(File data) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		user = root.getAttribute("user");
		password = root.getAttribute("password");
		dom = root.getAttribute("dom");
		NodeList mds = root.getElementsByTagName("md");
		for (int i = 0; i < mds.getLength(); i++)
			tables.add((Element)mds.item(i));
		NodeList dos = root.getElementsByTagName("do");
		for (int i = 0; i < dos.getLength(); i++)
			addVariation((Element)dos.item(i));
	}

	// The table that a document's dna or a class names: its name, its name after the schema, or either in quotes
	Element tableOf(String name)
	{
		for (Element md : tables)
		{
			String t = md.getAttribute("table");
			String s = t.substring(t.indexOf('.') + 1);
			if (name.equals(t) || name.equals(s) || name.contains("\"" + t + "\"") || name.contains("\"" + s + "\""))
				return md;
		}
		return null;
	}

	synchronized void addVariation(Element el)
	{
		Entry e = new Entry();
		e.md = tableOf(el.getAttribute("ss_dna"));
		if (e.md == null)
			return;
		e.id = journal.size() + 1;
		e.stt = el.getAttribute("ss_stt");
		NamedNodeMap atts = el.getAttributes();
		for (int i = 0; i < atts.getLength(); i++)
		{
			String n = atts.item(i).getNodeName();
			if (n.matches("P[0-9]+"))
				e.values.put(n, atts.item(i).getNodeValue());
		}
		journal.add(e);
	}

	static String enc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public synchronized String answer(String syncData) throws Exception
	{
		long start = System.currentTimeMillis();
		requests++;
		Element ss = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(syncData.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		if (!ss.getAttribute("username").equals(user) || !ss.getAttribute("password").equals(password))
			return "<ss error=\"" + enc("Invalid user name or password") + "\"/>";

		int from = ss.getAttribute("from").length() > 0 ? Integer.parseInt(ss.getAttribute("from")) : 0;
		int max = ss.getAttribute("max").length() > 0 ? Integer.parseInt(ss.getAttribute("max")) : 0;
		List<Entry> send = new ArrayList<Entry>();
		for (Node n = ss.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeName().equals("do"))
				addVariation((Element)n);
			else if (n.getNodeName().equals("rs"))
			{
				// a class asked again: its entries from the start
				Element md = tableOf(((Element)n).getAttribute("cls"));
				for (Entry e : journal)
					if (e.md == md && e.id <= from)
						send.add(e);
			}
		}
		int resent = send.size(), pending = 0, maxid = from;
		for (Entry e : journal)
		{
			if (e.id <= from)
				continue;
			pending++;
			if (max == 0 || pending <= max)
			{
				send.add(e);
				maxid = e.id;
			}
		}

		StringBuilder out = new StringBuilder("<ss maxid=\"" + maxid + "\" dom=\"" + enc(dom) + "\" lastdoc=\"" + (maxid > 0 ? maxid : "") + "\"");
		if (max > 0 && pending > max)
			out.append(" completed=\"no\"");
		if (ss.getAttribute("precount").equals("1"))
			out.append(" total=\"" + (resent + pending) + "\"");
		out.append(" elapsedMS=\"" + (System.currentTimeMillis() - start) + "\">");
		for (Element md : tables)
			out.append("<md table=\"" + enc(md.getAttribute("table")) + "\" dbcodes=\"" + enc(md.getAttribute("dbcodes")) + "\" pk=\"" + enc(md.getAttribute("pk"))
				+ "\" types=\"" + enc(md.getAttribute("types")) + "\" dna=\"" + enc(md.getAttribute("dna")) + "\"/>");
		for (Entry e : send)
		{
			out.append("<do ss_id=\"" + e.id + "\" ss_dna=\"" + enc(e.md.getAttribute("table")) + "\" ss_stt=\"" + e.stt + "\"");
			for (Map.Entry<String, String> v : e.values.entrySet())
				out.append(" " + v.getKey() + "=\"" + enc(v.getValue()) + "\"");
			out.append("/>");
		}
		return out.append("</ss>").toString();
	}

	// Serves POSTs of form fields; SYNCDATA holds the request
	public int start(int port) throws Exception
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", ex -> {
			String syncData = "";
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals("SYNCDATA"))
					syncData = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
			byte[] body;
			int status = 200;
			try
			{
				body = answer(syncData).getBytes(StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				status = 400;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
		http.start();
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		int port = new SyncServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("Sync server on http://127.0.0.1:" + port + "/");
	}
}
