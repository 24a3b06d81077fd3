/*
 * Runs a loopback HTTP proxy so a media player can fetch remote audio through localhost while the
 * bytes are optionally copied into the cache. init binds the server socket, start launches the
 * accept loop, and each accepted socket gets its own thread that parses the request, finds the
 * registered Track from the query string, and forwards the request upstream through an HttpClient
 * whose response parser also accepts ICY status lines. The upstream status line and headers are
 * relayed to the player, then the body is streamed to the player and, when the cache rules allow,
 * written to a temporary file that is renamed into place once the full length has arrived.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music.loopback;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.logic.cache.CMEncryptor;
import com.elveto.playanywhere_backend_v3.logic.download.uits.TagsInjectionHelper;
import com.elveto.playanywhere_backend_v3.logic.local.LocalUtil;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackUtil;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

/**
 * Local loopback streaming proxy. The media player requests the audio stream
 * from this proxy server using the localhost IP, and the proxy server requests
 * the content using the actual URL, optionally writing it to the cache.
 */
public class StreamProxy
		implements Runnable {
	private static final boolean D = false;
	private static final String LOG_TAG = "com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.StreamProxy";

	/**
	 * Maps a track's first id to the id of the handler thread that last served it, keeping at most
	 * 10 entries.
	 */
	private LruCache<Long, Long> raceConditionChecker = new LruCache<>(10);

	/**
	 * Tracks the proxy can serve, keyed by primary id; only the 10 most recently used stay, so a
	 * track must be added shortly before the player requests it.
	 */
	private LruCache<Long, Track> tracks = new LruCache<>(10);

	public void setPort(int nPort) {
		port = nPort;
	}

	public int getPort() {
		return port;
	}

	public synchronized void addTrack(Track track) {
		tracks.put(track.getPrimaryId(), track);
	}

	public int port;
	private ServerSocket socket;
	private Thread thread;
	public void init() {
		try {
			socket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
			// The 5 second accept timeout lets the run loop wake up and recheck isRunning even
			// when no client connects.
			socket.setSoTimeout(5000);
			setPort(socket.getLocalPort());
			Log.d(LOG_TAG, "port " + getPort() + " obtained");
		} catch ( UnknownHostException e11 ) {
			Log.e(LOG_TAG, "Error initializing server", e11);
			throw new Error(e11);
		} catch ( IOException e11 ) {
			Log.e(LOG_TAG, "Error initializing server", e11);
			throw new Error(e11);
		}
		mContext = Configuration.GLOBALCONTEXT;
		mDiskManager = DiskManager.getInstance();
		mCacheManager = CacheManager.getInstance();
	}

	protected volatile boolean isRunning = true;

	protected Context mContext;
	protected DiskManager mDiskManager;
	protected CacheManager mCacheManager;

	public void start() {
		if ( socket == null ) {
			throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
		}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * The flag is cleared first so the accept loop ends after its next timeout; join then waits up
	 * to 5 seconds for it before the server socket is closed.
	 */
	public void stop() {
		isRunning = false;
		if ( thread == null ) {
			throw new IllegalStateException("Cannot stop proxy; it has not been started.");
		}
		thread.interrupt();
		try {
			thread.join(5000);
		} catch ( InterruptedException e ) {
			e.printStackTrace();
		}
		try {
			socket.close();
		} catch ( IOException e ) {
			Log.e(LOG_TAG, "Error closing server socket", e);
		}
	}

	@Override
	public void run() {
		Log.d(LOG_TAG, "running");
		while ( isRunning ) {
			try {

				// Blocks for at most the socket timeout; the resulting SocketTimeoutException is
				// the normal idle tick and is ignored below.
				Socket client = socket.accept();
				if ( client == null ) {
					continue;
				}
				Log.d(LOG_TAG, "client connected");
				final Socket finalClient = client;
				// Each client is served on its own thread so a long-running stream does not block
				// further accepts.
				Thread clientThread = new Thread() {

					@Override
					public void run() {
						readRequest(finalClient);
					}
				};
				clientThread.start();

			} catch ( SocketTimeoutException e ) {
			} catch ( IOException e ) {
				Log.e(LOG_TAG, "Error connecting to client", e);
			}
		}
		Log.d(LOG_TAG, "Proxy interrupted. Shutting down.");
	}

	/**
	 * Builds a request with the new method and URI and copies every header of the original onto
	 * it; used when retrying with an alternate stream URL.
	 */
	protected HttpRequest buildHttpRequest(HttpRequest originalRequest, String method, String newUri) {
		HttpRequest httpRequest = new BasicHttpRequest(method, newUri);

		Log.i("buildHttpRequest", "Retrying");
		if ( originalRequest != null ) {
			for ( Header header : originalRequest.getAllHeaders() ) {
				httpRequest.addHeader(header);
			}
		}
		return httpRequest;
	}

	/**
	 * Parses the player's request line and headers, resolves the track, keeps only Range headers,
	 * and passes the result to processRequest with one retry allowed.
	 */
	protected void readRequest(Socket client) {
		InputStream is;
		String firstLine = null;
		ArrayList<String> headerValues = new ArrayList<String>();
		try {
			is = client.getInputStream();
			String line;
			int lineCount = 0;
			// On KitKat and later, lines are read until the blank line ending the header block;
			// the request line itself also lands in headerValues. Older versions read the first
			// line and then only as many lines as are already buffered.
			if ( Utils.hasKitKat() ) {
				BufferedReader r = new BufferedReader(new InputStreamReader(is));

				while ( (line = r.readLine()) != null ) {
					if ( lineCount == 0 ) {
						firstLine = line;
					}
					if ( line.equals("") ) {
						break;
					}
					Log.i(LOG_TAG, line);
					headerValues.add(line);
					++lineCount;
				}
			} else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				firstLine = reader.readLine();
				while ( reader.ready() ) {
					line = reader.readLine();
					headerValues.add(line);
					Log.i(LOG_TAG, line);
				}
			}


		} catch ( IOException e ) {
			Log.e(LOG_TAG, "Error parsing request", e);
			Utils.closeQuietly(client);
			return;
		}

		if ( firstLine == null ) {
			Log.i(LOG_TAG, "Proxy client closed connection without a request.");
			Utils.closeQuietly(client);
			return;
		}

		StringTokenizer st = new StringTokenizer(firstLine);
		String method = st.nextToken();
		String uri = st.nextToken();
		int questionPosition = uri.lastIndexOf("?");
		Track localTrack = null;
		if ( questionPosition >= 0 ) {
			String trackId = uri.substring(questionPosition + 1);
			uri = uri.substring(0, questionPosition);
			localTrack = tracks.get(Long.parseLong(trackId));
			if ( localTrack == null ) {
				System.out.println("Stream Proxy - Track is null");
				Utils.closeQuietly(client);
				return;
			}

			raceConditionChecker.put(localTrack.getId()[0], Thread.currentThread().getId());
		}

		Log.d(LOG_TAG, "uri=" + uri + ";track=" + localTrack);

		HttpRequest httpRequest = null;

		if ( uri.length() > 0 ) {
			uri = uri.substring(1);
			uri = "" + uri;
			Log.d(LOG_TAG, uri);

			httpRequest = new BasicHttpRequest(method, uri);

			for ( String s : headerValues ) {
				if ( s != null ) {
					// Only Range headers are forwarded upstream; splitting on ':' keeps just the
					// text between the first and second colon as the value.
					String[] headerValue = s.split(":");

					if ( headerValue.length > 1 && headerValue[0].equalsIgnoreCase("Range") ) {
						String name = headerValue[0];
						String value = headerValue[1];
						httpRequest.addHeader(name, value);
					}
				}
			}
		}


		try {
			processRequest(httpRequest, client, localTrack, method, true);
		} catch ( NumberFormatException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the upstream resource and relays it to the client socket. On a status other than 200
	 * or 206 with allowRetry set, it asks PlaybackUtil for an alternate stream URL and calls
	 * itself once with allowRetry false, so a second failure ends in an IOException. The client
	 * socket is closed on every return path.
	 */
	protected void processRequest(HttpRequest httpRequest, Socket client, Track localTrack, String method, boolean
			allowRetry) throws IllegalStateException, IOException {
		if ( httpRequest == null ) {
			client.close();
			return;
		}
		if ( localTrack == null ) {
			client.close();
			return;
		}
		Log.d(LOG_TAG, "processing");
		String uri = httpRequest.getRequestLine().getUri();

		// Create HTTP client
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// The custom connection manager is built on this registry and the timeout params, so every
		// connection it opens parses responses with IcyLineParser.
		final SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = httpClient.getParams();
		int connectionTimeout = Configuration.getConnectionTimeout();
		// The same configured value serves as connect timeout and read timeout.
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, connectionTimeout);
		MyClientConnManager mySingleClientConnMan = new MyClientConnManager(params, supportedSchemes);

		httpClient = new DefaultHttpClient(mySingleClientConnMan, params);

		HttpGet realGet = new HttpGet(httpRequest.getRequestLine().getUri());
		Header[] headers = httpRequest.getAllHeaders();
		for ( Header header : headers ) {
			realGet.addHeader(header);
		}

		HttpResponse httpResponse = null;
		try {
			Log.d(LOG_TAG, "starting download");
			httpResponse = httpClient.execute(realGet);
			Log.d(LOG_TAG, "downloaded");
		} catch ( ClientProtocolException e ) {
			Log.e(LOG_TAG, "Error downloading", e);
		} catch ( IOException e ) {
			Log.e(LOG_TAG, "Error downloading", e);
		}
		// Recorded whether or not the upstream request succeeded.
		PlaybackUtil.onUse(localTrack.getPrimaryId());

		if ( httpResponse == null ) {
			httpClient.getConnectionManager().shutdown();
			client.close();
			return;
		}

		Log.d(LOG_TAG, "downloading...");
		InputStream data = httpResponse.getEntity().getContent();

		StatusLine responseStatus = httpResponse.getStatusLine();

		HttpResponse response = new BasicHttpResponse(responseStatus);
		response.setHeaders(httpResponse.getAllHeaders());

		Log.d(LOG_TAG, "reading headers");

		// The relayed header block is the upstream status line, each header as "Name: value", and
		// a closing blank line, all separated by "\n".
		StringBuilder httpBuilder = new StringBuilder();
		httpBuilder.append(response.getStatusLine().toString());
		boolean missingRangeHeader = false;
		long contentLength = 0;
		String contentType = "";


		int statusCode = responseStatus.getStatusCode();
		// Only 200 and 206 responses are relayed; for any other status no bytes are written to the
		// player.
		if ( statusCode == 200 || statusCode == 206 ) {
			httpBuilder.append("\n");

			for ( Header header : response.getAllHeaders() ) {
				if ( header.getName().equalsIgnoreCase(org.apache.http.protocol.HTTP.CONTENT_LEN) ) {
					contentLength = Long.parseLong(header.getValue());
				}
				if ( header.getName().equalsIgnoreCase(org.apache.http.protocol.HTTP.CONTENT_TYPE) ) {
					contentType = header.getValue();
				}
				httpBuilder.append(header.getName()).append(": ").append(header.getValue()).append("\n");
			}

			// in production mode we request always from the start of the stream
			// so in the ideal world the "Content-Range" shall not exist but sometimes it is there...
			missingRangeHeader = false;
			// A 206 whose Content-Range covers the whole body keeps missingRangeHeader false: with
			// Content-Length 1000, "bytes 0-999/1000" splits into 0, 999 and 1000, and 999 >= 999
			// hits continue. "bytes 500-999/1000", a missing "bytes " prefix or an unparsable
			// number falls through and sets it true.
			if ( statusCode == 206 ) {
				for ( Header header : response.getAllHeaders() ) {
					if ( header.getName().equalsIgnoreCase("Content-Range") ) {

						String value = header.getValue();
						if ( value != null && value.length() > 0 ) {
							value = value.trim();
							final String PREFIX = "bytes ";
							if ( value.startsWith(PREFIX) ) {
								String rangeStr = value.substring(PREFIX.length());
								String[] ranges = rangeStr.split("[-/]");
								if ( ranges.length > 2 ) {
									try {
										int firstPosByte = Integer.parseInt(ranges[0]);
										int lastPosByte = Integer.parseInt(ranges[1]);
										if ( contentLength > 0 && firstPosByte == 0 &&
												lastPosByte >= contentLength - 1 ) {
											missingRangeHeader = false;
											continue;
										}
									} catch ( Throwable ignored ) {
									}
								}
							}
						}

						missingRangeHeader = true;
					}
				}
			}

			httpBuilder.append("\n");
		} else if ( !allowRetry ) {
			httpClient.getConnectionManager().shutdown();
			client.close();
			throw new IOException("Stream Proxy - HTTP STATUS ERROR - " + responseStatus.getStatusCode());
		} else {
			httpClient.getConnectionManager().shutdown();
			String alternateMediaHandle = PlaybackUtil.getStreamUrl(localTrack);
			if ( alternateMediaHandle == null ) {
				client.close();
				throw new IOException("Stream Proxy - BAD MEDIA HANDLE - " + localTrack.getPrimaryId() + "/" +
						localTrack
								.getName());
			} else {
				HttpRequest alternateRequest = buildHttpRequest(httpRequest, method, alternateMediaHandle);
				processRequest(alternateRequest, client, localTrack, method, false);
				return;
			}
		}

		Log.d(LOG_TAG, "headers done");

		// determine whether the stream is written to the cache
		boolean isTrackCached = localTrack.isCached();
		boolean isTrackLocked = localTrack.isLocked();
		boolean isTrackLocal = localTrack.isLocal();
		// Tracks that are cached, locked or local count as cachable.
		boolean isCachable = isTrackCached || isTrackLocked || isTrackLocal;
		boolean isTrackFileExist = mDiskManager.isTrackFileExist(localTrack.getPrimaryId());

		String localHandle = LocalUtil.getLocalMediaPath(String.valueOf(localTrack.getPrimaryId()));
		// A non-empty local media path means the track already has a local copy.
		boolean isAlreadyLocal = !"".equals(localHandle);

		boolean doNotCache = localTrack.isDoNotCache() || localTrack.getLimitDuration() > 0;
		// Despite its name, needCache true means no cache file is written. It is false only when
		// write storage permission is granted, the track is not do-not-cache and has no limited
		// duration, and either the track is not cachable or it has neither a local copy nor a
		// track file. A partial 206 response forces it true.
		boolean needCache = !(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED && !doNotCache && (!isCachable ||
				(!isAlreadyLocal && !isTrackFileExist)));
		boolean isCacheInjected = missingRangeHeader;
		needCache = needCache || isCacheInjected;

		// A null name means there is no cache target, and then nothing is written to disk.
		String streamCacheFilename = mCacheManager.retreivePathIfSpaceAvailable(localTrack.isEncrypted(), localTrack,
				contentLength, contentType);
		String streamTmpCacheFilename = streamCacheFilename + ".prx";
		File streamPartialCache = null;
		FileOutputStream o_File = null;


		CMEncryptor cmEncryptor = null;

		// The stream is written to a ".prx" temporary file beside the final name, so an incomplete
		// download never appears under the final cache path.
		if ( streamCacheFilename != null && !needCache ) {
			streamPartialCache = new File(streamTmpCacheFilename);
			o_File = new FileOutputStream(streamPartialCache);
			cmEncryptor = new CMEncryptor();
		} else if ( streamCacheFilename != null && needCache ) {
			streamPartialCache = null;
			o_File = null;
		} else {
			streamPartialCache = null;
			o_File = null;
		}
		int readBytes = -1;
		// 0x28000 is 163,840 bytes per read.
		byte[] buff = new byte[0x28000];
		// Grows only while a cache file is open, so without one it stays 0.
		long writtenBytes = 0;
		long lastUpdateMillis = -1;

		try {
			// headers
			byte[] buffer = httpBuilder.toString().getBytes();
			Log.d(LOG_TAG, " Http Header : " + httpBuilder.toString());
			Log.d(LOG_TAG, "writing to client");

			client.getOutputStream().write(buffer, 0, buffer.length);

			if ( streamPartialCache != null ) {
				// The cache manager is told a stream started only when a file is actually being
				// written.
				mCacheManager.onStreamStart(localTrack);
			}

			Log.d(LOG_TAG, "Track : " + localTrack.getName() + " id : " + localTrack.getId()[0]);
			long streamStartTime = new Date().getTime();
			TagsInjectionHelper tagsInjectionHelper = new TagsInjectionHelper(localTrack, contentType);
			long lastTime = streamStartTime;
			long totalBytesRead = 0, relativeBtsPerS = 0;
			int relatives = 0;
			while ( isRunning && (readBytes = data.read(buff, 0, buff.length)) != -1 ) {
				// Pre-injection writes to both the player and the file; encrypted tracks pass no
				// file here.
				if ( tagsInjectionHelper.shouldDoPreInjection() ) {

					tagsInjectionHelper.preInject(client.getOutputStream(), (localTrack.isEncrypted()) ? null :
							o_File, buff);
				}
				totalBytesRead += readBytes;
				long time = new Date().getTime();
				long delta = (time - lastTime);
				if ( delta > 0 ) {
					// Integer division gives bytes per millisecond for this read; reads that land
					// in the same millisecond as the last one are skipped. The log line below
					// averages these and multiplies by 1000.
					relativeBtsPerS += (readBytes / delta);
					relatives++;
				}
				// The player's copy is written before the buffer is handed to the encryptor, whose
				// output then goes to the file from the same buffer.
				client.getOutputStream().write(buff, 0, readBytes);
				if ( streamPartialCache != null ) {
					if ( !localTrack.isEncrypted() ) {
						writtenBytes = tagsInjectionHelper.doInjectOrWriteIteration(o_File, writtenBytes,
								LOG_TAG, buff,
								readBytes);
					} else {
						cmEncryptor.encrypt(buff, 0, readBytes);
						o_File.write(buff, 0, readBytes);
						writtenBytes += readBytes;
					}
					if ( contentLength > 0 ) {
						double realWrittenBytes = 0 + writtenBytes;
						double realContentLength = 0 + contentLength;
						// For example 1,500,000 of 3,000,000 bytes written gives 50; updates go
						// out at most once every 500 ms.
						int perC = (int) (realWrittenBytes * 100.0 / realContentLength);
						long currentTime = new Date().getTime();
						if ( lastUpdateMillis < 0 || Math.abs(lastUpdateMillis - currentTime) >= 500 ) {
							mCacheManager.onStreamUpdate(localTrack, perC);
							lastUpdateMillis = currentTime;
						}
					}
				}

				lastTime = new Date().getTime();
			}
			long streamTime = new Date().getTime() - streamStartTime;
			Log.d(LOG_TAG, "Track : " + localTrack.getName() + " id : " + localTrack.getId()[0]
					+ " bitrate (bytes per s): " + (relatives > 0 ? (1000L * relativeBtsPerS / relatives) : -1)
					+ " total bytes: " + totalBytesRead
					+ "; abs speed = " + (streamTime > 0 ? (totalBytesRead * 1000L / streamTime) : -1));


			// Reaching the end without writing at least Content-Length bytes, or with no positive
			// Content-Length at all, is treated as a failure and handled by the catch block below.
			if ( contentLength > 0 ) {
				if ( writtenBytes < contentLength ) {
					throw new Exception("Written bytes " + writtenBytes + " <  Content Length " + contentLength);
				}
			} else {
				throw new Exception("Content length <= 0");
			}
		} catch ( Exception e ) {
			// On any failure the player socket is closed and any temporary file is deleted; the
			// failure code is 8 when fewer bytes than Content-Length were written and 5 otherwise,
			// and it is reported only when a file was open.
			Log.e("", e.getMessage(), e);
			for ( StackTraceElement element : e.getStackTrace() ) {
				System.out.println(element.getMethodName());
			}
			client.close();
			if ( o_File != null ) {
				try {
					o_File.close();
				} catch ( Throwable ignored ) {
				}
			}
			if ( streamPartialCache != null ) {
				streamPartialCache.delete();
			}
			if ( o_File != null ) {
				mCacheManager.onStreamFail(localTrack, (writtenBytes < contentLength ? 8 : 5));
			}
			httpClient.getConnectionManager().shutdown();
			return;
		}

		httpClient.getConnectionManager().shutdown();
		client.close();

		if ( o_File != null ) {
			try {
				o_File.close();
			} catch ( Throwable ignored ) {
			}
			Log.d(LOG_TAG, "setting cache info");

			// ATOMIC one-time preparation
			File localTrackFile = new File(streamCacheFilename);
			if ( localTrackFile.exists() && !localTrackFile.delete() ) {
				Log.i(LOG_TAG,
						"Failed deleting before rename operation: " + localTrack.getName() + " ID: " +
								localTrack.getId()[0]);
				if ( streamPartialCache != null ) {
					streamPartialCache.delete();
				}
				mCacheManager.onStreamFail(localTrack, 6);
				return;
			}

			// Finish...
			if ( streamPartialCache == null || streamCacheFilename == null ||
					!streamPartialCache.renameTo(localTrackFile) ) {
				if ( streamPartialCache != null ) {
					streamPartialCache.delete();
				}
				Log.i(LOG_TAG,
						"Failed renaming: " + localTrack.getName() + " ID: " + localTrack.getId()[0]);
				mCacheManager.onStreamFail(localTrack, 7);
			} else {
				mCacheManager.onStreamCompleted(localTrack);
			}
		}

	}

	/**
	 * Makes every connection the HttpClient opens a MyClientConnection.
	 */
	class MyClientConnectionOperator
			extends DefaultClientConnectionOperator {

		public MyClientConnectionOperator(SchemeRegistry sr) {
			super(sr);
		}

		@Override
		public OperatedClientConnection createConnection() {
			return new MyClientConnection();
		}
	}

	/**
	 * Swaps in a response parser that uses IcyLineParser for status lines.
	 */
	class MyClientConnection
			extends DefaultClientConnection {

		@Override
		protected HttpMessageParser createResponseParser(SessionInputBuffer buffer,
		                                                 HttpResponseFactory responseFactory,
		                                                 HttpParams params) {
			return new DefaultResponseParser(
					buffer, new IcyLineParser(), responseFactory, params);
		}
	}

	/**
	 * Single-connection manager whose connection operator is MyClientConnectionOperator,
	 * completing the chain from manager to ICY-aware parser.
	 */
	class MyClientConnManager
			extends SingleClientConnManager {
		private MyClientConnManager(HttpParams params, SchemeRegistry schreg) {
			super(params, schreg);
		}

		@Override
		protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
			return new MyClientConnectionOperator(sr);
		}
	}


	/**
	 * Line parser that also accepts "ICY" status lines.
	 */
	private class IcyLineParser
			extends BasicLineParser {

		private static final String ICY_PROTOCOL_NAME = "ICY";

		/**
		 * Accepts whatever the base parser accepts, and also "ICY" at the cursor. At position 0,
		 * leading whitespace is skipped, so "  ICY 200 OK" matches. A negative cursor checks only
		 * the last three characters, and any other position must match exactly.
		 */
		@Override
		public boolean hasProtocolVersion(CharArrayBuffer buffer,
		                                  ParserCursor cursor) {

			boolean superFound = super.hasProtocolVersion(buffer, cursor);
			if ( superFound ) {
				return true;
			}
			int index = cursor.getPos();

			final int protolength = ICY_PROTOCOL_NAME.length();

			if ( buffer.length() < protolength ) {
				return false; // not long enough for "ICY"
			}
			if ( index < 0 ) {
				// end of line, no tolerance for trailing whitespace
				index = buffer.length() - protolength;
			} else if ( index == 0 ) {
				// beginning of line, tolerate leading whitespace
				while ( (index < buffer.length()) &&
						HTTP.isWhitespace(buffer.charAt(index)) ) {
					index++;
				}
			} // else within line, don't tolerate whitespace

			return index + protolength <= buffer.length() &&
					buffer.substring(index, index + protolength).equals(ICY_PROTOCOL_NAME);

		}

		/**
		 * Falls back to the base parser unless "ICY" follows the skipped whitespace. At least
		 * seven characters must remain from that point ("ICY 200" just fits, since 0 + 3 + 4 = 7).
		 * On a match the cursor moves past the three letters and the version is reported as 1.0.
		 */
		@Override
		public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer,
		                                            ParserCursor cursor)
				throws ParseException {

			if ( buffer == null ) {
				throw new IllegalArgumentException
						("Char array buffer may not be null");
			}
			if ( cursor == null ) {
				throw new IllegalArgumentException
						("Parser cursor may not be null");
			}

			final int protolength = ICY_PROTOCOL_NAME.length();

			int indexFrom = cursor.getPos();
			int indexTo = cursor.getUpperBound();

			skipWhitespace(buffer, cursor);

			int i = cursor.getPos();

			// long enough for the protocol name plus four more characters?
			if ( i + protolength + 4 > indexTo ) {
				throw new ParseException
						("Not a valid protocol version: " +
								buffer.substring(indexFrom, indexTo));
			}

			// check the protocol name
			if ( !buffer.substring(i, i + protolength).equals(ICY_PROTOCOL_NAME) ) {
				return super.parseProtocolVersion(buffer, cursor);
			}

			cursor.updatePos(i + protolength);

			return createProtocolVersion(1, 0); // ICY is treated as version 1.0

		}

		@Override
		public StatusLine parseStatusLine(CharArrayBuffer buffer,
		                                  ParserCursor cursor)
				throws ParseException {

			// The base implementation reads the protocol version through parseProtocolVersion, so
			// the ICY handling above also applies to full status lines.
			return super.parseStatusLine(buffer, cursor);
		}

	}
}
