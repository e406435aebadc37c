/*
 * Sends the app's HTTP requests through one shared AsyncHttpClient, held by a lazily created
 * singleton. The request method turns a key of the form "path|METHOD" into a full URL and verb
 * through UrlConfig.buildRequestUrl. It then hands off to a per-verb helper, which copies the
 * caller's headers onto the client before issuing the call; uploadFile posts a raw entity instead.
 * Static helpers build the login cookie text, push the same cookies into the WebView cookie
 * manager, attach a persistent cookie store to the client, and hold a network-connected flag that
 * markConnected and markDisconnected set.
 */
package pelritec.shimo.Core.socket;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import pelritec.shimo.Core.hash.Logger;
import pelritec.shimo.shimowendang.AppSettings;
import pelritec.shimo.shimowendang.ShiMoApplication;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.qiniu.android.http.ByteArrayEntity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class HttpManager
{
	/**
	 * Written in this class only by markConnected and markDisconnected; it is false until
	 * markConnected runs.
	 */
	public static boolean networkConnected;
	/**
	 * Device id the home screen stores at start (getDeviceUuid).
	 */
	public static String deviceId;
	/**
	 * The arguments turn off the no-response workaround and set the default HTTP port 80 and HTTPS
	 * port 443.
	 */
	private AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

	/**
	 * Builds "rememberMeToken=<token><sep>userId=<id><sep>". The separator also follows the last
	 * pair, so with "; " the text ends in "; ".
	 */
	public static String buildCookie(String separator)
	{
		StringBuilder cookie = new StringBuilder();
		cookie.append("rememberMeToken=").append(AppSettings.TokenStore.getRememberMeToken()).append(separator);
		cookie.append("userId=").append(AppSettings.getUserId()).append(separator);
		Logger.info("get web cookie", "cookie : userId=" + AppSettings.getUserId());
		return cookie.toString();
	}

	public static void markDisconnected()
	{
		HttpManager.networkConnected = false;
	}

	private void putRequest(Context context, Map<String, String> header, String serverUrl, RequestParams params,
			AsyncHttpResponseHandler httpResponseHandler)
	{
		// A null or empty map leaves the client's headers as they are.
		if (header != null && header.size() != 0)
		{

			Iterator<Entry<String, String>> it = header.entrySet().iterator();
			while (it.hasNext())
			{
				Entry<String, String> entry = it.next();
				// Only the exact key "User-Agent" goes to setUserAgent; keys are compared
				// case-sensitively, so "user-agent" is added as an ordinary header.
				if (entry.getKey().equals("User-Agent"))
				{
					this.client.setUserAgent(entry.getValue());
				}
				else
				{
					// The header is added to the shared client, not to this one request, so it is
					// also sent on later requests.
					this.client.addHeader(entry.getKey(), entry.getValue());
				}
			}
		}
		this.client.put(context, serverUrl, params, httpResponseHandler);
	}

	public static void markConnected()
	{
		HttpManager.networkConnected = true;
	}

	private void deleteRequest(Context context, Map<String, String> header, String serverUrl, RequestParams params,
			AsyncHttpResponseHandler httpResponseHandler)
	{
		if (header != null && header.size() != 0)
		{

			Iterator<Entry<String, String>> it = header.entrySet().iterator();
			while (it.hasNext())
			{
				Entry<String, String> entry = it.next();
				if (entry.getKey().equals("User-Agent"))
				{
					this.client.setUserAgent(entry.getValue());
				}
				else
				{
					this.client.addHeader(entry.getKey(), entry.getValue());
				}
			}
		}
		// DELETE sends no body: params go into the query string.
		this.client.delete(context, serverUrl, null, params, httpResponseHandler);
	}

	public static void setupCookieStore()
	{
		// Cookies the shared client receives are kept in the app-wide persistent store, so they
		// outlast the process.
		PersistentCookieStore cookieStore = new PersistentCookieStore(ShiMoApplication.getInstance());
		HttpManager.getInstance().client.setCookieStore(cookieStore);
	}

	private void getRequest(Context context, Map<String, String> header, String serverUrl, RequestParams params,
			AsyncHttpResponseHandler httpResponseHandler)
	{
		if (header != null && header.size() != 0)
		{

			Iterator<Entry<String, String>> it = header.entrySet().iterator();
			while (it.hasNext())
			{
				Entry<String, String> entry = it.next();
				if (entry.getKey().equals("User-Agent"))
				{
					this.client.setUserAgent(entry.getValue());
				}
				else
				{
					this.client.addHeader(entry.getKey(), entry.getValue());
				}
			}
		}
		this.client.get(context, serverUrl, params, httpResponseHandler);
	}

	private void postRequest(Context context, Map<String, String> header, String serverUrl, RequestParams params,
			AsyncHttpResponseHandler httpResponseHandler)
	{
		if (header != null && header.size() != 0)
		{

			Iterator<Entry<String, String>> it = header.entrySet().iterator();
			while (it.hasNext())
			{
				Entry<String, String> entry = it.next();
				if (entry.getKey().equals("User-Agent"))
				{
					this.client.setUserAgent(entry.getValue());
				}
				else
				{
					this.client.addHeader(entry.getKey(), entry.getValue());
				}
			}
		}
		this.client.post(context, serverUrl, params, httpResponseHandler);
	}

	public static HttpManager getInstance()
	{
		// The instance is built on the first call and reused afterwards.
		if (InstanceHolder.instance == null)
		{
			InstanceHolder.instance = new HttpManager();
		}
		return InstanceHolder.instance;
	}

	public static void syncCookies()
	{
		// createInstance has to run before CookieSyncManager.getInstance() below, which fails if
		// no instance exists.
		CookieSyncManager.createInstance(ShiMoApplication.getInstance());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Session cookies are cleared first; then the two login cookies are set for UrlConfig's
		// host, so web pages see the current token and user id.
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(UrlConfig.getHost(), "rememberMeToken=" + AppSettings.TokenStore.getRememberMeToken() + ";");
		cookieManager.setCookie(UrlConfig.getHost(), "userId=" + AppSettings.getUserId() + ";");
		CookieSyncManager.getInstance().sync();
	}

	public void uploadFile(Context context, String urlKey, ByteArrayEntity entity, String mimeType, AsyncHttpResponseHandler httpResponseHandler)
	{
		// Only the URL part is used. The verb in the key is ignored, and the entity is always
		// POSTed with mimeType as its content type.
		List<String> urlArray = UrlConfig.buildRequestUrl(urlKey, null);
		String url = urlArray.get(0);
		Logger.info("upload request", "url = " + url);
		this.client.post(context, url, entity, mimeType, httpResponseHandler);
	}

	public void request(Context context, Map<String, String> header, String urlKey, String pathString, RequestParams params, AsyncHttpResponseHandler httpResponseHandler)
	{
		List<String> urlArray = UrlConfig.buildRequestUrl(urlKey, pathString);
		String url = urlArray.get(0);
		String requestType = urlArray.get(1);
		Logger.info("request url", "url = " + url +"; request type = "+requestType + "; request params = "+(params!=null?params.toString():""));
		switch (requestType)
		{
		case "GET":
			this.getRequest(context, header, url, params, httpResponseHandler);
			break;
		case "POST":
			this.postRequest(context, header, url, params, httpResponseHandler);
			break;
		// UPLOAD keys are sent exactly like POST, with params as the body.
		case "UPLOAD":
			this.postRequest(context, header, url, params, httpResponseHandler);
			break;
		case "PUT":
			this.putRequest(context, header, url, params, httpResponseHandler);
			break;
		case "DELETE":
			this.deleteRequest(context, header, url, params, httpResponseHandler);
			break;
		// Unknown verbs are only logged; no request is sent and the handler gets no callback.
		default:
			Logger.error("not such request type", "error type = " + requestType);
			break;
		}
	}

	public AsyncHttpClient getClient()
	{
		// Returns the singleton's client, which is the one setupCookieStore configures.
		return HttpManager.getInstance().client;
	}

	private static class InstanceHolder
	{
		private static HttpManager instance = null;

		InstanceHolder()
		{
		}
	}

}
