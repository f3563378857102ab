/*
 * Turns one parsed pipeline node into lines of Java source that build and run a runtime operation
 * object. parseElement reads the node from a DOM element, registers its name with the owning
 * ClassGen, makes its script and schema URLs relative and, for nested pipelines, loads the inner
 * class. chooseProcessor then fixes the processor code that addJars, generateDeclare, generateNew
 * and needDDXQCollections read. The generate methods, called in order by the class generator,
 * write a field declaration, a constructor call with setup calls, port wiring, a go() call and a
 * close call; each line is built by filling %n% placeholders. Errors and warnings go through the
 * ClassGen instead of being thrown, except for an operation with no class case.
 */
package com.pelvinix.xmlpipeline.deployers;

import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.utilities.Identifiers;
import com.pelvinix.xmlpipeline.Pipeline;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.runtime.DataType;
import com.pelvinix.xmlpipeline.runtime.Processors;
import com.pelvinix.xmlpipeline.runtime.RuntimeManager;

import java.io.PrintWriter;
import java.util.Iterator;

import org.w3c.dom.Element;

//----------------------------------------------------------------------------
//  StaticNode:   Part of the static pipeline object model
//                A StaticNode is one node in the graph
//----------------------------------------------------------------------------

public class StaticNode extends PipelineNode
{
    //------------------------------------------------------------------------
    //  Variables
    //------------------------------------------------------------------------

    static final boolean[] hasOperationObjectTable = {
    	false,   		   // OP_UNKNOWN,             = 0;
    	true,    		   // OP_PARSE,               = 1;
    	true,    		   // OP_SERIALIZE,           = 2;
    	true,    		   // OP_FOP,                 = 3;
    	true,    		   // OP_XSLT,                = 4;
    	true,    		   // OP_XQUERY,              = 5;
    	true,    		   // OP_VALIDATE,            = 6;
    	true,    		   // OP_PIPELINE,            = 7;
    	false,         	   // OP_ANNOTATION,          = 8;
    	true,    		   // OP_CHOOSE,              = 9;
    	true,    		   // OP_ASSEMBLE,            = 10;
    	false,    		   // OP_ABSTRACT,            = 11;
    	true,    		   // OP_INPUT,               = 12;
    	true,   		   // OP_OUTPUT,              = 13;
    	true,    		   // OP_TOXML,               = 14;
    	true,    		   // OP_FROMXML,             = 15;
    	true,              // OP_STOP,                = 16;
    	true,    		   // OP_WARNING,             = 17;
    }; 

    /**
     * Generated Java variable name, filled on first use by getVarName and kept for every later
     * generate call.
     */
    String           m_varName;
    String           m_clsName;							// Class name of the generated operation object
    int 			 m_codegenDone = 0;
    /**
     * Processor code set by chooseProcessor; it is 0 until then, and it stays 0 for operations
     * that run no engine.
     */
    int 			 m_processor = 0;
    /**
     * Script URL made relative by the class generator during parseElement; null when the node has
     * none or when relativizing failed.
     */
    String			 m_relativeScriptUrl;
    String			 m_relativeSchemaUrl;
	String			 m_nestedClassName;					// for nested calls
	/**
	 * Raw '.pipeline file' property of an OP_PIPELINE node; parseElement resolves it against the
	 * ClassGen base URI into m_nestedUrl.
	 */
	String			 m_nested;
	StUrl			 m_nestedUrl;
	/**
	 * Class generator returned by the deployer's loadInnerClass for the nested pipeline.
	 */
	ClassGen		 m_nestedClassGen;
    /**
     * Owning class generator: it supplies the deployer, variable names, scenario processor codes,
     * URL relativizing and the error and warning channel.
     */
    protected ClassGen		m_classGen;       /** Hook to the parent object */

    private JavaDeployer getDeployer() {
    	// Each call goes through the owning ClassGen, so the node keeps no deployer reference of
    	// its own.
    	return m_classGen.getDeployer();
    }
    //------------------------------------------------------------------------
    //  Methods
    //------------------------------------------------------------------------

    public StaticNode(ClassGen classGenerator) {
    	// Only the generator is stored here; the node's name, operation and ports come later from
    	// parseElement.
    	m_classGen = classGenerator;
    }
    
    protected void setVarName(String name) 
    { 
    	m_varName = name; 
    } 
    public String getVarName() {
    	// The name is built once: m_name is made a valid identifier, then tidied, then passed
    	// through the class's variable name set, which returns the name to use.
    	if (m_varName == null) {
    		setVarName (m_classGen.getVariableNameSet().getUniqueName(Identifiers.makeNiceVariableName(Identifiers.makeValidIdentifier(m_name))));
    	}
    	return m_varName; 
    }

