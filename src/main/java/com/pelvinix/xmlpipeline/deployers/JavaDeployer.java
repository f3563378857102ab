package com.pelvinix.xmlpipeline.deployers;

import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.utilities.Identifiers;
import com.pelvinix.xmlpipeline.AbstractDeployer;
import com.pelvinix.xmlpipeline.Deployer;
import com.pelvinix.xmlpipeline.DeployerException;
import com.pelvinix.xmlpipeline.DeployerProperty;
import com.pelvinix.xmlpipeline.DialogProperty;
import com.pelvinix.xmlpipeline.Pipeline;
import com.pelvinix.xmlpipeline.ValidateResult;
import com.pelvinix.xmlpipeline.deployers.inline.TargetLanguage;
import com.pelvinix.xmlpipeline.runtime.Processors;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
* A deployer that generates Java beans.
**/
public class JavaDeployer extends AbstractDeployer {
  //
  // dialog properties
  protected DialogProperty[] m_props;
  protected DialogProperty m_rootProperty;
  protected DialogProperty m_packageProperty;
  protected DialogProperty m_classProperty;
  protected DialogProperty m_inlineProperty;
  protected DialogProperty m_addProperty;
  protected DialogProperty m_openProperty;
  protected DialogProperty m_execLogProperty;
  protected DialogProperty m_createMainProperty;
  //
  // fully qualified directory in which to place generated files
  protected String m_packageDir = null;
  //
  // fully qualifed file path of generated file
  protected String m_filePath = null;

  private Set m_jarSet = new LinkedHashSet();
  //
  // various lists of nested classes
  // m_classCodeMap contains IDs of already generated classes
  // m_classGenMap contains all IDs along with their ClassGen objects
  // m_classUrlMap get you from URLs to IDs
  private Map m_classCodeMap = new LinkedHashMap();
  private Map m_classGenMap = new LinkedHashMap();
  private Map m_classUrlMap = new HashMap();
  // set of used class names
  private VariableNameSet m_classNameSet = new VariableNameSet();
  //
  // object to control writing the different parts of the generated file
  private WriterController m_writerController = new WriterController();

  private String m_templateRoot;
  //
  // URL of the pipeline document
  private StUrl m_documentUrl;
  private Pipeline m_pipeline;
  //
  // TargetLanguage object
  protected TargetLanguage m_targetLanguage;

  //
  // IDs of the dialog properties
  //
  static final int ROOT_ID = 0;
  static final int PACKAGE_ID = 1;
  static final int CLASS_ID = 2;
  static final int EXEC_LOG_ID = 3;
  static final int ADD_ID = 4;
  static final int INLINE_ID = 5;
  static final int PROJ_NAME_ID = 6;
  static final int OPEN_ID = 7;
  static final int MAIN_ID = 8;
  static final int CREATE_VS_ID = 9;
  static final int EMBED_XQ_ID = 10;

  /**
  * Constructor.
  **/
  public JavaDeployer() {
    // init() is protected and called from the constructor, so a subclass override runs before the
    // subclass's own field initializers have been applied.
    init();
  }

  protected void init() {
    if(doTRACE) TRACE("Java Deployer <init>");

  // some basic init
    setProperty("DeployerDescription", Translate.format("pp.jd.Description"));
    setProperty("DialogLabel", Translate.format("pp.jd.DialogLabel"));
    m_targetLanguage = new TargetLanguage.Java();
  }
    
  public DialogProperty[] buildDialogProperties() {
    m_props = buildDialogProperties(this);
    // The indexes rely on buildDialogProperties(Deployer) returning the properties in ID order, so
    // each array slot matches the constant with the same value.
    m_rootProperty = m_props[ROOT_ID];
    m_packageProperty = m_props[PACKAGE_ID];
    m_classProperty = m_props[CLASS_ID];
    m_inlineProperty = m_props[INLINE_ID];
    m_addProperty = m_props[ADD_ID];
    m_execLogProperty = m_props[EXEC_LOG_ID];
    m_createMainProperty = m_props[MAIN_ID];
    m_openProperty = m_props[OPEN_ID];

    return m_props;
  }

