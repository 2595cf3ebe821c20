/*
 * Holds one command of a module configuration: its type, the execution context that runs it, an
 * optional parent command, the actions to perform, rejection details, timing fields and a stop
 * request. A command's identity is the pair of its configuration and position, used alike by
 * equals, hashCode and the nested ElementPK key. The main constructor fills defaults and copies
 * the parent's configuration and position, and the two other constructors route through it. No
 * constructor assigns a position from scratch, so callers set it with setPosition before the
 * command passes its @Min/@NotNull checks or is compared reliably.
 */
package ru.garmebex.core.dto.entity.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.executable.ExecutableType;
import javax.validation.executable.ValidateOnExecution;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IReject;
import ru.garmebex.processor.dto.command.ICommandPrivate;

/**
 * Bean Validation setting that applies method-level validation to the getter methods of this
 * class.
 */
@ValidateOnExecution(type = ExecutableType.GETTER_METHODS)
public class Command implements ICommandPrivate, IDate, IReject, Serializable {

   /**
    * Composite key built from the same two fields Command.equals compares, so the key made from a
    * command's configuration and position equals the key of any command equal to it. Both fields
    * may be null, and two keys with null fields are equal.
    */
   public static class ElementPK implements Serializable {
      private ModuleConfiguration configuration;
      private Long position;

      public ElementPK() {
      }

      public ElementPK(ModuleConfiguration configuration, Long position) {
         this.configuration = configuration;
         this.position = position;
      }

      public ModuleConfiguration getConfiguration() {
         return configuration;
      }

      public void setConfiguration(ModuleConfiguration configuration) {
         this.configuration = configuration;
      }

      public Long getPosition() {
         return position;
      }

      public void setPosition(Long position) {
         this.position = position;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         ElementPK elementPK = (ElementPK) o;
         return Objects.equals(getConfiguration(), elementPK.getConfiguration()) &&
               Objects.equals(getPosition(), elementPK.getPosition());
      }

      @Override
      public int hashCode() {
         return Objects.hash(getConfiguration(), getPosition());
      }
   }

   /**
    * Ссылка на конфигурацию или раздел модуля.
    */
   @NotNull(message = "{error.value.null}")
   private ModuleConfiguration configuration;
   /**
    * Позиция команды.
    */
   @Min(value = 0, message = "{source.validator.position}")
   @NotNull(message = "{source.validator.position}")
   private Long position;
   /**
    * Тип команды.
    */
   @NotNull(message = "{error.enum.null}")
   private CommandType type;
   /**
    * Ссылка на исполняемый (исполняемые) контексты.
    */
   private ExecutionContext executionContext;
   /**
    * Конфигурация родительской команды, заполняется, если у команды есть родитель.
    */
   private ModuleConfiguration parentModuleConfiguration;
   /**
    * Позиция родительской команды.
    */
   private Long parentPosition;
   /**
    * Ссылка на родительскую команду.
    */
   private Command parent;
   /**
    * Все действия, которые необходимо выполнить.
    */
   private List<ProcessAction> processActions;
   /**
    * Дата отклонения команды.
    */
   private Date reject;
   /**
    * Текст ошибки из-за которой было отклонение.
    */
   private String rejectText;
   /**
    * Максимальный интервал работы команды.
    * Значение -1 по умолчанию, если контекст исполнения не задан.
    */
   @NotNull(message = "{error.field.null}")
   @Min(value = -1, message = "{error.integer.min}")
   private Integer maxWorkInterval;
   /**
    * Время изменения команды.
    */
   @NotNull(message = "{error.date.null}")
   private Date version;
   /**
    * Время создания команды.
    */
   @NotNull(message = "{error.date.null}")
   private Date created;
   /**
    * Реальное время создания команды.
    */
   @NotNull(message = "{error.date.null}")
   private Date realTimeCreated;
   /**
    * Время запроса остановки команды.
    */
   private volatile Long needStop;

   /**
    * The parent's configuration and position are copied once, here. If the parent's position is
    * still null at this point, parentPosition stays null, and a later setParent call refreshes
    * neither copy. maxWorkInterval is taken from the execution context, or is -1 when none is
    * given.
    */
   public Command(ModuleConfiguration configuration, CommandType type, ExecutionContext executionContext,
         Command parent) {
      this.configuration = configuration;
      this.type = type;
      this.executionContext = executionContext;
      // Starts with an empty mutable list, so getActions does not fail on a fresh command.
      this.processActions = new ArrayList<>();
      maxWorkInterval = executionContext != null ? executionContext.getMaxWorkInterval() : -1;
      created = new Date();
      version = new Date();
      parentModuleConfiguration = null;
      parentPosition = null;
      this.parent = parent;
      if (parent != null) {
         parentModuleConfiguration = parent.getConfiguration();
         parentPosition = parent.getPosition();
      }
      // Left null although the field carries @NotNull; it must be set before the command passes
      // validation.
      realTimeCreated = null;
      needStop = null;
   }

