/*
 * A text filter that either requires or excludes an exact text.
 */
package ru.garmebex.processor.dto.cfg.filter;

/**
 * A filter by text (or the text in field fieldName) equal to value, or different from it when
 * needEquals is false.
 */
public interface ISourceFilterStringEqualsBean extends ISourceFilterBean {
    String getFieldName();

    Boolean getNeedEquals();

    String getValue();
}
