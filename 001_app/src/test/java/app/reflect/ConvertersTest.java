/*
 * Checks that a BeanMapper copies bean properties to and from a map under bound keys, converting
 * between text and the property types, and that a StringConstructorConverter parses and formats
 * values through a type's String form.
 */
package app.reflect;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ConvertersTest {
    /**
     * Plain bean reached through its getters and setters; age is an int, so the map's text 42 must
     * be converted on the way in.
     */
    public static class Person {
        private String name;
        private int age;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }
    }

    @Test
    void beanMapperCopiesBoundPropertiesBothWaysAndFollowsChanges() throws Exception {
        BeanMapper mapper = new BeanMapper(Person.class);
        // Each binding pairs a bean property with a map key, so the map uses n and a while the
        // bean uses name and age.
        mapper.bindProperty("name", "n");
        mapper.bindProperty("age", "a");
        Person p = new Person();
        Map in = new HashMap();
        in.put("n", "Bob");
        in.put("a", "42");
        mapper.writeFrom(p, in, DefaultConverter.defaultInstance());
        assertEquals("Bob", p.getName());
        assertEquals(42, p.getAge());

        Map out = new HashMap();
        mapper.readInto(p, out, DefaultConverter.defaultInstance());
        // Reading back formats the int 42 as the text 42, so the output map must equal the input
        // map.
        assertEquals(in, out);

        // The listener takes the map key n as the event's property name and writes the new value
        // into the bound bean property.
        mapper.createListener(p, out, DefaultConverter.defaultInstance())
            .propertyChange(new PropertyChangeEvent(this, "n", null, "Al"));
        assertEquals("Al", p.getName());
    }

    @Test
    void stringConstructorConverterRoundTripsAndNamesTheBadInput() {
        StringConstructorConverter c = new StringConstructorConverter(Integer.class);
        assertEquals(Integer.valueOf(42), c.convert("42", Integer.class));
        assertEquals("42", c.format(Integer.valueOf(42), Integer.class));
        // A null input converts to null instead of failing.
        assertNull(c.convert(null, Integer.class));
        try {
            c.convert("x", Integer.class);
            fail();
        } catch (IllegalArgumentException e) {
            // The error message must name the bad input.
            assertTrue(e.getMessage().contains("x"));
        }
    }
}
