/*
 * Describes an execution context owned by a module configuration: its name and type, the contexts
 * it runs, the configurations it manages, the contexts that follow it, its maximum work interval,
 * trigger kind and interval, logging type and enabled flag. Every constructor funnels into the
 * fourteen-argument one, which copies the three lists and replaces null arguments with defaults.
 * Identity is the id alone, so a context made with only an id equals the full record with that id.
 * Command reads maxWorkInterval from here when it is built, and ContextSource refers to contexts
 * both as owner and as data source.
 */
package ru.garmebex.core.dto.entity.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.ITools;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

public class ExecutionContext implements IId, ITools, Serializable {

   /**
    * Тип по-умолчанию.
    */
   public static final String DEFAULT_TYPE = "default";

   /**
    * Идентификатор записи.
    */
   private Long id;
   /**
    * Владелец контекста.
    */
   @NotNull(message = "{error.field.null}")
   private ModuleConfiguration configuration;
   /**
    * Наименование контекста.
    */
   @NotBlank(message = "{error.string.empty}")
   @Pattern.List(value = {
         @Pattern(regexp = "^[^./\\n\\r\\t\0\\f`?*\\\\<>|\"]*$", message = "{error.string.pattern.simple}"),
         @Pattern(regexp = "^[^_]?(?!.*__.*).*[^_]?$", message = "{error.string.pattern.simple}"),
         @Pattern(regexp = "^[^:]?(?!.*::.*).*[^:]?$", message = "{error.string.pattern.simple}")
   })
   private String name;
   /**
    * Тип исполняемых контекстов.
    */
   private String type;
   /**
    * Список исполняемых контекстов.
    */
   private List<ExecutionContext> executionContextList;
   /**
    * Список конфигураций под контролем.
    */
   private List<ModuleConfiguration> managedConfigurationList;
   /**
    * Список следующих контекстов исполнения.
    */
   private List<ExecutionContext> nextExecutionContextList;
   /**
    * Максимальный интервал работы.
    * Значение -1 по умолчанию.
    */
   @NotNull(message = "{error.field.null}")
   @Min(value = -1, message = "{error.integer.min}")
   private Integer maxWorkInterval;
   /**
    * Вид триггера.
    */
   @NotNull(message = "{error.enum.null}")
   private TriggerType triggerType;
   /**
    * Интервал системного триггера.
    */
   @Min(value = 0, message = "{error.integer.min}")
   @NotNull
   private Integer systemTriggerInterval;
   /**
    * Тип логгирования контекста.
    */
   @NotNull(message = "{error.field.null}")
   private LoggerType loggerType;
   /**
    * Признак того, что запись активна.
    */
   @NotNull(message = "{error.field.null}")
   private Boolean enable;
   /**
    * Дата когда было удаление записи.
    */
   private Date remove;
   /**
    * Время изменения.
    */
   @NotNull(message = "{error.date.null}")
   private Date version;
   /**
    * Время создания записи.
    */
   @NotNull(message = "{error.date.null}")
   private Date created;

   /**
    * Идентификатор конфигурации при начальной загрузке данных.
    */
   @XmlTransient
   private Long initDataModuleConfigurationId = null;
   /**
    * Идентификаторы исполняемых контекстов при начальной загрузке данных.
    */
   @XmlTransient
   private List<Long> initDataExecutionContextIdList = null;
   /**
    * Идентификаторы конфигураций под контролем при начальной загрузке данных.
    */
   @XmlTransient
   private List<Long> initDataManagedConfigurationIdList = null;
   /**
    * Идентификаторы следующих контекстов при начальной загрузке данных.
    */
   @XmlTransient
   private List<Long> initDataNextExecutionContextIdList = null;

