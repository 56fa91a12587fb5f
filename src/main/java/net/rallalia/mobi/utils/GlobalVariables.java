/*
 * Holds the app's shared constants as interface fields, which are implicitly public, static and
 * final. They cover the server base address and REST paths, JSON response keys, SQLite table and
 * column names, preference file names and keys, exception class names, HTTP status codes, size
 * limits and a few enums. Each path is relative, starts with /api/1 and may hold brace
 * placeholders such as {id}, {questionid} or {docid}. DATE_COMPARE carries the results of the
 * DateUtils comparisons.
 */
package net.rallalia.mobi.utils;

/**
 * Application global variables interface
 *
 */
public interface GlobalVariables {

   /**
    * Application Base URL
    */
   final static String BASE_URL_CONSTANT = "https://portal.fieldservice.example";

   /**
    * Holds the same address as BASE_URL_CONSTANT.
    */
   final static String SITE_URL = "https://portal.fieldservice.example";

   /**
    * Application end-points
    */
   final static String URI_AUTH_ACCESS = "/api/1/auth/access";

   final static String URI_AUTH_TOKEN = "/api/1/auth/token";

   final static String URI_PUSH_TOKEN = "/api/1/pushtoken";

   final static String ALL_SITES_API = "/api/1/site";

   final static String GET_SITES_API = "/api/1/site/{id}";

   final static String LOCATION_API = "/api/1/location";

   final static String USER_API = "/api/1/user";

   final static String INVOICE_API = "/api/1/workorder/{id}/invoice";

   final static String WORKORDER_API = "/api/1/workorder";

   final static String QUESTIONS = "/api/1/workorder/{id}/question";

   final static String ADD_NEW_NOTES = "/api/1/workorder/{id}/note";

   final static String ADD_NEW_PICTURE = "/api/1/workorder/{id}/picture";

   /**
    * Carries two placeholders, {id} and {questionid}, and each must be filled on its own;
    * DOWMLOAD_DOCUMENT, DELETE_PICTURE and POST_TASK likewise carry a second one.
    */
   final static String ADD_NEW_ANSWER = "/api/1/workorder/{id}/question/{questionid}";

   final static String UPLOAD_DOCUMENT = "/api/1/workorder/{id}/document";

   final static String DOWMLOAD_DOCUMENT = "/api/1/workorder/{id}/document/{docid}";

   final static String ADD_SIGNATURE = "/api/1/workorder/{id}/signature";

   final static String SIGN_ON_API = "/api/1/workorder/{id}/signon";

   final static String SIGN_OFF_API = "/api/1/workorder/{id}/signoff";

   final static String JOBS_API = "/api/1/job";

   final static String WO_DETAILS = "/api/1/workorder/{id}/basic";

   final static String JOBS_STATUS_CHANGE_API = "/api/1/job/{id}";

   final static String POST_APPLICATION_SUBMIT = "/api/1/application/{id}/submit";

   final static String GET_APPLICATION_STATUS = "/api/1/application/{id}";

   final static String POST_APPLICATION = "/api/1/application/{id}";

   final static String DELETE_PICTURE = "/api/1/workorder/{id}/picture/{pictureid}";

   final static String GET_HSE_AGREEMENT = "/api/1/application/{id}/hseagreement";

   final static String GET_TECH_AGREEMENT = "/api/1/application/{id}/techagreement";

   final static String GET_TOOL_AGREEMENT = "/api/1/application/{id}/toolagreement";

   final static String POST_INSTALL_ETA = "/api/1/workorder/{id}/eta";

   //Tasks
   final static String GET_NEW_TASKS = "/api/1/workorder/{id}/task";

   final static String POST_TASK = "/api/1/workorder/{id}/task/{taskid}";

   /**
    * Application API Response fields
    */
   final static String LOGIN_FIELD_RESPONSE = "loginJsonData";

   final static String USER_FIELD_RESPONSE = "jsonUserResponse";

   final static String WORKORDER_FIELD_RESPONSE = "json_response";

   final static String JOBS_RESPONSE_FIELD = "jobsResponse";

   /**
    * Same string as WORKORDER_FIELD_RESPONSE, so a lookup by either key reaches the same entry.
    */
   final static String SITE_FIELD_RESPONSE = "json_response";

   final static String USER_ID_FIELD = "userId";

   final static String USER_RESPONSE_FIELD = "UserInfoResponse";

   final static String WO_DETAILS_RESPONSE_FIELD = "resp";

   /**
    * Application SQLite Tables
    */
   final static String LOGIN_MASTER_TABLE = "login";

   final static String USER_MASTER_TABLE = "user_master";

   final static String WORKORDER_MASTER_TABLE = "workorder_master";

   final static String SITE_MASTER_TABLE = "site_master";

   final static String WO_DETAILS_TABLE = "workorder_details";

   final static String WO_TASKS_TABLE = "workorder_tasks";

   final static String WO_NOTIFICATIONS_TABLE = "workorder_notifications";

   final static String WO_NOTES_TABLE = "workorder_notes";

   final static String WO_PICTURES_TABLE = "workorder_pictures";

   final static String WO_SIGNATURE_TABLE = "workorder_signature";

   final static String WO_QUESTIONS_TABLE = "workorder_questions";

   final static String WO_DOCS_TABLE = "workorder_docs";

   final static String UPLOAD_DOCS_TABLE = "upload_table";

   final static String DOWNLOAD_DOCS_TABLE = "download_table";

   final static String JOBS_TABLE = "jobs_master";

