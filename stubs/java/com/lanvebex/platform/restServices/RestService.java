/*
 * Stand-in for the host platform's base class of REST services (the host can't be had here). Nothing of it
 * is called.
 */
package com.lanvebex.platform.restServices;

public class RestService {
}
