/*
 * A pipeline edge that writes the Java source declaring and constructing itself inside generated
 * code. parseElement takes a variable name from the ClassGen's shared name set and starts the
 * constructor argument text. chooseEdgeType then appends the source and sink data-type constants
 * and closes the argument list. generateDeclare calls chooseEdgeType, so it must run before
 * generateNew, and parseElement must run before both. The nested factory binds each new edge to
 * one ClassGen.
 */
package com.pelvinix.xmlpipeline.deployers;

import com.pelvinix.utilities.AcyclicGraph;
import com.pelvinix.xmlpipeline.PipelineEdge;
import com.pelvinix.xmlpipeline.runtime.DataType;

import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Element;

/************************************************
 * Describes a pipeline edge.
 *
 ************************************************/
public class StaticEdge extends PipelineEdge {

   private String m_varName;
   private String m_clsName;
   /**
    * Built in two steps: parseElement leaves it without a closing parenthesis, and chooseEdgeType
    * finishes it.
    */
   private String m_constructorArg = null;
   private ClassGen m_classGen;

   public StaticEdge(ClassGen classGenerator, AcyclicGraph graph) {
	  super(graph);
	  m_classGen = classGenerator;
   }

   public String getVarName() {
      return m_varName;
   }

   public void parseElement(Element el, Map allNodes)
         throws AcyclicGraph.CycleException {
      super.parseElement(el, allNodes);

      // The name set is shared through the ClassGen, so a second edge would receive "edge_2"
      // rather than "edge".
      m_varName = m_classGen.getVariableNameSet().getUniqueName("edge");

      // The parenthesis is left open here; the data-type constants are appended later, once the
      // port types are examined.
      m_constructorArg = "(" + JavaDeployer.makeStringArg(getVarName()) +
         ", getEnvironment()";
   }

   public void chooseEdgeType() {
      // A non-null class name means the constants were already appended, so repeated calls cannot
      // add them twice.
      if ( m_clsName != null ){
         return;
      }
      m_clsName = "EdgeImpl";
      DataType sinkDataType = new DataType(m_sinkPortInfo.getDataType());
      if ( sinkDataType.hasWarning() ){
         m_classGen.issueWarning(m_sinkPortInfo, sinkDataType.getWarningMessage());
      }
      DataType sourceDataType = new DataType(m_sourcePortInfo.getDataType());
      if ( sourceDataType.hasWarning() ){
         m_classGen.issueWarning(m_sourcePortInfo, sourceDataType.getWarningMessage());
      }
      // Source constant comes before sink constant, and this closes the argument list opened in
      // parseElement.
      m_constructorArg += (", " + sourceDataType.getParameterConstant() +
      ", " + sinkDataType.getParameterConstant() + ")");
   }

   public String toString() {
      return super.toString() + " varName=" + m_varName;
   }

   public static class StaticEdgeFactory implements PipelineEdge.PipelineEdgeFactory {

       ClassGen m_classGen;

       public StaticEdgeFactory(ClassGen classGenerator){
           m_classGen = classGenerator;
       }

       public PipelineEdge newPipelineEdge(AcyclicGraph graph) {
           return new StaticEdge(m_classGen, graph);
       }

   }

   void generateDeclare(PrintWriter ow, String indent){
      // Chooses the type here so m_clsName and m_constructorArg are complete before generateNew
      // uses them.
      chooseEdgeType();
      ow.write(indent + m_clsName + " " + m_varName + ";");
      ow.println();
   }

   void generateNew(PrintWriter ow, String indent){
      // Relies on generateDeclare having run first; otherwise the class name is null and the
      // argument list is unclosed.
      ow.write(indent + m_varName + " = new " + m_clsName + m_constructorArg + ";");
      ow.println();
   }

   /**
    * For this edge kind, connecting and closing write nothing.
    */
   void generateConnect(PrintWriter ow, String indent){
   }

   void generateClose(PrintWriter ow, String indent){
   }

}
