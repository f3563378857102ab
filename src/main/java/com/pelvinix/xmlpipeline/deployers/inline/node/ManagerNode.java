/*
 * Generates the top-level source file of an inlined pipeline: Java by default, and C# through the
 * nested Net subclass. The uses*, add* and set* methods record flags, imports, support-routine
 * names and finally-block fragments. buildClass turns those flags into the global declarations,
 * try/finally scaffolding and fragment sequence of the run method. buildSourceFile assembles the
 * package, imports, class header, main method, nested classes and support routines. Support
 * routines are rendered first into a pushed writer, so any imports they add are already known when
 * the import list is written. Subclasses change the target language by overriding small emit hooks
 * such as doImport, doClassDef and doMain.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.ClassGen;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.runtime.Processors;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
The ManagerNode is a base class which represents the top level Java file.
**/


public class ManagerNode extends NodeGen {

    // The ClassGen instance that controls file production.
    protected ClassGen m_classGen;
    
    // A list which is populated with CodeFrags which must be emitted inside the finally block
    protected LinkedList m_finallyFragments = new LinkedList();
    
    // A set of support routine names to be emitted
    protected HashSet m_supportSet = new HashSet();
    
    // Schema factory creation and validation support.
    protected boolean m_usesSchemaFactory;
    /**
     * Set by validates(). It makes doClassDef declare the validation counters in Java, or the
     * isValid field in .NET.
     */
    protected boolean m_validates;

    // These flags are set if any node needs them.
    protected boolean m_usesXsltFactory;
    /**
     * Only the .NET usesXsltArgs sets this flag. The Java version leaves it false, so
     * emitGlobalDeclares never reaches doXsltArgs for Java output.
     */
    protected boolean m_usesXsltArgs;
    protected boolean m_usesBaseURI;
    protected boolean m_usesResolver;
    /**
     * Set when ChooseTempFile is requested or emitted. buildClass then wraps the run body in
     * try/finally and calls DeleteTempFiles() in the finally block.
     */
    protected boolean m_usesTempFiles;
    protected boolean m_usesConverterFactory;

    // This Xquery Connection gets chained among several relevant nodes.
    protected CodeFrag m_xqConnectionDeclareFragment;
    /**
     * The declare and create fragments are emitted at most once each, because the emit methods
     * clear them afterwards. The finally fragment is kept instead, to mark that a close is already
     * queued.
     */
    protected CodeFrag m_xqConnectionCreateFragment;
    protected CodeFrag m_xqConnectionFinallyFragment;

    // These indicators are set as necesary.
    protected SaxonCommon m_saxonDotNet;


    /*
    Creation and connection methods.
    */
    
    public ManagerNode(ExecTree eTree, ClassGen classGen) {
        // This somewhat dummy NodeGen does not have a pipeline node.
        super(eTree, "dummy");
        this.m_classGen = classGen;
        // This is a virtual call from the constructor. In Net the override runs before Net's own
        // constructor body, so m_saxonCommon is still null at that point and the override must not
        // use it.
        addBasicImports();
    }

    public int getOutputPortType() {
        // The manager stands for the whole file, not a pipeline step, so it has no ports. Both
        // port queries fail with the exception built by unsupported.
        throw unsupported("getOutputPortType()");
    }

    public int getInputPortType(PipelineNode.PortInfo inputPortInfo) {
        throw unsupported("getInputPortType()");
    }
    
    protected void addBasicImports() {
        // Java output always gets java.io.*, which the generated support routines need for File,
        // Reader, InputStream, OutputStream and related classes.
        addImport("java.io.*");
    }
    
    public void createDependencies() {
        // no action necesary
    }
    
    /**
     Add a CodeFrag to the list of things to emit as part of the finally block.
     **/
    public void addFinally(CodeFrag finallyFragment) {
        // Fragments accumulate at the tail, so buildClass emits them in the order they were added.
        m_finallyFragments.addLast(finallyFragment);
    }
    
    /**
     Add a support routine to the list of things to emit.
     **/
    public void addSupportRoutine(String name) {
        // The set drops repeated names, so each routine is emitted at most once however many times
        // it is requested. This matters because some routines also declare fields, such as the
        // input and output Hashtables.
        m_supportSet.add(name);
        // BufferSource writes to files chosen by ChooseTempFile, so requesting it pulls that
        // routine in too. The recursive call then sets m_usesTempFiles, which makes the flag true
        // as soon as either name is registered rather than only when a body is emitted.
        if (name.equals("BufferSource")) addSupportRoutine("ChooseTempFile");
        else
        if (name.equals("ChooseTempFile")) m_usesTempFiles = true;
    }
    
    
    /*
    Methods used to determine which imports and other items are used.
    */
    
    /**
     Indicate that the generated code validates documents,
     so the validation error and warning counters are declared.
     **/
    public void validates() {
        m_validates = true;
    }

    /**
     Indicate that the generated code creates a SchemaFactory instance.
     **/
    public void usesSchemaFactory() {
        // Java validation makes the generated class its own ErrorHandler. doClassDef adds
        // "implements ErrorHandler", and the ErrorHandler support routine supplies warning, error
        // and fatalError.
        m_usesSchemaFactory = true;
        addImport("javax.xml.validation.SchemaFactory");
        addImport("javax.xml.validation.Validator");
        addImport("org.xml.sax.SAXParseException");
        addImport("org.xml.sax.ErrorHandler");
        addSupportRoutine("ErrorHandler");
    }

    /**
     Indicate that the generated code creates a TransformerFactory instance.
     **/
    public void usesXsltFactory() {
        m_usesXsltFactory = true;
        // One call sets three flags, because an XSLT factory needs a resolver and the resolver
        // needs a ConverterFactory. emitGlobalDeclares declares cFactory, then resolver, then
        // tFactory, in that dependency order.
        usesResolver();
        addImport("javax.xml.transform.TransformerFactory");
    }

    /**
     Indicate that the generated code creates a XsltArgumentList instance.
     **/
    public void usesXsltArgs() {
        // Java does not need special handling.
    }

    /**
     Indicate that the generated code creates a URI instance based on the start URL.
     **/
    public void usesBaseURI() {
        m_usesBaseURI = true;
        addImport("java.net.URI");
    }

    /**
     Indicate that the generated code creates a Resolver instance.
     **/
    public void usesResolver() {
        m_usesResolver = true;
        usesConverterFactory();
        addImport("com.ellefen.xmlconverter.ConverterResolver");
    }

    /**
     Indicate that the generated code creates a ConverterFactory instance.
     **/
    public void usesConverterFactory() {
        m_usesConverterFactory = true;
        addImport("com.ellefen.xmlconverter.ConverterFactory");
    }

    /**
     Insure that if this XQuery JDBC connection exists, the Declaration is generated.
     **/
    public void setXQConnectionDeclareFragment(CodeFrag xqConnectionDeclareFragment) {
        this.m_xqConnectionDeclareFragment = xqConnectionDeclareFragment;
    }

