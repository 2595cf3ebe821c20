/*
 * One node of a module definition type's element tree. The elements and output fields hold further
 * nodes of this same class, so a whole tree is serialized as one object graph when it is sent.
 * Lombok supplies the accessors, and the constructor stores each argument unchanged.
 */
package ru.garmebex.remote.api.dto.module;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.remote.api.enumeration.ElementType;

/**
 * One element of a module definition type, with its nested elements and output elements. The
 * check and count fields name the value or setting its presence and repetition depend on.
 */
@Getter
@Setter
public class ModuleDefinitionTypeElementDTO implements Serializable {
    /**
     * The UID is fixed so trees written by other builds of this class stay readable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long typeId;
    private Long parentId;
    private ElementType type;
    private Integer count;
    private Integer position;
    private Boolean optional;
    private ValueType valueType;
    /**
     * It is declared as Object, so it crosses RMI only if its runtime class is Serializable;
     * valueType is stored beside it with no check that the two agree.
     */
    private Object value;
    /**
     * Java serialization keeps shared references, so a node placed in two lists arrives on the
     * other side as one object, and a cycle through parent links does not recurse forever.
     */
    private List<ModuleDefinitionTypeElementDTO> elements;
    /**
     * These ids are Integer while id, typeId and parentId are Long; all five check and count
     * fields may be null.
     */
    private Integer checkValueId;
    private String checkSetting;
    private Integer countValueId;
    private String countSetting;
    private Integer countStatic;
    private List<ModuleDefinitionTypeElementDTO> output;
    private Date version;
    private Date created;

    public ModuleDefinitionTypeElementDTO(Long id, Long typeId, Long parentId, ElementType type, Integer count,
                                          Integer position, Boolean optional, ValueType valueType, Object value,
                                          List<ModuleDefinitionTypeElementDTO> elements, Integer checkValueId,
                                          String checkSetting, Integer countValueId, String countSetting,
                                          Integer countStatic, List<ModuleDefinitionTypeElementDTO> output,
                                          Date version, Date created) {
        this.id = id;
        this.typeId = typeId;
        this.parentId = parentId;
        this.type = type;
        this.count = count;
        this.position = position;
        this.optional = optional;
        this.valueType = valueType;
        this.value = value;
        this.elements = elements;
        this.checkValueId = checkValueId;
        this.checkSetting = checkSetting;
        this.countValueId = countValueId;
        this.countSetting = countSetting;
        this.countStatic = countStatic;
        this.output = output;
        this.version = version;
        this.created = created;
    }
}
