package com.ibm.wbm.crosscell;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.FileUtils;


/*
 * This is an ANT custom task. The given 2 paths (new version and old version) 
 * of the same deliverable will be checked for "build number" difference. If 
 * the "new build number" is greater than the "old build number", the result 
 * is 'newer'; if the "new build number" is less then the "old build number", 
 * the result is 'older'; otherwise the result is 'same'.
 *
 * The build number here is taken from the field "Implementation-Version" read
 * from the META-INF/MANIFEST.MF file in a jar file.
 *
 * Values starting with "BPM70" contain a build number such as
 * "20110331-1338". In the older format the build number portion looks like
 * "1354.07".
 */

public class CheckJarBuildNumber extends Task
{
  public static final String COPYRIGHT =
    "Copyright IBM Corporation 2011,2012";

  private static final String IMPL_VERSION = "Implementation-Version";

  private static final String BUILD_NUM_PATTERN_NEW =
    "(.+)(\\d{8}\\-\\d{4})(.+)$";

  private static final String BUILD_NUM_PATTERN_OLD =
    "(.+)(\\d{4}\\.\\d{2})(.+)$";

  private static final String BPM70_PREFIX = "BPM70";

  // directory (not including filename) containing the old version deliverable
  private String olddir;

  // directory (not including filename) containing the new version deliverable
  private String newdir;

  // jar filename to compare between the 2 dirs (same name in both)
  private String jarname;

  // the property to be set using the given name (use ant <property name=""> 
  // to retrieve the value after running the task)
  private String propertyToReturn;

  //---------------------------------------------------------------------------
  // The value to be returned is "newer", "older" or "same" (case sensitive).
  // The value will be lodged in the property specified at run time.
  /**
   * {@inheritDoc}
   */
  //---------------------------------------------------------------------------
  public void execute()
    throws BuildException
  {
    // Collects the names of every missing attribute so one error lists them all. For example, if
    // newdir and jarname are missing, this builds ", newdir, jarname", which becomes "newdir,
    // jarname".
    String missingAttributes = "";

    if (olddir == null) {
      missingAttributes = "olddir";
    } else {
      // Surrounding whitespace from the build file is dropped before the values are used as paths
      // or names.
      setOlddir(olddir.trim());
    }

    if (newdir == null) {
      missingAttributes += ", newdir";
    } else {
      setNewdir(newdir.trim());
    }

    if (jarname == null) {
      missingAttributes += ", jarname";
    } else {
      setJarname(jarname.trim());
    }

    if (propertyToReturn == null) {
      missingAttributes += ", propertyToReturn";
    } else {
      setPropertyToReturn(propertyToReturn.trim());
    }

    if (!missingAttributes.equals("")) {
      missingAttributes = missingAttributes.replaceFirst("^, ", "");
      throw new BuildException(
        "A value is required for these attributes of the CheckJarBuildNumber task: " +
          missingAttributes);
    }

    String oldBuildNum = getBuildNum(olddir, jarname);
    String newBuildNum = getBuildNum(newdir, jarname);
    log("new build number=" + newBuildNum + ", old build number=" +
      oldBuildNum, Project.MSG_INFO);

    // case #1: old=null
    // if (old=null and new=null) return same
    // if (old=null and new != null) return newer
    //
    // case #2: old != null
    // if (old != null and new=null) return older
    // if (old != null and old > new) return older
    // if (old != null and old = new) return same
    // if (old != null and old < new) return newer

    String result;

    // Null covers a missing jar, a missing Implementation-Version, or a value that matches neither
    // pattern; all count as "no build".
    if (oldBuildNum == null) {
      if (newBuildNum == null) {
        result = "same";
      } else {
        result = "newer";
      }
    } else {
      if (newBuildNum != null) {
        // Both sides are fixed-width "yyyyMMdd-HHmm" digit strings, so string order matches build
        // order. This is also why old-format numbers are first rewritten into that shape.
        int strcomp = newBuildNum.compareTo(oldBuildNum);
        if (strcomp == 0) {
          result = "same";
        } else if (strcomp > 0) {
          result = "newer";
        } else {
          // strcomp < 0
          result = "older";
        }
      } else {
        result = "older";
      }
    }

    getProject().setProperty(propertyToReturn, result);
  } // end of execute()

