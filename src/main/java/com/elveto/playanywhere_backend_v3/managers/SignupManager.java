/*
 * Runs the signup, login, password-reset and username flows against backend JSON-RPC services on
 * background AsyncTasks, and reports each stage through sendMsg using the message pairs declared
 * here. retrieveForm is the main path: it reads the partner sets, tries each auto_login or
 * auto_signup set by filling its hidden token fields with processFields, builds a request with
 * createRequestMap and posts it to the Login call. processResponse is shared by the automatic and
 * the manual login paths and, on a "200" reply, writes the session, ids and passkey into
 * PersistentConfiguration, which isLoggedIn later reads. The four request methods share the single
 * runningTask slot, so only one of them runs at a time.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.PCPSet;
import com.elveto.playanywhere_backend_v3.logic.fcm.FCMManager;
import com.elveto.playanywhere_backend_v3.managers.comm.ConsumerDeviceManager;
import com.elveto.playanywhere_backend_v3.managers.comm.ForgotPasswordManager;
import com.elveto.playanywhere_backend_v3.managers.comm.PartnerInfoManager;
import com.elveto.playanywhere_backend_v3.managers.comm.TimeRequest;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets mContext and sendMsg from BaseManager; callers reach the one shared instance through
 * getInstance.
 */
public class SignupManager extends BaseManager {
  
  private static final String TAG = "SignupManager";
  private static final int NUMBER_OF_ITEMS_TO_SCAN_IN_HISTORY = 50;
  /**
   * createRequestMap nests each field under this key, so a field is sent as name -> {"value": v}.
   */
  private static final String VALUE_KEY = "value";
  
  /**
   * volatile is what makes the double-checked locking in getInstance work: without it another
   * thread could see a non-null reference before the constructor and initialize have finished.
   */
  private static volatile SignupManager mInstance;
  
  /**
   * Set once in initialize. processResponse writes the login results here, and isLoggedIn and
   * ConsumerUsernameAsyncTask read them.
   */
  PersistentConfiguration mPersistentConfiguration;
  
  /**
   * Holds all fifteen message pairs. getSignupFilter adds the second element of each one as an
   * intent action, so a new message must be listed here for that filter to receive it.
   */
  public static final Pair<?, ?>[] MESSAGES = {
      SignupMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG,
      SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG,
      SignupMessages.MESSAGE_DISPLAY_SPLASH_SCREEN,
      SignupMessages.MESSAGE_HIDE_SPLASH_SCREEN,
      SignupMessages.MESSAGE_PARTNER_INFO_CONNECTION_ERROR,
      SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE,
      SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE_ERROR,
      SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR,
      SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE,
      SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR,
      SignupMessages.MESSAGE_INVALID_STRUCTURE_ERROR,
      SignupMessages.MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR,
      SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR,
      SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE,
      SignupMessages.MESSAGE_USERNAME_REFRESH
  };
  
  /**
   * The one task slot shared by the forgotten-password, form, post and username requests. A
   * request replaces it only when it is null, finished or cancelled. A call made while another
   * task is still running executes nothing, and its input is dropped.
   */
  AsyncTask<Void, ?, ?> runningTask;
  
  public static final class SignupErrorCodes {
    public static final int ERROR_CODE_500 = 500;
    public static final int ERROR_CODE_598 = 598;
  }
  
  /**
   * Each pair joins an integer id to the string used as the intent action. The project's util.Pair
   * is assigned to android.util.Pair fields, so it must be a subtype of android.util.Pair.
   */
  public static final class SignupMessages {
        
