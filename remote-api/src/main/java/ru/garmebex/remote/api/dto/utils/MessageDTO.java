/*
 * A bean for one localized text carried over the remote interface; the constructor stores all five
 * fields as given.
 */
package ru.garmebex.remote.api.dto.utils;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A text in one language (locale is a language code such as "en") stored under a key (code). A
 * blank locale sent to the core stands for the caller's language.
 */
@Getter
@Setter
public class MessageDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String code;
    private String locale;
    private String value;
    /**
     * This is a mutable Date held by reference, exactly as passed in.
     */
    private Date created;

    public MessageDTO(Long id, String code, String locale, String value, Date created) {
        this.id = id;
        this.code = code;
        this.locale = locale;
        this.value = value;
        this.created = created;
    }
}
