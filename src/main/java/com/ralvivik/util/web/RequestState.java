/*
 * Bundles one servlet request, response and context, and parses the request path and parameters
 * once in the constructor. Helpers set request attributes, test the HTTP method, reach session
 * attributes and write text to the response.
 */
package com.ralvivik.util.web;

import com.ralvivik.util.lang.TypedMap;
import com.ralvivik.util.lang.UncheckedException;
import com.ralvivik.util.lang.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestState {

    public final HttpServletRequest req;
    public final HttpServletResponse res;
    public final ServletContext ctx;
    public final TypedMap<String, String> params;
    public final String contextPath;
    public final String localPath;
    public final String[] localPathComponents;
    public final String localPath0, localPath1;

    public RequestState(HttpServletRequest req, HttpServletResponse res, ServletContext ctx) {
        this.req = req;
        this.res = res;
        this.ctx = ctx;
        final String uri = req.getRequestURI();
        this.contextPath = req.getContextPath();
        // The +1 drops the slash after the context path: with context "/app" and URI
        // "/app/users/5", localPath is "users/5". The URI must be at least one character longer
        // than the context path, or substring throws.
        this.localPath = uri.substring(contextPath.length() + 1);
        // split drops trailing empty parts, so "users/" gives ["users"], and an empty localPath
        // gives [""], so localPath0 is "" and localPath1 is "".
        this.localPathComponents = localPath.split("/");
        this.localPath0 = localPathComponents[0];
        this.localPath1 = localPathComponents.length > 1 ? localPathComponents[1] : "";
        // The wrapper is unmodifiable, so code that uses it cannot change the parameters.
        this.params = new TypedMap<String, String>(Collections.unmodifiableMap(Utils.flatten(req.getParameterMap())));
    }

    public final void set(String key, Object value){
        req.setAttribute(key, value);
    }

    public final void set(Map<String, Object> values){
        for (Map.Entry<String, Object> e : values.entrySet()){
            req.setAttribute(e.getKey(), e.getValue());
        }
    }

    public final boolean isPost(){
        // Exact, case-sensitive match against the method name.
        return "POST".equals(req.getMethod());
    }

    public final boolean isGet(){
        return "GET".equals(req.getMethod());
    }

    public final boolean isNewSession(){
        // getSession(true) creates a session if none exists, so this is true on the first call for
        // a new visitor. Each session helper here can create a session the same way.
        return req.getSession(true).isNew();
    }

    public void removeSessionAttribute(String k){
        this.req.getSession(true).removeAttribute(k);
    }

    public Object getSessionAttribute(String k){
        return this.req.getSession(true).getAttribute(k);
    }

    public void setSessionAttribute(String k, Object o){
        this.req.getSession(true).setAttribute(k, o);
    }

    /**
     * IOException is rethrown as UncheckedException so callers need no throws clause.
     */
    public void write(String buf){
        try {
            this.res.getWriter().write(buf);
        } catch (IOException e) {
            throw new UncheckedException(e);
        }
    }
}
