/*
 * Sends an HTTP request to each configured URL in turn until one succeeds, with optional retry
 * rounds that lengthen the timeouts. Callers fill urls, params, headers, body and the post and
 * doInput flags, then call execute. It builds a GET query or a POST body, follows 301 and 302
 * redirects by hand, reports each request and response to the listener, lets the validator accept
 * or reject the status, and passes the response stream to the reader. The default reader stores
 * the text in response, which getResponse returns, so these public fields must be set before
 * execute runs.
 */
package app.billing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class UrlFetcher
{
	/**
	 * Pair used both for request parameters and for headers; equals requires the exact same class,
	 * so an instance of a subclass never equals a NameValuePair.
	 */
	public static class NameValuePair
	{
		public final String name;
		public final String value;
		
		public NameValuePair(final String name, final String value)
		{
			this.name = name;
			this.value = value;
		}
		
		@Override
		public boolean equals(final Object obj)
		{
			if (this == obj)
				return true;
			
			if (obj == null || NameValuePair.class != obj.getClass())
				return false;
			
			final NameValuePair other = (NameValuePair)obj;
			
			if (!Objects.equals(name, other.name))
				return false;
			
			return Objects.equals(value, other.value);
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// A null part hashes as 0, matching the null-tolerant Objects.equals checks, so pairs
			// that are equal give equal hashes.
			result = prime * result + (name == null ? 0 : name.hashCode());
			result = prime * result + (value == null ? 0 : value.hashCode());
			return result;
		}
		
		@Override
		public String toString()
		{
			return "NameValuePair [name=" + name + ", value=" + value + "]";
		}
	}
	
	public static class ParamList
	{
		/**
		 * List order is the order in which parameters are encoded and headers are set; duplicates
		 * are kept, and since setRequestProperty replaces a header, the last value given for a
		 * repeated name wins.
		 */
		public final List<NameValuePair> pairs = new ArrayList<>(0);
		
		public int count()
		{
			return pairs.size();
		}
		
		/**
		 * Each name and value is UTF-8 percent-encoded (spaces become +) and the pairs are joined
		 * with &. For example (a, "x y") and (b, "&") give a=x+y&b=%26, and an empty list gives an
		 * empty string.
		 */
		public String encode()
		{
			final StringBuilder builder = new StringBuilder();
			
			for(final NameValuePair param : pairs)
			{
				try
				{
					// The separator is written before every pair but the first, so the result has
					// no leading or trailing &.
					if(builder.length() > 0) builder.append("&");
					
					builder.append(URLEncoder.encode(param.name, "UTF-8")).append("=");
					builder.append(URLEncoder.encode(param.value, "UTF-8"));
				}
				catch (final UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			
			return builder.toString();
		}
	}
	
	public interface FetchListener
	{
		void onRequest(final int who, String url);
		void onResponse(final int who, String url);
	}
	
	public interface ResponseReader
	{
		void read(final InputStream stream) throws IOException;
	}
	
	public interface ResponseValidator
	{
		boolean validate(final int code, final String message);
	}
	
	/**
	 * URLs are tried in list order, and the position of each one is the who value passed to the
	 * listener.
	 */
	public final List<URL> urls = new ArrayList<>();
	public final ParamList params = new ParamList();
	public final ParamList headers = new ParamList();
	
	/**
	 * Set only by bufferReader; it stays null until a response has been read that way.
	 */
	public StringBuilder response;
	/**
	 * Raw payload, written only when post is set and params is empty.
	 */
	public String body;
	
	public void addHeader(final String key, final String val)
	{
		headers.pairs.add(new NameValuePair(key, val));
	}
	
	/**
	 * Returns false and adds nothing when the text is not a valid URL. Where the system property
	 * app.server holds a base address (such as http://127.0.0.1:8080), it replaces the scheme and
	 * host of every URL, so that all requests go to that one server.
	 */
	public static String toServer(final String url)
	{
		final String server = System.getProperty("app.server");
		return server == null ? url : url.replaceFirst("^[^:/]+://[^/]+", server);
	}
	
	public boolean addUrl(final String url)
	{
		try
		{
			// The server override is applied when the URL is added, not when execute runs.
			urls.add(new URL(toServer(url)));
		}
		catch (final MalformedURLException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true for the first URL whose exchange ends without a redirect, rejection or error;
	 * returns false as soon as the validator rejects a status, or when every URL has failed in
	 * every round.
	 */
	public boolean execute()
	{
		int connectTimeout = this.connectTimeout;
		int readTimeout = this.readTimeout;
		// Even with maxRetries at 0 or below, one round is made.
		final int total = Math.max(maxRetries, 1);
		
		for(int retry = 0; retry < total; retry++)
		{
			// The growth adds up over rounds: with a base of 1000, the rounds use 1000, 2000, 4000
			// and then 7000.
			connectTimeout += this.connectTimeout * retry;
			readTimeout += this.readTimeout * retry;
			
			for(int index = 0; index < urls.size(); index++)
			{
				URL url = urls.get(index);
				
				// For GET, the encoded parameters are appended after ? to each URL before it is
				// opened.
				if(!post && params.count() > 0)
				{
					try
					{
						url = new URL(url.toExternalForm() + "?" + params.encode());
					}
					catch (final MalformedURLException e)
					{
						e.printStackTrace();
					}
				}
				
				// retry2 keeps the inner loop going only after a redirect; lastTry marks that a
				// response arrived, which the catch uses to choose between giving up and moving to
				// the next URL.
				boolean retry2 = true;
				boolean lastTry = false;
				
				while(retry2)
				{
					retry2 = false;
					try
					{
						listener.onRequest(index, url.toExternalForm());
						
						final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
						
						// Whether the listener was already told about the response, and whether the response was already checked.
						boolean responded = false;
						boolean checked = false;
						
						try
						{
							connection.setConnectTimeout(connectTimeout);
							connection.setReadTimeout(readTimeout);
							
							for(int head = 0; head < headers.count(); head++)
							{
								connection.setRequestProperty(headers.pairs.get(head).name, headers.pairs.get(head).value);
							}
							
							if(post) connection.setRequestMethod("POST");
							else connection.setRequestMethod("GET");
							
							if(doInput) connection.setDoInput(true);
							
							if(post)
							{
								if(params.count() > 0)
								{
									connection.setDoOutput(true);
									
									final OutputStream os = connection.getOutputStream();
									
									try
									{
										final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
										
										try
										{
											writer.write(params.encode());
											// With form parameters, the listener is told of the
											// response as soon as the body is written, before the
											// status is read; responded keeps the later steps from
											// reporting it a second time.
											listener.onResponse(index, url.toExternalForm());
											responded = true;
										}
										finally
										{
											try
											{
												writer.close();
											}
											catch (final IOException e)
											{
												e.printStackTrace();
											}	
										}
									}
									finally
									{
										try
										{
											os.close();
										}
										catch (final IOException e)
										{
											e.printStackTrace();
										}
									}
									
									final int response = connection.getResponseCode();
									
									// A 301 or 302 is followed by hand: Location is resolved
									// against the current URL and the while loop runs again. The
									// continue still passes through the finally that disconnects,
									// and redirect statuses never reach the validator.
									if(response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP)
									{
										url = new URL(url, connection.getHeaderField("Location"));
										retry2 = true;
										continue;
									}
									else if(validator != null)
									{
										final String message = connection.getResponseMessage();
										lastTry = true;
										listener.onResponse(index, url.toExternalForm());
										final boolean valid = validator.validate(response, message);
										
										// A rejected status ends execute at once; the remaining
										// URLs and rounds are not tried.
										if(!valid)
										{
											return false;
										}
										
										checked = true;
									}
								}
								else if(body != null)
								{
									connection.setDoOutput(true);
									
									final OutputStream os = connection.getOutputStream();
									
									try
									{
										final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
										
										try
										{
											writer.write(body);
										}
										finally
										{
											try
											{
												writer.close();
											}
											catch (final IOException e)
											{
												e.printStackTrace();
											}	
										}
									}
									finally
									{
										try
										{
											os.close();
										}
										catch (final IOException e)
										{
											e.printStackTrace();
										}
									}
									
									final int response = connection.getResponseCode();
									
									if(response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP)
									{
										url = new URL(url, connection.getHeaderField("Location"));
										retry2 = true;
										continue;
									}
									else if(validator != null)
									{
										final String message = connection.getResponseMessage();
										
										lastTry = true;
										listener.onResponse(index, url.toExternalForm());
										final boolean valid = validator.validate(response, message);
										
										if(!valid)
										{
											return false;
										}
										
										// Here responded is set only when a validator ran, so
										// without one the doInput step reports the response and
										// reads the status itself.
										responded = true;
										checked = true;
									}
								}
							}
							
							if(doInput)
							{
								// HttpURLConnection throws an IOException here for error statuses;
								// unless a validator already accepted the status, lastTry is still
								// false, so the catch moves on to the next URL.
								final InputStream reply = connection.getInputStream();
								
								try
								{
									if(!responded)
									{
										listener.onResponse(index, url.toExternalForm());
										responded = true;
									}
									lastTry = true;
									
									// If we have to check the response.
									if(!checked)
									{
										final int response = connection.getResponseCode();
										
										if(response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP)
										{
											url = new URL(url, connection.getHeaderField("Location"));
											retry2 = true;
											continue;
										}
										
										if(validator != null)
										{
											final String message = connection.getResponseMessage();
											final boolean valid = validator.validate(response, message);
											
											if(!valid)
											{
												return false;
											}
										}
									}
									
									// The reader gets the stream only after any validation has
									// passed.
									reader.read(reply);
								}
								finally
								{
									if(reply != null)
									{
										try
										{
											reply.close();
										}
										catch (final IOException e)
										{
											e.printStackTrace();
										}
									}
								}
							}
							
							// Nothing has been received yet: connect, report the response and check it if there is a validator.
							if(!responded)
							{
								// Without a validator, connecting is enough to report the response
								// and follow a redirect; no body is read.
								if(validator == null)
								{
									connection.connect();
									listener.onResponse(index, url.toExternalForm());
									final int response = connection.getResponseCode();
									
									if(response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP)
									{
										url = new URL(url, connection.getHeaderField("Location"));
										retry2 = true;
										continue;
									}
								}
								else
								{
									// The status is read through the input stream so it can be
									// checked and validated; an error status throws before lastTry
									// is set.
									connection.setDoInput(true);
									final InputStream reply = connection.getInputStream();
									listener.onResponse(index, url.toExternalForm());
									lastTry = true;
									
									try
									{
										final int response = connection.getResponseCode();
										
										if(response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP)
										{
											url = new URL(url, connection.getHeaderField("Location"));
											retry2 = true;
											continue;
										}
										
										final String message = connection.getResponseMessage();
										final boolean valid = validator.validate(response, message);
										
										if(!valid)
										{
											return false;
										}
									}
									finally
									{
										try
										{
											reply.close();
										}
										catch (final IOException e)
										{
											e.printStackTrace();
										}
									}
								}
							}
							
							// The first URL to reach this point ends execute, and the rest are not
							// tried.
							return true;
						}
						finally
						{
							// Runs on every exit from the attempt, including a redirect continue
							// and an early return.
							connection.disconnect();
						}
					}
					catch (final IOException e)
					{
						// Connection and I/O errors end the attempts on this URL.
						e.printStackTrace();
						
						// Once a response was received, only a timeout moves on to the next URL.
						if(e instanceof SocketTimeoutException || !lastTry) retry2 = false;
						else return false;
					}
				}
			}
		}
		
		// Also reached at once when urls is empty.
		return false;
	}
	
	public String getResponse()
	{
		// Gives an empty string when no response has been read, never null.
		return response == null ? "" : response.toString();
	}
	
	public void setReader(final ResponseReader reader)
	{
		// Installs bufferReader when the argument is null.
		this.reader = reader != null ? reader : bufferReader;
	}
	
	public boolean post = false;
	/*
	 * Defines whether we are to send the URL parameters as a POST or a GET.
	 */
	
	public boolean doInput;
	/*
	 * Defines whether the connection should call setDoInput(true) and pass the response stream to the reader.
	 */
	
	public ResponseReader reader;
	/*
	 * Reads the response stream when doInput is set.
	 */
	
	/*
	 * Leave as null to not validate.
	 * Set this if you have to check the response code/message for custom validation to
	 * determine whether to consider it a success or a failure.
	 */
	public ResponseValidator validator;
	
	/**
	 * Timeouts in milliseconds; the default 0 means no timeout for HttpURLConnection, and the
	 * growth in execute keeps it at 0.
	 */
	public int connectTimeout;
	public int readTimeout;
	public int maxRetries;
	
	/**
	 * Field initializers run before the constructor body, so bufferReader already exists when
	 * setReader installs it.
	 */
	public UrlFetcher()
	{
		// This ensures that there are always a reader to do something with the downloaded data.
		setReader(null);
	}
	
	/**
	 * Default listener, so execute can call the listener without null checks.
	 */
	public final FetchListener noopListener = new FetchListener()
	{
		@Override
		public void onRequest(int who, final String url)
		{}
		
		@Override
		public void onResponse(int who, final String url)
		{}
	};
	
	public FetchListener listener = noopListener;
	
	public final ResponseReader bufferReader = new ResponseReader()
	{
		@Override
		public void read(final InputStream reply) throws IOException
		{
			// Decodes with the platform default charset and drops line terminators, so a reply of
			// a, newline, b is stored as ab.
			final BufferedReader br = new BufferedReader(new InputStreamReader(reply), 65536);
			try
			{
				String line = null;
				// Each read replaces the buffer from any earlier request instead of appending to
				// it.
				response = new StringBuilder();
				
				while( (line = br.readLine()) != null )
				{
					response.append(line);
				}
			}
			finally
			{
				try
				{
					br.close();
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
}
