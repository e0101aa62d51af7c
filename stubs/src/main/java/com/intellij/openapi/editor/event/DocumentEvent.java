// Stand-in for the host IDE's document event; holds only what this project calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

/**
 * This class is concrete with a public constructor here, whereas the platform's class is abstract.
 */
public class DocumentEvent {
  private final Document myDocument;
  private final int myOffset;
  private final CharSequence myOldFragment;
  private final CharSequence myNewFragment;

  public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment) {
    myDocument = document;
    myOffset = offset;
    myOldFragment = oldFragment;
    myNewFragment = newFragment;
  }

  public Document getDocument() {
    return myDocument;
  }

  public int getOffset() {
    return myOffset;
  }

  public CharSequence getOldFragment() {
    return myOldFragment;
  }

  public CharSequence getNewFragment() {
    return myNewFragment;
  }
}