    public String getScriptUrl()		{ return m_relativeScriptUrl;}
    public String getSchemaUrl()		{ return m_relativeSchemaUrl;}
    
    /**
     * Returns false when the base parse fails or when a nested pipeline has no file property; URL
     * relativizing failures are only reported and don't change the result.
     */
    public boolean parseElement (Element el, Pipeline pipeline)	// return true if OK
    {
    
    	if (super.parseElement(el, pipeline) == false) return false;
    	// XSLT and XQuery nodes always read their default input as a document node, whatever type
    	// the element gave that port.
    	if (m_operation == OP_XQUERY || m_operation == OP_XSLT) {
    		PortInfo pi = this.getDefaultInputPort();
    		if (pi!= null) pi.setDataType("document-node");
    	}
    	
		m_classGen.newNodeName(this, getName());
		// Runs for every operation, so from here on getScriptUrl and getSchemaUrl return relative
		// forms or null.
		relativizeAllUrls();
		
		if (m_operation == OP_PIPELINE) {
			// A nested pipeline needs its '.pipeline file' property; a missing or empty value ends
			// the parse with an error.
			m_nested = getProperties().getProperty(".pipeline file");
			if (m_nested==null || m_nested.length()==0) {
				m_classGen.issueError(this,Translate.format("pp.sn.Nested1"));
				return false;
        	} 
        	// The file is resolved against the base URI of the enclosing class. The deployer
        	// derives the inner class name and loads the inner class now, and generateDeclare
        	// later generates its source.
        	m_nestedUrl = StUrl.newInstance(m_nested, m_classGen.getBaseURI());
			m_nestedClassName = getDeployer().getNestedClassName(m_nested);
			m_nestedClassGen = getDeployer().loadInnerClass(this, m_nestedUrl, m_nestedClassName, m_nested );
		} 		
       	return true;
    }
    /**
     * Sets m_processor for the node's operation; it must run before addJars, generateDeclare and
     * needDDXQCollections, which all read it.
     */
    public void chooseProcessor() {								// set some variables used during scenario deployment
		// Reset first so that a repeated call can't keep a stale code. The scenario holder
		// supplies the codes for the four engine-backed operations, keyed by the category names
		// below.
		m_processor = 0;
		switch (m_operation) {
    	case OP_FOP:
    		m_processor = m_classGen.getScenarioHolder().getProcessorCode("FO");
    		break;
    	case OP_XSLT:
    		m_processor = m_classGen.getScenarioHolder().getProcessorCode("XSLT");
    		break;
    	case OP_XQUERY:
    		m_processor = m_classGen.getScenarioHolder().getProcessorCode("XQuery");
    		break;
    	case OP_VALIDATE:
    		m_processor = m_classGen.getScenarioHolder().getProcessorCode("Validate");
    		break;
    	case OP_PIPELINE:
    	case OP_ANNOTATION:
    	case OP_INPUT:
    	case OP_OUTPUT:
    	case OP_STOP:
    	case OP_WARNING:
    		// These operations run no engine, so m_processor stays 0 and neither the default
    		// lookup nor the checks below run.
    		return;
    	case OP_CHOOSE:
    		// Choose always uses Saxon, whatever the scenario says.
    		m_processor = Processors.SAXON_PROCESSOR;
    		break;
    	default:
    	}
		// A 0 from the scenario, or any operation that reaches default such as parse or serialize,
		// falls back to the runtime manager's default for that operation code.
		if (m_processor == 0) m_processor = RuntimeManager.getDefaultProcessorCode(m_operation);
		// The Stylus Studio processor is rejected for deployment with an error naming the
		// operation.
		if (m_processor == Processors.STYLUS_STUDIO_PROCESSOR) {
			m_classGen.issueError(this,Translate.format("pp.sn.NotSupported", m_opString));
		}
		// A code that is still 0 or negative after the fallback is an internal error; the node
		// keeps it, and addJars then skips it.
		if (m_processor <= 0) {
    		m_classGen.issueError(this,Translate.format("pp.sn.Internal1" ));
		}
    }

