/*
 * Builds the node and edge code generators for one output platform, with an abstract factory
 * implemented by a Java subclass and a .NET subclass. Each factory method takes the ExecTree being
 * built and returns the generator class for its target, often a nested Net variant on the .NET
 * side. createNode switches on the pipeline node's operation and, for XSLT, validation, XQuery and
 * FOP, asks the ExecTree which processor is configured to pick the implementation. createEdge
 * hands connections between two ports to Tables with a per-target table selector, while
 * hasFullLibrarySupport tells callers whether the target has all libraries needed for bindings.
 */
package com.pelvinix.xmlpipeline.deployers.inline;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.ClassGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.FileEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.FileInput;
import com.pelvinix.xmlpipeline.deployers.inline.edge.FileOutput;
import com.pelvinix.xmlpipeline.deployers.inline.edge.PipelineInputEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.StringInput;
import com.pelvinix.xmlpipeline.deployers.inline.edge.TempFileEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.UrlInput;
import com.pelvinix.xmlpipeline.deployers.inline.edge.UrlOutput;
import com.pelvinix.xmlpipeline.deployers.inline.node.ConvFromXML;
import com.pelvinix.xmlpipeline.deployers.inline.node.ConvToXML;
import com.pelvinix.xmlpipeline.deployers.inline.node.CopyToUrlNode;
import com.pelvinix.xmlpipeline.deployers.inline.node.DDXQNode;
import com.pelvinix.xmlpipeline.deployers.inline.node.FONode;
import com.pelvinix.xmlpipeline.deployers.inline.node.ManagerNode;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.node.PipelineInput;
import com.pelvinix.xmlpipeline.deployers.inline.node.PipelineOutput;
import com.pelvinix.xmlpipeline.deployers.inline.node.SaxonXQueryNode;
import com.pelvinix.xmlpipeline.deployers.inline.node.SaxonXsltNode;
import com.pelvinix.xmlpipeline.deployers.inline.node.StopNode;
import com.pelvinix.xmlpipeline.deployers.inline.node.ValidateOrStop;
import com.pelvinix.xmlpipeline.deployers.inline.node.XsltNode;
import com.pelvinix.xmlpipeline.runtime.Processors;

/**
 *  TargetLanguage is an adapter to the target language Java VM
 *  or Microsoft .NET/CLR.
 */
public abstract class TargetLanguage
{
  /**
   *  Create an instance of a Node of the target language.
   */
  public abstract NodeGen createNode(ExecTree eTree, PipelineNode pipeNode);

  /**
   *  Create an instance of a Edge of the target language.
   */
  public abstract EdgeGen createEdge(ExecTree eTree,
                              NodeGen sourceNodeGen,
                              PipelineNode.PortInfo sourcePInfo,
                              NodeGen sinkNodeGen,
                              PipelineNode.PortInfo sinkPInfo);

  /**
   *  Create an instance of a FileEdge of the target language.
   */
  public abstract EdgeGen createFileEdge(ExecTree eTree,
                                  String uniqueName,
                                  String url,
                                  NodeGen nodeGen);

  /**
   *  Create an instance of a TempFileEdge of the target language.
   */
  public abstract EdgeGen createTempFileEdge(ExecTree eTree, NodeGen nodeGen);

  /**
   * Returns an edge that feeds the document at the given file path into nodeGen; uniqueName names
   * the variables the generated code declares for it.
   */
  public abstract EdgeGen createFileInput(ExecTree eTree,
                               String uniqueName,
                               String path,
                               NodeGen nodeGen);

  /**
   * Same role as createFileInput, but the input is read from a URL rather than a local path.
   */
  public abstract EdgeGen createUrlInput(ExecTree eTree,
                                  String uniqueName,
                                  String url,
                                  NodeGen nodeGen);

  /**
   * Returns an edge through which nodeGen writes its result to the given file path.
   */
  public abstract EdgeGen createFileOutput(ExecTree eTree,
                                    String uniqueName,
                                    String filePath,
                                    NodeGen nodeGen);

  /**
   * Returns an edge through which nodeGen writes its result to a URL.
   */
  public abstract EdgeGen createUrlOutput(ExecTree eTree,
                                   String uniqueName,
                                   String url,
                                   NodeGen nodeGen);

  /**
   * Returns an edge that supplies a literal string value as input to nodeGen.
   */
  public abstract EdgeGen createStringInput(ExecTree eTree,
                                     String uniqueName,
                                     String value,
                                     NodeGen nodeGen);

  /**
   * Returns the manager node generator tied to the given ClassGen for this target.
   */
  public abstract ManagerNode createManagerNode(ExecTree eTree, ClassGen classGen);

