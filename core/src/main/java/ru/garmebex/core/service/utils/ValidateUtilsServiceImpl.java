/*
 * Validates arguments in two ways. An instance method runs Bean Validation on an object, logs each
 * violation's bean class and property path, and throws ValidationException. Static helpers test
 * ids, strings, collections, maps and beans, throwing ArgumentException with the given text or a
 * fixed default. Bean readiness is decided by isReady, which applies a private check overload for
 * each marker interface the object implements and skips those it lacks; checkMain uses the full
 * mode and checkMainMin the id-only mode.
 */
package ru.garmebex.core.service.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.other.exceptions.ValidationException;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IEnableGet;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRejectGet;
import ru.garmebex.processor.dto.IRemoveGet;
import ru.garmebex.processor.dto.IStop;
import ru.garmebex.processor.dto.ITools;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;

public class ValidateUtilsServiceImpl implements ValidateUtilsService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final Validator validator;

    public ValidateUtilsServiceImpl(Validator validator) {
        this.validator = validator;
    }

    @Override
    public void checkObjectByValidator(Object element) {
        // The cast passes a null array rather than an empty one, which the overload below treats
        // as a call for the default group.
        checkObjectByValidator(element, (Class<?>[]) null);
    }

    @Override
    public void checkObjectByValidator(Object element, Class<?>... groups) {
        Objects.requireNonNull(element);
        Set<ConstraintViolation<Object>> setValidationResults = groups != null ? validator.validate(element, groups) : validator.validate(element);
        if (CollectionUtils.isNotEmpty(setValidationResults)) {
            logger.warn("Validation errors: {}", setValidationResults.stream().map(s -> s.getRootBeanClass().getName() + " " + s.getPropertyPath()).collect(Collectors.joining(",")));
            throw new ValidationException(setValidationResults);
        }
    }

    /**
     * Accepts only a non-null object that is enabled and not removed, by casting to the two
     * interfaces and reusing their checks.
     */
    private static boolean check(ITools obj) {
        // default
        boolean result = false;
        // check
        if (obj != null && check((IEnableGet) obj)
                && check((IRemoveGet) obj)) {
            result = true;
        }

        return result;
    }

    private static boolean check(IIdGet obj) {
        // default
        boolean result = false;
        // check
        if (obj != null && obj.getId() != null) {
            result = true;
        }

        return result;
    }

    private static boolean check(IDateGet obj) {
        // default
        boolean result = false;
        // check
        if (obj != null && obj.getVersion() != null && obj.getCreated() != null) {
            result = true;
        }

        return result;
    }

    private static boolean check(IStop obj) {
        // default
        boolean result = false;
        // check
        if (obj != null && obj.getStop() == null) {
            result = true;
        }

        return result;
    }

    /**
     * isNotTrue is false only for Boolean.TRUE, so null and false both fail.
     */
    private static boolean check(IEnableGet obj) {
        // default
        boolean result = false;
        // check
        if (obj != null && !BooleanUtils.isNotTrue(obj.getEnable())) {
            result = true;
        }

        return result;
    }

    private static boolean check(IRemoveGet obj) {
        // default
        boolean result = false;
        // check
        if (obj != null && obj.getRemove() == null) {
            result = true;
        }

        return result;
    }

    /**
     * Ready only when neither a reject value nor a reject text is present.
     */
    private static boolean check(IRejectGet obj) {
        // default
        boolean result = false;
        // check
        if (obj != null && obj.getReject() == null && obj.getRejectText() == null) {
            result = true;
        }

        return result;
    }

    /**
     * Returns false for null. An IIdGet needs a non-null id, and with min true that ends the test.
     * Otherwise every implemented interface must pass its check, and interfaces the object lacks
     * are skipped. An object with id 5 that implements only IIdGet and IEnableGet, with enable
     * true, is ready; if it also implements IStop with a non-null stop value, it is not ready.
     */
    public static boolean isReady(Object obj, boolean min) {
        // default
        boolean result = false;
        // check
        if (obj != null) {
            if (!(obj instanceof IIdGet) || check((IIdGet) obj)) {
                if (min) {
                    result = true;
                } else {
                    if (!(obj instanceof ITools) || check((ITools) obj))  {
						if (!(obj instanceof IEnableGet) || check((IEnableGet) obj)) {
							if (!(obj instanceof IRemoveGet) || check((IRemoveGet) obj)) {
								if (!(obj instanceof IStop) || check((IStop) obj)) {
									if (!(obj instanceof IDateGet) || check((IDateGet) obj)) {
										if (!(obj instanceof IRejectGet) || check((IRejectGet) obj)) {
											result = true;
										}
									}
								}
							}
						}
					}
                }
            }
        }
        // output
        return result;
    }

    /**
     * Full readiness test. A null exceptionText is replaced by "obj" in the thrown
     * ArgumentException, as the checks below also do with their own defaults.
     */
    public static void checkMain(Object obj, String exceptionText) throws ArgumentException {
		if (!isReady(obj, false)) {
			throw new ArgumentException(StringUtils.defaultString(exceptionText, "obj"));
		}
    }

    /**
     * Requires only a non-null object and, for IIdGet, a non-null id; MessageServiceImpl calls
     * this before update and delete.
     */
    public static void checkMainMin(Object obj, String exceptionText) throws ArgumentException {
		if (!isReady(obj, true)) {
			throw new ArgumentException(StringUtils.defaultString(exceptionText, "obj"));
		}
    }

    /**
     * A null obj fails with the fixed text "obj", ignoring exceptionText. After that, an IId that
     * passes the matching check overload is rejected.
     */
    public static void checkMainCreate(Object obj, String exceptionText) throws ArgumentException {
        // check object
        checkObject(obj, "obj");
        // check id
        if (obj instanceof IId && check((IId) obj)) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "obj"));
        }
    }

    public static void checkId(Number id) throws ArgumentException {
        // intValue truncates a Long to its low 32 bits before the comparison, so 4294967296L
        // becomes 0 and is rejected, while 4294967297L becomes 1 and passes.
        if (id == null || id.intValue() < 1) {
            throw new ArgumentException("id");
        }
    }

    public static void checkString(String value, String exceptionText) throws ArgumentException {
        // Blank covers null, empty and whitespace-only strings.
        if (StringUtils.isBlank(value)) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "value"));
        }
    }

    public static void checkObject(Object obj, String exceptionText) throws ArgumentException {
        if (obj == null) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "obj"));
        }
    }

    public static void checkCollection(Collection collection, String exceptionText) throws ArgumentException {
        // CollectionUtils.isEmpty decides what counts as empty here.
        if (CollectionUtils.isEmpty(collection)) {
            throw new ArgumentException(StringUtils.defaultString(exceptionText, "collection"));
        }
    }

	public static void checkMap(Map map, String exceptionText) throws ArgumentException {
		// The default message is "collection", the same as for collections, not "map".
		if (MapUtils.isEmpty(map)) {
			throw new ArgumentException(StringUtils.defaultString(exceptionText, "collection"));
		}
	}
}
