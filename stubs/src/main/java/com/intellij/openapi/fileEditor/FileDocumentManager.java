// Stand-in for the host IDE's file document manager; holds only what this project calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One document per file, made from its content on first request. */
public class FileDocumentManager {
  private static final FileDocumentManager ourInstance = new FileDocumentManager();
  private final Map<VirtualFile, Document> myDocuments = new ConcurrentHashMap<>();
  private final Map<Document, VirtualFile> myFiles = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() {
    return ourInstance;
  }

  public Document getDocument(VirtualFile file) {
    return myDocuments.computeIfAbsent(file, f -> {
      Document document = new DocumentImpl(f.getContent());
      myFiles.put(document, f);
      return document;
    });
  }

  public VirtualFile getFile(Document document) {
    return myFiles.get(document);
  }
}
