/*
 * Runs HTTP requests against one of three hosts as an AsyncTask. A subclass implements runRequest,
 * which doInBackground runs on the worker thread, and from it calls one of the protected
 * get/post/put/delete helpers. Each helper opens a connection through createConnection, writes any
 * body through writeBody, and then getResponseStream checks the status code before the success
 * stream goes to a JsonResultParser or is read as one string. Failures come back as null and are
 * reported through the task's ErrorBehaviour, which toasts, shows an overlay, drops the message,
 * or stores it in errorMessage for onPostExecute to read. The showErrors flag gates several of the
 * reports made while reading the response.
 */
package com.telrero.petbar_android.api

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AboutActivity
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.util.logging.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

abstract class ApiRequestTask<Params, Progress, Result> @JvmOverloads constructor(
        private val apiHandler: ApiHandler,
        private val endpoint: Endpoint = Endpoint.PETBAR,
        private val errorBehaviour: ErrorBehaviour = ErrorBehaviour.TOAST

) : AsyncTask<Params, Progress, Result>() {

    /**
     * Decides how an error message reaches the user: each constant implements deliver, and
     * deliverResource first turns a string resource into text through the handler's activity.
     */
    enum class ErrorBehaviour {
        TOAST {
            override fun deliver(request: ApiRequestTask<*, *, *>, message: String) {

                LayoutHelper.showToast(message, request.apiHandler.activity)
            }
        },
        BASE_ACTIVITY_OVERLAY {
            override fun deliver(request: ApiRequestTask<*, *, *>, message: String) {

                // jump onto the UI thread and run it
                val handler = Handler(Looper.getMainLooper())
                // deliver is usually reached from doInBackground on the worker thread, so the
                // overlay call is posted to the main looper.
                handler.post {
                    // The activity is read again when the posted block runs, and an activity that
                    // is not a BaseActivity gets no message at all.
                    val activity2 = request.apiHandler.activity
                    if (activity2 is BaseActivity) activity2.showError(message)
                }
            }
        },
        SILENT {
            override fun deliver(request: ApiRequestTask<*, *, *>, message: String) {}
        },
        STORE {
            override fun deliver(request: ApiRequestTask<*, *, *>, message: String) {
                // Only stores the text; the task's own onPostExecute must read errorMessage to
                // show it.
                request.errorMessage = message
            }
        };

        fun deliverResource(request: ApiRequestTask<*, *, *>, resId: Int) {
            deliver(request, request.apiHandler.activity.getString(resId))
        }

        abstract fun deliver(request: ApiRequestTask<*, *, *>, message: String)
    }


    /**
     * parse gets a reader set at the start of the 2xx response body; returning null means no
     * result.
     */
    interface JsonResultParser<Result> {
        fun parse(reader: JsonReader): Result?
    }

    protected var showErrors = true

    // set by ErrorBehaviour.STORE
    protected var errorMessage: String? = null

    /**
     * Enum to define which host base to point at
     */
    enum class Endpoint {
        PETBAR {
            // With the system property set to B, PETBAR.buildUrl("checkEmail") gives B +
            // "api/checkEmail"; when it is unset, the fixed default base is used, which has no
            // "api/" suffix.
            override fun buildUrl(pathExtension: String): String = (System.getProperty("petbar.api.base")?.plus("api/") ?: "https://beta.pawbase.example/") + pathExtension
        },
        WORDPRESS {
            override fun buildUrl(pathExtension: String): String = (System.getProperty("petbar.api.base")?.plus("wp/") ?: "https://public-api.wordpress.com/wp/v2/sites/pawbase.example/") + pathExtension
        },
        QUIZ {
            override fun buildUrl(pathExtension: String): String = (System.getProperty("petbar.api.base")?.plus("quiz/") ?: "https://quiz.pawbase.example/") + pathExtension
        };
        abstract fun buildUrl(pathExtension: String): String
    }

    /**
     * Final, so every subclass goes through runRequest; the vararg params are ignored, and inputs
     * come from the subclass constructor.
     */
    final override fun doInBackground(vararg params: Params): Result? {
        return runRequest()
    }

    protected abstract fun runRequest(): Result?


    protected fun getForResult(urlExtension: String, actions: JsonResultParser<out Result>): Result? {
        // A null connection has already been reported, or was dropped without a message because
        // the user was logged out.
        val connection = createConnection(urlExtension) ?: return null

        return parseResponse(connection, actions)
    }

    protected fun postForResult(urlExtension: String, data: String, jsonBody: Boolean, actions: JsonResultParser<out Result>): Result? {
        val connection = createConnection(urlExtension) ?: return null

        // The method must be set before writeBody, because writing the body and reading the
        // response both commit the request.
        connection.requestMethod = "POST"
        val success = writeBody(connection, data, jsonBody)

        return if (success) parseResponse(connection, actions) else null

    }

    protected fun putForResult(urlExtension: String, data: String, jsonBody: Boolean, actions: JsonResultParser<out Result>): Result? {
        val connection = createConnection(urlExtension) ?: return null

        connection.requestMethod = "PUT"
        val success = writeBody(connection, data, jsonBody)

        return if (success) parseResponse(connection, actions) else null

    }

    /**
     * DELETE goes through the same body-writing path as POST and PUT, so a non-empty data string
     * is sent as a request body.
     */
    protected fun deleteForResult(urlExtension: String, data: String, jsonBody: Boolean, actions: JsonResultParser<out Result>): Result? {
        val connection = createConnection(urlExtension) ?: return null

        connection.requestMethod = "DELETE"
        val success = writeBody(connection, data, jsonBody)

        return if (success) parseResponse(connection, actions) else null

    }

    /**
     * For GET requests where we're interested in the response text.
     *
     * @param urlExtension the endpoint to add to the base url
     * @return the response received, or null on failure
     */
    protected fun getResponseText(urlExtension: String): String? {
        // No request method is set, so HttpURLConnection uses its default, GET.
        val connection = createConnection(urlExtension) ?: return null

        return readResponseString(connection)
    }


    /**
     * Same as postForResult, but returns the raw 2xx body as text instead of parsing it.
     */
    fun postForString(urlExtension: String, data: String, jsonBody: Boolean): String? {
        val httpURLConnection = createConnection(urlExtension) ?: return null

        httpURLConnection.requestMethod = "POST"

        return if (writeBody(httpURLConnection, data, jsonBody)) readResponseString(httpURLConnection) else null
    }


    /**
     * Takes a full URL instead of an endpoint path and reports nothing: logged out, no network, or
     * any exception all give null.
     */
    fun downloadUrl(urlString: String): String? {
        // If we've been logged out globally, get out of here
        if (apiHandler.loggedOut) return null

        if (!isNetworkAvailable()) return null

        return try {
            val url = URL(urlString)
            val urlConnection = url.openConnection()
            urlConnection.connect()
            val iStream = url.openStream()
            readStream(iStream)
        } catch (e: Exception) {
            null
        }

    }

    private fun createConnection(urlExtension: String): HttpURLConnection? {
        // If we've been logged out globally, get out of here
        if (apiHandler.loggedOut) return null

        // A missing network is reported whatever showErrors says, but the logged-out case above
        // returns null without a message.
        if (!isNetworkAvailable()) {
            errorBehaviour.deliverResource(this, R.string.error_network_unavailable)
            return null
        }

        return try {
            // openConnection does not connect yet; the network exchange first happens when
            // getResponseStream reads responseCode.
            val url = URL(endpoint.buildUrl(urlExtension))
            url.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            Logger.logWithPriority(tag = "API", message = "Failed to connect to Pawbase")
            null
        }

    }

    private fun isNetworkAvailable(): Boolean {
        val connMgr = apiHandler
                .activity
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // A null activeNetworkInfo, meaning no default network, counts as unavailable.
        return networkInfo?.isConnectedOrConnecting ?: false
    }


    private fun getResponseStream(connection: HttpURLConnection): InputStream? {

        val responseCode: Int
        // The timeout must be set before responseCode is read, because that read is what opens the
        // connection.
        connection.connectTimeout = 12000
        // connect timeout in milliseconds
        try {
            responseCode = connection.responseCode
        } catch (e: SocketTimeoutException) {
            if (showErrors) errorBehaviour.deliverResource(this, R.string.network_error_timeout)
            return null
        } catch (e: ConnectException) {
            Logger.logWithPriority(tag = "CONNECT_FAIL", message = "Error similar to the ECONNREFUSED case detected during get response" + "\n" + e.message)
            if (showErrors) errorBehaviour.deliverResource(this, R.string.network_error)
            return null
        } catch (e: InterruptedIOException) {
            // An interrupted transfer is only logged and never shown to the user, whatever
            // showErrors says.
            Logger.logWithPriority(Log.ERROR, "IO_THREAD_INTRPT", "IO transfer terminated due to thread being interrupted!" + "\n" + e.message)
            return null
        } catch (e: Exception) {
            if (showErrors) errorBehaviour.deliverResource(this, R.string.network_error)
            return null
        }

        // Anything outside 200–299 is treated as an error: 204 falls through to inputStream, while
        // 302 or 500 end here with null.
        if (200 > responseCode || 299 < responseCode) {
            // The 401 body is read whatever showErrors says, because it can trigger the terms
            // dialog or a logout.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                val resp = connection.errorStream ?: return null
                val responseStreamReader = InputStreamReader(resp, "UTF-8")
                val reader = JsonReader(responseStreamReader)
                try {
                    // Only the first key of the top-level value is checked, and only if that key
                    // is "error".
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray()
                    } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject()
                    } else return null
                    if (reader.nextName() == "error") {
                        val error = reader.nextString()
                        if (error.contains("Terms")) {
                            val activity = apiHandler.activity
                            val res = activity.resources

                            // Accepting calls apiHandler.acceptPolicy; the second button opens
                            // AboutActivity so the terms can be read.
                            LayoutHelper.showTwoButtonDialog(
                                    apiHandler.activity,
                                    res.getString(R.string.error_must_accept_terms),
                                    res.getString(R.string.error_must_accept_terms_message),
                                    res.getString(R.string.action_accept),
                                    res.getString(R.string.action_view_terms),
                                    DialogInterface.OnClickListener { _, _ -> apiHandler.acceptPolicy(apiHandler.activity) },
                                    DialogInterface.OnClickListener { _, _ ->
                                        val intent = Intent(apiHandler.activity, AboutActivity::class.java)
                                        apiHandler.activity.startActivity(intent)
                                    })
                        } else if (error.contains("Unauthorised")) {
                            // An "Unauthorised" message is delivered even when showErrors is
                            // false, and then the handler logs out.
                            errorBehaviour.deliver(this, error)
                            apiHandler.logout(false)
                        } else if (showErrors) {
                            errorBehaviour.deliver(this, error)
                        }
                    }
                } catch (e: IOException) {
                } finally {
                    try {
                        // Parse failures above are ignored; the reader, and with it the error
                        // stream, is closed either way.
                        reader.close()
                    } catch (e: IOException) {
                    }
                }

                // A 401 always yields null, even after the terms dialog is shown.
                return null
            } else if (responseCode != 0) {
                if (showErrors) {
                    try {
                        val responseStream = connection.errorStream
                        val responseStreamReader = InputStreamReader(responseStream, "UTF-8")
                        val reader = JsonReader(responseStreamReader)
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray()
                        } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject()
                        } else return null
                        if (reader.nextName() == "error") {
                            errorBehaviour.deliver(this, reader.nextString())
                        }
                    } catch (e: Exception) {
                        Logger.logWithPriority(tag = "HTTP", message = "Exception thrown getting HTTP error response." + "\n" + e.message)
                        // Any failure while reading the error body, including a null errorStream,
                        // is logged and reported as the generic error.
                        errorBehaviour.deliverResource(this, R.string.error_generic)
                    }

                }
            }

            return null
        }

        return connection.inputStream
    }

    private fun writeBody(httpURLConnection: HttpURLConnection, data: String, jsonBody: Boolean): Boolean {
        // The JSON content type is set even when there is no body to write.
        if (jsonBody) httpURLConnection.setRequestProperty("Content-Type", "application/json")
        // With empty data nothing is written and true is returned, so the request goes on with no
        // body.
        if (data.isNotEmpty()) {
            try {
                // write the body when provided
                httpURLConnection.doOutput = true
                val writer = OutputStreamWriter(httpURLConnection.outputStream)
                writer.write(data)
                writer.flush()
                writer.close()
            } catch (e: ConnectException) {
                Logger.logWithPriority(tag = "CONNECT_FAIL", message = "Error similar to the ECONNREFUSED case detected during data write" + "\n" + e.message)
                // Write failures are reported whatever showErrors says, and the false result stops
                // the response from being read.
                errorBehaviour.deliverResource(this, R.string.network_error)
                return false
            } catch (e: Exception) {
                errorBehaviour.deliverResource(this, R.string.network_error)
                return false
            }

        }
        return true
    }

    private fun readStream(stream: InputStream): String {
        val readerInput = BufferedReader(InputStreamReader(stream))
        val lineBuilder = StringBuilder()
        var line: String?
        while (true) {
            // readLine drops line breaks, so the lines are joined with no separator: a body of
            // "a\nb" comes back as "ab".
            line = readerInput.readLine()
            if (line != null) {
                lineBuilder.append(line)
            } else {
                break
            }
        }
        readerInput.close()
        return lineBuilder.toString()
    }

    private fun parseResponse(httpURLConnection: HttpURLConnection, actions: JsonResultParser<out Result>): Result? {
        val stream = getResponseStream(httpURLConnection) ?: return null

        val responseStreamReader = InputStreamReader(stream, "UTF-8")
        val reader = JsonReader(responseStreamReader)

        // Neither the reader nor the stream is closed here.
        return actions.parse(reader)
    }

    private fun readResponseString(httpURLConnection: HttpURLConnection): String? {
        val stream = getResponseStream(httpURLConnection) ?: return null

        return readStream(stream)
    }


}
