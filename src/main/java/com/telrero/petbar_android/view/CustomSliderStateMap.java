/*
 * Static lookup table, filled once when the class loads, that turns a CustomSlider.SliderPosition
 * into a small case number.
 */
package com.telrero.petbar_android.view;

/**
 * Each SliderPosition ordinal maps to a case number. States not listed stay 0.
 */
public final class CustomSliderStateMap {
  /**
   * Sized from values().length, so every position has a slot, and a position added later reads 0
   * until an entry is set below.
   */
  public static final int[] $SwitchMap$com$telrero$petbar_android$view$CustomSlider$SlideState = new int[CustomSlider.SliderPosition.values().length];

  static {
    $SwitchMap$com$telrero$petbar_android$view$CustomSlider$SlideState[CustomSlider.SliderPosition.CLOSED.ordinal()] = 1;
    $SwitchMap$com$telrero$petbar_android$view$CustomSlider$SlideState[CustomSlider.SliderPosition.OPENED_PARTIAL.ordinal()] = 2;
    $SwitchMap$com$telrero$petbar_android$view$CustomSlider$SlideState[CustomSlider.SliderPosition.FILLED_PARENT.ordinal()] = 3;
  }
}