   /**
    * List arguments are copied into new ArrayLists, so later changes to the caller's lists do not
    * reach this context, and a null list becomes an empty one. Defaults for null arguments: type
    * DEFAULT_TYPE, maxWorkInterval -1, triggerType ON_DEMAND, systemTriggerInterval 1, loggerType
    * INHERITED, enable true, and version and created the current time. id, configuration and name
    * get no default.
    */
   public ExecutionContext(Long id, ModuleConfiguration configuration, String name, String type,
         List<ExecutionContext> executionContextList, List<ModuleConfiguration> managedConfigurationList,
         List<ExecutionContext> nextExecutionContextList, Integer maxWorkInterval, TriggerType triggerType,
         Integer systemTriggerInterval, LoggerType loggerType, Boolean enable, Date version, Date created) {
      this.id = id;
      this.configuration = configuration;
      this.name = name;
      this.type = type != null ? type : DEFAULT_TYPE;
      this.executionContextList = executionContextList != null ? new ArrayList<>(executionContextList) :
            new ArrayList<>();
      this.managedConfigurationList = managedConfigurationList != null ? new ArrayList<>(managedConfigurationList) :
            new ArrayList<>();
      this.nextExecutionContextList = nextExecutionContextList != null ? new ArrayList<>(nextExecutionContextList) :
            new ArrayList<>();
      this.maxWorkInterval = maxWorkInterval != null ? maxWorkInterval : -1;
      this.triggerType = triggerType != null ? triggerType : TriggerType.ON_DEMAND;
      this.systemTriggerInterval = systemTriggerInterval != null ? systemTriggerInterval : 1;
      this.loggerType = loggerType != null ? loggerType : LoggerType.INHERITED;
      this.enable = enable != null ? enable : true;
      this.version = version != null ? version : new Date();
      this.created = created != null ? created : new Date();
      remove = null;
   }

   public ExecutionContext() {
      this(null, null, null, null, null, null, null,
            null, null, null, null, null, null, null);
   }

   public ExecutionContext(Long id, ModuleConfiguration configuration, String name, String type,
         List<ExecutionContext> executionContextList, List<ModuleConfiguration> managedConfigurationList,
         List<ExecutionContext> nextExecutionContextList, Integer maxWorkInterval, TriggerType triggerType,
         Integer systemTriggerInterval, LoggerType loggerType, Boolean enable) {
      this(id, configuration, name, type, executionContextList, managedConfigurationList,
            nextExecutionContextList, maxWorkInterval, triggerType, systemTriggerInterval,
            loggerType, enable, null, null);
   }

   /**
    * All three lists start empty; the caller can fill them through the getters, which return the
    * live lists.
    */
   public ExecutionContext(Long id, ModuleConfiguration configuration, String name, String type,
         Integer maxWorkInterval, TriggerType triggerType, Integer systemTriggerInterval, LoggerType loggerType,
         Boolean enable, Date version, Date created) {
      this(id, configuration, name, type, null, null, null,
            maxWorkInterval, triggerType, systemTriggerInterval, loggerType, enable, version, created);
   }

   /**
    * Only the id is filled in; because equals compares ids alone, this instance equals any context
    * with the same id and shares its hashCode.
    */
   public ExecutionContext(Long id) {
      this(id, null, null, null, null, null, null,
            null, null, null, null, null, null, null);
   }

   @Override
   public Long getId() {
      return id;
   }

   public void setId(Long id) {
      this.id = id;
   }

   public ModuleConfiguration getConfiguration() {
      return configuration;
   }

   public void setConfiguration(ModuleConfiguration configuration) {
      this.configuration = configuration;
   }

   public String getName() {
      return name;
   }