    /**
     Insure that if this XQuery JDBC connection exists, the Creation code is also generated.
     **/
    public void setXQConnectionCreateFragment(CodeFrag xqConnectionCreateFragment) {
        this.m_xqConnectionCreateFragment = xqConnectionCreateFragment;
    }

    /**
     Insure that if this XQuery JDBC connection exists, it is closed.
     **/
    public void setXQConnectionFinallyFragment(CodeFrag xqConnectionFinallyFragment) {
        // Only the first fragment is kept and queued for the finally block. Later calls are
        // ignored, so the close code appears once even when this is called repeatedly.
        if (this.m_xqConnectionFinallyFragment == null) {
            // indicate that there is a close operation to do.
            this.m_xqConnectionFinallyFragment = xqConnectionFinallyFragment;
            // chain the close code to the finally block.
            addFinally(xqConnectionFinallyFragment);
        }   
    }
    
    /**
     Insure that if this SaxonNet is called, it is properly initialized.
     **/
    public SaxonCommon getSaxonDotNet() {
        // Returns null until setSaxonDotNet has been called with a non-null value.
        return m_saxonDotNet;
    }

    /**
     Insure that if this SaxonNet is called, it is properly initialized.
     **/
    public void setSaxonDotNet(SaxonCommon saxonDotNet) {
        // The first non-null value wins and later calls leave it in place. Passing null while the
        // field is unset leaves it unset, so a later call can still set it.
        if (this.m_saxonDotNet == null)
            this.m_saxonDotNet = saxonDotNet;
    }

    
    
    /*
     * Basic file construction methods
     */
    
    protected void emitPackage() {
        // A null or empty package name means the generated class lives in the default package, so
        // no package line is written.
        if (m_classGen.m_packageName==null || m_classGen.m_packageName.length()<=0)
            return;

        emit();
        emit("package %0%;", m_classGen.m_packageName);
    }

    /**
     * Java has no namespace block, so both hooks are empty here. Net overrides them to wrap the
     * class in a namespace.
     */
    protected void openNamespace() {}

    protected void closeNamespace() {}

    protected void doImport(String val) {
        // For example, "java.io.*" becomes "import java.io.*;". Net renders the same set as using
        // directives instead.
        emit("import %0%;", val);
    }

    protected void doJars() {
        // With an empty jar set, no classpath note is written at all.
        if (m_eTree.m_jarSet.size()<=0)
            return;

        emit("//");
        emit("// The following directories and jars must be in your classpath:");
        for (Iterator iter=m_eTree.m_jarSet.iterator(); iter.hasNext(); ) {
            emit("// " + iter.next());
        }
    }

    
    protected void doClassDef() {
        emit();
        // For example, class name Pipe with schema validation in use gives "public class Pipe
        // implements ErrorHandler {". The brace and the indent level opened here are closed at the
        // end of buildSourceFile.
        emit("public class %0%%1% {", m_classGen.m_className, (m_usesSchemaFactory? " implements ErrorHandler" : ""));
        increaseIndent();
        // The counters are fields so that the ErrorHandler methods, emitted as support code, can
        // increment them across calls.
        if (m_validates) {
            emit();
            emit("int m_valErrorCount;");
            emit("int m_valWarningCount;");
        }
    }

    protected void doMain() {
        emit();
        emit("public static void main(String[] args) throws Exception {");
        increaseIndent();
        // The first argument fills both %0% slots, so for class Pipe the line reads "Pipe
        // thePipeline = new Pipe();".
        emit("%0% thePipeline = new %0%();", m_classGen.m_className);
        // makeUrlArg turns the base URI from the class generator into argument text, and that
        // value becomes the baseString parameter of run.
        emit("thePipeline.run(%0%);", JavaDeployer.makeUrlArg(m_classGen.getBaseURI()));
        decreaseIndent();
        emit("}");
    }

    protected void doRunDeclare() {
        emit("public void run(String baseString) throws Exception {");
    }

    protected void doXsltFactory () {
        // Saxon is instantiated directly rather than through the factory lookup, and its version
        // warning is switched off. Any other processor code uses the JAXP default lookup.
        if ( Processors.isSaxon( m_eTree.getProcessorCode(PipelineNode.OP_XSLT) ) ) {
            declare("TransformerFactory", "tFactory", "new net.sf.saxon.TransformerFactoryImpl()");
            emit("tFactory.setAttribute(net.sf.saxon.FeatureKeys.VERSION_WARNING, new Boolean(false));");
        }
        else {
            emit("TransformerFactory tFactory = TransformerFactory.newInstance();");
        }
        // The variable resolver already exists at this point. usesXsltFactory always sets
        // m_usesResolver, and emitGlobalDeclares runs doResolver before doXsltFactory.
        emit("tFactory.setURIResolver(resolver);");
    }

    protected void doXsltArgs() {
        // Java does not use args objects.
    }

    protected void doResolver() {
        // This declaration uses cFactory, which emitGlobalDeclares declares first because
        // usesResolver also sets m_usesConverterFactory.
        declare("ConverterResolver", "resolver", "cFactory.newResolver()");
    }

    protected void doSchema() {
        if (m_usesSchemaFactory) {
            declare("SchemaFactory", "sFactory", "SchemaFactory.newInstance(\"http://www.w3.org/2001/XMLSchema\")");
            declare("Validator", "validator", "null");
        }
    }

    protected String getURIClassname() {
        // buildClass uses this for the baseURI declaration; Net returns Uri instead.
        return "URI";
    }
        
    
    /**
    Emit the file to a java class.
    **/
    public void buildSourceFile() {
        
        // All supporting logic is collected in a separate Writer
        // so it can be emitted after the main logic.
        m_eTree.getWriterController().pushWriter();
        // Support code belongs inside the class body, so it is written one level in. The indent is
        // undone before the pop, so the rest of the file is emitted at the level it had before.
        increaseIndent();
        
        // declare the binder routines.
        Iterator binderIter=m_eTree.m_binderSet.iterator();
        // A single blank line separates the binder routines from what precedes them, and it is
        // written only when there is at least one binder.
        if (binderIter.hasNext()) emit();
        while (binderIter.hasNext()) {
            // Binder names go through the same dispatcher as other support routines, so each must
            // match one of its names or emitSupportRoutine throws.
            emitSupportRoutine((String)binderIter.next());
        }

        // declare all support routines used.
        for (Iterator supportIter=m_supportSet.iterator(); supportIter.hasNext(); ) {
            // HashSet iteration is not insertion order, so routines can appear in the output in a
            // different order from the one they were requested in.
            emitSupportRoutine((String)supportIter.next());
        }

        // Every pipeline has its Binder logic as well.
        emitPipelineOperationInterface();
        
        decreaseIndent();
        
        // pull the saved logic into a string.
        String savedSupport = m_eTree.getWriterController().popWriter();
        
        // Now build the real source file.
        emitPackage() ;
        
        // All imports should have been declared by now.
        if (m_eTree.m_importSet.size()>0) {
            // Imports added while the support code was generated, such as java.net.URI for
            // getPath, are already in the set here. That is why the support code was generated
            // first.
            emit();
            for (Iterator iter=m_eTree.m_importSet.iterator(); iter.hasNext(); ) {
                doImport((String)iter.next());
            }
        }
        
        // emit a comment showing the input url
        emit();
        emit("// This file was automatically generated from:");
        // Records the canonical form of the pipeline document URL that the code was generated
        // from.
        emit("// " + m_classGen.m_docUrl.getCanonical());
        
        // emit a comment on all required jar files.
        doJars();
        
        // Adjust the file for namespace preference and emit the main class declaration.
        openNamespace();
        // Opens the class brace and leaves the indent raised for main, the nested classes and the
        // support code.
        doClassDef();
        
        // emit the main method scaffolding.
        doMain() ;
        
        // Emit the nested class code collected by the deployer.
        for (Iterator classIter=m_classGen.getDeployer().getSubclassCodeIterator(); classIter.hasNext(); ) {
            String nestedClass = (String)classIter.next();
            // Nested class text is written raw to the current writer, bypassing emit, so it keeps
            // whatever indentation it was produced with.
            m_eTree.getWriterController().getWriter().write(nestedClass);
        }
        
        // emit all the supporting code collected above.
        m_eTree.getWriterController().getWriter().write(savedSupport);
        
        // Closes the class brace opened by doClassDef, at the indent it was opened at.
        // closeNamespace then closes any namespace brace opened by openNamespace.
        emit();
        decreaseIndent();
        emit("}");
        
        // Emit scaffolding to close namespace preference if necesary.
        closeNamespace();
    }  
    
