/*
 * Describes one data source of an execution context: where the data comes from (a parent source, a
 * module configuration or another execution context), its order among the context's sources,
 * whether it is event driven, the strategy and count for fetching commands, and the position of
 * the last command taken. It inherits a typed value from Value, which the main constructor fills
 * with the given type and value or else with the integer 1. Identity is the id alone. The initData
 * fields carry bare ids alongside the object references and are kept out of XML mapping.
 */
package ru.garmebex.core.dto.entity.execution;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IRemove;
import ru.garmebex.processor.dto.Value;

public class ContextSource extends Value implements IId, IDate, IRemove, Serializable {

   /**
    * Идентификатор записи.
    */
   private Long id;
   /**
    * Ссылка на исполняемый (исполняемые) контексты.
    */
   @NotNull(message = "{error.enum.null}")
   private ExecutionContext executionContext;
   /**
    * Порядок в списке источников.
    */
   @Min(value = 1, message = "{source.validator.order}")
   @NotNull(message = "{source.validator.order}")
   private Long mainOrder;
   /**
    * Тип источника.
    */
   @NotNull(message = "{error.enum.null}")
   private SourceType sourceType;
   /**
    * Ссылка на родительский источник данных.
    */
   private ContextSource parent;
   /**
    * Ссылка на конфигурацию-источник данных.
    */
   private ModuleConfiguration source;
   /**
    * Ссылка на контекст исполнения - источник данных.
    */
   private ExecutionContext executionContextSource;
   /**
    * Признак того, что источник работает по событиям.
    */
   private Boolean eventDriven;
   /**
    * Позиция последней команды источника.
    */
   @Min(value = 0, message = "{source.validator.position}")
   @NotNull(message = "{source.validator.position}")
   private Long lastCommandPosition;
   /**
    * Стратегия для получения данных.
    */
   @NotNull(message = "{error.enum.null}")
   private SourceGetType getType;
   /**
    * Количество получаемых последних команд.
    */
   @NotNull(message = "{error.integer.min}")
   @Min(value = 0, message = "{error.integer.min}")
   private Integer countLast;
   /**
    * Дополнительный параметр.
    */
   private Object additionalParam;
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
    * Идентификатор контекста исполнения при начальной загрузке данных.
    */
   @XmlTransient
   private Long initDataExecutionContextId = null;
   /**
    * Идентификатор родительского источника при начальной загрузке данных.
    */
   @XmlTransient
   private Long initDataParentId = null;
   /**
    * Идентификатор конфигурации-источника при начальной загрузке данных.
    */
   @XmlTransient
   private Long initDataSourceId = null;
   /**
    * Идентификатор контекста-источника при начальной загрузке данных.
    */
   @XmlTransient
   private Long initDataExecutionContextSourceId = null;

   /**
    * Applies defaults to the nullable scalar arguments but not to the references or mainOrder:
    * eventDriven false, lastCommandPosition 0, getType NEW, countLast 1, and version and created
    * the current time. The value is set only when both type and value are given; if either is
    * null, for example type STRING with value null, the value becomes INTEGER 1 instead.
    */
   public ContextSource(Long id, ExecutionContext executionContext, Long mainOrder, SourceType sourceType,
         ContextSource parent, ModuleConfiguration source, ExecutionContext executionContextSource,
         Boolean eventDriven, Long lastCommandPosition, SourceGetType getType, Integer countLast, ValueType type,
         Object value, Object additionalParam, Date version, Date created) {
      if (type != null && value != null) {
         setValueObject(type, value);
      } else {
         setValueObject(ValueType.INTEGER, 1);
      }
      setDataObjectCache(null);
      this.id = id;
      this.executionContext = executionContext;
      this.mainOrder = mainOrder;
      this.sourceType = sourceType;
      this.parent = parent;
      this.source = source;
      this.executionContextSource = executionContextSource;
      // eventDriven defaults to false rather than staying null, so getEventDriven returns a
      // non-null value after construction unless it is later set to null.
      this.eventDriven = eventDriven != null ? eventDriven : false;
      this.lastCommandPosition = lastCommandPosition != null ? lastCommandPosition : 0;
      this.getType = getType != null ? getType : SourceGetType.NEW;
      // countLast defaults to 1, within its @Min(0) bound, just as lastCommandPosition defaults to
      // 0, the lowest position its constraint allows.
      this.countLast = countLast != null ? countLast : 1;
      this.additionalParam = additionalParam;
      this.version = version != null ? version : new Date();
      this.created = created != null ? created : new Date();
      remove = null;
   }