  /**
  * @return an array of DialogProperty objects describing the properties of the
  * dialog.  This method is protected so that subclasses can use it.
  **/
  protected DialogProperty[] buildDialogProperties(Deployer deployer) {
    String defaultClass = "";
    String baseURI = "";

  // compute default class name
    String docName = (String) deployer.getProperty("PipelineDocumentName");
    if(docName != null) {
      File docFile = new File(docName);
      defaultClass = docFile.getName();
      int idx = defaultClass.lastIndexOf('.');
      // Only a dot after the first character counts as an extension, so ".pipeline" stays whole
      // while "orders.xml" becomes "orders".
      if(idx > 0) defaultClass = defaultClass.substring(0, idx);
      baseURI = docFile.getParent();
      // File.getParent() returns null for a bare file name, and an empty string is kept instead so
      // the base URI is never null.
      if(baseURI == null) baseURI = "";
    }

    // The order of this array must match the *_ID constants, because callers index the result by
    // those IDs.
    return new DialogProperty[] {
      new DialogProp(
          Translate.format("pp.jd.LabelTarget"),
          ".",
          DeployerProperty.TYPE_DIRECTORY, null,
          ROOT_ID, Translate.format("pp.jd.HelpTarget"), this
          ),

      new DialogProp(
          Translate.format("pp.jd.LabelPackage"),
          "",
          DeployerProperty.TYPE_STRING, null,
          PACKAGE_ID, Translate.format("pp.jd.HelpPackage"), this
          ),

      new DialogProp(
          Translate.format("pp.jd.LabelClass"),
          defaultClass,
          DeployerProperty.TYPE_STRING, null,
          CLASS_ID, Translate.format("pp.jd.HelpClass"), this
          ),

      new DialogProp(
          Translate.format("pp.jd.LabelLogDest"),
          "System.out",
          DeployerProperty.TYPE_CHOICE, new String[]{"System.out", "System.err", Translate.format("pp.rm.Quiet")},
          EXEC_LOG_ID, Translate.format("pp.jd.HelpLogDest"), this
          ),

      new DialogProp(
          Translate.format("pp.jd.LabelAddToProj"),
          "Yes",
          DeployerProperty.TYPE_BOOLEAN, null,
          ADD_ID, Translate.format("pp.jd.HelpAddToProj"), this
          ),

      new DialogProp(
          Translate.format("pp.id.InlineCode"),
          "Yes",
          DeployerProperty.TYPE_BOOLEAN, null,
          INLINE_ID, Translate.format("pp.id.HelpInlineCode"), this
          ),

      new DialogProp(
          Translate.msgd("VS Project name"),
          defaultClass,
          DeployerProperty.TYPE_STRING, null,
          PROJ_NAME_ID, Translate.msgd("project name help"), this
          ),
      new DialogProp(
          Translate.format("pp.csd.LabelOpen"),
          "Yes",
          DeployerProperty.TYPE_BOOLEAN, null,
          OPEN_ID, Translate.format("pp.csd.HelpOpen"), this
          ),
      new DialogProp(
          Translate.format("pp.csd.LabelMain"),
          "Yes",
          DeployerProperty.TYPE_BOOLEAN, null,
          MAIN_ID, Translate.format("pp.csd.HelpMain"), this
          ),

      new DialogProp(
          Translate.msgd("Create VS Project"),
          "Yes",
          DeployerProperty.TYPE_BOOLEAN, null,
          CREATE_VS_ID, Translate.format("Create a Visual Studio 2005 project file"), this
          ),

      new DialogProp(
          Translate.msgd("Embed XQuery"),
          "Yes",
          DeployerProperty.TYPE_BOOLEAN, null,
          EMBED_XQ_ID, Translate.format("Embed XQuery source in the program"), this
          ),
    };
  }