    /**
    Emit the run method scaffolding and declarations.
    **/
    public void buildClass() {

        // Two indent levels are used, one for the class body and one for the run method body. Both
        // are undone at the end, so the indent is left as it was found.
        increaseIndent();
        emit();
        doRunDeclare();
        increaseIndent();
        if (m_usesBaseURI) {
            emit();
            // The class name fills both %0% slots. Java gives "URI    baseURI = new
            // URI(baseString);", and Net gives the same line with Uri.
            emit("%0%    baseURI = new %0%(baseString);", getURIClassname());
            emit();
        }
        
        // Global resources come before the XQuery connection declaration and before any fragment,
        // so fragment code can refer to names such as cFactory, resolver and tFactory.
        emitGlobalDeclares();
        emitXQueryConnectionDeclare();
               
        // Emit declare fragments then execution fragments.
        Collection fragmentCollection = m_eTree.m_graph.depthFirstCollection();
        
        emit();
        // The first pass emits every declare fragment in depth-first order, with no early stop.
        // These come before the try, so the variables they declare stay in scope inside the
        // finally block too.
        for (Iterator iter = fragmentCollection.iterator(); iter.hasNext(); ) {
            CodeFrag frag = (CodeFrag)iter.next();
            if (frag instanceof CodeFrag.DeclareFrag)
                frag.emitFragment();
        }
         
        // The try is opened only when there are finally fragments or temp files to delete. This
        // check must match the one that closes it below, or the generated braces will not balance.
        if (m_finallyFragments.size()>0 || m_usesTempFiles) {
            emit();
            emit ("try {");
            increaseIndent();
        }
               
        // The second pass walks the same collection and emits the remaining fragments in the same
        // depth-first order.
        for (Iterator iter2 = fragmentCollection.iterator(); iter2.hasNext(); ) {
            CodeFrag frag = (CodeFrag)iter2.next();
            if (!(frag instanceof CodeFrag.DeclareFrag))
                frag.emitFragment();
            // Output stops at the first StopNode.Start. That fragment is itself emitted unless it
            // is a declare fragment, and everything after it in the depth-first order is skipped.
            if (frag instanceof StopNode.Start) break;
        }
        
        if (m_finallyFragments.size()>0 || m_usesTempFiles) {
            emit();
            decreaseIndent();
            emit ("} finally {");
            increaseIndent();
            // Finally fragments run in insertion order and temp-file cleanup follows, so both
            // happen even when a generated step throws.
            for (Iterator finallyIter = m_finallyFragments.iterator(); finallyIter.hasNext(); ) {
                CodeFrag eachFrag = (CodeFrag)finallyIter.next();
                eachFrag.emitFragment();
            }
            // In .NET output, DeleteTempFiles is defined by the ChooseTempFile support routine,
            // whose request also set m_usesTempFiles.
            if (m_usesTempFiles) emit("DeleteTempFiles();");
            decreaseIndent();
            emit("}");
        }
            
        // Closes the run method only; the class itself is closed by buildSourceFile.
        decreaseIndent();
        emit("}");
        decreaseIndent();
    }

    protected void emitGlobalDeclares () {
        // Create the resources during initialization.
        
        if (m_usesConverterFactory) {
            // The declaration order follows dependencies: cFactory first, then the resolver built
            // from it, then the schema objects, then the XSLT factory that uses the resolver.
            declare("ConverterFactory", "cFactory", "new ConverterFactory()");
        }

        if (m_usesResolver) {
            doResolver();
        }

        // doSchema checks m_usesSchemaFactory itself, so it is called without a guard.
        doSchema();
        
        if (m_usesXsltFactory) {
            doXsltFactory();
        }

        // Only .NET sets this flag; the Java doXsltArgs would emit nothing anyway.
        if (m_usesXsltArgs) {
            doXsltArgs();
        }
        
        // Java emits nothing here. Net forwards to SaxonCommon.doDeclares, which declares the
        // processor objects recorded through its setUses* methods.
        doSaxonCommon();       
    }
    
    protected void doSaxonCommon( ) {
        // emits no code in Java because the global declares are not needed.
    }
    
    protected void emitXQueryConnectionDeclare( ) {
        // The declaration is emitted at most once, because the field is cleared afterwards and a
        // second call finds null.
        if (m_xqConnectionDeclareFragment != null)
            m_xqConnectionDeclareFragment.emitFragment();
        m_xqConnectionDeclareFragment = null;
    }
    
    public void emitXQueryConnectionCreate( ) {
        // Unlike its declare counterpart this method is public. The field is cleared after use, so
        // only the first call emits the creation code.
        if (m_xqConnectionCreateFragment != null)
            m_xqConnectionCreateFragment.emitFragment();
        m_xqConnectionCreateFragment = null;
    }
    
    /**
     * Hook for subclasses; it emits nothing here.
     */
    protected void emitPipelineOperationInterface( ) {}
    
