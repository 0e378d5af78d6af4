/*
 * Builds Volley requests for a remote REST API and adds each one to the shared queue returned by
 * CBUtil.getRequestQueue(). Results arrive asynchronously on the caller's Listener, and failures
 * arrive on the ErrorListener. Each method chooses a request wrapper class, an HTTP method and a
 * fixed URL. For JSON-object endpoints, the method wraps the caller's listener so a fresh Gson
 * converts the raw JSONObject into the expected bean before delivery. The class keeps no state
 * between calls, and getGeoIP is the only method that checks whether the queue is null.
 */
package com.elrito.request;

import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.elrito.CBConfig;
import com.elrito.bean.CBApiKeysBean;
import com.elrito.bean.CBEmailDomainBean;
import com.elrito.bean.CBExternalPrincipalBean;
import com.elrito.bean.CBExternalPrincipalsOauthBean;
import com.elrito.bean.CBGeoIPBean;
import com.elrito.bean.CBLoginBean;
import com.elrito.bean.CBPeopleMeBean;
import com.elrito.bean.CBSSOLoginBean;
import com.elrito.bean.CBUserProfilesBean;
import com.elrito.bean.CSBatchBean;
import com.elrito.bean.CSContactResponseBean;
import com.elrito.bean.CSEmailScanOperationsResponseBean;
import com.elrito.bean.CSSyncStagingDeleteStatusListBean;
import com.elrito.bean.CSSyncStagingListsBean;
import com.elrito.bean.CSSyncStagingStatusListBean;
import com.elrito.request.volley.CBAuthorizedGeoIpJsonRequest;
import com.elrito.request.volley.CBAuthorizedGsonRequest;
import com.elrito.request.volley.CBAuthorizedGsonRequestHMAC;
import com.elrito.request.volley.CBAuthorizedGsonRequestPeopleMe;
import com.elrito.request.volley.CBAuthorizedJsonObjRequest;
import com.elrito.request.volley.CBAuthorizedJsonObjRequestMultiPart;
import com.elrito.request.volley.CBAuthorizedStringRequest;
import com.elrito.request.volley.CBLoginRequest;
import com.elrito.request.volley.CBTokenRefreshRequest;
import com.elrito.request.volley.CBUserResumeRequest;
import com.elrito.util.CBUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and no fields are shared, so each call builds and queues one independent
 * request or none.
 */
public class CBSigCapRequests {