   /**
    * Stores the name unchecked. The field constraints apply only when the object is validated: the
    * name must not be blank, must contain none of . / \ ` ? * < > | " or a tab, newline, carriage
    * return, form feed or NUL character, and must not contain a doubled underscore or a doubled
    * colon anywhere.
    */
   public void setName(String name) {
      this.name = name;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   /**
    * Returns the live list, not a copy: changes made through it alter this context, unlike the
    * constructor, which copies its list arguments.
    */
   public List<ExecutionContext> getExecutionContextList() {
      return executionContextList;
   }

   /**
    * Stores the given list as is, without the copy or the null-to-empty replacement the
    * constructor performs, so passing null leaves the list null.
    */
   public void setExecutionContextList(List<ExecutionContext> executionContextList) {
      this.executionContextList = executionContextList;
   }

   public List<ModuleConfiguration> getManagedConfigurationList() {
      return managedConfigurationList;
   }

   public void setManagedConfigurationList(List<ModuleConfiguration> moduleConfigurationList) {
      this.managedConfigurationList = moduleConfigurationList;
   }

   public List<ExecutionContext> getNextExecutionContextList() {
      return nextExecutionContextList;
   }

   public void setNextExecutionContextList(List<ExecutionContext> nextExecutionContextList) {
      this.nextExecutionContextList = nextExecutionContextList;
   }

   public Integer getMaxWorkInterval() {
      return maxWorkInterval;
   }

   public void setMaxWorkInterval(Integer maxWorkInterval) {
      this.maxWorkInterval = maxWorkInterval;
   }

   public TriggerType getTriggerType() {
      return triggerType;
   }

   public void setTriggerType(TriggerType triggerType) {
      this.triggerType = triggerType;
   }

   public Integer getSystemTriggerInterval() {
      return systemTriggerInterval;
   }

   public void setSystemTriggerInterval(Integer systemTriggerInterval) {
      this.systemTriggerInterval = systemTriggerInterval;
   }

   public LoggerType getLoggerType() {
      return loggerType;
   }

   public void setLoggerType(LoggerType loggerType) {
      this.loggerType = loggerType;
   }

   @Override
   public Boolean getEnable() {
      return enable;
   }

   public void setEnable(Boolean enable) {
      this.enable = enable;
   }

   @Override
   public Date getRemove() {
      return remove;
   }

   public void setRemove(Date remove) {
      this.remove = remove;
   }

   public Date getVersion() {
      return version;
   }

   public void setVersion(Date version) {
      this.version = version;
   }

   public Date getCreated() {
      return created;
   }

   public void setCreated(Date created) {
      this.created = created;
   }

   public Long getInitDataModuleConfigurationId() {
      return initDataModuleConfigurationId;
   }

   public void setInitDataModuleConfigurationId(Long initDataModuleConfigurationId) {
      this.initDataModuleConfigurationId = initDataModuleConfigurationId;
   }

   public List<Long> getInitDataExecutionContextIdList() {
      return initDataExecutionContextIdList;
   }

   public void setInitDataExecutionContextIdList(List<Long> initDataExecutionContextIdList) {
      this.initDataExecutionContextIdList = initDataExecutionContextIdList;
   }

   public List<Long> getInitDataManagedConfigurationIdList() {
      return initDataManagedConfigurationIdList;
   }

   public void setInitDataManagedConfigurationIdList(List<Long> initDataManagedConfigurationIdList) {
      this.initDataManagedConfigurationIdList = initDataManagedConfigurationIdList;
   }

   public List<Long> getInitDataNextExecutionContextIdList() {
      return initDataNextExecutionContextIdList;
   }

   public void setInitDataNextExecutionContextIdList(List<Long> initDataNextExecutionContextIdList) {
      this.initDataNextExecutionContextIdList = initDataNextExecutionContextIdList;
   }

   /**
    * Compares only ids, so two contexts that have no id yet are equal, and the lists, name and
    * other fields play no part.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ExecutionContext that = (ExecutionContext) o;
      return Objects.equals(getId(), that.getId());
   }

   /**
    * A null id hashes to 31 through Objects.hash, the same value for every context without an id.
    */
   @Override
   public int hashCode() {
      return Objects.hash(getId());
   }

   /**
    * Only delegates to the superclass clone; no list is copied here.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