    /**
     * Adds to the deployer's jar set the jars for this node's processor, the scenario's XSLT
     * processor jars when that processor differs, and the EDI converter jars for EDI adapters.
     */
    public void addJars() {
		if (m_processor > 0) {
			addJars(m_processor);
		}
		// The XSLT jars are added for every node, even one with m_processor 0, unless the check
		// above already added them.
		if (m_processor != m_classGen.getScenarioHolder().getProcessorCode("XSLT")) {
    		addJars(m_classGen.getScenarioHolder().getProcessorCode("XSLT"));
    	}
		if (m_operation == OP_TOXML || m_operation == OP_FROMXML) {
			// The adapter match ignores case, so both 'EDI...' and 'Converter:EDI...' pull in the
			// EDI converter jars.
			String adapter = getAdapter().toLowerCase();
			if (adapter.startsWith("converter:edi") || adapter.startsWith("edi")) addJars(Processors.EDI_CONVERTER_PROCESSOR);
		}
    }
    private void addJars (int processor) {
    	if (processor <= 0) return;
		// The jar list depends on processor, operation, the install roots known to the deployer
		// and whether the target language is Java; all nodes add to the same shared jar set.
		String jars [] = Processors.getJars(processor, m_operation, this.getDeployer().getDDXQRootDir(), this.getDeployer().getDDXCJavaRootDir(), this.getDeployer().getDDXCNetRootDir(), this.getDeployer().getStylusBinDir(), this.getDeployer().getSaxonNetBinDir(), this.getDeployer().isTargetLanguageJava());
		for (int i=0; i < jars.length; i++) {
			getDeployer().getJarSet().add(jars[i]);
		}
    }
    private void relativizeAllUrls()
    {
        m_relativeScriptUrl = relativizeUrl(super.getScriptUrl());
		m_relativeSchemaUrl = relativizeUrl(super.getSchemaUrl());
	}
	private String relativizeUrl (String url)
	{
		// A null URL stays null. If relativizing throws, the message is reported as an error for
		// this node and the result is null, so the generate methods treat the URL as absent.
		if (url==null) return null;
		try {
			return m_classGen.relativizeUrl(url);
		} catch (Exception e) {
			m_classGen.issueError(this, e.getMessage());
			return null;
		}
	}
    public String toString()
    {
        // Calls getVarName, so printing a node that has no variable yet assigns one as a side
        // effect.
        return super.toString() + " varName=" + this.getVarName();
    }
    //------------------------------------------------------------------------
    //  StaticNodeFactory:    Create a StaticNode (implements PipelineNodeFactory)
    //------------------------------------------------------------------------

    public static class StaticNodeFactory implements PipelineNode.PipelineNodeFactory
    {
    	ClassGen m_classGen;
    	
    	public StaticNodeFactory(ClassGen classGenerator){
        	m_classGen = classGenerator;	
        }
        /**
         * Returns a Stop subclass for the stop operation and a plain StaticNode for every other
         * operation string; all of them share the factory's generator.
         */
        public PipelineNode newPipelineNode(String operation)
        {
            int opCode = PipelineNode.getOpCode(operation);
            
            switch(opCode)
            {
                case OP_STOP:
                    return new Stop(m_classGen);
                default:
                    return new StaticNode(m_classGen);
            }
        }
    }
    /**
     * True only for XQuery run by the DDXQ processor; it reads m_processor, so it is meaningful
     * only after chooseProcessor.
     */
    public boolean needDDXQCollections() {
    	return (m_operation == OP_XQUERY && m_processor == Processors.DDXQ_PROCESSOR);
    }
    /**
     * If an XSLT node has a non-default input port that carries XML data, this warns and asks the
     * pipeline to switch XSLT to Saxon. It returns true at the first such port and false
     * otherwise.
     */
    public boolean checkXsltNodeParameter(Pipeline pipeline) {
		if (m_operation == OP_XSLT) {
        	Iterator edgeIter = getInputPortInfoIterator();
        	while (edgeIter.hasNext()) {
            	PortInfo p = (PortInfo) edgeIter.next();
            	if (p.isDefaultInput()==false) {
        			if (p.isDataXML()) {
        				m_classGen.issueWarning(this, Translate.format("pp.jd.SaxonParm")); 
        				pipeline.switchXsltToSaxon();
        				return true;
        			} 
        		}
        	}			
		}
		return false;
    }
    
    //------------------------------------------------------------------------
    //  generateXX    Generate code for the Java program, depending upon the operation
    //------------------------------------------------------------------------