  /**
   * Returns a node generator that copies the output of parentNode to the given URL.
   */
  public abstract NodeGen createCopyToUrlNode(ExecTree eTree, String url,
                                       NodeGen parentNode);

  /**
   * Declared with the narrower StopNode return type so callers can use StopNode members without
   * casting.
   */
  public abstract StopNode createStopNode(ExecTree eTree, PipelineNode stopNode);

  /**
   * Returns the edge that carries the pipeline's own input into nodeGen.
   */
  public abstract EdgeGen createPipelineInputEdge(ExecTree eTree, NodeGen nodeGen);

  /**
   *  Return true iff the target language has all the libraries required
   *  for bindings.
   */
  public abstract boolean hasFullLibrarySupport();

  /**
   * Java VM target: builds the plain generator classes and reports full library support.
   */
  static public class Java extends TargetLanguage
  {
    /* inherit superclass doc comment */
    public NodeGen createNode(ExecTree eTree, PipelineNode pipeNode)
    {
      // Every case returns, so control leaves the switch only for an operation with no case here,
      // and the throw below handles it.
      switch(pipeNode.getOperation())
      {
        case PipelineNode.OP_INPUT:
          return new PipelineInput(eTree, pipeNode);

        case PipelineNode.OP_OUTPUT:
          return new PipelineOutput(eTree, pipeNode);

        case PipelineNode.OP_TOXML:
          return new ConvToXML(eTree, pipeNode);

        case PipelineNode.OP_FROMXML:
          return new ConvFromXML(eTree, pipeNode);

        case PipelineNode.OP_STOP:
          return new StopNode(eTree, pipeNode);

        case PipelineNode.OP_XSLT:
          // For example, a tree configured with SAXON_PROCESSOR for XSLT gets SaxonXslt; any other
          // processor code falls through to the generic XsltNode.
          if (eTree.getProcessorCode(PipelineNode.OP_XSLT) == Processors.SAXON_PROCESSOR) {
            return new SaxonXsltNode.SaxonXslt(eTree, pipeNode);
          }
          return new XsltNode(eTree, pipeNode);

        case PipelineNode.OP_VALIDATE:
          // Saxon schema validation is chosen only for SAXON_SA_PROCESSOR; every other code uses
          // the default ValidateOrStop.
          if (eTree.getProcessorCode(PipelineNode.OP_VALIDATE) == Processors.SAXON_SA_PROCESSOR) {
            return new ValidateOrStop.SaxonValidateOrStop(eTree, pipeNode);
          }
          return new ValidateOrStop(eTree, pipeNode);
          
        case PipelineNode.OP_XQUERY:
          // XQuery defaults to Saxon; only the DDXQ processor code selects DDXQNode.
          if (eTree.getProcessorCode(PipelineNode.OP_XQUERY) == Processors.DDXQ_PROCESSOR) {
            return new DDXQNode(eTree, pipeNode);
          }
          return new SaxonXQueryNode(eTree, pipeNode);

        case PipelineNode.OP_FOP:
          // FO rendering uses RenderX only for RENDERX_PROCESSOR and otherwise falls back to the
          // Apache FOP generator.
          if (eTree.getProcessorCode(PipelineNode.OP_FOP) == Processors.RENDERX_PROCESSOR) {
            return new FONode.RenderXNode(eTree,pipeNode);
          }
          return new FONode.ApacheFOPNode(eTree,pipeNode);
      }
      // Reached for any operation without a case above; the message is built from a translated
      // template and the node name, and the node is attached to the exception.
      throw new InlineUnsupportedException(
             pipeNode,
             Translate.format("pp.id.Unsupport3", pipeNode.getName()));
    }

    /**
     *  Create an Edge through the edge tables for the Java target.
     */
    public EdgeGen createEdge(ExecTree eTree,
                       NodeGen sourceNodeGen,
                       PipelineNode.PortInfo sourcePInfo,
                       NodeGen sinkNodeGen,
                       PipelineNode.PortInfo sinkPInfo)
    {
      // Tables._JAVA tells the shared edge tables which target's edge classes to choose for this
      // source and sink port pair.
      return Tables.createEdge(eTree, Tables._JAVA,
                               sourceNodeGen, sourcePInfo,
                               sinkNodeGen, sinkPInfo);
    }

    public EdgeGen createFileEdge(ExecTree eTree, 
                                  String uniqueName,
                                  String url,
                                  NodeGen nodeGen)
    {
      // Passes null as the constructor's last argument, as the other Java edge factories with that
      // argument do.
      return new FileEdge(eTree, uniqueName, url, nodeGen, null);
    }

