/*
 * Resolves localized message text by code from the message repository, falling back to a resource
 * bundle, and creates, reads, updates and deletes stored messages. Calls without an explicit
 * locale take the language of LocaleContextHolderService's current locale. Repository entities
 * leave the class only as MessageBean, via build. ValidateUtilsServiceImpl's static checks guard
 * the inputs and throw ArgumentException.
 */
package ru.garmebex.core.service.utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.utils.MessageRepositoryLocal;
import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.core.dto.entity.utils.Message;

public class MessageServiceImpl implements MessageService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final MessageRepositoryLocal messageRepository;

    private final LocaleContextHolderService localeContextHolderService;

    private final ResourceBundle bundle;

    public MessageServiceImpl(MessageRepositoryLocal messageRepository,
                              LocaleContextHolderService localeContextHolderService,
                              String path) {
        this.messageRepository = messageRepository;
        this.localeContextHolderService = localeContextHolderService;
        // Resolved once with the JVM default locale; getBundle throws MissingResourceException
        // when path names no bundle.
        this.bundle = ResourceBundle.getBundle(path);
    }

    public Optional<MessageBean> findOne(Long id) {
        return findOneDAO(id).map(this::build);
    }

    @Override
    public Optional<Message> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        return Optional.ofNullable(messageRepository.findOne(id));
    }

    @Override
    public Optional<MessageBean> findOne(String code, String locale) {
        ValidateUtilsServiceImpl.checkString(code, "code");
        ValidateUtilsServiceImpl.checkString(locale, "locale");
        return messageRepository.findByCodeAndLocale(code, locale).map(this::build);
    }

    /**
     * Prefers the entry in the current locale's language, then "en", then the first one found:
     * entries de and en with current locale fr yield en. A null current locale skips the first
     * step, and no entries gives empty.
     */
    @Override
    public Optional<MessageBean> findOne(String code) {
        // find message
        List<MessageBean> messageBeans = find(code);
        // locale
        return Optional.ofNullable(messageBeans.stream().filter(m -> localeContextHolderService.getLocale() != null && Objects.equals(m.getLocale(), localeContextHolderService.getLocale().getLanguage())).findFirst().orElseGet(() -> messageBeans.isEmpty() ? null : messageBeans.stream().filter(m -> Objects.equals(m.getLocale(), "en")).findFirst().orElse(messageBeans.get(0))));
    }

    private MessageBean build(Message message) {
        return new MessageBean(message);
    }

    @Override
    public Optional<MessageBean> findOneWithDefaultLocale(String code) {
        // No fallback locale here, and a null current locale throws NullPointerException.
        return findOne(code, localeContextHolderService.getLocale().getLanguage());
    }

    public String findOneMessage(String code) {
        // Null args return the text as stored, without MessageFormat processing of quotes and
        // braces.
        return getMessage(code, null, localeContextHolderService.getLocale());
    }

    public String findOneMessage(String code, Object... args) {
        return getMessage(code, args, localeContextHolderService.getLocale());
    }

    public List<MessageBean> find(String code) {
        // Unlike findOne(code, locale), this does not check code for blankness.
        return messageRepository.findByCode(code).stream().map(this::build).collect(Collectors.toList());
    }

    public MessageBean create(String code, String locale, String value) {
        logger.debug("start create");
        ValidateUtilsServiceImpl.checkString(code, "code");
        ValidateUtilsServiceImpl.checkString(value, "value");
        // A blank locale means the current locale's language.
        if (StringUtils.isBlank(locale)) {
            locale = localeContextHolderService.getLocale().getLanguage();
        }
        Message message = new Message(code, locale, value);
        // save
        message = messageRepository.save(message);
        // build
        MessageBean messageBean = build(message);
        logger.debug("stop create");
        return messageBean;
    }

    public MessageBean update(MessageBean message) {
        logger.debug("start update");
        ValidateUtilsServiceImpl.checkMainMin(message, "message");
        // Only an existing row is saved, through the saver lambda that saveChanges receives, and a
        // missing row is skipped. Either way the argument is returned, not the bean built inside
        // the saver.
        findOneDAO(message.getId()).ifPresent(m -> message.saveChanges(m, entity -> {
            Message obj = messageRepository.save((Message) entity);
            MessageBean resultBean = build(obj);
            return resultBean;
        }, null));
        logger.debug("stop update");
        return message;
    }

    public MessageBean delete(MessageBean message) {
        logger.debug("start delete");
        ValidateUtilsServiceImpl.checkMainMin(message, "message");
        // Deletes only if the row exists; otherwise nothing happens.
        findOneDAO(message.getId()).ifPresent(m -> messageRepository.delete(m.getId()));
        logger.debug("stop delete");
        return message;
    }

    /**
     * Stored text for the language wins, else bundle.getString(code) is used, and then args are
     * applied: "{0} has {1} items" with Bob and 3 gives "Bob has 3 items". A key absent from the
     * bundle makes getString throw MissingResourceException, and a blank code throws
     * ArgumentException first.
     */
    private String getMessage(String code, Object[] args, Locale locale) {
        return findOne(code, locale.getLanguage())
                .map(MessageBean::getValue)
                .or(() -> Optional.of(bundle.getString(code)))
                .map(text -> {
                    if (args == null) {
                        return text;
                    } else {
                        return MessageFormat.format(text, args);
                    }
                }).orElse("");
    }
}
