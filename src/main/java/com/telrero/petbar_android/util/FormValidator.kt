/*
 * Collects validation checks through chained add methods, then evaluates all of them in validate
 * and shows every failure message in one long toast. Each check is a RuleCheck whose isValid and
 * message are getters, so rules run only when validate is called, not when they are added.
 * Messages resolve through the activity's strings. Checks stay in the list after validate, so a
 * second call repeats them.
 */
package com.telrero.petbar_android.util

import android.app.Activity
import android.widget.Toast
import com.telrero.petbar_android.pojos.DateTimeInputManager
import java.util.regex.Pattern

class FormValidator(private val activity: Activity) {

    private abstract class RuleCheck {
        abstract val isValid: Boolean
        abstract val message: String
    }

    private val rules = mutableListOf<RuleCheck>()

    companion object Helpers {
        // Matches only strings made of these characters; the star also accepts an empty string.
        val pattern: Pattern = Pattern.compile("[A-Za-z0-9 _.,!\"'/$]*")

        // Returns false as soon as the text contains '@', '/' or '#'; an empty string returns
        // true.
        fun isValidText(input: String): Boolean {
            for (ch in input) {
                if ((ch == '@') || (ch == '/') || (ch == '#')) {
                    return false
                }
            }
            return true
        }

    }

    fun addTextRule(input: String, rule: TextRule): FormValidator {
        // The input is trimmed before the rule sees it, so leading and trailing spaces never count
        // toward the result.
        val trimmedInput = input.trim()
        rules.add(TextRuleCheck(trimmedInput, rule))

        return this
    }

    fun addFlagRule(flag: Boolean, rule: FormRule): FormValidator {
        rules.add(FlagRuleCheck(flag, rule))

        return this
    }

    fun addRequiredRule(s: String?, messageIfFalse: String): FormValidator {
        rules.add(RequiredTextCheck(s, messageIfFalse))

        return this
    }

    fun addAgeRule(input: DateTimeInputManager.AgeCategory, rule: AgeRule): FormValidator {
        rules.add(AgeRuleCheck(input, rule))

        return this
    }

    @JvmOverloads fun validate(showToast: Boolean = true): Boolean {
        var isValid = true
        val allMessages = StringBuilder()
        // Every check is evaluated even after one fails; with showToast false no message getter is
        // called and no toast appears.
        for(check in rules) {
            val valid = check.isValid
            if(!valid && showToast) {
                if(allMessages.isNotEmpty()) {
                    allMessages.append('\n')
                }
                allMessages.append(check.message)
            }
            isValid = isValid && valid
        }

        // Two failing checks produce two lines, joined by a newline, in a single toast.
        if(!isValid && allMessages.isNotEmpty()) {
            Toast.makeText(activity, allMessages.toString(), Toast.LENGTH_LONG).show()
        }
        return isValid
    }

    private inner class TextRuleCheck(private val input: String, private val rule: TextRule): RuleCheck() {
        override val message: String
            get() = activity.getString(rule.getErrorMessage(input))

        override val isValid: Boolean
            get() = rule.validate(input)
    }

    private inner class FlagRuleCheck(private val flag: Boolean, private val rule: FormRule): RuleCheck() {

        override val isValid: Boolean
            get() = flag

        override val message: String
            get() = activity.getString(rule.errorRes)
    }

    /**
     * Fails only on null; an empty string passes.
     */
    private inner class RequiredTextCheck(private val text: String?, override val message: String): RuleCheck() {
        override val isValid: Boolean
            get() = text != null
    }

    private inner class AgeRuleCheck(private val input: DateTimeInputManager.AgeCategory, private val rule: AgeRule): RuleCheck() {
        override val isValid: Boolean
            get() = rule.isValidAge(input)

        override val message: String
            get() = activity.getString(rule.getErrorMessageId(input))

    }
}
