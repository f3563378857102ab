package com.pelvinix.xmlpipeline.deployers.inline;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.Pipeline;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

import java.io.PrintWriter;
import java.util.Iterator;

/************************************************
 * This abstract class represents generated code.
 * Implementations segregate code generation into fragments,
 * which can be dependent on each other.
 *
 ************************************************/

public abstract class CodeGen implements Constants {

    /** A code fragment. Each object is a specific thing. A NodeFrag, for example, generates
     * code to instantiate and use a specific Node.
     */
    protected CodeFrag[] m_fragments = new CodeFrag[LAST_FRAGMENT_IDX];

    /** ExecTree in which these fragments are deployed. */
    protected ExecTree m_eTree;

    /**
     * A easy-to-read name, preferrably unique.
     */
    public String m_uniqueName;

    /** Column width of the type in a declaration. */
    private static final int TYPELEN = 18;
    /** Column width of the name in a declaration. */
    private static final int NAMELEN = 20;
    /**
     * Padding source for declare; it must be at least as long as the wider column width, or
     * substring fails.
     */
    private static final String PAD = "                              ";

    /**  Constructor.
     *
     * @param eTree ExecTree in which these fragments are deployed
     * @param uniqueName a easy-to-read name, preferrably unique
     */
    public CodeGen(ExecTree eTree, String uniqueName) {
        m_eTree = eTree;
        m_uniqueName = uniqueName;
    }

    /************************************************************
     * Short-hand and utility routines for the ExecTree methods.
     ***********************************************************/

    /** Gets the deployer associated with the ExecTree. */
    protected JavaDeployer getDeployer() {
        return m_eTree.getDeployer();
    }

    /** Tells the Execution Tree that the generated code requires the library in jarPath. */
    protected void addJar(String jarPath) {
        m_eTree.addJar(jarPath);
    }

    /** Tells the Execution Tree that the generated code requires the package in cls. */
    protected void addImport(String cls) {
        m_eTree.addImport(cls);
    }

    /** Tells the Execution Tree that the generated code requires the named support routine. */
    protected void addSupportRoutine(String cls) {
        m_eTree.addSupportRoutine(cls);
    }

    /**
     * fragmentId must be one of the indices in Constants, below LAST_FRAGMENT_IDX; unset slots
     * return null.
     */
    public CodeFrag getFragment(int fragmentId) {
        return m_fragments[fragmentId];
    }

    protected CodeFrag setFragment(int fragmentId, CodeFrag fragment) {
        m_fragments[fragmentId] = fragment;
        return fragment;
    }

    /** Dependency between two fragments of this object. */
    protected void createDependency(int parent, int child) {
        // Both fragments must already be set, otherwise the tree receives null.
        m_eTree.createDependency(m_fragments[parent], m_fragments[child]);
    }

    protected void createDependency(int parent, NodeGen child, int sub) {
        m_eTree.createDependency(m_fragments[parent], child, sub);
    }

    public void createDependency(int parent, EdgeGen child, int sub) {
        m_eTree.createDependency(m_fragments[parent], child, sub);
    }

    /** Dependency between edge/node/threadgrp. */
    public void createDependency( CodeGen parent, int parentCfg, CodeGen child, int childCfg ){
        // Links fragments of two different generators, for example an edge fragment that must come
        // after a node fragment.
        m_eTree.createDependency(parent.m_fragments[parentCfg],child.m_fragments[childCfg]);
    }

    /** Dependency between edge/node/threadgrp. */
    public void createDependency( Iterator parents, int parentCfg, EdgeGen child, int childCfg ){
        for ( ; parents.hasNext(); ){
            final CodeGen parent = (CodeGen)(parents.next());
            createDependency(parent, parentCfg, child, childCfg);
        }
    }

