package ru.garmebex.core.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationSettingBean;
import ru.garmebex.core.dto.bean.module.type.ModuleDefinitionTypeElementBean;
import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.core.other.utils.CommonStrings;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.app.ApplicationSettingsService;
import ru.garmebex.core.service.module.ModuleDefinitionExampleService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionSettingService;
import ru.garmebex.core.service.module.ModuleDefinitionTypeService;
import ru.garmebex.core.service.utils.LocaleContextHolderService;
import ru.garmebex.core.service.utils.MessageService;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.app.ApplicationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeElementDTO;
import ru.garmebex.remote.api.dto.utils.MessageDTO;
import ru.garmebex.remote.api.enumeration.MsgType;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

/**
 * @see MessageFacade
 */
public class MessageFacadeImpl implements MessageFacade {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Turns each MessageBean this class returns into a MessageDTO.
     */
    private final ConverterFacade converterFacade;
    /**
     * Stores the message records themselves; owners refer to them only by id, so creating or
     * deleting here must be matched by a change to the owner's id list.
     */
    private final MessageService messageService;
    private final ModuleDefinitionService moduleDefinitionService;

    private final ApplicationService applicationService;
    private final ApplicationSettingsService applicationSettingsService;
    private final ValidateUtilsService validateUtilsService;
    private final LocaleContextHolderService localeContextHolderService;

    private final ModuleDefinitionSettingService moduleDefinitionSettingService;
    private final ModuleDefinitionExampleService moduleDefinitionExampleService;
    private final ModuleDefinitionTypeService moduleDefinitionTypeService;

    private final Processor processor;

    /**
     * Only stores the dependencies; no checks or lookups happen here.
     */
    public MessageFacadeImpl(
            ConverterFacade converterFacade,
            MessageService messageService,
            ModuleDefinitionService moduleDefinitionService,
            ApplicationService applicationService,
            ApplicationSettingsService applicationSettingsService,
            ValidateUtilsService validateUtilsService,
            LocaleContextHolderService localeContextHolderService,
            ModuleDefinitionSettingService moduleDefinitionSettingService,
            ModuleDefinitionExampleService moduleDefinitionExampleService,
            ModuleDefinitionTypeService moduleDefinitionTypeService,
            Processor processor) {
        this.converterFacade = converterFacade;
        this.messageService = messageService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.applicationService = applicationService;
        this.applicationSettingsService = applicationSettingsService;
        this.validateUtilsService = validateUtilsService;
        this.localeContextHolderService = localeContextHolderService;
        this.moduleDefinitionSettingService = moduleDefinitionSettingService;
        this.moduleDefinitionExampleService = moduleDefinitionExampleService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.processor = processor;
    }

