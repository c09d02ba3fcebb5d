// Stand-in for the host editor's API: a semantic version.
package com.intellij.util.text;

public final class SemVer {
  private final String myRawVersion;
  private final int myMajor;
  private final int myMinor;
  private final int myPatch;

  public SemVer(String rawVersion, int major, int minor, int patch) {
    myRawVersion = rawVersion;
    myMajor = major;
    myMinor = minor;
    myPatch = patch;
  }

  /**
   * "3.4.19" or "3.4.19-beta.1" gives 3.4.19; null unless the text starts with three numbers.
   */
  public static SemVer parseFromText(String text) {
    String[] parts = text == null ? new String[0] : text.split("[.\\-+]");
    try {
      return parts.length < 3 ? null : new SemVer(text, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Ignores any pre-release suffix, so 3.4.19-beta.1 counts as equal to 3.4.19, whereas the
   * editor's SemVer ranks a pre-release below its release.
   */
  public boolean isGreaterOrEqualThan(SemVer other) {
    int major = Integer.compare(myMajor, other.myMajor);
    int minor = Integer.compare(myMinor, other.myMinor);
    return (major != 0 ? major : minor != 0 ? minor : Integer.compare(myPatch, other.myPatch)) >= 0;
  }

  @Override
  public String toString() {
    return myRawVersion;
  }
}
