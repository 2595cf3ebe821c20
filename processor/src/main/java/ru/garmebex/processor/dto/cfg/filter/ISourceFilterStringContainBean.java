/*
 * A text filter that either requires or excludes a substring.
 */
package ru.garmebex.processor.dto.cfg.filter;

/**
 * A filter by text (or the text in field fieldName) containing value, or not containing it when
 * needContain is false.
 */
public interface ISourceFilterStringContainBean extends ISourceFilterBean {
    String getFieldName();

    Boolean getNeedContain();

    String getValue();
}