    void generateDeclare (PrintWriter ow, String indent) 
    {
    	// Operations marked false in the table (unknown, annotation, abstract) write nothing and
    	// leave m_clsName null. That null makes generateNew, generateNewPublicPort,
    	// generateConnect, generateGo and generateClose skip the node as well.
    	if (usesOperationObject()==false) return;
    	
		switch (m_operation) {
    	case OP_CHOOSE: 	
    		m_clsName = "ChooseOperation";
    		break;
    	case OP_PIPELINE: 	
    		// For a nested pipeline the inner class source is generated here; a failure is
    		// reported, but the declaration is still written with the composed nested class name.
    		if (this.getDeployer().generateInnerClass(this, m_nestedUrl, m_nestedClassName, m_nested) == false) {
    			m_classGen.issueError(this, Translate.format("pp.sn.Nested2"));
			}
			m_clsName = getDeployer().composeNestedClassName(m_nestedClassName);

    		break;
    	case OP_PARSE: 	
    		m_clsName = "ParseOperation";
    		break;
    	case OP_SERIALIZE: 	
    		m_clsName = "SerializeOperation";
    		break;
    	case OP_FOP:
    		// The FOP, XSLT, XQuery and Validate class choices read m_processor, so
    		// chooseProcessor must run first. For example, XQuery with the DDXQ code declares
    		// DDXQOperation, and any other code gives SaxonXQueryOperation.
    		if (m_processor == Processors.APACHE_FOP_PROCESSOR) m_clsName = "FOPOperation";
        	else m_clsName = "RenderXOperation";
    		break;
    	case OP_XSLT:
    		if (Processors.isSaxon(m_processor)) m_clsName = "SaxonXSLTOperation";
        	else m_clsName = "XSLTOperation";
    		break;
    	case OP_XQUERY:
        	if (m_processor == Processors.DDXQ_PROCESSOR) m_clsName = "DDXQOperation";
        	else m_clsName = "SaxonXQueryOperation";
    		break;
    	case OP_VALIDATE:
    		if (Processors.isSaxon(m_processor)) m_clsName = "SaxonValidateOperation";
        	else m_clsName = "XercesValidateOperation";
    		break;
    	case OP_INPUT: 	
    		m_clsName = "PublicInputPort";
    		break;
    	case OP_OUTPUT: 	
    		m_clsName = "PublicOutputPort";
    		break;
    	case OP_TOXML: 	
    		m_clsName = "ConvertToXML";
    		break;
    	case OP_FROMXML: 	
    		m_clsName = "ConvertFromXML";
    		break;
    	case OP_STOP: 	
    		m_clsName = "StopOperation";
    		break;
    	case OP_WARNING: 	
    		m_clsName = "WarningOperation";
    		break;
    	default:
    		// An operation marked true in the table but with no case here, such as OP_ASSEMBLE,
    		// throws instead of writing a declaration.
    		throw new RuntimeException(Translate.format("pp.sn.UnkownOp", Integer.toString(m_operation)));
    	}
    	// Writes, for example, 'XSLTOperation transform1;' after the given indent.
    	ow.write(indent + m_clsName + " " + getVarName()+ ";");
    	ow.println();
    }
    
