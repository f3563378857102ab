/*
 * Deploys faulty pipeline documents to Java and checks the deployer's returned log line by line,
 * and whether the class file was written. A missing stylesheet is an error and no class is
 * written. A name shared by two nodes gives one warning per node, and the class is still written.
 */
package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Harmless mistakes in a pipeline document report themselves when it is deployed.
 */
public class DeployErrorsTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * Writes the text as UTF-8 into the temporary root and returns the file.
   */
  private File write(String name, String content) throws Exception
  {
    File file = new File(m_tmp.getRoot(), name);
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file;
  }

  @Test
  public void xsltNodeWithoutStylesheetIsAnErrorAndNothingIsWritten() throws Exception
  {
    String example = Deployment.read(new File("example/example.pipeline"));
    // Dropping the .xsl file property from the example leaves its XSLT node, Transform, without a
    // stylesheet; the example is read from the example folder of the working directory.
    File pipeline = write("noxsl.pipeline", example.replace("<property name=\".xsl file\" value=\"example.xsl\"/>", ""));
    File root = m_tmp.newFolder("out");
    String log = Deployment.deploy(new String[] { "-pipeline", pipeline.getPath(), "-class", "NoXsl", "-root", root.getPath() });
    // Each log line holds the pipeline path, 1, the node name, the severity and the message,
    // separated by colons.
    assertEquals(pipeline.getPath() + ":1: Transform: error: You must specify the filename for the xslt file", log.trim());
    assertFalse(new File(root, "NoXsl.java").exists());
  }

  @Test
  public void twoNodesWithOneNameAreBothWarnedAbout() throws Exception
  {
    // Each %s takes the node's ID, so the two nodes read and write distinct files and only the
    // shared Name clashes.
    String node = "<node ID=\"%s\" Operation=\"XSLT\" Name=\"Same\"><properties><property name=\".xsl file\" value=\"a.xsl\"/></properties>"
      + "<input_port ID=\"1\" name=\"Input\" function=\"input\"><properties><property name=\"Default Value\" value=\"in%s.xml\" isURL=\"true\"/></properties></input_port>"
      + "<output_port ID=\"2\" name=\"Output\"><properties><property name=\"Copy to URL\" value=\"out%s.xml\"/></properties></output_port></node>";
    File pipeline = write("dup.pipeline", "<pipeline>" + String.format(node, "1", "1", "1") + String.format(node, "2", "2", "2") + "</pipeline>");
    File root = m_tmp.newFolder("out");
    String log = Deployment.deploy(new String[] { "-pipeline", pipeline.getPath(), "-class", "Dup", "-root", root.getPath() });
    String[] lines = log.trim().split("\n");
    assertEquals(2, lines.length);
    assertTrue(lines[0], lines[0].endsWith(":1: Same: warning: Another node in the pipeline has the same name as this node."));
    assertTrue(lines[1], lines[1].endsWith(":2: Same: warning: Another node in the pipeline has the same name as this node."));
    // The warnings do not stop generation, so Dup.java is still written.
    assertTrue(new File(root, "Dup.java").exists());
  }
}