    protected void emitSupportRoutine(String name) {
        // Names must match exactly and case-sensitively, except copySourceToResult, which matches
        // by prefix. Names not listed throw at the end.
        if (name.equals("getPath")) {
            addImport("java.net.URI");
            addImport("java.net.URISyntaxException");
            emit();
            emit("// Utility routine to extract a pathname from a file: uri");
            emit("private static String getPath(String uri) throws URISyntaxException {");
            // For a file: URI the scheme-specific part is the path after the scheme; for example,
            // file:/tmp/a.xml yields /tmp/a.xml.
            emit("\treturn new URI(uri).getSchemeSpecificPart();");
            emit("}");
        } else
        if (name.equals("getStringValueFromFile")) {
            emit();
            emit("// Utility routine to read the contents of a file into a String");
            // The generated reader reads chunks of up to 8000 chars until read returns zero or
            // less. It closes the reader in finally even when reading fails.
            emit("private static String getStringValue(File file) throws IOException {");
            increaseIndent();
            emit();
            emit("Reader rdr = null;");
            emit("try {");
            emit("\trdr = new FileReader(file);");
            emit("\tStringBuffer sbuffer = new StringBuffer();");
            emit("\tchar[]       cbuffer = new char[8000];");
            emit("\tint ret = 0;");
            emit("\twhile( (ret=rdr.read(cbuffer, 0, cbuffer.length)) > 0)");
            emit("\t\tsbuffer.append(cbuffer, 0, ret);");
            emit("\treturn sbuffer.toString();");
            emit("} finally {");
            emit("\t\tif (rdr != null) rdr.close();");
            emit("}");
            decreaseIndent();
            emit("}");
        } else
        if (name.equals("getStringValueFromSource")) {
            // Uses the same loop as the file variant, but decodes the source's InputStream with
            // the platform default charset through InputStreamReader.
            addImport("javax.xml.transform.stream.StreamSource");
            emit();
            emit("// Utility routine to get the string value from a StreamSource");
            emit("private static String getStringValue(StreamSource source) throws IOException {");
            increaseIndent();
            emit();
            emit("Reader rdr = null;");
            emit("try {");
            emit("\trdr = new InputStreamReader(source.getInputStream());");
            emit("\tStringBuffer sbuffer = new StringBuffer();");
            emit("\tchar[]       cbuffer = new char[8000];");
            emit("\tint ret = 0;");
            emit("\twhile( (ret=rdr.read(cbuffer, 0, cbuffer.length)) > 0)");
            emit("\t\tsbuffer.append(cbuffer, 0, ret);");
            emit("\treturn sbuffer.toString();");
            emit("} finally {");
            emit("\t\tif (rdr != null) rdr.close();");
            emit("}");
            decreaseIndent();
            emit("}");
        } else
       if (name.equals("bufferSource")) {
            addImport("javax.xml.transform.stream.StreamSource");
            emit();
            emit("// Utility routine to save input data in a temp file so it can be used more than once.");
            emit("private static StreamSource bufferSource(StreamSource source) throws IOException {");
            emit();
            increaseIndent();
            // The generated bufferSource copies a stream or reader into a temp file marked
            // deleteOnExit and returns a StreamSource on that file, so the data can be read more
            // than once. A source with neither a stream nor a reader is returned unchanged.
            emit("if (source.getInputStream() != null) {");
            emit("\t// copy to a temp file using an InputStream/OutputStream pair");
            emit("\tOutputStream os = null;");
            emit("\tInputStream  is = source.getInputStream();");
            emit("\ttry {");
            emit("\t\tFile tempFile = File.createTempFile(\"pip\", \"tmp\");");
            emit("\t\ttempFile.deleteOnExit();");
            emit("\t\tos = new FileOutputStream(tempFile);");
            emit("\t\tbyte[] buffer = new byte[8000];");
            emit("\t\tint ret;");
            emit("\t\twhile( (ret=is.read(buffer, 0, buffer.length)) > 0)");
            emit("\t\t\tos.write(buffer, 0, ret);");
            emit("\t\treturn new StreamSource(tempFile);");
            emit("\t} finally {");
            emit("\t\tif (os != null) os.close();");
            emit("\t}");
            emit("}");
            emit("else");
            emit("if (source.getReader() != null) {");
            emit("\t// copy to a temp file using a Reader/Writer pair");
            emit("\tWriter wtr = null;");
            emit("\tReader rdr = source.getReader();");
            emit("\ttry {");
            emit("\t\tFile tempFile = File.createTempFile(\"pip\", \"tmp\");");
            emit("\t\ttempFile.deleteOnExit();");
            emit("\t\twtr = new FileWriter(tempFile);");
            emit("\t\tchar[] buffer = new char[8000];");
            emit("\t\tint ret;");
            emit("\t\twhile( (ret=rdr.read(buffer, 0, buffer.length)) > 0)");
            emit("\t\t\twtr.write(buffer, 0, ret);");
            emit("\t\treturn new StreamSource(tempFile);");
            emit("\t} finally {");
            emit("\t\tif (wtr != null) wtr.close();");
            emit("\t}");
            emit("}");
            emit("else");
            emit("return source;  // must just have a URL");
            decreaseIndent();
            emit("}");
        } else
         if (name.equals("copyFileToUri")) {
            // The generated code writes through the output stream that the converter resolver
            // opens for the URI, and closes both streams in finally.
            addImport("com.ellefen.xmlconverter.ConverterFactory");
            emit();
            emit("// Utility routine to copy a file to a uri");
            emit("private static void copyFileToUri(String filename, String uri) throws IOException {");
            increaseIndent();
            emit("InputStream inStream = null;");
            emit("OutputStream outStream = null;");
            emit("try {");
            emit("\tinStream = new FileInputStream(filename);");
            emit("\toutStream = new ConverterFactory().newResolver().createOutputStream(uri, null);");
            emit("\tbyte[] buffer = new byte[8000];");
            emit("\tint ret;");
            emit("\twhile( (ret=inStream.read(buffer, 0, buffer.length)) > 0)");
            emit("\t\toutStream.write(buffer, 0, ret);");
            emit("} finally {");
            emit("\tif (inStream != null) inStream.close();");
            emit("\tif (outStream != null) outStream.close();");
            emit("}");
            decreaseIndent();
            emit("}");
        } else
         if (name.equals("copyStringToUri")) {
            addImport("com.ellefen.xmlconverter.ConverterFactory");
            emit();
            emit("// Utility routine to copy a String value to a uri");
            emit("private static void copyStringToUri(String value, String uri) throws IOException {");
            increaseIndent();
            emit("OutputStream outStream = null;");
            emit("Writer       wtr       = null;");
            emit("try {");
            emit("\toutStream = new ConverterFactory().newResolver().createOutputStream(uri, null);");
            emit("\twtr = new OutputStreamWriter(outStream);");
            emit("\twtr.write(value);");
            emit("\twtr.close();");
            emit("} finally {");
            emit("\tif (outStream != null) outStream.close();");
            emit("}");
            decreaseIndent();
            emit("}");
        } else
        if (name.equals("copyFileToFile")) {
            emit();
            emit("// Utility routine to copy one file to another file");
            emit("private static void copyFileToFile(String inputName, String outputName) throws IOException {");
            increaseIndent();
            emit("InputStream inStream = null;");
            emit("OutputStream outStream = null;");
            emit("try {");
            emit("\tinStream = new FileInputStream(inputName);");
            emit("\toutStream = new FileOutputStream(outputName);");
            emit("\tbyte[] buffer = new byte[8000];");
            emit("\tint ret;");
            emit("\twhile( (ret=inStream.read(buffer, 0, buffer.length)) > 0)");
            emit("\t\toutStream.write(buffer, 0, ret);");
            emit("} finally {");
            emit("\tif (inStream != null) inStream.close();");
            emit("\tif (outStream != null) outStream.close();");
            emit("}");
            decreaseIndent();
            emit("}");
        } else
         if (name.equals("copyStringToFile")) {
            emit();
            emit("// Utility routine to write a String to a file");
            emit("private static void copyStringToFile(String value, String outputName) throws IOException {");
            increaseIndent();
            emit("Writer wtr = null;");
            emit("try {");
            emit("\twtr = new FileWriter(outputName);");
            emit("\twtr.write(value);");
            emit("} finally {");
            emit("\tif (wtr != null) wtr.close();");
            emit("}");
            decreaseIndent();
            emit("}");
        } else
        if (name.equals("createJdbcConnection")) {
             emit();
             emit("// Utility routine to create a Jdbc Connection object for Data Direct XQuery");
             // The generated helper sets user and password only when they are non-empty strings,
             // while forest and escape are always applied.
             emit("private static DDXQJDBCConnection createJdbcConnection(");
             emit("\t\t\t\tString name,");
             emit("\t\t\t\tString url,");
             emit("\t\t\t\tString user,");
             emit("\t\t\t\tString password,");
             emit("\t\t\t\tboolean forest,");
             emit("\t\t\t\tString escape) {");
             increaseIndent();
             emit("DDXQJDBCConnection c = new DDXQJDBCConnection(name);");
             emit("c.setUrl(url);");
             emit("if (user.length() > 0) c.setUser(user);");
             emit("if (password.length() > 0) c.setPassword(password);");
             emit("c.setSqlXmlForest(forest);");
             emit("c.setSqlXmlIdentifierEscaping(escape);");
             emit("return c;");
             decreaseIndent();
             emit("}");
        } else
        if (name.startsWith("copySourceToResult")) {
            // The generated method handles three source kinds in turn: a Reader, an InputStream,
            // and otherwise a system ID that is taken as a file URI and read from its path.
            addImport("javax.xml.transform.stream.StreamSource");
            addImport("javax.xml.transform.stream.StreamResult");
            addImport("java.net.URI");
            emit("private static void copySourceToResult(StreamSource source, StreamResult result) throws Exception {");
            increaseIndent();
            emit();
            emit("if (source.getReader() != null) {");
            emit("\t// copy from a Reader to the result");
            emit("\tReader rdr = source.getReader();");
            emit("\tWriter wtr = new OutputStreamWriter(result.getOutputStream());");
            emit("\tchar[] buffer = new char[8000];");
            emit("\tint ret;");
            emit("\twhile( (ret=rdr.read(buffer, 0, buffer.length)) > 0)");
            emit("\t\twtr.write(buffer, 0, ret);");
            emit("\twtr.flush();");
            emit("}");
            emit("else");
            emit("if (source.getInputStream() != null) {");
            emit("\t// copy from an InputStream to the result");
            emit("\tInputStream inStrm = source.getInputStream();");
            emit("\tOutputStream outStrm = result.getOutputStream();");
            emit("\tbyte[] buffer = new byte[8000];");
            emit("\tint ret;");
            emit("\twhile( (ret=inStrm.read(buffer, 0, buffer.length)) > 0)");
            emit("\t\toutStrm.write(buffer, 0, ret);");
            emit("}");
            emit("else {");
            emit("\t// copy from a temp file to the result");
            emit("\tInputStream inStrm = null;");
            emit("\ttry {");
            emit("\t\tinStrm = new FileInputStream(new URI(source.getSystemId()).getPath());");
            emit("\t\tOutputStream outStrm = result.getOutputStream();");
            emit("\t\tbyte[] buffer = new byte[8000];");
            emit("\t\tint ret;");
            emit("\t\twhile( (ret=inStrm.read(buffer, 0, buffer.length)) > 0)");
            emit("\t\t\toutStrm.write(buffer, 0, ret);");
            emit("\t} finally {");
            emit("\t\tif (inStrm!=null) inStrm.close();");
            emit("\t}");
            emit("}");
            decreaseIndent();
            emit("}");
        } else
            if (name.equals("bindInputObject")) {
            addImport("javax.xml.transform.stream.StreamSource");
            addImport("java.util.Hashtable");
            emit();
            emit("// API to allow an program to bind data to the pipeline input ports");
            // The Hashtable field is emitted together with the method, so this routine must appear
            // only once per class.
            emit("private Hashtable m_pipelineInputs = new Hashtable();");
            emit("public void bindInputObject(String portName, Object obj, Object ignored) {");
            emit();
            // Anything other than an InputStream is rejected. Accepted streams are wrapped as a
            // StreamSource under the port name, replacing any earlier binding for that port.
            emit("\tif (!(obj instanceof InputStream))");
            emit("\t\tthrow new IllegalArgumentException(\"bindInputObject for inline pipeline code supports only InputStream.\");");
            emit();
            emit("\tm_pipelineInputs.put(portName, new StreamSource((InputStream)obj));");
            emit("}");
        } else
            if (name.equals("bindOutputObject")) {
            addImport("javax.xml.transform.stream.StreamResult");
            addImport("java.util.Hashtable");
            emit();
            emit("// API to allow an program to bind data to the pipeline output ports");
            emit("private Hashtable m_pipelineOutputs = new Hashtable();");
            emit("public void bindOutputObject(String portName, Object obj) {");
            emit();
            emit("\tif (!(obj instanceof OutputStream))");
            emit("\t\tthrow new IllegalArgumentException(\"bindOutputObject for inline pipeline code supports only OutputStream.\");");
            emit();
            emit("\tm_pipelineOutputs.put(portName, new StreamResult((OutputStream)obj));");
            emit("}");
        } else
        if (name.equals("ErrorHandler")) {
            emit();
            emit("// ErrorHandler implementation for Validation nodes");
            emit("public void warning(SAXParseException e) {");
            increaseIndent();
            // With a log destination, messages are logged only while the count is under 100, but
            // every warning is still counted; the 101st warning, for example, increments the
            // counter silently. Without a log destination, the print line is emitted commented
            // out.
            if (hasLogDestination()) {
                emit("if (m_valWarningCount < 100)");
                // The name returned by getLogger becomes the call that receives the message text.
                emit("%0%(\"Validation warning: \" + e);", getLogger());
            } else {
                emit("// System.out.println(\"Validation warning: \" + e);");
            }
            emit("m_valWarningCount++;");
            decreaseIndent();
            emit("}");
            emit("public void error(SAXParseException e) {");
            increaseIndent();
            if (hasLogDestination()) {
                emit("if (m_valErrorCount < 100)");
                emit("%0%(\"Validation error: \" + e);", getLogger());
            } else {
                emit("// System.out.println(\"Validation error: \" + e);");
            }
            emit("m_valErrorCount++;");
            decreaseIndent();
            emit("}");
            emit("public void fatalError(SAXParseException e) {");
            increaseIndent();
            if (hasLogDestination()) {
                // Fatal errors share the error counter and its 100-message logging limit.
                emit("if (m_valErrorCount < 100)");
                emit("%0%(\"Validation fatal error: \" + e);", getLogger());
            } else {
                emit("// System.out.println(\"Validation fatal error: \" + e);");
            }
            emit("m_valErrorCount++;");
            decreaseIndent();
            emit("}");
        }  else
        if (name.equals("RenderX")) {
            addImport("java.net.URI");
            addImport("java.net.URL");
            addImport("java.util.Properties");
            emit();
            emit("// RenderX support code.");
            // The generated getXEPDirectory looks up this class file on the classpath to find
            // where RenderX is installed.
            emit("private static final String TARGET_CLASS_NAME\t= \"com/renderx/xep/FormatterImpl.class\";");
            emit("private Properties renderXProps = null;");
            emit("private Properties getRenderXProps() throws Exception {");
            emit();
            emit("\tif (renderXProps==null) {");
            emit("\t\trenderXProps = new Properties();");
            emit("\t\trenderXProps.setProperty(\"CONFIG\", getXEPDirectory() + File.separator + \"xep.xml\");");
            emit("\t}");
            emit("\treturn renderXProps;");
            emit("}");
            emit("// Find the home directory where RenderX was installed.");
            emit("private String getXEPDirectory() throws Exception {");
            emit("\tString pathname;");
            emit("\tURL url=null;");
            emit("\turl = this.getClass().getClassLoader().getResource(TARGET_CLASS_NAME);");
            emit("\tString urlString = url.toString();");
            // For example, a resource inside jar:file:/a/lib/x.jar!/com/... becomes
            // file:/a/lib/x.jar, giving the path /a/lib/x.jar. The method then returns /a, so
            // CONFIG becomes /a/xep.xml.
            emit("\tif (urlString.startsWith(\"jar:\"))");
            emit("\t\turlString = urlString.substring(4);");
            emit("\tif (urlString.indexOf(\"!\") > 0)");
            emit("\t\turlString = urlString.substring(0, urlString.indexOf(\"!\"));");
            emit();
            // A string containing spaces makes new URI throw URISyntaxException, so that case goes
            // through URL.getPath instead.
            emit("\tif (urlString.indexOf(\" \")<0) {");
            emit("\t\tURI uri = new URI(urlString);");
            emit("\t\tpathname = uri.getSchemeSpecificPart();");
            emit("\t} else {");
            emit("\t\turl = new URL(urlString);");
            emit("\t\tpathname = url.getPath();");
            emit("\t}");
            emit();
            emit("    return new File(pathname).getParentFile().getParent();");
            emit("}");
        } else
        if (name.equals("ApacheFOP")) {
            // no action
        } else {
            // Unrecognized names abort generation with a RuntimeException. ApacheFOP above is
            // accepted but emits nothing.
            throw new RuntimeException("Unknown support routine: " + name);
        }
    }
    
