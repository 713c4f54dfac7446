package velsavo.intchat.shared.xml;

import velsavo.intchat.shared.IntChatConstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base class for all element classes. This class
 * contains an XML element, and provides
 * basic functionality for it
 */
public class ElementWrapper
{
	
	/**
	 * Readable names for DOM node type codes, used only by printDOMTree.
	 */
	private static final HashMap<Short,String> NODES = new HashMap<Short,String>();
	static {
		NODES.put(new Short(Node.ATTRIBUTE_NODE),"ATTRIBUTE_NODE");
		NODES.put(new Short(Node.CDATA_SECTION_NODE),"CDATA_SECTION_NODE");
		NODES.put(new Short(Node.COMMENT_NODE),"COMMENT_NODE");
		NODES.put(new Short(Node.DOCUMENT_FRAGMENT_NODE),"DOCUMENT_FRAGMENT_NODE");
		NODES.put(new Short(Node.DOCUMENT_NODE),"DOCUMENT_NODE");
		NODES.put(new Short(Node.DOCUMENT_TYPE_NODE),"DOCUMENT_TYPE_NODE");
		NODES.put(new Short(Node.ELEMENT_NODE),"ELEMENT_NODE");
		NODES.put(new Short(Node.ENTITY_NODE),"ENTITY_NODE");
		NODES.put(new Short(Node.ENTITY_REFERENCE_NODE),"ENTITY_REFERENCE_NODE");
		NODES.put(new Short(Node.NOTATION_NODE),"NOTATION_NODE");
		NODES.put(new Short(Node.PROCESSING_INSTRUCTION_NODE),"PROCESSING_INSTRUCTION_NODE");
		NODES.put(new Short(Node.TEXT_NODE),"TEXT_NODE");
	}
	
	public static final String UUID_ATTRIBUTE = "uuid";
	
	
	/** XML Element */
	protected Element xmlElement;
	
