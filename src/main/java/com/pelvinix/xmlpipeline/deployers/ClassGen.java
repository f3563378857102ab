/*
 * Generates the source for one pipeline class. The constructor parses the pipeline document into a
 * Pipeline of StaticNode and StaticEdge objects, loadPipeline builds and checks it, buildClass
 * produces the class body, and buildJavaFile writes the final file. Code comes either inline from
 * an ExecTree (top-level pipelines when the deployer allows it) or from a template run through
 * Preprocessor, which calls back into doIf and doSubstitution line by line. Class bodies go to the
 * deployer through saveSubclassCode and are written out later by the %allClasses% directive.
 * Output passes through a shared WriterController whose pushWriter and popWriter calls must pair
 * up.
 */
package com.pelvinix.xmlpipeline.deployers;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Hex;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.Deployer;
import com.pelvinix.xmlpipeline.DeployerException;
import com.pelvinix.xmlpipeline.Pipeline;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.TargetLanguage;
import com.pelvinix.xmlpipeline.runtime.Processors;
import com.pelvinix.xmlpipeline.runtime.RuntimeManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
   Class Gen creates java assets from a template java file

   There is one ClassGen for each nested pipeline compiled for execution

   It makes calls to construct a Pipeline instance from the source XML

   It makes calls to fill in the template
*/

