/*
 * Builds a compile request from XML text. parse reads a DOM, requires a <compile> root and a
 * <resources> element, and keeps each default that the XML leaves out. It searches the whole tree
 * for options, so <compiler> counts wherever it sits below the root.
 */
package org.calvorio.clsi.protocol;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A CLSI compile request: the compiler, the output format, the root resource and the resources,
 * each given as its text or as a URL to download it from.
 */
public class ClsiServiceCompileRequest {
	/**
	 * Defaults used when the request names no compiler, no output format or no root-resource-path
	 * attribute.
	 */
	private String compiler = "pdflatex";
	private String outputFormat = "pdf";
	private String rootResourcePath = "main.tex";
	private List<Resource> resources = new ArrayList<Resource>();
	
	public static ClsiServiceCompileRequest parse(String xml) throws ClsiServiceFormatException {
		Document doc;
		try {
			// Any parser failure, from malformed text or from parser setup, is wrapped with its
			// message, so callers only ever see ClsiServiceFormatException.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch(Exception e) {
			throw new ClsiServiceFormatException("The request is not XML: " + e.getMessage());
		}
		Element root = doc.getDocumentElement();
		if(!root.getTagName().equals("compile")) {
			throw new ClsiServiceFormatException("The request's root is <" + root.getTagName() + ">, not <compile>.");
		}
		
		ClsiServiceCompileRequest request = new ClsiServiceCompileRequest();
		request.compiler = text(root, "compiler", request.compiler);
		request.outputFormat = text(root, "output-format", request.outputFormat);
		
		// getElementsByTagName searches every descendant, so the first <resources> anywhere below
		// the root is used and any later one is ignored.
		NodeList resourcesList = root.getElementsByTagName("resources");
		if(resourcesList.getLength() == 0) {
			throw new ClsiServiceFormatException("The request has no <resources>.");
		}
		Element resources = (Element)resourcesList.item(0);
		if(resources.hasAttribute("root-resource-path")) {
			request.rootResourcePath = resources.getAttribute("root-resource-path");
		}
		NodeList items = resources.getElementsByTagName("resource");
		for(int i = 0; i < items.getLength(); i++) {
			Element item = (Element)items.item(i);
			// getAttribute gives an empty string for a missing attribute, so a resource without a
			// path and one with path="" are both refused.
			if(item.getAttribute("path").equals("")) {
				throw new ClsiServiceFormatException("A resource has no path.");
			}
			// A url attribute that is present but empty is kept as "", not null; the text content
			// is stored either way and is "" for an empty element.
			String url = item.hasAttribute("url") ? item.getAttribute("url") : null;
			request.resources.add(new Resource(item.getAttribute("path"), item.getTextContent(), url));
		}
		return request;
	}
	
	// The text of the first element of that name, or the default when there is none
	private static String text(Element root, String name, String defaultValue) {
		NodeList list = root.getElementsByTagName(name);
		// The text is trimmed, so <compiler> latex </compiler> gives "latex"; an empty element
		// gives "" rather than the default.
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : defaultValue;
	}
	
	public String getCompiler() {
		return compiler;
	}
	public String getOutputFormat() {
		return outputFormat;
	}
	public String getRootResourcePath() {
		return rootResourcePath;
	}
	public List<Resource> getResources() {
		return resources;
	}
	
	public static class Resource {
		private String path;
		/**
		 * The resource's text; used when url is null.
		 */
		private String content;
		private String url;
		
		public Resource(String path, String content, String url) {
			this.path = path;
			this.content = content;
			this.url = url;
		}
		
		public String getPath() {
			return path;
		}
		public String getContent() {
			return content;
		}
		public String getUrl() {
			return url;
		}
	}
}
