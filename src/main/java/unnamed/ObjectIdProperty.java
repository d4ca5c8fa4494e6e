/*
 * A Jackson bean property tied to an ObjectIdReader. Setting a value is passed on to the reader's
 * own idProperty. Copies made for a new deserializer, null provider or name keep the same reader.
 * Reading an id returns null for a null token.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.PropertyMetadata;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.deser.NullValueProvider;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.impl.ObjectIdReader;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;

import java.io.IOException;
import java.lang.annotation.Annotation;

public final class ObjectIdProperty extends SettableBeanProperty {
    public final ObjectIdReader objectIdReader;

    public ObjectIdProperty(ObjectIdReader info, PropertyMetadata metadata) {
        // The super constructor takes info's property name, id type and deserializer along with
        // the metadata, and objectIdReader keeps info for later delegation.
        super(info.propertyName, info.getIdType(), metadata, info.getDeserializer());
        objectIdReader = info;
    }

    @Override
    public final void set(Object bean, Object value) throws IOException {
        // The result of setAndReturn is dropped here.
        setAndReturn(bean, value);
    }

    @Override
    public final Object setAndReturn(Object bean, Object value) throws IOException {
        // Without an idProperty there is nothing to write to, so the call fails.
        SettableBeanProperty idProperty = objectIdReader.idProperty;
        if (idProperty == null) {
            throw new UnsupportedOperationException("Should not call set() on ObjectIdProperty that has no SettableBeanProperty");
        } else {
            return idProperty.setAndReturn(bean, value);
        }
    }

    @Override
    public final SettableBeanProperty withName(PropertyName replacement) {
        return new ObjectIdProperty(this, replacement);
    }

    @Override
    public final SettableBeanProperty withNullProvider(NullValueProvider nullProvider) {
        return new ObjectIdProperty(this, _valueDeserializer, nullProvider);
    }

    @Override
    public final SettableBeanProperty withValueDeserializer(JsonDeserializer<?> deserializer) {
        JsonDeserializer<Object> current = _valueDeserializer;
        // Returning this when the deserializer is unchanged avoids building a copy.
        if (current == deserializer) {
            return this;
        } else {
            NullValueProvider provider = _nullProvider;
            // A provider that was the old deserializer follows the new one.
            if (current == provider) {
                provider = deserializer;
            }

            return new ObjectIdProperty(this, deserializer, provider);
        }
    }

    @Override
    public final AnnotatedMember getMember() {
        // Always null, so callers must handle a missing member.
        return null;
    }

    @Override
    public final <A extends Annotation> A getAnnotation(Class<A> annotationType) {
        return null;
    }

    @Override
    public final void deserializeAndSet(JsonParser parser, DeserializationContext context, Object bean)
            throws IOException {
        deserializeSetAndReturn(parser, context, bean);
    }

    @Override
    public final Object deserializeSetAndReturn(JsonParser parser, DeserializationContext context,
            Object bean) throws IOException {
        // A VALUE_NULL token yields null without touching the deserializer or the context.
        if (!parser.hasToken(JsonToken.VALUE_NULL)) {
            // The id binds bean under the reader's generator and, when the reader has one, is
            // written to its idProperty.
            Object id = _valueDeserializer.deserialize(parser, context);
            context.findObjectId(id, objectIdReader.generator, objectIdReader.resolver).bindItem(bean);
            return objectIdReader.idProperty == null ? bean : objectIdReader.idProperty.setAndReturn(bean, id);
        } else {
            return null;
        }
    }

    /**
     * Both copy constructors reuse other.objectIdReader, so every variant passes writes to the
     * same reader.
     */
    public ObjectIdProperty(ObjectIdProperty other, JsonDeserializer<?> deserializer,
            NullValueProvider nullProvider) {
        super(other, deserializer, nullProvider);
        objectIdReader = other.objectIdReader;
    }

    public ObjectIdProperty(ObjectIdProperty other, PropertyName replacement) {
        super(other, replacement);
        objectIdReader = other.objectIdReader;
    }
}
