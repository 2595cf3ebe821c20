/*
 * Event service contract whose operations all come from EventExtTools.
 */
package ru.garmebex.core.service;

import ru.garmebex.processor.ext.EventExtTools;

public interface EventService extends EventExtTools{

}
