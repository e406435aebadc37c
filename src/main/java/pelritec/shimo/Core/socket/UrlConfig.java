/*
 * Builds request URLs from keys of the form "path|METHOD". A system property, read afresh on every
 * call, overrides every host and base URL when it is set. Otherwise a fixed selector picks the
 * host and scheme, and a short list of keys goes to a separate API base URL instead of the
 * default.
 */
package pelritec.shimo.Core.socket;

import java.util.ArrayList;
import java.util.List;

public class UrlConfig
{
	/** System property holding one base URL (such as http://127.0.0.1:8080) used for both hosts when set. */
	public static final String BASE_URL_PROPERTY = "shimo.base.url";

	private static String baseUrlSetting()
	{
		return System.getProperty(BASE_URL_PROPERTY);
	}

	public synchronized static String getHost()
	{
		if (baseUrlSetting() != null)
		{
			return android.net.Uri.parse(baseUrlSetting()).getEncodedAuthority();
		}
		String host = "android.docs.example";
		// The selector is fixed at 1, so only that case takes effect.
		byte confIndex = 1;
		switch (confIndex)
		{
		case 0:
			host = "docsdev.example";
			break;
		case 1:
			host = "android.docs.example";
			break;
		case 2:
			host = "192.168.1.193:9001";
			break;
		case 3:
			host = "192.168.1.224:9001";
			break;
		case 4:
			host = "192.168.1.218:9001";
			break;
		case 5:
			host = "wxtest.docs.example";
			break;
		case 6:
			host = "192.168.5.170";
			break;
		case 7:
			host = "192.168.5.124";
			break;
		}
		return host;
	}

	public synchronized static String getBaseUrl(int type)
	{
		String baseUrl = UrlConfig.getDefaultBaseUrl();
		if (baseUrlSetting() != null)
		{
			return baseUrlSetting();
		}
		// Type 1 selects the API host; every other type keeps the default base URL.
		switch (type)
		{
		case 1:
			baseUrl = "https://api.docs.example";
			break;
		}
		return baseUrl;
	}

	public synchronized static List<String> buildRequestUrl(String key, String pathString)
	{
		int baseUrlType = 0;
		// Keys are matched by substring, so these paths with these verbs use the API base URL.
		if (key.contains("/users/me|GET")
				|| key.contains("/oauth/token|POST")
				|| key.contains("/teams/mine/members|GET")
				|| key.contains("/teams/mine/outsiders|GET")
				|| key.contains("/files/|GET")
				|| key.contains("/files/|DELETE")
				|| key.contains("/files/|POST")
				|| key.contains("/files/|PUT")
				)
		{
			baseUrlType = 1;
		}
		String baseUrl = UrlConfig.getBaseUrl(baseUrlType);
		// "|" is escaped because split takes a regex; a key with no "|" has no second element, and
		// the add below throws.
		String[] urlArray = key.split("\\|");
		List<String> urlAndMethod = new ArrayList<>();
		if (pathString == null)
		{
			urlAndMethod.add(baseUrl + urlArray[0]);
		}
		else
		{
			// pathString is appended as it is, so it must carry any separator it needs.
			urlAndMethod.add(baseUrl + urlArray[0] + pathString);
		}
		urlAndMethod.add(urlArray[1]);
		return urlAndMethod;
	}

	/**
	 * Base URL of an outside sign-in service such as WeChat's: the setting's base when it is set,
	 * else the service's own.
	 */
	public synchronized static String getSignInBaseUrl(String serviceBaseUrl)
	{
		return baseUrlSetting() != null ? baseUrlSetting() : serviceBaseUrl;
	}

	public synchronized static String getDefaultBaseUrl()
	{

		if (baseUrlSetting() != null)
		{
			return baseUrlSetting();
		}
		boolean isHttps = true;

		byte confIndex = 1;

		switch (confIndex)
		{
		case 0:
			isHttps = true;
			break;
		case 1:
			isHttps = true;
			break;
		default:
			isHttps = false;
			break;
		}
		// Under the fixed selector, the result is https plus getHost().
		return (isHttps ? "https" : "http") + "://" + UrlConfig.getHost();
	}
}
