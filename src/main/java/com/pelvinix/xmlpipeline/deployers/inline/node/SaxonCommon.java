/*
 * Records, through its setters, which Saxon objects the generated program needs, and doDeclares
 * then emits shared declarations for exactly those. The four flags start false and are only ever
 * set to true, so doDeclares reflects only setter calls made before it runs. setUsesXSLT and
 * setUsesXQ also turn on the non-schema-aware processor, because the compilers they request are
 * created from it.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;

/**
 * Code generation for declarations common to all Saxon XQuery & XSLT nodes.
 */
public class SaxonCommon extends CodeGen {

    private 	boolean		m_usesSAProcessor;
    private 	boolean		m_usesNonSAProcessor;
    private 	boolean		m_usesXsltCompiler;
    private 	boolean		m_usesXQCompiler;

    public SaxonCommon(ExecTree eTree)
    {
        super(eTree, "SaxonCommon");
    }

    public void createDependencies() {
    }

    public void setUsesXSLT() {
        m_usesXsltCompiler  = true;
        m_usesNonSAProcessor = true;
    }

    public void setUsesXQ() {
        m_usesXQCompiler  = true;
        m_usesNonSAProcessor = true;
    }

    public void setUsesSA() {
        m_usesSAProcessor = true;
    }

    public void setUsesNonSA() {
        m_usesNonSAProcessor = true;
    }


    /**
     * Emits in a fixed order: header comment, then processors, then compilers, because the
     * compiler initialisers call methods on the processor variable declared earlier.
     */
    public void doDeclares() {
        emit();
        if (m_usesXQCompiler && m_usesXsltCompiler) {
            emit("// Declarations common to all Saxon XSLT and XQuery nodes");
        } else if (m_usesXQCompiler) {
            emit("// Declarations common to all Saxon XQuery nodes");
        } else if (m_usesXsltCompiler) {
            emit("// Declarations common to all Saxon XSLT nodes");
        }
        if (m_usesSAProcessor) {
            declare("Processor", "saProcessor", "new Processor(true);  // Create a schema-aware Processor");
        }
        if (m_usesNonSAProcessor) {
            declare("Processor", "processor", "new Processor(false);  // Create a non-schema-aware Processor");
            // The version-warning setting is emitted only when an XSLT compiler is also in use.
            if (m_usesXsltCompiler) {
              addImport("net.sf.saxon");
              emit("processor.Implementation.setConfigurationProperty(FeatureKeys.VERSION_WARNING, " +
                             "java.lang.Boolean.FALSE);");
            }
        }
        if (m_usesXQCompiler) {
            declare("XQueryCompiler", "xqCompiler", "processor.NewXQueryCompiler()");
        }
        if (m_usesXsltCompiler) {
            declare("XsltCompiler", "xsltCompiler", "processor.NewXsltCompiler()");
        }
    }

}
