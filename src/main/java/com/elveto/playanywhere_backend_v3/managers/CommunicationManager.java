/*
 * Sends JSON-RPC requests by HTTP POST to the configured web service URL and returns the "result"
 * object of each reply as a map, reacting to the status code found in it. Subclasses supply the
 * per-service credentials, descriptor and session requirement, and the static helpers at the end
 * create one subclass per service and run its call. On a session error a single session
 * re-creation runs under a lock shared by all instances, guarded by a shared counter, and the
 * original call is then sent again. An SSL handshake failure makes the four-argument call return a
 * marker map holding a RequestContext, and the three-argument call keeps calling again until that
 * context reports too many attempts.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.comm.ApplicationUpdateManager;
import com.elveto.playanywhere_backend_v3.managers.comm.ConsumerDetailsManager;
import com.elveto.playanywhere_backend_v3.managers.comm.DeviceActivationLoginManager;
import com.elveto.playanywhere_backend_v3.managers.comm.DeviceManager;
import com.elveto.playanywhere_backend_v3.managers.comm.PartnerConsumerProxyManager;
import com.elveto.playanywhere_backend_v3.managers.comm.PartnerInfoManager;
import com.elveto.playanywhere_backend_v3.managers.comm.SessionManager;
import com.elveto.playanywhere_backend_v3.managers.comm.SessionValidationManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.RequestContextFactory;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Base class for all web service calls; a subclass changes a request by overriding
 * createCredentials, createDescriptor or requestNeedsValidSessionId.
 */
public class CommunicationManager {

    private static final String TAG = "CommunicationManager";

    /**
     * session error count
     */
    protected volatile static int sessionErrorCount = 0;

    /**
     * returned when we have an invalid session id
     */
    public static final String SESSION_ERROR_CODE = "503";

    /**
     * passkey invalid
     */
    public static final String PASSKEY_INVALID_ERROR = "654";

    /**
     * third party authentication invalid
     */
    public static final String THIRD_PARTY_AUTH_INVALID = "506";

    /**
     * success code
     */
    public static final String SUCCESS_CODE = "200";
    /**
     * Error code when a general error has occured
     */
    public static final String GENERAL_ERROR_CODE = "500";
    /**
     * error when session could not be created on backend
     */
    public static final String SESSION_CREATE_ERROR = "504";
    /**
     * Error code for invalid/missing tag
     */
    public static final String TAG_INVALID_KEY = "226";
    /**
     * Error code for invalid tag value
     */
    public static final String TAG_INVALID_VALUE = "227";

    /**
     * jsonrpc
     */
    public static final String JSONRPC = "jsonrpc";
    /**
     * code
     */
    public static final String CODE = "code";
    /**
     * message
     */
    public static final String MESSAGE = "message";
    /**
     * data
     */
    public static final String DATA = "data";
    /**
     * username key
     */
    public static final String USERNAME = "username";
    /**
     * Method DELETE for webservices
     */
    public static final String METHOD_DELETE = "Delete";


    /**
     * Method READ for webservices
     */
    public static final String METHOD_READ = "Read";
    /**
     * Method READ ALL for webservices
     */
    public static final String METHOD_READALL = "ReadAll";
    /**
     * Method CREATE FOR WEB SERVICES
     */
    public static final String METHOD_CREATE = "Create";
    /**
     * method for update wss
     */
    public static final String METHOD_UPDATE = "Update";

    /**
     * Marker map signalling that a web service needs to be called again
     */
    private static final Map<Object, Object> specialMapRefireRequest = new HashMap<>();

    /**
     * Key for retry logic
     */
    private static final String REQUEST_CONTEXT = "_REQUEST_CONTEXT_ON_RETRY";
    /**
     * Key for Session Create if needs to be done
     */
    private static final String SESSION_NEEDS_TO_BE_CREATED_CODE = "_xxx_";
    /**
     * Set by the constructor and read again from Configuration at the start of every network call,
     * so a changed URL takes effect on the next request.
     */
    protected String webServiceUrl = null;
    /**
     * Captured from the global context when the object is created and passed to
     * ServerCommandManager after a response.
     */
    private Context context = Configuration.GLOBALCONTEXT;
    /**
     * Lock shared across every instance and thread; it guards updates of sessionErrorCount and the
     * session re-creation itself.
     */
    protected static final Object sessionCreate = new Object();