public class ClassGen implements
  Preprocessor.PreprocessorHandler, Deployer.ErrorHandler
{
    private JavaDeployer m_deployer;
    public StUrl m_docUrl;
    private Pipeline m_pipeline;
    private ExecTree m_execTree;
    private String m_templateFileName;
    public String m_packageName;
    public String m_className;
    private String m_visibilityModifier;
    public boolean m_generateMain;
    private String m_runtimeVersion;
    private String m_executionLogName;
    /**
     * True for the outermost pipeline; it alone may use inline code generation and a main method.
     */
    private boolean m_topLevel = false;
    private VariableNameSet m_variableSet = new VariableNameSet();
    /**
     * Maps each node name to its first node, or to null once that name has been reported as a
     * duplicate.
     */
    private Map m_nodeNameMap = new HashMap();
    /**
     * Pipeline whose processor settings decide XSLT parameter checks; this class's own pipeline
     * when none is given.
     */
    private Pipeline m_scenarioHolder;
    /**
     * Set while %declareAll% is expanded and read by %newAll% and %closeAll%, so the template must
     * place %declareAll% first.
     */
    private boolean m_needDDXQCollections = false;
    private TargetLanguage m_targetLanguage;
    private String m_baseURI;
    private String m_relativeURL;
    private WriterController m_controller;
    /**
     * When true, buildJavaFile expands the template instead of asking the ExecTree to write the
     * file.
     */
    private boolean m_useFallbackCodeGenerator;
    
    ClassGen(JavaDeployer deployer, StUrl docUrl, String relativeUrl, String templateFileName, String packageName,
      String className, String visibilityModifier, String generateMain, String executionLogName, boolean topLevel,
      Pipeline scenarioHolder, WriterController controller, TargetLanguage targetLanguage)
    {
      if(doTRACE)
            TRACE("ClassGen templateFile="+templateFileName);
          
      m_deployer = deployer;
      m_docUrl = docUrl;
      m_relativeURL = relativeUrl;
      m_templateFileName = templateFileName;
      m_packageName = packageName;
      m_className = className;
      // "package" in any case becomes an empty string, so %public% then expands to no modifier at
      // all.
      if (visibilityModifier.equalsIgnoreCase("package"))
        m_visibilityModifier = "";
      else
        m_visibilityModifier = visibilityModifier;
      // Only "Yes", compared ignoring case, turns on main generation; any other text turns it off.
      m_generateMain = generateMain.equalsIgnoreCase("Yes");
      m_executionLogName = executionLogName;
      m_runtimeVersion = RuntimeManager.getVersion();
      m_topLevel = topLevel;
      m_controller = controller;
      m_targetLanguage = targetLanguage;
      // Reserves "edge" so generated variable names never clash with it.
      m_variableSet.add("edge");
      setBaseURI(m_docUrl.getCanonical());
      // Passing this as the error handler sends parse problems to issueWarning and issueError, and
      // the factories make every node and edge a StaticNode or StaticEdge, which the casts in the
      // iterators below depend on.
      m_pipeline = new Pipeline(docUrl, this,
         new StaticNode.StaticNodeFactory(this), new StaticEdge.StaticEdgeFactory(this));
      if (scenarioHolder == null)
        m_scenarioHolder = m_pipeline;
      else
        m_scenarioHolder = scenarioHolder;
    }

    public JavaDeployer getDeployer()
    {
        return m_deployer;
    }
    
    VariableNameSet getVariableNameSet()
    {
      return m_variableSet;
    }

    StUrl getDocUrl()
    {
      return m_docUrl;
    }

    public Pipeline getScenarioHolder()
    {
      return m_scenarioHolder;
}

    boolean loadPipeline(Pipeline.Taggable taggable)
    {
        // A failed build returns false before any XSLT parameter check runs.
        if (!m_pipeline.buildPipeline(taggable))
                return false;
        if (m_targetLanguage instanceof TargetLanguage.Java)
            checkXsltNodeParameter();
        return true;
    }
    
    /**
     * Returns false after reporting an error through issueError; any exception thrown during
     * generation, a RuntimeException included, is caught below and reported against the given
     * taggable.
     */
    boolean buildClass(Pipeline.Taggable taggable)
    {
        // Records this class with null code before generation; it is saved again with the
        // generated code on success.
        getDeployer().saveSubclassCode(m_className, null);
                // iterate through nodes
        Iterator iter = m_pipeline.getNodeIterator();
        while (iter.hasNext())
        {
                StaticNode node = (StaticNode) iter.next();
                // Each node picks its processor and adds its jars before any code is generated, so
                // the jar set is complete when %jars% or the ExecTree reads it.
                node.chooseProcessor();
                node.addJars();
        }
        try
        {
        // Top-level pipelines use the template whenever the deployer turns inline code off; nested
        // pipelines never try the ExecTree and go straight to the template below.
        if (m_topLevel && !getDeployer().doGenerateInlineCode())
          m_useFallbackCodeGenerator = true;
        else
        if (m_topLevel)
        {
          try
          {
            // The ExecTree writes the class body into a fresh writer, which popWriter returns as a
            // string.
            m_controller.pushWriter();
            m_execTree = new ExecTree(m_variableSet, this, m_controller, m_deployer.getJarSet(), m_targetLanguage);
            m_execTree.loadPipeline(m_pipeline);
            m_execTree.buildClass();
            String nestedClass = m_controller.popWriter();
            getDeployer().saveSubclassCode(m_className, nestedClass);
            getDeployer().setJarSet(m_execTree.m_jarSet);
            return true;    // avoid fallback code
          }
          catch(InlineUnsupportedException e)
          {
            // With this system property set, the exception is rethrown, caught by the outer
            // handler, reported as an error, and the method returns false.
            if (System.getProperty("com.pelvinix.xmlpipeline.nofallback") != null)
                throw new RuntimeException("InlineUnsupportedException", e);
            // A target language without full library support has no template path to fall back on,
            // so the build stops with an error.
            if (!m_targetLanguage.hasFullLibrarySupport())
            {
              issueError(e.getTaggedObject(), e.getMessage());
              return false;
            }
            issueWarning(e.getTaggedObject(),
              Translate.format("pp.id.UseLibrary", e.getMessage()));
            m_useFallbackCodeGenerator = true;
            m_controller.reset();   // discard anything that we generated before we knew we needed fallback
          }
        }

        // Template path: the Preprocessor expands the template into a pushed writer whose text
        // becomes the saved class code.
        m_controller.pushWriter();
        new Preprocessor(m_templateFileName, m_controller, this).process();
        getDeployer().saveSubclassCode(m_className, m_controller.popWriter());
        }
        catch(Exception e)
        {
          issueError(taggable, e.toString());
          e.printStackTrace(System.out);
          return false;
        }
        return true;
    }

    boolean buildJavaFile(String templateFileName, String outputFileName)
          throws DeployerException
    {
      PrintWriter ow = null;
      try
      {
        try
        {
            // Chain is PrintWriter, JavaEscaperWriter, BufferedWriter, FileWriter; closing the
            // PrintWriter in the finally block flushes the buffer and closes the file even when
            // generation throws.
            ow = new PrintWriter( // make inner most (closest to FileWriter) to BufferedWriter to ensure we do flush
                 // when the java file is complete
              new JavaEscaperWriter(
                  new BufferedWriter( new FileWriter( outputFileName ) )));
        }
        catch (IOException e)
        {
          throw new DeployerException(Translate.format("pp.cg.CantWrite", outputFileName), e);
        }
        m_controller.pushWriter(ow);
        if (m_useFallbackCodeGenerator)
        {
            // Adds the pipeline runtime jar before the template is expanded, so a %jars% line in
            // the template lists it.
            m_deployer.getJarSet().add(Processors.getXMLPipelineJar(getDeployer().getStylusBinDir()));
            new Preprocessor(templateFileName, m_controller, this).process();
        }
        else
            m_execTree.buildJavaFile();
        m_controller.popWriter();
      }
      finally
      {
        if (ow != null)
          ow.close();
      }
      return true;
    }
    
    public Pipeline getPipeline()
    {
        return m_pipeline;
    }
    
    private void setBaseURI(String baseURIString)
    {
        m_baseURI = baseURIString;
    }

    public String getBaseURI()
    {
        return m_baseURI;
    }
    
    String relativizeUrl(String urlString)
    {
      // Null input returns null; otherwise FileHelpers.stripFile is applied and backslashes become
      // forward slashes, so "a\b.xml" comes back with "/" in place of "\".
      if (urlString == null)
        return null;
      return stripfile(urlString).replace('\\', '/');
    }

    /**
     * Returns false at once when the scenario's default XSLT processor is Saxon; otherwise returns
     * true as soon as any node reports a parameter issue against the scenario holder, and false if
     * none does.
     */
    public boolean checkXsltNodeParameter()
    {
      // if default processor is saxon, parameter interface won't work
      if (Processors.isSaxon(m_scenarioHolder.getProcessorCode("XSLT")))
        return false;

      Iterator iter = m_pipeline.getNodeIterator();
      while (iter.hasNext())
      {
        StaticNode node = (StaticNode) iter.next();
        if (node.checkXsltNodeParameter(m_scenarioHolder))
          return true;
      }
      return false;
    }

    private static String stripfile(String urlString)
    {
       return FileHelpers.stripFile(urlString);
    }

    /**
     * Warns on every repeat of a name and once more for the first node that used it. Example:
     * nodes A, B and C all named "x": A is stored; B warns for A and B and stores null; C finds
     * null and warns only for C.
     */
    protected void newNodeName(PipelineNode node, String name)
    {
      if (m_nodeNameMap.containsKey(name)) // we found a previous name
      {
        PipelineNode prevDuplicate = (PipelineNode) m_nodeNameMap.get(name);
        if (prevDuplicate != null)
        {
          issueWarning(prevDuplicate, Translate.format("pp.cg.Duplicate"));
          m_nodeNameMap.put(name, null);
        }
        issueWarning(node, Translate.format("pp.cg.Duplicate"));
      }
      else
        m_nodeNameMap.put(name, node);
    }

    /**
      <i>%if</i> handler, used to filter the template
      */
    public boolean doIf(String ifString)
    {
        // A line passes only if it names a known condition that holds; "%if main" needs both a
        // top-level class and main generation, and any other "%if" text is filtered out.
        if (ifString.startsWith("%if main"))
          if (m_topLevel && m_generateMain)
            return true;
          else
            return false;
        if (ifString.startsWith("%if topLevel"))
          if (m_topLevel)
            return true;
          else
            return false;
        if (ifString.startsWith("%if !topLevel"))
          if (!m_topLevel)
            return true;
          else
            return false;
        else
          return false;
    }

    public void doSubstitution(PrintWriter ow, String template)
    {
      // Simple placeholders are replaced in turn on the same line, so one line may hold several of
      // them before it is printed.
      if (template.indexOf("%sourcePipeline%") >= 0)
        template = template.replace("%sourcePipeline%", m_docUrl.getLocalFilePath().replace('\\', '/'));

      if (template.indexOf("%class%") >= 0)
        template = template.replace("%class%", m_className);

      if (template.indexOf("%public%") >= 0)
        template = template.replace("%public%", m_visibilityModifier);

      if (template.indexOf("%runtimeVersion%") >= 0)
        template = template.replace("%runtimeVersion%", m_runtimeVersion);

     if (template.indexOf("%execLog%") >= 0)
        template = template.replace("%execLog%", m_executionLogName);
        
      // Lines holding a base URI placeholder are printed and finished here; no directive on them
      // is expanded.
      if (template.indexOf("%absoluteBaseURI%") >= 0)
      {
          template = template.replace("%absoluteBaseURI%",JavaDeployer.makeUrlArg(getBaseURI()));
          ow.println(template);
          return;
      }
      if (template.indexOf("%relativeBaseURI%") >= 0)
      {
          template = template.replace("%relativeBaseURI%",JavaDeployer.makeUrlArg(m_relativeURL));
          ow.println(template);
          return;
      }
        
        // Text before the first "%" becomes the indent for every generated line. A line whose
        // first "%" starts no known directive is not written at all.
        int start = template.indexOf("%");
        if (start < 0) {
                ow.println(template);
                return;
        }
        String indent = template.substring(0, start);
        if (template.startsWith("%declareExecProperties%", start)) {
                String tail = template.substring(start+"%declareExecProperties%".length());
                Iterator iter = m_pipeline.getExecProperties().entrySet().iterator();
                while(iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String name = (String) entry.getKey();
                                        // Key "xslt" becomes the field name "XSLT_PROCESSOR",
                                        // followed by the quoted value and the rest of the
                                        // template line.
                                        name = name.toUpperCase()+"_PROCESSOR";
                        String value = (String) entry.getValue();
                        ow.write(indent);
                        ow.write(name);
                        ow.write(" = ");
                        ow.write(JavaDeployer.makeStringArg(value));
                        ow.println(tail);
                }
                return;
        }
        if (template.startsWith("%setExecProperties%", start)) {
                String tail = template.substring(start+"%setExecProperties%".length());
                Iterator iter = m_pipeline.getExecProperties().entrySet().iterator();
                while(iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String name = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        ow.write(indent);
                        ow.write(JavaDeployer.makeStringArg(name));
                        ow.write(", ");
                        ow.write(JavaDeployer.makeStringArg(value));
                        ow.write(tail);
                        ow.println();
                }
                return;
        }
        if (template.startsWith("%jars%", start)) {
                Iterator iter = m_deployer.getJarSet().iterator();
                while(iter.hasNext()) {
                        ow.write(indent);
                        ow.write((String)iter.next());
                        ow.println();
                }
                return;
        }
        // Matched only when "%package%" starts the line; an empty or null package name writes
        // nothing, which leaves the class in the default namespace.
        if (template.startsWith("%package%")) {
            if (m_packageName != null && m_packageName.length() > 0) {
              ow.write("package ");
              ow.write(m_packageName);
              ow.write(";");
              ow.println();
            }
        }
        else
        if (template.startsWith("%declareAll%", start)) {
                Iterator iter = m_pipeline.getNodeIterator();
                while(iter.hasNext()) {
                   StaticNode node = (StaticNode) iter.next();
                   node.generateDeclare(ow, indent);
                   // Any node needing DDXQ collections turns the flag on; once true it stays true
                   // for later directives.
                   m_needDDXQCollections|=node.needDDXQCollections();
                }
                ow.println();
                iter = m_pipeline.getEdgeIterator();
                while(iter.hasNext()) {
                   StaticEdge edge = (StaticEdge) iter.next();
                   edge.generateDeclare(ow, indent);
                }
                
                if(m_needDDXQCollections) {
                   ow.println();
                   ow.write(indent);
                   ow.write("DDXQCollectionSet m_DDXQCollectionSet;");
                   ow.println();
                }                
                    
        } else if (template.startsWith("%newAll%", start)) {
            // The collection set is created before the nodes, which may use it in their generated
            // code.
            if(m_needDDXQCollections)
               generateDDXQCollectionSet(getPipeline().getXQueryCollectionUrls(),getPipeline().getXQueryCollectionNames(), ow, indent);
    
            Iterator iter = m_pipeline.getNodeIterator();
            while(iter.hasNext()) {
                StaticNode node = (StaticNode) iter.next();
                node.generateNew(ow, indent);
            }
            ow.println();
            iter = m_pipeline.getEdgeIterator();
            while(iter.hasNext()) {
                StaticEdge edge = (StaticEdge) iter.next();
                edge.generateNew(ow, indent);
            }
                
        } else if (template.startsWith("%newPublicPorts%", start)) {
                Iterator iter = m_pipeline.getNodeIterator();
                while(iter.hasNext()) {
                        StaticNode node = (StaticNode) iter.next();
                        node.generateNewPublicPort(ow, indent);
                }
                ow.println();
                
        } else if (template.startsWith("%connectAll%", start)) {
                Iterator iter = m_pipeline.getNodeIterator();
                while(iter.hasNext()) {
                        StaticNode node = (StaticNode) iter.next();
                        node.generateConnect(ow, indent);
                }
                iter = m_pipeline.getEdgeIterator();
                while(iter.hasNext()) {
                        StaticEdge edge = (StaticEdge) iter.next();
                        edge.generateConnect(ow, indent);
                }
                ow.println();
                
        } else if (template.startsWith("%initAll%", start)) {
                Iterator iter = m_pipeline.getNodeIterator();
                while(iter.hasNext()) {
                        StaticNode node = (StaticNode) iter.next();
                        node.generateInit(ow, indent);
                }

        } else if (template.startsWith("%processAll%", start)) {
                Iterator iter = m_pipeline.getNodeIterator();
                while(iter.hasNext()) {
                        StaticNode node = (StaticNode) iter.next();
                        node.generateGo(ow, indent);
                }

        } else if (template.startsWith("%closeAll%", start)) {
            // Use a list to run the nodes backwards
            LinkedList myList = new LinkedList();
            Iterator iter = m_pipeline.getNodeIterator();
            while(iter.hasNext()) {
                myList.addFirst(iter.next());
            }
            iter = myList.iterator();
            while(iter.hasNext()) {
                StaticNode node = (StaticNode) iter.next();
                node.generateClose(ow, indent);
            }

            iter = m_pipeline.getEdgeIterator();
            while(iter.hasNext()) {
                StaticEdge edge = (StaticEdge) iter.next();
                edge.generateClose(ow, indent);
            }

           if(m_needDDXQCollections) {
              ow.write(indent);
              ow.write("if (m_DDXQCollectionSet != null)");
              ow.println();
              ow.write(indent);
              ow.write("\tm_DDXQCollectionSet.close();");
              ow.println();
           }         

        } else if (template.startsWith("%registerCFS%", start)) {
            // The array holds triples of strings, one triple per custom file system scheme, so its
            // length is read in steps of three.
            String[] cfsArray = (String[]) getDeployer().getProperty("CustomFileSystemArray");
            if (cfsArray != null) {
                for (int i=0; i<cfsArray.length; i+=3) {
                    ow.write(indent + "StylusFileFactory.getFactory().registerScheme(\"");
                    ow.write(cfsArray[i] + "\", \"");
                    ow.write(cfsArray[i+1] + "\", \"");
                    ow.write(cfsArray[i+2] + "\");");
                    ow.println();
                }
            }
        } else if (template.startsWith("%allClasses%", start)) {
                // Writes the code saved for every class through saveSubclassCode, this class
                // included.
                Iterator classIter = getDeployer().getSubclassCodeIterator();
                while(classIter.hasNext())
                {
                        String nestedClass = (String) classIter.next();
                        ow.write(nestedClass);
                }
                return;
        }
    }

    /**
     * Emits a constructor call sized to the number of collections, then one add call per
     * collection; user and password default to empty strings, esc defaults to "full", and forest
     * (default true) is written unquoted as a literal.
     */
    private void generateDDXQCollectionSet(String[] collectionUrls, String[] collectionNames, PrintWriter ow, String indent) {
       Properties[] propsArray = createDDXQConnections(collectionUrls,collectionNames);
       ow.write(indent);
       ow.write("m_DDXQCollectionSet = new DDXQCollectionSet(" + propsArray.length + ");");
       ow.println();
       for (int i = 0; i < propsArray.length; i++) {
          ow.write(indent);
          ow.write("m_DDXQCollectionSet.add(");
          Properties props = propsArray[i];
          ow.write(JavaDeployer.makeStringArg(props.getProperty("serverKey")));
          ow.write(", ");
          ow.write(JavaDeployer.makeStringArg(props.getProperty("connectionURL")));
          ow.write(", ");
          ow.write(JavaDeployer.makeStringArg(props.getProperty("user", "")));
          ow.write(", ");
          ow.write(JavaDeployer.makeStringArg(props.getProperty("password", "")));
          ow.write(", ");
          ow.write(props.getProperty("forest", "true"));
          ow.write(", ");
          ow.write(JavaDeployer.makeStringArg(props.getProperty("esc", "full")));
          ow.write(");");
          ow.println();
       }
       ow.println();
    }

    /**
     * The two arrays are parallel: entry i of collectionNames becomes the serverKey of the
     * properties parsed from entry i of collectionUrls.
     */
    public static Properties[] createDDXQConnections(String[] collectionUrls, String[] collectionNames) {
       Properties[] propArray = new Properties[collectionUrls.length];
       for (int i = 0; i < collectionUrls.length; i++) {
          propArray[i] = getFieldsFromURL(collectionUrls[i]);
          propArray[i].setProperty("serverKey", collectionNames[i]);
       }
       return propArray;
    }

    /**
     * Splits on ";": the first part is the connection URL and later parts are name=value pairs.
     * Example: "jdbc:xquery:drv:host;user=u" gives connectionURL "jdbc:xquery:drv:host", driver
     * "drv", server "host" and user "u"; the first part must still contain a ":" once its prefixes
     * are removed.
     */
    private static Properties getFieldsFromURL(String url) {
       Properties props = new Properties();
       String[] tokens = url.split(";");
       String connectionURL = tokens[0].replaceAll("jxtr:", "");
       props.setProperty("connectionURL", connectionURL);
       String serverURL = tokens[0].replaceAll("jdbc:datadirect:jxtr:", "").replaceAll("jdbc:datadirect:", "").replaceAll("jdbc:xquery:", "");
       String[] serverTokens = serverURL.split(":", 2);
       props.setProperty("driver", serverTokens[0]);
       props.setProperty("server", serverTokens[1]);
       for (int i = 1; i < tokens.length; i++) {
          String[] nameVal = tokens[i].split("=", 2);
          if (nameVal[0].equals("password")) {
             // The password value is passed through Hex.convertFromHex before it is stored.
             nameVal[1] = new Hex(null).convertFromHex(nameVal[1]);
          }
          props.setProperty(nameVal[0], nameVal[1]);
       }
       return props;
    }

    /**
     * Untagged messages use "0:" where a tag would go; each call adds one to the deployer's
     * warning count.
     */
    public void issueWarning(String message)
    {
        System.out.println(Translate.format("pp.ad.WarningNoTag", m_docUrl.getCanonical(), "0:", message));
        m_deployer.incrementWarningCount();
    }

    public void issueWarning(Pipeline.Taggable object, String message)
    {
        // A null object falls back to the untagged form, so callers may pass a missing tag.
        if (object == null)
        {
            issueWarning(message);
            return;
        }

        System.out.println(Translate.format("pp.ad.WarningWithTag", m_docUrl.getCanonical(), object.getTag(), object.getName(), message));
        m_deployer.incrementWarningCount();
    }

    /**
     * Each error is printed to standard output and adds one to the deployer's error count.
     */
    public void issueError(String message)
    {
        System.out.println(Translate.format("pp.ad.ErrorNoTag", m_docUrl.getCanonical(), "0:", message));
        m_deployer.incrementErrorCount();
    }

    public void issueError(Pipeline.Taggable object, String message)
    {
        if (object == null)
        {
            issueError(message);
            return;
        }

        System.out.println(Translate.format("pp.ad.ErrorWithTag", m_docUrl.getCanonical(), object.getTag(), object.getName(), message));
        m_deployer.incrementErrorCount();
    }

        private static void TRACE(String s)
    {
        System.out.println(s);
    }

    /**
     * Read once when the class loads; setting the TRACE system property afterwards has no effect.
     */
    private static boolean doTRACE = (System.getProperty("TRACE")!=null);

}
