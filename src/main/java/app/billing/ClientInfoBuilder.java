/*
 * Concrete builder that hands its default message straight to MessageBuilder.
 */
package app.billing;

public final class ClientInfoBuilder extends MessageBuilder {
  public ClientInfoBuilder(GeneratedMessage defaultInstance) {
    super(defaultInstance);
  }
}
