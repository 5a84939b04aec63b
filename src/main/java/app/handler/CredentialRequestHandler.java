/*
 * An empty final class: it declares no fields, constructors or methods.
 */
package app.handler;

public final class CredentialRequestHandler {
}