    public EdgeGen createTempFileEdge(ExecTree eTree, NodeGen nodeGen)
    {
      // The instanceof test also matches any subclass of XsltNode, so those nodes get the
      // stream-writing temp file edge as well.
      if (nodeGen instanceof XsltNode) {
        // stream-based output 
        return new TempFileEdge.TempFileWithStream(eTree, nodeGen, null);
      } else {
        // Every other node writes its result through the plain temporary file edge.
        return new TempFileEdge(eTree, nodeGen, null);
      }
    }

    public EdgeGen createFileInput(ExecTree eTree,
                                   String uniqueName,
                                   String path,
                                   NodeGen nodeGen)
    {
      // Wraps the local path as a Java file input edge.
      return new FileInput(eTree, uniqueName, path, nodeGen);
    }


    public EdgeGen createUrlInput(ExecTree eTree,
                                  String uniqueName,
                                  String url,
                                  NodeGen nodeGen)
    {
      // Wraps the URL as a Java URL input edge.
      return new UrlInput(eTree, uniqueName, url, nodeGen);
    }

    public EdgeGen createFileOutput(ExecTree eTree,
                                    String uniqueName,
                                    String filePath,
                                    NodeGen nodeGen)
    {
      // Wraps the file path as a Java file output edge.
      return new FileOutput(eTree, uniqueName, filePath, nodeGen);
    }

    public EdgeGen createUrlOutput(ExecTree eTree, 
                                   String uniqueName,
                                   String url,
                                   NodeGen nodeGen)
    {
      // Wraps the URL as a Java URL output edge.
      return new UrlOutput(eTree, uniqueName, url, nodeGen);
    }

    public EdgeGen createStringInput(ExecTree eTree,
                                     String uniqueName,
                                     String value,
                                     NodeGen nodeGen)
    {
      // The string value is handed unchanged to the Java string input edge.
      return new StringInput(eTree, uniqueName, value, nodeGen);
    }

    public ManagerNode createManagerNode(ExecTree eTree, ClassGen classGen)
    {
      // Plain ManagerNode; the .NET target uses ManagerNode.Net instead.
      return new ManagerNode(eTree, classGen);
    }
          
    public NodeGen createCopyToUrlNode(ExecTree eTree, String url, NodeGen parentNode)
    {
      // Plain CopyToUrlNode for the Java target.
      return new CopyToUrlNode(eTree, url, parentNode);
    }

    public StopNode createStopNode(ExecTree eTree, PipelineNode stopNode)
    {
      // Builds the same class createNode returns for OP_STOP, so both paths give matching
      // generators.
      return new StopNode(eTree, stopNode);
    }

    public EdgeGen createPipelineInputEdge(ExecTree eTree, NodeGen nodeGen)
    {
      // Java pipeline input edge, again with null as the last constructor argument.
      return new PipelineInputEdge(eTree, nodeGen, null);
    }

    /* inherit superclass doc comment */
    public boolean hasFullLibrarySupport()
    {
      // The Java target claims every library needed for bindings.
      return true;
    }
  }

  /**
   * .NET/CLR target: mirrors the Java factory with Net variants, has no FOP case and reports
   * partial library support.
   */
  static public class Net extends TargetLanguage
  {
    /* inherit superclass doc comment */
    public NodeGen createNode(ExecTree eTree, PipelineNode pipeNode)
    {
      // Same dispatch as the Java target, but OP_FOP has no case here, so an FO node reaches the
      // throw below.
      switch(pipeNode.getOperation())
      {
        case PipelineNode.OP_INPUT:
          return new PipelineInput.Net(eTree, pipeNode);

        case PipelineNode.OP_OUTPUT:
          return new PipelineOutput.Net(eTree, pipeNode);

        case PipelineNode.OP_TOXML:
          return new ConvToXML.Net(eTree, pipeNode);

        case PipelineNode.OP_FROMXML:
          return new ConvFromXML.Net(eTree, pipeNode);

        case PipelineNode.OP_STOP:
          return new StopNode.Net(eTree, pipeNode);

        case PipelineNode.OP_XSLT:
          // Only SAXON_DOTNET_PROCESSOR selects the Saxon .NET XSLT generator; any other code uses
          // XsltNode.Net.
          if (eTree.getProcessorCode(PipelineNode.OP_XSLT) == Processors.SAXON_DOTNET_PROCESSOR) {
            return new SaxonXsltNode.SaxonDotNetXslt(eTree, pipeNode);
          }
          return new XsltNode.Net(eTree, pipeNode);

        case PipelineNode.OP_VALIDATE:
          // Saxon validation on .NET needs SAXON_SA_DOTNET_PROCESSOR; otherwise ValidateOrStop.Net
          // is used.
          if (eTree.getProcessorCode(PipelineNode.OP_VALIDATE) == Processors.SAXON_SA_DOTNET_PROCESSOR) {
            return new ValidateOrStop.SaxonValidateDotNet(eTree, pipeNode);
          }
          return new ValidateOrStop.Net(eTree, pipeNode);

        case PipelineNode.OP_XQUERY:
          // Unlike the Java target, XQuery on .NET does not check the processor code and always
          // gets the Saxon .NET generator.
          return new SaxonXQueryNode.Net(eTree, pipeNode);
      }
      // Raised for any operation not matched above, including OP_FOP, using the same message key
      // as the Java target.
      throw new InlineUnsupportedException(
             pipeNode,
             Translate.format("pp.id.Unsupport3", pipeNode.getName()));
    }

