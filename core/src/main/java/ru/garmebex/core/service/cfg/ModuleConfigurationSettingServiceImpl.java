/*
 * Keeps each configuration's stored settings aligned with the setting definitions of its module,
 * and changes setting values by name. init loads every stored setting, asks the module definition
 * service for changed modules, and runs syncSettingsPrv for each configuration of each such
 * module. syncSettingsPrv matches stored settings to definition settings by name: matched ones are
 * reactivated and retyped or overwritten, missing ones are created, and stored ones with no
 * definition get a remove date. findOneDAO hides records that have a remove date, so update and
 * remove act only on live records. init(Processor) has to run before init(), because syncSettings
 * reads the configuration service from the processor.
 */
package ru.garmebex.core.service.cfg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dao2.cfg.ModuleConfigurationSettingRepositoryLocal;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationSettingBean;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.core.other.exceptions.TypeException;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionSettingService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;

public class ModuleConfigurationSettingServiceImpl implements ModuleConfigurationSettingService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ModuleConfigurationSettingRepositoryLocal moduleConfigurationSettingRepository;
    private final ModuleConfigurationService moduleConfigurationService;
    private final ModuleDefinitionService moduleDefinitionService;
    private final ModuleDefinitionSettingService moduleDefinitionSettingService;
    /**
     * Not final and null until init(Processor) is called; syncSettings(md, all) is the only place
     * that reads it.
     */
    private Processor processor;

    public ModuleConfigurationSettingServiceImpl(ModuleConfigurationSettingRepositoryLocal moduleConfigurationSettingRepository, ModuleDefinitionService moduleDefinitionService, ModuleDefinitionSettingService moduleDefinitionSettingService, ModuleConfigurationService moduleConfigurationService) {
        this.moduleConfigurationSettingRepository = moduleConfigurationSettingRepository;
        this.moduleConfigurationService = moduleConfigurationService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionSettingService = moduleDefinitionSettingService;
    }

    public void init(Processor processor) {
        this.processor = processor;
    }

    @Override
    public void init() {
        // Loaded once and handed to every sync, so each configuration filters this list instead of
        // running its own query.
        List<ModuleConfigurationSetting> all = getAllDAO();
        List<IModuleDefinitionBean> changedModules = moduleDefinitionService.getChangedModules();
        // No changed modules means nothing is read per configuration and nothing is written.
        if (changedModules.isEmpty()){
            return;
        }
        // The first failing configuration stops the loop and is rethrown wrapped in MainException;
        // saves already made for earlier configurations are not undone here.
        try {
            changedModules.forEach(md -> syncSettings(md, all));
        } catch (Exception e) {
            throw new MainException("error", e);
        }
    }

    private void syncSettings(IModuleDefinitionBean md, List<ModuleConfigurationSetting> all) {
        // Runs with forceUpdate false, so existing values are kept and only converted when the
        // definition's type differs.
        processor.getModuleConfigurationService().find(md).forEach(moduleConfigurationBean -> syncSettingsPrv(moduleConfigurationBean, md, all, false));
    }

    /**
     * Public entry point taking beans. When all is null, syncSettingsPrv loads this
     * configuration's settings itself; otherwise the bean ids are turned back into entities,
     * keeping only ids that belong to this configuration.
     */
    public void syncSettings(IModuleConfigurationBean moduleConfigurationBean, IModuleDefinitionBean md, List<IModuleConfigurationSettingBean> all, boolean forceUpdate) {
        List<ModuleConfigurationSetting> allBean = null;
        if (all!=null) {
            Set<Long> ids = all.stream().map(IModuleConfigurationSettingBean::getId).collect(Collectors.toSet());
            // Optional.get throws NoSuchElementException if the configuration id is not found.
            ModuleConfiguration moduleConfiguration = moduleConfigurationService.findOneDAO(moduleConfigurationBean.getId()).get();
            allBean = moduleConfigurationSettingRepository.findByConfigurationSimple(moduleConfiguration).stream().filter(s -> ids.contains(s.getId())).collect(Collectors.toList());
        }
        syncSettingsPrv(moduleConfigurationBean, md, allBean, forceUpdate);
    }

    private void syncSettingsPrv(IModuleConfigurationBean moduleConfigurationBean, IModuleDefinitionBean md, List<ModuleConfigurationSetting> all, boolean forceUpdate) {
        List<ModuleConfigurationSetting> settings;
        if (all!=null) {
            // Keeps only settings whose configuration id equals this bean's id. The list is
            // appended to when settings are created, so it has to accept adds.
            settings = all.stream().filter(s -> Objects.equals(s.getCfg().getId(), moduleConfigurationBean.getId())).collect(Collectors.toList());
        } else {
            ModuleConfiguration moduleConfiguration = moduleConfigurationService.findOneDAO(moduleConfigurationBean.getId()).get();
            settings = moduleConfigurationSettingRepository.findByConfigurationSimple(moduleConfiguration);
        }
        // Definition settings of the module drive the pass: each one either matches a stored
        // setting by name or causes one to be created.
        List<IModuleDefinitionSettingBean> defaultSettingsWork = moduleDefinitionSettingService.find(md);
        // Matching is by the name of the linked definition setting; if several stored settings
        // share a name, findAny picks one of them.
        defaultSettingsWork.forEach(ds -> settings.stream().filter(s -> s.getDefaultSetting().getName().equals(ds.getName())).findAny()
                .ifPresentOrElse(s -> {
                    // Clearing the remove date brings back a setting that an earlier sync had
                    // marked removed.
                    s.setRemove(null);
                    // With forceUpdate the stored value is replaced by the definition's type and
                    // value, and the link is re-pointed at the current definition entity, which
                    // has to exist or NotFindException is thrown.
                    if (forceUpdate) {
                        s.setValueObject(ds.getType(), ds.getValue());
                        s.setDefaultSetting(moduleDefinitionSettingService.findOneDAO(ds.getId()).orElseThrow(() -> new NotFindException("ModuleDefinitionSetting")));
                    } else if (ds.getType() != s.getType()) {
                        try {
                            s.setValueObject(ds.getType(), s.getValue());
                        } catch (Exception e) {
                            s.setValueObject(ds.getType(), ds.getValue());
                        }
                    }
                    // Saved on every match, not only on change, so a cleared remove date is
                    // persisted.
                    update(s, false);
                }, () -> {
                    // No stored setting has this name, so one is created with the definition's
                    // type and value.
                    IModuleConfigurationSettingBean moduleConfigurationSetting = create(moduleConfigurationBean, ds);
                    ModuleConfigurationSetting moduleConfigurationSettingTmp = findOneDAO(moduleConfigurationSetting.getId()).get();
                    // Appending the new entity lets later definitions with the same name match it
                    // instead of creating a second record.
                    settings.add(moduleConfigurationSettingTmp);
                }));

        //остались не сопоставленые record - удаляем
        settings.stream().filter(s -> defaultSettingsWork.stream().noneMatch(ds -> ds.getName().equals(s.getDefaultSetting().getName())))
                .map(this::build)
                .forEach(this::remove);
    }

    @Override
    public List<ModuleConfigurationSetting> getAllDAO() {
        return moduleConfigurationSettingRepository.findAll();
    }

    /**
     * Both beans must pass checkMainMin; the configuration and definition entities are then loaded
     * by id, and Optional.get throws if either is absent.
     */
    public IModuleConfigurationSettingBean create(IModuleConfigurationBean moduleConfigurationBean, IModuleDefinitionSettingBean mds) {
        logger.debug("start create");
        ValidateUtilsServiceImpl.checkMainMin(moduleConfigurationBean, "moduleConfigurationBean");
        ValidateUtilsServiceImpl.checkMainMin(mds, "mds");

        ModuleConfiguration configuration = moduleConfigurationService.findOneDAO(moduleConfigurationBean.getId()).get();
        ModuleDefinitionSetting moduleDefinitionSetting = moduleDefinitionSettingService.findOneDAO(mds.getId()).get();

        // The id comes from the repository before saving; type and value are copied from the
        // definition setting.
        ModuleConfigurationSetting moduleConfigurationSetting = new ModuleConfigurationSetting(moduleConfigurationSettingRepository.getNewId(), configuration, moduleDefinitionSetting, mds.getType(), mds.getValue(), null, null);
        // The saved entity returned by the repository is the one wrapped into the result bean.
        moduleConfigurationSetting = moduleConfigurationSettingRepository.save(moduleConfigurationSetting);
        ModuleConfigurationSettingBean result = build(moduleConfigurationSetting);
        logger.debug("stop create");
        return result;
    }

    private ModuleConfigurationSettingBean build(ModuleConfigurationSetting moduleConfigurationSetting) {
        return new ModuleConfigurationSettingBean(moduleConfigurationSetting);
    }

    /**
     * Applies the bean's changes to the live entity through saveChanges, then overrides the value
     * when one is given. If the id is missing or marked removed, nothing is saved and the input
     * bean is returned.
     */
    private IModuleConfigurationSettingBean update(IModuleConfigurationSettingBean moduleConfigurationSettingBean, Object value, boolean sentUpdateConfiguration) {
        logger.debug("start update");
        ValidateUtilsServiceImpl.checkMainMin(moduleConfigurationSettingBean, "moduleConfigurationSetting");

        IModuleConfigurationSettingBean result = findOneDAO(moduleConfigurationSettingBean.getId()).map(moduleConfigurationSetting -> {
            ((ModuleConfigurationSettingBean) moduleConfigurationSettingBean).saveChanges(moduleConfigurationSetting, null, null);
            // A null value means the value carried by the bean is kept.
            if (value!=null) {
                moduleConfigurationSetting.setValueObject(value);
            }
            return update(moduleConfigurationSetting, sentUpdateConfiguration);
        }).orElse(moduleConfigurationSettingBean);
        logger.debug("stop update");
        return result;
    }

    private IModuleConfigurationSettingBean update(ModuleConfigurationSetting moduleConfigurationSetting, boolean sentUpdateConfiguration) {

            ModuleConfigurationSetting moduleConfigurationSettingTmp = moduleConfigurationSettingRepository.save(moduleConfigurationSetting);
            ModuleConfigurationSettingBean resultTmp = build(moduleConfigurationSettingTmp);
            return resultTmp;
    }

    /**
     * Soft delete: a copy of the bean gets the current date as its remove date and is written onto
     * the entity, and the saveChanges callback saves it. For an id that is already removed or
     * absent, the input bean is returned and nothing is saved.
     */
    private ModuleConfigurationSettingBean remove(ModuleConfigurationSettingBean moduleConfigurationSettingBean) {
        logger.debug("start remove");

        ValidateUtilsServiceImpl.checkMainMin(moduleConfigurationSettingBean, "moduleConfigurationSetting");
        ModuleConfigurationSettingBean result = findOneDAO(moduleConfigurationSettingBean.getId()).map(moduleConfigurationSetting -> {

            ModuleConfigurationSettingBean moduleConfigurationSettingBeanCopy = moduleConfigurationSettingBean.getCopyForChange();
            // The date goes on the copy, so the caller's bean is not modified.
            moduleConfigurationSettingBeanCopy.setRemove(new Date());
            return ((ModuleConfigurationSettingBean) moduleConfigurationSettingBeanCopy.saveChanges(moduleConfigurationSetting, o -> {
                ModuleConfigurationSetting moduleConfigurationSettingTmp = moduleConfigurationSettingRepository.save((ModuleConfigurationSetting) o);
                ModuleConfigurationSettingBean resultTmp = build(moduleConfigurationSettingTmp);
                return resultTmp;
            }, null));
        }).orElse(moduleConfigurationSettingBean);
        logger.debug("stop remove");
        return result;
    }

    /**
     * Returns false for a null or empty map. Settings named by the keys are loaded in one query;
     * keys with no setting are skipped. Example: map {a: 5} when setting a already holds 5 changes
     * nothing, returns false and does not mark the configuration.
     */
    public boolean changeValues(IModuleConfigurationBean cfg, Map<String, Object> keyValuePair, boolean sentUpdateConfiguration) {
        logger.debug("start changeValues");
        ValidateUtilsServiceImpl.checkMainMin(cfg, "cfg");
        if (keyValuePair==null || keyValuePair.isEmpty()){
            return false;
        }
        // One-element array because the lambdas below cannot assign a local variable.
        final boolean[] changed = {false};
        List<ModuleConfigurationSetting> moduleConfigurationSettings = moduleConfigurationSettingRepository.findByConfigurationSimple(cfg.getId(), new ArrayList<>(keyValuePair.keySet()));
        keyValuePair.forEach((key, value) -> moduleConfigurationSettings.stream().filter(mcs -> mcs.getDefaultSetting().getName().equals(key)).findAny()
                .map(this::build).map(ModuleConfigurationSettingBean::getCopyForChange)
                .ifPresentOrElse(mcs -> {
                    if (Objects.equals(mcs.getValue(), value)) {
                        return;
                    }
                    // The type is derived from the new value's object by ValueUtils and must equal
                    // the stored type.
                    ValueType valueType = ValueUtils.getValueType(value);
                    if (!mcs.getType().equals(valueType)) {
                        // Thrown from inside forEach: values already updated for earlier keys stay
                        // saved, and markChanged is not reached.
                        throw new TypeException(String.format("%s:%s:%s", cfg.getName(), key, valueType));
                    }
                    changed[0] = true;
                    update(mcs.getCopyForChange(), value,sentUpdateConfiguration);
                }, ()-> {}));
        // Settings are stored inside their configuration's record, so a changed configuration is
        // queued for the next sync.
        if (changed[0]) {
            moduleConfigurationService.markChanged(cfg);
        }
        logger.debug("stop changeValues");
        return changed[0];
    }

    public List<IModuleConfigurationSettingBean> getAll() {
        return getAllDAO().stream().map(this::build).collect(Collectors.toList());
    }

    /**
     * Returns every setting of the configuration from findByConfigurationId, with no remove-date
     * filter applied here.
     */
    public List<IModuleConfigurationSettingBean> find(final IModuleConfigurationBean cfg) {
        ValidateUtilsServiceImpl.checkMainMin(cfg, "cfg");
        return findDAO(cfg.getId()).stream().map(this::build).collect(Collectors.toList());
    }

    @Override
    public List<ModuleConfigurationSetting> findDAO(final Long cfgId) {
        ValidateUtilsServiceImpl.checkId(cfgId);
        return moduleConfigurationSettingRepository.findByConfigurationId(cfgId);
    }

    public Optional<IModuleConfigurationSettingBean> findOne(Long id) {
        return findOneDAO(id).map(this::build);
    }

    @Override
    public Optional<ModuleConfigurationSetting> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        ModuleConfigurationSetting moduleConfigurationSetting = moduleConfigurationSettingRepository.findOne(id);
        // removed settings are treated as absent
        return Optional.ofNullable(moduleConfigurationSetting != null && moduleConfigurationSetting.getRemove() == null ? moduleConfigurationSetting : null);
    }

}
