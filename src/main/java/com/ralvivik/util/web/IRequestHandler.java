/*
 * Contract with two operations, dispatch and cleanup.
 */
package com.ralvivik.util.web;

public interface IRequestHandler {

    void dispatch();

    void cleanup();
}
