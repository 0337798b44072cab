package com.ds.apollo.crawler.service;

import com.ds.apollo.crawler.service.config.TenantCrawlConfiguration;
import com.dalvaza.eco.BaseClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * A dumb BaseClient implementation.
 */
public class CrawlApiClient extends BaseClient {

    /**
     * Passes a null executor to BaseClient, so the base class decides where requests run.
     */
    public CrawlApiClient(String hostname, String rootPath, int port, String protocol) {
        super(protocol, hostname, port, rootPath, null);
    }

    /**
     * Requests run on the given executor; the cookie store is left to BaseClient's default.
     */
    public CrawlApiClient(String hostname, String rootPath, int port, String protocol, Executor executor) {
        super(protocol, hostname, port, rootPath, executor);
    }

    /**
     * Same as above, but cookies are kept in the caller's store, so several clients can share a
     * session.
     */
    public CrawlApiClient(String hostname, String rootPath, int port, String protocol, Executor executor, CookieStore cookies) {
        super(protocol, hostname, port, rootPath, executor, cookies);
    }


    /**
     * 
     * See {@link #registerOrUpdateTenant(TenantCrawlConfiguration, List,
     * List)}
     * @param tenant (mandatory)
     */
    public CompletableFuture<Void> registerOrUpdateTenant(TenantCrawlConfiguration tenant) {
        // Null headers and query parameters mean none are added to the request.
        return registerOrUpdateTenant(tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #registerOrUpdateTenant(TenantCrawlConfiguration, List,
     * List)}
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<Void> registerOrUpdateTenant(TenantCrawlConfiguration tenant, List<Header> headers) {
        // Null query parameters mean none are added to the request.
        return registerOrUpdateTenant(tenant, headers, null);
    }
    
        
    /**
     * 
     * Registers or updates a Tenant.
     *
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<Void> registerOrUpdateTenant(TenantCrawlConfiguration tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // The lambda throws only unchecked exceptions. Every failure, IOException included, leaves
        // it wrapped in a CompletionException, so callers of the future find the real exception as
        // its cause.
        return supply(() -> {
            try {
                RegisterOrUpdateTenant parameters = new RegisterOrUpdateTenant();
                parameters.setTenantCrawlConfiguration(tenant);
                // Each endpoint sends its own fixed version constant next to its parameters. Keep
                // it with this endpoint when editing, and do not copy it from another method.
                parameters.setInternalApiVersionHash(CrawlApiServlet.REGISTER_OR_UPDATE_TENANT_HASH);
                // The path must match the server endpoint exactly. Headers and query parameters
                // are passed through as given, and null means none.
                CloseableHttpResponse answer = execute("/registerOrUpdateTenant", parameters, headers, queryParams);
                try {
                    // Only 200 and 204 count as success. Every other code, 3xx and 4xx included,
                    // fails the future.
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        // This call returns no body to the caller, so nothing is read even on 200.
                        return null;
                    }
                    // Only a 500 reply carries a CrawlApiError body. Any other failing code is
                    // reported by number alone and its body is never read.
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    // Any code not handled above ends here, for example 404 gives "HTTP error
                    // code: 404".
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    // Closing in finally releases the response on success, on thrown
                    // CompletionExceptions and on read failures alike. An IOException raised by
                    // close itself is also caught below.
                    answer.close();
                }
            } catch (IOException e) {
                // Network and read failures wrap to CompletionException, so the future completes
                // exceptionally instead of the lambda declaring a checked exception.
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #unregisterTenant(String, List,
     * List)}
     * @param tenant (mandatory)
     */
    public CompletableFuture<Void> unregisterTenant(String tenant) {
        // Null headers and query parameters mean none are added to the request.
        return unregisterTenant(tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #unregisterTenant(String, List,
     * List)}
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<Void> unregisterTenant(String tenant, List<Header> headers) {
        return unregisterTenant(tenant, headers, null);
    }
    
        
    /**
     * 
     * Unregisters a tenant.
     *
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<Void> unregisterTenant(String tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // Same status handling as registerOrUpdateTenant: 200 or 204 succeed, 500 becomes
        // CrawlApiErrorException, anything else a RuntimeException naming the code.
        return supply(() -> {
            try {
                UnregisterTenant parameters = new UnregisterTenant();
                parameters.setTenant(tenant);
                // This endpoint's own version constant; it differs from every other endpoint's.
                parameters.setInternalApiVersionHash(CrawlApiServlet.UNREGISTER_TENANT_HASH);
                CloseableHttpResponse answer = execute("/unregisterTenant", parameters, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        // Unregistering returns nothing, so the body is not read.
                        return null;
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #listRegisteredTenants(List,
     * List)}
     */
    public CompletableFuture<List<TenantCrawlConfiguration>> listRegisteredTenants() {
        // Null headers and query parameters mean none are added to the request.
        return listRegisteredTenants(null, null);
    }
    
        
    /**
     * 
     * See {@link #listRegisteredTenants(List,
     * List)}
     * @param headers (optional)
     */
    public CompletableFuture<List<TenantCrawlConfiguration>> listRegisteredTenants(List<Header> headers) {
        return listRegisteredTenants(headers, null);
    }
    
        
    /**
     * 
     * List all the currently registered tenants.
     *
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<List<TenantCrawlConfiguration>> listRegisteredTenants(List<Header> headers, List<NameValuePair> queryParams) {
        // This endpoint takes no request object, so no version constant is sent and the body is
        // null.
        return supply(() -> {
            try {
                // A null parameters object is passed, so only headers and query parameters shape
                // the request.
                CloseableHttpResponse answer = execute("/listRegisteredTenants", null, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        // Read with the raw List class, so the declared element type is not
                        // checked by this call. A 204 also reaches this read, with an empty body.
                        return readAnswer(answer, List.class);
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #startCrawl(CrawlStrategy, String, List,
     * List)}
     * @param crawlStrategy (mandatory)
     * @param tenant (mandatory)
     */
    public CompletableFuture<StartCrawlAnswer> startCrawl(CrawlStrategy crawlStrategy, String tenant) {
        // Null headers and query parameters mean none are added to the request.
        return startCrawl(crawlStrategy, tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #startCrawl(CrawlStrategy, String, List,
     * List)}
     * @param crawlStrategy (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<StartCrawlAnswer> startCrawl(CrawlStrategy crawlStrategy, String tenant, List<Header> headers) {
        return startCrawl(crawlStrategy, tenant, headers, null);
    }
    
        
    /**
     * 
     * Requests a crawl of the Data sources within the tenant.
     * 
     * A failure is reported through a <code>CrawlApiErrorException</code>.
     *
     * @param crawlStrategy (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<StartCrawlAnswer> startCrawl(CrawlStrategy crawlStrategy, String tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // The crawl job id needed by stopCrawl, monitorCrawl and isCrawlJobDone comes back in the
        // StartCrawlAnswer read here.
        return supply(() -> {
            try {
                StartCrawl parameters = new StartCrawl();
                parameters.setCrawlStrategy(crawlStrategy);
                parameters.setTenant(tenant);
                // This endpoint's own version constant.
                parameters.setInternalApiVersionHash(CrawlApiServlet.START_CRAWL_HASH);
                CloseableHttpResponse answer = execute("/startCrawl", parameters, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        // A 204 also lands here, so readAnswer is handed an empty body in that
                        // case.
                        return readAnswer(answer, StartCrawlAnswer.class);
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #startMonitoredCrawl(Long, CrawlStrategy,
     * String, List, List)}
     * @param maxMonitorIntervalInMilli (mandatory)
     * @param crawlStrategy (mandatory)
     * @param tenant (mandatory)
     */
    public CompletableFuture<StartCrawlAnswer> startMonitoredCrawl(Long maxMonitorIntervalInMilli, CrawlStrategy crawlStrategy, String tenant) {
        // Null headers and query parameters mean none are added to the request.
        return startMonitoredCrawl(maxMonitorIntervalInMilli, crawlStrategy, tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #startMonitoredCrawl(Long, CrawlStrategy,
     * String, List, List)}
     * @param maxMonitorIntervalInMilli (mandatory)
     * @param crawlStrategy (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<StartCrawlAnswer> startMonitoredCrawl(Long maxMonitorIntervalInMilli, CrawlStrategy crawlStrategy, String tenant, List<Header> headers) {
        return startMonitoredCrawl(maxMonitorIntervalInMilli, crawlStrategy, tenant, headers, null);
    }
    
        
    /**
     * 
     * Requests a monitored crawl of the Data sources within the Tenant.
     * 
     * A failure is reported through a <code>CrawlApiErrorException</code>.
     *
     * @param maxMonitorIntervalInMilli (mandatory)
     * @param crawlStrategy (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<StartCrawlAnswer> startMonitoredCrawl(Long maxMonitorIntervalInMilli, CrawlStrategy crawlStrategy, String tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // Same flow as startCrawl, with the monitor interval added to the request.
        return supply(() -> {
            try {
                StartMonitoredCrawl parameters = new StartMonitoredCrawl();
                // The interval is in milliseconds, as the name states. It is a boxed Long and is
                // set as given, null included.
                parameters.setMaxMonitorIntervalInMilli(maxMonitorIntervalInMilli);
                parameters.setCrawlStrategy(crawlStrategy);
                parameters.setTenant(tenant);
                // This endpoint's own version constant.
                parameters.setInternalApiVersionHash(CrawlApiServlet.START_MONITORED_CRAWL_HASH);
                CloseableHttpResponse answer = execute("/startMonitoredCrawl", parameters, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        return readAnswer(answer, StartCrawlAnswer.class);
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #stopCrawl(String, String, List,
     * List)}
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     */
    public CompletableFuture<Void> stopCrawl(String crawlJobId, String tenant) {
        // Null headers and query parameters mean none are added to the request.
        return stopCrawl(crawlJobId, tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #stopCrawl(String, String, List,
     * List)}
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<Void> stopCrawl(String crawlJobId, String tenant, List<Header> headers) {
        return stopCrawl(crawlJobId, tenant, headers, null);
    }
    
        
    /**
     * 
     * Requests the crawler service to stop the given crawlJobId.
     *
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<Void> stopCrawl(String crawlJobId, String tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // Both the job id and the tenant are sent; the job is named within its tenant.
        return supply(() -> {
            try {
                StopCrawl parameters = new StopCrawl();
                parameters.setCrawlJobId(crawlJobId);
                parameters.setTenant(tenant);
                // This endpoint's own version constant.
                parameters.setInternalApiVersionHash(CrawlApiServlet.STOP_CRAWL_HASH);
                CloseableHttpResponse answer = execute("/stopCrawl", parameters, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        return null;
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #monitorCrawl(String, String, List,
     * List)}
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     */
    public CompletableFuture<Void> monitorCrawl(String crawlJobId, String tenant) {
        // Null headers and query parameters mean none are added to the request.
        return monitorCrawl(crawlJobId, tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #monitorCrawl(String, String, List,
     * List)}
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<Void> monitorCrawl(String crawlJobId, String tenant, List<Header> headers) {
        return monitorCrawl(crawlJobId, tenant, headers, null);
    }
    
        
    /**
     * 
     * Requests the crawler service to monitor the given crawlJobId.
     *
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<Void> monitorCrawl(String crawlJobId, String tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // Same shape as stopCrawl, with a different path and version constant.
        return supply(() -> {
            try {
                MonitorCrawl parameters = new MonitorCrawl();
                parameters.setCrawlJobId(crawlJobId);
                parameters.setTenant(tenant);
                // This endpoint's own version constant.
                parameters.setInternalApiVersionHash(CrawlApiServlet.MONITOR_CRAWL_HASH);
                CloseableHttpResponse answer = execute("/monitorCrawl", parameters, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        return null;
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #isCrawlJobDone(String, String, List,
     * List)}
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     */
    public CompletableFuture<Boolean> isCrawlJobDone(String crawlJobId, String tenant) {
        // Null headers and query parameters mean none are added to the request.
        return isCrawlJobDone(crawlJobId, tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #isCrawlJobDone(String, String, List,
     * List)}
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<Boolean> isCrawlJobDone(String crawlJobId, String tenant, List<Header> headers) {
        return isCrawlJobDone(crawlJobId, tenant, headers, null);
    }
    
        
    /**
     * 
     * Request the crawler if the crawljob is done.
     * 
     * @param crawlJobId (mandatory)
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     * @return true if crawlJob is done, false otherwise
     */
    public CompletableFuture<Boolean> isCrawlJobDone(String crawlJobId, String tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // The future yields a boxed Boolean read from the body. Its value on a 204 depends on how
        // readAnswer treats an empty body.
        return supply(() -> {
            try {
                IsCrawlJobDone parameters = new IsCrawlJobDone();
                parameters.setCrawlJobId(crawlJobId);
                parameters.setTenant(tenant);
                // This endpoint's own version constant.
                parameters.setInternalApiVersionHash(CrawlApiServlet.IS_CRAWL_JOB_DONE_HASH);
                CloseableHttpResponse answer = execute("/isCrawlJobDone", parameters, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        return readAnswer(answer, Boolean.class);
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #getTenantStatus(String, List,
     * List)}
     * @param tenant (mandatory)
     */
    public CompletableFuture<TenantStatus> getTenantStatus(String tenant) {
        // Null headers and query parameters mean none are added to the request.
        return getTenantStatus(tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #getTenantStatus(String, List,
     * List)}
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<TenantStatus> getTenantStatus(String tenant, List<Header> headers) {
        return getTenantStatus(tenant, headers, null);
    }
    
        
    /**
     * 
     * Returns the Tenant status.
     *
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<TenantStatus> getTenantStatus(String tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // Same status handling as the other calls; on success the body is read as a TenantStatus.
        return supply(() -> {
            try {
                GetTenantStatus parameters = new GetTenantStatus();
                parameters.setTenant(tenant);
                // This endpoint's own version constant.
                parameters.setInternalApiVersionHash(CrawlApiServlet.GET_TENANT_STATUS_HASH);
                CloseableHttpResponse answer = execute("/getTenantStatus", parameters, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        return readAnswer(answer, TenantStatus.class);
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #getCrossTenantIndexDataModel(List,
     * List)}
     */
    public CompletableFuture<IndexDataModel> getCrossTenantIndexDataModel() {
        // Null headers and query parameters mean none are added to the request.
        return getCrossTenantIndexDataModel(null, null);
    }
    
        
    /**
     * 
     * See {@link #getCrossTenantIndexDataModel(List,
     * List)}
     * @param headers (optional)
     */
    public CompletableFuture<IndexDataModel> getCrossTenantIndexDataModel(List<Header> headers) {
        return getCrossTenantIndexDataModel(headers, null);
    }
    
        
    /**
     * 
     * Returns the CrossTenant index data model.
     *
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<IndexDataModel> getCrossTenantIndexDataModel(List<Header> headers, List<NameValuePair> queryParams) {
        // No request object is sent here, unlike the per-tenant variant below.
        return supply(() -> {
            try {
                CloseableHttpResponse answer = execute("/getCrossTenantIndexDataModel", null, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        return readAnswer(answer, IndexDataModel.class);
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #getTenantIndexDataModel(Boolean, String,
     * List, List)}
     * @param includeCrossTenantFragments (optional)
     * @param tenant (mandatory)
     */
    public CompletableFuture<IndexDataModel> getTenantIndexDataModel(Boolean includeCrossTenantFragments, String tenant) {
        // Null headers and query parameters mean none are added to the request.
        return getTenantIndexDataModel(includeCrossTenantFragments, tenant, null, null);
    }
    
        
    /**
     * 
     * See {@link #getTenantIndexDataModel(Boolean, String,
     * List, List)}
     * @param includeCrossTenantFragments (optional)
     * @param tenant (mandatory)
     * @param headers (optional)
     */
    public CompletableFuture<IndexDataModel> getTenantIndexDataModel(Boolean includeCrossTenantFragments, String tenant, List<Header> headers) {
        return getTenantIndexDataModel(includeCrossTenantFragments, tenant, headers, null);
    }
    
        
    /**
     * 
     * Returns the Tenant index data model.
     *
     * @param includeCrossTenantFragments (optional)
     * @param tenant (mandatory)
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<IndexDataModel> getTenantIndexDataModel(Boolean includeCrossTenantFragments, String tenant, List<Header> headers, List<NameValuePair> queryParams) {
        // The Boolean flag is optional and is set as given, so null is sent as null rather than
        // false.
        return supply(() -> {
            try {
                GetTenantIndexDataModel parameters = new GetTenantIndexDataModel();
                parameters.setIncludeCrossTenantFragments(includeCrossTenantFragments);
                parameters.setTenant(tenant);
                // This endpoint's own version constant.
                parameters.setInternalApiVersionHash(CrawlApiServlet.GET_TENANT_INDEX_DATA_MODEL_HASH);
                CloseableHttpResponse answer = execute("/getTenantIndexDataModel", parameters, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        return readAnswer(answer, IndexDataModel.class);
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }


    /**
     * 
     * See {@link #ping(List, List)}
     */
    public CompletableFuture<Void> ping() {
        // Null headers and query parameters mean none are added to the request.
        return ping(null, null);
    }
    
        
    /**
     * 
     * See {@link #ping(List, List)}
     * @param headers (optional)
     */
    public CompletableFuture<Void> ping(List<Header> headers) {
        return ping(headers, null);
    }
    
        
    /**
     * 
     * ping entry point.
     *
     * @param headers (optional)
     * @param queryParams (optional)
     */
    public CompletableFuture<Void> ping(List<Header> headers, List<NameValuePair> queryParams) {
        // The future completes normally only on 200 or 204. Use it as a reachability check: any
        // other status or an IOException fails it.
        return supply(() -> {
            try {
                // No request object is sent, so no version constant is involved.
                CloseableHttpResponse answer = execute("/ping", null, headers, queryParams);
                try {
                    int statusCode = answer.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                        return null;
                    }
                    if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        // This has to be an Error
                        CrawlApiError error = readAnswer(answer, CrawlApiError.class);
                        throw new CompletionException(new CrawlApiErrorException(error));
                    }
                    throw new CompletionException(new RuntimeException("HTTP error code: " + statusCode));
                } finally {
                    answer.close();
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

}