    public CommunicationManager() {
        if (webServiceUrl == null)
            webServiceUrl = Configuration.getWebServiceUrl();
    }

    /**
     * Entry point for callers: runs the call, and while the result asks for another attempt it
     * calls the four-argument overload again. It returns the first result that is neither the
     * marker map nor a retry map.
     */
    public Map<Object, Object> webServiceCallExecution(String wsName, String wsMethod, String jsonRPCVersion) {
        Map<Object, Object> result = webServiceCallExecution(wsName, wsMethod, jsonRPCVersion, null);

        // The marker map is compared by identity, not by content. A retry map is any map holding
        // REQUEST_CONTEXT, and its context is passed to the next attempt so the attempt count
        // keeps growing across iterations.
        while (result == specialMapRefireRequest || (result != null && result.containsKey(REQUEST_CONTEXT))) {
            if (result.containsKey(REQUEST_CONTEXT)) {
                RequestContextFactory.RequestContext requestContextOnRetry = (RequestContextFactory.RequestContext) result.get(REQUEST_CONTEXT);
                result = webServiceCallExecution(wsName, wsMethod, jsonRPCVersion, requestContextOnRetry);
            } else
                result = webServiceCallExecution(wsName, wsMethod, jsonRPCVersion, null);
        }
        return result;
    }

