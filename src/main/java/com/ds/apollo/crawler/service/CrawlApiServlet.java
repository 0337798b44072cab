/*
 * Exposes the operations of a CrawlApi over HTTP, choosing the operation from the request's extra
 * path and answering in JSON. A POST reads one JSON object from the body into a request type for
 * that operation, logs a warning when its version hash differs from the matching constant, and
 * passes its fields to a protected handle method. A GET builds the same arguments from request
 * parameters instead, and at the path "/" it returns an HTML page that calls each operation by
 * POST from a browser. Each handle method gets a CrawlApi through the abstract getCrawlApi for the
 * current request and forwards the call, so a subclass must supply getCrawlApi and may override a
 * handle method to wrap one operation. A result is sent as 200 with a JSON body, an operation
 * without a result as 204, a CrawlApiErrorException as 500 with its error serialized, and an
 * unknown or missing path as 404.
 */
package com.ds.apollo.crawler.service;

import com.ds.apollo.crawler.service.config.TenantCrawlConfiguration;
import com.dalvaza.eco.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Routing, argument decoding and status codes all come from this class, and the only method a
 * subclass has to write is getCrawlApi. Exceptions other than CrawlApiErrorException, such as
 * IOException or ServletException from the handlers or the mapper, are not caught here and pass to
 * the servlet container.
 */
public abstract class CrawlApiServlet extends HttpServlet  {

	/**
	 * For operations whose POST body is decoded, the decoded object's getInternalApiVersionHash is
	 * compared with the matching constant. The same numbers also appear as literals in the method
	 * list of the HTML page, which sends them in each body. A mismatch only logs a warning and the
	 * call still goes ahead, so a changed value shows up in logs, not in behavior.
	 */
	public static final long REGISTER_OR_UPDATE_TENANT_HASH = 1917921148L;

	public static final long UNREGISTER_TENANT_HASH = 68851612L;

	public static final long LIST_REGISTERED_TENANTS_HASH = 2137626091L;

	public static final long START_CRAWL_HASH = 714442333L;

	public static final long START_MONITORED_CRAWL_HASH = -630051167L;

	public static final long STOP_CRAWL_HASH = -237544328L;

	public static final long MONITOR_CRAWL_HASH = 1713575824L;

	public static final long IS_CRAWL_JOB_DONE_HASH = 1067591927L;

	public static final long GET_TENANT_STATUS_HASH = -713889496L;

	public static final long GET_CROSS_TENANT_INDEX_DATA_MODEL_HASH = -1253162604L;

	public static final long GET_TENANT_INDEX_DATA_MODEL_HASH = -728617912L;

	public static final long PING_HASH = -2063355476L;

	/**
	 * A single mapper handles both directions for every operation. It reads request bodies and
	 * JSON-encoded GET parameters, and it writes results and errors to the response writer. The
	 * same instance is used by every request this servlet instance handles.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * The handle methods call this once for each dispatched operation, passing the request so the
	 * implementation can choose the CrawlApi from anything the request carries. The base class
	 * does not keep the returned object.
	 */
	protected abstract CrawlApi getCrawlApi(HttpServletRequest req);

