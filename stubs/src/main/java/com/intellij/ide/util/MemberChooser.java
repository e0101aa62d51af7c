// Stand-in for the host IDE's member chooser dialog; holds only what this project calls.
package com.intellij.ide.util;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.openapi.project.Project;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/** Lists the members, all selected; with no screen to show the list on, that selection is taken. */
public class MemberChooser<T extends ClassMember> {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  private final T[] elements;
  private final JList<String> list = new JList<>();
  private String title;
  private List<T> selectedElements;
  private int exitCode = OK_EXIT_CODE;

  public MemberChooser(T[] elements, boolean allowEmptySelection, boolean allowMultiSelection, Project project) {
    this.elements = elements;
    selectedElements = Arrays.asList(elements);
  }

  /** The members here carry no Javadoc to copy. */
  public void setCopyJavadocVisible(boolean visible) {
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSize(int width, int height) {
    list.setPreferredSize(new Dimension(width, height));
  }

  public void show() {
    if (GraphicsEnvironment.isHeadless()) return;
    final String[] texts = new String[elements.length];
    for (int i = 0; i < elements.length; i++) texts[i] = elements[i].getText();
    list.setListData(texts);
    list.setSelectionInterval(0, elements.length - 1);
    exitCode = JOptionPane.showConfirmDialog(null, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION)
        == JOptionPane.OK_OPTION ? OK_EXIT_CODE : CANCEL_EXIT_CODE;
    selectedElements = new ArrayList<>();
    for (int index : list.getSelectedIndices()) selectedElements.add(elements[index]);
  }

  public int getExitCode() {
    return exitCode;
  }

  public List<T> getSelectedElements() {
    return selectedElements;
  }
}