    /**
    A specialized ManagerNode representing .NET output.
    **/
    public static class Net extends ManagerNode {
       
        /**
         * Each .NET manager has one SaxonCommon. The setUses* methods record the Saxon features
         * needed, and doSaxonCommon emits their declarations.
         */
        protected SaxonCommon m_saxonCommon;

        public Net(ExecTree eTree, ClassGen classGen) {
            super(eTree, classGen);
            // Assigned only after the base constructor has finished, including the overridden
            // addBasicImports.
            m_saxonCommon = new SaxonCommon(eTree) ;
        }
        
        public void setUsesXSLT() {
            m_saxonCommon.setUsesXSLT()  ;     
        }
        
        public void setUsesXQ() {
            m_saxonCommon.setUsesXQ()  ;     
        }
        
        public void setUsesSA() {
            m_saxonCommon.setUsesSA()  ;     
        }
        
        public void setUsesNonSA() {
            m_saxonCommon.setUsesNonSA()  ; 
        }
        
        protected void doSaxonCommon( ) {
            m_saxonCommon.doDeclares() ;
        }
        
        protected void addBasicImports() {
            // .NET output starts with System, System.Text and System.IO in place of java.io.*.
            // doImport renders them as using directives.
            addImport("System");
            addImport("System.Text");
            addImport("System.IO");
        }
        
