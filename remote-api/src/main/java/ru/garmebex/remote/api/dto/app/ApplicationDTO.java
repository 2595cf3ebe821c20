/*
 * Serializable description of an application, carried whole or as a bare reference. Both
 * constructors go through the full one, which turns every null list into an empty ArrayList.
 * Because of that, code reading the seven lists right after construction needs no null checks. The
 * Lombok setters can still put null back later. parent and container hold nested DTOs, so
 * serializing an application also carries their graphs.
 */
package ru.garmebex.remote.api.dto.app;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.enumeration.ArchType;
import ru.garmebex.remote.api.dto.enumeration.OsType;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;

/**
 * An application: a named group of configurations with its own start and stop sequences,
 * settings and change elements.
 */
@Getter
@Setter
public class ApplicationDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private ContainerDTO container;
    /**
     * Same type as this class, so an application can hold a chain of parent applications that
     * serialization follows to its end.
     */
    private ApplicationDTO parent;
    private String name;
    /**
     * Free text, distinct from the Date field version at the end of the class.
     */
    private String ver;
    private OsType os;
    private ArchType arch;
    private String author;
    private String contacts;
    private String homePage;
    private String categories;
    private Date date;
    /**
     * These five execution-context lists and the two below are non-null after construction, but a
     * Lombok setter accepts null and can undo that.
     */
    private List<ExecutionContextDTO> executionContextsForPostInstall;
    private List<ExecutionContextDTO> executionContextsForStart;
    private List<ExecutionContextDTO> executionContextsForPreStop;
    private List<ExecutionContextDTO> executionContextsForPreRemove;
    private List<ExecutionContextDTO> executionContextsSystem;
    private List<ApplicationChangeElementDTO> changeElements;
    private List<ApplicationSettingDTO> settings;
    private Boolean threadSafe;
    private Boolean autoStartUp;
    /**
     * Held by reference: the constructor, getter and setter all share the array, so a caller
     * changing its bytes changes this DTO too.
     */
    private byte[] icon;
    private Boolean enable;
    private Date created;
    private Date version;

    /**
     * Null lists become empty mutable lists: create and update read every list unconditionally.
     * Note that created comes before version here.
     */
    public ApplicationDTO(Long id, ContainerDTO container, ApplicationDTO parent, String name, String ver,
                          OsType os, ArchType arch, String author, String contacts, String homePage,
                          String categories, Date date,
                          List<ExecutionContextDTO> executionContextsForPostInstall,
                          List<ExecutionContextDTO> executionContextsForStart,
                          List<ExecutionContextDTO> executionContextsForPreStop,
                          List<ExecutionContextDTO> executionContextsForPreRemove,
                          List<ExecutionContextDTO> executionContextsSystem,
                          List<ApplicationChangeElementDTO> changeElements, List<ApplicationSettingDTO> settings,
                          Boolean threadSafe, Boolean autoStartUp, byte[] icon, Boolean enable, Date created,
                          Date version) {
        this.id = id;
        this.container = container;
        this.parent = parent;
        this.name = name;
        this.ver = ver;
        this.os = os;
        this.arch = arch;
        this.author = author;
        this.contacts = contacts;
        this.homePage = homePage;
        this.categories = categories;
        this.date = date;
        // orEmpty keeps the caller's list itself when one is given, so later changes through
        // either reference are seen by both; only a null gets a fresh list.
        this.executionContextsForPostInstall = orEmpty(executionContextsForPostInstall);
        this.executionContextsForStart = orEmpty(executionContextsForStart);
        this.executionContextsForPreStop = orEmpty(executionContextsForPreStop);
        this.executionContextsForPreRemove = orEmpty(executionContextsForPreRemove);
        this.executionContextsSystem = orEmpty(executionContextsSystem);
        this.changeElements = orEmpty(changeElements);
        this.settings = orEmpty(settings);
        this.threadSafe = threadSafe;
        this.autoStartUp = autoStartUp;
        this.icon = icon;
        this.enable = enable;
        this.created = created;
        this.version = version;
    }

    /**
     * A reference to an application: identity and name, the rest null or empty.
     */
    public ApplicationDTO(Long id, ContainerDTO container, ApplicationDTO parent, String name) {
        // Passes 21 nulls after name. The seven lists therefore come out as separate empty
        // ArrayLists, and every other field is null. For example, new ApplicationDTO(5L, c, null,
        // "x").getSettings() is an empty list, and getEnable() is null.
        this(id, container, parent, name, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
    }

    /**
     * Generic, so one helper serves the execution-context, change-element and setting lists. Each
     * null argument gets its own new list, so two empty lists made here are never the same object.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : new ArrayList<>();
    }
}
