/*
 * Holds a project as an in-memory DOM tied to one file path. The constructor starts an empty
 * document, load parses the file, and save writes the current document back over that same path as
 * indented UTF-8 XML. Helpers store file references relative to the project folder where possible.
 * They store WiFi channels as hex UIDs, which getWiFiChannel turns back into channels through the
 * supplied fixture factory.
 */
package com.lb.ltdrawer;

import com.lb.fixture.wifi.WiFiChannel;
import com.lb.fixture.wifi.WiFiFixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLProject {
	
	private Path projectFilePath;
	/**
	 * Called with a fixture UID and name to get the fixture whose channel a saved reference names.
	 */
	private BiFunction<Integer,String,WiFiFixture> wifiFixtureFactory;
	private DocumentBuilder db;
	private Document dom;
	
	public XMLProject(Path projectFilePath, BiFunction<Integer,String,WiFiFixture> wifiFixtureFactory) throws ParserConfigurationException {
		this.projectFilePath = projectFilePath;
		this.wifiFixtureFactory = wifiFixtureFactory;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// project files carry no DOCTYPE; refuse one to keep external entities out
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		db = dbf.newDocumentBuilder();
		dom = db.newDocument();
	}
	
	public static XMLProject load(Path projectFilePath, BiFunction<Integer,String,WiFiFixture> suitFactory) 
			throws ParserConfigurationException, SAXException, IOException
	{
		XMLProject proj = new XMLProject(projectFilePath, suitFactory);
		// The same builder, with DOCTYPEs refused, parses the file and replaces the empty
		// document.
		proj.dom = proj.db.parse(projectFilePath.toFile());
		return proj;
	}
	
	public void save() throws TransformerConfigurationException, TransformerException {
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		tr.setOutputProperty(OutputKeys.METHOD, "xml");
		tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Sets four-space indentation for the JDK's default transformer; the write overwrites the
		// project file.
		tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		tr.transform(new DOMSource(dom), new StreamResult(projectFilePath.toFile()));
	}
	
	public Document getDocument() {
		return dom;
	}
	
	public void setFileAttributes(Element e, File file) {
		Path proj_folder = projectFilePath.getParent();
		Path path = (file==null ? null : Paths.get(file.getAbsolutePath()));
		if(path != null) {
			if(proj_folder != null) {
				try {
					// Example: project /show/p.xml and file /show/audio/a.wav give "audio/a.wav"
					// with relative true.
					e.setAttribute("file", proj_folder.relativize(path).toString());
					e.setAttribute("relative", "true");
				} catch(IllegalArgumentException iae) { // trying to relativize a path that is from different file system root
					e.setAttribute("file", path.toAbsolutePath().toString());
					e.setAttribute("relative", "false");
				}
			} else {
				e.setAttribute("file", path.toAbsolutePath().toString());
				e.setAttribute("relative", "false");
			}
		} else {
			// An empty file attribute is read back by getFile as null.
			e.setAttribute("file", "");
			e.setAttribute("relative", "false");
		}
	}
	
	public void setWiFiChannelAttributes(Element e, WiFiChannel channel) {
		if(channel != null) {
			e.setAttribute("wifi_name", channel.getFixture().nameProperty().get());
			// toHexString writes the bits unsigned, e.g. -1 becomes "ffffffff", which
			// parseUnsignedInt in getWiFiChannel turns back into -1.
			e.setAttribute("wifi_uid", Integer.toHexString(channel.getFixture().getUID()));
			e.setAttribute("channel_uid", Integer.toHexString(channel.getUID()));
		} else {
			e.setAttribute("wifi_name", "");
			e.setAttribute("wifi_uid", "");
			e.setAttribute("channel_uid", "");
		}
	}
	
	public File getFile(Element e) {
		if(e.getAttribute("file").isEmpty()) return null;
		Path proj_folder = projectFilePath.getParent();
		Path path = Paths.get(e.getAttribute("file"));
		// Anything other than "true" in any case reads as absolute; a relative path also needs the
		// project path to have a parent.
		if(proj_folder != null && Boolean.parseBoolean(e.getAttribute("relative"))) {
			return proj_folder.resolve(path).toFile();
		} else 
			return path.toFile();
	}
	
	public WiFiChannel getWiFiChannel(Element e) {
		String name = e.getAttribute("wifi_name");
		String wifi_uid = e.getAttribute("wifi_uid");
		String channel_uid = e.getAttribute("channel_uid");
		// A missing or malformed UID, including an empty channel_uid, gives null instead of an
		// exception.
		if(wifi_uid.isEmpty()) return null;
		try {
			int uid = Integer.parseUnsignedInt(wifi_uid, 16);
			WiFiFixture fixture = wifiFixtureFactory.apply(uid, name);
			return fixture.getChannelByUID(Integer.parseUnsignedInt(channel_uid, 16));
		} catch (NumberFormatException nfe) {
			return null;
		}
	}
}