        protected void emitSupportRoutine(String name) {
            // .NET routine names are capitalized and matched exactly, except CopyToResult, which
            // matches by prefix.
            if (name.equals("GetPath")) {
                addImport("ElleFen.XmlConverter");
                emit();
                emit("// Utility routine to extract a pathname from a file: uri");
                emit("private static String GetPath(String uri) {");
                emit("\treturn new Uri(uri).LocalPath;");
                emit("}");
            } else
            if (name.equals("ChooseTempFile")) {
                addImport("System.Collections.Generic");
                // The flag is also set here, in addition to addSupportRoutine, so it holds
                // whenever this routine's body is emitted.
                m_usesTempFiles = true;
                emit();
                emit("// Utility routine choose a unique temp file name");
                emit("private List<FileInfo> m_tempFiles;");
                emit("private FileInfo ChooseTempFile() {");
                increaseIndent();
                emit("String prefix = \"pip\";");
                // For example, with TEMP set to C:\Tmp the prefix becomes C:\Tmp\pip and a
                // candidate name is C:\Tmp\pip4217.xml. Without TEMP the file lands in the current
                // directory. A new name is drawn while the candidate file already exists.
                emit("String tempdir = Environment.GetEnvironmentVariable(\"TEMP\");");
                emit("if (tempdir != null)");
                emit("\tprefix = Path.Combine(tempdir, prefix);");
                emit();
                emit("Random rand = new Random();");
                emit("FileInfo path = new FileInfo(prefix + rand.Next(100000) + \".xml\");");
                emit("while (path.Exists) {");
                emit("\tpath = new FileInfo(prefix + rand.Next(100000) + \".xml\");");
                emit("}");
                emit();
                // Each chosen file is recorded, so DeleteTempFiles, called from the generated
                // finally block, can remove it.
                emit("if (m_tempFiles == null) m_tempFiles = new List<FileInfo>();");
                emit("m_tempFiles.Add(path);");
                emit();
                emit("return path;");
                decreaseIndent();
                emit("}");
                emit();
                emit("// Utility routine to delete all temp files which were created.");
                emit("private void DeleteTempFiles() {");
                emit("\tif (m_tempFiles != null)");
                emit("\tforeach (FileInfo fileInfo in m_tempFiles) {");
                emit("\t\tfileInfo.Delete();");
                emit("\t}");
                emit("}");
            } else
            if (name.equals("ValidationCallBack")) {
                emit();
                emit("// Display any validation errors.");
                emit("private void ValidationCallBack(object sender, ValidationEventArgs e) {");
                increaseIndent();
                if (hasLogDestination()) {
                    emit("%0%(\"Validation Error: {0}\", e.Message);", getLogger());
                } 
                // isValid is the field declared by doClassDef when validation is used, and the
                // callback clears it on every event it receives.
                emit("isValid = false;");
                decreaseIndent();
                emit("}");
            } else
            if (name.equals("GetStringValueFromFile")) {
                emit();
                emit("private static String GetStringValue(String path) {");
                emit("\treturn File.ReadAllText(path);");
                emit("}");
            } else
            if (name.equals("GetStringValueFromObject")) {
                emit("private static String GetStringValue(Object inputObj) {");
                // Accepts a TextReader or a Stream; any other object is cast to a path string and
                // read whole.
                emit("\tif (inputObj is TextReader)");
                emit("\t\treturn ((TextReader)inputObj).ReadToEnd();");
                emit("\telse");
                emit("\tif (inputObj is Stream)");
                emit("\t\treturn new StreamReader((Stream)inputObj).ReadToEnd();");
                emit("\telse");
                emit("\t\treturn  File.ReadAllText((String)inputObj);");
                emit("}");
            } else
            if (name.equals("CopyFileToFile")) {
                emit();
                emit("// Utility routine to copy a file to a file");
                emit("private static void CopyFileToFile(String inName, String outName) {");
                increaseIndent();
                // The copy overwrites the target. It then clears a read-only attribute carried
                // over from the source, so the copy stays writable.
                emit("File.Copy(inName, outName, true);");
                emit("FileAttributes attrs = File.GetAttributes(outName);");
                emit("if ( (attrs & FileAttributes.ReadOnly) == FileAttributes.ReadOnly) {");
                emit("\tattrs &= ~FileAttributes.ReadOnly;");
                emit("\tFile.SetAttributes(outName, attrs);");
                emit("}");
                decreaseIndent();
                emit("}");
            } else
            if (name.equals("CopyFileToUri")) {
                emit();
                emit("// Utility routine to copy a file to a uri");
                emit("private static void CopyFileToUri(String filename, String uri) {");
                increaseIndent();
                emit("using( Stream inStream = File.OpenRead(filename)) {");
                increaseIndent();
                // Nested using blocks dispose of both streams even when the copy throws.
                emit("using(Stream outStream = (Stream)new ConverterFactory().CreateResolver().GetEntity(new Uri(uri), ConverterResolver.OUTPUT_ROLE, null)) {");
                increaseIndent();
                emit("byte[] buffer = new byte[8000];");
                emit("int bytesRead = 0;");
                emit("while ((bytesRead = inStream.Read(buffer, 0, buffer.Length)) > 0)");
                emit("\toutStream.Write(buffer, 0, bytesRead);");
                decreaseIndent();
                emit("}");
                decreaseIndent();
                emit("}");
                decreaseIndent();
                emit("}");
            } else
            if (name.equals("CopyStringToUri")) {
                emit();
                emit("// Utility routine to copy a String to a uri");
                emit("private static void CopyStringToUri(String value, String uri) {");
                increaseIndent();
                emit("using(Stream outStream = (Stream)new ConverterFactory().CreateResolver().GetEntity(new Uri(uri), ConverterResolver.OUTPUT_ROLE, null)) {");
                increaseIndent();
                emit("StreamWriter wtr = new StreamWriter(outStream);");
                emit("wtr.Write(value);");
                emit("wtr.Close();");
                decreaseIndent();
                emit("}");
                decreaseIndent();
                emit("}");
            } else
            if (name.equals("CreateSource")) {
                emit();
                emit("// Utility routine to package a PipelineInput object into a Source for XmlConverter");
                emit("private static Source CreateSource(Object obj) {");
                // Streams and TextReaders are wrapped directly; any other object is cast to String
                // and treated as a URI.
                emit("\tif (obj is Stream)     return new InputStreamSource((Stream)obj);");
                emit("\tif (obj is TextReader) return new TextReaderSource((TextReader)obj);");
                emit("\treturn new UriSource((String)obj);");
                emit("}");
            } else
            if (name.equals("CreateResult")) {
                emit();
                emit("// Utility routine to package a PipelineOutput object into a Result for XmlConverter");
                emit("private static Result CreateResult(Object obj) {");
                emit("\tif (obj is Stream)     return new OutputStreamResult(obj as Stream);");
                emit("\treturn new TextWriterResult(obj as TextWriter);");
                emit("}");
            } else
            if (name.startsWith("CopyToResult")) {
                emit();
                emit("// Utility routine to copy from an input to an output");
                emit("private static void CopyToResult(Object source, Object result) {");
                increaseIndent();
                emit();
                // The character path is used when either side is textual. Otherwise a Stream is
                // copied byte for byte, and any remaining source is a URI string for a temp file,
                // read from its local path.
                emit("if (source is TextReader || result is TextWriter) {");
                emit("\tTextWriter wtr = result is TextWriter ? result as TextWriter : new StreamWriter((Stream)result);");
                emit("\tchar[] buffer = new char[8000];");
                emit("\tint ret;");
                emit("\t// copy using a TextReader/TextWriter pair");
                emit("\tif (source is TextReader || source is Stream) {");
                emit("\t\tTextReader rdr;");
                emit("\t\tif (source is TextReader)");
                emit("\t\t\trdr = source as TextReader;");
                emit("\t\telse rdr = new StreamReader(source as Stream);");
                emit("\t\twhile ((ret = rdr.Read(buffer, 0, buffer.Length)) > 0)");
                emit("\t\t\twtr.Write(buffer, 0, ret);");
                emit("\t}");
                emit("\telse {");
                emit("\t\t// source is a file name.");
                emit("\t\tusing(TextReader rdr = File.OpenText(new Uri(source as String).LocalPath)) {");
                emit("\t\twhile( (ret=rdr.Read(buffer, 0, buffer.Length)) > 0)");
                emit("\t\t\twtr.Write(buffer, 0, ret);");
                emit("\t\t}");
                emit("\t}");
                emit("\twtr.Flush();");
                emit("}");
                emit("else");
                emit("if (source is Stream) {");
                emit("\t// copy from an input Stream to the result");
                emit("\tStream inStrm = source as Stream;");
                emit("\tbyte[] buffer = new byte[8000];");
                emit("\tint ret;");
                emit("\twhile( (ret=inStrm.Read(buffer, 0, buffer.Length)) > 0)");
                emit("\t\t(result as Stream).Write(buffer, 0, ret);");
                emit("}");
                emit("else {");
                emit("\t// copy from a temp file to the result");
                emit("\tusing(Stream inStrm = File.OpenRead(new Uri(source as String).LocalPath)) {");
                emit("\t\tbyte[] buffer = new byte[8000];");
                emit("\t\tint ret;");
                emit("\t\twhile( (ret=inStrm.Read(buffer, 0, buffer.Length)) > 0)");
                emit("\t\t\t(result as Stream).Write(buffer, 0, ret);");
                emit("\t}");
                emit("}");
                decreaseIndent();
                emit("}");
            } else
            if (name.equals("BufferSource")) {
                emit();
                emit("// Utility routine to save input data in a temp file so it can be used more than once.");
                emit("private Object BufferSource(Object inputObj) {");
                emit();
                increaseIndent();
                // Stream and TextReader inputs are copied to a file from ChooseTempFile and
                // replaced by its full path; anything else, such as a URI string, is returned
                // unchanged. This is why addSupportRoutine pulls in ChooseTempFile along with
                // BufferSource.
                emit("if (inputObj is Stream) {");
                emit("\t// copy to a temp file using an  input Stream/output Stream pair");
                emit("\tStream inStrm = (Stream) inputObj;");
                emit("\tFileInfo tempFile = ChooseTempFile();");
                emit("\tusing(Stream outStrm = tempFile.Create()) {");
                emit("\t\tbyte[] buffer = new byte[8000];");
                emit("\t\tint ret;");
                emit("\t\twhile( (ret=inStrm.Read(buffer, 0, buffer.Length)) > 0)");
                emit("\t\t\toutStrm.Write(buffer, 0, ret);");
                emit("\t}");
                emit("\treturn tempFile.FullName;");
                emit("}");
                emit("else");
                emit("if (inputObj is TextReader) {");
                emit("\t// copy to a temp file using a TextReader/TextWriter pair");
                emit("\tTextReader rdr = (TextReader) inputObj;");
                emit("\tFileInfo tempFile = ChooseTempFile();");
                emit("\tusing(TextWriter wtr = tempFile.CreateText()) {");
                emit("\t\tchar[] buffer = new char[8000];");
                emit("\t\tint ret;");
                emit("\t\twhile( (ret=rdr.Read(buffer, 0, buffer.Length)) > 0)");
                emit("\t\t\twtr.Write(buffer, 0, ret);");
                emit("\t}");
                emit("\treturn tempFile.FullName;");
                emit("}");
                emit("else");
                emit("return inputObj;  // must just have a URL");
                decreaseIndent();
                emit("}");
            } else
            if (name.equals("BindInputObject")) {
                addImport("System.Collections");
                emit();
                emit("// API to allow an program to bind data to the pipeline input ports");
                emit("private Hashtable m_pipelineInputs = new Hashtable();");
                emit("public void BindInputObject(String portName, Object obj, Object ignored) {");
                emit();
                emit("\tif (!(obj is Stream))");
                emit("\t\tthrow new ArgumentException(\"BindInputObject for inline pipeline code supports only input Stream.\");");
                emit();
                // Assigning through the indexer replaces any earlier binding for the same port.
                emit("\tm_pipelineInputs[portName] = obj;");
                emit("}");
            } else
            if (name.equals("BindOutputObject")) {
                addImport("System.Collections");
                emit();
                emit("// API to allow an program to bind data to the pipeline output ports");
                emit("private Hashtable m_pipelineOutputs = new Hashtable();");
                emit("public void BindOutputObject(String portName, Object obj) {");
                emit();
                emit("\tif (!(obj is Stream))");
                emit("\t\tthrow new ArgumentException(\"BindOutputObject for inline pipeline code supports only output Stream.\");");
                emit();
                emit("\tm_pipelineOutputs[portName] = obj;");
                emit("}");
            } else {
                throw new RuntimeException("Unknown support routine: " + name);
            }
        }
        