    void generateNew (PrintWriter ow, String indent) 
    {
    	if (usesOperationObject()==false) return;
    	// The first switch only warns about inputs that will be missing at run time, the second
    	// builds the constructor arguments, and the third writes setup calls on the new object.
    	if (m_clsName == null) return;
    	
    	String args;
		switch (m_operation) {
		case OP_CHOOSE: 	
		{
			Iterator iter = this.getInputPortInfoIterator();				
			while (iter.hasNext()) {
				PortInfo pi = (PortInfo) iter.next();
				// A Choose input port with neither an incoming edge nor a default value gets a
				// warning that names the port.
				if (pi.hasInputEdge() || pi.hasDefaultValue()) continue;
				m_classGen.issueWarning(pi, Translate.format("pp.sn.WillFail7", pi.getPortName()));
			}
			break;
		}
		case OP_TOXML: 	
    	case OP_FROMXML:
    	{
			// For converters, each input port without an edge or a default adds a general warning,
			// and an empty adapter name is an error.
			Iterator iter = this.getInputPortInfoIterator();				
			while (iter.hasNext()) {
				PortInfo pi = (PortInfo) iter.next();
				if (pi.hasInputEdge() || pi.hasDefaultValue()) continue;
				m_classGen.issueWarning(this, Translate.format("pp.sn.WillFail1"));
				continue;
			}					
			if (this.getAdapter().length() == 0) {
				m_classGen.issueError(this, Translate.format("pp.sn.WillFail2"));
			}
			break;
    	}
		case OP_XQUERY: 	
		{
			Iterator iter = this.getInputPortInfoIterator();				
			while (iter.hasNext()) {
				PortInfo pi = (PortInfo) iter.next();
				// XQuery checks only its non-default ports here; a missing script URL only
				// produces a warning.
				if (pi.isDefaultInput()) continue;
				if (pi.hasInputEdge() || pi.hasDefaultValue()) continue;
				m_classGen.issueWarning(pi,Translate.format("pp.sn.WillFail5", pi.getPortName()));
			}			
			if (getScriptUrl()==null) {
				m_classGen.issueWarning(this, Translate.format("pp.sn.WillFail6"));
			}
			break;
		}
		case OP_XSLT: 	
		{
			Iterator iter = getInputPortInfoIterator();				
			while (iter.hasNext()) {
				PortInfo pi = (PortInfo) iter.next();
				// XSLT checks only its default input port, which holds the document to transform.
				if (pi.isDefaultInput() == false) continue;
				if (pi.hasInputEdge() || pi.hasDefaultValue()) continue;
		       	m_classGen.issueWarning(this, Translate.format("pp.sn.WillFail3"));
			}
			if (getScriptUrl()==null) m_classGen.issueWarning(this, Translate.format("pp.sn.WillFail4"));
			break;
		}
    	} // end switch

		switch (m_operation) {
    	case OP_PIPELINE:
    		// Nested pipeline objects also receive the manager as well as the environment, after
    		// the name literal from makeStringArg.
    		args = JavaDeployer.makeStringArg(m_name) + ", getManager(), getEnvironment()"; 
    		break;
    	case OP_INPUT:
    	case OP_OUTPUT:
    		return;		// public ports are created in generateNewPublicPort
    	case OP_XSLT:  {
    		// A non-empty 'Base URL' forces HTML. Otherwise the default output port's data type
    		// decides, tested in order: 'xs:string' gives TEXT, 'document-node' gives XML, 'html'
    		// gives HTML, and anything else gives UNKNOWN.
    		String htmlBase = getProperties().getProperty("Base URL");
    		String outputMethod = "ContentType.UNKNOWN";
    		if (htmlBase != null && htmlBase.length() > 0) {
    			outputMethod = "ContentType.HTML";
			} else {
				Iterator outIter = getOutputPortInfoIterator();
				String dataType = "unknown";
				while (outIter.hasNext()) {
					PortInfo pi = (PortInfo) outIter.next();
					if (pi.isDefaultOutput()) {
						dataType = pi.getDataType().toLowerCase();
					}
				}
				if (dataType.indexOf("string")>=0 || dataType.indexOf("text")>=0) 
					outputMethod = "ContentType.TEXT";
				else if (dataType.startsWith("node") || dataType.startsWith("doc")) 
					outputMethod = "ContentType.XML";
				else if (dataType.equals("html")) 
					outputMethod = "ContentType.HTML";
				else outputMethod = "ContentType.UNKNOWN";
			}
			args = JavaDeployer.makeStringArg(m_name) + ", " + outputMethod + ", getEnvironment()"; 
    		break;
    	}
    	case OP_XQUERY:  {
    		// Same rules as XSLT, except that a plain 'html' data type isn't recognised and falls
    		// to UNKNOWN.
    		String htmlBase = getProperties().getProperty("Base URL");
    		String outputMethod = "ContentType.UNKNOWN";
    		if (htmlBase != null && htmlBase.length() > 0) {
    			outputMethod = "ContentType.HTML";
			} else {
				Iterator outIter = getOutputPortInfoIterator();
				String dataType = "unknown";
				while (outIter.hasNext()) {
					PortInfo pi = (PortInfo) outIter.next();
					if (pi.isDefaultOutput()==false) continue;
					dataType = pi.getDataType().toLowerCase();
				}
				if (dataType.indexOf("string")>=0 || dataType.indexOf("text")>=0) 
					outputMethod = "ContentType.TEXT";
				else if (dataType.startsWith("node") || dataType.startsWith("doc")) 
					outputMethod = "ContentType.XML";
				else outputMethod = "ContentType.UNKNOWN";
			}
			args = JavaDeployer.makeStringArg(m_name) + ", " + outputMethod + ", getEnvironment()"; 
			break;
    	}
    	default: 	
    		args = JavaDeployer.makeStringArg(m_name) + ", getEnvironment()";
    	}
		// Writes, for example, 'v = new ParseOperation(<name literal>, getEnvironment());'; input
		// and output nodes have already returned above.
		ow.write(indent + getVarName() + " = new " + m_clsName + "(" + args + ");");
		ow.println();
		
    	switch (m_operation) {
    	case OP_XSLT:	{
    		String htmlBase = getProperties().getProperty("Base URL");
    		if (htmlBase != null && htmlBase.length() > 0) {
    			doTemplate(ow, "%0%.setHtmlBase(%1%);", indent, getVarName(), JavaDeployer.makeStringArg(htmlBase));
    		}
			break;
    	}
    	case OP_XQUERY:  {
    		// DDXQ queries are given the generated class's m_DDXQCollectionSet, which the class
    		// must provide whenever needDDXQCollections is true.
    		if (m_processor == Processors.DDXQ_PROCESSOR) {
				doTemplate(ow, "%0%.setXQueryCollections(m_DDXQCollectionSet);", indent, getVarName());
			}
    		String htmlBase = getProperties().getProperty("Base URL");
    		if (htmlBase != null && htmlBase.length() > 0) {
				doTemplate(ow, "%0%.setHtmlBase(%1%);", indent, getVarName(), JavaDeployer.makeStringArg(htmlBase));
    		}
			break;
    	}
    	case OP_SERIALIZE:  { 
    		
    		// Only the exact string 'true' turns pretty-printing on; an absent value, 'TRUE' or
    		// anything else writes "no".
    		String prop = getProperties().getProperty("format-pretty-print", "false");
    		if (prop.equals("true")) prop = "\"yes\"";
    		else prop = "\"no\"";
			doTemplate(ow, "%0%.setProperty(\"format-pretty-print\", %1%);", indent, getVarName(), prop);

    		// The default 'true' keeps the declaration, so only an exact 'false' writes
    		// omit-xml-declaration "yes".
    		prop = getProperties().getProperty("xml-declaration", "true");
    		if (prop.equals("false")) prop = "\"yes\"";			// Note that XSLT property is omit-xml-declaration, while we have named this 'xml-declaration'
    		else prop = "\"no\"";
			doTemplate(ow, "%0%.setProperty(\"omit-xml-declaration\", %1%);", indent, getVarName(), prop);

    		// The encoding defaults to utf-8 and is passed as a string literal.
    		prop = JavaDeployer.makeStringArg(getProperties().getProperty("encoding", "utf-8"));
			doTemplate(ow, "%0%.setProperty(\"encoding\", %1%);", indent, getVarName(), prop);
			
			break;
    	}
    	case OP_VALIDATE: 	
    		if (getSchemaUrl() != null) {
    			doTemplate(ow, "%0%.setSchemaUrl(%1%);", indent, getVarName(), JavaDeployer.makeUrlArg(getSchemaUrl()));
    		}
    		break;
    	case OP_CHOOSE: 	{
    		doTemplate(ow, "%0%.setXPathExpressions(new String[] {", indent, getVarName());
        	Iterator iter = getOutputPortInfoIterator();		// subtract 1 from count for the default port
        	int portCount = 0;
    		while (iter.hasNext()) {
    			iter.next();
    			portCount++;
    		}
    		// One output port is the default and has no XPath. So a Choose with 3 output ports
    		// reads 'XPath #0' and 'XPath #1'. A missing one is an error and its array element is
    		// left out; with no ports at all the count is -1 and the loop doesn't run.
    		portCount--;	
    		for (int i = 0; i < portCount; i++) {
        		String xpath = getProperties().getProperty("XPath #" + i);
        		if (xpath == null) {
       				m_classGen.issueError(this, Translate.format("pp.sn.XPathMissing", "XPath #" + i));
        		} else {
           			doTemplate(ow, "\t\t%0%,", indent, JavaDeployer.makeStringArg(xpath));
        		}
    		}
    		// Closes the array initializer opened by setXPathExpressions.
    		doTemplate(ow, "\t});", indent);
    		break;
    	}
		case OP_TOXML: 	
    	case OP_FROMXML:
    	{
    		doTemplate(ow, "%0%.setAdapter(%1%);", indent, getVarName(), JavaDeployer.makeStringArg(this.getAdapter()));
    		break;
    	}
    	case OP_STOP: 	
    	case OP_WARNING: 	{
    		String message = getProperties().getProperty("Message");
    		// A missing or empty message writes no setMessage call.
    		if (message != null && message.length() > 0) {
    			doTemplate(ow, "%0%.setMessage(%1%);", indent, getVarName(), JavaDeployer.makeStringArg(message));
    		}
			break;
		}
    	}

    	return;
    	
    }
    void generateNewPublicPort (PrintWriter ow, String indent) 	// called for public ports only, since they need 'this' passed in
    {
    	String args;

    	// For example, an input node writes 'v = new PublicInputPort(<name literal>, this);';
    	// nodes of any other operation write nothing.
    	if (m_clsName == null) return;

    	switch (m_operation) {
    	case OP_INPUT:
    	case OP_OUTPUT:	
    		args = JavaDeployer.makeStringArg(m_name) + ", " + "this"; 
    		doTemplate(ow, "%0% = new %1%(%2%);", indent, getVarName(), m_clsName, args);
    		break;
    	default:
    		break;
    	}
    }
    