	/**
	 * Dispatches on the path info, so a request to .../startCrawl gives "/startCrawl". For an
	 * operation with arguments, the whole body is one JSON object, and its fields are handed to
	 * the handle method. The listRegisteredTenants, getCrossTenantIndexDataModel and ping cases
	 * never read the body. The resource warning is suppressed because the request stream and
	 * response writer obtained here are never closed in this method.
	 */
	@Override
	@SuppressWarnings("resource")
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getPathInfo();
		if (method == null) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		switch(method) {

			case "/registerOrUpdateTenant": {
				// Decoding runs before the try block, so an exception the mapper raises for a
				// malformed body escapes this method rather than reaching the JSON error handler
				// below.
				RegisterOrUpdateTenant request = mapper.deserialize(req.getInputStream(), RegisterOrUpdateTenant.class);
				// A hash mismatch is logged and otherwise ignored. The call proceeds with whatever
				// the decoded object holds, so a client built against a different definition still
				// reaches the handler.
				if (request.getInternalApiVersionHash() != REGISTER_OR_UPDATE_TENANT_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method registerOrUpdateTenant, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					// The status is set only after the handler returns, so a handler that throws
					// leaves the status to the catch block. Status 204 tells the client to expect
					// no body.
					handleRegisterOrUpdateTenant(req, resp, request.tenantCrawlConfiguration);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/unregisterTenant": {
				// Only the tenant field of UnregisterTenant reaches the handler. It is passed on
				// without any check, so validation, if any, belongs to the CrawlApi.
				UnregisterTenant request = mapper.deserialize(req.getInputStream(), UnregisterTenant.class);
				if (request.getInternalApiVersionHash() != UNREGISTER_TENANT_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method unregisterTenant, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					handleUnregisterTenant(req, resp, request.tenant);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			// No body is read, so a POST with any body, or with none, behaves the same.
			case "/listRegisteredTenants": {
				try {
					// For an operation that returns a value, the status, content type and encoding
					// are all set before serialization starts. Headers can no longer change once
					// writing through the writer commits the response.
					java.util.List<TenantCrawlConfiguration> response = handleListRegisteredTenants(req, resp);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/startCrawl": {
				// StartCrawl carries a CrawlStrategy object and a tenant string. The strategy is
				// decoded as a nested JSON object inside the same body.
				StartCrawl request = mapper.deserialize(req.getInputStream(), StartCrawl.class);
				if (request.getInternalApiVersionHash() != START_CRAWL_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method startCrawl, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					// Fields are passed in the order the handle method declares them,
					// crawlStrategy before tenant. With two String parameters, as in stopCrawl, a
					// swapped order would still compile.
					StartCrawlAnswer response = handleStartCrawl(req, resp, request.crawlStrategy, request.tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/startMonitoredCrawl": {
				// The request for a monitored start carries three fields; the interval comes
				// first, as the handle method expects.
				StartMonitoredCrawl request = mapper.deserialize(req.getInputStream(), StartMonitoredCrawl.class);
				if (request.getInternalApiVersionHash() != START_MONITORED_CRAWL_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method startMonitoredCrawl, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					// maxMonitorIntervalInMilli is a boxed Long, so null can be passed through as
					// well as a number; the handler decides what null means.
					StartCrawlAnswer response = handleStartMonitoredCrawl(req, resp, request.maxMonitorIntervalInMilli, request.crawlStrategy, request.tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/stopCrawl": {
				// StopCrawl identifies the job by crawlJobId together with tenant, and both
				// strings are passed on unchanged.
				StopCrawl request = mapper.deserialize(req.getInputStream(), StopCrawl.class);
				if (request.getInternalApiVersionHash() != STOP_CRAWL_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method stopCrawl, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					handleStopCrawl(req, resp, request.crawlJobId, request.tenant);
					// Stopping returns nothing, so success is a 204 with an empty body once
					// handleStopCrawl returns.
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/monitorCrawl": {
				MonitorCrawl request = mapper.deserialize(req.getInputStream(), MonitorCrawl.class);
				if (request.getInternalApiVersionHash() != MONITOR_CRAWL_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method monitorCrawl, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					// This call returns no value, and the response is 204 as soon as the handler
					// returns. Any lasting effect lies inside the CrawlApi.
					handleMonitorCrawl(req, resp, request.crawlJobId, request.tenant);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/isCrawlJobDone": {
				IsCrawlJobDone request = mapper.deserialize(req.getInputStream(), IsCrawlJobDone.class);
				if (request.getInternalApiVersionHash() != IS_CRAWL_JOB_DONE_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method isCrawlJobDone, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					// The Boolean is serialized on its own as the whole response body, for example
					// true, with no wrapping object.
					Boolean response = handleIsCrawlJobDone(req, resp, request.crawlJobId, request.tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/getTenantStatus": {
				// Only the tenant is needed to fetch its status; the TenantStatus object is
				// written back as JSON.
				GetTenantStatus request = mapper.deserialize(req.getInputStream(), GetTenantStatus.class);
				if (request.getInternalApiVersionHash() != GET_TENANT_STATUS_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method getTenantStatus, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					TenantStatus response = handleGetTenantStatus(req, resp, request.tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			// Like listRegisteredTenants, this takes no argument and ignores the body. The result
			// covers no particular tenant.
			case "/getCrossTenantIndexDataModel": {
				try {
					IndexDataModel response = handleGetCrossTenantIndexDataModel(req, resp);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/getTenantIndexDataModel": {
				// GetTenantIndexDataModel carries a boxed Boolean flag and the tenant, forwarded
				// to the handler in that order.
				GetTenantIndexDataModel request = mapper.deserialize(req.getInputStream(), GetTenantIndexDataModel.class);
				if (request.getInternalApiVersionHash() != GET_TENANT_INDEX_DATA_MODEL_HASH) {
					LoggerFactory.getLogger(getClass()).warn("In method getTenantIndexDataModel, the client and the server do not share the same definition of the method parameters or return type.");
				}
				try {
					IndexDataModel response = handleGetTenantIndexDataModel(req, resp, request.includeCrossTenantFragments, request.tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			// The call reaches the CrawlApi, so a 204 here shows that both the servlet and the
			// object returned by getCrawlApi answered. An error from ping yields 500 with its JSON
			// error.
			case "/ping": {
				try {
					handlePing(req, resp);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			// Any other path, including "/", which only GET serves, gets 404 with no body.
			default: {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				break;
			}
		}
	}

	/**
	 * This is the extension point shared by doPost and doGet. By default it asks getCrawlApi for
	 * this request's CrawlApi and forwards the argument unchanged. req and resp are available to
	 * an override, but the caller sets the status after this returns, which replaces any status
	 * the override set.
	 */
	protected void handleRegisterOrUpdateTenant(HttpServletRequest req, HttpServletResponse resp, TenantCrawlConfiguration tenantCrawlConfiguration) throws ServletException, IOException, CrawlApiErrorException {
		getCrawlApi(req).registerOrUpdateTenant(tenantCrawlConfiguration);
	}

	/**
	 * Forwards the tenant string as received, which is null when a GET omits the parameter.
	 */
	protected void handleUnregisterTenant(HttpServletRequest req, HttpServletResponse resp, String tenant) throws ServletException, IOException, CrawlApiErrorException {
		getCrawlApi(req).unregisterTenant(tenant);
	}

	/**
	 * The caller serializes the returned list as the JSON body with status 200.
	 */
	protected java.util.List<TenantCrawlConfiguration> handleListRegisteredTenants(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, CrawlApiErrorException {
		return(getCrawlApi(req).listRegisteredTenants());
	}

	/**
	 * Returns the CrawlApi's StartCrawlAnswer, which both doPost and doGet write back as JSON.
	 */
	protected StartCrawlAnswer handleStartCrawl(HttpServletRequest req, HttpServletResponse resp, CrawlStrategy crawlStrategy, String tenant) throws ServletException, IOException, CrawlApiErrorException {
		return(getCrawlApi(req).startCrawl(crawlStrategy, tenant));
	}

	/**
	 * Arguments are forwarded in the order the CrawlApi method takes them: interval, strategy,
	 * then tenant.
	 */
	protected StartCrawlAnswer handleStartMonitoredCrawl(HttpServletRequest req, HttpServletResponse resp, Long maxMonitorIntervalInMilli, CrawlStrategy crawlStrategy, String tenant) throws ServletException, IOException, CrawlApiErrorException {
		return(getCrawlApi(req).startMonitoredCrawl(maxMonitorIntervalInMilli, crawlStrategy, tenant));
	}

	/**
	 * No result comes back; the caller answers 204 once this returns without an exception.
	 */
	protected void handleStopCrawl(HttpServletRequest req, HttpServletResponse resp, String crawlJobId, String tenant) throws ServletException, IOException, CrawlApiErrorException {
		getCrawlApi(req).stopCrawl(crawlJobId, tenant);
	}

	/**
	 * Like stopCrawl, this forwards the job id and tenant and returns nothing.
	 */
	protected void handleMonitorCrawl(HttpServletRequest req, HttpServletResponse resp, String crawlJobId, String tenant) throws ServletException, IOException, CrawlApiErrorException {
		getCrawlApi(req).monitorCrawl(crawlJobId, tenant);
	}

	/**
	 * Returns a boxed Boolean, which the caller writes directly as the JSON body.
	 */
	protected Boolean handleIsCrawlJobDone(HttpServletRequest req, HttpServletResponse resp, String crawlJobId, String tenant) throws ServletException, IOException, CrawlApiErrorException {
		return(getCrawlApi(req).isCrawlJobDone(crawlJobId, tenant));
	}

	/**
	 * The returned TenantStatus is serialized by the caller.
	 */
	protected TenantStatus handleGetTenantStatus(HttpServletRequest req, HttpServletResponse resp, String tenant) throws ServletException, IOException, CrawlApiErrorException {
		return(getCrawlApi(req).getTenantStatus(tenant));
	}

	/**
	 * Takes no tenant, unlike handleGetTenantIndexDataModel below.
	 */
	protected IndexDataModel handleGetCrossTenantIndexDataModel(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, CrawlApiErrorException {
		return(getCrawlApi(req).getCrossTenantIndexDataModel());
	}

	/**
	 * The flag is boxed, so a GET that omits it passes null here rather than false.
	 */
	protected IndexDataModel handleGetTenantIndexDataModel(HttpServletRequest req, HttpServletResponse resp, Boolean includeCrossTenantFragments, String tenant) throws ServletException, IOException, CrawlApiErrorException {
		return(getCrawlApi(req).getTenantIndexDataModel(includeCrossTenantFragments, tenant));
	}

	/**
	 * Delegates to the CrawlApi so the check covers more than the servlet itself.
	 */
	protected void handlePing(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, CrawlApiErrorException {
		getCrawlApi(req).ping();
	}

	/**
	 * Works like doPost, but takes each argument from a request parameter instead of a JSON body,
	 * so an operation can be tried from a URL, for example .../getTenantStatus?tenant=t1.
	 * Parameters of a structured type, TenantCrawlConfiguration and CrawlStrategy, must be JSON
	 * text. String parameters are used as given, and Long and Boolean are parsed from text. No
	 * version hash is checked on this path.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getPathInfo();
		if (method == null) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		switch(method) {

			// Only GET answers the bare "/" path, and it answers with the HTML test page. A URL
			// without the trailing slash has null path info and gets 404 above.
			case "/": {
				resp.setContentType("text/html");
				resp.setStatus(HttpServletResponse.SC_OK);
				resp.setCharacterEncoding("UTF-8");
				listMethodsAsHtml(resp.getWriter());
				break;
			}

			case "/registerOrUpdateTenant": {
				TenantCrawlConfiguration tenantCrawlConfiguration;
				// getParameterMap maps each name to all its values. A missing name gives null and
				// becomes a null argument, while a repeated name such as ?tenant=a&tenant=b uses
				// only the first value, "a".
				final String[] tenantCrawlConfigurationValues = req.getParameterMap().get("tenantCrawlConfiguration");
				if (tenantCrawlConfigurationValues == null) {
					tenantCrawlConfiguration = null;
				} else {
					final String tenantCrawlConfigurationJson = tenantCrawlConfigurationValues[0];
					// The parameter text is decoded as JSON, so the URL must carry the whole
					// URL-encoded JSON object, not separate fields.
					tenantCrawlConfiguration = mapper.deserialize(tenantCrawlConfigurationJson, TenantCrawlConfiguration.class);
				}
				try {
					handleRegisterOrUpdateTenant(req, resp, tenantCrawlConfiguration);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					// Here the status is set before the content type, unlike in doPost. The order
					// among these three calls does not matter as long as all of them come before
					// getWriter.
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/unregisterTenant": {
				String tenant;
				// This fetches the map only for this single lookup; cases with several arguments
				// keep the map in a local.
				final String[] tenantValues = req.getParameterMap().get("tenant");
				if (tenantValues == null) {
					tenant = null;
				} else {
					tenant = tenantValues[0];
				}
				try {
					handleUnregisterTenant(req, resp, tenant);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/listRegisteredTenants": {
				try {
					java.util.List<TenantCrawlConfiguration> response = handleListRegisteredTenants(req, resp);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/startCrawl": {
				// The parameter map is fetched once and read for each argument.
				final Map<String, String[]> parameterMap = req.getParameterMap();
				CrawlStrategy crawlStrategy;
				final String[] crawlStrategyValues = parameterMap.get("crawlStrategy");
				if (crawlStrategyValues == null) {
					crawlStrategy = null;
				} else {
					final String crawlStrategyJson = crawlStrategyValues[0];
					crawlStrategy = mapper.deserialize(crawlStrategyJson, CrawlStrategy.class);
				}
				String tenant;
				final String[] tenantValues = parameterMap.get("tenant");
				if (tenantValues == null) {
					tenant = null;
				} else {
					tenant = tenantValues[0];
				}
				try {
					StartCrawlAnswer response = handleStartCrawl(req, resp, crawlStrategy, tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/startMonitoredCrawl": {
				final Map<String, String[]> parameterMap = req.getParameterMap();
				Long maxMonitorIntervalInMilli;
				final String[] maxMonitorIntervalInMilliValues = parameterMap.get("maxMonitorIntervalInMilli");
				if (maxMonitorIntervalInMilliValues == null) {
					maxMonitorIntervalInMilli = null;
				} else {
					final String maxMonitorIntervalInMilliText = maxMonitorIntervalInMilliValues[0];
					// Long.parseLong accepts only a plain decimal integer, so "5000" gives 5000. A
					// value such as "5s" throws NumberFormatException, which this method does not
					// catch.
					maxMonitorIntervalInMilli = Long.parseLong(maxMonitorIntervalInMilliText);
				}
				CrawlStrategy crawlStrategy;
				final String[] crawlStrategyValues = parameterMap.get("crawlStrategy");
				if (crawlStrategyValues == null) {
					crawlStrategy = null;
				} else {
					final String crawlStrategyJson = crawlStrategyValues[0];
					// The strategy is read from a JSON-valued parameter, exactly as in startCrawl.
					crawlStrategy = mapper.deserialize(crawlStrategyJson, CrawlStrategy.class);
				}
				String tenant;
				final String[] tenantValues = parameterMap.get("tenant");
				if (tenantValues == null) {
					tenant = null;
				} else {
					tenant = tenantValues[0];
				}
				try {
					StartCrawlAnswer response = handleStartMonitoredCrawl(req, resp, maxMonitorIntervalInMilli, crawlStrategy, tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/stopCrawl": {
				final Map<String, String[]> parameterMap = req.getParameterMap();
				String crawlJobId;
				// The job id is taken as plain text, not JSON, so it needs no quotes in the URL.
				final String[] crawlJobIdValues = parameterMap.get("crawlJobId");
				if (crawlJobIdValues == null) {
					crawlJobId = null;
				} else {
					crawlJobId = crawlJobIdValues[0];
				}
				String tenant;
				final String[] tenantValues = parameterMap.get("tenant");
				if (tenantValues == null) {
					tenant = null;
				} else {
					tenant = tenantValues[0];
				}
				try {
					handleStopCrawl(req, resp, crawlJobId, tenant);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/monitorCrawl": {
				// Reads the same two parameters as stopCrawl, in the same way.
				final Map<String, String[]> parameterMap = req.getParameterMap();
				String crawlJobId;
				final String[] crawlJobIdValues = parameterMap.get("crawlJobId");
				if (crawlJobIdValues == null) {
					crawlJobId = null;
				} else {
					crawlJobId = crawlJobIdValues[0];
				}
				String tenant;
				final String[] tenantValues = parameterMap.get("tenant");
				if (tenantValues == null) {
					tenant = null;
				} else {
					tenant = tenantValues[0];
				}
				try {
					handleMonitorCrawl(req, resp, crawlJobId, tenant);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/isCrawlJobDone": {
				// The Boolean result is sent as the JSON body, as in the POST case.
				final Map<String, String[]> parameterMap = req.getParameterMap();
				String crawlJobId;
				final String[] crawlJobIdValues = parameterMap.get("crawlJobId");
				if (crawlJobIdValues == null) {
					crawlJobId = null;
				} else {
					crawlJobId = crawlJobIdValues[0];
				}
				String tenant;
				final String[] tenantValues = parameterMap.get("tenant");
				if (tenantValues == null) {
					tenant = null;
				} else {
					tenant = tenantValues[0];
				}
				try {
					Boolean response = handleIsCrawlJobDone(req, resp, crawlJobId, tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/getTenantStatus": {
				String tenant;
				// A single parameter, so the map is read inline.
				final String[] tenantValues = req.getParameterMap().get("tenant");
				if (tenantValues == null) {
					tenant = null;
				} else {
					tenant = tenantValues[0];
				}
				try {
					TenantStatus response = handleGetTenantStatus(req, resp, tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/getCrossTenantIndexDataModel": {
				try {
					IndexDataModel response = handleGetCrossTenantIndexDataModel(req, resp);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/getTenantIndexDataModel": {
				// Two parameters with different decoding: the flag is parsed, and the tenant is
				// used as given.
				final Map<String, String[]> parameterMap = req.getParameterMap();
				Boolean includeCrossTenantFragments;
				final String[] includeCrossTenantFragmentsValues = parameterMap.get("includeCrossTenantFragments");
				if (includeCrossTenantFragmentsValues == null) {
					includeCrossTenantFragments = null;
				} else {
					final String includeCrossTenantFragmentsText = includeCrossTenantFragmentsValues[0];
					// Boolean.parseBoolean gives true only for "true" in any letter case, for
					// example "TRUE". Any other value, including "1" or "yes", gives false, while
					// an absent parameter stays null.
					includeCrossTenantFragments = Boolean.parseBoolean(includeCrossTenantFragmentsText);
				}
				String tenant;
				final String[] tenantValues = parameterMap.get("tenant");
				if (tenantValues == null) {
					tenant = null;
				} else {
					tenant = tenantValues[0];
				}
				try {
					IndexDataModel response = handleGetTenantIndexDataModel(req, resp, includeCrossTenantFragments, tenant);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), response);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			case "/ping": {
				try {
					// Has no parameters, so a bare GET to .../ping is enough to check the service.
					handlePing(req, resp);
					resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} catch (CrawlApiErrorException exception) {
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					resp.setContentType("application/json");
					resp.setCharacterEncoding("UTF-8");
					mapper.serialize(resp.getWriter(), exception.getCrawlApiError());
				}
				break;
			}

			default: {
				// Unknown paths get 404 with no body, as in doPost.
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				break;
			}
		}
	}

	
	/**
	 * Writes a fixed page with nothing that depends on the request: inline CSS, and a script whose
	 * methods array lists every operation with its parameter names, type hints, version hash and
	 * wrapper class. The hashes there are literal copies of the constants above and must be
	 * changed together with them. For each entry the script builds a collapsible section with two
	 * tabs, Parameters with one textarea per parameter and Body with one raw textarea, plus two
	 * run buttons and a response area. validate marks a non-empty textarea with the error class
	 * when its text is not valid JSON.
	 */
	private void listMethodsAsHtml(PrintWriter writer) throws IOException {
		// A run button POSTs to a URL relative to the page, so with the page at /crawl/ the name
		// startCrawl resolves to /crawl/startCrawl and reaches doPost. In the Parameters tab, each
		// textarea is pasted unquoted into a JSON object under its parameter name, with an empty
		// one sent as null, and the @class and apiVersionHash entries are appended. A String must
		// therefore be typed with quotes, as "t1". JSON answers are shown indented, other answers
		// are written into an iframe, and download mode saves the body as a file named after the
		// operation.
		writer.write(
	"<html>\n" + 
	"	<head>\n" + 
	"		<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" + 
	"        <title>CrawlApi</title>\n" + 
	"        <style type=\"text/css\">\n" + 
	"body, table {\n" + 
	"    margin: 0;\n" + 
	"    padding: 0;\n" + 
	"    font-family: -apple-system, BlinkMacSystemFont, \"Segoe UI\", Roboto, Helvetica, Arial, sans-serif, \"Apple Color Emoji\", \"Segoe UI Emoji\", \"Segoe UI Symbol\";\n" + 
	"    font-size: 14px;\n" + 
	"}\n" + 
	"body {\n" + 
	"    background-color: #f5f5f5;\n" + 
	"}\n" + 
	"h1 {\n" + 
	"	padding: 10px 20px;\n" + 
	"}\n" + 
	"button {\n" + 
	"	margin-right: 2px;\n" + 
	"}\n" + 
	".method {\n" + 
	"    background-color: white;\n" + 
	"    border: 1px solid #dddddd;\n" + 
	"    border-radius: 2px;\n" + 
	"    box-shadow: 0 1px 3px rgba(0, 0, 0, 0.055);\n" + 
	"    margin: 14px;\n" + 
	"}\n" + 
	".method .header {\n" + 
	"	padding: 5px;\n" + 
	"	cursor: pointer;\n" + 
	"	font-weight: bold;\n" + 
	"	font-size: 16px;\n" + 
	"}\n" + 
	".method .content {\n" + 
	"	padding: 5px 10px;\n" + 
	"	border-top: 1px solid #ddd;\n" + 
	"}\n" + 
	".method .response {\n" + 
	"	max-height: 650px;\n" + 
	"	overflow: auto;\n" + 
	"	margin-top: 6px;\n" + 
	"}\n" + 
	".tab {\n" + 
	"	cursor: pointer;\n" + 
	"	padding: 2px 6px;\n" + 
	"	border-bottom: 2px solid white;\n" + 
	"}\n" + 
	".tab.active {\n" + 
	"	border-color: #888;\n" + 
	"}\n" + 
	".tab-content {\n" + 
	"	margin: 10px 0 6px 0;\n" + 
	"	display: none;\n" + 
	"}\n" + 
	".tab-content.active {\n" + 
	"	display: block;\n" + 
	"}\n" + 
	".growable-textarea {\n" + 
	"    display: grid;\n" + 
	"}\n" + 
	".growable-textarea::after {\n" + 
	"    content: attr(data-replicated-value) \" \";\n" + 
	"    white-space: pre-wrap;\n" + 
	"    visibility: hidden;\n" + 
	"}\n" + 
	".growable-textarea > textarea {\n" + 
	"    resize: none;\n" + 
	"    overflow: hidden;\n" + 
	"}\n" + 
	".growable-textarea > textarea,\n" + 
	".growable-textarea::after {\n" + 
	"    border: 1px solid #ccc;\n" + 
	"    border-radius: 2px;\n" + 
	"    padding: 3px;\n" + 
	"    font: inherit;\n" + 
	"    grid-area: 1 / 1 / 2 / 2;\n" + 
	"    max-height: 200px;\n" + 
	"}\n" + 
	".error {\n" + 
	"	border-color: #f93e3e !important;\n" + 
	"	background-color: #feebeb;\n" + 
	"}\n" + 
	".hint {\n" + 
	"	font-style: italic;\n" + 
	"	color: #888;\n" + 
	"}\n" + 
	"iframe {\n" + 
	"    border: 0;\n" + 
	"    width: 100%;\n" + 
	"}\n" + 
	"        </style>\n" + 
	"    </head>\n" + 
	"    <body>\n" + 
	"        <h1>CrawlApi</h1>\n" + 
	"        <div id=\"methods\"></div>\n" + 
	"        <script type=\"text/javascript\">\n" + 
	"let methods = [\n" + 
	"    { name: 'getCrossTenantIndexDataModel', parameters: [], apiVersionHash: -1253162604, wrapper: 'com.ds.apollo.crawler.service.GetCrossTenantIndexDataModel' },\n" + 
	"    { name: 'getTenantIndexDataModel', parameters: [{name: 'includeCrossTenantFragments', type: 'Boolean'}, {name: 'tenant', type: 'String'}], apiVersionHash: -728617912, wrapper: 'com.ds.apollo.crawler.service.GetTenantIndexDataModel' },\n" + 
	"    { name: 'getTenantStatus', parameters: [{name: 'tenant', type: 'String'}], apiVersionHash: -713889496, wrapper: 'com.ds.apollo.crawler.service.GetTenantStatus' },\n" + 
	"    { name: 'isCrawlJobDone', parameters: [{name: 'crawlJobId', type: 'String'}, {name: 'tenant', type: 'String'}], apiVersionHash: 1067591927, wrapper: 'com.ds.apollo.crawler.service.IsCrawlJobDone' },\n" + 
	"    { name: 'listRegisteredTenants', parameters: [], apiVersionHash: 2137626091, wrapper: 'com.ds.apollo.crawler.service.ListRegisteredTenants' },\n" + 
	"    { name: 'monitorCrawl', parameters: [{name: 'crawlJobId', type: 'String'}, {name: 'tenant', type: 'String'}], apiVersionHash: 1713575824, wrapper: 'com.ds.apollo.crawler.service.MonitorCrawl' },\n" + 
	"    { name: 'ping', parameters: [], apiVersionHash: -2063355476, wrapper: 'com.ds.apollo.crawler.service.Ping' },\n" + 
	"    { name: 'registerOrUpdateTenant', parameters: [{name: 'tenantCrawlConfiguration', type: 'TenantCrawlConfiguration'}], apiVersionHash: 1917921148, wrapper: 'com.ds.apollo.crawler.service.RegisterOrUpdateTenant' },\n" + 
	"    { name: 'startCrawl', parameters: [{name: 'crawlStrategy', type: 'CrawlStrategy'}, {name: 'tenant', type: 'String'}], apiVersionHash: 714442333, wrapper: 'com.ds.apollo.crawler.service.StartCrawl' },\n" + 
	"    { name: 'startMonitoredCrawl', parameters: [{name: 'maxMonitorIntervalInMilli', type: 'Long'}, {name: 'crawlStrategy', type: 'CrawlStrategy'}, {name: 'tenant', type: 'String'}], apiVersionHash: -630051167, wrapper: 'com.ds.apollo.crawler.service.StartMonitoredCrawl' },\n" + 
	"    { name: 'stopCrawl', parameters: [{name: 'crawlJobId', type: 'String'}, {name: 'tenant', type: 'String'}], apiVersionHash: -237544328, wrapper: 'com.ds.apollo.crawler.service.StopCrawl' },\n" + 
	"    { name: 'unregisterTenant', parameters: [{name: 'tenant', type: 'String'}], apiVersionHash: 68851612, wrapper: 'com.ds.apollo.crawler.service.UnregisterTenant' }\n" + 
	"];\n" + 
	"\n" + 
	"function run(methodName, mode) {\n" + 
	"    let targetMethod = null;\n" + 
	"    for (let method of methods) {\n" + 
	"        if (method.name === methodName) {\n" + 
	"            targetMethod = method;\n" + 
	"            break;\n" + 
	"        }\n" + 
	"    }\n" + 
	"    \n" + 
	"    enableRunButton(methodName, false);\n" + 
	"	let responseElement = getElements(methodName, 'response')[0];\n" + 
	"	responseElement.innerHTML = 'Loading...';\n" + 
	"	\n" + 
	"	let activeTab = getActiveTab(methodName);\n" + 
	"	let textareas = getElements(methodName, \"tab-content\")[activeTab].getElementsByTagName(\"textarea\");\n" + 
	"	let body;\n" + 
	"	if (activeTab == 0) {\n" + 
	"		body = '{';\n" + 
	"		for (let i = 0; i < textareas.length; i++) {\n" + 
	"			let json = textareas[i].value;\n" + 
	"			body += '\"' + targetMethod.parameters[i].name + '\": ' + (json.length == 0 ? null : json) + ', ';\n" + 
	"		}\n" + 
	"		body += '\"@class\": \"' + targetMethod.wrapper + '\", '\n" + 
	"				+ '\"apiVersionHash\": ' + targetMethod.apiVersionHash\n" + 
	"				+ '}';\n" + 
	"	} else {\n" + 
	"		body = textareas[0].value;\n" + 
	"	}\n" + 
	"    \n" + 
	"    fetch(methodName, {\n" + 
	"            method: 'POST',\n" + 
	"            body: body\n" + 
	"        })\n" + 
	"        .then(function(response) {\n" + 
	"			responseElement.innerHTML = '';\n" + 
	"			\n" + 
	"			if (mode === 'download') {\n" + 
	"				response.blob().then(function(blob) {\n" + 
	"					let file = window.URL.createObjectURL(blob);\n" + 
	"					var a = document.createElement('a');\n" + 
	"					a.href = file;\n" + 
	"					a.download = methodName;\n" + 
	"					document.body.appendChild(a);\n" + 
	"					a.click();    \n" + 
	"					a.remove();\n" + 
	"				});\n" + 
	"			} else {\n" + 
	"				let contentType = response.headers.get(\"content-type\");\n" + 
	"				if (contentType && contentType.indexOf(\"application/json\") !== -1) {\n" + 
	"					response.json().then(function(json) {\n" + 
	"						responseElement.innerHTML = \"<pre>\" + JSON.stringify(json, null, 2) + \"</pre>\";\n" + 
	"					});\n" + 
	"				} else {\n" + 
	"					response.text().then(function(text) {\n" + 
	"						let iframe = document.createElement(\"iframe\");\n" + 
	"						iframe.setAttribute(\"src\", \"http://google.com/\");\n" + 
	"						iframe.style.height = \"600px\";\n" + 
	"						responseElement.appendChild(iframe);\n" + 
	"						\n" + 
	"						let doc = iframe.contentWindow.document;\n" + 
	"						doc.open();\n" + 
	"						doc.write(text);\n" + 
	"						doc.close();\n" + 
	"					});\n" + 
	"				}\n" + 
	"			}\n" + 
	"			\n" + 
	"			enableRunButton(methodName, true);\n" + 
	"        })\n" + 
	"        .catch(function(error) {\n" + 
	"			responseElement.innerHTML = '\ud83d\ude1e Error: ' + error.message;\n" + 
	"            enableRunButton(methodName, true);\n" + 
	"        });\n" + 
	"}\n" + 
	"\n" + 
	"function enableRunButton(methodName, enable) {\n" + 
	"	for (let runButton of getElements(methodName, 'run')) {\n" + 
	"		runButton.disabled = !enable;\n" + 
	"	}\n" + 
	"}\n" + 
	"\n" + 
	"function validate(textarea) {\n" + 
	"	let value = textarea.value;\n" + 
	"	if (value.length > 0) {\n" + 
	"		try {\n" + 
	"			JSON.parse(value);\n" + 
	"			textarea.className = '';\n" + 
	"		} catch(e) {\n" + 
	"			textarea.className = 'error';\n" + 
	"		}\n" + 
	"	} else {\n" + 
	"		textarea.className = '';\n" + 
	"	}\n" + 
	"}\n" + 
	"\n" + 
	"function getActiveTab(methodName) {\n" + 
	"	let tabs = getElements(methodName, 'tab');\n" + 
	"	for (let i = 0; i < tabs.length; i++) {\n" + 
	"		if (tabs[i].className.includes('active')) {\n" + 
	"			return i;\n" + 
	"		}\n" + 
	"	}\n" + 
	"	return -1;\n" + 
	"}\n" + 
	"\n" + 
	"function showTab(methodName, index) {\n" + 
	"	let tabs = getElements(methodName, 'tab');\n" + 
	"	for (let i = 0; i < tabs.length; i++) {\n" + 
	"		tabs[i].className = 'tab' + (i == index ? ' active' : '');\n" + 
	"	}\n" + 
	"	let tabContents = getElements(methodName, 'tab-content');\n" + 
	"	for (let i = 0; i < tabContents.length; i++) {\n" + 
	"		tabContents[i].className = 'tab-content' + (i == index ? ' active' : '');\n" + 
	"	}\n" + 
	"}\n" + 
	"\n" + 
	"function getElements(methodName, className) {\n" + 
	"	return document.getElementById('method-' + methodName).getElementsByClassName(className);\n" + 
	"}\n" + 
	"\n" + 
	"let methodsElement = document.getElementById('methods');\n" + 
	"for (let method of methods) {\n" + 
	"    let methodElement = document.createElement('div');\n" + 
	"    let html = '<details id=\"method-' + method.name + '\" class=\"method\">'\n" + 
	"            + '<summary class=\"header\">/' + method.name + '</summary>'\n" + 
	"            + '<div class=\"content\">'\n" + 
	"			+ '<span class=\"tab active\" onclick=\"showTab(\\'' + method.name + '\\', 0)\">Parameters</span>'\n" + 
	"			+ '<span class=\"tab\" onclick=\"showTab(\\'' + method.name + '\\', 1)\">Body</span>'\n" + 
	"			+ '<div class=\"tab-content active\">';\n" + 
	"    if (method.parameters.length > 0) {\n" + 
	"        html += '<table>';\n" + 
	"        for (let parameter of method.parameters) {\n" + 
	"            html += '<tr>'\n" + 
	"					+ '<td>' + parameter.name + '</td>'\n" + 
	"					+ '<td>'\n" + 
	"					+ '<div class=\"growable-textarea\">'\n" + 
	"					+ '<textarea onInput=\"this.parentNode.dataset.replicatedValue = this.value\" rows=\"1\" cols=\"150\" onkeyup=\"validate(this)\" onchange=\"validate(this)\"></textarea>'\n" + 
	"					+ '</div>'\n" + 
	"					+ '</td>'\n" + 
	"					+ '<td class=\"hint\">' + parameter.type + '</td>'\n" + 
	"					+ '</tr>';\n" + 
	"        }\n" + 
	"        html += '</table>';\n" + 
	"    }\n" + 
	"    html += '</div>'\n" + 
	"			+ '<div class=\"tab-content\">'\n" + 
	"			+ '<textarea onInput=\"this.parentNode.dataset.replicatedValue = this.value\" rows=\"5\" cols=\"150\" onkeyup=\"validate(this)\" onchange=\"validate(this)\"></textarea>'\n" + 
	"			+ '</div>'\n" + 
	"			+ '<button class=\"run\" onclick=\"run(\\'' + method.name + '\\', \\'execute\\')\">Execute</button>'\n" + 
	"			+ '<button class=\"run\" onclick=\"run(\\'' + method.name + '\\', \\'download\\')\">Execute and Download</button>'\n" + 
	"			+ '<div class=\"response\"></div>'\n" + 
	"			+ '</div>'\n" + 
	"			+ '</details>';\n" + 
	"    methodElement.innerHTML = html;\n" + 
	"    methodsElement.appendChild(methodElement);\n" + 
	"}\n" + 
	"        </script>\n" + 
	"    \n" + 
	"\n" + 
	"</body></html>\n");
	}
}