        public void usesSchemaFactory() {
            // .NET validation uses the XmlReaderSettings declared in doSchema, with events going
            // to ValidationCallBack. No imports or ErrorHandler routine are added here.
            m_usesSchemaFactory = true;
        }

        public void usesXsltFactory() {
            // Sets the same resolver chain as Java, but adds no TransformerFactory import.
            m_usesXsltFactory = true;
            usesResolver();
        }

        public void usesXsltArgs() {
            m_usesXsltArgs = true;
        }

        public void usesBaseURI() {
            m_usesBaseURI = true;
        }

        public void usesResolver() {
            m_usesResolver = true;
            usesConverterFactory();
        }

        public void usesConverterFactory() {
            m_usesConverterFactory = true;
            // One using directive covers both the factory and the resolver in .NET.
            addImport("ElleFen.XmlConverter");
        }

        protected void emitPackage() {
            // Package is generated as a namespace for .NET.
        }

        protected void openNamespace() {
            // The test is the same as in closeNamespace, so the namespace brace is either opened
            // and closed together or not written at all.
            if (m_classGen.m_packageName==null || m_classGen.m_packageName.length()<=0)
                return;

            emit();
            emit("namespace %0% {", m_classGen.m_packageName);
        }

        protected void closeNamespace() {
            if (m_classGen.m_packageName==null || m_classGen.m_packageName.length()<=0)
                return;

            emit("}");
        }