    @Override
    public MessageDTO create(MsgType type, Long id, MessageDTO obj) {
        // The type and id are checked before the switch, so a bad argument fails before any
        // message is created.
        ValidateUtilsServiceImpl.checkObject(type, "type");
        ValidateUtilsServiceImpl.checkId(id);
        ValidateUtilsServiceImpl.checkMainCreate(obj, "MessageDTO");

        // Validation uses the New group, so the DTO is checked against the rules for an object
        // that does not exist yet.
        validateUtilsService.checkObjectByValidator(obj, New.class);

        // Stays null when the owner is not found, because the map lambda never runs; then nothing
        // is created and null is what reaches the converter.
        MessageBean bean = null;

        switch (type) {
            case APPLICATION_DESCRIPTION:
                bean = applicationService.findOne(id).map(o -> {
                    // The key is built from the owner before the message is created, so the new
                    // record is stored under that owner's key.
                    String key = CommonStrings.constructMessageKeyForApplicationDescription(o);
                    MessageBean msg = messageService.create(key, obj.getLocale(), obj.getValue());
                    // The owner is copied with getCopyForChange before its list is changed. The id
                    // is appended, so earlier messages keep their order. The list is set anew,
                    // since only a setter records the change that update saves.
                    o = o.getCopyForChange();
                    o.setDescription(with(o.getDescription(), msg.getId()));
                    applicationService.update(o);
                    return msg;
                }).orElse(null);
                break;
            case APPLICATION_LICENSE:
                bean = applicationService.findOne(id).map(o -> {
                    String key = CommonStrings.constructMessageKeyForApplicationCopyrightAndLicense(o);
                    MessageBean msg = messageService.create(key, obj.getLocale(), obj.getValue());
                    o = o.getCopyForChange();
                    o.setCopyrightAndLicense(with(o.getCopyrightAndLicense(), msg.getId()));
                    applicationService.update(o);
                    return msg;
                }).orElse(null);
                break;
            // Setting descriptions live on application settings, so both the lookup and the save
            // go through applicationSettingsService.
            case APPLICATION_SETTING_DESCRIPTION:
                bean = applicationSettingsService.findOne(id).map(o -> {
                    String key = CommonStrings.constructMessageKeyForApplicationSettingDescription(o);
                    MessageBean msg = messageService.create(key, obj.getLocale(), obj.getValue());
                    o = o.getCopyForChange();
                    o.setDescription(with(o.getDescription(), msg.getId()));
                    applicationSettingsService.update(o);
                    return msg;
                }).orElse(null);
                break;
            default:
                // Any MsgType other than the three handled cases is rejected here, before anything
                // is written.
                throw new IllegalArgumentException("type");
        }

        return converterFacade.convert(bean);
    }

    @Override
    public MessageDTO update(MessageDTO obj) {
        // Only the minimal checks and the Exist group apply, since this changes a record that must
        // already have an id.
        ValidateUtilsServiceImpl.checkMainMin(obj, "MessageDTO");
        validateUtilsService.checkObjectByValidator(obj, Exist.class);

        // A missing id throws NotFindException before anything changes; the loaded bean is copied
        // before its setters are used.
        MessageBean bean = messageService.findOne(obj.getId()).orElseThrow(() -> new NotFindException("MessageDTO")).getCopyForChange();
        // Only locale and value are taken from the DTO, so the record's key and its place in any
        // owner's id list stay as they were.
        bean.setLocale(obj.getLocale());
        bean.setValue(obj.getValue());
        // The bean the service returns is the one converted, not the local copy.
        bean = messageService.update(bean);

        return converterFacade.convert(bean);
    }

