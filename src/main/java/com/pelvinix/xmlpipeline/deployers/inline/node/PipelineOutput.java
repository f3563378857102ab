package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;

/**
 * This class is really just a virtual node, and it likely
 * should not exist.  It would be better for each edge to have
 * the ability to create the correct source.
 *  
 */
public class PipelineOutput extends NodeGen
{
        protected String m_portName;
        protected String m_hashKey;   // the code to retrieve the pipeline hash given "name"
        
        public PipelineOutput(ExecTree eTree, PipelineNode pipeNode)
        {
          super(eTree, pipeNode);
          
          // The node name doubles as the output port key, quoted once here for use in generated
          // code.
          m_portName = pipeNode.getName();
          
          // Quoted as a string literal so it can be inserted straight into emitted lookups.
          m_hashKey = JavaDeployer.makeStringArg(m_portName);
          setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
          createFragments();
        } 

      /**
       * Return the Pipe*Node type of this input from the given source
       */
      public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
        { return Tables.IN_PIPEOUTPUT; }

      /**
       * Return the Pipe*Node type of the result of this node
       */
      public int getOutputPortType()
        { throw unsupported("getInputPortType()"); }

      protected void createFragments()
      {
          setFragment(START_IDX, new CopyToResult());
          setFragment(DECLARE_IDX, new Declare());
          m_eTree.addBinderRoutine("bindOutputObject");
      }

      public void createDependencies()
          throws InlineUnsupportedException
        {
          // An unconnected output gets no dependencies; its fragments also emit nothing.
          if (getDefaultSourceEdge() == null)   // handle unconnected outputs
            return;
          
          // CopyToResult (3) needs the result declared by Declare (0).
          createDependency(START_IDX, DECLARE_IDX);
            
          // When the source pushes its data to this node, no copy is made.
          if (!getDefaultSourceEdge().pushesDataToSinkNode())
            createDependency(START_IDX, getDefaultSourceEdge(), CLOSE_RESULT_IDX);
        }
 
      public String getHashKey()  { return m_hashKey; }
      public String getRValue()   { return "(" + getResultCode() + ").getOutputStream()"; }

      // The input of this node is the output stream of its result.
      public String getSinkNodeInputRValue() {
        return getRValue();
      }
      
      public String getOutputStreamCode(boolean throwException)
      {  
          return getRValue();  
      }
      
      public String getResultCode()  { return "(StreamResult)m_pipelineOutputs.get(" + m_hashKey + ")"; }

      // ==============================================================
      // Code Fragments
      //===============================================================

      public class Declare extends CodeFrag.DeclareFrag 
      { 
          public void emitFragment() 
            {  
                if (getDefaultSourceEdge() == null)
                  return;
                
                // Defaults to standard output only when the caller bound no result for this key.
                emit("if (%0% == null) ", getResultCode() );
                emit("\tm_pipelineOutputs.put(%0%, new StreamResult(System.out));", m_hashKey );
            }
      }
            
      /** 
       * Copy the data from the source to the result
       */
      public class CopyToResult extends CodeFrag 
        { 
          public void emitFragment() 
            {
                if (getDefaultSourceEdge() == null)
                  return;

                // A pushing source has already written into the result stream, so no copy is
                // emitted.
                if (getDefaultSourceEdge().pushesDataToSinkNode())
                  return;
                
                m_eTree.addSupportRoutine("copySourceToResult");
                emit("copySourceToResult(%0%, %1%);", getDefaultSourceEdge().getSourceCode(), getResultCode() );
            }
        }
            
            
       // =================================================
       // .NET variant of the pipeline output
       public static class Net extends PipelineOutput
       {
         public Net(ExecTree eTree, PipelineNode pipeNode)
           { super(eTree, pipeNode); } 

         protected void createFragments()
         {
              setFragment(START_IDX, new CopyToResult());
              setFragment(DECLARE_IDX, new Declare());
              m_eTree.addBinderRoutine("BindOutputObject");
         }

         public String getResultCode()
         {
              addSupportRoutine("CreateResult");
              // Registers the support routine each time the result code is requested.
              return "CreateResult(m_pipelineOutputs[" + m_hashKey + "])"; 
         }
         
         public String getRValue()      {  return "m_pipelineOutputs[" + m_hashKey + "]"; }
            
            public class Declare extends CodeFrag.DeclareFrag 
            { 
                public void emitFragment() 
                  {  
                      if (getDefaultSourceEdge() == null)
                        return;
                      
                      emit("if (m_pipelineOutputs[%0%] == null) ", m_hashKey );
                      emit("\tm_pipelineOutputs.Add(%0%, Console.Out);", m_hashKey );
                  }
            }

           /** 
            * Copy the data from the source to the result
            */
            public class CopyToResult extends CodeFrag 
            { 
                public void emitFragment() 
                  {
                      if (getDefaultSourceEdge() == null)
                        return;

                      if (getDefaultSourceEdge().pushesDataToSinkNode())
                        return;
                      
                      m_eTree.addSupportRoutine("CopyToResult");
                      // Copies into the raw output object from getRValue, not the CreateResult
                      // wrapper.
                      emit("CopyToResult(%0%, %1%);", getDefaultSourceEdge().getCopyInputCode(), getRValue() );
                  }
            }
       }
}
