/*
 * Sends JSON-bodied HTTP POST requests to one fixed scheme, host, port and base path, and gives
 * subclasses helpers to run work asynchronously and read typed answers. Each call to execute
 * builds the URI from the base path plus a sub-path and attaches two sets of query parameters: the
 * shared list from getExtraParameters, then any per-call ones. It also adds headers and serializes
 * the body with the mapper. The same cookie store is attached to every request, so cookies set by
 * one response are sent on later calls. The caller must close each returned response, and close()
 * releases the underlying HTTP client.
 */
package com.dalvaza.eco;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

@Deprecated
public abstract class BaseClient implements Closeable {

  private final String               protocol;
  private final String               host;
  private final int                  port;
  private final String               path;
  private final ObjectMapper         mapper;
  private final Executor             executor;
  private final CloseableHttpClient  httpClient;
  private final CookieStore          cookieStore;
  /**
   * Mutable and shared by every later call; entries added through getExtraParameters are appended
   * to each request's query string.
   */
  private final List<NameValuePair>  extraParameters;

  /**
   * Constructs a new BaseClient
   */
  protected BaseClient( final String protocol
                      , final String host
                      , final int port
                      , final String path
                      , final Executor executor
                      , final CookieStore cookieStore
  ) {
    this.protocol    = protocol;
    this.host        = host;
    this.port        = port;
    this.path        = path;
    this.executor    = executor;
    this.mapper      = new ObjectMapper();
    // Up to four attempts in all: the handler is asked after each failure with the count so far
    // (1, 2, 3 allow a retry, 4 stops), and only when the server sent no response.
    this.httpClient  = HttpClients.custom()                                                                                                                                                                                                                                                                                                                                                                             // retry several times in case of connections reset from server side
                                  .setRetryHandler((exception, executionCount, context) -> executionCount <= 3 && exception instanceof NoHttpResponseException)
                                  .build();
    this.cookieStore = cookieStore;
    this.extraParameters = new ArrayList<>();
  }

  /**
   * Constructs a new BaseClient with a fresh cookie store
   */
  protected BaseClient( final String protocol
                      , final String host
                      , final int port
                      , final String path
                      , final Executor executor
  ) {
    // Cookies stay private to this client, since no other instance gets this store.
    this(protocol, host, port, path, executor, new BasicCookieStore());
  }

  /**
   * The list of extra parameters that should be passed to any call made to the server
   * @return the extra parameter list
   */
  @Deprecated
  public List<NameValuePair> getExtraParameters() {
    // Returns the live list rather than a copy, so additions affect all requests made afterwards.
    return extraParameters;
  }

  /**
   * The cookie store used to store cookie between requests
   * @return the cookie store
   */
  @Deprecated
  public CookieStore getCookieStore() {
    return cookieStore;
  }

  @Deprecated
  protected CloseableHttpResponse execute(final String subPath, final Object data) throws IOException {
    // No headers and no per-call parameters; only the shared extra parameters reach the query
    // string.
    return execute(subPath, data, null, null);
  }

  protected CloseableHttpResponse execute( final String subPath
                                         , final Object data
                                         , final List<Header> headers
                                         , final List<NameValuePair> extraParams
  ) throws IOException {
    final URIBuilder builder = new URIBuilder();
    builder.setScheme(protocol);
    builder.setHost(host);
    builder.setPort(port);
    // Plain concatenation with no separator added: base "/api" and sub-path "/login" give
    // "/api/login", while "api" and "login" would give "apilogin".
    builder.setPath(path + subPath);

    // Shared parameters come first, then per-call ones; a name present in both is sent twice
    // rather than replaced.
    builder.addParameters(extraParameters);
    if(null != extraParams) {
      builder.addParameters(extraParams);
    }

    final HttpPost httpPost = new HttpPost(builder.toString());

    if( null != headers ) {
      for(final Header header : headers ) {
        httpPost.addHeader(header);
      }
    }

    if( null != data ) {
      // With null data the POST is sent without a body.
      httpPost.setEntity(new StringEntity(mapper.serialize(data), StandardCharsets.UTF_8));
    }

    // A fresh context per request, but bound to the shared store, so cookies carry over between
    // calls.
    final HttpClientContext context = HttpClientContext.create();
    context.setCookieStore(cookieStore);

    return httpClient.execute(httpPost, context);
  }

  /**
   * Without an executor the task runs on the common fork-join pool.
   */
  protected <R> CompletableFuture<R> supply(final Supplier<R> supplier) {
    if (executor == null) {
      return CompletableFuture.supplyAsync(supplier);
    } else {
      return CompletableFuture.supplyAsync(supplier, executor);
    }
  }

  protected <T> T readAnswer(final HttpResponse response, final Class<T> answerClass) throws IOException {
    // The content stream is closed after deserializing; the response itself is still the caller's
    // to close.
    try (final InputStream instream = response.getEntity().getContent()) {
      return mapper.deserialize(instream, answerClass);
    }
  }

  @Override
  public void close() throws IOException {
    // Only the HTTP client is closed; the executor and cookie store are left as they are.
    httpClient.close();
  }
}