    void generateConnect (PrintWriter ow, String indent) 
    {	
    	// Writes the script URL setter, then wiring for every input port, then for every output
    	// port; a node with no declared class is skipped.
    	if (m_clsName == null) return;
       	if (getScriptUrl()!=null) {																				
        	doTemplate(ow, "%0%.setScriptUrl(%1%);", indent, getVarName(), JavaDeployer.makeUrlArg(getScriptUrl())); 
        }
       	Iterator iter;
       	iter = getInputPortInfoIterator();
        while (iter.hasNext()) {
        	generateInputPortConnect(ow, indent, (PortInfo) iter.next());
        }
    	iter = getOutputPortInfoIterator();
        while (iter.hasNext()) {
        	generateOutputPortConnect(ow, indent, (PortInfo) iter.next());
        }
        return;
    }
    
    private void generateInputPortConnect (PrintWriter ow, String indent, PortInfo inputPortInfo) 
    {
		String portName = null;				   // null means the default port
		// Port names are passed except for the default input of ordinary operations; Choose and
		// nested pipelines name even their default input.
		if (!(inputPortInfo.isDefaultInput() && this.m_operation!=OP_CHOOSE && this.m_operation!=OP_PIPELINE)) 
			portName = JavaDeployer.makeStringArg(inputPortInfo.getPortName());	 
		DataType dataType;
		// XQuery's default input is always passed as a document, matching the type that
		// parseElement set.
		if (inputPortInfo.isDefaultInput() && m_operation == OP_XQUERY) dataType = DataType.DOCUMENT;
		else dataType = new DataType(inputPortInfo.getDataType());
       	Iterator iter = inputPortInfo.getInputEdgeIterator();
       	// For each port, incoming edges come first; otherwise the default value is used as a URL
       	// or a literal; otherwise a named port gets an explicit null edge.
       	if (iter.hasNext()) { 
       		while (iter.hasNext()) {
           		StaticEdge edge = (StaticEdge) iter.next();
           		if (portName == null) {
           			doTemplate(ow, "%0%.addInputEdge(%1%);", indent, getVarName(), edge.getVarName());
           		} else {
           			doTemplate(ow, "%0%.addInputEdge(%1%, %2%);", indent, getVarName(), portName, edge.getVarName());
           		}
       		}
       	} else if (inputPortInfo.hasDefaultValue()) {
       		if (inputPortInfo.isDefaultAUrl()) {
       			// A URL default is made relative to the generated class before it is quoted.
       			String urlArg = JavaDeployer.makeUrlArg(m_classGen.relativizeUrl(inputPortInfo.getDefaultValue()));
       			if (portName==null) {
       				doTemplate(ow, "%0%.setInputUrl(%1%, %2%);", indent, getVarName(), urlArg, dataType.getParameterConstant());
       			} else {
       				doTemplate(ow, "%0%.setInputUrl(%1%, %2%, %3%);", indent, getVarName(), portName, urlArg, dataType.getParameterConstant());
       			}
       		} else {
       			String stringArg = JavaDeployer.makeStringArg(inputPortInfo.getDefaultValue());
       			if (portName==null) {
          			doTemplate(ow, "%0%.setInputLiteral(%1%, %2%);", indent, getVarName(), stringArg, dataType.getParameterConstant());
       			} else {
          			doTemplate(ow, "%0%.setInputLiteral(%1%, %2%, %3%);", indent, getVarName(), portName, stringArg, dataType.getParameterConstant());
       			}
       		}
       	} else {
       		// A named port with no edge and no default is still registered with a null edge,
       		// except on nested pipelines; an unconnected default port writes nothing.
       		if (portName != null && m_operation != OP_PIPELINE)  {
       			doTemplate(ow, "%0%.addInputEdge(%1%, null);", indent, getVarName(), portName);
       		}
       	}
    }
    private void generateOutputPortConnect (PrintWriter ow, String indent, PortInfo outputPortInfo) 
    {
    	String portName = null;		// null means the default output port
		if (!outputPortInfo.isDefaultOutput()) portName = JavaDeployer.makeStringArg(outputPortInfo.getPortName());	// null is default output port
		if (m_operation == OP_VALIDATE && outputPortInfo.isDefaultOutput()) {		// the default output of Validate is named explicitly
			portName = JavaDeployer.makeStringArg("Output valid");	
		}
		
       	// A port with an output URL writes a setOutputUrl call; a data type warning is reported
       	// against the port but doesn't stop generation.
       	if (outputPortInfo.hasOutputUrl()) {
       		String outputUrl = outputPortInfo.getOutputUrl();
			DataType dataType = new DataType(outputPortInfo.getDataType());
			if (dataType.hasWarning()) m_classGen.issueWarning(outputPortInfo,dataType.getWarningMessage());
			String dataTypeParm = dataType.getParameterConstant();
			outputUrl = JavaDeployer.makeUrlArg(m_classGen.relativizeUrl(outputUrl));
        	if (portName == null) {
        		doTemplate(ow, "%0%.setOutputUrl(%1%, %2%);", indent, getVarName(), outputUrl, dataTypeParm);
        	} else {
        		doTemplate(ow, "%0%.setOutputUrl(%1%, %2%, %3%);", indent, getVarName(), portName, outputUrl, dataTypeParm);
        	}
        }

       	Iterator edgeIter;
       	edgeIter = outputPortInfo.getOutputEdgeIterator();
       	// Edges are written in two passes so that stop edges come before all other edges of the
       	// port; for example, edges [a, stopB, c] are written as stopB, a, c.
       	while (edgeIter.hasNext()) {
           	StaticEdge outputEdge = (StaticEdge) edgeIter.next();
           	if (outputEdge.isStop()) {
           		doOneOutputEdge(ow, indent, portName, outputEdge);
           	}
       	}
       	edgeIter = outputPortInfo.getOutputEdgeIterator();
       	while (edgeIter.hasNext()) {
           	StaticEdge outputEdge = (StaticEdge) edgeIter.next();
          	if (!outputEdge.isStop()) {
           		doOneOutputEdge(ow, indent, portName, outputEdge);
           	}
       	}
    }
    void doOneOutputEdge(PrintWriter ow, String indent, String portName, StaticEdge outputEdge) {
         // A null port name means the default port, so the one-argument addOutputEdge form is
         // written.
         if (portName == null) {
          	doTemplate(ow, "%0%.addOutputEdge(%1%);", indent, getVarName(), outputEdge.getVarName());
       	} else {
          	doTemplate(ow, "%0%.addOutputEdge(%1%, %2%);", indent, getVarName(), portName, outputEdge.getVarName());
       	}
    }
    /**
     * Writes nothing for any operation.
     */
    void generateInit (PrintWriter ow, String indent) 
    {
    }
    
