/*
 * Names the nine shape kinds in the graphics XML model.
 */
package ru.garmebex.core.dto.xml.graphics;

public enum ShapeType {
    LINE,
    CIRCLE,
    RECTANGLE,
    TEXT,
    CONTAINER,
    CONFIGURATION,
    APPLICATION,
    RHOMBUS,
    FILE
}