   public ContextSource() {
      this(null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null);
   }

   /**
    * Same as the main constructor with version and created left null, so both become the current
    * time.
    */
   public ContextSource(Long id, ExecutionContext executionContext, Long mainOrder, SourceType sourceType,
         ContextSource parent, ModuleConfiguration source, ExecutionContext executionContextSource,
         Boolean eventDriven, Long lastCommandPosition, SourceGetType getType, Integer countLast, ValueType type,
         Object value, Object additionalParam) {
      this(id, executionContext, mainOrder, sourceType, parent, source, executionContextSource,
            eventDriven, lastCommandPosition, getType, countLast, type, value, additionalParam,
            null, null);
   }

   @Override
   public Long getId() {
      return id;
   }

   public void setId(Long id) {
      this.id = id;
   }

   public ExecutionContext getExecutionContext() {
      return executionContext;
   }

   public void setExecutionContext(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public Long getMainOrder() {
      return mainOrder;
   }

   public void setMainOrder(Long order) {
      this.mainOrder = order;
   }

   public SourceType getSourceType() {
      return sourceType;
   }

   public void setSourceType(SourceType sourceType) {
      this.sourceType = sourceType;
   }

   public ContextSource getParent() {
      return parent;
   }

   public void setParent(ContextSource parent) {
      this.parent = parent;
   }

   public ModuleConfiguration getSource() {
      return source;
   }

   public void setSource(ModuleConfiguration source) {
      this.source = source;
   }

   public ExecutionContext getExecutionContextSource() {
      return executionContextSource;
   }

   public void setExecutionContextSource(ExecutionContext executionContextSource) {
      this.executionContextSource = executionContextSource;
   }

   public Boolean getEventDriven() {
      return eventDriven;
   }

   public void setEventDriven(Boolean eventDriven) {
      this.eventDriven = eventDriven;
   }

   public Long getLastCommandPosition() {
      return lastCommandPosition;
   }

   public void setLastCommandPosition(Long lastPastCommandPosition) {
      this.lastCommandPosition = lastPastCommandPosition;
   }

   public SourceGetType getGetType() {
      return getType;
   }

   public void setGetType(SourceGetType getType) {
      this.getType = getType;
   }

   public Integer getCountLast() {
      return countLast;
   }

   public void setCountLast(Integer maxCount) {
      this.countLast = maxCount;
   }

   public Object getAdditionalParam() {
      return additionalParam;
   }

   public void setAdditionalParam(Object additionalParam) {
      this.additionalParam = additionalParam;
   }

   public Date getRemove() {
      return remove;
   }

   public void setRemove(Date remove) {
      this.remove = remove;
   }

   public Date getVersion() {
      return version;
   }

   @Override
   public void setVersion(Date version) {
      this.version = version;
   }

   public Date getCreated() {
      return created;
   }

   public void setCreated(Date created) {
      this.created = created;
   }

   /**
    * The initData ids are plain holders; nothing in this class keeps them in step with
    * executionContext, parent, source or executionContextSource.
    */
   public Long getInitDataExecutionContextId() {
      return initDataExecutionContextId;
   }

   public void setInitDataExecutionContextId(Long initDataExecutionContextId) {
      this.initDataExecutionContextId = initDataExecutionContextId;
   }

   public Long getInitDataParentId() {
      return initDataParentId;
   }

   public void setInitDataParentId(Long initDataParentId) {
      this.initDataParentId = initDataParentId;
   }

   public Long getInitDataSourceId() {
      return initDataSourceId;
   }

   public void setInitDataSourceId(Long initDataSourceId) {
      this.initDataSourceId = initDataSourceId;
   }

   public Long getInitDataExecutionContextSourceId() {
      return initDataExecutionContextSourceId;
   }

   public void setInitDataExecutionContextSourceId(Long initDataExecutionContextSourceId) {
      this.initDataExecutionContextSourceId = initDataExecutionContextSourceId;
   }

   /**
    * Only the id is compared, so two unsaved sources with null ids are equal to each other, and
    * any two sources with the same id are equal even if every other field differs.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ContextSource that = (ContextSource) o;
      return Objects.equals(getId(), that.getId());
   }

   /**
    * Objects.hash of a single null id gives 31, so all unsaved sources share one hash value;
    * assigning an id after adding the source to a hash-based collection changes its hash.
    */
   @Override
   public int hashCode() {
      return Objects.hash(getId());
   }

   /**
    * Only delegates to the superclass clone; this class copies none of its reference fields on its
    * own.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