    void generateGo (PrintWriter ow, String indent) 
    {
		// No declared class or no operation object means no go() call.
		if (m_clsName == null) return;
       	if (usesOperationObject()==false) return;
       	
      	doTemplate(ow, "%0%.go();", indent, getVarName());
    }
    
    void generateClose (PrintWriter ow, String indent) 
    {
    	if (m_clsName == null) return;
       	if (usesOperationObject()==false) return;

      	// Closing calls closeOperation in the generated class rather than a method on the
      	// operation object.
      	doTemplate(ow, "closeOperation(%0%);", indent, getVarName());
    }
    /**
     * Each overload writes the indent, then the template with %0% to %3% replaced in order from
     * lowest to highest, then a line break.
     */
    private void doTemplate(PrintWriter ow, String template, String indent) 
    {
    	ow.write(indent);
    	ow.write(template);
    	ow.println();
    }
    private void doTemplate(PrintWriter ow, String template, String indent, String sub0) 
    {
    	ow.write(indent);
    	template = JavaDeployer.templateReplace(template, "%0%", sub0);
    	ow.write(template);
    	ow.println();
    }
    private void doTemplate(PrintWriter ow, String template, String indent, String sub0, String sub1) 
    {
    	ow.write(indent);
    	template = JavaDeployer.templateReplace(template, "%0%", sub0);
    	template = JavaDeployer.templateReplace(template, "%1%", sub1);
    	ow.write(template);
    	ow.println();
    }
    private void doTemplate(PrintWriter ow, String template, String indent, String sub0, String sub1, String sub2) 
    {
    	ow.write(indent);
    	template = JavaDeployer.templateReplace(template, "%0%", sub0);
    	template = JavaDeployer.templateReplace(template, "%1%", sub1);
    	template = JavaDeployer.templateReplace(template, "%2%", sub2);
    	ow.write(template);
    	ow.println();
    }
    private void doTemplate(PrintWriter ow, String template, String indent, String sub0, String sub1, String sub2, String sub3) 
    {
    	ow.write(indent);
    	template = JavaDeployer.templateReplace(template, "%0%", sub0);
    	template = JavaDeployer.templateReplace(template, "%1%", sub1);
    	template = JavaDeployer.templateReplace(template, "%2%", sub2);
    	template = JavaDeployer.templateReplace(template, "%3%", sub3);
    	ow.write(template);
    	ow.println();
    }
    public boolean usesOperationObject() {
		// Indexes the table by operation code, so the code must lie within 0 to 17; entry i
		// matches the op code named in its comment.
		return hasOperationObjectTable[m_operation];
    }

    //------------------------------------------------------------------------
    //  Stop:    A StaticNode for the stop operation
    //------------------------------------------------------------------------
    
    public static class Stop extends StaticNode
    {
        public Stop(ClassGen classGen)
        {
            super(classGen);
            // Presets the class name, so the methods that check m_clsName don't skip this node
            // even before generateDeclare runs; for OP_STOP, generateDeclare then sets the same
            // name again.
            m_clsName = "StopOperation";
        }
        
    } // end Stop
    
    
} // end StaticNode
