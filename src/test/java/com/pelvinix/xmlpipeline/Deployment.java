package com.pelvinix.xmlpipeline;

import com.pelvinix.xmlpipeline.deployers.JavaDeployer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Runs the deployer as its README command does, then compiles and runs what it wrote.
 */
public class Deployment
{
  /**
   * Copies the files of a folder of the project, such as "example", into the target folder.
   */
  public static File copy(String folder, File target) throws IOException
  {
    // The folder is relative to the working directory and must exist, because listFiles gives null
    // otherwise. Subfolders are skipped. A file already in target is overwritten, so a later copy
    // into the same target replaces files of the same name.
    File[] files = new File(folder).listFiles();
    for (int i = 0; i < files.length; i++)
    {
      if (files[i].isFile())
      {
        Files.copy(files[i].toPath(), new File(target, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return target;
  }

  /**
   * Runs JavaDeployer.main with the README's system properties; returns what it printed.
   */
  public static String deploy(String[] args) throws Exception
  {
    // These properties stay set for the rest of the test JVM. Every deploy sets the same values.
    System.setProperty("StylusBinDir", new File("bin").getAbsolutePath());
    System.setProperty("DDXQ Home", ".");
    System.setProperty("DDXC Java Home", ".");
    System.setProperty("DDXC Net Home", ".");
    System.setProperty("Saxon Net Home", ".");
    return capture(args, null);
  }

  /**
   * Compiles every .java file under root and runs the main method of the class; returns what
   * the program printed.
   */
  public static String compileAndRun(File root, String className) throws Exception
  {
    return capture(new String[0], compile(root).loadClass(className));
  }

  /**
   * Compiles every .java file under root; returns a class loader for the compiled classes.
   */
  public static ClassLoader compile(File root) throws Exception
  {
    List args = new ArrayList();
    args.add("-nowarn");
    // The test class path lets the generated code see the runtime library and the deployer's
    // classes.
    args.add("-cp");
    args.add(System.getProperty("java.class.path"));
    args.add("-d");
    args.add(root.getPath());
    collect(root, args);
    // This returns null when only a JRE is present, so the tests need a JDK.
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    ByteArrayOutputStream messages = new ByteArrayOutputStream();
    // Output and errors go to one buffer, so a failed compile puts every message in the assertion.
    if (compiler.run(null, messages, messages, (String[]) args.toArray(new String[args.size()])) != 0)
    {
      throw new AssertionError(messages.toString());
    }
    // A new loader per call picks up freshly compiled classes of the same name. Delegating to this
    // class's loader makes types such as StopException and PipelineOperation the same classes the
    // tests catch and cast to.
    return new URLClassLoader(new URL[] { root.toURI().toURL() }, Deployment.class.getClassLoader());
  }

  private static void collect(File dir, List files)
  {
    File[] children = dir.listFiles();
    for (int i = 0; i < children.length; i++)
    {
      if (children[i].isDirectory())
      {
        collect(children[i], files);
      }
      else if (children[i].getName().endsWith(".java"))
      {
        files.add(children[i].getPath());
      }
    }
  }

  private static String capture(String[] args, Class program) throws Exception
  {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream printed = new PrintStream(bytes, true, "UTF-8");
    // Output and errors share one buffer in the order printed. Autoflush leaves nothing held back
    // in the PrintStream.
    System.setOut(printed);
    System.setErr(printed);
    try
    {
      if (program == null)
      {
        JavaDeployer.main(args);
      }
      else
      {
        program.getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { args });
      }
    }
    catch (InvocationTargetException e)
    {
      // The cause is unwrapped so callers catch the program's own exception, such as
      // StopException.
      throw (Exception) e.getCause();
    }
    finally
    {
      // The streams are restored even when the program throws, so later tests print normally.
      System.setOut(out);
      System.setErr(err);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  public static String read(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