	/**
	 * The response is delivered as a CBLoginBean because the request wrapper receives that class
	 * as its parse target. The constructor is generic, but the variable uses the raw type.
	 */
	public static void postUsersToken(final Listener<CBLoginBean> listener, ErrorListener errorListener) {
		CBTokenRefreshRequest request = new CBTokenRefreshRequest<CBLoginBean>(Request.Method.POST, "https://svc.sigcap.example/v1_6/users/token",
				CBLoginBean.class, listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}

	/**
	 * The body describes the running app: a version from CBUtil, a fixed application name, the OS
	 * name constant and the Android release string.
	 */
	public static void postUsersResume(final Listener<JSONObject> listener, ErrorListener errorListener) {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("applicationVersion", CBUtil.getVersion());
			jObject.put("applicationName", "ScanBizCardESC");
			jObject.put("osName", CBConfig.OS_NAME);
			jObject.put("osVersion", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			Log.d("log.sigcap", e.toString());
			return;
		}
		CBUserResumeRequest request = new CBUserResumeRequest(Request.Method.POST, "https://svc.sigcap.example/v1_6/users/resume",
				jObject, listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The username and password go straight to CBLoginRequest, which supplies its own URL and
	 * body.
	 */
	public static void getUsersLogin(String username, String password, final Listener<CBLoginBean> listener, ErrorListener errorListener){
		CBLoginRequest request = new CBLoginRequest(username, password, listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * This uses the HMAC-signed wrapper, unlike the other GET calls. The query flag
	 * isCbGmailApp=true is fixed in the URL.
	 */
	public static void getOauthSettings(final Listener<CBApiKeysBean> listener, ErrorListener errorListener){
		CBAuthorizedGsonRequestHMAC request = new CBAuthorizedGsonRequestHMAC<CBApiKeysBean>(Request.Method.GET, "https://svc.sigcap.example/v1_6/settings/oauth?isCbGmailApp=true",
				CBApiKeysBean.class, listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The caller's params object is sent unchanged as the JSON body.
	 */
	public static void postOauth(JSONObject params, final Listener<CBSSOLoginBean> listener, ErrorListener errorListener){
		CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(Request.Method.POST, "https://svc.sigcap.example/v1_6/users/sso/oauth",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Gson runs inside the response callback without a try block. If the
						// response does not fit CBSSOLoginBean, the exception is not passed to
						// errorListener, unlike in getSyncStagingContacts.
						listener.onResponse(new Gson().fromJson(response.toString(), CBSSOLoginBean.class));
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * This follows the same pattern as postOauth but targets the external-principals OAuth
	 * endpoint and converts the response to CBExternalPrincipalsOauthBean.
	 */
	public static void postExternalPrincipalsOauth(JSONObject params, final Listener<CBExternalPrincipalsOauthBean> listener, ErrorListener errorListener){
		CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(Request.Method.POST, "https://svc.sigcap.example/v1_6/externalprincipals/oauth",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(new Gson().fromJson(response.toString(), CBExternalPrincipalsOauthBean.class));
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The basic-auth login converts its response to the same bean type as postOauth,
	 * CBSSOLoginBean.
	 */
	public static void postBasicAuth(JSONObject params, final Listener<CBSSOLoginBean> listener, ErrorListener errorListener){
		CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(Request.Method.POST, "https://svc.sigcap.example/v1_6/users/sso/basicauth",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(new Gson().fromJson(response.toString(), CBSSOLoginBean.class));
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * No bean conversion happens here. The raw response JSONObject is forwarded to the caller as
	 * is.
	 */
	public static void postExternalPrincipalsBasicAuth(JSONObject params, final Listener<JSONObject> listener, ErrorListener errorListener){
		CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(Request.Method.POST, "https://svc.sigcap.example/v1_6/externalprincipals/basicauth",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(response);
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The DELETE response body reaches the listener as a plain String, so callers must interpret
	 * any content themselves.
	 */
	public static void deleteUsersToken(final Listener<String> listener, ErrorListener errorListener) {
		CBAuthorizedStringRequest request = new CBAuthorizedStringRequest(Request.Method.DELETE, "https://svc.sigcap.example/v1_6/users/token",
				listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * This is the same string-response DELETE as deleteUsersToken, but on the users resource.
	 */
	public static void deleteUsers(final Listener<String> listener, ErrorListener errorListener){
		CBAuthorizedStringRequest request = new CBAuthorizedStringRequest(Request.Method.DELETE, "https://svc.sigcap.example/v1_6/users",
				listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}


	/**
	 * The includeJobDetails=true query asks for job details. CBAuthorizedGsonRequest parses the
	 * response into the bean directly, so no wrapping listener is needed.
	 */
	public static void getExternalPrincipals(final Listener<CBExternalPrincipalBean> listener, ErrorListener errorListener){
		CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<CBExternalPrincipalBean>(Request.Method.GET, "https://svc.sigcap.example/v1_6/externalprincipals?includeJobDetails=true",
				CBExternalPrincipalBean.class, listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * Instead of a JSON body, the context type is supplied through Volley's getParams hook in an
	 * anonymous subclass.
	 */
	public static void postSyncStagingMultiBatch(final String contextType, final Listener<String> listener, ErrorListener errorListener) {
		CBAuthorizedStringRequest request = new CBAuthorizedStringRequest(Request.Method.POST, "https://svc.sigcap.example/v1_6/syncstaging/multibatch",
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				
				Map<String, String> params = new HashMap<String, String>();
				// The key here is the plural contextTypes, while postSyncStagingBatch sends the
				// singular contextType. Callers pass one string either way.
				params.put("contextTypes", contextType);
				
				return params;
			}
		};
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The resulting batch description is converted to CSBatchBean.
	 */
	public static void postSyncStagingBatch(final String contextType, final Listener<CSBatchBean> listener, ErrorListener errorListener) {
		JSONObject object = new JSONObject();
		try {
			object.put("contextType", contextType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(Request.Method.POST, "https://svc.sigcap.example/v1_6/syncstaging/batch",
				object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(new Gson().fromJson(response.toString(), CSBatchBean.class));
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	public static void getSyncStagingContacts(final Listener<CSSyncStagingListsBean> listener, final ErrorListener errorListener){
		// An empty JSON object is passed as the body. The filters for this GET travel in the query
		// string instead: includeContacts=true and syncMode=Manual.
		JSONObject object = new JSONObject();
		CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(Request.Method.GET, "https://svc.sigcap.example/v1_6/syncstaging?includeContacts=true&syncMode=Manual",
				object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A parse failure is caught, printed and passed to errorListener.
						try {
							listener.onResponse(new Gson().fromJson(response.toString(), CSSyncStagingListsBean.class));
						} catch (Exception e) {
							e.printStackTrace();
							// Wrapping the exception in ParseError lets callers handle a bad
							// response on the same error path as network failures.
							errorListener.onErrorResponse(new ParseError(e));
						}
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The caller's object is sent unchanged as the body of a PUT to the staging collection.
	 */
	public static void putSyncStagingSave(JSONObject object, final Listener<CSSyncStagingStatusListBean> listener, ErrorListener errorListener){
		CBAuthorizedJsonObjRequest request = new CBAuthorizedJsonObjRequest(Request.Method.PUT, "https://svc.sigcap.example/v1_6/syncstaging",
				object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(new Gson().fromJson(response.toString(), CSSyncStagingStatusListBean.class));
					}
				}, errorListener);
		// The policy allows a 30000 ms timeout with 0 retries, so the save is attempted once and
		// never re-sent. The backoff multiplier has no effect when there are no retries.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * This sends a multipart POST to the syncstaging/delete path. The response is converted to
	 * CSSyncStagingDeleteStatusListBean.
	 */
	public static void postSyncStagingIgnore(JSONObject object, final Listener<CSSyncStagingDeleteStatusListBean> listener, ErrorListener errorListener){
		CBAuthorizedJsonObjRequestMultiPart request = new CBAuthorizedJsonObjRequestMultiPart(Request.Method.POST, "https://svc.sigcap.example/v1_6/syncstaging/delete",
				object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(new Gson().fromJson(response.toString(), CSSyncStagingDeleteStatusListBean.class));
					}
				}, errorListener);
		// It uses the same single-attempt, 30-second policy as putSyncStagingSave.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The id is appended to the path without encoding. For example, an id of 42 produces a PUT to
	 * the syncstaging path followed by /42.
	 */
	public static void postSyncStagingEditAndSave(JSONObject object, String id, final Listener<CSContactResponseBean> listener, ErrorListener errorListener){
		// This uses the multipart wrapper, like postSyncStagingIgnore, but with PUT rather than
		// POST.
		CBAuthorizedJsonObjRequestMultiPart request = new CBAuthorizedJsonObjRequestMultiPart(Request.Method.PUT, "https://svc.sigcap.example/v1_6/syncstaging/" + id,
				object, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						listener.onResponse(new Gson().fromJson(response.toString(), CSContactResponseBean.class));
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The id is concatenated into the path without encoding.
	 */
	public static void deleteExternalPrincipals(String id, final Listener<Boolean> listener, ErrorListener errorListener){
		CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<JSONObject>(Request.Method.DELETE, "https://svc.sigcap.example/v1_6/externalprincipals/" + id,
				JSONObject.class, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The parsed JSONObject is discarded, so every successful response yields
						// true. Failures reach only errorListener, which means the listener never
						// receives false.
						listener.onResponse(true);
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	public static void getEmailScanOperations(final Listener<CSEmailScanOperationsResponseBean> listener, ErrorListener errorListener){
		CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<CSEmailScanOperationsResponseBean>(Request.Method.GET, "https://svc.sigcap.example/v1_6/emailscan/operations",
				CSEmailScanOperationsResponseBean.class, new Response.Listener<CSEmailScanOperationsResponseBean>() {
					@Override
					public void onResponse(CSEmailScanOperationsResponseBean response) {
						listener.onResponse(response);
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	/**
	 * This is a plain authorized GET whose response the wrapper parses straight into
	 * CBUserProfilesBean.
	 */
	public static void getUserProfiles(final Listener<CBUserProfilesBean> listener, ErrorListener errorListener){
		CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<CBUserProfilesBean>(Request.Method.GET, "https://svc.sigcap.example/v1_6/userprofiles",
				CBUserProfilesBean.class, listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
	
	public static void getGeoIP(final Listener<CBGeoIPBean> listener, ErrorListener errorListener) {
		CBAuthorizedGeoIpJsonRequest request = new CBAuthorizedGeoIpJsonRequest<CBGeoIPBean>(Request.Method.GET, "https://svc.sigcap.example/v1_6/geoip",
				CBGeoIPBean.class, listener, errorListener);
		// The policy allows a 3000 ms timeout with 0 retries, so a slow geo lookup fails fast
		// instead of blocking later work.
		request.setRetryPolicy(new DefaultRetryPolicy(3000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		RequestQueue queue = CBUtil.getRequestQueue();
		// If the queue is null, nothing is sent and neither listener is called.
		if (queue != null)
			queue.add(request);
	}

	public static void getDomainType(String email, final Listener<CBEmailDomainBean> listener, ErrorListener errorListener) {
		// This call goes to a different host from the rest of the class. The domain comes from
		// CBUtil.getDomainFromEmail and is placed in the query string without encoding.
		CBAuthorizedGsonRequest request = new CBAuthorizedGsonRequest<CBEmailDomainBean>(Request.Method.GET, "https://portal-api.sigcap.example/esc/lookup?domain=" + CBUtil.getDomainFromEmail(email),
				CBEmailDomainBean.class, listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}

	public static void getPeopleMe(String authToken, final Listener<CBPeopleMeBean> listener, ErrorListener errorListener) {
		// The caller's authToken is handed to a dedicated wrapper rather than the shared
		// authorization used by the other requests. The URL points to an external profile API.
		CBAuthorizedGsonRequestPeopleMe request = new CBAuthorizedGsonRequestPeopleMe<CBPeopleMeBean>(Request.Method.GET, "https://www.googleapis.com/plus/v1/people/me",
				authToken, CBPeopleMeBean.class, listener, errorListener);
		CBUtil.getRequestQueue().add(request);
	}
}
