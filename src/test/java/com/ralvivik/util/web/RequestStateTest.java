/*
 * Checks that RequestState derives paths, parameters and the HTTP method from a mocked request. It
 * also checks that attribute calls pass through to the request or session, and that output goes to
 * the response writer. The request helper fixes the context path at /app and supplies a parameter
 * map with a multi-valued and an empty entry.
 */
package com.ralvivik.util.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.ralvivik.util.lang.TypedAccess;
import com.ralvivik.util.lang.UncheckedException;

public class RequestStateTest {

    private static HttpServletRequest request(String uri, String method) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getContextPath()).thenReturn("/app");
        when(req.getRequestURI()).thenReturn(uri);
        when(req.getMethod()).thenReturn(method);
        Map<String, String[]> params = new HashMap<String, String[]>();
        // Two values for id; only the first, "7", is expected to survive.
        params.put("id", new String[] { "7", "8" });
        // An empty value array is expected to drop the key altogether.
        params.put("none", new String[0]);
        when(req.getParameterMap()).thenReturn(params);
        return req;
    }

    @Test
    public void readsPathParametersAndAttributes() throws IOException {
        HttpServletRequest req = request("/app/orders/42", "POST");
        HttpSession session = mock(HttpSession.class);
        when(req.getSession(true)).thenReturn(session);
        when(session.getAttribute("user")).thenReturn("ann");
        StringWriter out = new StringWriter();
        HttpServletResponse res = mock(HttpServletResponse.class);
        when(res.getWriter()).thenReturn(new PrintWriter(out));

        RequestState rs = new RequestState(req, res, null);
        // "/app/orders/42" minus the context path and its slash gives "orders/42", which then
        // splits into "orders" and "42".
        assertEquals("orders/42", rs.localPath);
        assertEquals("orders", rs.localPath0);
        assertEquals("42", rs.localPath1);
        assertEquals(Collections.singletonMap("id", "7"), rs.params);
        assertEquals(Integer.valueOf(7), TypedAccess.getMandatoryInteger(rs.params, "id"));
        try {
            // The parameter map is expected to reject changes.
            rs.params.put("id", "9");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        assertTrue(rs.isPost());
        assertFalse(rs.isGet());

        // Both the single and the map form of set are expected to reach request.setAttribute.
        rs.set("a", 1);
        rs.set(Collections.<String, Object> singletonMap("b", 2));
        verify(req).setAttribute("a", 1);
        verify(req).setAttribute("b", 2);
        // Session calls go through the session stubbed for getSession(true).
        assertEquals("ann", rs.getSessionAttribute("user"));
        rs.setSessionAttribute("cart", "c");
        rs.removeSessionAttribute("old");
        verify(session).setAttribute("cart", "c");
        verify(session).removeAttribute("old");
        rs.write("done");
        // The PrintWriter wraps the StringWriter directly, so written text shows up in out.
        assertEquals("done", out.toString());
    }

    @Test
    public void shortPathsAndFailedWrites() throws IOException {
        HttpServletResponse res = mock(HttpServletResponse.class);
        when(res.getWriter()).thenThrow(new IOException("closed"));
        // With a trailing slash the first segment is "orders" and the second is empty.
        RequestState rs = new RequestState(request("/app/orders/", "GET"), res, null);
        assertEquals("orders", rs.localPath0);
        assertEquals("", rs.localPath1);
        assertTrue(rs.isGet());
        try {
            rs.write("x");
            fail();
        } catch (UncheckedException e) {
            // The writer's IOException is expected to come back wrapped as the cause of an
            // UncheckedException.
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
