/*
 * Read-only access to a refusal date and the text that explains it.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

/**
 * An object that can be refused or fail: a reject date and its reason.
 */
public interface IRejectGet {
    Date getReject();

    String getRejectText();
}
