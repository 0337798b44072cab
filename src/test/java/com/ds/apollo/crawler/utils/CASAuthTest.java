/*
 * Runs CASAuth login and logout against a CasSignInStandIn set up with one account, one password
 * and one allowed service. A successful login returns the session cookies, with CASTGC first. A
 * wrong password, a service the account may not use, and a logout address that is not a CAS server
 * each fail with IOException.
 */
package com.ds.apollo.crawler.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CASAuthTest {

    private static final String SERVICE = "http://crawler.test/crawl/";

    /**
     * JUnit creates a new test instance per test, so each test gets its own CasSignInStandIn,
     * which is closed after the test.
     */
    private final CasSignInStandIn cas;

    CASAuthTest() throws IOException {
        // The password contains a space and an '&', so a login only matches if the form encodes
        // these characters.
        cas = new CasSignInStandIn("a.user@example.com", "p@ss w&rd", SERVICE);
    }

    @AfterEach
    void stop() {
        cas.close();
    }

    @Test
    void loginReturnsTheSessionCookie() throws Exception {
        List<Cookie> cookies = CASAuth.login(cas.getUrl(), SERVICE, "a.user@example.com", "p@ss w&rd");
        assertEquals("CASTGC", cookies.get(0).getName());
    }

    @Test
    void wrongPasswordFails() {
        assertThrows(IOException.class, () -> CASAuth.login(cas.getUrl(), SERVICE, "a.user@example.com", "wrong"));
    }

    @Test
    void serviceNotEnabledForTheAccountFailsWith400() {
        IOException failure = assertThrows(IOException.class,
                () -> CASAuth.login(cas.getUrl(), "http://other.test/", "a.user@example.com", "p@ss w&rd"));
        // For a service not enabled for the account, the exception message is only the HTTP status
        // code.
        assertEquals("400", failure.getMessage());
    }

    @Test
    void logoutAnswers() throws Exception {
        BasicCookieStore store = new BasicCookieStore();
        // This overload keeps the login cookies in the given store, and logout then reads the same
        // store.
        CASAuth.login(cas.getUrl(), SERVICE, "a.user@example.com", "p@ss w&rd", store);
        CASAuth.logout(store, cas.getUrl());
    }

    @Test
    void logoutFromAnAddressThatIsNoCasServerFails() {
        assertThrows(IOException.class, () -> CASAuth.logout(new BasicCookieStore(), cas.getUrl() + "/not-cas"));
    }
}
