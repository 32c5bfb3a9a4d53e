/*
 * Declares the contract for a message progress indicator: visibility, a progress value, and colors
 * for its finished and unfinished parts.
 */
package com.lordera.agent.ui.adapter.viewholder.message.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PeldavikProgressView {

  void setVisibility(@Visibility int visibility);

  void setProgress(int progress);

  int getProgress();

  int getFinishedColor();

  void setFinishedColor(int finishedColor);

  int getUnfinishedColor();

  void setUnfinishedColor(int unfinishedColor);

  /**
   * Visibility is kept in source only, so it does not exist at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  @interface Visibility {

  }
}
