/*
 * Checks HttpApiResponseBuilder against a mocked HttpServletResponse. The builder sets a status
 * and headers, then writes a single body, either as characters with the encoding taken from the
 * Guava MediaType or as raw bytes with no encoding. A second body write on the same builder throws
 * IllegalStateException. An IOException thrown by the body callback comes back as the cause of an
 * ApiException. When no status is chosen, 200 is sent.
 */
package com.ds.apollo.crawler.service.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.net.MediaType;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class HttpApiResponseBuilderTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own mock and
     * its verifications see only its own calls.
     */
    private final HttpServletResponse response = mock(HttpServletResponse.class);

    @Test
    void charsBodyGoesOutWithStatusHeadersAndCharsetOnce() throws Exception {
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        // A mock keeps no state, so this stub makes the response report the header back;
        // builder.getHeader is checked against it later.
        when(response.getHeader("X-Id")).thenReturn("7");

        HttpApiResponseBuilder builder = new HttpApiResponseBuilder(response);
        // The status and header are chained on the builder before the one body write.
        builder.notFound().header("X-Id", "7").writeResponseChars(MediaType.JSON_UTF_8, writer -> writer.write("{}"));

        verify(response).setStatus(404);
        verify(response).setHeader("X-Id", "7");
        // The encoding comes from the MediaType: JSON_UTF_8 sets UTF-8 and a content type that
        // includes the charset parameter.
        verify(response).setCharacterEncoding("UTF-8");
        verify(response).setContentType("application/json; charset=utf-8");
        assertEquals("{}", body.toString());
        assertEquals("7", builder.getHeader("X-Id").get());
        // A second body write on a builder that has already written is refused.
        assertThrows(IllegalStateException.class, () -> builder.writeResponseChars(MediaType.JSON_UTF_8, writer -> writer.write("again")));
    }

    @Test
    void bytesBodyGoesOutWithoutCharset() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A minimal ServletOutputStream that copies each byte into the buffer. isReady and
        // setWriteListener exist only because the abstract class requires them.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        });

        // No status is chosen here, so the 200 verified below is the default.
        new HttpApiResponseBuilder(response).writeResponseBytes(MediaType.OCTET_STREAM, out -> out.write(new byte[] {1, 2}));

        verify(response).setStatus(200);
        // OCTET_STREAM carries no charset, so no character encoding may be set.
        verify(response, never()).setCharacterEncoding(anyString());
        assertEquals(2, body.size());
    }

    @Test
    void writerFailureBecomesApiException() throws Exception {
        when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));

        // The body callback throws. The IOException must come back as the cause of an
        // ApiException, and the 500 chosen beforehand must still reach the response.
        ApiException exception = assertThrows(ApiException.class, () -> new HttpApiResponseBuilder(response).internalError()
                .writeResponseChars(MediaType.PLAIN_TEXT_UTF_8, writer -> {
                    throw new IOException("disk full");
                }));

        assertInstanceOf(IOException.class, exception.getCause());
        verify(response).setStatus(500);
    }
}
