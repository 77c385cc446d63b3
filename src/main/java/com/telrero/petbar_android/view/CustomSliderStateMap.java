package com.telrero.petbar_android.view;

/**
 * Each SlideState ordinal maps to a case number. States not listed stay 0.
 */
public final class CustomSliderStateMap {
  public static final int[] $SwitchMap$com$telrero$petbar_android$view$CustomSlider$SlideState = new int[CustomSlider.SlideState.values().length];

  static {
    $SwitchMap$com$telrero$petbar_android$view$CustomSlider$SlideState[CustomSlider.SlideState.CLOSED.ordinal()] = 1;
    $SwitchMap$com$telrero$petbar_android$view$CustomSlider$SlideState[CustomSlider.SlideState.OPENED_PARTIAL.ordinal()] = 2;
    $SwitchMap$com$telrero$petbar_android$view$CustomSlider$SlideState[CustomSlider.SlideState.FILLED_PARENT.ordinal()] = 3;
  }
}
