/*
 * Holds an Intent from an activity result; the Int argument is not stored.
 */
package com.telrero.petbar_android.activity

import android.content.Intent

class IntentResult(i: Int, val intent: Intent?)
