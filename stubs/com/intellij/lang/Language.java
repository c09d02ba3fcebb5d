// Stand-in for the host editor's API: a file's language; here its ID is the file's extension in upper case.
package com.intellij.lang;

public class Language {
  private final String myID;

  public Language(String id) {
    myID = id;
  }

  public String getID() {
    return myID;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Language && ((Language)o).myID.equals(myID);
  }

  @Override
  public int hashCode() {
    return myID.hashCode();
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }
}
