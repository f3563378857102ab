/*
 * Generates inline code for a pipeline node that validates XML data against schemas. The
 * constructor reads the node's outgoing edges, rejects layouts it cannot inline, splits the
 * semicolon-separated schema list and installs the Declare and Start fragments. Declare emits the
 * schema URI variables. Start emits code that builds a schema, validates the default source edge's
 * data and branches on the result into copy-to, stop or return code. Nested subclasses swap port
 * types and fragments for .NET, Saxon Java and Saxon .NET output. setValidateCopyToUrl must run
 * before Start emits, because Start reads the copy-to fields it sets.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineEdge;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;

import java.util.Iterator;

/**
 * <p>Validates a stream of data, according to a W3C XML Schema.</p>
 *
 */
public class ValidateOrStop
    extends NodeGen
{
    // URLs of the schemas.
    protected String m_schemas[];

    // stop node connected to the invalid-output port, if any
    protected NodeGen m_stopIfFail;

    // true when nothing is connected to the default output port
    protected boolean m_continueIfFail;

    // was there a copyTo node connected to the valid-output port?
    protected NodeGen m_validCopyToUrl;

    // was there a copyTo node connected to the invalid-output port?
    protected NodeGen m_invalidCopyToUrl;

    /**
     * Constructor
     */
    public ValidateOrStop(ExecTree eTree, PipelineNode pipeNode)
        throws InlineUnsupportedException
    {
        super(eTree,pipeNode);

        // look for a stop node on the invalid side; anything else
        // connected there before it is unsupported.
        PipelineNode.PortInfo pInfo =
            pipeNode.getOutputPortInfoByName("Output invalid");
        // Walks the edges leaving the invalid port. The first edge that leads to a stop node
        // supplies m_stopIfFail and ends the loop, so edges after it are never examined.
        Iterator edgeIter = pInfo.getOutputEdgeIterator();
        // Set when a non-stop target is met before any stop node. For edges [copy, stop] it ends
        // up true, but m_stopIfFail is also set, so no exception follows.
        boolean nonStopIfFail = false;

        while (edgeIter.hasNext()) {
            PipelineEdge edge = (PipelineEdge)edgeIter.next();
            if (edge.getOutputNode().getOperation() == PipelineNode.OP_STOP)
            {
                // The target language builds the stop node's generator, so its declare and start
                // fragments can later be emitted inline inside this node's code.
                m_stopIfFail = m_eTree.getTargetLanguage().createStopNode(
                    eTree, edge.getOutputNode());
                break;
            }
            else {
                nonStopIfFail = true;
            }
        }

        // Throws only when the invalid port has edges and none of them is a stop node. With an
        // empty invalid port both values stay unset and construction goes on.
        if (m_stopIfFail == null && nonStopIfFail == true) {
            throw new InlineUnsupportedException(
                pipeNode, Translate.format("pp.id.Unsupport2"));
        }

        // The number of consumers on the default port decides how a failed validation ends in the
        // generated code.
        int edgeCount = pipeNode.getDefaultOutputPortInfo()
            .getOutputEdgeCount();
        if (edgeCount == 0) {
            // With no consumers, a failure simply falls through; Start then emits no return
            // statement.
            m_continueIfFail = true;
        }
        else if (edgeCount > 0 && m_stopIfFail == null) {
            // Downstream consumers with no stop node on the invalid side cannot be inlined. When a
            // stop node exists, it handles failure instead.
            throw new InlineUnsupportedException(
                pipeNode, Translate.format("pp.id.Unsupport5"));
        }

        // make a list of individual schemas out of it
        String schemaList = m_pipeNode.getSchemaUrl();
        if (schemaList == null) {
            // With no schema URL, Declare emits nothing and Start builds a schema without sources.
            m_schemas = new String[0];
        }
        else {
            int len = schemaList.length();
            if (schemaList.endsWith(";")) {
                // Drops one trailing separator before splitting. For example, "a.xsd;b.xsd;"
                // becomes "a.xsd;b.xsd", which yields the two entries a.xsd and b.xsd.
                len--;
            }
            m_schemas = schemaList.substring(0, len).split(";");
        }

        // if any of them are relative URL's, then we need
        // to have the base URI available.
        for (int i=0; i<m_schemas.length; i++) {
            if (!FileHelpers.isAbsolute(m_schemas[i])) {
                // A single relative entry is enough to request the base URI, because Declare
                // resolves relative entries against baseURI in the generated code.
                m_eTree.getManager().usesBaseURI();
            }
        }

        // This is a virtual call, so the overriding createFragments of Net or SaxonValidateDotNet
        // runs here, inside this constructor, and installs that subclass's own fragments.
        createFragments();

        // these registers emit no code.
        setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
        // These placeholders emit nothing, but they must exist so createDependencies can order
        // finish and cleanup relative to Start and the source edge.
        setFragment(FINISH_IDX, new CodeGen.DummyFragment());
    }

    /**
     * Returns the type of output produced on the default (output) port.
     */
    public int getOutputPortType()
    {
        // The base class and Net report the built-in value type; the Saxon subclasses report the
        // Saxon value type instead.
        return Tables.OUT_BUILTIN_VAL;
    }

    /**
     * Returns the type of input consumed on the specified port.
     */
    public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
    {
        return Tables.IN_BUILTIN_VAL;
    }

    /**
     * constructs the various fragments that are going to
     * build this code.
     */
    protected void createFragments()
    {
        // Tells the manager that a schema factory and validation are used. The emitted Start code
        // refers to sFactory and validator, which this node never declares itself.
        m_eTree.getManager().usesSchemaFactory();
        m_eTree.getManager().validates();

        // Declare must precede Start because Start refers to the _uri or _uris variables that
        // Declare creates.
        setFragment(DECLARE_IDX, new Declare());
        setFragment(START_IDX,  new Start());
    }

    /**
     * Sets the node building a string for the ValidateCopyToUrl port.
     */
    public void setValidateCopyToUrl(NodeGen nodeGen, String portName)
    {
        // Only the exact name "Output invalid" selects the failure side; any other port name is
        // treated as the valid side.
        if (portName.equals("Output invalid")) {
            m_invalidCopyToUrl = nodeGen;
        }
        else {
            m_validCopyToUrl = nodeGen;
        }
        // Orders this node's Start after the copy-to node's Declare. Start emits that node's start
        // code inline, and that code needs its declarations to appear first.
        createDependency(START_IDX, nodeGen,
                         DECLARE_IDX);
    }


    /**
     * Declares the ordering dependencies between the fragments.
     */
    public void createDependencies()
    {
        // Chains this node's own fragments in the order declare, start, finish, cleanup.
        createDependency(START_IDX, DECLARE_IDX);
        createDependency(FINISH_IDX, START_IDX);
        createDependency(CLEANUP_IDX, FINISH_IDX);
        // Cleanup waits until the source edge has closed its input.
        createDependency(CLEANUP_IDX, getDefaultSourceEdge(),
                         CLOSE_SOURCE_IDX);

        // Start needs the source created first, since it emits
        // getDefaultSourceEdge().getSourceCode().
        createDependency(START_IDX, getDefaultSourceEdge(),
                         CREATE_SOURCE_IDX);
        // The source may be closed only after this node's Start, so the input is not closed before
        // validation reads it.
        createDependency(getDefaultSourceEdge(), CLOSE_SOURCE_IDX, this,
                         START_IDX);

        // wait for the nodes connected to the default output port.
        PipelineNode.PortInfo pInfo =
        m_pipeNode.getDefaultOutputPortInfo();

        // Each consumer on the default port starts only after this node's finish, that is, after
        // the validation outcome is known.
        Iterator edgeIter = pInfo.getOutputEdgeIterator();
        while (edgeIter.hasNext()) {
            PipelineEdge edge = (PipelineEdge)edgeIter.next();
            NodeGen nodeGen = m_eTree.getNodeGen(edge.getOutputNode());

            createDependency(nodeGen,   START_IDX,
                             this, FINISH_IDX);

            // A consumer's own sink result is created only after finish as well, when that
            // consumer has a sink edge.
            if (nodeGen.getDefaultSinkEdge() != null) {
                createDependency(nodeGen.getDefaultSinkEdge(),
                                 CREATE_RESULT_IDX,
                                 this, FINISH_IDX);
            }
        }
    }

    /**
     * Returns the edge leading out of our valid-output port.
     */
    protected EdgeGen getDefaultSinkEdge()
    {
        // Prefers the "Output valid" port and falls back to the plain "Output" port. The result is
        // null when neither port has an edge.
        EdgeGen ret = (EdgeGen)m_sinkEdgeMap.get("Output valid");
        if (ret == null)
            ret = (EdgeGen)m_sinkEdgeMap.get("Output");

        return ret;
    }

    // ********************* inner classes *********************

    /**
     * generates the schema URI declarations.
     */
    public class Declare
        extends CodeFrag.DeclareFrag
    {
        /**
         * Declarations are emitted once per node and appear before Start's code.
         */
        public void emitFragment()
        {
            // if there's a stop node attached to the failure chain,
            // let it emit its own declarations
            if (m_stopIfFail != null) {
                // The stop node's Start is emitted inline by Start, so its declarations must be
                // emitted here, before the schema variables and whatever the schema count is.
                m_stopIfFail.getFragment(DECLARE_IDX)
                    .emitFragment();
            }

            // if there's no schemas, then we don't need any declarations--
            // we'll check that the data is at least well-formed.
            if (m_schemas.length < 1) {
                // With no schemas there is nothing to declare; Start then calls newSchema with no
                // sources.
                return;
            }

            emit(); emit("// Declarations for node %0%", m_uniqueName);
            // One schema produces a scalar _uri variable, and more than one produces a _uris
            // array. Start picks the same shape from the same count, so the names always match.
            if (m_schemas.length == 1) {
                if (FileHelpers.isAbsolute(m_schemas[0])) {
                    declare("final String", m_uniqueName+"_uri",
                            JavaDeployer.makeUrlArg(m_schemas[0]));
                }
                else {
                    // A relative URL is resolved at run time against the generated program's
                    // baseURI and turned into a string.
                    declare("final String", m_uniqueName+"_uri",
                            "baseURI.resolve(%0%).toString()",
                            JavaDeployer.makeUrlArg(m_schemas[0]));
                }
            }
            else {
                // Builds an array initializer with one element per schema, each followed by a
                // comma. Two schemas on node v1 give "final String[] v1_uris = {", two entries,
                // then "};".
                emit("final String[] %0%_uris = {", m_uniqueName);
                for (int i=0; i<m_schemas.length; i++) {
                    if (FileHelpers.isAbsolute(m_schemas[i])) {
                        emit("\t\t\t\t%0%,", JavaDeployer.makeUrlArg(m_schemas[i]));
                    }
                    else {
                        emit("baseURI.resolve(%0%).toString()," ,
                             JavaDeployer.makeUrlArg(m_schemas[i]));
                    }
                }
                emit("                          };");
            }
        }
    }


    /**
     * Makes the validation happen.
     */
    public class Start
        extends CodeFrag
    {
        public void emitFragment()
        {
            addImport("javax.xml.validation.Schema");

            emit();
            // The counters are reset before each run so that a count left over from an earlier
            // validation does not mark this one as failed.
            emit("m_valErrorCount = m_valWarningCount = 0;");
            emit("try {");
            increaseIndent();
                emitLog("Running node %0%", m_uniqueName);
                if (m_schemas.length == 0) {
                    // With no schema sources, the JAXP no-argument newSchema is used.
                    emit("Schema %0%_schema = sFactory.newSchema();",
                         m_uniqueName);
                }
                else if (m_schemas.length == 1) {
                    addImport("javax.xml.transform.stream.StreamSource");
                    emit("Schema %0%_schema = sFactory.newSchema(" +
                         "new StreamSource(%0%_uri));",
                         m_uniqueName);
                }
                else {
                    addImport("javax.xml.transform.stream.StreamSource");
                    // At run time, the _uris array is turned into a StreamSource array of the same
                    // length and passed to newSchema in one call.
                    emit("StreamSource[] %0%_sources = new StreamSource[%0%_uris.length];",
                         m_uniqueName);
                    emit("for(int i=0; i<%0%_uris.length; i++)",
                         m_uniqueName);
                    emit("\t%0%_sources[i] = new StreamSource(%0%_uris[i]);",
                         m_uniqueName);
                    emit("Schema %0%_schema = sFactory.newSchema(%0%_sources);",
                         m_uniqueName);
                }

                emit("validator = %0%_schema.newValidator();", m_uniqueName);
                // The generated object itself is registered as the error handler, so validation
                // problems can be counted in m_valErrorCount rather than thrown.
                emit("validator.setErrorHandler(this);");
                emit("validator.validate(%0%);", getDefaultSourceEdge()
                     .getSourceCode());
            decreaseIndent();
            emit("} catch(Exception e) {");
            increaseIndent();
            // The count is set to 1 only if the handler recorded nothing yet. This avoids a
            // duplicate log line while still making any exception count as a failure.
            emit("if (m_valErrorCount==0) {");
            increaseIndent();
                emit("%0%(\"Validation error: \" + e);", getLogger());
                emit("m_valErrorCount = 1;");
            decreaseIndent();
            emit("}");
            decreaseIndent();
            emit("}");
            emit();
            // Any nonzero error count takes the failure branch, whether the errors came from the
            // handler or from the catch block.
            emit("if (m_valErrorCount != 0) {");
            increaseIndent();
                emit("// The validation failed.");
                if (hasLogDestination()) {
                    emit("%0%(\"Node %1% failed validation. Error count = \" + m_valErrorCount);",
                         getLogger(), m_uniqueName);
                }
                else {
                    emit("// Node %0% failed validation.", m_uniqueName);
                }

                // On failure, the invalid-side copy is emitted first and the stop node second, so
                // the data is copied before processing stops.
                if (m_invalidCopyToUrl != null) {
                    m_invalidCopyToUrl.getFragment(START_IDX).emitFragment();
                }

                if (m_stopIfFail != null) {
                    m_stopIfFail.getFragment(START_IDX)
                        .emitFragment();
                }
                else if (!m_continueIfFail) {
                    // Without a stop node, the generated method returns here so downstream
                    // consumers do not run. When there are no consumers, m_continueIfFail
                    // suppresses the return.
                    emit("return;");
                }
            decreaseIndent();
            emit("}");

            // The valid-side copy sits in its own guard after the failure block, because the
            // failure branch may fall through instead of returning.
            if (m_validCopyToUrl != null) {
                emit();
                emit("if (m_valErrorCount==0) {");
                increaseIndent();
                    m_validCopyToUrl.getFragment(START_IDX).emitFragment();
                decreaseIndent();
                emit("}");
            }
        }
    }


    /**
     * Code generation for .NET validation.
     */
    public static class Net
        extends ValidateOrStop
    {
        /**
         * Constructor
         */
        public Net(ExecTree eTree, PipelineNode pipeNode)
        {
            super(eTree,pipeNode);
        }


        /**
         * Returns the type of output produced on the default (output) port.
         */
        public int getOutputPortType()
        {
            return Tables.OUT_BUILTIN_VAL;
        }

        /**
         * Returns the type of input consumed on the specified port.
         */
        public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
        {
            return Tables.IN_BUILTIN_VAL;
        }


        /**
         * constructs the various fragments that are going to
         * build this code.
         */
        protected void createFragments()
        {
            // Unlike the Java variant, .NET code needs the ValidationCallBack support routine
            // added to the tree.
            m_eTree.addSupportRoutine("ValidationCallBack");
            m_eTree.getManager().usesSchemaFactory();
            m_eTree.getManager().validates();

            setFragment(DECLARE_IDX, new Declare());
            setFragment(START_IDX,  new Start());
        }


        // ********************* inner classes *********************

        /**
         * generates the schema URI declarations.
         */
        public class Declare
            extends CodeFrag.DeclareFrag
        {
            public void emitFragment()
            {
                // if there's a stop node attached to the failure chain,
                // let it emit its own declarations
                if (m_stopIfFail != null) {
                    m_stopIfFail.getFragment(DECLARE_IDX)
                        .emitFragment();
                }

                // if there's no schemas, then we don't need any declarations--
                // we'll check that the data is at least well-formed.
                if (m_schemas.length < 1) {
                    return;
                }

                emit(); emit("// Declarations for node %0%", m_uniqueName);
                if (m_schemas.length == 1) {
                    if (FileHelpers.isAbsolute(m_schemas[0])) {
                        // Same declaration scheme as the Java Declare, but with C# String and
                        // relative resolution through new Uri(baseURI, rel).AbsoluteUri.
                        declare("String", m_uniqueName+"_uri",
                                JavaDeployer.makeUrlArg(m_schemas[0]));
                    }
                    else {
                        declare("String", m_uniqueName+"_uri",
                            "new Uri(baseURI, %0%).AbsoluteUri",
                            JavaDeployer.makeUrlArg(m_schemas[0]));
                    }
                }
                else {
                    emit("String[] %0%_uris = {", m_uniqueName);
                    for (int i=0; i<m_schemas.length; i++) {
                        if (FileHelpers.isAbsolute(m_schemas[i])) {
                            emit("\t\t\t\t%0%,", JavaDeployer.makeUrlArg(m_schemas[i]));
                        }
                        else {
                            emit("new Uri(baseURI, %0%).AbsoluteUri," ,
                                 JavaDeployer.makeUrlArg(m_schemas[i]));
                        }
                    }
                    emit("                          };");
                }
            }
        }


        /**
         * Makes the validation happen.
         */
        public class Start
            extends CodeFrag
        {
            public void emitFragment()
            {
                addImport("System.Xml.Schema");
                addImport("System.Xml");

                emit();
                emitLog("Running node %0%", m_uniqueName);
                if (m_schemas.length == 0) {
                    // With no schemas, the reader settings get no schema set.
                    emit("rdrSettings.Schemas = null;");
                }
                else if (m_schemas.length == 1) {
                    emit("XmlSchemaSet %0%_set = new XmlSchemaSet();", m_uniqueName);
                    emit("%0%_set.Add(null, %0%_uri);", m_uniqueName);
                    // One schema is added to a fresh XmlSchemaSet with a null target namespace;
                    // several are added in a generated foreach over _uris.
                    emit("rdrSettings.Schemas =  %0%_set;", m_uniqueName);
                }
                else {
                    emit("XmlSchemaSet %0%_set = new XmlSchemaSet();", m_uniqueName);
                    emit("foreach(String uri in %0%_uris)", m_uniqueName);
                    emit("\t%0%_set.Add(null, uri);", m_uniqueName);
                    emit("rdrSettings.Schemas =  %0%_set;", m_uniqueName);
                }

                // isValid starts true and is cleared only in the catch blocks below.
                emit("isValid = true;");
                emit("try {");
                increaseIndent();
                    // Reading the whole document through an XmlReader built with rdrSettings
                    // performs the validation. The loop body is empty because only the read
                    // matters.
                    emit("using (XmlReader validator = XmlReader.Create(%0%, rdrSettings)) {",
                         getDefaultSourceEdge().getXmlReaderCreateArg());
                    increaseIndent();
                        emit("while(validator.Read())");
                        emit(";");
                    decreaseIndent();
                    emit("}");
                decreaseIndent();
                if (hasLogDestination()) {
                    // Both catch forms clear isValid; they differ only in whether messages go to
                    // the logger or become comments.
                    emit("} catch(XmlSchemaValidationException e) {");
                    emit("\t%0%(\"Node %1%: The schema is not valid.\");",
                         getLogger(), m_uniqueName);
                    emit("\t%0%(e.Message);", getLogger());
                    emit("\tisValid = false;");
                    emit("} catch(XmlException e) {");
                    emit("\t// The data could not be parsed or some other error occurred");
                    emit("\t%0%(\"Node %1% failed validation: \" + e.Message);",
                         getLogger(), m_uniqueName);
                    emit("\tisValid = false;");
                    emit("}");
                }
                else {
                    emit("} catch(XmlSchemaValidationException) {");
                    emit("\t// Node %0%: The schema is not valid.", m_uniqueName);
                    emit("\tisValid = false;");
                    emit("} catch(XmlException) {");
                    emit("\t// The data could not be parsed or some other error occurred");
                    emit("\tisValid = false;");
                    emit("}");
                }

                // Unlike the Java variant, success and failure are one if/else, so the valid-side
                // copy runs only on success.
                emit("if (isValid) {");
                increaseIndent();
                    emit("// The validation succeeded.");

                    if (m_validCopyToUrl != null) {
                        m_validCopyToUrl.getFragment(START_IDX)
                            .emitFragment();
                    }
                decreaseIndent();
                emit("} else {");
                increaseIndent();
                    emit("// The validation failed.");

                    if (m_invalidCopyToUrl != null) {
                        m_invalidCopyToUrl.getFragment(START_IDX)
                            .emitFragment();
                    }

                    // With a stop node, failure handling is delegated to it. Otherwise a failure
                    // line is logged or commented, and the method returns unless nothing is
                    // connected to the default output.
                    if (m_stopIfFail != null) {
                        m_stopIfFail.getFragment(START_IDX)
                            .emitFragment();
                    }
                    else {
                        if (hasLogDestination()) {
                            emit("%0%(\"Node %1% failed validation.\");",
                                 getLogger(), m_uniqueName);
                        }
                        else
                            emit("// Node %0% failed validation.", m_uniqueName);

                        if (!m_continueIfFail) {
                            emit("return;");
                        }
                    }
                decreaseIndent();
                emit("}");
            }
        }
    }


    /**
     * Java code generation for Saxon validation.
     */
    public static class SaxonValidateOrStop
        extends ValidateOrStop
    {
        /**
         * Constructor
         */
        public SaxonValidateOrStop(ExecTree eTree, PipelineNode pipeNode)
            throws InlineUnsupportedException
        {
            super(eTree,pipeNode);
        }


        /**
         * Returns the type of output produced on the default (output) port.
         */
        public int getOutputPortType()
        {
            // Only the port types differ from the base class; the JAXP Declare and Start fragments
            // are inherited unchanged.
            return Tables.OUT_SAXON_VAL;
        }

        /**
         * Returns the type of input consumed on the specified port.
         */
        public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
        {
            return Tables.IN_SAXON_VAL;
        }
    }


    /**
     * .NET code generation for validation with the Saxon API.
     */
    public static class SaxonValidateDotNet
        extends ValidateOrStop.Net
    {
        /**
         * Constructor
         */
        public SaxonValidateDotNet(ExecTree eTree, PipelineNode pipeNode)
            throws InlineUnsupportedException
        {
            super(eTree,pipeNode);
        }


        /**
         * Returns the type of output produced on the default (output) port.
         */
        public int getOutputPortType()
        {
            return Tables.OUT_SAXON_VAL;
        }

        /**
         * Returns the type of input consumed on the specified port.
         */
        public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
        {
            return Tables.IN_SAXON_VAL;
        }


        /**
         * constructs the various fragments that are going to
         * build this code.
         */
        protected void createFragments()
        {
            // just what we use in this particular case
            addImport("Saxon.Api");

            // Unlike Net, this registers neither the schema factory nor the ValidationCallBack
            // routine, since Saxon's schema manager is used instead.
            m_eTree.getManager().validates();

            // Declare here resolves to the inherited Net.Declare, so the URI variables have the
            // .NET shape; Start is this class's own.
            setFragment(DECLARE_IDX, new Declare());
            setFragment(START_IDX,  new Start());
        }


        // **********************   inner classes *********************

        /**
         * Makes the validation happen.
         */
        public class Start
            extends CodeFrag
        {
            public void emitFragment()
            {
                EdgeGen inputEdge = getDefaultSourceEdge();

                addImport("System.Xml.Schema");
                addImport("System.Xml");

                emit();
                emitLog("Running node %0%", m_uniqueName);
                emit("isValid = true;");
                emit("try {");
                increaseIndent();
                    // Schemas are compiled into the schema manager of a processor created with
                    // true.
                    emit("SchemaManager manager = new Processor(true).SchemaManager;");
                    // One schema uses the scalar _uri. Otherwise each _uris element is compiled
                    // with its index written into the generated code, for example v1_uris[0] and
                    // v1_uris[1].
                    if (m_schemas.length == 1) {
                        emit("manager.Compile(new Uri(%0%_uri));", m_uniqueName);
                    }
                    else {
                        for (int i=0; i<m_schemas.length; i++) {
                            emit("manager.Compile(new Uri(%0%_uris[%1%]));",
                                 m_uniqueName, Integer.toString(i));
                        }
                    }

                    emit("SchemaValidator validator = manager.NewSchemaValidator();");
                    // The validator gets a fresh error list, as the emitted comment states, so its
                    // messages are suppressed.
                    emit("validator.ErrorList       = new System.Collections.ArrayList(); // suppress error messages from validator.");

                    // If the edge can supply a validator source directly, it is used as is.
                    // Otherwise the edge's stream is opened in a using block and passed with the
                    // edge's URI.
                    String setSourceArg = inputEdge.getSaxonDotNetValidatorSourceCode();
                    if (setSourceArg != null) {
                        emit("validator.SetSource(%0%);", setSourceArg);
                        emit("validator.Run();");
                    }
                    else {
                        emit("using(Stream validateData = %0%) {",
                             inputEdge.getStreamCode());
                        emit("\tvalidator.SetSource(validateData, new Uri(%0%));",
                             inputEdge.getUriCode());
                        emit("\tvalidator.Run();");
                        emit("}");
                    }
                decreaseIndent();

                // Any exception clears isValid. When a log destination exists, the message is
                // logged along with the node name.
                if (hasLogDestination()) {
                    emit("} catch(Exception e) {");
                    emit("\t// A validation error, or some other error occurred");
                    emit("\t%0%(\"Node %1% failed validation: \" + e.Message);",
                         getLogger(), m_uniqueName);
                    emit("\tisValid = false;");
                    emit("}");
                }
                else {
                    emit("} catch(Exception) {");
                    emit("\t// The data could not be parsed or some other error occurred");
                    emit("\tisValid = false;");
                    emit("}");
                }

                emit("if (isValid) {");
                increaseIndent();
                    emit("// The validation succeeded.");

                    if (m_validCopyToUrl != null) {
                        m_validCopyToUrl.getFragment(START_IDX)
                            .emitFragment();
                    }
                decreaseIndent();
                emit("} else {");
                increaseIndent();
                    emit("// The validation failed.");

                    if (m_invalidCopyToUrl != null) {
                        m_invalidCopyToUrl.getFragment(START_IDX)
                            .emitFragment();
                    }

                    // Unlike Net, no failure line is logged here when there is no stop node; only
                    // the optional return is emitted.
                    if (m_stopIfFail != null) {
                        m_stopIfFail.getFragment(START_IDX)
                            .emitFragment();
                    }
                    else {
                        if (!m_continueIfFail) {
                            emit("return;");
                        }
                    }
                decreaseIndent();
                emit("}");
            }
        }
    }

}
