/*
 * Builds and reads namespaced XOM elements for SOAP messages: the constructor fixes the element's
 * namespace and prefix, addProperty appends text children in that namespace with the prefix joined
 * to their names, and the lookup methods read those children back.
 */
package com.calnetra;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;

public class SoapElement extends Element {

	protected String nsAlias;

	public SoapElement(String ns, String localName, String nsAlias) {
		super(localName);
		this.nsAlias = nsAlias;
		if(ns != null && ns != "")
			this.setNamespaceURI(ns);
		this.setNamespacePrefix(nsAlias);
	}
	
	public SoapElement(String ns, String localName) {
		this(ns, localName, null);
	}
	
	private String getNameWithAlias(String name) {
		return nsAlias != null ? nsAlias + ":" + name : name;
	}
	
	public void addProperty(String name, String value) {
		// The child gets the alias prefix in its name, e.g. alias "x" and name "Total" give
		// "x:Total", and it uses this element's namespace URI.
		Element x = new Element(getNameWithAlias(name), this.getNamespaceURI()); 
		x.appendChild(value);
		this.appendChild(x);
	}
	
	public String getProperty(String name) {
		// Looks up by local name in a fixed namespace, not in this element's own namespace, so it
		// takes the bare name "Total"; returns null when no such child exists.
		Element element = this.getFirstChildElement(name, "http://www.apis-it.hr/fin/2012/types/f73");
		if(element == null)
			return null;
		
		return element.getValue();
	}
	
	public void addSoapElement(SoapElement e) {
		this.appendChild(e);
	}
	
	public boolean hasProperty(String name) {
		for(int i = 0; i < this.getChildCount(); i++) {
			Node node = this.getChild(i);
			if(node instanceof Element) {
				// Compares qualified names, so unlike getProperty the caller must include the
				// alias prefix, e.g. "x:Total".
				if(((Element)node).getQualifiedName().equals(name))
					return true;
			}
		}
		
		return false;
	}
	
	public void addAttribute(String name, String value) {
		this.addAttribute(new Attribute(name, value));
	}
}