        protected void doImport(String val) {
            emit("using %0%;", val);
        }

        protected void doJars() {
            // Unlike Java, the references note is always written, listing System.dll and
            // System.Xml.dll before any extra jars.
            emit();
            emit("// You must include the following references in your VisualStudio project:");
            emit("// System.dll");
            emit("// System.Xml.dll");
            for (Iterator iter=m_eTree.m_jarSet.iterator(); iter.hasNext(); ) {
                emit("// " + iter.next());
            }
        }

        protected void doClassDef() {
            emit();
            // No interface is added here; .NET validation reports through ValidationCallBack and
            // the isValid field.
            emit("public class %0% {", m_classGen.m_className);
            increaseIndent();
            if (m_validates) {
                emit();
                declare("bool", "isValid");
                emit();
            }
        }

        protected void doMain() {
            // When no main is wanted, every line of Main gets a leading "// ". It is then emitted
            // commented out, but still shows how to run the class.
            String prefix = m_eTree.getGenerateMain() ? "" : "// " ;
            
            emit("%0%public static void Main(String[] args) {", prefix);
            emit("%0%\ttry {", prefix);
            emit("%0%\t\t%1% thePipeline = new %1%();", prefix, m_classGen.m_className);
            emit("%0%\t\tthePipeline.Run(%1%);", prefix, JavaDeployer.makeUrlArg(m_classGen.getBaseURI()));
            // With a log destination, the catch logs the exception text and its stack trace.
            // Without one, it catches the exception and discards it.
            if (hasLogDestination()) {
            emit("%0%\t} catch(Exception e) {", prefix);
                emit("%0%\t\t%1%(e.ToString());", prefix, getLogger());
                emit("%0%\t\t%1%(e.StackTrace);", prefix, getLogger());
            } else 
            emit("%0%\t} catch(Exception) {", prefix);
            emit("%0%\t}", prefix);
            emit("%0%}", prefix);
        }

        protected void doRunDeclare() {
            emit("public void Run(String baseString) {");
        }
        
        protected void doXsltFactory() {
            declare("XsltSettings", "xsltSettings", "new XsltSettings(true, true);");
        }

        protected void doXsltArgs() {
            declare("XsltArgumentList", "xsltArgs", "new XsltArgumentList();");
        }

        protected void doResolver() {
            declare("ConverterResolver", "resolver", "cFactory.CreateResolver();");
        }

        protected void doSchema() {
            if (m_usesSchemaFactory) {
                // The import is added here, while the run method is being built, rather than in
                // usesSchemaFactory.
                addImport("System.Xml");
                emit();
                emit("// XmlReaderSettings used by all validation nodes");
                declare("XmlReaderSettings", "rdrSettings", "new XmlReaderSettings();");
                emit("rdrSettings.ValidationType = ValidationType.Schema;");
                emit("rdrSettings.ValidationFlags |= XmlSchemaValidationFlags.ProcessInlineSchema;");
                // Routes validation events to the ValidationCallBack support routine.
                emit("rdrSettings.ValidationEventHandler += new ValidationEventHandler (ValidationCallBack);");
            }
        }

        protected String getURIClassname() {
            return "Uri";
        }
    }
    
}