    public static final Pair<Integer,String> MESSAGE_DISPLAY_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(1, "MESSAGE_DISPLAY_PROGRESS_DIALOG");
    public static final Pair<Integer,String> MESSAGE_HIDE_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(2, "MESSAGE_HIDE_PROGRESS_DIALOG");
    public static final Pair<Integer,String> MESSAGE_DISPLAY_SPLASH_SCREEN = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(3, "MESSAGE_DISPLAY_SPLASH_SCREEN");
    public static final Pair<Integer,String> MESSAGE_HIDE_SPLASH_SCREEN = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(4, "MESSAGE_HIDE_SPLASH_SCREEN");
    public static final Pair<Integer,String> MESSAGE_PARTNER_INFO_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(5, "MESSAGE_PARTNER_INFO_CONNECTION_ERROR");
    public static final Pair<Integer,String> MESSAGE_PARTNER_INFO_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(6, "MESSAGE_PARTNER_INFO_RESPONSE_ERROR");
    public static final Pair<Integer,String> MESSAGE_PARTNER_INFO_RESPONSE = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(7, "MESSAGE_PARTNER_INFO_RESPONSE");
    public static final Pair<Integer,String> MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(8, "MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR");
    public static final Pair<Integer,String> MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(9, "MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR");
    public static final Pair<Integer,String> MESSAGE_CONSUMER_DEVICE_RESPONSE = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(10, "MESSAGE_CONSUMER_DEVICE_RESPONSE");
    public static final Pair<Integer,String> MESSAGE_INVALID_STRUCTURE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(11, "MESSAGE_INVALID_STRUCTURE_ERROR");
    public static final Pair<Integer,String> MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(12, "MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR");
    public static final Pair<Integer,String> MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(13, "MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR");
    public static final Pair<Integer,String> MESSAGE_FORGOT_PASSWORD_RESPONSE = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(14, "MESSAGE_FORGOT_PASSWORD_RESPONSE");
    public static final Pair<Integer,String>MESSAGE_USERNAME_REFRESH = new com.elveto.playanywhere_backend_v3.util.Pair<Integer,String>(15, "MESSAGE_USERNAME_REFRESH");
  }
  
  /**
   * Keys and tags for the callback Bundle. The value under CALLBACK_TYPE_KEY names the service
   * call whose reply map is stored under RESPONSE_MAP_KEY.
   */
  public static final class SignupBundle {
    
    public static final String CALLBACK_TYPE_KEY = "com.elveto.playanywhere_backend_v3.managers.callback_type";
    public static final String RESPONSE_MAP_KEY = "com.elveto.playanywhere_backend_v3.managers.response";
    
    public static final String CONSUMER_DEVICE_CREATE_TYPE = "ConsumerDevice.Create";
    public static final String PARTNERINFO_READALL_TYPE = "PartnerInfo.ReadAll";
    public static final String FORGOT_PASSWORD_CREATE_TYPE = "ForgotPassword.Create";

  }
  
  /**
   * initialize runs on the local instance before it is published to mInstance, so no caller can
   * get an instance whose mPersistentConfiguration is still null.
   */
  public static SignupManager getInstance() {
    if (mInstance == null) {
      synchronized (SignupManager.class) {
        if (mInstance == null) {
        SignupManager instance = new SignupManager();
        instance.initialize();
        mInstance = instance;
        }
      }
    }
    return mInstance;
  }
  
  /**
   * Every method that uses mContext or mPersistentConfiguration depends on this having run, which
   * getInstance guarantees.
   */
  private void initialize() {
    Log.i(TAG, "initialize");
    mContext = Configuration.GLOBALCONTEXT;//use global context
    mPersistentConfiguration = PersistentConfiguration.getInstance();
  }

