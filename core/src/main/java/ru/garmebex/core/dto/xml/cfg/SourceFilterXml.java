/*
 * Describes a single source filter for XML binding, with one class covering several filter shapes.
 * A position filter is built from ranges, period, count of periods and start offset. A numeric
 * filter holds a field name with min and max bounds. A third shape holds a field name, need flag
 * and value under a caller-chosen type, and a fourth holds only paths. Each narrow constructor
 * fills the fields of one shape, passes null for the rest to the full constructor, and gets its
 * defaults from there, so fields of the other shapes stay null.
 */
package ru.garmebex.core.dto.xml.cfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import ru.garmebex.api.enumeration.SourceFilterType;

@XmlRootElement(name = "sourceFilter")
@XmlAccessorType(XmlAccessType.FIELD)
public class SourceFilterXml implements Serializable {

    private SourceFilterType type;
    private Boolean forObject;
    /**
     * With no wrapper annotation, each integer is written as its own repeated ranges element.
     */
    private List<Integer> ranges;
    private Integer period;
    private Integer countPeriods;
    private Integer startOffset;
    private String fieldName;
    private Double min;
    private Double max;
    private Boolean need;
    private String value;
    private String paths;

    public SourceFilterXml(SourceFilterType type,  Boolean forObject, List<Integer> ranges, Integer period, Integer countPeriods, Integer startOffset, String fieldName, Double min, Double max, Boolean need, String value, String paths) {
        // A null type becomes POSITION, also for the type-taking convenience constructors;
        // forObject becomes false, ranges an empty list and need true, while period, offsets,
        // bounds, value and paths stay null.
        this.type = type != null ? type : SourceFilterType.POSITION;
        this.forObject = forObject != null ? forObject : false;
        this.ranges = ranges != null ? ranges : new ArrayList<>();
        this.period = period;
        this.countPeriods = countPeriods;
        this.startOffset = startOffset;
        this.fieldName = fieldName;
        this.min = min;
        this.max = max;
        this.need = need != null ? need : true;
        this.value = value;
        this.paths = paths;
    }

    public SourceFilterXml() {
        this(null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Position filter: type is always POSITION here, and a null forObject or ranges still gets the
     * defaults above.
     */
    public SourceFilterXml(Boolean forObject, List<Integer> ranges, Integer period, Integer countPeriods, Integer startOffset) {
        this(SourceFilterType.POSITION, forObject, ranges, period, countPeriods, startOffset, null, null, null, null, null, null);
    }

    /**
     * Example: new SourceFilterXml("speed", 0.0, 10.0) yields type NUMBER, fieldName speed, min
     * 0.0, max 10.0, forObject false, empty ranges, need true and null for everything else.
     */
    public SourceFilterXml(String fieldName, Double min, Double max) {
        this(SourceFilterType.NUMBER, null, null, null, null, null, fieldName, min, max, null, null, null);
    }

    /**
     * The caller picks the type; a null type falls back to POSITION even though only fieldName,
     * need and value are filled, and a null need becomes true.
     */
    public SourceFilterXml(SourceFilterType type, String fieldName, Boolean need, String value) {
        this(type, null, null, null, null, null, fieldName, null, null, need, value, null);
    }

    /**
     * Only paths is taken from the arguments besides the type; ranges still becomes an empty list,
     * forObject false and need true.
     */
    public SourceFilterXml(SourceFilterType type, String paths) {
        this(type, null, null, null, null, null, null, null, null, null, null, paths);
    }

    public SourceFilterType getType() {
        return type;
    }

    public void setType(SourceFilterType type) {
        this.type = type;
    }

    public Boolean getForObject() {
        return forObject;
    }

    public void setForObject(Boolean forObject) {
        this.forObject = forObject;
    }

    public List<Integer> getRanges() {
        return ranges;
    }

    public void setRanges(List<Integer> ranges) {
        this.ranges = ranges;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public Integer getCountPeriods() {
        return countPeriods;
    }

    public void setCountPeriods(Integer countPeriods) {
        this.countPeriods = countPeriods;
    }

    public Integer getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(Integer startOffset) {
        this.startOffset = startOffset;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Boolean getNeed() {
        return need;
    }

    public void setNeed(Boolean need) {
        this.need = need;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPaths() {
        return paths;
    }

    public void setPaths(String paths) {
        this.paths = paths;
    }
}