   final static String SELECTED_IDS_TABLE = "store_selected_Ids_master";

   final static String USER_ID_TABLE = "StoreUserId";

   final static String USER_INFO_TABLE = "UserInfoMaster";

   final static String EMPLOYEES_TABLE = "emp_table";

   final static String EMPLOYEE = "employee";

   final static String APPLICANT = "applicant";

   final static String CLIENT = "client";

   final static String APPLICATION_STATUS_TABLE = "app_stat";

   final static String ITEM_DATA = "item_data";

   final static String ITEM_URL = "item_url";

   final static String CLOSE_OUT_DOC = "closeout";

   final static String WORK_DOC_STAGE = "wds";

   final static String INSTALLER_DOC = "installer";

   final static String ITEM_ID = "item_id";

   final static String LAST_MODIFIED = "last_mod";

   /**
    * Holds id, the same text as COUNTRY_FIELD_ID and STATE_FIELD_ID.
    */
   final static String WO_ID = "id";

   //Country
   final static String COUNTRY_TABLE = "country";

   final static String COUNTRY_FIELD_ID = "id";

   final static String COUNTRY_FIELD_NAME = "name";

   //State
   final static String STATE_TABLE = "states";

   final static String STATE_FIELD_ID = "id";

   final static String STATE_FIELD_NAME = "statename";

   final static String STATE__FIELD_COUNTRY_ID = "countryid";

   /**
    * These strings equal the fully qualified names that getClass().getName() returns for the
    * matching exception classes, so they can be compared with a caught exception's class name.
    */
   final static String EOF = "java.io.EOFException";

   final static String RETROFIT_ERROR = "retrofit.RetrofitError";

   final static String SOCKET_TIME_OUT = "java.net.SocketTimeoutException";

   final static String SSL = "javax.net.ssl.SSLException";

   final static String UNKNOWN_HOST = "java.net.UnknownHostException";

   final static String CONNECTION_EXCEPTION = "java.net.ConnectException";

   /**
    * Standard HTTP codes: 200 OK, 204 No Content, which has no response body, and 304 Not
    * Modified.
    */
   final static int HTTP_STATUS_OK = 200;

   final static int HTTP_NO_CONTENT = 204;

   final static int HTTP_NOT_MODIFIED = 304;

   final static String WO_NOTIFIED = "wo_notified";

   final static String UPDATE_COMPLETE = "update_wo";

   final static String TECH_PHONE_CALL = "555-555-0100";

   final static String MY_PREFS_NAME = "MyPrefsFile";

   final static String MY_PREFS_NAME_JOBS = "MyPrefsFileJobs";

   final static String MY_PREFS_NAME_NOTIF = "pref_notif";

   final static String ENABLE_GCM = "enable_gcm";

   final static String NOTIFICATION_DISPLAYED = "not_disp";

   final static String SELECTED_WORKORDER_ID = "workorder_id";

   final static String SELECTED_JOB_Detail_WO = "seleJobWoId";

   final static String SELECTED_JOB_Detail_ID = "selectedJobId";

   final static String SELECTED_SITE_Detail_ID = "selectedSiteId";

   final static String SELECTED_SITE_ID = "site_id";

   final static String CUR_EMP = "cur_emp";

   final static String AVAILABLE_LIABILITY = "avail_liabl";

   //Date
   enum DATE_COMPARE {
      /**
       * DateUtils returns AFTER, BEFORE, EQUALS or NOTHING from its compare methods, and its
       * comparators treat NOTHING the same as BEFORE.
       */
      AFTER, BEFORE, EQUALS, cmpRes, NOTHING
   }

   final static String DOWNLOAD_W9_URL = "https://www.irs.gov/pub/irs-pdf/fw9.pdf";

   /**
    * COUNTRY, STATE and NOTES_DROPDOWN have the distinct codes 0, 1 and 2, so code that switches
    * on them needs each value to stay unique.
    */
   final static int STATE = 1;

   final static int COUNTRY = 0;

   final static int NOTES_DROPDOWN = 2;

   public enum SERVICE_MODE {
      /**
       * Adding or reordering constants changes ordinal() and the order of values(); the trailing
       * comma before the semicolon is legal Java.
       */
      AUTH_ACCESS, AUTH_TOKEN, REGISTER, LOGIN, USER, WORKORDER, USER_INFO, SITE, ADD_NEW_NOTES, NOTES, ADD_NEW_PICTURE, ADD_NEW_ANSWER,
      QUESTIONS, ADD_SIGNATURE, ALL_USERS, UPLOAD_DOCUMENT, DOCUMENT, SIGNATURE, GET_ALL_PICTURE, LOCATION, INVOICE, PUSH_TOKEN,
      AVAILABLE_JOBS, DELETE_PIC, JOB_STATUS, ON_SIGN, OFF_SIGN, GET_APP_STATUS, POST_APPLICATION, HSE_AGREEMENT, TECH_AGREEMENT,
      TOOL_AGREEMENT, POST_INSTALL_ETA, GET_DOCUMENT, WO_DETAILS, GET_TASKS, DOWNLOAD_PIC, POST_TASK_APPROVAL, ;
   }

   /**
    * 12582912 bytes is 12 × 1024 × 1024.
    */
   final static long MAX_UPLOAD_DATA_SIZE = 12582912; // 12 MB

   /**
    * 1048576 bytes is 1024 × 1024.
    */
   final static long MAX_DATA_SIZE = 1048576; // 1.0 MB

   final static String DELAY = "delay";


}