    /** Dependency between edge/node/threadgrp. */
    public void createDependency( Iterator parents, int parentCfg, NodeGen child, int childCfg ){
        for ( ; parents.hasNext(); ){
            final CodeGen parent = (CodeGen)(parents.next());
            createDependency(parent, parentCfg, child, childCfg);
        }
    }

    /** Dependency between edge/node/threadgrp. */
    public void createDependency( int parentCfg, Iterator children, int childCfg ){
        // Here this generator is the parent and every generator from the iterator is a child, the
        // reverse of the other iterator overloads.
        for ( ; children.hasNext(); ){
            final CodeGen child = (CodeGen)(children.next());
            createDependency(this, parentCfg, child, childCfg);
        }
    }

    /** after code is generated during parsing, this is used to set up dependencies */
    public abstract void createDependencies() throws InlineUnsupportedException;

    /*******************************
     * Class that does nothing.
     *
     *******************************/
    public class DummyFragment extends CodeFrag {

        public DummyFragment() {
        };

        public void emitFragment() {
        }
    }

    /*==================================================*
     *       Utilities and Wrappers to Om Methods
     *==================================================*/
    /*
     * This functionality is repeated here, to:
     *     hide the handling of separated
     *     shorten the amount of typing required.
     */

    /**
     * Emit a warning message.
     *
     * @param taggablePort the Taggable object whose error messages collect this problem
     * @param warning  reason for warning
     */
    protected void issueWarning( final Pipeline.Taggable taggablePort, final String warning ){
        m_eTree.m_classGen.issueWarning(taggablePort, warning);
    }

    /**
     * Save an error message.
     *
     * @param taggablePort the Taggable object whose error messages collect this problem
     * @param error  reason for error
     */
    protected void issueError( final Pipeline.Taggable taggablePort, final String error ){
        m_eTree.m_classGen.issueError(taggablePort, error);
    }

    /** Writes an empty line unless the last thing written was an empty line. */
    protected void emit(){
        // m_separated suppresses consecutive blank lines; every write through writeIndentedLine,
        // writeLine or an indent change clears it.
        if ( m_eTree.m_separated ) return;
        m_eTree.getWriterController().getWriter().println();
        m_eTree.m_separated = true;
    }

    /** Writes indent+line followed by a line separator. */
    protected void emit(final String line){
        writeIndentedLine(line);
    }

    /** Like the above, but replaces any instances of %0% by arg0. */
    protected void emit(String line, String arg0){
        // Placeholders are replaced in order, so an argument containing a later placeholder such
        // as "%1%" would itself be substituted.
        writeIndentedLine(JavaDeployer.templateReplace(line, "%0%", arg0));
    }

    protected void emit(String line, String arg0, String arg1){
        line = JavaDeployer.templateReplace(line, "%0%", arg0);
        writeIndentedLine(JavaDeployer.templateReplace(line, "%1%", arg1));
    }

    protected void emit(String line, String arg0, String arg1, String arg2){
        line = JavaDeployer.templateReplace(line, "%0%", arg0);
        line = JavaDeployer.templateReplace(line, "%1%", arg1);
        writeIndentedLine(JavaDeployer.templateReplace(line, "%2%", arg2));
    }

    protected void emit(String line, String arg0, String arg1, String arg2, String arg3){
        line = JavaDeployer.templateReplace(line, "%0%", arg0);
        line = JavaDeployer.templateReplace(line, "%1%", arg1);
        line = JavaDeployer.templateReplace(line, "%2%", arg2);
        writeIndentedLine(JavaDeployer.templateReplace(line, "%3%", arg3));
    }

    /**
     * There is no five or six argument form; callers with fewer values must use a shorter
     * overload.
     */
    protected void emit(String line, String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6){
        line = JavaDeployer.templateReplace(line, "%0%", arg0);
        line = JavaDeployer.templateReplace(line, "%1%", arg1);
        line = JavaDeployer.templateReplace(line, "%2%", arg2);
        line = JavaDeployer.templateReplace(line, "%3%", arg3);
        line = JavaDeployer.templateReplace(line, "%4%", arg4);
        line = JavaDeployer.templateReplace(line, "%5%", arg5);
        writeIndentedLine(JavaDeployer.templateReplace(line, "%6%", arg6));
    }

