/*
 * Describes one data source of an execution context for XML and Java serialization, mapped by
 * field access to a contextSource element. A source has a kind, a parent path and a source path, a
 * value with its ValueType, a fetch mode with an optional limit, and nested child sources and
 * filters, so sources form a tree. When the kind is not given, the constructor and getSourceType
 * derive it from the source path through NameUtils.isCorrectName, and getValue unwraps a Map.Entry
 * value according to the value type.
 */
package ru.garmebex.core.dto.xml.cfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.utils.xmladapter.XmlValueAdapter;
import ru.garmebex.processor.other.utils.NameUtils;

/**
 * Описание источника данных в контексте
 */
@XmlRootElement(name = "contextSource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContextSourceXml implements Serializable {

    private SourceType sourceType; //тип источника
    private String parent; //родительский путь источника
    private String source;//путь к источнику
    private Boolean eventDriven;//является единственным или событийно зависимым
    private ValueType type;//тип значения
    /**
     * Converted to and from XML text by XmlValueAdapter, since an Object field has no fixed XML
     * type of its own.
     */
    @XmlJavaTypeAdapter(XmlValueAdapter.class)
    private Object value; //значение источника
    private SourceGetType getType;//режим взятия данных
    private Integer countLast;//ограничение на количество получаемых значений в случае LAST
    private String additionalParam;//дополнительный параметр
    @XmlElementWrapper(name = "childs")
    @XmlElement(name = "source")
    private List<ContextSourceXml> childs;//дочерние источники
    @XmlElementWrapper(name = "filters")
    @XmlElement(name = "filter")
    private List<SourceFilterXml> filters;//фильтры для формируемых значений

    public ContextSourceXml(SourceType sourceType, String parent, String source, Boolean eventDriven, ValueType type, Object value,
            SourceGetType getType, Integer countLast, String additionalParam, List<ContextSourceXml> childs, List<SourceFilterXml> filters) {
        // With no kind given, a source path that NameUtils.isCorrectName accepts becomes
        // EXECUTION_CONTEXT and any other path MODULE_CONFIGURATION; with no path the kind stays
        // null here and is filled by getSourceType on first read.
        this.sourceType = sourceType != null ? sourceType
                : source != null ? (NameUtils.isCorrectName(source) ? SourceType.EXECUTION_CONTEXT : SourceType.MODULE_CONFIGURATION) : null;
        this.parent = parent;
        this.source = source;
        this.eventDriven = eventDriven != null ? eventDriven : false;
        this.type = type;
        this.value = value;
        this.getType = getType != null ? getType : SourceGetType.NEW;
        this.countLast = countLast;
        this.additionalParam = additionalParam;
        // Lists are kept by reference, not copied, so the caller's list and this source share
        // children and filters.
        this.childs = childs != null ? childs : new ArrayList<>();
        this.filters = filters != null ? filters : new ArrayList<>();
    }

    public ContextSourceXml() {
        this(null, null, null, null, null, null, null, null, null, null, null);
    }

    public SourceType getSourceType() {
        // The kind is computed from the current source on first read and then cached, so once it
        // is set, a later setSource no longer changes it.
        if (sourceType == null) {
            sourceType = NameUtils.isCorrectName(source) ? SourceType.EXECUTION_CONTEXT : SourceType.MODULE_CONFIGURATION;
        }
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Boolean getEventDriven() {
        return eventDriven;
    }

    public void setEventDriven(Boolean eventDriven) {
        this.eventDriven = eventDriven;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public Object getValue() {
        // A Map.Entry value is unwrapped: for example an entry "id" to a list gives the list when
        // type is OBJECT_ARRAY and "id" for any other type, including null. Any other value is
        // returned as stored.
        return value instanceof Map.Entry ? (type == ValueType.OBJECT_ARRAY ? ((Map.Entry) value).getValue() : ((Map.Entry) value).getKey()) : value;
    }

    public void setValue(Object value) {
        // Stores the raw value, a Map.Entry included, so getValue may return a different object
        // than the one passed here.
        this.value = value;
    }

    public SourceGetType getGetType() {
        return getType;
    }

    public void setGetType(SourceGetType getType) {
        this.getType = getType;
    }

    public Integer getCountLast() {
        return countLast;
    }

    public void setCountLast(Integer countLast) {
        this.countLast = countLast;
    }

    public String getAdditionalParam() {
        return additionalParam;
    }

    public void setAdditionalParam(String additionalParam) {
        this.additionalParam = additionalParam;
    }

    public List<ContextSourceXml> getChilds() {
        return childs;
    }

    public void setChilds(List<ContextSourceXml> childs) {
        this.childs = childs;
    }

    public List<SourceFilterXml> getFilters() {
        return filters;
    }

    public void setFilters(List<SourceFilterXml> filters) {
        this.filters = filters;
    }
}