    @Override
    public List<MessageDTO> createOrUpdate(MsgType type, Long id, List<MessageDTO> objs) {
        ValidateUtilsServiceImpl.checkObject(type, "type");
        ValidateUtilsServiceImpl.checkId(id);
        // A null or empty list returns at once and leaves the owner untouched, so an empty list
        // never clears existing messages.
        if(objs == null || objs.isEmpty()) {
            return objs;
        }

        List<MessageBean> lst = null;

        switch (type) {
            case APPLICATION_DESCRIPTION:
                // The given list replaces the owner's list. Example: owner holds [1, 2, 3] and
                // objs are {id 2} then {no id}; message 2 is updated, a new one (say 7) is
                // created, the owner is saved with [2, 7], and 1 and 3 are deleted.
                lst = applicationService.findOne(id).map((ApplicationBean o) -> {
                    String key = CommonStrings.constructMessageKeyForApplicationDescription(o);
                    List<MessageBean> l = objs.stream()
                            .map(m -> {
                                // A DTO without an id becomes a new message under this owner's
                                // key; one with an id must exist or NotFindException ends the call
                                // before the owner is saved.
                                if(m.getId() == null) {
                                    return messageService.create(key, m.getLocale(), m.getValue());
                                } else {
                                    MessageBean bean = messageService.findOne(m.getId()).orElseThrow(() -> new NotFindException("MessageDTO")).getCopyForChange();
                                    bean.setLocale(m.getLocale());
                                    bean.setValue(m.getValue());
                                    return messageService.update(bean);
                                }
                            }).collect(Collectors.toList());
                    // The old ids are read from the bean as found, before the copy and the new
                    // list replace them.
                    List<Long> oldIds = o.getDescription();
                    // The new list follows the order of the DTOs given, not the owner's former
                    // order.
                    List<Long> newIds = l.stream().map(MessageBean::getId).collect(Collectors.toList());
                    o = o.getCopyForChange();
                    o.setDescription(newIds);
                    applicationService.update(o);

                    // Deletion runs only after the owner was saved with the new list, and only for
                    // old ids absent from it; ids with no stored record are skipped.
                    oldIds.stream().filter(id2 -> !newIds.contains(id2)).forEach(id2 -> messageService.findOne(id2).ifPresent(messageService::delete));

                    return l;
                }).orElse(null);
                break;
            case APPLICATION_LICENSE:
                lst = applicationService.findOne(id).map((ApplicationBean o) -> {
                    String key = CommonStrings.constructMessageKeyForApplicationCopyrightAndLicense(o);
                    List<MessageBean> l = objs.stream()
                            .map(m -> {
                                if(m.getId() == null) {
                                    return messageService.create(key, m.getLocale(), m.getValue());
                                } else {
                                    MessageBean bean = messageService.findOne(m.getId()).orElseThrow(() -> new NotFindException("MessageDTO")).getCopyForChange();
                                    bean.setLocale(m.getLocale());
                                    bean.setValue(m.getValue());
                                    return messageService.update(bean);
                                }
                            }).collect(Collectors.toList());
                    List<Long> oldIds = o.getCopyrightAndLicense();
                    List<Long> newIds = l.stream().map(MessageBean::getId).collect(Collectors.toList());
                    o = o.getCopyForChange();
                    o.setCopyrightAndLicense(newIds);
                    applicationService.update(o);

                    oldIds.stream().filter(id2 -> !newIds.contains(id2)).forEach(id2 -> messageService.findOne(id2).ifPresent(messageService::delete));

                    return l;
                }).orElse(null);
                break;
            case APPLICATION_SETTING_DESCRIPTION:
                lst = applicationSettingsService.findOne(id).map((ApplicationSettingBean o) -> {
                    String key = CommonStrings.constructMessageKeyForApplicationSettingDescription(o);
                    List<MessageBean> l = objs.stream()
                            .map(m -> {
                                if(m.getId() == null) {
                                    return messageService.create(key, m.getLocale(), m.getValue());
                                } else {
                                    MessageBean bean = messageService.findOne(m.getId()).orElseThrow(() -> new NotFindException("MessageDTO")).getCopyForChange();
                                    bean.setLocale(m.getLocale());
                                    bean.setValue(m.getValue());
                                    return messageService.update(bean);
                                }
                            }).collect(Collectors.toList());
                    // Same merge again, for the setting's description list saved through
                    // applicationSettingsService.
                    List<Long> oldIds = o.getDescription();
                    List<Long> newIds = l.stream().map(MessageBean::getId).collect(Collectors.toList());
                    o = o.getCopyForChange();
                    o.setDescription(newIds);
                    applicationSettingsService.update(o);

                    oldIds.stream().filter(id2 -> !newIds.contains(id2)).forEach(id2 -> messageService.findOne(id2).ifPresent(messageService::delete));

                    return l;
                }).orElse(null);
                break;
            default:
                throw new IllegalArgumentException("type");
        }

        // A missing owner gives an empty list here, unlike empty input, which is returned as it
        // came.
        return lst != null ? lst.stream().map(converterFacade::convert).collect(Collectors.toList()) : new ArrayList<>();
    }

