/*
 * Describes one node of a container tree for XML and Java serialization, mapped by field access to
 * a container element. Each node has a name, nested child containers, module configurations, a
 * main shape, further shapes and an enable flag, so a whole hierarchy is written by recursing
 * through childs. The constructors replace null lists with empty ArrayLists and a null enable with
 * true, and the two shorter ones route through the full one.
 */
package ru.garmebex.core.dto.xml.cfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import ru.garmebex.core.dto.xml.graphics.ShapeXml;

/**
 * Контейнер, для размещения иерархии конфигурационных единиц (приложений,
 * конфигураций)
 */
@XmlRootElement(name = "container")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContainerXml implements Serializable {

    private String name;
    /**
     * Child containers nest as container elements inside a childs wrapper, the same element name
     * as the root, so the tree can reach any depth.
     */
    @XmlElementWrapper(name = "childs")
    @XmlElement(name = "container")
    private List<ContainerXml> childs;//дочерние контейнеры
    @XmlElementWrapper(name = "configurations")
    @XmlElement(name = "configuration")
    private List<ModuleConfigurationXml> configurations;//список конфигураций
    private ShapeXml shape;
    @XmlElementWrapper(name = "shapes")
    @XmlElement(name = "shape")
    private List<ShapeXml> shapes;
    private Boolean enable;

    public ContainerXml(String name, List<ContainerXml> childs, List<ModuleConfigurationXml> configurations, ShapeXml shape, List<ShapeXml> shapes, Boolean enable) {
        this.name = name;
        // Unlike ApplicationXml, the given lists are stored without copying, so the caller and
        // this node share them and a change on either side shows on the other.
        this.childs = childs != null ? childs : new ArrayList<>();
        this.configurations = configurations != null ? configurations : new ArrayList<>();
        this.shape = shape;
        this.shapes = shapes != null ? shapes : new ArrayList<>();
        this.enable = enable != null ? enable : true;
    }

    public ContainerXml() {
        this(null, null, null, null, null, null);
    }

    /**
     * Creates a named node with no content; for example ContainerXml("root", null) gives enable
     * true and three empty lists.
     */
    public ContainerXml(String name, Boolean enable) {
        this(name, null, null, null, null, enable);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ContainerXml> getChilds() {
        return childs;
    }

    public void setChilds(List<ContainerXml> childs) {
        this.childs = childs;
    }

    public List<ModuleConfigurationXml> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ModuleConfigurationXml> configurations) {
        this.configurations = configurations;
    }

    public ShapeXml getShape() {
        return shape;
    }

    public void setShape(ShapeXml shape) {
        this.shape = shape;
    }

    public List<ShapeXml> getShapes() {
        return shapes;
    }

    public void setShapes(List<ShapeXml> shapes) {
        this.shapes = shapes;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

}
