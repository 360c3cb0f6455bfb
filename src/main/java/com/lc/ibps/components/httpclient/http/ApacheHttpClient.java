/*
 * Static helpers that send GET and POST requests and return the response body as a UTF-8 string,
 * wrapping caught exceptions in BaseException. The doGet and doPost overloads route by URL scheme.
 * https URLs go through a CloseableHttpClient from getHttpClient, which uses one static pooled
 * connection manager and one TLSv1.2 socket factory built in the static block. Other URLs go
 * through the fluent Request API. Both paths use the same helpers to append query strings, turn
 * timeouts given in seconds into milliseconds, attach an optional proxy, and build a form,
 * multipart or JSON body, while nested builders assemble the header arrays, name-value lists and
 * maps callers pass in.
 */
package com.lc.ibps.components.httpclient.http;

import cn.hutool.http.HttpUtil;

import com.google.common.collect.Lists;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.Args;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpClient{

	/**
	 * Scheme names used as keys in the connection registry, and as the default scheme for a proxy
	 * host when none is given.
	 */
	private final static String HTTP = "http";
	private final static String HTTPS = "https";

	/**
	 *  SSL 接口
	 */
	private static SSLConnectionSocketFactory sslsf = null;

	/**
	 *  连接管理器
	 */
	private static PoolingHttpClientConnectionManager cm = null;

	/**
	 * Read only by the static block, to build the SSL context behind sslsf.
	 */
	private static SSLContextBuilder builder = null;

	
	/**
	 * GET paths log the URL before buildGetParam runs, so logged URLs do not show the query
	 * parameters.
	 */
	private static Logger logger = LoggerFactory.getLogger(ApacheHttpClient.class);

	static {
		// Runs once at class load. The pool and TLS factory created here are reused by every
		// client built with getHttpClient(true, ...).
		try {
			builder = new SSLContextBuilder();
			// The factory offers only the TLSv1.2 protocol and keeps the default hostname
			// verifier. Passing null for cipher suites leaves the SSL context's defaults in force.
			sslsf = new SSLConnectionSocketFactory(builder.build(), new String[]{"TLSv1.2"}, null,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			// Both schemes are registered, so the shared pool can also serve plain http URLs, such
			// as those passed to executeHttpsGet or executeHttpsPostResponse, which do not check
			// the scheme.
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register(HTTP, new PlainConnectionSocketFactory())
					.register(HTTPS, sslsf)
					.build();
			// Only the overall connection limit is raised. The per-route limit stays at the
			// manager's own default, which caps parallel requests to a single host.
			cm = new PoolingHttpClientConnectionManager(registry);
			// 最大连接数
			cm.setMaxTotal(200);
		} catch (Exception e) {
			// The exception is only printed, so class loading still completes and sslsf or cm may
			// stay null for every later getHttpClient call.
			e.printStackTrace();
		}
	}


	/**
	 * Not instantiable; callers use the static methods and the nested builders.
	 */
	private ApacheHttpClient() {
	}

	/**
	 * Shorthand used by the HTTPS request paths: it returns a client on the shared pool with no
	 * cookie store.
	 */
	public static CloseableHttpClient getHttpClient() throws Exception {
		return getHttpClient(true, null);
	}

	/**
	 * 获取httpClient
	 *
	 * @return
	 */
	public static CloseableHttpClient getHttpClient(Boolean https, BasicCookieStore cookieStore) throws Exception {
		// Each call builds a new client object. With https true the clients differ, but all of
		// them draw connections from the one static cm.
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		// The Boolean is unboxed here, so null throws a NullPointerException. With true the
		// manager is marked shared, so closing the returned client leaves the static pool open for
		// other callers. With false the builder makes a private manager that close() shuts down.
		if (https) {
			// 构造httpclient实例
			httpClientBuilder.setSSLSocketFactory(sslsf)
					.setConnectionManager(cm).setConnectionManagerShared(true);
		}

		// A store that passes BeanUtils.isNotEmpty switches on the "compatibility" cookie spec and
		// makes the client collect response cookies into it. doPostReturnWithCookies reads that
		// store after the call.
		if (BeanUtils.isNotEmpty(cookieStore)) {
			RequestConfig requestConfig = RequestConfig.custom().setCookieSpec("compatibility").build();
			httpClientBuilder.setDefaultCookieStore(cookieStore).setDefaultRequestConfig(requestConfig);
		}

		return httpClientBuilder.build();
	}

	/**
	 * https URLs go to doHttpsGet, which returns the body whatever the status. Anything else uses
	 * the fluent API, whose returnContent throws HttpResponseException for status 300 and above,
	 * so the two branches report error responses differently.
	 */
	public static String doGet(String url, Header... headers) {

		if (HttpUtil.isHttps(url)) {
			return doHttpsGet(url, headers);
		} else {
			try {
				return Request.Get(url).setHeaders(headers).execute().returnContent().asString(Consts.UTF_8);
			} catch (IOException e) {
				throw new BaseException(e);
			}
		}
	}

	/**
	 * HTTPS-GET请求
	 *
	 * @param url
	 * @param headers
	 * @return
	 */
	public static String doHttpsGet(String url, Header... headers) {
		// No timeouts, query parameters or proxy are applied here. The request runs with the
		// shared client's defaults, and the entity is decoded as UTF-8.
		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeaders(headers);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * http-get形式请求
	 *
	 * @param url
	 * @param headers
	 * @return
	 */
	public static String doGet(String url, Map<String, String> paramMap, Integer connectTimeout, Integer socketTimeout,
							   Header... headers) {
		// Delegates with no proxy. A null connectTimeout or socketTimeout becomes 60 seconds
		// further down.
		return doGet(url, null, null, null, paramMap, connectTimeout, socketTimeout, headers);
	}

	/**
	 * The proxy applies only when both hostName and port are given. A missing schemeName defaults
	 * to http.
	 */
	public static String doGet(String url, String hostName, Integer port, String schemeName,
							   Map<String, String> paramMap,
							   Integer connectTimeout, Integer socketTimeout,
							   Header... headers) {

		return executeGet(url, hostName, port, schemeName, paramMap, connectTimeout, socketTimeout, headers);
	}

	/**
	 * Plain-HTTP path. It appends the query string, then applies timeouts, headers and proxy to
	 * the fluent Request in that order, and reads the body as UTF-8. Only IOException is wrapped;
	 * runtime exceptions pass through unchanged.
	 */
	private static String executeGet(String url, String hostName, Integer port, String schemeName,
									 Map<String, String> paramMap,
									 Integer connectTimeout, Integer socketTimeout, Header... headers) {

		if (HttpUtil.isHttps(url)) {
			return executeHttpsGet(url, hostName, port, schemeName, paramMap, connectTimeout, socketTimeout, headers);
		}

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute get url =============> {}", url);
		}

		url = buildGetParam(url, paramMap);

		Request request = Request.Get(url);

		setRequestTimeout(request, connectTimeout, socketTimeout);

		request.setHeaders(headers);

		// buildProxy returns the same Request, so this reassignment changes nothing beyond the
		// chaining style.
		request = buildProxy(request, hostName, port, schemeName);

		try {
			return request.execute().returnContent().asString(Consts.UTF_8);
		} catch (IOException e) {
			throw new BaseException(e);
		}

	}

	/**
	 * Same steps as executeGet, but on an HttpGet executed by the shared pooled client. The body
	 * is returned for any status code instead of throwing.
	 */
	private static String executeHttpsGet(String url, String hostName, Integer port, String schemeName,
										  Map<String, String> paramMap,
										  Integer connectTimeout, Integer socketTimeout, Header... headers) {

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute get url =============> {}", url);
		}

		// 封装请求参数
		url = buildGetParam(url, paramMap);

		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();

			HttpGet httpGet = new HttpGet(url);
			// Timeouts must be set before buildProxy, because buildProxy copies the current
			// RequestConfig. In the reverse order, setHttpGetTimeout would replace the config and
			// drop the proxy.
			setHttpGetTimeout(httpGet, connectTimeout, socketTimeout);
			buildProxy(httpGet, hostName, port, schemeName);
			httpGet.setHeaders(headers);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}

	}

	/**
	 * Token variant. It sends the token as a single access_token header in place of
	 * caller-supplied headers, with no timeouts, query parameters or proxy.
	 */
	public static String doGet(String url, String token) {
		if (HttpUtil.isHttps(url)) {
			return doHttpsGet(url, token);
		} else {
			Args.notNull(url, "url");
			try {
				Request request = Request.Get(url);
				request.addHeader("access_token", token);
				return request.execute().returnContent().asString(Consts.UTF_8);
			} catch (IOException e) {
				throw new BaseException(e);
			}
		}
	}

	/**
	 * HTTPS-GET请求
	 *
	 * @param url
	 * @param token
	 * @return
	 */
	public static String doHttpsGet(String url, String token) {
		// Same flow as the header-array doHttpsGet, except that it carries only the access_token
		// header and checks for a null URL first.
		Args.notNull(url, "url");
		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("access_token", token);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}


	/**
	 * The parameter order differs from the header-based overload: token comes before the timeouts
	 * and paramMap comes last.
	 */
	public static String doGet(String url, String token, Integer connectTimeout, Integer socketTimeout,
							   Map<String, String> paramMap) {
		return doGet(url, token, null, null, null, connectTimeout, socketTimeout, paramMap);
	}

	public static String doGet(String url, String token, String hostName, Integer port, String schemeName,
							   Integer connectTimeout, Integer socketTimeout, Map<String, String> paramMap) {
		return executeGet(url, token, hostName, port, schemeName, connectTimeout, socketTimeout, paramMap);
	}

	/**
	 * Mirrors the header-based executeGet, but uses addHeader to attach access_token in place of
	 * the caller's header array.
	 */
	private static String executeGet(String url, String token, String hostName, Integer port, String schemeName,
									 Integer connectTimeout, Integer socketTimeout, Map<String, String> paramMap) {

		if (HttpUtil.isHttps(url)) {
			return executeHttpsGet(url, token, hostName, port, schemeName, connectTimeout, socketTimeout, paramMap);
		}

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		url = buildGetParam(url, paramMap);
		Request request = Request.Get(url);

		setRequestTimeout(request, connectTimeout, socketTimeout);

		request.addHeader("access_token", token);
		request = buildProxy(request, hostName, port, schemeName);

		try {
			return request.execute().returnContent().asString(Consts.UTF_8);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * 通过HTTPS-GET的方式向服务器发请求
	 * @param url 请求路径
	 * @param connectTimeout 连接超时时间
	 * @param socketTimeout soket读写超时时间
	 * @param paramMap 请求所携带的参数
	 * @param headers 请求头信息
	 * @return
	 */
	public static String executeHttpsGet(String url, Integer connectTimeout, Integer socketTimeout,
									  Map<String, String> paramMap, Header... headers) {
		// There is no scheme check and no proxy. Any URL, including plain http, goes through the
		// shared pooled client, since its registry covers both schemes.
		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		url = buildGetParam(url, paramMap);

		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();

			HttpGet httpGet = new HttpGet(url);

			setHttpGetTimeout(httpGet, connectTimeout, socketTimeout);

			httpGet.setHeaders(headers);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}

	}

	/**
	 * The proxy is applied after the timeouts for the same reason as in the header-based
	 * executeHttpsGet: buildProxy keeps whatever config is already set.
	 */
	private static String executeHttpsGet(String url, String token, String hostName, Integer port, String schemeName,
										  Integer connectTimeout, Integer socketTimeout, Map<String, String> paramMap) {

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		// 封装请求参数
		url = buildGetParam(url, paramMap);

		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();

			HttpGet httpGet = new HttpGet(url);
			setHttpGetTimeout(httpGet, connectTimeout, socketTimeout);
			buildProxy(httpGet, hostName, port, schemeName);
			// 设置请求信息
			httpGet.addHeader("access_token", token);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}

	}

	private static String buildGetParam(String url, Map<String, String> paramMap) {
		Args.notNull(url, "url");
		if (MapUtils.isNotEmpty(paramMap)) {
			List<NameValuePair> paramList = Lists.newArrayListWithCapacity(paramMap.size());

			for (String key : paramMap.keySet()) {
				paramList.add(new BasicNameValuePair(key, paramMap.get(key)));
			}

			url = StringUtil.build(url, "?", URLEncodedUtils.format(paramList, Consts.UTF_8));
		}
		return url;
	}

	/**
	 * Body-less POST. The cast selects the List overload, so buildPostParam receives null pairs
	 * and no file and returns a null entity.
	 */
	public static String doPost(String url, Integer connectTimeout, Integer socketTimeout,
								Header... headers) {
		return doPost(url, (List<NameValuePair>) null, connectTimeout, socketTimeout, headers);
	}

	public static String doPost(String url, List<NameValuePair> nameValuePairs, Integer connectTimeout,
								Integer socketTimeout,
								Header... headers) {
		return doPost(url, null, null, null, nameValuePairs, null, connectTimeout, socketTimeout, headers);
	}

	/**
	 * Generic overload. A param with no file is serialized to a JSON body rather than a form.
	 */
	public static <T> String doPost(String url, T param, Integer connectTimeout, Integer socketTimeout,
									Header... headers) {
		return doPost(url, null, null, null, param, null, connectTimeout, socketTimeout, headers);
	}

	/**
	 * Returns nothing; the response body produced by the delegate is discarded.
	 */
	public static void doPost(String url, List<NameValuePair> nameValuePairs, File file, Integer connectTimeout,
							  Integer socketTimeout, Header... headers) {
		doPost(url, null, null, null, nameValuePairs, file, connectTimeout, socketTimeout, headers);
	}

	public static String doPost(String url, String hostName, Integer port, String schemeName,
								List<NameValuePair> nameValuePairs, File file, Integer connectTimeout, Integer socketTimeout,
								Header... headers) {
		return executePost(url, hostName, port, schemeName, nameValuePairs, file, connectTimeout, socketTimeout, headers);
	}

	/**
	 * The overload picked at compile time decides the body format. An argument typed
	 * List<NameValuePair> goes to the form or multipart builder, and any other static type,
	 * including a List passed as T, is serialized to JSON.
	 */
	public static <T> String doPost(String url, String hostName, Integer port, String schemeName,
									T param,
									File file,
									Integer connectTimeout, Integer socketTimeout, Header... headers) {
		return executePost(url, hostName, port, schemeName, param, file, connectTimeout, socketTimeout, headers);
	}

	/**
	 * The entity is built before the Request, so an encoding failure becomes a BaseException
	 * before anything is sent.
	 */
	private static String executePost(String url, String hostName, Integer port, String schemeName,
									  List<NameValuePair> nameValuePairs,
									  File file,
									  Integer connectTimeout, Integer socketTimeout, Header... headers) {

		if (HttpUtil.isHttps(url)) {
			return executeHttpsPost(url, hostName, port, schemeName, nameValuePairs, file, connectTimeout, socketTimeout, headers);
		}

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		HttpEntity entity = buildPostParam(nameValuePairs, file);
		Request request = Request.Post(url);

		setRequestTimeout(request, connectTimeout, socketTimeout);

		request.setHeaders(headers);
		// A null entity, from empty pairs and no file, leaves the POST without a body.
		request.body(entity);

		request = buildProxy(request, hostName, port, schemeName);

		try {
			return request.execute().returnContent().asString(Consts.UTF_8);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * HTTPS counterpart of executePost. It sets timeouts, then the proxy (which copies that
	 * config), then headers and entity on an HttpPost sent through the shared pool, and it returns
	 * the body for any status.
	 */
	private static String executeHttpsPost(String url, String hostName, Integer port, String schemeName,
										   List<NameValuePair> nameValuePairs, File file, Integer connectTimeout,
										   Integer socketTimeout, Header... headers) {

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();

			HttpPost httpPost = new HttpPost(url);
			setHttpPostTimeout(httpPost, connectTimeout, socketTimeout);
			buildProxy(httpPost, hostName, port, schemeName);

			httpPost.setHeaders(headers);

			HttpEntity entity = buildPostParam(nameValuePairs, file);
			httpPost.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Same flow as the list-based executePost, except that the body comes from the generic
	 * buildPostParam: JSON or multipart with a "param" part.
	 */
	private static <T> String executePost(String url, String hostName, Integer port, String schemeName,
										  T param,
										  File file,
										  Integer connectTimeout,
										  Integer socketTimeout, Header... headers) {
		if (HttpUtil.isHttps(url)) {
			return executeHttpsPost(url, hostName, port, schemeName, param, file, connectTimeout, socketTimeout, headers);
		}

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		HttpEntity entity = buildPostParam(param, file);
		Request request = Request.Post(url);

		setRequestTimeout(request, connectTimeout, socketTimeout);

		request.setHeaders(headers);
		request.body(entity);

		request = buildProxy(request, hostName, port, schemeName);

		try {
			return request.execute().returnContent().asString(Consts.UTF_8);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Same ordering as the list-based HTTPS post: timeouts before proxy so the proxy copy keeps
	 * them.
	 */
	private static <T> String executeHttpsPost(String url, String hostName, Integer port, String schemeName, T param,
											   File file,
											   Integer connectTimeout, Integer socketTimeout, Header... headers) {

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();

			HttpPost httpPost = new HttpPost(url);
			setHttpPostTimeout(httpPost, connectTimeout, socketTimeout);
			buildProxy(httpPost, hostName, port, schemeName);

			httpPost.setHeaders(headers);

			HttpEntity entity = buildPostParam(param, file);
			httpPost.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Returns the raw HttpResponse instead of a string, with its entity unread, so the caller must
	 * consume the entity to release the pooled connection. There is no scheme check, and any
	 * status code is returned rather than thrown.
	 */
	public static <T> HttpResponse executeHttpsPostResponse(String url, String hostName, Integer port, String schemeName, T param,
											   File file,
											   Integer connectTimeout, Integer socketTimeout, Header... headers) {

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();

			HttpPost httpPost = new HttpPost(url);
			setHttpPostTimeout(httpPost, connectTimeout, socketTimeout);
			buildProxy(httpPost, hostName, port, schemeName);

			httpPost.setHeaders(headers);

			HttpEntity entity = buildPostParam(param, file);
			httpPost.setEntity(entity);

			return httpClient.execute(httpPost);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Converts seconds to milliseconds for the fluent Request. Null gives the 60-second default
	 * (60000 ms). A non-negative n gives n*1000, so 5 gives 5000, and 0 stays 0, which the client
	 * treats as no limit. Any negative gives -1, leaving the limit undefined so the client's
	 * default applies.
	 */
	private static void setRequestTimeout(Request request, Integer connectTimeout, Integer socketTimeout) {
		if (Objects.isNull(connectTimeout)) {
			connectTimeout = 60 * 1000;
		} else {
			if (connectTimeout >= 0) {
				connectTimeout = connectTimeout * 1000;
			} else {
				connectTimeout = -1;
			}
		}
		if (Objects.isNull(socketTimeout)) {
			socketTimeout = 60 * 1000;
		} else {
			if (socketTimeout >= 0) {
				socketTimeout = socketTimeout * 1000;
			} else {
				socketTimeout = -1;
			}
		}
		request.connectTimeout(connectTimeout);
		request.socketTimeout(socketTimeout);
	}

	/**
	 * 设置连接超时和读取超时
	 *
	 * @param request
	 * @param connectTimeout
	 * @param socketTimeout
	 */
	private static void setHttpGetTimeout(HttpGet request, Integer connectTimeout, Integer socketTimeout) {
		if (Objects.isNull(connectTimeout)) {
			connectTimeout = 60 * 1000;
		} else {
			if (connectTimeout >= 0) {
				connectTimeout = connectTimeout * 1000;
			} else {
				connectTimeout = -1;
			}
		}
		if (Objects.isNull(socketTimeout)) {
			socketTimeout = 60 * 1000;
		} else {
			if (socketTimeout >= 0) {
				socketTimeout = socketTimeout * 1000;
			} else {
				socketTimeout = -1;
			}
		}

		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout)
				.build();

		request.setConfig(config);

	}

	/**
	 * Identical to setHttpGetTimeout, for HttpPost. The token-based HTTPS posts never call it, so
	 * they run with the client's default timeouts.
	 */
	private static void setHttpPostTimeout(HttpPost request, Integer connectTimeout, Integer socketTimeout) {
		if (Objects.isNull(connectTimeout)) {
			connectTimeout = 60 * 1000;
		} else {
			if (connectTimeout >= 0) {
				connectTimeout = connectTimeout * 1000;
			} else {
				connectTimeout = -1;
			}
		}
		if (Objects.isNull(socketTimeout)) {
			socketTimeout = 60 * 1000;
		} else {
			if (socketTimeout >= 0) {
				socketTimeout = socketTimeout * 1000;
			} else {
				socketTimeout = -1;
			}
		}

		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout)
				.build();

		request.setConfig(config);

	}

	/**
	 * Body-less POST carrying only the access_token header. The cast picks the List overload over
	 * the generic one.
	 */
	public static String doPost(String url, String token) {
		return doPost(url, token, (List<NameValuePair>) null);
	}

	public static String doPost(String url, String token, List<NameValuePair> nameValuePairs) {
		return doPost(url, token, null, null, null, nameValuePairs, null);
	}

	/**
	 * Generic token variant: param is sent as a JSON body with the access_token header.
	 */
	public static <T> String doPost(String url, String token, T param) {
		return doPost(url, token, null, null, null, param, null);
	}

	/**
	 * Returns nothing; the body from the delegate is dropped.
	 */
	public static void doPost(String url, String token, List<NameValuePair> nameValuePairs, File file) {
		doPost(url, token, null, null, null, nameValuePairs, file);
	}

	public static <T> void doPost(String url, String token, T param, File file) {
		doPost(url, token, null, null, null, param, file);
	}

	public static String doPost(String url, String token, String hostName, Integer port, String schemeName,
							   List<NameValuePair> nameValuePairs, File file) {
		return executePost(url, token, hostName, port, schemeName, nameValuePairs, file);
	}

	public static <T> String doPost(String url, String token, String hostName, Integer port, String schemeName, T param, File file) {
		return executePost(url, token, hostName, port, schemeName, param, file);
	}

	/**
	 * The caller passes a mutable map that receives the response cookies by name, overwriting keys
	 * already present. A null map fails as a wrapped NullPointerException once any cookie is
	 * found.
	 */
	public static <T> String doPostReturnWithCookies(String url, String token, T param, Map<String, Object> cookies) {
		return executePostReturnWithCookies(url, token, null, null, null, param, cookies, null);
	}

	/**
	 * Unlike the other posts, it builds a client with its own cookie store for this one call,
	 * picked by scheme, and runs the fluent Request through it with an Executor. No timeouts are
	 * set, and the body is returned whatever the status.
	 */
	private static <T> String executePostReturnWithCookies(String url, String token, String hostName, Integer port,
														   String schemeName, T param, Map<String, Object> cookies, File file) {
		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		HttpEntity entity = buildPostParam(param, file);
		Request request = Request.Post(url).body(entity);
		request.addHeader("access_token", token);
		request = buildProxy(request, hostName, port, schemeName);
		try {
			BasicCookieStore cookieStore = new BasicCookieStore();
			CloseableHttpClient httpClient = getHttpClient(HttpUtil.isHttps(url), cookieStore);
			// returnResponse buffers the entity in memory, which is why the client can be closed
			// on the next line and the body still read at the end.
			HttpResponse response = Executor.newInstance(httpClient).execute(request).returnResponse();
			// For https the manager is shared and stays open. For http this shuts down the
			// client's private manager.
			httpClient.close();
			// Cookies accepted into the store take priority. Only when the store is empty are
			// Set-Cookie headers parsed by hand, keeping each name and value and ignoring
			// attributes such as Path or Expires.
			List<Cookie> cookieList = cookieStore.getCookies();
			if (BeanUtils.isNotEmpty(cookieList)) {
				for (Cookie cookie : cookieList) {
					cookies.put(cookie.getName(), cookie.getValue());
				}
			} else {
				Header[] setCookieHeaders = response.getHeaders("Set-Cookie");
				for (Header header : setCookieHeaders) {
					String cookieStr = header.getValue();
					Pair<String, String> cookie = parseCookieString(cookieStr);
					// Headers that parseCookieString cannot read yield null and are skipped.
					if (BeanUtils.isNotEmpty(cookie)) {
						cookies.put(cookie.getFirst(), cookie.getSecond());
					}
				}
			}
			return EntityUtils.toString(response.getEntity(), Consts.UTF_8);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * 自行解析cookie
	 *
	 * @param cookieStr cookie字符串
	 * @return
	 */
	private static Pair<String, String> parseCookieString(String cookieStr) {
		// Example: "SID=ab=c; Path=/" splits into "SID=ab=c" and "Path=/". The limit of 2 keeps
		// the value "ab=c" whole, giving (SID, ab=c). A first part without "=", such as "flag;
		// Secure", returns null.
		String[] parts = cookieStr.split(";\\s*");
		// Only a string made of separators alone, such as ";", splits into zero parts. An empty
		// string yields one empty part, which then fails the "=" check.
		if (parts.length == 0) {
			return null; // 空cookie
		}

		// 提取name和value（第一部分）
		String[] nameValue = parts[0].split("=", 2);
		if (nameValue.length != 2) {
			return null; // 格式错误
		}

		String name = nameValue[0].trim();
		String value = nameValue[1].trim();
		return Pair.of(name, value);
	}

	/**
	 * The token-based POST paths set no timeouts. This plain-HTTP one uses the fluent client's
	 * defaults.
	 */
	private static String executePost(String url, String token, String hostName, Integer port, String schemeName,
									  List<NameValuePair> nameValuePairs,
									  File file) {
		if (HttpUtil.isHttps(url)) {
			return executeHttpsPost(url, token, hostName, port, schemeName, nameValuePairs, file);
		}

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		HttpEntity entity = buildPostParam(nameValuePairs, file);
		Request request = Request.Post(url).body(entity);
		request.addHeader("access_token", token);
		request = buildProxy(request, hostName, port, schemeName);
		try {
			return request.execute().returnContent().asString(Consts.UTF_8);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * No setHttpPostTimeout runs here, so buildProxy starts from RequestConfig.DEFAULT.
	 */
	private static String executeHttpsPost(String url, String token, String hostName, Integer port, String schemeName,
										   List<NameValuePair> nameValuePairs,
										   File file) {
		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();

			HttpPost httpPost = new HttpPost(url);
			buildProxy(httpPost, hostName, port, schemeName);
			httpPost.addHeader("access_token", token);

			HttpEntity entity = buildPostParam(nameValuePairs, file);
			httpPost.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	private static <T> String executePost(String url, String token, String hostName, Integer port, String schemeName,
										  T param, File file) {
		if (HttpUtil.isHttps(url)) {
			return executeHttpsPost(url, token, hostName, port, schemeName, param, file);
		}

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		HttpEntity entity = buildPostParam(param, file);
		Request request = Request.Post(url).body(entity);
		request.addHeader("access_token", token);
		request = buildProxy(request, hostName, port, schemeName);
		try {
			return request.execute().returnContent().asString(Consts.UTF_8);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Same as the list-based token HTTPS post, with a JSON or multipart body from the generic
	 * buildPostParam.
	 */
	private static <T> String executeHttpsPost(String url, String token, String hostName, Integer port,
											   String schemeName, T param, File file) {

		Args.notNull(url, "url");

		if (logger.isDebugEnabled()) {
			logger.debug("execute post url =============> {}", url);
		}

		CloseableHttpClient httpClient = null;
		try {
			httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			buildProxy(httpPost, hostName, port, schemeName);
			httpPost.addHeader("access_token", token);
			HttpEntity entity = buildPostParam(param, file);
			httpPost.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Chooses the body from the inputs. Nothing to send gives null. A file gives a
	 * browser-compatible multipart body with the file under part name "file", followed by one
	 * UTF-8 text/plain part per pair. Pairs alone give a UTF-8 application/x-www-form-urlencoded
	 * body.
	 */
	private static HttpEntity buildPostParam(List<NameValuePair> nameValuePairs, File file) {
		if (CollectionUtils.isEmpty(nameValuePairs) && null == file) {
			return null;
		} else if (null != file) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// FileBody without a type sends the file as application/octet-stream, unlike the
			// generic overload, which probes the type.
			ContentBody contentBody = new FileBody(file);

			builder.addPart("file", contentBody).setCharset(Consts.UTF_8);

			if(CollectionUtils.isNotEmpty(nameValuePairs)){
				for(NameValuePair nameValuePair : nameValuePairs){
					builder.addTextBody(nameValuePair.getName(),nameValuePair.getValue(), ContentType.create("text/plain", Consts.UTF_8));
				}
			}

			return builder.build();
		} else {
			try {
				return new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new BaseException(e);
			}
		}
	}

	/**
	 * With a file, it builds a multipart body with the file under "file" and, if param is
	 * non-empty, param's JSON under "param" as application/json. Without a file, the whole body is
	 * param as UTF-8 JSON. Emptiness is judged by BeanUtils.isEmpty, and every failure, including
	 * JSON conversion, becomes a BaseException.
	 */
	private static <T> HttpEntity buildPostParam(T param, File file) {
		if (BeanUtils.isEmpty(param) && null == file) {
			return null;
		}

		try {
			if(null != file){
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				// probeContentType returns null when it cannot determine a type, so the value
				// falls back to application/octet-stream.
				String contentType = Files.probeContentType(file.toPath());
				if (StringUtil.isEmpty(contentType)) {
					contentType = ContentType.DEFAULT_BINARY.getMimeType();
				}

				ContentBody contentBody = new FileBody(file, contentType);

				builder.addPart("file", contentBody).setCharset(Consts.UTF_8);

				if (BeanUtils.isNotEmpty(param)) {
					String jsonString = JacksonUtil.toJsonString(param);
					StringBody stringBody = new StringBody(jsonString, ContentType.APPLICATION_JSON);
					builder.addPart("param", stringBody);
				}
				return builder.build();
			}else {
				String jsonString = JacksonUtil.toJsonString(param);
				return new StringEntity(jsonString, ContentType.APPLICATION_JSON);
			}
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}


	private static Request buildProxy(Request request, String hostName, Integer port, String schemeName) {
		if (StringUtil.isNotEmpty(hostName) && port != null) {
			if (StringUtil.isEmpty(schemeName)) {
				schemeName = HTTP;
			}
			request.viaProxy(new HttpHost(hostName, port, schemeName));
		}
		return request;
	}

	/**
	 * Sets the proxy on an HTTPS request by the same rules, keeping the timeouts already set.
	 */
	private static void buildProxy(HttpRequestBase request, String hostName, Integer port, String schemeName) {
		if (StringUtil.isNotEmpty(hostName) && port != null) {
			if (StringUtil.isEmpty(schemeName)) {
				schemeName = HTTP;
			}
			// Copying the current config keeps timeouts set earlier, and RequestConfig.DEFAULT
			// covers requests with no config yet.
			RequestConfig config = request.getConfig() == null ? RequestConfig.DEFAULT : request.getConfig();
			request.setConfig(RequestConfig.copy(config).setProxy(new HttpHost(hostName, port, schemeName)).build());
		}
	}

	/**
	 * Flattens headers into a name-to-value map. For repeated names the last one wins, and input
	 * that BeanUtils treats as empty gives an empty map.
	 */
	public static Map<String, String> toHeadersMap(Header... headers) {
		Map<String, String> headersMap = new HashMap<>();
		if (BeanUtils.isNotEmpty(headers)) {
			for (Header header : headers) {
				headersMap.put(header.getName(), header.getValue());
			}
		}

		return headersMap;
	}

	/**
	 * Collects BasicHeader objects in insertion order for the Header... parameters, and works the
	 * same way as HeaderBuilder.
	 */
	public static class HearderBuilder {

		private List<Header> headers = null;

		private HearderBuilder() {
			this.headers = new ArrayList<>();
		}

		public static HearderBuilder create() {
			return new HearderBuilder();
		}

		/**
		 * Adds entries in the map's iteration order. A map that BeanUtils treats as empty adds
		 * nothing.
		 */
		public static HearderBuilder create(Map<String, String> headers) {
			HearderBuilder hearderBuilder = new HearderBuilder();
			if (BeanUtils.isNotEmpty(headers)) {
				Set<Map.Entry<String, String>> entries = headers.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					hearderBuilder.add(entry.getKey(), entry.getValue());
				}
			}
			return hearderBuilder;
		}

		/**
		 * Duplicate names are kept as separate headers rather than replaced.
		 */
		public HearderBuilder add(String key, String value) {
			headers.add(new BasicHeader(key, value));
			return this;
		}

		// 简写，等同于add
		public HearderBuilder a(String key, String value) {
			return add(key, value);
		}

		/**
		 * toArray returns a new array, so later add calls do not change headers already built.
		 */
		public Header[] build() {
			return headers.toArray(new Header[0]);
		}
	}

	/**
	 * Same behavior as HearderBuilder: an ordered list of BasicHeader objects turned into a Header
	 * array.
	 */
	public static class HeaderBuilder {

		private List<Header> headers = null;

		private HeaderBuilder() {
			this.headers = new ArrayList<>();
		}

		public static HeaderBuilder create() {
			return new HeaderBuilder();
		}

		public static HeaderBuilder create(Map<String, String> headers) {
			HeaderBuilder headerBuilder = new HeaderBuilder();
			if (BeanUtils.isNotEmpty(headers)) {
				Set<Map.Entry<String, String>> entries = headers.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					headerBuilder.add(entry.getKey(), entry.getValue());
				}
			}
			return headerBuilder;
		}

		/**
		 * Duplicate names are kept as separate headers.
		 */
		public HeaderBuilder add(String key, String value) {
			headers.add(new BasicHeader(key, value));
			return this;
		}

		// 简写，等同于add
		public HeaderBuilder a(String key, String value) {
			return add(key, value);
		}

		/**
		 * Each call returns a fresh array, so the result is unaffected by later add calls.
		 */
		public Header[] build() {
			return headers.toArray(new Header[0]);
		}
	}

	/**
	 * build returns the builder's own map, not a copy, so later put calls show up in maps already
	 * returned. put accepts only String values, though the map type allows Object.
	 */
	public static class MapBuilder {

		private Map<String, Object> map = null;

		private MapBuilder() {
			map = new HashMap<>();
		}

		public static MapBuilder create() {
			return new MapBuilder();
		}

		public MapBuilder put(String key, String value) {
			map.put(key, value);
			return this;
		}

		public Map<String, Object> build() {
			return map;
		}
	}

	/**
	 * Produces the List<NameValuePair> that doPost overloads send as form or multipart text
	 * fields. Duplicate names are allowed and keep their order.
	 */
	public static class NameValuePairBuilder {

		private List<NameValuePair> nameValuePairs = new ArrayList<>();

		private NameValuePairBuilder() {
		}

		public static NameValuePairBuilder create() {
			return new NameValuePairBuilder();
		}

		public NameValuePairBuilder add(String key, String value) {
			nameValuePairs.add(new BasicNameValuePair(key, value));
			return this;
		}

		// 简写，等同于add
		public NameValuePairBuilder a(String key, String value) {
			return add(key, value);
		}

		/**
		 * Returns the live list, so pairs added afterwards also appear in lists already built.
		 */
		public List<NameValuePair> build() {
			return nameValuePairs;
		}
	}
}