    /** Writes a Java declaration at the current indent, padding the type
     * and the variable name into columns.
     *
     * @param type Java type name (or reserved java word, such as boolean
     * @param varName Java variable name
     */
    protected void declare(String type, String varName) {
        declare( type, varName, "" );
    }

    protected void declare(String type, String varName, String value, String sub){
        value=JavaDeployer.templateReplace(value, "%0%", sub);
        declare( type, varName, value );
    }

    /**
     * Pads the type to TYPELEN-1 characters plus a space; for "int" (3 chars) 14 spaces are added,
     * so the name starts at column 18. Names longer than the column are written unpadded.
     */
    protected void declare(String type, String varName, String value){
        PrintWriter writer = m_eTree.getWriterController().getWriter();
        writer.write( m_eTree.getWriterController().getIndent() );
        writer.write( type );
        if ( type.length() < TYPELEN)
            writer.write(PAD.substring(0, TYPELEN-1-type.length()));
        writer.write( " " );
        writer.write( varName );
        // An empty value yields a bare declaration with no initializer.
        if (value.length()>0){
            // Same column rule for the name, so "= " lines up at column 19 for short names.
            if ( varName.length() < NAMELEN)
                writer.write(PAD.substring(0, NAMELEN-1-varName.length()));
            writer.write("= ");
            writer.write(value);
        }
        writeLine(";");
    }

    protected void writeIndentedLine(String line){
        m_eTree.getWriterController().getWriter().write(m_eTree.getWriterController().getIndent());
        m_eTree.getWriterController().getWriter().println(line);
        m_eTree.m_separated = false;
    }

    /**
     * Does not clear m_separated, since the line is not finished; a following writeLine does.
     */
    protected void writeIndented(String line){
        m_eTree.getWriterController().getWriter().write(m_eTree.getWriterController().getIndent());
        m_eTree.getWriterController().getWriter().write(line);
    }

    protected void writeLine(String line){
        m_eTree.getWriterController().getWriter().println(line);
        m_eTree.m_separated = false;
    }

    /**
     * Leaves m_separated unchanged.
     */
    protected void write(String line){
        m_eTree.getWriterController().getWriter().write(line);
    }


    /**
     * Changing indent counts as output so the next emit() still writes a blank line.
     */
    protected void increaseIndent(){
        m_eTree.getWriterController().increaseIndent();
        m_eTree.m_separated = false;
    }

    protected void decreaseIndent(){
        m_eTree.getWriterController().decreaseIndent();
        m_eTree.m_separated = false;
    }

    /**
     * Log message to the deployer's log destination, or as a comment if there is none.
     */
    protected void emitLog(String log, String node) {
        final String logDestination = getDeployer().getLogDestination();
        log = JavaDeployer.templateReplace(log, "%0%", node);
        // Without a log destination the message becomes a comment in the generated code instead of
        // a call.
        if (logDestination == null) {
            emit("// %0%", log);
        } else {
            emit("%0%(%1%);", logDestination, JavaDeployer.makeStringArg(log));
        }
    }

    protected String getLogger() {
        final String logDestination = getDeployer().getLogDestination();
        // The "// " fallback lets callers prefix a statement so it is commented out when no logger
        // exists.
        return logDestination == null ? "// " : logDestination;
    }

    protected boolean hasLogDestination(){
        return getDeployer().getLogDestination() != null;
    }

    protected InlineUnsupportedException unsupported(final String methodName) {
        // Returned rather than thrown so callers write "throw unsupported(...)".
        return new InlineUnsupportedException(null, Translate.format("pp.id.Unimplemented", methodName, getClass().getName()));
    }


}
