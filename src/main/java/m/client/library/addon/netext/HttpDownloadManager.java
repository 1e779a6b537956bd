/*
 * Runs one HTTP GET or POST on a background thread started by the constructor and streams a 200
 * response body into a file, reporting through HttpDownloadInterface callbacks that fire on that
 * thread. stopDownload shares the volatile mStopped flag and the lock-guarded
 * mGetMethod/mPostMethod with the thread: it sets the flag and aborts the active request, and the
 * thread checks the flag between steps. getCookie attaches stored cookies before the request, and
 * setCookies copies the client's cookies back out afterwards. The file name comes from
 * Content-Disposition, then the fileName argument, then the URL path, decoded through replacer.
 * appendSuffixName and FileRenamePolicy then settle the final file.
 */
package m.client.library.addon.netext;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadManager {

	/**
	 * Callbacks run on the download thread. onProgress fires once per chunk read, and its total is
	 * the entity's Content-Length, which is negative when the server sends none.
	 */
	public interface HttpDownloadInterface {
		void onSuccess(int nCode, JSONObject header, JSONObject body);
		void onFail(int nCode, JSONObject header, String strError);
		void onProgress(long nTotalSize, long nLoadData);
	}


	/**
	 * Size in bytes of each chunk read from the response stream before it is written and reported.
	 */
	private static final int MAX_BUFFER_SIZE = 4096;
	private HttpDownloadInterface mHttpDownloadInterface;
	/**
	 * Sent as User-Agent unless the caller's header JSON supplies its own.
	 */
	private final String USER_AGENT = "M Addon NetExt Agent";

	private boolean mIsOverwrite = false;
	/**
	 * Used in milliseconds for the connection-manager wait, the connect timeout and the socket
	 * read timeout alike.
	 */
	private int networkTimeout = 5000;

	private String mUrl = null;

	private HttpGet mGetMethod = null;
	private HttpPost mPostMethod = null;

	/**
	 * Volatile because stopDownload writes it from the caller's thread while the download thread
	 * polls it.
	 */
	protected volatile boolean mStopped = false;
	/**
	 * Guards mGetMethod and mPostMethod, so stopDownload never aborts a request the thread is
	 * clearing in its finally block.
	 */
	private Object lock = new Object();

	private Context context = null;

	/**
	 * Only an exact "Y" enables overwrite. A null isOverwrite, or a timeout that is not an
	 * integer, throws here before any thread starts. All network work happens on the thread
	 * started below, so the constructor returns at once.
	 */
	public HttpDownloadManager(Context context, HttpDownloadInterface downloadInterface, final String url, final String path, final String method,
							   final String headerData, final String bodyData, final String encType, final String timeout, final String isOverwrite, final String fileName) {
		this.context = context;
		mHttpDownloadInterface = downloadInterface;
		mIsOverwrite = isOverwrite.equals("Y");
		networkTimeout = Integer.parseInt(timeout);
		mUrl = url;
		new Thread() {
			@Override
			public void run() {
				// savePath may be extended below by a subfolder from Content-Disposition, which is
				// why it is a local that gets reassigned.
				String savePath = IOUtils.getRealPath(HttpDownloadManager.this.context, path);
				URI uri = null;

				try {
					uri = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					mHttpDownloadInterface.onFail(-1, new JSONObject(), e.getLocalizedMessage());
					return;
				}

				if(mStopped) {
					interrupt();
					return;
				}
				// 2.) 웹페이지의 포트를 얻어낸다.
				final String sScheme = uri.getScheme() == null ? "http" : uri.getScheme();
				final boolean isHttps = "https".equalsIgnoreCase(sScheme);
				final SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Only https gets an explicit scheme registry, with the library socket factory on
				// port 443 and a single-connection manager. Any other scheme uses the client's
				// default registry.
				if (isHttps) {
					schemeRegistry.register(new Scheme("https", CommonLibUtil.getSocketFactory(sScheme, true), 443));
				}

				// 3.) HTTP Client 설정한다.
				final BasicHttpParams httpparams = new BasicHttpParams();

				ConnManagerParams.setTimeout(httpparams, networkTimeout);
				HttpConnectionParams.setConnectionTimeout(httpparams, networkTimeout);
				HttpConnectionParams.setSoTimeout(httpparams, networkTimeout);
				HttpConnectionParams.setTcpNoDelay(httpparams, true);
					HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);

				HttpProtocolParams.setUseExpectContinue(httpparams, false);
				// encType also serves as the charset for the request body entities and for
				// decoding file names below.
				HttpProtocolParams.setContentCharset(httpparams, encType);

				HttpClient httpclient;
				if (isHttps) {
					final SingleClientConnManager ccm = new SingleClientConnManager(httpparams, schemeRegistry);
					httpclient = new DefaultHttpClient(ccm, httpparams);
				} else {
					httpclient = new DefaultHttpClient(httpparams);
				}

				BufferedOutputStream bufferedoutputstream = null;
				BufferedInputStream bufferedinputstream = null;
				HttpPost httppost;
				HttpGet mHttpGet;
				try
				{
					FileRenamePolicy filerenamepolicy;
					RequestParams requestParam = new RequestParams(encType);
					JSONObject header = new JSONObject();
					boolean isJsonType = false;
					// Each caller header is copied into requestParam. A Content-type containing
					// application/json switches the POST body to raw JSON. If the JSON is invalid,
					// header stays the empty object and no caller headers are sent.
					if(headerData != null && headerData.length() > 0){
						try {
							header = new JSONObject(headerData);
							Iterator<String> headerKey = header.keys();
							while( headerKey.hasNext() ){
								String key = headerKey.next();
								requestParam.put(key, header.getString(key));
								if(key.equalsIgnoreCase("Content-type") && header.getString(key).toLowerCase().contains("application/json")) {
									isJsonType = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (mStopped) {
						interrupt();
						return;
					}

					// Any method other than POST, ignoring case, falls to the GET branch.
					if(method.equalsIgnoreCase("POST")) {
						httppost = new HttpPost(url);

						synchronized(lock) {
							// Published under the lock so stopDownload can abort this request
							// while execute blocks.
							mPostMethod = httppost;
						}
						Enumeration<String> keys = requestParam.getKeys();
						while (keys.hasMoreElements()) {
							String key = keys.nextElement();
							httppost.addHeader(key, (String) requestParam.get(key));
						}
						// In JSON mode the body is re-serialized, and the caller's Content-type
						// and User-Agent win over the defaults. Otherwise each top-level key
						// becomes a form field, URL-encoded in encType. A body that fails to parse
						// is logged and the POST goes out with no entity.
						if(bodyData != null && bodyData.length() > 0) {
							try {
								if(isJsonType) {
									JSONObject object = new JSONObject(bodyData);
									Log.d("StringEntity:: ", "StringEntity:: " + object.toString());
									httppost.setEntity(new StringEntity(object.toString(), encType));
									httppost.setHeader("Accept", "application/json");
									httppost.setHeader("Content-type", header.optString("Content-type", "application/json; charset="+ encType));
									httppost.setHeader("User-Agent", header.optString("User-Agent", USER_AGENT));
								} else {
									List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									JSONObject json = new JSONObject(bodyData);
									Iterator<String> iter = json.keys();
									while(iter.hasNext()){
										String key = iter.next();
										String value = json.getString(key);
										nameValuePairs.add(new BasicNameValuePair(key, value));
									}
									httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, encType));
									httppost.setHeader("User-Agent", header.optString("User-Agent", USER_AGENT));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs after the caller headers are added, so a setHeader Cookie in
						// getCookie replaces any Cookie the caller supplied.
						getCookie(uri, httppost);
						for (Header header1 : httppost.getAllHeaders())
							Logger.e( header1.getName());
						HttpResponse response = httpclient.execute(httppost);
						Header _header = null;
						int responseCode = response.getStatusLine().getStatusCode();

						JSONObject jsonObject = new JSONObject();

						if (mStopped) {
							interrupt();
							return;
						}

						// Any status other than 200, redirects included, is a failure. The body is
						// read line by line and joined without newlines. The header passed is
						// still the request header JSON, since response headers are merged only on
						// success.
						if (responseCode != HttpStatus.SC_OK) {
							setCookies((DefaultHttpClient) httpclient);

							HttpEntity httpEntity = response.getEntity();
							bufferedinputstream = new BufferedInputStream(httpEntity.getContent());
							BufferedReader in = new BufferedReader(
									new InputStreamReader(bufferedinputstream));

							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = in.readLine()) != null)
							{
								sb.append(line);
							}

							mHttpDownloadInterface.onFail(responseCode, header, sb.toString());
							return;
						}

						// Response headers go into the same JSONObject as the request headers, so
						// onSuccess receives both, and a response value replaces a request value
						// with the same name.
						Header[] hs = response.getAllHeaders();
						for(Header h : hs){
							try {
								header.put(h.getName(), h.getValue());
								Logger.i("key ["+h.getName()+"]");
							}
							catch (Exception e) {/*ignore*/}
						}

						String fname = null;
						_header = response.getFirstHeader("Content-Disposition");
						if (_header != null) {
							String headerValue = _header.getValue();
							// If every character fits ISO-8859-1, the value is taken as raw bytes
							// read as Latin-1 and decoded again in encType. Pure ASCII passes
							// through unchanged.
							if(isValidISO(headerValue)) {
								headerValue = new String(headerValue.getBytes(StandardCharsets.ISO_8859_1), encType);
							}
							// Turns the RFC 5987 form into a plain filename= so one split handles
							// both. For example, attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf
							// becomes attachment; filename=r%C3%A9sum%C3%A9.pdf, splits into two
							// parts, and replacer decodes the second to résumé.pdf under UTF-8.
							headerValue = headerValue.replace("*=utf-8''", "=");
							headerValue = headerValue.replace("*=UTF-8''", "=");
							String [] dispositionArray = headerValue.split("filename=");
							if (dispositionArray != null && dispositionArray.length > 1) {
								fname = replacer(dispositionArray[1].replace("filename=", "")
										.replace("\"", "").trim(), encType).replace(";", "");
								// A name with separators, such as dir/sub/a.txt, yields subPath
								// dir/sub and fname a.txt. The subfolder is appended only when its
								// canonical path stays under savePath, and the bare last segment
								// is kept either way.
								String [] fileNameArray = fname.split(File.separator);
								if (fileNameArray != null && fileNameArray.length > 1) {
									String subPath = fname.replace(File.separator+fileNameArray[fileNameArray.length-1], "");
									if (isInsideFolder(savePath, subPath)) {
										savePath = savePath + File.separator + subPath;
									}
									fname = fileNameArray[fileNameArray.length-1];
								}
							}
						}

						// An explicit fileName always overrides the name taken from the header.
						if(!TextUtils.isEmpty(fileName))
							fname = fileName;

						// no name from content-disposition or fileName
						if (fname == null) {
							// Takes the last path segment of the URL, query excluded. For example,
							// /files/a%20b.zip gives a%20b.zip, which decodes to a b.zip, and
							// /files/ gives files because split drops trailing empties.
							String urlFile = new URL(url).getPath();
							String[] tempFilenameArray = urlFile.split(File.separator);
							fname = tempFilenameArray != null ? tempFilenameArray[tempFilenameArray.length-1]: urlFile;
							fname = replacer(fname, encType);
						}

						HttpEntity resEntity = response.getEntity();
						bufferedinputstream = new BufferedInputStream(resEntity.getContent());

						File fileParent = new File(savePath);
						if (!fileParent.exists()) {
							fileParent.mkdirs();
						}

						// Paths under the fixed download folder get a millisecond timestamp suffix
						// before any overwrite or rename handling.
						File saveFile = new File(appendSuffixName(savePath+ File.separator+fname,0));

						// When overwriting, an existing file is truncated by the FileOutputStream
						// below. Otherwise FileRenamePolicy.rename supplies the File actually
						// written.
						if(mIsOverwrite){
							if(!saveFile.exists()) {
								saveFile.createNewFile();
							}
						}else {
							filerenamepolicy = new FileRenamePolicy();
							saveFile = filerenamepolicy.rename(saveFile);
						}
						bufferedoutputstream = new BufferedOutputStream(new FileOutputStream(saveFile));

						// save as file
						{
							long nTotlaSize = resEntity.getContentLength();
							long nLoadData = 0;

							byte[] srBuffer = new byte[MAX_BUFFER_SIZE];
							int readCount = 0;
							// Stops at end of stream, or as soon as the byte count reaches a known
							// positive Content-Length. With an unknown length (-1), only end of
							// stream ends the loop.
							while ((readCount = bufferedinputstream.read(srBuffer)) > 0) {
								// A stop breaks out after at least one chunk has been read. The
								// partial file stays on disk, and the check after the JSON step
								// then returns with no callback, unless nothing had been counted
								// yet.
								if (mStopped) {
									interrupt();
									break;
								}

								nLoadData += readCount;
								mHttpDownloadInterface.onProgress(nTotlaSize, nLoadData);
								bufferedoutputstream.write(srBuffer, 0, readCount);
								if (nTotlaSize <= nLoadData && nTotlaSize > 0) {
									break;
								}
							}
							bufferedoutputstream.flush();


							try
							{
								String fullPathFile = saveFile.getCanonicalPath();
								jsonObject.put("source", fullPathFile);
								jsonObject.put("path", IOUtils.getRelativePathFromFullpath(fullPathFile));
								jsonObject.put("alias", IOUtils.getSchemeFromFullpath(fullPathFile));

								// An empty body is reported as a failure even after a 200, and the
								// created file is left in place.
								if (nLoadData <= 0) {
									mHttpDownloadInterface.onFail(responseCode, header, "file not found");
									return;
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}

							if (mStopped) {
								interrupt();
								return;
							}
							// Cookies are mirrored only on the path that reaches onSuccess, and on
							// non-200 responses.
							setCookies((DefaultHttpClient) httpclient);
							mHttpDownloadInterface.onSuccess(responseCode, header, jsonObject);
						}

					}else{
						// Mirrors the POST branch without a body. Unlike POST, User-Agent is
						// always set here, whether or not a request body exists.
						mHttpGet = new HttpGet(url);
						synchronized(lock) {
							mGetMethod = mHttpGet;
						}

						Enumeration<String> keys = requestParam.getKeys();

						while (keys.hasMoreElements()) {
							String key = keys.nextElement();
							mHttpGet.addHeader(key, (String) requestParam.get(key));
						}
						mHttpGet.setHeader("User-Agent", header.optString("User-Agent", USER_AGENT));
						getCookie(uri, mHttpGet);
						HttpResponse mReponse = httpclient.execute(mHttpGet);
						Header _header = null;
						int responseCode = mReponse.getStatusLine().getStatusCode();

						JSONObject jsonObject = new JSONObject();

					if (mStopped) {
						interrupt();
						return;
					}

					// Same failure handling as the POST branch: the body text is reported with the
					// request header JSON.
					if (responseCode != HttpStatus.SC_OK)
					{
						setCookies((DefaultHttpClient) httpclient);

						HttpEntity httpEntity = mReponse.getEntity();
						bufferedinputstream = new BufferedInputStream(httpEntity.getContent());
						BufferedReader in = new BufferedReader(
								new InputStreamReader(bufferedinputstream));

						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = in.readLine()) != null)
						{
							sb.append(line);
						}

						mHttpDownloadInterface.onFail(responseCode, header, sb.toString());
						return;
					}

					Header[] hs = mReponse.getAllHeaders();
					for(Header h : hs){
						try {
							header.put(h.getName(), h.getValue());
							Logger.i("key ["+h.getName()+"]");
						}
						catch (Exception e) {/*ignore*/}
					}

						// Same name resolution as the POST branch: Content-Disposition, then
						// fileName, then the URL path.
						String fname = null;
						_header = mReponse.getFirstHeader("Content-Disposition");

						if (_header != null) {
							String headerValue = _header.getValue();
							if(isValidISO(headerValue)) {
								headerValue = new String(headerValue.getBytes(StandardCharsets.ISO_8859_1), encType);
							}
							headerValue = headerValue.replace("*=utf-8''", "=");
							headerValue = headerValue.replace("*=UTF-8''", "=");
							String [] dispositionArray = headerValue.split("filename=");
							if (dispositionArray != null && dispositionArray.length > 1) {
								fname = replacer(dispositionArray[1].replace("filename=", "")
										.replace("\"", "").trim(), encType).replace(";", "");
								String [] fileNameArray = fname.split(File.separator);
								if (fileNameArray != null && fileNameArray.length > 1) {
									String subPath = fname.replace(File.separator+fileNameArray[fileNameArray.length-1], "");
									if (isInsideFolder(savePath, subPath)) {
										savePath = savePath + File.separator + subPath;
									}
									fname = fileNameArray[fileNameArray.length-1];
								}
							}
						}

						if(!TextUtils.isEmpty(fileName))
							fname = fileName;

					// no name from content-disposition or fileName
					if (fname == null) {
						String urlFile = new URL(url).getPath();
						String[]  tempFilenameArray = urlFile.split(File.separator);
						fname = tempFilenameArray != null ? tempFilenameArray[tempFilenameArray.length-1]: urlFile;
						fname = replacer(fname, encType);
					}

					HttpEntity resEntity = mReponse.getEntity();
					bufferedinputstream = new BufferedInputStream(resEntity.getContent());

					File fileParent = new File(savePath);
					if (!fileParent.exists()) {
						fileParent.mkdirs();
					}

					// Same timestamp, overwrite and rename handling as in the POST branch.
					File saveFile = new File(appendSuffixName(savePath+ File.separator+fname, 0));

					if(mIsOverwrite){
                        if(!saveFile.exists()) {
                            saveFile.createNewFile();
                        }
                    }else {
							filerenamepolicy = new FileRenamePolicy();
							saveFile = filerenamepolicy.rename(saveFile);
					}
					bufferedoutputstream = new BufferedOutputStream(new FileOutputStream(saveFile));

					// save as file
					{
						long nTotlaSize = resEntity.getContentLength();
						long nLoadData = 0;

						byte[] srBuffer = new byte[MAX_BUFFER_SIZE];
						int readCount = 0;
						// Same chunked copy and stop rules as the POST branch.
						while ((readCount = bufferedinputstream.read(srBuffer)) > 0) {
							if (mStopped) {
								interrupt();
								break;
							}

							nLoadData += readCount;
							mHttpDownloadInterface.onProgress(nTotlaSize, nLoadData);
							bufferedoutputstream.write(srBuffer, 0, readCount);
							if (nTotlaSize <= nLoadData && nTotlaSize > 0) {
								break;
							}
						}
						bufferedoutputstream.flush();


						try
						{
							String fullPathFile = saveFile.getCanonicalPath();
							jsonObject.put("source", fullPathFile);
							jsonObject.put("path", IOUtils.getRelativePathFromFullpath(fullPathFile));
							jsonObject.put("alias", IOUtils.getSchemeFromFullpath(fullPathFile));

							if (nLoadData <= 0) {
								mHttpDownloadInterface.onFail(responseCode, header, "file not found");
								return;
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						if (mStopped) {
							interrupt();
							return;
						}
						setCookies((DefaultHttpClient) httpclient);
						mHttpDownloadInterface.onSuccess(responseCode, header, jsonObject);
					}
				}

				}catch(IOException exception){
					// The header JSON is rebuilt from headerData because the try-scoped one is out
					// of reach. It is null when headerData is absent or invalid.
					JSONObject header = null;
					if(headerData != null && headerData.length() > 0){
						try {
							header = new JSONObject(headerData);
						} catch (JSONException e) {
							Log.d("HttpDownloadManager", "HttpDownloadManager: "+e.getLocalizedMessage());
						}
					}

					exception.printStackTrace();
					mHttpDownloadInterface.onFail(-1, header, exception.getLocalizedMessage());
				}finally {
					try {
						if (bufferedoutputstream != null) {
							bufferedoutputstream.close();
						}
						if (bufferedinputstream != null) {
							bufferedinputstream.close();
						}
					} catch (IOException e) {
						Log.d("HttpDownloadManager", "HttpDownloadManager: "+e.getLocalizedMessage());
					}

					// Cleared under the lock so a later stopDownload finds nothing to abort.
					synchronized (lock) {
						mPostMethod = null;
						mGetMethod = null;
					}

					Logger.d("manager shutdown");
					// Each download owns its client, so shutting down its connection manager here
					// releases the connection whatever the outcome.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}



	/**
	 * Acts only on the first call whose url equals the constructor's url, and later calls return
	 * at once. The flag is set before aborting, so the thread's next check sees it.
	 */
	public void stopDownload(String url) {
		{
			if ( mStopped || !this.mUrl.equals(url) ){
				return;
			}

			mStopped = true;
			synchronized (lock) {
				if (mGetMethod != null) {
					mGetMethod.abort();
				}
				if (mPostMethod != null) {
					mPostMethod.abort();
				}
			}
		}
	}

	/**
	 * Compares canonical paths, so .. and symbolic links are resolved first. For base /data/files,
	 * subPath ../x resolves to /data/x, which lacks the /data/files/ prefix, so the result is
	 * false. Adding the separator to the prefix keeps /data/files2 from matching /data/files.
	 */
	private static boolean isInsideFolder(String base, String subPath) throws IOException {
		String basePath = new File(base + File.separator).getCanonicalPath();
		String targetPath = new File(base + File.separator + subPath).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * True when every character of input can be encoded in ISO-8859-1, which is what triggers the
	 * byte reinterpretation above.
	 */
	private static boolean isValidISO(String input) {
		CharsetEncoder charsetEncoder = Charset.forName(StandardCharsets.ISO_8859_1.name()).newEncoder();
		return charsetEncoder.canEncode(input);
	}

	/**
	 * Copies each cookie from the client's store into the WebView CookieManager under its domain
	 * and syncs after each one. The session variable is overwritten on every pass, so it ends up
	 * holding only the last cookie string. It runs only when the global cookie switch is on, and
	 * any exception is logged and swallowed.
	 */
	private void setCookies(DefaultHttpClient httpclient){
		try {
			if(httpclient != null && CommonLibHandler.getInstance().g_bUsingHttpCookie) {
				List<org.apache.http.cookie.Cookie> cookies = httpclient.getCookieStore().getCookies();
				if (cookies != null && !cookies.isEmpty()) {
					CookieManager cookieManager = CookieManager.getInstance();
					for (int i = 0; i < cookies.size(); i++) {
						org.apache.http.cookie.Cookie cookie = cookies.get(i);
						String cookieString = cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath() + " ; domain=" + cookie.getDomain();
						cookieManager.setCookie(cookie.getDomain(), cookieString);
						CookieSyncManager.getInstance().sync();
						CommonLibUtil.setVariable(CommonLibUtil.getSessionKey(context), cookieString,true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, /storage/emulated/0/Download/a.pdf becomes
	 * /storage/emulated/0/Download/a_<millis>.pdf. A dot that appears only in a folder name counts
	 * as no extension.
	 */
	public static String appendSuffixName(String name, int retry) {
		if(!TextUtils.isEmpty(name) && name.contains("storage/emulated/0/Download")) {
			// A name without an extension gets the suffix at its end.
			int dot = name.lastIndexOf(".") > name.lastIndexOf(File.separator) ? name.lastIndexOf(".") : name.length();
			String fileName = name.substring(0, dot);
			String fileType = name.substring(dot);
			long currentTime = System.currentTimeMillis();
			name = fileName + "_" + currentTime + fileType;
		}
		return name;
	}

	/**
	 * When the stored exception flag is empty or "false", the WebView cookie for the host is set
	 * and the stored session cookie is added as a second Cookie header. A URI with no host then
	 * gets no cookie at all. Any other flag value sends only the stored session cookie.
	 */
	public void getCookie(URI uri, HttpRequest request) {
		if(uri != null && request != null) {
			String exception = CommonLibUtil.getVariableFromStorage("HYUNDAI_YHR_DOWNLOAD_SESSION_EXCEPTION", context);
			if(TextUtils.isEmpty(exception) || exception.equalsIgnoreCase("false")) {
				if(TextUtils.isEmpty(uri.getHost()))
					return;
				String cookie = CookieManager.getInstance().getCookie(uri.getHost());
				if(!TextUtils.isEmpty(cookie))
					request.setHeader("Cookie", cookie);
				String cookies = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(context), true);
				if(!TextUtils.isEmpty(cookies))
					request.addHeader("Cookie", cookies);
			} else {
				String cookies = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(context), true);
				if(!TextUtils.isEmpty(cookies))
					request.addHeader("Cookie", cookies);
			}
		}
	}

	/**
	 * Escapes each % not followed by two hex digits, and each +, before decoding, so neither is
	 * lost or rejected. For example, a%zz+b becomes a%25zz%2Bb, which decodes back to a%zz+b. On a
	 * decode error the input comes back with those escapes already applied.
	 */
	public static String replacer(String data, String encType) {
		String replacedString = data;
		try {
			replacedString = replacedString.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			replacedString = replacedString.replaceAll("\\+", "%2B");
			replacedString = URLDecoder.decode(replacedString, encType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return replacedString;
	}

}
