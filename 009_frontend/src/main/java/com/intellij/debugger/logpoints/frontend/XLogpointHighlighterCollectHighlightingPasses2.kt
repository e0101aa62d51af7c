package com.intellij.debugger.logpoints.frontend

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.psi.PsiDocumentManager

/**
 * Commits pending edits so the PSI matches the editor text.
 */
private suspend fun commitEditorDocument(documentManager: PsiDocumentManager, editor: EditorEx) {
  documentManager.commitDocument(editor.document)
}
