/*
 * HTTP method names; RequestService's body-carrying path accepts only POST and PATCH.
 */
package ai.ixnevio.core.cli.credit.client;

public enum RequestType {

    POST,
    PATCH,
    GET,
    DELETE,
    PUT
}
