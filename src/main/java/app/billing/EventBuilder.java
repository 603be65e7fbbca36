/*
 * Builder for a generated message; all of its behaviour comes from MessageBuilder.
 */
package app.billing;

public final class EventBuilder extends MessageBuilder {
    public EventBuilder(GeneratedMessage generatedMessage) {
        super(generatedMessage);
    }
}