    /**
     * Performs one attempt. It returns the parsed result map, or null after most failures, or a
     * map carrying only REQUEST_CONTEXT when an SSL handshake failure may be retried.
     */
    public Map<Object, Object> webServiceCallExecution(String wsName, String wsMethod, String jsonRPCVersion, RequestContextFactory.RequestContext requestContext) {
        URL url = null;
        BufferedReader bufferedReader = null;
        Map<Object, Object> returnMap = null;
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        OutputStreamWriter out = null;
        boolean retry = false;
        boolean sessionSuccess = true;
        final String wsNameToSave = wsName;

        try {
            StringBuilder inputStringBuilder = new StringBuilder();
            String inputLine;
            String responseCode = null;


            // Without a stored valid session ID no request is sent. The marker code sends control
            // straight to the session branch with returnMap still null and an empty response
            // buffer.
            if (requestNeedsValidSessionId() && !PersistentConfiguration.getInstance().isValidSessionID()) {
                responseCode = SESSION_NEEDS_TO_BE_CREATED_CODE;
            } else {

                webServiceUrl = Configuration.getWebServiceUrl();

                String encodedWsName = URLEncoder.encode(wsName);

                // The encoded service name is appended directly, so the configured URL must
                // already end with the path separator.
                url = new URL(webServiceUrl + encodedWsName);
                Logger.log("WS:URL:", url.toString());
                // Built before the connection opens because its UTF-8 byte length is needed for
                // fixed-length streaming.
                String jsonFinal = createJsonRequestString(wsName, wsMethod, jsonRPCVersion);
                Logger.log("WS:REQUEST:" + wsName, jsonFinal);
                urlConnection = (HttpURLConnection) url
                        .openConnection();

                urlConnection.setRequestProperty("Content-Type",
                        "application/json-rpc");
                urlConnection.setRequestProperty("User-Agent", Configuration.getUserAgent());
                urlConnection.setConnectTimeout(Configuration.getConnectionTimeout());
                urlConnection.setReadTimeout(Configuration.getConnectionTimeout());
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Fixed-length mode needs the exact byte count of the body. Non-ASCII characters
                // take more bytes than chars, so the length is taken from the UTF-8 bytes and not
                // from the string length.
                urlConnection
                        .setFixedLengthStreamingMode(jsonFinal.toString().getBytes(
                                "UTF8").length);
                out = new OutputStreamWriter(
                        urlConnection.getOutputStream());

                out.write(jsonFinal);
                out.flush();

                in = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));

                while ((inputLine = bufferedReader.readLine()) != null) {
                    inputStringBuilder.append(inputLine);
                }
                // Disconnecting here is repeated harmlessly in the finally block, which also
                // covers the paths that throw before this line.
                urlConnection.disconnect();

                returnMap = getResponseData(inputStringBuilder.toString());
                // A body without a "result" member gives null. Throwing here sends control to the
                // IOException handler, so the call returns null.
                if (returnMap == null) {
                    Logger.log("WS:RESPONSE:" + wsNameToSave, inputStringBuilder.toString());
                    throw new IOException("MAP RETURNED NULL");
                } else {
                    Logger.log("WS:RESPONSE:" + wsNameToSave, returnMap.toString());
                    // The status code comes from inside the "result" object, not from the HTTP
                    // status; a missing code throws and ends in the general catch.
                    responseCode = returnMap.get(CODE).toString();
                }

            }
            // On success the whole result map goes to ServerCommandManager and the shared error
            // counter is reset, so the next session error may try to recreate the session again.
            if (responseCode.equalsIgnoreCase(SUCCESS_CODE)) { // server send a valid response
                Map<?, ?> result_data = getDataValueFromWebServer(inputStringBuilder.toString());
                ServerCommandManager.sendCommands(context, (HashMap) returnMap);
                sessionErrorCount = 0;

            } else if (responseCode.equalsIgnoreCase(SESSION_ERROR_CODE) || responseCode.equals(SESSION_NEEDS_TO_BE_CREATED_CODE)) { // invalid session id

                // try to recreate the session id
                Map<Object, Object> result_sessionCreate = null;
                // The counter is shared across all threads and instances, and SUCCESS_CODE or a
                // failed session create resets it. Only the first session error since then tries to recreate
                // the session. Any later one leaves returnMap as the server's error response, or
                // null for the marker case.
                int currentErrorCount;
                // The increment is done under the lock so two threads hitting a session error at
                // once get distinct counts, 1 and 2, and only the one that got 1 recreates the
                // session.
                synchronized (sessionCreate) {
                    currentErrorCount = ++sessionErrorCount;
                }
                if (currentErrorCount > 1) {
                    sessionSuccess = false;
                } else {
                    synchronized (sessionCreate) {
                        Log.i("503 OCCURED ON:", wsName);

                        // This nested call itself runs through webServiceCallExecution on a
                        // session subclass, with its own retries.
                        result_sessionCreate = (Map<Object, Object>) getSessionWSRequest(PersistentConfiguration.getInstance().getDeviceID(), PersistentConfiguration.getInstance().getPasskey(), PersistentConfiguration.getInstance().getConsumerID());
                        if (result_sessionCreate == null) {
                            // Resetting to 0 before throwing lets a later session error try again.
                            // The IOException handler then returns returnMap, which here still
                            // holds the server's 503 response, or null in the marker case.
                            sessionErrorCount = 0;
                            throw new IOException("MAP RETURNED NULL in Session Create");
                        }
                        // Holding the counter at 1 bounds the recursion below: if the repeated
                        // call gets 503 again, its increment gives 2 and it returns that error
                        // instead of recreating once more.
                        sessionErrorCount = 1;
                        PersistentConfiguration.getInstance().setSessionCreateWebServiceCallData(result_sessionCreate);
                    }
                    if (result_sessionCreate != null && result_sessionCreate.containsKey(CODE)) {
                        ((Long) result_sessionCreate.get(CODE)).longValue();
                    }


                    // Follow-up work after a new session: sync check, inbox refresh command and,
                    // when configured, the add-content summary read.
                    if (PersistentConfiguration.getInstance().isValidSessionID()) {
                        SyncManager.getInstance().checkOrCallSyncIntent();
                        ServerCommandManager.sendCommands(context, ServerCommandManager.ServiceCommandType.REFRESH_INBOX);
                        if (Configuration.shouldUseAddContentFlow())
                            AddContentManager.getInstance().readSummary();
                    }
                    if (PersistentConfiguration.getInstance().isValidSessionID()) {
                        // The original request is sent again through the three-argument overload,
                        // so its result, including any of its own retries, becomes this call's
                        // result.
                        returnMap = webServiceCallExecution(wsNameToSave, wsMethod, jsonRPCVersion);
                    } else {
                        // When no valid session came out of the create call, the caller gets the
                        // session-create response in place of its own.
                        returnMap = result_sessionCreate;
                    }
                }
            } else if (responseCode.equalsIgnoreCase(GENERAL_ERROR_CODE)) {
                Log.i("500 OCCURED ON:", wsName);

            } else if (responseCode.equalsIgnoreCase(THIRD_PARTY_AUTH_INVALID)) {
                Log.i("506 OCCURED ON:", wsName);

            } else if (responseCode.equalsIgnoreCase(SESSION_CREATE_ERROR) || responseCode.equalsIgnoreCase(PASSKEY_INVALID_ERROR)) {
                // Codes 504 and 654 sign the user out on the backend; returnMap is still returned
                // to the caller.
                SignoutManager.getInstance().processSignOutBackend(true);
            } else {
                Logger.log("CommunicationManager OCCURED ON:", wsName);
            }
        } catch (SSLHandshakeException sslHandshakeException) {
            Logger.log(TAG, "SSLHandshakeException in " + wsName);
            // Only an SSL handshake failure sets retry; every other exception returns returnMap as
            // it stood, usually null.
            retry = true;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            Log.i(TAG, "IOException in " + wsName);
        } catch (ParseException e) {

            Log.i(TAG, "ParseException in " + wsName);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes in, reader and writer and disconnects on every path, catching close errors so
            // they cannot replace the return value.
            try {
                if (in != null) {
                    in.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();

                Log.i(TAG, "Exception in " + wsName);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }


        if (retry) {
            // The first retry of a request creates its context, named like "Device.py.Create".
            // Later attempts reuse the context passed in by the three-argument loop.
            if (requestContext == null) {
                String logName = decoratedWsAndMethod(wsName, wsMethod);
                requestContext = RequestContextFactory.createRequestContext(logName);
            }

            // Each failed attempt increments the context count. Once the limit is passed,
            // returnMap (null after a handshake failure) is returned, which ends the caller's
            // loop.
            boolean exceedsMaximumAttempts = requestContext.incrementAndCheckIfExceedsMaxAttempts();
            if (exceedsMaximumAttempts) {
                Logger.log(TAG, "exceedsMaxAttempts! requestContext = " + requestContext);
                return returnMap;
            } else {
                Logger.log(TAG, "Retry! requestContext = " + requestContext);
                // The backoff delay is taken only when sessionSuccess was cleared by a repeated
                // session error in this attempt.
                if (!sessionSuccess) {
                    long currentDelay = requestContext.getNextDelayMs();
                    Logger.log(TAG, "RetryAllowed! Thread.sleep = " + currentDelay + "; requestContext=" + requestContext);
                    try {
                        Thread.sleep(currentDelay);
                    } catch (InterruptedException interruptedException) {
                        // Restores the interrupt flag so code above can see it, and gives up
                        // without a retry map.
                        Thread.currentThread().interrupt();
                        Logger.log(TAG, "Interrupted! Thread.sleep = " + currentDelay + "; requestContext=" + requestContext);
                        return returnMap;
                    }
                }
                // A fresh map holding only the context tells the three-argument overload to try
                // again with it.
                HashMap<Object, Object> returnObjectOnRetry = new HashMap<>();
                returnObjectOnRetry.put(REQUEST_CONTEXT, requestContext);
                return returnObjectOnRetry;
            }
        }
        return returnMap;
    }


    /**
     * Returning false lets a subclass send its request even when no valid session ID is stored.
     * The base class always requires one.
     */
    protected boolean requestNeedsValidSessionId() {
        return true;
    }


    /**
     * The params list is always [credentials, descriptor]. In this JSON-RPC library the third
     * constructor argument is the request id, so the value passed as jsonRPCVersion is sent as the
     * id.
     */
    public String createJsonRequestString(String wsName, String wsMethod, String jsonRPCVersion) {
        List<Object> params = new ArrayList<>();
        Map<Object, Object> credentialsMap = createCredentials(wsName);
        params.add(credentialsMap);
        Map<Object, Object> descriptorMap = createDescriptor(wsName);
        params.add(descriptorMap);
        JSONRPC2Request request = new JSONRPC2Request(wsMethod, params, jsonRPCVersion);
        return request.toString();

    }

    /**
     * Common fields sent with every request; the timestamp is read fresh from
     * PersistentConfiguration on each call. Subclasses can override this to add fields.
     */
    public Map<Object, Object> createCredentials(String wsName) {
        Map<Object, Object> credentialsMap = new HashMap<>();

        credentialsMap.put("lc_id", Configuration.getLCid());
        credentialsMap.put("partner_id", Configuration.getPartnerId());
        credentialsMap.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        credentialsMap.put("ws_ver", Configuration.getWSVersion());
        return credentialsMap;

    }

    /**
     * Empty by default; subclasses override it to describe the record being created or read.
     */
    public Map<Object, Object> createDescriptor(String wsName) {
        Map<Object, Object> descriptorMap = new HashMap<>();
        return descriptorMap;
    }

    /**
     * Parses the full response body and returns its "result" member. A ParseException propagates
     * to the caller, and a body that is not a JSON object fails with a ClassCastException.
     */
    public Map<Object, Object> getDataValueFromWebServer(String return_value)
            throws ParseException {
        JSONParser parser = new JSONParser();
        Map<Object, Object> json_result = (Map<Object, Object>) parser.parse(return_value);
        Map<Object, Object> result_data = (Map<Object, Object>) json_result.get("result");
        return result_data;
    }

    /**
     * Same parsing as getDataValueFromWebServer; webServiceCallExecution uses this one to get the
     * map it returns and reads the status code from.
     */
    public Map<Object, Object> getResponseData(String return_value)
            throws ParseException {
        JSONParser parser = new JSONParser();
        Map<Object, Object> responseParsed = (Map<Object, Object>) parser.parse(return_value);
        Map<Object, Object> resultData = (Map<Object, Object>) responseParsed.get("result");
        return resultData;
    }

    /**
     * Each helper below makes a new subclass instance per call and uses the looping three-argument
     * overload, so retries are handled before it returns.
     */
    public static Object getPartnerInfoWSRequest() {
        CommunicationManager communicationManager = new PartnerInfoManager();
        Object response = communicationManager.webServiceCallExecution("PartnerInfo.py", METHOD_READALL, CommunicationManager.JSONRPC);
        return response;
    }

    public static Object getPartnerConsumerProxyWSRequest(Map udid_map, String consumerGroup) {
        CommunicationManager communicationManager = new PartnerConsumerProxyManager(udid_map, consumerGroup);
        Object response = ((HashMap) communicationManager.webServiceCallExecution("PartnerConsumerProxy.py", METHOD_CREATE, CommunicationManager.JSONRPC));
        return response;
    }

    public static Object getSessionValidationWSrequest() {
        CommunicationManager communicationManager = new SessionValidationManager();
        return ((HashMap) communicationManager.webServiceCallExecution("SessionValidation", METHOD_READ, CommunicationManager.JSONRPC));
    }

    public static Object getDeviceWSRequest() {
        CommunicationManager communicationManager = new DeviceManager();
        return communicationManager.webServiceCallExecution("Device.py", METHOD_CREATE, CommunicationManager.JSONRPC);
    }

    public static Object getDeviceActivationLoginWSRequest(String resourceUrl) {
        CommunicationManager communicationManager = new DeviceActivationLoginManager(resourceUrl);
        return communicationManager.webServiceCallExecution("DeviceActivationLogin.py", METHOD_CREATE, CommunicationManager.JSONRPC);
    }

    public static Object getSessionWSRequest(String device_id, String passkey, String consumer_id) {
        CommunicationManager communicationManager = new SessionManager(device_id, passkey, consumer_id);
        return communicationManager.webServiceCallExecution("Session.py", METHOD_CREATE, CommunicationManager.JSONRPC);
    }

    public static Object getConsumerDetailsWSRequest(int consumerId) {
        CommunicationManager communicationManager = new ConsumerDetailsManager(consumerId);
        return communicationManager.webServiceCallExecution("Consumer.py", METHOD_READ, CommunicationManager.JSONRPC);
    }

    /**
     * Overload taking the consumer ID as an int; it builds the same Session.py Create request.
     */
    public static Object getSessionWSRequest(String device_id, String passkey, int consumer_id) {
        CommunicationManager communicationManager = new SessionManager(device_id, passkey, consumer_id);
        return communicationManager.webServiceCallExecution("Session.py", METHOD_CREATE, CommunicationManager.JSONRPC);
    }

    public static Object getAppUpdateRequest() {
        CommunicationManager communicationManager = new ApplicationUpdateManager();
        return communicationManager.webServiceCallExecution("AppUpdate.py", METHOD_READ, CommunicationManager.JSONRPC);
    }


    /**
     * Example: "Session.py" and "Create" give "Session.py.Create", the label used when a retry
     * RequestContext is created.
     */
    public static String decoratedWsAndMethod(String wsName, String wsMethod) {
        return wsName + "." + wsMethod;
    }
}