  public Set getJarSet() {
    return m_jarSet;
  }

  public void setJarSet(Set jarSet) {
    m_jarSet = jarSet;
  }

  /**
  * Generates the Java bean.
  * @exception DeployerException if an error occurs.
  **/
  public void deploy() throws DeployerException {
    if(doTRACE) TRACE("Java Deployer .deploy()");

  // report progress in batch mode
    String batchMessage = (String) getProperty("ProgressMessagePrefix");
    if(batchMessage != null) {
      System.out.print(batchMessage);
      System.out.print(" ");
      System.out.println(getProperty("PipelineDocumentName"));
    }

  // get URL from document name
    m_documentUrl = StUrl.newInstance((String) getProperty("PipelineDocumentName"));

    if(m_documentUrl == null) throw new DeployerException(Translate.format("pp.jd.PropNotSet1"));

  // resolve root
    StUrl rootStUrl = StUrl.newInstance(m_rootProperty.getValue(), m_documentUrl);
    String resolvedRoot = rootStUrl.getLocalFilePath();
    if(resolvedRoot == null) throw new RuntimeException(Translate.format("pp.jd.NoRoot", rootStUrl.toString()));

  // fix path to works in a classpath (only applicable for java)
    if(isTargetLanguageJava()) {
      // Backslashes become forward slashes so the root works as a classpath entry, and a trailing
      // slash marks it as a directory, e.g. "C:\out" is added as "C:/out/".
      resolvedRoot = resolvedRoot.replace('\\', '/');  // for classpaths
      if(resolvedRoot.endsWith("/")) m_jarSet.add(resolvedRoot);
      else m_jarSet.add(resolvedRoot + "/");
    }

  // processor jar
      m_jarSet.add(Processors.getJars(Processors.CONVERTER_PROCESSOR, -1,
        getDDXQRootDir(), getDDXCJavaRootDir(), getDDXCNetRootDir(), getStylusBinDir(), getSaxonNetBinDir(), isTargetLanguageJava())[0]);

  // default package dir
    if(m_packageDir == null) m_packageDir = resolvedRoot;

  // create the package directory if needed
    File dirFile = new File(m_packageDir);
    if(!dirFile.exists() && !dirFile.mkdirs())
      throw new RuntimeException(Translate.format("pp.jd.CantCreate", m_packageDir));

  // default file name
    if(m_filePath == null) m_filePath = buildFilePath();

    // The stylus bin directory is expected to end with a separator, as main() ensures by appending
    // one.
    m_templateRoot = getStylusBinDir() + "Plugins/templates/";
    // generate class for target pipeline
    m_classNameSet.add(m_classProperty.getValue());
    // A null code entry is saved under the outer class name so that hasSubclassCode() treats it as
    // already generated and never builds it again as an inner class.
    saveSubclassCode(m_classProperty.getValue(), null);

    ClassGen classgen = new ClassGen(
        this,
        m_documentUrl,
        // no relative URL for the outer class
        null,
        m_templateRoot + "JavaClassTemplate.java",
        m_packageProperty.getValue(),
        m_classProperty.getValue(),
        "public",
        m_createMainProperty.getValue(),
        m_props[EXEC_LOG_ID].getValue(),
        true,
        null,
        m_writerController,
        m_targetLanguage
        );

    // note that need to load pipeline before building class code
    m_pipeline = classgen.getPipeline();

    // The steps short-circuit in order, so the Java file is only written when loading, class
    // building and the processor check all succeed with no errors reported.
    if(classgen.loadPipeline(null) &&
      classgen.buildClass(null) &&
      checkValidProcessors() &&
      getErrorCount() == 0 &&
      classgen.buildJavaFile(m_templateRoot + "JavaDeployerTemplate.java", m_filePath)
    ) {
      if(m_addProperty.getValue().equalsIgnoreCase("Yes")) {
        setProperty("AddURLToProjectArray", new String[] { m_filePath });
        setProperty("ProjectHierarchyArray", new String[] { m_packageProperty.getValue() });
      }
      // classpaths
      String[] jarArray = new String[m_jarSet.size()];
      Iterator iter = m_jarSet.iterator();
      for(int i = 0; i < jarArray.length; i++) jarArray[i] = (String) iter.next();
      setProperty("ClasspathArray", jarArray);
      if(m_openProperty.getValue().equalsIgnoreCase("Yes"))
        setProperty("OpenURLArray", new String[] { m_filePath });
    }

    // The counts are published whether or not generation succeeded.
    setProperty("ErrorCount", String.valueOf(getErrorCount()));
    setProperty("WarningCount", String.valueOf(getWarningCount()));
  }

