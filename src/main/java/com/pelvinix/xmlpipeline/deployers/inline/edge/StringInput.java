/*
 * Feeds a fixed string to a sink node. Declare emits a String variable, named after the edge, that
 * holds the literal, and each getter either returns that variable or wraps it in a new
 * StringReader. There is no source node, and the dependency orders CREATE_SOURCE after the
 * declaration. Net produces the .NET forms from the same variable: TextReaderSource,
 * XmlReader.Create, and building an XDM node with the document builder.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 * StringInput represents a string passed as input data to a node.
 */
public class StringInput extends EdgeGen {

    /**
     * Raw text to feed; Declare writes it into the generated code through
     * JavaDeployer.makeStringArg.
     */
    protected String            m_value;

    public StringInput (ExecTree eTree, String uniqueName, String value, NodeGen sink) {
        // No source node, so null is passed as the source.
        super (eTree, uniqueName, null, sink);
        m_value = value;
        createFragments();
        setFragment (CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
        setFragment (CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
        setFragment (CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
    }

    // ----------------------------- protected functions -----------------------------

    protected void createFragments () {
        setFragment (DECLARE_IDX, new Declare());
        // Net's override sets the same Declare slot but does not add this import.
        addImport ("javax.xml.transform.stream.StreamSource");
    }

    // ----------------------------- methods of EdgeGen -----------------------------

    @Override
    public void createDependencies () {
        // Orders source creation after DECLARE, so the variable exists before any reader is made
        // over it.
        createDependency (CREATE_SOURCE_IDX, DECLARE_IDX);
    }

    @Override
    public boolean isParsedXML () {
        return false;
    }

    @Override
    public boolean isCharacterData () {
        return true;
    }

    protected String getStringReaderCode () {
        // A new reader on each call, so each use reads the whole string from the start; for the
        // name s1 this gives new StringReader(s1_value).
        return "new StringReader(" + m_uniqueName + "_value)";
    }

    public String getStringValueCode (boolean throwException) {
        return m_uniqueName + "_value";
    }

    @Override
    public String getSourceCode () {
        addImport ("javax.xml.transform.stream.StreamSource");
        return "new StreamSource(" + getStringReaderCode() + ")";
    }

    // ----------------------------- inner class Declare -----------------------------

    public class Declare extends CodeFrag.DeclareFrag {
        @Override
        public void emitFragment () {
            // Declared once, with the literal as its initializer, for example String s1_value =
            // followed by the literal.
            declare ("String", m_uniqueName + "_value", JavaDeployer.makeStringArg (m_value));
        }
    }

    // ----------------------------- class Net -----------------------------

    public static class Net extends StringInput {
        public Net (ExecTree eTree, String uniqueName, String value, NodeGen sink) {
            super (eTree, uniqueName, value, sink);
        }

        // ------------------- protected functions -------------------

        @Override
        protected void createFragments () {
            setFragment (DECLARE_IDX, new Declare());
        }

        // -------------------public functions -------------------

        public String getXmlReaderCreateArg () {
            // XmlReader.Create takes the text reader directly.
            return getStringReaderCode();
        }

        public String getSaxonDotNetValidatorSourceCode () {
            // Wraps a reader over the string for the validator.
            return "XmlReader.Create(" + getXmlReaderCreateArg() + ")";
        }

        @Override
        public String getSourceCode () {
            return "new TextReaderSource(" + getStringReaderCode() + ")";
        }

        @Override
        public String getPipelinePortCode () {
            return getStringReaderCode();
        }

        @Override
        public String getCopyInputCode () {
            return getStringReaderCode();
        }

        @Override
        public String getXdmNodeCode (boolean throwException) {
            // Parses the string into an XDM node through a fresh XmlReader each time the
            // expression runs.
            return "processor.NewDocumentBuilder().Build(XmlReader.Create(" + getStringReaderCode() + "))";
        }

        // ----------------------------- inner class Declare -----------------------------

        public class Declare extends CodeFrag.DeclareFrag {
            @Override
            public void emitFragment () {
                // Emits the same declaration as the Java Declare, a String variable holding the
                // literal.
                declare ("String", m_uniqueName + "_value", JavaDeployer.makeStringArg (m_value));
            }
        }
    }
}
