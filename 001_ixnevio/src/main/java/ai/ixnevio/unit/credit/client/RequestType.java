/*
 * HTTP methods that createRequest maps onto request builders with a body.
 */
package ai.ixnevio.unit.credit.client;

public enum RequestType {
    POST, PATCH;
}
