package com.telrero.petbar_android.traits

import android.util.JsonReader
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrero.petbar_android.ApiHandler
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Allows you to run many detail checks to the server "checkEmail" and "checkPhone" endpoints
 * if you don't need to differentiate what failed you can use onAllCompleted, however if you do not
 * it's recommended to set up an onComplete and onFail callback for each
 *
 * @param apiHandler the apiHandler for the app
 * @param checks the series of checks/tests
 * @param onAllCompleted the callback to run when all are completed
 *
 */
class ValidateDetailsSet private constructor(
    private val apiHandler: ApiHandler,
    private val checks: List<FieldValidation>,
    private val onAllCompleted: () -> Unit
) {
    /**
     * Checks run one at a time in the order they were added. Each network call runs on IO and its
     * callback runs on Main. Work stops if the view model's scope is cancelled.
     */
    fun runAll(vm: ViewModel) {
        vm.viewModelScope.launch(Dispatchers.Main) {
            checks.forEach {
                // Calling await straight after async means the next check does not start until
                // this one has been handled.
                it.handleResponse(
                    async(Dispatchers.IO) {
                        it.execute(apiHandler)
                    }.await()
                )
            }
            // This runs after every check, whether it succeeded or failed, and also when no checks
            // were added.
            onAllCompleted.invoke()
        }
    }

    private enum class FieldType {
        EMAIL,
        PHONE_NO
    }

    /**
     * Used internally to store the detail items to be tested
     */
    private class FieldValidation(
        private val field: FieldType,
        private val testValue: String,
        private val onComplete: (success: Boolean, reason: String?) -> Unit,
        private val onFail: () -> Unit
    ) {
        private fun createRequest(apiHandler: ApiHandler): CheckRequest {
            return CheckRequest(apiHandler, apiHandler)
        }

        /**
         * JSONObject.quote adds the surrounding quotes and escapes the value, so quotes or
         * backslashes in the input still give a valid JSON body.
         */
        fun execute(apiHandler: ApiHandler): String? {
            return when(this.field){
                FieldType.EMAIL -> {
                    createRequest(apiHandler).postForString(
                        "checkEmail",
                        """{ "email": ${JSONObject.quote(testValue)} }""",
                        true
                    )
                }
                FieldType.PHONE_NO -> {
                    createRequest(apiHandler).postForString(
                        "checkPhone",
                        """{ "phone": ${JSONObject.quote(testValue)} }""",
                        true
                    )
                }
            }
        }

        /**
         * Only the first key of the response object is read. {"info": ...} gives onComplete(true,
         * null) and {"error": "taken"} gives onComplete(false, "taken"). A null response, any
         * other key, a non-string value or malformed JSON calls onFail.
         */
        fun handleResponse(json: String?) {
            if (json != null) {
                try {
                    val reader = JsonReader(StringReader(json))
                    reader.beginObject()
                    val key = reader.nextName()
                    val value = reader.nextString()
                    when (key) {
                        "info" -> {
                            onComplete.invoke(true, null)
                        }
                        "error" -> {
                            onComplete.invoke(false, value)
                        }
                        else -> {
                            onFail.invoke()
                        }
                    }
                } catch (exception: Exception) {
                    Log.e("JSON_PARSE", exception.toString())
                    onFail.invoke()
                }
            } else {
                onFail.invoke()
            }
        }
    }

    class Builder(
        private val apiHandler: ApiHandler
    ) {
        private val checks: MutableList<FieldValidation> = mutableListOf()
        private var onAllCompleted: (() -> Unit)? = null

        /**
         * Runs a check against the "checkEmail" endpoint
         *
         * @param testValue The value you want to check
         * @param onComplete Callback for if the check is successful
         * @param onFail Callback for if the check fails
         */
        fun addEmailCheck(
            testValue: String,
            onComplete: (success: Boolean, reason: String?) -> Unit,
            onFail: () -> Unit
        ): Builder {
            checks.add(FieldValidation(
                FieldType.EMAIL,
                testValue,
                onComplete,
                onFail
            ))
            return this
        }

        /**
         * Runs a check against the "checkPhone" endpoint
         *
         * @param testValue The value you want to check
         * @param onComplete Callback for if the check is successful
         * @param onFail Callback for if the check fails
         */
        fun addPhoneCheck(
            testValue: String,
            onComplete: (success: Boolean, reason: String?) -> Unit,
            onFail: () -> Unit
        ): Builder {
            checks.add(FieldValidation(
                FieldType.PHONE_NO,
                testValue,
                onComplete,
                onFail
            ))
            return this
        }

        /**
         * Callback for when all checks are completed
         *
         * @param onAllCompleted The callback
         */
        fun setOnAllCompleted(onAllCompleted: () -> Unit): Builder {
            this.onAllCompleted = onAllCompleted
            return this
        }

        /**
         * Creates the ValidateDetailsSet
         */
        fun build(): ValidateDetailsSet {
            // This throws if setOnAllCompleted was never called. An empty list of checks is
            // allowed.
            return ValidateDetailsSet(
                this.apiHandler,
                this.checks,
                this.onAllCompleted ?: throw RuntimeException("No callback set on Builder!")
            )
        }
    }
}