  /**
  * @return true if inline code is generated.
  **/
  public boolean doGenerateInlineCode() {
    return "Yes".equalsIgnoreCase(m_inlineProperty.getValue());
  }

  /**
  * @return true if XQuery source code should be embedded into the generated application
  **/
  public boolean doEmbedXQuery() {
    return "Yes".equalsIgnoreCase(m_props[EMBED_XQ_ID].getValue());
  }

  private boolean checkValidProcessors() {
    // A pipeline whose XSLT processor code is 18 is rejected with an error for this deployer.
    if(m_pipeline.getProcessorCode("XSLT") == Processors.STYLUS_STUDIO_PROCESSOR) {
      issueError(Translate.format("pp.jd.NotSupported"));
      return false;
    }

    return true;
  }

  /**
  * Checks to see if an inner class is needed.   If needed, builds the class but
  * does not save it yet.
  */
  public boolean generateInnerClass(Pipeline.Taggable taggable, StUrl nestedUrl, String className,
    String relativeUrl
    ) {
  // nothing to do if the class code is already saved
    if(hasSubclassCode(className)) return true;

  // load pipeline
    ClassGen classGenerator = loadInnerClass(taggable, nestedUrl, className, relativeUrl);

  // build the class code
    return classGenerator.buildClass(taggable);
  }

  /**
  * Returns the class generator for an inner class, creating it and loading its
  * pipeline if needed.
  */
  public ClassGen loadInnerClass(Pipeline.Taggable taggable, StUrl nestedUrl, String className,
    String relativeUrl
    ) {
    // Generators are cached by class name, so a nested pipeline is loaded only once however often
    // it is referenced.
    ClassGen classGenerator = (ClassGen) m_classGenMap.get(className);

  // if class not generated
    if(classGenerator == null) {
      classGenerator = new ClassGen(
          this,
          nestedUrl,
          relativeUrl,
          m_templateRoot + "JavaClassTemplate.java",
          m_packageProperty.getValue(),
          className,
          "public",
          "No",
          m_props[EXEC_LOG_ID].getValue(),
          false,
          m_pipeline,
          m_writerController,
          m_targetLanguage
          );

      // Nested generators receive the outer pipeline and never create a main method.
      classGenerator.loadPipeline(taggable);
      m_classGenMap.put(className, classGenerator);
    }

    return classGenerator;
  }

  /**
  * returns unique class name
  **/
  public String getNestedClassName(String url) {
    // The same URL always maps to the same class name, so repeated references share one nested
    // class.
    String className = (String) m_classUrlMap.get(url);

    if(className == null) {
    // get URL name
      int startLoc = url.lastIndexOf('/') + 1;
      // Both kinds of separator are considered, so the name starts after whichever comes last; a
      // dot that falls before that point is ignored and the rest of the string is used.
      startLoc = Math.max(startLoc, url.lastIndexOf('\\') + 1);
      int endLoc = url.lastIndexOf('.');
      // For example, "dir/sub.d/file" gives "file", and "a/orders.xml" gives "orders".
      if(endLoc < startLoc) endLoc = url.length();

    // make a nice name out of the URL, based on the path and filename
      className = m_classNameSet.getUniqueName(
        Identifiers.makeNiceClassName(
          Identifiers.makeValidIdentifier(url.substring(startLoc, endLoc))
          )
        );

    // remember it
      m_classUrlMap.put(url, className);
    }

    return className;
  }

