/*
 * Base builder that edits a working message started from an immutable default. Once build or clone
 * freezes the working message, ensureMutable copies it before the next edit.
 */
package app.billing;

public abstract class MessageBuilder implements Cloneable {

  public final GeneratedMessage defaultInstance;
  public GeneratedMessage instance;

  public MessageBuilder(GeneratedMessage defaultInstance) {
    this.defaultInstance = defaultInstance;
    if (defaultInstance.isMutable()) {
      throw new IllegalArgumentException("Default instance must be immutable.");
    }
    instance = (GeneratedMessage) defaultInstance.dynamicMethod(4);
  }

  // Return immutable message object.
  public final GeneratedMessage build() {
    GeneratedMessage partial;
    if (!instance.isMutable()) {
      partial = instance;
    } else {
      // The instance is frozen in place and returned, so any later edit through this builder
      // copies first and leaves the built message unchanged.
      instance.makeImmutable();
      partial = instance;
    }
    // A message that fails the initialization check throws UninitializedMessageException instead
    // of being returned.
    if (!GeneratedMessage.isInitialized(partial)) {
      throw new UninitializedMessageException();
    }
    return partial;
  }

  // Ensure instance is mutable. Copy, if original is immutable.
  public final void ensureMutable() {
    if (!instance.isMutable()) {
      GeneratedMessage mutableMessage = (GeneratedMessage) defaultInstance.dynamicMethod(4);
      GeneratedMessage oldMessage = instance;
      // Merging the frozen message into a fresh instance carries over every field already set.
      SchemaRegistry.INSTANCE.schemaFor(mutableMessage.getClass()).mergeFrom(mutableMessage,
          oldMessage);
      instance = mutableMessage;
    }
  }

  @Override
  public final Object clone() {
    MessageBuilder messageBuilder = (MessageBuilder) defaultInstance.dynamicMethod(5);
    GeneratedMessage partial;
    if (!instance.isMutable()) {
      partial = instance;
    } else {
      instance.makeImmutable();
      partial = instance;
    }
    // Both builders now share the frozen instance, and each copies before its next edit, so
    // neither sees the other's changes.
    messageBuilder.instance = partial;
    return messageBuilder;
  }
}
