/*
 * Performs one ad request on an AsyncTask background thread and reports the outcome to an
 * AdListener on the main thread. fetch prepares the request, opens the connection through
 * AdRequest and hands it to a ResponseReader. The reader's ResponseHandler callbacks fill the
 * task's response and error fields, and deliverResponse picks the listener method from those
 * fields rather than from its argument. The connection field is shared with cancelRequest and
 * onCancelled, which may disconnect it from another thread.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.internal.HttpUtils;
import com.garrotor.advert.internal.HttpUtils.HttpOptions;
import com.garrotor.advert.internal.RequestHelper;
import com.garrotor.advert.internal.ResponseReader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

class GetAdsTask extends AsyncTask<AdRequest, Void, AdResponse> {

	private volatile boolean cancelled = false;
	private volatile HttpURLConnection connection = null;
	private HttpOptions requestParams;

	private final AdListener listener;
	private AdResponse response;
	private AdError error;
	private final String appKey;
	private final String sessionId;
	private final WeakReference<Context> contextRef;

	@Override
	protected AdResponse doInBackground(AdRequest... params) {
		return fetch(params);
	}

	@Override
	protected void onPostExecute(AdResponse adResponse) {
		deliverResponse(adResponse);
	}

	GetAdsTask(String appKey, @Nullable String sessionId, AdListener listener, Context context) {
		this.appKey = appKey;
		this.sessionId = sessionId;
		this.listener = listener;
		this.contextRef = new WeakReference<Context>(context);
		requestParams = new HttpOptions();
		// Timeout type 2 is set here and again in setRequestParams, so options passed in later
		// also carry it; that setter writes the value into the caller's object.
		requestParams.timeoutType = 2;
	}

	synchronized void setRequestParams(HttpOptions params) {
		requestParams = params;
		requestParams.timeoutType = 2;
	}

	/**
	 * Only params[0] is used. If the context has been collected, preparation and the
	 * limit-ad-tracking warning are skipped, and performRequest then throws a plain Exception,
	 * which the last catch turns into BAD_RESPONSE.
	 */
	protected AdResponse fetch(AdRequest...params) {
		AdRequest request = params[0];
		RequestHelper helper = new RequestHelper();
		Context context = contextRef.get();
		if (context != null) {
			helper.prepare(request, context);
			if (AppUtils.isLogEnabled(context) && AdvertisingIdProvider.getAdvertisingInfo(context).limitAdTracking) {
				VerveLog.warn(context.getResources().getString(R.string.warning_lat_enabled));
			}
		}
		AdResponse response = null;
		try {
			response = performRequest(request);
		} catch (IOException e) {
			error = new AdError(AdError.Error.NETWORK_ERROR, e);
		} catch (XmlPullParserException e) {
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		} catch (Exception e) {
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		}
		// track custom ad error
		if (error != null) {
			synchronized (this) {
				addTrackParams(connection, error);
			}
		}
		// Null is returned on failure; deliverResponse reads the response and error fields
		// instead.
		return response;
	}

	/**
	 * Besides cancelling the AsyncTask, this disconnects any connection that is already open,
	 * under the same monitor that performRequest uses to publish it.
	 */
	void cancelRequest(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
		synchronized (this) {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private AdResponse performRequest(AdRequest request) throws Exception {
		HttpURLConnection connection;
		synchronized (this) {
			Context context = contextRef.get();
			if (context == null) {
				throw new Exception();
			}
			// Opening the connection and publishing it to the field happen in one synchronized
			// block. cancelRequest therefore either sees the connection or runs before it exists.
			connection = request.openConnection(appKey, sessionId, requestParams, context);
			this.connection = connection;
		}
		ResponseHandler handler = new ResponseHandler();
		new ResponseReader(handler, connection).read();
		Exception exception = handler.getFailure();
		if (exception != null) {
			throw exception;
		}
		// Returns the field that onResponse set. The handler creates it only in onResponse.
		return response;
	}

	protected void deliverResponse(AdResponse response) {
		super.onPostExecute(response);
		if (cancelled) {
			return;
		}
		// An error takes priority. Otherwise an empty response goes to onNoAdReturned and a
		// non-empty one to onAdLoaded.
		if (error != null) {
			listener.onAdError(error);
		} else if (this.response.isEmpty()) {
			listener.onNoAdReturned(this.response);
		} else {
			listener.onAdLoaded(this.response);
		}
	}

	@Override
	protected void onCancelled() {
		synchronized (this) {
			cancelled = true;
			if (connection != null) {
				try {
					// The input stream is closed before disconnecting. Failures are only logged at
					// verbose level, and the field is cleared so later code does not touch the
					// dropped connection.
					if (connection.getInputStream() != null) {
						connection.getInputStream().close();
					}
				} catch (Exception e) {
					VerveLog.verbose("GetAdsTask-onCancelled: " + e.getMessage());
				} finally {
					try {
						connection.disconnect();
					} catch (Exception e) {
						VerveLog.verbose("GetAdsTask-onCancelled, disconnect: " + e.getMessage());
					}
				}
				connection = null;
			}
		}
		super.onCancelled();
	}

	/**
	 * Only non-empty header values are sent, and the receiver is not called when both are missing.
	 * For example, a request id header with no network id header gives the map {"r": id}.
	 * Exceptions while reading either header are swallowed.
	 */
	private void addTrackParams(URLConnection connection, AdTrackParamsReceiver param) {
		if (connection == null || param == null) {
			return;
		}
		String rid = null;
		String adnet = null;
		try {
			rid = HttpUtils.getHeader(connection, "x-vrv-request-id");
		} catch (Exception e) {
			// skip HTTP error
		}

		try {
			adnet = HttpUtils.getHeader(connection, "x-vrv-network-id");
		} catch (Exception e) {
			// skip HTTP error
		}
		Map<String, String> paramsMap = new HashMap<>();
		if (!TextUtils.isEmpty(rid)) {
			paramsMap.put("r", rid);
		}
		if (!TextUtils.isEmpty(adnet)) {
			paramsMap.put("adnet", adnet);
		}
		if (!paramsMap.isEmpty()) {
			param.setAdTrackParams(paramsMap);
		}
	}

	private class ResponseHandler implements ResponseReader.ReadListener {

		private Exception failure;

		@Override
		public void onException(Exception e) {
			// A read exception is recorded as CANCELED and keeps its cause.
			failure = e;
			error = new AdError(AdError.Error.CANCELED, e);
		}

		@Override
		public void onInvalidRequest(URLConnection connection, Exception e) {
			failure = e;
			// Invalid requests and bad responses create their AdError without a cause; only the
			// bad-response path attaches tracking headers.
			error = new AdError(AdError.Error.INVALID_REQUEST, null);
		}

		@Override
		public void onBadResponse(URLConnection connection, Exception e) {
			failure = e;
			error = new AdError(AdError.Error.BAD_RESPONSE, null);
			synchronized (this) {
				addTrackParams(GetAdsTask.this.connection, error);
			}
		}

		@Override
		public void onResponse(URLConnection urlConnection) {
			response = new AdResponse();
			String contentType = urlConnection.getContentType();
			// A text/plain body is not parsed, leaving the new AdResponse unread. Any other
			// content type is parsed, and a zero content length also attaches the tracking headers
			// to the response.
			if (contentType == null || !"text/plain".equals(contentType)) {
				try {
					response.read(urlConnection);
					if (urlConnection.getContentLength() == 0) {
						synchronized (this) {
							addTrackParams(GetAdsTask.this.connection, response);
						}
					}
				} catch (Exception e) {
					// The parse failure is stored only here, so performRequest rethrows it and
					// fetch's catch blocks choose the error type.
					failure = e;
				}
			}
		}

		public Exception getFailure() {
			return failure;
		}
	}
}
