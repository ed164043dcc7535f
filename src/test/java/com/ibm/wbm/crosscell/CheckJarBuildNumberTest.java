package com.ibm.wbm.crosscell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Runs the task as Ant does: a Project configured from a build file that <taskdef>s it, on jars
 * written here into temporary folders.
 */
public class CheckJarBuildNumberTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Job 1: the build file's task sets the named property to newer, older or same.
   */
  @Test
  public void comparesOneJarBetweenTwoFolders()
    throws Exception
  {
    assertEquals("newer", compare("BPM70 20110331-1338 x", "BPM70 20110401-0900 x"));
    assertEquals("older", compare("BPM70 20110401-0900 x", "BPM70 20110331-1338 x"));
    assertEquals("same", compare("BPM70 20110331-1338 x", "BPM70 20110331-1338 x"));
  }

  /**
   * Job 2: getBuildNum gives the yyyyMMdd-HHmm build number of one jar.
   */
  @Test
  public void getBuildNumReadsOneJar()
    throws Exception
  {
    File dir = tmp.newFolder();
    jar(dir, "a.jar", "BPM70 20110331-1338 x");
    assertEquals("20110331-1338", new CheckJarBuildNumber().getBuildNum(dir.getPath(), "a.jar"));
  }

  /**
   * An old-format dddd.dd number becomes yyyyMMdd-0000 and compares with a BPM70 one.
   */
  @Test
  public void oldFormatComparesWithBpm70()
    throws Exception
  {
    File dir = tmp.newFolder();
    jar(dir, "a.jar", "OLD 1207.05 x");
    assertEquals("20120215-0000", new CheckJarBuildNumber().getBuildNum(dir.getPath(), "a.jar"));
    assertEquals("newer", compare("OLD 1207.05 x", "BPM70 20120216-0000 x"));
    assertEquals("older", compare("OLD 1207.05 x", "BPM70 20120214-2359 x"));
  }

  /**
   * A missing jar, a manifest without Implementation-Version or a value that matches neither
   * pattern is no build, which is older than any build.
   */
  @Test
  public void noBuildCases()
    throws Exception
  {
    File dir = tmp.newFolder();
    CheckJarBuildNumber task = new CheckJarBuildNumber();
    assertNull(task.getBuildNum(dir.getPath(), "a.jar"));
    jar(dir, "a.jar", null);
    assertNull(task.getBuildNum(dir.getPath(), "a.jar"));
    // the BPM70 prefix picks the new pattern, which an old-format number does not match
    jar(dir, "a.jar", "BPM70 1207.05 x");
    assertNull(task.getBuildNum(dir.getPath(), "a.jar"));

    assertEquals("newer", compare(null, "BPM70 20110331-1338 x"));
    assertEquals("older", compare("BPM70 20110331-1338 x", null));
    assertEquals("same", compare(null, null));
  }

  /**
   * Every attribute left out is named in one message.
   */
  @Test
  public void missingAttributesAreAllNamed()
    throws Exception
  {
    try {
      run("olddir='" + tmp.newFolder() + "' jarname='a.jar'");
      fail("no BuildException");
    } catch (BuildException ex) {
      assertEquals(
        "A value is required for these attributes of the CheckJarBuildNumber task: newdir, " +
          "propertyToReturn", ex.getMessage());
    }
  }

  /**
   * A jar without a manifest fails the build.
   */
  @Test(expected = BuildException.class)
  public void jarWithoutManifestFails()
    throws Exception
  {
    File dir = tmp.newFolder();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "a.jar")))) {
      out.putNextEntry(new ZipEntry("a.txt"));
    }
    new CheckJarBuildNumber().getBuildNum(dir.getPath(), "a.jar");
  }

  // Writes a.jar with the given Implementation-Version into two new folders (none where a value is
  // null) and runs the task on them, with spaces around each attribute value.
  private String compare(String oldVersion, String newVersion)
    throws IOException
  {
    File olddir = tmp.newFolder();
    File newdir = tmp.newFolder();
    if (oldVersion != null) {
      jar(olddir, "a.jar", oldVersion);
    }
    if (newVersion != null) {
      jar(newdir, "a.jar", newVersion);
    }
    return run("olddir=' " + olddir + " ' newdir=' " + newdir +
      " ' jarname=' a.jar ' propertyToReturn=' result '");
  }

  // Writes a jar whose manifest holds the given Implementation-Version, or none where it is null.
  private void jar(File dir, String name, String implVersion)
    throws IOException
  {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (implVersion != null) {
      manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implVersion);
    }
    try (OutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, name)), manifest)) {
      // the manifest is the whole jar
    }
  }

  // Runs the task with the given attributes from a build file and returns the property "result".
  private String run(String attributes)
    throws IOException
  {
    File buildFile = tmp.newFile();
    try (FileWriter out = new FileWriter(buildFile)) {
      out.write("<project default='check'>" +
        "<taskdef name='checkjarbuildnumber' classname='" + CheckJarBuildNumber.class.getName() +
        "'/><target name='check'><checkjarbuildnumber " + attributes + "/></target></project>");
    }
    Project project = new Project();
    project.init();
    ProjectHelper.configureProject(project, buildFile);
    project.executeTarget("check");
    return project.getProperty("result");
  }
}