  /**
  * add prefix to nested class names
  */
  public String composeNestedClassName(String clsName) {
    // Nested classes are qualified by the outer class name, e.g. "Main.Orders".
    return m_classProperty.getValue() + "." + clsName;
  }

  public void saveSubclassCode(String className, String nestedClass) {
    m_classCodeMap.put(className, nestedClass);
  }

  /**
  * @return an Iterator over all the the inner class code that has been generated.
  */
  public Iterator getSubclassCodeIterator() {
    // Code comes back in the order the classes were saved, starting with the null entry for the
    // outer class.
    return m_classCodeMap.values().iterator();
  }

  /**
  * @return <code>true</code> if the class that corresponds to the specified target already exists.
  * This method checks to see if the class has "been generated" (in deployer lingo, this means that
  * the subclass code is saved).
  */
  public boolean hasSubclassCode(String className) {
    return m_classCodeMap.containsKey(className);
  }

  /**
  * Generates absolute path of package directory.
  **/
  protected String buildPackageDir(String resolvedRoot) {
  // use package name to derive dir path
    String temp = m_packageProperty.getValue().replace('.', File.separatorChar);

    if(temp.length() <= 0) temp = resolvedRoot;
    else {
      if(resolvedRoot.endsWith(File.separator)) temp = resolvedRoot + temp;
      else temp = resolvedRoot + File.separatorChar + temp;
    }

    return temp;
  }

  //
  // overridden by subclasses
  //
  protected String getSuffix() { return ".java"; }
  public boolean isTargetLanguageJava() { return true; }
  public String getLogDestination() {
    String val = m_execLogProperty.getValue();

    if(val.equals("Console.Out") || val.equals("System.out") || val.equals("stdout"))
      return "System.out.println";
    if(val.equals("Console.Error") || val.equals("System.err") || val.equals("stderr"))
      return "System.err.println";

    return null;
  }

  protected String getBadPackageMsg(String value) {
    return Translate.format("pp.jd.BadPackage", value);
  }

  /**
  * Performs global dialog validations
  **/
  protected void doGlobalDialogValidations() {
    ValidateResult tempResult = new ValidateResult();

  // root
    StUrl rootUrl = StUrl.newInstance(m_rootProperty.getValue(), (String) getProperty("PipelineDocumentName"));
    String resolvedRoot = rootUrl.getLocalFilePath();
    if(resolvedRoot == null) {  // not a local URI
      m_validateResult.set(ValidateResult.STATUS_ERROR, Translate.format("pp.jd.NotDirectory1", rootUrl.getCanonical()));
      return;
    }

  // don't forget to compute package dir and file path, it is needed by deploy
    m_packageDir = buildPackageDir(resolvedRoot);
    m_filePath = buildFilePath();

  // package (no validation - done in DialogProp)
  // class name  (no validation - done in DialogProp)

  // log destination (no validation - done in DialogProp)

  // check file
    File fileFile = new File(m_filePath);
    // Each check returns early, so only the first error or warning found is reported.
    if(fileFile.exists() && !fileFile.isFile()) {
      m_validateResult.set(ValidateResult.STATUS_ERROR, Translate.format("pp.jd.NotFile", cleanName(fileFile)));
      return;
    }

    if(fileFile.exists() && fileFile.isFile()) {
      tempResult.set(ValidateResult.STATUS_WARNING, Translate.format("pp.jd.OverWrite", cleanName(fileFile)));
      m_validateResult.pickWorse(tempResult);
      return;
    }

  // check directory
    File dirFile = new File(m_packageDir);

  // warn that the directory will be created
    if(!dirFile.exists()) {
      tempResult.set(ValidateResult.STATUS_WARNING, Translate.format("pp.jd.WillCreate", cleanName(dirFile)));
      m_validateResult.pickWorse(tempResult);
      return;
    }

  // if directory exists is it a directory?
    if(!dirFile.isDirectory()) {
      m_validateResult.set(ValidateResult.STATUS_ERROR, Translate.format("pp.jd.NotDirectory2", cleanName(dirFile)));
      return;
    }
  }