	/**
	 * Constructor
	 * 
	 * @param elementName Name of the element
	 */
	public ElementWrapper(String elementName) 
	{
		Document doc;
		try
		{
			// Each new wrapper owns a fresh Document with its element as root, plus a random uuid
			// attribute.
			doc = createNewDocument();
			xmlElement = doc.createElement(elementName);
			doc.appendChild(xmlElement);
			setUUID(UUID.randomUUID());
		}
		catch (ParserConfigurationException pce)
		{
			pce.printStackTrace();
			// If no parser can be configured, the wrapper is left holding a null element.
			xmlElement = null;
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param e Element
	 * @throws IllegalArgumentException If e is null
	 */
	public ElementWrapper(Element e) throws IllegalArgumentException
	{
		if (e == null)
			throw new IllegalArgumentException("Argument must not be null");
		
		// Store to member
		xmlElement = e;
		
		// Wrapping an existing element walks its whole subtree once, so this constructor costs
		// time in proportion to the tree size.
		hackingReparse(xmlElement);
	}
	
	private Document createNewDocument() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    BugID_4915524_Workaround(factory);
	    factory.setIgnoringComments(true);
	    
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.newDocument();
	}
	
	private static void BugID_4915524_Workaround(DocumentBuilderFactory factory)
	{
		// Deferred node expansion is switched off only on Java 5 or older; newer runtimes keep the
		// parser default.
		if (!IntChatConstants.isJVMNewerThanJ2SE5()) try
		{
		    factory.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion",Boolean.FALSE);
	    }
	    catch (IllegalArgumentException iae)
        {
          // A parser without this attribute throws IllegalArgumentException; that is only
          // reported, and parsing goes on with its default.
          System.err.println("Warning: Parser does not support \"http://apache.org/xml/features/dom/defer-node-expansion\".");
	      iae.printStackTrace();
        }
	}
	
	/**
	 * Deep copy into a new Document that keeps the same uuid attribute; returns null if the copy
	 * fails.
	 */
	public ElementWrapper copy()
	{
		try
		{
			Document doc = createNewDocument();
			
			// importNode leaves the source untouched, so the copy and the original can change
			// independently.
			Node node = doc.importNode(xmlElement, true);
			return new ElementWrapper((Element)node);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public void setUUID(UUID uuid) throws IllegalArgumentException
	{
		if (uuid == null) throw new IllegalArgumentException("Argument must not be null");
		xmlElement.setAttribute(UUID_ATTRIBUTE,uuid.toString());
	}
	
	/**
	 * A missing or unparsable uuid is replaced by a random one and written back, so this getter
	 * can change the element. getAttribute gives "" when the attribute is absent.
	 */
	public UUID getUUID()
	{
		String uuid_str = xmlElement.getAttribute(UUID_ATTRIBUTE);
		UUID uuid;
		if (uuid_str.trim().length() == 0)
		{
			uuid = UUID.randomUUID();
			setUUID(uuid);
		}
		else
		{
			try
			{
				uuid = UUID.fromString(uuid_str);
			}
			catch (IllegalArgumentException iae)
			{
				uuid = UUID.randomUUID();
				setUUID(uuid);
			}
		}
		return uuid;
		
	}
	
	/**
	 * Add the specified element as child to this element
	 * 
	 * @param e The child to add
	 */
	public void add(Element e)
	{
		Node node = null;
		try
		{
			// adoptNode moves e out of its old parent and document. If adoption is refused,
			// importNode adds a deep copy and leaves e where it was, so the caller's e may or may
			// not be the child now inserted.
			node = xmlElement.getOwnerDocument().adoptNode(e);
		}
		catch (DOMException de)
		{
			node = xmlElement.getOwnerDocument().importNode(e,true);
		}
		// adoptNode returns null rather than throwing when it cannot adopt, for example for a node
		// from another DOM implementation.
		if (node != null) xmlElement.appendChild(node);
	}
	
	public void insertBefore(Element e, Element ref)
	{
		
		Node node = null;
		try
		{
			node = xmlElement.getOwnerDocument().adoptNode(e);
		}
		catch (DOMException de)
		{
			node = xmlElement.getOwnerDocument().importNode(e,true);
		}
		// ref must be a direct child of this element; a null ref appends at the end.
		if (node != null) xmlElement.insertBefore(node,ref);
		
	}
	
	public void detach()
	{
		Node parent = xmlElement.getParentNode();
		if (parent != null)
		{
			parent.removeChild(xmlElement);
		}
	}
	
	/**
	 * Return the element that is wrapped by this object
	 * @return The element
	 */
	public Element getElement()
	{
		return xmlElement;
	}

	/**
	 * Simple "generic" method to the value of a integer child of the wrapped element
	 * 
	 * @param childName
	 * @return
	 * @throws NumberFormatException
	 */
	protected int getChildInt(String childName) throws NumberFormatException
	{
		// A missing child is reported as NumberFormatException, like bad numbers, so callers catch
		// one type. A child without text also fails here, because parseInt(null) throws
		// NumberFormatException.
		Element e = getFirstElementByTagName(childName);
		if (e == null) throw new NumberFormatException("No child with such name: "+childName);
		return Integer.parseInt((new ElementWrapper(e)).getElementText());
	}
	
	/**
	 * Simple "generic" method to the value of a long child of the wrapped element
	 * 
	 * @param childName
	 * @return
	 * @throws NumberFormatException
	 */
	protected long getChildLong(String childName) throws NumberFormatException
	{
		Element e = getFirstElementByTagName(childName);
		if (e == null) throw new NumberFormatException("No child with such name: "+childName);
		return Long.parseLong((new ElementWrapper(e)).getElementText());
	}
	
	/**
	 * Simple "generic" method to the value of a boolean child of the wrapped element
	 * 
	 * @param childName
	 * @return
	 */
	protected boolean getChildBool(String childName) throws NumberFormatException
	{
		Element e = getFirstElementByTagName(childName);
		if (e == null) throw new NumberFormatException("No child with such name: "+childName);
		// Missing text or anything other than "true", ignoring case, gives false rather than an
		// exception.
		return Boolean.parseBoolean((new ElementWrapper(e)).getElementText());
	}
	
	/**
	 * Simple "generic" method to the text of a string child of the wrapped element
	 * 
	 * @param childName
	 * @return
	 */
	protected String getChildText(String childName) throws NumberFormatException
	{
		Element e = getFirstElementByTagName(childName);
		if (e == null) throw new NumberFormatException("No child with such name: "+childName);
		return (new ElementWrapper(e)).getElementText();
	}
	
	/**
	 * Simple "generic" method to get a child element of the wrapped element
	 * 
	 * @param childName
	 * @return
	 */
	protected Element getChildElement(String childName) throws NumberFormatException
	{
		Element e = getFirstElementByTagName(childName);
		if (e == null) throw new NumberFormatException("No child with such name: "+childName);
		return e;
	}
	

	/**
	 * Simple "generic" method to the text of a Timestamp child of the wrapped element
	 * 
	 * @param childName
	 * @return
	 */
	protected Timestamp getChildTimestamp(String childName) throws NumberFormatException
	{
		Element e = getFirstElementByTagName(childName);
		if (e == null) throw new NumberFormatException("No child with such name: "+childName);
		// Text must be in JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]; other text raises
		// IllegalArgumentException, not NumberFormatException.
		return Timestamp.valueOf((new ElementWrapper(e)).getElementText());
	}
	

	/**
	 * Sets the value of the subelement called <code>subelementName</code>. If the subelement already
	 * existing, it will be updated, otherwise it will be created
	 * 
	 * @param subelementName
	 * @param value
	 */
	public void setSubelementValue(String subelementName, String value)
	{
		// Only the first child with that name is updated; later children of the same name are left
		// as they are.
		Element subElement = getFirstElementByTagName(subelementName);
		Node e;
		if (subElement == null) // Create a new subelement
		{
			subElement = xmlElement.getOwnerDocument().createElement(subelementName);
			xmlElement.appendChild(subElement); // Append subelement to this element
		}
		e = subElement.getFirstChild();
		if (e == null) // Create a new text element
		{
			subElement.appendChild(xmlElement.getOwnerDocument().createTextNode(value));
		}
		else if (e.getNodeType() == Node.TEXT_NODE) // Update text node
		{	// Update the subelement's value
			e.setNodeValue(value);	
		}
		else // Create a new text element
		{
			subElement.appendChild(xmlElement.getOwnerDocument().createTextNode(value));
		}
	}

	/**
	* Adds the passed element <code>xml</code> as child of the subelement called
	* <code>subelementName</code>. The subelement is created if it does not exist yet.
	* 
	* @param subelementName
	* @param xml
	*/
	protected void addSubelementXML(String subelementName, Element xml)
	{
		Element subElement = getFirstElementByTagName(subelementName);
		if (subElement == null) // Create a new subelement
		{
			subElement = xmlElement.getOwnerDocument().createElement(subelementName);
			xmlElement.appendChild(subElement); // Append subelement to this element
		}
		(new ElementWrapper(subElement)).add(xml);
	}
	
	public void addSubelementValue(String subelementName, String value)
	{
		// Always appends a new subelement, even when one of that name exists; the getChild methods
		// read only the first.
		Element subElement = xmlElement.getOwnerDocument().createElement(subelementName);
		xmlElement.appendChild(subElement); // Append subelement to this element
		subElement.appendChild(xmlElement.getOwnerDocument().createTextNode(value));
	}
	
	@Override
	public String toString()
	{
		try
		{
			StringWriter out = new StringWriter();
			
	    	Source source = new DOMSource(xmlElement);
	    	Result result = new StreamResult(out);
	    	Transformer xformer = TransformerFactory.newInstance().newTransformer();
	    	xformer.setOutputProperty(OutputKeys.METHOD,"xml");
	    	// The StringWriter holds characters, so this encoding only appears in the XML
	    	// declaration.
	    	xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    	xformer.setOutputProperty(OutputKeys.INDENT,"no");
			xformer.transform(source, result);
			
			return out.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return e.toString();
		}
	}
	
	public static Element loadElementFromStream(InputStream is, String encoding) throws Exception
	{
		// Load XML Node w/o using the JAXB API
	    if (is != null)
	    {
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    BugID_4915524_Workaround(factory);
		    // Comments are dropped because getElementText reads only the first child; a leading
		    // comment would hide the text.
		    factory.setIgnoringComments(true);
		    // A doctype is refused, and with it any entity: no message the project writes carries one
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource(is);
			
			// The given encoding is used to decode the bytes; null leaves detection to the parser.
			source.setEncoding(encoding);
			
			Document document = builder.parse(source);
			return document.getDocumentElement();
		}
		// A null stream gives null instead of an exception.
		return null;
	}

	public void saveElementToStream(OutputStream out, String encoding) throws Exception
	{
		// Create the DOM source for the "in-memory" XML Document
		DOMSource domSource = new DOMSource(xmlElement);
		
		// Create a stream result using the OutputStream object passed to this method
		StreamResult streamResult = new StreamResult(new OutputStreamWriter(out, encoding));
		
		// Create a new transformer object
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		
		// Specify the output method to be XML
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		
		// Specify the output encoding as the passed encoding
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		
		// Specify if we want indentation after every XML tag
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		
		// Save the XML content to the StreamResult
		transformer.transform(domSource, streamResult);
	}

	/**
	 * Returns the first child element with the specified name, or null
	 * if none is found.
	 * 
	 * @param name The element to find
	 * @return The first child element with such a name or null if none is found.
	 */
	protected Element getFirstElementByTagName(String name)
	{
		// Searches direct children only, unlike DOM getElementsByTagName, which searches all
		// descendants.
		Node e;
	    // Iterate over all children of the wrapped element
		for (e = xmlElement.getFirstChild(); e != null; e = e.getNextSibling())
			if (e!=null && e.getNodeType() == Node.ELEMENT_NODE && e.getNodeName().equals(name))
				return (Element)e;
		return null;
	}
	public String getElementText()
	{
		// Reads only the first child: text split over several nodes returns the first piece, and
		// text after another node returns null.
		Node e = xmlElement.getFirstChild();
		if (e!=null && e.getNodeType() == Node.TEXT_NODE) return e.getNodeValue();
		return null;
	}
	/**
	 * Direct children only, matched on the exact node name.
	 */
	public NodeList getElementsByTagName(String name)
	{
		IntChatNodeList elements = new IntChatNodeList();
		Node e;
	    // Iterate over all children of the wrapped element
		for (e = xmlElement.getFirstChild(); e != null; e = e.getNextSibling())
			if (e!=null && e.getNodeType() == Node.ELEMENT_NODE && e.getNodeName().equals(name))
				elements.add(e);
		return elements;
	}
	
	public void printDOMTree(PrintStream out)
	{
		printDOMTree(out, xmlElement, 0);
	}
	protected void printDOMTree(PrintStream out, Node node, int deepLevel)
	{
		StringBuffer ident = new StringBuffer();
		// Two spaces of indent per depth level.
		for (int i=0;i<deepLevel;i++) ident.append("  ");
		out.println(ident.toString()+"[NodeName="+node.getNodeName()+",NodeType="+NODES.get(new Short(node.getNodeType()))+",NodeValue="+node.getNodeValue()+"]");
		Node e;
		for (e = node.getFirstChild(); e != null; e = e.getNextSibling())
			printDOMTree(out, e, deepLevel+1);
	}
	
	/**
	 * Re-parses the entire tree below the specified node.
	 * 
	 * Touching every node forces the expansion of nodes that a DOM
	 * implementation with "deferred node expansion" has not expanded yet.
	 */
	private void hackingReparse(Node node)
	{
		node.getNodeName();
		node.getNodeType();
		node.getNodeValue();
		Node e;
		for (e = node.getFirstChild(); e != null; e = e.getNextSibling())
			hackingReparse(e);
	}
}