    /**
     *  Create an Edge through the edge tables for the .NET target.
     */
    public EdgeGen createEdge(ExecTree eTree,
                       NodeGen sourceNodeGen,
                       PipelineNode.PortInfo sourcePInfo,
                       NodeGen sinkNodeGen,
                       PipelineNode.PortInfo sinkPInfo)
    {
      // Tables._DNET selects the .NET rows of the shared edge tables.
      return Tables.createEdge(eTree, Tables._DNET,
                               sourceNodeGen, sourcePInfo,
                               sinkNodeGen, sinkPInfo);
    }

    public EdgeGen createFileEdge(ExecTree eTree,
                                  String uniqueName,
                                  String url,
                                  NodeGen nodeGen)
    {
      // .NET file edge built with the same arguments as the Java one.
      return new FileEdge.Net(eTree, uniqueName, url, nodeGen, null);
    }

    public EdgeGen createTempFileEdge(ExecTree eTree, NodeGen nodeGen)
    {
      // No stream special case here: every node gets the .NET temp file edge, whatever the type of
      // nodeGen.
      return new TempFileEdge.Net(eTree, nodeGen, null);
    }

    public EdgeGen createFileInput(ExecTree eTree,
                                   String uniqueName,
                                   String path,
                                   NodeGen nodeGen)
    {
      // .NET variant of the file input edge.
      return new FileInput.Net(eTree, uniqueName, path, nodeGen);
    }


    public EdgeGen createUrlInput(ExecTree eTree,
                                  String uniqueName,
                                  String url,
                                  NodeGen nodeGen)
    {
      // .NET variant of the URL input edge.
      return new UrlInput.Net(eTree, uniqueName, url, nodeGen);
    }

    public EdgeGen createFileOutput(ExecTree eTree,
                                    String uniqueName,
                                    String filePath,
                                    NodeGen nodeGen)
    {
      // .NET variant of the file output edge.
      return new FileOutput.Net(eTree, uniqueName, filePath, nodeGen);
    }

    public EdgeGen createUrlOutput(ExecTree eTree, String uniqueName,
                                   String url,
                                   NodeGen nodeGen)
    {
      // .NET variant of the URL output edge.
      return new UrlOutput.Net(eTree, uniqueName, url, nodeGen);
    }

    public EdgeGen createStringInput(ExecTree eTree,
                                     String uniqueName,
                                     String value,
                                     NodeGen nodeGen)
    {
      // .NET variant of the string input edge.
      return new StringInput.Net(eTree, uniqueName, value, nodeGen);
    }

    public ManagerNode createManagerNode(ExecTree eTree, ClassGen classGen)
    {
      // .NET variant of the manager node.
      return new ManagerNode.Net(eTree, classGen);
    }

    public NodeGen createCopyToUrlNode(ExecTree eTree, String url, NodeGen parentNode)
    {
      // .NET variant of the copy-to-URL node.
      return new CopyToUrlNode.Net(eTree, url, parentNode);
    }

    public StopNode createStopNode(ExecTree eTree, PipelineNode stopNode)
    {
      // Matches the class createNode builds for OP_STOP on this target.
      return new StopNode.Net(eTree, stopNode);
    }

    public EdgeGen createPipelineInputEdge(ExecTree eTree, NodeGen nodeGen)
    {
      // .NET pipeline input edge, with null as the last argument as in the Java target.
      return new PipelineInputEdge.Net(eTree, nodeGen, null);
    }

    /* inherit superclass doc comment */
    public boolean hasFullLibrarySupport()
    {
      // Returns false so callers know that not every library needed for bindings is present on
      // .NET.
      return false;
    }
  }
}