  /**
  * @return the absolute path of the file representing the generated class
  **/
  public String buildFilePath() {
    // The path is built with the platform's separator, e.g. "/out/a/b/Main.java".
    if(m_packageDir.endsWith(File.separator)) return m_packageDir + m_classProperty.getValue() + getSuffix();
    else return m_packageDir + File.separatorChar + m_classProperty.getValue() + getSuffix();
  }

  private static String cleanName(File file) {
    try {
      return file.getCanonicalPath();
    }
    catch(IOException e) {
      return file.getPath();
    }
  }

  /**
  * Macro helper to make URL of strings.
  * Assumes that value passed is the correct local filesystem URI.
  **/
  public static String makeUrlArg(String arg) {
    if(arg == null) return "null";
    else return "\"" + arg.replace('\\', '/').replaceAll(" ", "%20") + "\"";
  }

  /**
  * Macro helper to make template strings substitutable.  Must match template
  */
  public static String makeStringArg(String arg) {
    if(arg == null) return "null";
    else {
      // Backslashes must be escaped first, otherwise the backslashes inserted by the later
      // replacements would be doubled.
      arg = templateReplace(arg, "\\", "\\\\");
      arg = templateReplace(arg, "\t", "\\t");
      // The two-character line endings are replaced before a lone "\n", so each pair turns into a
      // single "\n" escape.
      arg = templateReplace(arg, "\r\n", "\\n");
      arg = templateReplace(arg, "\n\r", "\\n");
      arg = templateReplace(arg, "\n", "\\n");
      return "\"" + templateReplace(arg, "\"", "\\\"") + "\"";
    }
  }

  public static String templateReplace(String template, String oldStr, String newStr) {
  // continue searching after each inserted replacement
    for(int i = template.indexOf(oldStr); i >= 0; i = template.indexOf(oldStr, i + newStr.length())) {
      template = template.substring(0, i) + newStr + template.substring(i + oldStr.length());
    }

    return template;
  }

//
// DIALOG PROPERTY INNERCLASSES ///////////////////////////////////////
//
  static public class DialogProp extends DialogProperty {
    protected JavaDeployer m_deployer;

    public DialogProp(String name, String defaultValue, int type, String[] choices, int id, String help, JavaDeployer deployer) {
      super(name, defaultValue, type, choices, id, help);
      m_deployer = deployer;
    }

    /**
    * Validates a specific property.
    */
    public void validate() {
      switch(m_id) {
        case ROOT_ID:
          if(m_value != null) m_value = m_value.trim();
          // Trimming comes first, so a root made only of blanks is reported as missing.
          if(m_value == null || m_value.length() == 0) {
            m_validateResult.set(ValidateResult.STATUS_ERROR, Translate.format("pp.jd.NoRoot2"));
            return;
          }

          m_value.replace('/', '\\');
          break;
  
        case PACKAGE_ID:
        // fix incorrect user input
          if(m_value != null) m_value = m_value.trim();
          if(m_value != null && m_value.length() > 0) {
            if(m_value.indexOf('/') >= 0) m_value = m_value.replace('/', '.');
            if(m_value.indexOf('\\') >= 0) m_value = m_value.replace('\\', '.');
            // A single trailing dot is dropped, but a value ending in ".." is left for the
            // package-name check to reject.
            if(m_value.length() > 1 && m_value.endsWith(".") && !m_value.endsWith(".."))
              m_value = m_value.substring(0, m_value.length() - 1);

            if(!Identifiers.isValidPackageName(m_value)) {
              m_validateResult.set(ValidateResult.STATUS_ERROR, m_deployer.getBadPackageMsg(m_value));
              return;
            }
          }
          break;
  
        case CLASS_ID:
        // fix incorrect user input
          if(m_value != null) m_value = m_value.trim();
          if(m_value == null || m_value.length() == 0) {
            m_validateResult.set(ValidateResult.STATUS_ERROR, Translate.format("pp.jd.NoClassName"));
            return;
          }

          if(!Identifiers.isValidIdentifier(m_value)) {
            m_validateResult.set(ValidateResult.STATUS_ERROR, Translate.format("pp.jd.BadClassName", m_value));
            return;
          }
          break;

        case EXEC_LOG_ID:
        case ADD_ID:
        case INLINE_ID:
        case OPEN_ID:
        case MAIN_ID:
        case CREATE_VS_ID:
        case PROJ_NAME_ID:
        case EMBED_XQ_ID:
          break;

        default:
          // An unknown ID indicates an internal inconsistency rather than bad user input.
          throw new IllegalArgumentException(Translate.format("pp.jd.InternalErr1", Integer.toString(m_id)));
      }

      // Reaching this point means the property passed, so any earlier error is cleared.
      m_validateResult.reset();
    }
  }

//
// static
//