  /**
   * Only a RUNNING task is cancelled, and cancel(true) may interrupt its background thread. The
   * tasks that override onCancelled use it to hide the progress dialog. Clearing the slot always
   * lets the next request create a fresh task.
   */
  public void cancel() {
    if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
      runningTask.cancel(true);
    }
    runningTask = null;
  }
  
  /**
   * Creates an IntentFilter with the actions of all signup messages.
   * @return the filter holding every action in MESSAGES.
   */
  public IntentFilter getSignupFilter() {
    // Builds a new filter on every call and registers the action string of each entry in MESSAGES.
    IntentFilter lManagerIntentFilter = new IntentFilter();
    for (Pair<?, ?> lMessage : MESSAGES) {
        lManagerIntentFilter.addAction((String) lMessage.second);
    }
    
    return lManagerIntentFilter;
  }

  /**
   * Adds only the username-refresh action. It changes and returns the filter it is given, or a new
   * filter when given null.
   */
  public IntentFilter updateWithUsernameFilter(IntentFilter filter) {
    if(filter == null){
      filter = new IntentFilter();
    }
    filter.addAction(SignupMessages.MESSAGE_USERNAME_REFRESH.second);
    return filter;
  }
  
  /**
   * Works outside runningTask, so it never blocks or is blocked by the other requests. It does
   * nothing when the device is offline. The result is fire-and-forget: only a reply with code
   * "200" stores its data string as the time delta, and every other outcome is ignored.
   */
  public void syncTime(){
    if(Utils.isDeviceOnline()){
      new Thread(new Runnable(){
        public void run(){
          TimeRequest timeRequest = new TimeRequest();
          Map<?,?> responseMap = timeRequest.webServiceCallExecution("Time.py", "Read", "jsonrpc");
          // The code is compared as text without regard to case, so both a numeric 200 and the
          // string "200" match.
          if (responseMap != null && responseMap.containsKey("code") && responseMap.get("code").toString().equalsIgnoreCase("200")) {
             final String time = ((String) responseMap.get("data"));
             PersistentConfiguration.getInstance().setTimeDelta(time);
          }
        }
      }).start();
    }
  }
  
  /**
   * Checks in two stages. First it looks at the passkey already in memory, then at the "TEXT"
   * SharedPreferences. In both places "NoPasskey" is the default that means no passkey is stored.
   */
  public boolean isLoggedIn() {
    
    //Test if SignupManager already got the passkey loaded from the sharedPreferences
    if( ! mPersistentConfiguration.getPasskey().equals("NoPasskey") ) {
      return true;
    } 
    
    boolean lRetVal = false;
      
      SharedPreferences lData = Configuration.GLOBALCONTEXT.getSharedPreferences("TEXT", 0);

      String passkey = lData.getString("passkey", "NoPasskey");
      
      if(passkey.equals("NoPasskey"))
        lRetVal = false;
      else{
          // A stored passkey also loads the device id and consumer id into memory, so the next
          // call returns at the first check.
          lRetVal = true;
          String deviceID = lData.getString("device_id", "NoDeviceID");
          mPersistentConfiguration.setDeviceID(deviceID);
          // -1 is the value used when no consumer id was saved.
          int consumer_id = lData.getInt("consumer_id", -1);
          mPersistentConfiguration.setConsumerID(consumer_id);
          mPersistentConfiguration.setPasskey(passkey);
      }
    return lRetVal;
  }
  
  public int minDelay() {
    return Configuration.getMinimumDelay();
  }
  
  public boolean forceSplashScreen() {
    return Configuration.getForceSplashScreen();
  }
  
  /**
   * A finished AsyncTask can't be run again, so a finished or cancelled task is replaced with a
   * new one that carries this email. A task that is still running is left alone and the email is
   * dropped.
   */
  public void submitEmailOnForgottenPassword(String email) {
    if(runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled() ) 
    {
      runningTask = new ForgotPasswordAsyncTask(email);
    }
    // Calling execute on a task that is already running throws IllegalStateException, so this
    // check guards that case.
    if(runningTask.getStatus() != AsyncTask.Status.RUNNING) {
    	runningTask.execute();
    }
  }

  /**
   * Retrieve form: Sign-up with auto array set in PartnerInfo 
   */
  public void retrieveForm() {
    // Follows the same slot rule as the forgotten-password request, but starts the partner-info
    // and auto-login flow.
    if(runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled() ) 
    {
      runningTask = new PartnerInfoAsyncTask();
    }
    if(runningTask.getStatus() != AsyncTask.Status.RUNNING) {
      runningTask.execute();
    }
  }
  
  /**
   * Submits the filled-in form of the set (its result fields) with ConsumerDevice Login.
   */
  public void postForm(PCPSet set) {
    // set must not be null. Its id and result fields are read once, when the task is created, so
    // later edits to set are not sent.
    if(runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled() ) 
    {
      runningTask = new ConsumerDeviceAsyncTask(set.getSetId(), set.getResultFields());
    }
    if(runningTask.getStatus() != AsyncTask.Status.RUNNING) {
      runningTask.execute();
    }
  }

  /**
   * Follows the same slot rule. It refreshes the stored username for the consumer id that is
   * already saved.
   */
  public void retrieveUsername() {
    if(runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled() ) 
    {
      runningTask = new ConsumerUsernameAsyncTask();
    }
    if(runningTask.getStatus() != AsyncTask.Status.RUNNING) {
      runningTask.execute();
    }
  }
  
  // ------------ BackEnd Communication -------------- //

  class ConsumerUsernameAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Filled on the background thread and read in onPostExecute. The parameter of onPostExecute
     * has the same name, which is why that method uses this.result.
     */
    Map result;
    
    @Override
    protected Void doInBackground(Void... arg0) {
      result = (Map) CommunicationManager.getConsumerDetailsWSRequest(mPersistentConfiguration.getConsumerID());
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
      // A null reply or a code other than "200" sends no message, so listeners never learn of the
      // failure.
      if(this.result == null || ! this.result.get("code").toString().equalsIgnoreCase("200")) {
        return; // silent fail...
      }
      
      //Code below only occures when we have a successful response.
      Map data = (Map) this.result.get("data");
      // The username is stored before the refresh message is sent, so receivers that read it from
      // PersistentConfiguration get the new value.
      String newUsername = (String) data.get("username");
      mPersistentConfiguration.setConsumerUsername(newUsername);
      sendMsg(SignupMessages.MESSAGE_USERNAME_REFRESH);
    }    
  };
  
  /**
   * The manual login path, which shows a progress dialog. Its reply goes through processResponse
   * with messages enabled, so the UI gets a connection-error, response-error or success message.
   */
  class ConsumerDeviceAsyncTask extends AsyncTask<Void, Void, Map<?, ?>> {
    
    /**
     * Captured in the constructor from the set passed to postForm.
     */
    private String setid;
    private Map<?, ?> formFields;
    
    public ConsumerDeviceAsyncTask(String setid, Map<?, ?> formFields) {
      this.setid = setid;
      this.formFields = formFields;
    }
    
    @Override
    protected void onPreExecute() {
      // Both onPostExecute and onCancelled hide the dialog again, so it closes whether or not the
      // task completes.
      sendMsg(SignupMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG);
    }

    @Override
    protected Map<?, ?> doInBackground(Void... arg0) {
      ConsumerDeviceManager lCDM = new ConsumerDeviceManager(setid, formFields);
      return lCDM.webServiceCallExecution("ConsumerDevice.py", "Login", "jsonrpc");
    }
    
    @Override
    protected void onPostExecute(Map<?, ?> result) {
      sendMsg(SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG);

      // true makes processResponse send its error or success message, and on success it may also
      // start the add-content summary.
      processResponse(result, true);
    }
    
    @Override
    protected void onCancelled() {
      // AsyncTask skips onPostExecute after a cancel, so the dialog must be hidden here.
      sendMsg(SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
    }
    
  }

  /**
   * Does all of its work, auto-login included, inside doInBackground and sends its messages from
   * there. That is why onPostExecute is empty.
   */
  private class PartnerInfoAsyncTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected void onPreExecute() {
      // The matching hide message is sent only at the end of doInBackground. The connection-error
      // and response-error returns send just their error message.
      sendMsg(SignupMessages.MESSAGE_DISPLAY_SPLASH_SCREEN);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
      try {
        // Keeps the splash shown for at least minDelay milliseconds. An interrupt, for example
        // from cancel(true), cuts the wait short and the work goes on.
        Thread.sleep(minDelay());
      } catch (InterruptedException e) {
        //Use he minimum delay as a background Delay...
      }
      
      PartnerInfoManager partnerInfoManager = new PartnerInfoManager();
      Map<?, ?> responseMap = partnerInfoManager.webServiceCallExecution("PartnerInfo.py", "ReadAll", "jsonrpc");
      
      // A null reply is treated as a connection failure.
      if (responseMap == null) {
        sendMsg(SignupMessages.MESSAGE_PARTNER_INFO_CONNECTION_ERROR);
        return false;
      }
      
      String code = responseMap.get("code").toString();
      
      // create the callback Bundle
      Bundle callbackBundle = new Bundle();
      // The bundle is tagged with the ReadAll reply first. It is re-tagged only when an auto-login
      // succeeds, so failed login attempts never overwrite it.
      callbackBundle.putString(SignupBundle.CALLBACK_TYPE_KEY, SignupBundle.PARTNERINFO_READALL_TYPE);
      callbackBundle.putSerializable(SignupBundle.RESPONSE_MAP_KEY, (Serializable) responseMap);
      
      boolean result = false;
      if (!code.equals("200")) {
        sendMsg(SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE_ERROR, null, callbackBundle);
        return false;
      }
      
      // The sets are tried in the order generateSet returns them. Only auto_login and auto_signup
      // sets are tried, and the first one whose login succeeds ends the loop.
      ArrayList<?> subsets = PCPSet.generateSet((ArrayList<?>) responseMap.get("data"));
      for (Object lObj : subsets) {
        PCPSet lSet = (PCPSet) lObj;
        if (!(lSet.getAction().equals("auto_login") || lSet.getAction().equals("auto_signup"))) {
          continue;
        }        
        
        // set the result fields
        Map<String, String> resultFields = lSet.getResultFields();
        
        // In the "auto_signup" and "auto_login" subsets fields may carry tokens
        // (TOKEN_PHONENUMBER for example); processFields puts the values of
        // these tokens into resultFields.
        boolean processFieldsResultIsOK = processFields(lSet.getSignupFields(), resultFields);
        
        // A set whose fields fail their checks is skipped, and the loop moves on to the next set
        // instead of ending the task.
        if(!processFieldsResultIsOK)
          continue;
        
        // check subset with empty fields 
        boolean resultFieldsIsEmpty = true;
        // The set is sent if at least one result field is non-empty. For example, {phone:"",
        // hw:""} is skipped, while {phone:"", hw:"abc"} is sent.
        for (String lKey : resultFields.keySet()) {
          if (!TextUtils.isEmpty(resultFields.get(lKey))) {
            resultFieldsIsEmpty = false;
            break;
          } 
        }
        
        // skip the subset when every result field is empty
        if (resultFieldsIsEmpty) {
          Logger.log("SignupManager", "PartnerInfoAsyncTask: not sending " +
              lSet.getAction() + " because resultFields is empty");
          continue;
        }
        
        /* Create request using Object mapping*/
        Map<String, Object> request = createRequestMap(lSet.getSignupFields(), resultFields);
        // Errors are not reported for each attempt, because processResponse is called with false.
        // A successful attempt still stores the session, ids and passkey.
        ConsumerDeviceManager lCDM = new ConsumerDeviceManager(lSet.getSetId(), request);
        responseMap = lCDM.webServiceCallExecution("ConsumerDevice.py", "Login", "jsonrpc");
        result = processResponse(responseMap, false);
        if (result) {
          // On success the bundle carries the login reply, tagged as ConsumerDevice.Create, in
          // place of the ReadAll reply.
          callbackBundle.putString(SignupBundle.CALLBACK_TYPE_KEY, SignupBundle.CONSUMER_DEVICE_CREATE_TYPE);
          callbackBundle.putSerializable(SignupBundle.RESPONSE_MAP_KEY, (Serializable) responseMap);
          break;
        }
      }
      // When no auto-login succeeded, the receiver gets the partner-info message together with the
      // ReadAll map stored before the loop.
      if (result) {
        sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE, null, callbackBundle);
      } else {
        sendMsg(SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE,null, callbackBundle);
      }
      sendMsg(SignupMessages.MESSAGE_HIDE_SPLASH_SCREEN );
      // Returns true whether or not an auto-login succeeded. onPostExecute ignores the value.
      return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    }

  }
  
  /**
   * Builds the login request from the signup field list. Fields of type "number" are parsed to
   * Integer, and fields with no value are left out. For example, fields phone:string and
   * age:number with results {phone:"123", age:"30"} give {phone:{value:"123"}, age:{value:30}}. On
   * the auto-login path, processFields has already parsed each number that reaches this method.
   */
  private Map<String, Object> createRequestMap(ArrayList<?> signupFields,
      Map<String, String> resultFields) {
    Map<String, Object> request = new HashMap<String, Object>();
    for (Map<?, ?> signUpFieldMap : (ArrayList<Map<?, ?>>) signupFields) {
      String fieldName = (String) signUpFieldMap.get("name");

      String type = (String) signUpFieldMap.get("type");
      
      //put the value...
      Object value = null;
      
      if("number".equals(type) && resultFields.get(fieldName) != null) {
        value = Integer.parseInt(resultFields.get(fieldName));        
      }
      else {
        value = resultFields.get(fieldName);
      }
      
      //some data is not available. Treat these as optional fields
      if(value == null) {
        continue;
      }
      
      Map<String,Object> fieldData = new HashMap<String,Object>();
      fieldData.put(VALUE_KEY, value);
      request.put(fieldName, fieldData);
      
    }
    
    return request;
  }
  
  /**
   * The email is fixed in the constructor, which is why submitEmailOnForgottenPassword builds a
   * new task for every new email.
   */
  private class ForgotPasswordAsyncTask extends AsyncTask<Void, Void, Map<?, ?>> {

    String email;
    
    public ForgotPasswordAsyncTask(String email) {
      this.email = email;
    }
    
    @Override
    protected void onPreExecute() {
      sendMsg(SignupMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG);
    }

    @Override
    protected Map<?, ?> doInBackground(Void... arg0) {
      ForgotPasswordManager forgotPasswordManager = new ForgotPasswordManager(email);
      return forgotPasswordManager.webServiceCallExecution("ForgotPassword.py", "Create", "jsonrpc");
    }
    
    @Override
    protected void onPostExecute(Map<?, ?> responseMap) {
      sendMsg(SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
      
      // There are three outcomes. A null reply sends a connection error. A code other than "200"
      // sends a response error with the bundle. Any other reply sends the success message with the
      // same bundle, tagged ForgotPassword.Create.
      if (responseMap == null) {
        sendMsg(SignupMessages.MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR);
        return;
      }
      
      String code = responseMap.get("code").toString();
      
      // create the callback Bundle
      Bundle callbackBundle = new Bundle();
      callbackBundle.putString(SignupBundle.CALLBACK_TYPE_KEY, SignupBundle.FORGOT_PASSWORD_CREATE_TYPE);
      callbackBundle.putSerializable(SignupBundle.RESPONSE_MAP_KEY, (Serializable) responseMap);
      
      if (!code.equals("200")) {
        sendMsg(SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR, null, callbackBundle);
        return;
      }
      
      
      sendMsg(SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE, null, callbackBundle);
    }    
    
    @Override
    protected void onCancelled() {
      // Closes the dialog opened in onPreExecute, because onPostExecute is not called after a
      // cancel.
      sendMsg(SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
    }

  }
  
  /**
   * processFields uses this for hidden fields whose default value is TOKEN_PHONENUMBER.
   */
  public String retrievePhoneNumber() { 
    return Configuration.getPhoneNumber();
  }
  
  /**
   * processFields uses this for hidden fields whose default value is TOKEN_HARDWARE_ID.
   */
  public String retrieveHardwareId() {
    return Configuration.getHardwareId();
  }
  
  public String retrieveFBToken() {
    return null;
  }
  
  public String retrieveFBEmail() {
    return null;
  }
  
  /**
   * Always returns null, so a TOKEN_BROWSER_HISTORY field in processFields rejects its set unless
   * the field is optional, in which case it is given "".
   */
  public String retrieveBrowserHistory(String matchPattern) {
    return null;
  }
  
  public String retrieveSMSHistory() {
    return null;
  }
  
  /**
   * Returns true only for a reply with code "200", after the login data is stored.
   * sendErrorMessages governs every message sent here, the success message included, and also the
   * add-content summary.
   */
  private boolean processResponse(Map<?, ?> responseMap, boolean sendErrorMessages) {
    if (responseMap == null) {
        if(sendErrorMessages) {
          sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR);
        }
        return false;
      }

      String code = responseMap.get("code").toString();

      // create the callback Bundle
      Bundle callbackBundle = new Bundle();
      callbackBundle.putString(SignupBundle.CALLBACK_TYPE_KEY, SignupBundle.CONSUMER_DEVICE_CREATE_TYPE);
      callbackBundle.putSerializable(SignupBundle.RESPONSE_MAP_KEY, (Serializable) responseMap);
      
      if(!code.equals("200")){
        if(sendErrorMessages) {
          sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR, null, callbackBundle);
        }
        return false;
      }
      
      // client_rights is stored only when it is a map. The household and consumer ids are cast to
      // Long, so the reply must carry them as Long values.
      Map data = (Map) responseMap.get("data");
      mPersistentConfiguration.setSessionID((String) data.get("session_id"));
      
      if(data.get("client_rights") instanceof Map){
        mPersistentConfiguration.setClientRights((Map)data.get("client_rights"));
      }
      mPersistentConfiguration.setHouseholdID((Long)data.get("household_id"));
      mPersistentConfiguration.setConsumerID((Long)data.get("consumer_id"));
      mPersistentConfiguration.setClientFunctionalities((Map)data.get("client_functionalities"));
      mPersistentConfiguration.setDeviceID((String)data.get("device_id"));
      mPersistentConfiguration.setPasskey((String)data.get("passkey"));
      
      // After a login, the token check runs only when a main manager exists and reports FCM
      // support.
      if (Configuration.MAINMANAGER != null && Configuration.MAINMANAGER.hasFCM()) {
        FCMManager.getInstance().checkSendingTokenToServer();
      }
      
      // the success message is only sent when messages are requested
      if(sendErrorMessages) {
        sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE, null, callbackBundle);
        // Because this runs only when messages are enabled, auto-login from PartnerInfoAsyncTask
        // never starts the summary read.
        if(Configuration.shouldUseAddContentFlow()){
          AddContentManager.getInstance().readSummary();
        }
      }
      
      return true;
  }
  
  /**
   * To process fields we must search for those with
   * token:TOKEN_*; TOKEN_* correspond to:
   * TOKEN_PHONENUMBER : phone number
   * TOKEN_BROWSER_HISTORY : value from retrieveBrowserHistory
   * TOKEN_SMS_HISTORY : not looked up
   * TOKEN_HARDWARE_ID : hardware id
   * TOKEN_FORGOT_PWD : the field is removed from the result fields
   * The value of these fields must be estimated at this point.
   *
   * @param signUpFields
   *            the set signup fields
   * @param resultFields
   *            the result fields corresponding to these signup fields
   * @return true if every field passes its checks, false
   *         otherwise
   */
  public boolean processFields(ArrayList<?> signUpFields,
                                           Map<String, String> resultFields) {

    // for each fields
    for (Map<?, ?> signUpFieldMap : (ArrayList<Map<?, ?>>) signUpFields) {
      // type must not be null, since every branch below calls equals on it.
      String fieldName = (String) signUpFieldMap.get("name");

      String type = (String) signUpFieldMap.get("type");
      
      // get the fields lengths
      Long minLength = null, maxLength = null;
      
      // minLength and maxLength bound the text types. min and max read the same keys and bound
      // numbers.
      if ( signUpFieldMap.containsKey("min_length") )
        minLength = (Long) signUpFieldMap.get("min_length");
      if ( signUpFieldMap.containsKey("max_length") )
        maxLength = (Long) signUpFieldMap.get("max_length");
      
      Long min = null, max = null;
      if ( signUpFieldMap.containsKey("min_length") ) {
        min = (Long) signUpFieldMap.get("min_length");
      }
      if ( signUpFieldMap.containsKey("max_length") ) {
        max = (Long) signUpFieldMap.get("max_length");
      } 
      
      // get the default value and optional status
      boolean optional = false;
      String defaultValue = null;
      
      // Boolean.valueOf gives true only for the text "true" in any case. A missing key or any
      // other text leaves the field required.
      if ( signUpFieldMap.containsKey("optional") )
        optional = Boolean.valueOf((String) signUpFieldMap.get("optional")).booleanValue();
      
      
      if ( signUpFieldMap.containsKey("default_value") )
        defaultValue = (String) signUpFieldMap.get("default_value");
      
      Integer intValue = null;
      String value = null;
      // Text lengths are checked inclusively. For example, with min_length 3 and max_length 5,
      // "ab" fails, "abc" and "abcde" pass, and "abcdef" fails.
      if (type.equals("string")) {
        
        //get the string value in the result Map
        value = resultFields.get(fieldName);
        
        if (minLength != null && value.length() < minLength.longValue())
          return false;
        if (maxLength != null && value.length() > maxLength.longValue())
          return false;
        
      }

      else if (type.equals("email")) {
        
        value = resultFields.get(fieldName);
        
        if (minLength != null && value.length() < minLength.longValue())
          return false;
        if (maxLength != null && value.length() > maxLength.longValue())
          return false;
        
        // Besides the length checks, an email must pass Utils.isEmailValid.
        if (!Utils.isEmailValid(value) )
          return false;
      }

      else if (type.equals("password")) {
        
        value = resultFields.get(fieldName);
        
        if (minLength != null && value.length() < minLength.longValue())
          return false;
        if (maxLength != null && value.length() > maxLength.longValue())
          return false;
        
      }

      // A number field with no entry, as in an auto subset, is optional: it has nothing to check.
      else if (type.equals("number") && resultFields.get(fieldName) != null) {
        // Number bounds are checked exclusively. For example, with min 0 and max 100, 0 and 100
        // fail while 1 and 99 pass. A non-numeric value makes parseInt throw
        // NumberFormatException.
        intValue = Integer.parseInt(resultFields.get(fieldName));
        if ( min != null && intValue <= min.longValue())
          return false;
        if ( max != null && intValue >= max.longValue())
          return false;
      }

      else if (type.equals("boolean")) {
        
        value  = resultFields.get(fieldName);
        
        // Only the exact lowercase texts "true" and "false" are accepted.
        if (!("true".equals(value) || "false".equals(value)))
          return false;
      }
      
      else if (type.equals("fieldlist")) {
        // nothing to check
      }

      else if (type.equals("hidden")) {
        // Fills a hidden field from its token. A token with no lookup, such as TOKEN_SMS_HISTORY,
        // or an unknown default value leaves value null, which rejects the set unless the field is
        // optional.
        if ("TOKEN_PHONENUMBER".equals(defaultValue))
          value = retrievePhoneNumber();
        else if ("TOKEN_BROWSER_HISTORY".equals(defaultValue))
          value = retrieveBrowserHistory((String) signUpFieldMap.get("match_pattern"));
        else if ("TOKEN_SMS_HISTORY".equals(defaultValue)) {
          // SMS history is not looked up
        }
        else if ("TOKEN_HARDWARE_ID".equals(defaultValue))
          value = retrieveHardwareId();
        else if ("TOKEN_FORGOT_PWD".equals(defaultValue)) {
          // we don't hold at this point
          resultFields.remove(fieldName);
          // continue skips the emptiness check below, so this field never rejects a set. Because
          // it is removed, createRequestMap finds no value for it and leaves it out of the
          // request.
          continue;
        }
        
        // if the value is null or empty
        if ( (value == null || value.equals("")) && !optional )
          return false;
        
        // An optional field with no value is stored as "", which the emptiness check in
        // PartnerInfoAsyncTask counts as empty.
        if ( value == null )
          value = "";
 
        // assign
        resultFields.put(fieldName, value);
      }

      else if (type.equals("qr_string")) {
        // nothing to check
      }

    }
    // Reached only when every field has passed. Types not listed above, and the fieldlist and
    // qr_string types, pass unchecked.
    return true;
  }
}
