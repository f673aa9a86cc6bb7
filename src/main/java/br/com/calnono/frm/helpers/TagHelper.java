package br.com.calnono.frm.helpers;

import br.com.calnono.frm.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.testng.xml.XmlSuite;

/**
 * Class to have common methods to get, split and configure tag filters.
 *
 */
public class TagHelper {

  /**
   * Custumized method to get the tags definition and configure according to the test needs.
   * 
   * @param suite TestNG <b>suite</b> from which the tags will be retrieved.
   * @return String with the tags definition.
   */
  public static String getTags(XmlSuite suite) {
    String tags = Constants.EMPTY_STRING;

    // Sources are checked in a fixed order: system property "tags", then "Tags", then suite
    // parameter "tags", then "Tags". A key that is present but empty falls through to the next
    // source. When none is set, the empty string is returned.
    if (System.getProperties().containsKey("tags")
        && !System.getProperty("tags").isEmpty()) {
      tags = System.getProperty("tags");
    } else if (System.getProperties().containsKey("Tags")
        && !System.getProperty("Tags").isEmpty()) {
      tags = System.getProperty("Tags");
    } else if (suite.getAllParameters().containsKey("tags")
        && !suite.getParameter("tags").isEmpty()) {
      tags = suite.getParameter("tags");
    } else if (suite.getAllParameters().containsKey("Tags")
        && !suite.getParameter("Tags").isEmpty()) {
      tags = suite.getParameter("Tags");
    }

    return tags;
  }

  /**
   * Transform a string with the tags format into a string array with the <b>AND blocks</b>.
   * 
   * @param tags String with the tags definition.
   * @return String array with the <b>AND blocks</b>.
   */
  public static String[] getANDBlocks(String tags) {
    List<String> values = new ArrayList<>();

    // Example: "@a@b, @c ,@a@b" gives ["@a@b", "@c"]. Entries are trimmed, a repeated entry is
    // kept once, and the order of first appearance is preserved.
    for (String entry : tags.split(",")) {
      if (!entry.trim().isEmpty() && !values.contains(entry.trim())) {
        values.add(entry.trim());
      }
    }

    return values.toArray(new String[0]);
  }

  /**
   * Transform a string with the tags format into a string array with the <b>OR blocks</b>.
   * 
   * @param tags String with the tags definition.
   * @return String array with the <b>OR blocks</b>.
   */
  public static String[] getORBlocks(String tags) {
    List<String> values = new ArrayList<>();

    // Splitting "@a@b" yields a leading empty entry, which is skipped, so the result is ["a",
    // "b"].
    for (String entry : tags.split("@")) {
      if (!entry.isEmpty() && !values.contains(entry.trim())) {
        values.add(entry.trim());
      }
    }

    return values.toArray(new String[0]);
  }
}
