package com.ds.apollo.crawler.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CAS Authentication utility class.
 */
public class CASAuth {

    private static final Logger LOGGER = LoggerFactory.getLogger(CASAuth.class);

    public static final RequestConfig REQUEST_CONFIG_THIRTY_SECONDS_TIMEOUT;

    static {

        // Thirty seconds is 30000 ms, well within int range, which RequestConfig expects.
        int timeout = (int) Duration.ofSeconds(30).toMillis();
        REQUEST_CONFIG_THIRTY_SECONDS_TIMEOUT = RequestConfig.custom()
                .setConnectionRequestTimeout(timeout)
                .setConnectTimeout(timeout).setSocketTimeout(timeout).build();
    }

    /**
     * Performs a CAS Authentication.
     * 
     * @param passportUrl
     *            the CAS Authentication service URL. Must not be <code>null</code>.
     * @param targetUrl
     *            the service URL to be secured using CAS Authentication
     * @param username
     *            the login credential to authenticate. Must not be <code>null</code>.
     * @param password
     *            the password credential to authenticate. Must not be <code>null</code>.
     * @return The {@link Cookie} returned after secured authentication on given service for given user.
     *         Not <code>null</code>.
     * @throws IOException
     *             for 'general' IO error when authenticating
     */
    public static List<Cookie> login(String passportUrl, String targetUrl, String username,
            String password)
            throws IOException, URISyntaxException {

        CookieStore store = new BasicCookieStore();
        login(passportUrl, targetUrl, username, password, store);

        return store.getCookies();
    }

    /**
     * Performs a CAS Authentication.
     * 
     * @param passportUrl
     *            the CAS Authentication service URL
     * @param targetUrl
     *            the service URL to be secured using CAS Authentication
     * @param username
     *            the login credential to authenticate
     * @param password
     *            the password credential to authenticate
     * @param store
     *            after secured authentication for given user on given service, the session is stored in
     *            here.
     * @throws IOException
     *             for 'general' IO error when authenticating
     */
    public static void login(String passportUrl, String targetUrl, String username, String password,
            CookieStore store) throws IOException, URISyntaxException {

        /*
         * Step 1: Fetch auth parameters.
         */
        try (CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(REQUEST_CONFIG_THIRTY_SECONDS_TIMEOUT)
                .setDefaultCookieStore(store).disableRedirectHandling().build()) {

            HttpGet fetchAuthTicketRequest = new HttpGet(passportUrl + "/login?action=get_auth_params");
            HttpResponse fetchAuthTicketResponse = client.execute(fetchAuthTicketRequest);

            StatusLine statusLine = fetchAuthTicketResponse.getStatusLine();
            LOGGER.info(">>Fetch login ticket>>");
            LOGGER.info("request : " + fetchAuthTicketRequest);
            LOGGER.info("response : " + fetchAuthTicketResponse);
            LOGGER.info("<<Fetch login ticket<<");
            if (statusLine.getStatusCode() != HttpStatus.SC_OK)
                throw new IOException("Status code: " + statusLine.getStatusCode()
                        + " when fetching login ticket on url:" + fetchAuthTicketRequest.getURI().toString());

            // The body must be JSON with an "lt" field; a missing field makes node.get return null
            // and fails with a NullPointerException.
            JsonNode node = new ObjectMapper().readTree(fetchAuthTicketResponse.getEntity().getContent());
            String loginTicket = node.get("lt").asText();
            LOGGER.debug("login ticket retrieved");

            /*
             * Step 2: Authenticate.
             */
            HttpPost authRequest = new HttpPost(passportUrl + "/login");
            List<BasicNameValuePair> postURLEncoded = new ArrayList<BasicNameValuePair>();
            postURLEncoded.add(new BasicNameValuePair("lt", loginTicket));
            postURLEncoded.add(new BasicNameValuePair("username", username));
            postURLEncoded.add(new BasicNameValuePair("password", password));
            authRequest.setEntity(new UrlEncodedFormEntity(postURLEncoded, StandardCharsets.UTF_8));
            HttpResponse authResponse = client.execute(authRequest);

            statusLine = authResponse.getStatusLine();
            LOGGER.info(">>Authentification>>");
            LOGGER.info("request : " + authRequest);
            LOGGER.info("response : " + authResponse);
            LOGGER.info("<<Authentification<<");
            // A 302 or a 200 both count as an accepted login; any other status fails.
            if ((statusLine.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY)
                    && (statusLine.getStatusCode() != HttpStatus.SC_OK))
                throw new IOException("Status code: " + statusLine.getStatusCode()
                        + " when trying to authenticate on url:" + authRequest.getURI().toString());
        }

        /*
         * Step 3: Follow the redirection to the secured URL with the store containing the ticket.
         */
        try (CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(REQUEST_CONFIG_THIRTY_SECONDS_TIMEOUT)
                .setDefaultCookieStore(store).build()) {

            URI uri = new URIBuilder(passportUrl + "/login").addParameter("service", targetUrl).build();
            HttpGet ticketGrantingRequest = new HttpGet(uri);
            LOGGER.info("request : " + ticketGrantingRequest);
            HttpResponse ticketGrantingResponse = client.execute(ticketGrantingRequest);

            StatusLine statusLine = ticketGrantingResponse.getStatusLine();
            LOGGER.info(">>Login on target service>>");
            LOGGER.info("response : " + ticketGrantingResponse);
            LOGGER.info("<<Login on target service<<");
            // The message is only the bare code "400" so callers can recognise this case from the
            // exception text.
            if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                // HTTP 400 may mean either wrong credentials or a service not enabled for this user
                throw new IOException(String.valueOf(HttpStatus.SC_BAD_REQUEST));
            }

            // Accepts only 2xx codes, 200 to 299; HttpStatus.SC_MULTIPLE_CHOICES is 300.
            if (statusLine.getStatusCode() < HttpStatus.SC_OK
                    || statusLine.getStatusCode() > HttpStatus.SC_MULTIPLE_CHOICES - 1) {
                throw new IOException("Status code: " + statusLine.getStatusCode()
                        + " when trying to login on service on targeturl: " + targetUrl);
            }
        }
    }

    /**
     * Logout from CAS Authentication service.
     *
     * @param cookieStore
     *            cookie store. Must not be <code>null</code>.
     * @param passportUrl
     *            passport which make logout. Must not be <code>null</code>.
     *
     * @throws IOException
     *             in case of Http error while trying to logout
     */
    @SuppressWarnings("resource")
    public static void logout(final CookieStore cookieStore, final String passportUrl) throws IOException {

        Objects.requireNonNull(cookieStore, "cookieStore");
        Objects.requireNonNull(passportUrl, "passportUrl");

        try {
            try (CloseableHttpClient client = HttpClientBuilder.create()
                    .setDefaultRequestConfig(REQUEST_CONFIG_THIRTY_SECONDS_TIMEOUT)
                    .setDefaultCookieStore(cookieStore).build();
                    CloseableHttpResponse response = client.execute(new HttpGet(
                            new URIBuilder(passportUrl + "/logout").build()))) {

                StatusLine statusLine = response.getStatusLine();
                LOGGER.debug("Logout StatusLine: {} ", statusLine);
                if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException(
                            "Received status code '" + statusLine.getStatusCode()
                            + "' when trying to logout [passportUrl='" + passportUrl + "']");
                }
            }
        } catch (URISyntaxException e) {
            // A malformed passport URL is rethrown unchecked, since this method declares only
            // IOException.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private CASAuth() {
    }

}