   /**
    * Gives a command of type EXECUTE with no configuration, context or parent, so maxWorkInterval
    * becomes -1.
    */
   public Command() {
      this(null, CommandType.EXECUTE, null, null);
   }

   /**
    * Copies only configuration, type, execution context, position and the parent reference.
    * Because null is passed as the parent to the main constructor, parentModuleConfiguration and
    * parentPosition stay null even when the source has a parent. processActions start empty and
    * reject data is not copied. maxWorkInterval is re-read from the context rather than from the
    * source, and created and version get the current time.
    */
   public Command(Command command) {
      this(command.getConfiguration(), command.getType(), command.getExecutionContext(), null);
      this.position = command.getPosition();
      this.parent = command.getParent();
   }

   @Override
   public ModuleConfiguration getConfiguration() {
      return configuration;
   }

   public void setConfiguration(ModuleConfiguration configuration) {
      this.configuration = configuration;
   }

   public Long getPosition() {
      return position;
   }

   public void setPosition(Long position) {
      this.position = position;
   }

   public CommandType getType() {
      return type;
   }

   public void setType(CommandType type) {
      this.type = type;
   }

   public ExecutionContext getExecutionContext() {
      return executionContext;
   }

   public void setExecutionContext(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public ModuleConfiguration getParentModuleConfiguration() {
      return parentModuleConfiguration;
   }

   public void setParentModuleConfiguration(ModuleConfiguration parentModuleConfiguration) {
      this.parentModuleConfiguration = parentModuleConfiguration;
   }

   public Long getParentPosition() {
      return parentPosition;
   }

   public void setParentPosition(Long parentPosition) {
      this.parentPosition = parentPosition;
   }

   public Command getParent() {
      return parent;
   }

   public void setParent(Command parent) {
      this.parent = parent;
   }

   /**
    * Null when there is no parent or the parent has no configuration; otherwise the parent
    * configuration's id.
    */
   public Long getParentCfgId() {
      return parent != null && parent.getConfiguration() != null ? parent.getConfiguration().getId() : null;
   }

   public Long getParentEcId() {
      return parent != null && parent.getExecutionContext() != null ? parent.getExecutionContext().getId() : null;
   }

   /**
    * Returns null in every case.
    */
   public Long getParentThreadId() {
      return null;
   }

   public List<ProcessAction> getProcessActions() {
      return processActions;
   }

   public void setProcessActions(List<ProcessAction> processActions) {
      this.processActions = processActions;
   }

   /**
    * Returns a new list on each call holding the same action objects, so adding to it or removing
    * from it leaves processActions unchanged. If processActions was set to null, building the copy
    * throws NullPointerException.
    */
   public List<IAction> getActions() {
      return new ArrayList<>(processActions);
   }

   public Date getReject() {
      return reject;
   }

   public void setReject(Date reject) {
      this.reject = reject;
   }

   public String getRejectText() {
      return rejectText;
   }

   public void setRejectText(String rejectMessage) {
      this.rejectText = rejectMessage;
   }

   public Integer getMaxWorkInterval() {
      return maxWorkInterval;
   }

   public void setMaxWorkInterval(Integer maxWorkInterval) {
      this.maxWorkInterval = maxWorkInterval;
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

   public Date getRealTimeCreated() {
      return realTimeCreated;
   }

   public void setRealTimeCreated(Date realTimeCreated) {
      this.realTimeCreated = realTimeCreated;
   }

   public Long getNeedStop() {
      return needStop;
   }

   public void setNeedStop(Long needStop) {
      this.needStop = needStop;
   }

   /**
    * Records the request time only on the first call: later calls keep the first timestamp until
    * setNeedStop(null) clears it. The field is volatile, so a stop request written by one thread
    * is visible to other threads reading getNeedStop.
    */
   public void needStop() {
      if (needStop == null) {
         setNeedStop(System.currentTimeMillis());
      }
   }

   /**
    * Identity is configuration plus position, so two commands with the same configuration and a
    * null position are equal. Changing either field while the command sits in a hash-based
    * collection changes its hashCode and makes it unreachable there.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      Command command = (Command) o;
      return Objects.equals(getConfiguration(), command.getConfiguration()) &&
            Objects.equals(getPosition(), command.getPosition());
   }

   @Override
   public int hashCode() {
      return Objects.hash(getConfiguration(), getPosition());
   }

   @Override
   public String toString() {
      // The configuration block is skipped when there is no configuration. Parent, execution
      // context and actions are never printed, so the output does not follow the parent chain.
      final StringBuilder sb = new StringBuilder("Command{");
      if (getConfiguration() != null) {
         sb.append("configurationType=").append(getConfiguration().getModule() != null ? getConfiguration().getModule().getName() : null);
         sb.append(", configuration=").append(getConfiguration().getName());
         sb.append(", configurationId=").append(getConfiguration().getId());
      }
      sb.append(", position=").append(position);
      sb.append(", type=").append(type);
      sb.append(", reject=").append(reject);
      sb.append(", rejectText='").append(rejectText).append('\'');
      sb.append(", version=").append(version);
      sb.append(", created=").append(created);
      sb.append('}');
      return sb.toString();
   }
}