  // debugging stuff
  private static void TRACE(String s) { System.out.println(s); }
  private static boolean doTRACE = System.getProperty("TRACE") != null;

  public static void main(String[] args) throws DeployerException {
    Properties parms = getParms(args);
    JavaDeployer d;
    DialogProperty[] props;

    if(parms.getProperty("language", "java").equalsIgnoreCase("java")) {
		  // The inline, add-to-project and open settings are only applied for Java; any other
		  // language builds a CSharpDeployer.
		  d = new JavaDeployer();
		  d.setProperty("PipelineDocumentName", parms.getProperty("pipeline"));
		  props = d.getDialogProperties();
    // don't add the generated file to the project
		  d.setDialogPropertyValue(props[ADD_ID], "No");
		  d.setDialogPropertyValue(props[INLINE_ID], parms.getProperty("inline", "Yes"));
    }
    else {
		  d = new CSharpDeployer();
		  d.setProperty("PipelineDocumentName", parms.getProperty("pipeline"));
		  props = d.getDialogProperties();
    }

  // install path
    String bindir = System.getProperty("StylusBinDir");

    // A trailing backslash is appended because template paths are joined directly onto this
    // directory.
    if(!bindir.endsWith("\\")) bindir += "\\";
    d.setProperty("StylusBinDir", bindir);
    d.setProperty("DDXQ Home", System.getProperty("DDXQ Home"));
    d.setProperty("DDXC Java Home", System.getProperty("DDXC Java Home"));
    d.setProperty("DDXC Net Home", System.getProperty("DDXC Net Home"));
    d.setProperty("Saxon Net Home", System.getProperty("Saxon Net Home"));
    d.setDialogPropertyValue(props[ROOT_ID], parms.getProperty("root", "."));
    d.setDialogPropertyValue(props[PACKAGE_ID], parms.getProperty("package", ""));
    // No default is given, so a missing -class argument reaches validation as null and is reported
    // as having no class name.
    d.setDialogPropertyValue(props[CLASS_ID], parms.getProperty("class"));
    d.setDialogPropertyValue(props[EXEC_LOG_ID], parms.getProperty("log", "System.out"));
    d.setDialogPropertyValue(props[EMBED_XQ_ID], parms.getProperty("embed", "No"));
    d.validateAllDialogProperties();
    d.deploy();
    d.close();
  }

  private static Properties getParms(String[] args) {
    Properties props = new Properties();

    // Arguments are read as pairs, e.g. "-root out" stores root=out, and keys are lowercased; a
    // final unpaired argument is ignored.
    for(int i = 0; i < args.length - 1; i++) {
      if(args[i].startsWith("-")) args[i] = args[i].substring(1);

      // Every argument is paired with the next one, so values are also read as keys and a later
      // key replaces an earlier one.
      props.put(args[i].toLowerCase(), args[i + 1]);
    }

    return props;
  }
}
