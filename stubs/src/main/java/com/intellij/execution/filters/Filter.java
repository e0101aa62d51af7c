// Stand-in for the host IDE's console filter; holds only what this project calls.
package com.intellij.execution.filters;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.util.List;

public interface Filter {
  Filter[] EMPTY_ARRAY = new Filter[0];

  Result applyFilter(String line, int entireLength);

  class ResultItem {
    private final int myHighlightStartOffset;
    private final int myHighlightEndOffset;
    private final HyperlinkInfo myHyperlinkInfo;
    private final TextAttributes myHighlightAttributes;
    private final TextAttributes myFollowedHyperlinkAttributes;
    private final TextAttributes myHoveredHyperlinkAttributes;
    private boolean myInvisibleLink;

    public ResultItem(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo,
                      TextAttributes highlightAttributes, TextAttributes followedHyperlinkAttributes,
                      TextAttributes hoveredHyperlinkAttributes) {
      myHighlightStartOffset = highlightStartOffset;
      myHighlightEndOffset = highlightEndOffset;
      myHyperlinkInfo = hyperlinkInfo;
      myHighlightAttributes = highlightAttributes;
      myFollowedHyperlinkAttributes = followedHyperlinkAttributes;
      myHoveredHyperlinkAttributes = hoveredHyperlinkAttributes;
    }

    public int getHighlightStartOffset() {
      return myHighlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return myHighlightEndOffset;
    }

    public HyperlinkInfo getHyperlinkInfo() {
      return myHyperlinkInfo;
    }

    public TextAttributes getHighlightAttributes() {
      return myHighlightAttributes;
    }

    public TextAttributes getHoveredHyperlinkAttributes() {
      return myHoveredHyperlinkAttributes;
    }

    public boolean isInvisibleLink() {
      return myInvisibleLink;
    }

    public void setInvisibleLink(boolean invisibleLink) {
      myInvisibleLink = invisibleLink;
    }
  }

  /**
   * In IntelliJ, Filter.Result extends ResultItem and can stand for a single highlight; here it is
   * only a holder for a list of items, so it cannot be passed where a ResultItem is expected.
   */
  class Result {
    private final List<ResultItem> myResultItems;

    public Result(List<ResultItem> resultItems) {
      myResultItems = resultItems;
    }

    public List<ResultItem> getResultItems() {
      return myResultItems;
    }
  }
}
