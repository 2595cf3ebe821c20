/*
 * Represents one example source as an XML source element. Its actions are written as action
 * elements inside an actions wrapper, and the list starts empty rather than null.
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

@XmlRootElement(name = "source")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseModuleExampleSource implements Serializable {

    @Getter
    @Setter
    @XmlElementWrapper(name = "actions")
    @XmlElement(name = "action")
    private List<LicenseModuleExampleSourceAction> actions = new ArrayList<>();
}
