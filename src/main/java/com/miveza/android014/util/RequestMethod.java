package com.miveza.android014.util;

/**
 * Selects the HTTP verb that HttpConnector's worker sets on the connection.
 */
enum RequestMethod {
        Get,
        Post
}