  public String getBuildNum(String dir, String jarFName)
  {
    String buildNum = null;
    JarFile jf = null;
    try {
      File jar = new File(dir, jarFName);
      // A missing jar is not an error; it yields null, so a jar present only in the new dir
      // reports "newer".
      if (!jar.exists()) {
        log("jar file [" + jar.getAbsolutePath() + "] does not exist",
          Project.MSG_INFO);
        return null;
      }

      log("Checking jar file [" + jar.getAbsolutePath() + "]",
        Project.MSG_INFO);

      jf = new JarFile(jar);

      Manifest manifest = jf.getManifest();
      // A jar without a manifest makes getManifest() return null, which fails here and is reported
      // through the BuildException below.
      Attributes attribs = manifest.getMainAttributes();
      log("attribute size=" + attribs.size(), Project.MSG_VERBOSE);

      String implVer = attribs.getValue(IMPL_VERSION);
      if (implVer == null) {
        log(IMPL_VERSION + " is null", Project.MSG_INFO);

      } else {
        log(IMPL_VERSION + "=" + implVer, Project.MSG_INFO);
        boolean newBldFormat;
        Pattern pattern;
        // Only the prefix picks the format; a value without it is parsed with the old pattern.
        if (implVer.startsWith(BPM70_PREFIX)) {
          pattern = Pattern.compile(BUILD_NUM_PATTERN_NEW);
          newBldFormat = true;
          log("using new format for build number", Project.MSG_VERBOSE);
        } else {
          pattern = Pattern.compile(BUILD_NUM_PATTERN_OLD);
          newBldFormat = false;
          log("using old format for build number", Project.MSG_VERBOSE);
        }
        Matcher m = pattern.matcher(implVer);
        log("match=" + m.matches(), Project.MSG_VERBOSE);

        // matches() needs the whole value to match, so at least one character must come before and
        // after the build number or the result is null. The greedy first group makes group 2 the
        // last build-number-shaped run.
        if (m.matches() && m.groupCount() > 2) {
          log("group count=" + m.groupCount(), Project.MSG_VERBOSE);
          log("bldnum1=" + m.group(1), Project.MSG_VERBOSE);
          log("bldnum2=" + m.group(2), Project.MSG_VERBOSE);
          log("bldnum3=" + m.group(3), Project.MSG_VERBOSE);

          // for new bpm70 format, just get the build number part (eg: "20110331-1345")
          if (newBldFormat) {
            buildNum = m.group(2);
          } else {
            // Convert an old format build number (eg. "1354.07") into the
            // new "yyyyMMdd-0000" form:
            // - first 2 digits ==> year within 20xx
            // - next 2 digits ==> month (value / 4.5 + 1) and day
            //   ((value % 4.5 + 1) * 5)
            String major = m.group(2).substring(0, 2);
            // Worked example: "1207.xx" gives major "12" and 7, so month is 7 / 4.5 = 1
            // (truncated) + 1 = 2 and day is (7 % 4.5 = 2 truncated, + 1) * 5 = 15, i.e.
            // "20120215-0000". The day is always one of 5, 10, 15, 20 or 25.
            int last2digits = Integer.parseInt(m.group(2).substring(2, 4));
            buildNum =
              String.format("20%s%02d%02d-0000",
                major,
                (int) (last2digits / 4.5) + 1,
                (((int) (last2digits % 4.5)) + 1) * 5);
          }
          log("build number=" + buildNum, Project.MSG_INFO);
        }
      }
      return buildNum;

    } catch (Exception ex) {
      // Any failure while reading the jar stops the build rather than giving a result.
      throw new BuildException(
        "Error in getBuildNum(), exception=" + ex);
    } finally {
      // Closed on every path, so a failure after the jar is opened does not leave it open.
      FileUtils.close(jf);
    }
  }

  /**
   * Set the folder containing the old deliverable to compare against.
   *
   * @param dirname The folder.
   */
  public void setOlddir(String dirname)
  {
    olddir = dirname;
  }

  /**
   * Set the folder containing the new deliverable to compare against.
   *
   * @param dirname The new folder name.
   */
  public void setNewdir(String dirname)
  {
    newdir = dirname;
  }

  /**
   * Set the name of the deliverable jar to check (must be the same for old and new).
   *
   * @param filename The jar name.
   */
  public void setJarname(String filename)
  {
    jarname = filename;
  }

  /**
   * Set the name of the property expected to be set using the result, ie.
   * "newer", "older" or "same".
   *
   * @param name The property name lodging the comparison result.
   */
  public void setPropertyToReturn(String name)
  {
    propertyToReturn = name;
  }

}
