/*
 * Sends blocking HTTP requests through OkHttp and returns the outcome as a string. The public
 * doHTTP, doHTTPPost, doHTTPDEL and doHTTPPatch overloads only choose a method name and fill any
 * missing headers or form fields with empty maps. All of them delegate to executeOKHTTP. That
 * method builds the request and runs it synchronously. It returns the body text, the status code
 * as text, or one fixed error string.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsSignBoard;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HTTPUtils {

    private static final String TAG = "HTTPUtils";

    /**
     * The basic HTTP get request for Java.
     * @param addr
     * @return Return the HTTP result.
     */
    public static String doHTTP(final String addr) {

        // Setup some default parameters.
        String result = executeOKHTTP("GET", addr, new HashMap<String, String>(), new HashMap<String, String>(), null);

        return result;

    }

    /**
     * GET with caller headers. The map must be non-null, because executeOKHTTP calls size on it
     * before anything else.
     */
    public static String doHTTP(final String addr, final Map<String, String> header) {

        // Setup some default parameters.
        String result = executeOKHTTP("GET", addr, header, new HashMap<String, String>(), null);

        return result;

    }

    /**
     * The basic HTTP post request for Java.
     * @param addr
     * @param headers
     * @return Return the HTTP result.
     */
    public static String doHTTPPost(final String addr, Map<String, String> headers) {

        // Setup some default parameters.
        String result = executeOKHTTP("POST", addr, headers, new HashMap<String, String>(), null);

        return result;

    }

    /**
     * Form POST: each entry in post becomes a URL-encoded form field.
     */
    public static String doHTTPPost(final String addr, Map<String, String> header, Map<String, String> post) {

        // Setup some default parameters.
        String result = executeOKHTTP("POST", addr, header, post, null);

        return result;

    }

    /**
     * JSON POST: the body is sent with the LedUtilsSignBoard.JSON media type, and form fields are
     * not used.
     */
    public static String doHTTPPost(final String addr, Map<String, String> header, JSONObject json) {

        // Setup some default parameters.
        String result = executeOKHTTP("POST", addr, header, new HashMap<String, String>(), json);

        return result;

    }

    /**
     * DELETE with no headers and no body.
     */
    public static String doHTTPDEL(final String addr) {

        // Setup some default parameters.
        String result = executeOKHTTP("DELETE", addr, new HashMap<String, String>(), new HashMap<String, String>(), null);

        return result;

    }

    public static String doHTTPDEL(final String addr, Map<String, String> header) {

        // Setup some default parameters.
        String result = executeOKHTTP("DELETE", addr, header, new HashMap<String, String>(), null);

        return result;

    }


    public static String doHTTPPatch(final String addr, Map<String, String> headers) {

        // Setup some default parameters.
        String result = executeOKHTTP("PATCH", addr, headers, new HashMap<String, String>(), null);

        return result;

    }

    public static String doHTTPPatch(final String addr, Map<String, String> header, Map<String, String> post) {

        // Setup some default parameters.
        String result = executeOKHTTP("PATCH", addr, header, post, null);

        return result;

    }

    public static String doHTTPPatch(final String addr, final Map<String, String> header, final JSONObject json) {

        // Setup some default parameters.
        String result = executeOKHTTP("PATCH", addr, header, new HashMap<String, String>(), json);

        return result;

    }

    /**
     * type is matched exactly against POST, PATCH and DELETE. Any other value, GET included,
     * matches no case and the request goes out as GET, unless a JSON body was given, which makes
     * it POST.
     */
    private static String executeOKHTTP(final String type, final String addr, final Map<String, String> header, final Map<String, String> post, final JSONObject json){
        String result = "";
        int responseCode = -1;

        // A new client is built on every call, so no connection pool or settings are shared
        // between requests.
        OkHttpClient client = new OkHttpClient();

        try {
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(addr);

            // The built header set replaces the builder's headers as a whole. With an empty map
            // the request keeps no extra headers.
            if (header.size() > 0){
                Headers.Builder headBuild = new Headers.Builder();

                if (header != null) {
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        headBuild.add(key, value);
                    }
                }
                Headers headers = headBuild.build();
                reqBuilder.headers(headers);
            }

            RequestBody body = null;

            if (json != null) {

                // Attaching the JSON body also sets the method to POST here. The switch below sets
                // the final method, so a PATCH call still ends up as PATCH.
                body = RequestBody.create(LedUtilsSignBoard.JSON, json.toString());
                reqBuilder.post(body);

            } else {
                // With no JSON and an empty form map, body stays null. POST and PATCH then send
                // an empty body, since OkHttp rejects a null one for them.
                if (post.size() > 0){
                    FormBody.Builder formBuilder = new FormBody.Builder();

                    for (Map.Entry<String, String> entry : post.entrySet()) {
                        formBuilder.add(entry.getKey(), entry.getValue());
                    }

                    body = formBuilder.build();
                }

            }

            // GET needs no case, because Request.Builder uses GET by default.
            switch(type){
                case "POST": {
                    reqBuilder.post(body != null ? body : RequestBody.create(null, new byte[0]));
                    break;
                }
                case "PATCH": {
                    reqBuilder.patch(body != null ? body : RequestBody.create(null, new byte[0]));
                    break;
                }
                case "DELETE": {
                    // body is passed as it is: a form or JSON body is sent when one was given, and
                    // none otherwise.
                    reqBuilder.delete(body);
                    break;
                }

            }

            Request request = reqBuilder.build();

            Call call = client.newCall(request);

            // execute blocks until the response arrives. On the Android main thread network access
            // throws, and that error lands in the catch below and returns the error string.
            Response response = call.execute();

            responseCode = response.code();
            // Only 200 and 201 have their body read. For any other code the body is left unread
            // and result stays empty.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                result = response.body().string();
            }
            // Without a body, return the response code instead.
            if (result.isEmpty()) {
                // For example, a 404 gives "404", and a 200 with an empty body gives "200".
                result = "" + responseCode;
            }
        } catch (Throwable ex) {
            InformationHandler.logException(null, TAG, "executeHTTP", ex);

            // Every failure, from a malformed address to a timeout, becomes this one fixed string,
            // so callers cannot tell the causes apart from the return value.
            result = "error:There is a problem with your network connection!:1";
        }

        return result;
    }
}
