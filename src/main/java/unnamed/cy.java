/*
 * A j50 property tied to a zx record. Setting a value is passed on to the zx's own property h.
 * Copies made for a new deserializer, null provider or i10 replacement keep the same zx. Reading
 * an id returns null for a null token.
 */
package unnamed;

public final class cy extends j50 {
        public final zx p;

        public cy(zx info, h10 deserializer) {
            // The super constructor takes info's e, d and g fields along with the deserializer,
            // and p keeps info for later delegation.
            super(info.e, info.d, deserializer, info.g);
            p = info;
        }

        @Override
        public final void A(Object bean, Object value) {
           // The result of B is dropped here.
           B(bean, value);
        }

        @Override
        public final Object B(Object bean, Object value) {
            // Without p.h there is nothing to write to, so the call fails.
            j50 idProperty = p.h;
            if (idProperty == null) {
                throw new UnsupportedOperationException("Should not call set() on ObjectIdProperty that has no SettableBeanProperty");
            } else {
                return idProperty.B(bean, value);
            }
        }

        @Override
        public final j50 E(i10 replacement) {
            return new cy(this, replacement);
        }

        @Override
        public final j50 F(nx nullProvider) {
            return new cy(this, h, nullProvider);
        }

        @Override
        public final j50 G(vo deserializer) {
            vo current = h;
            // Returning this when the deserializer is unchanged avoids building a copy.
            if (current == deserializer) {
                return this;
            } else {
                nx provider = j;
                // A provider that was the old deserializer follows the new one.
                if (current == provider) {
                    provider = deserializer;
                }

                return new cy(this, deserializer, provider);
            }
        }

        @Override
        public final a3 e() {
            // Always null, so callers must handle a missing e result.
            return null;
        }

        @Override
        public final void j(nq parser, cg context, Object bean) {
            k(parser, context, bean);
        }

        @Override
        public final Object k(nq parser, cg context, Object bean) {
            // A VALUE_NULL token yields null without touching the deserializer or the context.
            if (!parser.K(lr.VALUE_NULL)) {
                // The id binds bean under p's generator and, when p has one, is written to p.h.
                Object id = h.deserialize(parser, context);
                context.X(id, p.f).item = bean;
                return p.h == null ? bean : p.h.B(bean, id);
            } else {
                return null;
            }
        }

        /**
         * Both copy constructors reuse other.p, so every variant passes writes to the same zx.
         */
        public cy(cy other, vo deserializer, nx nullProvider) {
            super(other, deserializer, nullProvider);
            p = other.p;
        }

        public cy(cy other, i10 replacement) {
            super(other, replacement);
            p = other.p;
        }
    }
