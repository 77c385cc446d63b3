/*
 * Three static tables, filled in the static initializer when the class loads, turn a
 * Quiz.QuizStatus ordinal into a case number. The first two hold the same two entries; the third
 * also numbers IN_PROGRESS_HAS_BEEN_COMPLETED and COMPLETED.
 */
package com.telrero.petbar_android.view;

import com.telrero.petbar_android.pojos.Quiz;

public final class QuizStatusMap {
  /**
   * IN_PROGRESS_HAS_BEEN_COMPLETED, COMPLETED and any other status without an entry read as 0
   * here.
   */
  public static final int[] $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus = new int[Quiz.QuizStatus.values().length];
  /**
   * Final with no initializer, so the static block below must assign it exactly once.
   */
  public static final int[] $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$;
  public static final int[] $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$$;

  static {
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus[Quiz.QuizStatus.NEVER_STARTED.ordinal()] = 1;
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus[Quiz.QuizStatus.IN_PROGRESS_NEVER_COMPLETED.ordinal()] = 2;
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$ = new int[Quiz.QuizStatus.values().length];
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$[Quiz.QuizStatus.NEVER_STARTED.ordinal()] = 1;
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$[Quiz.QuizStatus.IN_PROGRESS_NEVER_COMPLETED.ordinal()] = 2;
    // Example: COMPLETED maps to 4 in this table but to 0 in the other two.
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$$ = new int[Quiz.QuizStatus.values().length];
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$$[Quiz.QuizStatus.NEVER_STARTED.ordinal()] = 1;
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$$[Quiz.QuizStatus.IN_PROGRESS_NEVER_COMPLETED.ordinal()] = 2;
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$$[Quiz.QuizStatus.IN_PROGRESS_HAS_BEEN_COMPLETED.ordinal()] = 3;
    $SwitchMap$com$telrero$petbar_android$pojos$Quiz$QuizStatus$$[Quiz.QuizStatus.COMPLETED.ordinal()] = 4;
  }
}