    @Override
    public void remove(MsgType type, Long id, MessageDTO obj) {
        ValidateUtilsServiceImpl.checkObject(type, "type");
        ValidateUtilsServiceImpl.checkId(id);
        ValidateUtilsServiceImpl.checkMainMin(obj, "MessageDTO");

        // The message must exist or NotFindException is thrown before any delete. The bean is kept
        // for its id, which the lambdas below use to drop it from the owner's list.
        MessageBean bean = messageService.findOne(obj.getId()).orElseThrow(() -> new NotFindException("MessageDTO")).getCopyForChange();
        // The record is deleted even if the owner below is not found.
        messageService.delete(bean);

        switch (type) {
            case APPLICATION_DESCRIPTION:
                applicationService.findOne(id).ifPresent(o -> {
                    o = o.getCopyForChange();
                    // Every occurrence of the id is removed from the description list, through a
                    // new list set on the copy.
                    o.setDescription(without(o.getDescription(), bean.getId()));
                    applicationService.update(o);
                });
                break;
            case APPLICATION_LICENSE:
                applicationService.findOne(id).ifPresent(o -> {
                    o = o.getCopyForChange();
                    o.setCopyrightAndLicense(without(o.getCopyrightAndLicense(), bean.getId()));
                    applicationService.update(o);
                });
                break;
            case APPLICATION_SETTING_DESCRIPTION:
                applicationSettingsService.findOne(id).ifPresent(o -> {
                    o = o.getCopyForChange();
                    // Same removal, from the setting's description list.
                    o.setDescription(without(o.getDescription(), bean.getId()));
                    applicationSettingsService.update(o);
                });
                break;
            default:
                throw new IllegalArgumentException("type");
        }
    }

    @Override
    public MessageDTO findOne(Long id) {
        ValidateUtilsServiceImpl.checkId(id);

        // Returns null rather than throwing when no message has this id.
        return messageService.findOne(id).map(converterFacade::convert).orElse(null);
    }

    private List<MessageBean> find(List<Long> ids) {
        // Resolves ids in their stored order and drops any with no record, since an empty Optional
        // yields an empty stream. Example: [4, 9, 5] with 9 missing gives the messages for 4 and
        // 5.
        return ids.stream().flatMap(id -> messageService.findOne(id).stream()).collect(Collectors.toList());
    }

    /**
     * A new list of the ids with id appended.
     */
    private static List<Long> with(List<Long> ids, Long id) {
        // The given list is copied, so the caller's list is never changed; an id already present
        // is appended again.
        List<Long> result = new ArrayList<>(ids);
        result.add(id);
        return result;
    }

    /**
     * A new list of the ids without id.
     */
    private static List<Long> without(List<Long> ids, Long id) {
        // Objects.equals lets null entries and a null id compare without an exception.
        return ids.stream().filter(i -> !Objects.equals(i, id)).collect(Collectors.toList());
    }

    /**
     * Picks one message for a locale, comparing locales without case. Example: locales [de, EN,
     * fr] with "FR" give fr; with "ru" give EN; [de, fr] with "ru" give de. A null locale matches
     * nothing and goes straight to the fallback.
     */
    private Optional<MessageBean> find(List<MessageBean> messages, String locale) {
        // A null or empty list gives an empty result, which the public getters turn into null.
        if(CollectionUtils.isEmpty(messages)) {
            return Optional.empty();
        }

        // fall back to the English message, then to the first one
        return Optional.ofNullable(messages.stream().filter(m -> m.getLocale().equalsIgnoreCase(locale)).findFirst().orElseGet(() -> {
            if(messages.isEmpty()) {
                return null;
            } else {
                return messages.stream().filter(m -> m.getLocale().equalsIgnoreCase("en")).findFirst().orElse(messages.get(0));
            }
        }));
    }

