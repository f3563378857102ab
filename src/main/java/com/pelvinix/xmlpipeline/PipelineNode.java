/*
 * Builds one node of an XML pipeline from a DOM element. parseElement copies the element's
 * attributes and nested property elements into one Properties object and maps the Operation text,
 * or an annotation flag, to an op code. It then reads the input_port and output_port children into
 * PortInfo lists. The lookup methods search those lists by id, name or function, and each PortInfo
 * holds the edges attached to it later. parseElement must run before the getters return anything
 * useful; on an unrecognized operation it returns false before any port is read.
 */
package com.pelvinix.xmlpipeline;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.runtime.DataType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PipelineNode implements Pipeline.Taggable {
	public static final int OP_PARSE = 1;
	public static final int OP_SERIALIZE = 2;
	public static final int OP_FOP = 3;
	public static final int OP_XSLT = 4;
	public static final int OP_XQUERY = 5;
	public static final int OP_VALIDATE = 6;
	public static final int OP_PIPELINE = 7;
	public static final int OP_ANNOTATION = 8;
	public static final int OP_CHOOSE = 9;

    public static final int OP_ABSTRACT = 11;
    public static final int OP_INPUT = 12;
    public static final int OP_OUTPUT = 13;
    public static final int OP_TOXML = 14;
    public static final int OP_FROMXML = 15;
    public static final int OP_STOP = 16;
    public static final int OP_WARNING = 17;

	/**
	 * opName below is built to this length, 18 entries for indices 0 to 17, so that it can be
	 * indexed directly by any op code.
	 */
	public static final int OP_TOTAL = 18;  // one more than the largest-value op
	/**
	 * Keys are upper-case so that getOpCode can match them ignoring case. Both "FOP" and "FO" give
	 * OP_FOP, and the keys differ from the opName labels, for example "READ" for PARSE and
	 * "INCLUDE" for PIPELINE.
	 */
	public static HashMap opNameMap = new HashMap();
	static {
		opNameMap.put("READ", new Integer(OP_PARSE));
		opNameMap.put("WRITE", new Integer(OP_SERIALIZE));
		opNameMap.put("FOP", new Integer(OP_FOP));
		opNameMap.put("FO", new Integer(OP_FOP));
		opNameMap.put("XSLT", new Integer(OP_XSLT));
		opNameMap.put("XQUERY", new Integer(OP_XQUERY));
		opNameMap.put("VALIDATE", new Integer(OP_VALIDATE));
		opNameMap.put("INCLUDE", new Integer(OP_PIPELINE));
		opNameMap.put("ANNOTATION", new Integer(OP_ANNOTATION));
		opNameMap.put("CHOOSE", new Integer(OP_CHOOSE));
        opNameMap.put("ABSTRACT", new Integer(OP_ABSTRACT));
        opNameMap.put("INPUT", new Integer(OP_INPUT));
        opNameMap.put("OUTPUT", new Integer(OP_OUTPUT));
        opNameMap.put("CONVERTTOXML", new Integer(OP_TOXML));
        opNameMap.put("CONVERTFROMXML", new Integer(OP_FROMXML));
        opNameMap.put("STOP", new Integer(OP_STOP));
        opNameMap.put("WARNING", new Integer(OP_WARNING));
	}
	/**
	 * Index 0 and index 10 hold "dummy" because no op code uses those values, which keeps every
	 * real code at its own index.
	 */
	public static String[] opName = new String[] {
		"dummy", "PARSE","SERIALIZE","FOP","XSLT","XQUERY","VALIDATE","INCLUDE",
			"ANNOTATION", "CHOOSE", "dummy", "ABSTRACT", "INPUT", "OUTPUT",
            "CONVERTTOXML", "CONVERTFROMXML", "STOP", "WARNING",
	};

	/**
	 * The input is upper-cased before lookup, so "xslt" becomes "XSLT" and gives 4. Unknown text
	 * gives 0, which no op uses, and parseElement takes 0 as unrecognized.
	 */
	public static int getOpCode(String opName) {
		Integer i = (Integer) opNameMap.get(opName.toUpperCase());
		if (i==null) return 0;
		return i.intValue();
	}

	protected String m_ID;
	protected String m_name;
	protected int m_operation = 0;
	protected String m_opString;

	public Properties getProperties() {
		return m_properties;
	}

	/**
	 * Filled first from the node element's attributes, then from nested property elements; a later
	 * entry with the same name replaces the earlier one.
	 */
	private Properties m_properties = new Properties();

	private LinkedList m_inputPortInfos = new LinkedList();
	private LinkedList m_outputPortInfos = new LinkedList();

    protected String m_scriptUrl;
    protected String m_schemaUrl;

    public Iterator getOutputPortInfoIterator() {
        return m_outputPortInfos.iterator();
    }

    public Iterator getInputPortInfoIterator() {
        return m_inputPortInfos.iterator();
    }

    public String getScriptUrl() {
		return m_scriptUrl;
	}

    public String getSchemaUrl() {
        return m_schemaUrl;
    }

    /**
     * Returns an empty string rather than null when the node has no "Adapter URL" property.
     */
    public String getAdapter() {
		return m_properties.getProperty("Adapter URL", "");
	}

    /**
     * Returns the first input port whose function is "input" in any case, which for INPUT nodes
     * can be the port that parseElement adds itself.
     */
    public PortInfo getDefaultInputPort() {
        Iterator iter = getInputPortInfoIterator();
        while (iter.hasNext()) {
            PortInfo pi = (PortInfo) iter.next();
            if (pi.isDefaultInput())
                return pi;
        }
        return null;
    }

    /**
     * Compares with the port's ID attribute; ports without one have a null id and never match.
     */
    public PortInfo getInputPortInfoById(String id) {
		Iterator iter = m_inputPortInfos.iterator();
		while (iter.hasNext()) {
			PortInfo pi = (PortInfo) iter.next();
			if (id.equals(pi.getId()))
				return pi;
		}
		return null;
	}

    public PortInfo getOutputPortInfoById(String id) {
        Iterator iter = m_outputPortInfos.iterator();
        while (iter.hasNext()) {
            PortInfo pi = (PortInfo) iter.next();
            if (id.equals(pi.getId()))
                return pi;
        }
        return null;
    }

    public PortInfo getOutputPortInfoByName(String name) {
        Iterator iter = m_outputPortInfos.iterator();
        while (iter.hasNext()) {
            PortInfo pi = (PortInfo)iter.next();
            if (name.equals(pi.getPortName()))
                return pi;
        }
        return null;
    }

    /**
     * VALIDATE nodes prefer the port named "Output valid" and fall back to "Output" when it is
     * absent. Both names match exactly, unlike isDefaultOutput, which ignores case.
     */
    public PortInfo getDefaultOutputPortInfo() {
        if (m_operation == OP_VALIDATE) {
            PortInfo ret = getOutputPortInfoByName("Output valid");
            if (ret != null)
                return ret;
        }
        return getOutputPortInfoByName("Output");
    }

    /**
     * Uses two passes, one to count the matches and one to fill an array of exactly that size.
     * Ports keep their list order, and no match gives an empty array.
     */
    public PortInfo[] getAllInputPortInfosByFunction(String function) {
        Iterator iter = m_inputPortInfos.iterator();
        int i = 0;
        while (iter.hasNext()) {
            PortInfo pi = (PortInfo)iter.next();
            if (function.equals(pi.getFunction()))
                ++i;
        }

        PortInfo[] piArray = new PortInfo[i];
        i = 0;
        iter = m_inputPortInfos.iterator();
        while (iter.hasNext()) {
            PortInfo pi = (PortInfo)iter.next();
            if (function.equals(pi.getFunction()))
                piArray[i++] = pi;
        }
        return piArray;
    }

    /**
     * Matches the lower-case "id" entry in the port's properties, not the "ID" attribute that
     * getId returns.
     */
    public PortInfo getParameterPortInfo(String name) {
        Iterator iter = m_inputPortInfos.iterator();
        while (iter.hasNext()) {
            PortInfo pi = (PortInfo)iter.next();
            if ("Parameter".equals(pi.getFunction()) && name.equals(pi.getProperties().getProperty("id"))) {
                return pi;
            }
        }
        return null;
    }

    public PortInfo[] getParameterPorts() {
        return getAllInputPortInfosByFunction("Parameter");
    }

	/**
	 * ID and Operation are read before the nested properties are merged, so only attributes set
	 * the op code. Name is read after the merge, so a nested property can supply it.
	 */
	protected boolean parseElement(Element el, Pipeline pipeline) {
		buildPropertiesFromElementAttributes(m_properties, el);
		m_ID = m_properties.getProperty("ID");
	    m_opString  = m_properties.getProperty("Operation", "");
        // An "annotation" value of "true" overrides whatever Operation says.
        if ("true".equals(m_properties.getProperty("annotation"))) {
            m_operation = OP_ANNOTATION;
        } else {
            m_operation = getOpCode(m_opString);
        }
		// Returning here leaves both port lists empty and the name, script and schema unset.
		if (m_operation==0) {
			System.out.println(Translate.format("pp.pn.Unrecognized", m_properties.toString()));
			return false;
		}

		// handle nested "properties"
		Iterator nodePropertyIter = getPropertyElementListIteratorFromElement(el);
		buildPropertiesObjectFromElementIterator(m_properties, nodePropertyIter);

		// A missing or blank name becomes "Node" plus the ID, so ID "7" gives "Node7".
		m_name = m_properties.getProperty("Name");
		if (m_name != null) {
			m_name = m_name.trim();
		}
		if (m_name == null || m_name.length()==0) {
			m_name = "Node" + m_ID;
		}

		// find "input_port" and "output_port"
		for (Node portNode = el.getFirstChild();
				 portNode != null; portNode = portNode.getNextSibling()) {
			if (!(portNode instanceof Element))
				continue;
			Element portElement = (Element) portNode;
			if (portElement.getTagName().equals("input_port")) {
				getAttributesAndProperties(m_inputPortInfos, portElement, true, pipeline);
			} else if (portElement.getTagName().equals("output_port")) {
				getAttributesAndProperties(m_outputPortInfos, portElement, false, pipeline);
			}
		}

		// find XSLT/XQuery script
		m_scriptUrl = m_properties.getProperty(".xsl file");
		if (m_scriptUrl == null)
			m_scriptUrl = m_properties.getProperty(".xquery file");
		if (m_scriptUrl != null) {
			m_scriptUrl = m_scriptUrl.trim();
			if (m_scriptUrl.length()==0)
				m_scriptUrl = null;
		}
        // "XML Schemas" is tried before "XML Schema", with the same blank-means-absent rule.
        m_schemaUrl = m_properties.getProperty("XML Schemas");
        if (m_schemaUrl == null)
            m_schemaUrl = m_properties.getProperty("XML Schema");
        if (m_schemaUrl != null) {
            m_schemaUrl = m_schemaUrl.trim();
            if (m_schemaUrl.length() == 0)
                m_schemaUrl = null;
        }
        // INPUT nodes get one extra input port, appended after any declared ones. It is built from
        // the node's nested properties, not its attributes. The name "Input" and function "input"
        // are set first, so nested properties with those keys replace them.
        if (m_operation == OP_INPUT) {
            nodePropertyIter = getPropertyElementListIteratorFromElement(el);
            Properties portProps = new Properties();
            portProps.put("name", "Input");
            portProps.put("function", "input");
            buildPropertiesObjectFromElementIterator(portProps, nodePropertyIter);
            PortInfo pi = new PortInfo(portProps, true);
            m_inputPortInfos.addLast(pi);
        }

		return true;
	}

	/**
	 * An inner, non-static class so that getName can return the enclosing node's name. Both edge
	 * lists stay null until an edge is added or an iterator is requested.
	 */
	public class PortInfo implements Pipeline.Taggable {
		private LinkedList m_inputEdges;
		private LinkedList m_outputEdges;
		private Properties m_props;
        private String m_ID;
		private String m_outputUrl;

		/**
		 * The id and copy-to URL are read once here, so later changes made through getProperties
		 * do not update getId or getOutputUrl.
		 */
		public PortInfo(Properties props, boolean isInput) {
			m_props = props;
			m_ID = props.getProperty("ID");
			m_outputUrl = props.getProperty("Copy to URL");
		}

		public void addInputEdge(PipelineEdge edge) {
			if (m_inputEdges==null)
				m_inputEdges = new LinkedList();
			m_inputEdges.addLast(edge);
		}

		public void addOutputEdge(PipelineEdge edge) {
			if (m_outputEdges==null)
				m_outputEdges = new LinkedList();
			m_outputEdges.addLast(edge);
		}

		public void setDataType(String type) {
			m_props.setProperty("DataType", type);
		}

        /**
         * getFunction defaults to an empty string, so a port with no function is simply not the
         * default input.
         */
        public boolean isDefaultInput() {
            // notice the string comparison is not case sensitive
            return getFunction().equalsIgnoreCase("input");      
        }

        public boolean isDefaultOutput() {
            return getPortName().equalsIgnoreCase("output");
        }

		public String getOutputUrl() {
			return m_outputUrl;
		}

		public boolean hasOutputUrl() {
			return m_outputUrl!=null && m_outputUrl.length()>0;
		}

		public Properties getProperties() {
			return m_props;
		}

		public String getFunction() {
			return m_props.getProperty("function", "");
		}

        public String getPortName() {
            return m_props.getProperty("name");
        }

		/**
		 * The value is trimmed, so a whitespace-only default counts as absent in hasDefaultValue.
		 */
		public String getDefaultValue() {
			return m_props.getProperty("Default Value", "").trim();
		}

        public String getDataType() {
            return m_props.getProperty("DataType", "").trim();
        }

		public String getPublicName() {
			return m_props.getProperty("Name");
		}

		public String getId() {
			return m_ID;
		}
		public boolean hasDefaultValue() {
			String defVal = getDefaultValue();
			return defVal!=null && defVal.length()>0;
		}

		/**
		 * The ":isURL" key is written by buildPropertiesObjectFromElementIterator when a property
		 * element has isURL="true".
		 */
		public boolean isDefaultAUrl() {
			return m_props.getProperty("Default Value:isURL", "false").equalsIgnoreCase("true");
		}

		/**
		 * Both iterator getters create an empty list if needed so that callers can loop without
		 * null checks; the count and has methods do not allocate.
		 */
		public Iterator getOutputEdgeIterator() {
			if (m_outputEdges==null) m_outputEdges = new LinkedList();
			return m_outputEdges.iterator();
		}

		public Iterator getInputEdgeIterator() {
			if (m_inputEdges==null) m_inputEdges = new LinkedList();
			return m_inputEdges.iterator();
		}

		public int getInputEdgeCount() {
			if (m_inputEdges==null) return 0;
			return m_inputEdges.size();
		}

		public boolean hasInputEdge() {
			if (m_inputEdges==null || m_inputEdges.isEmpty()) {
				return false;
			}
			return true;
		}

		public boolean hasOutputEdge() {
			if (m_outputEdges==null || m_outputEdges.isEmpty()) {
				return false;
			}
			return true;
		}

		public int getOutputEdgeCount() {
			if (m_outputEdges==null) return 0;
			return m_outputEdges.size();
		}

		public String toString() {
			return "PipelineNode: " + m_props.toString();
		}

		/**
		 * The DataType string is parsed on each call; only the document and node types count as
		 * XML.
		 */
		public boolean isDataXML() {
			DataType dt = new DataType(getDataType());
			int type = dt.getType();
			if (type == DataType.TYPE_DOCUMENT || type == DataType.TYPE_NODE)
				return true;
			return false;
		}
		public boolean isDataString() {
			DataType dt = new DataType(getDataType());
			int type = dt.getType();
			if (type == DataType.TYPE_STRING)
				return true;
			return false;
		}

		public String getTag() {
			return m_ID + ": ";
		}
        
        public String getName() { return PipelineNode.this.getName(); }

	}

    /**
     * Ignores the operation argument and always returns a plain PipelineNode.
     */
    public static class DefaultNodeFactory implements PipelineNodeFactory {
        public PipelineNode newPipelineNode(String operation) {
            return new PipelineNode();
        }
    }

    public static interface PipelineNodeFactory {
        PipelineNode newPipelineNode(String operation);
    }

	/**
	 * Property elements without a name are skipped. An empty value does not overwrite an existing
	 * entry, so a value taken from an attribute survives. isURL="true" on a property named
	 * "Default Value" stores "Default Value:isURL" as "true".
	 */
	public static void buildPropertiesObjectFromElementIterator(Properties props,
																Iterator iter) {
		while (iter.hasNext()) {
			Element propertyElement = (Element) iter.next();
			String name = propertyElement.getAttribute("name");
			if (name == null || name.length()==0)
				continue;
			String value = propertyElement.getAttribute("value");
			if (value != null && value.length() > 0) {
				props.setProperty(name, value);
			}
			String isURL = propertyElement.getAttribute("isURL");
			if (isURL != null && isURL.equals("true")) {
				props.setProperty(name + ":isURL", "true");
			}
		}
	}

	/**
	 * Copies every attribute under its own name, including empty values, replacing entries with
	 * the same name.
	 */
	private static void buildPropertiesFromElementAttributes(Properties props,
															  Element el) {
		NamedNodeMap map = el.getAttributes();
		for (int i=0; i < map.getLength(); i++) {
			Node n = map.item(i);
			props.setProperty(n.getNodeName(), n.getNodeValue());
		}
	}

	/**
	 * Collects the property children of every properties child in document order, one level deep,
	 * into a fresh list and returns an iterator over it.
	 */
	public static Iterator getPropertyElementListIteratorFromElement(Element el) {
		LinkedList list = new LinkedList();
		for (Node propertiesNode = el.getFirstChild();
				 propertiesNode != null; propertiesNode = propertiesNode.getNextSibling()) {
			if (!(propertiesNode instanceof Element) ||
				!((Element)propertiesNode).getTagName().equals("properties"))
				continue;
			for (Node propertyNode = propertiesNode.getFirstChild();
					 propertyNode != null; propertyNode = propertyNode.getNextSibling()) {
				if (!(propertyNode instanceof Element) ||
					!((Element)propertyNode).getTagName().equals("property"))
					continue;
				list.add(propertyNode);
			}
		}
		return list.iterator();
	}

	/**
	 * Each call appends one PortInfo. The port's attributes are applied first, so a nested
	 * property with a non-empty value overrides an attribute of the same name.
	 */
	public void getAttributesAndProperties(LinkedList portInfoList,
										  Element portElement, boolean isInput,
										  Pipeline pipeline) {
		Properties portProps = new Properties();
		buildPropertiesFromElementAttributes(portProps, portElement);

		Iterator portPropertyIter = getPropertyElementListIteratorFromElement(portElement);
		buildPropertiesObjectFromElementIterator(portProps, portPropertyIter);
		PortInfo pi = new PortInfo(portProps, isInput);
		portInfoList.addLast(pi);
	}

	/**
	 * Yields, for example, "7: " for ID "7", or "null: " before the ID is set.
	 */
	public String getTag() {
		return m_ID + ": ";
	}
	public String getID() {
		return m_ID;
	}
	public int getOperation() {
		return m_operation;
	}
	/**
	 * Lists input ports before output ports, one per line, each through PortInfo.toString.
	 */
	public String toString() {
		String retval = "ID=" + m_ID + " name=" + m_name + " scriptUrl=" + m_scriptUrl;
		retval += "\nProperties: " + m_properties;
		Iterator ix = m_inputPortInfos.iterator();
		while (ix.hasNext()) {
			PortInfo pi = (PortInfo) ix.next();
			retval += "\nPort: " + pi;
		}
		ix = m_outputPortInfos.iterator();
		while (ix.hasNext()) {
			PortInfo pi = (PortInfo) ix.next();
			retval += "\nPort: " + pi;
		}
		return retval;
	}

    public String getName() {
        return m_name;
    }
}
