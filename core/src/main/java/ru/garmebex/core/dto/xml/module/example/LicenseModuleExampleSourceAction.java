/*
 * Represents one action of an example source as an XML action element. It holds LicenseModuleValue
 * entries, each written as a message element inside a messages wrapper.
 */
package ru.garmebex.core.dto.xml.module.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.core.dto.xml.module.LicenseModuleValue;

@XmlRootElement(name = "action")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseModuleExampleSourceAction implements Serializable {

    /**
     * The list starts empty, so an action read without a messages element still has a non-null
     * list.
     */
    @Getter
    @Setter
    @XmlElementWrapper(name = "messages")
    @XmlElement(name = "message")
    private List<LicenseModuleValue> messages = new ArrayList<>();
}