    @Override
    public MessageDTO getModuleCopyrightAndLicense(ModuleDefinitionDTO obj, String locale) {
        return moduleDefinitionService.findOne(obj.getName())
                .map(bean -> find(bean.getCopyrightAndLicense()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllModuleCopyrightAndLicense(ModuleDefinitionDTO obj) {
        // The Optional becomes a stream of zero or one module, so a missing module yields an empty
        // list, otherwise every resolvable message in stored order.
        return moduleDefinitionService.findOne(obj.getName()).stream()
                .flatMap(bean -> find(bean.getCopyrightAndLicense()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getModuleDescription(ModuleDefinitionDTO obj, String locale) {
        return moduleDefinitionService.findOne(obj.getName())
                .map(bean -> find(bean.getDescription()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllModuleDescription(ModuleDefinitionDTO obj) {
        return moduleDefinitionService.findOne(obj.getName()).stream()
                .flatMap(bean -> find(bean.getDescription()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getModuleHelp(ModuleDefinitionDTO obj, String locale) {
        // Same lookup over the module's help ids.
        return moduleDefinitionService.findOne(obj.getName())
                .map(bean -> find(bean.getHelp()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllModuleHelp(ModuleDefinitionDTO obj) {
        return moduleDefinitionService.findOne(obj.getName()).stream()
                .flatMap(bean -> find(bean.getHelp()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getModuleSettingDescription(ModuleDefinitionDTO obj, String key, String locale) {
        // The setting is the first one, among those the service returns for the module, whose name
        // equals the key; Objects.equals makes a null key match a setting with a null name.
        return moduleDefinitionService.findOne(obj.getName())
                .flatMap(bean -> moduleDefinitionSettingService.find(bean).stream().filter(s -> Objects.equals(s.getName(), key)).findFirst())
                .map(bean -> find(bean.getDescription()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllModuleSettingDescription(ModuleDefinitionDTO obj, String key) {
        // Same setting search with no locale choice, so every resolvable description of that
        // setting is returned.
        return moduleDefinitionService.findOne(obj.getName())
                .flatMap(bean -> moduleDefinitionSettingService.find(bean).stream().filter(s -> Objects.equals(s.getName(), key)).findFirst()).stream()
                .flatMap(bean -> find(bean.getDescription()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getModuleExampleDescription(ModuleDefinitionExampleDTO obj, String locale) {
        // Examples are found by id rather than by name.
        return moduleDefinitionExampleService.findOne(obj.getId())
                .map(bean -> find(bean.getDescription()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllModuleExampleDescription(ModuleDefinitionExampleDTO obj) {
        return moduleDefinitionExampleService.findOne(obj.getId()).stream()
                .flatMap(bean -> find(bean.getDescription()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getModuleTypeDescription(ModuleDefinitionTypeDTO obj, String locale) {
        // Types are found by id; the description ids on the type itself are used.
        return moduleDefinitionTypeService.findOne(obj.getId())
                .map(bean -> find(bean.getDescription()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllModuleTypeDescription(ModuleDefinitionTypeDTO obj) {
        return moduleDefinitionTypeService.findOne(obj.getId()).stream()
                .flatMap(bean -> find(bean.getDescription()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getModuleTypeElementDescription(ModuleDefinitionTypeElementDTO obj, String locale) {
        // The element is sought by position in the type's sources, then its output, then its ecs,
        // and the first group with a match wins; its description ids are then resolved and one
        // message is chosen by locale.
        return moduleDefinitionTypeService.findOne(obj.getTypeId())
                .flatMap(bean ->
                        find(bean.getSources(), obj)
                                .or(() -> find(bean.getOutput(), obj))
                                .or(() -> find(bean.getEcs(), obj)))
                .map(bean -> find(bean.getDescription()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    /**
     * Searches a tree of elements by position. Direct entries of this list are checked first; only
     * then does it descend, bean by bean, into each one's elements and then its output. Example:
     * [A(pos 1, elements [C(pos 3)]), B(pos 2)] finds B for 2 in the loop and C for 3 through A's
     * elements.
     */
    private Optional<ModuleDefinitionTypeElementBean> find(List<ModuleDefinitionTypeElementBean> list, ModuleDefinitionTypeElementDTO obj) {
        for(ModuleDefinitionTypeElementBean bean : list) {
            if(Objects.equals(bean.getPosition(), obj.getPosition())) {
                return Optional.of(bean);
            }
        }
        // For a single bean, a match in its elements comes before one in its output, because that
        // stream is placed first in the concat.
        return list.stream().flatMap(bean -> Stream.concat(find(bean.getElements(), obj).stream(), find(bean.getOutput(), obj).stream())).findFirst();
    }

    @Override
    public List<MessageDTO> getAllModuleTypeElementDescription(ModuleDefinitionTypeElementDTO obj) {
        // The same element search as the locale getter, but all of the element's resolvable
        // descriptions are returned.
        return moduleDefinitionTypeService.findOne(obj.getTypeId())
                .flatMap(bean ->
                        find(bean.getSources(), obj)
                                .or(() -> find(bean.getOutput(), obj))
                                .or(() -> find(bean.getEcs(), obj))).stream()
                .flatMap(bean -> find(bean.getDescription()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getApplicationDescription(ApplicationDTO obj, String locale) {
        // Applications are found by id; null comes back when the application is missing or no
        // description resolves.
        return applicationService.findOne(obj.getId())
                .map(bean -> find(bean.getDescription()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllApplicationDescription(ApplicationDTO obj) {
        return applicationService.findOne(obj.getId()).stream()
                .flatMap(bean -> find(bean.getDescription()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getApplicationCopyrightAndLicense(ApplicationDTO obj, String locale) {
        return applicationService.findOne(obj.getId())
                .map(bean -> find(bean.getCopyrightAndLicense()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllApplicationCopyrightAndLicense(ApplicationDTO obj) {
        return applicationService.findOne(obj.getId()).stream()
                .flatMap(bean -> find(bean.getCopyrightAndLicense()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getApplicationSettingDescription(ApplicationSettingDTO obj, String locale) {
        // Setting descriptions are read through applicationSettingsService by the setting's id.
        return applicationSettingsService.findOne(obj.getId())
                .map(bean -> find(bean.getDescription()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllApplicationSettingDescription(ApplicationSettingDTO obj) {
        return applicationSettingsService.findOne(obj.getId()).stream()
                .flatMap(bean -> find(bean.getDescription()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public MessageDTO getSettingDescription(ModuleConfigurationSettingDTO obj, String locale) {
        // A configuration setting has no messages of its own; its description comes from the
        // default setting its defaultSettingId points to.
        return moduleDefinitionSettingService.findOne(obj.getDefaultSettingId())
                .map(bean -> find(bean.getDescription()))
                .flatMap(lst -> find(lst, locale))
                .map(converterFacade::convert)
                .orElse(null);
    }

    @Override
    public List<MessageDTO> getAllSettingDescription(ModuleConfigurationSettingDTO obj) {
        return moduleDefinitionSettingService.findOne(obj.getDefaultSettingId()).stream()
                .flatMap(bean -> find(bean.getDescription()).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public String getKey(MsgType type, Long id) {
        // Unlike the write methods, type and id are not checked first; a null type throws from the
        // switch, and a missing owner gives "" rather than null.
        switch (type) {
            case APPLICATION_DESCRIPTION:
                return applicationService.findOne(id).map(CommonStrings::constructMessageKeyForApplicationDescription).orElse("");
            case APPLICATION_LICENSE:
                return applicationService.findOne(id).map(CommonStrings::constructMessageKeyForApplicationCopyrightAndLicense).orElse("");
            case APPLICATION_SETTING_DESCRIPTION:
                return applicationSettingsService.findOne(id).map(CommonStrings::constructMessageKeyForApplicationSettingDescription).orElse("");
            default:
                throw new IllegalArgumentException("type");
        }
    }
}
