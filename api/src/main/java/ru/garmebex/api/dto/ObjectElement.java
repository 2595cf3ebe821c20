package ru.garmebex.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A record of named fields (a JSON object). The field list is mutable.
 */
public class ObjectElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ObjectField> fields;

    public ObjectElement() {
        this.fields = new ArrayList<>();
    }

    public ObjectElement(ObjectField... fields) {
        this.fields = new ArrayList<>(Arrays.asList(fields));
    }

    public ObjectElement(List<ObjectField> fields) {
        this.fields = new ArrayList<>(fields);
    }

    public List<ObjectField> getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ObjectElement && fields.equals(((ObjectElement) o).fields));
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    /**
     * The JSON object text of the fields.
     */
    @Override
    public String toString() {
        return fields.stream().map(ObjectField::toString).collect(Collectors.joining(",", "{", "}"));
    }
}
